/*
 * Keeps a count of complete but unsent items and shows it as a badge on the sync action. The count
 * is recomputed in onResume, updateComplete and syncComplete. The last two invalidate the options
 * menu so onPrepareOptionsMenu redraws the badge. onCreateOptionsMenu gives the sync item a custom
 * action view and routes taps on it back to onOptionsItemSelected.
 */
package com.brirotor.mkmapp.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmbase.model.base.ItemSummary;

/**
 * Blank fragment for notification count
 */
public class NotificationFragment extends MKMFragment
{

    // members
    private int outboxCount;

    @Override
    public boolean onBackPressed() {
        return false; //false if you need to call onBackPressed in the enclosing Activity
    }

    //region Main Menu
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        final MenuItem lMenuItem = menu.findItem(R.id.action_sync);

        if (lMenuItem != null)
        {
            MenuItemCompat.setActionView(lMenuItem, R.layout.outbox_count);
            // A custom action view does not pass its clicks to the menu item, so this listener
            // forwards them.
            lMenuItem.getActionView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(lMenuItem);
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // check attribute
        MenuItem syncMenuItem = menu.findItem(R.id.action_sync);
        if (syncMenuItem != null) {
            TextView notifCount = (TextView)syncMenuItem.getActionView().findViewById(R.id.notif_count);
            // Counts below 99 are shown as they are; 99 or more get a trailing plus, so 150 shows
            // "150+". A count of 0 makes the badge invisible while it keeps its space.
            if(outboxCount < 99) {
                notifCount.setText(String.valueOf(outboxCount));
            } else {
                notifCount.setText(String.valueOf(outboxCount) + "+");
            }
            notifCount.setVisibility(outboxCount == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // The menu is not invalidated here, so the new count shows the next time the menu is
        // prepared.
        outboxCount = ItemSummary.selectCompleteAndUnsentItems().size();
    }

    //region IOperationsListener Callbacks
    @Override
    public void updateComplete(String message, Object data)
    {
        super.updateComplete(message, data);

        outboxCount = ItemSummary.selectCompleteAndUnsentItems().size();

        // invalidate options menu
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void syncComplete() {
        super.syncComplete();

        outboxCount = ItemSummary.selectCompleteAndUnsentItems().size();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
    // endregion
}
