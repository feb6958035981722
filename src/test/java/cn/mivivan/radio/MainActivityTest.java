/*
 * Drives MainActivity through Robolectric against a real HTTPS server that each test starts on
 * localhost:8443. The server answers from a map of request path to bytes and counts every request.
 * policy writes the update.json those tests read, and until steps the main looper until the update
 * threads have ended. Tests then check the dialogs, toasts, started intents, preferences and files
 * the activity leaves behind.
 */
package cn.mivivan.radio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.Button;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity against a local HTTPS update origin, https://localhost:8443, as the app's setting names it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * update.json and the package live under /app/; the last failure case puts the package URL
     * outside this prefix and expects it to be rejected.
     */
    private static final String APP = "https://localhost:8443/app/";
    /**
     * Concurrent because the server's handler threads read it while the test thread writes it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts every request, 404s included, so a test can show that a later step made no network
     * call by comparing counts.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final byte[] apk = "a package".getBytes(UTF_8);
    private HttpsServer server;

    /**
     * One PKCS12 store is both key and trust material, so the client trusts the server's
     * certificate; the default socket factory must be in place before the activity's first
     * connection.
     */
    @Before public void serve() throws Exception {
        char[] password = "changeit".toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) { keys.load(in, password); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); km.init(keys, password);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tm.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // The fixed port must match APP and the app's configured origin.
        server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0); server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // An unknown path gets 404 with length -1, meaning no body; a known path gets 200 with its
        // exact length.
        server.createContext("/", x -> { requests.incrementAndGet(); byte[] b = served.get(x.getRequestURI().getPath());
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length); if (b != null) x.getResponseBody().write(b); x.close(); });
        server.start();
    }
    /**
     * Stopping with no delay frees port 8443 for the next test's server.
     */
    @After public void stop() { server.stop(0); }

    private void policy(long latest, long minimum, String url, byte[] bytes) throws Exception {
        // BigInteger(1, …) reads the digest as positive, and %064x pads to 64 hex digits, so a
        // digest starting with a zero byte still gets its leading zeros.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        // versionName is latest plus ".0", so latest 2 gives "2.0", which the dialog title shows;
        // size and sha256 come from bytes, which may differ from what is served.
        served.put("/app/update.json", new JSONObject().put("versionCode", latest).put("minimumVersionCode", minimum).put("versionName", latest + ".0")
            .put("notes", "新功能").put("url", url).put("size", bytes.length).put("sha256", sha256).toString().getBytes(UTF_8));
    }
    /** Runs the UI thread's work until the update threads have ended and done holds. */
    private static void until(BooleanSupplier done) throws Exception {
        // 200 rounds of 50 ms bound the wait at about ten seconds.
        for (int i = 0; i < 200; i++) {
            boolean idle = Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("radio-update"));
            // The looper is idled after the thread check, so callbacks posted by threads that have
            // just ended run before done is evaluated.
            shadowOf(Looper.getMainLooper()).idle(); if (idle && done.getAsBoolean()) return; Thread.sleep(50);
        }
        fail("timed out");
    }
    private static AlertDialog dialog() throws Exception {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()); return ShadowAlertDialog.getLatestAlertDialog();
    }
    private static void checkFromMenu(Activity a) {
        // Checks the title of the first menu item, then selects it as a user tap would.
        Menu menu = new RoboMenu(a); a.onCreateOptionsMenu(menu); assertEquals("检查更新", menu.getItem(0).getTitle().toString()); a.onOptionsItemSelected(menu.getItem(0));
    }
    private static void signers(Activity a, String installed, String archive) {
        // The installed signature and the archive's are set separately; the archive info, with
        // versionCode 2, is registered under both the partial and the final file name.
        ShadowPackageManager pm = shadowOf(a.getPackageManager()); pm.getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] { new Signature(installed) };
        for (String name : new String[] { "update.apk.part", "update.apk" }) {
            PackageInfo p = new PackageInfo(); p.packageName = a.getPackageName(); p.versionCode = 2; p.signatures = new Signature[] { new Signature(archive) };
            pm.setPackageArchiveInfo(new File(a.getFilesDir(), name).getPath(), p);
        }
    }

    /**
     * After the user declines, pausing and resuming must not reach the server again, so the
     * request count stays the same.
     */
    @Test public void automaticCheckAtStartShowsTheUpdateThenWaitsSixHours() throws Exception {
        policy(2, 0, APP + "radio.apk", apk);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup(); AlertDialog d = dialog();
        assertEquals("升级到 2.0", shadowOf(d).getTitle()); assertEquals("新功能", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); until(() -> !d.isShowing()); int asked = requests.get();
        c.pause().resume(); until(() -> true);
        assertEquals(asked, requests.get());
    }

    /**
     * A minimum of 3 above a latest of 2 must give the failure toast and store no policy; latest 1
     * must then give the up-to-date toast.
     */
    @Test public void manualCheckReportsFailuresAndUpToDate() throws Exception {
        policy(2, 3, APP + "radio.apk", apk);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); until(() -> true);
        checkFromMenu(a); until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("暂时无法检查更新，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(a.getPreferences(Activity.MODE_PRIVATE).contains("updatePolicy"));
        policy(1, 0, APP + "radio.apk", apk); checkFromMenu(a); until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test public void cachedForcedUpdateShowsOfflineAndOnlyLetsTheUserQuit() throws Exception {
        // The cached policy is written after create but before resume, and the server is stopped,
        // so the dialog can only come from the cache.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        c.get().getPreferences(Activity.MODE_PRIVATE).edit().putString("updatePolicy", new JSONObject().put("versionCode", 3).put("minimumVersionCode", 2).put("versionName", "3.0").toString()).commit();
        server.stop(0); c.start().resume().visible(); AlertDialog d = dialog();
        assertEquals("升级到 3.0", shadowOf(d).getTitle()); assertFalse(shadowOf(d).isCancelable());
        // A forced update stays non-cancelable after a failed attempt; only the negative button,
        // which finishes the activity, leaves it.
        Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE); ok.performClick(); until(() -> "重试更新".contentEquals(ok.getText())); assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); until(() -> true);
        assertTrue(c.get().isFinishing());
    }

    @Test public void downloadsVerifiesAndHandsThePackageToTheInstaller() throws Exception {
        policy(2, 0, APP + "radio.apk", apk); served.put("/app/radio.apk", apk);
        // Matching signers let verification pass.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); signers(a, "0102", "0102");
        // Without install permission, the first click downloads and then opens the unknown-sources
        // settings for this package.
        Button ok = dialog().getButton(AlertDialog.BUTTON_POSITIVE); ok.performClick(); until(() -> "继续安装".contentEquals(ok.getText()));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction()); assertEquals("package:cn.mivivan.radio", settings.getDataString());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true); int asked = requests.get();
        // Once installs are allowed, the second click starts the installer without a new request,
        // reusing the verified file.
        ok.performClick(); until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity(); assertEquals(asked, requests.get());
        assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's URI must resolve through the provider to the same type and to the served
        // bytes.
        assertEquals(install.getType(), a.getContentResolver().getType(install.getData()));
        try (InputStream in = a.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
    }

    @Test public void failedVerificationOffersARetryAndKeepsNoPackage() throws Exception {
        served.put("/app/radio.apk", apk);
        // Each row gives the package URL, the bytes the policy hashes, the archive signer and the
        // reason expected: a hash mismatch (capital A), a signer other than 0102, and a URL
        // outside /app/.
        String[][] cases = { { APP + "radio.apk", "A package", "0102", "安装包校验失败，请重试" }, { APP + "radio.apk", "a package", "0304", "安装包版本或签名不匹配" },
            { "https://localhost:8443/radio.apk", "a package", "0102", "更新地址不受信任" } };
        for (String[] k : cases) {
            policy(2, 0, k[0], k[1].getBytes(UTF_8));
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); signers(a, "0102", k[2]);
            AlertDialog d = dialog(); Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE); ok.performClick(); until(() -> "重试更新".contentEquals(ok.getText()));
            assertEquals("更新未完成，请检查网络后重试。\n" + k[3], shadowOf(d).getMessage());
            // Dismissing makes sure the next round's dialog() waits for its new dialog and does
            // not return this one, which would still be latest and showing.
            assertFalse(new File(a.getFilesDir(), "update.apk").exists()); d.dismiss();
        }
    }
}
