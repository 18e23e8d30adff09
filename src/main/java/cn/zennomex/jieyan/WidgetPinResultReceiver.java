/*
 * Records a completed widget pin: a broadcast with the pinned action and a UUID-shaped token
 * stores that token in private preferences, then re-renders the widget.
 */
package cn.zennomex.jieyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class WidgetPinResultReceiver extends BroadcastReceiver {
    static final String PINNED = "cn.zennomex.jieyan.WIDGET_PINNED";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widget-pin-result", Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        // Ignores other actions and any token that is not 36 characters of lowercase hex digits or
        // hyphens.
        if (!PINNED.equals(intent.getAction()) || token == null || !token.matches("[a-f0-9-]{36}")) return;
        prefs(context).edit().putString("completed", token).apply();
        SmokingWidget.render(context);
    }
}
