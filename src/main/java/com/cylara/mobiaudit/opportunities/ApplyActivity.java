/*
 * Hosts a web page on which the user applies for an opportunity. onCreate sets up a WebView that
 * runs JavaScript and shows the page's alert and confirm calls as native dialogs. It then shows a
 * blocking progress dialog and fetches an identity alias for the profile named in the launching
 * intent on a background task. When an alias arrives, a JavaScript bridge named MobiAuditApply is
 * added and the apply URL is loaded. The page reports its outcome through the bridge's success or
 * fail methods, each of which ends the activity with RESULT_OK and a boolean success extra; a null
 * alias only shows a toast and leaves the activity open.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.Locale;

import org.json.JSONObject;

public class ApplyActivity extends SherlockFragmentActivity {
	WebView webView;

	protected static final String TAG = SurveyActivity.class.getName();

	private ProgressDialog loadingDialog;

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onCreate!");
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		Log.i(TAG, "APP CONTEXT: "+MobiAuditApplication.getAppContext().toString());
		setContentView(R.layout.survey_layout);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient());

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ApplyActivity.this);
				builder.setMessage(Html.fromHtml(message))
						.setCancelable(false)
						.setNegativeButton(
								getString(R.string.button_ok),
								null)
						.setTitle(R.string.title_alert);
				AlertDialog alert = builder.create();
				alert.show();
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
					}
				});
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(ApplyActivity.this)
				.setTitle(R.string.title_confirm)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
				.setCancelable(false).create().show();
			
				return true;
			}

		});
		// setLayerType only exists from API 11. Software layering is applied only for API levels
		// 11 to 15.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
			try {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		webView.setFocusable(true);


		// Indeterminate and not cancelable; it stays up until onPostExecute dismisses it, whether
		// or not the alias was fetched.
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.message_loading), true);
		loadingDialog.setCancelable(false);


		Intent intent = getIntent();
		final String instanceId = intent.getStringExtra(MobiAuditApplication.EXTRAKEY_INSTANCE_ID);
		final String profileId = intent.getStringExtra(MobiAuditApplication.EXTRAKEY_PROFILE_ID);
		final Profile profile = ProfileManager.getInstance().getProfile(profileId);

		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread; a null alias is treated as no connection in
				// onPostExecute.
				return OpportunitiesManager.getInstance().getIdentityAlias(profile);
			}
			
			@Override
			protected void onPostExecute(final String result) {
				try {
					// Any exception here is ignored so that the result is still handled.
					loadingDialog.dismiss();
					loadingDialog.hide();
				} catch (Exception e) {
					;
				}
				
				if (result == null) {
					Toast.makeText(ApplyActivity.this, R.string.message_no_connection, Toast.LENGTH_SHORT).show();
				} else {
					// The bridge is added before loadUrl, so the page that loads next can call it
					// as MobiAuditApply.
					webView.addJavascriptInterface(new Object() {
						@JavascriptInterface
						public void success() {
							Intent result = new Intent(MobiAuditApplication.RESULT_ACTION);
							result.putExtra(MobiAuditApplication.EXTRAKEY_SUCCESS, true);
			                setResult(RESULT_OK, result);
			                finish();
						}
						
						@JavascriptInterface
						public void fail(String message) {
							if ((message == null) || ("".equals(message))) {
								fail();
								return;
							}
							String msg = "Application failed.";
							try {
								JSONObject messageObject = new JSONObject(message);
								msg = messageObject.getString("message");
							} catch (Exception e) {
								e.printStackTrace();
							}
							final String shown = msg;
							// the page calls on a thread of its own: the dialog is built on the main one
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(ApplyActivity.this);
									builder.setMessage(Html.fromHtml(shown)).setCancelable(false)
											.setNegativeButton(getString(R.string.button_ok), null)
											.setTitle(R.string.title_error);
									AlertDialog alert = builder.create();
									alert.show();
									alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// The activity closes only after the user dismisses
											// the error dialog.
											closeOOApply();
										}
									});
								}
							});
						}

						@JavascriptInterface
						public void fail() {
							closeOOApply();
						}
					}, "MobiAuditApply");
					
					// With a profile URL P, instance id 42 and alias A, this yields
					// P/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=42&IdentityAlias=A.
					String url = String.format(Locale.US, APPLY_URL, profile.getUrl(), instanceId, result);
					
					Log.w(TAG, url);
					webView.loadUrl(url);
					super.onPostExecute(result);
				}
			}
		};
		
		// From Honeycomb on, execute() runs tasks one at a time, so the pool executor lets this
		// fetch run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
		
		
	}

	/**
	 * Failure is still returned as RESULT_OK; the caller tells the outcomes apart by the success
	 * extra being false.
	 */
	private void closeOOApply() {
		Intent result = new Intent(MobiAuditApplication.RESULT_ACTION);
		result.putExtra(MobiAuditApplication.EXTRAKEY_SUCCESS, false);
        setResult(RESULT_OK, result);
        finish();
	}
	
	/**
	 * The three %s slots take, in order, the profile's base URL, the instance id and the identity
	 * alias.
	 */
	private static final String APPLY_URL = "%s/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=%s&IdentityAlias=%s";
}
