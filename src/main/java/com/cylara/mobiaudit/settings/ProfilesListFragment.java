/*
 * Lists the stored profiles and lets the user open one for editing or add one. The list adapter
 * reads straight from the ProfileManager singleton by position. The fragment registers as that
 * manager's observer, so each data change refreshes the list. Adding is allowed only while no
 * profile exists; otherwise an alert says just one profile is allowed. Tapping a row passes that
 * profile's id to the activity's edit screen.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.DialogAlert;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

public class ProfilesListFragment extends SherlockListFragment implements
		ProfileManager.ProfileManagerObserver, HasFragmentOrder, HasFragmentTitle {

	private static final String TAG = ProfilesListFragment.class.toString();
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {

		// tell the activity we use menu options
		setHasOptionsMenu(true);		
		
		View rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.settings_profiles_list, null);

		final ProfileManager pm = ProfileManager.getInstance();
		// Once registered, profileManagerDataChanged fires on each change, and that callback uses
		// the list adapter set below.
		pm.setObserver(this);
		
		// Make a simple adapter
		BaseAdapter adapter = new BaseAdapter() {

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// Each row is inflated anew and filled from the profile at the same position. The
				// username becomes the title, the short address appears in parentheses, and the
				// icon is green or red depending on the active flag.
				View view = inflater.inflate(
						R.layout.settings_profiles_list_row, null);
				
				Profile profile = pm.getProfileById(position);
				String url = profile.getUrlShort();
				((TextView) view.findViewById(R.id.profileListTitle))
					.setText(profile.getUsername());
				((TextView) view.findViewById(R.id.profileListSubTitle))
					.setText("(" + url + ")");

				if(profile.getActive())
					((ImageView) view.findViewById(R.id.profileListImage))
					.setImageResource(R.drawable.profile_green);
				else
					((ImageView) view.findViewById(R.id.profileListImage))
					.setImageResource(R.drawable.profile_red);
				
				return view;
				
			}

			@Override
			public long getItemId(int location) {
				// The row position doubles as the item id.
				return location;
			}

			@Override
			public Object getItem(int location) {
				return pm.getProfileById(location);
			}

			@Override
			public int getCount() {
				// The count is read live from the manager, so notifyDataSetChanged alone is enough
				// to show added or removed profiles.
				return pm.count();
			}
		};

		// set the adapter
		setListAdapter(adapter);

		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.profile_list_fragment, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_add_profile) {
			
			ProfileManager pm = ProfileManager.getInstance();
			// With zero profiles the add screen opens, and any existing profile blocks adding.
			if (pm.count() == 0)
				((MobiAudit)getActivity()).goAddProfile();
			else
			{
				FragmentManager fm = getActivity().getSupportFragmentManager();
				DialogAlert newFragment = DialogAlert.newInstance();
				newFragment.setTitle(getActivity().getString(R.string.title_all_one_profile));
				newFragment.setMessage(getActivity().getString(R.string.message_all_one_profile));
				newFragment.setOkButton(getActivity().getString(R.string.button_ok));
				newFragment.show(fm, "dialog");				
			}
			
		}

		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// get the activity view to execute code
		MobiAudit activity = (MobiAudit) getActivity();
		
		ProfileManager pm = ProfileManager.getInstance();		
		// The position maps to a profile through the same getProfileById lookup the adapter uses,
		// so the tapped row and the edited profile match.
		Profile profile = pm.getProfileById(position);
		String profileId = profile.getId();
		
		// call the method in that class
		activity.goEditProfile(profileId);
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void profileManagerDataChanged() {
		// reload the list view
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public int getFragmentOrder() {
		return MobiAuditApplication.FRAGMENT_ORDER_PROFILES_LIST;
	}

	@Override
	public String getFragmentTitle() {
		return MobiAuditApplication.getAppContext().getString(R.string.title_profiles);
	}
	
}
