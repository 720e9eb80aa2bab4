/*
 * Inbox adapter variant that hides the address view on every row. It replaces the base
 * updateOther, so this variant never sets the FIPS line or last-submit text.
 */
package com.cylara.mobiaudit.inbox;

import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyMangerBasic;

public class InboxItemAdapterBasic extends InboxItemAdapter {

	public InboxItemAdapterBasic(LayoutInflater inflater, SurveyMangerBasic sm, InboxFragment inboxFragment) {
		super(inflater, sm, inboxFragment);
	}

	@Override
	protected void updateOther(View item, ViewHolder holder, Survey survey) {
		holder.surveyAddress.setVisibility(View.GONE);
	}
}
