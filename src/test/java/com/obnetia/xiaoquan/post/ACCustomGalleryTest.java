/*
 * Robolectric tests that drive the photo picker ACCustomGallery against a fake media provider.
 * mediaFolder writes three JPEGs into a cache folder and registers FolderMedia under the "media"
 * authority, so the picker's query returns those files in name order. It also grants the
 * read-storage permission, and each test calls it before building the activity. The tests then
 * click grid cells and the send button, and check the toast and the "photos" array in the result
 * intent.
 */
package com.obnetia.xiaoquan.post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.GridView;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.control.photopicker.ACCustomGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class ACCustomGalleryTest extends ServerTest {

    /** MediaStore's "media" provider over the image files of one folder. */
    public static class FolderMedia extends ContentProvider {
        /**
         * Static because query reads it on every call; mediaFolder must set it before the picker
         * queries, or listFiles on a null dir throws.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }
        /**
         * Selection, arguments and sort order are ignored. Each row carries one value, the
         * absolute path, so this only works for a one-column projection, since MatrixCursor
         * rejects a row whose length differs from its column count.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            File[] files = dir.listFiles();
            // listFiles gives no fixed order, so the files are sorted by path: 1.jpg, 2.jpg, 3.jpg
            // become grid positions 0, 1 and 2, which the tests click by index.
            Arrays.sort(files);
            for (File f : files) c.addRow(new Object[]{f.getAbsolutePath()});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A folder of three photos behind MediaStore, with the read permission granted. */
    public static String[] mediaFolder() throws Exception {
        FolderMedia.dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        // The paths jpeg returns are the same absolute paths query puts in the cursor, so the
        // result array can be compared with them directly.
        String[] paths = {ACNewPostTest.jpeg(FolderMedia.dir, "1.jpg"), ACNewPostTest.jpeg(FolderMedia.dir, "2.jpg"),
                ACNewPostTest.jpeg(FolderMedia.dir, "3.jpg")};
        // "media" is the MediaStore authority, so the picker's MediaStore queries reach
        // FolderMedia.
        Robolectric.setupContentProvider(FolderMedia.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return paths;
    }

    @Test
    public void pickerReturnsThePickedPathsUpToMax() throws Exception {
        String[] paths = mediaFolder();
        // max_photos caps how many cells can be picked.
        Intent pick = new Intent("com.obnetia.xiaoquan.ACTION_MULTIPLE_PICK").putExtra("max_photos", 2);
        ACCustomGallery ac = Robolectric.buildActivity(ACCustomGallery.class, pick).setup().get();
        GridView grid = (GridView) ac.findViewById(R.id.gridGallery);
        assertEquals(3, grid.getCount());
        // Picks positions 0 and 2, then tries 1 as a third pick over the cap of 2; that pick is
        // refused with the toast, and 0 and 2 stay picked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("最多只能选择2张照片", ShadowToast.getTextOfLatestToast());

        ac.findViewById(R.id.pick_btn_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
        // 2.jpg is not in the result because its pick was refused.
        assertArrayEquals(new String[]{paths[0], paths[2]}, shadowOf(ac).getResultIntent().getStringArrayExtra("photos"));
    }

    @Test
    public void cropPickKeepsOnePhotoAndReturnsASquareCopy() throws Exception {
        String[] paths = mediaFolder();
        // Crop mode with a cap of 1.
        Intent pick = new Intent("com.obnetia.xiaoquan.ACTION_MULTIPLE_PICK").putExtra("max_photos", 1).putExtra("crop", true);
        ACCustomGallery ac = Robolectric.buildActivity(ACCustomGallery.class, pick).setup().get();
        GridView grid = (GridView) ac.findViewById(R.id.gridGallery);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // A second tap over the cap of 1 gives no toast here, unlike the capped multi-pick above,
        // and the result still holds one path.
        assertNull(ShadowToast.getTextOfLatestToast());
        ac.findViewById(R.id.pick_btn_send).performClick();
        String[] got = shadowOf(ac).getResultIntent().getStringArrayExtra("photos");
        assertEquals(1, got.length);
        // The returned path is not the tapped file's path, so the crop is written to a new file.
        assertNotEquals(paths[1], got[0]);
        Bitmap head = BitmapFactory.decodeFile(got[0]);
        // The 64x48 source comes back as 48x48, the length of its shorter edge.
        assertEquals(48, head.getWidth());
        assertEquals(48, head.getHeight());
    }
}
