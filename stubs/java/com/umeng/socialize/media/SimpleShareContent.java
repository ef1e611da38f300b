// Stand-in for the Umeng social SDK (not served by any registry): what one platform would share.
package com.umeng.socialize.media;

/**
 * Only stores the share text, title, target link and image, and returns each exactly as set.
 */
public class SimpleShareContent {
    private String shareContent;
    private String title;
    private String targetUrl;
    private UMImage shareMedia;

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setShareMedia(UMImage shareMedia) {
        this.shareMedia = shareMedia;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public UMImage getShareMedia() {
        return shareMedia;
    }
}
