/*
 * Callback contract delivering the MenuItem a user selected from a menu.
 */
package com.brirotor.mkmapp.fragment.listener;

import com.brirotor.mkmapp.model.menu.MenuItem;

public interface IMenuListener {
    void onMenuItemSelected(final MenuItem menuItem);
}
