/*
 * Drives MainActivity under Robolectric and checks which page its WebView loads, its user agent,
 * how it routes links, how it passes a page's camera request through the OS permission prompt, and
 * which update dialog it shows. The launch, link and page helpers work together: a link becomes an
 * intent, the intent starts the activity, and the WebView shadow reports the last URL it was asked
 * to load. The update tests write a version file into a temporary folder and serve it with
 * AppExampleServer. They then wait through Start.awaitUpdateCheck before reading the latest
 * dialog.
 */
package kr.co.telnetec.fingerprint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppExampleServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://app.example";

    private static Intent link(String link) {
        // A null link gives a view intent with no data, which the tests expect to open HOME.
        return new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
    }

    private static ActivityController<MainActivity> launch(String link) {
        // setup() runs the full start-up, so the first page has already been requested when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, link(link)).setup();
    }

    private static String page(ActivityController<MainActivity> app) {
        // The shadow records the last loadUrl argument, which is the requested URL and not a
        // fetched page.
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void launchShowsHomePageWithAppSettings() {
        ActivityController<MainActivity> app = launch(null);
        WebSettings settings = app.get().getBridge().getWebView().getSettings();
        assertEquals(HOME, page(app));
        assertTrue(settings.getUserAgentString().endsWith(" AcmeHybridApp/1.0 Android"));
    }

    @Test
    public void linksOpenPagesOfHomeSiteOnly() {
        // The url parameter is percent-encoded: %2Fnotice%3Fid%3D3 decodes to /notice?id=3, which
        // is expected to be resolved against HOME.
        ActivityController<MainActivity> app = launch("ifas://open?url=%2Fnotice%3Fid%3D3");
        assertEquals(HOME + "/notice?id=3", page(app));
        // newIntent delivers the link to the running activity rather than starting a new one.
        app.newIntent(link("ifas://open?url=https://app.example/mypage"));
        assertEquals(HOME + "/mypage", page(app));
        app.newIntent(link("https://app.example/other"));
        assertEquals(HOME + "/mypage", page(app));
        // An empty url parameter is expected to fall back to HOME.
        app.newIntent(link("ifas://open?url="));
        assertEquals(HOME, page(app));
        app.get().getBridge().getWebView().loadUrl(HOME + "/other");
        // Stopping and restarting the activity is expected to keep the page last loaded rather
        // than reload HOME.
        assertEquals(HOME + "/other", page(app.stop().start()));
        // app.example.evil begins with the same text as HOME but is another host, so a fresh
        // launch is expected to stay on HOME.
        assertEquals(HOME, page(launch("ifas://open?url=https://app.example.evil/")));
    }

    @Test
    public void cameraPromptAnswersThePage() {
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE },
            askCamera(PackageManager.PERMISSION_GRANTED).granted);
        PageRequest refused = askCamera(PackageManager.PERMISSION_DENIED);
        // A refused OS prompt must call deny and never grant.
        assertTrue(refused.denied && refused.granted == null);
    }

    private static PageRequest askCamera(int answer) {
        // Each call uses a fresh activity, so the prompt read below belongs to this request.
        MainActivity activity = launch(null).get();
        PageRequest request = new PageRequest();
        // The request goes to the chrome client the app installed, the same way the WebView hands
        // it over.
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, prompt.requestedPermissions);
        // The answer is returned with the prompt's own request code, so the activity can match it
        // to the pending page request.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] { answer });
        return request;
    }

    /** The page's camera request, as the WebView hands it to the app. */
    private static class PageRequest extends PermissionRequest {
        /**
         * This stays null until grant is called, and denied stays false until deny is called, so
         * the caller can tell which answer the page got.
         */
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return null;
        }

        @Override
        public String[] getResources() {
            return null;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /** Launches the app while the app.example stand-in serves this version file (or none). */
    private static MainActivity launchServing(String versionJson) throws Exception {
        // The file goes into an app subfolder and the server root is its parent, so it is served
        // at /app/a_android-version.json.
        Path app = Files.createDirectories(Files.createTempDirectory("site").resolve("app"));
        if (versionJson != null) {
            Files.writeString(app.resolve("a_android-version.json"), versionJson);
        }
        HttpsServer server = AppExampleServer.start(app.getParent());
        MainActivity activity = launch(null).get();
        Start.awaitUpdateCheck();
        // stop(0) releases port 443 at once, so the next launchServing call can bind it again.
        server.stop(0);
        return activity;
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        // With only versionCode, the dialog is expected to be optional: it is cancelable and has a
        // later button.
        launchServing("{\"versionCode\": 2}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("새로운 Acme 앱 버전이 있습니다. 업데이트 후 이용해 주세요.", shadowOf(dialog).getMessage().toString());
        assertEquals("나중에", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());

        // forceUpdate is expected to remove every way to dismiss the dialog, and versionName is
        // expected to appear in the title.
        MainActivity activity = launchServing("{\"versionCode\": 2, \"versionName\": \"1.1\","
            + " \"forceUpdate\": true, \"downloadPageUrl\": \"https://app.example/app/page\"}");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("앱 업데이트 1.1", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable() || dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.awaitUpdateCheck();
        // The positive button is expected to open downloadPageUrl through a view intent while the
        // dialog stays up.
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(link("https://app.example/app/page")));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noUpdateDialogWithoutVersionCodeOrFile() throws Exception {
        launchServing("{\"versionName\": \"9.9\"}");
        launchServing(null);
        // A file with no versionCode and a missing file, which the server answers with a 404, must
        // each leave no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
