/*
 * Binds or changes the signed-in user's mobile number, with SMS verification. The "bind_phone"
 * extra sets mBindPhone, which chooses the title and whether a password is asked for.
 * getVerifyCode checks the number locally, asks the server through "user.exist" whether it is
 * taken, and only if it is free asks SMSSDK to send a code. eventHandler is registered in onResume
 * and unregistered in onPause; it reports the SMS result and starts the resend countdown. confirm
 * validates the inputs and calls updatePhone, which posts "user.update.phone", stores the returned
 * info on the current user and finishes with RESULT_OK.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ACChangePhone extends BaseAC {
    /**
     * Given in seconds; onResume multiplies it by 1000, so the timer counts down 60000 ms in 1000
     * ms ticks.
     */
    private static final int RETRY_INTERVAL = 60;
    @Bind(R.id.username)
    EditText mUserName;
    @Bind(R.id.password)
    EditText mUserPass;
    @Bind(R.id.verify_code)
    EditText mVerifyCode;
    @Bind(R.id.get_verify_code)
    Button mGetVerifyCodeBtn;
    @Bind(R.id.title_text)
    TextView mTitleText;
    @Bind(R.id.pass_parent)
    View mPassParent;

    /**
     * Starts false, matching the masked input, and is flipped by visiblePassword.
     */
    private boolean isPasswordVisible = false;
    /**
     * This is null between onPause and the next onResume, so eventHandler checks for null before
     * starting it.
     */
    private TimeCount time;
    /**
     * When true, the password row is hidden and confirm passes a null password.
     */
    private boolean mBindPhone = false;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_change_phone);
        ButterKnife.bind(this);

        // When the extra is absent it defaults to false, which shows the password row.
        mBindPhone = getIntent().getBooleanExtra("bind_phone", false);
        mTitleText.setText(mBindPhone ? "修改绑定手机" : "绑定手机");
        mPassParent.setVisibility(mBindPhone ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause always cancels and nulls the timer, so each resume builds a fresh one.
        if (time == null) {
            time = new TimeCount(RETRY_INTERVAL * 1000, 1000);
        }

        // Resets the button because a countdown cancelled in onPause may have left it unclickable
        // and showing seconds.
        mGetVerifyCodeBtn.setText("获取验证码");
        mGetVerifyCodeBtn.setClickable(true);
        // SMS callbacks reach this screen only between this call and the unregister in onPause.
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SMSSDK.unregisterEventHandler(eventHandler);
        if (time != null) {
            time.cancel();
            time = null;
        }
    }

    @OnClick(R.id.get_verify_code)
    public void getVerifyCode() {
        // Trims, then strips all inner whitespace, e.g. " 138 0013 8000 " becomes "13800138000".
        final String phone = mUserName.getText().toString().trim().replaceAll("\\s*", "");

        // The dialog is shown before validation, so every rejecting branch below must hide it
        // again.
        showProgressDialog();
        if (TextUtils.isEmpty(phone)) {
            ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_write_mobile_phone);
            hideProgressDialog();
        } else if (!isMobile(phone)) {
            ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_write_right_mobile_phone);
            hideProgressDialog();
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phone);
            } catch (JSONException e) {
                // If put fails, json is null and is passed on unchanged.
                json = null;
            }
            JSONObject param = Utils.makeHttpParams("user.exist", json);
            // The sign is computed from the user's pkey and the exact param string, so param must
            // not change after this URL is built.
            GsonRequest request = RequestFactory.newInstance().createPost(
                    this,
                    Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken()
                            + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                    param,
                    new TypeToken<JsonObject>() {
                    }.getType(),
                    new ApiCallback<JsonObject>() {
                        @Override
                        public void handleResult(JsonObject result, VolleyError error) {
                            if (error != null) {
                                hideProgressDialog();
                                ToastMaker.showError(ACChangePhone.this, error.getMessage());
                                return;
                            }
                            // When the number is free, the dialog stays up until eventHandler
                            // hides it on the SMS result. The country code is fixed at "86".
                            boolean isExist = result.get("exist").getAsBoolean();
                            if (!isExist) {
                                SMSSDK.getVerificationCode("86", phone);
                            } else {
                                hideProgressDialog();
                                ToastMaker.showToast(ACChangePhone.this, R.string.user_has_bind);
                            }
                        }
                    });
            GlobalApplication.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Matches exactly 11 digits starting with 1, with a second digit from 3 to 9. For example,
     * "13912345678" passes, "12912345678" fails on the second digit, and the 10-digit "1391234567"
     * fails on length.
     */
    private boolean isMobile(String phoneNumber) {
        Pattern p = Pattern.compile("^[1][3-9][0-9]{9}$"); // 验证手机号
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    @OnClick(R.id.confirm)
    public void confirm() {
        // Checks run in order: empty phone, phone format, empty code, then the password checks
        // only when mBindPhone is false; each failure hides the dialog and returns.
        showProgressDialog();

        final String phone = mUserName.getText().toString().trim().replaceAll("\\s*", "");
        if (TextUtils.isEmpty(phone)) {
            ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_write_mobile_phone);
            hideProgressDialog();
            return;
        } else if (!isMobile(phone)) {
            ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_write_right_mobile_phone);
            hideProgressDialog();
            return;
        }

        String verifyCode = mVerifyCode.getText().toString().trim().replaceAll("\\s*", "");
        if (TextUtils.isEmpty(verifyCode)) {
            ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_write_verify_code);
            hideProgressDialog();
            return;
        }

        String password = null;

        if (!mBindPhone) {
            // The password is only trimmed; inner spaces are kept, unlike the phone and the code.
            password = mUserPass.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_write_password);
                hideProgressDialog();
                return;
            }
            // Lengths from 6 to 32 pass, so 5 characters are too short and 33 are too long.
            if (password.length() < 6) {
                ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_password_short);
                hideProgressDialog();
                return;
            }
            if (password.length() > 32) {
                ToastMaker.showToast(ACChangePhone.this, R.string.smssdk_password_long);
                hideProgressDialog();
                return;
            }
        }
        // password reaches updatePhone as null when mBindPhone is true.
        updatePhone(phone, verifyCode, password);
    }

    private void updatePhone(String phone, String code, String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone);
            json.put("code", code);
            // Android's org.json drops the key when put is given null, so a null password leaves
            // "password" out of the request.
            json.put("password", password);
        } catch (JSONException e) {
            json = null;
        }
        JSONObject param = Utils.makeHttpParams("user.update.phone", json);
        GsonRequest request = RequestFactory.newInstance().createPost(
                this,
                Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken()
                        + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
                param,
                new TypeToken<JsonObject>() {
                }.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        // The dialog is hidden first, so both the error and the success path clear
                        // it.
                        hideProgressDialog();
                        if (error != null) {
                            ToastMaker.showError(ACChangePhone.this, error.getMessage());
                        } else {
                            // The "info" object is parsed into InfoEntity with the app's Gson and
                            // replaces the current user's info before refreshUserInfo gets the
                            // user.
                            JsonObject info_json = result.getAsJsonObject("info");

                            CurrentUserModel user = Utils.getCurrentUser();
                            CurrentUserModel.InfoEntity info = GlobalApplication.getGson().fromJson(info_json, new TypeToken<CurrentUserModel.InfoEntity>() {
                            }.getType());
                            user.setInfo(info);
                            Utils.refreshUserInfo(user);

                            // Only a successful update returns RESULT_OK and closes the screen; on
                            // error the screen stays open for another try.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    @OnClick(R.id.visible_password)
    public void visiblePassword() {
        // Switches the input type between visible text and a masked password, and the flag records
        // which one is active.
        if (!isPasswordVisible) {
            mUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            isPasswordVisible = true;
        } else {
            isPasswordVisible = false;
            mUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * 返回
     */
    @OnClick(R.id.back)
    public void back() {
        // The back button uses the same path as the system back key.
        onBackPressed();
    }

    private EventHandler eventHandler = new EventHandler() {

        @Override
        public void afterEvent(final int event, final int result, final Object data) {
            // The callback's work is posted to the UI thread because it touches the dialog, the
            // button and toasts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any completed event counts as success here, since the event type is not
                    // checked. The countdown starts only if the timer still exists.
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        hideProgressDialog();
                        if (time != null) time.start();
                        ToastMaker.showToast(ACChangePhone.this, R.string.get_virificaition_code_success);
                    } else {
                        hideProgressDialog();
                        ((Throwable) data).printStackTrace();
                        // On failure, data is taken as a Throwable whose message is parsed as
                        // JSON, and its non-empty "detail" text is shown.
                        Throwable throwable = (Throwable) data;
                        try {
                            JSONObject object = new JSONObject(throwable.getMessage());
                            String des = object.optString("detail");//错误描述
                            if (!TextUtils.isEmpty(des)) {
                                Toast.makeText(ACChangePhone.this, des, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            // If the message is not JSON, it is logged and the generic network
                            // toast below is shown instead.
                            LogUtil.e(ACChangePhone.class.getName(), e.toString());
                        }
                        Toast.makeText(ACChangePhone.this, R.string.http_error_nonetwork, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Drives the resend button: each tick disables it and shows the seconds left, and onFinish
     * re-enables it.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // This is reached only when the countdown runs to the end, not when onPause cancels
            // it.
            mGetVerifyCodeBtn.setText("重新发送验证码");
            mGetVerifyCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            mGetVerifyCodeBtn.setClickable(false);
            // Integer division truncates, e.g. 59999 ms shows "59秒" and 999 ms shows "0秒".
            mGetVerifyCodeBtn.setText(millisUntilFinished / 1000 + "秒");
        }
    }

}
