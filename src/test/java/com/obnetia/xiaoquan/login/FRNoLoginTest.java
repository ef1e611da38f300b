/*
 * Tests the logged-out inside tab and the login screen. The first test takes ACMain past its
 * startup to the tab holding FRNoLogin. It then checks that the QQ route and the register route
 * both start a screen for result with request code 1048, and that feeding back RESULT_OK with a
 * user logged in swaps in FRInside. The second test puts a failing social service into the Umeng
 * factory's static map, checks that no progress dialog is left showing, and removes the stub in
 * finally.
 */
package com.obnetia.xiaoquan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.module.inside.FRInside;
import com.obnetia.xiaoquan.module.login.ACNoLogin;
import com.obnetia.xiaoquan.module.login.ACRegisitComplete;
import com.obnetia.xiaoquan.module.login.FRNoLogin;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

public class FRNoLoginTest extends ServerTest {

    @Test
    public void qqSignUpAndRegisitFromTheTabAnswerToACMain() throws Exception {
        final ACMain main = Robolectric.buildActivity(ACMain.class).setup().get();
        // Advances the main looper clock 1600 ms so delayed tasks posted during ACMain's startup
        // run before the tab is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        shadowOf(main).getNextStartedActivityForResult(); // ACNoLogin over the splash
        main.findViewById(R.id.ac_main_insdie).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // fragment_content holds the fragment of the active tab; logged out, the inside tab must
        // be FRNoLogin.
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(tab instanceof FRNoLogin);

        tab.getView().findViewById(R.id.go_qq_login).performClick();
        // The QQ route ends in a start-for-result after a server call, so the test waits until one
        // is queued instead of reading the queue at once.
        waitFor("user.login.qq", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult complete = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ACRegisitComplete.class.getName(), complete.intent.getComponent().getClassName());
        assertEquals("QQ测试同学", complete.intent.getStringExtra("nick_name"));
        // The register button below must use the same request code, so one result handler in
        // ACMain answers both routes.
        assertEquals(1048, complete.requestCode);

        shadowOf(Looper.getMainLooper()).idle();
        tab.getView().findViewById(R.id.go_regist).performClick();
        ShadowActivity.IntentForResult reg = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1048, reg.requestCode);
        // The user is logged in before RESULT_OK is delivered, so ACMain finds a user when it
        // handles the result and shows FRInside.
        loginAs("13800000001");
        shadowOf(main).receiveResult(reg.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof FRInside);
    }

    /** QQ as it answers when its sign-in or its profile call fails. */
    static class FailingQQ extends UMSocialService {
        /**
         * True makes doOauthVerify report an error straight away; false hands it to the parent
         * service. getPlatformInfo fails either way.
         */
        boolean authFails = true;

        @Override
        public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
            if (!authFails) {
                super.doOauthVerify(context, platform, listener);
                return;
            }
            // onStart comes before onError so a progress dialog opened on start already exists
            // when the error arrives, and the test can check it was closed.
            listener.onStart(platform);
            listener.onError(new SocializeException("网络错误"), platform);
        }

        @Override
        public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
            listener.onStart();
            // Status 500 with null data is a failed profile fetch.
            listener.onComplete(500, null);
        }
    }

    @Test
    public void aFailedQQSignInLeavesNoProgressDialog() {
        // The factory keeps its services in a private static map; putting the stub under the login
        // key makes the screen get it from the factory.
        Map<String, UMSocialService> services = ReflectionHelpers.getStaticField(UMServiceFactory.class, "services");
        FailingQQ qq = new FailingQQ();
        services.put("com.umeng.login", qq);
        try {
            ACNoLogin ac = Robolectric.buildActivity(ACNoLogin.class).setup().get();
            ac.findViewById(R.id.go_qq_login).performClick();
            assertEquals("QQ授权错误", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // Second round: verification goes to the parent service, and after the tap no dialog
            // may still be showing.
            qq.authFails = false;
            shadowOf(Looper.getMainLooper()).idle();
            ac.findViewById(R.id.go_qq_login).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Removal sits in finally so a failed assertion does not leave the stub in the static
            // map for later tests in the same JVM.
            services.remove("com.umeng.login");
        }
    }
}
