/*
 * Runs as a started Android service with two jobs, chosen by the flag extra: publishing a post or
 * feedback, optionally after uploading photos, and driving an APK download. Download commands
 * create one Downloader and one DownThread on first use, then start, pause, resume or stop it.
 * Downloader reports back through downListener, which updates the shared flag and progress and
 * broadcasts progress, success and failure intents. The static instance and its getters let other
 * code poll that state. A post ends with stopSelf once its upload fails or the server answers.
 */
package com.obnetia.xiaoquan.common.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.ACMain;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.util.EncryptUtil;
import com.obnetia.xiaoquan.common.util.FileUtil;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APK下载服务类，同时负责后台发帖
 * 
 */
public class DownloadService extends Service {
	/**
	 * Created once, with the url and filename of the first download command; later commands reuse
	 * it, so their url and filename only reach the fields below.
	 */
	Downloader downloader;
	DownThread mThread;
	String url;
	String filename;

	/**
	 * 下载的状态 下载flag 初始化状态 = 0 正在下载 = 1 暂停 = 2 结束 = 3
	 */
	final static int Flag_Init = 0;
	final static int Flag_Down = 1;
	final static int Flag_Pause = 2;
	final static int Flag_Done = 3;

	/* 下载文件的百分比 */
	private volatile int progress = 0;
	/* 下载状态 */
	private volatile int flag;
	/**
	 * Set in onCreate and not cleared in onDestroy; null until the service has been created.
	 */
	private static DownloadService instance;

	public int getProgress() {
		return progress;
	}

	public int getFlag() {
		return flag;
	}

	public static DownloadService getInstance() {
		return instance;
	}

	/*
	 * 通知下载进度的监听事件
	 */
	private DownloadListener downListener = new DownloadListener() {
		// One Intent is reused for every broadcast, so extras set earlier, such as progress or
		// file, remain on later broadcasts.
		Intent intent;
		// Total size from onStart, the divisor for percentages.
		int fileSize;
		{
			intent = new Intent();	
		}

		@Override
		public void onSuccess(File file) {
			GlobalApplication.getInstance().getSqliteHelper().setValue("update_download_path", file.getAbsolutePath());
			LogService.doClickLog(GlobalApplication.getInstance().getApplicationContext(), "app-ver-down-silent-ok");
			intent.setAction("my_download_success");
			intent.putExtra("progress", 100);
			// File is Serializable, so it travels as a serializable extra.
			intent.putExtra("file", file);
			sendBroadcast(intent);
		}

		@Override
		public void onStart(int fileByteSize) {
			fileSize = fileByteSize;
			// Marks the download as running so that onProgress starts reporting.
			flag = Flag_Down;
		}

		@Override
		public void onResume() {
			flag = Flag_Down;
		}

		@Override
		public void onProgress(int byteReceived) {
			// Updates are dropped unless the download is running, so calls while paused or after
			// completion broadcast nothing.
			if (flag == Flag_Down) {
				// Truncated percentage: 500,000 of 2,000,000 bytes gives 25, and 1,999,999 gives
				// 99, so 100 is reached only at the full size.
				progress = (int) (((float) byteReceived / fileSize) * 100);
				intent.setAction("my_download_progress");
				intent.putExtra("progress", progress);
				sendBroadcast(intent);
				Log.d("aaaaaaaaaa", "progress--------" + progress);
				if (progress == 100) {
					// Once done, later progress calls are ignored and startDownload will not
					// restart.
					flag = Flag_Done;
				}
			}
		}

		@Override
		public void onPause() {
			flag = Flag_Pause;
		}

		@Override
		public void onFail() {
			LogService.doClickLog(GlobalApplication.getInstance().getApplicationContext(), "app-ver-down-silent-fail");
			intent.setAction("my_download_fail");
			sendBroadcast(intent);
			// Back to the initial state so a later start command can begin again.
			flag = Flag_Init;
		}

		@Override
		public void onCancel() {
			progress = 0;
			// Resets both values, so getProgress reports 0 and a new start is allowed.
			flag = Flag_Init;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients use start intents and the static instance.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("jlf", "service.........onCreate");
		instance = this;
		flag = Flag_Init;
		super.onCreate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and intents without a flag extra do nothing.
		if (intent == null || intent.getStringExtra("flag") == null)
			return START_NOT_STICKY;
		String msg = intent.getExtras().getString("flag");
		// Any flag containing sendPost selects posting; every other flag is treated as a download
		// command.
		if(msg.contains("sendPost")) {
			ArrayList<String> photos = intent.getExtras().getStringArrayList("photos");
			String content = intent.getExtras().getString("content");
			boolean anonymous = intent.getExtras().getBoolean("anonymous");
			boolean isfeedback = intent.getExtras().getBoolean("isfeedback");
			doSendPost(photos, content, anonymous, isfeedback);
		}
		else {
			url = intent.getExtras().getString("url");
			filename = intent.getExtras().getString("filename");
			
			// Thread and downloader are created once and reused; startDownload replaces the thread
			// when it has finished.
			if(mThread == null) {
				mThread = new DownThread();
			}
			
			if(downloader == null) {
				downloader = new Downloader(this, url, filename);
			}
			
			// 设置下载监听
			downloader.setDownloadListener(downListener);
			
			// Flags other than start, pause, resume and stop only refresh the listener.
			if (msg.equals("start")) {
				startDownload();
			} else if (msg.equals("pause")) {
				downloader.pause();
			} else if (msg.equals("resume")) {
				downloader.resume();
			} else if (msg.equals("stop")) {
				downloader.cancel();
				// Cancels first, then stops the service; onDestroy then waits for the download
				// thread.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void doSendPost(ArrayList<String> photos, final String content, final boolean anonymous, final boolean isfeedback) {
		// A first entry of NA means there are no photos, so the post is sent with an empty image
		// list and no upload.
		if(photos.size() >= 1 && !"NA".equals(photos.get(0))) {
			new FileUtil().upload(this, photos, false, new FileUtil.UploadCallback() {
				@Override
				public void onLoaded(JSONArray imgUrls) {
					// The upload returned no image URLs: the user is told the post failed, and the
					// service stops without sending.
					if(imgUrls == null || imgUrls.length() == 0) {
						ToastMaker.showToast("您刚才发布的帖子发布失败,请麻烦再尝试一次哟~");
						stopSelf();
					}
					else {
						sendData(imgUrls, content, anonymous, isfeedback);
					}
				}
			});
		}
		else {
			sendData(new JSONArray(), content, anonymous, isfeedback);
		}
	}
	
	private void sendData(JSONArray imgUrls, String content, final boolean anonymous, final boolean isfeedback) {
		// 组装post参数
		JSONObject p = new JSONObject(); 
		try {
			p.put("content", content);
			p.put("images", imgUrls);
			p.put("anonymous", anonymous);
		} catch (JSONException e) {
			p = null;
		} 		
		// The same payload goes to feedback.create or post.create.
		JSONObject param = Utils.makeHttpParams(isfeedback ? "feedback.create" : "post.create", p);

		// The query string carries the current user's token and a signature computed from the
		// user's pkey and the full parameter JSON.
		GsonRequest request = RequestFactory.newInstance().createPost(this,
				Config.getHostAPI() + "?token=" + Utils.getCurrentUser(this).getToken() + "&sign=" + EncryptUtil.getSignStr(Utils.getCurrentUser(this).getPkey(), param.toString()),
				param, new TypeToken<JsonObject>() {
				}.getType(), new ApiCallback<JsonObject>() {
					@Override
					public void handleResult(JsonObject result, VolleyError error) {
						// Feedback success shows a thank-you toast, post success broadcasts
						// SEND_POST_COMPLETE, and any error shows its message.
						if(isfeedback && error == null) {
							ToastMaker.showToast("反馈意见提交成功,我们会认真查看的哟~");
						}
						else {
							if (error != null) {
								ToastMaker.showToast(error.getMessage());
							} 
							else {
								Intent intent = new Intent();
								intent.setAction(ACMain.SEND_POST_COMPLETE);
								sendBroadcast(intent);
							}
						}
						
						// Reached for every outcome, so the service ends once the request
						// completes.
						stopSelf();
					}
				});
		GlobalApplication.getInstance().addToRequestQueue(request);
	}

	private void startDownload() {
		// Starts only from the initial or paused state; while the download is running or done, a
		// start command is ignored.
		if (flag == Flag_Init || flag == Flag_Pause) {
			if(mThread != null) {
				// A Thread can be started only once, so a finished one is replaced before start.
				if(!mThread.isAlive()) {
					mThread = new DownThread();
				}
			}
			
			mThread.start();
		}
	}

	@Override
	public void onDestroy() {
		Log.e("jlf", "service...........onDestroy");

		try {
			// Reset before join, which then blocks until DownThread's run, and with it
			// downloader.start, returns.
			flag = Flag_Init;
			if(mThread != null) {
				mThread.join();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		mThread = null;

		super.onDestroy();
	}

	class DownThread extends Thread {

		@Override
		public void run() {
			// Initial or done becomes running; a paused state is kept until the listener's
			// onResume or onStart sets it.
			if (flag == Flag_Init || flag == Flag_Done) {
				flag = Flag_Down;
			}

			// downloader.start runs on this background thread rather than on the service's main
			// thread.
			downloader.start();
		}
	}
}
