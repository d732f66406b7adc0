/*
 * Robolectric tests that sign in as a student, sync the individual assessment provider and then
 * read the stored assessment back from the database. The first test checks the first section's
 * title and its six items. It also checks that the first item's image can be loaded, and the
 * options of the grade item at index 4 and the group item at index 5. The second test marks that
 * group unfetched and detaches its section from its owner. It then refuses the user groups address
 * and syncs again, expecting the sync to return with the group still unfetched.
 */
package com.brirotor.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.AssessmentItem;
import com.brirotor.assessment.model.base.GroupVO;
import com.brirotor.assessment.model.base.Image;
import com.brirotor.assessment.model.base.Section;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.mkmbase.model.base.ItemSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssessmentSyncTest extends AppSession {

    /**
     * Runs before each test, so every sync below is made under the student's session.
     */
    @Before
    public void signInAsStudent() {
        signIn("student", "student-pass");
    }

    @Test
    public void syncBringsTheAssessmentWithItsImageGroupAndGradeOptions() {
        AssessmentDelegate in = provider("MyProgressIndividualAssessment");
        // The assertions read the database straight after this call, so they rely on the sync
        // having finished when it returns.
        app.sync(in);

        // The summary is looked up by item id and type and must report its content ready once the
        // sync is done.
        ItemSummary summary = ItemSummary.selectByIdAndType("A-100", "MyProgressIndividualAssessment");
        assertTrue(summary.isContentReady());
        Assessment assessment = Assessment.selectById(in.dbSession(), "A-100", "MyProgressIndividualAssessment");
        Section section = assessment.sections().get(0);
        assertEquals("Your day", section.getTitle());
        assertEquals(6, section.itemsList().size());
        Image image = ((AssessmentItem) section.itemsList().get(0)).getImageInteractions().get(0);
        // The image is found through the file name the resource was stored under, so a null here
        // means no image file was written during the sync.
        assertNotNull(Utils.getImage(Delegate.inst().getContext(), image.resourceFilename()));
        // Index 4 holds the grade interaction and index 5 the group interaction, in the order the
        // section lists its items.
        AssessmentItem grade = (AssessmentItem) section.itemsList().get(4);
        assertEquals(3, grade.getGradeInteractions().get(0).optionList().size());
        AssessmentItem group = (AssessmentItem) section.itemsList().get(5);
        assertEquals("Ward rotation B", group.getGroupInteractions().get(0).optionList().get(1).getName());
    }

    @Test
    public void aRefusedGroupFetchUnderASectionWithNoTestPartStillEndsTheSync() {
        AssessmentDelegate in = provider("MyProgressIndividualAssessment");
        app.sync(in);
        AssessmentItem item = (AssessmentItem) Assessment.selectById(in.dbSession(), "A-100", "MyProgressIndividualAssessment").sections().get(0).itemsList().get(5);
        GroupVO group = item.getGroupInteractions().get(0);
        // Clearing the fetched flag and saving it makes the next sync treat this group as still to
        // be fetched.
        group.setFetched(false);
        group.update();
        Section section = item.getOwner();
        section.setOwner(null); // as a nested section stands under its parent section alone
        // Saved so that the second sync reads a section with no owner and no test part above it.
        section.update();

        // With the user groups address refused, the group fetch fails; the test passes only if the
        // second sync still returns and the group stays in the unfetched list.
        app.refuse(app.server.root() + "/api/usergroups");
        app.sync(in);
        assertFalse(GroupVO.selectUnfetchedItems(in.dbSession()).isEmpty());
    }
}
