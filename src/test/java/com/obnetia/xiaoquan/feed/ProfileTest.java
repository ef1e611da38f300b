/*
 * Robolectric tests for the user profile screen and the watches/fans list, run against the stub
 * server that ServerTest provides. Each test logs in as a seeded user or stays logged out, builds
 * the activity with user_id and user_name extras, and reads rows only after the shared loaded
 * helper hands back the list. It then checks the row and header texts, what a follow tap does to
 * the screen and to the server's watch set, and which activity a tap starts. When logged out, a
 * follow tap must change nothing and only raise the login prompt.
 */
package com.obnetia.xiaoquan.feed;

import static com.obnetia.xiaoquan.feed.InsideForSearchTest.loaded;
import static com.obnetia.xiaoquan.feed.InsideForSearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.module.detail.ACUserProfile;
import com.obnetia.xiaoquan.module.detail.ACWatchsFans;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The 2000dp height lets the list lay out enough rows for the getChildAt reads below to reach each
 * row the tests check.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class ProfileTest extends ServerTest {

    @Test
    public void aProfileShowsTheUserAndPostsAndFollowChangesTheFans() throws Exception {
        // The viewer is user 4 and the profile shown is user 3, so the follow tap below must add 3
        // to user 4's watch set.
        loginAs("13800000004");
        ACUserProfile ac = Robolectric.buildActivity(ACUserProfile.class,
                new Intent().putExtra("user_id", 3).putExtra("user_name", "张伟")).setup().get();
        ListView list = loaded(ac, R.id.user_profile_listview);
        assertEquals("张伟", ((TextView) ac.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("清华园的银杏 #开学#", text(list.getChildAt(0), R.id.content));
        assertEquals("操场夜跑", text(list.getChildAt(1), R.id.content));
        // In a post row the user_name field carries the gender sign after the name, unlike the
        // profile header.
        assertEquals("张伟 ♂", text(list.getChildAt(0), R.id.user_name));
        assertEquals("清华大学", text(ac.getWindow().getDecorView(), R.id.school));
        assertEquals("粉丝 1", text(ac.getWindow().getDecorView(), R.id.fans));
        // performLongClick returns true only when a long-click handler consumed the press.
        assertTrue(list.getChildAt(0).findViewById(R.id.content).performLongClick()); // the copy offer, not the detail too

        // The fans count (1 to 2) and the button label are asserted right after the tap, with no
        // wait; the server side is awaited separately afterwards.
        ac.findViewById(R.id.follow_parent).performClick();
        assertEquals("粉丝 2", text(ac.getWindow().getDecorView(), R.id.fans));
        assertEquals("已关注", text(ac.getWindow().getDecorView(), R.id.follow_btn));
        waitFor("user.watch", () -> server.watches(4).contains(3));

        // The fans count opens the fans list of the shown user, not of the viewer: the intent
        // carries user_id 3 and the user.fans mode.
        ac.findViewById(R.id.fans).performClick();
        Intent fans = shadowOf(ac).getNextStartedActivity();
        assertEquals(ACWatchsFans.class.getName(), fans.getComponent().getClassName());
        assertEquals("user.fans", fans.getStringExtra("watch_or_fans"));
        assertEquals(3, fans.getIntExtra("user_id", 0));
    }

    @Test
    public void watchesListsTheWatchedUsersAndTheirButtonFollows() throws Exception {
        loginAs("13800000004");
        ACWatchsFans ac = Robolectric.buildActivity(ACWatchsFans.class, new Intent().putExtra("user_id", 1)
                .putExtra("user_name", "李雷").putExtra("watch_or_fans", "user.watches")).setup().get();
        ListView list = loaded(ac, R.id.watchfans_listview);
        assertEquals("李雷的关注", ((TextView) ac.findViewById(R.id.title_text)).getText().toString());
        assertEquals(3, list.getAdapter().getCount()); // 韩梅梅, 张伟 + footer
        assertEquals("韩梅梅", text(list.getChildAt(0), R.id.user_name));
        assertEquals("北京大学", text(list.getChildAt(0), R.id.user_school));
        // Each row's button shows the viewer's relation: user 4 already follows the first watched
        // user but not the second.
        assertEquals("已关注", text(list.getChildAt(0), R.id.action_btn));
        assertEquals("张伟", text(list.getChildAt(1), R.id.user_name));
        assertEquals("关  注", text(list.getChildAt(1), R.id.action_btn));
        // Following user 3 from the row must add to user 4's watch set without dropping user 2,
        // who is checked still there afterwards.
        list.getChildAt(1).findViewById(R.id.action_btn).performClick();
        waitFor("user.watch", () -> server.watches(4).contains(3));
        assertEquals("已关注", text(list.getChildAt(1), R.id.action_btn));
        assertTrue(server.watches(4).contains(2));
    }

    /**
     * With no login, the same taps must leave the count and labels as they were and show an alert
     * titled LOGIN_ASK.
     */
    @Test
    public void signedOutFollowTapsAskToLogInAndChangeNothing() throws Exception {
        ACUserProfile ac = Robolectric.buildActivity(ACUserProfile.class,
                new Intent().putExtra("user_id", 3).putExtra("user_name", "张伟")).setup().get();
        loaded(ac, R.id.user_profile_listview);
        ac.findViewById(R.id.follow_parent).performClick();
        assertEquals("粉丝 1", text(ac.getWindow().getDecorView(), R.id.fans));
        assertEquals("关注", text(ac.getWindow().getDecorView(), R.id.follow_btn));
        assertEquals(LOGIN_ASK, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ACWatchsFans watches = Robolectric.buildActivity(ACWatchsFans.class, new Intent().putExtra("user_id", 1)
                .putExtra("user_name", "李雷").putExtra("watch_or_fans", "user.watches")).setup().get();
        ListView list = loaded(watches, R.id.watchfans_listview);
        // Row 1 is the user not followed; without a login its label must stay the unfollowed text.
        list.getChildAt(1).findViewById(R.id.action_btn).performClick();
        assertEquals("关  注", text(list.getChildAt(1), R.id.action_btn));
    }

    /**
     * The prompt title is compared exactly, so it must match the app's string character for
     * character, punctuation included.
     */
    static final String LOGIN_ASK = "你当前的操作需要登录以后才能继续哦,现在去到登录界面?";
}
