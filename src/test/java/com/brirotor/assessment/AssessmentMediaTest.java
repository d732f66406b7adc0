/*
 * Drives the student's individual-assessment screens under Robolectric and checks what the server
 * held by app receives on sync. Before each test the student signs in, the mailbox is synced and
 * its list opened. Each test then taps rows through the adapter, answers dialogs through the list
 * of the dialog shown last, and completes through the publish menu. The camera tests make a
 * capture activity resolvable, serve JPEG bytes for the URI the app passes in EXTRA_OUTPUT, and
 * hand back a result. content() idles the main looper before each lookup, so pending fragment
 * transactions have run before the screen is read.
 */
package com.brirotor.assessment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.TextEvidenceEntryFragment;
import com.brirotor.assessment.model.wrapper.MultiChoiceOptionWrapper;
import com.brirotor.assessment.model.wrapper.MultilistWrapper;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.WithApp;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Answers taken with the camera, picked from a two-level list or typed for an "other" option, then sent on sync. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentMediaTest extends WithApp {

    private Activity main;

    /**
     * Looks the delegate up through the Delegate singleton on every call instead of keeping it.
     * The cast throws ClassCastException if the mailbox's provider is some other type.
     */
    private static AssessmentDelegate provider() {
        return (AssessmentDelegate) Delegate.inst().contentProviderWithMailbox("MyProgressIndividualAssessment");
    }

    @Before
    public void signInAndOpenTheList() {
        main = app.signInAndSkipWelcome("student", "student-pass");
        // Syncing comes before opening the menu entry, so the list that opens already holds the
        // fetched assessments to tap.
        app.sync(provider());
        app.openMenuEntry(provider());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploadedOnSync() throws Exception {
        // Entry 1 of the upload's source dialog is the photo choice. Its result carries no data,
        // so the file must be found at the URI the app sent as EXTRA_OUTPUT.
        String name = sendWithCamera(1, MediaStore.ACTION_IMAGE_CAPTURE, false);
        assertTrue(name, name.endsWith(".jpg"));
    }

    @Test
    public void aVideoTakenWithTheCameraIsUploadedOnSync() throws Exception {
        // Entry 2 is the video choice, and its result names the output URI as data. The bytes are
        // the same JPEG as in the photo test, so the .mp4 ending comes from the chosen action and
        // not from the content.
        String name = sendWithCamera(2, MediaStore.ACTION_VIDEO_CAPTURE, true);
        assertTrue(name, name.endsWith(".mp4"));
    }

    /**
     * Answers the mandatory question and text of "Reflective practice log", picks the upload's
     * entry at choice on a device with a camera app, which stores its shot where it is told,
     * completes and syncs. Gives the name of the file uploaded.
     */
    private String sendWithCamera(int choice, String action, boolean returnsUri) throws Exception {
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Declaring the camera feature and registering a resolver entry for action make the
        // package manager report an activity able to take the capture intent.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        pm.addResolveInfoForIntent(new Intent(action), camera);
        AppRun.allowStorage();
        // the public Pictures folder lies in external storage, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        AppRun.forgetFileProviderRoots();
        // The camera permission is granted before the upload row is tapped, since the test expects
        // the capture intent to be the next activity started after the pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // Opens the first mailbox row, "Reflective practice log". Its position 4 is the mandatory
        // text row, which must hold text before completing is allowed.
        ListView items = itemList(tapListRow(0));
        tapRow(items, 8); // "Fairly confident"
        // getView with a null convert view inflates a fresh row; clicking that row's text box
        // opens the text entry screen.
        View text = items.getAdapter().getView(4, null, items).findViewById(com.brirotor.assessment.R.id.text_field);
        text.performClick();
        app.settle();
        Fragment entry = content();
        ((EditText) entry.getView().findViewById(com.brirotor.assessment.R.id.text_view)).setText("Quiet day.");
        entry.getView().findViewById(com.brirotor.assessment.R.id.submit_button).performClick();
        app.settle();
        // The list is read again from the fragment shown after saving, because the earlier
        // ListView belonged to the screen the text entry replaced.
        items = itemList(content());

        // Position 11 is the upload row. Its add-file button opens the dialog of sources that pick
        // chooses from.
        items.getAdapter().getView(11, null, items).findViewById(com.brirotor.assessment.R.id.add_file_button).performClick();
        pick(choice);
        // Taking the next started activity for result reads and consumes the capture intent, which
        // must carry the same action the resolver entry was registered for.
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // what the camera stored there, as the device's storage hands it out
        ByteArrayOutputStream shot = new ByteArrayOutputStream();
        // An 8 by 8 ARGB bitmap compressed as JPEG at quality 90 gives a small, well-formed image
        // to read back.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        // The supplier builds a new stream on each open, so every read of the output URI starts
        // from the first byte.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(shot.toByteArray()));
        // Returns RESULT_OK to the activity, with the output URI as the result's data only when
        // returnsUri is true.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, returnsUri ? new Intent().setData(output) : new Intent());
        app.settle();

        // Entry 0 of the publish popup completes the assessment and leads to the reviewer screen.
        publishMenu(0);
        content().getView().findViewById(com.brirotor.assessment.R.id.publish).performClick(); // the reviewer
        app.sync(provider());
        // The first posted upload's fileName is the stored file's name. The response must mention
        // that same name, which ties the answer to the upload.
        String name = (String) ((Map<?, ?>) app.server.posted("uploads").get(0)).get("fileName");
        String sent = app.server.posted("responses").get(0).toString();
        assertTrue(sent, sent.contains(name));
        return name;
    }

    @Test
    public void aTwoLevelListIsAnsweredLevelByLevelAndSent() {
        ListView items = itemList(tapListRow(1)); // "Skills check"
        // Scans from the top for the multilist row whose interaction row is 1. The loop has no end
        // check, so it relies on "Skills check" holding such a row.
        int first = 0;
        while (!(items.getAdapter().getItem(first) instanceof MultilistWrapper
                && ((MultilistWrapper) items.getAdapter().getItem(first)).getInteractionRow() == 1)) {
            first++;
        }
        // Progress before any level is chosen. It is compared below to show that one level alone
        // does not count and both levels together do.
        int before = provider().currentAssessment().percentComplete();
        tapRow(items, first);
        assertArrayEquals(new String[] {"Ward 5", "Ward 6"}, shownChoices());
        pick(0);
        // a ward alone is no answer yet
        assertEquals(before, provider().currentAssessment().percentComplete());
        // The second level is the row straight after the first, and it offers only the choices
        // under the ward just picked.
        tapRow(items, first + 1);
        assertArrayEquals(new String[] {"Bay 1", "Bay 2"}, shownChoices());
        pick(1);

        assertTrue(provider().currentAssessment().percentComplete() > before);
        assertEquals("Ward 5", label(items, first));
        assertEquals("Bay 2", label(items, first + 1));
        publishMenu(0);
        app.sync(provider());
        String sent = app.server.posted("responses").get(0).toString();
        assertTrue(sent, sent.contains("W5B2") && !sent.contains("BRANCH_"));
    }

    @Test
    public void theOtherOptionTakesItsTextOnTheEvidenceScreenAndSendsIt() {
        ListView items = itemList(tapListRow(1)); // "Skills check"
        // Finds the option row whose ID is "NONE_H2", again by a scan with no end check.
        int other = 0;
        while (!(items.getAdapter().getItem(other) instanceof MultiChoiceOptionWrapper
                && "NONE_H2".equals(((MultiChoiceOptionWrapper) items.getAdapter().getItem(other)).getOption().getMultiChoiceOptionID()))) {
            other++;
        }
        tapRow(items, other); // "Someone else"
        // Once the option is chosen, a freshly built row shows its text box, and clicking that box
        // opens the text entry screen.
        View text = items.getAdapter().getView(other, null, items).findViewById(com.brirotor.assessment.R.id.textField);
        assertEquals(View.VISIBLE, text.getVisibility());
        text.performClick();
        app.settle();
        Fragment entry = content();
        assertTrue(entry instanceof TextEvidenceEntryFragment);
        ((EditText) entry.getView().findViewById(com.brirotor.assessment.R.id.text_view)).setText("The night sister.");
        entry.getView().findViewById(com.brirotor.assessment.R.id.submit_button).performClick();
        app.settle();
        items = itemList(content());

        // The same position is read from the rebuilt list, so this holds only while the row order
        // stays as before.
        MultiChoiceOptionWrapper row = (MultiChoiceOptionWrapper) items.getAdapter().getItem(other);
        // The typed text is stored as the answer of the multi choice response that owns the
        // option, not on the option itself.
        assertEquals("The night sister.", row.getOption().getOwner().getMultiChoiceResponse().getAnswer());
        publishMenu(0);
        app.sync(provider());
        String sent = app.server.posted("responses").get(0).toString();
        assertTrue(sent, sent.contains("NONE_H2") && sent.contains("RESPONSE_K9_OTHER") && sent.contains("The night sister."));
    }

    /**
     * Idles the main looper first so fragment transactions posted by the last click have committed
     * before content_frame is looked up. The cast assumes the main activity is a FragmentActivity.
     */
    private Fragment content() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the row at index of the mailbox list shown, and gives what opens. */
    private Fragment tapListRow(int index) {
        // The mailbox list sits somewhere inside the fragment's view, so it is searched for by
        // type.
        SwipeListView list = find(content().getView());
        // A ListView creates no child views until it is measured and laid out. Exact sizes of 1080
        // by 1920 give it room for the rows the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt counts header views, so their number is added to reach the row at index. The
        // click goes to the row's front view.
        list.getChildAt(list.getHeaderViewsCount() + index).findViewById(com.brirotor.mkmapp.R.id.front).performClick();
        return content();
    }

    /**
     * Searches depth first and gives the first SwipeListView in child order, or null when none is
     * found. A view that is not a ViewGroup ends the loop at once.
     */
    private static SwipeListView find(View v) {
        if (v instanceof SwipeListView) {
            return (SwipeListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SwipeListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ListView itemList(Fragment assessment) {
        return assessment.getView().findViewById(com.brirotor.assessment.R.id.list_view);
    }

    private static void tapRow(ListView items, int position) {
        // Builds a fresh row view for position and fires the list's item click listener with the
        // adapter's id, which works without the list being laid out.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getAdapter().getItemId(position));
    }

    private static String label(ListView items, int position) {
        return ((TextView) items.getAdapter().getView(position, null, items).findViewById(com.brirotor.assessment.R.id.titleLabel)).getText().toString();
    }

    private static String[] shownChoices() {
        // Reads the entries of the list in the dialog shown last, each as its adapter item's
        // toString().
        ListAdapter choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        String[] all = new String[choices.getCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = choices.getItem(i).toString();
        }
        return all;
    }

    /** Taps the entry at index of the list the dialog shown last offers. */
    private static void pick(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Idling the main looper runs what the click posted, such as a dialog closing or a new
        // screen being shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the publish menu's popup and taps its entry at index. */
    private void publishMenu(int index) {
        // Passes a menu item with the publish id straight to the fragment shown, skipping the
        // action bar, so the popup becomes the latest dialog for pick.
        content().onOptionsItemSelected(new RoboMenuItem(com.brirotor.assessment.R.id.assessment_publish));
        pick(index);
    }
}
