/*
 * Gallery folder entry: path, name, photo string and count.
 */
package com.obnetia.xiaoquan.common.entity;

public class GalleryFolder {
	
	public String sdcardPath;
	public String name;
	public String photo;
	public int count;

}
