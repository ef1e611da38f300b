// Stand-in for the Umeng social SDK (not served by any registry): the platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN, SINA, TENCENT, QZONE, RENREN, DOUBAN
}
