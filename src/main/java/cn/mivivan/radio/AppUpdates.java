/*
 * Checks a fixed update.json under the configured HTTPS origin, caches the returned policy, and
 * drives a dialog that downloads, verifies and hands an APK to the system installer. check() reads
 * the cached policy, then fetches a fresh one on a worker thread and calls show() on the UI thread
 * when a newer version exists. show() stores the policy and the forced flag that download() and
 * validate() later read, so show() must run before any download. download() streams into a
 * temporary file, validates it and then renames it, and it reuses an earlier validated file on
 * retry.
 */
package cn.mivivan.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdates {
    private final Activity activity;
    private final String origin;
    /**
     * Set by show() and read by validate() and download(), so it holds the policy behind the
     * dialog currently shown.
     */
    private JSONObject policy;
    private boolean forced;
    private AlertDialog dialog;
    /**
     * Both flags are only read or cleared on the UI thread, and they block overlapping checks and
     * downloads.
     */
    private boolean checking = false, downloading = false;
    private long lastCheck = 0;

    AppUpdates(Activity host, String origin) { this.activity = host; this.origin = origin; }
    private long version() throws Exception { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; }
    // Only HTTPS URLs under the configured origin's /app/ path are fetched, without following redirects.
    private HttpURLConnection open(String url) throws Exception {
        Uri u = Uri.parse(url);
        if (!"https".equals(u.getScheme()) || !origin.equals("https://" + u.getAuthority()) || !u.getPath().startsWith("/app/")) throw new IOException("更新地址不受信任");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply also lands here and is rejected like any
        // other status that is not 200.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("更新服务暂不可用"); }
        return c;
    }
    void check() { check(false); }
    void check(boolean manual) {
        // Automatic checks are skipped within 6 hours (21,600,000 ms) of the last one; a manual
        // check ignores that interval but still waits for any check, download or dialog in
        // progress.
        if (checking || downloading || (dialog != null && dialog.isShowing()) || (!manual && System.currentTimeMillis() - lastCheck < 6 * 60 * 60 * 1000L)) return;
        checking = true; lastCheck = System.currentTimeMillis();
        // A cached policy whose minimum is above the installed version shows the forced dialog at
        // once, before the network answers and even when it fails.
        try { String cached = activity.getPreferences(Activity.MODE_PRIVATE).getString("updatePolicy", ""); if (!cached.isEmpty()) { JSONObject p = new JSONObject(cached); if (p.getLong("minimumVersionCode") > version()) show(p); } } catch (Exception ignored) { }
        new Thread(() -> {
            try {
                HttpURLConnection c = open(origin + "/app/update.json");
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // Bodies over 16384 bytes are aborted, which the outer catch treats as a
                    // failed check.
                    byte[] b = new byte[2048]; int n; while ((n = in.read(b)) != -1) { out.write(b, 0, n); if (out.size() > 16384) throw new IOException(); }
                    JSONObject p = new JSONObject(out.toString("UTF-8")); long latest = p.getLong("versionCode"), min = p.getLong("minimumVersionCode");
                    // A policy is rejected before caching if the minimum is negative or above the
                    // latest version, if the digest is not 64 lowercase hex characters, or if the
                    // size is not between 1 byte and 100 MiB.
                    if (min < 0 || latest < min || !p.getString("sha256").matches("[0-9a-f]{64}") || p.getLong("size") <= 0 || p.getLong("size") > 100L * 1024 * 1024) throw new IOException();
                    activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("updatePolicy", p.toString()).apply();
                    // Only the latest version decides whether to prompt; a manual check with
                    // nothing newer gets a toast instead.
                    activity.runOnUiThread(() -> { try { if (p.getLong("versionCode") > version()) show(p); else if (manual) Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show(); } catch (Exception ignored) { } });
                } finally { c.disconnect(); }
            } catch (Exception ignored) { if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, "暂时无法检查更新，请稍后重试", Toast.LENGTH_SHORT).show()); }
            finally { activity.runOnUiThread(() -> checking = false); }
        }, "radio-update-check").start();
    }

    private void show(JSONObject p) {
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) return;
        policy = p;
        // A failure to read the installed version falls back to an optional update rather than
        // blocking the user.
        try { forced = p.getLong("minimumVersionCode") > version(); } catch (Exception e) { forced = false; }
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("升级到 " + p.optString("versionName"))
            .setMessage(p.optString("notes") + (forced ? "\n\n此版本需要更新后继续使用。" : "")).setCancelable(!forced)
            .setPositiveButton("立即更新", null);
        if (forced) b.setNegativeButton("退出应用", (d, w) -> activity.finish());
        else b.setNegativeButton("稍后", (d, w) -> { });
        // The positive listener is replaced after show because the builder's default click would
        // dismiss the dialog; this way it stays open for progress, retry and install steps.
        dialog = b.create(); dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> download())); dialog.show();
    }

    /**
     * Masking with 255 keeps negative bytes positive, so byte -1 becomes "ff" and not a
     * sign-extended value.
     */
    private static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte x : bytes) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }
    private void validate(File f) throws Exception {
        if (f.length() != policy.getLong("size")) throw new IOException("安装包大小校验失败");
        MessageDigest md = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) md.update(b, 0, n); }
        if (!hex(md.digest()).equals(policy.getString("sha256"))) throw new IOException("安装包校验失败，请重试");
        PackageManager pm = activity.getPackageManager(); PackageInfo candidate = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        // The archive must match the policy version exactly, be newer than the installed app, and
        // carry the same set of signatures as the installed package.
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName) || candidate.versionCode != policy.getLong("versionCode") || candidate.versionCode <= current.versionCode || candidate.signatures == null || !new HashSet<>(Arrays.asList(candidate.signatures)).equals(new HashSet<>(Arrays.asList(current.signatures)))) throw new IOException("安装包版本或签名不匹配");
    }

    private void download() {
        // Cancel and both buttons are disabled until the worker reports back, so the dialog cannot
        // be dismissed mid-download.
        if (downloading) return; downloading = true; dialog.setCancelable(false); dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); dialog.setMessage("正在下载安装包，请稍候…");
        new Thread(() -> {
            // Data is written to the .part file, and only a validated file is renamed to
            // update.apk, so update.apk never holds an unverified download.
            File out = new File(activity.getFilesDir(), "update.apk"), part = new File(activity.getFilesDir(), "update.apk.part");
            boolean error = false; Exception cause = null;
            try {
                // A previously downloaded package that still validates is reused without downloading again.
                try { validate(out); } catch (Exception ignored) { error = true; }
                if (error) {
                    HttpURLConnection c = open(policy.getString("url")); try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(part)) {
                        // Progress is integer percent of the declared size, e.g. 5,000,000 of
                        // 20,000,000 bytes gives 25, and the UI is only posted when that value
                        // changes.
                        byte[] b = new byte[65536]; long total = 0; int n, lastPercent = -1; while ((n = in.read(b)) != -1) { total += n; if (total > policy.getLong("size") || total > 100L * 1024 * 1024) throw new IOException("安装包大小异常"); os.write(b, 0, n); int percent = (int) (total * 100 / policy.getLong("size")); if (percent != lastPercent) { lastPercent = percent; activity.runOnUiThread(() -> dialog.setMessage("正在下载更新：" + percent + "%")); } }
                    } finally { c.disconnect(); }
                    // The rename happens only after validation passes.
                    validate(part); if (part.renameTo(out)) error = false; else throw new IOException("无法保存更新"); }
            } catch (Exception e) { error = true; cause = e; part.delete(); }
            // Copies into final locals let the UI lambda capture the outcome.
            final boolean failed = error; final Exception failureCause = cause;
            activity.runOnUiThread(() -> {
                downloading = false;
                // Cancelling is restored only for optional updates, so a forced dialog can still
                // only be left by updating or exiting.
                dialog.setCancelable(!forced);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                if (failed) {
                    // Exceptions thrown here carry a readable message, while bare IOExceptions
                    // have none, hence the null check.
                    dialog.setMessage("更新未完成，请检查网络后重试。\n" + (failureCause.getMessage() == null ? "" : failureCause.getMessage()));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("重试更新");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    return;
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("继续安装");
                // After granting the permission in settings, tapping the button calls download()
                // again, and validate(out) succeeds there, so the installer opens without
                // downloading a second time.
                try { if (!activity.getPackageManager().canRequestPackageInstalls()) { dialog.setMessage("安装包已校验。请允许本应用安装更新，然后返回点击“继续安装”。"); activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); return; }
                // Read access to the content URI is granted through both the flag and the clip
                // data so the installer activity can open the file.
                dialog.setMessage("请在系统界面确认安装。取消后可点击“继续安装”。"); Uri uri = Uri.parse("content://com.example.radio.update/update.apk"); Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); install.setClipData(ClipData.newRawUri("update", uri));
                activity.startActivity(install); } catch (Exception e) { dialog.setMessage("无法打开安装界面，请检查安装权限后重试。"); }
            });
        }, "radio-update-download").start();
    }
}
