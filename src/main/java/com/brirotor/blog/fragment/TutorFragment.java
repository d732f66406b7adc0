/*
 * Lets the user pick tutors from the current user's "Tutor_review" cohort and attach them as
 * reviewers to the current blog. onCreateView loads each cohort member into data, caches a
 * BlogReviewer per member ID in userCohortCache, and sorts data by username. Group clicks and the
 * select-all and clear buttons change selectedData, then checkBtns updates the buttons and reload
 * rebuilds the adapter. Done links each selected reviewer to the blog, publishes, sets the
 * "selectTutors" context flag to "NO" and pops the back stack. Back and the home button set the
 * same flag without linking anyone.
 */
package com.brirotor.blog.fragment;

import android.graphics.Color;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotor.blog.R;
import com.brirotor.blog.adapter.TutorAdapter;
import com.brirotor.blog.delegate.BlogDelegate;
import com.brirotor.blog.model.base.Blog;
import com.brirotor.blog.model.base.BlogBlogReviewer;
import com.brirotor.blog.model.base.BlogReviewer;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.CohortMember;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TutorFragment extends MKMFragment {

    View view;
    View headerView;
    TextView doneBtn;
    TextView clearAllBtn;
    TextView selectAllBtn;
    TextView selectLbl;

    ExpandableListView listView;

    private LayoutInflater inflater;

    TutorAdapter adapter;
    List<User> data;
    /**
     * Users currently picked; contains and remove rely on User equality with the entries in data.
     */
    List<User> selectedData;
    private BlogDelegate delegate;
    Blog blog;
    ItemSummary item;
    /**
     * Keyed by cohort member ID, which is also the user ID; Done reads it to find each selected
     * user's reviewer.
     */
    Map<String, BlogReviewer> userCohortCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Retaining the instance keeps these fields across a configuration change.
        setRetainInstance(true);
        this.inflater = inflater;
        User user = appDelegate.getModel().getUser();
        int textColorDark = user.color("TextColourDark", Color.DKGRAY);

        this.view = (LinearLayout) inflater.inflate(R.layout.tutor_view, container, false);

        headerView = view.findViewById(R.id.header_view);

        selectLbl = (TextView) view.findViewById(R.id.select_msg);
        // The format string gets two values, the user's tutor and blog labels, in that order.
        selectLbl.setText(String.format(getString(R.string.SELECT_TUTORS), user.str("csTutors_v"), user.str("csBlog_v")));
        selectLbl.setTextColor(textColorDark);

        selectAllBtn = (TextView) view.findViewById(R.id.all);
        selectAllBtn.setTextColor(textColorDark);
        selectAllBtn.setClickable(true);
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // data and selectedData are assigned further down in this method; these listeners
                // only read them when clicked. A new list replaces the old one, so reload()
                // rebuilds the adapter with it.
                selectedData = new ArrayList<>();
                selectedData.addAll(data); // select all
                checkBtns();
                reload();
            }
        });

        clearAllBtn = (TextView) view.findViewById(R.id.clear);
        clearAllBtn.setTextColor(textColorDark);
        clearAllBtn.setClickable(true);
        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears in place, so the list the adapter already holds stays the same object.
                if (selectedData != null) selectedData.clear();
                checkBtns();
                reload();
            }
        });

        doneBtn = (TextView) view.findViewById(R.id.publish);
        doneBtn.setTextColor(textColorDark);
        doneBtn.setClickable(true);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For each picked user, the blog is linked to the reviewer cached for that user's
                // ID.
                for (User uut : selectedData) {
                    BlogReviewer bReviewer = userCohortCache.get(uut.getUserID());
                    BlogBlogReviewer.selectOrCreate(delegate.dbSession(), blog, bReviewer);
                }
                // false is passed to both setValueObject and setContextObject below.
                boolean isSave = false;
                delegate.publish(blog, item);
                delegate.setValueObject(null, isSave);

                // sync automatically on save
                if ("YES".equals(Utils.retrieveUserPreference(
                        "autoSyncUp",
                        appDelegate.getModel().getUser().getUserID()))) {
                    appDelegate.syncQuietly();
                }

                ContentContext cParms = delegate.getContextObject();
                cParms.data.put("selectTutors", "NO"); // picking is done
                delegate.setContextObject(cParms, isSave);

                appDelegate.getActivity().invalidateOptionsMenu();

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        listView.setDivider(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groupPosition is used directly as an index into data, so the adapter's groups
                // are expected in data's sorted order.
                User bt = data.get(groupPosition);
                // Toggles membership: clicking a picked user removes it, clicking an unpicked one
                // adds it.
                if (selectedData.contains(bt)) { // deselecting
                    selectedData.remove(bt);
                } else { // selecting
                    selectedData.add(bt);
                }
                checkBtns();
                adapter.getGroupView(groupPosition, false, view, parent);
                adapter.notifyDataSetChanged();
                // Returning true consumes the click, so the group does not expand or collapse.
                return true;
            }
        });

        delegate = (BlogDelegate) getContentProvider();
        blog = delegate.currentBlog();
        item = delegate.getItem();

        // select some data from which to choose tutor group
        data = new ArrayList<>();
        userCohortCache = new HashMap<>();
        // Only members of the current user's "Tutor_review" cohort are offered.
        List<CohortMember> cohorts = CohortMember.selectAllForUser(
                appDelegate.getModel().getUser().getUserID(),
                "Tutor_review");
        selectedData = new ArrayList<>();
        for (CohortMember cohortMember: cohorts) {
            User u = User.selectById(cohortMember.getCohortMemberID());
            data.add(u);
            // The reviewer is fetched or created now and cached, so Done only needs a map lookup.
            BlogReviewer br  = (BlogReviewer) BlogReviewer.selectOrCreateById(
                    delegate.dbSession(), cohortMember.getCohortMemberID());
            userCohortCache.put(cohortMember.getCohortMemberID(), br);
        }
        // Case-insensitive sort, with a null username treated as "" so it comes first; for example
        // "Alice" sorts before "bob" because "alice" < "bob".
        Collections.sort(data, new Comparator<User>() {
            @Override
            public int compare(final User l1, final User l2) {
                String n1 = l1.getUsername() == null ? "" : l1.getUsername().toLowerCase();
                String n2 = l2.getUsername() == null ? "" : l2.getUsername().toLowerCase();
                return n1.compareTo(n2);
            }
        });

        // First build of the list, with nothing selected.
        reload();

        ((MainActivity) getActivity()).viewCreated(this); // on screen creation

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity m = (MainActivity) getActivity();
        // The drawer stays locked closed while this screen is in front; onPause unlocks it again.
        m.setUpActionState(true);
        m.getDrawerLayout().setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onPause() {

        super.onPause();

        MainActivity m = (MainActivity) getActivity();
        m.setUpActionState(false);
        m.getDrawerLayout().setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void applyStyles() {
        super.applyStyles();

        User user = appDelegate.getModel().getUser();

        // Falls back to the given grey when the user has no "BackgroundColour" setting.
        view.setBackgroundColor(user.color("BackgroundColour", "#dbdee2"));

        headerView.setBackgroundColor(Color.WHITE);

    }

    @Override
    public void applySettings() {
        super.applySettings();
    }

    // toolbar support
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button only clears the flag and consumes the event.
        if (item.getItemId() == android.R.id.home) { // back button
            onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Clears the flag, restores the drawer indicator, then leaves the screen.
        onBack();

        ((MainActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(true);

        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    private void onBack() {
        // Unlike Done, no reviewers are linked and nothing is published; only the flag is reset.
        ContentContext cParms = delegate.getContextObject();
        cParms.data.put("selectTutors", "NO"); // picking was cancelled
        delegate.setContextObject(cParms, false);
    }


    private void checkBtns() {
        // Compares sizes only: with 3 of 3 users picked, select-all is disabled; with 2 of 3 it is
        // enabled.
        selectAllBtn.setEnabled(selectedData.size() != data.size());
        // Clear is enabled whenever at least one user is picked.
        if (selectedData.size() > 0) {
            clearAllBtn.setEnabled(true);
        } else {
            clearAllBtn.setEnabled(false);
        }
    }

    private void reload() {
        applySettings();
        // A new adapter is made on each call, handed the current data and selectedData lists.
        adapter = new TutorAdapter(getActivity(), this.delegate, data, selectedData, listView, this);
        listView.setAdapter(adapter);
    }
}
