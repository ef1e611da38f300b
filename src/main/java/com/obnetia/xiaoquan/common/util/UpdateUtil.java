/*
 * Asks the server whether a newer app version exists, logs each step of the update flow, and may
 * start a download through DownloadService or install a package already downloaded. checkUpdate
 * first runs checkSuccess, which compares the version recorded by an earlier download with the
 * running version and logs the outcome. It then posts an "app.ver" request whose response is
 * parsed into UpdateModel. The callback branches on whether an update is needed, whether it is
 * forced and whether the device is on WiFi. The keys update_ver and update_download_path in the
 * SQLite helper hold the state shared between these steps.
 */
package com.obnetia.xiaoquan.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.common.control.MyDialog;
import com.obnetia.xiaoquan.common.download.DownloadService;
import com.obnetia.xiaoquan.common.log.LogService;
import com.obnetia.xiaoquan.common.log.LogUrlFactory;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;

import org.json.JSONObject;

public class UpdateUtil {

	/**
	 * Response body of the "app.ver" call. need says whether an update exists. force selects
	 * dialogs whose callbacks all go on to install or download. ver is the value stored under
	 * update_ver and compared numerically in checkSuccess.
	 */
	public class UpdateModel {
		private boolean need;
		private boolean force;
		private String code;
		private String date;
		private String desc;
		private String url;
		private String ver;

		public String getVer() {
			return ver;
		}

		public void setVer(String ver) {
			this.ver = ver;
		}

		public void setNeed(boolean need) {
			this.need = need;
		}

		public void setForce(boolean force) {
			this.force = force;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public boolean getNeed() {
			return this.need;
		}

		public boolean getForce() {
			return this.force;
		}

		public String getCode() {
			return this.code;
		}

		public String getDate() {
			return this.date;
		}

		public String getDesc() {
			return this.desc;
		}

		public String getUrl() {
			return this.url;
		}
	}

	// 通过本地更新数据库检测当前apk是否是新安装的
	private static void checkSuccess(Context context) {
		// update_ver is written just before a download starts; while it is empty, nothing is
		// checked or logged.
		String ver = GlobalApplication.getInstance().getSqliteHelper().getValue("update_ver");
		if (!TextUtils.isEmpty(ver)) {
			String state = GlobalApplication.getInstance().getSqliteHelper().getValue("update_state");
			// Only a state containing "1" triggers the check. The state is then reset to "0", so
			// each result is logged once.
			if (!TextUtils.isEmpty(state) && state.contains("1")) {
				// ver must be a numeric string, or Integer.parseInt throws NumberFormatException.
				// For example, with ver "12" a running version code of 12 or more logs install-ok,
				// and 11 logs install-fail.
				if (Config.VERSION_CODE() >= Integer.parseInt(ver)) {
					LogUrlFactory f = new LogUrlFactory();
					f.build("e", "app-ver-install-ok");
					f.build("newver", ver);
					LogService.doLog(context, f.getUrl());
				} else {
					LogUrlFactory f = new LogUrlFactory();
					f.build("e", "app-ver-install-fail");
					f.build("newver", ver);
					LogService.doLog(context, f.getUrl());
				}
				GlobalApplication.getInstance().getSqliteHelper().setValue("update_state", "0");
			}
		}
	}

	/**
	 * 升级操作
	 * 
	 * @param isAuto
	 *            : 是否是自动检查
	 * 
	 */
	public static void checkUpdate(final Context context, final boolean isAuto) {
		// Runs before the network request, so the previous update's result is logged on every
		// check, even when the request then fails.
		checkSuccess(context);
		
		// Parameters come from Utils.makeHttpParams with the "app.ver" method and no extra
		// arguments; the TypeToken makes the response parse into UpdateModel.
		JSONObject param = Utils.makeHttpParams("app.ver", null);
		GsonRequest request = RequestFactory.newInstance().createPost(context, Config.getHostAPI(), param,
				new TypeToken<UpdateModel>() {
				}.getType(), new ApiCallback<UpdateModel>() {

					@Override
					public void handleResult(UpdateModel model, VolleyError error) {
						// Network and parse failures are dropped silently, with no message even
						// for a manual check.
						if (error != null) {
							return;
						}

						// The server's version is logged as app-ver-need before any dialog or
						// download.
						if (model.getNeed()) {

							LogUrlFactory f = new LogUrlFactory();
							f.build("e", "app-ver-need");
							f.build("newver", model.getVer());
							LogService.doLog(context, f.getUrl());

							// Dialog text built from date, code and desc; a missing field appears
							// as "null" through string concatenation.
							String desc = "发布日期: " + model.getDate() + "\n最新版本号: " + model.getCode() + "\n版本描述: "
									+ model.getDesc() + "\n";
							// Forced branch: the dialog has a single button, and both confirm and
							// cancel proceed to install or download.
							if (model.getForce()) {
								// On WiFi with nothing downloaded, the download starts at once
								// without a dialog; on other networks the user is asked first.
								if (Utils.getNetType(context, false) == ConnectivityManager.TYPE_WIFI) {
									final String updatePath = GlobalApplication.getInstance().getSqliteHelper()
											.getValue("update_download_path", "");
									// An empty update_download_path means no downloaded package is
									// recorded. update_ver is written before the download so that
									// checkSuccess can compare it on a later launch.
									if (TextUtils.isEmpty(updatePath)) {

										// 如果文件不存在，则下载，并更新数据库，检测成功与否
										GlobalApplication.getInstance().getSqliteHelper().setValue("update_ver",
												model.getVer());
										doUpdate(context, model.getUrl());
									} else {
										LogService.doClickLog(
												GlobalApplication.getInstance().getApplicationContext(),"app-ver-noticed");
										MyDialog.showAlertView(context, 0, "检查更新", desc,
												"好的", null, new MyDialog.OnAlertViewClickListener() {
													@Override
													public void confirm(int index, String result) {
														// In the forced WiFi case, confirm and cancel both
														// log the same "apply" event with down=1 and install
														// the stored file.
														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "1");
														LogService.doLog(context, f.getUrl());

														// 如果文件存在，则直接安装
														Utils.install(context, updatePath);
													}

													@Override
													public void cancel() {
														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "1");
														LogService.doLog(context, f.getUrl());

														// 如果文件存在，则直接安装
														Utils.install(context, updatePath);
													}
												});
									}
								} else {
									LogService.doClickLog(
											GlobalApplication.getInstance().getApplicationContext(),"app-ver-noticed");
									MyDialog.showAlertView(context, 0, "检查更新", desc, "好的", null,
											new MyDialog.OnAlertViewClickListener() {
												@Override
												public void confirm(int index, String result) {
													// The path is read when the button is tapped, not
													// when the dialog opened, so a download recorded in
													// between is installed instead of fetched again.
													String updatePath = GlobalApplication.getInstance()
															.getSqliteHelper().getValue("update_download_path", "");
													if (TextUtils.isEmpty(updatePath)) {
														ToastMaker.showToast(context, "已开始下载升级,下载完成后会自动提醒安装的哟~");

														// 如果文件不存在，则下载，并更新数据库，检测成功与否
														GlobalApplication.getInstance().getSqliteHelper()
																.setValue("update_ver", model.getVer());
														doUpdate(context, model.getUrl());

														// In the log, down=0 marks that a download was
														// started and down=1 that an existing file was
														// installed.
														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "0");
														LogService.doLog(context, f.getUrl());
													} else {
														// 如果文件存在，则直接安装
														Utils.install(context, updatePath);

														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "1");
														LogService.doLog(context, f.getUrl());
													}
												}

												@Override
												public void cancel() {
													String updatePath = GlobalApplication.getInstance()
															.getSqliteHelper().getValue("update_download_path", "");
													if (TextUtils.isEmpty(updatePath)) {
														ToastMaker.showToast(context, "已开始下载升级,下载完成后会自动提醒安装的哟~");

														// 如果文件不存在，则下载，并更新数据库，检测成功与否
														GlobalApplication.getInstance().getSqliteHelper()
																.setValue("update_ver", model.getVer());
														doUpdate(context, model.getUrl());
														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "0");
														LogService.doLog(context, f.getUrl());
													} else {
														// 如果文件存在，则直接安装
														Utils.install(context, updatePath);
														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "1");
														LogService.doLog(context, f.getUrl());
													}
												}
											});
								}
							} else {
								// Optional branch: the dialog gets a second button, and cancel
								// only logs app-ver-cancel without downloading or installing.
								if (Utils.getNetType(context, false) == ConnectivityManager.TYPE_WIFI) {
									final String updatePath = GlobalApplication.getInstance().getSqliteHelper()
											.getValue("update_download_path", "");
									if (TextUtils.isEmpty(updatePath)) {

										// 如果文件不存在，则下载，并更新数据库，检测成功与否
										GlobalApplication.getInstance().getSqliteHelper().setValue("update_ver",
												model.getVer());
										doUpdate(context, model.getUrl());
									} else {
										LogService.doClickLog(
												GlobalApplication.getInstance().getApplicationContext(),"app-ver-noticed");
										// The stored file is offered for install: confirm installs
										// it, and cancel only logs app-ver-cancel.
										MyDialog.showAlertView(context, 0, "检查更新", desc,
												"下次再说", new String[] { "好的" },
												new MyDialog.OnAlertViewClickListener() {
													@Override
													public void confirm(int index, String result) {
														// 如果文件存在，则直接安装
														Utils.install(context, updatePath);

														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "1");
														LogService.doLog(context, f.getUrl());
													}

													@Override
													public void cancel() {
														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-cancel");
														f.build("down", "1");
														LogService.doLog(context, f.getUrl());
													}
												});
									}
								} else {
									LogService.doClickLog(
											GlobalApplication.getInstance().getApplicationContext(),"app-ver-noticed");
									MyDialog.showAlertView(context, 0, "检查更新", desc, "下次再说",
											new String[] { "好的" }, new MyDialog.OnAlertViewClickListener() {

												@Override
												public void confirm(int index, String result) {
													String updatePath = GlobalApplication.getInstance()
															.getSqliteHelper().getValue("update_download_path", "");
													if (TextUtils.isEmpty(updatePath)) {
														ToastMaker.showToast(context, "已开始下载升级,下载完成后会自动提醒安装的哟~");

														// 如果文件不存在，则下载，并更新数据库，检测成功与否
														GlobalApplication.getInstance().getSqliteHelper()
																.setValue("update_ver", model.getVer());
														doUpdate(context, model.getUrl());

														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "0");
														LogService.doLog(context, f.getUrl());
													} else {
														
														LogUrlFactory f = new LogUrlFactory();
														f.build("e", "app-ver-apply");
														f.build("down", "1");
														LogService.doLog(context, f.getUrl());
														
														// 如果文件存在，则直接安装
														Utils.install(context, updatePath);
													}
												}

												@Override
												public void cancel() {
													// Off WiFi the cancel event is logged with down=0,
													// while the cancel on the WiFi stored-file dialog
													// logs down=1.
													LogUrlFactory f = new LogUrlFactory();
													f.build("e", "app-ver-cancel");
													f.build("down", "0");
													LogService.doLog(context, f.getUrl());
												}
											});
								}
							}
						} else {
							// Automatic checks stay silent when no update is needed; only a manual
							// check shows the up-to-date dialog.
							if (!isAuto) {
								MyDialog.showAlertView(context, 0, "检查更新", "当前已经是最新版本了哟~", "好的", null,
										new MyDialog.OnAlertViewClickListener() {
											@Override
											public void confirm(int index, String result) {
												if (result.equals("确认")) {

												}
											}

											@Override
											public void cancel() {

											}
										});
							}
						}
					}
				});
		// Nothing is sent until the request is queued; handleResult then runs asynchronously,
		// after checkUpdate has returned.
		GlobalApplication.getInstance().addToRequestQueue(request);
	}

	public static void doUpdate(Context context, String appUrl) {
		Intent it = new Intent(context, DownloadService.class);
		it.putExtra("flag", "start");
		it.putExtra("url", appUrl);
		// The file name is the last "/" segment, so "a/b/app.apk" gives "app.apk". split drops
		// trailing empty strings, so "a/b/" gives "b", and a null appUrl throws
		// NullPointerException.
		String[] app = appUrl.split("/");
		it.putExtra("filename", app[app.length - 1]);
		// The download itself runs in DownloadService, which receives the start flag, the url and
		// the file name as extras.
		context.startService(it);
	}

}
