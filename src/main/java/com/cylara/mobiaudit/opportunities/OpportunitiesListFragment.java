/*
 * Shows open opportunities as a list whose rows come from OpportunitiesManager's list data. The
 * fragment is the manager's listener only while resumed, and it redraws rows when a logo download
 * succeeds. Row clicks reach onClick, which reads the action and row from view tags: "summary"
 * opens the summary screen in the hosting MobiAudit activity and "apply" starts ApplyActivity for
 * a result. onActivityResult marks the stored row as applied and refreshes the list when the
 * returned success extra is true.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import java.util.ArrayList;

public class OpportunitiesListFragment extends SherlockListFragment implements HasFragmentOrder,
		OpportunitiesManager.OnOpportunitiesListener, View.OnClickListener, HasFragmentTitle {


	public OpportunitiesListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OpportunitiesManager om = OpportunitiesManager.getInstance();
		ArrayList<MailboxRow> data = om.getListData();
		// The adapter reads the list it is given on every getCount and getView, so changes to that
		// list show once the views are redrawn.
		setListAdapter(new OpportunitiesListAdapter(data, inflater, om, this));
		return inflater.inflate(R.layout.opportunities_list, container, false);
	}

	@Override
	public void onResume() {
		// Registered here and cleared in onPause, so manager callbacks reach this fragment only
		// while it is in the foreground.
		OpportunitiesManager.getInstance().setOnProfileUpdateListener(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		OpportunitiesManager.getInstance().setOnProfileUpdateListener(null);
		super.onPause();
	}

	@Override
	public void onProfileUpdate(Profile profile) {
	}

	@Override
	public void onImageDownloaded(String url, Boolean result) {
		// Only a successful download redraws; invalidateViews calls getView again, so rows can
		// pick up the cached thumbnail.
		if (result) {
			getListView().invalidateViews();
		}
	}

	@Override
	public int getFragmentOrder() {
		return MobiAuditApplication.FRAGMENT_ORDER_OPPORTUNITIES_LIST;
	}

	class OpportunitiesListAdapter extends BaseAdapter {
		
        /**
         * One placeholder drawable is shared by every row whose logo is still loading.
         */
        private Drawable loading = new TextDrawable2(MobiAuditApplication.getAppContext().getString(R.string.loading));
		
		ArrayList<MailboxRow> data;
		LayoutInflater inflater;
		OpportunitiesManager om;
		OpportunitiesListFragment opportunitiesListFragment;
	    
		public OpportunitiesListAdapter(ArrayList<MailboxRow> data, LayoutInflater inflater, OpportunitiesManager om,
				OpportunitiesListFragment opportunitiesListFragment) {
			this.data = data;
			this.inflater = inflater;
			this.om = om;
			this.opportunitiesListFragment = opportunitiesListFragment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.opportunities_list_item, null);
			view.setClickable(true);
			view.setOnClickListener(opportunitiesListFragment);
			
			MailboxRow item = data.get(position);
			// onClick reads these tags back to pick the action and the row.
			view.setTag(R.id.keyAction, "summary");
			view.setTag(R.id.keyItem, item);

			TextView textTitle = (TextView) view.findViewById(R.id.title);
			TextView textSurveyName = (TextView) view.findViewById(R.id.surveyName);
			TextView textLocation = (TextView) view.findViewById(R.id.location);
			TextView textDistance = (TextView) view.findViewById(R.id.distance);
			TextView textDueDate = (TextView) view.findViewById(R.id.duedate);
			TextView textPay = (TextView) view.findViewById(R.id.pay);
			TextView textProfile = (TextView) view.findViewById(R.id.profile);
            
			ImageView imageLogo = (ImageView) view.findViewById(R.id.locationLogo);

			textProfile.setText(item.getProfile().getProfileStringInbox());
			textTitle.setText(Html.fromHtml(item.getTitle()));
			textSurveyName.setText(Html.fromHtml(item.getLocationName() != null ? item.getLocationName() : ""));
			textLocation.setText(item.getLocationCity());
			// A distance of 3.2 is shown as the label followed by "3.2 (mi)".
			textDistance.setText(view.getContext().getString(R.string.oppos_distance) + " " + item.getDistanceInMiles() + " (mi)");
			textDueDate.setText(view.getContext().getString(R.string.oppos_due_date) + " " + item.getDueDateLocal());
			textPay.setText(view.getContext().getString(R.string.oppos_pay) + " " + item.getPayRate() + " " + item.getCurrency());
			
			// A null, empty or whitespace-only logo URL gets the no-image picture and background.
			if (item.getLocationLogo() != null && !item.getLocationLogo().trim().equals("")) {
				Drawable thumb = om.getBigThumb(item);
				
				// On a cache miss the row shows the placeholder and a download starts; a later
				// successful onImageDownloaded redraws the rows so this check runs again.
				if (thumb == null) {
					thumb = loading;
					om.loadDrawable(item);
				}
	
				imageLogo.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.transparent_color));
				imageLogo.setImageDrawable(thumb);
			} else {
				imageLogo.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color));
				imageLogo.setImageDrawable(MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage));
			}
	
			return view;
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so they change if the list changes.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public int getCount() {
			return data.size();
		}
	}


	@Override
	public void onClick(View button) {
		// Both tags are set per row in getView.
		String action = (String) button.getTag(R.id.keyAction);
		
		final MailboxRow item = (MailboxRow) button.getTag(R.id.keyItem);
		if ("summary".equals(action)) {
			MobiAudit activity = (MobiAudit) getActivity();
			activity.goOpportunitiesSummary(item);
		} else
		if ("apply".equals(action)) {
			// The item is kept in a static field so onActivityResult can mark it.
			applyingFor = item;
			Intent intent = new Intent(getActivity(), ApplyActivity.class);
			intent.putExtra(MobiAuditApplication.EXTRAKEY_INSTANCE_ID, item.getSurveyInstanceId());
			intent.putExtra(MobiAuditApplication.EXTRAKEY_PROFILE_ID, item.getProfileId());
			startActivityForResult(intent, MobiAuditApplication.REQUIEST_CODE_OPPOTRUNITIES_APPLY);
		}
	}

	public static MailboxRow applyingFor = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignored unless the request code matches and the result carries the success extra; a back
		// press sets no result, so data is null.
		if (requestCode != MobiAuditApplication.REQUIEST_CODE_OPPOTRUNITIES_APPLY || data == null || !data.hasExtra(MobiAuditApplication.EXTRAKEY_SUCCESS)) {
			return;
		}
		
		MobiAudit activity = (MobiAudit) getActivity();
		
		boolean success = data.getBooleanExtra(MobiAuditApplication.EXTRAKEY_SUCCESS, false);
		if (success) {
			// The flag is set on the row object itself, and notifyDataSetChanged makes the list
			// redraw from it.
			applyingFor.setApplyed(true);
			((OpportunitiesListAdapter)getListAdapter()).notifyDataSetChanged();
			Toast.makeText(activity, R.string.oppo_apply_success_toast, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onProfileRemoved(String profileId) {
	}

	@Override
	public String getFragmentTitle() {
		return MobiAuditApplication.getAppContext().getString(R.string.title_open_opportunities);
	}
}
