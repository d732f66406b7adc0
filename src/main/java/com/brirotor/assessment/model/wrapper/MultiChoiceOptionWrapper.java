/*
 * Wraps one multiple-choice option. Setting the option links it back to this wrapper. The item
 * type comes from the option, while the interaction is the option's owning question.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.MultiChoiceOption;

/**
 * Wrapper for the Options
 */
public class MultiChoiceOptionWrapper extends OptionWrapper {

    private MultiChoiceOption option;

    public MultiChoiceOption getOption() {
        return option;
    }

    public void setOption(MultiChoiceOption option) {
        this.option = option;
        if (this.option != null)
            this.option.setWrapper(this);
    }

    @Override
    public String itemType() {
        return this.option.itemType();
    }

    /**
     * Resolves to the owning question rather than the option, so responses are recorded against
     * the question.
     */
    @Override
    public Interaction interaction() {
        return this.option.getOwner();
    }
}
