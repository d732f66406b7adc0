/*
 * Forms the base for every interaction wrapper. It stores the row of the interaction and returns
 * null for both the item type and the interaction, which subclasses override to expose what they
 * wrap.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.mkmbase.model.base.MkmVO;

/**
 * Wrapper for the Interactions.
 */
public class Wrapper extends MkmVO {

    /**
     * Defaults to 0 until setInteractionRow is called.
     */
    private int interactionRow;

    public int getInteractionRow() {
        return interactionRow;
    }

    public void setInteractionRow(int interactionRow) {
        this.interactionRow = interactionRow;
    }

    @Override
    public String itemType() { 
      return null; 
    }

    public Interaction interaction() {
        return null;
    }
}
