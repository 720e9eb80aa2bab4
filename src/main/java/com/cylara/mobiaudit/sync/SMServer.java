package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.util.HttpHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.util.Locale;

public class SMServer 
{
	private static final String ACCEPT_SURVEY_POST_BODY = "username=%s&password=%s&SurveyInstanceID=%s&mode=iframe";
	private static final String ACCEPT_SURVEY_URL = "%s/mobiaudit/SurveyAccept.asp";
	private static final String DECLINE_SURVEY_URL = "%s/mobiaudit/SurveyDecline.asp";
	private static final String DECLINE_SURVEY_POST_BODY = "username=%s&password=%s&SurveyInstanceID=%s&DeclineReason=%s&mode=iframe";
	private static final String SUBMIT_SURVEY_POST_BODY = "username=%s&password=%s&SurveyInstanceID=%s";
	private static final String SUBMIT_SURVEY_URL = "%s/mobiaudit/SurveySendCompleted.asp";

	
	public static boolean declineSurvey(Survey surveyResponse)
	{
		Profile profile = surveyResponse.getProfile();
		
		HttpHelper http = new HttpHelper(); 
		
		http.setUrl(String.format(Locale.US, DECLINE_SURVEY_URL,  profile.getUrl()));
		http.setPostBody(String.format(Locale.US, DECLINE_SURVEY_POST_BODY, 
				StringHelper.UrlEscape(profile.getUsername()),
				StringHelper.UrlEscape(profile.getPassword()),
				StringHelper.UrlEscape(surveyResponse.id),
				StringHelper.UrlEscape(surveyResponse.declineReason)));
		String ret = http.post();
		if(ret == null)
		{
			return false;
		}
		else if(ret.equals("{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }"))
			{
				return true;
			}
			else
			{
				return false;
			}
	}
	
	public static boolean acceptSurvey(Survey surveyResponse)
	{
		Profile profile = surveyResponse.getProfile();
		HttpHelper http = new HttpHelper(); 
		
		http.setUrl(String.format(Locale.US, ACCEPT_SURVEY_URL, profile.getUrl()));
		http.setPostBody(String.format(Locale.US, ACCEPT_SURVEY_POST_BODY, StringHelper.UrlEscape(profile.getUsername()), StringHelper.UrlEscape(profile.getPassword()), StringHelper.UrlEscape(surveyResponse.id)));
		String ret = http.post();
		if(ret == null)
		{
			return false;
		}
		else if(ret.equals("{ \"status\": \"accepted\", \"message\": \"\" }"))
			{
				return true;
			}
			else
			{
				return false;
			}
	}
	
	public static boolean submitSurvey(Survey submitSurvey) 
	{
		Profile profile = submitSurvey.getProfile();
		
		String url = String.format(Locale.US, SUBMIT_SURVEY_URL, profile.getUrl());
		String postBody = String.format(Locale.US,
				SUBMIT_SURVEY_POST_BODY,
				StringHelper.UrlEscape(profile.getUsername()),
				StringHelper.UrlEscape(profile.getPassword()),
				submitSurvey.getId());

		HttpHelper http = new HttpHelper();
		http.setUrl(url);
		http.setPostBody(postBody);
		
		String ret = http.post();

		if(ret == null || !ret.startsWith("<Response stat=\"ok\" confirmation=\"") || ret.contains("stat=\"error\"") || ret.contains("<Error>"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
