/*
 * Tests for the post detail screen against the stub server. open builds it for one post id and
 * waits for the header row's author name. The tests then vote, reply, delete and page through
 * comments, and check both the screen and the server's stored state. The first test also checks
 * the five extras the detail returns on back, which the feed tests feed in by hand.
 */
package com.obnetia.xiaoquan.feed;

import static com.obnetia.xiaoquan.feed.InsideForSearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.module.detail.PostDetailModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@Config(qualifiers = "w360dp-h2000dp")
public class PostDetailTest extends ServerTest {

    /**
     * Waits until row 0 exists and its user_name is non-empty, which shows the detail answer has
     * been applied.
     */
    static ACPostDetail open(int post) throws Exception {
        ACPostDetail ac = Robolectric.buildActivity(ACPostDetail.class, new Intent().putExtra("post_id", post)).setup().get();
        ListView list = (ListView) ac.findViewById(R.id.post_detail_listview);
        waitFor("post.detail", () -> list.getChildCount() > 0 && !text(list.getChildAt(0), R.id.user_name).isEmpty());
        return ac;
    }

    @Test
    public void showsThePostAndItsCommentsStoresAVoteAndAReplyAndReturnsTheFiveExtras() throws Exception {
        loginAs("13800000004");
        ACPostDetail ac = open(1);
        ListView list = (ListView) ac.findViewById(R.id.post_detail_listview);
        assertEquals("李雷", text(list.getChildAt(0), R.id.user_name));
        assertEquals("未名湖的冬天 #开学#", text(list.getChildAt(0), R.id.content));
        // Post 1 starts with 2 comments. The second comment is shown as a reply to the first.
        assertEquals("2", text(list.getChildAt(0), R.id.comment_num));
        assertEquals("韩梅梅", text(list.getChildAt(1), R.id.post_name));
        assertEquals("好美！", text(list.getChildAt(1), R.id.content));
        assertEquals("回复 韩梅梅：谢谢~", text(list.getChildAt(2), R.id.content));

        list.getChildAt(0).findViewById(R.id.voteup_parent).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s of looper time, the server must hold user 4's vote on post 1, and the header
        // count reads 3.
        waitFor("post.vote", () -> server.post(1).votes.contains(4));
        assertEquals("3", text(list.getChildAt(0), R.id.voteup_num));

        EditText reply = (EditText) ac.findViewById(R.id.reply_edit_text);
        // Text of only spaces is rejected with the empty-reply toast, and nothing is sent.
        reply.setText("  ");
        ac.findViewById(R.id.reply_btn).performClick();
        assertEquals(ac.getString(R.string.post_reply_null_error), ShadowToast.getTextOfLatestToast());
        // Tapping a comment turns the hint into a reply to its author. The next send is stored as
        // a reply to that comment.
        list.getChildAt(1).performClick(); // 韩梅梅's comment
        assertEquals("回复 韩梅梅", reply.getHint().toString());
        reply.setText("真好看");
        ac.findViewById(R.id.reply_btn).performClick();
        // Header plus three comments. The new comment is the third on the server, by user 4 with
        // reply 2, and the hint returns to the default.
        waitFor("post.reply", () -> list.getAdapter().getCount() == 4);
        assertEquals(4, server.comments(1).get(2).author);
        assertEquals(2, server.comments(1).get(2).reply);
        assertEquals("真好看", server.comments(1).get(2).content);
        assertEquals("回复 韩梅梅：真好看", text(list.getChildAt(3), R.id.content));
        assertEquals(ac.getString(R.string.post_reply_hint), reply.getHint().toString());
        // The message list of the replied-to user, user 2, must include the new reply's text.
        JsonObject messages = server.call(server.login(2), "msg.my.list", null).getAsJsonObject("data");
        assertTrue(messages.toString().contains("真好看"));
        assertEquals("3", text(list.getChildAt(0), R.id.comment_num));

        ac.findViewById(R.id.back).performClick();
        // Back returns RESULT_OK with the post id, not deleted, the vote count 3, the comment
        // count 3 and the user's own vote.
        assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
        Intent result = shadowOf(ac).getResultIntent();
        assertEquals(1, result.getIntExtra("id", 0));
        assertFalse(result.getBooleanExtra("delete_state", true));
        assertEquals(3, result.getIntExtra("voteup_num", 0));
        assertEquals(3, result.getIntExtra("comment_num", 0));
        assertTrue(result.getBooleanExtra("my_vote", false));
    }

    @Test
    public void theAuthorDeletesThePost() throws Exception {
        loginAs("13800000001");
        // Post 6 belongs to user 1, so its more dialog offers deletion.
        ACPostDetail ac = open(6);
        ((ListView) ac.findViewById(R.id.post_detail_listview)).getChildAt(0).findViewById(R.id.more).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 删除
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("post.delete", ac::isFinishing);
        assertNull(server.post(6));
        assertTrue(shadowOf(ac).getResultIntent().getBooleanExtra("delete_state", false));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aLongThreadLoadsItsNextCommentsAtTheEnd() throws Exception {
        String other = server.login(2);
        // User 2 replies 11 times to post 6, one more than a page holds.
        for (int i = 1; i <= 11; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", 6);
            p.addProperty("content", "沙发" + i);
            server.call(other, "post.reply", p);
        }
        ListView list = (ListView) open(6).findViewById(R.id.post_detail_listview);
        assertEquals(11, list.getAdapter().getCount()); // header + a page of 10
        // Selecting the last loaded row reaches the end. That must fetch the rest, so the adapter
        // goes from 11 to 12 items and item 11 is the 11th reply.
        list.setSelection(10);
        waitFor("the next comments", () -> list.getAdapter().getCount() == 12);
        assertEquals("沙发11", ((PostDetailModel.CommentListEntity) list.getAdapter().getItem(11)).getContent());
    }
}
