/*
 * Shows the signed-in user's avatar, nickname, school, phone and linked QQ/WeChat accounts, and
 * launches a child screen to edit each one. Every row is drawn by updateUserInfo from the user
 * record returned by Utils.getCurrentUser. Each child screen is started with its own request code,
 * and onActivityResult dispatches on that code. An avatar is picked, previewed from the local
 * file, uploaded through FileUtil, and its URLs are posted as user.update.face. A school id is
 * posted as user.update.school. On success, each post copies the server's "info" object into the
 * stored user through Utils.refreshUserInfo.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.control.quickadapter.ImageType;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.FileUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.common.util.image.ImageTool;
import com.obnetia.xiaoquan.module.school.ACSelectSchool;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class ACEditUserInfo extends BaseAC {

    /**
     * Request codes that onActivityResult uses to tell which child screen returned; the values
     * only need to differ from one another.
     */
    public static final int EDIT_USER_HEAD = 111;
    public static final int EDIT_USER_NAME = 112;
    public static final int EDIT_USER_SCHOOL = 113;
    public static final int EDIT_USER_PHONE = 114;

    @Bind(R.id.user_head)
    ImageView mUserHead;

    @Bind(R.id.user_name)
    TextView mUserName;

    @Bind(R.id.school_name)
    TextView mSchoolName;

    @Bind(R.id.user_phone)
    TextView mUserPhone;

    @Bind(R.id.other_account)
    TextView mOtherAccount;

    /**
     * Holds the path of the last avatar the picker returned; it stays empty until a photo comes
     * back.
     */
    private String mHeadPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_edit_user_info);

        // This must run after setContentView and before updateUserInfo, because updateUserInfo
        // dereferences the bound view fields.
        ButterKnife.bind(this);

        updateUserInfo();
    }

    /**
     * This rereads the stored user each time, so it shows whatever the last refreshUserInfo saved;
     * it runs on create and after a child edit returns.
     */
    private void updateUserInfo(){
        CurrentUserModel user = Utils.getCurrentUser(this);
        ImageTool.setImageUrlByType(this, mUserHead, user.getInfo().getFace(), ImageType.FACE_IMAGE);
        mUserName.setText(user.getInfo().getName());
        mSchoolName.setText(user.getInfo().getSchool().getName());
        // An unbound phone shows the placeholder string instead of a number.
        mUserPhone.setText(user.getInfo().isBind_phone() ? user.getInfo().getPhone(): getString(R.string.user_phone));
        String other_account;
        // The four branches cover every flag combination: both bound gives the qq and weixin
        // strings joined by ", "; one bound gives that one alone; neither gives the edit_qq_weixin
        // prompt.
        if(user.getInfo().isBind_qq() && user.getInfo().isBind_wx()){
            other_account = getString(R.string.qq) + ", " + getString(R.string.weixin);
        }else if(!user.getInfo().isBind_qq() && user.getInfo().isBind_wx()){
            other_account = getString(R.string.weixin);
        }else if(user.getInfo().isBind_qq() && !user.getInfo().isBind_wx()){
            other_account = getString(R.string.qq);
        }else{
            other_account = getString(R.string.edit_qq_weixin);
        }
        mOtherAccount.setText(other_account);
    }

    @OnClick(R.id.back)
    public void back() {
        onBackPressed();
    }

    @OnClick(R.id.edit_headphoto)
    public void editHeadPhoto() {
        // The implicit action opens a photo picker; the extras ask for at most one photo, cropped,
        // and the reply comes back under EDIT_USER_HEAD.
        Intent intent = new Intent("com.obnetia.xiaoquan.ACTION_MULTIPLE_PICK");
        intent.putExtra("max_photos", 1);
        intent.putExtra("crop", true);
        startActivityForResult(intent, EDIT_USER_HEAD);
    }

    @OnClick(R.id.edit_nickname)
    public void editNickName() {
        Intent intent = new Intent(this, ACEditUserName.class);
        startActivityForResult(intent, EDIT_USER_NAME);
    }

    @OnClick(R.id.edit_school)
    public void editSchool() {
        // The school picker is reachable only while the remaining change count is positive; at 0
        // or below, just an informational dialog is shown.
        int change = Utils.getCurrentUser(this).getInfo().getRemain_changes();
        if (change > 0) {
            MyDialog.showAlertView(this, 0, "一共只可以修改3次学校哦~", null, "取消", new String[]{"确认"}, new MyDialog.OnAlertViewClickListener() {
                @Override
                public void confirm(int which, String name) {
                    // The button is matched by its label, so this text must stay identical to the
                    // button array passed above.
                    if (name.equals("确认")) {
                        Intent intent = new Intent(ACEditUserInfo.this, ACSelectSchool.class);
                        startActivityForResult(intent, EDIT_USER_SCHOOL);
                    }
                }

                @Override
                public void cancel() {

                }
            });
        } else {
            // This dialog has a single button and no listener, so nothing is launched.
            MyDialog.showAlertView(this, 0, "同学,您修改学校的次数已经超过3次了哟~", null, "确认", null, null);
        }
    }

    @OnClick(R.id.edit_phone)
    public void editPhone() {
        Intent intent = new Intent(this, ACChangePhone.class);
        // The current bound state is passed under "bind_phone"; on RESULT_OK the rows are redrawn
        // from the stored user.
        intent.putExtra("bind_phone",Utils.getCurrentUser(this).getInfo().isBind_phone());
        startActivityForResult(intent, EDIT_USER_PHONE);
    }

    @OnClick(R.id.edit_other_account)
    public void editOtherAccount(){
        Intent intent = new Intent(this, ACEditOtherAccount.class);
        // This reuses EDIT_USER_NAME, so a RESULT_OK return is handled like a name edit and simply
        // redraws the rows.
        startActivityForResult(intent, EDIT_USER_NAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens are ignored, leaving the displayed info unchanged.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == EDIT_USER_HEAD) {
                if (data != null) {
                    // The picker returns its paths as a string array under "photos"; only the
                    // first element is used below.
                    String[] head = data.getStringArrayExtra("photos");
                    getBitmapAndSetView(head);
                }
            } else if (requestCode == EDIT_USER_NAME || requestCode == EDIT_USER_PHONE) {
                updateUserInfo();
            } else if (requestCode == EDIT_USER_SCHOOL) {
                // The id is read under "school_id" and defaults to 0 when absent, then sent to the
                // server as is.
                int school_id = data.getIntExtra("school_id", 0);
                updateSchool(school_id);
            }
        }
    }

    /**
     * The local file is previewed immediately, before any upload, with a fallback drawable if it
     * cannot load; any exception is printed and swallowed, so the screen stays open.
     */
    private void getBitmapAndSetView(String[] headPath) {
        try {
            if (headPath != null && headPath.length > 0) {
                mHeadPath = headPath[0];
                Picasso.with(this).load(new File(mHeadPath)).error(R.drawable.default_image_bg).into(mUserHead);

                ArrayList<String> photos = new ArrayList<>();
                photos.add(mHeadPath);
                FileUtil fileUtil = new FileUtil();
                fileUtil.upload(this, photos, false, new FileUtil.UploadCallback() {
                    @Override
                    public void onLoaded(JSONArray imgUrls) {
                        // A null or empty URL array is treated as a failed upload: a retry toast
                        // is shown and no user.update.face post is made.
                        if (imgUrls == null || imgUrls.length() < 1) {
                            ToastMaker.showToast(ACEditUserInfo.this, "亲,您的网络原因上传失败,请重试");
                        } else {
                            uploadFace(imgUrls);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 提交上传后的头像地址
    private void uploadFace(JSONArray imgUrls) {
        // The uploaded URL array is sent under "face"; if put throws, a null body goes to
        // makeHttpParams.
        JSONObject body = new JSONObject();
        try {
            body.put("face", imgUrls);
        } catch (JSONException e) {
            body = null;
        }
        JSONObject param = Utils.makeHttpParams("user.update.face", body);
        // The query carries the user's token and a signature computed from the user's pkey over
        // param.toString(), so param must not change after this line.
        GsonRequest request = RequestFactory.newInstance().createPost(this,
                Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(ACEditUserInfo.this).getPkey(), param.toString()),
                param, new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                if (error != null) {
                    ToastMaker.showError(ACEditUserInfo.this, "由于" + error.getMessage() + ",修改头像失败");
                } else {
                    // The reply's "info" object is deserialized into a new InfoEntity that
                    // replaces the stored user's info wholesale. No redraw follows, since the
                    // ImageView already shows the local file.
                    JsonObject info_json = result.getAsJsonObject("info");

                    CurrentUserModel user = Utils.getCurrentUser();
                    CurrentUserModel.InfoEntity info = GlobalApplication.getGson().fromJson(info_json, new TypeToken<CurrentUserModel.InfoEntity>() {
                    }.getType());
                    user.setInfo(info);

                    Utils.refreshUserInfo(user);
                }
            }
        });
        // The request runs asynchronously on the app-wide queue, and handleResult is called later
        // with either a result or an error.
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * This follows the same signed-post pattern as uploadFace but calls updateUserInfo after
     * saving, so the new school name appears once the server confirms it.
     */
    private void updateSchool(int school_id) {
        JSONObject body = new JSONObject();
        try {
            body.put("school", school_id);
        } catch (JSONException e) {
            body = null;
        }
        JSONObject param = Utils.makeHttpParams("user.update.school", body);
        GsonRequest request = RequestFactory.newInstance().createPost(this,
                Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(ACEditUserInfo.this).getPkey(), param.toString()),
                param, new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                if (error != null) {
                    ToastMaker.showError(ACEditUserInfo.this, error.getMessage());
                } else {
                    JsonObject info_json = result.getAsJsonObject("info");

                    CurrentUserModel user = Utils.getCurrentUser();
                    CurrentUserModel.InfoEntity info = GlobalApplication.getGson().fromJson(info_json, new TypeToken<CurrentUserModel.InfoEntity>() {
                    }.getType());
                    user.setInfo(info);
                    Utils.refreshUserInfo(user);
                    updateUserInfo();
                }
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }
}
