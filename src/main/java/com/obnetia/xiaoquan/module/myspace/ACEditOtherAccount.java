/*
 * Shows whether the logged-in user's account is linked to QQ and WeChat, and lets the user link
 * one that is not yet linked. onCreate checks login, paints the two switches from the stored user,
 * and then registers the social handlers. A tap on an off switch runs OAuth through the social
 * SDK. The QQ path reads token and openid from the auth result, while WeChat gets the openid from
 * a second platform-info call. Both paths post login on a Handler, which sends the token pair to
 * the API, stores the returned user and repaints the switches.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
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

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ACEditOtherAccount extends BaseAC {

    /**
     * Switch images showing each binding; the generated binder sets them and unbind clears them.
     */
    @Bind(R.id.qq_bind_state) ImageView qqState;
    @Bind(R.id.wx_bind_state) ImageView wxState;

    private Context mContext;
    /**
     * Login-scoped social service created in initSocial and used by both authorizations.
     */
    private UMSocialService mController;

    // true while an authorization is in progress, to ignore repeated clicks
    private boolean isGetOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_edit_other_account);

        ButterKnife.bind(this);

        // Without a logged-in user there is no info to show, so the screen closes; the switches
        // are painted from the cached current user only.
        if (Utils.isLogined()) {
            updateState();
        }
        else {
            ToastMaker.showToast(this, "用户信息获取失败,请退出登录以后重新登录");
            finish();
        }

        mContext = this;
        initSocial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared each time the screen returns to the front, so a flag left set by an auth flow
        // that went out to the QQ or WeChat app does not keep blocking taps.
        isGetOut = false;
    }

    private void initSocial () {

        // 添加QQ支持
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        // 添加微信支持
        UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WX_APP_ID",
                "YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();

        // Must run before any tap is handled, since both bind methods call mController directly.
        mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    }

    private void updateState () {
        CurrentUserModel user = Utils.getCurrentUser();
        // Example: bind_qq true and bind_wx false paint the QQ switch on and the WeChat switch
        // off.
        qqState.setImageResource(user.getInfo().isBind_qq() ? R.drawable.switch_on : R.drawable.switch_off);
        wxState.setImageResource(user.getInfo().isBind_wx() ? R.drawable.switch_on : R.drawable.switch_off);
    }

    @OnClick(R.id.back)
    public void back () {
        onBackPressed();
    }

    @OnClick(R.id.wx_bind_state)
    public void bindWX () {

        CurrentUserModel user = Utils.getCurrentUser();
        // A tap on a switch that is already on does nothing; this screen only adds bindings.
        if (user.getInfo().isBind_wx()) {
            return;
        }

        // WeChat auth needs the app installed, so its package is checked first; the QQ path has no
        // such check.
        if (Utils.checkAPP(this, "com.tencent.mm")) {
            if (!isGetOut) {
                mController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {

                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                        // Set here and cleared in each other callback, so isGetOut is true only
                        // between start and the auth outcome.
                        isGetOut = true;
                        Toast.makeText(mContext, "微信授权开始", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        isGetOut = false;
                        Toast.makeText(mContext, "微信授权错误", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA platform) {
                        isGetOut = false;
                        // Only the token is read from the WeChat auth bundle; the openid comes
                        // from the platform-info call below.
                        final String access_token = value.getString("access_token");

                        // 获取相关授权信息
                        mController.getPlatformInfo(ACEditOtherAccount.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(int status, Map<String, Object> info) {
                                // Only status 200 with data continues to login; any other result
                                // is only logged, with no toast.
                                if (status == 200 && info != null) {
                                    final String openid = (String) info.get("openid");
                                    // login is posted to a Handler on the current thread's looper
                                    // rather than called inside the SDK callback.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // false selects the WeChat API method in login.
                                            login(access_token, openid, false);
                                        }
                                    });
                                } else {
                                    LogUtil.d("TestData", "微信发生错误：" + status);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        isGetOut = false;
                        Toast.makeText(mContext, "微信授权取消", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                ToastMaker.showToast(this, "正在跳转去微信的途中,重复点击是没有用的哦~");
            }
        } else {
            ToastMaker.showToast(this, "亲,您的手机还没有安装微信哦~");
        }
    }

    @OnClick(R.id.qq_bind_state)
    public void bindQQ () {

        CurrentUserModel user = Utils.getCurrentUser();
        if (user.getInfo().isBind_qq()) {
            return;
        }

        if (!isGetOut) {

            mController.doOauthVerify(mContext, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {

                @Override
                public void onStart(SHARE_MEDIA platform) {
                    isGetOut = true;
                    Toast.makeText(mContext, "QQ授权开始", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA platform) {
                    isGetOut = false;
                    Toast.makeText(mContext, "QQ授权错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(Bundle value, SHARE_MEDIA platform) {
                    isGetOut = false;
                    final String access_token = value.getString("access_token");
                    // QQ returns the openid in the auth bundle itself, so no second call is
                    // needed.
                    final String openid = value.getString("openid");

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // true selects the QQ API method in login.
                            login(access_token, openid, true);
                        }
                    });
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    isGetOut = false;
                    Toast.makeText(ACEditOtherAccount.this, "QQ授权取消", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            ToastMaker.showToast(this, "正在跳转去QQ的途中,重复点击是没有用的哦~");
        }
    }

    private void login (String access_token, String openid, boolean isQQLogin) {

        // handleResult hides the dialog on both success and error.
        showProgressDialog();

        // The request body is {msg:{openid, access_token}}; if building it throws, p becomes null
        // and makeHttpParams receives null.
        JSONObject p = new JSONObject();
        try {
            JSONObject msg = new JSONObject();
            msg.put("openid", openid);
            msg.put("access_token", access_token);
            p.put("msg", msg);
        }
        catch (JSONException e) {
            p = null;
        }

        // Example: isQQLogin true gives method user.login.qq, and false gives user.login.wx.
        final JSONObject param = Utils.makeHttpParams(isQQLogin ? "user.login.qq" : "user.login.wx", p);
        // The URL carries the current token and a signature computed from the user's pkey over
        // param.toString(), so param must not change after this point.
        GsonRequest request = RequestFactory.newInstance().createPost(this,
                Config.getHostAPI() + "?token=" + Utils.getCurrentUser().getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser().getPkey(), param.toString()),
                param, new TypeToken<JsonObject>(){}.getType(), new ApiCallback<JsonObject>() {

                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        hideProgressDialog();
                        if (error != null) {
                            ToastMaker.showError(ACEditOtherAccount.this, error.getMessage());
                        }
                        else {
                            // The response is parsed as a full user and stored with its raw JSON
                            // via Utils.login, so updateState then reads the new bind flags.
                            CurrentUserModel user = GlobalApplication.getGson().fromJson(result, new TypeToken<CurrentUserModel>(){}.getType());
                            Utils.login(result.toString(), user);
                            updateState();
                            // RESULT_OK tells the caller that account data changed; the screen
                            // stays open.
                            setResult(RESULT_OK);
                        }
                    }
                });

        // The request is sent only once it is added to the application's shared queue.
        GlobalApplication.getInstance().addToRequestQueue(request);
    }
}
