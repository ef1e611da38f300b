/*
 * Drives one complete SMS sign-up: code request, registration, profile completion with a nickname,
 * a school picked through search, and a portrait. It then checks the new user's record on the stub
 * server and the logged-in user. Each screen is built from the intent the previous one started.
 * Results are handed back with receiveResult, because Robolectric does not run the real activity
 * stack.
 */
package com.obnetia.xiaoquan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.module.login.ACRegisit;
import com.obnetia.xiaoquan.module.login.ACRegisitComplete;
import com.obnetia.xiaoquan.module.school.ACSelectSchool;
import com.obnetia.xiaoquan.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SignUpTest extends ServerTest {
    static final String PHONE = "13912345678";

    @Test
    public void smsSignUpThenProfileWithSchoolLogsIn() throws Exception {
        final ACRegisit reg = Robolectric.buildActivity(ACRegisit.class).setup().get();
        ((EditText) reg.findViewById(R.id.username)).setText(PHONE);
        reg.findViewById(R.id.get_verify_code).performClick();
        waitFor("sms code", () -> "验证码已发送, 请注意查收短信".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) reg.findViewById(R.id.verify_code)).setText(server.smsCode(PHONE));
        ((EditText) reg.findViewById(R.id.password)).setText("abcdef");
        reg.findViewById(R.id.confirm).performClick();
        waitFor("ACRegisitComplete", () -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(ACRegisitComplete.class.getName(), next.getComponent().getClassName());

        final ACRegisitComplete complete = Robolectric.buildActivity(ACRegisitComplete.class, next).setup().get();
        ((EditText) complete.findViewById(R.id.nickname)).setText("新同学");
        complete.findViewById(R.id.school).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(complete).getNextStartedActivityForResult();
        // The school field starts the picker for result with request code 101.
        assertEquals(101, pick.requestCode);
        final ACSelectSchool select = Robolectric.buildActivity(ACSelectSchool.class, pick.intent).setup().get();
        final ListView list = (ListView) select.findViewById(R.id.school_list);
        // The unfiltered school list has 4 entries; searching narrows it to the 1 matching school.
        waitFor("schools", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        ((EditText) select.findViewById(R.id.search_text)).setText("清华");
        select.findViewById(R.id.search_btn).performClick();
        waitFor("the search", () -> list.getAdapter().getCount() == 1);
        // populateItems makes the list create row views for the adapter's current contents, which
        // changed after the search.
        shadowOf(list).populateItems();
        assertEquals("清华大学", ((TextView) list.getChildAt(0).findViewById(R.id.school_name)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The picker's own result intent goes back to the completion screen as if the system had
        // delivered it.
        shadowOf(complete).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("清华大学", ((TextView) complete.findViewById(R.id.school)).getText().toString());

        complete.findViewById(R.id.change_portrait).performClick();
        Intent picker = shadowOf(complete).getNextStartedActivity();
        // A real 80 by 80 PNG is written to the cache dir so the portrait handling gets a readable
        // file; the picker result carries its path in the photos array.
        File face = new File(complete.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(complete).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{face.getPath()}));
        // Idle lets the portrait handling finish before confirm is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        complete.findViewById(R.id.confirm).performClick();
        // Confirm uploads the portrait and completes the user, and the screen finishes only after
        // both steps.
        waitFor("upload and user.init", () -> complete.isFinishing());

        assertTrue(Utils.isLogined());
        StubServer.User u = server.userByPhone(PHONE);
        assertEquals(1, u.state);
        assertEquals("新同学", u.name);
        assertEquals("abcdef", u.password);
        // The stored face name comes from the upload, and school 2 is the school picked above.
        assertTrue(u.face.startsWith("u"));
        assertEquals(2, u.school);
        assertEquals(u.id, Utils.getCurrentUser().getInfo().getId());
        assertEquals("清华大学", Utils.getCurrentUser().getInfo().getSchool().getName());
    }
}
