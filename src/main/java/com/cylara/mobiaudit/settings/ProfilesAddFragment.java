/*
 * Screen for entering a new profile's username, password and server address, and saving it. The
 * save menu item runs doSave. In tour mode that only shows a warning. Otherwise it checks that all
 * three fields are filled and normalizes the address, then either saves at once or, for a plain
 * http address, asks for confirmation first. The answer arrives through onClick because the
 * fragment registers itself as the shared DialogConfirm listener. That path re-reads the fields
 * and reaches the same saveNewProfile step, which stores the profile, starts a background sync and
 * opens the inbox.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.DialogAlert;
import com.cylara.mobiaudit.common.DialogConfirm;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import java.util.UUID;

public class ProfilesAddFragment extends SherlockFragment implements
		DialogInterface.OnClickListener, HasFragmentOrder, HasFragmentTitle {

	private static final String TAG = ProfilesAddFragment.class.getName();
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Registering here, and again just before the warning is shown, makes the shared confirm
		// dialog report back to this fragment even after the view is recreated.
		DialogConfirm.setOnClickListener(this);		
		view = inflator.inflate(R.layout.settings_profiles_add, container, false);
		
		// tell activity we use the menu		
		setHasOptionsMenu(true);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.add_profile_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			doSave();
		} else if (item.getItemId() == R.id.menu_instructions) {
			doInstructions();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Empties the three input fields; it does nothing before the view exists.
	 */
	public void clear() {
		if(view != null) {
			((EditText) view.findViewById(R.id.profileAddUsername)).setText("");
			((EditText) view.findViewById(R.id.profileAddPassword)).setText("");
			((EditText) view.findViewById(R.id.profileAddURL)).setText("");
		}
	}
	
	// go to the profile instructions
	private void doInstructions() {
		MobiAudit activity = (MobiAudit) getActivity();
		activity.goProfileInstructions();
	}
	
	private void doSave() {
		if(MobiAuditApplication.getTour()) {
			MobiAudit activity = (MobiAudit) getActivity();
			FragmentManager fm = activity.getSupportFragmentManager();
			DialogAlert newFragment = DialogAlert.newInstance();
			newFragment.setTitle(getActivity().getString(R.string.title_warning));
			newFragment.setMessage(getActivity().getString(R.string.message_tour_opperation_not_allowed));
			newFragment.setOkButton(getActivity().getString(R.string.button_ok));
			newFragment.show(fm, "dialog");
		} else {
		
			// make sure the keyboard is hidden
			if(view != null)
			{
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
			}	

			// get the values
			String puname = ((EditText) view.findViewById(R.id.profileAddUsername)).getText().toString();
			String ppass = ((EditText) view.findViewById(R.id.profileAddPassword)).getText().toString();
			String purl = ((EditText) view.findViewById(R.id.profileAddURL)).getText().toString();

			// All three fields must be non-empty; a field holding only spaces still passes this
			// check.
			if (puname.length() == 0 || ppass.length() == 0 || purl.length() == 0 ) {
				
				MobiAudit activity = (MobiAudit) getActivity();
				FragmentManager fm = activity.getSupportFragmentManager();
				DialogAlert newFragment = DialogAlert.newInstance();
				newFragment.setTitle(getActivity().getString(R.string.title_all_fileds_required));
				newFragment.setMessage(getActivity().getString(R.string.message_all_fields_required));
				newFragment.setOkButton(getActivity().getString(R.string.button_ok));
				newFragment.show(fm, "dialog");

			} else {

				if(!(purl.startsWith("http://") || purl.startsWith("https://")))
					purl = "https://" + purl;
				
				// Shorthand expansion runs after the scheme is added, so a shorthand typed without
				// a scheme still ends up with https.
				purl = completeShorthand(purl);
				
				if(! (purl.startsWith("https://")) ) {
					
					// warn about non-secure connections
					MobiAudit activity = (MobiAudit) getActivity();
					FragmentManager fm = activity.getSupportFragmentManager();
					DialogConfirm newFragment = DialogConfirm.newInstance();
					newFragment.setTitle(Html.fromHtml(getActivity().getString(R.string.title_non_secure_connection_warning)).toString());
					newFragment.setMessage(Html.fromHtml(getActivity().getString(R.string.message_non_secure_connection_warning)).toString());
					newFragment.setOkButton(getActivity().getString(R.string.button_continue_anyway));
					DialogConfirm.setOnClickListener(this);
					newFragment.show(fm, "confirmDialog");
					
				} else {
					
					saveNewProfile(puname, ppass, purl);
				
				}
				
			}
			
		}
	}
	
	/**
	 * The shorthand "name..." stands for "name.cylara.com". The edit screen uses it too.
	 */
	static String completeShorthand(String purl) {
		if(purl.endsWith("..."))
			purl = purl.substring(0, purl.length()-2) + "cylara.com";
		return purl;
	}

	private void saveNewProfile(String puname, String ppass, String purl) {
		// save the profile
		Profile profile = new Profile(
				puname,
				ppass,
				purl);
		// Each new profile gets a fresh random UUID string as its id, which the list and edit
		// screens later use to find it.
		profile.setId(UUID.randomUUID().toString());
		ProfileManager pm = ProfileManager.getInstance();
		pm.add(profile);
	
		// The sync starts after the profile is stored so that its lookups include it; the view
		// then moves to the inbox.
		MobiAudit activity = (MobiAudit) getActivity();
	
		// do lookups
		activity.doBackgroundSync(true);
	
		// go to inbox
		activity.goInbox(true);
		
		
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {

		// get the values
		String puname = ((EditText) view.findViewById(R.id.profileAddUsername)).getText().toString();
		String ppass = ((EditText) view.findViewById(R.id.profileAddPassword)).getText().toString();
		String purl = ((EditText) view.findViewById(R.id.profileAddURL)).getText().toString();
		purl = completeShorthand(purl);

		saveNewProfile(puname, ppass, purl);
		
	}

	@Override
	public int getFragmentOrder() {
		return MobiAuditApplication.FRAGMENT_ORDER_PROFILE_ADD;
	}

	@Override
	public String getFragmentTitle() {
		return MobiAuditApplication.getAppContext().getString(R.string.title_add_profile);
	}
	
}
