/*
 * Robolectric tests for the album screens, run against the stub server that ServerTest provides.
 * Each test logs in through loginAs and builds the activities by hand. It reaches the next screen
 * by taking the intent the previous one started from its shadow. Network answers are awaited with
 * waitFor or by idling the main looper. The first test needs the wallpaper shadow declared here,
 * and it reads the bitmap through the shadow's static field.
 */
package com.obnetia.xiaoquan.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.control.photopicker.ACCustomGallery;
import com.obnetia.xiaoquan.common.entity.Post;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;
import com.obnetia.xiaoquan.module.album.ACAlbum;
import com.obnetia.xiaoquan.module.album.ACPhotoView;
import com.obnetia.xiaoquan.module.album.ACPhotosView;
import com.obnetia.xiaoquan.module.album.AdapterAlbumList;
import com.obnetia.xiaoquan.module.detail.ACUserProfile;
import com.obnetia.xiaoquan.module.post.ACNewPost;
import com.obnetia.xiaoquan.post.ACCustomGalleryTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ACAlbumTest extends ServerTest {

    /**
     * Robolectric 4.18.1 cannot set a wallpaper on SDK 35: its own wallpaper shadow names an SDK 36 class, so
     * WallpaperManager does not load with it. This shadow takes its place and keeps the bitmap the app sets.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * Static so the test can read the last bitmap passed to setBitmap without holding the
         * manager instance. The test sets it to null before the tap, so a value left from an
         * earlier call cannot satisfy the wait.
         */
        static Bitmap wallpaper;

        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            // Returns a new shadowed instance on every call rather than the platform's own lookup,
            // so setBitmap on it lands in this shadow.
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            wallpaper = bitmap;
        }
    }

    /** Opens the album from the header of the profile that intent shows. */
    static ACAlbum albumFromProfile(Intent profile) throws Exception {
        ACUserProfile ac = Robolectric.buildActivity(ACUserProfile.class, profile).setup().get();
        // The album button is clicked only after the fan count has text, which shows that the
        // profile request has come back.
        waitFor("user.profile", () -> ((TextView) ac.findViewById(R.id.fans)).length() > 0);
        ac.findViewById(R.id.album).performClick();
        // The click must have started ACAlbum. Its intent, with the extras the profile put there,
        // is used as is to build the album activity.
        Intent album = shadowOf(ac).getNextStartedActivity();
        assertEquals(ACAlbum.class.getName(), album.getComponent().getClassName());
        return Robolectric.buildActivity(ACAlbum.class, album).setup().get();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = WallpaperService.class)
    public void ownAlbumFromMySpaceListsThePhotoPostsItsViewerSavesAndSetsTheWallpaperAndDeleteRemovesOne() throws Exception {
        loginAs("13800000003");
        // ACLogin's own request carries the app's client id, which forum/c/t (sent without a token) is known by.
        HttpURLConnection login = (HttpURLConnection) new URL(Config.getHostAPI()).openConnection();
        login.setDoOutput(true);
        // The body is whatever Utils.makeHttpParams builds from the method name and the JSON
        // parameters, sent as UTF-8 bytes.
        login.getOutputStream().write(Utils.makeHttpParams("user.login.password",
                new JSONObject().put("phone", "13800000003").put("password", "123456")).toString().getBytes("UTF-8"));
        // Opening the input stream sends the request and waits for the answer. The answer itself
        // is not read.
        login.getInputStream().close();

        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        main.findViewById(R.id.ac_main_my).performClick();
        // Lets the work posted by the tab switch run, so my_profile is on screen before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.my_profile).performClick();
        ACAlbum ac = albumFromProfile(shadowOf(main).getNextStartedActivity());
        // Signed in as the profile's owner, the title is the own-album text and the take-photo
        // button is shown.
        assertEquals("我的相册", ((TextView) ac.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, ac.findViewById(R.id.take_photo).getVisibility());
        final GridView grid = (GridView) ac.findViewById(R.id.grid_view);
        waitFor("album.list", () -> grid.getCount() == 2);
        // After the adapter has its two posts, idling lets the grid lay out its children so
        // getChildAt returns rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("清华园的银杏 #开学#", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("操场夜跑", ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // a row reused for the second post before the first post's picture comes keeps the second's
        settleImages();
        ((LruCache<?, ?>) ReflectionHelpers.getStaticField(BitmapCache.class, "sCache")).evictAll();
        // settleImages first finishes any pending loads. evictAll then empties the static bitmap
        // cache so the following getView calls must fetch their pictures again.
        AdapterAlbumList adapter = (AdapterAlbumList) grid.getAdapter();
        ImageView second = (ImageView) adapter.getView(1, null, grid).findViewById(R.id.pic);
        settleImages();
        // A fresh row starts loading the first post's picture. Before that load settles, the next
        // line rebinds the same row to position 1. After settling, the row must show the very
        // Bitmap instance that the separate position-1 row got, not the first post's late picture.
        View row = adapter.getView(0, null, grid);
        adapter.getView(1, row, grid);
        settleImages();
        assertSame(((BitmapDrawable) second.getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.pic)).getDrawable()).getBitmap());

        grid.getChildAt(0).performClick(); // four pictures
        // The tapped cell holds more than one picture, so the multi-picture viewer is expected.
        Intent photos = shadowOf(ac).getNextStartedActivity();
        assertEquals(ACPhotosView.class.getName(), photos.getComponent().getClassName());
        ACPhotosView viewer = Robolectric.buildActivity(ACPhotosView.class, photos).setup().get();
        viewer.findViewById(R.id.save_btn).performClick();
        // Each check idles the looper a further 100 ms, so the delayed image answer and the save
        // that follows it can run before the toast is read.
        waitFor("save", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // ImageLoader answers 100 ms later
            return "下载成功".equals(ShadowToast.getTextOfLatestToast());
        });
        File[] saved = new File(Environment.getExternalStorageDirectory(), "demo1111111111111111").listFiles();
        // Exactly one non-empty file must be in the save folder.
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        WallpaperService.wallpaper = null;
        viewer.findViewById(R.id.desktop_btn).performClick();
        // This toast appears at once on click, before the wallpaper is set in the background.
        assertEquals("正在设置...", ShadowToast.getTextOfLatestToast());
        waitFor("wallpaper", () -> WallpaperService.wallpaper != null);

        // Deleting the first cell and confirming in the dialog must shrink the grid from 2 to 1.
        // On the server, post 4 is then gone and post 7 is still there.
        grid.getChildAt(0).findViewById(R.id.btnDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor("forum/c/t", () -> grid.getCount() == 1);
        assertNull(server.post(4));
        assertNotNull(server.post(7));
    }

    @Test
    public void aPhotosViewWithNoListTakesTapsAndClosingItEndsItsThread() throws Exception {
        // Built with no intent at all. The save and desktop taps must then pass without throwing.
        ACPhotosView empty = Robolectric.buildActivity(ACPhotosView.class).setup().get();
        empty.findViewById(R.id.save_btn).performClick();
        empty.findViewById(R.id.desktop_btn).performClick();

        // Threads that exist before the viewer is built. Only those that appear afterwards and are
        // named backgroundThread are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<ACPhotosView> viewer = Robolectric.buildActivity(ACPhotosView.class,
                new Intent().putExtra("LIST", "[[\"p1\",\"p1.jpg\",0.75]]")).setup();
        List<Thread> started = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("backgroundThread")) started.add(t);
        }
        // Exactly one such thread is started for the one-entry list. After destroy, it must end
        // within the 2 s join.
        assertEquals(1, started.size());
        viewer.destroy();
        started.get(0).join(2000);
        assertFalse(started.get(0).isAlive());
    }

    @Test
    public void anotherUsersAlbumFromTheProfileOpensAOnePictureCellInThePhotoView() throws Exception {
        loginAs("13800000003");
        // Signed in as user 3, this is user 4's profile. So the title is the other-user text and
        // the take-photo button is gone.
        ACAlbum ac = albumFromProfile(new Intent().putExtra("user_id", 4).putExtra("user_name", "王芳"));
        assertEquals("Ta的相册", ((TextView) ac.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, ac.findViewById(R.id.take_photo).getVisibility());
        final GridView grid = (GridView) ac.findViewById(R.id.grid_view);
        waitFor("album.list", () -> grid.getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).performClick();
        Intent photo = shadowOf(ac).getNextStartedActivity();
        assertEquals(ACPhotoView.class.getName(), photo.getComponent().getClassName());
        // A one-picture cell opens the single-picture view with the full read path of its file and
        // TYPE 0.
        assertEquals(Config.FILE_READ_PATH + "pic_5a.jpg", photo.getStringExtra("URL"));
        assertEquals(0, photo.getIntExtra("TYPE", -1));
        ACPhotoView viewer = Robolectric.buildActivity(ACPhotoView.class, photo).setup().get();
        ImageView shown = (ImageView) viewer.findViewById(R.id.zoomImageView);
        // Passes only once the zoom view holds a BitmapDrawable whose bitmap is loaded.
        waitFor("the picture", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
    }

    @Test
    public void friendTabListsWatchedUsersPhotoPostsAndTakePhotoHandsThePicksToNewPost() throws Exception {
        loginAs("13800000003");
        // The returned paths are the gallery's pictures. Index 1 is the one picked later.
        String[] photos = ACCustomGalleryTest.mediaFolder();
        ACAlbum ac = Robolectric.buildActivity(ACAlbum.class, new Intent().putExtra("uid", 3)).setup().get();
        ac.findViewById(R.id.ac_album_tabs_1).performClick();
        ViewPager pager = (ViewPager) ac.findViewById(R.id.viewPage);
        // Clicking tab 1 must move the pager to item 1.
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        // Pager child 1 is taken as the page for item 1, so this relies on the pages being laid
        // out in item order.
        final GridView friends = (GridView) pager.getChildAt(1).findViewById(R.id.grid_view);
        waitFor("album.list type 2", () -> friends.getCount() == 1);
        assertEquals("未名湖的冬天 #开学#", ((Post) friends.getAdapter().getItem(0)).content);

        ac.findViewById(R.id.take_photo).performClick();
        ACCustomGallery picker = Robolectric.buildActivity(ACCustomGallery.class, shadowOf(ac).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gridGallery);
        // Picks the item at position 1. The new post must then receive only that path, with typeid
        // 2.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        picker.findViewById(R.id.pick_btn_send).performClick();
        Intent newPost = shadowOf(picker).getNextStartedActivity();
        assertEquals(ACNewPost.class.getName(), newPost.getComponent().getClassName());
        assertArrayEquals(new String[]{photos[1]}, newPost.getStringArrayExtra("photos"));
        assertEquals(2, newPost.getIntExtra("typeid", 0));
    }
}
