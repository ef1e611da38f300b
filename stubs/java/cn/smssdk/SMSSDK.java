// Stand-in for the Mob SMSSDK (not served by any registry): getVerificationCode asks the stub API server
// (method sms.send) for a code for the phone and reports the outcome to each registered handler.
package cn.smssdk;

import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.common.util.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getVerificationCode(final String country, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = RESULT_ERROR;
                Object data;
                try {
                    JSONObject p = new JSONObject();
                    p.put("country", country);
                    p.put("phone", phone);
                    HttpURLConnection con = (HttpURLConnection) new URL(Config.getHostAPI()).openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    OutputStream out = con.getOutputStream();
                    out.write(Utils.makeHttpParams("sms.send", p).toString().getBytes("UTF-8"));
                    out.close();
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0; ) {
                        buf.write(b, 0, n);
                    }
                    in.close();
                    JSONObject reply = new JSONObject(buf.toString("UTF-8"));
                    if (reply.getInt("code") == 200) {
                        result = RESULT_COMPLETE;
                        data = true;
                    } else {
                        data = new Throwable(new JSONObject().put("detail", reply.optString("error")).toString());
                    }
                } catch (Exception e) {
                    data = e;
                }
                for (EventHandler handler : handlers) {
                    handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
                }
            }
        }).start();
    }
}
