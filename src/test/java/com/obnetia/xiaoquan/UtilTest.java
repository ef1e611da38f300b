/*
 * Checks the utility layer against a fresh install: shared preferences, the sqlite helper,
 * unzipping, the login counter, uploading without a network, and the daily alarms. Each test calls
 * the utility directly and reads the result from storage, the filesystem or Robolectric's shadows
 * of system services, without starting any activity.
 */
package com.obnetia.xiaoquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnetia.xiaoquan.common.util.AlarmMessageUtil;
import com.obnetia.xiaoquan.common.util.FileUtil;
import com.obnetia.xiaoquan.common.util.SharedUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.db.TableSchema;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UtilTest extends ServerTest {

    @Test
    public void storageReadsBackWhatItWrote() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedUtil.getInstance(app).putPublicString("k", "v");
        // A value written through one getInstance call is read back through another.
        assertEquals("v", SharedUtil.getInstance(app).getPublicString("k", null));

        // A query against the fresh database returns a result object rather than null.
        assertNotNull(GlobalApplication.getInstance().getSqliteHelper().selectData(TableSchema.FriendNews.SELECT_BY_UID, new String[]{"1"}));

        File dir = Files.createTempDirectory("unzip").toFile();
        File zip = new File(dir, "a.zip");
        // The only zip entry sits in a subfolder, so unzipping must create a/ under out before
        // writing b.txt.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a/b.txt"));
            out.write("hi".getBytes());
        }
        // upZipFile returns 0 when the extraction succeeds.
        assertEquals(0, Utils.upZipFile(zip.getPath(), dir.getPath() + File.separator + "out" + File.separator));
        assertEquals("hi", new String(Files.readAllBytes(new File(dir, "out/a/b.txt").toPath())));
    }

    @Test
    public void eachNewLoginIsCounted() {
        loginAs("13800000001");
        Utils.logout();
        loginAs("13800000002");
        // After the two logins the stored value reads 1,2, in login order and joined by a comma.
        assertEquals("1,2", GlobalApplication.getInstance().getSqliteHelper().getValue("login_user_count"));
    }

    @Test
    public void uploadWithoutNetworkAnswersWithNoIds() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the connectivity shadow knows is marked disconnected, so no upload can
        // start.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        final JSONArray[] got = new JSONArray[1];
        // The callback still runs and gets an empty array, delivered once the main looper is
        // idled.
        new FileUtil().upload(app, new ArrayList<>(Collections.singletonList("/sdcard/a.jpg")), false, imgUrls -> got[0] = imgUrls);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, got[0].length());
    }

    @Test
    public void dailyAlarmsStartInTheFuture() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        AlarmMessageUtil.setAlarmTask(app);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly two alarms are scheduled, and none fires before the moment the test began.
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertTrue(alarm.getTriggerAtMs() >= now);
        }
    }
}
