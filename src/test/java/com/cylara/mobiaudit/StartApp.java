/*
 * Boots the app against the loopback survey server, prints the first screen, signs in as auditor
 * and prints the screen again. Each print idles the app first so pending work shows, then walks
 * the visible view tree under the container. The finally block closes the driver even if sign-in
 * throws.
 */
package com.cylara.mobiaudit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixravan.IRCount.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would: MobiAudit on a new install, with the survey server replacement
 * on loopback. It prints the first screen, then signs in as auditor and prints the synced inbox.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		try {
			System.out.println("Survey server replacement on " + app.server.url());
			print(app);
			app.signIn("auditor", "secret");
			print(app);
		} finally {
			app.close();
		}
	}

	private static void print(AppDriver app) {
		app.idle();
		System.out.println("== " + app.activity.getSupportActionBar().getTitle());
		print(app.activity.findViewById(R.id.container), "  ");
	}

	/**
	 * Invisible views are skipped along with everything under them. An EditText prints as "[hint:
	 * text]". Other TextViews print only when they have text. Each child of an AdapterView gets a
	 * "-" line and two extra spaces of indent, so list rows stay apart; other groups keep the
	 * parent's indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			boolean row = group instanceof android.widget.AdapterView;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (row) {
					System.out.println(indent + "-");
				}
				print(group.getChildAt(i), row ? indent + "  " : indent);
			}
		}
	}
}
