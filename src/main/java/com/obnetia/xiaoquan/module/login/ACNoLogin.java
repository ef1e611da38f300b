/*
 * Serves as the entry screen for users who are not logged in. From here they can browse without an
 * account, open the login or registration screens, or sign in through QQ or WeChat via the social
 * SDK. A third-party sign-in runs in three steps: platform authorization, then a profile fetch,
 * then login(). That last call sends openid and access_token to the API, and the returned state
 * either enters the main screen, continues to registration completion, or reports a closed
 * account. isGetOut blocks repeated third-party taps while an authorization is under way. Unless
 * the screen was opened with is_do_login for something other than the splash, the back key needs a
 * second press within waitTime to quit. While the screen is resumed, a broadcast receiver installs
 * downloaded update files.
 */
package com.obnetia.xiaoquan.module.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.log.LogUrlFactory;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UpdateUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ACNoLogin extends BaseAC {
    /**
     * Set to this in onCreate. The SDK callbacks use it for toasts and authorization calls.
     */
    private Context      mContext;
    /**
     * Assigned only in initSocial, which onCreate calls before any click can reach goQQLogin or
     * goWebChatLogin.
     */
    private UMSocialService mController;
    /**
     * One receiver instance, registered in each onResume and unregistered in each onPause.
     */
    private MainBR          mBR = new MainBR();
    /**
     * Set to true by the SDK's onStart callback and back to false on cancel, error, completion or
     * onResume. While it is true, the QQ and WeChat buttons only show a toast.
     */
    private boolean         isGetOut = false;
    /**
     * Window in milliseconds within which a second back press quits the app.
     */
    long waitTime = 2000;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 guarantees the first
     * press only shows the hint.
     */
    long touchTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding with ButterKnife attaches the click handlers, so it has to follow
        // setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_no_login);
        ButterKnife.bind(this);
        mContext = this;
        initSocial();
        boolean isForSplash = getIntent().getBooleanExtra("is_for_splash", false);
        // The update check runs only when the launching intent marks this screen as shown from the
        // splash.
        if (isForSplash) {
            UpdateUtil.checkUpdate(this, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBR.register(this);
        // Clears the guard on every return to this screen, so the buttons work again even if an
        // SDK callback never arrived.
        isGetOut = false;
        LogService.doClickLog(this, "reg_login-peek");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairing with the register call in onResume means update downloads are only handled while
        // this screen is in the foreground.
        mBR.unregister(this);
    }

    /**
     * 初始化友盟社会化分享功能
     */
    private void initSocial(){
		/*
		 * 参数依次为上下文，QQ分享appID，QQ分享appkey
		 */
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        // Registers the QQ handler with the social SDK; QQ authorization in goQQLogin depends on
        // this step.
        qqSsoHandler.addToSocialSDK();
		/*
		 * 参数依次为上下文，微信分享appId, 微信分享appsecret
		 */
        UMWXHandler wxHandler = new UMWXHandler(this,"YOUR_WX_APP_ID","YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();
        // The controller is looked up under the "com.umeng.login" descriptor, and every later
        // doOauthVerify and getPlatformInfo call goes through it.
        mController =  UMServiceFactory.getUMSocialService("com.umeng.login");
    }

    // 去逛逛
    @OnClick(R.id.view_school)
    public void go2School() {
        LogService.doClickLog(this, "reg_login-peek");
        Intent intent = new Intent(this, ACMain.class);
        intent.putExtra("show_splash", false);
        // CLEAR_TOP reuses an existing main screen instead of stacking a new one, and finish
        // removes this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // 用户登录
    @OnClick(R.id.go_login)
    public void goLogin() {
        LogUrlFactory factory = new LogUrlFactory();
        factory.build("e", "reg_login-btn-v");
        factory.build("btn", "login");
        LogService.doLog(this, factory.getUrl());

        Intent intent = new Intent(this, ACLogin.class);
        // When the caller asked for a login result, the flag is forwarded and the result comes
        // back to onActivityResult under request code 1024. Otherwise the login screen opens on
        // top and this screen stays below it.
        boolean isDologin = getIntent().getBooleanExtra("is_do_login", false);
        if (isDologin) {
            intent.putExtra("is_do_login", isDologin);
            startActivityForResult(intent, 1024);
        } else {
            startActivity(intent);
        }
    }

    // 用户注册
    @OnClick(R.id.go_regist)
    public void goRegisit() {
        LogUrlFactory factory = new LogUrlFactory();
        factory.build("e", "reg_login-btn-v");
        factory.build("btn", "reg");
        LogService.doLog(this, factory.getUrl());

        // Uses the same forwarding rule as goLogin: with is_do_login the result returns under code
        // 1024, otherwise a plain start.
        Intent intent = new Intent(this, ACRegisit.class);
        boolean isDologin = getIntent().getBooleanExtra("is_do_login", false);
        if (isDologin) {
            intent.putExtra("is_do_login", isDologin);
            startActivityForResult(intent, 1024);
        } else {
            startActivity(intent);
        }
    }

    // QQ登录
    @OnClick(R.id.go_qq_login)
    public void goQQLogin() {
        // isGetOut is true between the SDK's onStart and its final callback, so a repeat tap
        // during that time only shows the toast in the else branch.
        if (!isGetOut) {
            LogUrlFactory factory = new LogUrlFactory();
            factory.build("e", "reg_login-btn-v");
            factory.build("btn", "qq");
            LogService.doLog(this, factory.getUrl());
/*
 * 进行QQ授权
 */
            mController.doOauthVerify(mContext, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    hideProgressDialog();
                    isGetOut = false;
                    Toast.makeText(ACNoLogin.this, "QQ授权取消", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(Bundle value, SHARE_MEDIA platform) {
                    // The dialog stays open here and is hidden either by the failed-profile branch
                    // below or by login's response callback.
                    isGetOut = false;
                    // QQ returns both access_token and openid in the authorization bundle. The
                    // WeChat path, by contrast, reads openid from the profile.
                    final String access_token = value.getString("access_token");
                    final String openid = value.getString("openid");
                    mController.getPlatformInfo(ACNoLogin.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                        @Override
                        public void onComplete(int status, final Map<String,Object> info) {
                            if (status == 200 && info != null) {
                                // Posting through a Handler runs login on a later pass of the
                                // current thread's message queue rather than inside the SDK
                                // callback.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // true selects the QQ login method in login(), and
                                        // screen_name and profile_image_url serve as nickname and
                                        // avatar for a possible registration step.
                                        login(access_token, openid, true, (String) info.get("screen_name"), (String) info.get("profile_image_url"));
                                    }
                                });
                            } else {
                                hideProgressDialog();
                                LogUtil.d("TestData", "发生错误：" + status);
                            }
                        }

                        @Override
                        public void onStart() {

                        }
                    });
                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA platform) {
                    hideProgressDialog();
                    isGetOut = false;
                    Toast.makeText(ACNoLogin.this, "QQ授权错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onStart(SHARE_MEDIA platform) {
                    showProgressDialog();
                    isGetOut = true;
                    Toast.makeText(mContext, "QQ授权开始", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            ToastMaker.showToast(this,"正在跳转去QQ的途中,重复点击是没有用的哦~");
        }
    }

    // 微信登录
    @OnClick(R.id.go_wechat_login)
    public void goWebChatLogin() {
        // Authorization is attempted only when Utils.checkAPP reports the WeChat package;
        // otherwise the outer else branch shows a not-installed toast.
        if (Utils.checkAPP(this, "com.tencent.mm")) {
            if (!isGetOut) {
                LogUrlFactory factory = new LogUrlFactory();
                factory.build("e", "reg_login-btn-v");
                factory.build("btn", "wx");
                LogService.doLog(this, factory.getUrl());

                mController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        hideProgressDialog();
                        isGetOut = false;
                        Toast.makeText(mContext, "微信授权取消", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA platform) {
                        // The dialog is hidden here and shown again only when the profile fetch
                        // succeeds. On a failed fetch the screen is left without a dialog and with
                        // nothing but a log line.
                        hideProgressDialog();
                        isGetOut = false;
                        final String access_token = value.getString("access_token");
                        mController.getPlatformInfo(ACNoLogin.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(int status, final Map<String, Object> info) {
                                if (status == 200 && info != null) {
                                    // openid comes from the profile map, while access_token comes
                                    // from the authorization bundle above.
                                    final String openid = (String) info.get("openid");
                                    showProgressDialog();
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // false selects the WeChat login method, and the
                                            // nickname and headimgurl keys supply the registration
                                            // defaults.
                                            login(access_token, openid, false, (String) info.get("nickname"), (String) info.get("headimgurl"));
                                        }
                                    });
                                } else {
                                    LogUtil.d("TestData", "微信发生错误：" + status);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        hideProgressDialog();
                        isGetOut = false;
                        Toast.makeText(mContext, "微信授权错误", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                        showProgressDialog();
                        isGetOut = true;
                        Toast.makeText(mContext, "微信授权开始", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                ToastMaker.showToast(this,"正在跳转去微信的途中,重复点击是没有用的哦~");
            }
        } else {
            ToastMaker.showToast(this, "亲,您的手机还没有安装微信哦~");
        }
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event){
        // Default result for the path where super handles the event; the other path overwrites it,
        // except when the app quits.
        boolean flag = true;
        boolean isDologin = getIntent().getBooleanExtra("is_do_login", false);
        boolean isForSplash = getIntent().getBooleanExtra("is_for_splash", false);
        // Only a screen opened with is_do_login and not from the splash keeps normal key handling.
        // Every other launch never passes keys to super, so default back handling does not run.
        if (isDologin && !isForSplash) {
            flag = super.dispatchKeyEvent(event);
        } else {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        long currentTime = System.currentTimeMillis();
                        // Example: the first press at 10000 ms gives 10000 - 0 >= 2000, so the
                        // hint is shown and touchTime becomes 10000. A second press at 11500 gives
                        // 1500 < 2000, so the app quits.
                        if ((currentTime - touchTime) >= waitTime) {
                            touchTime = currentTime;
                            ToastMaker.showToast(this, getString(R.string.do_exit));
                        } else {
                            Intent intentMain = new Intent(this, ACMain.class);
                            // The quit extra asks the main screen, brought forward by CLEAR_TOP,
                            // to close the app; this screen finishes and reports the event
                            // handled.
                            intentMain.putExtra("quit", true);
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentMain);
                            finish();
                            return flag;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Reports every key, back included, as not handled, even though none of them reached
            // super.
            flag = false;
        }
        return flag;
    }

    private void login(String access_token, String openid, boolean isQQLogin, final String nickname, final String headurl) {

        // Builds the body {"msg":{"openid":...,"access_token":...}}. If building it throws, p is
        // null and makeHttpParams gets no payload.
        JSONObject p = new JSONObject();
        try {
            JSONObject msg = new JSONObject();
            msg.put("openid", openid);
            msg.put("access_token", access_token);
            p.put("msg", msg);
        } catch (JSONException e1) {
            p = null;
        }

        // isQQLogin picks the API method name; the same request shape serves both platforms.
        JSONObject param = Utils.makeHttpParams(isQQLogin ? "user.login.qq" : "user.login.wx", p);    //通用参数获取方法

        GsonRequest request = RequestFactory.newInstance().createPost(this, Config.getHostAPI(), param, new TypeToken<JsonObject>() {
        }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                // Hides the dialog opened during authorization, whatever the outcome.
                hideProgressDialog();
                if (error != null) {
                    ToastMaker.showError(ACNoLogin.this, error.getMessage());
                    return;
                }
                // state selects the branch. Values other than 0, 1 and 2 fall through the switch,
                // leaving the user on this screen with no message.
                int state = result.get("state").getAsInt();
                boolean isDoLogin = getIntent().getBooleanExtra("is_do_login", false);
                Intent intent;
                switch (state) {
                    case 1: // 正常登录
                        CurrentUserModel user = GlobalApplication.getGson().fromJson(result, new TypeToken<CurrentUserModel>() {}.getType());
                        // The full response is stored along with the parsed user before the push
                        // alias is bound, and the alias uses that user's info id.
                        Utils.login(result.toString(), user);
                        //为每个用户绑定一个别名
                        PushManager.getInstance().bindAlias(ACNoLogin.this, "xq_" + user.getInfo().getId());
                        // The no-argument Utils.login() runs after the user is stored and the
                        // alias is bound.
                        Utils.login();
                        Intent intentMain = new Intent(ACNoLogin.this, ACMain.class);
                        intentMain.putExtra("is_login", true);
                        intentMain.putExtra("show_splash", false);
                        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentMain);
                        finish();
                        break;
                    case 0: // 用户不存在需要注册
                        // A not-yet-registered user is still parsed and stored, and the platform
                        // nickname and avatar are handed to the registration-completion screen.
                        CurrentUserModel user2 = GlobalApplication.getGson().fromJson(result, new TypeToken<CurrentUserModel>() {}.getType());
                        Utils.login(result.toString(), user2);
                        intent = new Intent(ACNoLogin.this, ACRegisitComplete.class);
                        intent.putExtra("nick_name", nickname);
                        intent.putExtra("head_url", headurl);
                        // Both branches use request code 1024, so onActivityResult reaches the
                        // main screen on success either way; only the forwarded is_do_login extra
                        // differs.
                        if (isDoLogin) {
                            intent.putExtra("is_do_login", isDoLogin);
                            startActivityForResult(intent, 1024);
                        } else {
                            startActivityForResult(intent, 1024);
                        }
                        break;
                    case 2: // 账号被关闭或冻结
                        ToastMaker.showToast(ACNoLogin.this, R.string.user_has_closed);
                        break;
                }
            }
        });

        // The request is only sent once it is added to the application's request queue.
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK leaves this screen open.
        if (resultCode == RESULT_OK) {
            // Codes 1024 and 1048 mean a login or registration finished, so the flow moves on to
            // the main screen as logged in.
            if (requestCode == 1024 || requestCode == 1048) {
                showProgressDialog();
                Intent intentMain = new Intent(this, ACMain.class);
                intentMain.putExtra("is_login", true);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentMain);
                finish();
            } else {
                // Any other request code passes the success back to whoever started this screen.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the exit animation on every finish path, including the ones in login and
        // onActivityResult.
        overridePendingTransition(R.anim.stay, R.anim.out_to_bottom);
    }

    private class MainBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is treated as an empty string so contains() cannot fail.
            String action = TextUtils.isEmpty(intent.getAction()) ? "" : intent.getAction();
            if (action.contains("my_download_success")) {
                // The downloaded file arrives as a serializable extra, and its absolute path is
                // handed to Utils.install.
                File file = (File) intent.getSerializableExtra("file");
                Utils.install(ACNoLogin.this,file.getAbsolutePath());
            }
        }

        public void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("my_download_success");
            // Passing Config.BROADCAST_PERMISSION means only senders that hold that permission can
            // deliver the action.
            context.registerReceiver(this, filter, Config.BROADCAST_PERMISSION, null);
        }

        public void unregister(Context context) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here so onPause cannot crash.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e){
                ;
            }
        }
    }
}
