/*
 * Groups several content providers and routes calls to whichever AppProvider is currently
 * selected. Selection happens through selectProviderByItem or setValueObjectOnProvider, which scan
 * contentProviders in order and keep the first one whose type matches an item summary's type, or
 * directly through setSelectedProvider. While a provider is selected, name, menus, settings,
 * navigation, value object queries and isFunction forward to it. Without one, some of these fall
 * back to the inherited behaviour and others return null. clearDownSelectedProvider resets the
 * selection and the group's own value object.
 */
package com.brirotor.mkmapp.model;

import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.SettingDef;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider Group can be subclassed
 */
public class AppProviderGroup extends AppProvider {

    /**
     * Both getters return this same live list, so callers add providers to it directly.
     */
    List<ContentProvider> contentProviders = new ArrayList<>();

    public List<ContentProvider> getContentProviders() {
        return contentProviders;
    }
    public List<ContentProvider> childProviders() {
        return contentProviders;
    }


    /**
     * Hides the inherited delegate field, so setDelegate here does not change what inherited
     * AppProvider code reads as delegate.
     */
    Delegate delegate;

    public Delegate getDelegate() {
        return delegate;
    }
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public String name() {
        if (selectedProvider != null)
            return selectedProvider.name();
        return super.name();
    }

    public int actionMenu() {
        if (selectedProvider != null)
            return selectedProvider.actionMenu();
        return super.actionMenu();
    }

    public List<SettingDef> settings() {
        if (selectedProvider != null)
            return selectedProvider.settings();
        return null;
    }

    public List<SettingDef> settingsForView(Object dataView) {
        if (selectedProvider != null)
            return selectedProvider.settingsForView(dataView);
        return null;
    }

    /**
     * With no selection this returns null, so the inherited navigationMode reports false.
     */
    public MenuItem navigation(MenuItem parent) {
        if (selectedProvider != null)
            return selectedProvider.navigation(parent);
        return null;
    }

    public void clear() {
        if (selectedProvider != null)
            selectedProvider.clear();
    }

    public MkmVO valueObject()
    {
        // Reads the selected provider's field directly rather than calling its valueObject method.
        if (selectedProvider != null)
            return selectedProvider.valueObject;
        return null;
    }

    /**
     * Goes straight to selectedProvider, so a provider must be selected before this is called.
     */
    public void setValueObject(MkmVO newVO, boolean leaf)
    {
        selectedProvider.setValueObject(newVO, leaf);
    }

    public void selectProviderByItem(ItemSummary item) {
        for(ContentProvider p : contentProviders) {

            // Providers with a mailbox match on the mailbox type, others on their own type; the
            // first match wins, and if none matches the previous selection stays.
            String type = (p.getMailbox() != null) ? p.getMailbox().getType() : p.type();

            if (type.equals(item.itemType())) {
                selectedProvider = (AppProvider)p;
                break;
            }
        }
    }

    public void setValueObjectOnProvider(ItemSummary item) {
        for(ContentProvider p : contentProviders) {
            // Unlike selectProviderByItem, this compares only the provider's own type, never a
            // mailbox type, and also loads the item into the matched provider.
            if (p.type().equals(item.itemType())) {
                selectedProvider = (AppProvider)p;
                p.setValueObjectByItemSummary(item);
                break;
            }
        }
    }

    public ItemSummary valueObjectSummary()
    {
        if (selectedProvider != null)
            return selectedProvider.valueObjectSummary();
        return null;
    }

    public MkmVO selectItemByID(String itemId) {
        if (selectedProvider != null)
            return selectedProvider.selectItemByID(itemId);
        return null;
    }

    AppProvider selectedProvider;

    public AppProvider getSelectedProvider() {
        return selectedProvider;
    }
    public void setSelectedProvider(AppProvider selectedProvider) {
        this.selectedProvider = selectedProvider;
    }

    public void clearDownSelectedProvider(boolean leaf) {
        if (selectedProvider != null) {
            // Clears the child's value object before dropping the reference, then clears the
            // group's own value object with the given leaf flag.
            selectedProvider.setValueObject(null, false);
            selectedProvider = null;
        }
        super.setValueObject(null, leaf);
    }

    @Override
    public boolean isFunction() {
        if (selectedProvider != null)
            return selectedProvider.isFunction();
        return super.isFunction();
    }
}
