/*
 * Drives the student's assessment screens under Robolectric. Each test signs in, syncs and opens
 * the individual-assessment mailbox, and answers rows by clicking fresh adapter views or the
 * dialog shown last. It then checks the stored model, the Outbox and Drafts mailboxes, or the
 * bodies the server held by app received on sync. The helpers chain: openTextEntry opens a text
 * row's entry screen, typeAndSave saves there and returns the screen shown next, and enterText
 * joins both and reads the item list again, because the list from before the entry belongs to a
 * replaced screen. publishMenu and pressOk idle the main looper after their click, so later steps
 * see its effects.
 */
package com.brirotor.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.AssessmentFragment;
import com.brirotor.assessment.fragment.EmailInviteFragment;
import com.brirotor.assessment.fragment.MentorFragment;
import com.brirotor.assessment.fragment.ObserveeMessageFragment;
import com.brirotor.assessment.fragment.PlacementFragment;
import com.brirotor.assessment.fragment.PrivacyTextFragment;
import com.brirotor.assessment.fragment.RemediationFragment;
import com.brirotor.assessment.fragment.TextEvidenceEntryFragment;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.EmailEntry;
import com.brirotor.assessment.model.base.LikertOption;
import com.brirotor.assessment.model.base.MultiChoice;
import com.brirotor.assessment.model.base.Section;
import com.brirotor.assessment.model.base.TextEntry;
import com.brirotor.mkmapp.fragment.SummaryListFragment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.AppRun;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The assessment screens as the main screen shows them after the login screen hands over. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentScreenTest extends AppSession {

    @Before
    public void signInAndSync() {
        // Syncing before opening the menu entry fills the list, so each test starts on the
        // individual-assessment list with rows to tap.
        signIn("student", "student-pass");
        app.sync(provider("MyProgressIndividualAssessment"));
        app.openMenuEntry(provider("MyProgressIndividualAssessment"));
    }

    private AssessmentFragment open() {
        // The first mailbox row is "Reflective practice log". The cast throws if tapping it opens
        // any other screen, as happens once a privacy statement is set.
        return (AssessmentFragment) tapFirstRow();
    }

    /** Taps the text box of the list's row at position and gives the text entry screen that opens. */
    private Fragment openTextEntry(ListView items, int position) {
        // The row is built fresh with a null convert view, so clicking its text box works without
        // the list being laid out.
        items.getAdapter().getView(position, null, items).findViewById(com.brirotor.assessment.R.id.text_field).performClick();
        app.settle();
        Fragment entry = content();
        // Fails at once if the click led elsewhere, so later steps never type into the wrong
        // screen.
        assertTrue(entry instanceof TextEvidenceEntryFragment);
        return entry;
    }

    /** Types the text into the entry screen's text box, presses Save and gives what shows then. */
    private Fragment typeAndSave(Fragment entry, String text) {
        ((EditText) entry.getView().findViewById(com.brirotor.assessment.R.id.text_view)).setText(text);
        // Save leaves showing whichever screen validation allows. After valid text that is the
        // assessment; after refused text, such as an email that is not an address, it is the entry
        // screen again.
        entry.getView().findViewById(com.brirotor.assessment.R.id.submit_button).performClick();
        app.settle();
        return content();
    }

    /** Answers the text row at position on the text entry screen; gives the list of the assessment shown again. */
    private ListView enterText(ListView items, int position, String text) {
        return itemList(typeAndSave(openTextEntry(items, position), text));
    }

    private static ListView itemList(Fragment assessment) {
        // The cast throws ClassCastException when the screen passed is still the text entry, which
        // happens when saving was refused.
        return ((AssessmentFragment) assessment).getView().findViewById(com.brirotor.assessment.R.id.list_view);
    }

    /** The row of the assessment list at position, as the list shows it, tapped. */
    private View tapRow(ListView items, int position) {
        // Returned so a caller can look at the row, though the click went through this fresh view
        // and not through a view laid out in the list.
        View row = items.getAdapter().getView(position, null, items);
        items.performItemClick(row, position, items.getAdapter().getItemId(position));
        return row;
    }

    @Test
    public void tapOnTheListOpensTheAssessmentWithItsSectionAndItems() {
        View view = open().getView();
        // open() taps the first row, and the label shows that assessment's title.
        assertEquals("Reflective practice log", ((TextView) view.findViewById(com.brirotor.assessment.R.id.label)).getText().toString());
        ListView items = view.findViewById(com.brirotor.assessment.R.id.list_view);
        // the section, six items, and their rows: image, text, question and its three options,
        // upload, two grade rows, two group rows
        assertEquals(18, items.getAdapter().getCount());
        // Position 0 is the section, so every item position used in these tests counts it.
        assertTrue(items.getAdapter().getItem(0) instanceof Section);
    }

    @Test
    public void answeredAndCompletedItGoesToTheOutboxThenSyncSendsItAndFetchesItBackAsSent() {
        AssessmentFragment fragment = open();
        ListView items = fragment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        // The assessment the delegate holds now, read live below. It starts at zero progress
        // because nothing is answered yet.
        Assessment assessment = provider("MyProgressIndividualAssessment").currentAssessment();
        assertEquals(0, assessment.percentComplete());

        tapRow(items, 8); // "Fairly confident"
        // the mandatory text, typed on the text entry screen
        enterText(items, 4, "I helped on the ward round.");
        // Progress rises once both answers are stored, read from the same object taken before the
        // typing.
        assertTrue(assessment.percentComplete() > 0);

        // The fragment is fetched again because the text entry screen replaced the one opened
        // first.
        fragment = (AssessmentFragment) content();
        fragment.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.assessment_publish));
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        popup.getListView().performItemClick(null, 0, 0); // complete
        // shared with the reviewer: the tutor the assessment names is already chosen
        assertTrue(content() instanceof RemediationFragment);
        // Publishing from the reviewer screen files the answered copy, and idling lets the posted
        // work finish before the mailboxes are read.
        content().getView().findViewById(com.brirotor.assessment.R.id.publish).performClick();
        AppSession.idle();

        // the answered copy waits in the outbox under a new id; a blank one stays in the list
        List<?> outbox = Delegate.inst().providerOfType("Outbox").items();
        assertEquals(1, outbox.size());
        // A-100 itself stays not completed in the individual-assessment mailbox.
        assertFalse(ItemSummary.selectByIdAndType("A-100", "MyProgressIndividualAssessment").isCompleted());

        app.sync(provider("MyProgressIndividualAssessment"));
        // Each posted response wraps the answered assessment in a body map. Its id must match the
        // outbox item's id, not A-100.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) app.server.posted("responses").get(0)).get("body");
        assertEquals(((ItemSummary) outbox.get(0)).itemID(), sent.get("id"));
        assertTrue(sent.toString(), sent.toString().contains("I helped on the ward round.") && sent.toString().contains("C2"));
        // The reviewer list holds only the tutor the assessment already named.
        assertEquals(List.of("U2001"), sent.get("reviewers"));
        // A successful send empties the outbox.
        assertTrue(Delegate.inst().providerOfType("Outbox").items().isEmpty());

        // Syncing the response mailbox fetches the sent copy back under the same id, marked ready
        // and submitted, with its answers kept.
        AssessmentDelegate archive = provider("MyProgressResponse");
        app.sync(archive);
        ItemSummary response = ItemSummary.selectByIdAndType((String) sent.get("id"), "MyProgressResponse");
        assertTrue(response.isContentReady() && response.isSubmitted());
        Assessment answered = Assessment.selectById(archive.dbSession(), response.itemID(), "MyProgressResponse");
        assertTrue(answered.percentComplete() > 0);
    }

    /**
     * Gathers every RadioButton under v, depth first in child order, so the list index follows the
     * order the layout nests them. A RadioButton's own children are not searched.
     */
    private static void collect(View v, List<RadioButton> into) {
        if (v instanceof RadioButton) {
            into.add((RadioButton) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /** Presses the OK button of the dialog. */
    private static void pressOk(Dialog d) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        // Handles both the AndroidX and the framework AlertDialog, since the grade and group
        // pickers use the framework one; any other Dialog type fails the cast. The idle runs what
        // the button posted.
        AppSession.idle();
    }

    /** Opens the publish menu's popup and taps its entry at index. */
    private void publishMenu(int index) {
        ((AssessmentFragment) content()).onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.assessment_publish));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // The menu item goes straight to onOptionsItemSelected with the publish id. Entry 0
        // completes and entry 1 saves for later, and idling lets the chosen step finish.
        AppSession.idle();
    }

    @Test
    public void completeIsRefusedWhileAMandatoryItemIsEmpty() {
        ListView items = open().getView().findViewById(com.brirotor.assessment.R.id.list_view);
        // Only the confidence option is answered, so the mandatory text row stays empty.
        tapRow(items, 8);
        publishMenu(0);

        // The refusal shows as a dialog message, whose text must equal the app's string for
        // unanswered mandatory questions.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(com.brirotor.assessment.R.string.RESPONSE_INCOMPLETE_MANDATORY_QUESTIONS), message.getText().toString());
        // The assessment screen stays, and nothing reaches the outbox.
        assertTrue(content() instanceof AssessmentFragment);
        assertTrue(Delegate.inst().providerOfType("Outbox").items().isEmpty());
    }

    @Test
    public void savedForLaterItShowsUnderDraftsWithItsAnswer() {
        ListView items = open().getView().findViewById(com.brirotor.assessment.R.id.list_view);
        tapRow(items, 8);
        // Entry 1 saves for later, and the confirmation dialog that follows is accepted with OK.
        publishMenu(1);
        pressOk(ShadowDialog.getLatestDialog());
        AppSession.idle();

        // The saved copy lies in the Drafts mailbox under an id of its own and is read back
        // through the individual-assessment session.
        List<?> drafts = Delegate.inst().providerOfType("Drafts").items();
        assertEquals(1, drafts.size());
        AssessmentDelegate in = provider("MyProgressIndividualAssessment");
        Assessment draft = Assessment.selectById(in.dbSession(), ((ItemSummary) drafts.get(0)).itemID(), "MyProgressIndividualAssessment");
        assertTrue(draft.percentComplete() > 0);
        // A-100 keeps zero progress, so the answers went only to the draft.
        assertEquals(0, Assessment.selectById(in.dbSession(), "A-100", "MyProgressIndividualAssessment").percentComplete());
    }

    @Test
    public void abandonClearsTheAnswers() {
        AssessmentFragment fragment = open();
        ListView items = fragment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        tapRow(items, 8);
        Assessment assessment = provider("MyProgressIndividualAssessment").currentAssessment();
        // Tapping the option has already raised progress on the live assessment.
        assertTrue(assessment.percentComplete() > 0);

        // Abandon goes through the fragment's menu handler. Entry 0 of its popup confirms, and the
        // idle lets the clearing finish.
        fragment.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.assessment_abandon));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppSession.idle();

        // The stored A-100 is back at zero progress, and no draft was made.
        assertEquals(0, Assessment.selectById(provider("MyProgressIndividualAssessment").dbSession(), "A-100", "MyProgressIndividualAssessment").percentComplete());
        assertTrue(Delegate.inst().providerOfType("Drafts").items().isEmpty());
    }

    @Test
    public void emailInviteSendsTheAddressesWithTheirChosenRoles() {
        // The multi-source feedback mailbox opens an invitation form rather than an assessment.
        AssessmentDelegate msf = provider("MyProgressMsfAssessment");
        app.sync(msf);
        app.openMenuEntry(msf);
        Fragment invite = tapFirstRow();
        assertTrue(invite instanceof EmailInviteFragment);

        ListView rows = invite.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        String[] emails = {"nina.nurse@hospital.example", "dan.doctor@hospital.example"};
        // Row i gets emails[i], posting position 1 and role position 1 + i, so the two rows end
        // with different roles.
        for (int i = 0; i < emails.length; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            ((TextView) row.findViewById(com.brirotor.assessment.R.id.entry_field)).setText(emails[i]);
            // Robolectric's spinner reports setSelection(-1) to its listener, which a device does not
            Spinner roles = row.findViewById(com.brirotor.assessment.R.id.assessor_roles_dropdown);
            roles.setOnItemSelectedListener(null);
            choose(row.findViewById(com.brirotor.assessment.R.id.postings_dropdown), 1); // Ward 5
            choose(roles, 1 + i); // Nurse, Doctor
        }
        // Entry 0 of the publish popup sends the invites after the confirmation dialog's OK.
        // Idling after each click lets its dialog appear or close.
        invite.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.assessment_publish));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppSession.idle();
        pressOk(ShadowDialog.getLatestDialog());
        AppSession.idle();

        app.sync(msf);
        Map<?, ?> sent = (Map<?, ?>) app.server.posted("invitations").get(0);
        // The invitation posts the addresses and the role IDs in row order, together with the
        // allocated assessment ID of the form that was opened.
        assertEquals(List.of(emails), sent.get("Emails"));
        assertEquals(List.of("AR-1", "AR-2"), sent.get("AssessorRoles"));
        assertEquals("M-300", sent.get("AllocatedAssessmentId"));
    }

    /** Picks the spinner's entry at index, as a tap on it does (Robolectric tells the listener at once). */
    private static void choose(Spinner spinner, int index) {
        spinner.setSelection(index);
    }


    @Test
    public void privacyTextThenPlacementAreAskedBeforeTheItems() {
        // The timesheet mailbox is synced before any placement screen, as in every test here that
        // chooses a placement.
        app.sync(Delegate.inst().providerOfType("Timesheet"));
        AssessmentDelegate in = provider("MyProgressIndividualAssessment");
        // the flags an assessment with a privacy statement and a placement choice comes with
        Assessment assessment = Assessment.selectById(in.dbSession(), "A-100", "MyProgressIndividualAssessment");
        assessment.setPrivacyText("Your answers are shared with your tutor.");
        assessment.setPlacement(true);
        // update() saves the flags to the stored A-100 before its row is tapped.
        assessment.update();

        Fragment privacy = tapFirstRow();
        assertTrue(privacy instanceof PrivacyTextFragment);
        privacy.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.privacy_accept));
        assertTrue(content() instanceof PrivacyTextFragment); // not accepted yet
        // Agree comes first and accept second; only in that order does the flow move on to the
        // placement screen.
        privacy.getView().findViewById(com.brirotor.assessment.R.id.agreeBtn).performClick();
        privacy.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.privacy_accept));

        choosePlacement();

        assertTrue(content() instanceof AssessmentFragment);
        // The accepted flag is read from the object updated above, and the placement ID from the
        // delegate's current assessment.
        assertTrue(assessment.getPrivacyTextAccepted());
        assertEquals("P-1/L-1", in.currentAssessment().getPlacementID());
    }

    /** Picks the student's first placement location on the placement screen shown. */
    private void choosePlacement() {
        Fragment placements = content();
        assertTrue(placements instanceof PlacementFragment);
        ExpandableListView list = placements.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        // Group 0 is expanded and the list laid out so that child view 1, just below the group
        // header, is the first location of the first placement.
        list.expandGroup(0);
        AppSession.layout(list);
        list.performItemClick(list.getChildAt(1), 1, 0);
        // The placement menu item confirms the chosen location, and the assessment is shown next.
        placements.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.placement));
    }

    @Test
    public void aSentResponseOpensFromTheArchiveReadOnly() {
        // The response mailbox holds the sent copy synced from the server, and it opens the same
        // way as a fresh assessment.
        AssessmentDelegate sent = provider("MyProgressResponse");
        app.sync(sent);
        app.openMenuEntry(sent);
        ListView items = open().getView().findViewById(com.brirotor.assessment.R.id.list_view);

        // Position 6 is the confidence question, and its answer on the synced copy is "C2".
        MultiChoice confidence = (MultiChoice) items.getAdapter().getItem(6);
        assertEquals("C2", confidence.firstAnswer().getMultiChoiceOptionID());
        // Tapping another option of a sent response changes nothing; the answer read again is
        // still "C2".
        tapRow(items, 7); // "Not confident"
        assertEquals("C2", confidence.firstAnswer().getMultiChoiceOptionID());
        // Position 4 keeps the text that was sent with the response.
        assertEquals("I helped with the morning medication round.", ((TextEntry) items.getAdapter().getItem(4)).getTextEntryResponse().getAnswer());
    }

    @Test
    public void groupGradeAndFileAnswersAreSentWithTheFile() throws Exception {
        ListView items = open().getView().findViewById(com.brirotor.assessment.R.id.list_view);
        tapRow(items, 8);
        items = enterText(items, 4, "Quiet day.");
        // Position 14 opens the grade picker, a framework AlertDialog.
        tapRow(items, 14); // grade
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // Excellent
        tapRow(items, 17); // group: the ended rotation is not offered
        android.app.AlertDialog groups = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Only two groups are listed, so entry 1 is the second of them.
        assertEquals(2, groups.getListView().getAdapter().getCount());
        groups.getListView().performItemClick(null, 1, 1); // Ward rotation B

        // a file chosen from the library
        AppRun.allowStorage();
        // Storage is allowed before the upload row's add-file button is tapped, and entry 0 of the
        // source dialog is the library.
        items.getAdapter().getView(11, null, items).findViewById(com.brirotor.assessment.R.id.add_file_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // A four-byte file written to the cache directory comes back as the result's data URI, and
        // the upload keeps its name.
        File notes = new File(main.getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), new byte[] {1, 2, 3, 4});
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        AppSession.idle();

        publishMenu(0);
        content().getView().findViewById(com.brirotor.assessment.R.id.publish).performClick();
        AppSession.idle();
        app.sync(provider("MyProgressIndividualAssessment"));

        String sent = app.server.posted("responses").get(0).toString();
        // The response must carry the grade and group option IDs and the file's name, and the
        // upload must carry that same name.
        assertTrue(sent, sent.contains("GR-3") && sent.contains("GO-2") && sent.contains("notes.jpg"));
        Map<?, ?> upload = (Map<?, ?>) app.server.posted("uploads").get(0);
        assertEquals("notes.jpg", upload.get("fileName"));
    }

    @Test
    public void languageSwitchShowsTheTranslatedTitle() {
        AssessmentFragment fragment = open();
        RoboMenuItem language = new RoboMenuItem(com.brirotor.assessment.R.id.assessment_language);
        // The item's title holds the language now shown. The handler switches to the other
        // language and writes that one back into the title, so en-GB becomes cy-GB.
        language.setTitle("en-GB");
        fragment.onOptionsItemSelected(language);

        assertEquals("cy-GB", language.getTitle().toString());
        // The label and the first section's title both show the translated text after the switch.
        assertEquals("Log ymarfer myfyriol", ((TextView) fragment.getView().findViewById(com.brirotor.assessment.R.id.label)).getText().toString());
        ListView items = fragment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        assertEquals("Eich diwrnod", ((Section) items.getAdapter().getItem(0)).getTitle());

        fragment.onOptionsItemSelected(language); // and back
        assertEquals("en-GB", language.getTitle().toString());
        assertEquals("Reflective practice log", ((TextView) fragment.getView().findViewById(com.brirotor.assessment.R.id.label)).getText().toString());
        assertEquals("Your day", ((Section) items.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void likertDropdownDateEmailNumberPlacementAndSignatureAreAnsweredAndSent() {
        app.sync(Delegate.inst().providerOfType("Timesheet"));
        AssessmentFragment fragment = (AssessmentFragment) tapListRow(1); // "Skills check"
        ListView items = fragment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        Assessment assessment = provider("MyProgressIndividualAssessment").currentAssessment();

        // The likert rating is answered through a dialog on this screen size; entry 2 is chosen.
        tapRow(items, 4); // likert "Hand hygiene": Excellent
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Reopening the likert row shows its dialog again. Position 2 of the list must be checked,
        // and the dialog is then cancelled before the next row is tapped.
        tapRow(items, 4); // opened again, its list marks the rating chosen
        ListView ratings = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(((CheckedTextView) ratings.getAdapter().getView(2, null, ratings).findViewById(com.brirotor.assessment.R.id.likert_text)).isChecked());
        ShadowDialog.getLatestDialog().cancel();
        tapRow(items, 9); // dropdown: Afternoon
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        tapRow(items, 12); // date: today
        // The date dialog opens on today, so pressing its OK button alone gives the answer.
        ShadowDialog.getLatestDialog().findViewById(com.brirotor.assessment.R.id.btn_ok).performClick();
        // the email, refused until it is an address, and the number, typed on the text entry screen
        Fragment entry = openTextEntry(items, 14);
        // An address without an @ is refused: saving leaves the entry screen showing, a message
        // appears, and nothing is stored.
        assertTrue(typeAndSave(entry, "maria.mentor") instanceof TextEvidenceEntryFragment);
        assertEquals(main.getString(com.brirotor.assessment.R.string.INVALID_EMAIL), AppRun.message());
        assertNull(((EmailEntry) items.getAdapter().getItem(14)).getEmailEntryResponse().getAnswer());
        // The message dialog is cancelled, the same entry screen takes the full address, and the
        // list is then shown again.
        ShadowDialog.getLatestDialog().cancel();
        items = itemList(typeAndSave(entry, "maria.mentor@hospital.example"));
        // Row 17 is the number item, filled with "37.5" through the same text entry screen.
        items = enterText(items, 17, "37.5");
        tapRow(items, 20); // placement: the student's first location
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Progress before signing, compared after the pad closes.
        int before = assessment.percentComplete();
        tapRow(items, 22); // signature, drawn on the pad
        Dialog pad = ShadowDialog.getLatestDialog();
        View sig = pad.findViewById(com.brirotor.assessment.R.id.signatureView);
        // The pad is laid out so that its view has a size and the touches land inside it.
        AppSession.layout(sig);
        long t = SystemClock.uptimeMillis();
        // One stroke goes to the same view: down at (100, 100), a move to (300, 200) after 50 ms,
        // and up at (500, 150) after 100 ms.
        sig.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        sig.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 200, 0));
        sig.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 150, 0));
        // OK on the pad stores the drawing, and settling lets the dialog close and the answer
        // count.
        pad.findViewById(com.brirotor.assessment.R.id.ok_btn).performClick();
        app.settle();
        assertFalse(pad.isShowing());
        assertTrue(assessment.percentComplete() > before);

        publishMenu(0);
        app.sync(provider("MyProgressIndividualAssessment"));
        String sent = app.server.posted("responses").get(0).toString();
        // The posted response carries each answer's value. Exactly one upload is posted, since the
        // signature is the only answer in this test that makes a file.
        assertTrue(sent, sent.contains("S1 T3") && sent.contains("D2") && sent.contains("P-1/L-1")
                && sent.contains("maria.mentor@hospital.example") && sent.contains("37.5"));
        assertEquals(1, app.server.posted("uploads").size());
    }

    /**
     * Gives "Skills check" the flags an assessment an observer validates by email comes with, once
     * under way (and a placement to choose, when asked), opens it and presses Start on the
     * observee message.
     */
    private void startObserved(boolean placement) {
        // A-101 is the assessment behind "Skills check". Email validation and the placement flag
        // are saved on it, and its summary's status is set to 1.
        Assessment assessment = Assessment.selectById(provider("MyProgressIndividualAssessment").dbSession(), "A-101", "MyProgressIndividualAssessment");
        assessment.setEmailValidation(true);
        assessment.setPlacement(placement);
        assessment.update();
        ItemSummary summary = ItemSummary.selectByIdAndType("A-101", "MyProgressIndividualAssessment");
        summary.setStatus(1);
        summary.update();

        // With these flags the row opens the observee message instead of the assessment, and
        // pressing its OK starts the assessment.
        assertTrue(tapListRow(1) instanceof ObserveeMessageFragment);
        pressOk(ShadowDialog.getLatestDialog()); // Start
    }

    @Test
    public void anObservedAssessmentStartsFromTheObserveeMessageAndAsksForTheObserver() {
        AssessmentDelegate in = provider("MyProgressIndividualAssessment");
        startObserved(false);
        AssessmentFragment fragment = (AssessmentFragment) content();
        ListView items = fragment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        tapRow(items, 9); // dropdown: Afternoon
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        // Completing an observed assessment opens the mentor screen instead of sending the
        // assessment at once.
        publishMenu(0);
        Fragment mentors = content();
        assertTrue(mentors instanceof MentorFragment);
        // the observer's details, asked for at once as there is no placement to choose mentors from
        Dialog details = ShadowDialog.getLatestDialog();
        ((TextView) details.findViewById(com.brirotor.assessment.R.id.name)).setText("Maria Mentor");
        ((TextView) details.findViewById(com.brirotor.assessment.R.id.email)).setText("maria.mentor@hospital.example");
        ((TextView) details.findViewById(com.brirotor.assessment.R.id.email2)).setText("maria.mentor@hospital.example");
        // The address is typed twice, into email and email2. OK stores the observer, and
        // mentor_next sends on.
        pressOk(details);
        AppSession.idle();
        mentors.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.mentor_next));
        AppSession.idle();

        app.sync(in);
        // The posted body names the observer that was typed, by both address and name.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) app.server.posted("responses").get(0)).get("body");
        assertEquals("maria.mentor@hospital.example", sent.get("assessorEmailAddress"));
        assertEquals("Maria Mentor", sent.get("assessorName"));
    }

    @Test
    public void anObservedPlacementAssessmentOffersThePlacementsMentors() {
        app.sync(Delegate.inst().providerOfType("Timesheet"));
        AssessmentDelegate in = provider("MyProgressIndividualAssessment");
        startObserved(true);
        choosePlacement();
        publishMenu(0);
        Fragment mentors = content();
        assertTrue(mentors instanceof MentorFragment);
        // the placement's mentors, under a header that lays out its title once shown
        ExpandableListView list = mentors.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        list.expandGroup(0);
        AppSession.layout(list);
        AppSession.idle();
        // Child 1 under the expanded group is the first mentor of the placement.
        TextView mentor = list.getChildAt(1).findViewById(com.brirotor.assessment.R.id.titleLabel);
        assertEquals("Maria Mentor", mentor.getText().toString());
        // Choosing that mentor and pressing next makes the mentor's address the observer's address
        // in the sent body.
        list.performItemClick(list.getChildAt(1), 1, 0);
        mentors.onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.mentor_next));
        AppSession.idle();

        app.sync(in);
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) app.server.posted("responses").get(0)).get("body");
        assertEquals("maria.mentor@hospital.example", sent.get("assessorEmailAddress"));
    }

    @Test
    public void pagedViewListsOnlyTheFirstSection() {
        // the assessment settings' paged view, switched on
        Utils.saveUserPreference("assessment_viewPaged", "YES", Delegate.inst().getModel().getUser().getUserID());
        // The preference is saved under the signed-in user's ID before the row is tapped, so the
        // assessment opens paged.
        AssessmentFragment fragment = (AssessmentFragment) tapListRow(1); // "Skills check", two sections
        ListView items = fragment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        // The first entry is the first section, and the loop checks that no other Section follows
        // it in the adapter.
        assertEquals("Skills", ((Section) items.getAdapter().getItem(0)).getTitle());
        for (int i = 1; i < items.getAdapter().getCount(); i++) {
            assertFalse(items.getAdapter().getItem(i) instanceof Section);
        }
    }

    @Test
    public void pagedViewKeepsTheOrderOfTheTemplatesSections() {
        // The paged preference is saved again here, because each test starts fresh.
        Utils.saveUserPreference("assessment_viewPaged", "YES", Delegate.inst().getModel().getUser().getUserID());
        // a newer copy of "Skills check" puts "Sign-off" first, and a sync updates the stored sections in place
        ItemSummary summary = ((SummaryListFragment) content()).getDataProvider().get(1);
        List<Section> sections = Assessment.selectById(provider("MyProgressIndividualAssessment").dbSession(), summary.itemID(), summary.getItemType()).sections();
        // The two sections swap display indexes, and each update() saves its section in place.
        sections.get(0).setDisplayIndex(1);
        sections.get(0).update();
        sections.get(1).setDisplayIndex(0);
        sections.get(1).update();
        ListView items = ((AssessmentFragment) tapListRow(1)).getView().findViewById(com.brirotor.assessment.R.id.list_view);
        // The paged view shows the section with display index 0 first, so the order follows that
        // index.
        assertEquals("Sign-off", ((Section) items.getAdapter().getItem(0)).getTitle());
    }

    /**
     * The xlarge qualifier runs this test with a large-screen configuration, in which the likert
     * row shows radio buttons.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void onATabletTheLikertRowsRadioButtonsPickTheRating() {
        AssessmentFragment fragment = (AssessmentFragment) tapListRow(1); // "Skills check"
        ListView items = fragment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
        // The likert item at position 4 is kept so that its chosen target can be read after the
        // click.
        LikertOption handHygiene = (LikertOption) items.getAdapter().getItem(4);
        // the row's columns of radio buttons, one a rating; the third is "Excellent"
        RadioGroup ratings = AppSession.find(items.getAdapter().getView(4, null, items), RadioGroup.class);
        List<RadioButton> buttons = new java.util.ArrayList<>();
        // collect gathers the group's buttons in layout order, three in all.
        collect(ratings, buttons);
        assertEquals(3, buttons.size());
        buttons.get(2).performClick();

        assertEquals("T3", handHygiene.getTarget().getLikertOptionID()); // Excellent
        // A rating chosen by radio button raises progress, just as a choice made in the dialog
        // does.
        assertTrue(provider("MyProgressIndividualAssessment").currentAssessment().percentComplete() > 0);
    }
}
