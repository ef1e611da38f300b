package com.obnetia.xiaoquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.obnetia.xiaoquan.module.login.ACNoLogin;
import com.obnetia.xiaoquan.module.outside.FROutside;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class ACMainTest extends ServerTest {

    @Test
    public void coldStartLoggedOutStoresConfigShowsDiscoverAndAsksForLogin() throws Exception {
        final ACMain main = Robolectric.buildActivity(ACMain.class).setup().get();
        waitFor("app_config", () -> GlobalApplication.getInstance().getSqliteHelper().getValue("app_config", null) != null);
        assertTrue(GlobalApplication.getAppConfig(main).getImage_to().startsWith(server.getBaseUrl()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(shown instanceof FROutside);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(1048, login.requestCode);
        assertEquals(ACNoLogin.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("is_for_splash", false));
    }
}
