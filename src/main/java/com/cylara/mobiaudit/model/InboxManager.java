/*
 * Holds in memory, per profile id, the Inbox and a survey-id map of GeoLocation lists, loaded from
 * and saved to each profile's data file through FilesManager as one Gson InboxFile. init loads all
 * active profiles on a background AsyncTask, then refreshes SurveyManager and asks the MobiAudit
 * activity to start a background sync; initSyncronus does the loading on the calling thread
 * without the sync. The inited flag makes either loader run only once, until clearInstance lets
 * getInstance build a fresh manager. ProfileManager calls in here as profiles are added, toggled
 * or removed, and SurveyManager is reloaded after each load or removal.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//Singleton
public final class InboxManager{
    private static InboxManager INSTANCE;
    private static final String TAG = InboxManager.class.getName();
    /**
     * Set by init and used by the AsyncTask callbacks; loadProfile calls it without a null check,
     * so init must have run first.
     */
    MobiAudit activity;
    /**
     * Wrapped as synchronized maps because background tasks put entries while the UI thread reads
     * them.
     */
    public Map<String, Inbox> inboxes = Collections.synchronizedMap(new HashMap<String, Inbox>());
    /**
     * Outer key is the profile id, inner key the survey id.
     */
    public Map<String, HashMap<String, ArrayList<GeoLocation>>> geoLocations = Collections.synchronizedMap(new HashMap<String, HashMap<String, ArrayList<GeoLocation>>>());
    /**
     * Shared by init and initSyncronus, so whichever runs first does the only load.
     */
    public boolean inited = false;

    private InboxManager() {
        //Private Constructor
    }

    public static InboxManager getInstance(){
        if(INSTANCE == null) {
            INSTANCE = new InboxManager();
        }
        return INSTANCE;
    }

    public void init(MobiAudit mobiAudit){
        // The activity is stored on every call even when loading is skipped, so a later caller
        // replaces the earlier one.
        activity = mobiAudit;

        if(!inited){
            load();
            inited = true;
        }
    }

    public void initSyncronus(){
        if(!inited){
            loadSync();
            inited = true;
        }
    }

    private void loadSync(){

        ProfileManager profileManager = ProfileManager.getInstance();
        ArrayList<Profile> profiles = profileManager.getActiveProfiles();

        for(Profile profile: profiles){
            loadProfileFile(profile);
        }

        SurveyManager surveyManager = SurveyManager.getInstance();
        // Refreshes surveys after every active profile file has been read.
        surveyManager.loadSurveys();
    }

    @SuppressLint("NewApi")
    private void load(){

        // The maps are emptied on the calling thread before the task starts, so readers see no
        // inboxes until the background reads fill them back in.
        inboxes.clear();
        geoLocations.clear();
        Log.i(TAG, "IM Loading Started!");     

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // File reads run off the UI thread; onPostExecute runs on the UI thread once all
                // of them finish.
                ProfileManager profileManager = ProfileManager.getInstance();
                ArrayList<Profile> profiles = profileManager.getActiveProfiles();

                for(Profile profile: profiles){
                    loadProfileFile(profile);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Log.i(TAG, "IM Loaded!");
                SurveyManager surveyManager = SurveyManager.getInstance();
                surveyManager.loadSurveys();
                // Passes false, whereas loadProfile passes true after loading a single profile.
                if(activity != null) activity.doBackgroundSync(false);
            }
        };

        // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
        // executor is chosen to let this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    private void loadProfileFile(Profile profile){
        String profileId = profile.getId();

        String profileFileStr = FilesManager.readProfileFile(profileId);

        // A missing or empty data file gives the profile a fresh empty Inbox, so getInboxByProfile
        // returns non-null for every loaded profile.
        if(profileFileStr == null || profileFileStr.equals("")){
            inboxes.put(profileId, new Inbox());
        } else {
            Gson gson = new Gson();

            InboxFile inboxFile = gson.fromJson(profileFileStr, InboxFile.class);
            Inbox inboxLocal = inboxFile.getInboxJSONLocal();

            if (inboxLocal != null){
                inboxes.put(profileId, inboxLocal);
            } else {
                inboxes.put(profileId, new Inbox());
            }

            // Geolocations are stored only when the file holds them; otherwise
            // getGeoLocationsByProfile creates an empty map on demand.
            if (inboxFile.getGeoLocations() != null){
                geoLocations.put(profileId, inboxFile.getGeoLocations());
            }
        }
    }

    /**
     * Returns null for a profile that was never loaded or added.
     */
    public Inbox getInboxByProfile(String profile) {
        return inboxes.get(profile);
    }

    public HashMap<String, ArrayList<GeoLocation>> getGeoLocationsByProfile(String profileId) {
        HashMap<String, ArrayList<GeoLocation>> ret = geoLocations.get(profileId);

        // An absent entry is created and registered, so changes made to the returned map stay in
        // geoLocations and are written by save.
        if (ret == null){
            ret = new HashMap<String, ArrayList<GeoLocation>>();
            geoLocations.put(profileId, ret);
        }

        return ret;
    }

    public ArrayList<GeoLocation> getGeoLocationsByProfileSurvey(String profileId, String surveyId) {
        ArrayList<GeoLocation> ret = getGeoLocationsByProfile(profileId).get(surveyId);

        // This fallback list is not stored; additions to it are kept only if passed to
        // setGeoLocations.
        if (ret == null){
            ret = new ArrayList<GeoLocation>();
        }

        return ret;
    }

    public void setGeoLocations(String profileId, String surveyId, ArrayList<GeoLocation> data) {
        HashMap<String, ArrayList<GeoLocation>> profileGeoLocations = getGeoLocationsByProfile(profileId);
        profileGeoLocations.put(surveyId, data);
    }

    /**
     * Counterpart of loadProfileFile: the Inbox and geolocation map written here are read back as
     * inboxJSONLocal and geoLocations, and a null inbox saved here comes back as a fresh Inbox.
     */
    public void save(String profileId){
        InboxFile inboxFile = new InboxFile();
        inboxFile.setInboxJSONLocal(getInboxByProfile(profileId));

        if(geoLocations != null){
            // getGeoLocationsByProfile registers an empty map when none exists, so the saved file
            // always holds a geolocation map for the profile.
            inboxFile.setGeoLocations(getGeoLocationsByProfile(profileId));
        }

        Gson gson = new Gson();
        String json = gson.toJson(inboxFile);

        FilesManager.writeProfileFile(profileId, json);
    }

    public void clearGeoLocationsByProfileSurvey(String profileId, String surveyId){
        HashMap<String, ArrayList<GeoLocation>> forProfile = getGeoLocationsByProfile(profileId);
        forProfile.remove(surveyId);
    }

    public void removeProfile(Profile profile){
        // Geolocations of the profile stay in memory; only its inbox is dropped.
        inboxes.remove(profile.getId());
        SurveyManager surveyManager = SurveyManager.getInstance();
        surveyManager.loadSurveys(); //just remove from view, but no interaction with file system
    }

    @SuppressLint("NewApi")
    public void loadProfile(final Profile profile) {
        // Marks the activity as loading before the task starts and clears it in onPostExecute.
        activity.setInboxLoading();
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                loadProfileFile(profile);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                activity.clearInboxLoading();
                SurveyManager surveyManager = SurveyManager.getInstance();
                surveyManager.loadSurveys();
                activity.doBackgroundSync(true);
                super.onPostExecute(result);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    public void addNewProfile(Profile profile) {
        // Replaces any existing inbox for that id with an empty one; nothing is written to disk
        // here.
        inboxes.put(profile.getId(), new Inbox());
    }

    public static void clearInstance(){
        // The next getInstance builds a new manager with empty maps and inited false, so init
        // loads again.
        INSTANCE = null;
    }

    public void removeSurveys(ArrayList<Survey> newActiveSurveys) {
        for(Survey survey: newActiveSurveys){
            // Each survey's profile must already have an inbox entry, from loading or from
            // addNewProfile.
            Inbox inbox = getInboxByProfile(survey.getProfile().getId());
            inbox.removeSurvey(survey);
        }
    }

    
}
