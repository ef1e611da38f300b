// Stand-in for the Getui push SDK (not served by any registry): the members the app calls, with a client id fixed per install.
// bindAlias keeps the application context and the alias; push, which the stub server calls in Getui's place, sends
// a payload for the bound alias to the app as Getui's SDK does: the broadcast that BRPush reads.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private String alias;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        getClientid(context);
    }

    public String getClientid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        String cid = sp.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("cid", cid).commit();
        }
        return cid;
    }

    public boolean bindAlias(Context context, String alias) {
        this.context = context.getApplicationContext();
        this.alias = alias;
        return true;
    }

    public void push(String alias, String payload) {
        if (context != null && alias.equals(this.alias)) {
            context.sendBroadcast(new Intent("com.igexin.sdk.action.xiaoquan").putExtra("action", 10001)
                    .putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
