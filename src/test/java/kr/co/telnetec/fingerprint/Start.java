/*
 * Launches MainActivity once against AppExampleServer serving stubs/site and prints the requested
 * page, the user agent and any update dialog. It uses the launcher intent, or a view intent for
 * the link system property when that is set. awaitUpdateCheck is shared with MainActivityTest. It
 * polls every thread's stack every 100 ms until no frame's method name contains checkForAppUpdate,
 * then runs the work that was posted to the main looper.
 */
package kr.co.telnetec.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppExampleServer;

/** Starts the app from the launcher, or from the link in -Dlink, and prints what the user sees. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpsServer server = AppExampleServer.start(Paths.get("stubs/site"));
        String link = System.getProperty("link");
        Intent intent = link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge().getWebView();
        // The wait comes before the server stops, so the update check's request can still be
        // answered.
        awaitUpdateCheck();
        server.stop(0);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        // This is null when the update check showed nothing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
                + "\n[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    /** Waits for the update check's thread to end, then runs what it posted to the main thread. */
    static void awaitUpdateCheck() throws InterruptedException {
        // Sleeping before the first check gives a just-started update thread time to enter
        // checkForAppUpdate; without it, the loop could end at once.
        do {
            Thread.sleep(100);
        } while (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
            .anyMatch(frame -> frame.getMethodName().contains("checkForAppUpdate")));
        // Running the main looper is what shows any dialog the update thread posted.
        ShadowLooper.idleMainLooper();
    }
}
