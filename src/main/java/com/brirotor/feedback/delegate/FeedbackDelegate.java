/*
 * Provides the feedback module's list screen and runs a chained, callback-driven sync of feedback
 * items into a local greenDAO database. loadSummaries requests item summaries and stores them as
 * ItemSummary rows. loadContentForSummaries then works through unready summaries one at a time:
 * each content result maps a Feedback and starts its resource downloads, and each resource result
 * requests the next download. Once a summary's resources are done it is marked content-ready and
 * the chain moves on through loadContentForNextSummary, which ends the job via _syncCallback when
 * no summary is left. Each request starts only after the previous result arrives, so the counters
 * and media list are shared across these callbacks.
 */
package com.brirotor.feedback.delegate;

import android.database.sqlite.SQLiteDatabase;

import com.brirotor.feedback.R;
import com.brirotor.feedback.constants.FeedbackConstants;
import com.brirotor.feedback.fragment.FeedbackListFragment;
import com.brirotor.feedback.model.base.DaoMaster;
import com.brirotor.feedback.model.base.DaoSession;
import com.brirotor.feedback.model.base.Feedback;
import com.brirotor.feedback.model.migration.FeedbackUpdateHelper;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummaryAssociatedUser;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetItemContent;
import com.brirotor.mkmbase.service.AsyncTaskGetItemResource;
import com.brirotor.mkmbase.service.AsyncTaskGetItemSummaries;
import com.brirotor.mkmbase.service.WebServiceUtils;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemContentListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemResourceListener;
import com.brirotor.mkmbase.service.listener.IAsyncTaskGetItemSummariesListener;
import com.brirotor.mkmbase.sync.SyncCount;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDelegate extends AppProvider implements IAsyncTaskGetItemSummariesListener, IAsyncTaskGetItemContentListener, IAsyncTaskGetItemResourceListener {
	
	/**
	 * db, daoMaster and daoSession are created together on the first dbSession call and reused
	 * after that.
	 */
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	    
	/**
	 * _numToGet and _progress feed the "n/total" sync message and are reset at the start of each
	 * content pass.
	 */
	int _numToGet;
	int _progress;
	int _currentIndex; // which of items to get content for

	/**
	 * Media items still to download for the current feedback; the head is requested, then removed
	 * once it arrives, so an empty list means the item is finished.
	 */
	List<Map<String, String>> _mediaItemsToGet = new ArrayList<Map<String, String>>();
	boolean _getMediaItemFailed;
	
	@Override
	public int icon() {
		return R.drawable.empty;
	}
	
	@Override
	public Class<?> xibClass() {
		return FeedbackListFragment.class; 
	}
	
	@Override
	public boolean wantsBottomBar() {
		return false;
	}
	
	@Override
	public boolean isFunction() {
		return false;
	}
	
	@Override
	public MenuItem navigation(MenuItem item) {
		return null;
	}
	
	@Override
	public boolean hasItems() {
		// True when at least one summary of this module's type is stored.
		return (items().size() > 0);
	}
	
	public List<ItemSummary> items() {
		 return ItemSummary.selectItems(type());
	}
	
	public int numberOfItemsToSend() {
		return 0;
	}
	
	@Override
	public int numberOfNewItems() {
		return ItemSummary.selectNewItems(type()).size();
	}
	
	@Override
	public int numberOfItemsToGet() {
		return ItemSummary.selectContentUnreadyItems(mailbox.getType()).size();
	}
	
	@Override
	public String titleIdentifier() {
		return FeedbackConstants.FEEDBACK;
	}
	
	@Override
	public String titleIdentifierPlural() {
		return FeedbackConstants.FEEDBACK;
	}
	
	public MkmVO selectItemByID(String ID) {
		return Feedback.selectById(dbSession(), ID);
	}
	 
	public void loadSummaries(SyncDelegate delegate) {
		super.loadSummaries(delegate);
		
		// Passes the mailbox's last sync time along with the request; the reply arrives in
		// asyncTaskGetItemSummariesResult.
		new AsyncTaskGetItemSummaries(this.delegate.getContext(), this, mailbox.getType(), mailbox.getLastSynced(), delegate, getString(R.string.FETCHING_DATA)).execute();
	}
		
	@Override
	public void loadContentForSummaries(SyncDelegate delegate) {
		// The total is fixed here from the unready count, so the progress message's denominator
		// does not shrink as items become ready.
		_numToGet = numberOfItemsToGet();
		_progress = 0;
		delegate.addSyncCount(SyncCount.SyncCountType.RECEIVED, FeedbackConstants.FEEDBACKS, getString(R.string.MSG_NUM_RECEIVED_OK));
		super.loadContentForSummaries(delegate);
	}
	
	public ItemSummary loadContentForNextSummary(SyncDelegate delegate) {
		ItemSummary summary = super.loadContentForNextSummary(delegate);
		
		if (summary != null) {
			_progress++;
			// For the third of ten items this reads the SYNCING string, a space, the user's
			// csFeedbacks_v label, then ": 3/10".
			String message = getString(R.string.SYNCING) + " " + this.delegate.getModel().getUser().str("csFeedbacks_v") + ": " + _progress + "/" + _numToGet;
			new AsyncTaskGetItemContent(this.delegate.getContext(), this, summary.itemID(), mailbox.getType(), delegate, message).execute();
		}
		else {
			// No summary is left, so the content pass ends here.
			_syncCallback.syncJobComplete(null);
		}
		
		return summary;
	}
	
	public void getNextItemResource(MkmVO valueObject) {
		Feedback feedback = (Feedback) valueObject;
		
		// An empty list means every resource for this feedback has been fetched.
		if (_mediaItemsToGet.size() == 0) {
			// done with summary
   			
   			if (!_getMediaItemFailed) {
				// The summary is marked content-ready, with the feedback comment as its
				// description, only when no resource failed; otherwise it is left unchanged.
				ItemSummary summary = ItemSummary.selectByIdAndType(feedback.getFeedbackID(), type()); 
				summary.setContentReady(true);
				summary.setDesc(feedback.getComment());
				summary.update();
				_syncCallback.countFor(FeedbackConstants.FEEDBACKS).increment(SyncCount.SyncCountType.RECEIVED);
			}
			
			loadContentForNextSummary(_syncCallback);
		}
		else {
		
			// Only the head item is requested; asyncTaskGetItemResourceResult removes it on
			// success and calls back here for the next one.
			Map<String, String> mediaItem = _mediaItemsToGet.get(0);
			new AsyncTaskGetItemResource(this.delegate.getContext(), this, (MkmVO) feedback, mailbox.getType(), feedback.getFeedbackID(), mediaItem.get("src"), _syncCallback, getString(R.string.FETCHING_DATA)).execute();
   
		}
	}
	
	@Override
	public List<String[]> syncJobs() {
		List<String[]> list = new ArrayList<String[]>();
		
		// Summary and content jobs run only in the CONTEXT_IN content context; in any other
		// context the list stays empty.
		if (ContentContext.CONTEXT.CONTEXT_IN == context) {
			list.add(new String[] { "loadSummaries", "syncing" });
			list.add(new String[] { "loadContentForSummaries", "fetching" });
		}
		
		return list;
	}
	
	@Override
	public void setValueObjectByItemSummary(ItemSummary item) {
		setValueObject( (Feedback) Feedback.selectById(dbSession(), item.itemID()), false);
		// Clears any child selected under the previous value object.
		currentValueObjectChild = null;
	}
	
	
    public DaoSession dbSession() {
        if ( daoSession == null ) {
            // The database file is the provider's databaseName plus "-db", e.g. "x" gives "x-db";
            // getWritableDatabase runs the helper's create or upgrade hooks as needed.
            DaoMaster.OpenHelper helper = new FeedbackUpdateHelper( delegate.getContext(), this.databaseName() + "-db", null );
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster( db );
            
         	// When the stored version already equals schema version 3, no upgrade runs on open, so
         	// for app versions below 6.0 the helper's onUpgrade is called directly with versions 1
         	// to 1.
         	if (db.getVersion() == daoMaster.getSchemaVersion() && daoMaster.getSchemaVersion() == 3 && delegate.appVersionNumber() < 6.0) {
        		helper.onUpgrade(db, 1, 1);
        	}
         	
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }
	
	@Override
	public void asyncTaskGetItemSummariesResult(int result, String received) {
		// A null body becomes an empty string before parsing.
		received = received == null ? "" : received.trim();
		
		if (result != WebServiceUtils.RESPONSE_OK) {
			
			// A failed request ends the job without touching the stored summaries or the
			// last-synced time.
			_syncCallback.syncJobComplete(null);
		}
		else {
			try {
				JSONArray list = new JSONArray(received);
				String userID = delegate.getModel().getUser().getUserID();
				
				com.brirotor.mkmbase.model.base.DaoSession session = delegate.dbSession();
				
				for (int i = 0; i < list.length(); i++) {
					JSONObject dict = list.getJSONObject(i);
					// Looks the summary up by "id" including rows marked for deletion, so deleted
					// items are skipped instead of being recreated.
					ItemSummary dailyCheckInSummary = ItemSummary.selectByIdIgnoringDeletion(Utils.stringForKey("id", dict), type());
					if (dailyCheckInSummary == null || !dailyCheckInSummary.isMarkedForDeletion()) {
						// Only new or not-yet-content-ready summaries are refreshed; content-ready
						// ones keep their local state.
						if (dailyCheckInSummary == null || !dailyCheckInSummary.isContentReady()) {
							dailyCheckInSummary = ItemSummary.mapInOrCreate(dict,  0, mailbox.getType());
							dailyCheckInSummary.setCompleted(false);
							dailyCheckInSummary.setContentReady(false);
							dailyCheckInSummary.setFavourite(false);
							dailyCheckInSummary.setIsNew(true);
							dailyCheckInSummary.setUserID(userID);
							dailyCheckInSummary.setItemType(mailbox.getType());
							dailyCheckInSummary.setOptionalText1(Utils.stringForKey("authorName", dict));
							// The created date is read back from the updated date on the mapped
							// summary.
							dailyCheckInSummary.setDateCreated(dailyCheckInSummary.getDateUpdated());
							
							JSONArray assessed = Utils.arrayForKey("assessed", dict);
							if (assessed != null) {
								List<ItemSummaryAssociatedUser> assocs = new ArrayList<ItemSummaryAssociatedUser>();
								for (int a = 0; a < assessed.length(); a++) {
									JSONObject obj = assessed.getJSONObject(a);
									User user = User.mapInOrCreate(obj);
									
									// Existing user links are left alone; only missing ones are
									// collected, and they are inserted together in one
									// transaction.
									ItemSummaryAssociatedUser badge = ItemSummaryAssociatedUser.selectForItemAndUser(dailyCheckInSummary.getId(), user.getId());
								
									if (badge == null) { // add new badge
										badge = new ItemSummaryAssociatedUser();  
										badge.setItemSummary(dailyCheckInSummary);  
										badge.setUser(user);
										assocs.add(badge);
									}
								}
								
								session.getItemSummaryAssociatedUserDao().insertInTx(assocs);
							}
							
							dailyCheckInSummary.update();
						}
					}
				}
				 
		        // clear out deleted items 
				ItemSummary.deleteMarkedForDeletionOlderThan(3, getMailbox().getType());
				mailbox.setLastSynced(new Date());
				mailbox.update();
				
			} catch (Exception e) {
				AppEvent.log("Exception", type(), null, true, AppEvent.APP, e);
			}
			
			// Runs on the OK path whether or not parsing threw, so the job always completes.
			updateComplete();
			_syncCallback.syncJobComplete(null);
		}
		
		return;
	}
	
	@Override
	public void asyncTaskGetItemContentResult(int result, String received, Object userInfo) {
		if (result != WebServiceUtils.RESPONSE_OK) {
			// A failed content request skips this summary and moves on to the next.
			loadContentForNextSummary(_syncCallback);
		}
		else {
			DaoSession session = dbSession(); 
			try {
				JSONObject dict = new JSONObject(received);
				
				// Mapped into this module's own database through dbSession, unlike the summaries
				// and users written through delegate.dbSession.
				Feedback feedback = (Feedback) Feedback.mapInOrCreate(session, dict);
				ItemSummary summary = ItemSummary.selectByIdAndType(feedback.getFeedbackID(), type());
				summary.setOptionalText1(feedback.getAuthorName());
				summary.update();
				
				// The failure flag is reset for each feedback before its resource downloads start.
				_getMediaItemFailed = false;
				getNextItemResource(feedback);
		   } catch (JSONException e) {
				e.printStackTrace();
				// Unparseable content is skipped, and the chain continues with the next summary.
				loadContentForNextSummary(_syncCallback);
			}
		}
	}

	@Override
	public void asyncTaskGetItemResourceResult(MkmVO valueObject, int responseCode, byte[] resourceData) {
		
		if (responseCode != WebServiceUtils.RESPONSE_OK) { // something wrong with Feedback - just move on
			// A failed download moves straight to the next summary without marking this one
			// content-ready.
			loadContentForNextSummary(_syncCallback);
		}
		else {
			// Drops the item just fetched, which is the head that getNextItemResource requested.
			_mediaItemsToGet.remove(0);
			getNextItemResource(valueObject);
		}
	}
}
