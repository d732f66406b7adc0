package com.brirotor.mkmapp.model;

import android.content.Intent;
import android.util.Log;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.Mailbox;
import com.brirotor.mkmbase.model.base.MkmVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides navigation and menus
 */
public class AppProvider extends ContentProvider {

    /**
     * Enable navigation view
     */
    public boolean navigationMode() {
        MenuItem navigation = navigation(null);
        // navigation(null) is null when there is no value object. Otherwise this class's
        // buildNavigation returns a root holding at least the VO's own item.
        return (navigation != null && navigation.getItems().size() > 0);
    }

    /**
     * Return if the VO is submitted
     * @return true if VO is submitted, false otherwise
     */
    public boolean submittedMode() {
        if (valueObjectSummary != null || valueObject != null) {
            // The summary's item ID is used before the VO's, and the lookup uses this provider's
            // type.
            ItemSummary itemSummary = ItemSummary.selectByIdAndType(valueObjectSummary == null ? valueObject.itemID() : valueObjectSummary.getItemID(), type());
            return itemSummary != null && itemSummary.isSubmitted();
        }
        return false;
    }

    /**
     * Adds submenus to the groups
     * @param parent top level MenuItem being constructed
     */
    public void subMenus(MenuItem parent) {
        subMenus(parent, mailbox, 1);
    }

    /**
     * Adds submenus to the groups
     * @param parent top level MenuItem being constructed
     * @param item mailbox whose children are being added
     * @param level Indent Level
     */
    public void subMenus(MenuItem parent, Mailbox item, int level) {

        if (item == null)
            return;
        item.resetCategories();
        List<MkmVO> subItems = item.itemChildren();

        if(subItems == null || subItems.size() == 0)
            return;

        List<MenuItem> mcList = new ArrayList<>();

        for(MkmVO vo:subItems)
        {
            // Every child must be a Mailbox, or this cast throws ClassCastException.
            Mailbox model = (Mailbox)vo;
            MenuItem mi = new MenuItem(model.itemLabel());
            // Submenus inherit context, provider, target and selector from their parent, so
            // selection is routed the same way at every depth.
            mi.context = parent.context;
            mi.setProvider(parent.getProvider());
            mi.setTarget(parent.getTarget());
            mi.setTargetSelector(parent.getTargetSelector());
            mi.setLevel(level);
            mi.setCategory(model);

            // Children are filled in before sorting, and each level is sorted on its own.
            subMenus(mi, model, level + 1);

            mcList.add(mi);
        }

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". A null label throws
        // NullPointerException.
        Collections.sort(mcList, new Comparator<MenuItem>() {
            @Override
            public int compare(MenuItem mi1, MenuItem mi2) {
                return mi1.getLabel().compareTo(mi2.getLabel());
            }
        });

        // This replaces the parent's items; it does not append to them.
        parent.setItems(mcList);
    }

    /**
     * Sub class to implement navigation view within the default content view
     * @param parent navigation item being constructed
     * @return menu items to add in view
     */
    public MenuItem navigation(MenuItem parent) {
        // The root VO's hidden-children flag applies to the whole tree.
        return buildNavigation(parent, valueObject, 0, valueObject == null ? false : valueObject.includeHiddenChildren());
    }

    /**
     * Sub class to implement navigation view within the default content view
     * @param parent navigation item being constructed
     * @param vo VO at the current level
     * @param level indent level
     * @param includeHiddenChildren Include children that are marked "hidden"
     * @return menu items to add in view, or null if there is no VO
     */
    public MenuItem buildNavigation(MenuItem parent, MkmVO vo, int level, boolean includeHiddenChildren) {

        if (vo != null) {
            // A root is created only on the outer call. Recursive calls pass mi as parent, so each
            // child lands under its own parent.
            if (parent == null) {
                parent = new MenuItem();
                parent.context = ContentContext.CONTEXT.CONTEXT_VO;
            }

            MenuItem mi = new MenuItem();
            mi.context = ContentContext.CONTEXT.CONTEXT_VO;
            mi.setItemID(vo.itemID());
            mi.setLabel(vo.itemLabel());
            mi.setType(vo.itemType());
            mi.setItem(vo);
            mi.setItems(null);
            mi.setLevel(level);
            mi.setProvider(this);
            mi.setTarget(this);
            // Matches the name of navigationItemSelected below.
            mi.setTargetSelector("navigationItemSelected");
            mi.setParent(parent);

            List<MkmVO> children = vo.navChildren(includeHiddenChildren);
            if (children != null && children.size() > 0) {
                for (MkmVO child : children) {
                    buildNavigation(mi, child, level + 1, includeHiddenChildren);
                }
            }

            // mi is added after its subtree is built. The root is returned, not mi.
            parent.getItems().add(mi);
            return parent;
        }
        return null;
    }

    /**
     * Callback an item was selected in navigation
     * @param menuItem Menu Item Event Object
     */
    public void navigationItemSelected(MenuItem menuItem) {

        //true if the current branch and the item's branch are the same
        boolean currentNode = currentBranch() == currentBranchFor(menuItem.getItem());

        // This is assigned only after the branch comparison above, so that comparison sees the
        // previous selection.
        currentValueObjectChild = menuItem.getItem();

        //if the vo is a leaf node, we replace
        //if item is a node and the current branch is the same as the VOs branch, we replace too
        //otherwise, if the branch changed, reload the view
        if (currentValueObjectChild.isLeaf())
        {
            // A leaf, or a node in the same branch, swaps the child in place. The item is passed
            // under "data".
            Map<String, Object> dict = new HashMap<>();
            dict.put("data", menuItem);
            delegate.getActivity().updateComplete("ntf_childVOChanged", dict);
        }
        else if (currentValueObjectChild.isNode() && currentNode) {
            // A node in another branch falls through to a full reload. An item that is neither
            // leaf nor node, in the same branch, does nothing.
            Map<String, Object> dict = new HashMap<>();
            dict.put("data", menuItem);
            delegate.getActivity().updateComplete("ntf_childVOChanged", dict);
        }
        else if (!currentNode)
            delegate.contentProviderDidReloadView();
    }

    /**
     *
     * @return the current branch from the current child
     */
    public MkmVO currentBranch() {
        return currentBranchFor(currentValueObjectChild);
    }

    /**
     * Returns the branch VO from the childVO
     * @param childVO the child vo
     * @return the current branch from the current child
     */
    public MkmVO currentBranchFor(MkmVO childVO) {

        // With no child selected, the top-level value object is the branch.
        if (childVO == null)
            return valueObject;

       if (childVO.isLeaf())
        {
            // Walks up to the nearest node ancestor. A leaf with no node ancestor reaches a null
            // parent and throws.
            do {
                childVO = childVO.parent();
            }
            while (!childVO.isNode());
        }

        //if current VO is a node, use its parent when there is one
        if (childVO.isNode() && childVO.parent() != null) {
            childVO = childVO.parent();
        }

        return childVO;
    }

    /**
     * Returns the current display node from the child
     * @return the current currentNode from the current child
     */
    public MkmVO currentNode() {
        return currentNodeFor(currentValueObjectChild);
    }

    /**
     * Returns the current display node from the childVO
     * @param childVO the child vo
     * @return the current display node from the current child
     */
    public MkmVO currentNodeFor(MkmVO childVO) {

        if (childVO == null)
            return valueObject;

        // Same walk as currentBranchFor, but it stops at the node itself.
        if (childVO.isLeaf())
        {
            do {
                childVO = childVO.parent();
            }
            while (!childVO.isNode());
        }

        if (childVO.isNode()) {
        }

        return childVO;
    }

    //callbacks

    @Override
    protected void onUnauthorized() {
        Log.v("", "401 UNAUTHORIZED");
        // The logout happens even when no activity is available for the redirect below.
        Delegate.inst().onLoggedOut();

        if (_syncCallback != null)
            _syncCallback.setSyncInProgress(false);

        MKMBaseFragmentActivity act = Delegate.inst().getActivity();
        if (act != null) {
            // Requires Delegate.inst() to be an MKMAppDelegate.
            Intent login = new Intent(act, ((MKMAppDelegate) Delegate.inst()).getResetActivityClass());
            // Clears the existing task so the reset activity becomes its only root.
            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            login.putExtra(getString(R.string.LOGOUT), Boolean.TRUE);
            delegate.getActivity().startActivity(login);
        }
    }

    public boolean refreshesMenu() {
        return true;
    }

    public boolean returnsToPrevious() {
        return false;
    }

    public void menuAction(Object data) {
    }
}
