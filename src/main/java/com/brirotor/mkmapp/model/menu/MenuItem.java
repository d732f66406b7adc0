/*
 * Models one node of a navigation menu tree: a label, an optional provider, value object, setting
 * and category, plus a target and selector that action() hands to Utils.call. Children live in
 * _items and nodes are addressed by preorder index, so recursiveChildAt and recursiveChildCount
 * must agree on how they count. recursiveChildAt also marks the node it returns with the selected
 * drawable when that node's itemID matches the provider's current object. getItemsAsFlatList turns
 * the first child's subtree into a one-level copy, and rootParent follows parent links set through
 * setParent.
 */
package com.brirotor.mkmapp.model.menu;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.SettingDef;
import com.brirotor.mkmbase.model.base.Mailbox;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuItem {
    public ContentContext.CONTEXT context;
    private Mailbox category;

    private SettingDef	settingDef;

    private String 		_label;

    private String itemID;

    private int level;

    private MkmVO item; //if this MenuItem represents a VO item
    private String _typeID;
    private Drawable icon;
    private AppProvider _provider; //if this MenuItem represents a ContentProvider
    private String _type;

    private Object _target;
    private String _targetSelector;

    private MenuItem lastMenuItem;

    private List<MenuItem> _items;

    private MenuItem	parent;

    private String _destinationUrl;

    public MenuItem(){
        super();
    }

    public MenuItem(String label){
        this();
        this._label = label;
    }

    public MenuItem(String label, Object target, String targetSelector){
        this(label);
        this.setTarget(target, targetSelector);
    }

    public void setTarget(Object target, String targetSelector) {
        this._target 		= target;
        this._targetSelector = targetSelector;
    }

    /**
     * Any exception from Utils.call is caught and logged with the selector, so a failing menu
     * action never reaches the caller.
     */
    public void action(){
        try {
            Utils.call(this._target, this._targetSelector, this);
        }catch(Exception ex){
            Log.e("MenuItem", "menu action failed: " + this._targetSelector, ex);
        }
    }

    public String getTypeID(){
        // Requires a non-null provider; the part after the underscore is the provider's
        // titleIdentifier() when it has no mailbox, otherwise the mailbox type.
        return context + "_" + (this._provider.mailbox == null ? this._provider.titleIdentifier() : this._provider.getMailbox().getType());
    }

    public ContentContext contextObject(){
        ContentContext cntxt = new ContentContext(this.context);
        // A context built without a category has no "category" entry at all.
        if(this.category != null) cntxt.data.put("category", this.category);
        return cntxt;
    }


    public int recursiveChildCount(){
        return _recursiveChildCount(0);
    }

    private int _recursiveChildCount(int count){

        // Reads _items directly, so every node in the subtree needs a non-null list, which
        // getItems() creates lazily. Each child adds one for itself and then its own descendants:
        // children A (holding A1) and B give A=1, A1=2, B=3, so 3, with the node itself not
        // counted.
        for(MenuItem tmp: _items){
            count = tmp._recursiveChildCount(count + 1);
        }

        return count;

    }

    /**
     * Index 0 is this item. Each later sibling is tried with the index lowered past the earlier
     * siblings and their descendants.
     */
    public MenuItem recursiveChildAt(int index){

        if(index == 0){
            return this;
        }


        // Only logs. The selection check below gives no marker without a provider.
        if(this._provider == null){
            Log.d("", "null provider!");
        }

        for(MenuItem child: _items){
            // The pre-decrement charges one index for the child itself, and a miss also subtracts
            // the child's descendants. With A (holding A1) and B, index 3 becomes 2 for A and
            // misses, drops by 1 to 1, then becomes 0 for B, which is returned.
            MenuItem item = child.recursiveChildAt(--index);
            if(item == null){
                index -= child.recursiveChildCount();
            }
            if(item != null){
                // Runs at every level on the way back up, so the outermost call's provider decides
                // the final icon; an icon set earlier is replaced, and set to null when nothing
                // matches.
                item.icon = (item.itemID != null && this._provider != null && item.itemID.equals(this._provider.currentObjectID())) ? Delegate.inst().getContext().getResources().getDrawable(R.drawable.menu_item_selected) : null;
                return item;
            }
        }

        return null;
    }

    public String getItemID() {
        return itemID;
    }
    public void setItemID(String itemID) {
        this.itemID = itemID;
    }
    public String getLabel() {
        // An explicit label wins; otherwise the provider's name goes through the user's str(), and
        // with neither the result is an empty string.
        return this._label != null ? this._label : (this._provider != null ? Delegate.inst().getModel().getUser().str(this._provider.name()) : "");
    }
    public void setLabel(String label) {
        this._label = label;
    }

    public String getDestinationUrl() {
        return _destinationUrl != null ? _destinationUrl : "";
    }

    public void setDestinationUrl(String destinationUrl) {
        this._destinationUrl = destinationUrl;
    }

    public String getType() {
        return _type;
    }
    public void setType(String type) {
        this._type = type;
    }
    public Drawable getIcon() {
        return icon;
    }
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public MkmVO getItem() {
        return item;
    }
    public void setItem(MkmVO item) {
        this.item = item;
    }
    public List<MenuItem> getItems() {
        // Stores the new empty list, so children added to the returned list stay on this item.
        return this._items == null ? this._items = new ArrayList<MenuItem>() : _items;
    }

    public void setItems(List<MenuItem> items) {
        this._items = items;
    }
    public AppProvider getProvider() {
        return _provider;
    }
    public void setProvider(AppProvider provider) {
        // A null provider is only logged and is still stored.
        if(provider == null){
            Log.d("", "null provider!");
        }
        this._provider = provider;
    }

    public Object getTarget() {
        return _target;
    }
    public void setTarget(Object target) {
        this._target = target;
    }
    public String getTargetSelector() {
        return _targetSelector;
    }
    public void setTargetSelector(String targetSelector) {
        this._targetSelector = targetSelector;
    }

    public SettingDef getSettingDef(){
        return this.settingDef;
    }
    public void setSettingDef(SettingDef def){
        this.settingDef = def;
    }

    public MenuItem getParent() {
        return parent;
    }

    public void setParent(MenuItem parent) {
        this.parent = parent;
    }

    public Mailbox getCategory() {
        return category;
    }

    public void setCategory(Mailbox category) {
        this.category = category;
    }

    public MenuItem getLastMenuItem() {
        return lastMenuItem;
    }

    public void setLastMenuItem(MenuItem lastMenuItem) {
        this.lastMenuItem = lastMenuItem;
    }

    public List<MenuItem> getItemsAsFlatList(){
        // Throws IndexOutOfBoundsException when there are no children; only the first child is
        // used.
        MenuItem item = this.getItems().get(0);
        // The copy gets its own child list below, so the first child keeps its original tree.
        item = item.duplicate();
        List<MenuItem> rtnVal = new ArrayList<MenuItem>();
        rtnVal.add(item);

        List<MenuItem> flatItems = new ArrayList<MenuItem>();
        // Preorder list of every descendant of the first child; each keeps its own children and
        // parent.
        this.getItems().get(0)._flatItems(flatItems);
        item._items = flatItems;

        return rtnVal;
    }


    public MenuItem rootParent(){
        MenuItem rtnVal = this;
        MenuItem tmpRtnVal = this;

        // A node with no parent returns itself.
        while((tmpRtnVal = tmpRtnVal.parent) != null){
            rtnVal = tmpRtnVal;
        }

        return rtnVal;
    }



    /**
     * Shallow copy: the child list, provider and target are shared references, and category,
     * parent, lastMenuItem and destination URL are not copied.
     */
    private MenuItem duplicate(){
        MenuItem cpy = new MenuItem();

        cpy.context 		= this.context;
        cpy.itemID			= this.itemID;
        cpy._label 			= this._label;
        cpy._type 			= this._type;
        cpy.icon 			= this.icon;
        cpy.level 			= this.level;
        cpy.item 			= this.item;
        cpy._items 			= this._items;
        cpy._provider 		= this._provider;
        cpy._target 		= this._target;
        cpy._targetSelector = this._targetSelector;
        cpy._typeID 		= this._typeID;
        cpy.settingDef		= this.settingDef;

        return cpy;
    }

    private void _flatItems(List<MenuItem> flatList){
        // Going through getItems() gives each visited leaf an empty list as a side effect.
        for(MenuItem item: getItems()){
            flatList.add(item);
            item._flatItems(flatList);
        }
    }
}
