/*
 * Runs a sync as a queue of jobs collected from content providers. sync() builds the queue and
 * starts the first job, and each job reports back through syncJobComplete or syncError.
 * nextSyncJob then advances the progress value, drops the finished head job and runs the next one,
 * until the queue is empty and syncComplete sums the per-record-type SyncCount objects and the
 * completion messages into a summary. Each sync() call resets this per-run state. The in-progress
 * flag is static, so every instance shares it, and a sync() call made while it is set starts no
 * new run.
 */
package com.brirotor.mkmbase.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SyncDelegate {
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Static, so one flag guards sync runs for all instances; sync() sets it, and syncComplete,
     * syncError without ignoreErrors and setSyncInProgress clear it.
     */
    private static boolean _syncInProgress = false;

    public boolean mediaFirst;

    /**
     * Pending jobs; index 0 is the job now running, and it is removed when the next one starts.
     */
    Vector<SyncJob> _syncJobs;

    /**
     * May be null; progress calls are then skipped, and syncComplete looks for a delegate in the
     * current activity.
     */
    SyncProgressDelegate _syncProgressDelegate;

    /**
     * Text placed before the second line of each progress message; sync() resets it to an empty
     * string.
     */
    String _syncProgressMessage;
    /**
     * Lines gathered during the run and appended to the description in the summary.
     */
    Vector<String> _syncCompletionMessages;
    /**
     * Per-key message lists that appendMessage uses to add a message only once under the same key.
     */
    Map<String, Vector<String>> _syncCompletionMessagesCache;
    /**
     * One count holder per record type; addSyncCount creates them and syncComplete sums them.
     */
    Map<String, SyncCount> _syncCounts;

    ISyncCompleteListener completionListener;

    /**
     * Decides whether progress, errors and the summary dialog are shown, and which job groups run.
     */
    boolean userInitiatedSync;

    /**
     * Queue length plus one, fixed once the queue is built; it is the denominator of the progress
     * fraction.
     */
    int _numJobs;
    /**
     * Counts the nextSyncJob calls that advanced progress; it is the numerator of the progress
     * fraction.
     */
    int _currentJobIndex;
    int _numItemsToGet;
    int _numItemsToSend;

    Date _lastJobComplete;


    public boolean isSyncInProgress ()
    {
        return _syncInProgress;
    }


    public void sync (SyncProgressDelegate syncProgressDelegate, Vector<ContentProvider> contentProviders, ISyncCompleteListener syncCompleteListener, boolean userInitiatedSync)
    {
        // Only a user-started sync is refused when offline; the delegate is told it is complete so
        // its UI can close, and no state changes. An automatic sync goes ahead without this check.
        Delegate dlgt = Delegate.inst();
        if (!dlgt.isConnected() && userInitiatedSync) {
            dlgt.noConnectionError();
            syncProgressDelegate.syncProgressDelegateComplete();
            return;
        }

        // These are assigned before the in-progress check, so a call made while a sync runs
        // replaces that run's delegate, listener and user flag.
        _syncProgressDelegate = syncProgressDelegate;
        completionListener = syncCompleteListener;
        this.userInitiatedSync = userInitiatedSync;

        if (_syncInProgress) {
            if (this.userInitiatedSync) {
                _syncProgressDelegate.syncAlreadyInProgress(this);
            }
            return;
        }

        Log.d(getClass().getName(), "syncinprogress: " + _syncInProgress + " userStarted: " + userInitiatedSync + " sync: " + Utils.formatterWithFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        // Takes the flag, then resets all per-run state before any job is built.
        _syncInProgress = true;
        _numJobs = 0;
        _numItemsToGet = 0;
        _numItemsToSend = 0;
        _currentJobIndex = 0;
        _lastJobComplete = null;

        _syncCompletionMessages = new Vector<String>();
        _syncCompletionMessagesCache = new HashMap<String, Vector<String>>();
        _syncCounts = new HashMap<String, SyncCount>();
        _syncJobs = new Vector<SyncJob>();

        List<SyncJob> syncUpJobs = new ArrayList<SyncJob>();
        List<SyncJob> syncDownJobs = new ArrayList<SyncJob>();

        // Each provider job is a string pair: element 0 becomes the job's target selector and
        // element 1 is its direction. Providers that return null are skipped, and a direction
        // other than the three below adds no job.
        for (ContentProvider contentProvider : contentProviders) {
            List<String[]> jobs = contentProvider.syncJobs();
            if (jobs == null) {
                continue;
            }
            for (String[] job : jobs) {
                String targetSelector = job[0];
                String direction = job[1];
                // The job's display name is the SYNCING text followed by the user's str() text for
                // the provider's plural title identifier.
                SyncJob syncJob = new SyncJob(dlgt.getContext().getString(R.string.SYNCING) + dlgt.getModel().getUser().str(contentProvider.titleIdentifierPlural()), contentProvider, targetSelector, this);
                if (direction.equals("syncing")) {
                    syncDownJobs.add (syncJob);
                }
                else if (direction.equals("fetching")) {
                    // sync is 1 job - can not duplicate, but need to count items to get for progress
                    String itemSrc = Delegate.inst().getContext().getString(R.string.FETCHING_DATA);
                    _numItemsToGet += contentProvider.numberOfItemsToGet();
                    syncDownJobs.add (syncJob);
                }
                else if (direction.equals("sending")) {
                    String itemSrc = Delegate.inst().getContext().getString(R.string.SENDING);
                    _numItemsToSend += contentProvider.numberOfItemsToSend();
                    syncUpJobs.add (syncJob);
                }
            }
        }

        // A user-started sync runs every job, sending first and then receiving. An automatic sync
        // includes each group only when the user's autoSyncUp or autoSyncDown preference is
        // exactly "YES", so a missing preference leaves that group out.
        if (userInitiatedSync) {
            _syncJobs.addAll (syncUpJobs);
            _syncJobs.addAll (syncDownJobs);
        } else {
            if ("YES".equals(Utils.retrieveUserPreference("autoSyncUp", Delegate.inst().getModel().getUser().getUserID()))) {
                _syncJobs.addAll(syncUpJobs);
            }
            if ("YES".equals(Utils.retrieveUserPreference("autoSyncDown", Delegate.inst().getModel().getUser().getUserID()))) {
                _syncJobs.addAll(syncDownJobs);
            }
        }

        // For example, three queued jobs give 4. An empty queue gives 1, so the first nextSyncJob
        // reports 1.0 and goes straight to syncComplete.
        _numJobs = _syncJobs.size() + 1;  // + 1 so not quite at 100% complete when done but after sync complete response

        _syncProgressMessage = "";
        if (userInitiatedSync) {
            _syncProgressDelegate.syncProgessDelegateShow(Delegate.inst().getContext().getString(R.string.SYNC_IN_PROGRESS), Delegate.inst().getContext().getString(R.string.PLEASE_WAIT), null);
        }
        AppEvent.log ("sync started");

        // isFirstJob is true, so progress advances but the head job, which has not run yet, stays
        // in the queue.
        nextSyncJob (false, true);
    }

    // args: optional message, then "Y" to skip advancing the job counter
    public void syncJobCompleteAfterDelay (String[] args)
    {
        boolean ignoreErrors = false;
        String message = "";
        // Missing arguments default to an empty message and ignoreErrors false; a second argument
        // other than "Y" also means false.
        if (args.length > 0) {
            message = args[0];
        }
        if (args.length > 1) {
            ignoreErrors = args[1].equals("Y") ? true : false;
        }
        syncJobComplete (message, ignoreErrors);
    }

    public void nextSyncJob (boolean ignoreErrors, boolean isFirstJob)
    {
        nextSyncJob (ignoreErrors, isFirstJob, false);
    }

    /**
     * Runs the head of the queue. Unless ignoreErrors is set, it first advances progress and
     * removes the finished head; with ignoreErrors true neither happens, so the current head runs
     * again unless it was already removed. removeOnRun takes the job out of the queue before it
     * runs.
     */
    public void nextSyncJob(boolean ignoreErrors, boolean isFirstJob, boolean removeOnRun) {
        if (!ignoreErrors) {
            // if ignore errors - job already marked as complete
            _currentJobIndex++;

            // With _numJobs 4, the first call gives 1/4 = 0.25 and the third gives 3/4 = 0.75.
            float percent = (float) _currentJobIndex / (float) (_numJobs * 1.0f);

            if (_syncProgressDelegate != null) {
                _syncProgressDelegate.syncProgessDelegateSetProgress(percent);
            }

            // The first call has no finished job to remove, so the head stays and is run below.
            if (!isFirstJob) {
                if (_syncJobs.size() > 0) {
                    _syncJobs.remove(0);
                }
            }
        }

        if (_syncJobs.size() > 0) {
            SyncJob syncJob = _syncJobs.get(0);
            if (removeOnRun) {
                _syncJobs.remove(0);
            }
            // A job that throws counts as finished, with the exception's message as its error
            // line, and the run moves on; a null message adds no line.
            try {
                syncJob.action();
            }
            catch (Exception e) {
                syncJobComplete (e.getLocalizedMessage());
            }
        } else {
            // Reached when the queue is empty, including right after the last job completes.
            syncComplete();
        }
    }

    public void syncJobComplete (String errorMsg) {
        syncJobComplete (errorMsg, false);
    }

    public void syncJobComplete (String errorMsg, boolean ignoreErrors)
    {
        // A null or empty message adds no line; any other message gets a bullet prefix before the
        // queue advances.
        if (errorMsg != null && errorMsg.length() > 0) {
            _syncCompletionMessages.add("• " + errorMsg);
        }
        nextSyncJob (ignoreErrors, false);
    }

    public void syncComplete ()
    {
        // The current activity is used as the delegate only when it implements
        // SyncProgressDelegate.
        if (_syncProgressDelegate == null) {
            // fall back to the current activity if it can show sync progress
            Delegate delegate = Delegate.inst();
            if (delegate.getActivity() instanceof SyncProgressDelegate) {
                _syncProgressDelegate = (SyncProgressDelegate) delegate.getActivity();
            }
        }
        if (_syncProgressDelegate != null) {
            _syncProgressDelegate.syncProgessDelegateHide();
            // Exceptions from the delegate's completion callback are swallowed so the summary
            // below still runs; the delegate is then cleared, so later progress calls are ignored.
            try {
                _syncProgressDelegate.syncProgressDelegateComplete();
            }
            catch (Exception ignore) {}
            _syncProgressDelegate = null;
        }

        // Skipped when the flag is already clear, for example after syncError, so no summary is
        // built then.
        if (_syncInProgress) {
            // summarise counts across record types
            int numSources = 0;
            int numItemsRcvd = 0;
            int numItemsSent = 0;
            int numErrors = 0;
            String description = "";

            // numSources counts record types, while numErrors counts failed items of both fail
            // kinds across all types.
            for (String type : _syncCounts.keySet()) {
                SyncCount syncCount = _syncCounts.get(type);
                numItemsRcvd += syncCount.countForType(SyncCount.SyncCountType.RECEIVED);
                numItemsSent += syncCount.countForType(SyncCount.SyncCountType.SENT);
                numErrors += syncCount.countForType(SyncCount.SyncCountType.RECEIVE_FAIL);
                numErrors += syncCount.countForType(SyncCount.SyncCountType.SEND_FAIL);
                numSources++;
                description = description + syncCount.toString(type);
            }

            // show the summary dialog on the UI thread
            if (userInitiatedSync) {
                // With no activity, no dialog is shown and the completion listener is not called.
                Activity activity = Delegate.inst().getActivity();
                if (activity != null) {
                    // Copies that the anonymous Runnable can capture.
                    int finalNumErrors = numErrors;
                    int finalMumSources = numSources;
                    int finalNumItemsRcvd = numItemsRcvd;
                    int finalNumItemsSent = numItemsSent;
                    String finalDescription = description;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }

                            String title = activity.getString(R.string.SYNC_COMPLETE_OK);
                            Drawable icon = activity.getResources().getDrawable(R.drawable.sync_success);

                            // The title compares failed items with record types: 1 failure across
                            // 2 types gives the partial title, 2 or more give the failure title,
                            // and 0 gives success.
                            if (finalNumErrors > 0) {
                                if (finalNumErrors < finalMumSources) {
                                    title = activity.getString(R.string.SYNC_COMPLETE_PARTLY);
                                    icon = activity.getResources().getDrawable(R.drawable.sync_incomplete);
                                } else {
                                    title = activity.getString(R.string.SYNC_COMPLETE_FAIL);
                                    icon = activity.getResources().getDrawable(R.drawable.sync_fail);
                                }
                            }

                            String msg = String.format(activity.getString(R.string.ITEMS_RECEIVED), finalNumItemsRcvd) + "\n\n" + String.format(activity.getString(R.string.ITEMS_SENT), finalNumItemsSent);
                            String description = finalDescription;
                            // Lines from appendMessage carry no bullet, while those from
                            // syncJobComplete and syncError already have one; the startsWith check
                            // adds a bullet only where it is missing.
                            for (String errMsg : _syncCompletionMessages) {
                                description = description + (errMsg.startsWith("• ") ? "" : "• ") + errMsg + "\n";
                            }

                            AppEvent.log("sync complete", null, null, false, AppEvent.APP, description);

                            LayoutInflater layoutInflater = activity.getLayoutInflater();
                            View view = layoutInflater.inflate(R.layout.sync_complete_dialog, null, false);
                            ((ImageView) view.findViewById(R.id.sync_icon)).setImageDrawable(icon);
                            TextView sync_title_tv = ((TextView) view.findViewById(R.id.sync_title));
                            sync_title_tv.setText(title);
                            sync_title_tv.setTextAppearance(activity, android.R.style.TextAppearance_DeviceDefault_Large);
                            sync_title_tv.setTypeface(null, Typeface.BOLD);

                            TextView sync_message_tv = ((TextView) view.findViewById(R.id.sync_message));
                            sync_message_tv.setText(msg);
                            sync_message_tv.setTextAppearance(activity, android.R.style.TextAppearance_DeviceDefault_Large);


                            // Text colours follow darkBranding only on Android N and later; older
                            // versions keep the colour from the text appearance.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                sync_title_tv.setTextColor(Delegate.inst().getModel().darkBranding ? Color.WHITE : Color.BLACK);
                                sync_message_tv.setTextColor(Delegate.inst().getModel().darkBranding ? Color.WHITE : Color.BLACK);
                            }
                            int theme = Delegate.inst().getModel().darkBranding ? R.style.Theme_RMADark : R.style.Theme_RMA;

                            AlertDialog syncCompleteDialog = new AlertDialog.Builder (activity)
                                    .setView(view)
                                    .setNegativeButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This OK button is the only place in this class where
                                            // the completion listener is called.
                                            if (completionListener != null) {
                                                completionListener.syncComplete();
                                            }
                                        }
                                    })
                                    .show();
                            // force dialog width to 6/7 of the screen
                            DisplayMetrics displayMetrics = Delegate.inst().getContext().getResources().getDisplayMetrics();
                            int width = (int)(displayMetrics.widthPixels);
                            int height = (int)(displayMetrics.heightPixels);
                            // A screen 1080 pixels wide gives 6480 / 7 = 925 pixels of width, and
                            // the height fits the content.
                            syncCompleteDialog.getWindow().setLayout((int)((width*6)/7), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    });
                }
            }
            // Cleared without waiting for the dialog, so a new sync may start while the summary is
            // still open.
            _syncInProgress = false;
        }
    }

    public void syncProgress (String msg1, String msg2)
    {
        // Shown only for a user-started sync with a delegate attached; msg2 follows
        // _syncProgressMessage and a newline, so with the empty prefix it begins with a newline.
        if (_syncProgressDelegate != null && userInitiatedSync) {
            _syncProgressDelegate.syncProgessDelegateShow(msg1, _syncProgressMessage + "\n" + msg2, null);
        }
    }

    public void syncError (String error, boolean ignoreErrors)
    {
        // Without ignoreErrors the run stops: the flag clears, the remaining jobs do not run and
        // syncComplete is not called, so no summary appears; the error reaches the delegate only
        // for a user-started sync. With ignoreErrors the error becomes a bulleted line and the
        // queue advances as if the job had finished.
        if (!ignoreErrors) {
            _syncInProgress = false;
            if (_syncProgressDelegate != null) {
                _syncProgressDelegate.syncProgessDelegateHide();

                if (userInitiatedSync) {
                    _syncProgressDelegate.syncError(error);
                }
            }
        } else {
            _syncCompletionMessages.add("• " + error);
            nextSyncJob (false, false);
        }
    }

    public void appendMessage (String message)
    {
        appendMessage (message, null);
    }
    public void appendMessage (String message, String messageCacheKey)
    {
        // With a key, a message is stored at most once for that key: adding "X" twice under "k"
        // records it once, while "X" under another key, or with no key, is added again.
        if (messageCacheKey != null && messageCacheKey.length() > 0) {
            Vector<String> messages = _syncCompletionMessagesCache.get(messageCacheKey);
            if (messages == null) {
                messages = new Vector<String>();
                _syncCompletionMessagesCache.put (messageCacheKey, messages);
            }
            if (!messages.contains(message)) {
                messages.add (message);
                _syncCompletionMessages.add (message);
            }
        } else {
            _syncCompletionMessages.add (message);
        }
    }

    public void addSyncCount (SyncCount.SyncCountType countType, String recordType, String message)
    {
        // Creates the record type's SyncCount on first use and sets only the template for this
        // kind; no count changes here.
        SyncCount syncCount = _syncCounts.get (recordType);
        if (syncCount == null) {
            syncCount = new SyncCount();
            _syncCounts.put (recordType, syncCount);
        }
        syncCount.setMessage (message, countType);
    }

    /**
     * Returns null for a record type that addSyncCount has not been called for.
     */
    public SyncCount countFor (String recordType)
    {
        return _syncCounts.get (recordType);
    }

    public void setSyncInProgress(boolean syncInProgress) {
        // Writes the static flag, so it affects every instance; setting it false lets a new sync()
        // start and makes syncComplete skip its summary.
        _syncInProgress = syncInProgress;
    }

    /**
     * UI callbacks for a run: show, hide and complete bracket it, SetProgress receives fractions
     * up to 1.0, syncAlreadyInProgress reports a refused start, and syncError reports an error
     * that stops the run.
     */
    public interface SyncProgressDelegate
    {
        void syncProgessDelegateShow (String msg1, String msg2, String msg3);
        void syncProgessDelegateHide ();
        void syncProgressDelegateComplete ();
        void syncProgessDelegateSetProgress(float progress);
        void syncProgessDelegateSetMessage(String msg);
        void syncAlreadyInProgress (SyncDelegate syncDelegate);
        void syncError (String error);
    }
}
