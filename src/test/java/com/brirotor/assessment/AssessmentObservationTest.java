/*
 * Signs a tutor in, syncs the observational-assessment mailbox and opens its first row, which must
 * show the student list. Tapping the first student must store an ObservationalLink for the new
 * current assessment, naming that student and the original assessment, and must show the
 * assessment screen.
 */
package com.brirotor.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.AssessmentFragment;
import com.brirotor.assessment.fragment.StudentFragment;
import com.brirotor.assessment.model.base.ObservationalLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tutor's observation of a student. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentObservationTest extends AppSession {

    @Before
    public void signInAsTutor() {
        signIn("tutor", "tutor-pass");
    }

    @Test
    public void choosingTheStudentStartsAnObservationOfThem() {
        AssessmentDelegate observations = provider("MyProgressObservationalAssessment");
        app.sync(observations);
        app.openMenuEntry(observations);

        Fragment students = tapFirstRow();
        assertTrue(students instanceof StudentFragment);
        ExpandableListView list = students.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        // Lays the expandable list out so that getChildAt(0) returns the first student's row.
        AppSession.layout(list);
        list.performItemClick(list.getChildAt(0), 0, 0);

        // The link is keyed by the current assessment's ID, so it is found only once the tap has
        // started the observation.
        ObservationalLink link = ObservationalLink.selectById(observations.dbSession(), observations.currentAssessment().getAssessmentID());
        assertEquals("U1001", link.getUserID());
        assertEquals("O-200", link.getOriginalAssessmentID());
        assertTrue(content() instanceof AssessmentFragment);
    }
}
