/*
 * Presents a multiple-choice interaction as a drop-down. It always reports the fixed type
 * "dropDownInteraction", whatever the wrapped choice's own type.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.MultiChoice;

public class DropDownWrapper extends Wrapper {

    private MultiChoice mcq;

    public MultiChoice getMcq() {
        return mcq;
    }

    /**
     * Also links the choice back to this wrapper, so the choice can reach its wrapper. A null
     * choice is stored without linking.
     */
    public void setMcq(MultiChoice mcq) {
        this.mcq = mcq;
        if (this.mcq != null)
            this.mcq.setWrapper(this);
    }

    @Override
    public Interaction interaction() {
        return this.mcq;
    }

    @Override
    public String itemType() {
        return "dropDownInteraction";
    }
}
