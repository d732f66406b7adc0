/*
 * Wraps a group as an interaction. Both the item type and the interaction come from the group, so
 * it must be set first.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.GroupVO;
import com.brirotor.assessment.model.base.Interaction;

public class GroupWrapper extends Wrapper {

    private GroupVO group;

    public GroupVO getGroup() {
        return group;
    }

    public void setGroup(GroupVO group) {
        this.group = group;
    }

    @Override
    public String itemType() {
        return this.group.itemType();
    }

    @Override
    public Interaction interaction() {
        return this.group;
    }
}
