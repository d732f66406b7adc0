/*
 * Wraps a placement item as an interaction. Both the item type and the interaction come from the
 * placement item, so setPlacementItem must run before either is used.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.PlacementItem;

public class PlacementWrapper extends Wrapper {

    private PlacementItem placementItem;

    public PlacementItem getPlacementItem() {
        return placementItem;
    }

    public void setPlacementItem(PlacementItem placementItem){
        this.placementItem = placementItem;
    }

    @Override
    public String itemType() {
        return this.placementItem.itemType();
    }

    @Override
    public Interaction interaction() {
        return this.placementItem;
    }
}
