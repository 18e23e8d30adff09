/*
 * Draws the widget from the "widget" SharedPreferences: the count, an optional status line, and
 * two buttons whose clicks come back to this receiver as ADD and REFRESH broadcasts. Those two
 * actions go to WidgetSync.request under goAsync, with the PendingResult's finish as the callback,
 * so the broadcast stays open until the sync ends. Every render also sets a one-shot alarm for the
 * next Shanghai midnight, and its MIDNIGHT broadcast renders again so that a count from an earlier
 * day drops to 0.
 */
package cn.zennomex.jieyan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The 2×2 home-screen widget. Its cache holds user, count, day, status, pending and pendingUser;
 * WidgetSync writes it and every render reads it.
 */
public class SmokingWidget extends AppWidgetProvider {
    static final String ADD = "cn.zennomex.jieyan.WIDGET_ADD";
    static final String REFRESH = "cn.zennomex.jieyan.WIDGET_REFRESH";
    static final String MIDNIGHT = "cn.zennomex.jieyan.WIDGET_MIDNIGHT";
    /**
     * Handler on the main looper; within this class only celebrate uses it, to schedule the end of
     * the +1 frame.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widget", Context.MODE_PRIVATE);
    }

    /** With no user, the count shows "—". A count stored for another Shanghai day shows 0. */
    static String count(Context context) {
        SharedPreferences data = prefs(context);
        return data.getString("user", "").isEmpty() ? "—" : String.valueOf(WidgetRules.visibleCount(
                data.getString("day", ""), data.getInt("count", 0), System.currentTimeMillis()));
    }

    static RemoteViews views(Context context) {
        String status = prefs(context).getString("status", "");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.smoking_widget);
        views.setTextViewText(R.id.widget_count, count(context));
        views.setTextViewText(R.id.widget_status, status);
        // An empty status is hidden, so it takes no space; SmokingWidgetTest expects GONE after a
        // successful record.
        views.setViewVisibility(R.id.widget_status, status.isEmpty() ? View.GONE : View.VISIBLE);
        views.setOnClickPendingIntent(R.id.widget_add, broadcast(context, ADD));
        views.setOnClickPendingIntent(R.id.widget_refresh, broadcast(context, REFRESH));
        return views;
    }

    private static PendingIntent broadcast(Context context, String action) {
        // Request code 0 is shared, but PendingIntent identity includes the action, so ADD,
        // REFRESH and MIDNIGHT stay separate PendingIntents, and FLAG_UPDATE_CURRENT reuses each
        // one across renders.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SmokingWidget.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void show(Context context, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The same views go to every placed instance of this provider; with none placed the id
        // array is empty and nothing is drawn.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, SmokingWidget.class)), views);
    }

    /** Renders every placed widget, and renders again at the next Shanghai midnight. */
    static void render(Context context) {
        show(context, views(context));
        // Because the MIDNIGHT PendingIntent is the same each time, this replaces the earlier
        // alarm instead of adding one. RTC does not wake a sleeping device, so the redraw can come
        // later than midnight.
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC,
                WidgetRules.nextMidnight(System.currentTimeMillis()), broadcast(context, MIDNIGHT));
    }

    /** Shows "+1" for a moment after a saved record, then the normal widget, then done. */
    static void celebrate(Context context, Runnable done) {
        RemoteViews frame = views(context);
        frame.setTextViewText(R.id.widget_count, "+1");
        show(context, frame);
        // After 900 ms render replaces the +1 frame with the real count and re-arms the midnight
        // alarm; done runs only after that.
        MAIN.postDelayed(() -> {
            render(context);
            done.run();
        }, 900);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        render(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ADD.equals(action) || REFRESH.equals(action)) {
            // goAsync keeps the broadcast alive after onReceive returns, so the finish reference
            // passed on must be called once the sync is over.
            PendingResult pending = goAsync();
            WidgetSync.request(context, ADD.equals(action), pending::finish);
        } else if (MIDNIGHT.equals(action)) {
            render(context);
        } else {
            // Other actions, including the system's APPWIDGET_UPDATE, go to AppWidgetProvider,
            // which dispatches that one to onUpdate.
            super.onReceive(context, intent);
        }
    }
}
