/*
 * Builds the on-disk paths for a profile's inbox data file and for its survey and proto XML
 * documents under the app directory, and reads or writes them through FileHelper. Every string
 * writer escapes with StringHelper.escapeForSave and every string reader unescapes, so text read
 * back matches what was written; the FileReader variants skip that step and hand back the stored,
 * escaped text.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.io.FileReader;

public class FilesManager {
    /**
     * Appended straight after the profile id with no separator, so profile "abc" maps to
     * <appDir>abcdata.txt; ProfileManager.deleteProfile builds the same name itself.
     */
    private static final String PROFILE_FILE_SUFFIX = "data.txt";

    /**
     * Returns null when FileHelper.read returns null; unescaping runs only on non-null content.
     */
    public static String readProfileFile(String profileId) {
        String profileFilename = MobiAuditApplication.getAppDir() + profileId + PROFILE_FILE_SUFFIX;

        String file = FileHelper.read(profileFilename);
        if (file != null) {
            file = StringHelper.unescapeForSave(file);
        }
        return file;
    }

    public static void writeProfileFile(String profileId, String json) {
        String file = StringHelper.escapeForSave(json);
        FileHelper.write(MobiAuditApplication.getAppDir() + profileId + PROFILE_FILE_SUFFIX, file, false);
    }

    public static void writeSurveyXML(String profileId, String surveyId, String data) {
        String s = StringHelper.escapeForSave(data);
        // Stored as <appDir><profileId>/Surveys/<surveyId>.txt, the same path both survey readers
        // open.
        FileHelper.write(MobiAuditApplication.getAppDir() + profileId +"/Surveys/" + surveyId + ".txt", s, false);
    }

    public static String readSurveyXML(String profileId, String surveyId) {
        String filename = MobiAuditApplication.getAppDir() + profileId +"/Surveys/" + surveyId + ".txt";
        String result = FileHelper.read(filename);
        return StringHelper.unescapeForSave(result);
    }

    /**
     * Raw reader over the stored file, so its content is still in escaped form, unlike
     * readSurveyXML.
     */
    public static FileReader readSurveyXMLAsStream(String profileId, String surveyId) {
        String filename = MobiAuditApplication.getAppDir() + profileId+"/Surveys/" + surveyId + ".txt";
        return FileHelper.readAsFileReader(filename);
    }
    
    public static String readProtoXML(String profileId, String protoId) {
       String filename = MobiAuditApplication.getAppDir() + profileId+"/Protos/" + protoId + ".txt";
       String result = FileHelper.read(filename);
       return StringHelper.unescapeForSave(result);
    }

    public static FileReader readProtoXMLAsStream(String profileId, String protoId) {
       String filename = MobiAuditApplication.getAppDir() + profileId+"/Protos/" + protoId + ".txt";
       return FileHelper.readAsFileReader(filename);
    }
    
    /**
     * Writes into the Protos folder under the name given, the path readProtoXML and
     * readProtoXMLAsStream open with protoId.
     */
    public static void writeProtosXML(String profileId, String surveyId, String data) {
        String s = StringHelper.escapeForSave(data);
        FileHelper.write(MobiAuditApplication.getAppDir() + profileId +"/Protos/" + surveyId + ".txt", s, false);
    }
}
