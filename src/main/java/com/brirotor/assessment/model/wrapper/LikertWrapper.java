/*
 * Wraps a Likert question as an interaction. The item type and the interaction both come from the
 * wrapped Likert, which must be set before use.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.Likert;

public class LikertWrapper extends Wrapper {

    private Likert likert;

    public Likert getLikert() {
        return likert;
    }

    public void setLikert(Likert likert) {
        this.likert = likert;
    }

    @Override
    public String itemType() {
        return this.likert.itemType();
    }

    @Override
    public Interaction interaction() {
        return this.likert;
    }
}
