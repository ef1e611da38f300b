/*
 * Tests for the shared plumbing beneath the screens: how request errors reach ApiCallback, how
 * reused image views settle on their newest picture, login state, switching logs between two
 * hosts, and blurring. Volley answers arrive on real threads, so each test polls with waitFor or
 * settleImages, which idle the main looper until the callbacks have run.
 */
package com.obnetia.xiaoquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.common.control.Avatar;
import com.obnetia.xiaoquan.common.control.ImageViewWithLoading;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;
import com.obnetia.xiaoquan.common.util.image.FastBlur;
import com.obnetia.xiaoquan.module.user.CurrentUserModel;
import com.obnetia.xiaoquan.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoreTest extends ServerTest {

    @Test
    public void errorReplyReachesHandleResultWithTheServersText() throws Exception {
        JSONObject p = new JSONObject();
        p.put("phone", "13800000001");
        p.put("password", "wrong");
        // got[0] holds the parsed result and got[1] the error; the callback fills them on the main
        // thread while waitFor polls.
        final Object[] got = new Object[2];
        // A wrong password is sent to user.login.password, so the server answers with an error
        // rather than data.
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
        // The server's own error text becomes the VolleyError message, and the result passed
        // alongside it is null.
        assertEquals("手机号或密码错误", ((VolleyError) got[1]).getMessage());

        // a reply that does not fit the asked type is an error too
        got[1] = null;
        // got[1] was reset first so this wait sees only the new error; the app.config reply is an
        // object, so parsing it as List<String> has to fail.
        GlobalApplication.getInstance().addToRequestQueue(RequestFactory.newInstance().createPost(
                RuntimeEnvironment.getApplication(), Config.getHostAPI(), Utils.makeHttpParams("app.config", null),
                new TypeToken<List<String>>() {}.getType(), new ApiCallback<List<String>>() {
                    @Override
                    public void handleResult(List<String> result, VolleyError error) {
                        got[1] = error;
                    }
                }));
        waitFor("parse error", () -> got[1] != null);
        assertTrue(((VolleyError) got[1]).getMessage().startsWith("数据解析出错"));
    }

    @Test
    public void aReusedImageViewShowsOnlyItsNewestPicture() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Collects the boolean each load hands to the callback, one entry per finished load.
        final List<Boolean> loads = new ArrayList<>();
        Avatar avatar = new Avatar(app);
        avatar.setImageUrl("face_1", Utils.ImageSizeMode.original, loads::add);
        settleImages();
        // The first picture is settled before clearing, so only the face_2 load is counted and
        // exactly one successful load is expected.
        loads.clear();
        avatar.setImageUrl("face_2", Utils.ImageSizeMode.original, loads::add);
        settleImages();
        assertEquals(Collections.singletonList(true), loads);
        // the row is given a user with no picture before face_3 comes
        avatar.setImageUrl("face_3", Utils.ImageSizeMode.original);
        avatar.setImageUrl("", Utils.ImageSizeMode.original);
        settleImages();
        ImageView pic = (ImageView) avatar.findViewById(R.id.control_pic);
        // The late face_3 reply must not overwrite the empty-URL state, which shows the anonymous
        // placeholder; assertSame expects the very bitmap instance BitmapCache returns for that
        // resource.
        assertSame(new BitmapCache().getBitmapFromResource(R.drawable.ic_anoymous), shown(pic));

        ImageViewWithLoading cached = new ImageViewWithLoading(app);
        cached.setImageUrl("p2.jpg", Utils.ImageSizeMode.original);
        settleImages();
        // Loads p2.jpg once so the next view can be checked against this exact bitmap.
        Bitmap p2 = shown((ImageView) cached.findViewById(R.id.control_pic));
        ImageViewWithLoading reused = new ImageViewWithLoading(app);
        reused.setImageUrl("p1.jpg", Utils.ImageSizeMode.original);
        reused.setImageUrl("p2.jpg", Utils.ImageSizeMode.original);
        settleImages();
        // The reused view asked for p1.jpg and then p2.jpg; it must end up showing the same p2
        // bitmap object, never p1.
        assertSame(p2, shown((ImageView) reused.findViewById(R.id.control_pic)));
    }

    @Test
    public void loginStoresTheUserAndLogoutUndoesIt() {
        CurrentUserModel user = loginAs("13800000001");
        assertTrue(Utils.isLogined());
        assertEquals(user.getToken(), Utils.getCurrentUser().getToken());
        Utils.logout();
        assertFalse(Utils.isLogined());
    }

    @Test
    public void testStateSendsTheAppsCallsToTheTestServer() throws Exception {
        // A second stub server stands in as the test host, reached through the xiaoquan.test.host
        // property, while the main one stays on xiaoquan.host.
        StubServer test = StubServer.start();
        System.setProperty("xiaoquan.test.host", test.getBaseUrl());
        try {
            // With test_state "0" a click log goes to the test host; after switching to "1" the
            // next log goes to the main server, so the test host still holds exactly one log.
            GlobalApplication.getInstance().getSqliteHelper().setValue("test_state", "0");
            LogService.doClickLog(RuntimeEnvironment.getApplication(), "usercenter-v");
            runStartedServices();
            waitFor("log on the test server", () -> !test.logs().isEmpty());
            GlobalApplication.getInstance().getSqliteHelper().setValue("test_state", "1");
            LogService.doClickLog(RuntimeEnvironment.getApplication(), "usercenter-v");
            runStartedServices();
            waitFor("log on the server", () -> !server.logs().isEmpty());
            assertEquals(1, test.logs().size());
        } finally {
            System.clearProperty("xiaoquan.test.host");
            test.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blurModeShowsTheImageBlurredAtItsOwnSize() throws Exception {
        ImageViewWithLoading plain = new ImageViewWithLoading(RuntimeEnvironment.getApplication());
        ImageViewWithLoading blur = new ImageViewWithLoading(RuntimeEnvironment.getApplication());
        plain.setImageUrl("p1.jpg", Utils.ImageSizeMode.original);
        blur.setImageUrlWithBlur("p1.jpg", Utils.ImageSizeMode.original);
        final ImageView plainPic = (ImageView) plain.findViewById(R.id.control_pic);
        final ImageView blurPic = (ImageView) blur.findViewById(R.id.control_pic);
        // ImageLoader hands its responses on 100 ms later
        waitFor("images", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shown(plainPic) != null && shown(blurPic) != null;
        });
        Bitmap original = shown(plainPic);
        Bitmap blurred = shown(blurPic);
        // Blurring keeps the original width and height rather than returning a scaled-down copy.
        assertEquals(original.getWidth(), blurred.getWidth());
        assertEquals(original.getHeight(), blurred.getHeight());
        // one colour stays that colour, edges included
        assertEquals(original.getPixel(0, 0), blurred.getPixel(0, 0));
        assertEquals(original.getPixel(0, 0), blurred.getPixel(blurred.getWidth() - 1, blurred.getHeight() / 2));
        // With a radius of 0, doBlur returns null instead of a bitmap.
        assertNull(FastBlur.doBlur(original, 0, false));
    }

    /**
     * Returns null while nothing is shown; otherwise it expects the drawable to be a
     * BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
