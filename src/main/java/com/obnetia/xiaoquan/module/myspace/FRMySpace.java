/*
 * Shows the signed-in user's personal space: avatar and name, a menu of actions, and a toggle
 * between test and production servers. onCreate prepares the sharing controller with WeChat,
 * WeChat Moments and QQ handlers and reads the share link. onCreateView inflates the layout, binds
 * views through ButterKnife and fills in the user and the toggle label, and frResume refreshes the
 * user or redirects to login. Every click handler except the update check first looks up the
 * current user and sends the user to login when there is none. The server choice is persisted as
 * the "test_state" value in the application's SQLite helper.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseFROld;
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.control.quickadapter.ImageType;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.UpdateUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.image.ImageTool;
import com.obnetia.xiaoquan.module.detail.ACUserProfile;
import com.obnetia.xiaoquan.module.detail.ACWatchsFans;
import com.obnetia.xiaoquan.module.login.ACNoLogin;
import com.obnetia.xiaoquan.module.post.ACNewPost;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * 我的空间 frame
 */
public class FRMySpace extends BaseFROld {

    /**
     * Package-private so the binder can assign it; set in onCreateView and null before binding and
     * after unbind.
     */
    @Bind(R.id.user_head)
    ImageView mUserHead;

    @Bind(R.id.user_name)
    TextView mUserName;

    @Bind(R.id.switch_host)
    TextView switch_host;

    /**
     * Created in onCreate and handed to Utils.openShare by share().
     */
    private UMSocialService mController;
    /**
     * Read once from the app config in onCreate, so share() uses the value current at creation
     * time.
     */
    private String mSharedUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        mSharedUrl = GlobalApplication.getAppConfig(getActivity()).getApp_url();
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(getActivity(), "YOUR_WECHAT_APP_ID",
                "YOUR_WECHAT_APP_SECRET");
        // Turns off the handler's compression toast for WeChat shares.
        wxHandler.showCompressToast(false);
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), "YOUR_WECHAT_APP_ID",
                "YOUR_WECHAT_APP_SECRET");
        wxCircleHandler.showCompressToast(false);
        // setToCircle sends this second handler's shares to WeChat Moments rather than a chat,
        // which is why two handlers with the same credentials are registered.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        // 添加QQ
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(), "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();
        // Removes these platforms from the controller's config so the share panel leaves them out.
        mController.getConfig().removePlatform(SHARE_MEDIA.SINA,
                SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE,
                SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_my_userspace, container, false);
        // Binding has to happen before the user block below, otherwise mUserHead and mUserName are
        // still null.
        ButterKnife.bind(this, view);
        // The current user may be null here; frResume handles that case by redirecting to login.
        if (Utils.getCurrentUser(getActivity()) != null) {
            ImageTool.setImageUrlByType(getActivity(), mUserHead, Utils.getCurrentUser(getActivity()).getInfo().getFace(), ImageType.SINGLE_IMAGE);
            mUserName.setText(Utils.getCurrentUser(getActivity()).getInfo().getName());
        }
        // In offline config the toggle is shown and the stored state is forced to "0" on every
        // view creation, so the label below reads test; otherwise the toggle is hidden but its
        // label is still set from the stored value.
        if (Config.isOffline(getActivity())) {
            switch_host.setVisibility(View.VISIBLE);
            GlobalApplication.getInstance().getSqliteHelper().setValue("test_state", "0");
        } else {
            switch_host.setVisibility(View.GONE);
        }

        // The value defaults to "1" when unset, so a fresh install labels the toggle production;
        // any stored value containing "0" counts as test.
        if (GlobalApplication.getInstance().getSqliteHelper().getValue("test_state", "1").contains("0")) {
            switch_host.setText("测试");
        } else {
            switch_host.setText("正式");
        }
        return view;
    }

    @Override
    public void frResume() {
        // Logs the user-centre view event on every resume, before the login check.
        LogService.doClickLog(getActivity(), "usercenter-v");//用户中心 统计
        // Redirects to login when no user is signed in; otherwise reloads the avatar and name,
        // which may have changed since onCreateView.
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        } else {
            ImageTool.setImageUrlByType(getActivity(), mUserHead, Utils.getCurrentUser(getActivity()).getInfo().getFace(), ImageType.SINGLE_IMAGE);
            mUserName.setText(Utils.getCurrentUser(getActivity()).getInfo().getName());
        }
    }

    @OnClick(R.id.switch_host)
    public void switchHost() {
        // Flips the stored flag: a value containing "0" becomes "1" (production), anything else
        // becomes "0" (test), and the label follows.
        if (GlobalApplication.getInstance().getSqliteHelper().getValue("test_state", "1").contains("0")) {
            GlobalApplication.getInstance().getSqliteHelper().setValue("test_state", "1");
            switch_host.setText("正式");
        } else {
            GlobalApplication.getInstance().getSqliteHelper().setValue("test_state", "0");
            switch_host.setText("测试");
        }
        // The toast text comes from Config.getTestState(), read after the write above.
        ToastMaker.showError(getActivity(), Config.getTestState() ? "已切换为测试服务器" : "已切换为正式服务器");
    }

    @OnClick(R.id.my_setting)
    public void setting() {
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        } else {
            // ACEditUserInfo lives in this package, so it needs no import.
            Intent intent = new Intent(getActivity(), ACEditUserInfo.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @OnClick(R.id.my_profile)
    public void myProfile() {
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        } else {
            Intent intent = new Intent(getActivity(), ACUserProfile.class);
            // The current user's id and name tell the profile screen whose profile to show.
            intent.putExtra("user_id", Utils.getCurrentUser(getActivity()).getInfo().getId());
            intent.putExtra("user_name", Utils.getCurrentUser(getActivity()).getInfo().getName());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @OnClick(R.id.my_watch)
    public void myWatch() {
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        } else {
            Intent intent = new Intent(getActivity(), ACWatchsFans.class);
            intent.putExtra("user_id", Utils.getCurrentUser(getActivity()).getInfo().getId());
            intent.putExtra("user_name", Utils.getCurrentUser(getActivity()).getInfo().getName());
            // ACWatchsFans serves both lists; the watch_or_fans extra selects it, "user.watches"
            // here versus "user.fans" in myFans.
            intent.putExtra("watch_or_fans", "user.watches");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @OnClick(R.id.my_fans)
    public void myFans() {
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        } else {
            Intent intent = new Intent(getActivity(), ACWatchsFans.class);
            intent.putExtra("user_id", Utils.getCurrentUser(getActivity()).getInfo().getId());
            intent.putExtra("user_name", Utils.getCurrentUser(getActivity()).getInfo().getName());
            intent.putExtra("watch_or_fans", "user.fans");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @OnClick(R.id.my_share)
    public void share() {
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        } else {
            //设置分享到各平台的内容信息
            UMImage urlImage = new UMImage(getActivity(), R.drawable.ic_launcher);
            // Shares a fixed slogan, the app name as title, the link read in onCreate and the
            // launcher icon.
            Utils.openShare(getActivity(), mController, "校圈，我的校圈我做主！", getString(R.string.app_name), mSharedUrl, urlImage);
        }
    }

    @OnClick(R.id.my_feedback)
    public void feedback() {
        if (Utils.getCurrentUser(getActivity()) == null) {
            Utils.goLogin(getActivity());
        } else {
            Intent intent = new Intent(getActivity(), ACNewPost.class);
            // Reuses the new-post screen with the boolean feedback extra set to true.
            intent.putExtra("feedback", true);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @OnClick(R.id.my_update)
    public void checkUpdate() {
        // Unlike the other handlers this runs without checking for a signed-in user.
        UpdateUtil.checkUpdate(getActivity(), false);
    }

    @OnClick(R.id.my_logout)
    public void logout() {
        if (Utils.getCurrentUser(getActivity()) == null) {
            // With no user, shows an alert with a single dismiss button and no listener, so
            // nothing else happens.
            MyDialog.showAlertView(getActivity(), 0, "您当前尚未登录哦,怎么可以退出登录呢~", null, "知道了", null, null);
        } else {
            MyDialog.showAlertView(getActivity(), 0, "是要退出登录吗?", null, "取消", new String[]{"确认"}, new MyDialog.OnAlertViewClickListener() {
                @Override
                public void confirm(int purpose, String otherButton) {
                    // The listener receives the label of the pressed extra button, so this text
                    // must match the one in the button array above or logout never runs.
                    if (otherButton.equals("确认")) {
                        // 清除登录态
                        Utils.logout();
                        // Opens ACNoLogin with is_do_login set, after the login state has been
                        // cleared.
                        Intent intent= new Intent(getActivity(), ACNoLogin.class);
                        intent.putExtra("is_do_login", true);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
                @Override
                public void cancel() {
                }
            });
        }
    }
}
