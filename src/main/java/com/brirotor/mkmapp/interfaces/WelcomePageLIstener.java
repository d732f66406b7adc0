/*
 * Callback contract for paging controls: left, right, skip, and done with a skip flag.
 */
package com.brirotor.mkmapp.interfaces;

public interface WelcomePageLIstener {
    void left();
    void right();
    void skip();
    void done(boolean wasSkip);
}
