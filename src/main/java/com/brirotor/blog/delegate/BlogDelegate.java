/*
 * Content provider for blog entries. It picks the fragment and menu from the context object, opens
 * the blog database lazily, and runs two sync jobs. sendItems and sendItemMedia reset the counters
 * and start a chain: each submit task reports back to this class as its listener, the result
 * methods record the outcome and call sendNextItem or sendNextItemMedia, and the chain stops with
 * syncJobComplete when nothing is left. A 404 sends the same item again through the V5 task. Both
 * chains share _progress and _numToSend.
 */
package com.brirotor.blog.delegate;

import android.database.sqlite.SQLiteDatabase;

import com.brirotor.blog.R;
import com.brirotor.blog.constants.BlogConstants;
import com.brirotor.blog.fragment.BlogFragment;
import com.brirotor.blog.fragment.TutorFragment;
import com.brirotor.blog.model.base.Blog;
import com.brirotor.blog.model.base.BlogAttachment;
import com.brirotor.blog.model.base.DaoMaster;
import com.brirotor.blog.model.base.DaoSession;
import com.brirotor.blog.model.migration.BlogUpdateHelper;
import com.brirotor.blog.service.AsyncTaskSubmitEntry;
import com.brirotor.blog.service.AsyncTaskSubmitEntryResource;
import com.brirotor.blog.service.AsyncTaskSubmitEntryResourceV5;
import com.brirotor.blog.service.AsyncTaskSubmitEntryV5;
import com.brirotor.blog.service.listener.IAsyncTaskSubmitEntryListener;
import com.brirotor.blog.service.listener.IAsyncTaskSubmitEntryResourceListener;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.WebServiceUtils;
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

public class BlogDelegate extends AppProvider implements IAsyncTaskSubmitEntryListener, IAsyncTaskSubmitEntryResourceListener {
	
	private ItemSummary item;

    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;

	List<java.util.Map<String,MkmVO>> _mediaItemsToSend;
	int _numToSend;
	int _progress;

	private ContentContext contextObject = null;

	/**
	 * Picks the options menu resource from the fragment that xibClass currently selects.
	 */
	public int actionMenu()
    {
        int r = R.menu.blog_menu_none;
        Class<?> xibClass = this.xibClass();
        if(xibClass == BlogFragment.class)
        {
            // An open blog whose summary is completed gets the completed menu; with no value
            // object, as for a new entry, the full blog menu is used.
            if(this.valueObject != null)
            {
                if((ItemSummary.selectByIdAndType(this.currentBlog().getBlogID(), this.type())).isCompleted())
                    r = R.menu.blog_menu_completed;
                else
                    r = R.menu.blog_menu;
            }
            else
            {
                r = R.menu.blog_menu;
            }
        }
        else if(xibClass == TutorFragment.class)
        {
            r = R.menu.blog_menu_none;
        }
        else
        {
            // Screens this class does not handle fall back to the superclass menu.
            r = super.actionMenu();
        }
        return r;
    }

	public int icon() { return R.drawable.blog_icon; }

	public boolean hasItems() { return false; }

	public boolean hasNewItems() { return false; }

	public int numberOfNewItems() { return 0; }

	public boolean wantsBottomBar() { return false; }

	@Override
	public boolean returnsToPrevious() {
		// Back goes to the previous screen only from the blog fragment, not from the tutor picker.
		return this.xibClass() == BlogFragment.class;
	}

	public MenuItem navigation(MenuItem sender) { return null; }

	public String name()
	{
		String r = super.name();
		// When the inherited name is the plain "Blog" identifier, the NEW_BLOG_ENTRY string is
		// filled in with the active user's csBlog_v term.
		if(r.equals(BlogConstants.BLOG))
        {
            User activeUser = this.delegate.getModel().getUser();
            r = String.format(delegate.getContext().getString(R.string.NEW_BLOG_ENTRY), activeUser.str(BlogConstants.CSBLOG_V));
        }
		return r;
	}

	/**
	 * The preference is stored as text for each user; Boolean.parseBoolean gives true only for
	 * "true" in any letter case, so a missing value turns the feature off.
	 */
	public boolean isFunction() { return Boolean.parseBoolean(Utils.retrieveUserPreference(BlogConstants.kBLOG_ENABLED, delegate.getModel().getUser().getUserID())); }

	public Class<?> xibClass()
	{
		// Only a context whose selectTutors value is exactly "YES" opens the tutor picker; in
		// every other case, including no context, the blog fragment is used.
		if(null != this.contextObject && this.contextObject.getString(BlogConstants.kCONTEXT_SELECT_TUTORS).equals("YES")) {
			return TutorFragment.class;
		}

		return BlogFragment.class;
	}

	public String titleIdentifier() { return BlogConstants.BLOG; }

	public String titleIdentifierPlural() { return BlogConstants.BLOGS; }

	public List<ItemSummary> items() { return new ArrayList<ItemSummary>(); }

    public MkmVO selectItemByID(String itemID) {return Blog.selectById(this.dbSession(), itemID);}

	/**
	 * Each entry pairs a method name on this class with a status key. Entries are listed before
	 * media because media uploads need the submitted ID that the entry sync stores.
	 */
	public List<String[]> syncJobs()
	{
		List<String[]> rtrn = new ArrayList<String[]>();
		rtrn.add(new String[]{"sendItems", "sending"});
		rtrn.add(new String[]{"sendItemMedia", "sending"});
		return rtrn;
	}

	public int numberOfItemsToSend() { return ItemSummary.selectCompleteAndUnsentItemsToSubmit(BlogConstants.BLOG).size(); }

	public void sendItems(SyncDelegate syncCallback) {
		syncCallback.addSyncCount(SyncCount.SyncCountType.SENT, BlogConstants.BLOGS, this.getString(R.string.MSG_NUM_SENT_OK));
		// The total is taken before sending so progress reads, for example, "1/3", "2/3", "3/3"
		// for three pending entries.
		this._numToSend = this.numberOfItemsToSend();
		this._progress = 0;
		super.sendItems(syncCallback);
	}

	public ItemSummary sendNextItem(SyncDelegate syncCallback)
	{
		// The superclass picks the next pending summary; null means nothing is left to send.
		ItemSummary itemSum = super.sendNextItem(syncCallback);
		if(itemSum != null) {
			_progress++;
			String processMsg = this.getString(R.string.SENDING) + " " + this.delegate.getModel().getUser().str(BlogConstants.CSBLOGS_V) + ": " + _progress + "/" + _numToSend;
			Blog item = (Blog) Blog.selectById(this.dbSession(), itemSum.itemID());
			try {
				// The JSON carries the summary's user ID and its update time formatted by
				// Utils.dateTimeFormatter.
				AsyncTaskSubmitEntry taskSubmitEntry = new AsyncTaskSubmitEntry(this.delegate.getContext(), this, itemSum, item.toJSONResponse(itemSum.getUserID(), Utils.dateTimeFormatter().format(itemSum.getDateUpdated())), syncCallback, processMsg);
				taskSubmitEntry.execute();
			} catch (Exception e) {
				e.printStackTrace();
				// If building or starting the task throws, the method calls itself to go on to the
				// next item. _progress was already increased, so the skipped item still counts
				// toward the total.
				this.sendNextItem(syncCallback);
			}
		}
		else
		{
			// nothing left to send, finish this sync job
			_syncCallback.syncJobComplete(null);
		}
		return itemSum;
	}
		
	public void sendItemMedia(SyncDelegate syncCallback)
	{	
		// Each map in the queue holds one entry, from a blog item ID to its unsent attachment, for
		// completed but unsent blog summaries.
		List<ItemSummary> itemSummaries = ItemSummary.selectCompleteAndUnsentItems(BlogConstants.BLOG);
		_mediaItemsToSend = Blog.selectUnsentMediaItemsForIDs(dbSession(), itemSummaries);
		_progress = 0;
		_numToSend = _mediaItemsToSend.size();
		this.sendNextItemMedia(syncCallback);
	}
	
	public void sendNextItemMedia(SyncDelegate syncCallback)
	{
		super.sendNextItemMedia(syncCallback);
		
		Map<String, MkmVO> itemAttachmentDict = null;
		// Only the head of the queue is read here. The head is removed in the result callback, so
		// the chain moves forward only after each upload reports back.
		if(_mediaItemsToSend.size() > 0)
		{
			itemAttachmentDict = _mediaItemsToSend.get(0);
		}

		if(itemAttachmentDict != null)
		{
			_progress++;
			String processingMsg = this.getString(R.string.SENDING) + " " + delegate.getModel().getUser().str(BlogConstants.CSBLOG_V) + " " + this.getString(R.string.FILE) + ": " + _progress + "/" + _numToSend;
			// Each map has a single key, the owning blog's item ID.
			String itemID = itemAttachmentDict.keySet().iterator().next();
			ItemSummary summary = ItemSummary.selectByIdAndType(itemID, this.type());
			BlogAttachment attachment = (BlogAttachment)itemAttachmentDict.get(itemID);
			// Sends the parent blog's submitted ID, which doSentItemStatusCheck stored during the
			// entry sync.
			AsyncTaskSubmitEntryResource task = new AsyncTaskSubmitEntryResource(this.delegate.getContext(), this, summary, attachment.getOwnedBy().getSubmittedID(), attachment.getFilename(), attachment.getOriginalFilePath(), attachment.getFiledata(), syncCallback, processingMsg);
			task.execute();
		}
		else
		{
			// no attachments left to send, finish this sync job
			_syncCallback.syncJobComplete(null);
		}
	}

	// marks the summary completed and fills it from the blog entry
	public void publish(Blog postWrapper, ItemSummary summary)
	{
		summary.setDateUpdated(new Date());
		summary.setCompleted(true);
		summary.setName(postWrapper.getTitle());
		summary.setDesc(postWrapper.getText());
		// The blog must have an attachment, because its filename is read here.
		summary.setOptionalText1(postWrapper.getAttachment().getFilename());
		summary.setContentReady(true);
		summary.update();
	}

	// getters and setters
	public ItemSummary getItem() { return item; }
	public void setItem(ItemSummary item) { this.item = item; }
	public Blog currentBlog() { return (Blog)this.valueObject; }

	/**
	 * The one-argument form always refreshes the view.
	 */
	public void setContextObject(ContentContext contextObject) {
		this.setContextObject( contextObject, true);
	}
	public ContentContext getContextObject() {
		return this.contextObject;
	}
	public void setContextObject(ContentContext contextObject, boolean shouldRefreshView) {
		this.contextObject = contextObject;
		if(this.delegate != null && shouldRefreshView)
			this.delegate.contentProviderDidReloadView();
	}
	/**
	 * Unlike the other setters, this one always reloads and passes on the push and animation
	 * flags.
	 */
	public void setContextObject(ContentContext contextObject, boolean willPush, boolean animated) {
		this.contextObject = contextObject;
		if(this.delegate != null)
			this.delegate.contentProviderDidReloadView(willPush, animated);
	}

	@Override
	public void setValueObjectByItemSummary(ItemSummary summary)
	{
		this.valueObjectSummary = summary;
		this.setValueObject((Blog)Blog.selectById(this.dbSession(), summary.itemID()), false);
		// The current child is cleared so no child object from the previous blog remains after the
		// switch.
		this.currentValueObjectChild = null;
		this.delegate.contentProviderDidReloadView(true);
	}

	/**
	 * Opens the database named databaseName() plus "-db" on the first call and reuses the same
	 * session after that.
	 */
	public DaoSession dbSession() {
		if(this.daoSession == null) {
			DaoMaster.OpenHelper helper = new BlogUpdateHelper(this.delegate.getContext(), this.databaseName() + "-db", null);
			db = helper.getWritableDatabase();
			daoMaster = new DaoMaster(db);

			// SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the
			// schema version. When both are already 3 on an app version below 6.0, the upgrade
			// from 1 to 3 is run explicitly.
			if (db.getVersion() == daoMaster.getSchemaVersion() &&
                daoMaster.getSchemaVersion() == 3 &&
                delegate.appVersionNumber() < 6.0) {
				helper.onUpgrade(db,1,3);
			}

			daoSession = daoMaster.newSession();
		}
		return this.daoSession;
	}

    public void asyncTaskSubmitEntryResourceResult(ItemSummary sentSummary, int code, String data)
    {
        // A null body becomes empty, and the success check below treats an empty body as success.
        if (data == null)
        {
            data = "";
        }
        else
        {
            data = data.trim();
        }

        // exceptional status code returned
        if (code != WebServiceUtils.RESPONSE_OK)
        {
            // A 404 uploads the same queue head again through the V5 task and returns, so the head
            // is neither removed nor skipped.
            if(code == 404)
            {
                // endpoint not found, try again with the V5 service
                java.util.Map<String,MkmVO> itemAttachmentDict = null;
                if(_mediaItemsToSend.size() > 0)
                {
                    itemAttachmentDict = _mediaItemsToSend.get(0);
                }

                String processingMsg = this.getString(R.string.SENDING) + " " + delegate.getModel().getUser().str(BlogConstants.CSBLOG_V) + " " + this.getString(R.string.FILE) + ": " + _progress + "/" + _numToSend;
                ItemSummary summary = ItemSummary.selectByIdAndType(sentSummary.itemID(), this.type());
                // The head's attachment is looked up by the sent summary's item ID, so the head is
                // expected to belong to that summary.
                BlogAttachment attachment = (BlogAttachment)itemAttachmentDict.get(sentSummary.itemID());
                AsyncTaskSubmitEntryResourceV5 task = new AsyncTaskSubmitEntryResourceV5(this.delegate.getContext(), this, summary, attachment.getOwnedBy().getSubmittedID(), attachment.getFilename(), attachment.getFiledata(), _syncCallback, processingMsg);
                task.execute();
                return;
            }
            else
            {
                //We'll remove attachment from queue
                //because it was not submitted OK
                if(_mediaItemsToSend.size() > 0)
                    _mediaItemsToSend.remove(0);
            }
        }
        else
        {
            // successful response
            if ( data.length() == 0 || data.contains( "0000 - Success" ) )
            {
                java.util.Map<String,MkmVO> itemAttachmentDict = _mediaItemsToSend.get(0);
                BlogAttachment attachment = (BlogAttachment)itemAttachmentDict.get(itemAttachmentDict.keySet().iterator().next());

                attachment.setSubmitted(true);
                attachment.update();

                // The attachment's blog summary is marked submitted, and one SENT is counted for
                // each uploaded attachment.
                ItemSummary summary = (ItemSummary) ItemSummary.selectById(attachment.getOwnedBy().getBlogID(), delegate.getModel().getUser().getUserID(), this.type());
                summary.setSubmitted(true);
                this._syncCallback.countFor("Blogs").increment(SyncCount.SyncCountType.SENT);
                summary.update();
            }

            // Any OK response removes the head, even if the body does not report success, so such
            // an attachment is not tried again in this run.
            if(this._mediaItemsToSend.size() > 0)
                this._mediaItemsToSend.remove(0);
        }
        // Continues the chain with the inherited sync callback.
        this.sendNextItemMedia(_syncCallback);
    }

	public void asyncTaskSubmitEntryResult(ItemSummary sentSummary, int code, String data)
	{
		if (data == null)
		{
			data = "";
		}
		else
		{
			data = data.trim();
		}

		// exceptional status code returned
		if (code != WebServiceUtils.RESPONSE_OK)
		{
			// Status codes other than OK and 404 fall through to the next entry without marking
			// this one.
			if(code == 404)
			{
				// endpoint not found, try again with the V5 service
				String processingMsg = this.getString(R.string.SENDING) + " " + delegate.getModel().getUser().str(BlogConstants.CSBLOG_V) + " " + getString(R.string.FILE) + ": " + _progress + "/" + _numToSend;
				Blog item = (Blog) Blog.selectById(this.dbSession(), sentSummary.itemID());
				try {
					AsyncTaskSubmitEntryV5 taskSubmitEntry = new AsyncTaskSubmitEntryV5(this.delegate.getActivity(), this, sentSummary, item.toJSONResponseV5(sentSummary.getUserID(), Utils.dateTimeFormatter().format(sentSummary.getDateUpdated())), _syncCallback, processingMsg);
					taskSubmitEntry.execute();
				} catch (Exception e) {
					e.printStackTrace();
					this.sendNextItem(_syncCallback);
				}
				return;
			}
		}
		else
		{
			try
			{
				// The body must be a JSON array. If parsing fails, the error is logged and the
				// chain moves on.
				JSONArray obj = new JSONArray(data);
				doSentItemStatusCheck(obj, sentSummary);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		this.sendNextItem(_syncCallback);
	}
	
	/**
	 * The first array element must be the success marker. When a second element exists, it is
	 * parsed as a JSON object and its BlogPostId becomes the blog's submitted ID while the summary
	 * stays unsubmitted, so the media upload later marks it submitted. For example, ["0000 -
	 * Success", "{\"BlogPostId\":\"x\"}"] stores "x". A one-element reply marks the summary
	 * submitted and counts it as sent.
	 */
	private void doSentItemStatusCheck( JSONArray json, ItemSummary sentSummary )
	{
		try
		{
			// successful return code is "0000 - Success"
			if( "0000 - Success".equals( json.getString(0) ) )
			{
				// check for result object in returned array
				if( 1 < json.length() )
				{
					// get result object
					String resultString = json.getString(1);
					JSONObject resultObj = new JSONObject(resultString);

					Blog item = (Blog) Blog.selectById(this.dbSession(), sentSummary.itemID());
					item.setSubmittedID(resultObj.getString("BlogPostId"));
					item.update();
				}
				else
				{
					sentSummary.setSubmitted(true);
					this._syncCallback.countFor("Blogs").increment(SyncCount.SyncCountType.SENT);
					sentSummary.update();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
