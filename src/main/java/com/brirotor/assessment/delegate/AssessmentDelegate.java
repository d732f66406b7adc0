/*
 * Acts as the assessment content provider: it picks the screen and action menu for the current
 * assessment from a map of "YES"/"NO" flags, and it runs the assessment part of the server sync.
 * Sync work is split into the named jobs listed by syncJobs. Each job is a chain of single
 * asynchronous requests: every result callback stores what came back and then starts the next
 * request. The chains share the progress counters, the sync protocol held in _syncCallback, and
 * lists that are consumed from the head (media to fetch or send, groups, grade schemas). Locally,
 * assessments and their summaries are duplicated, reset and given new UUIDs when they are
 * completed or opened for observation. Observational links tie each such copy to its original.
 */
package com.brirotor.assessment.delegate;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.brirotor.assessment.R;
import com.brirotor.assessment.fragment.AssessmentFragment;
import com.brirotor.assessment.fragment.AssessmentListFragment;
import com.brirotor.assessment.fragment.EmailInviteFragment;
import com.brirotor.assessment.fragment.MentorFragment;
import com.brirotor.assessment.fragment.ObserveeMessageFragment;
import com.brirotor.assessment.fragment.PlacementFragment;
import com.brirotor.assessment.fragment.PrivacyTextFragment;
import com.brirotor.assessment.fragment.RemediationFragment;
import com.brirotor.assessment.fragment.StudentFragment;
import com.brirotor.assessment.fragment.TextEvidenceEntryFragment;
import com.brirotor.assessment.model.AttachmentData;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.AssessmentDefaultReviewer;
import com.brirotor.assessment.model.base.Attachment;
import com.brirotor.assessment.model.base.DaoMaster;
import com.brirotor.assessment.model.base.DaoSession;
import com.brirotor.assessment.model.base.GradeOption;
import com.brirotor.assessment.model.base.GradeVO;
import com.brirotor.assessment.model.base.GroupOption;
import com.brirotor.assessment.model.base.GroupVO;
import com.brirotor.assessment.model.base.InteractionResponse;
import com.brirotor.assessment.model.base.ObservationalLink;
import com.brirotor.assessment.model.base.Reviewer;
import com.brirotor.assessment.model.migration.AssessmentUpdateHelper;
import com.brirotor.assessment.service.AsyncTaskGetGradeSchema;
import com.brirotor.assessment.service.AsyncTaskGetGroup;
import com.brirotor.assessment.service.AsyncTaskSubmitResponse;
import com.brirotor.assessment.service.AsyncTaskSubmitResponseResource;
import com.brirotor.assessment.service.listener.IAsyncTaskGetGradeSchemaListener;
import com.brirotor.assessment.service.listener.IAsyncTaskGetGroupListener;
import com.brirotor.assessment.service.listener.IAsyncTaskSubmitResponseListener;
import com.brirotor.assessment.service.listener.IAsyncTaskSubmitResponseResourceListener;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.SettingDef;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.CategoryItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummaryAssociatedUser;
import com.brirotor.mkmbase.model.base.Mailbox;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetItemContent;
import com.brirotor.mkmbase.service.AsyncTaskGetItemResource;
import com.brirotor.mkmbase.service.AsyncTaskGetItemSummaries;
import com.brirotor.mkmbase.service.AsyncTaskGetTCLists;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemContentListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemResourceListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemSummariesListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetTCListsListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskPostItemContentListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskPostItemListener;
import com.brirotor.mkmbase.sync.SyncCount;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.brirotor.mkmbase.model.ContentContext.CONTEXT.CONTEXT_FAVOURITES;
import static com.brirotor.mkmbase.model.ContentContext.CONTEXT.CONTEXT_IN;
import static com.brirotor.mkmbase.model.ContentContext.CONTEXT.CONTEXT_SENT;

/**
 * Registers itself as the listener for every async task it starts. Because of that, each result
 * callback below doubles as the step that moves its job on to the next item.
 */
public class AssessmentDelegate extends AppProvider implements IAsyncTaskGetItemSummariesListener, IAsyncTaskGetItemContentListener, IAsyncTaskPostItemListener, IAsyncTaskPostItemContentListener, IAsyncTaskSubmitResponseListener, IAsyncTaskSubmitResponseResourceListener, IAsyncTaskGetTCListsListener, IAsyncTaskGetItemResourceListener, IAsyncTaskGetGroupListener, IAsyncTaskGetGradeSchemaListener {

    /**
     * Holds the "YES"/"NO" flags read by xibClass and actionMenu. checkAssessmentContext rebuilds
     * it whenever an assessment is opened, and checkAssessment edits its map in place.
     */
    private ContentContext contextObject;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    /**
     * Written as a side effect of xibClass when it picks RemediationFragment: true unless
     * "selectShareWith" is "YES". Any call that runs xibClass, such as actionMenu, navigation or
     * name, resets it.
     */
    public boolean __remediationTutor;
    int _currentIndex;
    /**
     * Denominator in the "n/total" fetch progress text. Reset at the start of each fetch phase:
     * the item count, the group count or the grade schema count.
     */
    int _numToGet;
    /**
     * Denominator in the "n/total" send progress text. sendItems sets it to numberOfItemsToSend();
     * sendItemMedia sets it to the number of media items queued.
     */
    int _numToSend;
    /**
     * A single counter shared by every phase. Each phase sets it to zero at its start and
     * increments it once per request it dispatches.
     */
    int _progress;
    /**
     * Identifiers to hide that had no local summary when appendItemsToHide ran.
     * asyncTaskGetItemSummariesResult hides those summaries when they arrive and removes each
     * identifier as it is used.
     */
    private List<String> _itemsToHide;

    /**
     * array of `{dataID: <attachmentID>, data: <attachment>}` objects to send
     */
    List<AttachmentData> _mediaItemsToSend;

    /**
     * set when fetching a media item for the current item failed
     */
    boolean getMediaItemFailed;

    /**
     * item IDs whose media items failed to send
     */
    Map<String, String> _sendMediaItemFailedIDs = new HashMap<>();

    /**
     * `src`, `type`, `ext` dictionaries describing the media items still to fetch
     */
    List<Map<String, String>> _mediaItemsToGet;

    List<String> itemsToHide = new ArrayList<>();
    /**
     * Writable database behind daoMaster, opened once by dbSession.
     */
    private SQLiteDatabase db;

    /**
     * set while content for the sent context's summaries is being loaded
     */
    boolean loadingResponses;

    /**
     * grade schemas to fetch from the server
     */
    List<GradeVO> gradesToFetch;

    /**
     * groups to fetch from the server
     */
    List<GroupVO> groupsToFetch;

    @Override
    public int icon() {
        return R.drawable.empty;
    }

    /**
     * Walks a fixed priority order and returns the first fragment that applies. Text-interaction
     * flags come first, then "ClickThrough". Without a current assessment it falls back to the
     * list. For an email invite it returns the preview or invite screen; otherwise it tries the
     * observee message, privacy text, placement, then student, mentor or remediation selection
     * while the assessment is incomplete, and finally the assessment itself.
     */
    @Override
    public Class xibClass() {
        if (contextObject != null) {
            // Either text-interaction key takes priority over every assessment flag, even when
            // there is no current assessment.
            if (contextObject.hasValue("extendedTextInteraction") || contextObject.hasValue("ChoiceinteractionOption")) {
                return TextEvidenceEntryFragment.class;
            }
            if (contextObject.hasValue("ClickThrough")) {
                return AssessmentFragment.class;
            } else if (currentAssessment() != null) {
                // For an email invite the choice is final: "previewAssessment" = "YES" shows the
                // assessment read-only via AssessmentFragment; otherwise the invite form is shown.
                if (contextObject.getString("emailInvite").equals("YES")) {
                    if (contextObject.getString("previewAssessment").equals("YES")) {
                        return AssessmentFragment.class;
                    } else {
                        return EmailInviteFragment.class;
                    }
                } else if (currentAssessment().isEmailValidation() && !currentAssessment().hasStarted() && valueObjectSummary().status() != 0) {
                    return ObserveeMessageFragment.class;
                } else if (contextObject.getString("selectPrivacyText").equals("YES") && !submittedMode()) {
                    return PrivacyTextFragment.class;
                } else {
                    // Placement selection is offered only if the timesheet provider holds at least
                    // one placement for the signed-in user. A "selectPlacement" flag of "YES"
                    // alone is not enough.
                    TimesheetDelegate timesheetDelegate = (TimesheetDelegate) delegate.providerOfType("Timesheet");
                    UserPlacement t = UserPlacement.selectForUser(timesheetDelegate.dbSession(), delegate.getModel().getUser().getUserID());
                    boolean hasPlacement = (t != null && t.getPlacements().size() > 0);

                    if (contextObject.getString("selectPlacement").equals("YES") && hasPlacement) {
                        return PlacementFragment.class;
                    } else if (!currentIsCompleted()) {
                        if (contextObject.getString("selectStudent").equals("YES")) {
                            return StudentFragment.class;
                        } else if (contextObject.getString("selectMentor").equals("YES")) {
                            return MentorFragment.class;
                        } else if (contextObject.getString("forReview").equals("YES")) {
                            // Both branches show RemediationFragment. The flag records the mode:
                            // "selectShareWith" = "YES" gives false, any other value gives true.
                            if (contextObject.getString("selectShareWith").equals("YES")) {
                                __remediationTutor = false;
                                return RemediationFragment.class;
                            } else {
                                __remediationTutor = true;
                                return RemediationFragment.class;
                            }
                        }
                    }
                    // Reached when no selection step applies, including the completed case.
                    return AssessmentFragment.class;
                }
            }
        }
        // Used when contextObject is null, or when it has no click-through or text flags and no
        // assessment is loaded.
        return AssessmentListFragment.class;
    }

    /**
     * Derives the menu from the fragment xibClass picks. The fragment's own rules come first:
     * mentor, remediation and observee message. Then, with an assessment loaded, the context
     * flags; then completion state; then the invite, click-through and default menus. With no
     * assessment, the superclass decides.
     */
    @Override
    public int actionMenu() {
        Class nibClass = xibClass();
        if (nibClass.equals(MentorFragment.class)) {
            // MentorFragment gets the "next" menu only when the summary found by the assessment ID
            // and this provider's type is completed. Example: a completed observation gives
            // mentor_menu_next, an open one gives mentor_menu.
            if (valueObject != null && ItemSummary.selectByIdAndType(currentAssessment().getAssessmentID(), type()).isCompleted()) {
                return R.menu.mentor_menu_next;
            } else {
                return R.menu.mentor_menu;
            }
        } else if (nibClass.equals(RemediationFragment.class)) {
            return R.menu.timesheet_menu_none;
        } else if (nibClass.equals(ObserveeMessageFragment.class)) {
            // The observee message screen gets the value -2 rather than a menu resource.
            return -2;
        } else if (valueObject != null) {
            if (contextObject != null) {
                // The privacy menu is left out for email invites, so an invite falls through to
                // the completion and invite checks below.
                if (contextObject.getString("selectPrivacyText").equals("YES") && !submittedMode() && !currentAssessment().isEmailInvite()) {
                    return R.menu.privacy_text_menu;
                } else if (contextObject.getString("previewAssessment").equals("YES")) {
                    return R.menu.assessment_menu_preview;
                } else {
                    TimesheetDelegate timesheetDelegate = (TimesheetDelegate) delegate.providerOfType("Timesheet");
                    UserPlacement userPlacement = UserPlacement.selectForUser(timesheetDelegate.dbSession(), delegate.getModel().getUser().getUserID());
                    boolean hasPlacement = (userPlacement != null && userPlacement.getPlacements().size() > 0);
                    if (contextObject.getString("selectPlacement").equals("YES") && hasPlacement) {
                        return R.menu.placement_menu;
                    } else if (!currentIsCompleted() && contextObject.getString("selectStudent").equals("YES")) {
                        return R.menu.timesheet_menu_none;
                    }
                }
            }
            // A completed summary gets the completed menu ahead of the invite and click-through
            // menus, whatever fragment is showing.
            if (valueObjectSummary().isCompleted()) {
                return R.menu.assessment_menu_completed;
            }
            if (nibClass.equals(EmailInviteFragment.class)) {
                return R.menu.email_invite_menu;
            }
            if (getContextObject().hasValue("ClickThrough")) {
                return R.menu.assessment_menu_click_through;
            }
            return R.menu.assessment_menu;
        } else {
            return super.actionMenu();
        }
    }

    /**
     * Offers the superclass navigation item only outside observational assessments, or in
     * click-through mode. Even then it does so only for the assessment, text evidence, remediation
     * and mentor screens; every other case returns null.
     */
    @Override
    public MenuItem navigation(MenuItem barButtonItem) {
        if ((contextObject != null && contextObject.get("ClickThrough") != null) || currentAssessment() == null || !currentAssessment().getIsObservational()) {
            Class cls = xibClass();
            if (cls.equals(AssessmentFragment.class) || cls.equals(TextEvidenceEntryFragment.class) || cls.equals(RemediationFragment.class) || cls.equals(MentorFragment.class)) {
                return super.navigation(barButtonItem);
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public String name() {
        // Once an assessment is loaded, the title is "PREVIEW" for an email invite shown in
        // AssessmentFragment and empty in every other case. The provider name is used only when
        // nothing is loaded.
        if (currentAssessment() != null) {
            if (currentAssessment().isEmailInvite() && xibClass().equals(AssessmentFragment.class)) {
                return getString(R.string.PREVIEW);
            }
            else {
                return "";
            }
        }
        return super.name();
    }

    /**
     * @return true if the current action menu is the placement or privacy text menu
     */
    public boolean wantsDrillDown() {
        // Calls actionMenu, which runs xibClass again, so this also refreshes __remediationTutor.
        int actionMenu = actionMenu();
        return (actionMenu == R.menu.placement_menu || actionMenu == R.menu.privacy_text_menu);
    }

    /**
     * @return BOOL yes if the current context has items to display
     */
    @Override
    public boolean hasItems() {
        return items().size() > 0;
    }

    @Override
    public boolean hasItemsFor(Mailbox mailbox) {
        if (mailbox == null) {
            return hasItems();
        } else {
            return itemsFor(mailbox).size() > 0;
        }
    }

    /**
     * Only the inbox and sent contexts list items. Inbox means incomplete and unsent summaries of
     * this mailbox type; sent means complete and sent ones. Favourites and any other context yield
     * an empty list here.
     */
    @Override
    public List<ItemSummary> items() {
        if (CONTEXT_IN == context) {
            return ItemSummary.selectIncompleteAndUnsentItems(mailbox.getType());
        } else if (CONTEXT_SENT == context) {
            return ItemSummary.selectCompleteAndSentItems(mailbox.getType());
        }
        return new ArrayList<>();
    }

    @Override
    public List<ItemSummary> itemsFor(Mailbox mailbox) {
        if (mailbox == null)
            return items();
        return ItemSummary.filter(items(), mailbox);
    }

    /**
     * @return BOOL yes if the current context has new items to display
     */
    @Override
    public boolean hasNewItemsFor(Mailbox mailbox) {
        // A null mailbox means no filter and defers to hasNewItems. Otherwise the new items of the
        // current context are narrowed to the given mailbox.
        if (mailbox == null)
            return hasNewItems();

        // Stays empty for a context outside inbox, favourites and sent, so the result is then
        // false.
        List<ItemSummary> items = new ArrayList<>();

        if (CONTEXT_IN == context) {
            items = ItemSummary.selectNewIncompleteAndUnsentItems(getMailbox().getType());
        } else if (CONTEXT_FAVOURITES == context) {
            items = ItemSummary.selectNewFavouriteItems();
        } else if (CONTEXT_SENT == context) {
            items = ItemSummary.selectNewCompleteAndSentItems(getMailbox().getType());
        }
        return ItemSummary.filter(items, mailbox).size() > 0;
    }

    /**
     * @return number of new items in the current context
     */
    @Override
    public int numberOfNewItems() {
        if (CONTEXT_IN == context) {
            return ItemSummary.selectNewIncompleteAndUnsentItems(mailbox.getType()).size();
        } else if (CONTEXT_FAVOURITES == context) {
            return ItemSummary.selectNewFavouriteItems().size();
        } else if (CONTEXT_SENT == context) {
            return ItemSummary.selectNewCompleteAndSentItems(mailbox.getType()).size();
        }
        return 0;
    }

    /**
     * @return number of items that are available to GET from the API
     */
    @Override
    public int numberOfItemsToGet() {
        // Counts the summaries of this mailbox type whose content is not ready yet. The load
        // phases use it as the progress total.
        return ItemSummary.selectContentUnreadyItems(mailbox.getType()).size();
    }

    /**
     * @return number of items that are available to SEND to the API
     */
    @Override
    public int numberOfItemsToSend() {
        // Sums three counts: complete unsent summaries to submit, unsent media items of completed
        // summaries, and observational assessments the current user has completed as observer.
        // Example: 2 summaries, 3 files and 1 observation give 6.
        int result = ItemSummary.selectCompleteAndUnsentItemsToSubmit(mailbox.getType()).size();
        result = result + Assessment.selectUnsentMediaItemsForIDs(dbSession(), ItemSummary.selectCompleteItems(mailbox.getType(), "2")).size();
        // The observed assessments are stored under "MyProgressObservationalAssessment", so they
        // are looked up by the link's assessment and user IDs rather than this mailbox's type.
        for (ObservationalLink link : ObservationalLink.selectCompletedByObserver(dbSession(), delegate.getModel().getUser().getUserID())) {
            ItemSummary match = ItemSummary.selectById(link.getAssessmentID(), link.getUserID(), "MyProgressObservationalAssessment");
            if (match != null) {
                result++;
            }
        }
        return result;
    }

    @Override
    public MkmVO selectItemByID(String identifier) {
        // Goes from the summary to the assessment through the summary's row ID, not through the
        // assessment ID.
        ItemSummary summary = ItemSummary.selectByIdAndType(identifier, type());
        return Assessment.selectByItemSummaryId(dbSession(), summary.getId());
    }

    @Override
    public void loadSummaries(SyncDelegate syncProtocol) {
        // The summary request carries the mailbox's last-synced date.
        // asyncTaskGetItemSummariesResult moves that date forward once a payload has been
        // processed.
        super.loadSummaries(syncProtocol);
        syncProtocol.syncProgress(null, getString(R.string.FETCHING_DATA));
        new AsyncTaskGetItemSummaries(delegate.getContext(), this, mailbox.getType(), mailbox.getLastSynced(), syncProtocol, getString(R.string.FETCHING_DATA)).execute();
    }

    @Override
    public void loadContentForSummaries(SyncDelegate syncProtocol) {
        // The sent context sets this flag to load responses. Until then, content callbacks in the
        // sent context are treated as template loads; see loadNextSummaryOfThisPhase.
        if (CONTEXT_SENT == context) {
            loadingResponses = true;
        }
        _numToGet = numberOfItemsToGet();
        _progress = 0;
        // Registers the RECEIVED counter under the responses or assessments label.
        // getNextItemResource increments it and appendItemsToHide decrements it using the same
        // label.
        syncProtocol.addSyncCount(SyncCount.SyncCountType.RECEIVED, context == CONTEXT_SENT ? delegate.getModel().getUser().str("csResponses_v") : delegate.getModel().getUser().str("csAssessments_v"), getString(R.string.MSG_NUM_RECEIVED_OK));
        super.loadContentForSummaries(syncProtocol);
    }

    @Override
    public ItemSummary loadContentForNextSummary(SyncDelegate syncProtocol) {
        // The superclass supplies the next pending summary, or null when none are left.
        ItemSummary summary = super.loadContentForNextSummary(syncProtocol);
        if (summary != null) {
            _progress++;

            String msg = getString(R.string.SYNCING) + " " + (context == CONTEXT_SENT ? delegate.getModel().getUser().str("csResponses_v") : delegate.getModel().getUser().str("csAssessments_v")) + ": " + _progress + "/" + _numToGet;
            _syncCallback.syncProgress(null, msg);
            // The summary travels as the task tag, so asyncTaskGetItemContentResult knows which
            // summary the payload belongs to.
            AsyncTaskGetItemContent task = new AsyncTaskGetItemContent(delegate.getContext(), this, summary.itemID(), mailbox.getType(), syncProtocol, msg);
            task.tag = summary;
            task.execute();

        } else {
            if (CONTEXT_SENT == context) {
                // Clearing the flag when the queue empties sends later sent-context callbacks back
                // to the template loader.
                loadingResponses = false;
            }
            _syncCallback.syncJobComplete(null);
        }
        return summary;
    }

    /**
     *
     * AsyncWrapper request to load an item its content, i.e. from the API
     *
     * @param protocol SyncDelegate to handle AsyncWrapper callbacks
     */
    public void loadAssessmentContentForResponseSummaries(SyncDelegate protocol) {
        // Loads the assessment templates that sent responses point to, before the responses
        // themselves. _summariesToLoad is filled with the content-unready summaries of this
        // provider's type.
        _numToGet = numberOfItemsToGet();
        _progress = 0;
        _summariesToLoad = ItemSummary.selectContentUnreadyItems(type());
        loadAssessmentContentForNextResponseSummary(protocol);
    }

    /**
     *
     * AsyncWrapper request to load an item its content, i.e. from the API
     *
     * @param protocol SyncDelegate to handle AsyncWrapper callbacks
     */
    public ItemSummary loadAssessmentContentForNextResponseSummary(SyncDelegate protocol) {
        ItemSummary summary = super.loadContentForNextSummary(protocol);
        if (summary != null) {
            String itemID = summary.itemID(), mailType = mailbox.getType();
            // A sent response stores its template's ID in itemData. So the template is requested
            // by that ID and from the opposite mailbox. Example: a "MyProgressResponse" mailbox
            // requests from "MyProgressIndividualAssessment".
            if (CONTEXT_SENT == context) {
                itemID = summary.getItemData();
                mailType = get_OppositeMailboxName(mailType);
            }

            _progress++;

            String msg = getString(R.string.SYNCING) + " " + (context == CONTEXT_SENT ? delegate.getModel().getUser().str("csResponses_v") : delegate.getModel().getUser().str("csAssessments_v")) + ": " + _progress + "/" + _numToGet;
            AsyncTaskGetItemContent task = new AsyncTaskGetItemContent(delegate.getContext(), this, itemID, mailType, protocol, msg);
            task.tag = summary;
            task.execute();
        } else {
            // No summary left means the template phase is done.
            _syncCallback.syncJobComplete(null);
        }
        return summary;
    }

    /**
     * Handles the head of _mediaItemsToGet. With the queue empty, it finishes the summary and asks
     * for the next one. Otherwise it requests the first resource; asyncTaskGetItemResourceResult
     * removes that head and calls back here.
     */
    public void getNextItemResource(ItemSummary result) {
        // Get the media item
        Assessment assessment = Assessment.selectById(dbSession(), result.itemID(), type());
        if (_mediaItemsToGet.size() == 0) {
            // A failed download leaves the summary not content-ready and uncounted. It still moves
            // on to the next summary.
            if (!getMediaItemFailed) {
                // A sent item that is locked after submit and was emailed for later has its status
                // reset to 0 once its content arrives.
                if (CONTEXT_SENT == context && result.status() == ItemSummary.kLockedAfterSubmit && assessment.isEmailForLater()) {
                    result.setStatus(0);
                }
                result.setContentReady(true);
                result.update();

                if (_syncCallback == null || context == null || delegate == null || delegate.getModel() == null ||delegate.getModel().getUser() == null) {
                    Log.v("","");
                }

                // The RECEIVED counter is found under the same label registered in
                // loadContentForSummaries. A NullPointerException while reaching it is printed and
                // does not stop the chain.
                try {
                    _syncCallback.countFor(context == CONTEXT_SENT ? delegate.getModel().getUser().str("csResponses_v") : delegate.getModel().getUser().str("csAssessments_v")).increment(SyncCount.SyncCountType.RECEIVED);
                } catch (NullPointerException error) {
                    error.printStackTrace();
                }
            }
            loadContentForNextSummary(_syncCallback);
        } else {
            String msg = getString(R.string.SYNCING) + " " + (context == CONTEXT_SENT ? delegate.getModel().getUser().str("csResponses_v") : delegate.getModel().getUser().str("csAssessments_v")) + ": " + _progress + "/" + _numToGet;
            // Only the head is read. The result callback removes it, so one resource is in flight
            // at a time.
            Map<String, String> resourceToGet = _mediaItemsToGet.get(0);

            AsyncTaskGetItemResource task = new AsyncTaskGetItemResource(delegate.getContext(), this, result, mailbox.getType(), assessment.getAssessmentID(), resourceToGet.get("src"), _syncCallback, msg);
            task.execute();
        }
    }

    /**
     * The template-phase counterpart of getNextItemResource. It marks nothing ready or counted. It
     * only continues with the next template, or ends the job once both the resource queue and
     * _summariesToLoad are empty.
     */
    public void getNextItemPreResponseResource(ItemSummary result) {
        // Get the media item
        Assessment assessment = Assessment.selectById(dbSession(), result.itemID(), type());
        if (_mediaItemsToGet.size() == 0) {
            if (_summariesToLoad.size() == 0) {
                _syncCallback.syncJobComplete(null);
            } else {
                loadAssessmentContentForNextResponseSummary(_syncCallback);
            }
        } else {
            String msg = getString(R.string.SYNCING) + " " + (context == CONTEXT_SENT ? delegate.getModel().getUser().str("csResponses_v") : delegate.getModel().getUser().str("csAssessments_v")) + ": " + _progress + "/" + _numToGet;
            Map<String, String> resourceToGet = _mediaItemsToGet.get(0);

            AsyncTaskGetItemResource task = new AsyncTaskGetItemResource(delegate.getContext(), this, result, mailbox.getType(), assessment.getAssessmentID(), resourceToGet.get("src"), _syncCallback, msg);
            task.execute();
        }
    }

    @Override
    public void sendItems(SyncDelegate protocol) {
        // Registers the SENT counter that doSentItemStatusCheck increments after each accepted
        // submission.
        protocol.addSyncCount(SyncCount.SyncCountType.SENT, delegate.getModel().getUser().str("csAssessments_v"), getString(R.string.MSG_NUM_SENT_OK));
        _numToSend = numberOfItemsToSend();
        _progress = 0;
        _syncCallback = protocol;
        // Queues the complete unsent summaries, then appends the observational assessments the
        // current user has completed as observer, as numberOfItemsToSend counts them.
        _itemsToSend = ItemSummary.selectCompleteAndUnsentItemsToSubmit(type());
        for (ObservationalLink link : ObservationalLink.selectCompletedByObserver(dbSession(), delegate.getModel().getUser().getUserID())) {
            ItemSummary match = ItemSummary.selectById(link.getAssessmentID(), link.getUserID(), "MyProgressObservationalAssessment");
            if (match != null) {
                _itemsToSend.add(match);
            }
        }
        sendNextItem(protocol);
    }

    @Override
    public ItemSummary sendNextItem(SyncDelegate protocol) {
        // The superclass returns the next queued summary, or null when the queue is empty.
        ItemSummary summary = super.sendNextItem(protocol);
        if (summary != null) {
            _progress++;

            String msg = getString(R.string.SENDING) + " " + delegate.getModel().getUser().str("csAssessments_v") + ": " + _progress + "/" + _numToSend;
            _syncCallback.syncProgress(null, msg);
            Assessment assessment = Assessment.selectById(dbSession(), summary.itemID(), type());
            // A summary without a local assessment is skipped by recursing straight to the next
            // item. A long run of skips deepens the call stack by one frame each.
            if (assessment == null) {
                sendNextItem(_syncCallback);
            } else {
                List<AttachmentData> attachments = assessment.unsentAttachments();
                // An item is held back while any attachment is unsent, or when a media upload for
                // it failed in this run. That is why syncJobs runs sendItemMedia before sendItems.
                if ("YES".equals(_sendMediaItemFailedIDs.get(summary.itemID())) || attachments.size() > 0) {
                    sendNextItem(_syncCallback);
                } else {
                    try {
                        // The MSF assessment mailbox posts its email invitations under its own
                        // type. Every other type posts its response JSON, together with any
                        // observational link, under the opposite mailbox name.
                        if (mailbox.getType().equals("MyProgressMsfAssessment")) {
                            AsyncTaskSubmitResponse task = new AsyncTaskSubmitResponse(delegate.getContext(), this, summary, assessment.toJSONEmailInvitations(summary), protocol, msg, mailbox.getType());
                            task.execute();
                        } else {
                            ObservationalLink link = ObservationalLink.selectById(dbSession(), summary.itemID());
                            AsyncTaskSubmitResponse task = new AsyncTaskSubmitResponse(delegate.getContext(), this, summary, assessment.toJSONResponse(summary, link), protocol, msg, get_OppositeMailboxName(mailbox.getType()));
                            task.execute();
                        }
                    } catch (Exception e) {
                        // A failure while building the request is logged and fed into
                        // asyncTaskPostItemResult as a 400. That result is not OK, so it just
                        // moves on to the next item.
                        AppEvent.log("Exception", type(), assessment.getAssessmentID(), true, AppEvent.APP, assessment.getTitle(),
                                assessment.getAllocatedAssessmentID(), e.getMessage());
                        asyncTaskPostItemResult(summary, 400, "submit failed.");
                    } catch (Throwable error) {
                        throw error;
                    }
                }
            }
        } else {
            // Finished
            _syncCallback.syncJobComplete(null);
        }
        return summary;
    }

    /**
     *
     * AsyncWrapper request to send media to the server
     *
     * @param protocol SyncDelegate to handle AsyncWrapper callbacks
     */
    @Override
    public void sendItemMedia(SyncDelegate protocol) {
        // Gathers the same summaries that sendItems will submit, including observed assessments,
        // so their files go up first.
        List<ItemSummary> mediaItemAssessments = ItemSummary.selectCompleteAndUnsentItemsToSubmit(mailbox.getType());
        for (ObservationalLink link : ObservationalLink.selectCompletedByObserver(dbSession(), delegate.getModel().getUser().getUserID())) {
            ItemSummary match = ItemSummary.selectById(link.getAssessmentID(), link.getUserID(), "MyProgressObservationalAssessment");
            if (match != null) {
                mediaItemAssessments.add(match);
            }
        }
        _mediaItemsToSend = Assessment.selectUnsentMediaItemsForIDs(dbSession(), mediaItemAssessments);
        _progress = 0;
        // _numToSend is reset here to the file count, so the send progress text counts files
        // during this phase.
        _numToSend = _mediaItemsToSend.size();
        sendNextItemMedia(protocol);
    }

    @Override
    public void sendNextItemMedia(SyncDelegate protocol) {
        // Each file gets its own request. asyncTaskSubmitResponseResourceResult removes the head
        // and calls back here until the list is empty, then the job completes.
        super.sendNextItemMedia(protocol);
        AttachmentData item = null;
        if (_mediaItemsToSend.size() > 0) {
            item = _mediaItemsToSend.get(0);
        }
        if (item != null) {
            _progress++;

            String msg = getString(R.string.SENDING) + " " + (delegate.getModel().getUser().str("csAssessments_v")) + " " + getString(R.string.FILE) + ": " + _progress + "/" + _numToSend;
            _syncCallback.syncProgress(null, msg);
            String itemID = item.dataID;
            // The summary is looked up by this provider's type first. An observed assessment
            // belongs to another user, so the fallback searches any user's observational
            // summaries.
            ItemSummary itemSummary = ItemSummary.selectByIdAndType(itemID, type());
            if (itemSummary == null) {
                itemSummary = ItemSummary.selectByIdForAnyUser(itemID, "MyProgressObservationalAssessment");
            }
            Attachment attachment = item.data;
            InteractionResponse response = attachment.getOwnedBy();
            String responseIdentifier = response.owner().getInteractionID();
            String hotspotCoordinatesString = response.owner().parent().getCustomText();
            // The upload key is the parent's custom text, cut after its first 11 characters when
            // it contains "identifier:", joined by "_" to the interaction ID. Example:
            // "identifier:hs1" with interaction "R2" gives "hs1_R2".
            if (hotspotCoordinatesString.contains("identifier:")) {
                hotspotCoordinatesString = hotspotCoordinatesString.substring("identifier".length() + 1);
            }
            String _customInteractionIdentifier = hotspotCoordinatesString + "_" + responseIdentifier;

            AsyncTaskSubmitResponseResource task = new AsyncTaskSubmitResponseResource(delegate.getContext(), this, itemSummary, itemID, _customInteractionIdentifier, attachment.getFilename(),
                    attachment.getOriginalFilePath(), attachment.fileAsData(), protocol, msg, get_OppositeMailboxName(mailbox.getType()));

            task.execute();

        } else {
            _syncCallback.syncJobComplete(null);
        }
    }

    /** AsyncWrapper request to fetch tutor co-ordinator lists from the server
     *
     */
    public void loadTutorCoordinatorLists(SyncDelegate protocol) {
        // The result is handed to the delegate's parseTcLists in asyncTaskGetTCListsResult.
        new AsyncTaskGetTCLists(delegate.getContext(), this).execute();
    }

    /**
     *
     * AsyncWrapper request to fetch unfetched groups from the server
     *
     * @param protocol SyncDelegate to handle AsyncWrapper callbacks
     */
    public void loadUnfetchedGroups(SyncDelegate protocol) {
        // The group callbacks continue with _syncCallback, so it must be set before the first
        // request.
        _syncCallback = protocol;
        groupsToFetch = GroupVO.selectUnfetchedItems(dbSession());
        _progress = 0;
        _numToGet = groupsToFetch.size();
        // Groups are fetched one at a time from the head of groupsToFetch; asyncTaskGetGroupResult
        // removes the head and calls back here.
        fetchNextGroup(protocol);
    }

    /**
     * Sequenced on from loadUnfetchedGroups
     */
    public void fetchNextGroup(SyncDelegate protocol) {
        protocol.syncProgress(null, getString(R.string.FETCHING_DATA));
        GroupVO group = null;
        if (groupsToFetch.size() > 0) {
            group = groupsToFetch.get(0);
        }
        if (group != null) {
            _progress++;

            new AsyncTaskGetGroup(delegate.getContext(), this, group).execute();
        } else {
            // Finished
            protocol.syncJobComplete(null);
        }
    }

    /**
     *
     * AsyncWrapper request to fetch unfetched grade schemas from the server
     *
     * @param protocol SyncDelegate to handle AsyncWrapper callbacks
     */
    public void loadUnfetchedGradeSchemas(SyncDelegate protocol) {
        // Set before the first request because the grade schema callback continues with
        // _syncCallback.
        _syncCallback = protocol;
        gradesToFetch = GradeVO.selectUnfetchedItems(dbSession());
        _progress = 0;
        _numToGet = gradesToFetch.size();
        // Fetched one at a time from the head of gradesToFetch; asyncTaskGetGradeSchemaResult
        // removes the head and calls back here.
        fetchNextGradeSchema(protocol);
    }

    /**
     * Sequenced on from loadUnfetchedGradeSchemas
     */
    public void fetchNextGradeSchema(SyncDelegate protocol) {
        protocol.syncProgress(null, getString(R.string.FETCHING_DATA));
        GradeVO grade = null;
        if (gradesToFetch.size() > 0) {
            grade = gradesToFetch.get(0);
        }
        if (grade != null) {
            _progress++;

            new AsyncTaskGetGradeSchema(delegate.getContext(),this, grade).execute();
        } else {
            // Finished
            protocol.syncJobComplete(null);
        }
    }

    /**
     * Each entry pairs the name of one of this class's sync methods with a label. The list order
     * is the job order.
     */
    @Override
    public List<String[]> syncJobs() {

        // Inbox order: summaries, then content, then files before items, so that sendNextItem
        // finds attachments already marked submitted. Groups and grade schemas come last, after
        // content has registered them as unfetched.
        if (CONTEXT_IN == context) {
            List<String[]> syncProtocols = new ArrayList<>();
            syncProtocols.add(new String[]{ "loadSummaries", "syncing" });
            syncProtocols.add(new String[]{ "loadContentForSummaries", "fetching" });
            syncProtocols.add(new String[]{ "sendItemMedia", "sending" });
            syncProtocols.add(new String[]{ "sendItems", "sending" });
            syncProtocols.add(new String[]{ "loadUnfetchedGroups", "fetching" });
            syncProtocols.add(new String[]{ "loadUnfetchedGradeSchemas", "fetching" });
            return syncProtocols;
        } else if (CONTEXT_SENT == context) {
            List<String[]> syncProtocols = new ArrayList<>();
            syncProtocols.add(new String[]{ "loadSummaries", "syncing" });
            syncProtocols.add(new String[]{ "loadAssessmentContentForResponseSummaries", "fetching" });
            syncProtocols.add(new String[]{ "loadUnfetchedGroups", "fetching" });
            syncProtocols.add(new String[]{ "loadUnfetchedGradeSchemas", "fetching" });
            syncProtocols.add(new String[]{ "loadContentForSummaries", "fetching" });
            return syncProtocols;
        }
        return new ArrayList<>();
    }

    /**
     * @return this provider's list of setting definitions
     */
    @Override
    public List<SettingDef> settings() {
        // Two toggles, grouped under a single heading. The heading is the user's "csAssessment"
        // label in upper case followed by the settings word.
        List<SettingDef> settingsArray = new ArrayList<>();

        settingsArray.add(new SettingDef(getString(R.string.LARGE_TEXT), "assessment_textLarge", null));
        settingsArray.add(new SettingDef(getString(R.string.DARK_PAGE_BG), "assessment_bgPageDark", null));

        List<SettingDef> result = new ArrayList<>();
        result.add(new SettingDef(delegate.getModel().getUser().str("csAssessment").toUpperCase(Locale.getDefault()) + " " + getString(R.string.SETTINGS), null, settingsArray));

        return result;
    }

    @Override
    public List<SettingDef> settingsForView(Object fragment) {
        // Only AssessmentFragment gets these settings; other fragments get the superclass's
        // settings.
        if (fragment.getClass().equals(AssessmentFragment.class)) {
            return settings();
        }
        return super.settingsForView(fragment);
    }

    public Assessment currentAssessment() {
        return (Assessment) valueObject;
    }

    public void setContextObject(ContentContext contextObject) {
        setContextObject(contextObject, true);
    }

    public ContentContext getContextObject() {
        // Never returns null: a missing context is replaced by an empty one, whose flag checks
        // then fail.
        if (contextObject == null) {
            contextObject = new ContentContext(new HashMap<>());
        }
        return contextObject;
    }

    public void setContextObject(ContentContext contextObject, boolean reloadView) {
        this.contextObject = contextObject;
        if (this.contextObject == null) Log.i(getClass().getName(), "contextObject is null");
        // The two-argument form reloads only when asked. The three-argument form below always
        // notifies the delegate and passes both flags through.
        if (delegate != null && reloadView) {
            delegate.contentProviderDidReloadView();
        }
    }

    public void setContextObject(ContentContext contextObject, boolean reloadView, boolean clearView) {
        this.contextObject = contextObject;
        if (this.contextObject == null) Log.i(getClass().getName(), "contextObject is null");
        if (delegate != null) {
            delegate.contentProviderDidReloadView(reloadView, clearView);
        }
    }

    @Override
    public void setValueObjectByItemSummary(ItemSummary summary) {
        // The summary is stored first, so the checks that follow, such as currentIsCompleted, see
        // it.
        valueObjectSummary = summary;
        // Three lookups in turn: by the summary's item ID, by the summary's row ID, and by its
        // itemData. The last covers sent responses, whose itemData holds the template's ID.
        Assessment assessment = Assessment.selectById(dbSession(), summary.itemID(), type());
        if (assessment == null) {
            assessment = Assessment.selectByItemSummaryId(dbSession(), summary.getId());
        }
        if (assessment == null) {
            assessment = Assessment.selectById(dbSession(), summary.getItemData(), type());
        }
        if (assessment != null) {
            // Each opening resets privacy acceptance and the started flag and saves them. The
            // privacy and observee screens therefore appear again on every open.
            assessment.setPrivacyTextAccepted(false);
            assessment.setHasStarted(false);
            assessment.update();
            assessment.setDefaultsIfRequired();
            // Rebuilds the flag map from the assessment without reloading, then sets the value
            // object, also without reloading. A single reload is issued below.
            checkAssessmentContext(assessment);
            setValueObject(assessment, false);
            // An incomplete assessment with privacy text or an observational one reloads with
            // (true, false). Every other case uses the plain reload.
            if (!currentIsCompleted() && (assessment.hasPrivacyText() || assessment.getIsObservational())) {
                delegate.contentProviderDidReloadView(true, false);
            } else {
                delegate.contentProviderDidReloadView();
            }
        } else {
            Utils.showMessage(delegate.getContext(), getString(R.string.data_error));
        }
    }

    /// open or start an observational assessment for the given user:
    /// an existing observational link is reused, otherwise the assessment is duplicated and a new link is created
    public void prepareForClickThrough(ItemSummary summary, Object object) {
        valueObjectSummary = summary;

        Assessment assessment = Assessment.selectById(dbSession(), summary.itemID(), mailbox.getType());
        // Without a User, the assessment is shown as it is and no link or copy is made.
        if (object == null || !(object instanceof User)) {
            setValueObject(assessment, false);
            return;
        }

        User targetObserver = (User) object;

        ObservationalLink existingLink = null;

        // A completed summary reuses the first completed link that matches the given user, the
        // summary's user and the assessment. An open one reuses the incomplete link recorded
        // against the allocated assessment ID.
        if (summary.isCompleted()) {
            List<ObservationalLink> links = ObservationalLink.selectCompletedByObserver(dbSession(), targetObserver.getUserID(), summary.getUserID(), assessment.getAssessmentID());
            if (links.size() > 0) {
                existingLink = links.get(0);
            }
        } else {
            existingLink = ObservationalLink.selectIncompleteByOriginal(dbSession(), assessment.getAllocatedAssessmentID(), targetObserver.getUserID());
        }

        Assessment targetAssessment;

        if (existingLink == null) {
            // The copy keeps the answers; the original is reset, so the template can be observed
            // again for another user.
            targetAssessment = assessment.duplicate(dbSession());
            assessment.reset(dbSession());

            // define the cloned template's new identity
            targetAssessment.setIsObservational(false);
            targetAssessment.setAssessmentID(UUID.randomUUID().toString());

            existingLink = ObservationalLink.newInst(dbSession());
            existingLink.setOriginalAssessmentID(assessment.getAssessmentID());
            existingLink.setUserID(targetObserver.getUserID());
            existingLink.setAssessmentID(targetAssessment.getAssessmentID());
            // The link records the given User as its user and the signed-in user as observer.
            // numberOfItemsToSend and sendItems later find completed links through this observer
            // ID.
            existingLink.setObserverID(delegate.getModel().getUser().getUserID());

            dbSession().getObservationalLinkDao().update(existingLink);
            // The copy's summary is found through the copy's allocated assessment ID and the
            // link's user. It is then pointed at the copy's new ID and marked as a draft that has
            // started.
            ItemSummary summary1 = ItemSummary.selectById(targetAssessment.getAllocatedAssessmentID(), existingLink.getUserID(), summary.itemType());
            summary1.setItemID(targetAssessment.getAssessmentID());
            summary1.setDraft(true);

            User associatedUser = User.selectById(existingLink.getUserID());
            ItemSummaryAssociatedUser assocdUser = new ItemSummaryAssociatedUser();
            assocdUser.setItemSummary(summary1);
            assocdUser.setUser(associatedUser);
            delegate.dbSession().getItemSummaryAssociatedUserDao().insert(assocdUser);

            summary1.setDateStarted(new Date());
            summary1.update();
            targetAssessment.setItemSummaryID(summary1.getId());
            targetAssessment.update();
        } else {
            // When a link exists, the copy it names is opened instead of making another one.
            targetAssessment = Assessment.selectById(dbSession(), existingLink.getAssessmentID(), summary.itemType());
        }

        setValueObject(targetAssessment, false);
    }

    @Override
    public ItemSummary valueObjectSummary() {
        return valueObjectSummary;
    }

    public void checkAssessmentContext(Assessment assessment) {
        // Builds a fresh map, so flags set earlier, such as "forReview", are dropped. Mentor,
        // review and preview always start at "NO"; the others follow the assessment.
        Map<String, Object> context = new HashMap<>();
        context.put("selectPrivacyText", assessment.hasPrivacyText() ? "YES" : "NO");
        boolean platformProvidesPlacementData = (assessment.getEmailValidation());
        context.put("selectMentor", "NO");
        context.put("selectPlacement", assessment.getPlacement() ? "YES" : "NO");
        context.put("selectStudent", assessment.getIsObservational() ? "YES" : "NO");
        context.put("forReview", "NO");
        context.put("emailInvite", assessment.isEmailInvite() ? "YES" : "NO");
        context.put("previewAssessment", "NO");
        setContextObject(new ContentContext(context), false);
    }

    /**
     * sets the given context property to YES when the assessment needs that selection step
     * @param assessment Assessment
     * @param property String
     * @param performChecks boolean whether to apply the updated context and reload the view
     * @return bool true if the property was set
     */
    public boolean checkAssessment(Assessment assessment, String property, boolean performChecks) {
        // Only "selectMentor" and "forReview" can be switched on; any other property returns
        // false. A mentor is refused while this assessment's observational link is not completed,
        // and review is refused when tutor selection is disabled.
        if ("selectMentor".equals(property)) {
            ObservationalLink link = ObservationalLink.selectById(dbSession(), assessment.getAssessmentID());
            if (link != null) {
                if (!link.getObservationCompleted())
                    return false;
            }
        } else if ("forReview".equals(property)) {
            if (assessment.getDisableTutorSelection()) {
                return false;
            }
        } else {
            return false;
        }

        // Parses as (placement and observational) or (email validation and placement). Together
        // with the next line, the first branch is taken when the assessment is observational with
        // a placement, or uses email validation.
        boolean isPlacement = (assessment.isPlacement() && (assessment.isObservational()) || (assessment.isEmailValidation() && assessment.isPlacement()));
        boolean isNotPlacement = assessment.isEmailValidation();

        if ((isPlacement || isNotPlacement)) {
            ContentContext context = contextObject;
            if (context == null) {
                Map<String, Object> newMap = new HashMap<>();
                newMap.put(property, "YES");
                context = new ContentContext(newMap);
            } else {
                // An existing context is changed in place. The flag is therefore set even when
                // performChecks is false; a new context is applied only when performChecks is
                // true.
                context.data.put(property, "YES");
            }
            if (performChecks) {
                setContextObject(context, true, false);
            }
            return true;
        } else if ("forReview".equals(property)) {
            ContentContext context = contextObject;
            if (context == null) {
                Map<String, Object> newMap = new HashMap<>();
                newMap.put(property, "YES");
                context = new ContentContext(newMap);
            } else {
                context.data.put(property, "YES");
            }
            if (performChecks) {
                setContextObject(context, true, false);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean submittedMode() {
        return (valueObjectSummary != null && valueObjectSummary.isSubmitted());
    }

    @Override
    public boolean owns(String mailType) {
        // Claims exactly three mail types: upload interactions and individual and observational
        // assessments.
        return "uploadInteraction".equals(mailType) || "MyProgressIndividualAssessment".equals(mailType) || "MyProgressObservationalAssessment".equals(mailType);
    }

    @Override
    public String canOpen(ItemSummary summary) {
        Assessment assessment = Assessment.selectById(dbSession(), summary.itemID(), type());
        // Blocks opening a completed delayed-response item until the server has marked it
        // submitted. A null submitted flag counts as not submitted.
        if (assessment != null && assessment.getDelayedResponse() != null && assessment.getDelayedResponse() &&
                summary != null && summary.isCompleted() && (summary.getSubmitted() == null || !summary.getSubmitted())) {
            return String.format(getString(R.string.RESPONSE_NOT_AVAILABLE_TO_VIEW), delegate.getModel().getUser().str("csResponse_v"));
        }
        return super.canOpen(summary);
    }

    @Override
    public String canDelete(ItemSummary summary) {
        Assessment assessment = Assessment.selectById(dbSession(), summary.itemID(), type());
        // Deletion is refused in four cases: a completed but unsubmitted delayed response; an
        // email-validation assessment not emailed for later; an emailed-for-later item locked
        // after submit; and an emailed-for-later item completed but unsubmitted.
        if ((assessment != null && assessment.getDelayedResponse() != null && assessment.getDelayedResponse() &&
                summary != null && summary.isCompleted() && !summary.isSubmitted()) ||
                (assessment != null && assessment.getEmailValidation() != null && assessment.getEmailValidation() && !assessment.isEmailForLater()) ||
                (assessment != null && assessment.isEmailForLater() && summary.status() == ItemSummary.kLockedAfterSubmit) ||
                (assessment != null && assessment.isEmailForLater() && summary.isCompleted() && !summary.isSubmitted())) {
            return String.format(getString(R.string.RESPONSE_NOT_AVAILABLE_TO_DELETE), delegate.getModel().getUser().str("csResponse_v"));

        }
        return super.canDelete(summary);
    }

    @Override
    public void clear() {
        // The superclass clears first. After that, the answers are reset and the summary is
        // handled by its draft state.
        super.clear();
        if (currentAssessment() == null) return;
        currentAssessment().reset(dbSession());

        ItemSummary summary = ItemSummary.selectByIdAndType(currentAssessment().getAssessmentID(), type());
        if (summary != null) {
            // A draft is a local copy, so it is deleted with its assessment. A non-draft only goes
            // back to incomplete.
            if (summary.isDraft()) {
                deleteItemByItemSummary(summary);
                summary.delete();
            } else {
                summary.setCompleted(false);
                summary.update();
            }
        }
        currentValueObjectChild = null;
        setValueObject(null, false);
    }

    /**
     * gives the current assessment a new identity, keeping a reset copy under the old one where needed,
     * and marks its summary completed when all required fields and selections are present
     */
    public void checkComplete() {
        // Runs at most once per completion: an already completed summary returns at once.
        if (valueObject == null || (valueObjectSummary != null && valueObjectSummary.isCompleted())) {
            return;
        }
        ItemSummary summary = ItemSummary.selectByIdAndType(currentAssessment().getAssessmentID(), type());
        Assessment assessment = currentAssessment();
        if (assessment != null) {
            ObservationalLink observationLink = ObservationalLink.selectById(dbSession(), assessment.getAssessmentID());
            boolean draft = summary.isDraft();
            boolean isMultipleResponse = assessment.getSingleResponse();
            boolean observationalGroup = assessment.getIsObservational();
            // A reset copy is kept under the old assessment ID whenever the summary is not a draft
            // and getSingleResponse() is false. Its email-for-later flag is cleared, and its
            // duplicated summary is not a draft.
            if (!draft && !isMultipleResponse && (!observationalGroup || observationalGroup || observationLink == null)) {
                ItemSummary duplicateSummary = summary.duplicate();

                Assessment duplicateAssessment = assessment.duplicate(dbSession());

                duplicateAssessment.setAssessmentID(assessment.getAssessmentID());

                duplicateAssessment.setItemSummaryID(duplicateSummary.getId());

                duplicateAssessment.setIsEmailForLater(false);
                duplicateAssessment.reset(dbSession());

                duplicateSummary.setItemID(duplicateAssessment.getAssessmentID());
                duplicateSummary.setDraft(false);
                duplicateSummary.update();

                duplicateAssessment.update();
            }

            // The completed assessment takes a fresh UUID, and its summary and any observational
            // link follow it, leaving the old ID to the reset copy.
            String completeAssessmentID = UUID.randomUUID().toString();

            assessment.setAssessmentID(completeAssessmentID);

            summary.setItemID(assessment.getAssessmentID());

            if (observationLink != null) {
                observationLink.setAssessmentID(summary.getItemID());
                dbSession().getObservationalLinkDao().update(observationLink);
            }

            boolean allFieldsComplete = true;

            // An unfinished mandatory assessment counts as complete only when it is emailed for
            // later. Example: 80% done, mandatory, not emailed for later gives false.
            if (assessment.percentComplete() != 100 && assessment.isMandatory()) {
                allFieldsComplete = false;
                if (assessment.isEmailForLater()) {
                    allFieldsComplete = true;
                }
            } else {
                TimesheetDelegate timesheetDelegate = (TimesheetDelegate) delegate.providerOfType("Timesheet");
                UserPlacement t = UserPlacement.selectForUser(timesheetDelegate.dbSession(), delegate.getModel().getUser().getUserID());
                boolean hasPlacement = (t != null && t.getPlacements().size() > 0);
                // With placements available, a placement assessment is incomplete when it lacks a
                // placement ID, or an observational one lacks the mentor ID, and it also lacks
                // either the email-validation name or email.
                if (assessment.isPlacement() && hasPlacement) {
                    if ((assessment.getPlacementID() == null || (assessment.isObservational() && assessment.getPlacementMentorID() == null))
                            && (assessment.getEmailValidationName() == null || assessment.getEmailValidationName().length() <= 0 || assessment.getEmailValidationEmail() == null || assessment.getEmailValidationEmail().length() <= 0)) {
                        allFieldsComplete = false;
                    }
                } else {
                    // Otherwise at least one reviewer is required, unless tutor selection is
                    // disabled; a null disable flag counts as enabled.
                    if ((assessment.getDisableTutorSelection() == null || !assessment.getDisableTutorSelection()) && assessment.getReviewers().size() <= 0) {
                        allFieldsComplete = false;
                    }
                }
            }

            summary.setCompleted(allFieldsComplete);
            summary.setDateUpdated(new Date());
            assessment.setDateUpdated(summary.getDateUpdated());
            summary.setOptionalText1(assessment.dateString(delegate.getContext(), true));

            summary.setDraft(false);

            // A completed observation marks its link done and moves its summary into this
            // mailbox's type.
            if (observationLink != null) {
                observationLink.setObservationCompleted(true);
                dbSession().getObservationalLinkDao().update(observationLink);
                summary.setItemType(mailbox.getType());
            }
            summary.update();
            assessment.update();
        }
    }

    public boolean currentIsCompleted() {
        Assessment assessment = currentAssessment();
        // False without an assessment; otherwise it follows the stored summary's completed flag.
        if (assessment == null) return false;
        return valueObjectSummary() != null && valueObjectSummary().isCompleted();
    }

    @Override
    public boolean deleteItemByItemSummary(ItemSummary summary) {
        Assessment assessment = Assessment.selectByItemSummaryId(dbSession(), summary.getId());
        if (assessment == null) return false;

        // First removes the observational copies the current user made from this assessment that
        // are still incomplete, with their default reviewers and links. Completed copies stay.
        List<ObservationalLink> links = ObservationalLink.selectByOriginal(dbSession(), assessment.getAssessmentID(), delegate.getModel().getUser().getUserID());
        if (links != null) {
            for (ObservationalLink link : links) {
                ItemSummary obsAssessmentSummary = ItemSummary.selectByIdAndType(link.getAssessmentID(), type());
                if (!obsAssessmentSummary.isCompleted()) {
                    Assessment oAssessment = Assessment.selectById(dbSession(), link.getAssessmentID(), type());
                    List<AssessmentDefaultReviewer> defaultReviewers = AssessmentDefaultReviewer.selectByAssessmentId(dbSession(), oAssessment.getId());
                    dbSession().getAssessmentDefaultReviewerDao().deleteInTx(defaultReviewers);
                    oAssessment.delete();
                    dbSession().getObservationalLinkDao().delete(link);
                }
            }
        }

        // When this assessment is itself an observational copy, its link and the row tying its
        // user to the item are removed. The summary row is left to the caller.
        ObservationalLink associatedLink = ObservationalLink.selectById(dbSession(), assessment.getAssessmentID());
        if (associatedLink != null) {
            dbSession().getObservationalLinkDao().delete(associatedLink);
            User associatedUser = User.selectById(associatedLink.getUserID());
            if (associatedUser != null) {
                ItemSummaryAssociatedUser associatedUserArtifact = ItemSummaryAssociatedUser.selectForItemAndUser(assessment.getId(), associatedUser.getId());
                if (associatedUserArtifact != null)
                    associatedUserArtifact.delete();
            }
        }

        assessment.deleteChildren(dbSession());
        assessment.delete();

        return true;
    }

    /**
     * @param sender MenuItem
     */
    @Override
    public void menuAction(Object sender) {

        if (currentAssessment() == null) return;

        // A draft duplicate is created only for a summary with no observational link that is
        // neither completed nor a draft.
        ItemSummary summary = ItemSummary.selectByIdAndType(currentAssessment().getAssessmentID(), type());

        ObservationalLink observationLink = ObservationalLink.selectById(dbSession(), summary.itemID());

        Assessment duplicateAssessment;
        ItemSummary duplicateSummary;

        boolean complete = (observationLink == null) && !summary.isCompleted() && !summary.isDraft();
        if (complete) {
            // A single-response, non-invite assessment is only flagged as a draft in place; no
            // copy is made.
            if (currentAssessment().isSingleResponse() && !currentAssessment().isEmailInvite()) {
                summary.setDraft(true);
                summary.update();
            } else {

                // Otherwise the answers move to a copy with a new UUID, and the current assessment
                // is reset.
                duplicateAssessment = currentAssessment().duplicate(dbSession());
                duplicateAssessment.setAssessmentID(UUID.randomUUID().toString());

                currentAssessment().reset(dbSession());

                duplicateSummary = summary.duplicate();
                duplicateSummary.setItemID(duplicateAssessment.getAssessmentID());

                // An invite copy is saved as completed and dated; any other copy becomes a draft.
                // Copies are never favourites.
                if (duplicateAssessment.isEmailInvite()) {
                    duplicateSummary.setCompleted(true);
                    duplicateSummary.setDateUpdated(new Date());
                    duplicateAssessment.setDateUpdated(duplicateSummary.getDateUpdated());
                    duplicateSummary.setOptionalText1(duplicateAssessment.dateString(delegate.getContext(), true));
                } else {
                    duplicateSummary.setDraft(true);
                }

                duplicateSummary.setFavourite(false);
                duplicateSummary.update();

                duplicateAssessment.setItemSummaryID(duplicateSummary.getId());
                duplicateAssessment.update();
            }
        }
    }

    public String get_OppositeMailboxName(String mailboxName) {
        // Maps between assessment and response mailboxes in both directions, except that
        // "MsfResponse" maps one way. Any other name returns null. Example:
        // "MyProgressObservationalAssessment" gives "MyProgressObservationalResponse".
        if (mailboxName.equals("MyProgressResponse")) {
            return "MyProgressIndividualAssessment";
        }
        if (mailboxName.equals("MyProgressObservationalResponse")) {
            return "MyProgressObservationalAssessment";
        }
        if (mailboxName.equals("MyProgressIndividualAssessment")) {
            return "MyProgressResponse";
        }
        if (mailboxName.equals("MyProgressObservationalAssessment")) {
            return "MyProgressObservationalResponse";
        }
        if (mailboxName.equals("MsfResponse")) {
            return "MyProgressMsfAssessment";
        }

        return null;
    }

    public DaoSession dbSession() {
        if (daoSession == null) {
            // Opened lazily on first use, from a database named after databaseName() with "-db"
            // appended.
            DaoMaster.OpenHelper upgradeHelper = new AssessmentUpdateHelper(delegate.getContext(), databaseName() + "-db", null);
            db = upgradeHelper.getWritableDatabase();
            daoMaster = new DaoMaster(db);

            // The upgrade from 1 to 20 is forced when the opened database already reports schema
            // version 20, that is the DAO's version, and the app version number is below 6.0.
            if (db.getVersion() == daoMaster.getSchemaVersion() && daoMaster.getSchemaVersion() == 20 && delegate.appVersionNumber() < 6.0) {
                upgradeHelper.onUpgrade(db, 1,20);
            }

            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // async callbacks

    @Override
    public void asyncTaskGetItemSummariesResult(int responseCode, String msg) {
        // A null body becomes empty, and the JSON parse below then throws into the catch.
        if (msg == null) msg = "";
        else msg = msg.trim();

        // Returns before syncJobComplete, so the job chain stops here after onUnauthorized.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            // current access token has expired
            onUnauthorized();
            return;
        } else if (responseCode == WebServiceUtils.RESPONSE_OK) {

            try {

                JSONArray payload = new JSONArray(msg);
                String currentUserID = delegate.getModel().getUser().getUserID();

                com.brirotor.mkmbase.model.base.DaoSession daoSession = delegate.dbSession();

                Log.v(mailbox.getType(), "received " + payload.length() + " items");

                for (int i = 0; i < payload.length(); i++) {
                    JSONObject dict = payload.getJSONObject(i);
                    JSONObject itemData = Utils.dictForKey("itemData", dict);

                    String identifier = Utils.stringForKey("id", dict);
                    // Deleted summaries are found as well, so a remote record can restore or skip
                    // one that was deleted locally.
                    ItemSummary itemSummary = ItemSummary.selectByIdIgnoringDeletion(identifier, type());
                    if (itemSummary != null) {
                        // handle remote deletions
                        int status = Utils.intForKey("status", dict);
                        if (itemSummary.isMarkedForDeletion()) {
                            // a locally deleted item is only restored when the server reports status 5
                            if (status == 5) {
                                itemSummary.setMarkedForDeletion(false);
                                itemSummary.setContentReady(false);
                            } else {
                                continue;
                            }
                        }
                        // An identifier waiting in _itemsToHide is hidden once and then removed
                        // from that list.
                        if (_itemsToHide != null && _itemsToHide.contains(identifier)) {
                            itemSummary.setHidden(true);
                            _itemsToHide.remove(identifier);
                        } else {
                            itemSummary.setHidden(itemSummary.isHidden());
                        }
                        String deadlineString = Utils.stringForKey("deadline", itemData);
                        if (deadlineString.length() > 0) {
                            try {
                                Date deadline = Utils.apiFormatter().parse(deadlineString);
                                // The deadline and its copies on completed allocation matches
                                // change only when the parsed date differs. An unparsable date is
                                // printed and ignored.
                                if (!deadline.equals(itemSummary.getDeadline())) {
                                    itemSummary.setDeadline(deadline);
                                    updateDeadlinesOnAllocationMatches(itemSummary);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        String deadlineActionString = Utils.stringForKey("deadlineAction", itemData);
                        itemSummary.setDeadlineAction(deadlineActionString);

                        // sent items emailed for later need their content fetched again
                        if (CONTEXT_SENT == context && itemSummary.status() == ItemSummary.kLockedAfterSubmit) {
                            // A locally emailed-for-later response is flagged not content-ready,
                            // so its content is fetched again.
                            Assessment assessment = Assessment.selectById(dbSession(), itemSummary.itemID(), itemSummary.itemType());
                            if (assessment != null) {
                                if (assessment.isEmailForLater()) {
                                    itemSummary.setContentReady(false);
                                }
                            }
                        }
                        // statuses 4 and 100 are local states that the server status must not overwrite
                        if (itemSummary.status() != ItemSummary.kLocked && itemSummary.status() != ItemSummary.kLockedAfterSubmit) {
                            itemSummary.setStatus(status);
                            itemSummary.update();
                        }

                        // A withdrawn item is removed with its assessment, associated users and
                        // summary, and the rest of its record is skipped.
                        if (status == ItemSummary.kWithDrawn) {
                            deleteItemByItemSummary(itemSummary);
                            ItemSummaryAssociatedUser.deleteAllForItem(itemSummary.getId());
                            itemSummary.delete();
                            continue;
                        }

                        // A summary without an ordinal gets 99999.
                        if (itemSummary.getOrdinal() == null) {
                            itemSummary.setOrdinal(99999);
                        }
                        itemSummary.update();
                    }
                    // A record is mapped in fully when it is new or its content is not ready. In
                    // the sent context every record is mapped again.
                    if (itemSummary == null || !itemSummary.isContentReady() ||
                        (itemSummary != null && CONTEXT_SENT == context)) {

                        itemSummary = ItemSummary.mapInOrCreate(dict, 0, mailbox.getType());

                        // The context decides both flags: sent records are completed and
                        // submitted, inbox records are neither.
                        itemSummary.setCompleted(CONTEXT_SENT == context);
                        itemSummary.setSubmitted(CONTEXT_SENT == context);
                        itemSummary.setFavourite(false);
                        itemSummary.setUserID(currentUserID);
                        if (_itemsToHide != null && _itemsToHide.contains(identifier)) {
                            itemSummary.setHidden(true);
                            _itemsToHide.remove(identifier);
                        } else {
                            itemSummary.setHidden(false);
                        }
                        // A missing or empty "ordinal" becomes 0.
                        String ordinalString = Utils.stringForKey("ordinal", itemData);
                        if (ordinalString != null && ordinalString.length() > 0) {
                            itemSummary.setOrdinal(Utils.intForKey("ordinal", itemData));
                        } else {
                            itemSummary.setOrdinal(0);
                        }
                        // Each category is mapped into a mailbox under this one and linked to the
                        // summary.
                        JSONArray categories = Utils.arrayForKey("categories", itemData);
                        if (categories != null && categories.length() > 0) {
                            for (int j = 0; j < categories.length(); j++) {
                                Mailbox categoryMailbox = Mailbox.mapInOrCreateCategory(categories.getJSONObject(j), getMailbox());
                                CategoryItemSummary.selectOrCreate(delegate.dbSession(), categoryMailbox, itemSummary);
                            }
                        }

                        String deadlineString = Utils.stringForKey("deadline", itemData);
                        if (deadlineString.length() > 0) {
                            try {
                                Date deadline = Utils.apiFormatter().parse(deadlineString);
                                itemSummary.setDeadline(deadline);
                                updateDeadlinesOnAllocationMatches(itemSummary);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        String deadlineActionString = Utils.stringForKey("deadlineAction", itemData);
                        itemSummary.setDeadlineAction(deadlineActionString);
                        if (CONTEXT_SENT == context) {
                            // the ID of the assessment this item is a response to
                            itemSummary.setItemData(Utils.stringForKey("allocatedAssessmentId", itemData));
                            itemSummary.setName(Utils.stringForKey("allocatedAssessmentName", itemData));
                            itemSummary.setDesc(Utils.stringForKey("allocatedAssessmentDescription", itemData));
                            String assessorNameString = Utils.stringForKey("assessorName", itemData);
                            if (assessorNameString.length() > 0) {
                                itemSummary.setOptionalText2(String.format(getString(R.string.OBSERVED_BY), assessorNameString));
                            }
                            String dateSubmittedString = Utils.stringForKey("dateSubmitted", itemData);
                            if (dateSubmittedString.length() > 0) {
                                try {
                                    Date submittedDate = Utils.apiFormatter().parse(dateSubmittedString);
                                    itemSummary.setDateCreated(submittedDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The "submitted on" text is set first and replaced below for
                            // emailed-for-later responses, which show when the observer's copy was
                            // received.
                            itemSummary.setOptionalText1(getString(R.string.SUBMITTED_ON) + " " + Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(itemSummary.getDateCreated()));
                            Assessment assessment = Assessment.selectById(dbSession(), itemSummary.itemID(), type());
                            // A stub assessment with only IDs and type is created when none
                            // exists, so later lookups find a row before content arrives.
                            if (assessment == null) {
                                assessment = Assessment.newInst(dbSession());
                                assessment.setItemSummaryID(itemSummary.getId());
                                assessment.setAssessmentID(itemSummary.itemID());
                                assessment.setType(type());
                                itemSummary.setIsNew(true);
                                assessment.update();
                            }
                            if (assessment.isEmailForLater()) {
                                String emailedToObserverDateSubmittedString = Utils.stringForKey("dateSubmitted", itemData);
                                if (emailedToObserverDateSubmittedString.length() > 0) {
                                    Date submittedDate = Utils.apiFormatter().parse(emailedToObserverDateSubmittedString);
                                    String submittedFormatted = Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(submittedDate);
                                    itemSummary.setOptionalText1(String.format(getString(R.string.EMAILED_TO_OBSERVER_RECEIVED_AT), submittedFormatted));
                                }
                            } else {
                                itemSummary.setOptionalText1(getString(R.string.SUBMITTED_ON) + " " + Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(itemSummary.getDateCreated()));
                            }
                            itemSummary.update();
                            Log.v("response assessment", itemSummary.itemID());
                        } else {
                            // Inbox records are always refetched after mapping, and shown as new.
                            itemSummary.setContentReady(false);
                            itemSummary.setIsNew(true);
                            // Each user in "assessed" is stored, and linked to the summary unless
                            // that link already exists.
                            JSONArray assessedObj = Utils.arrayForKey("assessed", dict);
                            if (assessedObj != null) {
                                for (int assessedCursor = 0; assessedCursor < assessedObj.length(); assessedCursor++) {
                                    JSONObject assessedDict = assessedObj.getJSONObject(assessedCursor);
                                    User user = User.mapInOrCreate(assessedDict);
                                    ItemSummaryAssociatedUser p = ItemSummaryAssociatedUser.selectForItemAndUser(itemSummary.getId(), user.getId());
                                    if (p == null) {
                                        ItemSummaryAssociatedUser assocdUser = new ItemSummaryAssociatedUser();
                                        assocdUser.setItemSummary(itemSummary);
                                        assocdUser.setUser(user);
                                        daoSession.getItemSummaryAssociatedUserDao().insert(assocdUser);
                                    }
                                }
                            }
                            itemSummary.setDeployerID(Utils.stringForKey("releasedBy", itemData));
                            itemSummary.update();
                            Assessment assessment = Assessment.selectById(dbSession(), itemSummary.itemID(), type());
                            if (assessment == null) {
                                assessment = Assessment.newInst(dbSession());
                                assessment.setItemSummaryID(itemSummary.getId());
                                assessment.setAssessmentID(itemSummary.itemID());
                                // observational when the item has associated (assessed) users
                                assessment.setIsObservational(itemSummary.getAssociatedUsers().size() > 0);

                                // Example: "msfEmailAddresses" of 3 sets a minimum of 3 invites
                                // and makes it an email invite; a missing or zero value leaves it
                                // a normal assessment.
                                assessment.setMinEmailInvites(Utils.intForKey("msfEmailAddresses", itemData));
                                assessment.setIsEmailInvite(assessment.getMinEmailInvites() > 0);
                                assessment.setType(type());
                            }
                            // Item data is mapped into new and existing assessments alike.
                            assessment.mapInItemDataFromDict(dbSession(), dict);
                            // The date text is filled only when the summary has none yet.
                            if (itemSummary.getOptionalText1() == null || itemSummary.getOptionalText1().length() == 0) {
                                itemSummary.setOptionalText1(assessment.dateString(delegate.getContext(), false));
                            }
                            itemSummary.update();
                            if (itemSummary.status() == ItemSummary.kWithDrawn) {
                                deleteItemByItemSummary(itemSummary);
                                ItemSummaryAssociatedUser.deleteAllForItem(itemSummary.getId());
                                itemSummary.delete();
                            }
                        }
                    }
                }
                // Old deletion-marked summaries are purged and the sync date moved forward only
                // after the whole payload has been handled.
                ItemSummary.deleteMarkedForDeletionOlderThan(3, getMailbox().getType());
                mailbox.setLastSynced(new Date());
                mailbox.update();
            } catch (Exception e) {
                AppEvent.log("Exception", type(), null, true, AppEvent.APP, e);
            }
            ((MKMAppDelegate) delegate).invalidateLeftMenuItems();
            updateComplete();
        }
        // Non-OK, non-unauthorized codes reach this line without touching any data.
        _syncCallback.syncJobComplete(null);
    }

    @Override
    public void asyncTaskGetItemContentResult(int responseCode, String msg, Object tag) {
        // Unauthorized stops the chain. Any other failure leaves the summary not content-ready and
        // moves on to the next summary of the current phase.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        } else if (responseCode != WebServiceUtils.RESPONSE_OK) {
            // tag the summary (the item) as still not having content ready
            ((ItemSummary) tag).setContentReady(false);
            ((ItemSummary) tag).update();
            // move on to the next item
            loadNextSummaryOfThisPhase(_syncCallback);
        } else {
            DaoSession session = dbSession();
            ItemSummary itemSummary = (ItemSummary) tag;

            try {
                JSONObject payload = new JSONObject(msg);

                if (CONTEXT_IN == this.context) {
                    // Inbox content is mapped into the assessment under the summary's item ID.
                    Assessment assessment = Assessment.mapInOrCreate(session, payload, itemSummary.itemID(), type());
                    JSONObject itemData = Utils.dictForKey("itemData", payload);
                    // Each tutor ID in "selectedTutors" becomes a reviewer row and a default
                    // reviewer for the assessment. A bad entry is printed and skipped.
                    JSONArray selectedTutors = Utils.arrayForKey("selectedTutors", itemData);
                    if (selectedTutors != null) {
                        List<AssessmentDefaultReviewer> defaultReviewers = assessment.getDefaultReviewers();
                        for (int t = 0; t < selectedTutors.length(); t++) {
                            try {
                                String reviewerID = selectedTutors.getString(t);
                                AssessmentDefaultReviewer d = AssessmentDefaultReviewer.selectOrCreate(session, assessment, (Reviewer) Reviewer.selectOrCreateById(session, reviewerID));
                                defaultReviewers.add(d);
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }
                    JSONArray hiddenAssessmentItemIdentifiers = Utils.arrayForKey("hiddenAssessmentItemIdentifiers", itemData);
                    assessment.hideItems(hiddenAssessmentItemIdentifiers);
                    assessment.update();
                    // Media download starts with the assessment's resource list, and the failure
                    // flag is cleared for this item.
                    _mediaItemsToGet = assessment.resourcesList();
                    getMediaItemFailed = false;
                    getNextItemResource(itemSummary);
                } else if (CONTEXT_SENT == this.context) {
                    // In the sent context, an "AssessmentTest" payload is a template requested by
                    // the template phase. Any other payload is a response.
                    if ((Utils.stringForKey("mailboxItemType", payload)).equals("AssessmentTest")) {
                        Assessment assessment = Assessment.mapInOrCreate(session, payload, itemSummary.itemID(), type());
                        assessment.setAssessmentID(itemSummary.itemID());
                        assessment.update();
                        _mediaItemsToGet = assessment.resourcesList();

                        Log.i("Assessment","RESPONSE CONTENT - assessmemt, fetching resources for a.template" + itemSummary.itemID());

                        getMediaItemFailed = false;
                        getNextItemPreResponseResource(itemSummary);
                    } else {
                        String itemID = Utils.stringForKey("id", payload);
                        JSONObject result = Utils.dictForKey("result", payload);
                        JSONArray itemResults = Utils.arrayForKey("itemResults", result);
                        JSONArray hiddenAssessmentItemIdentifiers = Utils.arrayForKey("hiddenAssessmentItemIdentifiers", payload);

                        // A response is matched by its own ID first, then by the template ID it
                        // carries.
                        Assessment assessment = Assessment.selectById(session, itemID, type());
                        if (assessment == null) {
                            itemID = Utils.stringForKey("allocatedAssessmentId", payload);
                            assessment = Assessment.selectById(session, itemID, type());
                        }
                        if (assessment != null) {
                            String placementID = Utils.stringForKey("placementId", payload);
                            String locationId = Utils.stringForKey("locationId", payload);
                            String placementName = Utils.stringForKey("placementName", payload);
                            String locationName = Utils.stringForKey("locationName", payload);
                            // A placement is recorded only when both IDs are non-empty; they are
                            // joined with "/". Example: "P7" and "L2" give "P7/L2".
                            if (placementID.length() > 0 && locationId.length() > 0) {
                                assessment.setPlacementID(placementID + "/" + locationId);
                                assessment.setPlacementName(placementName);
                                assessment.setLocationName(locationName);
                                assessment.setPlacement(true);
                            }
                            assessment.mapInResults(session, itemResults);
                            assessment.hideItems(hiddenAssessmentItemIdentifiers);
                            itemSummary.setCompleted(true);
                            itemSummary.setSubmitted(true);
                            itemSummary.setContentReady(true);
                            String observedStudentId = Utils.stringForKey("observedStudentId", payload);
                            // An observed student unknown locally is inserted as a bare User with
                            // only its ID, then linked to the summary once.
                            if (observedStudentId.length() > 0) {
                                User studentUser = User.selectById(observedStudentId);
                                if (studentUser == null) {
                                    studentUser = new User();
                                    studentUser.setUserID(observedStudentId);
                                    Delegate.inst().dbSession().getUserDao().insert(studentUser);
                                }
                                ItemSummaryAssociatedUser p = ItemSummaryAssociatedUser.selectForItemAndUser(itemSummary.getId(), studentUser.getId());
                                if (p == null) {
                                    ItemSummaryAssociatedUser assocdUser = new ItemSummaryAssociatedUser();
                                    assocdUser.setItemSummary(itemSummary);
                                    assocdUser.setUser(studentUser);
                                    delegate.dbSession().getItemSummaryAssociatedUserDao().insert(assocdUser);
                                }
                            }
                            itemSummary.update();
                            assessment.setEmailValidationName(Utils.stringForKey("assessorName", payload));
                            assessment.setEmailValidationEmail(Utils.stringForKey("assessorEmailAddress", payload));
                            assessment.update();
                            // Responses download their response resources rather than the
                            // template's resources.
                            _mediaItemsToGet = assessment.responseResourcesList();

                            Log.i("Assessment","RESPONSE CONTENT - response ("+ _progress + "/" + _numToGet +"), fetching resources for " + itemID);
                            Log.i("Assessment","mediaItemsToGet = " + _mediaItemsToGet.size());

                            getMediaItemFailed = false;
                            getNextItemResource(itemSummary);
                        } else {
                            // A response without a local assessment or template is skipped, and
                            // its summary stays not content-ready.
                            loadContentForNextSummary(_syncCallback);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppEvent.log("Exception", type(), null, true, AppEvent.APP, e);
                itemSummary.setContentReady(false);
                itemSummary.update();
                loadNextSummaryOfThisPhase(_syncCallback);
            }
        }
    }

    /**
     * Moves on with the loader of the phase under way: in the sent context the templates are
     * loaded first (loadingResponses false), then the responses.
     */
    private void loadNextSummaryOfThisPhase(SyncDelegate protocol) {
        // The sent context carries two loaders. loadingResponses tells which one is running, so a
        // failure continues the same queue.
        if (CONTEXT_SENT == this.context && !loadingResponses) {
            loadAssessmentContentForNextResponseSummary(protocol);
        } else {
            loadContentForNextSummary(protocol);
        }
    }

    @Override
    public void asyncTaskGetItemResourceResult(MkmVO item, int responseCode, byte[] resourceData) {
        Log.i("Assessment", (context == CONTEXT_SENT ? "RESPONSE RESOURCE CONTENT" : "RESOURCE CONTENT"));
        ItemSummary result = (ItemSummary) item;

        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        }
        // Unauthorized stops the chain. Otherwise the head is removed on failure and on success
        // alike, so one bad resource cannot stall the queue.
        if (responseCode != WebServiceUtils.RESPONSE_OK) {
            getMediaItemFailed = true;
            // move on to the next item
            _mediaItemsToGet.remove(0);
        } else {
            Map<String, String> resourceToGet = _mediaItemsToGet.get(0);
            String fileExtension = resourceToGet.get("ext");
            // The stored extension drops a leading dot: ".png" is stored as "png".
            if (fileExtension.startsWith(".")) {
                fileExtension = fileExtension.substring(1);
            }
            String filename = resourceToGet.get("src");
            // The entry's "private" value of "YES" is passed to the file store. A store failure is
            // only logged, and the queue still moves on.
            boolean isPrivate = "YES".equals(resourceToGet.get("private"));
            if (!Utils.storeFileData(delegate.getContext(), resourceData, filename, fileExtension, isPrivate)) {
                Log.v(getClass().getSimpleName(), "couldn't store " + filename);
            }

            resourceToGet.get("type").equals("img");
            _mediaItemsToGet.remove(0);
        }
        // Continues with the loader that started this resource: templates before loadingResponses
        // is set, otherwise responses.
        if (CONTEXT_SENT == context && !loadingResponses) {
            getNextItemPreResponseResource(result);
        } else {
            getNextItemResource(result);
        }
    }

    @Override
    public void asyncTaskPostItemResult(ItemSummary result, int responseCode, String msg) {
        // Unauthorized stops the chain. Every other code continues with the next item, and only OK
        // updates the item's status.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        } else {
            if (responseCode == WebServiceUtils.RESPONSE_OK) {
                doSentItemStatusCheck(msg, result);
            }
            sendNextItem(_syncCallback);
        }
    }

    @Override
    public void asyncTaskPostItemContentResult(ItemSummary result, int responseCode, String msg) {
        // On OK, the head attachment is marked submitted. The head is then removed whatever the
        // code, and the next file is sent.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        } else {
            if (responseCode == WebServiceUtils.RESPONSE_OK) {
                Attachment attachment = _mediaItemsToSend.get(0).data;
                attachment.setSubmitted(true);
                attachment.setSubmitted(true);
                attachment.update();
                doSentItemStatusCheck(msg, result);
            }

            if (_mediaItemsToSend.size() > 0) {
                _mediaItemsToSend.remove(0);
            }
            sendNextItemMedia(_syncCallback);
        }
    }

    @Override
    public void asyncTaskSubmitResponseResult(ItemSummary result, int responseCode, String msg) {
        // Unauthorized stops the chain; OK records the submission.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        } else if (responseCode == WebServiceUtils.RESPONSE_OK) {
            doSentItemStatusCheck(msg, result);
        } else {
            try {
                // Other codes are read as an error body. ErrorCode 1 with StatusCode 204 only adds
                // a message; a body that does not parse is logged with the code and text attached.
                JSONObject d = new JSONObject(msg);
                int errorCode = Utils.intForKey("ErrorCode", d);
                int statusCode = Utils.intForKey("StatusCode", d);
                if (errorCode == 1 && statusCode == 204) {
                    // the response was redundant
                    _syncCallback.appendMessage(result.getName() + " " + getString(R.string.MSG_REDUNDANT));
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    e.addSuppressed(new RuntimeException("responseCode = " + responseCode + ", msg = " + msg));
                }
                AppEvent.log("Exception", type(), null, true, AppEvent.APP, e);
            }
        }
        // Every outcome except unauthorized moves on to the next item.
        sendNextItem(_syncCallback);
    }

    @Override
    public void asyncTaskSubmitResponseResourceResult(ItemSummary result, int responseCode, String msg) {
        // Unauthorized stops the chain; success and "fileNotFound" both count as done.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        } else if (responseCode == WebServiceUtils.RESPONSE_OK || "fileNotFound".equals(msg)) {
            // clear any earlier failure so the parent assessment can be submitted
            if (_sendMediaItemFailedIDs.containsKey(result.itemID())) {
                _sendMediaItemFailedIDs.remove(result.itemID());
            }
            Attachment attachment = _mediaItemsToSend.get(0).data;
            attachment.setSubmitted(true);
            attachment.update();
        } else {
            // The item ID is flagged so that sendNextItem holds that assessment back during this
            // run.
            _sendMediaItemFailedIDs.put(result.itemID(), "YES");
        }
        if (_mediaItemsToSend.size() > 0) {
            _mediaItemsToSend.remove(0);
        }
        sendNextItemMedia(_syncCallback);
    }

    @Override
    public void asyncTaskGetTCListsResult(int responseCode, String msg) {
        // Nothing follows this result in the code shown: OK text is passed to the delegate for
        // parsing.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
        } else if (responseCode == WebServiceUtils.RESPONSE_OK) {
            delegate.parseTcLists(msg);
        }
    }

    @Override
    public void asyncTaskGetGroupResult(GroupVO group, int responseCode, String msg) {
        // Unauthorized stops the chain without fetching further groups.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        }
        if (responseCode == WebServiceUtils.RESPONSE_OK) {
            GroupOption[] groups;
            try {
                JSONArray array = new JSONArray(msg);
                groups = new GroupOption[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Options are keyed by the group's row ID and their position in the array,
                    // then saved in one transaction.
                    GroupOption groupOption = GroupOption.mapInOrCreate(dbSession(), obj, group.getId(), i);
                    groupOption.setOwner(group);
                    groups[i] = groupOption;
                }
                dbSession().getGroupOptionDao().updateInTx(groups);
                // The group is marked fetched only when every option mapped. A parse failure is
                // logged and the group stays unfetched.
                group.setFetched(true);
                group.update();
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    e.addSuppressed(new RuntimeException("responseCode = " + responseCode + ", msg = " + msg));
                }
                AppEvent.log("Exception", type(), null, true, AppEvent.APP, e);
            }
            // remove the fetched group, stored or not, and move on to the next one
            if (groupsToFetch.size() > 0) {
                groupsToFetch.remove(0);
            }
            fetchNextGroup(_syncCallback);
        } else {
            try {
                // flag item for retry later
                ItemSummary summary = ItemSummary.selectById(group.getOwner().getOwner().getOwner().getOwner().getAssessmentID(), delegate.getModel().getUser().getUserID(), mailbox.getType());
                if (summary != null) {
                    summary.setContentReady(false);
                    summary.update();
                }
                if (groupsToFetch.size() > 0) {
                    groupsToFetch.remove(0);
                }
            } catch (NullPointerException e) {
                // When an owner along that chain is null, that group object is removed from the
                // list instead of the head.
                e.printStackTrace();
                groupsToFetch.remove(group);
            }
            fetchNextGroup(_syncCallback);
        }
    }

    @Override
    public void asyncTaskGetGradeSchemaResult(GradeVO grade, int responseCode, String msg) {
        // Unauthorized stops the chain without fetching further schemas.
        if (responseCode == WebServiceUtils.UNAUTHORIZED) {
            onUnauthorized();
            return;
        }
        if (responseCode == WebServiceUtils.RESPONSE_OK) {
            GradeOption[] grades;
            try {
                JSONArray array = new JSONArray(msg);
                grades = new GradeOption[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Options are keyed by the schema's row ID and their position in the array,
                    // then saved in one transaction.
                    GradeOption go = GradeOption.mapInOrCreate(dbSession(), obj, grade.getId(), i);
                    go.setOwner(grade);
                    grades[i] = go;
                }
                dbSession().getGradeOptionDao().updateInTx(grades);
                // Marked fetched only when every option mapped; a parse failure leaves the schema
                // unfetched.
                grade.setFetched(true);
                grade.update();
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    e.addSuppressed(new RuntimeException("responseCode = " + responseCode + ", msg = " + msg));
                }
                AppEvent.log("Exception", type(), null, true, AppEvent.APP, e);
            }
            // remove the returned schema, stored or not, from the array; notify that we're ready for the next one
            if (gradesToFetch.size() > 0) {
                gradesToFetch.remove(0);
            }
            fetchNextGradeSchema(_syncCallback);
        } else {
            try {
                // flag item for retry later
                ItemSummary summary = ItemSummary.selectById(grade.getOwner().getOwner().getOwner().getOwner().getAssessmentID(), delegate.getModel().getUser().getUserID(), mailbox.getType());
                if (summary != null) {
                    summary.setContentReady(false);
                    summary.update();
                }
                if (gradesToFetch.size() > 0) {
                    gradesToFetch.remove(0);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                // When an owner is null, that schema object is removed from the list rather than
                // the head.
                gradesToFetch.remove(grade);
            }
            fetchNextGradeSchema(_syncCallback);
        }
    }

    private void doSentItemStatusCheck(String msg, ItemSummary itemSummary) {
        // Only the bodies "null", "submitted" or empty count as accepted. Any other body leaves
        // the item unsubmitted and uncounted.
        if ("null".equals(msg) || "submitted".equals(msg) || msg.length() == 0) {
            Assessment assessment = Assessment.selectById(dbSession(), itemSummary.itemID(), itemSummary.itemType());
            // A hidden item's template is reset, and its summary is cleared of dates and
            // completion, so it can be answered again.
            if (itemSummary.isHidden()) {
                Assessment originalAssessment = Assessment.selectById(dbSession(), assessment.getAllocatedAssessmentID(), assessment.getType());
                originalAssessment.reset(dbSession());
                ItemSummary originalItemSummary = ItemSummary.selectById(originalAssessment.getAssessmentID(), delegate.getModel().getUser().getUserID(), originalAssessment.getType());
                originalItemSummary.setDateUpdated(null);
                originalItemSummary.setDateStarted(null);
                originalItemSummary.setCompleted(false);
                originalItemSummary.update();
            }

            // Emailed-for-later assessments move to the "MyProgressResponse" type and are locked
            // after submit. They show the send time and the observer's name and email.
            if (assessment.isEmailForLater()) {
                assessment.setType("MyProgressResponse");
                assessment.update();

                itemSummary.setStatus(ItemSummary.kLockedAfterSubmit);
                itemSummary.setItemType("MyProgressResponse");
                String sentAt = Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(new Date());
                itemSummary.setOptionalText1(String.format(getString(R.string.EMAILED_TO_OBSERVER_AT), sentAt));
                itemSummary.setDesc(assessment.getEmailValidationName() + ", " + assessment.getEmailValidationEmail());
                itemSummary.setDeployerID(null);
            }

            // Every accepted item is flagged submitted and new, with submission status "0", and
            // counted under SENT.
            itemSummary.setSubmissionStatus("0");
            itemSummary.setSubmitted(true);
            itemSummary.setIsNew(true);
            itemSummary.update();
            _syncCallback.countFor(delegate.getModel().getUser().str("csAssessments_v")).increment(SyncCount.SyncCountType.SENT);
        }
    }

    public void appendItemsToHide(List<String> ids) {
        if (_itemsToHide == null) {
            _itemsToHide = new ArrayList<>();
        }
        // New identifiers join those still pending from earlier calls, and all of them are checked
        // again.
        _itemsToHide.addAll(ids);

        Iterator<String> identifiers =  _itemsToHide.iterator();
        List<ItemSummary> itemSummaries = new ArrayList<>();
        while (identifiers.hasNext()) {
            String identifier = identifiers.next();
            // Summaries are looked up by ID and the current user. An identifier with no summary
            // yet stays pending for the summary sync to apply.
            ItemSummary summary = ItemSummary.selectById(identifier, delegate.getModel().getUser().getUserID());
            if (summary != null) {
                // Each summary hidden here leaves the pending list and takes one off the RECEIVED
                // count, so _syncCallback must be set.
                if (!summary.isHidden()) {
                    summary.setHidden(true);
                    itemSummaries.add(summary);
                    identifiers.remove();
                    _syncCallback.countFor(context == CONTEXT_SENT ? delegate.getModel().getUser().str("csResponses_v") : delegate.getModel().getUser().str("csAssessments_v")).decrement(SyncCount.SyncCountType.RECEIVED);
                }
            }
        }
        // All newly hidden summaries are saved in a single transaction.
        delegate.dbSession().getItemSummaryDao().updateInTx(itemSummaries);
    }

    public void clearDownMainView() {
        ((MKMAppDelegate) delegate).clearDownMainView();
    }

    @Override
    public boolean isFunction() {
        return false;
    }

    @Override
    public void onLoggedOut() {
        super.onLoggedOut();
        // Dropping the flags makes the next getContextObject start from an empty context.
        contextObject = null;
    }

    @Override
    public boolean wantsBottomBar() {
        return false;
    }

    @Override
    public String titleIdentifier() {
        return "Assessment";
    }

    @Override
    public String titleIdentifierPlural() {
        return "Assessments";
    }

    /**
     * copies the item's deadline to the completed assessments allocated from the same assessment
     * @param itemSummary ItemSummary
     */
    private void updateDeadlinesOnAllocationMatches(ItemSummary itemSummary) {
        // Nothing is copied when the item has no assessment or the assessment has no allocated ID.
        // Matching summaries are looked up with the item's own type.
        Assessment assessment = Assessment.selectById(dbSession(), itemSummary.itemID(), itemSummary.itemType());
        if (assessment != null) {
            if (assessment.getAllocatedAssessmentID() != null) {
                List<Assessment> assessments = Assessment.selectCompletedAllocationMatches(dbSession(), assessment.getAllocatedAssessmentID());
                for (Assessment a : assessments) {
                    ItemSummary s = ItemSummary.selectByIdAndType(a.getAssessmentID(), itemSummary.itemType());
                    if (s != null) {
                        s.setDeadline(itemSummary.getDeadline());
                        s.update();
                    }
                }
            }
        }
    }

}
