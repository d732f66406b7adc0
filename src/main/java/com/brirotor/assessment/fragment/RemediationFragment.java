/*
 * Lets the user pick reviewers from the cohort members linked to them and then publish the current
 * assessment to those picks. onCreateView builds two structures. The first is data, each member's
 * User sorted by last name. The second is userCohortCache, which holds each member's Reviewer
 * keyed by cohort member ID. selectedData starts with the members that match the assessment's
 * default reviewers. Select all, clear and group taps edit selectedData, checkBtns then sets which
 * buttons are enabled, and reload rebuilds the adapter over the same lists. onDone writes an
 * AssessmentReviewer for each pick and checks the item's deadline, then _complete marks the
 * assessment complete, clears the delegate's current object and may start a sync.
 */
package com.brirotor.assessment.fragment;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirotor.assessment.R;
import com.brirotor.assessment.adapter.RemediationAdapter;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.AssessmentDefaultReviewer;
import com.brirotor.assessment.model.base.AssessmentReviewer;
import com.brirotor.assessment.model.base.Reviewer;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.CohortMember;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemediationFragment extends MKMFragment implements ISyncCompleteListener {
    /**
     * Root layout inflated in onCreateView; applyStyles gives it the branding background colour.
     */
    View view;

    TextView msgLbl;

    TextView selectAllBtn;
    TextView clearAllBtn;
    TextView doneBtn;

    ExpandableListView listView;

    /**
     * Replaced on every reload with a new adapter built over the current data and selectedData
     * lists.
     */
    RemediationAdapter adapter;

    View headerView;

    Assessment assessment;
    private AssessmentDelegate delegate;

    /**
     * Users for every cohort member in the current review role, sorted by last name;
     * ExpandableListView group positions index straight into this list.
     */
    List<User> data;
    /**
     * Reviewer per cohort member ID. onDone looks it up by the User's ID, and it matches because
     * each User in data was selected by its cohort member ID.
     */
    Map<String, Reviewer> userCohortCache;
    /**
     * Users currently ticked. The adapter gets this list itself, so edits made in place show after
     * notifyDataSetChanged, while select all swaps in a new list and so needs reload to reach the
     * adapter.
     */
    List<User> selectedData;
    /**
     * Default reviewers stored for this assessment; used only to preselect users in onCreateView.
     */
    List<AssessmentDefaultReviewer> defaultAssessmentReviewers;

    public RemediationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Keeps this fragment instance, and so its fields and selection, when the activity is
        // recreated, for example on rotation.
        setRetainInstance(true);

        // create view
        view = (LinearLayout) inflater.inflate(R.layout.remediation_view, container, false);

        // get widget references
        msgLbl = (TextView) view.findViewById(R.id.msgLbl);
        // The prompt text is filled with two user-specific terms: the tutors label and the
        // response label.
        msgLbl.setText(String.format(getString(R.string.SELECT_TUTORS), appDelegate.getModel().getUser().str("csTutors_v"), appDelegate.getModel().getUser().str("csResponse_v")));

        headerView = view.findViewById(R.id.header_view);

        selectAllBtn = (TextView) view.findViewById(R.id.all);
        selectAllBtn.setClickable(true);
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh list holding every entry of data rather than data itself, so later
                // removals change only the selection.
                selectedData = new ArrayList<>();
                selectedData.addAll(data);
                checkBtns();
                reload();
            }
        });

        clearAllBtn = (TextView) view.findViewById(R.id.clear);
        clearAllBtn.setClickable(true);
        clearAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared in place, so the adapter's reference to the same list stays valid;
                // reload still builds a new adapter.
                if (selectedData != null) {
                    selectedData.clear();
                }

                checkBtns();
                reload();
            }
        });

        doneBtn = (TextView) view.findViewById(R.id.publish);
        doneBtn.setClickable(true);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });

        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        listView.setDivider(null);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, View v, int groupPosition, long id) {
                // A group tap toggles that user's selection. Returning true consumes the click, so
                // the group neither expands nor collapses.
                User user = data.get(groupPosition);

                if (selectedData.contains(user)) {
                    selectedData.remove(user);
                } else {
                    selectedData.add(user);
                }

                checkBtns();
                adapter.getGroupView(groupPosition, false, view, parent);
                adapter.notifyDataSetChanged();

                return true;
            }
        });

        delegate = ((AssessmentDelegate) getContentProvider());
        assessment = delegate.currentAssessment();

        // In tutor review the button publishes directly; otherwise its label is the user's own
        // "for review" text.
        doneBtn.setText(delegate.__remediationTutor ? getString(R.string.PUBLISH) : appDelegate.getModel().getUser().str("csForReview"));

        data = new ArrayList();

        userCohortCache = new HashMap<String, Reviewer>();
        // The same flag picks the role string, so only members in the matching review cohort are
        // loaded.
        List<CohortMember> members = CohortMember.selectAllForUser(appDelegate.getModel().getUser().getUserID(), delegate.__remediationTutor ? "Tutor_review" : "Coordinator_review");

        defaultAssessmentReviewers = AssessmentDefaultReviewer.selectByAssessmentId(delegate.dbSession(), delegate.currentAssessment().getId());
        selectedData = new ArrayList();

        // For each member this loads the User, caches a Reviewer (selected or created), and
        // preselects the user once for each default reviewer with the same cohort member ID.
        for (CohortMember member : members) {
            User user = User.selectById(member.getCohortMemberID());
            data.add(user);

            Reviewer reviewer = (Reviewer) Reviewer.selectOrCreateById(delegate.dbSession(), member.getCohortMemberID());
            userCohortCache.put(member.getCohortMemberID(), reviewer);

            for (AssessmentDefaultReviewer defaultReviewer : defaultAssessmentReviewers) {
                if (defaultReviewer.getDefaultReviewer().getCohortMemberID().equals(reviewer.getCohortMemberID())) {
                    selectedData.add(user);
                }
            }
        }

        // Sorting happens after preselection and reorders only data, not selectedData; members
        // loaded as Young then Adams end up with Adams at group 0.
        Collections.sort(data, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                return user1.lastName().compareTo(user2.lastName());
            }
        });

        // now do reload list
        reload();

        // record
        ((MainActivity) getActivity()).viewCreated(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure back home is shown/hidden as appropriate.
        MainActivity mainActivity = (MainActivity) getActivity();

        // Assessments with placement details hide the up arrow here; all others show it.
        if (assessment != null && assessment.hasPlacementDetails()) {
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Paired with setUpActionState(false) in onPause, and the drawer lock below is undone
        // there too.
        mainActivity.setUpActionState(true);

        // lock the drawer
        mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setUpActionState(false);

        // unlock the drawer
        mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the view always writes forReview as NO back to the delegate's context, also when
        // the up button was not used.
        ContentContext ctx = delegate.getContextObject();
        ctx.data.put("forReview", "NO");
        delegate.setContextObject(ctx, false);
    }

    @Override
    public void applyStyles() {
        super.applyStyles();

        User user = appDelegate.getModel().getUser();

        // Each theme picks a header colour and a view background from the user's branding key,
        // with a fixed hex fallback when the key is absent.
        if (Settings.isDark()) {
            headerView.setBackgroundColor(Color.parseColor("#cc222222"));
            view.setBackgroundColor(user.color("BrandingColourDark", "#333439"));
        } else {
            headerView.setBackgroundColor(Color.WHITE);
            view.setBackgroundColor(user.color("BrandingColourLight", "#dbdee2"));
        }

        msgLbl.setBackgroundColor(Settings.isDark() ? Color.parseColor("#cc222222") : Color.WHITE);
        msgLbl.setTextColor(Settings.isLightText() ? Color.WHITE : Color.DKGRAY);

        // Each buttons' text colour depends on the enabled state, and disabled ones show light
        // grey, so the setEnabled calls in checkBtns are visible.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        int[] colors = new int[]{
                Settings.isLightText() ? Color.WHITE : Color.DKGRAY,
                Settings.isLightText() ? Color.LTGRAY : Color.LTGRAY
        };

        ColorStateList csl = new ColorStateList(states, colors);

        selectAllBtn.setTextColor(csl);
        clearAllBtn.setTextColor(csl);
        doneBtn.setTextColor(csl);
    }

    @Override
    public void applySettings() {
        super.applySettings();

        CompatUtils.setTextAppearance(msgLbl);
        CompatUtils.setTextAppearance(selectAllBtn);
        CompatUtils.setTextAppearance(clearAllBtn);
        CompatUtils.setTextAppearance(doneBtn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The up button resets both the forReview and selectMentor flags in the context.
        if (id == android.R.id.home) {
            // back button
            ContentContext ctx = delegate.getContextObject();
            ctx.data.put("forReview", "NO");
            ctx.data.put("selectMentor", "NO");

            // The context is written back only when checkAssessment returns false for
            // selectMentor.
            if (!delegate.checkAssessment(assessment, "selectMentor", false)) {
                delegate.setContextObject(ctx, false);
            }

            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void syncComplete() {
        ((MKMAppDelegate) appDelegate).clearDownMainView(true);
    }

    //
    // Private methods.
    //
    private void checkBtns() {
        // Compares counts only: with 3 members and 3 selected, select all is disabled; with 2
        // selected, it is enabled.
        selectAllBtn.setEnabled(selectedData.size() != data.size());

        if (selectedData.size() > 0) {
            clearAllBtn.setEnabled(true);
        } else {
            clearAllBtn.setEnabled(false);
        }
    }

    /**
     * Settings and styles are reapplied before the adapter is rebuilt, so button states set by
     * checkBtns keep their colours.
     */
    private void reload() {
        applySettings();
        applyStyles();

        adapter = new RemediationAdapter(getActivity(), delegate, data, selectedData, listView, this);
        listView.setAdapter(adapter);
    }

    private void onDone() {
        ((MainActivity) getActivity()).showProgress(getString(R.string.SAVING));

        // Reviewer rows are written before the empty check; an empty selection writes none and
        // falls through to the error message.
        for (User user : selectedData) {
            Reviewer reviewer = userCohortCache.get(user.getUserID());

            // get existing assessment reviewer or create a fresh one.
            AssessmentReviewer.selectOrCreate(delegate.dbSession(), assessment, reviewer);
        }

        // The progress indicator shown above is hidden before the message, so the user can correct
        // the selection and try again.
        if (selectedData.size() == 0) {
            // no reviewers selected.
            ((MainActivity) getActivity()).hideProgress(true);

            String msg = String.format(getString(R.string.ERR_SELECT_TUTOR), appDelegate.getModel().getUser().str("csTutor_v"));
            Utils.showMessage(getActivity(), msg);
        } else {
            // are we in a deadline setup?
            ItemSummary itemSummary = (ItemSummary) delegate.valueObjectSummary();
            // The deadline comes from the delegate's current item summary; null means no deadline
            // applies.
            Date deadline = itemSummary.getDeadline();

            if (deadline != null) {
                // check deadline
                Date now = new Date();

                // Only a deadline strictly after now counts as on time. Past it, the deadline
                // action decides whether a warning appears before completing.
                if (deadline.after(now)) {
                    // all's good
                    _complete();
                } else {
                    // out of deadline
                    String s = null;

                    // which deadline action is it?
                    if ("MarkAsLate".equals(itemSummary.getDeadlineAction())) {
                        s = String.format(getString(R.string.MARK_AS_LATE_MSG), appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csResponse_v"));
                    } else if ("RejectLateResponses".equals(itemSummary.getDeadlineAction())) {
                        s = String.format(getString(R.string.REJECT_LATE_MSG), appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csResponse_v"));
                    }

                    // Both known deadline actions show a dialog that can't be cancelled and whose
                    // OK still completes. Any other action completes with no message.
                    if (s != null) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(s)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        _complete();
                                    }
                                })
                                .show();
                    } else {
                        // deadline action not set up.
                        _complete();
                    }
                }
            } else {
                // no deadline defined
                _complete();
            }
        }
    }

    /**
     * Marks the assessment complete, logs a publish event, clears the delegate's value object and
     * summary, refreshes the left menu and main view, and then may sync.
     */
    private void _complete() {
        delegate.checkComplete();

        // log
        AppEvent.log("publish", delegate.type(), assessment.getAssessmentID(), false, AppEvent.APP, assessment.getTitle(), assessment.getAllocatedAssessmentID());

        // Both are cleared after the log call, which takes its IDs and title from the assessment
        // field rather than from the delegate.
        delegate.setValueObjectSummary(null);
        delegate.setValueObject(null, false);

        ((MainActivity) getActivity()).getMenuLeft().reload();
        ((MainActivity) getActivity()).hideProgress(true);

        ((MKMAppDelegate) appDelegate).clearDownMainView(true);

        // sync up
        String autoSync = Utils.retrieveUserPreference("autoSyncUp", appDelegate.getModel().getUser().getUserID());
        // Syncs only when the stored autoSyncUp preference is exactly YES; any other value, or
        // none, skips it.
        if ("YES".equals(autoSync)) {
            appDelegate.syncQuietly();
        }
    }

}
