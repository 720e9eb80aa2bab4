/*
 * Lazily created singleton holding a plain survey list; getFiltered and countFiltered read that
 * whole list unfiltered, and SurveyManager overrides both to read its filtered list.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class SurveyMangerBasic {
	private static SurveyMangerBasic INSTANCE = null;

	public static SurveyMangerBasic getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SurveyMangerBasic();
		}
		return INSTANCE;
	}

	private ArrayList<Survey> surveys = new ArrayList<Survey>();

	public Survey getFiltered(int index) {
		return getSurveys().get(index);
	}

	public int countFiltered() {
		return getSurveys().size();
	}

	public ArrayList<Survey> getSurveys() {
		return surveys;
	}

	public void setSurveys(ArrayList<Survey> surveys) {
		this.surveys = surveys;
	}

}
