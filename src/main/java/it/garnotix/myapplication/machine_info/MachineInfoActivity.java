/*
 * Shows a machine's info page in a WebView for the machine id passed in the launching Intent. Each
 * start with a connection shows a progress bar and clears all WebView cookies. Only once the
 * cookie manager reports back does it install a WebViewClient chosen by API level, enable
 * JavaScript, turn off the cache and load the page. Both clients hide the progress bar when the
 * page finishes or fails, and failures go through manageErrorCode, which picks a toast by error
 * code and logs the error. Without a connection only a toast is shown and nothing is loaded.
 */
package it.garnotix.myapplication.machine_info;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.ToastManager;

public class MachineInfoActivity extends AppCompatActivity {

    private static final String LOG_TAG = "MachineInfoActivity";

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Created once in onCreate but queried on every onStart, so connectivity is checked again each
     * time the activity returns to the foreground.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    /**
     * Id read from the Intent extra "machineId"; 0 is the default when the extra is absent and
     * counts as invalid.
     */
    private int machineId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_info);

        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        webView = findViewById(R.id.activity_machine_info_web_view);
        progressBar = findViewById(R.id.activity_machine_info_progress_bar);

        machineId = getIntent().getIntExtra("machineId", 0);
        if (machineId == 0) {
            // Non dovrebbe mai succedere...
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not just the first, so each return to the activity clears cookies
        // and reloads the page.
        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            // Finchè la pagina non avrà finito di caricarsi mostro in overlay
            // una barra di caricamento e appena la pagina ha finito di caricare
            // tolgo l'overlay e mostro la pagina
            progressBar.setVisibility(View.VISIBLE);

            // Prima di caricare l'url cancello tutti i cookies
            CookieManager.getInstance().removeAllCookies(new RemoveCookiesCallback());
        } else {
            ToastManager.showCustomToast(R.string.no_networks_available, this);
        }
    }

    /**
     * Shared by both WebView clients: ERROR_HOST_LOOKUP, a host name that could not be resolved,
     * gets the server-connection toast, and every other code gets the login_failed string; in both
     * cases the code and description are logged.
     */
    private void manageErrorCode(int errorCode, String description) {
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            ToastManager.showCustomToast(R.string.login_failed, this);
        }
        Log.e(LOG_TAG, "Errore: info macchina fallito con error code " + errorCode + ". " + description);
    }

    /**
     * Runs after removeAllCookies completes, so the page request goes out only once the old
     * cookies are gone; the Boolean result is not checked, so the page loads whether or not any
     * cookie was removed.
     */
    private class RemoveCookiesCallback implements ValueCallback<Boolean> {
        @Override
        public void onReceiveValue(Boolean value) {
            // Cookies rimossi

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 added the onReceivedError overload with WebResourceRequest and
                // WebResourceError; older devices only get the deprecated int-code callback.
                webView.setWebViewClient(new MarshmallowMachineInfoWebViewClient());
            } else {
                //noinspection deprecation
                webView.setWebViewClient(new PreMarshmallowMachineInfoWebViewClient());
            }

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Disabilito l'uso della cache
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // The machine id is formatted into the tag query parameter, so id 42 ends the query in
            // tag=42.
            webView.loadUrl(String.format("https://api.machines.example/v1/info?tag=%s", machineId));
        }
    }

    /**
     * Client used below API 23; errors arrive through the deprecated callback with an int code and
     * a description string.
     */
    @Deprecated
    private class PreMarshmallowMachineInfoWebViewClient extends WebViewClient {
        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            progressBar.setVisibility(View.INVISIBLE);

            manageErrorCode(errorCode, description);
        }

        /**
         * Left empty because the progress bar is already shown in onStart before the load begins.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Client for API 23 and up, where errors carry the failing request and a WebResourceError.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private class MarshmallowMachineInfoWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only the page itself failing is an error; a failed sub-resource leaves the page up.
            if (!request.isForMainFrame()) return;
            progressBar.setVisibility(View.INVISIBLE);

            // getDescription returns a CharSequence, so it is turned into a String for the shared
            // handler.
            manageErrorCode(error.getErrorCode(), error.getDescription().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
