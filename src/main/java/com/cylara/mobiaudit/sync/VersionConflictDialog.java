/*
 * Shows a dialog that compares a local and a server copy of a survey, marks the one saved later as
 * newer, and lets the user pick one or skip. The two surveys are set as fields by newInstance and
 * are kept across recreation as Gson JSON in the saved-state bundle. A click stores the clicked
 * button's view id in MobiAuditApplication and calls notifyAll on the application context, so a
 * thread waiting on that object can read the choice. The dialog then dismisses itself.
 */
package com.cylara.mobiaudit.sync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.util.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VersionConflictDialog extends DialogFragment implements android.view.View.OnClickListener {

	private static final String BUNDLEKEY_SURVEY_LOCAL  = "BUNDLEKEY_SURVEY_LOCAL";
	private static final String BUNDLEKEY_SURVEY_REMOTE = "BUNDLEKEY_SURVEY_REMOTE";

	Survey surveyLocal;
	Survey surveyRemote;
	
	/**
	 * One pattern both parses and formats, so every date shown on the buttons and compared in
	 * compateDates has minute precision in this form.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
	
	public static VersionConflictDialog newInstance(Survey itemLocal, Survey itemRemote) {
		VersionConflictDialog f = new VersionConflictDialog();
		f.surveyLocal = itemLocal;
		f.surveyRemote = itemRemote;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Back presses and outside taps cannot close the dialog, so it ends only through the three
		// buttons and onClick.
		setCancelable(false);
		
	    // After recreation the fields set by newInstance are gone, so both surveys are rebuilt
	    // from the JSON written in onSaveInstanceState before they are read below.
	    if (savedInstanceState != null) {
	    	Gson gson = new Gson();
	    	surveyLocal=gson.fromJson(savedInstanceState.getString(BUNDLEKEY_SURVEY_LOCAL),Survey.class);
	    	surveyRemote=gson.fromJson(savedInstanceState.getString(BUNDLEKEY_SURVEY_REMOTE),Survey.class);
	    }
	    
	    final View v = inflater.inflate(R.layout.version_conflict, container, false);

		final Button buttonLocal=(Button)v.findViewById(R.id.buttonLocal);
		final Button buttonRemote=(Button)v.findViewById(R.id.buttonServer);
		final Button buttonSkip=(Button)v.findViewById(R.id.buttonSkip);
		final TextView text=(TextView)v.findViewById(R.id.versionConflictInfo);
		
		buttonLocal.setOnClickListener(this);
		buttonRemote.setOnClickListener(this);
		buttonSkip.setOnClickListener(this);


		
		String infoHtml=String.format(Locale.US,getActivity().getString(R.string.message_version_conflict_survey), 
									StringHelper.unescapeType1(surveyLocal.getName()),
									StringHelper.unescapeType1(surveyLocal.getLocation()));
		
		text.setText(Html.fromHtml(infoHtml));
		text.setBackgroundDrawable(null);
		text.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		
		String dateLocal=formateDateString(surveyLocal.lastSaved);
		String dateRemote=formateDateString(surveyRemote.lastSaved);
		String isNewLocal="";
		String isNewRemote="";
		
		// Local is marked newer only when its time is strictly later. Equal times, or a local date
		// that is empty or cannot be parsed, mark the server copy instead.
		if (compateDates(dateLocal,dateRemote)){
			// local newer
			isNewLocal=getActivity().getString(R.string.version_conflict_newer);
		}
		else {
			// remote newer
			isNewRemote=getActivity().getString(R.string.version_conflict_newer);
		}
		buttonLocal.setText (Html.fromHtml(String.format(Locale.US,getActivity().getString(R.string.version_conflict_this_version), 
				dateLocal,
				isNewLocal
				)));
		
		buttonRemote.setText (Html.fromHtml(String.format(Locale.US,getActivity().getString(R.string.version_conflict_server_version), 
				dateRemote,
				isNewRemote
				)));
		
		buttonSkip.setText (Html.fromHtml(getActivity().getString(R.string.version_conflict_skip)));
		
		
		return v;
    }
	
	
	/**
	 * Returns true only when both strings parse and local is later. If local fails to parse, the
	 * method returns false at once. If only remote fails, it returns true.
	 */
	private boolean compateDates(String dateStrLocal, String dateStrRemote){
		boolean localNewer=true;
		Date dLocal, dRemote;
		try {
			dLocal = df.parse(dateStrLocal);
		} catch (ParseException e) {
			return false;
		}
		try {
			dRemote = df.parse(dateStrRemote);
		} catch (ParseException e) {
			return localNewer;
		}
		
		if (dLocal.compareTo(dRemote)>0){
			// local > remote
			return localNewer;					
		}
		else{
			return !localNewer;
		}
	}
	
	
	private String formateDateString(String date){
		String dateTmp=date;
		// A value with a 'T' separator is cut down to the dialog pattern: the 'T' becomes a space
		// and the text from the last ':' onward is dropped, so "...T10:20:30" becomes "... 10:20".
		// replace keeps the length, so the index taken from the original string still fits.
		if (date.indexOf("T")>0){
			dateTmp=date.replace('T', ' ').substring(0,date.lastIndexOf(':'));
		}

		Date dd;
		try {
			// On a parse failure the method returns an empty string, which compateDates then
			// treats as unparsable.
			dd = df.parse(dateTmp);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		if (dd==null)
			return "";

		return df.format(dd);
	}


	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Gson gson = new Gson();

		bundle.putString(BUNDLEKEY_SURVEY_LOCAL,gson.toJson(surveyLocal));
		bundle.putString(BUNDLEKEY_SURVEY_REMOTE,gson.toJson(surveyRemote));
		super.onSaveInstanceState(bundle);
	}


	@Override
	public void onClick(View v) {
		Context application = MobiAuditApplication.getAppContext();
		// notifyAll needs this monitor to be held. Setting the result inside the same block means
		// a woken waiter sees it.
		synchronized(application){
			MobiAuditApplication.setVersionConflictResult(v.getId());
			application.notifyAll();
		}
		dismiss();
	}
	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	return new Dialog(getActivity(), R.style.dialog);
    }
    
	
}
