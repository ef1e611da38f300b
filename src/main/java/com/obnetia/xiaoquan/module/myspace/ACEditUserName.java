/*
 * Rename screen. confirm normalizes the typed name and rejects an empty result. sendData posts the
 * name as a signed user.update.name request while a progress dialog is shown. On success, the
 * returned "info" replaces the stored user's info, RESULT_OK is set and the screen closes, which
 * makes ACEditUserInfo redraw its rows. On error, the screen stays open with an error toast so the
 * user can retry.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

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
import com.obnetia.xiaoquan.common.util.EncryptUtil;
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

public class ACEditUserName extends BaseAC {

    @Bind(R.id.username)
    EditText mUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_edit_username);

        ButterKnife.bind(this);
    }

    @OnClick(R.id.confirm)
    public void confirm() {
        // Trimming and then collapsing each whitespace run into one space normalizes the name: "
        // Tom \t  Lee " becomes "Tom Lee".
        String username = mUserName.getText().toString().trim();
        String regEx = "\\s+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(username);
        username = m.replaceAll(" ");
        // A whitespace-only entry trims to the empty string, so it lands on the toast branch and
        // no request is sent.
        if (username.length() > 0) {
            sendData(username);
        } else {
            ToastMaker.showToast(this, "用户名不能为空哦~");
        }
    }

    @OnClick(R.id.back)
    public void back() {
        onBackPressed();
    }

    private void sendData(String name) {
        // The dialog is hidden first thing in handleResult on both the success and the error path.
        showProgressDialog();

        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
        } catch (JSONException e) {
            body = null;
        }
        JSONObject param = Utils.makeHttpParams("user.update.name", body);
        // The signature covers param.toString() exactly as built above, using the current user's
        // token and pkey.
        GsonRequest request = RequestFactory.newInstance().createPost(this,
                Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(ACEditUserName.this).getPkey(), param.toString()),
                param, new TypeToken<JsonObject>() {
                }.getType(), new ApiCallback<JsonObject>() {
            @Override
            public void handleResult(JsonObject result, VolleyError error) {
                hideProgressDialog();
                if (error != null) {
                    ToastMaker.showError(ACEditUserName.this, error.getMessage());
                } else {
                    JsonObject info_json = result.getAsJsonObject("info");

                    CurrentUserModel user = Utils.getCurrentUser();
                    CurrentUserModel.InfoEntity info = GlobalApplication.getGson().fromJson(info_json, new TypeToken<CurrentUserModel.InfoEntity>() {
                    }.getType());
                    user.setInfo(info);
                    Utils.refreshUserInfo(user);

                    // RESULT_OK tells the caller the stored user changed; the caller rereads it
                    // instead of receiving the name in an extra.
                    setResult(Activity.RESULT_OK);

                    finish();
                }
            }
        });
        GlobalApplication.getInstance().addToRequestQueue(request);
    }
}
