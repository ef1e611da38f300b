/*
 * Robolectric tests of ACNewPost, the compose screen, run end to end against the stub API server
 * held by ServerTest. A test picks or passes photos, types text and taps send. ACNewPost then
 * starts DownloadService with the work in its intent, and the test runs that service by hand and
 * checks what the server stored and which broadcast or toast appeared. jpeg writes real image
 * files, downloadServiceStart finds the service start, and send performs one compose, send and run
 * cycle. Tests that stop the server restart it on the same port, so the address the app already
 * holds still works.
 */
package com.obnetia.xiaoquan.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.ServerTest;
import com.obnetia.xiaoquan.common.download.DownloadService;
import com.obnetia.xiaoquan.module.post.ACNewPost;
import com.obnetia.xiaoquan.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

public class ACNewPostTest extends ServerTest {

    /** Writes a small real JPEG file. */
    public static String jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // A blank 64x48 RGB image; ACCustomGalleryTest relies on these sizes when it expects a
        // 48x48 crop.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    /** The DownloadService start among the services started so far (LogService starts are skipped), or null. */
    public static Intent downloadServiceStart() {
        // getNextStartedService removes each intent it returns, so starts skipped here are gone,
        // and a second call will not find the same DownloadService start again.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Assumes every started intent names its component; an implicit start would throw
            // here.
            if (i.getComponent().getClassName().equals(DownloadService.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void postWithTwoPickedPhotosReachesTheServerAndBroadcastsComplete() throws Exception {
        loginAs("13800000001");
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "pics");
        String[] picked = {jpeg(dir, "a.jpg"), jpeg(dir, "b.jpg")};
        ACNewPost ac = Robolectric.buildActivity(ACNewPost.class).setup().get();
        GridView grid = (GridView) ac.findViewById(R.id.gridview);
        // With no photos, cell 0 is the add cell, and clicking it starts the picker for a result.
        grid.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals("com.obnetia.xiaoquan.ACTION_MULTIPLE_PICK", pick.intent.getAction());
        // 9 is the cap with no photos picked; the nine-photo test below gets 1 with eight left, so
        // the cap is 9 minus the photos held.
        assertEquals(9, pick.intent.getIntExtra("max_photos", 0));
        // Delivers the picker's result as if ACCustomGallery had returned these two paths.
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", picked));

        String text = "周末去爬香山，风景很好";
        ((EditText) ac.findViewById(R.id.edit)).setText(text);
        // The send control is a container; the click goes to its inner R.id.btn view.
        ac.findViewById(R.id.btnSend).findViewById(R.id.btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
        assertTrue(ac.isFinishing());

        // The activity only hands the post to DownloadService through the start intent;
        // Robolectric records the start but does not run the service, so the test runs it.
        Intent service = downloadServiceStart();
        assertEquals("sendPost", service.getStringExtra("flag"));
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // The upload runs off the test thread, so the completion broadcast is polled for rather
        // than checked once.
        waitFor("SEND_POST_COMPLETE", () -> {
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if ("com.obnetia.xiaoquan.SEND_POST_COMPLETE".equals(i.getAction())) return true;
            }
            return false;
        });
        StubServer.Post post = server.posts().get(0);
        assertEquals(text, post.content);
        // Author 1 is the id the stub server gives the logged-in account.
        assertEquals(1, post.author);
        assertEquals(2, post.images.size());
    }

    /** Types text into a fresh ACNewPost started with these extras, sends, and runs the DownloadService it starts. */
    private ACNewPost send(Intent start, String text) {
        // The text must pass ACNewPost's checks, or no service starts and downloadServiceStart
        // gives null to buildService.
        ACNewPost ac = Robolectric.buildActivity(ACNewPost.class, start).setup().get();
        ((EditText) ac.findViewById(R.id.edit)).setText(text);
        ac.findViewById(R.id.btnSend).findViewById(R.id.btn).performClick();
        Robolectric.buildService(DownloadService.class, downloadServiceStart()).create().startCommand(0, 1);
        return ac;
    }

    @Test
    public void feedbackModeSendsFeedbackCreateAndNoResult() throws Exception {
        loginAs("13800000002");
        // The feedback extra makes the same screen send feedback.create instead of post.create.
        ACNewPost ac = send(new Intent().putExtra("feedback", true), "希望能加个夜间模式");
        waitFor("feedback.create", () -> server.feedbacks().size() == 1);
        assertEquals("希望能加个夜间模式", server.feedbacks().get(0).content);
        // In feedback mode no RESULT_OK is set, unlike a normal post.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ac).getResultCode());
        waitFor("toast", () -> "反馈意见提交成功,我们会认真查看的哟~".equals(ShadowToast.getTextOfLatestToast()));
        // Still 7 posts, the same count the cut-off test expects when nothing is sent, so the
        // feedback did not become a post.
        assertEquals(7, server.posts().size());

        // without the server the feedback is not said to be in
        int port = new URL(server.getBaseUrl()).getPort();
        server.stop();
        // Clears the earlier success toast, so the non-null wait below can only be met by a new
        // toast.
        ShadowToast.reset();
        send(new Intent().putExtra("feedback", true), "希望能加个夜间模式");
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        server = StubServer.start(port);
    }

    @Test
    public void aRestartWithNoIntentStartsNothing() {
        // A null intent with START_FLAG_RETRY is how the system restarts a killed service; it must
        // not start anything further.
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void uploadCutOffIsReportedAndThePostIsNotSentWithoutItsPhotos() throws Exception {
        loginAs("13800000001");
        String photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pics"), "a.jpg");
        int port = new URL(server.getBaseUrl()).getPort();
        server.stop();
        // The server is down, so the photo upload fails before any post can be created.
        send(new Intent().putExtra("photos", new String[]{photo}), "今天的晚霞特别好看");
        // Waits for the upload thread by name so the failure has happened before the server comes
        // back; if no such thread is running, nothing is joined.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Pusher.UploadThread")) t.join();
        }
        server = StubServer.start(port);
        // The new server starts with empty in-memory sessions, so the account logs in again.
        loginAs("13800000001");
        waitFor("failure toast", () -> "您刚才发布的帖子发布失败,请麻烦再尝试一次哟~".equals(ShadowToast.getTextOfLatestToast()));
        // The count is unchanged, so the post was not sent without its photo.
        assertEquals(7, server.posts().size());
    }

    @Test
    public void ninePhotosHideTheAddCellAndDeletingOneBringsItBackForOne() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "nine");
        String[] nine = new String[9];
        for (int i = 0; i < 9; i++) nine[i] = jpeg(dir, i + ".jpg");
        ACNewPost ac = Robolectric.buildActivity(ACNewPost.class, new Intent().putExtra("photos", nine)).setup().get();
        GridView grid = (GridView) ac.findViewById(R.id.gridview);
        assertEquals(9, grid.getCount());
        grid.getChildAt(0).findViewById(R.id.btnDel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still 9 cells after deleting one: the eight remaining photos plus the add cell, which
        // returns once there are fewer than nine.
        assertEquals(9, grid.getCount());
        // Position 8 is now the add cell; its click opens the picker with a cap of 9 minus 8,
        // which is 1.
        grid.getAdapter().getView(8, null, grid).performClick();
        assertEquals(1, shadowOf(ac).getNextStartedActivityForResult().intent.getIntExtra("max_photos", 0));
    }

    @Test
    public void sendRefusesNothingAndTooShortTextAndStartsNothing() throws Exception {
        loginAs("13800000001");
        ACNewPost ac = Robolectric.buildActivity(ACNewPost.class).setup().get();
        ac.findViewById(R.id.btnSend).findViewById(R.id.btn).performClick();
        // Neither text nor photos: refused.
        assertEquals("说点什么吧？照片来一张吧?", ShadowToast.getTextOfLatestToast());
        ((EditText) ac.findViewById(R.id.edit)).setText("你好ok");
        ac.findViewById(R.id.btnSend).findViewById(R.id.btn).performClick();
        assertEquals("一次至少输入5个字哦~", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts DownloadService or closes the screen.
        assertNull(downloadServiceStart());
        assertFalse(ac.isFinishing());
    }
}
