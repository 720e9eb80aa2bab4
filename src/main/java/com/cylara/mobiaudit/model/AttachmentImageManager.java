/*
 * Keeps, per profile and survey, a JSON map from image id to AttachmentImage in
 * surveyAttachmentsKeys.txt under the app directory, and resolves the stored image and thumbnail
 * paths. load and save convert between that map and Gson JSON, and delegate to loadJSON and
 * saveJSON, which apply the StringHelper save escaping in matching directions. The thumbnail
 * lookups reload the whole map on every call. A separate helper decodes a bitmap from external
 * storage, downsampled toward a requested size.
 */
package com.cylara.mobiaudit.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

public class AttachmentImageManager {
    //##########Singleton Section############
    private AttachmentImageManager(){
        //Default constructor
        //Make sure there is not an instance of the object
        if(AttachmentImageManagerLoader.INSTANCE != null){
            // The holder field is still null while the holder class itself runs this constructor,
            // so only a second construction, such as one made through reflection, reaches the
            // throw.
            throw new IllegalStateException("Already instantiated");
        }
    }

    /**
     * The holder class is initialised only on the first call here, so the instance is created
     * lazily and exactly once under the JVM's class initialisation locking.
     */
    public static AttachmentImageManager getInstance(){
        return AttachmentImageManagerLoader.INSTANCE;
    }

    private static class AttachmentImageManagerLoader {
        private static final AttachmentImageManager INSTANCE = new AttachmentImageManager();
    }

    //##########################end Singleton

    public HashMap<String, AttachmentImage> load(Profile profile, Survey survey){
        // Only the ids of the profile and survey are used; the string overload does the work.
        return load(profile.getId(), survey.getId());
    }

    public HashMap<String,AttachmentImage> load(String profileId, String surveyId){
        String file = loadJSON(profileId, surveyId);
        // A missing file yields a new empty map, so callers can add entries and save without a
        // null check.
        if (file == null){
            return new HashMap<String,AttachmentImage>();
        }

        // A TypeToken is needed because the generic map type is erased at runtime; without it Gson
        // could not build AttachmentImage values for the map.
        Type type = new TypeToken<HashMap<String,AttachmentImage>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(file, type);
    }

    /**
     * Reads <appDir>/<profileId>/<surveyId>/surveyAttachmentsKeys.txt and reverses the escaping
     * that saveJSON applied; returns null when FileHelper.read gives null.
     */
    public String loadJSON(String profileId, String surveyId){
        String file =  FileHelper.read(MobiAuditApplication.getAppDir() +
                "/" +
                profileId +
                "/" +
                surveyId +
                "/surveyAttachmentsKeys.txt");
        if (file == null){
            return null;
        }
        return StringHelper.unescapeForSave(file);
    }

    public void save (Profile profile, Survey survey, HashMap<String, AttachmentImage> attachments){
        save(profile.getId(), survey.getId(), attachments);
    }

    /**
     * Serialises the full map given, and load later returns exactly this map, so it should hold
     * every attachment of the survey and not only new ones.
     */
    public void save (String profileId, String surveyId, HashMap<String, AttachmentImage> attachments){
        Gson gson = new Gson();
        String file = gson.toJson(attachments);
        saveJSON(profileId, surveyId, file);
    }

    public void saveJSON(String profileId, String surveyId, String data){
        // Escaped here and unescaped in loadJSON; text written to this file by any other route
        // would need the same escaping to stay readable by load.
        String escapedJson = StringHelper.escapeForSave(data);
        FileHelper.write(MobiAuditApplication.getAppDir() +
                        "/" +
                        profileId +
                        "/" +
                        surveyId +
                        "/surveyAttachmentsKeys.txt",
                escapedJson,
                false);
    }

    public void deleteImage(AttachmentImage attachmentImage){
        // The path is the app directory followed directly by the stored filename, with no
        // separator added here.
        FileHelper.delete(MobiAuditApplication.getAppDir() + attachmentImage.getFilename());
    }

    public String getImageThumbBase64(String profileId, String surveyId, String imageId){
        HashMap<String,AttachmentImage> images = load(profileId, surveyId);
        // Expects imageId to be a key of the saved map. The thumbnail name is the image filename
        // with ".txt" turned into "thumb.txt", e.g. "a/img1.txt" becomes "a/img1thumb.txt".
        AttachmentImage image =  images.get(imageId);
        return FileHelper.read(MobiAuditApplication.getAppDir() +
                image.getFilename().replace(".txt", "thumb.txt"));
    }

    public String getImageThumbPath(String profileId, String surveyId, String imageId) {
        HashMap<String,AttachmentImage> images = load(profileId, surveyId);
        AttachmentImage image =  images.get(imageId);
        // Uses the same thumbnail naming as getImageThumbBase64, prefixed with the content
        // provider URL and a slash so the result can be handed out as a URL.
        return MobiAuditApplication.CONTENT_PROVIDER_URL + "/" + MobiAuditApplication.getAppDir() +
                image.getFilename().replace(".txt", "thumb.txt");

    }

    /**
     * Returns the larger integer shrink factor of the two axes, with integer division rounding
     * each ratio down. Example: a 4000x3000 image with request 800x600 gives 5 and 5, so 5; a
     * 1000x500 image exceeds only in width and gives max(0, 1) = 1. Images within both bounds keep
     * 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        int heightRatio = height/ reqHeight;
        int widthRatio = width / reqWidth;

        if (height > reqHeight || width > reqWidth) {
            inSampleSize = Math.max(heightRatio, widthRatio); //quality and size
        }

        return inSampleSize;
    }

    public Bitmap getImageInSize(String folder, int w, int h) {

        // folder is a path relative to the external storage root, not to the app directory.
        File imgFile = new File(Environment.getExternalStorageDirectory(), folder);

        if(imgFile.exists()){
            String fullFileName = imgFile.getPath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight in options without loading
            // pixels, which calculateInSampleSize needs before the real decode.
            options.inJustDecodeBounds = true;
            Bitmap ret = BitmapFactory.decodeFile(fullFileName, options);

            options.inSampleSize = calculateInSampleSize(options, w, h);
            // Clearing the bounds-only flag makes the second decode return a real bitmap, scaled
            // down by inSampleSize.
            options.inJustDecodeBounds = false;
            ret = BitmapFactory.decodeFile(fullFileName, options);

            return ret;
        } else {
            return null;
        }

    }
}
