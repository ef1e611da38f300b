// Stand-in for the Umeng social SDK (not served by any registry).
// Share: openShare keeps what would be shared in lastShared (one content per platform) instead of opening the share board.
// Sign-in: doOauthVerify and getPlatformInfo answer at once with one local test identity per platform (QQ, WeChat);
// its picture lives on the stub API server (Config.getHost()).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.obnetia.xiaoquan.Config;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.SimpleShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UMSocialService {
    public static final String QQ_OPENID = "qq_test_openid";
    public static final String WX_OPENID = "wx_test_openid";

    public static List<SimpleShareContent> lastShared = new ArrayList<>();

    private final SocializeConfig config = new SocializeConfig();
    private final List<SimpleShareContent> media = new ArrayList<>();

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(SimpleShareContent content) {
        for (Iterator<SimpleShareContent> it = media.iterator(); it.hasNext(); ) {
            if (it.next().getClass() == content.getClass()) {
                it.remove();
            }
        }
        media.add(content);
    }

    /**
     * forceLogin is ignored in this stub; in Umeng's SDK it makes the user sign in before sharing.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        lastShared = new ArrayList<>(media);
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        // Any platform other than QQ or WeChat fails at once here, whereas Umeng's SDK would run
        // that platform's own sign-in.
        if (platform != SHARE_MEDIA.QQ && platform != SHARE_MEDIA.WEIXIN) {
            listener.onError(new SocializeException("不支持的平台: " + platform), platform);
            return;
        }
        String openid = platform == SHARE_MEDIA.QQ ? QQ_OPENID : WX_OPENID;
        Bundle value = new Bundle();
        value.putString("uid", openid);
        value.putString("openid", openid);
        value.putString("access_token", openid + "_token");
        listener.onComplete(value, platform);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        Map<String, Object> info = new HashMap<>();
        if (platform == SHARE_MEDIA.QQ) {
            info.put("uid", QQ_OPENID);
            info.put("openid", QQ_OPENID);
            info.put("screen_name", "QQ测试同学");
            info.put("profile_image_url", Config.getHost() + "api/upload/to/face/?id=qq_face");
        } else if (platform == SHARE_MEDIA.WEIXIN) {
            info.put("openid", WX_OPENID);
            info.put("nickname", "微信测试同学");
            info.put("headimgurl", Config.getHost() + "api/upload/to/face/?id=wx_face");
        } else {
            listener.onComplete(404, null);
            return;
        }
        listener.onComplete(200, info);
    }
}
