/*
 * Lists the students associated with an observational assessment and, when one is tapped, creates
 * a separate draft assessment for that student. onCreateView reads the item summary's associated
 * users into students. For each student it counts the completed and draft observational links
 * where the current user is the observer, and StudentAdapter shows these counts. A tap duplicates
 * the assessment under a new random ID and records an ObservationalLink between observer, student,
 * original and copy. It also gives the copy a draft ItemSummary whose only associated user is that
 * student and makes the copy the delegate's value object. originalAssessment carries the source
 * assessment across view recreation, so returning here lists the same students.
 */
package com.brirotor.assessment.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.brirotor.assessment.R;
import com.brirotor.assessment.adapter.StudentAdapter;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.ObservationalLink;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummaryAssociatedUser;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StudentFragment extends MKMFragment {

    /**
     * True only while a tap is creating the student's assessment; up and back presses are
     * swallowed during that time.
     */
    boolean _studentSelected;

    LinearLayout headerView;
    TextView headerLabel;
    TextView headerDescLabel;

    ExpandableListView listView;
    private Assessment assessment; // use this assessment on returning from home
    private Assessment originalAssessment; // keep a reference to the original assessment on coming from student select
    View view;

    StudentAdapter adapter;

    /**
     * Number of completed observational links per student user ID, shown by the adapter.
     */
    Map<String, Integer> studentCountCacheCompleted;
    /**
     * Number of draft observational links per student user ID.
     */
    Map<String, Integer> studentCountCacheDraft;

    List<User> students;

    private AssessmentDelegate delegate;
    /**
     * Taken from the item summary's completed flag; it selects the activity title.
     */
    private boolean completedMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        delegate = (AssessmentDelegate) getContentProvider();

        // After a student tap, the view is rebuilt from the saved original rather than from the
        // delegate, because the tap made the copy the delegate's value object. Nulling it means
        // the saved reference is used only once.
        if (originalAssessment != null) {
            assessment = originalAssessment;
            originalAssessment = null;
        } else {
            assessment = delegate.currentAssessment();
        }

        students = new ArrayList<>();
        studentCountCacheCompleted = new HashMap<>();
        studentCountCacheDraft = new HashMap<>();

        // Both the student list and completedMode come from this summary, found by the
        // assessment's ID and the delegate's type.
        ItemSummary itemSummary = ItemSummary.selectByIdAndType(assessment.getAssessmentID(), delegate.type());
        completedMode = itemSummary.isCompleted();

        // create view
        view = (LinearLayout) inflater.inflate(R.layout.student_view, container, false);

        // get widget references
        headerView = (LinearLayout) view.findViewById(R.id.header_view);
        headerLabel = (TextView) headerView.findViewById(R.id.label);
        headerDescLabel = (TextView) headerView.findViewById(R.id.desc_label);

        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        listView.setDivider(null);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, View v, int groupPosition, long id) {
                // Set first so that back and up presses are ignored while the copy and its records
                // are written.
                _studentSelected = true;

                MainActivity mainActivity = (MainActivity) getActivity();
                User studentUser = students.get(groupPosition);

                // look up any incomplete links for this student and the original assessment id.
                ObservationalLink.selectIncompleteByOriginal(delegate.dbSession(), assessment.getAssessmentID(), studentUser.getUserID());

                // create a new observationalassessment for the original assessment - duplicate approach
                Assessment newAssessment = (Assessment) assessment.duplicate(delegate.dbSession());

                // Set up new assessment
                newAssessment.setIsObservational(false);
                // The copy gets a random UUID, so it has its own assessment ID, while the link
                // below keeps the original's ID.
                newAssessment.setAssessmentID(UUID.randomUUID().toString());

                // create a new observationallink identifying the observer, student, original, new assessment and if we are observing an individual learner resulting in: individual/observational assessment
                ObservationalLink observational = (ObservationalLink) ObservationalLink.newInst(delegate.dbSession());
                observational.setOriginalAssessmentID(assessment.getAssessmentID());
                observational.setUserID(studentUser.getUserID());
                observational.setAssessmentID(newAssessment.getAssessmentID());
                observational.setObserverID(appDelegate.getModel().getUser().getUserID());

                // Set up new itemsummary
                ItemSummary newItemSummary = ItemSummary.selectByIdAndType(assessment.getAssessmentID(), delegate.type()).duplicate();
                // The duplicated summary is pointed at the copy's ID and marked as a draft that
                // isn't a favourite and was updated now.
                newItemSummary.setItemID(newAssessment.getAssessmentID());
                newItemSummary.setDraft(true);
                newItemSummary.setFavourite(false);
                newItemSummary.setDateUpdated(new Date());

                // delete existing links so we can add the student only as a learner
                List<ItemSummaryAssociatedUser> associatedUsers = newItemSummary.getAssociatedUsers();
                // Associated users carried over from the original are deleted in one transaction
                // and the cached list is reset, so after the insert below the student is the only
                // associated user.
                Delegate.inst().dbSession().getItemSummaryAssociatedUserDao().deleteInTx(associatedUsers);
                newItemSummary.resetAssociatedUsers();

                // add the effected student as a learner
                ItemSummaryAssociatedUser associatedUser = new ItemSummaryAssociatedUser();
                // Looked up by the link's user ID, which is the tapped student's ID.
                associatedUser.setUser(User.selectById(observational.getUserID()));
                associatedUser.setItemSummary(newItemSummary);
                appDelegate.dbSession().getItemSummaryAssociatedUserDao().insert(associatedUser);
                newItemSummary.update();

                // Set after the summary update so the copy points at the summary's ID.
                newAssessment.setItemSummaryID(newItemSummary.getId());
                newAssessment.update();

                // update the observational link
                delegate.dbSession().getObservationalLinkDao().update(observational);

                // remember the original assessment for when this view is recreated
                originalAssessment = assessment;

                // selected
                delegate.setValueObject(newAssessment, false);

                // selectStudent is switched to NO in the shared context so the delegate moves on
                // from student selection.
                ContentContext ctx = delegate.getContextObject();
                ctx.data.put("selectStudent", "NO");
                delegate.setContextObject(ctx, false, false);

                mainActivity.hideProgress();

                // Cleared once setup is done; any later back or up press is handled normally.
                _studentSelected = false;

                return true;
            }
        });

        User user = appDelegate.getModel().getUser();
        // The current user's ID, passed as the observer in both link counts below.
        String studentSelectedID = user.getUserID();

        // Each associated user becomes a row, with the counts for that student cached before the
        // adapter is built.
        for (ItemSummaryAssociatedUser u : itemSummary.associatedUsersList()) {
            User student = u.getUser();
            students.add(student);
            String studentID = student.getUserID();

            List<ObservationalLink> links = ObservationalLink.selectCompletedByObserverForOriginalId(delegate.dbSession(),
                    studentSelectedID, studentID, assessment.getAssessmentID());
            // Stores the number of links; for example, two completed observations of this student
            // give 2.
            studentCountCacheCompleted.put(studentID, links.size());

            links = ObservationalLink.selectDraftsByObserver(delegate.dbSession(),
                    studentSelectedID, studentID, assessment.getAssessmentID());
            studentCountCacheDraft.put(studentID, links.size());
        }

        // The description is HTML and is converted before display.
        headerLabel.setText(assessment.getTitle());
        headerDescLabel.setText(Utils.fromHtml(assessment.getDesc()));

        reload();

        // record
        ((MainActivity) getActivity()).viewCreated(this);

        // A completed item takes the user's placement label as its title; otherwise the title is a
        // select-student prompt using the user's student and response terms.
        getActivity().setTitle(completedMode ?
                        appDelegate.getModel().getUser().str("csPlacement_v") :
                        String.format(getString(R.string.SELECT_STUDENT),
                                appDelegate.getModel().getUser().str("csStudent_v"),
                                appDelegate.getModel().getUser().str("csResponse_v"))
        );


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        // Paired with onPause, which unlocks the drawer again.
        mainActivity.setUpActionState(true);

        // lock the drawer
        mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unlock the drawer
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void applyStyles() {
        super.applyStyles();

        User user = appDelegate.getModel().getUser();
        // Header text uses the user's dark text colour, or dark grey when the key is absent.
        int textColor = user.color("TextColourDark", Color.DKGRAY);

        view.setBackgroundColor(user.color("BackgroundColour", "#dbdee2"));

        headerView.setBackgroundColor(Color.WHITE);
        headerLabel.setTextColor(textColor);
        headerDescLabel.setTextColor(textColor);
    }

    @Override
    public void applySettings() {
        super.applySettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The up button is ignored while a tap is still being processed.
        if (id == android.R.id.home) {
            // back button
            if (_studentSelected) {
                return true;
            }

            // Back to assessments if not assessment set up after student select and not viewing observation list.
            if (originalAssessment == null) {
                // Without a saved original, this checks whether the user has at least one
                // placement through the Timesheet provider.
                TimesheetDelegate timeSheetDelegate = ((TimesheetDelegate) appDelegate.providerOfType("Timesheet"));
                UserPlacement placement = (UserPlacement) UserPlacement.selectForUser(timeSheetDelegate.dbSession(), appDelegate.getModel().getUser().getUserID());
                boolean hasCurrentPlacement = placement != null && placement.getPlacements().size() > 0;

                // Pops back to the Assessments entry when there is no assessment, or when it has
                // no privacy text and either isn't a placement assessment or the user has no
                // placement. Example: no privacy text, a placement assessment, and a user with two
                // placements means the user stays here.
                if (assessment == null || (!assessment.hasPrivacyText() && (!assessment.getPlacement() || !hasCurrentPlacement))) {
                    getActivity().getSupportFragmentManager().popBackStack("Assessments", 0);

                    delegate.setValueObject(null, false);
                    delegate.setValueObjectSummary(null);

                    ((MKMAppDelegate) appDelegate).clearDownMainView();
                }
            }

            // refresh the list in the left drawer
            ((MainActivity) appDelegate.getActivity()).getMenuLeft().reload();

            // Runs on every up press, including when this screen stays, so the drawer list and
            // options menu reflect any change.
            appDelegate.getActivity().invalidateOptionsMenu();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are consumed while the tap's setup runs.
        if (_studentSelected) {
            return true;
        }

        return super.onBackPressed();
    }

    //
    // Private methods.
    //
    private void reload() {
        // Only settings are applied here; the adapter gets the assessment plus both count maps for
        // its rows.
        applySettings();

        adapter = new StudentAdapter(getActivity(), delegate, assessment, students, studentCountCacheCompleted, studentCountCacheDraft);
        listView.setAdapter(adapter);
    }
}
