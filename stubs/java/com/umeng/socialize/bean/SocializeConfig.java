// Stand-in for the Umeng social SDK (not served by any registry): the share board's settings (no board here).
package com.umeng.socialize.bean;

public class SocializeConfig {
    public void removePlatform(SHARE_MEDIA... platforms) {
    }
}
