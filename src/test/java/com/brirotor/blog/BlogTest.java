/*
 * Robolectric tests that drive the blog screen from the student's main screen. They type an entry,
 * save or discard it on back, attach a file through the picker, publish it to tutors and sync.
 * Each test finds its entry through the single incomplete, unsent Blog summary for U1001 and loads
 * the Blog row by that summary's item id. Published entries are checked in the outbox, and after a
 * sync in the bodies the server received for "blog" and "blogUploads".
 */
package com.brirotor.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;

import com.brirotor.blog.delegate.BlogDelegate;
import com.brirotor.blog.fragment.BlogFragment;
import com.brirotor.blog.fragment.TutorFragment;
import com.brirotor.blog.model.base.Blog;
import com.brirotor.blog.model.base.BlogBlogReviewer;
import com.brirotor.mkmapp.activity.MKMActivity;
import com.brirotor.mkmapp.delegate.OutboxDelegate;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.WithApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The blog jobs, run from the student's main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest extends WithApp {

    /**
     * Looked up again in each setup, since each test starts from its own signed-in app.
     */
    BlogDelegate blog;

    @Before
    public void signIn() {
        app.signInAndSkipWelcome("student", "student-pass");
        blog = AppRun.provider(BlogDelegate.class);
    }

    /**
     * Opens the blog screen from the left menu, fills both fields and returns the fragment visible
     * after opening.
     */
    private BlogFragment write(String title, String text) {
        BlogFragment screen = SignedIn.open(app, blog, BlogFragment.class);
        app.type(R.id.title_field, title);
        app.type(R.id.text_field, text);
        return screen;
    }

    private ItemSummary draft() {
        // Asserting exactly one draft also checks that the screen never made a second summary for
        // the same entry.
        List<ItemSummary> drafts = ItemSummary.selectIncompleteAndUnsentItems("Blog", "U1001");
        assertEquals(1, drafts.size());
        return drafts.get(0);
    }

    private Blog entry(ItemSummary summary) {
        // Loads the Blog whose id is the summary's item id.
        return (Blog) Blog.selectById(blog.dbSession(), summary.itemID());
    }

    /** Picks a file from the library, as the attach sheet and the picker's result do. */
    private void attach() throws Exception {
        // The file is written to the activity's cache directory so the file URI points to readable
        // content; the space in its name checks that the name comes through as written.
        File file = new File(app.current().getCacheDir(), "ward notes.txt");
        Files.write(file.toPath(), "Notes from the ward round".getBytes(StandardCharsets.UTF_8));
        pick(Uri.fromFile(file));
    }

    /** Opens the attach sheet, chooses the library and gives the picker's answer. */
    private void pick(Uri picked) {
        app.press(R.id.add_file_button);
        // Row 0 of the attach sheet is the library choice.
        SignedIn.choose(0);
        ShadowActivity main = shadowOf(app.current());
        // Answers the activity the screen started for a result with RESULT_OK and the picked URI,
        // as the system picker would; settle then runs the work that answer queued.
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        app.settle();
    }

    /** A media store that holds nothing. */
    public static class NoMedia extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * An empty cursor with the requested columns, so any lookup in this media store finds no
         * row.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Publishes the entry on screen to every tutor offered. */
    private void publishToTutors() {
        // Publish is a menu item; after settling, the tutor chooser must be visible or shown()
        // throws.
        shadowOf(app.current()).clickMenuItem(R.id.blog_publish);
        app.settle();
        SignedIn.shown(app, TutorFragment.class);
        // Choosing all offered tutors; the tests below expect this to yield one reviewer, U2001.
        app.press(R.id.all);
        app.press(R.id.publish);
    }

    @Test
    public void entryIsWrittenAndSaved() {
        write("First week", "Shadowed the ward sister.");
        // Going back with typed text brings up a list dialog, whose row 1 is Save.
        app.current().onBackPressed();
        SignedIn.choose(1); // Save
        app.settle();

        Blog saved = entry(draft());
        assertEquals("First week", saved.getTitle());
        assertEquals("Shadowed the ward sister.", saved.getText());
        SignedIn.open(app, blog, BlogFragment.class);
        EditText title = app.current().findViewById(R.id.title_field);
        assertEquals("First week", title.getText().toString());
        // the typed text and the hint stand out from the field's fill, under the dark branding too
        int fill = ((GradientDrawable) title.getBackground()).getColor().getDefaultColor();
        assertNotEquals(fill, title.getCurrentTextColor());
        assertNotEquals(fill, title.getCurrentHintTextColor());
    }

    @Test
    public void fileIsAttachedToTheEntry() throws Exception {
        write("Notes", "");
        attach();

        assertEquals("ward notes.txt", entry(draft()).getAttachment().getFilename());
        assertEquals("ward notes.txt", ((EditText) app.current().findViewById(R.id.attachment_field)).getText().toString());

        // a file that the cloud browser downloaded is attached in its place
        BlogFragment screen = SignedIn.shown(app, BlogFragment.class);
        // The result carries only a path under the "data" extra and plan.txt is never written, so
        // the attachment name must come from the path alone and replace the earlier file.
        screen.onActivityResult(MKMActivity.DROPBOX, Activity.RESULT_OK, new Intent().putExtra("data", new File(app.current().getCacheDir(), "plan.txt").getPath()));
        assertEquals("plan.txt", entry(draft()).getAttachment().getFilename());
    }

    @Test
    public void aDownloadThatThePickerNamesByItsPathIsAttached() throws Exception {
        // the system's downloads, which name a file by "raw:" and its path, and a media store without it
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Registers a documents provider with the downloads authority for the documents interface,
        // so the URI built below is treated as coming from that provider.
        shadowOf(app.current().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // With this empty media store, a media lookup finds nothing and the file name has to come
        // from the path after "raw:".
        Robolectric.setupContentProvider(NoMedia.class, MediaStore.AUTHORITY);
        File file = new File(app.current().getCacheDir(), "rota.txt");
        Files.write(file.toPath(), "Early shifts".getBytes(StandardCharsets.UTF_8));

        write("Rota", "");
        // The document id is "raw:" followed by the absolute path of rota.txt in the cache
        // directory.
        pick(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + file.getPath()));
        assertEquals("rota.txt", entry(draft()).getAttachment().getFilename());
    }

    @Test
    public void entryIsPublishedToTheChosenTutors() {
        write("Reflection", "What went well.");
        publishToTutors();

        // The outbox must hold exactly this entry, already marked completed.
        List<ItemSummary> outbox = AppRun.provider(OutboxDelegate.class).items();
        assertEquals(1, outbox.size());
        assertTrue(outbox.get(0).isCompleted());
        Blog published = entry(outbox.get(0));
        List<BlogBlogReviewer> reviewers = BlogBlogReviewer.selectByBlogId(blog.dbSession(), published.getId());
        assertEquals(1, reviewers.size());
        // U2001 is the only reviewer stored, since the chooser offered that one tutor here.
        assertEquals("U2001", reviewers.get(0).getBlogReviewer().getCohortMemberID());
        assertEquals("Reflection", outbox.get(0).getName());
    }

    @Test
    public void publishedEntryAndItsFileAreSentOnSync() throws Exception {
        write("Reflection", "What went well.");
        attach();
        publishToTutors();
        app.sync(blog);

        // The first body the server received for "blog", read as a map of its fields.
        Map<?, ?> sent = (Map<?, ?>) app.server.posted("blog").get(0);
        assertEquals("Reflection", sent.get("Title"));
        assertEquals("ward notes.txt", sent.get("FileName"));
        assertEquals(List.of("U2001"), sent.get("PublishTo"));
        // The file goes in a separate post to "blogUploads", whose key is "fileName", not
        // "FileName".
        assertEquals("ward notes.txt", ((Map<?, ?>) app.server.posted("blogUploads").get(0)).get("fileName"));
        // After the sync no completed unsent blog remains and exactly one counts as sent for
        // U1001.
        assertTrue(ItemSummary.selectCompleteAndUnsentItems("Blog").isEmpty());
        assertEquals(1, ItemSummary.selectCompleteAndSentItems("Blog", "U1001").size());
    }

    @Test
    public void entryWithoutFileIsMarkedSentByTheEntryReply() {
        write("Short note", "No file this time, café on the ward.");
        publishToTutors();
        app.sync(blog);

        // Without an attachment, FileName is sent as an empty string and no upload is posted.
        assertEquals("", ((Map<?, ?>) app.server.posted("blog").get(0)).get("FileName"));
        // The text carries a non-ASCII letter, so this checks that it reaches the server
        // unchanged.
        assertEquals("No file this time, café on the ward.", ((Map<?, ?>) app.server.posted("blog").get(0)).get("Text"));
        assertTrue(app.server.posted("blogUploads").isEmpty());
        // With no upload reply, the entry's own reply is what marks it sent.
        assertEquals(1, ItemSummary.selectCompleteAndSentItems("Blog", "U1001").size());
    }

    @Test
    public void discardOnBackEmptiesTheDraft() {
        write("Not this", "one");
        app.current().onBackPressed();
        SignedIn.choose(0); // Discard
        app.settle();

        // Discard keeps the draft summary but leaves its title and text null.
        Blog discarded = entry(draft());
        assertNull(discarded.getTitle());
        assertNull(discarded.getText());
    }

    @Test
    public void entryWithoutTitleOrContentIsNotPublished() {
        write("", "Some text");
        shadowOf(app.current()).clickMenuItem(R.id.blog_publish);
        // An empty title is refused first with ERR_NO_TITLE, before the text is checked.
        assertEquals(app.current().getString(R.string.ERR_NO_TITLE), AppRun.message());

        app.type(R.id.title_field, "Title only");
        // Text of only spaces counts as no content and is refused with ERR_NO_CONTENT.
        app.type(R.id.text_field, "  ");
        shadowOf(app.current()).clickMenuItem(R.id.blog_publish);
        assertEquals(app.current().getString(R.string.ERR_NO_CONTENT), AppRun.message());

        // Neither refused publish completes the draft or sets a context object on the delegate.
        assertFalse(draft().isCompleted());
        assertNull(blog.getContextObject());
    }
}
