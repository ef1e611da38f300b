/*
 * Runs the forgotten-password flow: the user enters a phone number, requests an SMS code, then
 * submits the code and a new password to reset the account. getVerifyCode first asks the server
 * whether the phone is registered, and only then asks SMSSDK to send a code. SMSSDK reports back
 * through eventHandler, which starts a countdown that locks the request button. confirm validates
 * every input before resetPassword posts them. The handler is registered in onResume and
 * unregistered in onPause. The countdown timer is created in onCreate, dropped in onPause and
 * recreated in onResume, so time is non-null while the screen is resumed.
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
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ACForgetPassword extends BaseAC {

    /**
     * Tracks which input type visiblePassword last applied to mUserPass; it starts false, so the
     * first tap shows the password.
     */
    private boolean isPasswordVisible = false;

    @Bind(R.id.username)
    EditText mUserName;

    @Bind(R.id.password)
    EditText mUserPass;

    @Bind(R.id.verify_code)
    EditText mVerifyCode;

    @Bind(R.id.get_verify_code)
    Button mGetVerifyCodeBtn;

    /**
     * Countdown length in seconds, multiplied by 1000 because CountDownTimer takes milliseconds:
     * 60 gives 60000 ms with 1000 ms ticks.
     */
    private static final int RETRY_INTERVAL = 60;
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_forget_pass);
        ButterKnife.bind(this);

        time = new TimeCount(RETRY_INTERVAL * 1000, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the timer, so recreate it when coming back
        if (time == null) {
            time = new TimeCount(RETRY_INTERVAL * 1000, 1000);
        }
        // Resets the label and re-enables the button, because a countdown cancelled in onPause
        // does not run onFinish and would otherwise leave the button disabled.
        mGetVerifyCodeBtn.setText("获取验证码");
        mGetVerifyCodeBtn.setClickable(true);
        // This pairs with the unregister in onPause, so SMSSDK callbacks only reach the activity
        // while it is resumed.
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
        // Whitespace inside the number is removed as well, so "138 0000 0000" becomes
        // "13800000000" before the checks.
        final String phone = mUserName.getText().toString().trim().replaceAll("\\s*", "");
        // The progress dialog is shown before validation and each early return hides it again. On
        // the success path it stays up until eventHandler reports the SMS result.
        showProgressDialog();
        if (TextUtils.isEmpty(phone)) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_write_mobile_phone);
            hideProgressDialog();
            return;
        }
        if (!isMobile(phone)) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_write_right_mobile_phone);
            hideProgressDialog();
            return;
        }

        // If put fails, params becomes null and is still passed to makeHttpParams.
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
        } catch (JSONException e) {
            params = null;
        }
        // Asks the server, through the user.exist method, whether an account exists for this phone
        // before any SMS is sent.
        JSONObject jsonObject = Utils.makeHttpParams("user.exist", params);
        GsonRequest gsonRequest = RequestFactory.newInstance().createPost(
                ACForgetPassword.this,
                Config.getHostAPI(),
                jsonObject,
                new TypeToken<JsonObject>(){}.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        if (null != error) {
                            hideProgressDialog();
                            ToastMaker.showError(ACForgetPassword.this, error.getMessage());
                            return;
                        }
                        // Only a registered number triggers the SMS request, and in that case the
                        // dialog is left open for eventHandler to close.
                        boolean isExist = result.get("exist").getAsBoolean();
                        if (isExist) {
                            SMSSDK.getVerificationCode("86", phone);
                        } else {
                            hideProgressDialog();
                            ToastMaker.showToast(ACForgetPassword.this, R.string.user_has_not_exist);
                        }
                    }
                }
        );
        GlobalApplication.getInstance().addToRequestQueue(gsonRequest);
    }

    /**
     * Accepts exactly 11 digits, where the first is 1 and the second is 3 to 9. "13912345678"
     * passes, "12912345678" fails on the second digit, and a 10-digit number fails the {9} count.
     */
    private boolean isMobile(final String str) {
        Pattern p = null;
        Matcher m = null;
        boolean b = false;
        p = Pattern.compile("^[1][3-9][0-9]{9}$"); // 验证手机号
        m = p.matcher(str);
        b = m.matches();
        return b;
    }

    /**
     * Receives SMSSDK results for any event. The work is posted to the UI thread because it
     * updates the dialog, toasts and the countdown button.
     */
    private EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(final int event, final int result, final Object data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success the countdown starts, which disables the request button for the
                    // retry interval.
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        hideProgressDialog();
                        time.start();
                        ToastMaker.showToast(ACForgetPassword.this, R.string.get_virificaition_code_success);
                    } else {
                        hideProgressDialog();
                        ((Throwable) data).printStackTrace();
                        // On failure, data is treated as a Throwable whose message may be a JSON
                        // object. A non-empty detail field is shown as is; if the field is empty
                        // or the message is not JSON, a generic network-error toast is shown.
                        Throwable throwable = (Throwable) data;
                        try {
                            JSONObject object = new JSONObject(throwable.getMessage());
                            String des = object.optString("detail");
                            if (!TextUtils.isEmpty(des)) {
                                Toast.makeText(ACForgetPassword.this, des, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            LogUtil.e(ACForgetPassword.class.getName(), e.toString());
                        }
                        Toast.makeText(ACForgetPassword.this, R.string.http_error_nonetwork, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    @OnClick(R.id.confirm)
    public void confirm() {
        // The checks run in this order: phone empty, phone format, code empty, password empty, too
        // short, too long. The first failure shows its toast, hides the dialog and stops.
        showProgressDialog();
        String phone = mUserName.getText().toString().trim().replaceAll("\\s*", "");
        if (TextUtils.isEmpty(phone)) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_write_mobile_phone);
            hideProgressDialog();
            return;
        }
        if (!isMobile(phone)) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_write_right_mobile_phone);
            hideProgressDialog();
            return;
        }
        String verifyCode = mVerifyCode.getText().toString().trim().replaceAll("\\s*", "");
        if (TextUtils.isEmpty(verifyCode)) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_write_verify_code);
            hideProgressDialog();
            return;
        }
        // The password is only trimmed at its ends, unlike the phone and code, so inner spaces are
        // kept.
        String password = mUserPass.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_write_password);
            hideProgressDialog();
            return;
        }
        // Allowed length is 6 to 32 characters inclusive: "abc12" (5 characters) is rejected, and
        // a 6-character password passes.
        if (password.length() < 6) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_password_short);
            hideProgressDialog();
            return;
        }

        if (password.length() > 32) {
            ToastMaker.showToast(ACForgetPassword.this, R.string.smssdk_password_long);
            hideProgressDialog();
            return;
        }

        resetPassword(phone, verifyCode, password);
    }

    private void resetPassword(String phone, String code, String password) {

        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
            params.put("code", code);
            params.put("password", password);
        } catch (JSONException e) {
            params = null;
        }
        // Sends phone, code and new password together under the user.login.sms method; the code is
        // not checked on the device before sending.
        JSONObject jsonObject = Utils.makeHttpParams("user.login.sms", params);
        GsonRequest gsonRequest = RequestFactory.newInstance().createPost(
                ACForgetPassword.this,
                Config.getHostAPI(),
                jsonObject,
                new TypeToken<JsonObject>(){}.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        // The dialog is hidden before branching, so every outcome, including an
                        // error, clears it.
                        hideProgressDialog();
                        if (null != error) {
                            ToastMaker.showError(ACForgetPassword.this, error.getMessage());
                        } else {
                            // state 1 shows success and closes the screen. State 2 shows the
                            // account-closed message and keeps the screen open. Any other value
                            // closes the screen without a message.
                            int state = result.get("state").getAsInt();
                            switch (state) {
                                case 1:
                                    ToastMaker.showToast(ACForgetPassword.this, R.string.user_change_password_success);
                                    finish();
                                    break;
                                case 2:
                                    ToastMaker.showToast(ACForgetPassword.this, R.string.user_has_closed);
                                    break;
                                default:
                                    finish();
                                    break;
                            }
                        }
                    }
                }
        );
        GlobalApplication.getInstance().addToRequestQueue(gsonRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK result for request code 1024 is passed on to the caller, and this screen
        // then closes.
        if (resultCode == RESULT_OK && requestCode == 1024) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /* 定义一个倒计时的内部类 */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Re-enables the button with a resend label once the full interval has elapsed.
            mGetVerifyCodeBtn.setText("重新发送验证码");
            mGetVerifyCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            mGetVerifyCodeBtn.setClickable(false);
            // Integer division floors the remaining time, so 59500 ms shows as 59 seconds. The
            // button is disabled again on every tick.
            mGetVerifyCodeBtn.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    @OnClick(R.id.visible_password)
    public void visiblePassword() {
        if (!isPasswordVisible) {
            // Switches between the visible and masked password input types; the flag flips with
            // each tap.
            mUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            isPasswordVisible = true;
        } else {
            isPasswordVisible = false;
            mUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    @OnClick(R.id.back)
    public void back() {
        onBackPressed();
    }

}
