/*
 * Image entry with a path, folder name and selected flag, plus two key names.
 */
package com.obnetia.xiaoquan.common.entity;

public class GalleryFile {
	
	public static final String MAX_PHOTOS = "max_photos";
	public static final String PHOTOS = "photos";
	
	public String sdcardPath;
	public String folerName;
	public boolean isSeleted = false;

}
