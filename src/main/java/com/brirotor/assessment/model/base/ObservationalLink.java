/*
 * Represents one row of the OBSERVATIONAL_LINK table. Each row ties an assessment copy to the
 * assessment it was made from, to the user being assessed and to the observer, and carries a
 * completion flag. newInst creates rows through the session's ObservationalLinkDao, and the static
 * query helpers look rows up through that DAO's query builder. Most helpers also limit results to
 * rows whose observer is the signed-in user, which is read from the Delegate model at each call,
 * so the same arguments can return different rows for different users. Every helper casts the
 * session it is given to DaoSession.
 */
package com.brirotor.assessment.model.base;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;

import de.greenrobot.dao.AbstractDaoSession;

import java.util.List;

/**
 * Entity mapped to table "OBSERVATIONAL_LINK".
 */
public class ObservationalLink extends MkmVO
{

   /**
    * Primary key of the row; it stays null until insert, when the DAO's updateKeyAfterInsert
    * copies SQLite's row id into it.
    */
   private Long id;
    private String assessmentID;
    /**
     * Nullable. A NULL column matches neither the eq(TRUE) nor the eq(FALSE) filters below, while
     * isObservationCompleted treats null as false.
     */
    private Boolean observationCompleted;
    private String observerID;
    private String originalAssessmentID;
    private String userID;

    public ObservationalLink()
    {
    }

    public ObservationalLink(Long id)
    {
        this.id = id;
    }

    public ObservationalLink(Long id, String assessmentID, Boolean observationCompleted, String observerID,
            String originalAssessmentID, String userID)
    {
        this.id = id;
        this.assessmentID = assessmentID;
        this.observationCompleted = observationCompleted;
        this.observerID = observerID;
        this.originalAssessmentID = originalAssessmentID;
        this.userID = userID;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getAssessmentID()
    {
        return assessmentID;
    }

    public void setAssessmentID(String assessmentID)
    {
        this.assessmentID = assessmentID;
    }

    public Boolean getObservationCompleted()
    {
        return observationCompleted;
    }

    public void setObservationCompleted(Boolean observationCompleted)
    {
        this.observationCompleted = observationCompleted;
    }

    public String getObserverID()
    {
        return observerID;
    }

    public void setObserverID(String observerID)
    {
        this.observerID = observerID;
    }

    public String getOriginalAssessmentID()
    {
        return originalAssessmentID;
    }

    public void setOriginalAssessmentID(String originalAssessmentID)
    {
        this.originalAssessmentID = originalAssessmentID;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    /**
     * Inserts at once, so the returned link already has its row id. The flag is set to FALSE
     * before insert so the row matches the incomplete and draft queries, which filter on eq(FALSE)
     * and would skip a NULL column. The other fields are left null.
     */
    public static ObservationalLink newInst(AbstractDaoSession session)
    {
        ObservationalLink result = new ObservationalLink();
        result.setObservationCompleted(Boolean.FALSE);
        ((DaoSession) session).getObservationalLinkDao().insert(result);
        return result;
    }

    /**
     * Returns every link, complete or not, for the given original assessment and user whose
     * observer is the signed-in user. Returns an empty list when none match.
     */
    public static List<ObservationalLink> selectByOriginal(AbstractDaoSession session, String originalAssessmentID,
            String userID)
    {
        // Fetched on each call, so the observer filter follows whoever is signed in at that
        // moment.
        String myID = Delegate.inst().getModel().getUser().getUserID();
        List<ObservationalLink> items = ((DaoSession) session).getObservationalLinkDao().queryBuilder()
                .where(ObservationalLinkDao.Properties.OriginalAssessmentID.eq(originalAssessmentID),
                        ObservationalLinkDao.Properties.UserID.eq(userID),
                        ObservationalLinkDao.Properties.ObserverID.eq(myID)).list();
        return items;
    }
    
    /**
     * Uses the same filter as selectByOriginal, plus a false completion flag. Returns only the
     * first row the query yields, or null when there is none.
     */
    public static ObservationalLink selectIncompleteByOriginal(AbstractDaoSession session, String originalAssessmentID,
            String userID)
    {
        String myID = Delegate.inst().getModel().getUser().getUserID();
        List<ObservationalLink> items = ((DaoSession) session).getObservationalLinkDao().queryBuilder()
                .where(ObservationalLinkDao.Properties.OriginalAssessmentID.eq(originalAssessmentID),
                        ObservationalLinkDao.Properties.UserID.eq(userID),
                        ObservationalLinkDao.Properties.ObserverID.eq(myID),
                        ObservationalLinkDao.Properties.ObservationCompleted.eq(Boolean.FALSE)).list();
        if (items.size() > 0)
        {
            return items.get(0);
        }

        return null;
    }
    

    
    /**
     * Finds completed links for the given user that the signed-in user observed, keeping only rows
     * whose assessment ID column equals the last argument.
     */
    public static List<ObservationalLink> selectCompletedByObserver(AbstractDaoSession session, String originalAssessmentID,
            String userID, String observerID)
    {
        String myID = Delegate.inst().getModel().getUser().getUserID();
        List<ObservationalLink> items = ((DaoSession) session).getObservationalLinkDao().queryBuilder()
                .where(ObservationalLinkDao.Properties.UserID.eq(userID),
                        ObservationalLinkDao.Properties.ObserverID.eq(myID),
                        ObservationalLinkDao.Properties.ObservationCompleted.eq(Boolean.TRUE),
                        ObservationalLinkDao.Properties.AssessmentID.eq(observerID)).list();

        return items;
    }
    
    /**
     * Finds completed links that the signed-in user observed for the given user and original
     * assessment.
     */
    public static List<ObservationalLink> selectCompletedByObserverForOriginalId(AbstractDaoSession session,
            String assessmentID, String userID, String originalAssessmentID)
    {
        String myID = Delegate.inst().getModel().getUser().getUserID();
        List<ObservationalLink> items = ((DaoSession) session).getObservationalLinkDao().queryBuilder()
                .where(ObservationalLinkDao.Properties.UserID.eq(userID),
                        ObservationalLinkDao.Properties.ObserverID.eq(myID),
                        ObservationalLinkDao.Properties.ObservationCompleted.eq(Boolean.TRUE),
                        ObservationalLinkDao.Properties.OriginalAssessmentID.eq(originalAssessmentID)).list();

        return items;
    }

    /**
     * Finds incomplete links for the given user that the signed-in user observed, matching the
     * original-assessment column against the last argument.
     */
    public static List<ObservationalLink> selectDraftsByObserver(AbstractDaoSession session, String originalAssessmentID,
            String userID, String observerID)
    {
        String myID = Delegate.inst().getModel().getUser().getUserID();
        List<ObservationalLink> items = ((DaoSession) session).getObservationalLinkDao().queryBuilder()
                .where(ObservationalLinkDao.Properties.UserID.eq(userID),
                        ObservationalLinkDao.Properties.ObserverID.eq(myID),
                        ObservationalLinkDao.Properties.ObservationCompleted.eq(Boolean.FALSE),
                        ObservationalLinkDao.Properties.OriginalAssessmentID.eq(observerID)).list();

        return items;
    }

    /**
     * Looks a row up by the assessment ID column, not by the numeric primary key, and only among
     * rows the signed-in user observes. Returns the first match or null.
     */
    public static ObservationalLink selectById(AbstractDaoSession session, String id)
    {
        String myID = Delegate.inst().getModel().getUser().getUserID();
        List<ObservationalLink> items = ((DaoSession) session).getObservationalLinkDao().queryBuilder()
                .where(ObservationalLinkDao.Properties.AssessmentID.eq(id),
                        ObservationalLinkDao.Properties.ObserverID.eq(myID)).list();
        if (items.size() > 0)
        {
            return items.get(0);
        }

        return null;
    }

    /**
     * Unlike the other helpers, this one does not filter on the signed-in user. It returns every
     * completed link whose observer is otherId.
     */
    public static List<ObservationalLink> selectCompletedByObserver(AbstractDaoSession session, String otherId)
    {
        List<ObservationalLink> items = ((DaoSession) session).getObservationalLinkDao().queryBuilder()
                .where(ObservationalLinkDao.Properties.ObserverID.eq(otherId),
                        ObservationalLinkDao.Properties.ObservationCompleted.eq(Boolean.TRUE)).list();

        return items;
    }

    /**
     * Null-safe view of the flag that maps null to false, so callers can test it without unboxing
     * a null Boolean.
     */
    public boolean isObservationCompleted()
    {
        boolean result = false;
        if (getObservationCompleted() != null)
            result = getObservationCompleted();

        return result;
    }
}
