/*
 * Checks two ways the app hands out files under Robolectric. DebugActivity takes a type and a name
 * in its intent and answers with the database, or with a file in the files directory, through a
 * content URI; it refuses other types and names that climb out of that directory. MediaProvider
 * maps a content URI's path straight to a file on disk and opens it read-only. Both are read back
 * through the ContentResolver and compared byte for byte with the files themselves.
 */
package com.brirotor.mkmapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.myprogress.WithApp;
import com.brirotor.myprogress.activity.DebugActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's file hand-outs: DebugActivity through the FileProvider, and MediaProvider. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends WithApp {

    @Before
    public void setUp() throws Exception {
        app.launch();
        // The database session is opened up front, so the file behind mkmbase-db exists before it
        // is read from disk below.
        Delegate.inst().dbSession();
    }

    private static Activity debug(String type, String name) {
        Intent ask = new Intent().putExtra("type", type).putExtra("name", name);
        // Only create() is run; the result code and result intent are read from the activity after
        // it.
        return Robolectric.buildActivity(DebugActivity.class, ask).create().get();
    }

    private static byte[] read(Uri uri) throws Exception {
        ParcelFileDescriptor pfd = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(uri, "r");
        // try-with-resources closes the stream over the descriptor once all bytes are read.
        try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void debugActivityReturnsTheDatabaseOrAFileThroughTheFileProvider() throws Exception {
        Activity db = debug("database", "mkmbase-db");
        assertEquals(Activity.RESULT_OK, shadowOf(db).getResultCode());
        Intent result = shadowOf(db).getResultIntent();
        assertEquals("com.brirotor.myprogress.ACTION_RETURN_FILE", result.getAction());
        // Compares the served bytes with the database file at its own path, so the URI must
        // resolve to that exact file.
        assertArrayEquals(Files.readAllBytes(db.getDatabasePath("mkmbase-db").toPath()), read(result.getData()));

        File pref = new File(db.getFilesDir(), "notes.txt");
        Files.write(pref.toPath(), "kept".getBytes());
        assertEquals("kept", new String(read(shadowOf(debug("pref", "notes.txt")).getResultIntent().getData())));

        // A name whose ../ leaves the files directory is refused, and so is an unknown type.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(debug("pref", "../databases/mkmbase-db")).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(debug("other", "x")).getResultCode());
    }

    @Test
    public void mediaProviderOpensTheFileOfTheUriPathReadOnly() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        // The file's absolute path is appended straight after the authority to form the URI path.
        Uri uri = Uri.parse("content://com.brirotor.myprogress.media" + f.getAbsolutePath());
        assertArrayEquals(new byte[] {1, 2, 3}, read(uri));
        // A path with no file behind it yields null rather than an exception.
        assertNull(RuntimeEnvironment.getApplication().getContentResolver()
                .openFileDescriptor(Uri.parse("content://com.brirotor.myprogress.media/none/such.jpg"), "r"));
    }
}
