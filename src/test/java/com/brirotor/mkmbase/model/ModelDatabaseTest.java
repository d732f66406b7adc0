package com.brirotor.mkmbase.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.EmailInvite;
import com.brirotor.blog.model.base.Blog;
import com.brirotor.blog.model.base.BlogBlogReviewer;
import com.brirotor.blog.model.base.BlogReviewer;
import com.brirotor.dashboard.model.base.Dashboard;
import com.brirotor.dashboard.model.base.ReportWidget;
import com.brirotor.feedback.model.base.Feedback;
import com.brirotor.mkmbase.model.base.DaoMaster;
import com.brirotor.mkmbase.model.base.DaoSession;
import com.brirotor.mkmbase.model.base.Mailbox;
import com.brirotor.mkmbase.model.base.Role;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.model.base.UserMailbox;
import com.brirotor.mkmbase.model.base.UserRole;
import com.brirotor.timesheet.model.base.Activity;
import com.brirotor.timesheet.model.base.Mentor;
import com.brirotor.timesheet.model.base.UserPlacement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each module's tables, made by its DaoMaster, store an entity with a relation and read it back. */
@RunWith(RobolectricTestRunner.class)
public class ModelDatabaseTest {

    private SQLiteDatabase db;

    @Before
    public void open() {
        db = SQLiteDatabase.create(null);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void mkmbaseUserHasRolesAndMailboxesInServiceOrder() {
        DaoMaster.createAllTables(db, false);
        DaoSession session = new DaoMaster(db).newSession();
        User user = new User();
        user.setUserID("u1");
        session.getUserDao().insert(user);
        for (String[] m : new String[][] {{"Second", "2"}, {"First", "1"}}) {
            Mailbox mailbox = new Mailbox();
            mailbox.setType(m[0]);
            mailbox.setDisplayIndex(Integer.valueOf(m[1]));
            session.getMailboxDao().insert(mailbox);
            UserMailbox link = new UserMailbox();
            link.setUser(user);
            link.setMailbox(mailbox);
            session.getUserMailboxDao().insert(link);
        }
        Role role = new Role();
        role.setRoleName("Student");
        session.getRoleDao().insert(role);
        UserRole userRole = new UserRole();
        userRole.setUser(user);
        userRole.setRole(role);
        session.getUserRoleDao().insert(userRole);

        User loaded = new DaoMaster(db).newSession().getUserDao().load(user.getId());
        assertEquals("First", loaded.mailboxesList().get(0).getType());
        assertEquals("Second", loaded.mailboxesList().get(1).getType());
        assertTrue(loaded.hasRole("Student"));
        assertFalse(loaded.hasRole("Tutor"));
    }

    @Test
    public void assessmentInviteSendsTheRoleChosenLast() {
        com.brirotor.assessment.model.base.DaoMaster.createAllTables(db, false);
        com.brirotor.assessment.model.base.DaoSession session = new com.brirotor.assessment.model.base.DaoMaster(db).newSession();
        Assessment assessment = new Assessment();
        session.getAssessmentDao().insert(assessment);
        for (String[] roles : new String[][] {{"posting1", "role2"}, {"posting3", null}}) {
            EmailInvite invite = new EmailInvite();
            invite.setEi_assessorRoleId1(roles[0]);
            invite.setEi_assessorRoleId2(roles[1]);
            invite.setOwner(assessment);
            session.getEmailInviteDao().insert(invite);
        }

        Assessment loaded = new com.brirotor.assessment.model.base.DaoMaster(db).newSession().getAssessmentDao().load(assessment.getId());
        assertEquals("role2", loaded.getEmailInvites().get(0).getEi_assessorRoleIdPopulatedLast());
        assertEquals("posting3", loaded.getEmailInvites().get(1).getEi_assessorRoleIdPopulatedLast());
    }

    @Test
    public void blogReviewerLinkIsMadeOnce() {
        com.brirotor.blog.model.base.DaoMaster.createAllTables(db, false);
        com.brirotor.blog.model.base.DaoSession session = new com.brirotor.blog.model.base.DaoMaster(db).newSession();
        Blog blog = new Blog();
        session.getBlogDao().insert(blog);
        BlogReviewer reviewer = (BlogReviewer) BlogReviewer.selectOrCreateById(session, "tutor1");
        assertEquals(reviewer.getId(), ((BlogReviewer) BlogReviewer.selectOrCreateById(session, "tutor1")).getId());

        BlogBlogReviewer.selectOrCreate(session, blog, reviewer);
        BlogBlogReviewer.selectOrCreate(session, blog, reviewer);

        assertEquals(1, BlogBlogReviewer.selectByBlogId(session, blog.getId()).size());
        assertEquals("tutor1", BlogBlogReviewer.selectByBlogId(session, blog.getId()).get(0).getBlogReviewer().getCohortMemberID());
    }

    @Test
    public void timesheetActivitiesInDisplayOrderAndOnlyServiceMentorsDeleted() {
        com.brirotor.timesheet.model.base.DaoMaster.createAllTables(db, false);
        com.brirotor.timesheet.model.base.DaoSession session = new com.brirotor.timesheet.model.base.DaoMaster(db).newSession();
        UserPlacement placement = (UserPlacement) UserPlacement.newInst(session);
        placement.setUserID("u1");
        placement.update();
        for (int index : new int[] {2, 1}) {
            Activity activity = new Activity();
            activity.setName("a" + index);
            activity.setDisplayIndex(index);
            activity.setUserPlacement(placement);
            session.getActivityDao().insert(activity);
        }
        Mentor fromService = (Mentor) Mentor.newInst(session);
        fromService.setMentorID("m1");
        fromService.update();
        Mentor entered = (Mentor) Mentor.newInst(session);
        entered.setName("Ann");
        entered.setEmail("ann@example.org");
        entered.update();

        UserPlacement loaded = UserPlacement.selectForUser(new com.brirotor.timesheet.model.base.DaoMaster(db).newSession(), "u1");
        assertEquals("a1", loaded.activitiesList().get(0).getName());
        assertEquals("a2", loaded.activitiesList().get(1).getName());

        Mentor.deleteSystemMentors(session);
        assertNull(Mentor.selectById(session, "m1"));
        assertEquals(entered.getId(), ((Mentor) Mentor.selectBy(session, "Ann", "ann@example.org")).getId());
    }

    @Test
    public void dashboardKeepsItsWidgets() {
        com.brirotor.dashboard.model.base.DaoMaster.createAllTables(db, false);
        com.brirotor.dashboard.model.base.DaoSession session = new com.brirotor.dashboard.model.base.DaoMaster(db).newSession();
        Dashboard dashboard = new Dashboard();
        dashboard.setDashboardID("d1");
        session.getDashboardDao().insert(dashboard);
        ReportWidget widget = new ReportWidget();
        widget.setDashboard(dashboard);
        session.getReportWidgetDao().insert(widget);

        Dashboard loaded = new com.brirotor.dashboard.model.base.DaoMaster(db).newSession().getDashboardDao().load(dashboard.getId());
        assertEquals(widget.getId(), loaded.getReportWidgets().get(0).getId());
    }

    @Test
    public void feedbackIsUpdatedInPlaceByItsId() throws Exception {
        com.brirotor.feedback.model.base.DaoMaster.createAllTables(db, false);
        com.brirotor.feedback.model.base.DaoSession session = new com.brirotor.feedback.model.base.DaoMaster(db).newSession();
        Feedback.mapInOrCreate(session, new JSONObject("{\"id\":\"f1\",\"title\":\"Old\",\"commentId\":7}"));
        Feedback.mapInOrCreate(session, new JSONObject("{\"id\":\"f1\",\"title\":\"New\",\"authorName\":\"Bo\",\"commentId\":7}"));

        assertEquals(1, session.getFeedbackDao().count());
        Feedback loaded = (Feedback) Feedback.selectById(new com.brirotor.feedback.model.base.DaoMaster(db).newSession(), "f1");
        assertEquals("New", loaded.getTitle());
        assertEquals("Bo", loaded.getAuthorName());
        assertEquals(Long.valueOf(7), loaded.getCommentID());
    }
}
