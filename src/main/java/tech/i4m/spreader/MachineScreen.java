/*
 * Shows the web page served by the machine's control unit inside a WebView, with JavaScript, DOM
 * storage and zoom turned on. The address comes from "ecuUrl" in the shared "prefs" file, with a
 * fixed local address used when unset.
 */
package tech.i4m.spreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MachineScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_screen);

        WebView wv = findViewById(R.id.machineWebView);
        wv.setWebViewClient(new WebClient());
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        webSettings.setDomStorageEnabled(true);

        wv.loadUrl(getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50"));
    }

    @Override
    public void onBackPressed() {

        WebView wv = findViewById(R.id.machineWebView);
        // The WebView is torn down before the activity finishes, so back closes the screen rather
        // than going back through page history.
        wv.destroy();

        finish();
    }

    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets every link load inside this WebView instead of in an outside
            // browser.
            return false;
        }
    }
}
