/*
 * Shares one progress dialog across the process through static methods, with a show counter so
 * that nested showProgress and hideProgress pairs close the dialog only after the last hide.
 * showProgress builds the dialog on the activity's UI thread, or just updates its title and
 * message when it already exists. hideProgress lowers the counter 250 ms later on a single
 * background scheduler thread. A forced hide or the close button dismisses at once and resets the
 * count.
 */
package com.brirotor.mkmbase.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brirotor.mkmbase.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProgressView extends ProgressDialog {
   /**
    * Number of outstanding shows; every change happens under the ProgressView class lock.
    */
   private static int _showCount = 0;
   /**
    * The single live dialog; cleared by _close so that the next show builds a new one.
    */
   private static ProgressView _inst = null;
   private static Activity mActivity = null;
   private static UpdateDialogRunnable _updateDialogRunnable = null;
   /**
    * Runs the delayed close tasks one at a time on one background thread.
    */
   private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();


   public ProgressView(Context context) {
      super(context);
   }

   public ProgressView(Context context, int theme) {
      super(context, theme);
   }

   public static void showProgress(Context context, int title, int message) {
      showProgress(context, context.getString(title), context.getString(message));
   }

   public static void showProgress(Context context, String title, String message) {
      showProgress(context, title, message, (String)null);
   }

   public static void showProgress(Context context, String title, String message, String closeBtn) {
      showProgress(context, title, message, closeBtn, (ProgressView.CloseCallback)null);
   }

   public static void showProgress(final Context context, final String title, final String message, final String closeBtn, final ProgressView.CloseCallback callback) {
      // The context must be an Activity, or this cast fails; it is kept statically so the
      // UI-thread runnable can check isFinishing later.
      mActivity = (Activity) context;
      if (mActivity != null && !mActivity.isFinishing()) {
         synchronized (ProgressView.class) {
            // Counted before the dialog exists, so each show call needs a matching hide.
            ++_showCount;
         }
         if (_inst == null) {
            try {
               mActivity.runOnUiThread(new Runnable() {
                  public void run() {
                     // Re-checked on the UI thread: a second show posted before the first runnable
                     // ran finds the dialog already built and only updates its text.
                     if (ProgressView._inst != null) {
                        ProgressView._inst.new UpdateDialogRunnable(title, message).run();
                        return;
                     }
                     ProgressView._inst = new ProgressView(context, R.style.Theme_MyDialogLight);
                     ProgressView._inst.setTitle(title);
                     ProgressView._inst.setMessage(message);
                     ProgressView._inst.setCancelable(false);
                     if (closeBtn != null) {
                        // -2 is the negative button; pressing it forces dismissal whatever the
                        // count is, then calls the callback.
                        ProgressView._inst.setButton(-2, closeBtn, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                              hideProgress(true);
                              if (callback != null) {
                                 callback.onClose();
                              }

                           }
                        });
                     }

                     // The activity may have begun finishing between posting this runnable and
                     // running it.
                     if (!mActivity.isFinishing()) {
                        ProgressView._inst.show();
                     }

                  }
               });
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else {
            // When a dialog already exists, only its title and message change, on the UI thread.
            _updateDialogRunnable = _inst.new UpdateDialogRunnable(title, message);
            mActivity.runOnUiThread(_updateDialogRunnable);
         }

      }
   }

   public static void hideProgress() {
      hideProgress(false);
   }

   /**
    * force skips the counter and the delay and closes immediately; without it the close waits on
    * the counter.
    */
   public static void hideProgress(boolean force) {
      if (force) {
         if (_inst != null) {
            _close();
         }
      } else {
         Runnable closeTask = new Runnable() {
            public void run() {
               synchronized (ProgressView.class) {
                  // The count never goes below zero, so extra hides have no effect; e.g. two shows
                  // and one hide leave a count of 1 and the dialog open.
                  if (_showCount > 0) {
                     --_showCount;
                  }
                  if (ProgressView._inst != null && _showCount == 0) {
                     _close();
                  }
               }

            }
         };
         // Because of the 250 ms delay, a show made inside that window raises the count first, so
         // the dialog stays up rather than closing and reopening.
         worker.schedule(closeTask, 250L, TimeUnit.MILLISECONDS);
      }

   }

   private static void _close() {
      try {
         // The count is reset only when a showing dialog is actually dismissed.
         if (_inst != null && _inst.isShowing()) {
            _inst.dismiss();
            synchronized (ProgressView.class) {
               _showCount = 0;
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         // Cleared even if dismiss throws or the dialog was not showing, so the next show creates
         // a fresh dialog.
         _inst = null;
      }

   }

   /**
    * Applies trimmed title and message to the shared dialog, skipping null or blank values so the
    * current text stays.
    */
   private class UpdateDialogRunnable implements Runnable {
      private String t;
      private String m;

      private UpdateDialogRunnable(String t, String m) {
         this.t = t;
         this.m = m;
      }

      public void run() {
         if (_inst != null) {
            synchronized(_inst) {
               if (this.t != null && this.t.trim().length() > 0) {
                  _inst.setTitle(this.t.trim());
               }

               if (this.m != null && this.m.trim().length() > 0) {
                  _inst.setMessage(this.m.trim());
               }

            }
         }
      }
   }

   /**
    * Called after the close button has dismissed the dialog.
    */
   public interface CloseCallback {
      void onClose();
   }
}
