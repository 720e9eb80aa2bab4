/*
 * Models the inbox payload that Gson reads: a details block, a list of surveys and a list of
 * protos. The id-keyed maps and id sets are rebuilt from the lists on every call, so the lists
 * stay the only stored state. The map-taking setters turn a map back into a list. removeSurvey
 * also updates the inbox and survey managers.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.SurveyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Inbox {

    /**
     * Gson fills this from the JSON key GetInboxReponse. It starts as an empty object, so readers
     * get a non-null value until a setter or the parser replaces it.
     */
    @SerializedName("GetInboxReponse")
    public InboxDetails inboxDetails = new InboxDetails();

    /**
     * Gson reads this from the key "suvey". The protos list has no annotation, so its key is the
     * field name.
     */
    @SerializedName("suvey")
    public ArrayList<Survey> surveys = new ArrayList<Survey>();
    public ArrayList<Proto> protos = new ArrayList<Proto>();


    public InboxDetails getInboxDetails() {
        return inboxDetails;
    }

    public void setInboxDetails(InboxDetails inboxDetails) {
        this.inboxDetails = inboxDetails;
    }

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    public void setSurveys(ArrayList<Survey> surveys) {
        this.surveys = surveys;
    }

    public ArrayList<Proto> getProtos() {
        return protos;
    }

    public void setProtos(ArrayList<Proto> protos) {
        this.protos = protos;
    }

    /**
     * Builds a new map on each call, so each lookup costs a pass over the list. When two surveys
     * share an id, the later one in the list wins.
     */
    public HashMap<String, Survey> getSurveysById() {
        HashMap<String, Survey> surveysById = new HashMap<String, Survey>();
        if (surveys != null) {
            for (Survey survey : surveys) {
                surveysById.put(survey.getId(), survey);
            }
        }
        return surveysById;
    }

    /**
     * Keys are protoSurveyID values. A later proto with the same id replaces an earlier one.
     */
    public HashMap<String, Proto> getProtoById() {
        HashMap<String, Proto> protosById = new HashMap<String, Proto>();
        if (protos != null) {
            for (Proto proto : protos) {
                protosById.put(proto.getProtoSurveyID(), proto);
            }
        }
        return protosById;
    }

    /**
     * Null entries are skipped here, and duplicate ids collapse into one entry.
     */
    public Set<String> getSurveyIds() {
        Set<String> surveyIds = new HashSet<String>();
        if (surveys != null) {
            for (Survey survey : surveys) {
                if (survey != null) {
                    surveyIds.add(survey.getId());
                }
            }
        }
        return surveyIds;
    }

    public Set<String> getProtoIds() {
        Set<String> protoIds = new HashSet<String>();
        if (protos != null) {
            for (Proto proto : protos) {
                if (proto != null) {
                    protoIds.add(proto.getProtoSurveyID());
                }
            }
        }
        return protoIds;
    }

    /**
     * Rebuilds the whole map for one lookup. It returns null when no survey has that id.
     */
    public Survey getSurveyById(String id) {
        return getSurveysById().get(id);
    }

    /**
     * The new list takes the map's values in the map's iteration order, not in any earlier list
     * order.
     */
    public void setProtos(HashMap<String, Proto> protosLocal) {
        this.protos = new ArrayList<Proto>(protosLocal.values());
    }

    public void setSurveys(HashMap<String, Survey> localSurveys) {
        this.surveys = new ArrayList<Survey>(localSurveys.values());
    }

    /**
     * The list is edited first, then the inbox for the survey's profile id is saved, and then the
     * survey manager drops the survey and signals a change. The survey must have a profile set,
     * because its id is read here.
     */
    public void removeSurvey(Survey survey) {
        this.surveys.remove(survey);
        InboxManager.getInstance().save(survey.getProfile().getId());
        SurveyManager.getInstance().removeSurvey(survey);
        SurveyManager.getInstance().notifyDataChanged();
    }
}
