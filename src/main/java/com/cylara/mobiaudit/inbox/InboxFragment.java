/*
 * Shows the SurveyManager's filtered surveys as a list, with an adapter chosen by the inbox-view
 * preference and registered as the manager's observer. Tapping a row opens SurveyActivity when the
 * survey may be worked on, and shows warnings when certification or acceptance is required. A long
 * press stores the survey in a static field and opens a context menu that can show its ids. A
 * decline result from the survey screen is saved in static fields and turned into a decline-reason
 * prompt on the next onResume. The options menu wires the sync button and hands the sync status
 * views to the host MobiAudit activity.
 */
package com.cylara.mobiaudit.inbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.DialogAlert;
import com.cylara.mobiaudit.common.DialogConfirm;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.common.PromptDialogFragment;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.sync.SyncAsync;

public class InboxFragment extends SherlockListFragment implements
		HasFragmentOrder, View.OnClickListener, HasFragmentTitle {
	private static final String TAG=InboxFragment.class.getName();
	InboxItemAdapter adapter;
	/**
	 * Set by a long press or by a decline result in onActivityResult, and read by the show-id
	 * handler. Being static, it is shared by all instances in the process.
	 */
	public static Survey contextmenuSelectedSurvey;
	/**
	 * Set in onActivityResult and consumed once in onResume.
	 */
	private static boolean declineWhenReturn = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// "detailed" selects InboxItemAdapter and "basic" selects InboxItemAdapterBasic; any other
		// value, including an unrecognised one, selects InboxItemAdapterNormal. Both of those are
		// stored in an InboxItemAdapter field, so they are subtypes of it.
		String preferenceInboxView = sharedPref.getString(MobiAuditApplication.PREF_INBOX_VIEW, getString(R.string.pref_inbox_view_default));
		
		if ("detailed".equals(preferenceInboxView)) {
			adapter = new InboxItemAdapter(inflater,
					SurveyManager.getInstance(), this);
		}
		else if ("basic".equals(preferenceInboxView)) {
			adapter = new InboxItemAdapterBasic(inflater,
					SurveyManager.getInstance(), this);
		}
		else {
			adapter = new InboxItemAdapterNormal(inflater,
					SurveyManager.getInstance(), this);
		}

		SurveyManager.getInstance().setObserver(adapter);
		
		setHasOptionsMenu(true);
		setListAdapter(adapter);
		return inflater.inflate(R.layout.inbox_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final ListView listView = getListView();
		registerForContextMenu(listView);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View rowView, int position, long id) {
				SurveyManager sm=SurveyManager.getInstance();
				Survey item=sm.getFiltered(position);
				
				
				contextmenuSelectedSurvey=item;
				getActivity().openContextMenu(listView); // Show context menu

				return true;
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.inbox_fragment_context, menu);
		menu.removeItem(R.id.contextmenu_decline); // Decline is not offered from the context menu
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.contextmenu_decline) {
			declineClicked();
		}
		else if (item.getItemId() == R.id.contextmenu_showid) {
			// Show id for selected Survey:
			DialogAlert dialog = DialogAlert.newInstance();
			dialog.setTitle(getString(R.string.title_survey_id));
			
			// Uses the survey stored by the long press; the three ids are separated by <br>
			// markup.
			String message = getString(R.string.message_survey_id) + " " + contextmenuSelectedSurvey.id + "<br>";
			message += getString(R.string.message_proto_id) + " " + contextmenuSelectedSurvey.protoId + "<br>";
			message += getString(R.string.message_location_id) + " " + contextmenuSelectedSurvey.locid;
			
			dialog.setMessage(message);

			dialog.setOkButton(getString(R.string.button_ok));

			dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_ID_DIALOG");
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets the dialog id and the Yes listener through static calls on DialogConfirm before showing
	 * it. Yes leads to the reason prompt.
	 */
	private void declineClicked() {
		DialogConfirm.setDialogId("CONFIRM_DECLINE");
		DialogConfirm confirmDialog = DialogConfirm.newInstance();
		confirmDialog.setTitle(getString(R.string.title_attention));
		confirmDialog.setMessage(getString(R.string.message_confirm_decline));
		confirmDialog.setOkButton(getString(R.string.button_yes));
		confirmDialog.setCancelButton(getString(R.string.button_no));
		DialogConfirm.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				declineConfirmed();
			}
		});
		confirmDialog.show(getActivity().getSupportFragmentManager(), "confirmDecline");
	}

	/**
	 * Prompts for a decline reason with empty initial text; the dialog is shown under the tag
	 * DECLINE_REASON.
	 */
	protected void declineConfirmed() {
		PromptDialogFragment dialog = PromptDialogFragment.newInstance(
				R.string.title_decline_reason, R.string.message_decline_reason,
				R.string.button_ok, R.string.button_cancel, "");
		dialog.show(getActivity().getSupportFragmentManager(),
				"DECLINE_REASON");
	}

	@Override
	public void onResume() {
		// Always register self as Observer on resume (maybe a different observer has taken over):
		SurveyManager.getInstance().setObserver(adapter);

		super.onResume();
		// Refreshes the list before the decline check, so changes from the survey screen are
		// visible under the prompt.
		update();
		Log.i(TAG,"IF: onResume "+declineWhenReturn);
		if (declineWhenReturn) {
			// Cleared before the prompt, so each returned decline shows it once.
			declineWhenReturn=false;
			declineConfirmed();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.inbox_fragment, menu);
		View actionSyncView = menu.findItem(R.id.menu_sync).getActionView();

		MobiAudit activity = (MobiAudit) getActivity();
		ImageButton syncButton = (ImageButton) actionSyncView
				.findViewById(R.id.buttonSync);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MobiAudit) getActivity()).buttonClickSync(v);
			}
		});
		
		// The badge shows the count of filtered surveys.
		activity.setInboxBadge(SurveyManager.getInstance().countFiltered());
		
		// The status views must be handed over before updateSyncNavStatus(), which the activity
		// uses to show the sync state.
		activity.syncNavErrors = actionSyncView.findViewById(R.id.syncNavErrors);
		activity.syncNavLoading = actionSyncView.findViewById(R.id.syncNavLoading);
		activity.syncNavWarning = actionSyncView.findViewById(R.id.syncNavWarning);
		activity.syncNavSuccess = actionSyncView.findViewById(R.id.syncNavSuccess);
		activity.syncNavCompleteBadge = (TextView)actionSyncView.findViewById(R.id.syncNavCompleteBadge);
		activity.updateSyncNavStatus();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		SurveyManager sm = SurveyManager.getInstance();
		InboxManager im = InboxManager.getInstance();
		Survey surveyTmp = sm.getFiltered(position);
		
		// The key is the profile id followed by the survey id, so profile 7 and survey 12 give
		// "712". A tap on the survey currently being synced is ignored.
		String surveyIdTmp=""+surveyTmp.getProfile().getId()+surveyTmp.getId();
		if (surveyIdTmp.equals(SyncAsync.getInstance().surveyIdSyncing))
			return;
		
		// The survey must still be present in its profile's inbox; otherwise the tap does nothing.
		Inbox inbox = im.getInboxByProfile(surveyTmp.getProfile().getId());
		if (inbox == null) return;
		Survey surveyFromInbox = inbox.getSurveyById(surveyTmp.getId());
		if (surveyFromInbox==null) return;
		
		// Grayed, submitting or declined surveys do nothing on tap. The certification and
		// acceptance checks below each show their own warning, so both can appear.
		if (!surveyTmp.isCertificationRequired() && !surveyTmp.isAcceptanceRequired() && ! surveyTmp.getGrayed() && ! surveyTmp.submitting && ! surveyTmp.decline) {
			
			Intent startIntent = new Intent(getActivity(),
					SurveyActivity.class);
			startIntent.putExtra(MobiAuditApplication.EXTRAKEY_SURVEY_ID, surveyTmp.getId());
			startIntent.putExtra(MobiAuditApplication.EXTRAKEY_PROFILE_ID,
					surveyTmp.getProfile().getId());
			startIntent.putExtra(MobiAuditApplication.EXTRAKEY_PROTO_ID,
					surveyTmp.getProtoId());
			
			// SyncAsync receives the same key for the survey that is being opened.
			SyncAsync.getInstance().surveyIdSkip=surveyIdTmp;
			// The same request code is the one onActivityResult checks.
			getActivity().startActivityForResult(startIntent,
				MobiAuditApplication.REQUIEST_CODE_SURVEY);
						
		}
		if (surveyTmp.isCertificationRequired())
		{
			DialogAlert dialog = DialogAlert.newInstance();
			dialog.setTitle(getString(R.string.title_warning));
			String message = getString(R.string.message_certification_required);
			dialog.setMessage(message);
			dialog.setOkButton(getString(R.string.button_ok));
	
			dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_CERTIFICATION_WARNING");
		}
		if (surveyTmp.isAcceptanceRequired())
		{
			DialogAlert dialog = DialogAlert.newInstance();
			dialog.setTitle(getString(R.string.title_warning));
			String message = getString(R.string.message_accept_required);
			dialog.setMessage(message);
			dialog.setOkButton(getString(R.string.button_ok));
	
			dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_ACCEPT_WARNING");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"IF: onActivityResult");
		if (requestCode == MobiAuditApplication.REQUIEST_CODE_SURVEY) {
			// The list is refreshed for any result of the survey request.
			update();
			// The survey was declined from within the survey screen
			if (resultCode == MobiAuditApplication.RESULT_CODE_DECLINE_SURVEY) {

				declineWhenReturn = true;
				// A decline result needs non-null data. If the inbox lookup throws, the error is
				// printed, the selected survey keeps its previous value, and the flag stays set.
				String surveyId = data.getStringExtra(MobiAuditApplication.EXTRAKEY_SURVEY_ID);
				String profileId = data.getStringExtra(MobiAuditApplication.EXTRAKEY_PROFILE_ID);
				try {
					InboxManager im = InboxManager.getInstance();
					Inbox inbox = im.getInboxByProfile(profileId);
					contextmenuSelectedSurvey = inbox.getSurveyById(surveyId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes the adapter back from the list view, so the field follows whatever the list holds.
	 * Exceptions are caught and printed: getListView() throws before the view exists, and a
	 * non-InboxItemAdapter would fail the cast.
	 */
	public void update() {
		try {
			adapter = (InboxItemAdapter) getListView().getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getFragmentOrder() {
		return MobiAuditApplication.FRAGMENT_ORDER_INBOX;
	}

	@Override
	public void onClick(View view) {
		if (view instanceof Button) {
			Button button = (Button)view;
			if (button.getTag() instanceof Survey) {
				Survey survey = (Survey)button.getTag();
				if (survey.getProfile() != null) 
				{
					if (button.getId() == R.id.surveySubmit) {
						((MobiAudit)getActivity()).submitSurvey(survey);
					} else if (button.getId() == R.id.surveyAccept) {
						((MobiAudit)getActivity()).acceptSurvey(survey);
					}
					
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Refreshes the list through update().
	 */
	public void surveyManagerDataChanged() {
		update();
	}

	@Override
	public String getFragmentTitle() {
		// Uses the application context rather than the activity, so the title does not depend on
		// the fragment being attached.
		return MobiAuditApplication.getAppContext().getString(R.string.title_inbox);
	}

}
