/*
 * Registers a new account from a phone number, an SMS verification code and a password.
 * getVerifyCode checks the number and asks the server through "user.exist" whether it is taken.
 * Only if it is free does it ask SMSSDK to send a code. eventHandler receives SMSSDK's result and,
 * on success, starts TimeCount, which keeps the code button disabled with a seconds countdown for
 * 60 seconds. confirm checks the phone, the code and a password of 6 to 32 characters, then
 * regisit posts "user.login.sms"; any state other than 1 or 2 logs the user in and opens
 * ACRegisitComplete. The handler is registered in onResume and unregistered in onPause, and the
 * timer is cancelled and dropped in onPause and rebuilt in onResume.
 */
package com.obnetia.xiaoquan.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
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
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.log.LogUrlFactory;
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

public class ACRegisit extends BaseAC {

    /**
     * The countdown length in seconds before a new code can be requested. It is multiplied by 1000
     * because CountDownTimer takes milliseconds.
     */
    private static final int RETRY_INTERVAL = 60; // seconds

    @Bind(R.id.username) EditText mUserName;
    @Bind(R.id.password) EditText mUserPass;
    @Bind(R.id.verify_code) EditText mVerifyCode;
    @Bind(R.id.get_verify_code) Button mGetVerifyCodeBtn;

    /**
     * This is created in onCreate, set to null in onPause and re-created in onResume. eventHandler
     * starts it after a code is sent successfully.
     */
    private TimeCount time;

    /**
     * Tracks which input type mUserPass currently has, so visiblePassword knows which way to
     * switch.
     */
    private boolean isPasswordVisible = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_reg);
        ButterKnife.bind(this);
        // 60 * 1000 = 60000 ms in total, with one onTick every 1000 ms.
        time = new TimeCount(RETRY_INTERVAL * 1000, 1000);// 构造CountDownTimer对象
    }


    @Override
    protected void onResume() {
        super.onResume();
        LogService.doClickLog(this, "reg-v");
        // onPause cancels the timer, so onFinish never runs. Without this reset, the button could
        // stay unclickable and keep showing a leftover seconds count.
        mGetVerifyCodeBtn.setText("获取验证码");
        mGetVerifyCodeBtn.setClickable(true);
        // onPause sets time to null, so it is rebuilt here. On the first resume, onCreate has
        // already created it.
        if (time == null) {
            time = new TimeCount(RETRY_INTERVAL * 1000, 1000);
        }
        // Paired with the unregister in onPause, so SMSSDK results arrive only while the screen is
        // in the foreground.
        SMSSDK.registerEventHandler(eventHandler);
    }


    @Override
    protected void onPause() {
        super.onPause();
        SMSSDK.unregisterEventHandler(eventHandler);
        // Cancelling stops further ticks from changing the button while the screen is paused.
        if(time != null){
            time.cancel();
            time = null;
        }
    }


    @OnClick(R.id.get_verify_code)
    public void getVerifyCode() {
        // replaceAll removes every whitespace character, including inner spaces. For example, "139
        // 1234 5678" becomes "13912345678", which isMobile then accepts.
        String phone = mUserName.getText().toString().trim().replaceAll("\\s*", "");

        // The dialog is shown before validation, so each early return below has to hide it again.
        showProgressDialog();

        if(TextUtils.isEmpty(phone)) {
            ToastMaker.showToast(this, R.string.smssdk_write_mobile_phone);
            hideProgressDialog();
            return;
        }

        if(!isMobile(phone)) {
            LogService.doClickLog(this, "reg-phone-wrong");
            ToastMaker.showToast(this, R.string.smssdk_write_right_mobile_phone);
            hideProgressDialog();
            return;
        } else {
            LogService.doClickLog(this, "reg-phone-right");
        }

        JSONObject fields = new JSONObject();
        try {
            fields.put("phone", phone);
        } catch (JSONException e) {
            fields = null;
        }
        JSONObject param = Utils.makeHttpParams("user.exist", fields);

        GsonRequest request = RequestFactory.newInstance().createPost(this,
                Config.getHostAPI(),
                param,
                new TypeToken<JsonObject>(){}.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        if (error != null) {
                            hideProgressDialog();
                            ToastMaker.showToast(ACRegisit.this, error.getMessage());
                        } else {
                            // Reads the boolean "exist" from the reply. When the number is free,
                            // the dialog stays up until eventHandler reports the SMS result and
                            // hides it.
                            boolean isExist = result.get("exist").getAsBoolean();
                            if (!isExist) {
                                // Requests the code for country code 86 with the cleaned number.
                                // The outcome arrives later through eventHandler, not here.
                                SMSSDK.getVerificationCode("86", phone);
                            } else {
                                hideProgressDialog();
                                ToastMaker.showToast(ACRegisit.this, R.string.user_has_exist);
                            }
                        }
                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);

    }


    /**
     * The event argument is not checked, so every SMSSDK event goes through this same success or
     * failure handling. The work is posted with runOnUiThread because it touches views and shows
     * toasts.
     */
    private EventHandler eventHandler = new EventHandler() {
        public void afterEvent(int event, final int result, final Object data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        hideProgressDialog();
                        LogService.doClickLog(ACRegisit.this, "reg-vcode-ok");
                        // Starting the countdown disables the code button, which limits resends to
                        // one per RETRY_INTERVAL.
                        time.start();
                        ToastMaker.showToast(ACRegisit.this, R.string.get_virificaition_code_success);
                    } else {
                        LogService.doClickLog(ACRegisit.this, "reg-vcode-fail");
                        hideProgressDialog();
                        ((Throwable) data).printStackTrace();
                        // On failure, data is cast to Throwable and its message is parsed as JSON.
                        // A non-empty "detail" field is shown to the user. If the message is not
                        // JSON or has no detail, the generic network-error toast below is shown
                        // instead.
                        Throwable throwable = (Throwable) data;

                        try {
                            JSONObject object = new JSONObject(throwable.getMessage());
                            String des = object.optString("detail");
                            if (!TextUtils.isEmpty(des)) {
                                Toast.makeText(ACRegisit.this, des, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            LogUtil.e(ACRegisit.class.getName(), e.toString());
                        }
                        Toast.makeText(ACRegisit.this, R.string.http_error_nonetwork, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };


    /**
     * Accepts exactly 11 digits that start with 1 and have 3 to 9 as the second digit. For
     * example, "13912345678" matches, "12912345678" fails on its second digit and the 10-digit
     * "1391234567" fails on length.
     */
    private boolean isMobile(String phone) {
        Pattern pattern = Pattern.compile("^[1][3-9][0-9]{9}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }


    @OnClick(R.id.confirm)
    public void confirm() {
        LogService.doClickLog(this, "reg-btn-click");

        showProgressDialog();

        // The checks run in order: phone, then verification code, then password. Each failure
        // shows its own message and stops before any request is sent.
        String phone = mUserName.getText().toString().trim().replaceAll("\\s*", "");
        if(TextUtils.isEmpty(phone)){
            ToastMaker.showToast(this, R.string.smssdk_write_mobile_phone);
            hideProgressDialog();
            return;
        }

        if(!isMobile(phone)){
            ToastMaker.showToast(this, R.string.smssdk_write_right_mobile_phone);
            hideProgressDialog();
            return;
        }

        String verifyCode = mVerifyCode.getText().toString().trim().replaceAll("\\s*", "");
        if(TextUtils.isEmpty(verifyCode)){
            ToastMaker.showToast(this, R.string.smssdk_write_verify_code);
            hideProgressDialog();
            return;
        }

        // The password is only trimmed, so inner spaces count toward its length, unlike in the
        // phone and code.
        String password = mUserPass.getText().toString().trim();
        if(TextUtils.isEmpty(password)) {
            LogService.doClickLog(this, "reg-pass-fail");
            ToastMaker.showToast(this, R.string.smssdk_write_password);
            hideProgressDialog();
            return;
        }

        // The allowed length is 6 to 32 characters inclusive. For example, a 5-character password
        // is rejected here and a 32-character one passes the next check.
        if(password.length() < 6) {
            LogService.doClickLog(this, "reg-pass-fail");
            ToastMaker.showToast(this, R.string.smssdk_password_short);
            hideProgressDialog();
            return;
        }

        if(password.length() > 32) {
            LogService.doClickLog(this, "reg-pass-fail");
            ToastMaker.showToast(this, R.string.smssdk_password_long);
            hideProgressDialog();
            return;
        } else {
            LogService.doClickLog(this, "reg-pass-ok");
        }

        regisit(phone, verifyCode, password);
    }


    /**
     * A countdown for the code button. Each tick disables the button and shows the whole seconds
     * left, and onFinish re-enables it with a resend label.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {
            mGetVerifyCodeBtn.setText("重新发送验证码");
            mGetVerifyCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mGetVerifyCodeBtn.setClickable(false);
            // Integer division drops the fraction, so 59400 ms left shows as "59秒".
            mGetVerifyCodeBtn.setText(millisUntilFinished / 1000 + "秒");
        }
    }


    /**
     * Posts phone, code and password under method "user.login.sms". The callback hides the dialog
     * first, so it closes for both errors and replies.
     */
    private void regisit(String phone, String code, String password) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("phone", phone);
            fields.put("code", code);
            fields.put("password", password);
        } catch (JSONException e) {
            fields = null;
        }
        JSONObject param = Utils.makeHttpParams("user.login.sms", fields);

        GsonRequest request = RequestFactory.newInstance().createPost(this,
                Config.getHostAPI(),
                param,
                new TypeToken<JsonObject>(){}.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        hideProgressDialog();
                        if (error != null) {
                            ToastMaker.showError(ACRegisit.this, error.getMessage());
                        } else {
                            int state = result.get("state").getAsInt();
                            // default is written first but matches any state other than 1 and 2,
                            // so every such state is treated as a successful registration.
                            switch (state) {
                                default:
                                    LogService.doClickLog(ACRegisit.this, "reg-btn-ok");

                                    // The whole reply is mapped onto CurrentUserModel, and both
                                    // the raw JSON text and the model are passed to Utils.login.
                                    CurrentUserModel user = GlobalApplication.getGson().fromJson(result, new TypeToken<CurrentUserModel>(){}.getType());
                                    Utils.login(result.toString(), user);

                                    Intent intent = new Intent(ACRegisit.this, ACRegisitComplete.class);
                                    // If the caller set is_do_login to true, the flag is passed on
                                    // and the next screen is started for result with code 1024, so
                                    // onActivityResult can close this screen. Otherwise this
                                    // screen stays on the back stack.
                                    boolean isDoLogin = getIntent().getBooleanExtra("is_do_login", false);
                                    if(isDoLogin) {
                                        intent.putExtra("is_do_login", isDoLogin);
                                        startActivityForResult(intent, 1024);
                                    } else {
                                        startActivity(intent);
                                    }
                                    break;
                                case 1: // user has exist
                                    // Records a failure event with code 1 through LogUrlFactory
                                    // before telling the user the number is already registered.
                                    LogUrlFactory urlFactory = new LogUrlFactory();
                                    urlFactory.build("e", "reg-btn-fail");
                                    urlFactory.build("code", "1");
                                    LogService.doLog(ACRegisit.this, urlFactory.getUrl());

                                    ToastMaker.showToast(ACRegisit.this, R.string.user_has_regisit);
                                    break;
                                case 2: // user has closed
                                    // Same logging as state 1, but with code 2 for a closed
                                    // account.
                                    LogUrlFactory urlFactory2 = new LogUrlFactory();
                                    urlFactory2.build("e", "reg-btn-fail");
                                    urlFactory2.build("code", "2");
                                    LogService.doLog(ACRegisit.this, urlFactory2.getUrl());

                                    ToastMaker.showToast(ACRegisit.this, R.string.user_has_closed);
                                    break;
                            }
                        }
                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 1024 is passed back to this screen's caller, and then this
        // screen closes.
        if (resultCode == RESULT_OK
                && requestCode == 1024) {
            setResult(RESULT_OK);
            finish();
        }
    }


    @OnClick(R.id.visible_password)
    public void visiblePassword() {
        LogService.doClickLog(this, "reg-pass_visible");

        // Switches between the visible-password and masked-password input types, and the flag
        // keeps the two in step.
        if(!isPasswordVisible) {
            mUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            isPasswordVisible = true;
        } else {
            isPasswordVisible = false;
            mUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }


    @OnClick(R.id.back)
    public void back() {
        // Uses the normal back behaviour, so the back view acts like the system back key.
        onBackPressed();
    }
}
