package kr.co.telnetec.fingerprint;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String HOME_URL = "https://app.example";
    private static final String UPDATE_CHECK_URL = "https://app.example/app/a_android-version.json";
    private static final String DEFAULT_DOWNLOAD_URL = "https://app.example/app/a_download.asp";

    private ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * Holds the web request waiting for the Android permission result; the launcher callback
     * answers it and then clears it.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Limits the update check to the first onStart of this activity instance; a recreated activity
     * starts at false and checks again.
     */
    private boolean updateChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher is registered here because it must exist before the activity is started.
        // Its callback answers with video capture only, whatever resources the page asked for.
        cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // A result that arrives with no stored request is ignored.
                if (pendingPermissionRequest == null) {
                    return;
                }

                if (granted) {
                    pendingPermissionRequest.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                } else {
                    pendingPermissionRequest.deny();
                }

                pendingPermissionRequest = null;
            }
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this link for later onStart calls; openIntentTarget
        // clears the data it opens, so the link is not loaded twice.
        setIntent(intent);
        openIntentTarget(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        WebView webView = this.getBridge().getWebView();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets media such as a camera stream play without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString(settings.getUserAgentString() + " AcmeHybridApp/1.0 Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The web request is kept until the Android permission dialog returns, and the
                // launcher callback from onCreate then answers it.
                pendingPermissionRequest = request;
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        });

        // onStart runs on every return to the foreground; openIntentTarget clears each link it opens.
        openIntentTarget(getIntent());

        if (!updateChecked) {
            updateChecked = true;
            checkForAppUpdate();
        }
    }

    private void openIntentTarget(Intent intent) {
        // Before the bridge exists the link stays on the intent, so a later call can still open
        // it.
        if (intent == null || intent.getData() == null || this.getBridge() == null) {
            return;
        }

        Uri data = intent.getData();
        // Only links with scheme ifas and host open are handled; any other link is left on the
        // intent unchanged.
        if (!"ifas".equals(data.getScheme()) || !"open".equals(data.getHost())) {
            return;
        }
        // The data is cleared before loading, so onStart on a later return does not reopen the
        // same link.
        intent.setData(null);

        String targetUrl = data.getQueryParameter("url");
        if (targetUrl == null || targetUrl.trim().isEmpty()) {
            targetUrl = HOME_URL;
        }

        if (targetUrl.startsWith("/")) {
            targetUrl = HOME_URL + targetUrl;
        }

        // Only allow pages on the home host itself, not hosts that merely share its prefix.
        if (!(targetUrl.equals(HOME_URL)
                || targetUrl.startsWith(HOME_URL + "/")
                || targetUrl.startsWith(HOME_URL + "?")
                || targetUrl.startsWith(HOME_URL + "#"))) {
            targetUrl = HOME_URL;
        }

        String finalTargetUrl = targetUrl;
        // WebView methods must run on the UI thread, so the load is posted there.
        runOnUiThread(() -> this.getBridge().getWebView().loadUrl(finalTargetUrl));
    }

    private void checkForAppUpdate() {
        // The network call runs on its own thread because it may not run on the main thread; only
        // the dialog is posted back.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(UPDATE_CHECK_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");

                int responseCode = connection.getResponseCode();
                // A status other than 200 ends the check with no message; the finally block still
                // disconnects.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject updateInfo = new JSONObject(response.toString());
                // A missing versionCode reads as 0, so it cannot show the dialog for any positive
                // installed code.
                int latestVersionCode = updateInfo.optInt("versionCode", 0);
                int currentVersionCode = getCurrentVersionCode();

                if (latestVersionCode > currentVersionCode) {
                    String latestVersionName = updateInfo.optString("versionName", "");
                    String message = updateInfo.optString("message", "새로운 Acme 앱 버전이 있습니다. 업데이트 후 이용해 주세요.");
                    // downloadUrl falls back to downloadPageUrl and then to DEFAULT_DOWNLOAD_URL;
                    // an explicit empty string passes through and openUpdateUrl replaces it.
                    String downloadUrl = updateInfo.optString("downloadUrl", updateInfo.optString("downloadPageUrl", DEFAULT_DOWNLOAD_URL));
                    boolean forceUpdate = updateInfo.optBoolean("forceUpdate", false);

                    runOnUiThread(() -> showUpdateDialog(latestVersionName, message, downloadUrl, forceUpdate));
                }
            } catch (Exception ignored) {
                // Ignore update check failures and allow the app to continue.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private int getCurrentVersionCode() throws Exception {
        PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getLongVersionCode exists from API 28; the cast keeps the low 32 bits, which hold
            // versionCode.
            return (int) packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    private void showUpdateDialog(String latestVersionName, String message, String downloadUrl, boolean forceUpdate) {
        // The check can finish after the activity has started closing, and in that case no dialog
        // is shown.
        if (isFinishing()) {
            return;
        }
        String title = latestVersionName.isEmpty() ? "앱 업데이트" : ("앱 업데이트 " + latestVersionName);

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("업데이트", (dialogInterface, which) -> openUpdateUrl(downloadUrl))
            .setNegativeButton(forceUpdate ? null : "나중에", null)
            .create();

        // A forced dialog cannot be dismissed with back or with a tap outside it.
        dialog.setCancelable(!forceUpdate);
        dialog.show();
        if (forceUpdate) {
            // This listener, unlike the builder's, leaves the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> openUpdateUrl(downloadUrl));
        }
    }

    private void openUpdateUrl(String downloadUrl) {
        // A null or empty URL falls back to the default download page, which then opens in
        // whatever app handles the link.
        String target = (downloadUrl == null || downloadUrl.isEmpty()) ? DEFAULT_DOWNLOAD_URL : downloadUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        startActivity(intent);
    }
}
