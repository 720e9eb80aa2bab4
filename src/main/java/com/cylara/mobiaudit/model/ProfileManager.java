/*
 * Keeps every Profile both in a list and in a map keyed by profile id, persisted as one Gson JSON
 * map in the app's private file "profiles". init loads that file once; when it does not exist,
 * profiles are imported from the older multipleProfiles.txt and written back in the new location.
 * add, updateProfile, deleteProfile and toggleActive change the list and map together and call
 * save, which also notifies the single observer; add, delete and toggle also tell InboxManager to
 * create, drop or load the matching inbox. The tour methods deactivate real profiles and add a
 * demo profile, then undo that.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public final class ProfileManager {

    /**
     * Captured once when the class is initialised and used only to find the legacy profiles file.
     */
    public static final String oldAppDir = MobiAuditApplication.getAppDir();

    private static final String FILENAME  = "profiles";

    private ArrayList<Profile> profiles = new ArrayList<Profile>();
    /**
     * Must hold the same Profile objects as profiles; lookups by id go through this map,
     * positional access through the list.
     */
    private HashMap<String, Profile> profilesMap = new HashMap<String, Profile>();
    /**
     * Set only when init has imported legacy profiles; callers read it and may reset it.
     */
    private boolean importedFromOldVersion = false;

    public interface ProfileManagerObserver{
        void profileManagerDataChanged();
    }

    /**
     * Only one observer is kept; setting a new one replaces the old.
     */
    ProfileManagerObserver observer;

    public void setObserver(ProfileManagerObserver observer) {
        this.observer = observer;
    }

    /**
     * Clears the observer whatever argument is passed.
     */
    public void removeObserver(ProfileManagerObserver observer) {
        this.observer = null;
    }

    private void notifyDataChanged(){
        if(observer != null) observer.profileManagerDataChanged();
    }

    //##########Singleton Section############
    private ProfileManager(){
        //Default constructor
        //Make sure there is not an instance of the object
        if(ProfileManagerLoader.INSTANCE != null){
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static ProfileManager getInstance(){
        return ProfileManagerLoader.INSTANCE;
    }

    private static class ProfileManagerLoader {
        private static final ProfileManager INSTANCE = new ProfileManager();
    }

    //##########################end Singleton

    boolean inited = false;
    /**
     * inited is set before reading, so a failed or missing file is not retried by a later call.
     */
    public void init() {
        if (!inited){
            inited = true;
            try {
                    // openFileInput throws FileNotFoundException when the private file was never
                    // saved, which sends control to the legacy import below.
                    FileInputStream fis = MobiAuditApplication.getAppContext().openFileInput(FILENAME);
                    String file = IOUtils.toString(fis);
                    fis.close();

                    //Unescape Chars (Unicode)
                    file = StringHelper.unescapeForSave(file);

                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Profile>>(){}.getType();

                    //Clear local memory
                    profilesMap = new HashMap<String, Profile>();
                    profiles = new ArrayList<Profile>();

                    profilesMap = gson.fromJson(file, type);

                    //Load list from Map, 
                    //If we load from list the elements are set to null
                    for(String key: profilesMap.keySet()){
                        // List order follows the HashMap's key iteration, not the order in which
                        // profiles were added.
                        profiles.add(profilesMap.get(key));
                    }


                //FileHelper method is the old one, used for filename compatiblity with older versions
                } catch(FileNotFoundException e) {

                    try {
                        // Legacy location; empty content or an empty JSON object "{}" means
                        // nothing to import and leaves both collections empty.
                        String jsonProfileString = FileHelper.read(oldAppDir + "multipleProfiles.txt");

                        if (jsonProfileString != null && jsonProfileString.length() != 0 && !jsonProfileString.equals("{}")){
                            // Legacy content is decoded with StringHelper.unescape, not with the
                            // unescapeForSave used for the new file.
                            jsonProfileString = StringHelper.unescape(jsonProfileString);

                            Gson gson = new Gson();
                            Type type = new TypeToken<HashMap<String, Profile>>(){}.getType();

                            //Clear local memory
                            profilesMap = new HashMap<String, Profile>();
                            profiles = new ArrayList<Profile>();

                            profilesMap = gson.fromJson(jsonProfileString, type);

                            //Load list from Map,
                            //If we load from list the elements are set to null
                            for(String key: profilesMap.keySet()){
                                Profile p =  profilesMap.get(key);
                                // Each imported profile gets a new random id.
                                p.setId(UUID.randomUUID().toString());
                                profiles.add(p);
                            }

                            //Save old loaded profiles with new compatiblity mode
                            save();
                            importedFromOldVersion = true;
                        }

                    } catch (Exception e1) {
                        // Any failure during the import is only printed, and the manager keeps
                        // whatever collections were set up up to that point.
                        e1.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    public void add(Profile profile) {
        // List and map both take the profile; save then persists and notifies before InboxManager
        // gets an empty inbox for it.
        profiles.add(profile);
        profilesMap.put(profile.getId(), profile); //add to map too
        save();
        InboxManager inboxManager = InboxManager.getInstance();
        inboxManager.addNewProfile(profile);
    }

    public int count() {
        return profiles.size();
    }

    public ArrayList<Profile> getActiveProfiles() {

        // A new list is built on each call, so filtering never alters the stored list.
        ArrayList<Profile> activeProfiles = new ArrayList<Profile>();
        for(int i = 0; i < profiles.size(); i++){
            Profile profile = profiles.get(i);
            if(profile.getActive()){
                activeProfiles.add(profile);
            }
        }
        return activeProfiles;
    }

    /**
     * Get all the profiles, active and inactive
     */
    public ArrayList<Profile> getProfiles() {
        // Returns the live list, so changes made by callers change this manager's state without
        // saving.
        return profiles;
    }

    public Profile getProfile(String id) {
        return profilesMap.get(id);
    }

    public void updateProfile(String id, Profile profile){
        // The position comes from the object currently in the map, so the replacement keeps the
        // same list slot; the id must be known.
        int index = profiles.indexOf(profilesMap.get(id));
        this.profiles.set(index, profile); // Update in list
        profilesMap.put(id, profile); // Update in map
        save();
    }

    public void deleteProfile(final String id){
        Profile p = profilesMap.get(id);
        // Memory and the profiles file are updated first; the profile's data file and folder are
        // deleted afterwards on a separate thread, so the call returns before they are gone.
        profiles.remove(p); //Remove from list
        profilesMap.remove(p.getId()); //Remove from Map
        save();

        InboxManager inboxManager = InboxManager.getInstance();
        inboxManager.removeProfile(p);

        new Thread(new Runnable(){
            @Override
            public void run(){
                // Same <appDir><id>data.txt name that FilesManager uses for the inbox file.
                String profileFilename = MobiAuditApplication.getAppDir() + id + "data.txt";
                FileHelper.delete(profileFilename);

                String dirName = MobiAuditApplication.getAppDir() + id;
                FileHelper.deleteFolderRecurcivly(dirName);
            }
        }).start();
    }

    public Profile toggleActive(String id){
        Profile profile = profilesMap.get(id);
        // Flips and saves; activation reloads the inbox in the background, while deactivation only
        // drops it from memory.
        profile.setActive(!profile.getActive());
        save();

        InboxManager inboxManager = InboxManager.getInstance();
        if(profile.getActive()){
            inboxManager.loadProfile(profile);
        } else {
            inboxManager.removeProfile(profile);

        }

        return profile;
    }

    public void save(){
        Gson gson = new Gson();
        // The map, not the list, is serialised, so init rebuilds the list from its values.
        String json = gson.toJson(profilesMap);
        //Escape Chars (Unicode)
        json = StringHelper.escapeForSave(json);
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending.
            FileOutputStream fos = MobiAuditApplication.getAppContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write(json.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached whether or not the write succeeded, since an IOException is only printed.
        notifyDataChanged(); //Notify to the observer
    }

    public Profile getProfileById(int i) {
        // Indexes the list by position, not by profile id.
        return profiles.get(i);
    }

    public boolean isImportedFromOldVersion() {
        return importedFromOldVersion;
    }

    public void setImportedFromOldVersion(boolean importedFromOldVersion) {
        this.importedFromOldVersion = importedFromOldVersion;
    }

    public void setupTourProfile() {
        ArrayList<Profile> actives = getProfiles();

        for(int i = 0 ; i < actives.size() ; i++){
            Profile profile = actives.get(i);
            // wasActive records each profile's state so that restoreFromTour can put it back.
            profile.setWasActive(profile.getActive());
            if(profile.getActive()) profile.setActive(false);
        }

        Profile profile = new Profile("demouser", "DEMO_PASSWORD", "https://demo.example");
        profile.setIsTour(true);
        profile.setId(UUID.randomUUID().toString());
        // The demo profile is added as add does, but without creating an inbox entry.
        profiles.add(profile);
        profilesMap.put(profile.getId(), profile); //add to map too
        save();
    }

    public void restoreFromTour() {
        ArrayList<Profile> actives = getProfiles();

        // actives is the live profiles list, so removing from profiles shrinks actives.size()
        // during the loop. Example: with [A, T, B], removing T at index 1 moves B to index 1, and
        // i-- makes the next pass check index 1 again.
        for(int i = 0 ; i < actives.size() ; i++){
            Profile profile = actives.get(i);
            if(profile.getIsTour()){
                profiles.remove(profile);
                profilesMap.remove(profile.getId());
                i--; // the next profile has moved into this place
            }else{
                // Non-tour profiles get back the state that setupTourProfile saved.
                profile.setActive(profile.getWasActive());
            }


        }

        save();
    }

    /**
     * Changes memory only; the flag reaches the file on the next save.
     */
    public void setAllIsFirstSync(boolean b) {
        for(int i = 0 ; i < profiles.size() ; i++){
            Profile profile = profiles.get(i);
            profile.isFirstSync = b;
        }
    }
}
