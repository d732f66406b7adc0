/*
 * Stand-in written for this project, not the Dropbox SDK: the error that the plain Dropbox
 * stand-in (com.dropbox.client2.DropboxAPI) reports.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
