package com.obnetia.xiaoquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CoreTest extends ServerTest {

    @Test
    public void errorReplyReachesHandleResultWithTheServersText() throws Exception {
        JSONObject p = new JSONObject();
        p.put("phone", "13800000001");
        p.put("password", "wrong");
        final Object[] got = new Object[2];
        GlobalApplication.getInstance().addToRequestQueue(RequestFactory.newInstance().createPost(
                RuntimeEnvironment.getApplication(), Config.getHostAPI(), Utils.makeHttpParams("user.login.password", p),
                new TypeToken<JsonObject>() {}.getType(), new ApiCallback<JsonObject>() {
                    @Override
                    public void handleResult(JsonObject result, VolleyError error) {
                        got[0] = result;
                        got[1] = error;
                    }
                }));
        waitFor("reply", () -> got[1] != null || got[0] != null);
        assertNull(got[0]);
        assertEquals("手机号或密码错误", ((VolleyError) got[1]).getMessage());
    }

    @Test
    public void loginStoresTheUserAndLogoutUndoesIt() {
        CurrentUserModel user = loginAs("13800000001");
        assertTrue(Utils.isLogined());
        assertEquals(user.getToken(), Utils.getCurrentUser().getToken());
        Utils.logout();
        assertFalse(Utils.isLogined());
    }
}
