/*
 * Wraps a multiple-choice question shown as a multi-list. Unlike the other wrappers, it reports
 * its item type through the question's getType rather than itemType.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.MultiChoice;

public class MultilistWrapper extends Wrapper {

    private MultiChoice mcq;

    public MultiChoice getMcq() {
        return mcq;
    }

    public void setMcq(MultiChoice mcq) {
        this.mcq = mcq;
    }

    @Override
    public String itemType() {
        return this.mcq.getType();
    }

    @Override
    public Interaction interaction() {
        return this.mcq;
    }
}
