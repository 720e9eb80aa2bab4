/*
 * Preference row with a custom layout whose icon is chosen from its title. onCreateView inflates
 * the preference_title layout. onBindView compares the title text against two string resources to
 * pick the survey or open-opportunities icon, and falls back to the inbox icon for any other
 * title.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixravan.IRCount.R;

public class TitlePreference extends Preference {

	private Drawable mIcon;

	public TitlePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TitlePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitlePreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		// Matching is done on the displayed text, so a title that differs from the resource string
		// in any way gets the fallback icon.
		String title = getTitle().toString();

		// A layout without an icon view gets no icon, and the title is then not compared at all.
		if (imageView != null) {
			if (title.equals(getContext().getResources().getString(R.string.title_settings_survey))) {
				mIcon = getContext().getResources().getDrawable(R.drawable.survey);

				imageView.setImageDrawable(mIcon);

			} else  if (title.equals(getContext().getResources().getString(R.string.title_setting_open_opportunities))) {
				mIcon = getContext().getResources().getDrawable(R.drawable.oo_settings);

				imageView.setImageDrawable(mIcon);

			} else {
				mIcon = getContext().getResources().getDrawable(R.drawable.settings_inbox);

				imageView.setImageDrawable(mIcon);
			}
		}

	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view;
		LayoutInflater li = LayoutInflater.from(getContext());
		view = li.inflate(R.layout.preference_title, null);
		return view;
	}


}
