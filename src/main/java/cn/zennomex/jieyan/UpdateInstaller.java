/*
 * Runs the in-app update: a check fetches update metadata on a worker thread, validates it and, if
 * it is newer, asks the user to confirm. Confirming downloads the package on the same single
 * worker, verifies its size and SHA-256, then opens the system installer. Worker code never
 * touches UI fields directly; results come back as main-thread posts that are dropped once dispose
 * has run. The State field gates re-entry, so while a run is active check and start show its
 * dialog instead of beginning another. The owning activity must call resume, pause and dispose
 * from its lifecycle so the installer is only launched while it is in the foreground.
 */
package cn.zennomex.jieyan;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateInstaller {
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs checks and downloads one after another, so a new job waits behind any
     * running one.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final MainActivity activity;
    AlertDialog dialog;
    TextView detail;
    TextView amount;
    ProgressBar bar;
    /**
     * Changed only on the main thread; worker lambdas update it through posted runnables.
     */
    State state = State.IDLE;
    JSONObject info;
    File file;
    /**
     * Together with total, this drives the percentage and the MB figures in refresh.
     */
    long received;
    long total;
    /**
     * Set when verification succeeds so resume can launch the installer if the activity was in the
     * background at that moment; install clears it.
     */
    boolean autoInstall;
    /**
     * True while the user has been sent to the unknown-sources settings screen, so resume rechecks
     * the permission on return.
     */
    boolean waitingPermission;
    boolean resumed;
    boolean disposed;
    String message = "";

    UpdateInstaller(MainActivity activity) {
        this.activity = activity;
    }

    void check(boolean manual) {
        if (disposed) return;
        // A download that is running, finished or failed is shown again instead of being replaced
        // by a new check.
        if (state == State.DOWNLOADING || state == State.VERIFYING || state == State.READY || state == State.FAILED) {
            show();
            return;
        }
        if (state == State.CHECKING) return;
        state = State.CHECKING;
        message = "正在检查更新…";
        show();
        worker.execute(() -> {
            try {
                JSONObject latest = UpdateApi.get("/api/app/update");
                validate(latest);
                main.post(() -> {
                    if (disposed) return;
                    state = State.IDLE;
                    // A reported versionCode not above this fixed value means there is no update,
                    // and only a manual check says so to the user.
                    if (latest.optInt("versionCode") <= 6) {
                        close();
                        if (manual) toast("当前已是最新版本");
                        return;
                    }
                    info = latest;
                    close();
                    confirm(latest);
                });
            } catch (Exception error) {
                // Goes through post rather than main.post, so nothing runs after dispose.
                post(() -> {
                    state = State.IDLE;
                    close();
                    if (manual) toast(error.getMessage() == null ? "检查更新失败，请稍后重试" : error.getMessage());
                });
            }
        });
    }

    /**
     * Rejects metadata with a different package name, a non-positive version, a blank name, a URL
     * that UpdateApi refuses, a size outside 1 byte to 100 MiB (104857600), a minSdk above the
     * device (27 when absent), or a sha256 that is not 64 hex digits.
     */
    private void validate(JSONObject payload) throws Exception {
        if (!"cn.zennomex.jieyan.test".equals(payload.optString("packageName")))
            throw new IOException("更新信息与巴一根不匹配");
        if (payload.optInt("versionCode") <= 0 || payload.optString("versionName").trim().isEmpty()
                || !UpdateApi.validDownload(payload.optString("downloadUrl"))
                || payload.optLong("size") <= 0 || payload.optLong("size") > 104857600L
                || payload.optInt("minSdk", 27) > Build.VERSION.SDK_INT
                || !payload.optString("sha256").matches("[A-Fa-f0-9]{64}"))
            throw new IOException("无效的版本信息");
    }

    private void confirm(JSONObject payload) {
        // The size is shown in MiB with one decimal, e.g. 15728640 bytes shows as 15.0 MB.
        new AlertDialog.Builder(activity)
                .setTitle("更新巴一根 · " + payload.optString("versionName"))
                .setMessage("当前版本 1.3.0-test\n安装包 " + String.format(Locale.CHINA, "%.1f MB",
                        payload.optLong("size") / 1048576.0) + "\n\n" + payload.optString("notes")
                        + "\n\n下载完成后进入系统安装确认，覆盖安装保留账号和记录。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载并安装", (ignored, value) -> start(payload))
                .show();
    }

    void start(JSONObject payload) {
        if (disposed) return;
        if (state == State.DOWNLOADING || state == State.VERIFYING) {
            show();
            return;
        }
        info = payload;
        state = State.DOWNLOADING;
        received = 0;
        // Starts from the advertised size so the bar has a denominator before the first progress
        // callback, which may replace it.
        total = payload.optLong("size");
        message = "正在连接下载服务器…";
        // getExternalFilesDir returns null when shared storage is unavailable; the worker then
        // fails with a storage message instead.
        File external = activity.getExternalFilesDir(null);
        file = external == null ? null : new File(new File(external, "updates"),
                "bayikou-" + payload.optInt("versionCode") + ".apk");
        show();
        // Captured as a local so the worker keeps this run's file even if a later start replaces
        // the field.
        File requested = file;
        worker.execute(() -> {
            try {
                if (requested == null) throw new IOException("存储空间暂不可用，请稍后重试");
                // Passes the advertised size and the 100 MiB cap; each progress callback hops to
                // the main thread and redraws the dialog.
                UpdateApi.download(payload.optString("downloadUrl"), requested, total, 104857600L,
                        (completed, expected) -> post(() -> {
                            received = completed;
                            total = expected;
                            message = completed == 0 ? "正在下载，请保持网络连接…" : "正在下载更新包…";
                            refresh();
                        }));
                post(() -> {
                    state = State.VERIFYING;
                    message = "下载完成，正在校验安装包…";
                    refresh();
                });
                // Both the exact byte length and a case-insensitive SHA-256 match are required
                // before the package counts as ready.
                if (requested.length() != payload.optLong("size")
                        || !payload.optString("sha256").equalsIgnoreCase(sha256(requested)))
                    throw new IOException("更新包校验失败，请重新下载");
                post(() -> {
                    state = State.READY;
                    message = "更新包已校验，准备打开系统安装确认";
                    autoInstall = true;
                    refresh();
                    // Launches at once only in the foreground with the dialog open; otherwise
                    // autoInstall lets resume do it.
                    if (resumed && dialog != null) install();
                });
            } catch (Exception error) {
                // A partial or mismatching file is removed so that it cannot be installed.
                if (requested != null) requested.delete();
                post(() -> {
                    state = State.FAILED;
                    message = error.getMessage() == null ? "下载失败，请重试" : error.getMessage();
                    refresh();
                });
            }
        });
    }

    private void show() {
        // No dialog is built for a disposed installer or for an activity that is finishing or
        // destroyed.
        if (disposed || activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog != null && dialog.isShowing()) {
            refresh();
            return;
        }
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(24), dp(18), dp(24), dp(8));
        detail = text();
        view.addView(detail);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setTag("progress");
        view.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
        amount = text();
        amount.setTag("amount");
        view.addView(amount);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("检查巴一根更新")
                .setView(view)
                .setNegativeButton("后台下载", null)
                .setPositiveButton("安装更新", null)
                .create();
        // Clearing the view references makes refresh a no-op until show builds a new dialog.
        dialog.setOnDismissListener(ignored -> {
            dialog = null;
            detail = null;
            amount = null;
            bar = null;
        });
        dialog.show();
        // Set after show because getButton returns null before the dialog is shown, and a listener
        // set here keeps the dialog open on click, unlike one passed to the builder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (state == State.FAILED) start(info);
            else if (state == State.READY) install();
        });
        refresh();
    }

    private TextView text() {
        TextView text = new TextView(activity);
        text.setTextSize(14);
        text.setTextColor(0xFF243B32);
        text.setPadding(0, dp(6), 0, dp(10));
        return text;
    }

    private void refresh() {
        if (dialog == null || !dialog.isShowing() || detail == null || amount == null || bar == null) return;
        detail.setText(message);
        // e.g. 5242880 of 20971520 bytes gives 25; the result is capped at 100 if received exceeds
        // total, and is 0 while total is unknown.
        int percent = total > 0 ? (int) Math.min(100, received * 100 / total) : 0;
        // Checking and verifying have no byte counts, so the bar animates instead.
        bar.setIndeterminate(state == State.CHECKING || state == State.VERIFYING);
        bar.setProgress(percent);
        amount.setText(String.format(Locale.CHINA, "%d%% · %.2f / %.2f MB",
                percent, received / 1048576.0, total / 1048576.0));
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setVisibility(state == State.FAILED || state == State.READY ? View.VISIBLE : View.GONE);
        positive.setText(state == State.FAILED ? "重新下载" : "安装更新");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(
                state == State.DOWNLOADING || state == State.VERIFYING ? "后台下载" : "关闭");
    }

    private void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void install() {
        // Installs only in the foreground, in READY, with the verified file still present.
        if (disposed || !resumed || state != State.READY || file == null || !file.isFile()) return;
        autoInstall = false;
        try {
            // Without the user's per-app permission to install packages, the user is sent to its
            // settings page and resume carries on from there.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                waitingPermission = true;
                message = "请允许巴一根安装应用，返回后继续";
                refresh();
                toast(message);
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            waitingPermission = false;
            // The file is shared through a FileProvider content URI, and the read grant lets the
            // installer open it.
            Uri uri = FileProvider.getUriForFile(activity, "cn.zennomex.jieyan.test.files", file);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            message = "无法打开安装程序，请点击“安装更新”重试";
            refresh();
        }
    }

    private void toast(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static String sha256(File target) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(target))) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder();
        // For a Byte, %02x formats a negative value as its unsigned form, so -1 becomes ff and
        // each byte gives exactly two lowercase digits.
        for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item));
        return value.toString();
    }

    void post(Runnable action) {
        main.post(() -> {
            if (!disposed) action.run();
        });
    }

    void resume() {
        resumed = true;
        // Returning from settings retries the install only if the permission was granted;
        // otherwise the user is told to tap install again.
        if (waitingPermission) {
            waitingPermission = false;
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                message = "尚未允许安装，请点击安装更新重试";
                refresh();
                return;
            }
        } else if (!autoInstall || dialog == null) {
            return;
        }
        install();
    }

    void pause() {
        resumed = false;
    }

    /**
     * Stops the worker, drops queued main-thread posts and closes the dialog; the disposed flag
     * also blocks any post that is already running.
     */
    void dispose() {
        disposed = true;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
    }

    enum State { IDLE, CHECKING, DOWNLOADING, VERIFYING, READY, FAILED }
}
