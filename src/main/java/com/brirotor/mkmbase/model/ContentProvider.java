package com.brirotor.mkmbase.model;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.Mailbox;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/* this class serves all the data request different models have
basic common traits, like logging in, summary names et cetera,
are already implemented. Subclasses must override that which
cannot be solved in a general way.
*/

public abstract class ContentProvider {

    /* Reference to the application delegate (for convenience) */
    public Delegate delegate = Delegate.inst();

    /* Sometimes a ContentProvider has a voluminous body of context from which a register is presented (like when viewing a module).
     The list as presented however is formed of the value objects of the contentProvider that
     does all the work. Within the provider we need to be able to differentiate between content that needs to be synced
     because the value object is a link to this module, and the 'real meaty bit' that only needs to be synced when submitted. */
    public MkmVO currentValueObjectChild;

    public Mailbox mailbox;  // will always be ignored for non-inbox type contentProviders
    Drawable icon;

    /* The context of the provider, like in, out, sent, archived, etc. */
    public ContentContext.CONTEXT context;

    /* the name (there is a title, type and name)
       Note: name is only used for inbox type of stuff where
       a JSon description is retrieved, so this can be ignored
        */
    public String name() {
        // The mailbox name is used only when no value object is hosted and the mailbox has a name;
        // otherwise titleIdentifier() is used.
        if ((valueObject == null) && mailbox != null && mailbox.getName() != null)
        {
            return mailbox.getName();
        }
        else
        {
            return titleIdentifier();
        }
    }

    /* the type of the content we're dealing with, defaults to value title, may be overriden */
    public String type() {
        // type() is part of the database queries and preference keys below, so changing it moves
        // where summaries and update dates are found.
        return mailbox != null && mailbox.getType() != null ? mailbox.getType() : titleIdentifier();
    }

    /* the database name, defaults to the title identifier
    */
    public String databaseName() {
        return titleIdentifier();
    }

    /* title, used to zoom into items / to choose different folder types.
       Must be overridden by subclasses.
     */
     public String titleIdentifier()
     {
         // Every subclass must override this; otherwise name(), type() and databaseName() throw
         // whenever they fall back to it.
         throw new RuntimeException("Override!");
     }

    /*
       The same requirement, only in plural form.
    */
    public String titleIdentifierPlural()
    {
        throw new RuntimeException("Override!");
    }

    /* Returns the value object currently hosted by the provider, with the exception below:
       if the value object currently hosted is a link to a module, then there is a currentValueObjectChild.
       In this case, make sure to use the value object when you need its title, childRange,
       etc, but use the currentValueObjectChild when you need any of its contents. */
    public MkmVO valueObject;

    /* the icon identifier.
     */
    public int icon() {
        return R.drawable.empty;
    }

    /**
     * @return the drawable icon object
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     *
     * @param icon the drawable icon object
     */
    public void setIcon(final Drawable icon) {
        this.icon = icon;
    }

    public int actionMenu()
    {
        return MENU_DEFAULT;
    }

    /**
     * Negative sentinels returned by actionMenu() instead of a menu identifier.
     */
    public static final int MENU_DEFAULT = -1;
    public static final int MENU_NONE = -2;

    /*
     A corresponding subclass may return a list of child providers for sub-modules that are
     contained under the main module itself.
     */
    public List<ContentProvider> childProviders()
    {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    public boolean isFunction() {
        return false;
    }

    /* the number of new items, none by default */
    public int numberOfNewItems() {
        return 0;
    }

    /* Not all providers may provide items ala the mailbox concept */
    public boolean hasItems() {
        return false;
    }

    /*
    Instead of loading all items, some providers may check for content in each mailbox.
     */
    public boolean hasItemsFor(Mailbox mailbox) {
        return hasItems();
    }

    public List<ItemSummary> items() {
        return new ArrayList<>();
    }

    public List<ItemSummary> itemsFor(Mailbox mailbox) {
        return items();
    }

    // receive a specific object only - will probably be implemented on a per-model basis
    public MkmVO selectItemByID(String itemID) {
        return null;
    }

    public boolean hasNewItems()
    {
        return numberOfNewItems() > 0;
    }

    /*
        Instead of loading all items for a module, some providers may check for new
        items in each mailbox.
         */
    public boolean hasNewItemsFor(Mailbox mailbox) {
        return hasNewItems();
    }

    // Remove an item from the database, if this provider knows it.
    public boolean deleteItemByItemSummary(ItemSummary summary) {
        // Deletes only summaries whose ID this provider resolves. The base selectItemByID always
        // returns null, so the base version never deletes and returns false.
        if (selectItemByID(summary.getItemID()) == null)
        {
            return false;
        }
        else
        {
            summary.delete();
            return true;
        }
    }

    /**
     * Every sync entry point overwrites this, so callbacks go to the listener passed most
     * recently.
     */
    protected SyncDelegate _syncCallback;
    // Load summaries server side
    public void loadSummaries(SyncDelegate listener)
    {
        _syncCallback = listener;
    }

    // Sometimes, value objects load summaries themselves, and all the organisation delegate must then do, is to
    // fill in the actual content
    protected List<ItemSummary> _summariesToLoad;

    public void loadContentForSummaries(SyncDelegate listener)
    {
        _syncCallback = listener;
        // Takes a snapshot of the queue that loadContentForNextSummary consumes one summary at a
        // time.
        _summariesToLoad = ItemSummary.selectContentUnreadyItems(type());
        loadContentForNextSummary(listener);
    }

    // Load content for a specific summary server side
    public ItemSummary loadContentForNextSummary(SyncDelegate listener)
    {
        _syncCallback = listener;
        // Returns null when the queue was never built or is drained; otherwise removes the head,
        // so each summary is handed out once.
        if (_summariesToLoad == null || _summariesToLoad.size() == 0)
        {
            return null;
        }
        else
        {
            return  _summariesToLoad.remove(0);
        }
    }

    // Submit all new items to the server
    protected List<ItemSummary> _itemsToSend;
    public void sendItems(SyncDelegate listener)
    {
        _syncCallback = listener;
        // Takes a snapshot of the items to submit that sendNextItem drains from the front.
        _itemsToSend = ItemSummary.selectCompleteAndUnsentItemsToSubmit(type());
        sendNextItem(listener);
    }

    // Send a specific item to the server
    public ItemSummary sendNextItem(SyncDelegate listener)
    {
        _syncCallback = listener;
        // Returns null when the queue is empty or was never built; otherwise it removes the head,
        // so each item is returned once.
        if (_itemsToSend == null || _itemsToSend.size() == 0)
        {
            return null;
        }
        else
        {
            return _itemsToSend.remove(0);
        }
    }

    public void sendItemMedia(SyncDelegate listener)
    {
        _syncCallback = listener;
        sendNextItemMedia(listener);
    }

    public void sendNextItemMedia(SyncDelegate listener)
    {
        _syncCallback = listener;
    }

    public void sendItemMediaEmpty(SyncDelegate listener)
    {
        _syncCallback = listener;
        sendNextItemMediaEmpty(listener);
    }

    public void sendNextItemMediaEmpty(SyncDelegate listener)
    {
        _syncCallback = listener;
    }

    List<ItemSummary> _itemMediasToSend;

    // List of all jobs (actually strings) to perform during synchronization
    public List<String[]> syncJobs() {
        ArrayList<String[]> lReturn = new ArrayList<>();
        return lReturn;
    }

    // the number items to post to the server
    public int numberOfItemsToSend() {
        return 0;
    }

    // the number of items to get from the server
    public int numberOfItemsToGet() {
        return 0;
    }

    public boolean owns(String itemID) {
        return false;
    }


    // Remove all items associated with this provider
    public void clear() {
    }

    /**
     * @return whether this content controller has bottom bar
     */
    public boolean wantsBottomBar() {
        return false;
    }

    protected ItemSummary valueObjectSummary;

    /**
     * Sets the value object and reloads the view.
     * <p/>
     * Subclasses may override this method to:
     * 1. lazyLoad value object.
     * Check if the database has the content. If not, check network.
     * 2. Sync the sub items of the value object if needs.
     *
     * @param vo the value object to host
     */
    public void setValueObject(MkmVO vo) {
        setValueObject(vo, true);
    }

    public void setValueObject(MkmVO vo, boolean updateScreen) {

        // Assigned before the reload callback so the view reloads with the new value object; null
        // is accepted and logged.
        valueObject = vo;
        if (valueObject == null) {
            Log.i(this.getClass().getName(), "Value object set to NULL");
        }
        // Passing false for updateScreen stores the value object without triggering a view reload.
        if (delegate != null && updateScreen) {
            delegate.contentProviderDidReloadView();
        }
    }

    // the summary of the current value object, if any
    public ItemSummary valueObjectSummary() {
        if (valueObject == null) {
            return null;
        }
        // Queries the database on every call by the value object's ID and type(); it never returns
        // the field set by setValueObjectSummary.
        return ItemSummary.selectByIdAndType(valueObject.itemID(), type());
    }

    public void setValueObjectSummary(ItemSummary valueObjectSummary) {
        this.valueObjectSummary = valueObjectSummary;
    }

    public String canDelete(ItemSummary itemToRespond)
    {
        return null;
    }

    public String canOpen(ItemSummary itemToRespond)
    {
        return null;
    }

    public List<SettingDef> settings()
    {
        return null;
    }

    public List<SettingDef> settingsForView(Object view)
    {
        return null;
    }

    // Set the current value object using its summary
    public void setValueObjectByItemSummary(ItemSummary summary)
    {

    }

    // return the ID of the last object set
    public String currentObjectID()
    {
        // The child takes precedence over the value object; returns "" when neither is set.
        return currentValueObjectChild != null ? currentValueObjectChild.itemID() : valueObject != null ? valueObject.itemID() : "";
    }

    // If the model has a mailbox, updates completed for the model
    // should be done per mailbox ID, rather that overall.
    public Date lastUpdateDate()
    {
        // check for inbox sync date
        Date date = delegate.getModel().getUser().lastSynced(type());

        // The user's per-type sync date takes priority over the date cached in preferences.
        if (date != null)
        {
            return date;
        }
        else // if no date set yet, check for any cached date time
        {
            // Try to retrieve last update date from user preferences
            String contextName = ContentContext.contextToString(context);
            // Must match the key written in updateComplete; for example, type "inbox" with
            // CONTEXT_IN gives "lastUpdate_inbox_in". A null context makes contextToString throw.
            String key = "lastUpdate_" + type() + "_" + contextName;
            String lastUpdateDateString = Utils.retrieveUserPreference(key, delegate.getModel().getUser().getUserID());
            // A returned value equal to the key is treated as no stored date.
            if (!lastUpdateDateString.equals(key)) {
                try {
                    // An unparseable stored string is printed and treated as no date, so null is
                    // returned.
                    return Utils.dateTimeFormatter().parse(lastUpdateDateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    public void updateComplete()
    {
        // set the user last updated date
        Date date = new Date();

        // store last update date in user preferences
        String contextName = ContentContext.contextToString(context);
        // Must stay identical to the key built in lastUpdateDate, or the stored date is never
        // found.
        String key = "lastUpdate_" + type() + "_" + contextName;
        // Formatted with the same formatter lastUpdateDate parses with; the two must change
        // together.
        String val = Utils.dateTimeFormatter().format(date);
        Utils.saveUserPreference(key, val, delegate.getModel().getUser().getUserID());

        // callback to controller
        if (delegate.getActivity() != null) {
            delegate.getActivity().updateComplete("ntf_summaryUpdateComplete");
        }
    }

    public Class<?> xibClass()
    {
        return null;
    }

    public void onLoggedOut()
    {

    }

    public String getString(int resourceID)
    {
        return delegate.getContext().getString(resourceID);
    }

    public Mailbox getMailbox()
    {
        return mailbox;
    }

    protected void onUnauthorized()
    {
        unauthorized();
    }

    public void unauthorized()
    {
        // Requires a sync entry point to have set _syncCallback first; otherwise this throws
        // NullPointerException.
        _syncCallback.syncError(getString(R.string.NO_LONGER_LOGGED_IN_FOR_SYNC), false);
    }
}
