/*
 * Customises the shared app delegate for this product by supplying branding colours and images,
 * the activities to launch, the about text and a notification back stack. At login it restores the
 * Dropbox token, writes fixed colour preferences, seeds sync flags from configuration and then
 * rebuilds the content providers. setupContentProviders turns each of the user's mailboxes into an
 * assessment or feedback delegate, chosen by mailbox type. It groups those delegates under shared
 * favourites, outbox, drafts and archive delegates, then appends optional modules. leftMenuItems
 * relabels the inbox entries, and selectInitialMenuItem walks those menu items to choose the first
 * screen to open.
 */
package com.brirotor.myprogress.delegate;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.app.TaskStackBuilder;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.blog.delegate.BlogDelegate;
import com.brirotor.dashboard.delegate.DashboardDelegate;
import com.brirotor.feedback.delegate.FeedbackDelegate;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.ArchiveDelegate;
import com.brirotor.mkmapp.delegate.DraftsDelegate;
import com.brirotor.mkmapp.delegate.FavouritesDelegate;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.delegate.OutboxDelegate;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.Mailbox;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.activity.MyprogressLoginActivity;
import com.brirotor.myprogress.activity.MyprogressMainActivity;
import com.brirotor.timesheet.delegate.TimesheetDelegate;

import java.util.List;
import java.util.Locale;

public class AppDelegate extends MKMAppDelegate {
	
	final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	/**
	 * Builds an AndroidAuthSession from the class's key pair and stores the DropboxAPI in the
	 * inherited mDBApi field, so a session object already exists when onLoggedIn attaches a saved
	 * token to it.
	 */
	public AppDelegate(){
		super();
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
	    AndroidAuthSession session = new AndroidAuthSession(appKeys);
	    mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	public boolean isDropboxAuthenticated(){
		return super.isDropboxAuthenticated();
	}
	
	/**
	 * Returns false unconditionally, whatever isDropboxAuthenticated reports.
	 */
	public boolean dropBoxCapable(){
		return false;
	}
		
	/**
	 * Maps three login-screen keys to this product's colour resources. Any other key falls through
	 * to the superclass. Because equals is called on the literals, a null key does not throw and
	 * also reaches the superclass.
	 */
	public int productColor(String key){
		
		if("product_loginBackground".equals(key))
			return getContext().getResources().getColor(R.color.product_login_bg);

		if("product_loginButton".equals(key))
			return getContext().getResources().getColor(R.color.product_login_btn);

		if("product_loginButtonText".equals(key))
			return getContext().getResources().getColor(R.color.product_login_btn_txt);
		
		return super.productColor(key);
	}
	
	public Drawable productImage(){
		return getContext().getResources().getDrawable(R.drawable.myprogresslogo);
	}
	
	/**
	 * Uses the model's logoName image only when the name is set and Utils.getImage returns a
	 * bitmap. A missing name or a failed load falls back to productImage.
	 */
	public Drawable productLogo(){
		if(this.getModel().logoName != null){
			Bitmap b = Utils.getImage(getContext(), this.getModel().logoName);
			if(b != null)
				return new BitmapDrawable(getContext().getResources(), b);
		}
		return this.productImage();
	}
	
	public void onLoggedIn(){
		super.onLoggedIn();
		
		// The token is set on the existing session only when isDropboxAuthenticated is true;
		// otherwise the session is left without a token.
		if(isDropboxAuthenticated())
			((AndroidAuthSession)dropboxSession()
					.getSession()).setOAuth2AccessToken(getDropboxToken());
		
		// These four colour preferences are written on every login, replacing whatever was stored
		// for this user ID.
		Utils.saveUserPreference("BackgroundColourDark", "#333439", getModel().getUser().getUserID());
		Utils.saveUserPreference("BackgroundColour", "#dbdee2", getModel().getUser().getUserID());
		Utils.saveUserPreference("CellLight", "#ffffff", getModel().getUser().getUserID());
		Utils.saveUserPreference("TextColourDark", "#111111", getModel().getUser().getUserID());
		// Each sync flag is seeded only when its stored value reads back equal to its own key
		// name. It is then replaced with YES or NO from the boolean config value of the same name.
		// Once a flag holds YES or NO, later logins leave it untouched.
		if (Utils.retrieveUserPreference("rememberMe", getModel().getUser().getUserID()).equals("rememberMe")) {
			Utils.saveUserPreference("rememberMe", 
					Utils.getConfigStringValue(getContext(),"rememberMe")?"YES":"NO", 
						getModel().getUser().getUserID());
		}
		if (Utils.retrieveUserPreference("syncBeforeSignOut", getModel().getUser().getUserID()).equals("syncBeforeSignOut")) {
			Utils.saveUserPreference("syncBeforeSignOut", 
					Utils.getConfigStringValue(getContext(),"syncBeforeSignOut")?"YES":"NO", 
						getModel().getUser().getUserID());
		}
		if (Utils.retrieveUserPreference("syncOnLaunch", getModel().getUser().getUserID()).equals("syncOnLaunch")) {
			Utils.saveUserPreference("syncOnLaunch",
					Utils.getConfigStringValue(getContext(),"syncOnLaunch")?"YES":"NO",
						getModel().getUser().getUserID());
		}
		if (Utils.retrieveUserPreference("onlySyncOverWifi", getModel().getUser().getUserID()).equals("onlySyncOverWifi")) {
			Utils.saveUserPreference("onlySyncOverWifi",
					Utils.getConfigStringValue(getContext(),"onlySyncOverWifi")?"YES":"NO",
						getModel().getUser().getUserID());
		}				
		if (Utils.retrieveUserPreference("enablePullDownToSync", getModel().getUser().getUserID()).equals("enablePullDownToSync")) {
			Utils.saveUserPreference("enablePullDownToSync",
					Utils.getConfigStringValue(getContext(),"enablePullDownToSync")?"YES":"NO",
						getModel().getUser().getUserID());
		}				
		if (Utils.retrieveUserPreference("autoSyncUp", getModel().getUser().getUserID()).equals("autoSyncUp")) {
			Utils.saveUserPreference("autoSyncUp",
					Utils.getConfigStringValue(getContext(),"autoSyncUp")?"YES":"NO",
						getModel().getUser().getUserID());
		}				
		if (Utils.retrieveUserPreference("autoSyncDown", getModel().getUser().getUserID()).equals("autoSyncDown")) {
			Utils.saveUserPreference("autoSyncDown",
					Utils.getConfigStringValue(getContext(),"autoSyncDown")?"YES":"NO",
						getModel().getUser().getUserID());
		}	
				
		// Runs after the preference writes because setupContentProviders reads user preferences to
		// decide which modules to add.
		this.setupContentProviders();

	}
	public void onLoggedOut(){
		super.onLoggedOut();
	}
	
	protected void setupContentProviders() {
		super.setupContentProviders();

		// Holds the most recent feedback delegate. With several feedback mailboxes, only the last
		// one is moved to the end below.
		FeedbackDelegate wip = null;
		
		// These flags make each grouping delegate join contentProviders at most once, on the first
		// mailbox that needs it. Every matching mailbox delegate still joins that group's
		// children.
		boolean outboxAdded = false,
				draftsAdded = false,
				favesAdded = false,
				archiveAdded = false;
		FavouritesDelegate faves = new FavouritesDelegate();
	 	faves.setDelegate(this);
	 	faves.context = ContentContext.CONTEXT.CONTEXT_FAVOURITES;
 
	 	OutboxDelegate outbox = new OutboxDelegate();
	 	outbox.setDelegate(this);
    	outbox.context = ContentContext.CONTEXT.CONTEXT_OUT;
 	
	 	ArchiveDelegate archive = new ArchiveDelegate();
	 	archive.setDelegate(this);
    	archive.context = ContentContext.CONTEXT.CONTEXT_ARCHIVED;
    	
    	DraftsDelegate drafts = new DraftsDelegate();
    	drafts.setDelegate(this);
    	drafts.context = ContentContext.CONTEXT.CONTEXT_DRAFT;
   	
    	// Mailbox types not named below are skipped. Example: for mailboxes
    	// [MyProgressIndividualAssessment, MyProgressFeedback, MsfResponse] with the blog and
    	// dashboard off, the entries appended after the superclass's are assessment, faves,
    	// outbox, drafts, response delegate, archive, timesheet, and finally feedback, moved to
    	// the end.
    	for (Mailbox mailbox : getModel().getUser().mailboxesList()) {
    		if(mailbox.getType().equals("MyProgressIndividualAssessment") ||
    			mailbox.getType().equals("MyProgressObservationalAssessment") ||
                mailbox.getType().equals("BlindAssessment")||
                mailbox.getType().equals("MyProgressMsfAssessment"))
    		{
    			AssessmentDelegate assessment = new AssessmentDelegate();
	    		assessment.delegate = this;
	    		assessment.mailbox = mailbox;
	    		assessment.context = ContentContext.CONTEXT.CONTEXT_IN;
	    		contentProviders.add(assessment);
                    //add to faves
                if(!favesAdded){
                    this.contentProviders.add(faves);
                    favesAdded = true;
                }
                faves.getContentProviders().add(assessment);
                
                //add to outbox
                if(!outboxAdded){
                    this.contentProviders.add(outbox);
                    outboxAdded = true;
                }
                outbox.getContentProviders().add(assessment);
                
                //add to drafts
                if(!draftsAdded){
                	this.contentProviders.add(drafts);
                	draftsAdded = true;
                }
                
                drafts.getContentProviders().add(assessment);
          		
	    	}
    		else if(mailbox.getType().equals("MyProgressResponse") || 
                mailbox.getType().equals("MyProgressObservationalResponse") ||
                mailbox.getType().equals("MsfResponse")){
    			
    			AssessmentDelegate aDelegate = new AssessmentDelegate();
    			aDelegate.delegate = this;
    			aDelegate.mailbox = mailbox;
    			aDelegate.context = ContentContext.CONTEXT.CONTEXT_SENT;
	    		contentProviders.add(aDelegate);
	    		
                if(!archiveAdded){
                	this.contentProviders.add(archive);
                	archiveAdded = true;
                }
                archive.getContentProviders().add(aDelegate);

    		}
    		else if(mailbox.getType().equals("MyProgressFeedback")){
        		wip = new FeedbackDelegate();
        		wip.delegate = this;
        		wip.mailbox = mailbox;
        		wip.context = ContentContext.CONTEXT.CONTEXT_IN;
        		contentProviders.add(wip);
        		
        		//add to faves
                if(!favesAdded){
                    this.contentProviders.add(faves);
                    favesAdded = true;
                }
                faves.getContentProviders().add(wip);
                
    		}
    	}
    	//after the mailboxes, add the optional modules
    	if(Boolean.parseBoolean(Utils.retrieveUserPreference("dashboardEnabled", getModel().getUser().getUserID())) && this.getModel().getUser().hasRole("Student")){
    		DashboardDelegate dash = new DashboardDelegate();
    		dash.delegate = this;
    		dash.context = ContentContext.CONTEXT.CONTEXT_MODULE;
    		this.contentProviders.add(dash);
    	}
    	
        // The blog always joins the outbox's children, even when the outbox itself was never
        // appended because no assessment mailbox was seen.
        if(Boolean.parseBoolean(Utils.retrieveUserPreference("blogEnabled", getModel().getUser().getUserID()))){
            BlogDelegate blog = new BlogDelegate();
            blog.delegate = this;
            blog.context = ContentContext.CONTEXT.CONTEXT_MODULE;
            this.contentProviders.add(blog);
            //add to outbox
            outbox.getContentProviders().add(blog);
        }
        
        // The timesheet module is added for every user and is grouped under the outbox in the same
        // way.
        TimesheetDelegate timesheet = new TimesheetDelegate();
        timesheet.delegate = this;
        timesheet.context = ContentContext.CONTEXT.CONTEXT_MODULE;
        this.contentProviders.add(timesheet);
        //add to outbox
        outbox.getContentProviders().add(timesheet);
        
    	 //we always put the WIP item last
    	if(wip != null){
    		this.contentProviders.remove(wip);
    		this.contentProviders.add(wip);
    	}
	}
	
	
	
	/**
	 * With a non-empty filter, opens the first child of any top-level item whose type ID equals
	 * typeId. Otherwise it scans top-level items in order. For a module item it opens a dashboard
	 * child that has at least one item. For an inbox item it opens an IN child. If nothing
	 * matches, nothing is selected.
	 */
	public void selectInitialMenuItem(MainActivity view, String typeId, String filter){
		
		boolean isTutor = false;
		// Tutor, Super-tutor and Mentor all count as tutors. A null user leaves isTutor false.
		if(this.getModel().getUser() != null && (this.getModel().getUser().hasRole("Tutor") || this.getModel().getUser().hasRole("Super-tutor")||this.getModel().getUser().hasRole("Mentor")))
			isTutor = true;
		
		List<MenuItem> left = this.leftMenuItems();
		if(left != null){
			for(MenuItem menuItem : left){

				if(filter !=null && filter.length() > 0){
					for(MenuItem child : menuItem.getItems()){
						String id = child.getTypeID();
						if(id != null && id.equals(typeId)){
							this.menuItemSelected(child, view);
							return;
						}
					}
				}
				else {
					if(menuItem.context == ContentContext.CONTEXT.CONTEXT_MODULE){
						//only a dashboard that has items is selected first
						for(MenuItem child : menuItem.getItems()){
							if(child.context == ContentContext.CONTEXT.CONTEXT_MODULE && 
									child.getProvider().type().equals("Dashboard") && child.getProvider().items().size() > 0){
								this.menuItemSelected(child, view);
								return;
							}
						}
					}
					if(menuItem.context == ContentContext.CONTEXT.CONTEXT_IN){
						for(MenuItem child : menuItem.getItems()){
							if(child.context == ContentContext.CONTEXT.CONTEXT_IN){
								
								//for tutors do not present observational assessment first
								if(!isTutor || (isTutor && 
										!child.getProvider().getMailbox().getType().equals("MyProgressObservationalAssessment"))){
									//get the first one and load it in
									this.menuItemSelected(child, view);
									return;
								}
							}
						}
					}
				}

			}
		}

	} 
	
	public String otherButtonTitles(){
		return this.getContext().getString(R.string.ABOUT);
	}   
	
	public Class<?> activityClass(){
		return MyprogressMainActivity.class;
	}
	
	public Class<?> getResetActivityClass(){
		return MyprogressLoginActivity.class;
	}
	
	/**
	 * Relabels every inbox-context item with the MY_ASSESSMENTS format string, filled with the
	 * user's csAssessments string and uppercased in the default locale. Calling equals on the
	 * constant means items with a null context are left unchanged.
	 */
	public List<MenuItem> leftMenuItems(){
		
		List<MenuItem> left = super.leftMenuItems();
		if(left != null){
			for(MenuItem item : left){
				if(ContentContext.CONTEXT.CONTEXT_IN.equals(item.context)){
					item.setLabel(String.format(this.getContext().getString(R.string.MY_ASSESSMENTS), this.getModel().getUser().str("csAssessments")).toUpperCase(Locale.getDefault()));
				}
			}
		}
		return left;
	}
	
	/**
	 * The notification opens the login activity with its declared parent stack beneath it. Request
	 * code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent, updating its
	 * extras rather than creating another.
	 */
	public PendingIntent buildNotificationIntent(){
		Intent notificationIntent = new Intent(getContext(), MyprogressLoginActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
		stackBuilder.addParentStack(MyprogressLoginActivity.class);
		stackBuilder.addNextIntent(notificationIntent);
		return stackBuilder.getPendingIntent(
			    0,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
	}
	
	/**
	 * Returns fixed text that uses br tags for spacing, so it lays out as intended only where it
	 * is rendered as HTML.
	 */
	public String aboutText(){
		String message;

        message =

                "<br/><br/>If you are experiencing technical difficulties with the NS4P system, or have any Skills Passport, Competence Framework or Competence Assessment enquiries please contact Alex Morgan.<br/><br/>" +
                        "Telephone: 01632 960 000<br/><br/>" +
                        "Email: a.morgan@support.example";

        return message;
	} 

}
