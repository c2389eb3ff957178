/*
 * Shows a web page in a WebView, with the current address in a text field and a progress bar while
 * pages load. onCreate checks connectivity first: when offline it sets no layout and shows only a
 * dialog whose OK finishes the activity, and onResume shows that dialog again after a pause. When
 * online it loads the URL passed in the "url_string" extra. BrowserClient keeps navigation inside
 * the WebView and checks each address for a registration success marker; when it finds one, it
 * shows a dialog whose OK closes the screen.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.ApiConstants;

/**
 * View for browsing the Web.
 */
public class WebBrowserActivity extends ActionBarActivity {
	// ===========================================================
	// Fields
	// ===========================================================
	private static String TAG = "WebBrowserActivity";
	AlertDialog connectivityDialog = null;
	AlertDialog successDialog = null;
	/**
	 * Stays null when the activity started offline, which is why onKeyDown checks it before use.
	 */
	private WebView webView;
	private EditText urlField;
	ProgressBar progressBar;


	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Passing true makes the offline dialog's OK finish this activity, since there is no
			// page to show.
			if (checkConnectivity(true)) {
				setContentView(R.layout.activity_web_browser);
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				// The action bar subtitle shows the account's rental info text.
				this.getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
				final Intent intent = getIntent();
				this.urlField = (EditText) findViewById(R.id.url_field);
				this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
				this.webView = (WebView) findViewById(R.id.webView);
				this.webView.setWebViewClient(new BrowserClient());
				// JavaScript is turned on and a plain WebChromeClient is attached so pages can run
				// their scripts.
				this.webView.getSettings().setJavaScriptEnabled(true);
				final WebChromeClient wvcc = new WebChromeClient();
				webView.setWebChromeClient(wvcc);
				final String url = intent.getStringExtra("url_string");
				urlField.setText(url);
				// The address field shows the starting URL before the page begins to load.
				this.webView.loadUrl(url);
			}
		} catch (final Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first steps through the WebView's history; at the first page, or with no WebView,
		// it falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Close this activity when the Home button in the Action Bar
		// is clicked.
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both dialogs are closed on pause; only the connectivity dialog is shown again in
		// onResume.
		dismissDialog(this.connectivityDialog);
		dismissDialog(this.successDialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The offline dialog hidden at pause comes back: its OK is what closes a screen with no page.
		if (this.connectivityDialog != null)
			this.connectivityDialog.show();
	}

	private void dismissDialog(final AlertDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (final Exception e) {
			// Do nothing
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	private boolean checkConnectivity(final boolean finishOnDismiss) {
		// Returns NetworkUtils' answer; when offline it also shows a non-cancelable dialog whose
		// OK finishes the activity only if finishOnDismiss is true.
		final boolean isConnected = NetworkUtils.isConnected(this);
		boolean isOnline = false;
		if (isConnected)
			isOnline = true;
		else
			this.connectivityDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.no_connectivity_message)).setCancelable(false).setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (finishOnDismiss)
								WebBrowserActivity.this.finish();
						}
					}).show();
		return isOnline;
	}


	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	private class BrowserClient extends WebViewClient {
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// The field follows each address as a page starts loading, so it reflects redirects as
			// well as links.
			WebBrowserActivity.this.urlField.setText(url);
			// Lowercasing makes the marker match case-insensitive; a matching page gets the
			// success dialog instead of the progress bar.
			if (url.toLowerCase().contains("registration_from_in_app_success"))
				successDialog = new AlertDialog.Builder(WebBrowserActivity.this).setMessage(R.string.signup_success_message).setCancelable(false)
				.setIcon(R.drawable.ic_launcher).setTitle(R.string.success_title).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						WebBrowserActivity.this.finish();
					}
				}).show();
			else {
				// The bar is shown for each page start and hidden again in onPageFinished.
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Returning true keeps all navigation in this WebView. A link containing the success
			// marker is not loaded here: onPageStarted shows the success dialog for it instead.
			if (!url.toLowerCase().contains("registration_from_in_app_success"))
				view.loadUrl(url);
			else
				onPageStarted(view, url, null);
			return true;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			// Hides the bar shown in onPageStarted once the page has loaded.
			progressBar.setVisibility(View.GONE);
		}
	}
}
