/*
 * Inbox adapter variant whose address view shows only the survey's unescaped city, rendered as
 * HTML. It replaces the base updateOther, so this variant never sets FIPS codes or last-submit
 * text.
 */
package com.cylara.mobiaudit.inbox;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyMangerBasic;

public class InboxItemAdapterNormal extends InboxItemAdapter {

	public InboxItemAdapterNormal(LayoutInflater inflater, SurveyMangerBasic sm, InboxFragment inboxFragment) {
		super(inflater, sm, inboxFragment);
	}

	@Override
	protected void updateOther(View item, ViewHolder holder, Survey survey) {
		holder.surveyAddress.setText(Html.fromHtml(survey.getUnescapedCity()));
	}
}
