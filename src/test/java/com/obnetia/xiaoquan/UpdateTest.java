/*
 * Covers the update check and click logging against the stub server. For an older build, ACMain's
 * start finds the newer version and shows a dialog; confirming it starts a service that
 * runServices executes, and that service downloads the package and fires an install intent. A
 * manual check on an up-to-date build shows a plain message. A click log is also followed through
 * LogService to the server.
 */
package com.obnetia.xiaoquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.UpdateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class UpdateTest extends ServerTest {

    @Test
    public void anOlderVersionFindsTheUpdateDownloadsAndInstallsIt() throws Exception {
        // The server advertises a version code one above the app's own, so the app treats itself
        // as out of date.
        server.setAppVersion(Config.VERSION_CODE() + 1, false);
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        // No tap is needed; the update dialog comes up from ACMain's own start.
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("最新版本号: " + (Config.VERSION_CODE() + 1)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button only starts a service, so it is run here by hand for the download to
        // begin.
        runStartedServices();
        final ShadowActivity shadow = shadowOf(main);
        // peek leaves the intent in the queue so the following get can still take it.
        waitFor("install", () -> shadow.peekNextStartedActivity() != null);
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The saved file is named after the new version code, and its length matches the 4096
        // bytes the stub serves.
        assertEquals("xiaoquan-" + (Config.VERSION_CODE() + 1) + ".apk", apk.getName());
        assertEquals(4096, apk.length());
    }

    @Test
    public void upToDateAskedByHandSaysSo() throws Exception {
        // The server still reports the app's own version, so the check ends in the up-to-date
        // message dialog.
        UpdateUtil.checkUpdate(RuntimeEnvironment.getApplication(), false);
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("当前已经是最新版本了哟~",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aClickLogReachesTheServer() throws Exception {
        LogService.doClickLog(RuntimeEnvironment.getApplication(), "app-discover-switch");
        runStartedServices();
        waitFor("log", () -> !server.logs().isEmpty());
        // The event name is sent as the log's e field, and this log is the first one the fresh
        // server received.
        assertEquals("app-discover-switch", server.logs().get(0).get("e"));
    }
}
