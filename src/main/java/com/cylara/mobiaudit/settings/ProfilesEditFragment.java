/*
 * Screen for changing, deactivating or deleting one stored profile, identified by the static
 * profileId that callers set through setProfileId before the view is created. onCreateView fills
 * the fields from ProfileManager through init, and tapping the status icon toggles the profile's
 * active flag. Both save and delete can end in a DialogConfirm whose answer comes back to onClick,
 * and the deleting flag tells onClick which dialog was confirmed. Both profileId and that flag are
 * kept in the instance state, so a recreated fragment resumes the same choice.
 */
package com.cylara.mobiaudit.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.util.HttpHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.util.Locale;

public class ProfilesEditFragment extends SherlockFragment implements DialogInterface.OnClickListener, HasFragmentOrder, HasFragmentTitle  {

	private static final String BUNDLEKEY_DELETING = "BUNDLEKEY_DELETING";
	private static final String PROFILEID_BUNDLEKEY = "profileId";
	
	/**
	 * Shared by every instance of this class. setProfileId writes it, and it outlives a fragment
	 * recreation as long as the process lives.
	 */
	static String profileId;
	
	private static final String TAG = ProfilesEditFragment.class.getName();
	View view;
	/**
	 * True while the delete confirmation is the pending dialog. It becomes false once the
	 * non-secure save warning is shown, so that onClick saves instead of deleting.
	 */
	boolean deleting = false;
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		
		// Registers this fragment as the shared confirm listener so that a dialog restored after
		// recreation reports here.
		DialogConfirm.setOnClickListener(this);

		view = inflator.inflate(R.layout.settings_profiles_edit, container, false);
		
		// The static id is restored from the bundle only when it was lost. A value still in memory
		// takes precedence. The pending-delete flag is always restored.
		if(savedInstanceState != null)
		{
			if(ProfilesEditFragment.profileId == null)
				ProfilesEditFragment.profileId = savedInstanceState.getString(PROFILEID_BUNDLEKEY);
			deleting = savedInstanceState.getBoolean(BUNDLEKEY_DELETING);
		}
		
		// init expects profileId to name a stored profile, because it reads that profile's fields
		// directly.
		init();
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.edit_profile_fragment, menu);
		
		// The status image is refreshed again once the menu exists, using the profile as currently
		// stored.
		ProfileManager pm = ProfileManager.getInstance();
		Profile profile = pm.getProfile(profileId);
		updateStatusImage(profile);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// In tour mode every menu item is blocked, and only the warning dialog is shown.
		if(!MobiAuditApplication.getTour()) {
	
			if(item.getItemId() == R.id.menu_save) {
				profileSave();
			} else if(item.getItemId() == R.id.menu_delete) {
				profileDelete();
			}
			
			return super.onOptionsItemSelected(item);
			
		} else {
			
			MobiAudit activity = (MobiAudit) getActivity();
			FragmentManager fm = activity.getSupportFragmentManager();
			DialogAlert newFragment = DialogAlert.newInstance();
			newFragment.setTitle(getActivity().getString(R.string.title_warning));
			newFragment.setMessage(getActivity().getString(R.string.message_tour_opperation_not_allowed));
			newFragment.setOkButton(getActivity().getString(R.string.button_ok));
			newFragment.show(fm, "dialog");
					
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Both values are written here so that onCreateView can restore them after the fragment is
		// recreated.
		bundle.putString(PROFILEID_BUNDLEKEY, profileId);
		bundle.putBoolean(BUNDLEKEY_DELETING, deleting);
		super.onSaveInstanceState(bundle);
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		ProfilesEditFragment.profileId = profileId;
	}

	/**
	 * Copies the stored username, password and address into the fields, and turns the status image
	 * into a toggle for the active flag.
	 */
	public void init() {
		
		ProfileManager pm = ProfileManager.getInstance();
		Profile profile = pm.getProfile(profileId);
		
		((EditText) view.findViewById(R.id.profileEditUsername)).setText(profile.getUsername());
		((EditText) view.findViewById(R.id.profileEditPassword)).setText(profile.getPassword());
		((EditText) view.findViewById(R.id.profileEditURL)).setText(profile.getUrl());
		
		updateStatusImage(profile);
		view.findViewById(R.id.imageProfileEditStatus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileDeactivate();
			}
		});
	}
	
	private void updateStatusImage(Profile profile) {
		// A missing profile leaves the image as it is.
		if (profile != null) {
			statusImageState(profile.getActive());
		}
	}
	
	private void statusImageState(Boolean active) {
		if (view != null) {
			ImageView statusImage = (ImageView) view.findViewById(R.id.imageProfileEditStatus);
			if (statusImage != null) {
				// Green marks an active profile, and red marks an inactive one.
				if (active) {
					statusImage.setImageResource(R.drawable.profile_green);
				} else {
					statusImage.setImageResource(R.drawable.profile_red);
				}
			}
		}
	}
	
	private void profileDeactivate() {
		// toggleActive returns the profile after its flag is flipped. Once the profile is inactive
		// its opportunities are removed; reactivating it removes nothing.
		Profile profile = ProfileManager.getInstance()
			.toggleActive(profileId);
		
		// remove items from this profile
		if (!profile.getActive()) {
			OpportunitiesManager om = OpportunitiesManager.getInstance();
			om.removeProfile(profile.getId());
		}
		
		updateStatusImage(profile);
	}
	
	private void profileDelete() {
		
		MobiAudit activity = (MobiAudit) getActivity();
		FragmentManager fm = activity.getSupportFragmentManager();
		// Create and show the dialog.
		deleting = true;
		// deleting is set before the dialog is shown so that onClick takes the delete branch when
		// the user confirms.
		DialogConfirm newFragment = DialogConfirm.newInstance();
		newFragment.setTitle(getActivity().getString(R.string.title_delete_profile));
		newFragment.setMessage(getActivity().getString(R.string.message_delete_profile));
		DialogConfirm.setOnClickListener(this);
		newFragment.show(fm, "confirmDialog");
	}

	private void profileSave() {

		// get the values
		String puname = ((EditText) view.findViewById(R.id.profileEditUsername)).getText().toString();
		String ppass = ((EditText) view.findViewById(R.id.profileEditPassword)).getText().toString();
		String purl = ((EditText) view.findViewById(R.id.profileEditURL)).getText().toString();

		// Same checks and normalization as the add screen: all fields must be filled, https is
		// added when no scheme is given, and then the shorthand is expanded.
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
			
			purl = ProfilesAddFragment.completeShorthand(purl);
			
			if(! (purl.startsWith("https://")) ) {
				
				// warn about non-secure connections
				deleting = false;
				// Clears any delete intent left from an earlier dialog so that confirming this
				// warning saves the edit.
				MobiAudit activity = (MobiAudit) getActivity();
				FragmentManager fm = activity.getSupportFragmentManager();
				DialogConfirm newFragment = DialogConfirm.newInstance();
				newFragment.setTitle(Html.fromHtml(getActivity().getString(R.string.title_non_secure_connection_warning)).toString());
				newFragment.setMessage(Html.fromHtml(getActivity().getString(R.string.message_non_secure_connection_warning)).toString());
				newFragment.setOkButton(getActivity().getString(R.string.button_continue_anyway));
				DialogConfirm.setOnClickListener(this);
				newFragment.show(fm, "confirmDialog");
				
			} else {
				
				doSaveTheProfile(puname, ppass, purl);
			
			}
			
		}
		
	}
	
	private void doSaveTheProfile(String puname, String ppass, String purl) {
		// replace the existing profile, keeping its active state
		ProfileManager pm = ProfileManager.getInstance();
		
		// The old profile supplies the active flag, so editing never changes whether the profile
		// is active. Reusing the same id lets updateProfile replace the profile in place.
		Profile oldProfile = pm.getProfile(ProfilesEditFragment.profileId);
		
		Profile profile = new Profile(
			puname,
			ppass,
			purl,
			oldProfile.getActive());
		profile.setId(ProfilesEditFragment.profileId);
		
		pm.updateProfile(ProfilesEditFragment.profileId, profile);

		MobiAudit activity = (MobiAudit) getActivity();
		// After the update a sync starts and the view returns to the profile list.
		activity.doBackgroundSync(true);
		activity.goProfileList();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// deleting picks the action: it is true after profileDelete and false after the non-secure
		// warning from profileSave.
		if(deleting)
		{
			ProfileManager pm = ProfileManager.getInstance();
			// The profile is read before deletion because the background task still needs its
			// address, username and password.
			final Profile profile = pm.getProfile(ProfilesEditFragment.profileId);

			ProfileManager.getInstance().deleteProfile(ProfilesEditFragment.profileId);
			OpportunitiesManager om = OpportunitiesManager.getInstance();
			om.removeProfile(ProfilesEditFragment.profileId);
	
			MobiAudit activity = (MobiAudit) getActivity();
			activity.goProfileList();
	
			// unregister notifications for the deleted profile in the background
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... arg0) {
					HttpHelper http = new HttpHelper();
					// The unregister request is built from format strings on the application
					// class, filled with the profile's address and its URL-escaped credentials.
					// The result is only logged.
					http.setUrl(String.format(Locale.US, MobiAuditApplication.UNREGISTER_FOR_GCM_URL, profile.getUrl()));
					http.setPostBody(String.format(Locale.US, MobiAuditApplication.UNREGISTER_FOR_GCM_POST_BODY, 
			                StringHelper.UrlEscape(profile.getUsername()), 
			                StringHelper.UrlEscape(profile.getPassword())));
					String result = http.post();
					Log.w(TAG, "GCM: unregister result- " + result);
					return null;
				}
			};
			
			// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is
			// named to let this request run in parallel. Older versions use execute, which already
			// ran tasks on a pool.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			else
				asyncTask.execute(new Void[]{});
			
		}
		else
		{
		// get the values
		String puname = ((EditText) view.findViewById(R.id.profileEditUsername)).getText().toString();
		String ppass = ((EditText) view.findViewById(R.id.profileEditPassword)).getText().toString();
		String purl = ((EditText) view.findViewById(R.id.profileEditURL)).getText().toString();
		purl = ProfilesAddFragment.completeShorthand(purl);
	
		doSaveTheProfile(puname, ppass, purl);
		}
	}

	@Override
	public int getFragmentOrder() {
		return MobiAuditApplication.FRAGMENT_ORDER_PROFILE_EDIT;
	}

	@Override
	public String getFragmentTitle() {
		return MobiAuditApplication.getAppContext().getString(R.string.title_edit_profile);
	}
	
}
