/*
 * Binds the survey manager's filtered list of surveys to inbox rows in a list view. getCount and
 * getItem read that filtered list. getView inflates a row or recycles one, keeping its child views
 * in a ViewHolder stored as the row's tag, then updateCommon sets every flag-driven visual before
 * calling the overridable updateOther for the address area. The adapter also observes the survey
 * manager: on a data change it recomputes whether several profiles are active, rebinds the list
 * and forwards the event to the inbox fragment. Location logos are read from files on external
 * storage through a shared in-memory bitmap cache.
 */
package com.cylara.mobiaudit.inbox;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.SurveyMangerBasic;
import com.cylara.mobiaudit.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InboxItemAdapter extends BaseAdapter implements SurveyManager.SurveyManagerObserver {
	protected LayoutInflater inflater;
	private SurveyMangerBasic surveyManager;
	protected InboxFragment inboxFragment;
	protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * The constructor gives this a zero duration and fill-after, so starting it dims a row to half
	 * opacity at once and keeps it dimmed until the row's animation is cleared.
	 */
	protected AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
	/**
	 * True only when more than one profile is active; it decides whether each row shows its
	 * profile label.
	 */
	protected boolean bMultipleActiveProfiles = false; 
	protected int textColor;
	protected int datePastedColor;

	/**
	 * Holds one row's child views so a recycled row skips the findViewById lookups; it is stored
	 * as the row view's tag.
	 */
	static class ViewHolder {
		TextView surveyTitle;
		TextView surveyAddress;
		TextView surveyDueDate;
		TextView surveyProfile;
		TextView surveyWarningText;
		View surveyWarningsContainer;
		ImageView surveyHasAttachments;
		ImageView surveyAttachmentsAllowed;
		ImageView surveySaved; 
		ImageView surveySynced; 
		ImageView surveyUnsynced;
		ImageView locationLogo;
		Button surveySubmit; 
		Button surveyAccept;
		View submitProgress;
		View decliningProgress;
		int position;
		View itemBg;
		View certificationRequired;
		View surveyReturnedToShopper;
		TextView lastSubmit;
	}
	
	public InboxItemAdapter(LayoutInflater inflater, SurveyMangerBasic sm, InboxFragment inboxFragment) {
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		this.inflater = inflater;
		surveyManager = sm;
		this.inboxFragment = inboxFragment;
		// The profile flag is computed here so the first rows bind with a correct value.
		updateHasMultipleProfiles();
		textColor = Color.parseColor("#2d2d2d"); 
		datePastedColor = Color.parseColor("#da524a");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item;
		ViewHolder holder;

        // A recycled row already carries its holder in its tag; only a freshly inflated row needs
        // the lookups below.
        if (convertView != null) {
            item = convertView;
            holder = (ViewHolder) item.getTag();
        } else {
			item = inflater.inflate( R.layout.inbox_list_item, null);
            holder = new ViewHolder();
            holder.surveyTitle = (TextView) item.findViewById(R.id.surveyTitle);
            holder.surveyAddress = (TextView) item.findViewById(R.id.surveyLocation);
            holder.surveyDueDate = (TextView) item.findViewById(R.id.surveyDueDate);
            holder.surveyProfile = (TextView) item.findViewById(R.id.surveyProfile);
			holder.surveyWarningText = (TextView) item.findViewById(R.id.surveyWarnings);
			holder.surveyHasAttachments = (ImageView) item.findViewById(R.id.surveyHasAttachments);
			holder.surveyAttachmentsAllowed = (ImageView) item.findViewById(R.id.surveyAttachmentsAllowed);
			holder.surveySaved = (ImageView) item.findViewById(R.id.surveySaved);
			holder.surveySynced = (ImageView) item.findViewById(R.id.surveySynced);
			holder.surveyUnsynced = (ImageView) item.findViewById(R.id.surveyUnsynced);
			holder.locationLogo = (ImageView) item.findViewById(R.id.locationLogo);
			holder.surveyWarningsContainer = item.findViewById(R.id.surveyWarningsContainer);
			holder.surveySubmit = (Button) item.findViewById(R.id.surveySubmit);
			holder.surveyAccept = (Button) item.findViewById(R.id.surveyAccept);
			holder.submitProgress = item.findViewById(R.id.submittingProgress);
			holder.decliningProgress = item.findViewById(R.id.decliningProgress);
			holder.itemBg = item.findViewById(R.id.itemBg);
			holder.surveyReturnedToShopper = item.findViewById(R.id.surveyReturnedToShopper);
			holder.lastSubmit = (TextView) item.findViewById(R.id.lastSubmit);
			holder.certificationRequired = item.findViewById(R.id.surveyCertificationRequired);

            item.setTag(holder);
		}
		Survey survey = (Survey) getItem(position);
		updateCommon(item, holder, survey);
		
		return item;
	}
	
	@SuppressLint("NewApi")
	private void updateCommon(View item, ViewHolder holder, Survey survey) {
		// When getItem returns null, no field of the row is rebound.
		if (survey != null){
			holder.surveyTitle.setText(Html.fromHtml(survey.getEscapedName()));
			populateLocationLogo(holder.locationLogo, survey.getProfile(), survey.getLocationLogoUnescaped());
			
			// Each check below sets both the shown and the hidden state because rows are recycled,
			// and a view left visible for one survey would otherwise stay visible for the next.
			// Returned surveys get their own background selector and a banner; the flag is
			// compared as the string "1".
			if ("1".equals(survey.isReturnedToShopper)){
				holder.itemBg.setBackgroundResource(R.drawable.inbox_item_returned_selector);
				holder.surveyReturnedToShopper.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.itemBg.setBackgroundResource(R.drawable.inbox_item_selector);
				holder.surveyReturnedToShopper.setVisibility(View.GONE);
			}
			
			if (survey.decline) {
				holder.decliningProgress.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.decliningProgress.setVisibility(View.GONE);
			}			
			
			// Padding is set after the background because setting a background drawable can
			// replace the view's padding with the drawable's own. At density 2.0, the values 9, 8,
			// 12 and 12 dp become 18, 16, 24 and 24 pixels.
			holder.itemBg.setPadding(dpToPixel(9, item), dpToPixel(8, item), dpToPixel(12, item), dpToPixel(12, item));
			
			if(survey.isCertificationRequired()){
				holder.certificationRequired.setVisibility(View.VISIBLE);
				// View.setAlpha exists only from API 11, so on older devices a
				// certification-required row shows only the marker, at full opacity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					holder.itemBg.setAlpha(0.4f);
				}
			}
			else {
				holder.certificationRequired.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					holder.itemBg.setAlpha(1f);
				}
			}
			
			if (survey.isAcceptanceRequired()){
				holder.surveyAccept.setVisibility(View.VISIBLE);
				// The fragment handles the click, and the survey goes in the button's tag so the
				// handler can tell which row was tapped.
				holder.surveyAccept.setOnClickListener(this.inboxFragment);
				holder.surveyAccept.setTag(survey);
			}
			else {
				holder.surveyAccept.setVisibility(View.GONE);
			}
			
			// The profile label appears only when several profiles are active and the survey has a
			// profile; with one profile it would read the same on every row.
			if (!bMultipleActiveProfiles || survey.getProfile() == null){
				holder.surveyProfile.setVisibility(View.GONE);
			}
			else {
				holder.surveyProfile.setVisibility(View.VISIBLE);
				holder.surveyProfile.setText(survey.getProfile().getProfileStringInbox());
			}

			
			// Warnings section
			Integer warnings = survey.getWarnings();
			
			// A null or zero count hides the block. One warning uses the singular string; any
			// larger count, such as 3, is substituted into the plural format string.
			if (warnings != null && warnings != 0)
			{
				if (warnings == 1) {
					holder.surveyWarningText.setText(R.string.inbox_warning_1);
				}
				else {
					holder.surveyWarningText.setText(String.format(MobiAuditApplication.getAppContext().getResources().getString(R.string.inbox_n_warnings), warnings));
				}
				holder.surveyWarningsContainer.setVisibility(View.VISIBLE);
			} else {
				holder.surveyWarningsContainer.setVisibility(View.GONE);
			}
			
			// The first ten characters of the local due time are its yyyy-MM-dd part, and df
			// parses that same leading part. A due date earlier than now gets datePastedColor, and
			// a later one gets the normal text color. A value that is too short or cannot be
			// parsed throws, and the exception is ignored, so binding continues.
			try {
				// YYYY-mm-dd TIME
				String date = survey.getDueLocal().substring(0, 10);
				holder.surveyDueDate.setText(date);
				
				Date surveyDate = df.parse(survey.getDueLocal());

				if(surveyDate.before(new Date())) {
					holder.surveyDueDate.setTextColor(datePastedColor);
				} else {
					holder.surveyDueDate.setTextColor(textColor);
				}
			} catch (Exception e) { }
			holder.surveyDueDate.setVisibility(View.GONE);
			
			// Icons section
			if (survey.isHasAttachments()){
				holder.surveyAttachmentsAllowed.setVisibility(View.GONE);
				holder.surveyHasAttachments.setVisibility(View.VISIBLE);
			} else {
				holder.surveyAttachmentsAllowed.setVisibility(View.GONE);
				holder.surveyHasAttachments.setVisibility(View.GONE);
			}
			
			if(!survey.getSaved()){
				holder.surveySaved.setVisibility(View.GONE);
			} else {
				holder.surveySaved.setVisibility(View.VISIBLE);
			}
			
			if(!survey.getSync()){
				holder.surveySynced.setVisibility(View.GONE);
			} else{
				holder.surveySynced.setVisibility(View.VISIBLE);
			}
			
			// A grayed survey shows the unsynced icon and is dimmed by the shared alpha animation
			// and disabled. The other branch clears the animation and re-enables the row, which a
			// recycled row needs after it showed a grayed survey.
			if(!survey.getGrayed()){
				holder.surveyUnsynced.setVisibility(View.GONE);
				
				item.clearAnimation();
				item.setEnabled(true);
			} else {
				holder.surveyUnsynced.setVisibility(View.VISIBLE);
				
				item.startAnimation(alpha);
				item.setEnabled(false);
			}

			// Submit button stuff
			holder.surveySubmit.setVisibility(View.GONE);
			// The submit button is hidden in every case; only the progress view reflects an
			// ongoing submit.
			if(survey.submitting) {
				holder.submitProgress.setVisibility(View.VISIBLE);
			} else {
				holder.submitProgress.setVisibility(View.GONE);
			}
						
			// Subclasses replace this hook to change the address area; everything above applies to
			// all variants.
			updateOther(item, holder, survey);
		}
	}
	
	/**
	 * Writes the state and county FIPS codes on one line and the escaped location below it, joined
	 * by an HTML line break. The last-submit line shows only when its timestamp is neither null
	 * nor empty.
	 */
	protected void updateOther(View item, ViewHolder holder, Survey survey){
		String fips = survey.stateFIPSCD + " " + survey.countyFIPSCD + "<br/>";
		holder.surveyAddress.setText(Html.fromHtml(fips + survey.getEscapedLocation()));
		
		if (survey.timeStampLastSubmitted != null && !"".equals(survey.timeStampLastSubmitted))
		{
			holder.lastSubmit.setVisibility(View.VISIBLE);
			holder.lastSubmit.setText("Last submit: " + survey.timeStampLastSubmitted);
		}
		else
		{
			holder.lastSubmit.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Converts density-independent pixels to pixels for the row's display and truncates the
	 * fraction; at density 1.5, 9 dp is 13.5 and becomes 13.
	 */
	private int dpToPixel(int dps, View item)
	{
		Resources r = item.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
		return (int)px;
	}

	/**
	 * A null or blank logo URL, or a logo that cannot be loaded, shows the placeholder image on
	 * the no-image background. A loaded logo is shown on a transparent background.
	 */
	private void populateLocationLogo(ImageView locationLogoView, Profile profile, String locationLogoURL) {

		if(locationLogoURL == null || locationLogoURL.trim().equals("")) {
			locationLogoView.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color));
			locationLogoView.setImageDrawable(MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_with_bg));
		} else {
			Bitmap bitmap = loadLocationLogoBitmap(profile, locationLogoURL);
			
			if(bitmap != null) {
				locationLogoView.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.transparent_color));
				Drawable logoDrawable = new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), bitmap);
				locationLogoView.setImageDrawable(logoDrawable);
			} else {
				locationLogoView.setBackgroundColor(MobiAuditApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color));
				locationLogoView.setImageDrawable(MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_with_bg));
			}
		}
	}
	
	/**
	 * Reads only an already stored file and returns null when nothing decodable exists at the
	 * computed path. An absolute http or https URL is used as given; any other value is appended
	 * to the profile's URL, so profile must be non-null for relative values. The MD5 of the full
	 * URL is the file name inside the app directory's inboxLogos folder on external storage.
	 */
	public static Bitmap loadLocationLogoBitmap(Profile profile, String locationLogoURL) {
		String fileUrl;
		if(locationLogoURL.startsWith("http://") || locationLogoURL.startsWith("https://")) {
			fileUrl = locationLogoURL;
		} else {
			fileUrl = profile.getUrl() + locationLogoURL;
		}
		
		String fileName = StringHelper.md5(fileUrl);
		String filePath = MobiAuditApplication.getAppDir() + "inboxLogos/";
		String toLoadFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath + fileName;

		// The cache is keyed by the full file path and stores only successful decodes, so a
		// missing file is looked up again on every bind.
		Bitmap bitmap = MobiAuditApplication.inboxLogoCache.getIfPresent(toLoadFilePath);
		
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(toLoadFilePath);
			
			if(bitmap != null) {
				MobiAuditApplication.inboxLogoCache.put(toLoadFilePath, bitmap);
			}
		}
		
		return bitmap;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return surveyManager.getFiltered(position);
	}

	@Override
	public int getCount() {
		return surveyManager.countFiltered();
	}

	@Override
	public void surveyManagerDataChanged() {
		updateHasMultipleProfiles();
		notifyDataSetChanged();
		inboxFragment.surveyManagerDataChanged();
	}
	
	/**
	 * Called from the constructor and on each data change; updateCommon reads the result.
	 */
	public void updateHasMultipleProfiles()
	{
		ProfileManager pm = ProfileManager.getInstance();
		bMultipleActiveProfiles = pm.getActiveProfiles().size() > 1;
	}
}
