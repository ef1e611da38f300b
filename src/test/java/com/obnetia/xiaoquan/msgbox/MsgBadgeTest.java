/*
 * Tests the two badges of the message box. With only unread notices, the notice dot shows and the
 * my-messages badge is hidden. With more than 99 my-messages, the badge reads 99+ and the notice
 * dot is hidden.
 */
package com.obnetia.xiaoquan.msgbox;

import static com.obnetia.xiaoquan.msgbox.FRMyMessageTest.openMsgbox;
import static com.obnetia.xiaoquan.msgbox.FRMyMessageTest.reply;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;

import org.junit.Test;

public class MsgBadgeTest extends ServerTest {

    /**
     * The message box is the fragment in fragment_content after openMsgbox has tapped its tab.
     */
    static View msgbox(ACMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
    }

    @Test
    public void sysDotOnlyWithoutMyMessagesAndMyCountOver99Shows99Plus() throws Exception {
        loginAs("13800000004"); // no messages yet, 2 unread notices
        View box = msgbox(openMsgbox("sys_msg_count", "2"));
        assertEquals(View.GONE, box.findViewById(R.id.my_msg_notice).getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(R.id.sys_msg_notice).getVisibility());

        String other = server.login(2);
        // 100 replies make a count of 100, which the badge caps at 99+; with my-messages present,
        // the notice dot is hidden.
        for (int i = 0; i < 100; i++) reply(server, other, 5, "顶" + i);
        box = msgbox(openMsgbox("my_msg_count", "100"));
        TextView my = (TextView) box.findViewById(R.id.my_msg_notice);
        assertEquals(View.VISIBLE, my.getVisibility());
        assertEquals("99+", my.getText().toString());
        assertEquals(View.GONE, box.findViewById(R.id.sys_msg_notice).getVisibility());
    }
}
