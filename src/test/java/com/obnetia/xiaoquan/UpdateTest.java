package com.obnetia.xiaoquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;

import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.UpdateUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class UpdateTest extends ServerTest {

    @Test
    public void anOlderVersionFindsTheUpdateAndDownloadsIt() throws Exception {
        server.setAppVersion(Config.VERSION_CODE() + 1, false);
        final File[] saved = new File[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved[0] = (File) intent.getSerializableExtra("file");
            }
        }, new IntentFilter("my_download_success"));

        UpdateUtil.checkUpdate(RuntimeEnvironment.getApplication(), false);
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("最新版本号: " + (Config.VERSION_CODE() + 1)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStartedServices();
        waitFor("download", () -> saved[0] != null);
        assertEquals("xiaoquan-" + (Config.VERSION_CODE() + 1) + ".apk", saved[0].getName());
        assertEquals(4096, saved[0].length());
        assertEquals(saved[0].getAbsolutePath(),
                GlobalApplication.getInstance().getSqliteHelper().getValue("update_download_path", ""));
    }

    @Test
    public void upToDateAskedByHandSaysSo() throws Exception {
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
        assertEquals("app-discover-switch", server.logs().get(0).get("e"));
    }
}
