/*
 * Shows a side menu made of a header with the user's name, avatar and options button, an
 * expandable list of menu groups, and two action buttons that start hidden. load() stores the
 * items and navigation mode and calls reload(), which builds a MenuListAdapter, attaches it on the
 * UI thread, wires child clicks and calls checkView(). checkView() fills the header label and
 * avatar from the user or from the active provider's summary; it runs on resume and whenever
 * navigation or submitted mode is set. The fragment also receives the avatar download result and
 * drives the usage-log submission dialogs through its AsyncTaskSendLog callbacks.
 * selectFirstMandatory() reads the adapter, so reload() must have run before it.
 */
package com.brirotor.mkmapp.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.adapter.MenuListAdapter;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.listener.IMenuListener;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetAvatar;
import com.brirotor.mkmbase.service.AsyncTaskSendLog;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetAvatarListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskSendLogListener;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.mkmbase.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment containing the hierarchical menu list. <br>
 * Used both on the left and right sliding side of the Main View.
 */
public class MenuListFragment extends Fragment implements IAsyncTaskGetAvatarListener, IAsyncTaskSendLogListener
{
    // members
    private List<MenuItem> items;
    /**
     * When true, reload() shows the stored items and a child tap runs the item's own action; when
     * false, taps go to menuListener and the downloaded avatar is shown.
     */
    private boolean navigationMode;
    private boolean submittedMode;
    /**
     * Together with navigationMode this decides whether reload() uses the stored items or the
     * delegate's left menu items. Unlike the other mode setters, setting it does not refresh the
     * view, so the change only shows at the next reload().
     */
    private boolean settingsMode;
    private boolean isFlat;
    private IMenuListener menuListener;

    // ui
    View header;
    ImageView avatarImg;
    ExpandableListView listView;
    Button btnTop;
    Button btnBottom;

    /**
     * Created by reload(), so it is null until then; reloadItems() and selectFirstMandatory() use
     * whatever adapter reload() last built.
     */
    private MenuListAdapter adapter;

    static final int LOGOUT = 0;
    static final int ABOUT = 1;
    static final int CANCEL = 2;

    //region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate menu resource
        View result = inflater.inflate(R.layout.fragment_menu_list, container, false);
        result.setBackgroundColor(getResources().getColor(R.color.BG_GREY_LIGHT));

        Delegate delegate = Delegate.inst();
        // Returning here leaves header, avatarImg, the buttons and listView unset, so checkView()
        // skips its work because header is null.
        if (delegate == null) return result;

        // header view
        header = result.findViewById(R.id.header);
        header.setBackgroundColor(getResources().getColor(R.color.BG_GREY_DARK));

        //get user
        User user = delegate.getModel().getUser();

        // title
        TextView label = (TextView)header.findViewById(R.id.label);
        if (user != null) {
            // With no user the label keeps the colour set in the layout; the white fallback is
            // only used when the user has no such colour.
            label.setTextColor(user.color("TextColourWhite", Color.WHITE));
        }

        // options button
        ImageButton button = (ImageButton)header.findViewById(R.id.button);
        if (user != null) {
            // Tints the options icon with the user's light branding colour, falling back to white.
            button.setColorFilter(user.color("BrandingColourLight", "#ffffff"));
        }
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPopup();
            }
        });

        // get avatar
        avatarImg = (ImageView)header.findViewById(R.id.image);
        // Stays hidden until asyncTaskGetAvatarResult or checkView() finds an avatar to show.
        avatarImg.setVisibility(View.GONE);
        // Posting defers the sizing until the header has been laid out, because before layout
        // getHeight() returns 0. A 60 px header gives a 50 x 50 px square avatar; weight 0 keeps
        // the width fixed instead of sharing space in the LinearLayout.
        avatarImg.post(new Runnable()
        {
            @Override
            public void run()
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)avatarImg.getLayoutParams();
                params.width = params.height = header.getHeight() - 10;
                params.weight = 0;
                avatarImg.setLayoutParams(params);
                avatarImg.postInvalidate();
            }
        });

        //get the avatar for the user, if present
        if(user!=null){
            // Instantiate Get Avatar Task
            AsyncTaskGetAvatar getAvatarTask = new AsyncTaskGetAvatar(this.getActivity(), this, user, false);

            // Execute Get Avatar Task
            getAvatarTask.execute();
        }

        // Both button bars start hidden with their borders hidden as well. The avatar task started
        // above reports back to this fragment through asyncTaskGetAvatarResult.
        final View btnTopLayout = result.findViewById(R.id.btn_top);
        btnTopLayout.setVisibility(View.GONE);
        btnTopLayout.setBackgroundColor(getResources().getColor(R.color.BG_GREY_DARK));
        final View topBorder = btnTopLayout.findViewById(R.id.btn_top_borderTop);
        topBorder.setVisibility(View.GONE);
        btnTop = (Button)btnTopLayout.findViewById(R.id.btn_top_Button);
        btnTop.setBackgroundColor(getResources().getColor(R.color.CNT_BLUE));
        btnTop.setText(getString(R.string.SAVE_AS_DRAFT));
        if (user != null) {
            btnTop.setTextColor(user.color("TextColourWhite", Color.WHITE));
        }
        btnTop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With exactly one item, that item's provider action runs first. With zero items
                // or several, nothing runs. The main view is cleared in every case.
                if (items.size() == 1)
                {
                    // single item: trigger its menu action
                    items.get(0).getProvider().menuAction(v);
                }

                // clear everything for the menuItem, this will cancel any edit in progress
                ((MKMAppDelegate)Delegate.inst()).clearDownMainView(true);
            }
        });

        final View btnBottomLayout = result.findViewById(R.id.btn_bottom);
        btnBottomLayout.setVisibility(View.GONE);
        btnBottomLayout.setBackgroundColor(getResources().getColor(R.color.BG_GREY_DARK));
        final View bottomBorder = btnBottomLayout.findViewById(R.id.btn_bottom_borderBottom);
        bottomBorder.setVisibility(View.GONE);
        btnBottom = (Button)btnBottomLayout.findViewById(R.id.btn_bottom_Button);
        btnBottom.setBackgroundColor(Color.parseColor("#ff3716"));
        btnBottom.setText(getString(R.string.CANCEL_THIS_ATTEMPT));
        if (user != null) {
            btnBottom.setTextColor(user.color("TextColourWhite", Color.WHITE));
        }
        // Cancel clears the main content first, then clears down the main view.
        btnBottom.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // onCancel

                MKMAppDelegate delegate = (MKMAppDelegate)Delegate.inst();

                // clear content
                delegate.clearMainContent();

                // clear everything for the menuItem, this will cancel any edit in progress
                delegate.clearDownMainView(true);
            }
        });

        // checkView() hides both buttons again each time it runs with a header.
        btnTop.setVisibility(View.GONE);
        btnBottom.setVisibility(View.GONE);

        // list
        listView = (ExpandableListView)result.findViewById(R.id.list);

        // set divider line color via drawable
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.BG_GREY_DARK)));
        // The colour divider is assigned, but its height is zero, so no line is drawn between
        // rows.
        listView.setDividerHeight(0);

        // done
        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the header on each resume, because the user or the active provider may have
        // changed while the fragment was away.
        checkView();
    }

    public IMenuListener getMenuListener() { return menuListener; }
    public void setMenuListener(IMenuListener value)
    {
        menuListener = value;
    }

    // Getters and setters
    public List<MenuItem> getItems() { return items; }
    public boolean isNavigationMode() {
        return navigationMode;
    }
    public void setNavigationMode(boolean navigationMode)
    {
        this.navigationMode = navigationMode;
        // Only the header is refreshed. The adapter still uses the old mode until reload() or
        // load() is called.
        checkView();
    }

    public boolean isSubmittedMode() {
        return submittedMode;
    }
    public void setSubmittedMode(boolean value)
    {
        submittedMode = value;
        // Refreshes the header only; nothing in the shown code reads this flag.
        checkView();
    }

    public boolean isSettingsMode() { return settingsMode; }
    public void setSettingsMode(boolean value)
    {
        // No refresh here; the new value is used at the next reload().
        settingsMode = value;
    }

    public boolean isFlat() {
        return isFlat;
    }
    public void setFlat(boolean isFlat) {
        this.isFlat = isFlat;
    }

    public View getHeader() { return header; }

    // view handling
    private void checkView()
    {
        // header is null before onCreateView() runs or when it returned early without a delegate,
        // and then nothing is updated.
        if (header != null)
        {
            MKMAppDelegate delegate = (MKMAppDelegate)Delegate.inst();
            User user = delegate.getModel().getUser();
            TextView label = (TextView)header.findViewById(R.id.label);

            // Are we on the main thread?
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                // These user-based updates run only on the main thread. The provider override
                // below runs on any thread.
                if (user != null)
                {
                    // setup label
                    label.setText(user.fullname());
                    // The avatar is shown only when the user already holds an avatar bitmap.
                    avatarImg.setVisibility(user.getAvatar() == null ? View.GONE : View.VISIBLE);
                }
                else
                {
                    label.setText("");
                    avatarImg.setVisibility(View.GONE);
                }
            }

            // active provider
            MKMBaseFragmentActivity activity = Delegate.inst().getActivity();
            // When MainActivity has an item whose provider has a value-object summary and is not a
            // function, the label shows that summary's item label. The avatar is hidden, which
            // overrides the user name set above.
            if (activity != null && activity instanceof MainActivity)
            {
                MainActivity mainActivity = (MainActivity)activity;
                if (mainActivity != null && mainActivity.getItem() != null)
                {
                    AppProvider provider = mainActivity.getItem().getProvider();
                    if (provider != null)
                    {
                        if (provider.valueObjectSummary() != null && !provider.isFunction())
                        {
                            avatarImg.setVisibility(View.GONE);
                            label.setText(provider.valueObjectSummary().itemLabel());
                        }
                    }
                }
            }

            // Hides both action buttons again on every header refresh.
            if (btnTop != null)
            {
                btnTop.setVisibility(View.GONE);
            }

            if (btnBottom != null)
                btnBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Assumes the host is a MainActivity; any other host makes the cast throw.
     */
    private void showPopup()
    {
        ((MainActivity)getActivity()).showSettings();
    }



    // reloads according to items, navigationMode
    public void load(List<MenuItem> items, boolean navigationMode)
    {
        // store content
        this.items = items;
        // Sets the field directly instead of calling setNavigationMode(), so checkView() runs only
        // once, at the end of reload().
        this.navigationMode = navigationMode;

        reload();
    }

    public void reloadItems()
    {
        // Re-attaches the existing adapter without rebuilding it, which resets the list's rows.
        listView.setAdapter(adapter);
    }

    public void reload()
    {
        // nav?
        List<MenuItem> itemList = items;
        // Example: with both navigationMode and settingsMode false, the list shows the delegate's
        // left menu items and the stored items are ignored; with either flag true, it shows the
        // stored items.
        if (!navigationMode && !settingsMode)
            // get left menu items
            itemList = ((MKMAppDelegate)Delegate.inst()).leftMenuItems();

        // The click listener indexes this same list, so group positions stay matched to the
        // adapter even if items is replaced later.
        final List<MenuItem> lList = itemList;

        // adapter
        adapter = new MenuListAdapter(getActivity(),itemList, navigationMode, settingsMode);

        // The adapter swap is posted to the UI thread. Toggling visibility, invalidating the views
        // and scrolling by zero force the list to redraw with the new rows. With no activity, the
        // adapter is built but never attached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    listView.destroyDrawingCache();
                    listView.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);
                    listView.invalidateViews();
                    listView.scrollBy(0, 0);
                }
            });
        }

        // set listener
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            // groupPosition selects the group and childPosition the child within it. Returning
            // false lets the list apply its default handling after the action.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // get item
                MenuItem item = lList.get(groupPosition).getItems().get(childPosition);

                // item or list?
                if (navigationMode)
                    // perform item action
                    item.action();
                else if (menuListener != null)
                    // listener
                    menuListener.onMenuItemSelected(item);

                // handled
                return false;
            }
        });

        // set up view
        checkView();
    }

    /**
     * Walks groups, then sub-items, then each sub-item's child value objects, calling them by
     * reflection. It stops at the first child whose percentComplete is not 100, whose
     * hasInteractions is true and whose isMandatory is true. Example: a match in the third
     * sub-item of the second group selects child (1, 2) and expands that group. If no match is
     * found, result ends at the group count and subResult at the last group's sub-item count,
     * which point past the list; that is why the selection call is wrapped.
     */
    public void selectFirstMandatory()
    {
        // Relies on reload() having built the adapter.
        List<MenuItem> groups = adapter.getValues();
        int result = 0;
        int subResult = 0;

        // loop over groups, stop at the first incomplete mandatory child
        search:
        for (MenuItem group : groups)
        {
            // loop over subitems
            subResult = 0;
            List<MenuItem> subs = group.getItems();
            for (MenuItem subItem : subs)
            {
                // loop over children for subitems
                for (MkmVO child : subItem.getItem().itemChildren())
                {
                    // child value object is a native unit
                    if (Utils.respondsToSelector(child, "percentComplete"))
                    {
                        // If the reflective call fails, the value stays 0, so the child counts as
                        // incomplete.
                        int percentToComplete = 0;
                        try
                        {
                            percentToComplete = (int)Utils.call(child, "percentComplete");
                        }
                        catch (Exception ex)
                        {
                        }

                        // not complete?
                        if (percentToComplete != 100)
                        {
                            // A failed call leaves this false, so the child is not treated as
                            // mandatory.
                            boolean hasInteractions = false;
                            try
                            {
                                hasInteractions = (boolean)Utils.call(child, "hasInteractions");
                            }
                            catch (Exception ex)
                            {
                            }

                            // is mandatory?
                            if (hasInteractions && Utils.respondsToSelector(child, "isMandatory"))
                            {
                                // A failed call leaves this false, so the search continues past
                                // this child.
                                boolean isMandatory = false;
                                try
                                {
                                    isMandatory = (boolean)Utils.call(child, "isMandatory");
                                }
                                catch (Exception ex)
                                {
                                }
                                // Breaking here leaves the counters at the current group and
                                // sub-item.
                                if (isMandatory)
                                    break search;
                            }
                        }
                    }

                }

                // The counters advance only after a sub-item or group has been fully scanned, so
                // the labelled break leaves them at the matching positions.
                ++subResult;
            }

            // Counts groups in the same way, advancing only after a group has been fully scanned.
            ++result;
        }

        // select; avoids crash when no children
        try
        {
            // The third argument expands the target group so the selected child is visible.
            listView.setSelectedChild(result, subResult, true);
        }
        catch (Exception ex)
        {
        }
    }


    //region IAsyncTaskGetAvatarListener callbacks
    @Override
    // Asynchronous task get avatar
    public void asyncTaskGetAvatarResult(int responseCode, Bitmap bitmap)
    {
        // The downloaded bitmap is applied only outside navigation mode and while the header is
        // visible; otherwise the result is dropped. A null bitmap hides the image.
        if(avatarImg != null && !navigationMode && header != null && header.getVisibility() == View.VISIBLE) {
            // Diplay bitmap
            avatarImg.setImageBitmap(BitmapUtils.getRoundedShape(bitmap));
            // Show ImageView
            avatarImg.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        }
    }
    //endregion


    //region IAsyncTaskSendLogListener callbacks
    // Asynchronous task Send Log
    public void onAppEventLogging() {

        // Uses the delegate's current activity as the dialog context and returns without asking if
        // there is none.
        final Context context = Delegate.inst().getActivity();
        if(context==null) return;

        // The dialog cannot be dismissed, so the user must choose. YES reads the current user's
        // log, shows a progress view and starts AsyncTaskSendLog with this fragment as listener,
        // so asyncTaskSendLogResult later hides the progress. If the log cannot be parsed as JSON,
        // onReadLogFail() is called instead.
        new AlertDialog.Builder(context).setTitle(R.string.usage).setMessage(R.string.submit_usage)
                .setNegativeButton(context.getString(R.string.NO),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(context.getString(R.string.YES),new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,	int which) {
                        JSONObject json;
                        try {
                            json = AppEvent.readLogForCurrentUser();

                            // The progress view is shown before the task starts and is hidden in
                            // asyncTaskSendLogResult.
                            ProgressView.showProgress(context, context.getString(R.string.SENDING), null);
                            AsyncTaskSendLog sendLogTask = new AsyncTaskSendLog(context, MenuListFragment.this, null, json, "");
                            sendLogTask.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // failed to read the log
                            MenuListFragment.this.onReadLogFail();
                        }

                    }}).setCancelable(false).show();
    }


    /**
     * Offers to reset the current user's log after it could not be read. Nothing is done without
     * an activity, and choosing NO keeps the log.
     */
    private void onReadLogFail() {
        final MKMBaseFragmentActivity activity = Delegate.inst().getActivity();
        if(activity==null) return;

        new AlertDialog.Builder(activity).setTitle(R.string.ERROR).setMessage(R.string.delete_usage_msg)
                .setNegativeButton(R.string.NO,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.YES,new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,	int which) {
                        AppEvent.resetLogForCurrentUser();
                    }}).setCancelable(false).show();
    }
    // Asynchronous task sendLogTask completed
    @Override
    public void asyncTaskSendLogResult(int cStatus, String cResult)
    {
        // Fetched before the result is checked so the failure path can decide whether it can show
        // a dialog.
        MKMBaseFragmentActivity activity = Delegate.inst().getActivity();
        // Hide Waiting/Progress dialog
        ProgressView.hideProgress(true);

        // check results
        if(cStatus == WebServiceUtils.RESPONSE_OK) //if no issues, reset the log
        {
            // reset log
            AppEvent.resetLogForCurrentUser();
            // Resetting first means these two events become the first entries of the fresh log
            // instead of being wiped.
            AppEvent.log("usage data submitted", null, null, false, AppEvent.APP, ""+cStatus, cResult);
            AppEvent.log("usage data reset");
        }

        else //ask permission to reset the log
        {
            // Logged with the error flag set. The log is not reset here, and without an activity
            // the method returns without asking.
            AppEvent.log("usage data submit failed", null, null, true, AppEvent.SERVICE, ""+cStatus, cResult);
            if (activity == null) return;

            // YES discards the unsent usage log; NO keeps it so a later submission can resend it.
            new AlertDialog.Builder(activity).setTitle(R.string.ERROR).setMessage(R.string.submit_usage_failed)
                    .setNegativeButton(R.string.NO,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.YES,new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,	int which) {

                            // reset log
                            AppEvent.resetLogForCurrentUser();
                        }}).setCancelable(false).show();
        }
    }
    //endregion
}
