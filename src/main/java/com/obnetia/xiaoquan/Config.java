/*
 * Central source of server URLs, the distribution channel, the app version, screen metrics,
 * storage folders and the current user id, all reached through static members. Most values are
 * computed on each call from the application singleton; FILE_READ_PATH and the cached channel are
 * the exceptions. System properties can override the host, and a stored "test_state" setting
 * switches to a second host property.
 */
package com.obnetia.xiaoquan;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;

import java.io.File;

public class Config {

    /**
     * Evaluated once when the class is first loaded, so a later change of test_state or of the
     * host properties does not reach this value.
     */
    public static String FILE_READ_PATH = getHost() + "file/";

    public static final boolean DEFAULT_VALUE_SETTING_PUSH = true;
    public static final String BROADCAST_PERMISSION = "com.obnetia.xiaoquan.permission.BROADCAST";

    private static String channel;

    public static String getHost() {
        // Uses the built-in URL when the property is unset. In test state the test property is
        // tried, and if it is unset too the normal host is kept.
        String host = System.getProperty("xiaoquan.host", "http://api.app.example/");
        return getTestState() ? System.getProperty("xiaoquan.test.host", host) : host;
    }

    public static String getHostAPI() {
        return getHost() + "api/";
    }

    // test_state 为 "0" 时使用测试服务器
    public static boolean getTestState() {
        // The default "1" means normal mode. Any stored value containing a 0, such as "0" or "10",
        // selects test mode.
        return GlobalApplication.getInstance().getSqliteHelper().getValue("test_state", "1").contains("0");
    }

    public static void initChannel(Context context) {
        channel = Utils.getApplicationMetaData(context, "UMENG_CHANNEL");
    }

    public static String getChannel() {
        // Reads the channel from application meta-data only while the cached value is null.
        if (channel == null) {
            initChannel(GlobalApplication.getInstance());
        }
        return channel;
    }

    // 内部测试包
    public static boolean isOffline(Context context) {
        if (channel == null) {
            initChannel(context);
        }
        return "offline".equals(channel);
    }

    public static int VERSION_CODE() {
        GlobalApplication app = GlobalApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static float DENSITY() {
        return GlobalApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public static int SCREEN_WIDTH() {
        return GlobalApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int SCREEN_HEIGHT() {
        return GlobalApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    // 应用数据目录, 其下有 databases/
    public static String BASE_FOLDER(Context context) {
        // The database path's parent is the databases folder, and its parent is the app data
        // folder. For example, .../databases/xiaoquan gives .../ with a trailing separator.
        return context.getDatabasePath("xiaoquan").getParentFile().getParent() + File.separator;
    }

    public static String BASE_FOLDER() {
        return BASE_FOLDER(GlobalApplication.getInstance());
    }

    public static String BASE_FOLDER_CACHE() {
        return GlobalApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
    }

    public static String BASE_FOLDER_SDCARD() {
        File dir = GlobalApplication.getInstance().getExternalFilesDir(null);
        // The external files dir is null when shared storage is unavailable, so the internal files
        // dir is used instead.
        if (dir == null) {
            dir = GlobalApplication.getInstance().getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static String BASE_FOLDER_SDCARD_H() {
        return BASE_FOLDER_SDCARD() + ".h" + File.separator;
    }

    public static String MY_UID() {
        CurrentUserModel user = Utils.getCurrentUser();
        // Empty string when nobody is logged in.
        return user == null ? "" : String.valueOf(user.getInfo().getId());
    }
}
