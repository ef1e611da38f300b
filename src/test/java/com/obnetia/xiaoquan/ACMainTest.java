/*
 * Robolectric tests that drive ACMain against the stub server that ServerTest starts fresh for
 * each test. They cover a logged-out cold start, the logged-in tabs, the post button and logout
 * prompts, and key handling. Each test builds the activity, advances the main looper's virtual
 * clock so posted work runs, and calls waitFor wherever a Volley reply comes back on a real
 * thread. Login state is set either through loginAs, which stores a seeded user before the
 * activity exists, or through the app's own dialogs.
 */
package com.obnetia.xiaoquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.module.inside.FRInside;
import com.obnetia.xiaoquan.module.inside.InsideModel;
import com.obnetia.xiaoquan.module.login.ACNoLogin;
import com.obnetia.xiaoquan.module.school.ACSelectSchool;
import com.obnetia.xiaoquan.module.myspace.FRMySpace;
import com.obnetia.xiaoquan.module.outside.FROutside;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;
import com.obnetia.xiaoquan.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ACMainTest extends ServerTest {

    @Test
    public void coldStartLoggedOutStoresConfigShowsDiscoverAndAsksForLogin() throws Exception {
        // No extras are passed, so the default start path runs; the later tests pass
        // show_splash=false instead.
        ActivityController<ACMain> controller = Robolectric.buildActivity(ACMain.class).setup();
        final ACMain main = controller.get();
        // Waits until the fetched config has been written under the sqlite key app_config; its
        // image_to URL must then start with the stub server's base URL, proving the config came
        // from that server.
        waitFor("app_config", () -> GlobalApplication.getInstance().getSqliteHelper().getValue("app_config", null) != null);
        assertTrue(GlobalApplication.getAppConfig(main).getImage_to().startsWith(server.getBaseUrl()));

        // Advances the main looper's clock by 1600 ms so tasks posted with delays up to that long
        // have run before the shown fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(shown instanceof FROutside);
        // Logged out, the activity is expected to ask ACNoLogin for a result, with request code
        // 1048 and is_for_splash=true.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(1048, login.requestCode);
        assertEquals(ACNoLogin.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("is_for_splash", false));

        // ACNoLogin covers ACMain, then logs in and brings it back: discover never showed, so it logs no stay
        controller.pause();
        // Stores a seeded user while ACMain is paused, as ACNoLogin would before sending the user
        // back.
        loginAs("13800000001");
        // The new intent carries is_login=true with CLEAR_TOP and is followed by resume; the
        // content fragment must then be the school tab, FRInside.
        controller.newIntent(new Intent(main, ACMain.class).putExtra("is_login", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).resume();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof FRInside);
        Intent log;
        // Drains every service the app started; none may be a log whose log_url contains
        // school-leave, and the URL itself is the assertion message so a failure shows it.
        while ((log = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(log.getStringExtra("log_url"), log.getStringExtra("log_url").contains("school-leave"));
        }
    }

    @Test
    public void loggedInTabsShowTheSchoolFeedTheMessageCountAndMySpace() throws Exception {
        CurrentUserModel me = loginAs("13800000001");
        // Keeps the id of the last seeded post whose author is this user; it stays 0 if there is
        // none.
        int myPost = 0;
        for (StubServer.Post post : server.posts()) {
            if (post.author == me.getInfo().getId()) myPost = post.id;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", myPost);
        reply.addProperty("content", "说得好");
        // A second seeded user replies to that post, so this user should now have unread messages.
        server.call(server.login(2), "post.reply", reply);
        // The data.my count from msg.pull is the number the badge must later show.
        int unread = server.call(me.getToken(), "msg.pull", null).getAsJsonObject("data").get("my").getAsInt();
        assertTrue(unread > 0);

        // Built after login, so the activity opens on the school feed rather than asking for
        // login.
        final ACMain main = Robolectric.buildActivity(ACMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Fragment school = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(school instanceof FRInside);
        final ListView list = (ListView) school.getView().findViewById(R.id.inside_listview);
        waitFor("school feed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Each post row must belong to this user's school, checked against the server's own record
        // of the post; items of other types are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof InsideModel.PostsEntity) {
                assertEquals(me.getInfo().getSchool().getId(), server.post(((InsideModel.PostsEntity) item).getId()).school);
            }
        }

        // Opening the message tab loads the count; the badge lives inside the tab bar view and
        // turns visible once the reply arrives.
        main.findViewById(R.id.ac_main_msg_info).performClick();
        final TextView badge = (TextView) main.findViewById(R.id.ac_main_tabs).findViewById(R.id.my_msg_notice);
        waitFor("message count", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(unread), badge.getText().toString());

        main.findViewById(R.id.ac_main_my).performClick();
        // idle() runs the pending main-thread work so the fragment switch has happened before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment mySpace = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(mySpace instanceof FRMySpace);
        assertEquals(me.getInfo().getName(),
                ((TextView) mySpace.getView().findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void thePostButtonLoggedOutAsksToLogIn() throws Exception {
        // show_splash=false keeps the start path from adding its own delayed work before the
        // click.
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        main.findViewById(R.id.ac_main_post).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录后，随时随地，分享快乐", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog must start ACNoLogin for a result with request code 1024.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1024, login.requestCode);
        assertEquals(ACNoLogin.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void mySpaceLogsOut() throws Exception {
        loginAs("13800000002");
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        main.findViewById(R.id.ac_main_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout button is found through the activity because the My Space fragment's view is
        // attached to its window.
        main.findViewById(R.id.my_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是要退出登录吗?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirmation and an idle, the user is logged out and ACNoLogin has been started
        // with a plain start, not for a result.
        assertFalse(Utils.isLogined());
        assertEquals(ACNoLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceOrAQuitIntentFinishesAndOtherKeysReachTheViews() {
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View search = main.findViewById(R.id.search_bar);
        // The search bar is made focusable in touch mode so requestFocus succeeds and the Enter
        // key sent through the activity reaches it.
        search.setFocusableInTouchMode(true);
        assertTrue(search.requestFocus());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter on the search bar opens the school picker.
        assertEquals(ACSelectSchool.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first Back only shows the toast and leaves the activity running; the second Back,
        // sent with no clock advance in between, finishes it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // A separate activity receives quit=true as a new intent with CLEAR_TOP and must be
        // finishing afterwards.
        ActivityController<ACMain> other = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup();
        other.newIntent(new Intent().putExtra("quit", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertTrue(other.get().isFinishing());
    }
}
