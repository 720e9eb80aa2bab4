/*
 * Makes a list preference show the label of its selected entry as its summary. The summary is
 * refreshed whenever a value is set and each time the row is bound, so it always matches the
 * current choice.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

public class ListPreferenceWithValueForSummary extends ListPreference {

    public ListPreferenceWithValueForSummary(Context context) {
        super(context);
    }

    public ListPreferenceWithValueForSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void refreshSummary() {
        // getEntry gives the displayed label that matches the stored value, not the raw value
        // itself.
        setSummary(getEntry());
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        refreshSummary();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        refreshSummary();
    }

}
