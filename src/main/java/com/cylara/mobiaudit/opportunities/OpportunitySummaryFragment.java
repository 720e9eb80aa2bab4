/*
 * Shows the summary of one opportunity survey in a WebView that loads a bundled HTML page, and
 * lets the user apply for it. setSurveyAndProfile stores the ids in static fields before the view
 * is created. onCreateView wires the page to a JavaScript bridge. The bridge's getSummaryXML
 * either reuses the cached summary or posts the profile's credentials to the server in the
 * background, then calls the page's summaryLoaded(), and the page pulls the text with
 * getTheSummaryString. Applying starts ApplyActivity; a successful result sets a flag that the
 * next onResume acts on.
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
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.util.HttpHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Summary for an opportunity
 * 
 */
@SuppressWarnings("deprecation")
public class OpportunitySummaryFragment extends SherlockFragment implements
		HasFragmentOrder, HasFragmentTitle {

	private static final String GET_SURVEY_SUMMARY_URL = "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s";
	private static final String GET_SURVEY_SUMMARY_POST_PARAMS = "username=%s&password=%s&compressed=false&onlysummary=true";
	private WebView webView;
	private LinearLayout view;
	/**
	 * Set by onActivityResult on success and used once by the next onResume; being static, it
	 * outlives this instance.
	 */
	private static boolean applySuccess = false;

	/**
	 * The last downloaded summary together with the ids it belongs to; it is shared by every
	 * instance and reused whenever the same pair is requested again.
	 */
	public static String cachedSummary;
	public static String cachedProfileId;
	public static String cachedSurveyId;
	/**
	 * Static, so the values passed to setSurveyAndProfile apply to whichever instance next creates
	 * its view.
	 */
	private static String profileId;
	private static String surveyId;
	
	/**
	 * Set the survey id and profile so it can be used in the download.
	 */
	public void setSurveyAndProfile(String pid, String surveyId) {
		OpportunitySummaryFragment.profileId = pid;
		OpportunitySummaryFragment.surveyId = surveyId;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this, onCreateOptionsMenu is never called and the apply menu item does not
		// appear.
		setHasOptionsMenu(true);
		view = (LinearLayout) inflater.inflate(R.layout.opportunity_summary,
				container, false);

		webView = (WebView) view.findViewById(R.id.webView);
		Button buttonApply = (Button) view.findViewById(R.id.buttonApply);
		buttonApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 doApply();
			}
		});
		// The instance is kept across configuration changes, so loadingDialog and the listeners
		// keep pointing at the same object.
		setRetainInstance(true);

		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The page is fetched fresh each time instead of being served from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(true);
		}
		// Replaces the page's alert() and confirm() with native dialogs; returning true tells the
		// WebView the call is handled.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// The message is rendered as HTML, so markup sent by the page is formatted rather
				// than shown as text.
				builder.setMessage(Html.fromHtml(message))
						.setCancelable(false)
						.setNegativeButton(getString(R.string.button_ok), null)
						.setTitle(R.string.title_alert);
				AlertDialog alert = builder.create();
				alert.show();
				// The page's alert() stays blocked until the dialog is dismissed, because
				// confirm() is only called on dismiss.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
					}
				});
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// OK maps to confirm() and Cancel to cancel(), which the page sees as true or
				// false. The dialog cannot be cancelled, so one of the two buttons must be
				// pressed.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.title_confirm)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).setCancelable(false).create().show();
				return true;
			}

		});

		ProfileManager pm = ProfileManager.getInstance();
		Profile profile = pm
				.getProfile(profileId);

		// All bridge fields are set before loadUrl, so the page cannot call in before they are
		// filled.
		JsStuff jsStuff = new JsStuff();
		webView.addJavascriptInterface(jsStuff, "MobiAudit");
		jsStuff.oppFragment = this;
		jsStuff.profile = profile;
		jsStuff.surveyId = surveyId;
		webView.loadUrl("file:///android_asset/www/opportunities/oppsSummary.html");
		return view;

	}

	/**
	 * After a successful apply, goes back to the opportunities list and starts a background sync;
	 * the flag is cleared first so this happens only once.
	 */
	public void onResume() {
		if (applySuccess) {
			applySuccess = false;
			((MobiAudit) getActivity()).goOpportunitiesList();
			((MobiAudit) getActivity()).doBackgroundSync(true);
		}

		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.oo_summary_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item and the button both lead to doApply.
		if (item.getItemId() == R.id.menu_apply) {
			doApply();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Create intent to apply for an opp.
	 */
	private void doApply() {
		// If the current opportunity is already marked as applied, only a toast is shown.
		if (MobiAuditApplication.applyingFor.getApplyed()) {
			Toast.makeText(MobiAuditApplication.getAppContext(),
					R.string.oppo_apply_applyed, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The result comes back in onActivityResult under the same request code.
			Intent intent = new Intent(getActivity(), ApplyActivity.class);
			intent.putExtra(
					MobiAuditApplication.EXTRAKEY_INSTANCE_ID,
					surveyId);
			intent.putExtra(
					MobiAuditApplication.EXTRAKEY_PROFILE_ID, profileId);
			startActivityForResult(intent, MobiAuditApplication.REQUIEST_CODE_OPPOTRUNITIES_APPLY);
		}
	}

	/**
	 * Only tells the page that the data is ready; the page then reads it through
	 * getTheSummaryString. The call goes to the UI thread because the callers run on the bridge or
	 * task threads; if the fragment is detached, nothing is done.
	 */
	private void surveyLoaded(final String summary) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (webView != null) {
						webView.loadUrl("javascript:summaryLoaded()");
					}
				}
			});
		}
	}

	class JsStuff {
		public String surveyId;
		public Profile profile;
		OpportunitySummaryFragment oppFragment;

		@JavascriptInterface
		public String getStringFromRes(String string) {
			int key = 0;
			String ret = "";
			try {
				Class<?> res = R.string.class;
				Field field;
				field = res.getField(string);

				try {
					key = field.getInt(null);
					ret = oppFragment.getString(key);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			} catch (Exception e) {
			}
			return ret;
		}

		@JavascriptInterface
		@SuppressLint("NewApi")
		public void getSummaryXML() {
			// A cache hit needs both the survey id and the static profile id to match the cached
			// pair; the cached profile id comes from profile.getId().
			if (surveyId.equals(cachedSurveyId)
					&& profileId.equals(cachedProfileId)) {
				surveyLoaded(cachedSummary);
			} else {
				// the page calls on a thread of its own: the dialog is built on the main one
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog = ProgressDialog.show(getActivity(), "",
								getString(R.string.message_loading), true);
						loadingDialog.setCancelable(true);
						loadingDialog.setCanceledOnTouchOutside(false);
						// Cancelling the loading dialog leaves the screen through the activity's
						// back handling.
						loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((MobiAudit) getActivity()).onBackPressed();
									}
								});

							}
						});
					}
				});

				// Posts the URL-escaped username and password with the summary-only flags to the
				// profile's URL plus the survey id.
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						HttpHelper http = new HttpHelper();

						http.setUrl(String.format(Locale.US,
								GET_SURVEY_SUMMARY_URL, profile.getUrl(),
								surveyId));
						http.setPostBody(String.format(Locale.US,
								GET_SURVEY_SUMMARY_POST_PARAMS,
								StringHelper.UrlEscape(profile.getUsername()), StringHelper.UrlEscape(profile.getPassword())));

						String res = http.post();

						// The cache is written on the background thread before onPostExecute, so
						// getTheSummaryString already sees the new text when the page is told.
						cachedSummary = res;
						cachedSurveyId = surveyId;
						cachedProfileId = profile.getId();
						return res;
					}

					@Override
					protected void onPostExecute(String result) {
						// Failures while closing the dialog are ignored, so the page is still
						// notified.
						try {
							loadingDialog.dismiss();
							loadingDialog.hide();
						} catch (Exception e) {
						}
						surveyLoaded(result);
						super.onPostExecute(result);
					}

				};
				// From Honeycomb on, the task runs on the thread pool, so it does not wait behind
				// other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		}

		@JavascriptInterface
		public String getTheSummaryString() {
			return cachedSummary;
		}

	}

	@Override
	public int getFragmentOrder() {
		return MobiAuditApplication.FRAGMENT_ORDER_OPPORTUNITIES_SUMMARY;
	}

	@Override
	public String getFragmentTitle() {
		return MobiAuditApplication.getAppContext().getString(
				R.string.title_oppos_summary);
	}

	/**
	 * Created on the main thread by getSummaryXML and closed in onPostExecute.
	 */
	protected ProgressDialog loadingDialog;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the apply request counts, and only when it carries the success extra; a false value
		// changes nothing.
		if (requestCode == MobiAuditApplication.REQUIEST_CODE_OPPOTRUNITIES_APPLY && data != null
				&& data.hasExtra(MobiAuditApplication.EXTRAKEY_SUCCESS)) {
			MobiAudit ac = (MobiAudit) getActivity();
			if (data.getBooleanExtra(MobiAuditApplication.EXTRAKEY_SUCCESS, false)) {
				// Marks the opportunity as applied, so a later doApply shows the toast, and arms
				// the flag that onResume acts on.
				MobiAuditApplication.applyingFor.setApplyed(true);
				applySuccess = true;
				Toast.makeText(ac, R.string.oppo_apply_success_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
