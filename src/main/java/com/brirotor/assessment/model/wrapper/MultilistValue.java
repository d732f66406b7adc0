/*
 * Holds one node of a two-level tree used to show a multi-select list in an expandable list. Each
 * node keeps its display text, an optional option text, a display index, the linked choice option
 * and a list of child nodes. Nothing here is persisted.
 */
package com.brirotor.assessment.model.wrapper;

import com.brirotor.assessment.model.base.MultiChoiceOption;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to hold values for showing a MultiList in an expandable list.  It
 * is not saved as part of the data store.
 */
public class MultilistValue {

    private MultiChoiceOption option;
    private String text;
    private String optionText;
    private int displayIndex;
    /**
     * May be null for a leaf. toString allows for that, while getChildrenStrings does not.
     */
    private ArrayList<MultilistValue> children;

    public MultiChoiceOption getOption() {
        return option;
    }

    public void setOption(MultiChoiceOption option) {
        this.option = option;
    }

    public ArrayList<MultilistValue> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<MultilistValue> children) {
        this.children = children;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getOptionText() {
        return optionText;
    }

    public void setOptionText(String optionText) {
        this.optionText = optionText;
    }

    public int getDisplayIndex() {
        return displayIndex;
    }

    public void setDisplayIndex(int displayIndex) {
        this.displayIndex = displayIndex;
    }

    @Override
    public String toString() {
        ArrayList<String> kids = new ArrayList<String>();
        // Treats null children as empty. For example, text "Colour" with children "Red" and "Blue"
        // gives "Colour\n[ Red,  Blue]", because each child gets a leading space and the list
        // joins them with ", ".
        for (MultilistValue value:children != null ? children : new ArrayList<MultilistValue>()) {
            kids.add(" " + value.getText());
        }
        return this.getText() + "\n" + kids;
    }

    /**
     * Expects children to have been set, since it has no null fallback. It returns the children's
     * texts in list order without the leading space that toString adds.
     */
    public String[] getChildrenStrings() {
        List<String> kids = new ArrayList<String>();
        for (MultilistValue value:this.getChildren()) {
            kids.add(value.getText());
        }
        return kids.toArray(new String[0]);
    }
}
