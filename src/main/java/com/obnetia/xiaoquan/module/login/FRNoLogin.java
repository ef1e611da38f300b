/*
 * Screen for a logged-out user. It shows an optional hint string and offers browsing the school
 * tab, opening the login or register activities, or signing in through QQ or WeChat. A social
 * sign-in goes through the Umeng service: doOauthVerify obtains a token, getPlatformInfo fetches
 * the profile, and login posts both to the app API. The server's state value then decides the
 * outcome: registration completion, a closed-account toast, or a stored session with a switch to
 * the first ACMain tab. The isGetOut flag is shared by both social buttons and blocks a second
 * authorization while one is under way. onCreate must run before any click, because it creates
 * mController and registers the platform handlers.
 */
package com.obnetia.xiaoquan.module.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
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
import com.obnetia.xiaoquan.common.base.BaseFROld;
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

public class FRNoLogin extends BaseFROld {
    /**
     * Captured in onCreate and used for the OAuth calls and toasts, so the auth callbacks do not
     * depend on getActivity.
     */
    private Context mContext;

    @Bind(R.id.hint)
    TextView mHint;
    /**
     * A value of -1 means no hint resource. Bundle.getInt returns 0 when the "res" key is missing,
     * so a fragment created without that key ends up with 0, not -1.
     */
    private int mResId = -1;

    private UMSocialService mController;
    /**
     * Set to true in each auth onStart. For QQ it is cleared by any auth callback. For WeChat it
     * is cleared by the error or cancel callback or by the profile callback. frResume always
     * clears it.
     */
    private boolean isGetOut = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, or this line throws.
        mResId = getArguments().getInt("res");

        mContext = getActivity();
        // The QQ and WeChat handlers must be added to the social SDK before doOauthVerify can
        // route to either platform.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(),
                "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        UMWXHandler wxHandler = new UMWXHandler(getActivity(),
                "YOUR_WX_APP_ID",
                "YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();

        mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_no_login, container, false);
        // Fills mHint and attaches the click handlers, so mHint is null until this has run.
        ButterKnife.bind(this, view);

        // With the -1 sentinel the layout's own hint text is kept.
        if (mResId != -1) {
            mHint.setText(mResId);
        }

        return view;
    }

    @Override
    public void frResume() {
        super.frResume();
        // Clears the in-progress flag when the fragment resumes. A user who comes back from the QQ
        // or WeChat app without any callback firing can therefore press the buttons again.
        isGetOut = false;
    }

    /**
     * Changes the text only when the view is bound and the fragment was given a hint resource.
     * mResId is not updated, so a recreated view shows the original hint again.
     */
    public void setHint(int hint) {
        if (mHint != null && mResId != -1) {
            mHint.setText(hint);
        }
    }

    @OnClick(R.id.view_school)
    public void go2School() {
        // Tab switching exists only on ACMain; under any other host activity this click does
        // nothing.
        if (getActivity() instanceof ACMain) {
            ((ACMain)getActivity()).switchContent(1);
            ((ACMain)getActivity()).setTab(1);
        }
    }

    @OnClick(R.id.go_login)
    public void goLogin() {
        // The activity is started from the host activity with request code 1048, so the result
        // goes to that activity's onActivityResult, not to this fragment.
        Intent intent = new Intent(getActivity(), ACLogin.class);
        intent.putExtra("is_do_login", true);
        getActivity().startActivityForResult(intent, 1048);
        // The slide-in animation applies to the transition just started, so it must follow
        // startActivityForResult.
        getActivity().overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
    }

    @OnClick(R.id.go_regist)
    public void goRegisit() {
        Intent intent = new Intent(getActivity(), ACRegisit.class);
        intent.putExtra("is_do_login", true);
        getActivity().startActivityForResult(intent, 1048);
        getActivity().overridePendingTransition(R.anim.in_from_bottom, R.anim.stay);
    }

    @OnClick(R.id.go_qq_login)
    public void goQQLogin() {
        // Rejects a second press while an authorization is in progress and shows a toast instead.
        if(!isGetOut) {
            mController.doOauthVerify(mContext, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {
                    showProgressDialog();
                    isGetOut = true;
                    Toast.makeText(mContext, "QQ授权开始", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA platform) {
                    hideProgressDialog();
                    isGetOut = false;
                    Toast.makeText(mContext, "QQ授权错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(Bundle value, SHARE_MEDIA platform) {
                    hideProgressDialog();
                    isGetOut = false;

                    // For QQ, the openid comes from the authorization bundle. The WeChat flow
                    // instead reads it from the profile map.
                    final String access_token = value.getString("access_token");
                    final String openid = value.getString("openid");
                    // A second SDK round trip fetches the user's display name and avatar for use
                    // in the login request.
                    mController.getPlatformInfo(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(int status, final Map<String, Object> info) {
                            // A failed profile fetch is only logged. The progress dialog was
                            // already hidden above, and no login request is sent.
                            if (status == 200 && info != null) {
                                // new Handler() binds to the calling thread's Looper, so this
                                // callback must arrive on a thread that has one.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgressDialog();
                                        // The QQ profile keys screen_name and profile_image_url
                                        // become the nickname and avatar that are shown if the
                                        // server asks for registration.
                                        login(access_token, openid, true, (String) info.get("screen_name"), (String) info.get("profile_image_url"));
                                    }
                                });
                            } else {
                                LogUtil.d("TestData", "QQ发生错误：" + status);
                            }
                        }
                    });
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    hideProgressDialog();
                    isGetOut = false;
                    Toast.makeText(mContext, "QQ授权取消", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            ToastMaker.showToast(getActivity(), "正在跳转去QQ的途中,重复点击是没有用的哦~");
        }
    }

    @OnClick(R.id.go_wechat_login)
    public void goWebChatLogin() {
        // WeChat authorization runs only when the com.tencent.mm package is installed; otherwise
        // the user gets a toast. QQ has no such check.
        if(Utils.checkAPP(getActivity(), "com.tencent.mm")) {
            if(!isGetOut) {
                mController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                        showProgressDialog();
                        isGetOut = true;
                        Toast.makeText(mContext, "微信授权开始", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        hideProgressDialog();
                        isGetOut = false;
                        Toast.makeText(mContext, "微信授权错误", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA platform) {
                        // Unlike the QQ flow, isGetOut stays true here until the profile callback
                        // below. If that callback never arrives, only frResume unlocks the
                        // buttons.
                        hideProgressDialog();

                        final String access_token = value.getString("access_token");
                        mController.getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(int status, final Map<String, Object> info) {
                                isGetOut = false;
                                if (status == 200 && info != null) {
                                    final String openid = (String) info.get("openid");
                                    // The dialog is shown before the post and again inside login,
                                    // so the user sees progress during the queued hand-off.
                                    showProgressDialog();
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // WeChat profile keys nickname and headimgurl supply
                                            // the name and avatar; isQQLogin set to false selects
                                            // the WeChat API method.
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
                    public void onCancel(SHARE_MEDIA platform) {
                        hideProgressDialog();
                        isGetOut = false;
                        Toast.makeText(mContext, "微信授权取消", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                ToastMaker.showToast(getActivity(), "正在跳转去微信的途中,重复点击是没有用的哦~");
            }
        } else {
            ToastMaker.showToast(getActivity(), "亲,您的手机还没有安装微信哦~");
        }
    }

    /**
     * Builds the payload {"msg": {"openid": ..., "access_token": ...}}, wraps it with the API
     * method name, and posts it to Config.getHostAPI(). The callback hides the dialog and branches
     * on the numeric state in the response.
     */
    private void login(String access_token, String openid,
                       boolean isQQLogin, final String nickname, final String headurl) {
        showProgressDialog();

        // msg
        JSONObject p = new JSONObject();
        try {
            JSONObject msg = new JSONObject();
            msg.put("openid", openid);
            msg.put("access_token", access_token);
            p.put("msg", msg);
        } catch (JSONException e1) {
            // If building the JSON throws, null is passed on as the payload instead of a partly
            // filled object.
            p = null;
        }

        // For example, isQQLogin true gives "user.login.qq" and false gives "user.login.wx".
        JSONObject param = Utils.makeHttpParams(isQQLogin ? "user.login.qq" : "user.login.wx", p);
        GsonRequest request = RequestFactory.newInstance().createPost(
                getActivity(),
                Config.getHostAPI(),
                param,
                new TypeToken<JsonObject>() {
                }.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(final JsonObject result, VolleyError error) {
                        hideProgressDialog();
                        // A Volley error shows its message, and result is not read.
                        if (error != null) {
                            ToastMaker.showError(getActivity(), error.getMessage());
                        } else {
                            // The response must contain an integer "state". Values other than 0, 1
                            // and 2 fall through the switch and only hide the dialog.
                            int state = result.get("state").getAsInt();
                            switch (state) {
                                case 0:
                                    // 需要注册
                                    CurrentUserModel u0 = GlobalApplication.getGson().fromJson(
                                            result, new TypeToken<CurrentUserModel>() {}.getType());
                                    // In state 0 the session is stored first. ACRegisitComplete
                                    // then opens with the social nickname and avatar prefilled,
                                    // using the same request code 1048 as the other screens.
                                    Utils.login(result.toString(), u0);
                                    Intent intent = new Intent(getActivity(), ACRegisitComplete.class);
                                    intent.putExtra("nick_name", nickname);
                                    intent.putExtra("head_url", headurl);
                                    intent.putExtra("is_do_login", true);
                                    getActivity().startActivityForResult(intent, 1048);
                                    break;
                                case 2:
                                    // 该用户已经被后台关闭
                                    ToastMaker.showToast(getActivity(), R.string.user_has_closed);
                                    break;
                                case 1:
                                    CurrentUserModel u1 = GlobalApplication.getGson().fromJson(
                                            result, new TypeToken<CurrentUserModel>() {}.getType());
                                    Utils.login(result.toString(), u1);
                                    // The push alias is "xq_" plus the user id; for example, id 42
                                    // gives alias "xq_42".
                                    PushManager.getInstance()
                                            .bindAlias(getActivity(), "xq_" + u1.getInfo().getId());
                                    Utils.login();
                                    // Jumps the host to tab 0 only when it is ACMain; otherwise
                                    // the session is saved but the screen does not change.
                                    if (getActivity() instanceof ACMain) {
                                        ((ACMain)getActivity()).switchContent(0);
                                        ((ACMain)getActivity()).setTab(0);
                                        ((ACMain)getActivity()).setTabIndex(0);
                                    }
                                    break;
                            }
                        }
                    }
                }
        );
        // The request is sent only once it is added to the application's shared queue.
        GlobalApplication.getInstance().addToRequestQueue(request);
    }
}
