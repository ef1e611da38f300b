// Stand-in for the Umeng social SDK (not served by any registry): QQ platform registration (nothing to register here).
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {
    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }

    /**
     * Does nothing here, unlike Umeng's, which registers QQ.
     */
    public void addToSocialSDK() {
    }
}
