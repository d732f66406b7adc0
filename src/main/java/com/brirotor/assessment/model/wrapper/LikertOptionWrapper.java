/*
 * Wraps a single Likert option. It reports the option's own item type, but its interaction is the
 * option's source parent rather than the option itself.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.LikertOption;

/**
 * Wrapper for the Options
 */
public class LikertOptionWrapper extends OptionWrapper {

    private LikertOption option;

    public LikertOption getOption() {
        return option;
    }

    public void setOption(LikertOption option) {
        this.option = option;
    }

    @Override
    public String itemType() {
        return this.option.itemType();
    }

    /**
     * Returns the parent, so that responses attach to the whole Likert question.
     */
    @Override
    public Interaction interaction() {
        return this.option.getSourceParent();
    }
}
