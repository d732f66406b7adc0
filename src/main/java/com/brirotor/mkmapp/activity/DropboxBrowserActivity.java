/*
 * Lets the user browse Dropbox folders and pick a file, which is downloaded into the user
 * directory and returned as the activity result. pwd holds the current folder, with null meaning
 * the root, and lastPwd holds its parent. Row clicks update both and call reload, which starts a
 * Loader task that fetches the folder listing off the main thread and then rebuilds the adapter.
 * Picking a file runs FileFetcher, which writes the file to disk and finishes with RESULT_OK and
 * the local path in the "data" extra. Load and download failures show an error dialog.
 */
package com.brirotor.mkmapp.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.exception.DropboxException;
import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.adapter.DropboxBrowserAdapter;
import com.brirotor.mkmbase.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DropboxBrowserActivity extends MKMActivity {

    private ListView list;
    private ProgressBar progress;

    /**
     * Rebuilt after each successful load from files and pwd.
     */
    DropboxBrowserAdapter adapter;
    ArrayList<Entry> files;

    String pwd;
    String lastPwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dropbox_browser);

        progress = (ProgressBar) findViewById(R.id.progress);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the "up" entry whenever we are below the root
                if (position == 0 && pwd != null) {
                    // If the parent is the root, going up returns to the root, shown as a null
                    // pwd. Otherwise pwd becomes lastPwd and lastPwd is cut at its last slash. For
                    // example, lastPwd "/a/b" gives pwd "/a/b" and lastPwd "/a"; lastPwd "/a" has
                    // its slash at index 0, so lastPwd becomes "/".
                    if (lastPwd.equals("/")) {
                        lastPwd = pwd = null;
                    } else {
                        pwd = lastPwd;
                        int slash = lastPwd.lastIndexOf("/");
                        lastPwd = slash > 0 ? lastPwd.substring(0, slash) : "/";
                    }
                    reload();
                } else {

                    // Below the root, row 0 is the up entry, so positions shift by one; position 3
                    // in a subfolder maps to files index 2.
                    Entry entry = files.get(position - (pwd == null ? 0 : 1));

                    if (entry.isDir) {
                        // At the root lastPwd becomes "/", so the up row later leads back to a
                        // null pwd.
                        lastPwd = pwd != null ? pwd : "/";
                        pwd = entry.path;
                        reload();
                    } else {
                        // The download target is the user directory path followed directly by the
                        // entry's file name.
                        String dest = Utils.userDirectoryPath(DropboxBrowserActivity.this) + entry.fileName();
                        new FileFetcher(entry.path, dest).execute();
                    }
                }
            }
        });

        reload();
    }

    protected void applyStyles() {
        super.applyStyles();

        ActionBar supportActionbar = getSupportActionBar();
        supportActionbar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void reload() {
        // The root is requested as "/" because pwd is null there.
        new Loader().execute(pwd == null ? "/" : pwd);
    }

    class Loader extends AsyncTask<String, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // files is replaced on the main thread before the background fill. The list is
            // disabled so no row can be clicked against a half-filled list.
            files = new ArrayList<Entry>();
            progress.setVisibility(View.VISIBLE);
            list.setEnabled(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Asks for the folder's metadata with its contents listed, up to 1000 entries, and
                // appends those children to files.
                Entry entry = delegate.dropboxSession().metadata(params[0], 1000, null, true, null);
                files.addAll(entry.contents);
            } catch (DropboxException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            progress.setVisibility(View.GONE);
            list.setEnabled(true);

            // A false result counts as a failure. OK in the dialog cancels the activity and
            // finishes it.
            if (result instanceof DropboxException || Boolean.FALSE.equals(result)) {
                new AlertDialog.Builder(DropboxBrowserActivity.this).setTitle(R.string.ERROR).setMessage(R.string.DROPBOX_ERROR)
                        .setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        }).show();
            } else {
                list.setVisibility(View.VISIBLE);
                // The adapter is created fresh with the new list and the current folder.
                adapter = new DropboxBrowserAdapter(DropboxBrowserActivity.this, files, pwd);
                list.setAdapter(adapter);
            }
        }
    }

    class FileFetcher extends AsyncTask<Void, Void, Boolean> {

        String path;
        String dest;

        FileFetcher(String path, String dest) {
            this.path = path;
            this.dest = dest;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progress.setVisibility(View.VISIBLE);
        }

        protected Boolean doInBackground(Void... params) {
            FileOutputStream outputStream = null;
            try {
                File file = new File(dest);

                // Any existing file is deleted and missing parent folders are created, so each
                // download starts from an empty file.
                if (file.exists())
                    file.delete();
                new File(file.getParent()).mkdirs();
                file.createNewFile();

                outputStream = new FileOutputStream(file);

                // Streams the remote file at path into the local output stream.
                delegate.dropboxSession().getFile(path, null, outputStream, null);

                return true;

            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether the download succeeded or not; errors on close are
                // ignored.
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException thr) {
                }
            }
            // Reached only after an exception, so any failure yields false.
            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progress.setVisibility(View.GONE);

            // On success the local path is returned to the caller under the "data" extra.
            if (result) {
                Intent intent = new Intent();
                intent.putExtra("data", dest);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                // OK in this dialog does nothing, so the browser stays open and the user can pick
                // again.
                new AlertDialog.Builder(DropboxBrowserActivity.this).setTitle(R.string.ERROR).setMessage(R.string.DROPBOX_ERROR)
                        .setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar cancels the browser without a result.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
