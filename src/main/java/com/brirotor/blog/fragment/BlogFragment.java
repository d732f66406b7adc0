/*
 * Shows one blog draft for editing, or for read-only viewing once its item is completed. On view
 * creation it uses the delegate's current item, or else the user's first incomplete and unsent
 * blog, or else a newly created ItemSummary and Blog pair. mapIn copies the Blog into the fields
 * on every resume, and mapOut copies the fields back and saves both records before attaching,
 * publishing or leaving. Attachments arrive through the AttachmentUtils callbacks and
 * onActivityResult, and each path ends by storing a path and filename on the Blog's attachment and
 * showing that filename. Publishing either hands off to a tutor-selection step or publishes at
 * once and starts a fresh draft.
 */
package com.brirotor.blog.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.dropbox.client2.android.AndroidAuthSession;
import com.brirotor.blog.R;
import com.brirotor.blog.component.EditTextBackEvent;
import com.brirotor.blog.delegate.BlogDelegate;
import com.brirotor.blog.model.base.Blog;
import com.brirotor.blog.model.base.BlogAttachment;
import com.brirotor.mkmapp.activity.DropboxBrowserActivity;
import com.brirotor.mkmapp.activity.MKMActivity;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.CohortMember;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.AttachmentUtils;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.mkmbase.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Passed as the delegate to AttachmentUtils.attachmentActionSheet, so the picked, captured or
 * browsed files come back through imageToFile, movieToFile and fileSelected.
 */
public class BlogFragment extends MKMFragment implements AttachmentUtils.AttachmentUtilsDelegate {

	View view;
	EditText titleField;
	EditTextBackEvent textField;
	View attachmentLayout;
	EditText attachmentField;
	ImageButton addFileButton;
	ImageButton removeFileButton;
    /**
     * Set from currentItem.isCompleted() in onCreateView. When true, the add and remove buttons
     * are hidden, the fields are disabled, the drawer is locked, and back leaves without any save
     * prompt.
     */
    private boolean completedMode;
    private BlogDelegate delegate;

	/**
	 * The record pair being edited: the item's itemID equals the blog's blogID (see createNew).
	 * Both are replaced after an immediate publish.
	 */
	Blog currentBlog;
	ItemSummary currentItem;
	/**
	 * Updated only by the text field's focus listener. It picks the window token in hideKeyboard
	 * and decides whether fields reappear on rotation.
	 */
	private boolean textfieldHasFocus;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		
		// The content provider must be a BlogDelegate, or this cast throws ClassCastException.
		delegate = (BlogDelegate) getContentProvider();
		view = (LinearLayout) inflater.inflate(R.layout.blog_view, container, false);
		titleField = (EditText) view.findViewById(R.id.title_field);
		textField = (EditTextBackEvent) view.findViewById(R.id.text_field);
		// Dismissing the keyboard with back ends full-screen body editing, so the title,
		// attachment row and action bar return.
		textField.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
			@Override
			public void onImeBack(EditTextBackEvent ctrl, String text) {
				showHideFields(true);
			}
		});
		
        // Fields are hidden only while the body has focus in landscape. For example, landscape
        // with focus gives showFields = !true || false = false; portrait always gives true.
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
   
            public void onFocusChange(View v, boolean hasFocus) {
               if (v == textField) {
            	   textfieldHasFocus = hasFocus;
            	   boolean showFields = !textfieldHasFocus || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            	   showHideFields(showFields);
               }
            }
        });
        
        // Touching the body hides the fields in landscape even before focus changes. Returning
        // false lets the EditText still handle the touch for focus and cursor placement.
        textField.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View view, MotionEvent motionEvent) {
				showHideFields(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        		return false;
        	}
        });
        
        
        // Returning true consumes DONE and NEXT, so focus does not move on; other actions fall
        // through to the default handling.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    //check for DONE or NEXT and show the fields again
			    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
			    	showHideFields(true);
			        return true;
			    }
			    return false;
			}
		});
        
		attachmentLayout = view.findViewById(R.id.attachment_layout);
		attachmentField = (EditText) view.findViewById(R.id.attachment_field);
		attachmentField.setClickable(true);
		attachmentField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves typed title and text before an action sheet or preview takes the user
				// away, except in read-only mode.
				if(!completedMode) mapOut();
				// An empty field in edit mode offers the attachment sources. A filled field, or
				// any field in completed mode, previews the stored original file path.
				if(!completedMode && (attachmentField.getText() == null || attachmentField.getText().length() == 0)) {
					AttachmentUtils.attachmentActionSheet(BlogFragment.this, (MKMActivity)getActivity());
				} else {
					BlogAttachment attachment = currentBlog.getAttachment();
					String fileName = attachment.getFilename();
					String filePath = null;
					FragmentActivity activity = getActivity();
					if(delegate.submittedMode()) {
						filePath = attachment.getOriginalFilePath();
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						filePath = attachment.getOriginalFilePath();
					} else {
						filePath = attachment.getOriginalFilePath();
					}
					// getActivity() is null once the fragment is detached, so the app delegate's
					// activity is used instead.
					AttachmentUtils.previewAttachment(activity == null ? appDelegate.getActivity() : activity, filePath);
				}
			}
		});
		
		addFileButton = (ImageButton) view.findViewById(R.id.add_file_button);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always opens the sheet, even when a file is already attached; a new pick
				// overwrites the stored path and filename.
				mapOut();
				AttachmentUtils.attachmentActionSheet(BlogFragment.this, (MKMActivity)getActivity());
			}
		});
		
		removeFileButton = (ImageButton) view.findViewById(R.id.remove_file_button);
		removeFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears and saves the attachment, then shows whatever filename the cleared
				// attachment reports.
				BlogAttachment attachment = currentBlog.getAttachment();
				attachment.clear();					
				attachment.update();
				attachmentField.setText(currentBlog.getAttachment().getFilename());
			}
		});
		
		
		
		// Prefers the item the delegate already holds. Otherwise it reuses a stored unfinished
		// blog, so reopening the screen resumes that draft rather than creating another.
		if(delegate.valueObjectSummary() != null) {
			currentItem = delegate.valueObjectSummary();
			currentBlog = delegate.currentBlog();
		} else {
			List<ItemSummary> items = ItemSummary.selectIncompleteAndUnsentItems("Blog", appDelegate.getModel().getUser().getUserID());
			if(items != null && items.size() > 0) {
				// currently enforces only a single active blog
				currentItem = items.get(0);
				// The summary's itemID is the Blog's id, as set in createNew.
				currentBlog = (Blog) Blog.selectById(delegate.dbSession(), currentItem.itemID());
				delegate.setValueObjectSummary(currentItem);
				// Registers the loaded pair with the delegate, as the first branch would have
				// found it.
				delegate.setValueObject(currentBlog, false);
			} else { 
				createNew();
			}
		}
		
		
		completedMode = currentItem.isCompleted();
		// Buttons are toggled here, once per view; the field enabling is redone in mapIn on each
		// resume.
		addFileButton.setVisibility(completedMode ? View.GONE : View.VISIBLE);
		removeFileButton.setVisibility(completedMode ? View.GONE : View.VISIBLE);

		
    	((MainActivity)getActivity()).viewCreated(this);

		
		return view;
	}

	
    @Override
    public void onResume() {
    	super.onResume();
    	MainActivity activity = (MainActivity)getActivity();
    	activity.getMenuLeft().reload();
    	// Read-only mode shows the user's "csBlog" string as title, enables up navigation and
    	// keeps the drawer closed. onPause undoes the last two for every mode.
    	if(completedMode) {
    		activity.setTitle(appDelegate.getModel().getUser().str("csBlog"));
    		activity.setUpActionState(true);
    		activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    	}
    	// Runs on every resume, so the fields reload from the saved Blog after returning from a
    	// picker or camera activity.
    	mapIn();
	}
    
    
    @Override
    public void onPause() {
    	super.onPause();
    	MainActivity activity = (MainActivity)getActivity();
    	activity.setUpActionState(false);
    	activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
		// Dismisses any keyboard left open when the view is torn down.
		hideKeyboard();
    }

    
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the token of whichever field the focus flag points to. The title's token is used
		// whenever the body field is not focused.
		imm.hideSoftInputFromWindow(textfieldHasFocus ? textField.getWindowToken() : titleField.getWindowToken(), 0);
	}

	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        boolean showFields = !textfieldHasFocus || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        showHideFields(showFields); //refreshing the fields visibility
    }
	
    /**
     * Showing the fields also hides the keyboard, so DONE, NEXT or IME back ends body editing.
     * Hiding also hides the action bar to give the body the whole screen.
     */
    private void showHideFields(boolean showFields) {
        if (showFields) {
        	hideKeyboard();
            titleField.setVisibility(View.VISIBLE);
            attachmentLayout.setVisibility(View.VISIBLE);
			((MKMActivity)getActivity()).getSupportActionBar().show();
        } else {
        	titleField.setVisibility(View.GONE);
        	attachmentLayout.setVisibility(View.GONE);
			((MKMActivity)getActivity()).getSupportActionBar().hide();
        }
    }
	
	
	@Override
	public void applyStyles() { 
		super.applyStyles();
		
		// Takes the user's "BackgroundColour", falling back to "#dbdee2".
		int backgroundColor = this.appDelegate.getModel().getUser().color("BackgroundColour", "#dbdee2");
		view.setBackgroundColor(backgroundColor);
		
		// Completed mode paints the three field backgrounds flat grey through the same key and
		// default. Editable mode uses "BrandingColourLight", defaulting to opaque white.
		if(completedMode) {
			
			int color = appDelegate.getModel().getUser().color("#eeeeee", "#eeeeee");
			// mutate() gives this view its own drawable state, so recolouring does not change
			// other views sharing the same background resource.
			GradientDrawable bgShape = (GradientDrawable) titleField.getBackground().mutate();
			bgShape.setColor(color);
			// Eight values are the x and y radii of the four corners, top-left, top-right,
			// bottom-right and bottom-left, here 4 px each.
			float[] corners = {4,4,4,4,4,4,4,4};
			bgShape.setCornerRadii(corners);
			GradientDrawable bgShape2 = (GradientDrawable) textField.getBackground().mutate();
			bgShape2.setColor(color);
			bgShape2.setCornerRadii(corners);
			GradientDrawable bgShape3 = (GradientDrawable) attachmentField.getBackground().mutate();
			bgShape3.setColor(color);
			bgShape3.setCornerRadii(corners);
			
		} else {
			User user = this.appDelegate.getModel().getUser();
			GradientDrawable bgShape = (GradientDrawable) titleField.getBackground().mutate();
			bgShape.setColor(user.color("BrandingColourLight", 0xffffffff));
			float[] corners = {4,4,4,4,4,4,4,4};
			bgShape.setCornerRadii(corners);
			GradientDrawable bgShape2 = (GradientDrawable) textField.getBackground().mutate();
			bgShape2.setColor(user.color("BrandingColourLight", 0xffffffff));
			bgShape2.setCornerRadii(corners);
			GradientDrawable bgShape3 = (GradientDrawable) attachmentField.getBackground().mutate();
			bgShape3.setColor(user.color("BrandingColourLight", 0xffffffff));
			bgShape3.setCornerRadii(corners);
		}
		
	}
	
	@Override
	public void applySettings() {
		super.applySettings();
	} 
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final MenuItem menuItem = menu.findItem(R.id.blog_publish);
		if(menuItem != null) {
			// A custom action view does not trigger onOptionsItemSelected on its own, so its click
			// listener forwards the tap to that method.
			MenuItemCompat.setActionView(menuItem, R.layout.blog_menu);
			menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOptionsItemSelected(menuItem);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if(item.getItemId() == R.id.blog_publish) {
			onPublish();
			return true;
		} else if(item.getItemId() == R.id.blog_exit || item.getItemId() == android.R.id.home) {
			((MKMAppDelegate)appDelegate).clearDownMainView(true);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		
		// Nothing can change in read-only or submitted mode, so the delegate's selection is
		// cleared and the view closes without saving.
		if(completedMode || delegate.submittedMode()) {
			delegate.setValueObject(null, false);
			delegate.setValueObjectSummary(null);
			((MKMAppDelegate)appDelegate).clearDownMainView(true);
			return true;
		}
		
		// Saves first, so hasContent sees the current text. For that reason Save only needs to
		// close the view.
		mapOut();

		if(currentBlog.hasContent()) {
			CharSequence[] action_items = {getString(R.string.DISCARD), getString(R.string.SAVE), getString(R.string.CANCEL)};
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
		  		.setTitle(null)
		  		.setItems(action_items , new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the index into action_items: 0 empties and saves the blog
							// before leaving, 1 leaves, 2 stays.
							switch(which) {
							   case 0: // discard
								   currentBlog.clearContent();
								   currentBlog.update();
								   clearDown();
							       break;
							   case 1: // save;
								   clearDown();
							       break;
							   case 2: // cancel
							   default:
								   break;
							}
						}
					}).show();
		} else {
			clearDown();
		}
		// Back is consumed in every branch, including Cancel, which keeps the view open.
		return true;

	} 
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
		switch (requestCode) {
			case AttachmentUtils.REQUEST_CODE_ASK_PERMISSIONS: {
				// if request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}
				return;
			}
		}
	}

    /**
     * Closes the blog view with clearDownMainView(false), then reselects the last chosen menu item
     * if there is one, so the user lands back where they came from.
     */
    private void clearDown() {
		MKMAppDelegate app = ((MKMAppDelegate)appDelegate);
		app.clearDownMainView(false);
		MainActivity activity = (MainActivity) getActivity();
		if(activity.getItem().getLastMenuItem() != null) {
			app.menuItemSelected(activity.getItem().getLastMenuItem());
		}
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Re-registers the draft with the delegate before the result is applied to it.
    	delegate.setValueObjectSummary(currentItem);
    	delegate.setValueObject(currentBlog, false);
    	
    	switch(requestCode) {
    	case MKMActivity.DROPBOX:
    		/*
             * When a file is picked, its downloaded path is passed through data and attached as it is.
             */
            if (data != null) {
                fileSelected(data.getStringExtra("data"));
            }
    		break;
    		
    	// A picked document is first copied to a local path by AttachmentUtils.copy. It is then
    	// copied again into a folder named after the app under the public Pictures directory, and
    	// that second path is attached. For example, ".../report.pdf" becomes
    	// "<Pictures>/<app_name>/report.pdf", replacing any earlier file with that name.
    	case AttachmentUtils.FILE_SELECT_CODE:
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                try {
                        String filePath = AttachmentUtils.copy(uri, this, (MKMBaseFragmentActivity) getActivity());
                  
                        File downloadFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        downloadFolderPath.mkdirs();
                        File dropbox = new File(downloadFolderPath, getString(R.string.app_name));
                        dropbox.mkdirs();

                        // lastIndexOf gives -1 when there is no slash, so +1 keeps the whole
                        // string as the name.
                        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
                        String newPath = dropbox + "/" + fileName;
                        
                        File newFile = new File(newPath);

                        InputStream in = new FileInputStream(new File(filePath));
                        OutputStream out = null;
                        try {
                            out = new FileOutputStream(newFile);

                            byte[] buf = new byte[1024];
                            int len;
                            // Copies in 1 KB chunks until read returns -1 at end of stream.
                            while ((len = in.read(buf)) > 0){
                                out.write(buf, 0, len);
                            }
                        } finally {
                            // Closes both streams even if a write fails; the IOException then
                            // reaches the toast below.
                            in.close();
                            if (out != null) out.close();
                        }

                        fileSelected(newPath);
                } catch (IOException e) {
                	e.printStackTrace();
					Toast.makeText(this.getActivity(), e.getLocalizedMessage(),	Toast.LENGTH_LONG).show();
                } catch(Exception e) {
                    // Any other failure is only logged through AppEvent, and nothing is attached.
                    AppEvent.log("Exception", this.delegate.type(), null, true, AppEvent.APP, e);
                }
            }
            break;
    	case AttachmentUtils.CAPTURE_IMAGE_CODE:
            if (resultCode == Activity.RESULT_OK) {
            	// A camera result may carry only a small bitmap in the "data" extra, or none.
            	// imageToFile falls back to loading the file at currentPhotoPath when the bitmap
            	// is null.
            	Bitmap image = null;
            	if(data != null && data.getExtras() != null) {
            		image = (Bitmap) data.getExtras().get("data");
            	}
            	
            	String filePath = AttachmentUtils.currentPhotoPath;
                imageToFile(image, filePath);
            }
            break;
            
    	case AttachmentUtils.CAPTURE_VIDEO_CODE:
            if (resultCode == Activity.RESULT_OK) {
            	// Uses the returned video Uri's path when one is supplied, or else the path
            	// prepared in currentPhotoPath before capture.
            	if(data != null && data.getData() != null) {
                	movieToFile(data.getData().getPath());
            	} else {
                	movieToFile(Uri.parse(AttachmentUtils.currentPhotoPath).getPath());   		
            	}
            }
            break;
    	}
    }

    public void browseDropbox() {
		// When authenticated, the browser activity's picked file returns through the DROPBOX case
		// of onActivityResult. Otherwise the flag marks that an authentication is in progress.
		if (this.appDelegate.isDropboxAuthenticated()) {
			startActivityForResult(new Intent(getActivity(), DropboxBrowserActivity.class), MKMActivity.DROPBOX);
		} else {
			// not yet authenticated: start the Dropbox OAuth2 flow
			appDelegate.setAuthenticatingDropbox(true);
			((AndroidAuthSession)(appDelegate.dropboxSession().getSession())).startOAuth2Authentication(getActivity());
		}    	
    }    

	@Override
	public void imageToFile(Bitmap bitmap, String filePath) {
		
		String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
    	
		// Below N, a missing bitmap is first loaded, scaled, from the path. If it is still null,
		// MediaStore reads it with the path parsed as a Uri, and any failure is logged and leaves
		// it null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && bitmap == null) {
			bitmap = BitmapUtils.getScaledBitmap(filePath);
		}
		
		if(bitmap == null) {
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(filePath));
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
				AppEvent.log(" image error", "Blog", null, true, AppEvent.APP, e);
			} catch (final IOException e) {
				e.printStackTrace();
				AppEvent.log(" image error", "Blog", null, true, AppEvent.APP, e);
			}
		}
		
		// Without a bitmap nothing is attached and the field keeps its previous text.
		if(bitmap == null) return;

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Re-encodes as JPEG at quality 50 and stores the bytes on the attachment. fileSelected,
		// by contrast, stores only the path and name.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
		final byte[] data = bos.toByteArray();
		BlogAttachment attachment = currentBlog.getAttachment();
		attachment.setFiledata(data);
		attachment.setFilename(fileName);
		attachment.setOriginalFilePath(filePath);
		attachment.update();

		attachmentField.setText(attachment.getFilename());
	}
	
	@Override
	public void movieToFile(String filePath) {

		String tempPath = AttachmentUtils.currentPhotoPath;
		
		// Below N the picked file is copied to a temp path and then copied back over filePath,
		// which becomes the result. On N and above filePath is ignored and currentPhotoPath is
		// used as is. If copying fails, the user is told and nothing is attached.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			try {
				tempPath = AttachmentUtils.copy(Uri.parse(filePath), this, (MKMBaseFragmentActivity) getActivity(), false);
				File copiedFile = new File(tempPath);
				File pathofCapturedVideo = new File(filePath);
				
				InputStream in = new FileInputStream(copiedFile);
				OutputStream out = null;
				try {
					out = new FileOutputStream(pathofCapturedVideo);
					
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0){
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
					if (out != null) out.close();
				}
				// The original location now holds the copied data and becomes the attached path.
				tempPath = filePath;
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		fileSelected(tempPath);
	}

    
	@Override
	public void fileSelected(String filePath) {
		
		// For example, "/storage/x/clip.mp4" gives the name "clip.mp4".
		String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
		
		// Only the path and name are saved here; no file contents are read.
		BlogAttachment attachment = currentBlog.getAttachment();
		
		attachment.setOriginalFilePath(filePath);
		attachment.setFilename(fileName);
		
		attachment.update();
		
		attachmentField.setText(attachment.getFilename());
	}
	
	
	
	
	private void mapIn() {
		titleField.setText(currentBlog.getTitle());
		textField.setText(currentBlog.getText());
		attachmentField.setText(currentBlog.getAttachment().getFilename());
		// The "no attachment" hint appears only in read-only mode with an empty filename. In edit
		// mode the empty field acts as the button that opens the picker.
		boolean noAttachment = completedMode && (attachmentField.getText() == null || attachmentField.getText().length() == 0);
		if(noAttachment) {
			attachmentField.setHint(getString(R.string.NO_ATTACHMENT));
		}
		titleField.setEnabled(!completedMode);
		textField.setEnabled(!completedMode);
	}
	
	private void mapOut() {
		// Trims both fields before saving, so whitespace-only input is stored as an empty string.
		currentBlog.setTitle(titleField.getText().toString().trim());
		currentBlog.setText(textField.getText().toString().trim());
		currentBlog.update();
		
		// The item's update date is bumped on every call, even when nothing changed.
		currentItem.setDateUpdated(new Date());
		currentItem.update();
	}
	
	private void createNew() {
		// itemID is the item's own id as text. The Blog's blogID is set to the same string, which
		// links the pair for Blog.selectById in onCreateView.
		currentItem = (ItemSummary) ItemSummary.newInst();
		
		currentItem.setItemType("Blog");
		currentItem.setDateCreated(new Date());
		currentItem.setUserID(appDelegate.getModel().getUser().getUserID());
		currentItem.setItemID("" + currentItem.getId());
		currentItem.update();
		
		currentBlog = (Blog) Blog.newInst(delegate.dbSession());
		currentBlog.setBlogID(currentItem.getItemID());
		currentBlog.update();
		// Clears the delegate's value object and leaves its value-object summary untouched.
		delegate.setValueObject(null, false);
	}

	@Override
	public String generateFilename() {
		// Names come from the attachment's createFilename. The no-extension variant returns the
		// same value.
		return currentBlog.getAttachment().createFilename();
	}

	@Override
	public String generateFilenameNoExt() {
		return generateFilename();
	}
	
	
	private void onPublish() {
		// Saves first, so typed text is kept even when validation below rejects the publish.
		mapOut();
		
		String title = titleField.getText().toString().trim();
		if(title == null || title.length() == 0) {
			Utils.showMessage(getActivity(), getString(R.string.ERR_NO_TITLE));
			return;
		}
		
		String content = textField.getText().toString().trim();
		// Requires either body text or an attachment name. For example, an empty body with
		// "photo.jpg" attached passes.
		if((content == null || content.length() == 0) && (attachmentField.getText() == null || attachmentField.getText().length() == 0)) {
			Utils.showMessage(getActivity(), getString(R.string.ERR_NO_CONTENT));
			return;
		}
		
		List<CohortMember> membersForAccess = CohortMember.selectAllForUser(appDelegate.getModel().getUser().getUserID(), "Tutor_review");
		// A user with any "Tutor_review" cohort members goes on to choose tutors. The pair is
		// handed to the delegate with "selectTutors" set to "YES" in the context data.
		if(membersForAccess.size() > 0) {
			// Select tutor(s) in review (publish) view and selections here
			delegate.setItem(currentItem);
			delegate.setValueObject(currentBlog, false);
			// Creates a context with empty data when the delegate has none, so the put below has a
			// map to write into.
			if(delegate.getContextObject() == null) delegate.setContextObject(new ContentContext(new HashMap()), false);
			delegate.getContextObject().data.put("selectTutors", "YES");
		    delegate.setContextObject(delegate.getContextObject(), true, false);
			
		} else {
			// no tutor reviewers, so publish immediately
			delegate.publish(currentBlog, currentItem);
			AppEvent.log("publish", delegate.type(), currentBlog.getBlogID(), false, AppEvent.APP, currentBlog.getTitle()); 
			// Syncs after publishing only when the user's "autoSyncUp" preference is exactly
			// "YES".
			if("YES".equals(Utils.retrieveUserPreference("autoSyncUp",appDelegate.getModel().getUser().getUserID()))) {
				appDelegate.syncQuietly();
			}
			// Starts a new empty draft in place of the published one, and mapIn shows it at once.
			createNew();
			mapIn();
			((MainActivity) getActivity()).getMenuLeft().reload();
		}
	}

}
