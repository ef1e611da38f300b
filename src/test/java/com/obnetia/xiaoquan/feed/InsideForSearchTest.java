/*
 * Tests for ACInsideForSearch, the feed opened for one school or one topic, and for a few screens
 * reached from its rows, all run against the stub server. loaded and text are small lookups shared
 * with the other feed tests. morePosts and aFailedNextPageComesOnTheNextScroll set up and check
 * paging. The paging check drives the list's scroll listener directly and redirects the
 * xiaoquan.host system property for a while.
 */
package com.obnetia.xiaoquan.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.obnetia.xiaoquan.ACWebview;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.module.inside.ACInsideForSearch;
import com.obnetia.xiaoquan.module.inside.ImagePagerActivity;
import com.obnetia.xiaoquan.module.inside.InsideModel;
import com.obnetia.xiaoquan.module.post.ACNewPost;
import com.obnetia.xiaoquan.stub.StubServer;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.SimpleShareContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

@Config(qualifiers = "w360dp-h2000dp") // every row on screen
public class InsideForSearchTest extends ServerTest {

    /**
     * Waits until the list has an adapter and more than one laid-out child. It does not wait for
     * every page.
     */
    static ListView loaded(Activity ac, int listId) throws Exception {
        ListView list = (ListView) ac.findViewById(listId);
        waitFor("rows", () -> list.getAdapter() != null && list.getChildCount() > 1);
        return list;
    }

    /**
     * Throws if the view has no child with that id, or if that child is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aSchoolFeedListsItsPostsAVoteReachesTheServerAndTheDetailResultIsApplied() throws Exception {
        loginAs("13800000001");
        ACInsideForSearch ac = Robolectric.buildActivity(ACInsideForSearch.class, new Intent().putExtra("school_id", 1)).setup().get();
        ListView list = loaded(ac, R.id.inside_listview);
        assertEquals("北京大学", ((TextView) ac.findViewById(R.id.title_text)).getText().toString());
        assertEquals(5, list.getAdapter().getCount()); // posts 1, 2, 3, 6 + footer
        // Checks the first four items, which exclude the footer. Each must belong to school 1 on
        // the server.
        for (int i = 0; i < 4; i++) {
            assertEquals(1, server.post(((InsideModel.PostsEntity) list.getAdapter().getItem(i)).getId()).school);
        }
        // Child 2 is post 3, the third of posts 1, 2, 3 and 6.
        View anonymous = list.getChildAt(2);
        assertEquals("有人一起去食堂吗", text(anonymous, R.id.content));
        assertTrue(anonymous.findViewById(R.id.content).performLongClick()); // the copy offer, not the detail too
        // With no votes, the count view shows the label text rather than a number.
        assertEquals("赞", text(anonymous, R.id.voteup_num));
        anonymous.findViewById(R.id.voteup_parent).performClick();
        // Advances the looper 3 s so the delayed vote request is sent. The server must then list
        // user 1 among post 3's voters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("post.vote", () -> server.post(3).votes.contains(1));
        // The row is read again from the list, so the check sees the view as it is now drawn.
        assertEquals("1", text(list.getChildAt(2), R.id.voteup_num));

        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals(ACPostDetail.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(1096, detail.requestCode);
        assertEquals(1, detail.intent.getIntExtra("post_id", 0));
        // A detail result for post 1 with new counts. Row 0 must show 9 votes and 4 comments
        // afterwards.
        shadowOf(ac).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("id", 1)
                .putExtra("delete_state", false).putExtra("voteup_num", 9).putExtra("comment_num", 4).putExtra("my_vote", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9", text(list.getChildAt(0), R.id.voteup_num));
        assertEquals("4", text(list.getChildAt(0), R.id.comment_num));
    }

    @Test
    public void moreSharesThePostAndReportsIt() throws Exception {
        loginAs("13800000001");
        ACInsideForSearch ac = Robolectric.buildActivity(ACInsideForSearch.class, new Intent().putExtra("school_id", 1)).setup().get();
        ListView list = loaded(ac, R.id.inside_listview);
        // The more button of child 1, post 2. Item 0 of its dialog shares.
        list.getChildAt(1).findViewById(R.id.more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        // Three share entries, each with the post text, the server's share page for post 2 and its
        // picture's URL.
        assertEquals(3, UMSocialService.lastShared.size());
        for (SimpleShareContent shared : UMSocialService.lastShared) {
            assertEquals("图书馆占座攻略，早上七点就没位置了", shared.getShareContent());
            assertEquals(server.getBaseUrl() + "h/s-2", shared.getTargetUrl());
            assertEquals(server.getBaseUrl() + "api/upload/to/single/?id=pic_2a", shared.getShareMedia().url);
        }
        list.getChildAt(1).findViewById(R.id.more).performClick();
        // Item 1 of the same dialog reports. The server's first report must name post 2.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("post.report", () -> server.reports().size() == 1);
        assertEquals(2, server.reports().get(0)[0]);
    }

    /** Adds posts with a picture by that user, so their school's feeds and discover have a second page. */
    static void morePosts(StubServer server, int userId, int count) {
        // Logs in as that user on the stub server and creates posts directly, each with the text
        // plus its index and one image named "more" plus the index.
        String token = server.login(userId);
        for (int i = 0; i < count; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("content", "新的一天 " + i);
            JsonArray images = new JsonArray();
            images.add(new JsonPrimitive("more" + i));
            p.add("images", images);
            server.call(token, "post.create", p);
        }
    }

    /** Scrolls to the list's end while the server cannot be reached, then again once it can: the list grows. */
    static void aFailedNextPageComesOnTheNextScroll(ListView list) throws Exception {
        int count = list.getAdapter().getCount();
        String host = System.getProperty("xiaoquan.host");
        int closed;
        // Binds a free port and closes it again, so nothing listens on it while the host points
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The list has no public getter for its scroll listener, so the field is read by
        // reflection. The listener is then called directly with fixed positions instead of
        // scrolling the view.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        System.setProperty("xiaoquan.host", "http://127.0.0.1:" + closed + "/");
        try {
            // With the host unreachable, the page request fails and a toast is awaited.
            scroll.onScroll(list, 1, 1, 5);
            waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Restored even if the wait fails, so later requests go to the stub server again.
            System.setProperty("xiaoquan.host", host);
        }
        // The same call as before, now with a reachable server, must add items past the count
        // taken at the start.
        scroll.onScroll(list, 1, 1, 5);
        waitFor("the next page", () -> list.getAdapter().getCount() > count);
    }

    @Test
    public void aSchoolFeedsFailedNextPageComesOnTheNextScroll() throws Exception {
        // Extra posts for school 1's user are created before login so the feed has a second page.
        morePosts(server, 1, 8);
        loginAs("13800000001");
        ACInsideForSearch ac = Robolectric.buildActivity(ACInsideForSearch.class, new Intent().putExtra("school_id", 1)).setup().get();
        aFailedNextPageComesOnTheNextScroll(loaded(ac, R.id.inside_listview));
    }

    @Test
    public void aTopicFeedListsTheTopicsPostsAndPostsToTheTopic() throws Exception {
        loginAs("13800000001");
        ACInsideForSearch ac = Robolectric.buildActivity(ACInsideForSearch.class, new Intent().putExtra("topic_name", "开学")).setup().get();
        ListView list = loaded(ac, R.id.inside_listview);
        // The topic name is shown wrapped in # signs. The adapter has three items, the first two
        // being the topic's posts.
        assertEquals("#开学#", ((TextView) ac.findViewById(R.id.title_text)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("未名湖的冬天 #开学#", text(list.getChildAt(0), R.id.content));
        assertEquals("清华园的银杏 #开学#", text(list.getChildAt(1), R.id.content));
        ac.findViewById(R.id.title_send).performClick();
        ShadowActivity.IntentForResult post = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals(ACNewPost.class.getName(), post.intent.getComponent().getClassName());
        // Request code 101. The new post is seeded with the topic in # signs.
        assertEquals(101, post.requestCode);
        assertEquals("#开学#", post.intent.getStringExtra("key_word"));
    }

    @Test
    public void aTappedPictureOpensThePagerOnIt() throws Exception {
        ACInsideForSearch ac = Robolectric.buildActivity(ACInsideForSearch.class, new Intent().putExtra("school_id", 1)).setup().get();
        ListView list = loaded(ac, R.id.inside_listview);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.pics_grid)).getChildAt(1).findViewById(R.id.autoheight_image).performClick();
        Intent pager = shadowOf(ac).getNextStartedActivity();
        // The pager gets both picture ids of the post and the thumb type.
        assertEquals(Arrays.asList("pic_1a", "pic_1b"), pager.getStringArrayListExtra("image_urls"));
        assertEquals("image_thumb", pager.getStringExtra("image_type"));
        ImagePagerActivity shown = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
        // It opens at item 1. The indicator counts from one, so it shows 2/2.
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2/2", ((TextView) shown.findViewById(R.id.indicator)).getText().toString());
    }

    @Test
    public void theWebviewLoadsItsUrl() {
        String url = server.getBaseUrl() + "h/about";
        ACWebview web = Robolectric.buildActivity(ACWebview.class, new Intent().putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
