// Stand-in for the Umeng social SDK (not served by any registry): the WeChat Moments share content.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.SimpleShareContent;

public class CircleShareContent extends SimpleShareContent {
}
