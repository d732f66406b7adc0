/*
 * Returns a file from the app's private storage to whichever caller started this screen, then
 * closes at once. The "type" extra picks the source: "database" resolves "name" through the
 * database directory, and "pref" resolves it under the files directory. The resolved file must sit
 * strictly inside that directory, or the screen cancels. A successful result carries a
 * FileProvider URI with read and write grants plus the caller's original extras.
 */
package com.brirotor.myprogress.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class DebugActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent result, returnIntent;

        try {

            String pkg = getApplicationContext().getPackageName();
            // The action is built from the running package name, so each flavor answers with its
            // own action string.
            returnIntent = new Intent(pkg + ".ACTION_RETURN_FILE");
            Bundle e = getIntent().getExtras();

            File f = null;
            if (e != null) {
                String n = e.getString("type");
                if (n.equals("database")) {
                    String dbName = e.getString("name");
                    // The directory holding the named database is used as the boundary, so a name
                    // such as "../x" cannot reach outside it.
                    File dbDir = getDatabasePath(new File(dbName).getName()).getParentFile();
                    f = getDatabasePath(dbName);
                    if (dbDir == null || !isInside(dbDir, f))
                        f = null;
                }
                if (n.equals("pref")) {
                    n = e.getString("name");
                    f = new File(getFilesDir().getPath() + "/" + n);
                    if (!isInside(getFilesDir(), f))
                        f = null;
                }
            }

            // Reached when there are no extras, the type is neither value, or the path check
            // failed; the catch below turns this into a cancelled result.
            if (f == null)
                throw (new Exception("Type not known"));

            Uri uri = FileProvider.getUriForFile(this,
                    pkg + ".fileprovider",
                    f);

            returnIntent.setDataAndType(uri, getContentResolver().getType(uri));
            returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            returnIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            returnIntent.putExtras(e);
            setResult(Activity.RESULT_OK, returnIntent);

        } catch (Exception ex) {
            result = null;
            setResult(Activity.RESULT_CANCELED, result);
        }

        finish();
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first; appending the separator
     * rejects the base itself and sibling folders that share its prefix, for example base
     * "/d/files" against "/d/files2/a".
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }
}
