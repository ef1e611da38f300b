/*
 * Logs a user in with phone number and password. doLogin validates the input and hands off to
 * login, which posts the credentials. Depending on the response, it stores the returned user and
 * closes with RESULT_OK, moves on to ACRegisitComplete, or shows an error. The is_do_login intent
 * extra is read in onCreate and read again in the response handler, where it is forwarded to the
 * next screen. Screen views and taps report event tags through LogService.
 */
package com.obnetia.xiaoquan.module.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.log.LogService;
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

public class ACLogin extends BaseAC {

    @Bind(R.id.username)
    EditText mUserName;

    @Bind(R.id.userpass)
    EditText mUserPass;

    @Bind(R.id.scroll)
    ScrollView mSrollView;

    private boolean isDoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the caller sets no is_do_login extra.
        isDoLogin = getIntent().getBooleanExtra("is_do_login", false);

        setContentView(R.layout.ac_login);
        ButterKnife.bind(this);

        // After 300 ms the scroll view jumps to its bottom and the phone field takes focus. This
        // runs after ButterKnife.bind, so both fields are set by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSrollView.fullScroll(ScrollView.FOCUS_DOWN);
                mUserName.requestFocus();
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogService.doClickLog(this, "login-v");
    }

    @OnClick(R.id.forget_pass)
    public void goForgetPassWord() {
        LogService.doClickLog(this, "login-forgot");

        Intent intent = new Intent(ACLogin.this, ACForgetPassword.class);
        startActivity(intent);
    }

    @OnClick(R.id.confirm)
    public void doLogin() {

        // Only checks that the phone is present and well formed and that the password is
        // non-empty; no length limits apply at login. Each failure hides the dialog shown at the
        // start.
        showProgressDialog();
        // All whitespace is removed from the phone, so a number typed or pasted with spaces can
        // still pass isMobile.
        String phone = mUserName.getText().toString().trim().replaceAll("\\s*", "");
        if (TextUtils.isEmpty(phone)) {
            ToastMaker.showToast(ACLogin.this, R.string.smssdk_write_mobile_phone);
            hideProgressDialog();
            return;
        }
        if (!isMobile(phone)) {
            ToastMaker.showToast(ACLogin.this, R.string.smssdk_write_right_mobile_phone);
            hideProgressDialog();
            return;
        }
        String password = mUserPass.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            ToastMaker.showToast(ACLogin.this, R.string.smssdk_write_password);
            hideProgressDialog();
            return;
        }

        login(phone, password);
    }

    /**
     * Same rule as the forgot-password screen: 11 digits, starting with 1 and then 3 to 9, so
     * "15800000000" passes.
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

    private void login(String phone, String password) {

        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
            params.put("password", password);
        } catch (JSONException e) {
            params = null;
        }
        // If put fails, params is null and still goes to makeHttpParams under the
        // user.login.password method.
        JSONObject jsonObject = Utils.makeHttpParams("user.login.password", params);
        GsonRequest gsonRequest = RequestFactory.newInstance().createPost(
                ACLogin.this,
                Config.getHostAPI(),
                jsonObject,
                new TypeToken<JsonObject>(){}.getType(),
                new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        // The dialog is hidden first, so every response path, including unknown
                        // states, clears it.
                        hideProgressDialog();
                        if (null != error) {
                            LogService.doClickLog(ACLogin.this, "login-fail");

                            ToastMaker.showError(ACLogin.this, error.getMessage());
                        } else {
                            final int state = result.get("state").getAsInt();
                            boolean isDoLogin = ACLogin.this.getIntent().getBooleanExtra("is_do_login", false);
                            switch (state) {
                                // state 0 stores the user, then opens ACRegisitComplete and closes
                                // this screen. Both branches do this; only the is_do_login extra
                                // differs between them.
                                case 0:
                                    CurrentUserModel userModel = GlobalApplication.getGson().fromJson(result, new TypeToken<CurrentUserModel>(){}.getType());
                                    Utils.login(result.toString(), userModel);
                                    Intent intent = new Intent(ACLogin.this, ACRegisitComplete.class);
                                    if (isDoLogin) {
                                        intent.putExtra("is_do_login", isDoLogin);

                                        ACLogin.this.startActivity(intent);
                                        ACLogin.this.finish();
                                    } else {
                                        ACLogin.this.startActivity(intent);
                                        ACLogin.this.finish();
                                    }
                                    break;
                                // state 1 stores the user and binds the push alias as xq_ plus the
                                // user id (id 42 gives xq_42). It then reports RESULT_OK to the
                                // caller and closes.
                                case 1:
                                    LogService.doClickLog(ACLogin.this, "login-ok");

                                    CurrentUserModel user = GlobalApplication.getGson().fromJson(result, new TypeToken<CurrentUserModel>(){}.getType());
                                    Utils.login(result.toString(), user);

                                    PushManager.getInstance().bindAlias(ACLogin.this, "xq_" + user.getInfo().getId());
                                    Utils.login();

                                    ACLogin.this.setResult(RESULT_OK);
                                    finish();
                                    break;
                                // state 2 keeps the screen open with the account-closed message;
                                // any other state does nothing beyond hiding the dialog.
                                case 2:
                                    LogService.doClickLog(ACLogin.this, "login-fail");

                                    ToastMaker.showToast(ACLogin.this, R.string.user_has_closed);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
        );
        GlobalApplication.getInstance().addToRequestQueue(gsonRequest);
    }

    @OnClick(R.id.back)
    public void doBack() {
        LogService.doClickLog(this, "login-forgot");

        onBackPressed();
    }

}
