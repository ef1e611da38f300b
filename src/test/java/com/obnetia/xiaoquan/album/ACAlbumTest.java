package com.obnetia.xiaoquan.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.control.photopicker.ACCustomGallery;
import com.obnetia.xiaoquan.common.entity.Post;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.module.album.ACAlbum;
import com.obnetia.xiaoquan.module.post.ACNewPost;
import com.obnetia.xiaoquan.post.ACCustomGalleryTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public class ACAlbumTest extends ServerTest {

    @Test
    public void ownAlbumListsThePhotoPostsAndDeleteRemovesOneOnTheServer() throws Exception {
        loginAs("13800000003");
        // ACLogin's own request carries the app's client id, which forum/c/t (sent without a token) is known by.
        HttpURLConnection login = (HttpURLConnection) new URL(Config.getHostAPI()).openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write(Utils.makeHttpParams("user.login.password",
                new JSONObject().put("phone", "13800000003").put("password", "123456")).toString().getBytes("UTF-8"));
        login.getInputStream().close();

        ACAlbum ac = Robolectric.buildActivity(ACAlbum.class, new Intent().putExtra("uid", 3)).setup().get();
        final GridView grid = (GridView) ac.findViewById(R.id.grid_view);
        waitFor("album.list", () -> grid.getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("清华园的银杏 #开学#", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("操场夜跑", ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());

        grid.getChildAt(0).findViewById(R.id.btnDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor("forum/c/t", () -> grid.getCount() == 1);
        assertNull(server.post(4));
        assertNotNull(server.post(7));
    }

    @Test
    public void friendTabListsWatchedUsersPhotoPostsAndTakePhotoHandsThePicksToNewPost() throws Exception {
        loginAs("13800000003");
        String[] photos = ACCustomGalleryTest.mediaFolder();
        ACAlbum ac = Robolectric.buildActivity(ACAlbum.class, new Intent().putExtra("uid", 3)).setup().get();
        ac.findViewById(R.id.ac_album_tabs_1).performClick();
        ViewPager pager = (ViewPager) ac.findViewById(R.id.viewPage);
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        final GridView friends = (GridView) pager.getChildAt(1).findViewById(R.id.grid_view);
        waitFor("album.list type 2", () -> friends.getCount() == 1);
        assertEquals("未名湖的冬天 #开学#", ((Post) friends.getAdapter().getItem(0)).content);

        ac.findViewById(R.id.take_photo).performClick();
        ACCustomGallery picker = Robolectric.buildActivity(ACCustomGallery.class, shadowOf(ac).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gridGallery);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        picker.findViewById(R.id.pick_btn_send).performClick();
        Intent newPost = shadowOf(picker).getNextStartedActivity();
        assertEquals(ACNewPost.class.getName(), newPost.getComponent().getClassName());
        assertArrayEquals(new String[]{photos[1]}, newPost.getStringArrayExtra("photos"));
        assertEquals(2, newPost.getIntExtra("typeid", 0));
    }
}
