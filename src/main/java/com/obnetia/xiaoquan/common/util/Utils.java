/*
 * Static helpers that query the device and system, convert screen units, unpack zip files, format
 * text, times and distances, and keep the signed-in user's session. Session state sits in two
 * places. The SQLite helper holds a login-state flag and the user JSON, which is stored under
 * "user_info" or under "user_info_test" when Config.getTestState() is true. Static fields cache
 * the parsed model for whichever of those two modes is active. isLogined and getCurrentUser parse
 * the stored JSON lazily and cache it, while login, logout, refreshUserInfo and setUserInfo update
 * the cache and storage together. getNetType caches the network class in Global.NETWORK_TYPE, and
 * getLocalIpAddress refreshes that cache before reading it.
 */
package com.obnetia.xiaoquan.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.Global;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.entity.User;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.log.LogUrlFactory;
import com.obnetia.xiaoquan.module.login.ACNoLogin;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static. The shared mutable state is the session fields, the ROM-check cache and
 * the Global.NETWORK_TYPE value written by getNetType.
 */
public class Utils {
	private final static String TAG = "Utils";

	/**
	 * Raw mobile subtype codes that getNetType's switch uses as case labels alongside the
	 * TelephonyManager constants.
	 */
	private static final int NETWORK_TYPE_EHRPD = 14;
	private static final int NETWORK_TYPE_HSPAP = 15;
	private static final int NETWORK_TYPE_EVDO_B = 12;
    private static final int NETWORK_TYPE_LTE = 13;
	
    /**
     * 获取登录状态
     */
    private static boolean _isLogin = false;
    /**
     * Parsed-user caches, one for normal mode and one for test mode, with Config.getTestState()
     * choosing between them on each call. A null cache means the next read parses the stored JSON
     * again. The _isLogin flag above mirrors the stored login state and is written by isLogined,
     * login() and logout().
     */
    private static CurrentUserModel _userModel;
    private static CurrentUserModel _test_userModel;

    // 时间单位，单位：秒
    static final int minute = 60;
    /**
     * Durations in seconds that formatTime(Context, String) compares against second-based
     * timestamp differences. month is 30 days (30 × 86400 = 2592000) and year is 365 days.
     */
    static final int hour = 3600;
    static final int day = 86400;
    static final int week = 604800;
    static final int month = 2592000;
    static final int year = 31536000;

    
    /**
     * 隐藏输入法键盘
     */
    public static void hideKeyboard(Activity con) {
        // Does nothing when no view in the activity has focus, because the window token comes from
        // the focused view.
        if (con.getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(con.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏软键盘  
        }
    }
    
    public static void hideKeyboard(View view) {
	   	 if(view != null){
	   		 // Uses the application context, so the view's own context is never needed. Only the
	   		 // view's window token matters.
	   		 Context c = GlobalApplication.getInstance().getApplicationContext();
	   		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
	   		 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	     } 
    }
    
    public static void showKeyboard(Context con) {
    	InputMethodManager imm = (InputMethodManager) con.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	// toggleSoftInput flips the current state, so calling this while the keyboard is already
    	// shown hides it.
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    
    /**
     * 获取本机手机号码
     * @param con
     * @return 无权限时返回""
     */
	public static String getPhoneNumber(Context con) {
		String num = "";
		if (con != null){
			Context context = con.getApplicationContext();
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without READ_PHONE_STATE, the initial "" is returned. With the permission,
			// getLine1Number may return null, and that null is passed back because the isEmpty
			// check skips the replace.
			if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				num = mTelephonyMgr.getLine1Number();
				if (!TextUtils.isEmpty(num)) {
					// Removes every "+86" occurrence, so "+8613800000000" becomes "13800000000".
					num = num.replace("+86", "");
				}
			}
		}
		
		return num;
	}
	
	/**
     * 获取IMEI
     * @param c
     * @return 如果为空返回null
     */
    public static String getIMEI(Context c) {
    	// Stays null when the context is null or READ_PHONE_STATE is not granted.
    	String num = null;
    	if (c != null){
    		Context context = c.getApplicationContext();
    		
    		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		int res = context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName());
            if (res == PackageManager.PERMISSION_GRANTED) { 
            	num = mTelephonyMgr.getDeviceId();
            }
    	}
        return num;
    }
    
    
    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(float dpValue) {
        // Adds 0.5 before truncating, which rounds positive values to the nearest pixel. With
        // density 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, so the result is 21.
        return (int) (Config.DENSITY() * dpValue + 0.5f);
    }
  
    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(float pxValue) {
        // Inverse of dip2px using the same rounding. With density 2.0, 21 px gives 10.5 + 0.5 =
        // 11.
        return (int) (pxValue / Config.DENSITY() + 0.5f);
    }
  
    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    public static int px2sp(Context context, float pxValue) {
        // scaledDensity includes the user's font-size setting, so the result changes with that
        // setting as well as with screen density.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
  
    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
	
	/**
     * 获取 App的版本名
     * @param c
     * @return		返回 "" 表示 从系统获取出错
     */
    public static String getVersionName(Context c) {
		String versionName;
		if (c == null){
			versionName = "";
		}
		else{
			Context context = c.getApplicationContext();
			// 读取 manifest.xml 文件中的 versionName
			try {
			    PackageManager pm = context.getPackageManager();
			    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			    
			    // versionName may be null in the package info. The isEmpty check below turns null
			    // into "".
			    versionName = pi.versionName;
			}
			catch (PackageManager.NameNotFoundException e) {
				LogUtil.e(TAG, e.toString());
				versionName = "";
			}
			
			if (TextUtils.isEmpty(versionName)) {
				versionName = "";
			}
		}
		
		return versionName;
	}
    
    /**
     * 获取 App的版本号
     * @param c
     * @return		返回 -1 表示 从系统获取出错
     */
    public static int getVersionCode(Context c) {
    	// -1 covers both a null context and a failed package lookup.
    	int versionCode = -1;
    	if (c != null){
    		Context context = c.getApplicationContext();
    		// 读取 manifest.xml 文件中的 versionCode
    		try {
    			PackageManager pm = context.getPackageManager();
    			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
    			
    			versionCode = pi.versionCode;
    		}
    		catch (PackageManager.NameNotFoundException e) {
    			LogUtil.e(TAG, e.toString());
    		}
    	}
    	
    	return versionCode;
    }

    private static String intToIp(int i) {       
        StringBuilder sb = new StringBuilder();
        sb.append(i & 0xFF).append(".");
        sb.append((i >> 8) & 0xFF).append(".");
        sb.append((i >> 16) & 0xFF).append(".");
        sb.append((i >> 24) & 0xFF);
        return sb.toString(); 
    }

    public static String getLocalIpAddress(Context c) {
    	String ip = "";
    	if (c == null){
    		ip = "";
    	} else {
    		Context context = c.getApplicationContext();
    		// Forces a fresh network check, which also overwrites the shared Global.NETWORK_TYPE
    		// cache as a side effect.
    		int netType = getNetType(context, true);
    		if (netType == 1) {
    			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    			// Wi-Fi (type 1) reads the address from WifiInfo. Every other type, including -1
    			// for no connection, scans the network interfaces below.
    			int ipAddress = wifiInfo.getIpAddress();
    			ip = intToIp(ipAddress);
    		} else {
    			try {
    				// Returns the first non-loopback address of the first interface that has one.
    				// It can be IPv4 or IPv6, depending on enumeration order. If there is none,
    				// the method falls through and returns "".
    				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
    					NetworkInterface intf = en.nextElement();
    					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
    						InetAddress inetAddress = enumIpAddr.nextElement();
    						if (!inetAddress.isLoopbackAddress()) {
    							return inetAddress.getHostAddress().toString();
    						}
    					}
    				}
    			} catch (SocketException ie) {
    				LogUtil.e("WifiPreference IpAddress", ie.toString());
    			}
    		}
    	}
        
        return ip;
    } 
	

	/**
	 * Returns 0 when every entry was processed, -1 when any exception stops extraction, and -2
	 * when the zip file does not exist. folderPath is joined to entry names by plain
	 * concatenation, so it must end with a separator, as moveDB's path does.
	 */
	public static int upZipFile(String zipFilePath, String folderPath) {
		int isSuccess = -1;
		
		// The destination is created before the zip is checked, so it exists even when -2 is
		// returned.
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		
		File file = new File(zipFilePath);
		if (file.exists()) {
			isSuccess = 0;
			
			try {
				ZipFile zfile = new ZipFile(file);
				Enumeration<? extends ZipEntry> zList = zfile.entries();
				ZipEntry ze = null;
				byte[] buf = new byte[1024];
				while (zList.hasMoreElements()) {
					ze = zList.nextElement();
					// The raw entry name joined to folderPath is checked first. This keeps
					// directory entries from being created outside desDir through ".." segments or
					// similar paths. Skipped entries are logged and do not change the return code.
					if (!isInsideDir(desDir, new File(folderPath + ze.getName()))) {
						LogUtil.e(TAG, "upZipFile: skip entry " + ze.getName());
						continue;
					}
					// Directory entries only get mkdir. Parent folders for files are created by
					// getRealFileName.
					if (ze.isDirectory()) {
						String dirstr = folderPath + ze.getName();
						File f = new File(dirstr);
						f.mkdir();
						continue;
					}
					// The final file path is checked again after getRealFileName rebuilds it
					// segment by segment. It may already have created the parent folders by then.
					File outFile = getRealFileName(folderPath, ze.getName());
					if (!isInsideDir(desDir, outFile)) {
						LogUtil.e(TAG, "upZipFile: skip entry " + ze.getName());
						continue;
					}
					// The same 1 KB buffer is reused for every entry. Each entry's streams are
					// closed before moving to the next entry.
					OutputStream os = new BufferedOutputStream(
							new FileOutputStream(outFile));
					InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
					int readLen = 0;
					while ((readLen = is.read(buf, 0, 1024)) != -1) {
						os.write(buf, 0, readLen);
					}
					is.close();
					os.close();
				}
				zfile.close();
			} catch (Exception e) {
				isSuccess = -1;
			}
		} else {
			// -2 tells a missing archive apart from the -1 extraction failure.
			isSuccess = -2;
		}
		LogUtil.d("xiaoquan", "解压缩:" + zipFilePath + " 到 " + folderPath);
		return isSuccess;
	}
	
	
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the check.
	 * target counts as inside when it equals dir or starts with dir plus a separator.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps sibling names from matching. With dir "/a/b", "/a/bc/x"
		// fails the prefix "/a/b/", while "/a/b/x" passes.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Splits the entry name on "/" and creates every parent folder before returning the leaf. With
	 * base "/d/" and name "x/y/z.db", it creates /d/x/y and returns /d/x/y/z.db. A name with no
	 * "/" is returned as base + name, and nothing is created.
	 */
	private static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir + absFileName);
		if (dirs.length > 1) {
			ret = new File(baseDir);
			for (int i = 0; i < dirs.length - 1; i++) {
				ret = new File(ret, dirs[i]);
			}
			LogUtil.d("upZipFile", "1ret = " + ret);
			if (!ret.exists()) {
				ret.mkdirs();
			}
			ret = new File(ret, dirs[dirs.length - 1]);
			LogUtil.d("upZipFile", "2ret = " + ret);
		}
		return ret;
	}
	
	public static boolean checkSDCard() {
		// True only for the MEDIA_MOUNTED state, meaning mounted with read and write access. A
		// read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 * @param filePath
	 */
	public static String getMimeType(String filePath) {
		String type = null;
		File file = new File(filePath);
		// Returns null for a missing file and for any extension not listed below.
		if (file.exists()){
			String fName = file.getName();
	
			/* 获取扩展名 */
			String end = fName.substring(fName.lastIndexOf(".") + 1).toLowerCase();
			if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
					|| end.equals("xmf") || end.equals("aac") || end.equals("ogg")
					|| end.equals("wav")) {
				type = "audio/*";
			} else if (end.equals("3gp") || end.equals("mp4") || end.equals("avi")
					|| end.equals("flv")) {
				type = "video/*";
			} else if (end.equals("jpg") || end.equals("gif") || end.equals("ico")
					|| end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
				type = "image/*";
			} else if (end.equals("txt") || end.equals("csv")) {
				type = "text/*";
			} else if (end.equals("pdf")) {
				type = "application/pdf";
			} else if (end.equals("pptx") || end.equals("ppt")) {
				type = "application/vnd.ms-powerpoint";
			} else if (end.equals("docx") || end.equals("doc")) {
				type = "application/msword";
			} else if (end.equals("xlsx") || end.equals("xls")) {
				type = "application/vnd.ms-excel";
			} else if (end.equals("apk")) {
				type = "application/vnd.android.package-archive";
			}
		}
		return type;
	}
	
	
	
	
	
	
	
	
    /**
     * 不允许 sql特殊字符注入
     * @param str 
     * @return
     */
    public static String transactSQLInjection(String str){
        // The pattern matches an entire line that contains a single quote, a semicolon or "--".
        // That whole line becomes empty, so "a;b" returns "" and "abc" comes back unchanged.
        // Because "." does not cross line terminators, only the affected lines of multi-line text
        // are blanked.
        return str.replaceAll(".*([';]+|(--)+).*", "");
    }
    
    /** 
     * 反转字符串。 
     * 
     * @param str 
     * @return 
     */  
    public static String reverseSort(String str) {  
  
        // Walks from the last index down to 0, appending one char at a time. "abc" becomes "cba",
        // and "" returns "".
        String result = "";  
        for (int i = str.length() - 1; i > -1; i--) {  
            result += str.charAt(i) + "";    
        }  
  
        return result;  
    }  
    
    /**
     * 判断网络是否已连接
     * @param c
     * @return 是否有已连接的网络
     */
    public static boolean isNetworkAvailable(Context c){
    	boolean flag = false;
    	if (c != null){
			Context context = c.getApplicationContext();
			ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connect != null) {
				NetworkInfo[] info = connect.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						// Returns true at the first CONNECTED entry. flag is never changed, so
						// reaching the end always returns false.
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
    	}
    	
    	return flag;

	}
    
    /**
     * Hashes origin's default-charset bytes with the named algorithm, using "MD5" when encName is
     * empty. The result is null for an empty origin or an unknown algorithm.
     */
    private static String getMd5(String origin, String encName) {
    	String result = null;
        try {
        	if (TextUtils.isEmpty(encName)){
        		encName = "MD5";
        	}
            MessageDigest mDigest = MessageDigest.getInstance(encName);
            if (!TextUtils.isEmpty(origin) && mDigest != null) {
                mDigest.update(origin.getBytes());
                StringBuilder builder = new StringBuilder();
                byte[] bytes = mDigest.digest();
                if (bytes != null) {
                    for (byte b : bytes) {
                        // Masks each byte's two nibbles separately so negative bytes do not
                        // sign-extend. For example, 0xAF gives "a" then "f", and 0x05 gives "0"
                        // then "5", so every byte yields exactly two lowercase hex digits.
                        builder.append(Integer.toHexString((b >> 4) & 0x0F));
                        builder.append(Integer.toHexString(b & 0x0F));
                    }
                    result = builder.toString();
                }
            }
        } catch (NoSuchAlgorithmException e) {
        }
        
        return result;
    }
	
	public static String getMd5(String origin) {
		// Returns a 32-character lowercase hex string for non-empty input, and null for null or
		// empty input.
		return getMd5(origin, "MD5");
	}
	
	public static String getApplicationMetaData(Context c, String metaKey) {
        String metaData = null;
        if (c != null){
        	Context context = c.getApplicationContext();
            ApplicationInfo appInfo;
			try {
				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// Reads a string meta-data value from the application's manifest entry. It returns
				// null for a null context, a missing key or a failed package lookup.
				metaData = appInfo.metaData.getString(metaKey);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				metaData = null;
			}
        }
        return metaData;
    }
	
	/**
	 * @param isSDCard 为true时，检测SDCARD
	 *                 为false时，检测SYSTEM
	 */
    public static boolean haveSpace(long size, boolean isSDCard){// 注意单位
        File lookFile;
		StatFs statFs;
        long Block;
        long blockSize;
        long Availaible;
        if (isSDCard) 
        {
            lookFile = Environment.getExternalStorageDirectory();
            statFs = new StatFs(lookFile.getPath());
            // Both branches gather the same StatFs figures. Only the measured volume differs:
            // external storage or the data partition.
            blockSize = statFs.getBlockSize();
            Block = statFs.getBlockCount();
            Availaible = statFs.getAvailableBlocks();
        } else {
            lookFile = Environment.getDataDirectory();
            statFs = new StatFs(lookFile.getPath());
            blockSize = statFs.getBlockSize();
            Block = statFs.getBlockCount();
            Availaible = statFs.getAvailableBlocks();
        }
        LogUtil.d(TAG, "剩余空间:" + (Availaible * blockSize / 1024) + "KB");
        // size is in bytes and must be strictly less than the free bytes (available blocks × block
        // size). For example, 100 free blocks of 4096 bytes give 409600, so a size of 409600
        // returns false.
        return Availaible * blockSize > size ? true : false;
    }
    
    public static int getAndroidSDKVersion(){
        int version = 0;
        try {
            // Parses the string SDK field. It returns 0 if that string is not an integer.
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        	LogUtil.e(TAG, e.toString());
        }
        return version;
    }

	public static String getCacheSize(Context context) {
		// context is not used. The size comes from the cache folder path in Config.
		return FileUtil.formatFileSize(dirSize(new File(Config.BASE_FOLDER_CACHE())));
	}
	
	/**
	 * Sums the lengths of regular files under dir, recursing into subdirectories. A null or
	 * nonexistent dir counts as 0, and dir is expected to be a directory.
	 */
	public static long dirSize(File dir) {
        if (dir == null) {
            return 0;
        }
        if (!dir.exists()) {
            return 0;
        }
        long result = 0;
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
           // 递归
            if (fileList[i].isDirectory()) {
                result += dirSize(fileList[i]);
            } else {
                result += fileList[i].length();
            }
        }
        return result;
    }
	
	/**
	 * 得到当前进程的名字
	 * @return
	 */
	public static String getCurProcessName(Context c) {
		// The fixed default is returned when the context is null or no running process has the
		// current pid.
		String def = "com.obnetia.pusher";
		if (c != null){
			Context context = c.getApplicationContext();
			int pid = android.os.Process.myPid();
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			try {
				// Matches on this process's pid and takes the first matching process name.
				for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
					if (appProcess.pid == pid) {
						def = appProcess.processName;
						break;
					}
				}
			} catch (IndexOutOfBoundsException e) {
				// 有可能Index was outside the bounds of the array
			}
		}
		

		return def;
	}
	

    public static boolean isTopActivity(Context c){
    	boolean isTop = false;
    	
    	if (c != null){
    		Context context = c.getApplicationContext();
    		String packageName = "com.obnetia.nanpa.ACMain";
    		ActivityManager activityManager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
    		// Only the most recent task is inspected. Its top activity's class name must equal the
    		// fixed string exactly.
    		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
    		if (tasksInfo.size() > 0) {
    			isTop = packageName.equals(tasksInfo.get(0).topActivity.getClassName());
    			
    		}
    	}
    	return isTop;
    }
    
	public static boolean isAppRuning(Context c) {
		boolean isRuning = false;
		
		if (c != null){
			Context context = c.getApplicationContext();
			// The package that Config belongs to stands in for the app package. Its top activity's
			// package name must match it exactly.
			String packageName = Config.class.getPackage().getName();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
			if (tasksInfo.size() > 0) {
				if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
					isRuning = true;
				}
			}
		}

		return isRuning;
	}

	public static int getNetType(Context c, boolean isForce) {
		// Recomputes when forced or when nothing is cached yet, and otherwise returns the cached
		// value without touching the system. A forced call resets the cache to -1 first, so a
		// failed check leaves -1 for the next call.
		if (isForce || Global.NETWORK_TYPE == -1) {
			Global.NETWORK_TYPE = -1;
			if (c != null){
				Context context = c.getApplicationContext();
				// With no connected network, the value stays -1.
				if (isNetworkAvailable(context)) {
					ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
					if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
						int type = mNetworkInfo.getType();
						// The result codes are 1 for Wi-Fi, 2 for 2G, 3 for 3G and 4 for LTE, iDEN
						// or unknown subtypes.
						if (type == ConnectivityManager.TYPE_WIFI) {
							Global.NETWORK_TYPE = 1;
						} else if (type == ConnectivityManager.TYPE_MOBILE) {
							int subType = mNetworkInfo.getSubtype();
							// Mobile subtypes not listed here leave the value at -1. So does any
							// connection type other than Wi-Fi or mobile.
							switch (subType) {
							case TelephonyManager.NETWORK_TYPE_1xRTT:
								Global.NETWORK_TYPE = 2;
								break;// "2G"
							case TelephonyManager.NETWORK_TYPE_CDMA:
								Global.NETWORK_TYPE = 2;
								break;// "2G"
							case TelephonyManager.NETWORK_TYPE_EDGE:
								Global.NETWORK_TYPE = 2;
								break;// "2G";
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
								Global.NETWORK_TYPE = 3;
								break;// "3G"; //EVDO rev.0
							case NETWORK_TYPE_EVDO_B:// "3G"; //EVDO rev.B
								Global.NETWORK_TYPE = 3;
								break;
							case TelephonyManager.NETWORK_TYPE_EVDO_A:
								Global.NETWORK_TYPE = 3;
								break;// "3G"; //EVDO rev.A
							case TelephonyManager.NETWORK_TYPE_GPRS:
								Global.NETWORK_TYPE = 2;
								break;// "2G";
							case TelephonyManager.NETWORK_TYPE_HSDPA:
								Global.NETWORK_TYPE = 3;
								break;// "3G";
							case TelephonyManager.NETWORK_TYPE_HSPA:
								Global.NETWORK_TYPE = 3;
								break;// "3G";
							case TelephonyManager.NETWORK_TYPE_HSUPA:
								Global.NETWORK_TYPE = 3;
								break;// "3G";
							case TelephonyManager.NETWORK_TYPE_UMTS:
								Global.NETWORK_TYPE = 3;
								break;// "3G";
							case TelephonyManager.NETWORK_TYPE_UNKNOWN:
								Global.NETWORK_TYPE = 4;
								break;// "unknown";
							case NETWORK_TYPE_EHRPD:
								Global.NETWORK_TYPE = 3;
								break;// "3G";
							case NETWORK_TYPE_HSPAP:
								Global.NETWORK_TYPE = 3;
								break;// "3G";
							case TelephonyManager.NETWORK_TYPE_IDEN:
								Global.NETWORK_TYPE = 4;
								break;
							case NETWORK_TYPE_LTE:
								Global.NETWORK_TYPE = 4;
								break;
							}
						}
					}
				}
			}
		}
		
		// The same static value serves as both the return value and the cache for later unforced
		// calls.
		return Global.NETWORK_TYPE;
	}
	

    /**
     * 将url进行解码
     * 
     * @param str
     * 
     * @return
     */
    public static String decodeUrl(String str) {
    	String r = null;
        try {
        	// Decodes %XX escapes as UTF-8 and turns "+" into a space, so "a%20b+c" becomes "a b
        	// c". Malformed escapes throw IllegalArgumentException, which is not caught here.
        	r = URLDecoder.decode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            r = "";
        }
        
        return r;
    }

    /**
     * 将url进行转码
     * 
     * @param str
     * @return
     */
    public static String encodeUrl(String str) {
    	String r = str;
    	
        try {
            // Form-encodes as UTF-8, so a space becomes "+". If the encoding is reported
            // unsupported, the input is returned unchanged.
            r = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        return r;
    }
    
    /**
     * 数据库拷贝
     * @param con
     */
    @SuppressWarnings("unused")
	private static boolean moveDB(Context con) {
    	boolean isDBValidate = false;
    	
    	if (con != null){
    		Context context = con.getApplicationContext();
    		// Unpacks the bundled "xiaoquan.zip" asset into the databases folder under
    		// Config.BASE_FOLDER(). A marker file records that this has been done. It returns
    		// false when the asset cannot be opened, and true when the database and marker already
    		// exist or unpacking succeeds.
    		String DB_PATH = Config.BASE_FOLDER() + "databases"+ File.separator;
			String DB_NAME = "xiaoquan";
			
			File db = new File(DB_PATH + DB_NAME);
			File tmp = new File(DB_PATH + "do_not_delete_blank_image");
			String suffix =".zip"; 
			
			long dbSizeAsset = 0;
			try {
				AssetFileDescriptor sizeFile = context.getAssets().openFd(DB_NAME + suffix);
				//获取文件的大小
				dbSizeAsset = sizeFile.getLength();
				sizeFile.close();
			} catch (IOException e1) {
				return false;
			}
			
			
			// Both the database and the marker must exist to skip the copy. If either is missing,
			// the whole asset is copied and unpacked again.
			if (tmp.exists() && db.exists()){
				isDBValidate = true;
			} else {
				long startCalTime = System.currentTimeMillis();
				if (!db.exists()) {
					File filder = new File(DB_PATH);
					if (!filder.exists()) {
						filder.mkdir();
					}
				}
				InputStream in = null;
				OutputStream out = null;
				// The copy runs only if the data partition has more than five times the compressed
				// asset size free. Otherwise nothing is written and the result stays false.
				try { 
					// 检查剩余空间
					if (haveSpace(dbSizeAsset * 5, false)) {
						in = context.getAssets().open(DB_NAME + suffix);
						
						// dbSize文件的写入
						out = new FileOutputStream(DB_PATH+ DB_NAME + suffix);
						// 拷贝工作
						byte[] buffer = new byte[1024];
						int length = 0;
						while ((length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
						// flush
						out.flush();
						// 解压
						if (upZipFile(DB_PATH + DB_NAME + suffix, DB_PATH)  == 0){
							isDBValidate = true;
							new File(DB_PATH + DB_NAME + suffix).delete();
							tmp.createNewFile();
						} 
					}
				} catch (IOException e) {
					isDBValidate = false;
					LogUtil.e(TAG, "moveDB:转移数据库时发生致命错误");
				} finally {
					try {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						LogUtil.i(TAG, "moveDB:关闭文件流发生异常，可忽略不处理");
					}
				}
				long cTime = System.currentTimeMillis() - startCalTime;
				LogUtil.d(TAG, "moveDB耗时:" + cTime / 1000 + "ms");
			}
    	}
    	
		return isDBValidate;
	}

    /**
     * 判断屏幕是否锁定
     */
    public static boolean isScreenLocked(Context c) {
    	boolean isScreenLocked = false;
    	if (c != null){
    		Context context = c.getApplicationContext();
    		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    		// True while the keyguard is restricting input, meaning the lock screen is showing.
    		isScreenLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
    	}
		return isScreenLocked;
    }

    public static boolean isURL(String strUrl) {
    	boolean isURL = false;
    	String regex = "((http://)?([a-z]+[.])|(www.))\\w+[.]([a-z]{2,4})?[[.]([a-z]{2,4})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z]{2,4}+|/?)";
    			
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(strUrl);
        // Uses find, not matches, so a URL-like run anywhere in the text returns true, even inside
        // surrounding words.
        if (m.find()) {
        	isURL = true;      
        }
        return isURL;
    } 
    
    
    
    public static int getNavigationHeight(Context context){
    	// The context must be an Activity, or the cast throws. The start value is the height from
    	// DisplayMetrics, which excludes some system decorations.
    	WindowManager w =  ((Activity) context).getWindowManager();
    	Display d = w.getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	d.getMetrics(metrics);
    	int heightPixels = metrics.heightPixels;
    	// includes window decorations (statusbar bar/menu bar)
    	if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17){
    		try {
    			// Reflection reaches the hidden getRawHeight on API 14 to 16. Any failure keeps
    			// the previous height.
    			heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
    		} catch (Exception ignored) {
    		}
    	}
    	// includes window decorations (statusbar bar/menu bar)
    	if (Build.VERSION.SDK_INT >= 17){
    		try {
    			Point realSize = new Point();
    			// On API 17 and up, getRealSize gives the full physical height. The method
    			// therefore returns the whole display height in pixels on these versions.
    			Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
    			heightPixels = realSize.y;
    		} catch (Exception ignored) {
    		}
    	}
    	
    	return heightPixels;
    }
    
    public static boolean checkAPP(Context context, String appPkg) {
		boolean result = false;
    	if (!TextUtils.isEmpty(appPkg)) {
	        try {
	            PackageManager manager = context.getPackageManager();
	            // Throws NameNotFoundException when the package is absent. The flag also finds
	            // packages that were uninstalled with their data kept.
	            manager.getApplicationInfo(appPkg,PackageManager.GET_UNINSTALLED_PACKAGES);
	            
	            result = true;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
    	}
        
        return result;
    }
    
    public static void setLayerType(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Reflectively switches the view to a software layer on API 11 and up. A missing
            // method is ignored silently, and other failures are only printed.
            try {
                //代码兼容编译
                Method method=view.getClass().getMethod("setLayerType", 
                                  int.class, Paint.class);
                //前面的参数是编译时的参数，后面的是运行时的参数
                method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
                    
                
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
       }
   }
    
    /**
     * 获取链接中的get参数
     * @param href
     * @param paramName
     * @return
     */
    public static String GetQueryString(String href, String paramName) {
    	String res = "";
        	
        // Only the text between the first and second "?" is searched. Pairs are split on "&" and
        // then on "=".
        String[] paramStr = href.split("\\?");
        if (paramStr.length > 1 && paramStr[1] != null) {
	        String[] params = paramStr[1].split("\\&");
	        for ( int i = 0 ; i < params.length; i++) {
	        	// A value that itself contains "=" keeps only the part before its second "=":
	        	// "k=a=b" gives "a".
	        	String[] paramValues = params[i].split("\\=");
	        	if (paramValues.length > 0) {
	        		if (paramName.equals(paramValues[0])) {
	        			// The first pair with a matching name ends the search. An empty or missing
	        			// value gives "", and a present value is URL-decoded, so "?n=a%20b"
	        			// returns "a b".
	        			if (paramValues.length > 1 && !TextUtils.isEmpty(paramValues[1])){
	        				try {
	        					res = URLDecoder.decode(paramValues[1],"utf-8");
	        					break;
	        				} catch (UnsupportedEncodingException e) {
	        					break;
	        				}
	        			} else {
	        				res = "";
	        				break;
	        				
	        			}
	        		}
	        	}
	        }
	 
	    }
        return res;
    }

    /**
     * 读取是否开启通知
     * @param context
     * @return
     */
    public static boolean isEnablePush(Context context) {
        // When nothing is stored, the default comes from Config.DEFAULT_VALUE_SETTING_PUSH. Any
        // stored value other than "open" counts as disabled.
        String v = SharedUtil.getInstance(context).getString("SETTING_PUSH_FOR_BUG", Config.DEFAULT_VALUE_SETTING_PUSH ? "open" : "close");
        return "open".equals(v);
    }
    
    /**
	 * 读取系统设置属性值
	 * 
	 * @param propName
	 * @return
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			// Runs the getprop command and reads only its first output line.
			java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()),
					1024);
			// readLine returns null when getprop prints nothing, so an unset property comes back
			// as null. An IOException also returns null.
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return line;
	}

    /**
     * One-time cache for the ROM version property. After the first read, the stored value is
     * reused, even when it was null.
     */
    private static boolean haveCheckedXiaomiRom = false;
    private static String xiaomiRomVersionName = "";
	/**
	 * 检测是否小米手机v5系统
	 * 
	 * @return
	 */
	public static boolean isXiaomiUIV5() {
		// The property is read at most once per process.
		if (!haveCheckedXiaomiRom) {
			xiaomiRomVersionName = getSystemProperty("ro.miui.ui.version.name");
			haveCheckedXiaomiRom = true;
		}
		return "V5".equals(xiaomiRomVersionName);
	}
	
    /**
     * 格式化date，精度到分钟 
     * @param time
     * @return
     */
    public static String formatTime(long time) {
    	// Takes milliseconds since the epoch and formats month, day, hour and minute in the
    	// default locale and time zone, without a year.
    	SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日HH:mm", Locale.getDefault());
        String dateString = sdf.format(new Date(time));
        
        return dateString;
    }
    
    
    public static String getPhoneDisplayMetrics(Context mContext) {
		// mContext is not used. The string is width, " * ", then height, using the values cached
		// in Config.
		return Config.SCREEN_WIDTH() + " * " + Config.SCREEN_HEIGHT();
	}
	
	public static String getModel(Context context) {
		String brand = android.os.Build.BRAND;
		String model = android.os.Build.MODEL;

		return brand + "_" + model;
	}

	// 从assets 文件夹中获取文件并读取数据
	public static String getFromAssets(Context context, String fileName) {
		String result = "";
		try {
			// Lines are joined without newlines, so "a\nb" becomes "ab". On any exception,
			// whatever was read so far is returned, which can be "".
			InputStream in = context.getResources().getAssets().open(fileName);
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				result += line;
			}
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 构造http请求参数
	 * 
	 * @param methodName
	 * @param params
	 * @return
	 */
	public static JSONObject makeHttpParams(String methodName, JSONObject params) {
		// Builds the request envelope. Key "m" holds the method name and "p" the parameters, and
		// the other keys carry client id, time, version code and channel.
		JSONObject object = new JSONObject();
		try {
			// "os" is always the string "1". "t" is the current time in milliseconds.
			object.put("m", methodName);
			object.put("os", "1");
			// 客户端标识
			object.put("c", PushManager.getInstance().getClientid(GlobalApplication.getInstance().getApplicationContext()));
			// 用户时间
			object.put("t", System.currentTimeMillis());
			object.put("v", Config.VERSION_CODE());
			object.put("ch", Config.getChannel());
			// A null params object is sent as an empty string instead of being left out.
			if (params == null) {
				object.put("p", "");
			} else {
				object.put("p", params);
			}
			// 是否离线请求
			if (Config.isOffline(GlobalApplication.getInstance().getApplicationContext())) {
				object.put("off", "1");
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, e.toString());
		}
		LogUtil.i(TAG, object.toString());
		return object;
	}
	
    /**
     * 是否已登录
     * @return
     */
    public static boolean isLogined() {
    	boolean result = false;
    	//获取登录状态
    	String loginState = GlobalApplication.getInstance().getSqliteHelper().getValue("SYS_SETTING_LOGIN_STATE", "0");
        if (loginState.contains("0")) {
            _isLogin = false;
        } else if (loginState.contains("1")) {
            _isLogin = true;
        }
    
        // Being logged in also requires a user model. It returns true when one is cached, or when
        // non-empty stored JSON can be parsed, in which case the parsed model is cached.
        if (_isLogin) {
            if (Config.getTestState()) {
                String jsonStr = GlobalApplication.getInstance().getSqliteHelper().getValue("user_info_test", null);
                // An empty or missing stored JSON leaves the cache null and the result false, even
                // though the flag says logged in.
                if (_test_userModel == null) {
                    if(!TextUtils.isEmpty(jsonStr)){
                        _test_userModel = GlobalApplication.getGson().fromJson(jsonStr, new TypeToken<CurrentUserModel>() {}.getType());
                    	result = true;
                    }
                } else {
                	result = true;
                }
            }else{
                String jsonStr = GlobalApplication.getInstance().getSqliteHelper().getValue("user_info", null);
                if (_userModel == null) {
                    if(!TextUtils.isEmpty(jsonStr)){
                        _userModel = GlobalApplication.getGson().fromJson(jsonStr, new TypeToken<CurrentUserModel>() {}.getType());
                    	result = true;
                    }
                } else {
                	result = true;
                }
            }
        }
        return result;
    }
    
    

    /**
     * Returns the cached model for the active mode, or parses and caches the stored JSON on first
     * use. It returns null when nothing is stored. The context parameter is not read.
     */
    public static CurrentUserModel getCurrentUser(Context context) {
    	CurrentUserModel userModel = null;
        if (Config.getTestState()) {
            String jsonStr = GlobalApplication.getInstance().getSqliteHelper().getValue("user_info_test", null);
            if (_test_userModel == null) {
                if(!TextUtils.isEmpty(jsonStr)){
                	_test_userModel = GlobalApplication.getGson().fromJson(jsonStr, new TypeToken<CurrentUserModel>() {}.getType());
                    userModel = _test_userModel;
                }
            } else {
            	userModel = _test_userModel;
            }
        }else{
            String jsonStr = GlobalApplication.getInstance().getSqliteHelper().getValue("user_info", null);
            if (_userModel == null) {
                if(!TextUtils.isEmpty(jsonStr)){
                	_userModel = GlobalApplication.getGson().fromJson(jsonStr, new TypeToken<CurrentUserModel>() {}.getType());
                    userModel = _userModel;
                }
            } else {
            	userModel = _userModel;
            }
        }
        return userModel;
    }
    
    /**
     * Same lookup as the Context overload. The stored JSON is read on every call but parsed only
     * while the cache is empty.
     */
    public static CurrentUserModel getCurrentUser() {
    	CurrentUserModel userModel = null;
        if (Config.getTestState()) {
            String jsonStr = GlobalApplication.getInstance().getSqliteHelper().getValue("user_info_test", null);
            if (_test_userModel == null) {
                if(!TextUtils.isEmpty(jsonStr)){
                	_test_userModel = GlobalApplication.getGson().fromJson(jsonStr, new TypeToken<CurrentUserModel>() {}.getType());
                    userModel = _test_userModel;
                }
            } else {
            	userModel = _test_userModel;
            }
        }else{
            String jsonStr = GlobalApplication.getInstance().getSqliteHelper().getValue("user_info", null);
            if (_userModel == null) {
                if(!TextUtils.isEmpty(jsonStr)){
                	_userModel = GlobalApplication.getGson().fromJson(jsonStr, new TypeToken<CurrentUserModel>() {}.getType());
                    userModel = _userModel;
                }
            } else {
            	userModel = _userModel;
            }
        }
        return userModel;
    }
    
    /**
     * Does nothing unless a model is already cached, so call getCurrentUser or login first. The
     * whole model is re-serialized and stored, not only the info part.
     */
    public static void setUserInfo(CurrentUserModel.InfoEntity info) {
    	if (Config.getTestState()) {
    		if (_test_userModel != null){
    			_test_userModel.setInfo(info);
    			String jsonStr = GlobalApplication.getGson().toJson(_test_userModel);
    			GlobalApplication.getInstance().getSqliteHelper().setValue("user_info_test", jsonStr);
    		}
        }else{
        	if (_userModel != null){
    			_userModel.setInfo(info);
    			String jsonStr = GlobalApplication.getGson().toJson(_userModel);
    			GlobalApplication.getInstance().getSqliteHelper().setValue("user_info", jsonStr);
        	}
        }
    }
    
    /**
     * Asks for confirmation before sending the user to the login screen. Cancelling changes
     * nothing.
     */
    public static void goLogin(final Activity context){
    	MyDialog.showAlertView(
    			context,
    			0,
    			"你当前的操作需要登录以后才能继续哦,现在去到登录界面?",
    			null,
    			"取消",
                new String[] { "确认" },
                new MyDialog.OnAlertViewClickListener() {
                    @Override
                    public void confirm(int id, String name) {
                        // The listener compares the button's label, so this check depends on the
                        // "确认" text passed above.
                        if (name.equals("确认")) {
                            if (Config.getTestState()) {
                            	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info_test", null);
                            	_test_userModel = null;
                            } else {
                            	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info", null);
                            	_userModel = null;
                            }

                            // Clears the stored user and login flag before starting the login
                            // screen, which leaves the session logged out even if login is then
                            // abandoned.
                            GlobalApplication.getInstance().getSqliteHelper().setValue("SYS_SETTING_LOGIN_STATE", "0");

                            Intent intent = new Intent(context, ACNoLogin.class);
                            intent.putExtra("is_do_login", true);
                            // The result comes back to this activity's onActivityResult with
                            // request code 1024. The activity slides in from the bottom while the
                            // current one stays in place.
                            context.startActivityForResult(intent, 1024);
                            context.overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
                        }
                    }

                    @Override
                    public void cancel() {
                    }
        });
    }
    
    /**
     * Clears the flag and the stored state, then clears only the active mode's cache and JSON. The
     * other mode's data stays in place.
     */
    public static void logout(){
    	_isLogin = false;
    	GlobalApplication.getInstance().getSqliteHelper().setValue("SYS_SETTING_LOGIN_STATE", "0");
        if (Config.getTestState()) {
        	_test_userModel = null;
        	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info_test", null);
        }else{
        	_userModel = null;
        	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info", null);
        }
    }
    
    /**
     * Stores the caller's JSON string as is and caches the given model. The two should describe
     * the same user, because later reads parse this string. This does not set the login flag, so
     * call login() as well.
     */
    public static void login(String jsonStr, CurrentUserModel userModel){
        if (Config.getTestState()) {
        	_test_userModel = userModel;
        	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info_test", jsonStr);
        }else{
        	_userModel = userModel;
        	// "login_user_count" holds a comma-separated list of distinct user ids that have
        	// logged in on this install.
        	String login_user = GlobalApplication.getInstance().getSqliteHelper().getValue("login_user_count");
        	if (!TextUtils.isEmpty(login_user)){
        		String[] users = login_user.trim().split(",");
        		boolean isExist = false;
        		for (int i = 0; i < users.length; i++){
        			// The id is compared as a string to each list entry, so a repeat login by the
        			// same user adds nothing and logs nothing.
        			if (String.valueOf(_userModel.getInfo().getId()).equals(users[i])){
        				isExist = true;
        				break;
        			}
        		}
        		if (!isExist){
        			// A new id is appended and a login event is logged with the new count. For
        			// example, stored "12,34" with id 56 becomes "12,34,56" and logs time=3.
        			login_user += ("," + _userModel.getInfo().getId());
        			GlobalApplication.getInstance().getSqliteHelper().setValue("login_user_count", login_user);
        			
        			LogUrlFactory f = new LogUrlFactory();
        			f.build("e", "reg_login-ok");
        			// users.length + 1 counts the ids before appending plus the new one.
        			f.build("time", String.valueOf(users.length + 1));   		
        			LogService.doLog(GlobalApplication.getInstance().getApplicationContext(), f.getUrl());
        		}
        	} else {
        		login_user = String.valueOf(_userModel.getInfo().getId());
    			GlobalApplication.getInstance().getSqliteHelper().setValue("login_user_count", login_user);
    			
    			LogUrlFactory f = new LogUrlFactory();
    			f.build("e", "reg_login-ok");
    			f.build("time", String.valueOf(1));   		
    			LogService.doLog(GlobalApplication.getInstance().getApplicationContext(), f.getUrl());
        	}
        	
        	
        	// The user JSON is written after the id bookkeeping. Test mode skips the id list
        	// entirely.
        	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info", jsonStr);
        }
    }
    
    /**
     * Unlike login, the stored JSON is produced by serializing the model, so the cache and storage
     * always match.
     */
    public static void refreshUserInfo(CurrentUserModel userModel){
        if (Config.getTestState()) {
        	_test_userModel = userModel;
        	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info_test", GlobalApplication.getGson().toJson(_test_userModel));
        }else{
        	_userModel = userModel;
        	GlobalApplication.getInstance().getSqliteHelper().setValue("user_info", GlobalApplication.getGson().toJson(_userModel));
        }
    }
    
    /**
     * Only sets the flag in memory and in storage. The user model must be supplied through
     * login(String, CurrentUserModel).
     */
    public static void login(){
    	_isLogin = true;
    	GlobalApplication.getInstance().getSqliteHelper().setValue("SYS_SETTING_LOGIN_STATE", "1");
    }
    
    
    /**
     * Selects the file-name suffix that getHeadUrl inserts: none, "_middle" or "_small".
     */
    public static enum ImageSizeMode {
    	original, middle, small
    };
    
    /**
     * Builds a full image URL from a stored path by prefixing Config.FILE_READ_PATH. Empty or null
     * input is returned unchanged.
     */
    public static String getHeadUrl(String h, ImageSizeMode m) {
    	if (!TextUtils.isEmpty(h)){

    		// For a "|"-separated value, only the first part is used.
    		if (h.indexOf("|") != -1) {
    			String ss[] = h.split("\\|");
    			
    			if (ss.length > 0){
    		   		h = ss[0];
    			}
    		}
    		
    		String s = "";
	    	switch (m){
	    	case original:
	    		break;
	    	case small:
	    		s = "_small";
	    		break;
	    	case middle:
	    		s = "_middle";
	    		break;
	    	}
	    	// ext is "." plus whatever FileUtil.getExt returns. replace removes every occurrence
	    	// of that text from the path, not only the last one.
	    	String ext = "." + FileUtil.getExt(h);
	    	String fname = h.replace(ext, "");
	    	// Paths with at most two "/"-separated parts get no size suffix. If getExt yields
	    	// "jpg", "a/b.jpg" stays "a/b.jpg", while "u/p/a.jpg" in small mode becomes
	    	// "u/p/a_small.jpg".
	    	if (h.split("\\/").length <= 2){
	    		h = Config.FILE_READ_PATH + fname + ext;
	    	} else {
	    		h = Config.FILE_READ_PATH + fname + s + ext;
	    	}
    	}
    	
    	return h;
    }
    
    public static String getHeadUrl(String h) {
    	return getHeadUrl(h, ImageSizeMode.original);
    }
    
    /**
     * Builds a JSON object by hand. uname and mark are escaped and quoted by JSONObject.quote,
     * while head and uid are placed raw between quotes.
     */
    public static String getUserDataString(User u) {
    	String d = "{";
    	d += "\"head\":\"" + u.head + "\",";
    	d += "\"uname\":" + JSONObject.quote(u.uname) + ",";
    	// sex is written as the string "1" when true and "0" when false.
    	d += "\"sex\":\"" + (u.sex ? "1" : "0") + "\",";
    	d += "\"uid\":\"" + u.uid + "\",";
    	d += "\"mark\":" + JSONObject.quote(u.mark);
    	d += "}";
    	
    	return d;
    }
    
    /**
     * 转换时间显示格式
     * @return 
     */
    public static String formatTime(Context con, String createTime) {
    	// createTime is a seconds-since-epoch string. An empty value shows as the "just now" text
    	// without reading the context, and a non-numeric value throws NumberFormatException.
    	String s = "";
    	if (TextUtils.isEmpty(createTime)){
    		s = "刚刚";
    	} else {
    		Context context = con.getApplicationContext();
    		Long currentTime = System.currentTimeMillis() / 1000;
    		Long ctime = Long.parseLong(createTime);
    		// Within the same week but on another day, the result is the weekday name plus the
    		// locale's time format. The same day uses relative hours, minutes or seconds.
    		if (isSameWeekDates(ctime, currentTime)) {
    			if (!isSameDay(currentTime, ctime)) {
    				s = getWeekStr(ctime); 
    				s += " " + DateFormat.getTimeFormat(context).format(ctime * 1000);
    			} else {
	    			// For example, a difference of 7300 seconds is at least an hour, and 7300 /
	    			// 3600 = 2, so the hour string gets "2".
	    			if (currentTime - ctime >= hour) {
	    				int i = (int) (currentTime - ctime) / hour;
	    				s = context.getString(R.string.hour, i + "");
	    			} else if (currentTime - ctime >= minute) {
	    				int i = (int) (currentTime - ctime) / minute;
	    				s = context.getString(R.string.minute, i + "");
	    			} else {
	    				s = context.getString(R.string.second);
	    			}
    			}
    		} else {
    			// Outside the current week, the largest unit that fits is chosen, from years down
    			// to minutes. For example, 20 days gives 1728000 / 604800 = 2 weeks. A future
    			// timestamp gives a negative difference and falls through to the seconds text.
    			if (currentTime - ctime >= year) {
    				int i = (int) (currentTime - ctime) / year;
    				s = context.getString(R.string.year_ago, i + "");
    			} else if (currentTime - ctime >= month) {
    				int i = (int) (currentTime - ctime) / month;
    				s = context.getString(R.string.month_ago, i + "");
    			} else if (currentTime - ctime >= week) {
    				int i = (int) (currentTime - ctime) / week;
    				s = context.getString(R.string.week_ago, i + "");
    			} else if (currentTime - ctime >= day) {
    				int i = (int) (currentTime - ctime) / day;
    				s = context.getString(R.string.day_ago, i + "");
    			} else if (currentTime - ctime >= hour) {
    				int i = (int) (currentTime - ctime) / hour;
    				s = context.getString(R.string.hour, i + "");
    			} else if (currentTime - ctime >= minute) {
    				int i = (int) (currentTime - ctime) / minute;
    				s = context.getString(R.string.minute, i + "");
    			} else {
    				s = context.getString(R.string.second);
    				LogUtil.d("mb", "currentTime=" + currentTime +" ctime="+ctime);
    			}
    		}
    	}
        
        return s;
    }
    
    
    /**
    * 日期转星期数(1-7)
    * time  单位：秒
    */  
    public static int getWeek(long time) {
       // time is in seconds. It becomes a Date in milliseconds and is read in the default time
       // zone.
       Date date = new Date(time * 1000);  
       Calendar c = Calendar.getInstance(Locale.CHINA);  
       c.setTime(date);
       // Calendar numbers days from 1 for Sunday to 7 for Saturday.
       return c.get(Calendar.DAY_OF_WEEK);
     }
    
    
    /**
     * 星期数转星期(1-7)
     * @param sdate
     * @return
     */
    public static String getWeekStr(long sdate) {
    	String str = "";
    	// Maps Calendar's day number to a Chinese weekday name, with 1 giving Sunday.
    	switch (getWeek(sdate)) {
    	   case 1:
    	    str = "星期日";
    	    break;
    	   case 2:
    	    str = "星期一";
    	    break;
    	   case 3:
    	    str = "星期二";
    	    break;
    	   case 4:
    	    str = "星期三";
    	    break;
    	   case 5:
    	    str = "星期四";
    	    break;
    	   case 6:
    	    str = "星期五";
    	    break;
    	   case 7:
    	    str = "星期六";
    	    break;
    	}
    	return str;
   }
    
    
    //判断选择的日期是否是本周  
    public static boolean isSameWeekDates(long longdate1, long longdate2) {  
        // Both arguments are seconds. Two dates count as the same week when their WEEK_OF_YEAR
        // values match in the same year.
        Calendar cal1 = Calendar.getInstance(Locale.CHINA); 
        Calendar cal2 = Calendar.getInstance(Locale.CHINA);  
        cal1.setTime(new Date(longdate1 * 1000));
        cal2.setTime(new Date(longdate2 * 1000));
        int subYear = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
        if (0 == subYear) {  
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))  
                return true;  
        } else if (1 == subYear && 11 == cal2.get(Calendar.MONTH)) {   
            // Across a year boundary, the earlier date must fall in December (month 11). A
            // late-December date can carry week 1 of the next year, so it can match an
            // early-January date.
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))   
                return true;  
        } else if (-1 == subYear && 11 == cal1.get(Calendar.MONTH)) {   
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))  
                return true;  
        }    
        return false;  
    }   
    
    
    //判断日期为同一天
    public static boolean isSameDay(long longdate1, long longdate2) {  
        // Compares the formatted year-month-day strings in the default time zone, so any two times
        // on the same calendar day match.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());  
        String dateString1 = sdf.format(new Date(longdate1 * 1000));  
        String dateString2 = sdf.format(new Date(longdate2 * 1000));  
        if (dateString1.equals(dateString2)) {  
            return true;  
        } else {  
            return false;  
        }  
    }  
    
    
    /**
     * 获取两点距离
     * @param lat1
     * @param lon1
     * @param lat2
     * @param lon2
     * @return 距离 , 单位: 米 , 如果位置信息无效则返回-1
     */
	public static int getDistance(String lat1,String lon1,String lat2, String lon2){
		// -1 is returned when any coordinate is null or not a number.
		int distance = -1;
		try{
			Double _lat1 = Double.parseDouble(lat1);
			Double _lon1 = Double.parseDouble(lon1);
			Double _lat2 = Double.parseDouble(lat2);
			Double _lon2 = Double.parseDouble(lon2);
			
			float[] results = new float[1];
			Location.distanceBetween(_lat1, _lon1, _lat2, _lon2, results);
			// Location.distanceBetween puts the distance in meters into results[0], and the cast
			// truncates it.
			distance = (int) results[0];
		} catch (Exception e){
		}
		
		return distance;
	}
	
	/**
	 * 格式化距离
	 * @param distance
	 * @return
	 */
	public static String formatDistance(int distance){
		String d = "";
		// Every value up to 5, including the -1 error value from getDistance, shows as "nearby"
		// text.
		if (distance <= 5){
			d = "身边";
		} else if (distance >= 1000){
			// Integer division truncates, so 1999 gives "1km" and 1000 gives "1km". 999 stays
			// "999m".
			d = distance / 1000 + "km";
		} else {
			d = distance + "m";
		}
		
		return d;
	}
		
	/**
	 * 改变颜色 
	 * @param str
	 * @return SpannableStringBuilder 
	 */
	public static SpannableStringBuilder colorText(Context context, String str, int s, int e, int c) {

		Resources res = context.getApplicationContext().getResources();
		SpannableStringBuilder spannable = new SpannableStringBuilder(str);
		// c is a color resource id resolved through Resources, not an ARGB value.
		ForegroundColorSpan span = new ForegroundColorSpan(res.getColor(c));

		// s is inclusive and e exclusive, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either
		// edge uncolored.
		spannable.setSpan(span, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}
	
	
	/**
	 * 截屏
	 * @param a
	 * @return
	 */
	 public static Bitmap takeScreenShot(Activity a) {
		//View是你需要截图的View 
	        View view = a.getWindow().getDecorView();
	        // Lays the decor view out at the screen size from Config before reading its drawing
	        // cache.
	        view.setDrawingCacheEnabled(true);
	        view.layout(0, 0, Config.SCREEN_WIDTH(), Config.SCREEN_HEIGHT());

	        Bitmap bitmap = view.getDrawingCache();
	         
	         //获取状态栏高度
	        Rect frame = new Rect(); 
	       a.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
	         LogUtil.i("takeScreenShot", frame.top + "");
	         // The top of the visible display frame is taken as the status bar height and cropped
	         // off the top of the capture.
	         int statusBarHeight= frame.top; 
	         
	        int width = Config.SCREEN_WIDTH();
	        int height = Config.SCREEN_HEIGHT(); 
	        // The height is clamped to the cached bitmap so that the crop stays inside it.
	        if (height > bitmap.getHeight()){
	        	height = bitmap.getHeight();
	        }
	
	        // The copy is made before destroyDrawingCache, because the cache bitmap belongs to the
	        // view. The result is screen width wide and height minus status bar tall.
	        Bitmap b = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight);
	        view.destroyDrawingCache();
	         
	        return b;
	    }
	 
	 /**
	  * 将View绘制为Bitmap
	  * @param v
	  * @return
	  */
	  public static Bitmap view2Bitmap(View v) {
		  // 下面两句要加上，否则获取到的图片上可能存在一个深色背景
		  v.clearFocus();
		  // Clearing focus and pressed state keeps those highlight drawables out of the captured
		  // image.
		  v.setPressed(false);
		  
		// 能画缓存就返回false
		  boolean willNotCache = v.willNotCacheDrawing();
		  // Caching is forced on for the capture. The original setting saved above is restored
		  // afterwards.
		  v.setWillNotCacheDrawing(false);
		  
		  int color = v.getDrawingCacheBackgroundColor();
		  // A background color of 0 means transparent. A cache built with a different color is
		  // discarded first so that it is rebuilt with the new one.
		  v.setDrawingCacheBackgroundColor(0);
		  if (color != 0) {
			  v.destroyDrawingCache();
		  }
		  v.buildDrawingCache();
		  Bitmap cacheBitmap = v.getDrawingCache();
		  if (cacheBitmap == null) {
			  return null;
		  }
		  // Copies the cache bitmap before the cache is destroyed below. It returns null when the
		  // view produced no cache.
		  Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
		
		// Restore the view
		  v.destroyDrawingCache();
		  v.setWillNotCacheDrawing(willNotCache);
		  v.setDrawingCacheBackgroundColor(color);
		  
		  return bitmap;
	}

	  
	  public static String encodeJSON(String s) {
		  // Removes single quotes first, so that decodeJSON's single-quote wrapping cannot end
		  // early. Then it escapes the characters selected in chinese2unicode.
		  s = s.replaceAll("'", "");
		  s = chinese2unicode(s);
		  
		  return s;
	  }
	  
	   /**
	    * 转换成Unicode码
	    * @param str
	    * @return
	    */
	   private static String chinese2unicode(String str) {
	      String result = "";
	      for(int i = 0; i < str.length(); i++) {
	          int chr1 = str.charAt(i);
	          
	          if(chr1 >= 19968 && chr1 <= 171941) {
	        	  // 汉字起始 0x4e00 及以上的字符
	              result += "\\u" + Integer.toHexString(chr1);
	          } else {
	              result += str.charAt(i);
	          }
	      }
	      return result;
	   }
	   
	   public static String decodeJSON(String s) {
		   try {
			   Object obj = new JSONTokener("'" + s + "'").nextValue();
			   s = obj.toString();
		   } catch (Exception e){
			   e.printStackTrace();
		   }
		   return s;
	   }
		  
	
	    public static float getFloatFromResource(Context context,
                                                 int id) {
        TypedValue outValue = new TypedValue();
        // The final true resolves resource references, so the value read is the target of an
        // alias. getFloat is meaningful only for float-typed resources.
        context.getResources().getValue(id, outValue, true);
        float value = outValue.getFloat();
        return value;
    }
	    
	public static void openShare(Activity context, UMSocialService controller, String content,
			String title, String sharedUrl, UMImage icon) {
		// 微信分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
	    weixinContent.setShareContent(content);
	    weixinContent.setTitle(title);
	    weixinContent.setTargetUrl(sharedUrl);
		weixinContent.setShareMedia(icon);
		// Each platform's content is registered on the same controller before the share panel
		// opens, so the panel can offer all three.
		controller.setShareMedia(weixinContent);
		
		// 微信圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content);
		// The moments-style title combines both texts: title "T" and content "C" give "T:C".
		circleMedia.setTitle(title + ":" + content);
		circleMedia.setShareMedia(icon);
		circleMedia.setTargetUrl(sharedUrl);
		controller.setShareMedia(circleMedia);
		
		// QQ分享内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(content);
		qqShareContent.setTitle(title);
		qqShareContent.setShareMedia(icon);
		qqShareContent.setTargetUrl(sharedUrl);
		controller.setShareMedia(qqShareContent);
		
		// Call this after the three media objects are set, because openShare shows the panel using
		// what the controller holds.
		controller.openShare(context, false);
	}
	
	public static void install(Context context, String filePath) {
		// Clears the saved download path and sets the update state before the installer starts,
		// whatever the user then does in the installer.
		GlobalApplication.getInstance().getSqliteHelper().setValue("update_download_path", "");
		GlobalApplication.getInstance().getSqliteHelper().setValue("update_state", "1");
		
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    // Builds a file URI for the given path and hands it to any activity that accepts the APK
	    // MIME type.
	    intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
	    context.startActivity(intent);
    }
}
