/*
 * Tests for the school and discover tabs of the main screen against the stub server. tabList finds
 * the fragment shown in the content area, checks its type and waits for its list to be laid out.
 * The tests then drive that list, or ACMain's result handling, by clicks and by handing results to
 * the activity's shadow. Failed-page loading and feed helpers are shared with InsideForSearchTest.
 */
package com.obnetia.xiaoquan.feed;

import static com.obnetia.xiaoquan.feed.InsideForSearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.module.inside.FRInside;
import com.obnetia.xiaoquan.module.outside.FROutside;
import com.obnetia.xiaoquan.module.school.ACSelectSchool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * A tall screen, so that every feed row is laid out and reachable with getChildAt.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class FeedTabsTest extends ServerTest {

    /**
     * Fails unless the fragment in fragment_content has the given type. It then waits until the
     * list has an adapter and more than two laid-out children, meaning rows beyond the first have
     * arrived.
     */
    static ListView tabList(ACMain main, Class<?> type, int listId) throws Exception {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(type.isInstance(shown));
        ListView list = (ListView) shown.getView().findViewById(listId);
        waitFor("feed", () -> list.getAdapter() != null && list.getChildCount() > 2);
        return list;
    }

    @Test
    public void theSchoolTabTakesTheDetailResultThroughACMainAndDropsADeletedPost() throws Exception {
        loginAs("13800000001");
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        ListView list = tabList(main, FRInside.class, R.id.inside_listview);
        assertEquals(5, list.getAdapter().getCount()); // posts 1, 2, 3, 6 + footer
        assertEquals("北京大学", ((TextView) main.findViewById(R.id.header_title_text)).getText().toString());

        // Child 1 is post 2, the second of posts 1, 2, 3 and 6.
        list.getChildAt(1).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ACPostDetail.class.getName(), detail.intent.getComponent().getClassName());
        // The detail is started for a result with request code 1096. ACMain must pass that result
        // on to the tab.
        assertEquals(1096, detail.requestCode);
        assertEquals(2, detail.intent.getIntExtra("post_id", 0));
        // Reports post 2 as deleted. The list must lose it, going from 5 items to 4, and the next
        // post moves up into child 1.
        shadowOf(main).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("id", 2)
                .putExtra("delete_state", true).putExtra("voteup_num", 0).putExtra("comment_num", 0).putExtra("my_vote", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("有人一起去食堂吗", text(list.getChildAt(1), R.id.content));
        assertTrue(list.getChildAt(1).findViewById(R.id.content).performLongClick()); // the copy offer, not the detail too
    }

    @Test
    public void theSchoolTabOpenedSignedOutAsksToLogIn() {
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        // With no login, a fresh school tab replaces the content. The pending transaction and the
        // looper are run so its sign-in dialog is shown before the title is read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new FRInside()).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileTest.LOGIN_ASK, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void discoversFailedNextPageComesOnTheNextScroll() throws Exception {
        // Eight more posts by user 2 give the discover feed a second page to fetch.
        InsideForSearchTest.morePosts(server, 2, 8);
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        InsideForSearchTest.aFailedNextPageComesOnTheNextScroll(tabList(main, FROutside.class, R.id.outside_listview));
    }

    @Test
    public void discoverOnAColdStartLoggedOutShowsBannerAndGridThatOpenTopicDetailAndSchoolSearch() throws Exception {
        // No extras, so this is the default cold start.
        ACMain main = Robolectric.buildActivity(ACMain.class).setup().get();
        // Waits until app_config has been stored, then idles 1.6 s of looper time so the work that
        // follows it runs.
        waitFor("app_config", () -> GlobalApplication.getInstance().getSqliteHelper().getValue("app_config", null) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Taking this intent off the queue means the next getNextStartedActivity returns the one
        // the tap below starts.
        shadowOf(main).getNextStartedActivityForResult(); // the login offer
        ListView list = tabList(main, FROutside.class, R.id.outside_listview);
        assertEquals(5, list.getAdapter().getCount()); // banner, rows {1, 2}, {4, 5}, {7}, footer
        assertEquals("李雷 ♂", text(list.getChildAt(1), R.id.user_name_1));
        assertEquals("北京大学", text(list.getChildAt(1), R.id.school_name_1));
        assertEquals("韩梅梅 ♀", text(list.getChildAt(1), R.id.user_name_2));
        assertEquals("2", text(list.getChildAt(1), R.id.voteup_num_1));
        assertEquals("张伟 ♂", text(list.getChildAt(2), R.id.user_name_1));

        // Row 2 holds posts 4 and 5, so its second image opens post 5.
        list.getChildAt(2).findViewById(R.id.hot_image_2).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ACPostDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(5, detail.getIntExtra("post_id", 0));

        list.getChildAt(0).findViewById(R.id.image).performClick(); // banner slide 1: "2|开学"
        assertEquals("开学", shadowOf(main).getNextStartedActivity().getStringExtra("topic_name"));

        // The search bar in the banner row opens school selection, marked as coming from the
        // discover tab.
        list.getChildAt(0).findViewById(R.id.search_bar).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(ACSelectSchool.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("from_outside", false));
    }
}
