package com.brirotor.assessment.model.base;

import android.graphics.Point;

import com.brirotor.assessment.model.AttachmentData;
import com.brirotor.mkmbase.model.base.MkmVO;

import de.greenrobot.dao.AbstractDaoSession;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common superclass of the question parts of an AssessmentItem (text entry, choice, Likert,
 * upload, image, text, file block, ...). AssessmentItem sorts, lists, scores and copies its
 * interactions through these members.
 */
public abstract class Interaction extends MkmVO {

    public abstract Integer getDisplayIndex();

    public abstract void setDisplayIndex(Integer displayIndex);

    public abstract String getInteractionID();

    public abstract String getSecondaryID();

    /** The mailboxItemType the interaction was read from; AssessmentItem dispatches on it. */
    public abstract String getType();

    public abstract void setType(String type);

    public abstract void setOwner(AssessmentItem owner);

    @Override
    public abstract AssessmentItem parent();

    /** Copies the interaction and its response under the item with the given row id. */
    public abstract Interaction duplicate(AbstractDaoSession session, long parentId);

    /** Deletes the rows the interaction owns (its response), not the interaction itself. */
    public abstract void deleteChildren(DaoSession session);

    /** Stores one result of the server's response JSON in the interaction's response. */
    public abstract void mapInResults(AbstractDaoSession session, JSONObject result);

    /** Appends the interaction's answers to the results sent to the server. */
    public abstract void allResults(JSONArray results);

    /** Adds the parts to answer to x and the parts answered to y. */
    public abstract void amountComplete(Point point);

    /** Percentage answered, rounded up; 100 when there is nothing to answer. */
    public int percentComplete() {
        Point point = new Point(0, 0);
        amountComplete(point);
        if (point.x == 0)
            return 100;
        return (int) Math.ceil(point.y / (point.x * 1.0) * 100);
    }

    /** False for content that takes no answer (image, text, file block). */
    public boolean interacts() {
        return true;
    }

    public void setDefaultIfRequired() {
    }

    /** Adds the resources the interaction shows ({src, ext, type, private}) to the list. */
    public void findResources(List<Map<String, String>> resources) {
    }

    /** Adds the resources of the interaction's response to the list. */
    public void findResponseResources(List<Map<String, String>> resources) {
    }

    public void allAttachments(List<AttachmentData> attachments, String assessmentID) {
    }

    /** Rows the interaction takes in the assessment list. */
    public int rowCount() {
        return 1;
    }

    /** The prompt as plain text; subclasses with a prompt override it. */
    public String plainText() {
        return "";
    }
}
