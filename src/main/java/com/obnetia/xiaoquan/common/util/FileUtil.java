/*
 * Groups static file helpers (charset repair of names, asset and log reading, size formatting,
 * extension and deletion) with an instance-based image upload path. An upload starts in upload,
 * which builds a Handler on the caller's thread and then either posts an offline message at once
 * or runs uploadFile on a worker thread. uploadFile prepares each image through dealAnUplodImage,
 * which may call compressImage, and PUTs the bytes one file at a time. The worker hands the
 * collected ids back through the shared uploadHandler field, which is cleared after the message is
 * sent.
 */
package com.obnetia.xiaoquan.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;
import com.obnetia.xiaoquan.common.util.image.ImageTool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {

	private static final String TAG = Class.class.getSimpleName();
	/**
	 * Created anew by each upload call and read by that call's worker thread; set to null once a
	 * result has been posted.
	 */
	private Handler uploadHandler;

	/**
	 * Checks whether the ISO-8859-1 bytes of the string form valid UTF-8.
	 * Returns true if the bytes cannot be obtained.
	 */
	private static boolean isValidUtf8Wrapper(String str) {
		boolean re = true;
		byte[] b;
		try {
			b = str.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			return re;
		}
		// Passing the byte length as maxCount lets the check cover every character, since a
		// character spans at least one byte.
		return isValidUtf8(b, b.length);
	}

	/**
	 * Checks up to maxCount characters of the bytes for valid UTF-8 sequences.
	 */
	private static boolean isValidUtf8(byte[] b, int maxCount) {
		int len = b.length;
		int i = 0;
		int next;
		// charCount counts characters, not bytes; i jumps to next, which the inner loop moves past
		// the continuation bytes.
		for (int charCount = 0; i < len && charCount < maxCount; charCount++, i = next) {
			next = i + 1;
			byte lead = b[i];
			// Bytes are signed, so any value below 0 is 0x80 or above; ASCII bytes just advance by
			// one.
			if (lead < 0) {
				// a multi-byte sequence must start with 0xC0..0xFD
				if (lead < -64 || lead > -3) {
					return false;
				}
				int trailing;
				// The lead byte sets how many continuation bytes follow: for example 0xE4 is -28,
				// which passes the -32 test and needs 2.
				if (lead >= -4) {
					trailing = 5;
				} else if (lead >= -8) {
					trailing = 4;
				} else if (lead >= -16) {
					trailing = 3;
				} else if (lead >= -32) {
					trailing = 2;
				} else {
					trailing = 1;
				}
				// A sequence cut off by the end of the array counts as invalid.
				if (next + trailing > len) {
					return false;
				}
				for (int j = 0; j < trailing; j++, next++) {
					// continuation bytes must be 0x80..0xBF
					if (b[next] >= -64) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Treats each char of name as one ISO-8859-1 byte; if those bytes are not valid UTF-8 the name
	 * is rebuilt by decoding them as GBK, otherwise it is returned unchanged. A null name becomes
	 * a fixed placeholder label, and an encoding failure leaves the name as it was.
	 */
	public static String tryDecordNameBase2Charset(String name) {
		if (name == null) {
			name = "unknown file";
		} else {
			boolean isUTF8 = isValidUtf8Wrapper(name);
			try {
				byte[] b = name.getBytes("iso-8859-1");
				if (!isUTF8)
					name = new String(b, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return name;
	}

	/**
	 * Joins every line of the asset with no separators between them, since readLine drops line
	 * endings. Any failure is printed and the text read so far is returned, which is empty when
	 * the asset cannot be opened.
	 */
	public static String getFromAssets(Context context, String fileName) {
		String Result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null)
				Result += line;
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result;
	}

	/**
	 * True only when the cache folder exists as a directory and Name is a regular file directly
	 * inside it; a SecurityException is logged and yields false.
	 */
	public static boolean checkImageExist(final String Name) {
		String folder = BitmapCache.CacheFolder + File.separator;
		boolean flag = false;
		try {
			File fs = new File(folder);
			if (fs.exists() && fs.isDirectory()) {
				fs = new File(folder + Name);
				if (fs.exists() && fs.isFile())
					flag = true;
			}
		} catch (SecurityException se) {
			LogUtil.e(FileUtil.TAG, se.toString());
		}
		return flag;
	}
	
	public static String getFileContent(Context context, File fileInfo, boolean subFlag) {
		BufferedReader br = null;
		FileReader fr = null;
		StringBuffer buf = new StringBuffer();
		String str = null;
		int allline = getFileColumnCount(context, fileInfo);
		int currentLine = 0;
		try {
			fr = new FileReader(fileInfo);
			br = new BufferedReader(fr);
			for (str = br.readLine(); str != null; str = br.readLine()) {
				currentLine++;
				if (subFlag) {
					if (currentLine >= allline / 2)
						if (currentLine != allline)
							buf.append(str + "<br>");
				} else {
					buf.append(str + "<br>");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LogUtil.v(TAG, "上传日志的内容:" + buf.toString());
		return buf.toString();
	}

	/**
	 * Counts lines by a full read; returns 0 when the file is missing or unreadable, and the count
	 * so far if reading fails midway.
	 */
	private static int getFileColumnCount(Context context, File fileInfo) {
		
		BufferedReader br = null;
		FileReader fr = null;
		String str = null;
		int allline = 0;
		try {
			fr = new FileReader(fileInfo);
			br = new BufferedReader(fr);
			for (str = br.readLine(); str != null; str = br.readLine())
				allline++;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return allline;
	}
	
	/**
	 * Picks the largest unit the size reaches and formats it with two decimals: 1536 gives 1.50K,
	 * 1048576 gives 1.00M. Negative sizes fall into the bytes branch.
	 */
	public static String formatFileSize(long currentSize) {
		String finalSize;
		DecimalFormat df = new DecimalFormat("0.00");
		if (currentSize < 1024)
			finalSize = df.format((double) currentSize) + "B";
		else if (currentSize < 1048576)
			finalSize = df.format(currentSize / 1024.0) + "K";
		else if (currentSize < 1073741824)
			finalSize = df.format(currentSize / 1024.0 / 1024.0) + "M";
		else
			finalSize = df.format(currentSize / 1024.0 / 1024.0 / 1024.0) + "G";
		return finalSize;
	}
	
	/**
	 * srcs must have at least one entry, since its first path is logged before anything else. The
	 * Handler is built here, so it is bound to the calling thread's Looper and the callback runs
	 * on that thread.
	 */
	public void upload(final Context context, final ArrayList<String> srcs, final boolean isHead, final UploadCallback callback) {
		boolean isNetConnected = Utils.isNetworkAvailable(context);
		LogUtil.i(TAG, "upload:"+srcs.get(0));
		uploadHandler = new Handler() {
			public void handleMessage(Message msg) {
				int flag = msg.what;
				switch (flag) {
				case 0:
					try {
						// The offline branch posts a String, not a JSONArray, so in that case the
						// callback gets an empty array.
						JSONArray imgUrls = msg.obj instanceof JSONArray ? (JSONArray)msg.obj : new JSONArray();
						if(callback != null)
							callback.onLoaded(imgUrls);
					} catch (Exception e) {
						LogUtil.e(TAG, e.toString());
					}
					break;
				default:
					break;
				}
			}
		};
		
		// When offline no thread starts; the message carries a JSON text built with the no-network
		// string resource.
		if (!isNetConnected) {
			Message message = uploadHandler.obtainMessage(0,
					"{\"c\":1,\"d\":\"Http.post:"
							+ context.getString(R.string.http_error_nonetwork)
							+ "\"}");
			uploadHandler.sendMessage(message);
			uploadHandler = null;
		} else {
			new Thread("Pusher.UploadThread") {
				@Override
				public void run() {
					JSONArray imgUrls;
					// A failure anywhere in the batch, including a connect timeout, turns into an
					// empty result.
					try {
						imgUrls = uploadFile(srcs, isHead);
					} catch (ConnectTimeoutException e) {
						imgUrls = new JSONArray();
					} catch (Exception e) {
						imgUrls = new JSONArray();
						e.printStackTrace();
					}
					// The null check keeps the thread from posting after the field has been
					// cleared.
					if (uploadHandler != null) {
						Message message = uploadHandler.obtainMessage(0, imgUrls);
						uploadHandler.sendMessage(message);
						uploadHandler = null;
					}
				}
			}.start();
		}
	}

	/**
	 * Uploads each path as its own HTTP PUT with the current user's token in the query, and
	 * collects the data.id string from each JSON reply. A failure for one file (non-200 status, IO
	 * or JSON error) is printed and that file is skipped, so the result can be shorter than the
	 * input and holds ids in the order of the files that succeeded.
	 */
	private JSONArray uploadFile(ArrayList<String> uploadFiles, boolean isHead) throws IOException {
		JSONArray imgUrls = new JSONArray();
		HttpURLConnection httpcon;
		for(int i=0;i<uploadFiles.size();i++){
			try {
			    // open connection
				httpcon = (HttpURLConnection) ((new URL(Config.getHost()+"api/upload/?token="+Utils.getCurrentUser().getToken())).openConnection());
			    httpcon.setDoOutput(true);
			    httpcon.setRequestProperty("Content-Type", "image/jpeg");
			    httpcon.setRequestMethod("PUT");
			    byte[] content = dealAnUplodImage(uploadFiles.get(i), isHead);
			    // Empty paths or failed crops give null content, and that file is skipped.
			    if (content == null) continue;
			    // set length
			    httpcon.setRequestProperty("Content-Length", String.valueOf(content.length));
			    // upload
			    httpcon.connect();
			    OutputStream os = httpcon.getOutputStream();
			    os.write(content);
			    os.close();
			    // A status other than 200 throws here and is caught below, so only this file is
			    // lost.
			    int status = httpcon.getResponseCode();
			    if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Post failed with error code " + status);
                }
			    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
		        String inputLine;
		        StringBuilder sb = new StringBuilder(); 
		        while((inputLine = br.readLine()) != null) {
		            sb.append(inputLine + "\n");
		        }
		      
		        br.close();
		        // An empty reply body adds nothing for this file.
		        if(sb.length() > 0) {
		        	JSONObject json = new JSONObject(sb.toString());
			        imgUrls.put(json.optJSONObject("data").optString("id"));
		        }
			} catch (IOException e) {
			    e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return imgUrls;
    }
	
	/**
	 * Loads the image, crops it to a square for avatars, scales it down to the
	 * screen width, shrinks files over 3MB and returns the JPEG bytes.
	 * @param uploadFile
	 * @return
	 * @throws IOException
	 */
	private byte[] dealAnUplodImage(String uploadFile, boolean isHead) throws IOException{
		byte[] content = null;
		if(!TextUtils.isEmpty(uploadFile)) {
			File file = new File(uploadFile);
			Bitmap bitmap = ImageTool.decodeFile(file);
			if(isHead) {
				if (bitmap.getWidth() != bitmap.getHeight()) {
					bitmap = ImageTool.ImageCrop(bitmap);
					if(bitmap == null) return content;
				}
			}
			
			// Scales to the screen width keeping the aspect ratio with integer math: a 2000x1500
			// image on a 1080 screen becomes 1080x810.
			if(bitmap.getWidth() > Config.SCREEN_WIDTH()) {
				bitmap = ImageTool.ImageScale(bitmap, Config.SCREEN_WIDTH(), Config.SCREEN_WIDTH() * bitmap.getHeight() / bitmap.getWidth());
			}

			Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
			if(getExt(uploadFile).equals("jpg") || getExt(uploadFile).equals("jpeg"))
				outputFormat = Bitmap.CompressFormat.JPEG;
			else if(getExt(uploadFile).equals("png"))
				outputFormat = Bitmap.CompressFormat.PNG;

			// The size test uses the source file on disk in whole kilobytes, so only files over
			// 3MB go through compressImage.
			if(file.length() / 1024 > 3*1024)
				bitmap = compressImage(outputFormat, bitmap);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// outputFormat only steers compressImage; the bytes returned here are JPEG at quality
			// 81, and the bitmap is recycled right after encoding.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 81, baos);
			content = baos.toByteArray();
			if(!bitmap.isRecycled())
				bitmap.recycle();
		}
		return content;
	}
	
	/**
	 * Builds a temp path named by the MD5 of the source path plus its extension, so the same
	 * source always maps to the same name.
	 */
	private String makeCopyFileName(String uploadFile) {
		return Config.BASE_FOLDER_SDCARD_H()+"temp_tmp/"+Utils.getMd5(uploadFile)+"."+getExt(uploadFile);
	}
	
	/**
	 * Deletes only an existing file; any exception is printed and swallowed.
	 */
	public static void delFile(String fileName) {
		try {
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the lowercased text after the last dot: "a/b.JPG" gives "jpg". With no dot
	 * lastIndexOf is -1, so the whole string is lowercased; null or empty input comes back
	 * unchanged.
	 */
	public static String getExt(String file) {
		if (!TextUtils.isEmpty(file))
			file = file.substring(file.lastIndexOf(".") + 1, file.length()).toLowerCase();
		return file;
	}
	
	/**
	 * Lowers the quality until the encoded image is at most 3MB.
	 * @param format
	 * @param bitmap
	 * @return
	 * @throws IOException
	 */
	private Bitmap compressImage(Bitmap.CompressFormat format, Bitmap bitmap) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(format, 100, baos);
		int options = 95;
		// re-encode with 5 less quality each round while over 3MB
		while (baos.toByteArray().length / 1024 > 3*1024 && options >= 0) {
			baos.reset();
			bitmap.compress(format, options, baos);
			options -= 5;
		}
		baos.close();
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
		// The smaller encoding is decoded back into a new Bitmap, which the caller encodes again.
		return BitmapFactory.decodeStream(inputStream, null, null);
	}
	
	/**
	 * onLoaded receives the uploaded image ids, or an empty array on failure, on the thread that
	 * called upload.
	 */
	public interface UploadCallback {
		public abstract void onLoaded(JSONArray imgUrls);
	}
}
