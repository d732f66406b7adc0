/*
 * Stand-in written for this project, not the Dropbox SDK. The Dropbox file service is a sign-in
 * and cloud service that is not rebuilt here (the app turns it off: AppDelegate.dropBoxCapable()
 * is false). This plain stand-in lets the app's code compile and run: its session is never
 * authenticated, a folder lists nothing and no file can be fetched.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<S> {

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /**
     * The entry at path. With list true a folder's children are in contents: there are none.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        Entry entry = new Entry();
        entry.path = path == null || path.length() == 0 ? "/" : path;
        entry.isDir = true;
        return entry;
    }

    /**
     * Writes the file at path to the stream. Nothing is stored, so every path is missing.
     */
    public void getFile(String path, String rev, OutputStream outputStream, Object progressListener) throws DropboxException {
        throw new DropboxException("No file at " + path + ": the Dropbox service is not available");
    }

    /**
     * A file or folder.
     */
    public static class Entry {
        public String path;
        public boolean isDir;
        public List<Entry> contents = new ArrayList<Entry>();

        /** The last part of the path, e.g. "b.txt" for "/a/b.txt". */
        public String fileName() {
            String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
            return p.substring(p.lastIndexOf('/') + 1);
        }
    }
}
