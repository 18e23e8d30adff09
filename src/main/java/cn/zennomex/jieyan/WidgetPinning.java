/*
 * Runs a dialog that helps the user pin the home-screen widget: it shows a live preview, asks the
 * launcher to pin it through a Launcher, and falls back to manual steps when that is unsupported,
 * refused or fails. request() hands the launcher a PendingIntent aimed at WidgetPinResultReceiver
 * that carries a fresh random token. While the dialog is open, a preference listener posts
 * checkResult, which switches the dialog to its success state once the stored "completed" value
 * equals that token. show() must run before request, manual and checkResult because they use
 * dialog and message; close() tears down the dialog, queued posts and the listener.
 */
package cn.zennomex.jieyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

final class WidgetPinning {
    /**
     * Seam over the platform pin API: the one-argument constructor wires it to AppWidgetManager,
     * and the two-argument constructor accepts any other implementation.
     */
    interface Launcher {
        boolean supported();
        boolean request(PendingIntent success);
    }
    private final Activity activity; private final Launcher launcher; AlertDialog dialog; TextView message;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences result;
    /**
     * requested stops a second pin request within one showing; token stays null until request
     * runs, so checkResult ignores any completion recorded before then.
     */
    private boolean requested; private String token;
    /**
     * Posting to the main handler defers the check to the UI thread, and close can drop checks
     * that are still queued.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (pref,key) -> main.post(this::checkResult);
    WidgetPinning(Activity activity, Launcher launcher){this.activity=activity;this.launcher=launcher;result=WidgetPinResultReceiver.prefs(activity);}
    WidgetPinning(Activity activity){this(activity,new Launcher(){
     public boolean supported(){return AppWidgetManager.getInstance(activity).isRequestPinAppWidgetSupported();}
     public boolean request(PendingIntent success){
      // The launcher receives SmokingWidget.views as the preview of the widget being pinned.
      Bundle preview=new Bundle();preview.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,SmokingWidget.views(activity));
      return AppWidgetManager.getInstance(activity).requestPinAppWidget(new ComponentName(activity,SmokingWidget.class),preview,success);}
    });}

     private int dp(int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
     void show(){
        // Skips the call when the activity is going away or the dialog is already visible, so
        // repeated calls neither stack dialogs nor reset the token of a pending request.
        if(activity.isFinishing()||activity.isDestroyed()||dialog!=null&&dialog.isShowing())return;
        requested=false;token=null;
        boolean supported=false;
        // A supported() that throws is treated the same as unsupported.
        try{supported=launcher.supported();}catch(RuntimeException ignored){}
        LinearLayout body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(20),dp(8),dp(20),dp(8));
        View preview=activity.getLayoutInflater().inflate(R.layout.smoking_widget,body,false);
        ((TextView)preview.findViewById(R.id.widget_count)).setText(SmokingWidget.count(activity));
        preview.findViewById(R.id.widget_status).setVisibility(View.GONE);
        LinearLayout.LayoutParams previewLp=new LinearLayout.LayoutParams(dp(150),dp(180));previewLp.gravity=Gravity.CENTER_HORIZONTAL;body.addView(preview,previewLp);
        message=new TextView(activity);message.setTextSize(14);message.setTextColor(0xff344f42);message.setPadding(0,dp(16),0,0);message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);body.addView(message);
        Button help=new Button(activity);help.setText("关闭 App 后无法使用？");help.setOnClickListener(v->backgroundHelp());body.addView(help);
        ScrollView scroll=new ScrollView(activity);scroll.addView(body);
        // Buttons are created with null listeners and rebound after show(), because AlertDialog's
        // own click handling dismisses the dialog and the buttons only exist once it is shown.
        dialog=new AlertDialog.Builder(activity).setTitle("添加桌面小卡片 · 2×2").setView(scroll).setPositiveButton("请求添加",null).setNeutralButton("手动添加",null).setNegativeButton("关闭",null).create();
        // The listener is unregistered on any dismissal, including back or outside taps, so
        // completions are only watched while the dialog is up.
        dialog.setOnDismissListener(d->result.unregisterOnSharedPreferenceChangeListener(listener));
        result.registerOnSharedPreferenceChangeListener(listener);
        dialog.show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->request());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->manual("没有出现添加确认时，可以手动添加。"));
        if(supported)message.setText("点击「请求添加」，再在手机桌面的系统提示中确认。\n\n若没有出现确认窗口，请点「手动添加」。");
        else manual("当前手机桌面不支持应用内直接添加，请手动添加小卡片。");
    }
    private void request(){
        if(requested)return;
        // The token goes in both the data URI and an extra. The distinct data keeps each
        // PendingIntent under request code 41 separate from earlier ones. ONE_SHOT lets it fire
        // once, and IMMUTABLE stops the launcher from altering it.
        requested=true;token=UUID.randomUUID().toString();
        Intent back=new Intent(activity,WidgetPinResultReceiver.class).setAction(WidgetPinResultReceiver.PINNED).setData(Uri.parse("bayikou://widget-pin/"+token)).putExtra("token",token);
        PendingIntent success=PendingIntent.getBroadcast(activity,41,back,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
        try{
            // A false return and a RuntimeException both end in manual instructions; only an
            // accepted request disables the positive button.
            if(!launcher.request(success)){manual("手机桌面没有接受添加请求，请手动添加。");return;}
            message.setText("已向手机桌面发出请求，请在系统提示中确认。\n\n如果没有弹窗，或关闭了弹窗，请点「手动添加」。");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("请求已发出");dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        catch(RuntimeException unsupported){manual("未能打开手机桌面的添加窗口，请手动添加。");}
    }
    /**
     * Used for the unsupported case, a refused or failed request, and the neutral button; each
     * path replaces the message and turns the positive button into a home shortcut.
     */
    private void manual(String reason){message.setText(reason+"\n\n1. 返回手机桌面。\n2. 长按空白处，或双指捏合进入桌面编辑。\n3. 打开「小组件」或「插件」（名称以手机显示为准）。\n4. 找到「巴一根 · 今日已巴」，将 2×2 卡片添加到桌面。");
        homeButton();}
    private void homeButton(){dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("返回桌面");
        // The dialog is dismissed only if the home screen opened; otherwise a gesture hint is
        // appended and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));dialog.dismiss();}catch(RuntimeException unavailable){message.append("\n请使用手机的 Home 手势返回桌面。");}});}
    private void checkResult(){
        // Ignores posts that arrive after dismissal, before any request, or with a "completed"
        // value from another token.
        if(dialog==null||!dialog.isShowing()||token==null||!token.equals(result.getString("completed","")))return;
        message.setText("桌面已确认添加小卡片。返回桌面即可查看「今日已巴」和木鱼按钮。");homeButton();
        // The manual option is hidden once the launcher has confirmed the pin.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }
    /**
     * Opens this package's app-details settings, and shows a plain text hint instead if no
     * activity handles that intent.
     */
    private void backgroundHelp(){
        new AlertDialog.Builder(activity).setTitle("关闭 App 后使用小卡片")
            .setMessage("正常退出或划掉 App 后，小卡片可直接联网记录，无需保持主界面运行。\n\n如果清理后台后没有反应：\n1. 先打开 App 一次恢复组件。\n2. 在系统应用设置中，检查电池/耗电管理，允许后台活动；如有自启动选项，也请允许。具体名称以手机显示为准。\n3. 返回桌面再试一次。\n\n系统「强行停止」会限制组件；这种状态需要重新打开 App，应用无法自行解除。")
            .setPositiveButton("打开应用设置",(d,w)->{try{activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+activity.getPackageName())));}
                catch(RuntimeException missing){new AlertDialog.Builder(activity).setMessage("请进入手机设置 → 应用管理 → 巴一根，检查后台活动设置。").setPositiveButton("知道了",null).show();}})
            .setNegativeButton("知道了",null).show();
    }
     /**
      * The explicit unregister also covers a close() when no dialog was ever created; clearing the
      * handler drops checkResult posts still queued.
      */
     void close(){if(dialog!=null)dialog.dismiss();main.removeCallbacksAndMessages(null);result.unregisterOnSharedPreferenceChangeListener(listener);}
}
