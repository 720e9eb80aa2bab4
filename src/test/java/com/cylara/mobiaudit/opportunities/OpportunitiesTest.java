/*
 * Covers the opportunities map, list, summary and apply flow for signed-in users. openMap signs
 * in, opens the map, declines the one-time watch offer and waits until loading has ended and
 * markers exist. Every later step depends on that wait. Page-side behaviour is driven through the
 * WebViews' JavaScript bridges by reflection: fromPage calls a bridge method on its own thread, as
 * the page would, and call invokes one directly.
 */
package com.cylara.mobiaudit.opportunities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.WithApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.ixravan.IRCount.R;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OpportunitiesTest extends WithApp {

	private GoogleMap openMap() throws Exception {
		return openMap("auditor", "secret");
	}

	/**
	 * The wait needs both conditions, because markers can exist while the manager is still
	 * loading.
	 */
	private GoogleMap openMap(String username, String password) throws Exception {
		app.signIn(username, password);
		app.menu(R.id.menu_opportunities);
		// the map offers to watch for nearby opportunities once
		app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		final GoogleMap map = ((SupportMapFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		app.waitFor(() -> !OpportunitiesManager.getInstance().isLoading() && !map.getMarkers().isEmpty());
		return map;
	}

	@Test
	public void nearbyOpportunitiesShowAsOneGroupThatOpensTheirList() throws Exception {
		GoogleMap map = openMap();
		// the two in Washington, close together; the one in Baltimore is past 30 miles
		assertEquals(2, OpportunitiesManager.getInstance().getAll().size());
		assertEquals(1, map.getMarkers().size());
		// Clicking the single grouped marker moves to the list screen, and that list holds both
		// opportunities.
		map.clickMarker(map.getMarkers().get(0));
		app.idle();
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_OPPORTUNITIES_LIST, app.screen());
		assertEquals(2, ((ListView) app.activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void opportunitiesLoadForAPasswordWithAnAmpersand() throws Exception {
		// The password holds an ampersand. Both opportunities still load, so the credentials reach
		// the server intact.
		openMap("checker", "s3cret&more");
		assertEquals(2, OpportunitiesManager.getInstance().getAll().size());
	}

	@Test
	public void summaryThenApplyBringsTheSurveyToTheInbox() throws Exception {
		openMap();
		app.activity.findViewById(R.id.buttonList).performClick();
		// Row 0 of the list opens the summary screen. The opportunity being applied for is kept in
		// the static applyingFor.
		app.rowView(0, 0).performClick();
		app.idle();
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_OPPORTUNITIES_SUMMARY, app.screen());
		String instance = MobiAuditApplication.applyingFor.getSurveyInstanceId();

		// what the summary page does
		Object page = shadowOf((WebView) app.activity.findViewById(R.id.webView)).getJavascriptInterface("MobiAudit");
		// getSummaryXML runs on a separate thread. The summary string is only read once it is
		// non-null, and it must contain the server's Title field for that instance.
		fromPage(page, "getSummaryXML");
		app.waitFor(() -> call(page, "getTheSummaryString") != null);
		assertTrue(((String) call(page, "getTheSummaryString")).contains(app.server.instance(instance).fields.get("Title")));

		app.menu(R.id.menu_apply);
		Intent applyIntent = shadowOf(app.activity).getNextStartedActivity();
		ActivityController<ApplyActivity> apply = Robolectric.buildActivity(ApplyActivity.class, applyIntent).setup();
		WebView applyPage = (WebView) apply.get().findViewById(R.id.webView1);
		app.waitFor(() -> shadowOf(applyPage).getLastLoadedUrl() != null);
		// the apply page's form, sent as the page sends it, then its script's success()
		String url = shadowOf(applyPage).getLastLoadedUrl().replace("proxyCommand=applyforopp", "proxyCommand=apply") + "&comment=Happy+to";
		InputStream reply = new URL(url).openStream();
		reply.close();
		call(shadowOf(applyPage).getJavascriptInterface("MobiAuditApply"), "success");
		assertTrue(apply.get().isFinishing());

		// The result is delivered between pause and resume, as the system delivers it to an
		// activity returning to the front. The sync that follows marks the opportunity applied and
		// makes acceptance required on the inbox survey.
		app.controller.pause();
		shadowOf(app.activity).receiveResult(applyIntent, Activity.RESULT_OK, shadowOf(apply.get()).getResultIntent());
		app.controller.resume();
		app.waitForSync();
		assertTrue(MobiAuditApplication.applyingFor.getApplyed());
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_OPPORTUNITIES_LIST, app.screen());
		assertEquals("Happy to", app.server.instance(instance).applications.get("auditor"));
		assertTrue(app.survey(instance).isAcceptanceRequired());

		// the apply page's fail with a message: the error shows, and its OK closes the screen
		ApplyActivity again = Robolectric.buildActivity(ApplyActivity.class, applyIntent).setup().get();
		WebView againPage = (WebView) again.findViewById(R.id.webView1);
		app.waitFor(() -> shadowOf(againPage).getLastLoadedUrl() != null);
		// fail gets a JSON object whose "message" becomes the dialog text. The negative button
		// finishes the activity.
		fromPage(shadowOf(againPage).getJavascriptInterface("MobiAuditApply"), "fail", "{\"message\":\"Applications are closed\"}");
		app.idle();
		assertEquals("Applications are closed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
	}

	/** A bridge method called as the page calls it: on a thread of its own. */
	private static void fromPage(Object bridge, String method, String... args) throws Exception {
		// join blocks until the bridge call returns. Any exception is rethrown as a
		// RuntimeException on that thread, not in the test.
		Thread page = new Thread(() -> {
			try {
				call(bridge, method, args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		page.start();
		page.join();
	}

	/** A bridge method that takes only strings. */
	private static Object call(Object bridge, String method, String... args) throws Exception {
		// Every parameter type is String, so the lookup matches only the overload taking exactly
		// args.length strings. getMethod finds public methods only.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		return m.invoke(bridge, (Object[]) args);
	}
}
