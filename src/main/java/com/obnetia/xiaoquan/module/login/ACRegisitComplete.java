/*
 * Lets a newly registered user finish their profile (nickname, gender, school and portrait) and
 * submits it. onCreate prefills the nickname and, when a head image URL is passed in, downloads
 * that image on a worker thread and shows it. The school and portrait pickers report back through
 * onActivityResult with request codes 101 and 99. confirm checks every field, uploads the
 * portrait, and only after a successful upload does sendData post the profile to the user.init
 * API. A successful response stores the returned user info, logs the user in and finishes with
 * RESULT_OK.
 */
package com.obnetia.xiaoquan.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import com.obnetia.xiaoquan.common.download.DownloadListener;
import com.obnetia.xiaoquan.common.download.Downloader;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.log.LogUrlFactory;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.FileUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.module.school.ACSelectSchool;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACRegisitComplete extends BaseAC {
    @Bind(R.id.male_icon)
    ImageView mMaleIcon;
    @Bind(R.id.female_icon)
    ImageView mFemaleIcon;
    @Bind(R.id.school)
    TextView mSchoolView;
    @Bind(R.id.nickname_hint)
    TextView mNickNameHint;
    @Bind(R.id.nickname)
    EditText mNickName;
    @Bind(R.id.portrait)
    ImageView mPortraitView;
    @Bind(R.id.scroll)
    ScrollView mSrollView;

    /**
     * Nickname passed in by the caller, kept so sendData can tell whether the user edited it
     * before submitting.
     */
    private String mName;
    private String mHeadUrl;
    /**
     * Starts at the same value setMale stores, so submitting without touching either gender button
     * sends male.
     */
    private String mGender = "男";
    /**
     * -1 means no school has been chosen yet; confirm refuses to submit while it holds this value.
     */
    private int mSchoolId = -1;
    private String mSchoolName;
    /**
     * Local file path of the portrait to upload, filled by the finished download or by the photo
     * picker; confirm requires it to be non-empty.
     */
    private String mHeadPath = "";

    /**
     * Set when the school picker is launched and cleared in onResume, so repeated taps before the
     * picker opens start it only once.
     */
    private boolean isGoSelectSchool = false;
    private boolean isDoLogin = false;
    private boolean isShow = false;
    private Downloader downloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDoLogin = getIntent().getBooleanExtra("is_do_login", false);
        setContentView(R.layout.ac_reg_complete);
        ButterKnife.bind(this);
        Intent args = getIntent();
        if (args.hasExtra("head_url")) {
            mHeadUrl = args.getStringExtra("head_url");
        }
        if (args.hasExtra("nick_name")) {
            mName = args.getStringExtra("nick_name");
            mNickName.setText(mName);
        }
        // Shows the placeholder hint only while the nickname field is empty, including when a
        // prefilled name is deleted.
        mNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)){
                    mNickNameHint.setVisibility(View.VISIBLE);
                }else{
                    mNickNameHint.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSchoolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isGoSelectSchool){
                    LogService.doClickLog(ACRegisitComplete.this, "init-school-choose");
                    isGoSelectSchool = true;
                    Intent intent = new Intent(ACRegisitComplete.this, ACSelectSchool.class);
                    startActivityForResult(intent, 101);
                }
            }
        });

        // The portrait download runs only when a head URL was passed in; the millisecond timestamp
        // gives each download its own file name.
        if (!TextUtils.isEmpty(mHeadUrl)){
            String filename = System.currentTimeMillis() + ".png";
            downloader = new Downloader(this, mHeadUrl, filename);
            downloader.setDownloadListener(new DownloadListener() {
                @Override
                public void onStart(int totalBytes) {
                }

                @Override
                public void onPause() {

                }

                @Override
                public void onResume() {

                }

                @Override
                public void onProgress(int currentProgress) {

                }

                @Override
                public void onFail() {
                }

                @Override
                public void onSuccess(final File file) {
                    mHeadPath = file.getAbsolutePath();
                    // The download runs on a background thread, so the Picasso load is moved onto
                    // the UI thread before it touches mPortraitView.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Picasso.with(ACRegisitComplete.this)
                                    .load(file)
                                    .error(R.drawable.default_image_bg)
                                    .into(mPortraitView);
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
            // downloader.start is run on its own thread so the network transfer does not block
            // onCreate.
            new Thread() {
                @Override
                public void run() {
                    downloader.start();
                }
            }.start();
        }
        // Posted with a delay so the scroll runs after onCreate has returned and the layout has
        // content to scroll to the bottom of.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mSrollView.fullScroll(ScrollView.FOCUS_DOWN);//滚动到底部
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the school picker each time the screen comes back to the foreground,
        // including on return from the picker itself.
        isGoSelectSchool = false;
        mSchoolView.clearFocus();
    }

    @OnClick(R.id.confirm)
    public void confirm(){
        // The checks run in order nickname, school, portrait, and only the first failing one is
        // reported; for example an empty nickname with no school shows only the nickname toast.
        // The portrait must be uploaded first because sendData submits the server's URL list, not
        // the local path.
        final String username = mNickName.getText().toString().trim();
        if (TextUtils.isEmpty(username)){
            ToastMaker.showToast(this, R.string.no_nickname);
        }else if(mSchoolId == -1){
            ToastMaker.showToast(this, R.string.school_hint);
        }else if (TextUtils.isEmpty(mHeadPath)){
            ToastMaker.showToast(this, R.string.no_headphoto);
        }else {
            ArrayList<String> photos = new ArrayList<>();
            photos.add(mHeadPath);
            new FileUtil().upload(this, photos, false, new FileUtil.UploadCallback() {
                @Override
                public void onLoaded(JSONArray imgUrls) {
                    // A null list is the upload callback's failure signal; nothing is sent, and
                    // the user can tap confirm again.
                    if (imgUrls == null){
                        ToastMaker.showToast(ACRegisitComplete.this, "亲,您的网络原因上传失败,请重试");
                    }else{
                        LogService.doClickLog(ACRegisitComplete.this, "init-face-click");
                        sendData(imgUrls, username);
                    }
                }
            });
        }
    }

    /**
     * If building the body throws a JSONException, the body becomes null and is still handed to
     * makeHttpParams and sent.
     */
    private void sendData(JSONArray imgUrls, final String username) {
        JSONObject body;
        try{
            body = new JSONObject();
            body.put("name", username);
            body.put("face", imgUrls);
            body.put("school", mSchoolId);
            body.put("gender", mGender);
        }catch (JSONException e){
            body = null;
        }
        // Logs only when a nickname was prefilled and the trimmed entry differs from it; a user
        // who started without a nickname never triggers this log.
        if (mName != null && !mName.equals(username)){
            //昵称更改
            LogService.doClickLog(this, "init-name-changed");
        }
        JSONObject param = Utils.makeHttpParams("user.init", body);
        // The URL carries the current user's token and a signature that EncryptUtil computes from
        // the user's pkey and the full request JSON, so param must not change once it is signed.
        GsonRequest request = RequestFactory.newInstance().createPost(
                this,
                Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                param,
                new TypeToken<JsonObject>() {
                }.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject responseObject, VolleyError error) {
                        if (error != null){
                            LogUrlFactory logFactory = new LogUrlFactory();
                            logFactory.build("e", "init-fail");
                            logFactory.build("name", username);
                            LogService.doLog(ACRegisitComplete.this, logFactory.getUrl());
                            ToastMaker.showError(ACRegisitComplete.this, error.getMessage());
                        }else{
                            LogService.doClickLog(ACRegisitComplete.this, "init-ok");
                            // The info object from the response is parsed into the user model and
                            // stored before Utils.login and setResult run. The screen closes only
                            // on success; on error it stays open so the user can retry.
                            CurrentUserModel.InfoEntity info = GlobalApplication.getGson().fromJson(responseObject.getAsJsonObject("info"), new TypeToken<CurrentUserModel.InfoEntity>() {
                            }.getType());
                            Utils.setUserInfo(info);
                            Utils.login();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
        );
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    @OnClick(R.id.back)
    public void back(){
        onBackPressed();
    }

    @OnClick(R.id.change_portrait)
    public void selectPortrait(){
        // Asks the app's photo picker for a single cropped image; the result comes back to
        // onActivityResult with request code 99, as a string array under photos.
        Intent intent = new Intent("com.obnetia.xiaoquan.ACTION_MULTIPLE_PICK");
        intent.putExtra("max_photos", 1);
        intent.putExtra("crop", true);
        startActivityForResult(intent, 99);
    }

    @OnClick(R.id.sex_male)
    public void setMale(){
        // The gender choice is logged before the state and icons change; setFemale mirrors this
        // with the other value and icon pair.
        LogUrlFactory logFactory = new LogUrlFactory();
        logFactory.build("e", "init-gender-click");
        logFactory.build("gender", "男");
        LogService.doLog(this, logFactory.getUrl());

        mGender = "男";
        mMaleIcon.setImageResource(R.drawable.sex_male_select);
        mFemaleIcon.setImageResource(R.drawable.sex_female_normal);
    }

    @OnClick(R.id.sex_female)
    public void setFemale(){
        LogUrlFactory logFactory = new LogUrlFactory();
        logFactory.build("e", "init-gender-click");
        logFactory.build("gender", "女");
        LogService.doLog(this, logFactory.getUrl());

        mGender = "女";
        mMaleIcon.setImageResource(R.drawable.sex_male_normal);
        mFemaleIcon.setImageResource(R.drawable.sex_female_select);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled picker, leaves the current school
        // and portrait as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                // The school id is what sendData submits; the name is only displayed.
                mSchoolId = data.getIntExtra("school_id", 0);
                mSchoolName = data.getStringExtra("school_name");
                mSchoolView.setText(mSchoolName);
            } else if (requestCode == 99 && null != data) {
                getBitmapAndSetView(data.getStringArrayExtra("photos"));
            }
        }
    }

    /**
     * Only the first path is used, and a null or empty array keeps the previous portrait. Any
     * exception while loading is printed and otherwise ignored, leaving mHeadPath as already set.
     */
    private void getBitmapAndSetView(final String[] headPath) {
        try {
            if (headPath != null && headPath.length > 0){
                mHeadPath = headPath[0];
                Picasso.with(this)
                        .load(new File(mHeadPath))
                        .error(R.drawable.default_image_bg)
                        .into(mPortraitView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
