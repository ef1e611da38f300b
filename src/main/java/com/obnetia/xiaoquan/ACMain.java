/*
 * Hosts the app's main screen: a bottom tab bar whose taps swap five lazily created fragments in
 * one container, with slot 4 standing in for tabs 0, 2 and 3 whenever Utils.isLogined() is false.
 * With the default show_splash extra, onCreate shows a splash image, may ping READY_URL and
 * refresh splash data, and getServerConfig then schedules MSG_HIDE_SPLASH, whose handler runs
 * init() and hides the splash; without the splash, init() runs directly. mLastTabIndex and
 * mShowFragment are shared by every tab handler, result callback and handler message, and
 * switchContent needs mShowFragment already set by init(). A receiver registered only between
 * onResume and onPause feeds message-count refreshes, post refreshes and download installs into
 * mHandler.
 */
package com.obnetia.xiaoquan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.obnetia.xiaoquan.common.base.BaseFRAC;
import com.obnetia.xiaoquan.common.base.BaseFROld;
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.control.emoji.utils.EmoticonsUtils;
import com.obnetia.xiaoquan.common.entity.AppConfig;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.SharedUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UpdateUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.db.SqliteHelper;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.MyJsonObjectRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;
import com.obnetia.xiaoquan.module.inside.FRInside;
import com.obnetia.xiaoquan.module.login.ACNoLogin;
import com.obnetia.xiaoquan.module.login.FRNoLogin;
import com.obnetia.xiaoquan.module.msgbox.FRMsgbox;
import com.obnetia.xiaoquan.module.myspace.FRMySpace;
import com.obnetia.xiaoquan.module.outside.FROutside;
import com.obnetia.xiaoquan.module.post.ACNewPost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACMain extends BaseFRAC {
    /**
     * Fragments keyed by slot: 0 FRInside, 1 FROutside, 2 FRMsgbox, 3 FRMySpace, 4 FRNoLogin. Each
     * is created on first use by initFragment and then reused, so slot 4 is one instance shared by
     * every tab that needs login.
     */
    private SparseArray<BaseFROld> mFragments = new SparseArray<>();
    /**
     * Fragment currently visible in R.id.fragment_content; it stays null until init() runs, and
     * switchContent dereferences it.
     */
    private BaseFROld mShowFragment;

    /**
     * Badge with the personal unread count from the "my" field, capped at 99 by updateMsgUI.
     */
    @Bind(R.id.my_msg_notice)
    TextView my_msg_notice;
    /**
     * Dot shown only when there are system messages and no personal count.
     */
    @Bind(R.id.sys_msg_notice)
    ImageView sys_msg_notice;

    /**
     * Tab bar; setTab expects each child to be a ViewGroup with an ImageView at position 0 and a
     * TextView at position 1.
     */
    @Bind(R.id.ac_main_tabs)
    LinearLayout mTabs;
    /**
     * Handler what value that runs init() and hideSplash(); getServerConfig posts it with a 1500
     * ms delay.
     */
    private static final int MSG_HIDE_SPLASH = 1;
    /**
     * Splash overlay: showSplash makes it visible and hideSplash removes it 800 ms after being
     * called.
     */
    @Bind(R.id.splash_paretn)
    ViewGroup mSplashPrent;

    /**
     * Broadcast actions that MainBR matches with contains() rather than equals().
     */
    public static final String REFRESH_MSG = "com.obnetia.xiaoquan.REFRESH_MSG";
    public static final String SEND_POST_COMPLETE = "com.obnetia.xiaoquan.SEND_POST_COMPLETE";
    /**
     * Used both as the request code for ACNewPost and as the mHandler what value that refreshes
     * tab 0 after a post.
     */
    public static final int SEND_POST_SUCCESS = 101;
    /**
     * Requested only while the stored host_state contains "0".
     */
    public static final String READY_URL = "http://api.app.example/ready/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);
        ButterKnife.bind(this);
        EmoticonsUtils.initEmoticonsDB(this);
        PushManager.getInstance().initialize(GlobalApplication.getInstance());

        // The extra defaults to true, so only an intent that passes false skips the splash and
        // builds the tabs at once.
        showSplash = getIntent().getBooleanExtra("show_splash", true);
        if(showSplash) {
            showSplash();
            if(GlobalApplication.getInstance().getSqliteHelper().getValue("host_state", "0").contains("0")) {
                JsonObjectRequest req = new MyJsonObjectRequest(JsonObjectRequest.Method.GET, READY_URL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Writing "1" only on success means the ping repeats on every launch until
                        // one request succeeds; the error path leaves host_state at "0".
                        GlobalApplication.getInstance().getSqliteHelper().setValue("host_state", "1");
                        // Timestamps are stored in seconds. Splash data is refreshed when none was
                        // ever stored or the last refresh is over 3*60*60 = 10800 s old, e.g.
                        // stored 1000 and now 12000 gives 11000 > 10800, so updateSplash runs.
                        long lastUpdate = Long.parseLong(SharedUtil.getInstance(ACMain.this).getString("SYS_SETTING_SPLASH_LAST_UPDATE_TIME", "0"));

                        if (lastUpdate == 0 || (System.currentTimeMillis() / 1000) - lastUpdate > 3 * 60 * 60) {
                            updateSplash();
                        }
                        // Called on success and on failure alike, so the splash is always
                        // scheduled to close even when the ping fails.
                        getServerConfig();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        long lastUpdate = Long.parseLong(SharedUtil.getInstance(ACMain.this).getString("SYS_SETTING_SPLASH_LAST_UPDATE_TIME", "0"));

                        if (lastUpdate == 0 || (System.currentTimeMillis() / 1000) - lastUpdate > 3 * 60 * 60) {
                            updateSplash();
                        }
                        getServerConfig();
                    }
                });
                GlobalApplication.getInstance().addToRequestQueue(req);
            } else {
                // host_state is already "1": skip the ping and go straight to the same splash-age
                // check and config load.
                long lastUpdate = Long.parseLong(SharedUtil.getInstance(ACMain.this).getString("SYS_SETTING_SPLASH_LAST_UPDATE_TIME", "0"));

                if (lastUpdate == 0 || (System.currentTimeMillis() / 1000) - lastUpdate > 3 * 60 * 60) {
                    updateSplash();
                }
                getServerConfig();
            }
        } else {
            if(!isInit) {
                // No splash: build the tabs now, then ask UpdateUtil to check for an app update.
                init();
                UpdateUtil.checkUpdate(this, true);
            } else {
                if(mLastTabIndex != 1 && !Utils.isLogined()) {
                    switchContent(4);
                    setTab(mLastTabIndex);
                } else {
                    if(mShowFragment != null) {
                        mShowFragment.frResume();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Tab the user last chose (0 to 3), kept even while slot 4 is displayed in its place; it
     * selects the FRNoLogin hint and the tab restored after login. Starts at 1, the one tab that
     * never requires login.
     */
    private int mLastTabIndex = 1;
    private void init() {
        // The is_login extra forces tab 0 even if Utils.isLogined() is still false.
        isLogin = getIntent().getBooleanExtra("is_login", false);
        int index = Utils.isLogined() ? 0 : 1;
        if (isLogin) {
            index = 0;
        }
        mLastTabIndex = index;
        // Slot actually shown is the chosen index when logged in or when it is 1, otherwise 4;
        // e.g. is_login true with Utils.isLogined() false gives index 0, shows slot 4 and
        // highlights tab 0.
        initFragment(Utils.isLogined() || index == 1 ? index : 4);
        FragmentTransaction trs = getSupportFragmentManager().beginTransaction();
        // The first fragment is added without hiding anything because the container starts empty;
        // commitAllowingStateLoss lets this run from the delayed handler message without throwing
        // if state was already saved.
        trs.add(R.id.fragment_content, mFragments.get(Utils.isLogined() || index == 1 ? index : 4)).commitAllowingStateLoss();
        mShowFragment = mFragments.get(Utils.isLogined() || index == 1 ? index : 4);
        // Marking it created makes later visits through switchContent call frResume instead of
        // only setting the flag.
        mShowFragment.setIsCreate(true);

        // mShowFragment already equals the target here, so switchContent takes its re-select
        // branch: it calls doRefresh, logs a tab-refresh click for slots 0 and 1, and sets the
        // slot 4 hint.
        switchContent(Utils.isLogined() || index == 1 ? index : 4);
        setTab(index);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver only listens while the activity is in the foreground; onPause unregisters
        // it.
        mBR.register(this);
        // Message counts are reloaded on every resume.
        updateMessage();
        // The first resume only sets isInit; later resumes re-check login, so if Utils.isLogined()
        // is now false and the last tab needs login, slot 4 replaces it.
        if(isInit) {
            if(mLastTabIndex != 1 && !Utils.isLogined()) {
                switchContent(4);
                setTab(mLastTabIndex);
            } else {
                if(mShowFragment != null) {
                    mShowFragment.frResume();
                }
            }
        } else {
            isInit = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBR.unregister(this);
        // Pauses the visible fragment so its frPause/frResume calls follow the activity's
        // lifecycle.
        if(mShowFragment != null) {
            mShowFragment.frPause();
        }
    }

    /**
     * Creates and stores the fragment for one slot; an index outside 0 to 4 leaves mFragments
     * unchanged.
     */
    private void initFragment(int index) {
        BaseFROld fragment;
        Bundle args;
        switch (index) {
            case 0:
                fragment = new FRInside();
                mFragments.put(index, fragment);
                break;
            case 1:
                fragment = new FROutside();
                mFragments.put(index, fragment);
                break;
            case 2:
                fragment = new FRMsgbox();
                mFragments.put(index, fragment);
                break;
            case 3:
                fragment = new FRMySpace();
                mFragments.put(index, fragment);
                break;
            case 4:
                // The no-login hint follows mLastTabIndex; for tab 1 or any other value it stays
                // -1.
                int res = -1;
                switch (mLastTabIndex) {
                    case 0:
                        res = R.string.login_hint_0;
                        break;
                    case 2:
                        res = R.string.login_hint_2;
                        break;
                    case 3:
                        res = R.string.login_hint_3;
                        break;
                }
                fragment = new FRNoLogin();
                args = new Bundle();
                args.putInt("res", res);
                fragment.setArguments(args);
                mFragments.put(index, fragment);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying FLAG_ACTIVITY_CLEAR_TOP are handled; others delivered to this
        // running instance are ignored.
        if((Intent.FLAG_ACTIVITY_CLEAR_TOP & intent.getFlags()) != 0) {
            // A quit extra closes the screen instead of switching tabs.
            boolean isQuit = intent.getBooleanExtra("quit", false);
            if(isQuit) {
                finish();
            } else {
                boolean isLogin = intent.getBooleanExtra("is_login", false);
                if(isLogin) { // 刚登陆成功
                    switchContent(0);
                    setTab(0);
                    mLastTabIndex = 0;
                } else {// 刚退出登陆
                    mLastTabIndex = 1;
                    switchContent(1);
                    setTab(1);
                }
            }
        }
    }

    /**
     * Shows one slot: a missing fragment is created first, the current one is paused and hidden,
     * and the target is added or shown. Re-selecting the visible slot triggers doRefresh instead.
     * Callers set mLastTabIndex before passing 4 so the hint matches, and call setTab themselves
     * for the tab bar.
     */
    public void switchContent(int index) {
        BaseFROld to = mFragments.get(index);
        if (to == null) {
            initFragment(index);
            to = mFragments.get(index);
        }
        if (mShowFragment != to) {
            FragmentTransaction trs = getSupportFragmentManager().beginTransaction();
            // Requires mShowFragment to be non-null, that is, init() has already run.
            mShowFragment.frPause();
            if (!to.isAdded()) { // 先判断是否被add过
                trs.hide(mShowFragment).add(R.id.fragment_content, to).commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                trs.hide(mShowFragment).show(to).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
            }
            mShowFragment = to;
            // A fragment's first display only sets its created flag; each later display gets
            // frResume, pairing with the frPause above.
            if(!mShowFragment.isCreate()){
                mShowFragment.setIsCreate(true);
            } else {
                mShowFragment.frResume();
            }

            // Click logs are written only for slots 0 and 1.
            if(index == 0) {
                LogService.doClickLog(this, "app-school-switch");
            } else if(index == 1) {
                LogService.doClickLog(this, "app-discover-switch");
            }
        } else {
            if(mShowFragment != null) {
                if(index == 0) {
                    LogService.doClickLog(this, "app-school-tabrefresh");
                } else if(index == 1) {
                    LogService.doClickLog(this, "app-discover-tabrefresh");
                }
                mShowFragment.doRefresh();
            }
        }
        // Slot 4 is shared by tabs 0, 2 and 3, so its hint is reset on every visit to match
        // mLastTabIndex; for tab 1 it keeps whatever hint it had.
        if (index == 4 && mShowFragment instanceof FRNoLogin) {
            switch (mLastTabIndex) {
                case 0:
                    ((FRNoLogin) mShowFragment).setHint(R.string.login_hint_0);
                    break;
                case 2:
                    ((FRNoLogin) mShowFragment).setHint(R.string.login_hint_2);
                    break;
                case 3:
                    ((FRNoLogin) mShowFragment).setHint(R.string.login_hint_3);
                    break;
            }
        }
    }

    /**
     * Records the tab first so that switchContent(4) shows the hint for tab 0, then shows slot 4
     * or FRInside depending on login.
     */
    @OnClick(R.id.ac_main_insdie)
    public void inSide() {
        mLastTabIndex = 0;
        if (!Utils.isLogined()) {
            switchContent(4);
            setTab(0);
        } else {
            switchContent(0);
            setTab(0);
        }
    }

    /**
     * Tab 1 shows FROutside with no login check.
     */
    @OnClick(R.id.ac_main_outside)
    public void outSide() {
        mLastTabIndex = 1;
        switchContent(1);
        setTab(1);
    }

    /**
     * Same pattern as tab 0: slot 4 with the tab 2 hint when logged out, FRMsgbox otherwise.
     */
    @OnClick(R.id.ac_main_msg_info)
    public void msgInfo() {
        mLastTabIndex = 2;
        if (!Utils.isLogined()) {
            switchContent(4);
            setTab(2);
        } else {
            switchContent(2);
            setTab(2);
        }
    }

    /**
     * Same pattern for tab 3: slot 4 with the tab 3 hint when logged out, FRMySpace otherwise.
     */
    @OnClick(R.id.ac_main_my)
    public void my() {
        mLastTabIndex = 3;
        if (!Utils.isLogined()) {
            switchContent(4);
            setTab(3);
        } else {
            switchContent(3);
            setTab(3);
        }
    }

    /**
     * A logged-in user goes to ACNewPost, whose OK result returns under SEND_POST_SUCCESS and
     * lands on tab 0.
     */
    @OnClick(R.id.ac_main_post)
    public void post() {
        if(Utils.isLogined()) {
            Intent intent = new Intent(this, ACNewPost.class);
            startActivityForResult(intent, SEND_POST_SUCCESS);
            overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
        } else {
            // Logged out: a confirm dialog; confirming clears the stored user record and sets the
            // login state to "0" before opening ACNoLogin for request 1024.
            MyDialog.showAlertView(ACMain.this, 0, "登录后，随时随地，分享快乐", null, "取消", new String[]{"确认"}, new MyDialog.OnAlertViewClickListener() {
                @Override
                public void confirm(int index, String result) {
                    // The button is identified by its label string, so this must match the label
                    // passed in the array above.
                    if(result.equals("确认")) {
                        // Config.getTestState() selects which stored user key is cleared.
                        if (Config.getTestState()) {
                            GlobalApplication.getInstance().getSqliteHelper().setValue("user_info_test", null);
                        } else {
                            GlobalApplication.getInstance().getSqliteHelper().setValue("user_info", null);
                        }
                        GlobalApplication.getInstance().getSqliteHelper().setValue("SYS_SETTING_LOGIN_STATE", "0");

                        Intent intent = new Intent(ACMain.this, ACNoLogin.class);
                        intent.putExtra("is_do_login", true);
                        startActivityForResult(intent, 1024);
                        overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
                    }
                }

                @Override
                public void cancel() {

                }
            });
        }
    }

    /**
     * Highlights the child at index and resets every other child; index is a child position in
     * mTabs.
     */
    public void setTab(int index) {
        int count = mTabs.getChildCount();
        ViewGroup tab;
        ImageView imageView;
        TextView textView;

        for(int i = 0; i < count; i++) {
            tab = (ViewGroup) mTabs.getChildAt(i);
            imageView = (ImageView) tab.getChildAt(0);
            textView = (TextView) tab.getChildAt(1);

            if(i != index) {
                imageView.setImageDrawable(getTabDrawable(i, false));
                textView.setTextColor(getResources().getColor(R.color.text_color_tab));
            } else {
                imageView.setImageDrawable(getTabDrawable(i, true));
                textView.setTextColor(getResources().getColor(R.color.bg_blue_click));
            }
        }

    }

    /**
     * Maps child positions 0 to 3 to tab icons in on or off form; any other position yields null,
     * which clears that child's image.
     */
    private Drawable getTabDrawable(int index, boolean isOn) {
        Drawable d = null;

        switch (index) {
            case 0:
                d = getResources().getDrawable(isOn ? R.drawable.ic_tab_insdie_on : R.drawable.ic_tab_insdie);
                break;
            case 1:
                d = getResources().getDrawable(isOn ? R.drawable.ic_tab_outside_on : R.drawable.ic_tab_outside);
                break;
            case 2:
                d = getResources().getDrawable(isOn ? R.drawable.ic_tab_message_on : R.drawable.ic_tab_message);
                break;
            case 3:
                d = getResources().getDrawable(isOn ? R.drawable.ic_tab_mine_on : R.drawable.ic_tab_mine);
                break;
        }

        if(d != null) {
            // Icons are sized to a 22 dp square.
            d.setBounds(0, 0, Utils.dip2px(22), Utils.dip2px(22));
        }

        return d;
    }

    /**
     * isInit turns true on the first onResume; isLogin holds the is_login extra read by init().
     */
    private boolean isInit = false;
    private boolean isLogin = false;

    private boolean showSplash = true;

    /**
     * Runs on the thread that constructed the activity. SEND_POST_SUCCESS refreshes tab 0,
     * MSG_HIDE_SPLASH finishes startup, and any other what value, such as the 0 from a bare
     * obtainMessage(), reloads message counts.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if(msg.what == SEND_POST_SUCCESS) {
                // Refreshes only if tab 0 is still the chosen tab when the message arrives.
                if(mLastTabIndex == 0) {
                    mShowFragment.doRefresh();
                }
            } else if(msg.what == MSG_HIDE_SPLASH) {
                // init() runs before hideSplash(), so the tabs exist before hideSplash may start
                // ACNoLogin.
                init();
                hideSplash();
            } else {
                updateMessage();
            }
        }
    };

    private MainBR mBR = new MainBR();
    /**
     * Turns three broadcast actions into handler messages or an install call.
     */
    private class MainBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = "";
            // A null or empty action becomes "", which matches none of the checks below.
            if (TextUtils.isEmpty(intent.getAction())) {
                action = "";
            } else {
                action = intent.getAction();
            }
            // contains() means any action string that includes one of these constants also
            // matches.
            if (action.contains(REFRESH_MSG)) {
                mHandler.sendMessage(mHandler.obtainMessage());
            } else if (action.contains(SEND_POST_COMPLETE)) {
                // Checked here as well as in mHandler, so the refresh message is only sent when
                // tab 0 was last chosen.
                if(mLastTabIndex == 0) {
                    mHandler.sendMessage(mHandler.obtainMessage(SEND_POST_SUCCESS));
                }
            } else if(action.contains("my_download_success")) {
                // Expects the downloaded file as a Serializable File extra and passes its absolute
                // path to Utils.install.
                File file = (File) intent.getSerializableExtra("file");
                Utils.install(ACMain.this, file.getAbsolutePath());
            }
        }

        public void register(Context cxt) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(REFRESH_MSG);
            filter.addAction(SEND_POST_COMPLETE);
            filter.addAction("my_download_success");
            // Broadcasts are delivered here only from senders holding Config.BROADCAST_PERMISSION.
            cxt.registerReceiver(this, filter, Config.BROADCAST_PERMISSION, null);
        }

        public void unregister(Context cxt) {
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered; it is swallowed so onPause never fails on it.
            try {
                cxt.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Window in milliseconds for the second back press, and the time of the last press that showed
     * the toast.
     */
    long waitTime = 2000;
    long touchTime = 0;

    /**
     * Back exits only on a second press within waitTime: a first press at 10000 ms stores
     * touchTime and shows a toast; a press at 11500 ms gives 1500 < 2000 and finishes; a press at
     * 12500 ms gives 2500, so it restarts the window with another toast.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    long currentTime = System.currentTimeMillis();
                    if((currentTime - touchTime) >= waitTime)
                    {
                        touchTime = currentTime;
                        ToastMaker.showToast(this, "再按一次退出");
                    }
                    else
                    {
                        finish();
                        return true;
                    }
                }
                break;
            // Menu key-down is consumed; other menu actions fall through to return false.
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        // Back and menu events not consumed above return false without reaching the superclass.
        return false;
    }

    /**
     * Sets the remembered tab only; callers must switch content and tabs themselves.
     */
    public void setTabIndex(int _index) {
        mLastTabIndex = _index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are dispatched by request code; resultCode 1072 is handled
        // separately below.
        if (resultCode == Activity.RESULT_OK) {
            // After a successful post the user is moved to tab 0 and its list refreshed.
            if(requestCode == SEND_POST_SUCCESS) {
                switchContent(0);
                setTab(0);
                mLastTabIndex = 0;
                mShowFragment.doRefresh();
            } else if(requestCode == 1048) {
                // Returned data with FLAG_ACTIVITY_CLEAR_TOP carries is_login and is handled as in
                // onNewIntent; otherwise the last gated tab's click handler re-runs so login is
                // re-checked, and tab 1 does nothing.
                if(data != null && (Intent.FLAG_ACTIVITY_CLEAR_TOP & data.getFlags()) != 0) {
                    boolean isLogin = data.getBooleanExtra("is_login", false);
                    if(isLogin) { // 刚登陆成功
                        switchContent(0);
                        setTab(0);
                        mLastTabIndex = 0;
                    } else {// 刚退出登陆
                        mLastTabIndex = 1;
                        switchContent(1);
                        setTab(1);
                    }
                } else {
                    switch (mLastTabIndex) {
                        case 0:
                            inSide();
                            break;
                        case 2:
                            msgInfo();
                            break;
                        case 3:
                            my();
                            break;
                    }
                }
            } else if(requestCode == 1096) {
                if(mShowFragment instanceof FRInside) {
                    int _id = data.getIntExtra("id", -1);
                    boolean _delete_state = data.getBooleanExtra("delete_state", false);
                    int _voteup_num = data.getIntExtra("voteup_num", -1);
                    int _comment_num = data.getIntExtra("comment_num", -1);
                    boolean _my_vote = data.getBooleanExtra("my_vote", false);
                    ((FRInside) mShowFragment).doAction(_id, _delete_state, _voteup_num, _comment_num, _my_vote);
                }
            }
        } else if (resultCode == 1072) {
            finish();
        }
    }

    /**
     * Only for a logged-in user: posts msg.pull to the host API with the user's token and a
     * signature over the JSON parameters made with the user's pkey, then stores the "my" and "sys"
     * counts and shows them.
     */
    public void updateMessage() {
        LogUtil.d("push_reciever", "updateMessage updateMessage updateMessage");
        if(Utils.isLogined()) {
            JSONObject param = Utils.makeHttpParams("msg.pull", null);
            GsonRequest<JsonObject> request = RequestFactory.newInstance().createPost(
                    this,
                    Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                    param,
                    new TypeToken<JsonObject>() {
                    }.getType(),
                    new ApiCallback<JsonObject>() {
                        @Override
                        public void handleResult(JsonObject result, VolleyError error) {
                            // On error nothing is stored, so the badges keep their previous state.
                            if (error == null) {
                                int my_msg_count = result.get("my").getAsInt();
                                int sys_msg_count = result.get("sys").getAsInt();
                                GlobalApplication.getInstance().getSqliteHelper().setValue("my_msg_count", String.valueOf(my_msg_count));
                                GlobalApplication.getInstance().getSqliteHelper().setValue("sys_msg_count", String.valueOf(sys_msg_count));
                                updateMsgUI(my_msg_count, sys_msg_count);
                            }
                        }
                    });
            GlobalApplication.getInstance().addToRequestQueue(request);
        }
    }

    public void updateMsgUI(int my_msg_count, int sys_msg_count) {
        // Personal messages win over the system dot: my 150 and sys 3 shows "99" with no dot; my 0
        // and sys 3 shows only the dot; both 0 hides both.
        if(my_msg_count > 0) {
            sys_msg_notice.setVisibility(View.GONE);
            my_msg_count = my_msg_count > 99 ? 99 : my_msg_count;
            my_msg_notice.setText(String.valueOf(my_msg_count));
            my_msg_notice.setVisibility(View.VISIBLE);
        } else if(my_msg_count < 1 && sys_msg_count > 0) {
            sys_msg_notice.setVisibility(View.VISIBLE);
            my_msg_notice.setVisibility(View.GONE);
        } else {
            sys_msg_notice.setVisibility(View.GONE);
            my_msg_notice.setVisibility(View.GONE);
        }

        // The visible message box fragment is told to redraw its own counters too.
        if(mShowFragment instanceof FRMsgbox) {
            ((FRMsgbox)mShowFragment).updateMsgUI();
        }
    }

    /**
     * Applies the cached config at once, schedules the splash to close after 1500 ms regardless of
     * the network, then fetches app.config and replaces both the live and the cached copy on
     * success; the fetch may finish before or after init() runs.
     */
    private void getServerConfig() {
        String jsonStr = GlobalApplication.getInstance().getSqliteHelper().getValue("app_config", null);
        // With no cached config the current app config is left as it is until the fetch succeeds.
        if(!TextUtils.isEmpty(jsonStr)) {
            AppConfig config = GlobalApplication.getGson().fromJson(jsonStr, new TypeToken<AppConfig>(){}.getType());
            GlobalApplication.setAppConfig(config);
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HIDE_SPLASH), 1500);

        JSONObject param = Utils.makeHttpParams("app.config", null);
        GsonRequest<AppConfig> request = RequestFactory.newInstance().createPost(
                this,
                Config.getHostAPI(),
                param,
                new TypeToken<AppConfig>() {
                }.getType(),
                new ApiCallback<AppConfig>() {
                    @Override
                    public void handleResult(AppConfig result, VolleyError error) {
                        if (error == null) {
                            GlobalApplication.setAppConfig(result);
                            String appConfig = GlobalApplication.getGson().toJson(result);
                            GlobalApplication.getInstance().getSqliteHelper().setValue("app_config", appConfig);
                        }
                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Chooses the splash image from the cached SYS_SETTING_SPLASH JSON: items whose begin <= now
     * <= end in seconds are kept, the highest priority wins, and R.drawable.splash is used when
     * the cache is empty, nothing matches or parsing throws.
     */
    private void showSplash() {
        Config.initChannel(this);
        // Config.isOffline(this) resets the stored test_state to "0".
        if(Config.isOffline(this)) {
            GlobalApplication.getInstance().getSqliteHelper().setValue("test_state", "0");
        }

        boolean isUseDefault = true;
        String splash_url = "";
        ImageView splash = (ImageView) findViewById(R.id.splash);
        String splashStr = SqliteHelper.getInstance(this).getValue("SYS_SETTING_SPLASH");
        if(TextUtils.isEmpty(splashStr)) {
        } else {
            try {
                JSONObject jsonObject = new JSONObject(splashStr);
                JSONArray list = jsonObject.getJSONArray("list");
                // The cached ver is kept so updateSplash sends it; it stays 1 when no cache exists
                // or parsing fails before this line.
                mSplashVer = jsonObject.getInt("ver");
                long now = System.currentTimeMillis()/1000;
                List<JSONObject> matchList = new ArrayList<>();
                for(int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if(item.getLong("begin") <= now && item.getLong("end") >= now) {
                        matchList.add(item);
                    }
                }
                int tmp = 0;
                // Only a strictly greater priority replaces the pick, so ties keep the earlier
                // item: priorities 3, 5, 5 pick the second entry.
                for(int i = 0; i < matchList.size(); i++) {
                    if(i == 0) {
                        tmp = matchList.get(i).getInt("priority");
                        splash_url = matchList.get(i).getString("url");
                    } else if(matchList.get(i).getInt("priority") > tmp) {
                        tmp = matchList.get(i).getInt("priority");
                        splash_url = matchList.get(i).getString("url");
                    }
                }
                // A winning item with an empty url also falls back to the bundled image.
                isUseDefault = TextUtils.isEmpty(splash_url);
            } catch (Exception e) {
            }
        }

        if(isUseDefault) {
            splash.setImageResource(R.drawable.splash);
        } else {
            // Volley loads the remote image, showing R.drawable.splash while loading and on error.
            ImageLoader imageLoader = new ImageLoader(GlobalApplication.getInstance().getRequestQueue("ACSplash"), new BitmapCache());
            ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(splash, R.drawable.splash, R.drawable.splash);
            imageLoader.get(splash_url, imageListener);
        }

        mSplashPrent.setVisibility(View.VISIBLE);
    }

    /**
     * When logged out, opens ACNoLogin as request 1048 over the main screen; the splash view
     * itself is hidden only 800 ms later.
     */
    private void hideSplash() {
        if(!Utils.isLogined()) {
            Intent intent = new Intent(ACMain.this, ACNoLogin.class);
            intent.putExtra("is_do_login", true);
            intent.putExtra("is_for_splash", true);
            startActivityForResult(intent, 1048);
            overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
        }

        mSplashPrent.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSplashPrent.setVisibility(View.GONE);
            }
        }, 800);
    }

    /**
     * Splash data version sent to the server; showSplash overwrites it from the cache.
     */
    private int mSplashVer = 1;
    /**
     * Requests app.config.flash with the known version; on success stores the response's data
     * object under SYS_SETTING_SPLASH and the time in seconds, which showSplash and the 10800 s
     * age check in onCreate read on later launches.
     */
    private void updateSplash() {
        JSONObject p = new JSONObject();
        try {
            p.put("ver", mSplashVer);
        } catch (JSONException e) {
            // If the version cannot be added, null is passed as the parameters instead.
            p = null;
        }

        JSONObject param = Utils.makeHttpParams("app.config.flash", p);
        JsonObjectRequest req = new MyJsonObjectRequest(Request.Method.POST,
                Config.getHostAPI(), param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtil.i("ACSplash", response.toString());
                    SqliteHelper.getInstance(ACMain.this).setValue("SYS_SETTING_SPLASH", response.getJSONObject("data").toString());
                    SharedUtil.getInstance(ACMain.this).putString("SYS_SETTING_SPLASH_LAST_UPDATE_TIME", ""+System.currentTimeMillis()/1000);
                } catch (Exception e) {
                    LogUtil.e("ACSplash", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored; the old timestamp stays, so the age check retries on a later
            // launch.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(req);
    }
}
