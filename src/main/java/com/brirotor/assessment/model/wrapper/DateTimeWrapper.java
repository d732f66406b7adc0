/*
 * Wraps a date-time entry as an interaction for the assessment item list. It also carries the
 * AssessmentItem that owns it, which is set separately from the entry.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.AssessmentItem;
import com.brirotor.assessment.model.base.DateTimeEntry;
import com.brirotor.assessment.model.base.Interaction;

public class DateTimeWrapper extends Wrapper {

    private DateTimeEntry dateTime;
    private AssessmentItem owner;

    public DateTimeEntry getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTimeEntry dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Delegates to the entry, so setDateTime must be called before this is used.
     */
    @Override
    public String itemType() {
        return this.dateTime.itemType();
    }

    @Override
    public Interaction interaction() {
        return this.dateTime;
    }

    public AssessmentItem getOwner() {
        return owner;
    }

    public void setOwner(AssessmentItem owner) {
        this.owner = owner;
    }
}
