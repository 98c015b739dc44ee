/*
 * Activity that loads the URL extra into a WebView and places a banner in frameAd below it.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "URL" extra with the ad banner below it.
 */
public class AdWebViewer extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adwebviewer);

		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("URL"));

		// The IAB_ENABLED extra counts as on only when it equals 1; a missing extra reads as 0.
		new AdWrapper(this, getIntent().getIntExtra("IAB_ENABLED", 0) == 1, R.id.frameAd,
				getIntent().getStringExtra("APPID_ADMOB"));
	}
}
