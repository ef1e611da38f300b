/*
 * Tests the notices tab. Opening it fetches the notices and marks both read on the server. Rows
 * show a title, content and an unread dot. Tapping a notice clears its dot, lowers the local
 * unread count, and opens either a topic search or a web page, depending on the notice.
 */
package com.obnetia.xiaoquan.msgbox;

import static com.obnetia.xiaoquan.msgbox.FRMyMessageTest.openMsgbox;
import static com.obnetia.xiaoquan.msgbox.FRMyMessageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.ACWebview;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.util.db.SqliteHelper;
import com.obnetia.xiaoquan.module.inside.ACInsideForSearch;

import org.junit.Test;

public class FRSysMessageTest extends ServerTest {

    @Test
    public void noticesAreListedReadOnTheServerAndOpenTheirLinks() throws Exception {
        loginAs("13800000001");
        ACMain main = openMsgbox("sys_msg_count", "2");
        main.findViewById(R.id.msgbox_tab_sys).performClick();
        // Both read marks must reach the server; the list is read only after that.
        waitFor("msg.sys.news + msg.sys.read", () -> server.isNoticeRead(1, "n1") && server.isNoticeRead(1, "n2"));
        ListView list = (ListView) main.findViewById(R.id.sys_msgbox_listview);
        assertEquals(3, list.getAdapter().getCount()); // 2 notices + footer
        assertEquals("欢迎来到校圈", text(list.getChildAt(0), R.id.notice_title));
        assertEquals("参与 #开学# 话题，分享你的开学日常", text(list.getChildAt(1), R.id.notice_content));
        // Before it is tapped, row 1 still shows its unread dot.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.sys_msg_notice).getVisibility());

        SqliteHelper kv = GlobalApplication.getInstance().getSqliteHelper();
        list.getChildAt(1).performClick();
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(ACInsideForSearch.class.getName(), topic.getComponent().getClassName());
        assertEquals("开学", topic.getStringExtra("topic_name"));
        // The notice is kept locally as JSON under local_sys_msg_data; a fragment of its fields is
        // enough to find it.
        assertTrue(kv.getValue("local_sys_msg_data", "").contains("\"id\":\"n2\",\"title\":\"开学话题上线\""));
        assertEquals("2", kv.getValue("sys_msg_count", null)); // n1 still unread
        // Idle lets the list redraw, so the dot change shows on the row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.sys_msg_notice).getVisibility());

        list.getChildAt(0).performClick();
        assertEquals(ACWebview.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With both notices opened, the local unread count is 0.
        assertEquals("0", kv.getValue("sys_msg_count", null));
    }
}
