/*
 * Gathers the surveys from the inboxes of every active profile on a background AsyncTask, tags
 * each one with its profile, then filters and sorts them off the main thread. The results are
 * swapped in on the main thread, and notifyDataChanged then tells the single observer and the
 * MobiAudit activity. Filters map a section id to a set of accepted values. A section matches when
 * the survey's value is in its set, and every section with a non-empty set must match.
 * filtersApply and filtersClear rebuild the filtered list at once from the current surveys. Call
 * init before filtersApply or filtersClear, because both use the activity directly.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.FiltersFragment;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class SurveyManager extends SurveyMangerBasic {
	/**
	 * Created lazily by getInstance; the private constructor keeps other classes from making more
	 * instances.
	 */
	private static SurveyManager INSTANCE = null;

	private SurveyManager() {
	}


	/**
	 * Static, so it is shared by the class rather than by the instance. Loads and filter changes
	 * replace it with a new list, while removeSurvey edits it in place.
	 */
	private static ArrayList<Survey> surveysFiltered = new ArrayList<Survey>();
	private ArrayList<Survey> surveys = new ArrayList<Survey>();
	/**
	 * Keys are section ids such as FiltersFragment.FILTERS_CITY; values are the accepted strings.
	 * A null or empty map means no filtering.
	 */
	HashMap<String, HashSet<String>> filters;
	/**
	 * Null until init runs; loadSurveys and notifyDataChanged then skip the loading indicator and
	 * badge updates.
	 */
	MobiAudit activity;

	public void init(MobiAudit activity) {
		this.activity = activity;
	}

	public static SurveyManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SurveyManager();
		}
		return INSTANCE;
	}

	public HashMap<String, HashSet<String>> getFilters() {
		if (filters == null) {
			filters = new HashMap<String, HashSet<String>>();
		}
		return filters;
	}

	public void setFilters(HashMap<String, HashSet<String>> filters) {
		this.filters = filters;
	}

	@SuppressLint("NewApi")
	public void loadSurveys() {
		// Only the unfiltered list is emptied here; surveysFiltered keeps the previous results
		// until onPostExecute replaces both lists.
		surveys.clear();

		if (activity != null) {
			activity.setInboxLoading();
		}

		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			// Built only on the background thread and handed over in onPostExecute, so the shared
			// lists never hold a partly gathered result.
			ArrayList<Survey> asyncSurveys = new ArrayList<Survey>();
			ArrayList<Survey> asyncSurveysFiltered = new ArrayList<Survey>();

			@Override
			protected Integer doInBackground(Integer... params) {
				InboxManager inboxManager = InboxManager.getInstance();
				ProfileManager profileManager = ProfileManager.getInstance();
				for (Profile profile : profileManager.getActiveProfiles()) {
					Inbox inbox = inboxManager.getInboxByProfile(profile.getId());
					if (inbox != null) {
						ArrayList<Survey> array = inbox.getSurveys();
						for (Survey survey : array) {
							// Mutates the shared Survey objects so that each survey in the merged
							// list still knows which profile's inbox it came from.
							survey.setProfile(profile);
						}
						asyncSurveys.addAll(array);
					}
				}

				asyncSurveysFiltered = doFiltering(asyncSurveys);
				return null;
			}

			@Override
			protected void onPostExecute(Integer i) {
				// onPostExecute runs on the main thread, so observers and the activity are updated
				// from there.
				surveys = asyncSurveys;
				surveysFiltered = (ArrayList<Survey>)asyncSurveysFiltered.clone();
				notifyDataChanged();
			}
		};

		// From Honeycomb on, plain execute runs tasks one at a time on a serial executor; the
		// thread pool lets this load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
	}

	public void notifyDataChanged() {
		if (observer != null) {
			observer.surveyManagerDataChanged();
		}

		if (activity != null) {
			// The badge shows the filtered count, not the total number of surveys.
			activity.setInboxBadge(this.countFiltered());
			activity.clearInboxLoading();
		}
	}	

	/**
	 * Holds one observer only; setObserver replaces any previous one.
	 */
	SurveyManagerObserver observer;

	public void setObserver(SurveyManagerObserver observer) {
		this.observer = observer;
	}

	public void removeObserver(SurveyManagerObserver observer) {
		this.observer = null;
	}

	public interface SurveyManagerObserver {
		public void surveyManagerDataChanged();
	}

	@Override
	public Survey getFiltered(int index) {
		return surveysFiltered.get(index);
	}

	@Override
	public int countFiltered() {
		return surveysFiltered.size();
	}

	/**
	 * Shallow copies: the caller can change the list freely, but the Survey objects are shared.
	 */
	public ArrayList<Survey> getSurveysCopy() {
		return (ArrayList<Survey>)surveys.clone();
	}

	public ArrayList<Survey> getSurveysFilteredCopy() {
		return (ArrayList<Survey>)surveysFiltered.clone();
	}

	public void filtersClear() {
		filters = null;
		// With filters null, doFiltering returns a sorted copy of all surveys.
		surveysFiltered = doFiltering(surveys);
		activity.setBadgeFilters(0);
		notifyDataChanged();
	}

	public void filtersApply(ArrayList<FiltersFragment.FilterItem> filterInfo) {
		activity.setInboxLoading();

		filters = new HashMap<String, HashSet<String>>();
		// Only selected items are added, so a section with nothing selected gets no key and does
		// not filter. For example, two cities and one location selected give a map of 2 keys.
		for (FiltersFragment.FilterItem info : filterInfo) {
			if (info.selected) {
				HashSet<String> filterSet = filters.get(info.section.sectionId);
				if (filterSet == null) {
					filterSet = new HashSet<String>();
					filters.put(info.section.sectionId, filterSet);
				}

				filterSet.add(info.textUnescaped);
			}
		}
		// The badge counts filtered sections, not selected values: the example above shows 2.
		activity.setBadgeFilters(filters.size());
		surveysFiltered = doFiltering(surveys);
		notifyDataChanged();
	}

	public int getCountOfFilters() {
		return (filters != null ? filters.size() : 0);
	}

	/**
	 * Each section is an OR over its set, and the sections are ANDed. With cities {A, B} and no
	 * location or survey set, a survey in city C is dropped and a survey in city B is kept.
	 */
	private ArrayList<Survey> doFiltering(ArrayList<Survey> asyncSurveys) {
		ArrayList<Survey> surveysFiltered = new ArrayList<Survey>();
		// read once: the main thread may clear or replace the filters while a load runs
		HashMap<String, HashSet<String>> filters = this.filters;
		if (filters == null || filters.size() == 0) {
			// Cloned so that the in-place sort does not reorder the caller's list.
			surveysFiltered = (ArrayList<Survey>)asyncSurveys.clone();
			surveysFiltered = sortFiltered(surveysFiltered);
			return surveysFiltered;
		}

		HashSet<String> filtersCity = filters.get(FiltersFragment.FILTERS_CITY);
		HashSet<String> filtersLocation = filters.get(FiltersFragment.FILTERS_LOCATION);
		HashSet<String> filtersSurvey = filters.get(FiltersFragment.FILTERS_SURVEY);

		boolean filterOnCity = (filtersCity != null && filtersCity.size() > 0);
		boolean filterOnLocations = (filtersLocation != null && filtersLocation.size() > 0);
		boolean filterOnSurvey = (filtersSurvey != null && filtersSurvey.size() > 0);

		for (Survey survey : asyncSurveys) {
			if ((!filterOnCity || filtersCity.contains(survey.getCity())) &&
					(!filterOnLocations || filtersLocation.contains(survey.getLocation())) &&
					(!filterOnSurvey || filtersSurvey.contains(survey.getName())) ) {
				surveysFiltered.add(survey);
			}
		}

		surveysFiltered = sortFiltered(surveysFiltered);
		return surveysFiltered;
	}

	/**
	 * Sorts in place and returns the same list instance.
	 */
	private ArrayList<Survey> sortFiltered(ArrayList<Survey> surveysFiltered) {
		Collections.sort(surveysFiltered, new Comparator<Survey>() {
			@Override
			public int compare(Survey p1, Survey p2) {
				// Weights are ordered returned > complete > acceptance required > id, and each
				// level outweighs the sum of all lower ones. If p1 is returned and p2 is complete,
				// with p1's id lower, points are 10000 - 1000 + 10 = 9010. The method returns
				// -9010, so p1 sorts first.
				int points = 0;

				boolean p1Returned = "1".equals(p1.isReturnedToShopper);
				boolean p2Returned = "1".equals(p2.isReturnedToShopper);

				if (p1Returned) {
					points += 10000;
				}

				if (p2Returned) {
					points -= 10000;
				}

				if (p1.isComplete()) {
					points += 1000;
				}

				if (p2.isComplete()) {
					points -= 1000;
				}

				if (p1.isAcceptanceRequired()) {
					points += 100;
				}

				if (p2.isAcceptanceRequired()) {
					points -= 100;
				}

				if (p1.getId().compareTo(p2.getId()) < 0) {
					points += 10;
				}
				else {
					points -= 10;
				}

				// Negated so that a higher score sorts earlier.
				return points * -1;
			}
		});	

		return surveysFiltered;
	}

	/**
	 * Removes by equals from both lists without calling notifyDataChanged, so callers refresh
	 * views themselves.
	 */
	public void removeSurvey(Survey survey) {
		surveys.remove(survey);
		surveysFiltered.remove(survey);
	}
}
