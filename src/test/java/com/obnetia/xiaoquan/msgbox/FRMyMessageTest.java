/*
 * Tests the my-messages tab of the message box. Replies and a vote on user 1's post are listed
 * newest first, a row opens its post, and scrolling near the end loads the next page. openMsgbox
 * and reply are shared with the other message tests. openMsgbox builds ACMain without the splash,
 * waits until the app's key-value store holds the expected value under the given count key, then
 * taps the messages tab.
 */
package com.obnetia.xiaoquan.msgbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FRMyMessageTest extends ServerTest {

    /** ACMain logged in, on the messages tab (after its msg.pull has answered). */
    static ACMain openMsgbox(String count, String expected) throws Exception {
        ACMain main = Robolectric.buildActivity(ACMain.class, new Intent().putExtra("show_splash", false)).setup().get();
        // The wait ends only after the pull has written the count, so the tab opens on known data.
        waitFor("msg.pull", () -> expected.equals(GlobalApplication.getInstance().getSqliteHelper().getValue(count, null)));
        main.findViewById(R.id.ac_main_msg_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Posts a reply as the token's user through the stub server's post.reply call.
     */
    static void reply(StubServer server, String token, int post, String content) {
        JsonObject p = new JsonObject();
        p.addProperty("id", post);
        p.addProperty("content", content);
        server.call(token, "post.reply", p);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void repliesAndVoteOnMyPostAreListedPagedByBatAndOpenThePost() throws Exception {
        loginAs("13800000001");
        String other = server.login(2);
        // Nine replies from user 2 and one vote from user 3 make 10 new messages for user 1.
        for (int i = 1; i <= 9; i++) reply(server, other, 6, "沙发" + i);
        JsonObject v = new JsonObject();
        v.addProperty("id", 6);
        v.addProperty("vote", 1);
        server.call(server.login(3), "post.vote", v);

        ACMain main = openMsgbox("my_msg_count", "14"); // 10 new + 4 from the seed
        waitFor("msg.my.list", () -> {
            ListView l = (ListView) main.findViewById(R.id.my_msgbox_listview);
            return l != null && l.getAdapter() != null && l.getChildCount() > 1;
        });
        ListView list = (ListView) main.findViewById(R.id.my_msgbox_listview);
        assertEquals(11, list.getAdapter().getCount()); // page of 10 + footer
        // Newest first: the vote is row 0 and the ninth reply is row 1.
        assertEquals("张伟", text(list.getChildAt(0), R.id.reply_name));
        assertEquals("赞了你的帖子", text(list.getChildAt(0), R.id.reply_content));
        assertEquals("韩梅梅", text(list.getChildAt(1), R.id.reply_name));
        assertEquals("沙发9", text(list.getChildAt(1), R.id.reply_content));
        assertEquals("期末加油！", text(list.getChildAt(1), R.id.reply_origin_content));

        list.getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ACPostDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(6, detail.getIntExtra("post_id", 0));

        list.setSelection(11 - 3 - list.getChildCount()); // scrolled to 3 rows before the end: loads the next bat
        // The second page holds the remaining 4 of the 14 messages, so the count grows from 11 to
        // 15 (14 messages plus the footer).
        waitFor("next page", () -> list.getAdapter().getCount() == 15);
    }
}
