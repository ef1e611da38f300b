/*
 * Holds app settings as plain fields with getters and setters: latest and experimental version
 * numbers, the forced-update versions, update notes, date and APK link, a flash version, the share
 * icon, valid domains, and URL templates for images, H5 pages and share pages. The templates start
 * with built-in defaults containing a #ID# token; this class substitutes nothing and only stores
 * them. Every other field starts at null or 0 until it is set.
 */
package com.obnetia.xiaoquan.common.entity;

public class AppConfig {

    // 最新版本code
    private int app_new_ver;
    // 最新版本中文版本号
    private String app_new_code;
    // 最新版本说明
    private String app_new_desc;
    // 强制更新版本
    private String app_forbid_vers;
    // 体验版本号
    private int app_exp_ver;

    // 图片及页面地址模板
    private String image_face_to = "http://app-server.example/api/upload/to/face/?id=#ID#";
    /**
     * The only default template with a second token, #STYLE#.
     */
    private String image_thumb_to = "http://app-server.example/api/upload/to/thumb/?id=#ID#&style=#STYLE#";
    private String h5_url = "http://app-server.example/h/#ID#";
    private String share_url = "http://app-server.example/h/s-#ID#";
    private String image_small_to = "http://app-server.example/api/upload/to/small/?id=#ID#";
    private String image_to = "http://app-server.example/api/upload/to/?id=#ID#";
    private String image_single_to = "http://app-server.example/api/upload/to/single/?id=#ID#";

    // flash版本号
    private String flash_ver;
    
    // 时间
    private long app_new_date;
    
    // 最新APP软件下载地址
    private String app_new_apk;
    private String app_url;
    
    // 用来分享信息至第三方用的APP图标url
    private String app_share_icon;

    /**
     * Stored as a single String; this class does not split or check it.
     */
    private String valid_domains;
    
    /**
     * Setters assign directly with no checks, so any value, including null, replaces the current
     * one.
     */
    public void setApp_new_ver(int app_new_ver) {
        this.app_new_ver = app_new_ver;
    }

    public void setApp_forbid_vers(String app_forbid_vers) {
        this.app_forbid_vers = app_forbid_vers;
    }

    /**
     * Overwrites the built-in default; after setting null, the getter returns null with no
     * fallback to the default.
     */
    public void setImage_face_to(String image_face_to) {
        this.image_face_to = image_face_to;
    }

    public void setImage_thumb_to(String image_thumb_to) {
        this.image_thumb_to = image_thumb_to;
    }

    public void setH5_url(String h5_url) {
        this.h5_url = h5_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public void setFlash_ver(String flash_ver) {
        this.flash_ver = flash_ver;
    }

    public void setApp_exp_ver(int app_exp_ver) {
        this.app_exp_ver = app_exp_ver;
    }

    public void setApp_new_desc(String app_new_desc) {
        this.app_new_desc = app_new_desc;
    }

    public void setImage_small_to(String image_small_to) {
        this.image_small_to = image_small_to;
    }

    public void setImage_to(String image_to) {
        this.image_to = image_to;
    }

    public void setImage_single_to(String image_single_to) {
        this.image_single_to = image_single_to;
    }

    public void setApp_new_date(long app_new_date) {
        this.app_new_date = app_new_date;
    }

    public void setApp_new_code(String app_new_code) {
        this.app_new_code = app_new_code;
    }

    /**
     * Kept as an int, separate from the String app_new_code.
     */
    public int getApp_new_ver() {
        return app_new_ver;
    }

    /**
     * Returned exactly as stored; its format is not parsed here.
     */
    public String getApp_forbid_vers() {
        return app_forbid_vers;
    }

    public String getImage_face_to() {
        return image_face_to;
    }

    public String getImage_thumb_to() {
        return image_thumb_to;
    }

    public String getH5_url() {
        return h5_url;
    }

    public String getShare_url() {
        return share_url;
    }

    public String getFlash_ver() {
        return flash_ver;
    }

    /**
     * Zero until set.
     */
    public int getApp_exp_ver() {
        return app_exp_ver;
    }

    public String getApp_new_desc() {
        return app_new_desc;
    }

    public String getImage_small_to() {
        return image_small_to;
    }

    public String getImage_to() {
        return image_to;
    }

    public String getImage_single_to() {
        return image_single_to;
    }

    /**
     * A long with no unit applied here; 0 until set.
     */
    public long getApp_new_date() {
        return app_new_date;
    }

    public String getApp_new_code() {
        return app_new_code;
    }

    public void setApp_new_apk(String app_new_apk) {
        this.app_new_apk = app_new_apk;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    /**
     * app_new_apk and app_url are separate fields with separate setters; neither falls back to the
     * other.
     */
    public String getApp_new_apk() {
        return app_new_apk;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_share_icon(String app_share_icon) {
        this.app_share_icon = app_share_icon;
    }

    public void setValid_domains(String valid_domains) {
        this.valid_domains = valid_domains;
    }

    public String getApp_share_icon() {
        return app_share_icon;
    }

    public String getValid_domains() {
        return valid_domains;
    }
    
}
