/*
 * Holds the module's "Album" tag constant.
 */
package com.obnetia.xiaoquan.module.album;

public class AlbumManager {

    public static final String ALBUM_TAG = "Album";
}
