/*
 * Makes blocking HTTP GETs to WidgetSync.origin(). get reads a whole reply as a JSON object, and
 * download streams a file to disk while reporting progress. Both go through open, which refuses
 * redirects and any status outside 2xx, so every failure reaches the caller as an IOException
 * whose message is the text shown to the user.
 */
package cn.zennomex.jieyan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The updater's calls to the same web service as WidgetSync, on the worker thread. */
final class UpdateApi {
    interface Progress { void update(long completed, long expected); }

    private UpdateApi() {}

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx fails the status check below instead of leading off
        // the origin.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(10000);
        con.setReadTimeout(15000);
        // getResponseCode sends the request, so connection failures and timeouts throw IOException
        // from here.
        int status = con.getResponseCode();
        if (status < 200 || status >= 300) {
            con.disconnect();
            throw new IOException("更新服务暂不可用（HTTP " + status + "），请稍后重试");
        }
        return con;
    }

    static JSONObject get(String path) throws IOException {
        HttpURLConnection con = open(WidgetSync.origin() + path);
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
            // The body is decoded as UTF-8. A body that is not a JSON object becomes the
            // IOException below.
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException invalid) {
            throw new IOException("更新信息无法读取，请稍后重试");
        } finally {
            con.disconnect();
        }
    }

    /** Only a download from the app's own web service is accepted. */
    static boolean validDownload(String url) {
        return url.startsWith(WidgetSync.origin() + "/");
    }

    static void download(String url, File target, long expected, long limit, Progress progress) throws IOException {
        File folder = target.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法保存更新包");
        HttpURLConnection con = open(url);
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            // A missing or zero Content-Length falls back to the caller's expected size. That
            // total only feeds progress; limit alone stops the download.
            long total = con.getContentLengthLong() > 0 ? con.getContentLengthLong() : expected;
            long completed = 0;
            progress.update(0, total);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancelling means interrupting the worker thread. The check runs between reads,
                // so a blocked read lasts until data arrives or the 15-second read timeout.
                if (Thread.currentThread().isInterrupted()) throw new IOException("下载已取消");
                completed += read;
                // The limit is checked before writing, so no more than limit bytes reach the file.
                // For example, with a limit of 1000 and two reads of 600, the first 600 bytes are
                // written and the second read throws.
                if (completed > limit) throw new IOException("更新包过大，已停止下载");
                out.write(buffer, 0, read);
                progress.update(completed, total);
            }
        } finally {
            con.disconnect();
        }
    }
}
