/*
 * Builds a selectable list of filter values in three sections: cities, locations and survey names,
 * taken from the surveys the survey manager holds. Values already in the manager's current filters
 * start selected. onCreateView collects distinct values per category, sorts each group by
 * displayed text and appends them to one flat list. It records where each section starts, and the
 * adapter maps positions to sections from that. Tapping a row toggles its selection. The menu
 * applies the selections or clears the filters, and onPause applies them unless a clear has just
 * happened.
 */
package com.cylara.mobiaudit;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.common.AmazingAdapter;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FiltersFragment extends SherlockListFragment implements HasFragmentOrder, HasFragmentTitle {	
	public static final String FILTERS_CITY = "CITY";
	/**
	 * The same string is both the section id and the key used to look up location filters in the
	 * manager's map.
	 */
	public static final String FILTERS_LOCATION = "LOCATION "; // trailing space!!! don't change
	public static final String FILTERS_SURVEY = "SURVEY";
	float density;
	/**
	 * Set by the clear menu item so the next onPause skips writing the old selections back;
	 * onPause resets it after that one skip.
	 */
	private boolean clear;		
	
	LayoutInflater myinflater;
	/**
	 * Flat list backing the adapter: city items first, then locations, then survey names, each
	 * group sorted; a list index is the row position.
	 */
	ArrayList<FilterItem> filterItems;
	/**
	 * Holds the three sections in display order; their firstItem values index into filterItems.
	 */
	ArrayList<SectionItem> sectionItems;
	SurveyManager surveyManager = SurveyManager.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		FragmentActivity a = getActivity();
		Resources r = a.getResources();
		this.density = r.getDisplayMetrics().density;
		
		View view = inflater.inflate(R.layout.filters_layout, container, false);		
		
		myinflater = inflater;
		filterItems = new ArrayList<FilterItem>();
		ArrayList<FilterItem> tempForSorting = new ArrayList<FilterItem>();
		sectionItems = new ArrayList<FiltersFragment.SectionItem>();
				
		// Sets remove duplicates, so five surveys in two cities produce two city rows.
		ArrayList<Survey> surveys = surveyManager.getSurveysCopy();
		HashSet<String> filterOptionsCity = new HashSet<String>();
		HashSet<String> filterOptionsLocation = new HashSet<String>();
		HashSet<String> filterOptionsName = new HashSet<String>();
		
		for (Survey survey : surveys) {
			filterOptionsCity.add(survey.getCity());
			filterOptionsLocation.add(survey.getLocation());
			filterOptionsName.add(survey.getName());
		}
		
		FilterItemComparator comperator = new FilterItemComparator();
		int itemCount = 0;
		
		// A category with no entry in the manager's filters gets an empty set, so none of its rows
		// start selected.
		HashMap<String, HashSet<String>> filters = surveyManager.getFilters();		
		HashSet<String> filtersCity = filters.get(FILTERS_CITY);		
		if (filtersCity == null) {
			filtersCity = new HashSet<String>();
		}
		
		HashSet<String> filtersLocation = filters.get(FILTERS_LOCATION);		
		if (filtersLocation == null) {
			filtersLocation = new HashSet<String>();
		}
		
		HashSet<String> filtersSurvey = filters.get(FILTERS_SURVEY);		
		if (filtersSurvey == null) {
			filtersSurvey = new HashSet<String>();
		}
		
		// city
		SectionItem section = new SectionItem();
		section.title = getActivity().getString(R.string.title_filter_city);
		section.sectionId = FILTERS_CITY;		
		
		for (String filter : filterOptionsCity.toArray(new String[0])) {
			FilterItem item = new FilterItem();
			// The display text is the unescaped value parsed as HTML. textUnescaped keeps the raw
			// value, which is matched against the filter sets and passed back to the manager.
			item.text = Html.fromHtml(StringHelper.unescapeType1(filter));	
			item.textUnescaped = filter;
			item.section = section;
			item.selected = filtersCity.contains(filter);
			tempForSorting.add(item);
		}
		
		// Sorting compares displayed plain text with String.compareTo, which is case-sensitive, so
		// "Zurich" sorts before "aachen".
		Collections.sort(tempForSorting, comperator);
		filterItems.addAll(tempForSorting);
		tempForSorting = new ArrayList<FilterItem>();
		// itemCount is the running offset that becomes the next section's firstItem; with 4 cities
		// and 3 locations, the sections start at 0, 4 and 7.
		itemCount += filterOptionsCity.size();
		section.countItems = filterOptionsCity.size();	
		section.firstItem = 0;
		section.icon = getResources().getDrawable(R.drawable.city);		
		sectionItems.add(section);
		
		// location		
		section = new SectionItem();
		section.title = getActivity().getString(R.string.title_filter_location);
		section.sectionId = FILTERS_LOCATION;
		
		for (String filter : filterOptionsLocation.toArray(new String[0])) {
			FilterItem item = new FilterItem();
			item.text = Html.fromHtml(StringHelper.unescapeType1(filter));	
			item.textUnescaped = filter;
			item.section = section;
			item.selected = filtersLocation.contains(filter);
			tempForSorting.add(item);			
		}
		
		Collections.sort(tempForSorting, comperator);
		filterItems.addAll(tempForSorting);
		tempForSorting = new ArrayList<FilterItem>();
		section.countItems = filterOptionsLocation.size();	
		// firstItem must be taken before itemCount grows by this section's size.
		section.firstItem = itemCount;
		section.icon = getResources().getDrawable(R.drawable.location);		
		itemCount += filterOptionsLocation.size();
		sectionItems.add(section);
		
		// survey
		section = new SectionItem();
		section.title = getActivity().getString(R.string.title_filter_survey);
		section.sectionId = FILTERS_SURVEY;
		
		for (String filter : filterOptionsName.toArray(new String[0])) {
			FilterItem item = new FilterItem();
			item.text = Html.fromHtml(StringHelper.unescapeType1(filter));	
			item.textUnescaped = filter;
			item.section = section;
			item.selected = filtersSurvey.contains(filter);
			tempForSorting.add(item);		
		}
		
		Collections.sort(tempForSorting, comperator);
		filterItems.addAll(tempForSorting);
		section.countItems = filterOptionsName.size();	
		section.firstItem = itemCount;
		section.icon = getResources().getDrawable(R.drawable.survey);		
		itemCount += filterOptionsName.size();
		sectionItems.add(section);
		
		AmazingListView listview = (AmazingListView) view.findViewById(android.R.id.list);		
		// The pinned header is inflated against the list for layout params but not attached; the
		// list draws it itself.
		listview.setPinnedHeaderView(inflater.inflate(R.layout.filter_list_header, listview, false));
		setListAdapter(new AmazingAdapter() {
			@Override
			public long getItemId(int position) {
				// Ids are simply positions, since items have no other stable id.
				return position;
			}

			@Override
			public Object getItem(int position) {
				return filterItems.get(position);			
			}

			@Override
			public int getCount() {
				return filterItems.size();
			}

			@Override
			protected void onNextPageRequested(int page) {				
			}

			@Override
			public Object[] getSections() {
				return sectionItems.toArray();
			}

			@Override
			public int getSectionForPosition(int position) {				
				// SectionItem does not override equals, so indexOf finds the item's own section
				// object by identity, giving 0, 1 or 2.
				return sectionItems.indexOf(filterItems.get(position).section);
			}

			@Override
			public int getPositionForSection(int section) {				
				// A section index past the end returns -1 instead of throwing.
				if (sectionItems.size() <= section) {
					return -1;
				}
				return sectionItems.get(section).firstItem;
			}

			@Override
			public View getAmazingView(int position, View convertView, ViewGroup parent) {
				final FilterItem item = filterItems.get(position);
				
				// convertView is not reused, so each row is inflated fresh and both background
				// branches set the colour explicitly.
				ViewGroup listItem = (ViewGroup) myinflater.inflate(R.layout.filter_list_item, null);				
				TextView textView = (TextView) listItem.findViewById(R.id.filterItemText);		
				ViewGroup background = (ViewGroup) listItem.findViewById(R.id.background);
				
				textView.setText(item.text);
				if (item.selected) {
					putSelectedBackground(background);
				}
				else {
					background.setBackgroundColor(getResources().getColor(R.color.listbg));
				}
				
				return listItem;			
			}
			
			@Override
		    public void configurePinnedHeader(final View header, final int position, final int alpha) {
			    View lSectionHeader = header;
			    TextView lSectionTitle = (TextView) lSectionHeader.findViewById(R.id.header);
			    
			    ImageView imageView = (ImageView) lSectionHeader.findViewById(R.id.icon);
			    SectionItem section = sectionItems.get(getSectionForPosition(position));
			    lSectionTitle.setText(section.title);    
			    imageView.setImageDrawable(section.icon);
			    
			    // alpha fills the top byte of the ARGB int; alpha 128 gives 0x80FFFFFF,
			    // half-transparent white text.
			    lSectionTitle.setTextColor(alpha << 24 | 0x00FFFFFF);
			    // The mask leaves the RGB constant as it is; only the alpha byte changes with the
			    // fade.
			    lSectionHeader.setBackgroundColor(alpha << 24 | (0x00A6B4BD & 0xFFFFFF));
			}

			@Override
		    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			    // When the adapter asks for a header on this row, the inline header shows the
			    // row's section title and icon; otherwise the container is GONE so it takes no
			    // space.
			    if (displaySectionHeader) {
			    	view.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
			        TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
			        lSectionTitle.setVisibility(View.VISIBLE);            
			        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			        SectionItem section = sectionItems.get(getSectionForPosition(position));
			        lSectionTitle.setTextColor(android.graphics.Color.WHITE);
			        lSectionTitle.setText(section.title);
			        imageView.setImageDrawable(section.icon);
			    } else {			    		    		
			        view.findViewById(R.id.header_container).setVisibility(View.GONE);		        
			    }    
			}			
		});
		
		return view;
	}
	
	@Override
	public void onPause() {
		// Leaving the screen applies the current selections, so closing it without the menu still
		// takes effect.
		if (!clear) {
			surveyManager.filtersApply(filterItems);
		}
		else {
			clear = false;
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		((MobiAudit) getActivity()).filtersFragment = this;		
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		super.onCreateOptionsMenu(menu, inflater);		
		inflater.inflate(R.menu.filters_fragment, menu);		
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == R.id.menu_clear) {
			// The flag is set before navigating, so the onPause caused by leaving does not write
			// the old selections over the cleared filters.
			clear = true;			
			surveyManager.filtersClear();
			MobiAudit activity = (MobiAudit) getActivity();
			activity.goInbox(true);							
		}
		else if (item.getItemId() == R.id.menu_apply) {
			doApply();
		}
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * Applies then navigates to the inbox; the onPause that follows applies the same list again,
	 * since clear stays false.
	 */
	void doApply() {
		surveyManager.filtersApply(filterItems);
		((MobiAudit) getActivity()).goInbox(true);		
	}
	
	/**
	 * Swaps in the pressed-state drawable while keeping the row's current padding.
	 */
	private void putSelectedBackground(ViewGroup background) {
	    int paddingLeft = background.getPaddingLeft();
        int paddingTop = background.getPaddingTop();
        int paddingRight = background.getPaddingRight();
        int paddingBottom = background.getPaddingBottom();
        
        // setting a drawable background resets the padding, so restore it
        background.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_pressed));
        background.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FilterItem item = filterItems.get(position);
		// Flips the model flag and restyles the tapped row in place, so the list need not be
		// redrawn.
		item.selected = !item.selected;		
		ViewGroup background = (ViewGroup) v.findViewById(R.id.background);
		if (item.selected) {
			putSelectedBackground(background);
		}
		else {
			background.setBackgroundColor(getResources().getColor(R.color.listbg));
		}
	}
	
	/**
	 * One row: the display text, the raw value used for matching, the owning section and whether
	 * the row is selected.
	 */
	public class FilterItem {
		public Spanned text;
		public String textUnescaped;
		public SectionItem section = null;
		public boolean selected = false;
	}
	
	/**
	 * One header: title, icon, index of its first row in filterItems and its row count.
	 */
	public class SectionItem {
		public int firstItem;
		public String title;
		public Drawable icon;		
		public int countItems;
		public String sectionId;
	}	
	
	/**
	 * Orders rows by the plain text of their displayed form, not by the raw value.
	 */
	public class FilterItemComparator implements Comparator<FilterItem> {		
		@Override
		public int compare(FilterItem o1, FilterItem o2) {
			return o1.text.toString().compareTo(o2.text.toString());			
		}		
	}

	@Override
	public int getFragmentOrder() {
		// Fixed order value the app uses for this fragment among its screens.
		return MobiAuditApplication.FRAGMENT_ORDER_FILTERS;
	}

	@Override
	public String getFragmentTitle() {
		return MobiAuditApplication.getAppContext().getString(R.string.title_inbox_filter);
	}
}
