/*
 * Shows one assessment as a scrolling list of section, item and answer rows, and lets the user
 * answer through pickers, a signature pad, a date dialog and file or camera capture, then publish,
 * save as a draft, abandon or close it. onCreateView resolves the delegate, fixes read-only mode,
 * builds the flat row list and adapter, and routes every row tap by its item type. Each answer
 * handler moves the answer owner to the new option, stamps and persists the response, sets the
 * summary's started and updated dates, then refreshes the list and progress. State shared with
 * other screens travels in the delegate's context object and in per-assessment preference keys.
 */
package com.brirotor.assessment.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.client2.android.AndroidAuthSession;
import com.brirotor.assessment.R;
import com.brirotor.assessment.adapter.AssessmentAdapter;
import com.brirotor.assessment.adapter.LikertOptionAdapter;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.delegate.ProgressViewDelegate;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.assessment.model.base.AssessmentItem;
import com.brirotor.assessment.model.base.Attachment;
import com.brirotor.assessment.model.base.DateTimeEntry;
import com.brirotor.assessment.model.base.EmailEntry;
import com.brirotor.assessment.model.base.FileBlock;
import com.brirotor.assessment.model.base.FileUpload;
import com.brirotor.assessment.model.base.GradeOption;
import com.brirotor.assessment.model.base.GradeVO;
import com.brirotor.assessment.model.base.GroupOption;
import com.brirotor.assessment.model.base.GroupVO;
import com.brirotor.assessment.model.base.Image;
import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.InteractionResponse;
import com.brirotor.assessment.model.base.Likert;
import com.brirotor.assessment.model.base.LikertOption;
import com.brirotor.assessment.model.base.MultiChoice;
import com.brirotor.assessment.model.base.MultiChoiceOption;
import com.brirotor.assessment.model.base.ObservationalLink;
import com.brirotor.assessment.model.base.Option;
import com.brirotor.assessment.model.base.Section;
import com.brirotor.assessment.model.base.TextEntry;
import com.brirotor.assessment.model.wrapper.DateTimeWrapper;
import com.brirotor.assessment.model.wrapper.DropDownWrapper;
import com.brirotor.assessment.model.wrapper.GradeWrapper;
import com.brirotor.assessment.model.wrapper.GroupWrapper;
import com.brirotor.assessment.model.wrapper.LikertOptionWrapper;
import com.brirotor.assessment.model.wrapper.MultiChoiceOptionWrapper;
import com.brirotor.assessment.model.wrapper.MultilistValue;
import com.brirotor.assessment.model.wrapper.MultilistWrapper;
import com.brirotor.assessment.model.wrapper.OptionWrapper;
import com.brirotor.assessment.model.wrapper.PlacementWrapper;
import com.brirotor.assessment.model.wrapper.Wrapper;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.assessment.view.DateTimeDialog;
import com.brirotor.assessment.view.SignatureView;
import com.brirotor.mkmapp.activity.DropboxBrowserActivity;
import com.brirotor.mkmapp.activity.MKMActivity;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmapp.fragment.TextEntryFragment;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.component.QustomDialogBuilder;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.AttachmentUtils;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Placement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implemented callbacks let the paging toolbar, sync, AttachmentUtils pickers and the text
 * entry screen report back here. The attachment callbacks cast AttachmentUtils.getCurrentData() to
 * FileUpload without a check, so the upload row being filled must be set there before a picker or
 * the camera is started.
 */
public class AssessmentFragment extends MKMFragment implements ProgressViewDelegate.IProgressViewDelegate, ISyncCompleteListener, AttachmentUtils.AttachmentUtilsDelegate, TextEntryFragment.TextEntryViewDelegate {

    /**
     * Modes for showPopup. Mode 0 is what an id left unmatched ends up with, and mode 1 means
     * closing a completed or submitted response. Both are bare literals in showPopup and in its
     * click switch, so a new constant must not reuse 0 or 1.
     */
    private static final int            MODE_PUBLISH_OBS    = 2,
                                        MODE_PUBLISH        = 3,
                                        MODE_ABANDON        = 4,
                                        MODE_CLICK_THROUGH  = 5;

    /**
     * Kept from onCreateView because dialogs built later, such as the Likert title and the
     * observer details form, inflate their layouts with it.
     */
    private LayoutInflater              inflater;
    View                                view;
    RelativeLayout headerView;
    ImageView headerImageView;
    TextView assessmentLabel,
             headerLabel,
             headerDescLabel;
    private AssessmentDelegate          delegate;
    ListView listView;
    /**
     * While one of these picker dialogs is showing, its field is non-null and the click handler
     * returns early, so a second tap cannot stack another copy. The pickers are built with
     * setCancelable(false), which leaves the item callback and the Cancel button as the only ways
     * out, and both set the field back to null.
     */
    android.app.AlertDialog             groupDialog,
                                        gradeDialog,
                                        placementDialog;
    AlertDialog                         dropdownDialog;
    /**
     * Taken from delegate.currentAssessment() in onCreateView and again in checkPaging.
     * buildDataProvider walks it, and the publish checks and popup wording read it.
     */
    private Assessment                  _assessment;
    /**
     * Flat list of rows shared with the adapter. A tap position indexes it directly and scroll
     * targets are found with indexOf, so it has to be rebuilt through reload whenever the page or
     * the read-only mode changes.
     */
    private List<MkmVO>                 _dataProvider;
    AlertDialog                         publishPopup,
                                        addPopup;
    /**
     * The most recent signature save task. It is kept so that a second OK tap can cancel one that
     * is still running before a new one starts.
     */
    SignatureAdapter                    signatureAdapter;
    /**
     * Non-null only while the date/time dialog is open. Both of its callbacks clear it again.
     */
    DateTimeDialog                      dateTimeDialog;
    /**
     * Set to the current time when the publish popup is built. The entry list and the later click
     * handling then judge the deadline against the same instant, even if the user waits before
     * tapping.
     */
    private Date                        _deadlineComparisonDate;
    /**
     * Parallel lists from the timesheet delegate: placement i goes with map i of
     * placementLocations, and the first value of that map is used as its location. The placement
     * picker and its answer rely on both lists having the same order and length.
     */
    private List<Placement>             placements;
    private List<Map<String, Location>> placementLocations;
    /**
     * Index into _assessment.sectionsFlatList(). It is used only when Settings.isPaged() is on,
     * and it changes through the toolbar's previous and next callbacks and through checkPaging.
     */
    private int                         _currentPage;
    private View                        _toolbar;
    private ProgressViewDelegate        _toolbarDelegate;
    /**
     * _submitAttempted becomes true once publishing stops on unanswered mandatory questions and is
     * exposed through getSubmitAttempted. isCompletedMode turns off every editing path in the
     * click handler and hides hidden items from the list.
     */
    private boolean                     _submitAttempted,
                                        isCompletedMode;
    AssessmentAdapter                   adapter;

    /**
     * Static, so every instance of this fragment shares it. It holds the language code last shown
     * on the language menu item or chosen by cycling through the languages.
     */
    private static String               currentSelectedLanguage;

    /**
     * Builds the view, installs the row click router, then resolves the assessment, mode and
     * placements before reload() and checkPaging() fill the list and header. The listener reads
     * delegate only when a row is tapped, so the mailbox lookup further down still takes effect
     * before the first tap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // This may come back null when no provider is attached. The fallback lookup by mailbox
        // name runs after the listener is installed.
        delegate = (AssessmentDelegate)getContentProvider();

        view = (LinearLayout)inflater.inflate(R.layout.assessment_view, container, false);

        this.inflater                       = inflater;

        headerView                          = (RelativeLayout)view.findViewById(R.id.header_view);
        assessmentLabel                     = (TextView)headerView.findViewById(R.id.assessment_label);
        headerLabel                         = (TextView)headerView.findViewById(R.id.label);
        headerDescLabel                     = (TextView)headerView.findViewById(R.id.desc_label);
        headerImageView                     = (ImageView)headerView.findViewById(R.id.image_view);

        listView                            = (ListView)view.findViewById(R.id.list_view);
        // Removing the divider and setting its height to 0 lets the adapter's row layouts do all
        // the visual separation.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The stored per-assessment language only matters when it is empty: then the
                // shared language is reset to en-GB. A stored non-empty value is not copied into
                // currentSelectedLanguage here.
                String language = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("selectedLanguage-" + delegate.currentAssessment().getAssessmentID(), "");
                if (language.isEmpty())
                {
                    currentSelectedLanguage = "en-GB";
                }
                // The position is used as an index straight into _dataProvider, which holds
                // exactly the rows given to the adapter.
                MkmVO               data    = _dataProvider.get(position);
                String              type    = data.itemType();

                // Taps on section and assessment item header rows are ignored on purpose.
                if (data instanceof Section || data instanceof AssessmentItem)
                {

                }

                else if (!(data instanceof OptionWrapper) && (data instanceof Interaction || data instanceof Wrapper))
                {
                    // File and image rows carry their block in the view holder set by the adapter,
                    // so the tapped view's tag supplies what to preview.
                    if ("object".equals(type))
                    {
                        AssessmentAdapter.FileItemHolder holder = (AssessmentAdapter.FileItemHolder)view.getTag();
                        previewDocument(holder.fileBlock);
                    }

                    else if ("uploadInteraction".equals(type))
                    {

                        // Only uploads rendered as signatures react to a row tap here, and only
                        // when editing. Other upload render types do nothing in this listener.
                        final FileUpload                lFileUpload     = (FileUpload)data;

                        if ("signatureInteraction".equals(lFileUpload.getRenderType()) && !isCompletedMode)
                        {
                            // If the storage permission is not held, the tap is dropped without
                            // opening the pad, and the user has to tap again after granting it.
                            if (!AttachmentUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                return;

                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            dialog.setContentView(R.layout.sig_popup);

                            // The pad is square, using the smaller of two fractions of the screen.
                            // On a 1080x1920 portrait screen, w = 864 and h = 960, so the side is
                            // 864. In landscape (1920x1080), w = 960 and h = 864, so the side is
                            // again 864.
                            Point point = new Point();
                            getActivity().getWindowManager().getDefaultDisplay().getSize(point);
                            int w = (int)(point.x * 0.8);
                            int h = (int)(point.y * 0.5);

                            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                            {
                                w = (int)(point.x * 0.5);
                                h = (int)(point.y * 0.8);
                            }

                            int size = Math.min(w, h);
                            dialog.getWindow().setLayout(size, size);

                            ((TextView)dialog.findViewById(R.id.msg_lbl)).setTextColor(Color.BLACK);
                            // The listener records whether anything has been drawn, and OK only
                            // saves when it has.
                            final SignatureView lSig = (SignatureView)dialog.findViewById(R.id.signatureView);
                            final SignatureViewListener lListener = new SignatureViewListener();
                            lSig.setSignatureListener(lListener);

                            /* show original image */
                            if (!lFileUpload.getFileUploadResponse().getAttachment().isEmpty())
                            {
                                 /* scale it down */
                                BitmapUtils.setContext(getActivity());
                                // A signature already stored is loaded scaled into the pad, and
                                // hasSigned is set, so tapping OK without redrawing saves the
                                // shown image again.
                                BitmapUtils.getInstance().loadScaledBitmap(lFileUpload.getFileUploadResponse().getAttachment().getFilename(), lSig, true);
                                lListener.hasSigned = true;
                            }

                            final ImageButton lCancel = (ImageButton)dialog.findViewById(R.id.cancel_btn);
                            lCancel.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Cancel clears the strokes and the signed flag but leaves the
                                    // dialog open. The dialog closes only when a save finishes in
                                    // onPostExecute.
                                    lListener.hasSigned = false;
                                    lSig.clearSig();
                                }
                            });

                            final ImageButton lOk = (ImageButton)dialog.findViewById(R.id.ok_btn);
                            lOk.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // An unsigned pad ignores OK. A save still running is
                                    // cancelled, so only the newest task writes the file and
                                    // closes the dialog.
                                    if (lListener.hasSigned)
                                    {
                                        if (signatureAdapter != null && signatureAdapter.getStatus() == AsyncTask.Status.RUNNING)
                                            signatureAdapter.cancel(true);
                                        signatureAdapter = new SignatureAdapter(lFileUpload, lSig, dialog, lCancel, lOk);
                                        signatureAdapter.execute();
                                    }
                                }
                            });

                            dialog.show();
                        }

                    }

                    else if ("img".equals(type))
                    {
                        AssessmentAdapter.ImageItemHolder   holder      = (AssessmentAdapter.ImageItemHolder)view.getTag();
                        previewDocument(holder.imageBlock);


                    }

                    else if ("likertInteraction".equals(type) || "Choiceinteraction".equals(type) || "xhtml".equals(type) || "extendedTextInteraction".equals(type))
                    {

                    }

                    else if ("datetimeInteraction".equals(type))
                    {

                        // Read-only responses cannot change dates, and a non-null dialog field
                        // means one is already open.
                        if (isCompletedMode || dateTimeDialog != null)
                            return;

                        final DateTimeEntry lDateTimeEntry = ((DateTimeWrapper) data).getDateTime();

                        dateTimeDialog = new DateTimeDialog(getActivity());
                        dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // onDone uses the entry response's updated time as the change time. It
                        // sets the summary's start date only the first time, then updates the
                        // updated date and persists the summary before refreshing.
                        dateTimeDialog.create(getActivity(), lDateTimeEntry, new DateTimeDialog.DateTimeDialogListener()
                        {
                            @Override
                            public void onDone(DateTimeDialog dialog)
                            {
                                /* item date started */
                                if (delegate.valueObjectSummary().getDateStarted() == null)
                                {
                                    delegate.valueObjectSummary().setDateStarted(lDateTimeEntry.getDateTimeEntryResponse().getUpdated());

                                }

                                /* item date updated */
                                delegate.valueObjectSummary().setDateUpdated(lDateTimeEntry.getDateTimeEntryResponse().getUpdated());
                                delegate.valueObjectSummary().update();

                                adapter.notifyDataSetChanged();
                                assessmentValueChanged(false);
                                dateTimeDialog = null;
                            }

                            @Override
                            public void onCancel(DateTimeDialog dialog)
                            {
                                dateTimeDialog = null;
                            }
                        });
                        dateTimeDialog.show();
                    }

                    else if ("dropDownInteraction".equals(type))
                    {

                        // Multilists use two rows: row 1 picks the top-level value, and row 2
                        // picks a child of the chosen top-level value. Rows with other numbers are
                        // ignored.
                        if (data instanceof MultilistWrapper)
                        {
                            // Multilist
                            final MultilistWrapper  lWrapper    = (MultilistWrapper)data;
                            if (isCompletedMode || dropdownDialog != null)
                                return;
                            final String[] items;
                            // Row 1 lists every top-level value. Row 2 opens only after a first
                            // answer exists, otherwise the method returns without a dialog.
                            if (1 == lWrapper.getInteractionRow())
                            {
                                items = lWrapper.getMcq().multiOptionListStrings();
                            }
                            else if (2 == lWrapper.getInteractionRow() && null != lWrapper.getMcq().firstAnswer())
                            {
                                // The parent for the second level is found by the branch answer's
                                // text when there is one. Otherwise it is found from listValue(1)
                                // of the first answer. Its children's strings become the choices.
                                MultilistValue  branchItem      = null,
                                                selectedItem    = null;
                                MultiChoiceOption   branchOption    = lWrapper.getMcq().branchAnswer(),
                                                    firstOption     = lWrapper.getMcq().firstAnswer();
                                if (null != branchOption)
                                {
                                    branchItem = lWrapper.getMcq().listOptionWith(branchOption.getText());
                                }
                                else
                                {
                                    selectedItem = lWrapper.getMcq().listOptionWith(firstOption.listValue(1));
                                }
                                items = (null != branchItem) ? branchItem.getChildrenStrings() : selectedItem.getChildrenStrings();
                            }
                            else
                                return;

                            // The tapped index is turned back into an option by the same rules
                            // used to build the list. Changing how items are built means changing
                            // the click mapping in the same way.
                            dropdownDialog = new AlertDialog.Builder(getActivity())
                                                    .setItems(items, new DialogInterface.OnClickListener()
                                                            {
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    // Both levels attach their choice to the same
                                                                    // multiple-choice response.
                                                                    InteractionResponse response            = lWrapper.getMcq().getMultiChoiceResponse();
                                                                    MultiChoiceOption   selectedOption      = null,
                                                                                        firstOption         = null;
                                                                    // Level one: the previously answered option loses
                                                                    // its owner before the tapped top-level option takes
                                                                    // the response, so only one top-level answer stays
                                                                    // attached.
                                                                    if (1 == lWrapper.getInteractionRow())
                                                                    {
                                                                        // Multilist 1st level
                                                                        selectedOption  = (lWrapper.getMcq().multiOptionList().get(which)).getOption();
                                                                        firstOption     = lWrapper.getMcq().firstAnswer();
                                                                        if (null != firstOption)
                                                                        {
                                                                            firstOption.setAnswerOwner(null);
                                                                            firstOption.update();
                                                                        }

                                                                        selectedOption.setAnswerOwner(response);
                                                                        selectedOption.update();
                                                                    }

                                                                    else if (2 == lWrapper.getInteractionRow())
                                                                    {
                                                                        // Multilist 2nd level
                                                                        MultilistValue  branchItem      = null,
                                                                                        selectedItem    = null;
                                                                        // Level two finds the same parent again, detaches
                                                                        // the current first answer, and attaches the child
                                                                        // at the tapped index. selectedItem falls back to
                                                                        // the list found from listValue(1) when there is no
                                                                        // branch answer.
                                                                        MultiChoiceOption   branchOption    = lWrapper.getMcq().branchAnswer();
                                                                        firstOption                         = lWrapper.getMcq().firstAnswer();
                                                                        if (null != branchOption)
                                                                        {
                                                                            branchItem = lWrapper.getMcq().listOptionWith(branchOption.getText());
                                                                        }
                                                                        else
                                                                        {
                                                                            selectedItem = lWrapper.getMcq().listOptionWith(firstOption.listValue(1));
                                                                        }
                                                                        firstOption.setAnswerOwner(null);
                                                                        firstOption.update();
                                                                        selectedItem    = (null != branchItem) ? branchItem : selectedItem;
                                                                        selectedOption  = selectedItem.getChildren().get(which).getOption();
                                                                        selectedOption.setAnswerOwner(response);
                                                                        selectedOption.update();
                                                                    }

                                                                    /* multilist response - date updated */
                                                                    response.setUpdated(new Date());
                                                                    // The response is persisted before the summary takes
                                                                    // its timestamp, so the summary dates match the
                                                                    // stored response.
                                                                    response.update();

                                                                    /* item date started */
                                                                    if (delegate.valueObjectSummary().getDateStarted() == null)
                                                                    {
                                                                        delegate.valueObjectSummary().setDateStarted(response.getUpdated());

                                                                    }

                                                                    /* item date updated */
                                                                    delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
                                                                    delegate.valueObjectSummary().update();

                                                                    // The response's cached answers are reset after the
                                                                    // owners change, so the next reads pick up the new
                                                                    // selection. The list views are then invalidated and
                                                                    // rebuilt.
                                                                    response.resetMultiChoiceAnswers();
                                                                    listView.invalidateViews();

                                                                    adapter.notifyDataSetChanged();
                                                                    assessmentValueChanged(false);
                                                                    dropdownDialog = null;
                                                                }
                                                            }
                                                    )
                                                    .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dropdownDialog = null;
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();

                        }

                        else
                        {
                            // Regular dropdown

                            final DropDownWrapper   lWrapper    = (DropDownWrapper)data;
                            // Only the wrapper at row 1 opens the picker. Other rows of the same
                            // dropdown ignore taps, as do read-only mode and an open picker.
                            if (1 != lWrapper.getInteractionRow() || isCompletedMode || dropdownDialog != null)
                                return;

                            final String[]          items       = lWrapper.getMcq().optionListAsStringArray();

                            dropdownDialog = new AlertDialog.Builder(getActivity())
                                                    .setItems(items, new DialogInterface.OnClickListener()
                                                            {
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    // which indexes optionList, so
                                                                    // optionListAsStringArray must list the same options
                                                                    // in the same order.
                                                                    MultiChoiceOption   selectedOption  = lWrapper.getMcq().optionList().get(which),
                                                                                        firstOption     = lWrapper.getMcq().firstAnswer();
                                                                    InteractionResponse response        = lWrapper.getMcq().getMultiChoiceResponse();
                                                                    // Only one dropdown option holds the response at a
                                                                    // time: the old answer is detached and persisted
                                                                    // before the new one is attached.
                                                                    if (null != firstOption)
                                                                    {
                                                                        firstOption.setAnswerOwner(null);
                                                                        firstOption.update();
                                                                    }

                                                                    selectedOption.setAnswerOwner(response);
                                                                    selectedOption.update();

                                                                    /* response - date updated */
                                                                    response.setUpdated(new Date());
                                                                    response.update();

                                                                    /* item date started */
                                                                    if (delegate.valueObjectSummary().getDateStarted() == null)
                                                                    {
                                                                        delegate.valueObjectSummary().setDateStarted(response.getUpdated());

                                                                    }

                                                                    /* item date updated */
                                                                    delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
                                                                    delegate.valueObjectSummary().update();

                                                                    response.resetMultiChoiceAnswers();
                                                                    listView.invalidateViews();

                                                                    adapter.notifyDataSetChanged();
                                                                    assessmentValueChanged(false);
                                                                    dropdownDialog = null;
                                                                }
                                                            }
                                                    )
                                                    .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dropdownDialog = null;
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();

                        }

                    }
                    else if ("groupInteraction".equals(type))
                    {

                        // Group picker: it lists option names, and an empty option list opens
                        // nothing.
                        if (isCompletedMode || groupDialog != null)
                            return;

                        final GroupVO                               lGroup      = ((GroupWrapper)data).getGroup();
                        final List<GroupOption>                     items       = lGroup.optionList();
                        if (items.size() == 0)
                            return;

                        final List<String>                          itemNames   = new ArrayList<String>();

                        for (GroupOption option: items)
                        {
                            itemNames.add(option.getName());
                        }

                        groupDialog = new QustomDialogBuilder(getActivity())
                                .setItems(itemNames.toArray(new String[itemNames.size()]), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The tapped position indexes optionList in the same order
                                        // the names were collected. firstAnswer is the option that
                                        // currently owns the group response.
                                        GroupOption selectedOption = lGroup.optionList().get(which),
                                                    firstOption     = lGroup.firstAnswer();

                                        InteractionResponse response = lGroup.getGroupResponse();

                                        if (firstOption != null)
                                        {
                                            firstOption.setAnswerOwner(null);
                                            firstOption.update();
                                        }
                                        selectedOption.setAnswerOwner(response);
                                        selectedOption.update();

                                        /* response - date updated */
                                        response.setUpdated(new Date());
                                        response.update();

                                        /* item date started */
                                        if (delegate.valueObjectSummary().getDateStarted() == null)
                                        {
                                            delegate.valueObjectSummary().setDateStarted(response.getUpdated());

                                        }

                                        /* item date updated */
                                        delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
                                        delegate.valueObjectSummary().update();

                                        // After the owners change, the group response's cached
                                        // answers are reset so the row and progress read the new
                                        // choice.
                                        response.resetGroupOptionAnswers();
                                        adapter.notifyDataSetChanged();
                                        assessmentValueChanged(false);
                                        groupDialog = null;
                                    }
                                })
                                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        groupDialog = null;
                                    }
                                })
                                .setCancelable(false)
                                .show();

                    }

                    else if ("gradeInteraction".equals(type))
                    {

                        // Grade picker: it works like the group picker but lists each option's
                        // title and resets the grade response's cache.
                        if (isCompletedMode || gradeDialog != null)
                            return;

                        final GradeVO                               lGrade      = ((GradeWrapper)data).getGrade();
                        final List<GradeOption>                     items       = lGrade.optionList();
                        if (items.size() == 0)
                            return;

                        final List<String>                          itemNames   = new ArrayList<String>();
                        for (GradeOption option: items)
                        {
                            itemNames.add(option.getTitle());
                        }
                        gradeDialog = new QustomDialogBuilder(getActivity())
                                .setItems(itemNames.toArray(new String[itemNames.size()]), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The tapped index maps back into optionList by position.
                                        // The previous grade, if any, is detached and persisted
                                        // before the new one takes the response.
                                        GradeOption selectedOption = lGrade.optionList().get(which),
                                                    firstOption     = lGrade.firstAnswer();

                                        InteractionResponse response = lGrade.getGradeResponse();
                                        if (firstOption != null)
                                        {
                                            firstOption.setAnswerOwner(null);
                                            firstOption.update();
                                        }

                                        selectedOption.setAnswerOwner(response);
                                        selectedOption.update();

                                        /* response - date updated */
                                        response.setUpdated(new Date());
                                        response.update();

                                        /* item date started */
                                        if (delegate.valueObjectSummary().getDateStarted() == null)
                                        {
                                            delegate.valueObjectSummary().setDateStarted(response.getUpdated());

                                        }

                                        /* item date updated */
                                        delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
                                        delegate.valueObjectSummary().update();

                                        response.resetGradeOptionAnswers();
                                        adapter.notifyDataSetChanged();
                                        assessmentValueChanged(false);
                                        gradeDialog = null;
                                    }
                                })
                                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        gradeDialog = null;
                                    }
                                })
                                .setCancelable(false)
                                .show();

                    }

                    else if ("placementInteraction".equals(type))
                    {

                        // With no placement locations there is nothing to choose, so the tap is
                        // ignored before the wrapper is even cast.
                        if (placementLocations.size() == 0)
                            return;

                        final PlacementWrapper      lWrapper    = (PlacementWrapper)data;
                        // Only row 1 of a placement interaction opens the picker, and only while
                        // editing with no picker already open.
                        if (1 != lWrapper.getInteractionRow() || isCompletedMode || placementDialog != null)
                            return;
                        List<String>                items       = new ArrayList<String>();
                        int                         index       = 0;
                        // index walks placements in step with placementLocations. Each entry shows
                        // as placement unique ID, a dash, the location name, and the placement's
                        // date range on a second line.
                        for (Map<String, Location> placementLocation: placementLocations)
                        {
                            Placement   placement   = placements.get(index);
                            Location    location    = (Location)placementLocation.values().toArray()[0];

                            items.add(String.format("%s - %s\n%s", placement.getUniqueID(), location.getName(), placement.dateRangeString()));
                            index++;
                        }
                        placementDialog = new QustomDialogBuilder(getActivity())
                                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The tapped position picks both the placement and its
                                        // location map. The first value of that map is the
                                        // location.
                                        Map<String, Location>   placementLocation   = placementLocations.get(which);
                                        Placement               placement           = placements.get(which);
                                        Location                location            = (Location)placementLocation.values().toArray()[0];

                                        InteractionResponse     response    = lWrapper.getPlacementItem().getPlacementItemResponse();

                                        // The answer is stored as text: the placement ID and
                                        // location ID joined by a slash. For example, placement P7
                                        // at location L3 is stored as P7/L3.
                                        response.setAnswer(String.format("%s/%s", placement.getPlacementID(), location.getLocationID()));
                                        /* response - date updated */
                                        response.setUpdated(new Date());
                                        response.update();

                                        /* item date started */
                                        if (delegate.valueObjectSummary().getDateStarted() == null)
                                        {
                                            delegate.valueObjectSummary().setDateStarted(response.getUpdated());

                                        }

                                        /* item date updated */
                                        delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
                                        delegate.valueObjectSummary().update();

                                        adapter.notifyDataSetChanged();
                                        assessmentValueChanged(false);

                                        placementDialog = null;
                                    }
                                })
                                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        placementDialog = null;
                                    }
                                })
                                .setCancelable(false)
                                .show();

                    }

                }

                else if (data instanceof Option || data instanceof OptionWrapper)
                {
                    // Likert option rows open a single-choice picker of the scale's targets. On
                    // extra-large screens, or in read-only mode, taps here are ignored.
                    if ("likertInteractionOption".equals(type))
                    {

                        if (isCompletedMode || Utils.isXLargeScreen(getActivity()))
                            return;

                        LikertOptionWrapper lWrapper    = (LikertOptionWrapper)data;
                        // Only the wrapper at row 1 of a Likert option opens the picker.
                        if (lWrapper.getInteractionRow() != 1)
                            return;

                        // lSource is the statement being rated. Its parent Likert supplies the
                        // list of target options offered in the dialog.
                        Likert                      lLikert     = lWrapper.getOption().getSourceParent();
                        final LikertOption          lSource     = lWrapper.getOption();
                        final List<LikertOption>    items       = lLikert.targetList();
                        final List<String>          itemNames   = new ArrayList<String>();

                        // selectedPosition stays -1 when nothing is chosen yet, so the dialog
                        // opens with no checked entry. optionPosition counts only options whose
                        // HTML text converted to non-null.
                        int selectedPosition = -1,
                                optionPosition = 0;

                        for (LikertOption option: items)
                        {
                            Spanned text = Utils.fromHtml(option.getText());
                            if (text != null)
                            {
                                itemNames.add(text.toString());
                                // A target is marked selected when its LikertOptionID equals that
                                // of the source's current target. For example, a current target
                                // that matches the third option converted gives selectedPosition
                                // 2.
                                if (lSource.getTarget() != null && lSource.getTarget().getLikertOptionID().equals(option.getLikertOptionID()))
                                {
                                    selectedPosition = optionPosition;
                                }
                                optionPosition++;
                            }
                        }

                        // The statement text becomes a scrolling custom title, so long statements
                        // still fit. When the text converts to null, no title is set.
                        Spanned     sourceText  = Utils.fromHtml(lSource.getText());
                        TextView    titleView   = (TextView)inflater.inflate(R.layout.alert_title_scroll, null);
                        titleView.setMovementMethod(ScrollingMovementMethod.getInstance());

                        CompatUtils.setTextAppearance(titleView, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
                        titleView.setTextColor(Utils.textColor());
                        titleView.setText(sourceText);

                        // The adapter also gets the selected index, so it can show the current
                        // choice in its own row layout.
                        LikertOptionAdapter dialogAdapter = new LikertOptionAdapter(getContext(), R.layout.likert_option_popup_row, R.id.likert_text, itemNames);
                        dialogAdapter.setSelectedIndex(selectedPosition);

                        new AlertDialog.Builder(getActivity())
                        .setCustomTitle(sourceText == null ? null :titleView)
                        .setSingleChoiceItems(dialogAdapter, selectedPosition, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final LikertOption selectedItem = items.get(which);
                                // likertOptionSelected saves the choice and refreshes the list,
                                // then the dialog closes. Cancel only closes the dialog.
                                likertOptionSelected(lSource, selectedItem);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

                    }
                    else if ("ChoiceinteractionOption".equals(type))
                    {

                        // Tapping a choice option sets it as the answer of its owning
                        // multiple-choice interaction directly, without a dialog.
                        if (isCompletedMode)
                            return;

                        AssessmentAdapter.MultiChoiceOptionItemHolder   holder  = (AssessmentAdapter.MultiChoiceOptionItemHolder)view.getTag();
                        MultiChoiceOptionWrapper                        wrapper = holder.wrapper;
                        MultiChoiceOption                               option  = wrapper.getOption();
                        MultiChoice                                     lqDest  = option.getOwner();

                        // setAnswer is given the option, then the response is persisted, and its
                        // updated time feeds the summary's dates.
                        lqDest.setAnswer(option);

                        InteractionResponse response = lqDest.getMultiChoiceResponse();
                        response.update();

                        /* item date started */
                        if (delegate.valueObjectSummary().getDateStarted() == null)
                        {
                            delegate.valueObjectSummary().setDateStarted(response.getUpdated());

                        }

                        /* item date updated */
                        delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
                        delegate.valueObjectSummary().update();

                        // The response's cached answers are reset so the option rows re-read which
                        // option is chosen.
                        lqDest.getMultiChoiceResponse().resetMultiChoiceAnswers();

                        // update view
                        int     pos     = holder.position,
                                offs    = pos - wrapper.getInteractionRow(),
                                count   = offs + lqDest.getOptions().size();

                        // The range is worked out from the tapped row: offs = position − row
                        // number, and count = offs + number of options. For position 12 at row 3
                        // with 4 options, offs = 9 and count = 13. Row 8 is invalidated first,
                        // then rows 9 to 12, before the whole list is invalidated and notified.
                        adapter.getView(offs - 1, null, null).postInvalidate();

                        for (; offs < count; offs++)
                        {
                            adapter.getView(offs, null, null).postInvalidate();
                        }
                        listView.invalidateViews();
                        adapter.notifyDataSetChanged();
                        assessmentValueChanged(false);

                    }
                }

            }
        });

        // This runs after the listener is set up. The listener only reads delegate when a row is
        // tapped, so this fallback is in place in time.
        if (delegate == null)
            delegate = (AssessmentDelegate)Delegate.inst().contentProviderWithMailbox("Assessment");

        _assessment = delegate.currentAssessment();
        ItemSummary summary = delegate.valueObjectSummary();
        // Read-only when the summary is marked completed. A null summary counts as editable.
        isCompletedMode = (summary == null) ? false : summary.isCompleted();

        // Email invites are always opened read-only, whatever the summary says.
        if (_assessment.isEmailInvite())
            isCompletedMode = true;

        // This local named delegate shadows the field only inside this method. It is the timesheet
        // provider that supplies the placement lists used by the placement picker.
        TimesheetDelegate delegate = (TimesheetDelegate)appDelegate.providerOfType("Timesheet");
        placements          = delegate.getPlacements();
        placementLocations  = delegate.getPlacementLocations();


        MainActivity activity = (MainActivity)getActivity();

        // reload must come before checkPaging, because checkPaging looks up the current child in
        // the _dataProvider that reload builds.
        reload();
        checkPaging(null);

        // The activity is told the view exists only after the list and header are filled.
        activity.viewCreated(this);

        return view;

    }

    /**
     * The menu is filled on every prepare, so the language item shows the stored choice each time
     * the menu is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        PopulateSupportedLanguages(menu);
    }

    /**
     * When the assessment has more than one translation language, the menu item at index 0 is
     * enabled and titled with the stored language, or en-GB when none is stored. The shared
     * currentSelectedLanguage is set to match.
     */
    private void PopulateSupportedLanguages(Menu menu) {

        if (delegate.currentAssessment() == null)
            return;

        // Any exception, such as a menu with no item at index 0, is swallowed, and the menu is
        // left as it was.
        try {
            if (delegate.currentAssessment().getTranslationSupportedLanguages().size() > 1)
            {
                String language = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("selectedLanguage-" + delegate.currentAssessment().getAssessmentID(), "");

                if (language.isEmpty())
                {
                    menu.getItem(0).setTitle("en-GB");
                    currentSelectedLanguage = "en-GB";
                }
                else
                {
                    menu.getItem(0).setTitle(language);
                    currentSelectedLanguage = language;
                }
                
                menu.getItem(0).setEnabled(true);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Restores per-assessment state, refreshes progress, and scrolls back to the row stored under
     * data in the context object, if any.
     */
    @Override
    public void onResume()
    {

        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.setUpActionState(false);

        /**
         * Update progress view.
         */
        SharedPreferences   userDetails = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The flag is read and then removed from preferences, so it survives only a pause and
        // resume of this screen. A fresh open of the assessment starts with false.
        _submitAttempted = Boolean.valueOf(userDetails.getBoolean("submitAttempted-" + delegate.currentAssessment().getAssessmentID(), false));

        SharedPreferences.Editor editor = userDetails.edit();
        editor.remove("submitAttempted-" + delegate.currentAssessment().getAssessmentID());
        editor.apply();
        updateProgressLabel();

        /**
         * Restore the context object if none is set.
         */
        if (delegate.getContextObject() == null)
        {
            // onPause saves the context through the activity. Here it is put back without
            // notification when the delegate has lost it.
            ContentContext contentContext = activity.getContentProviderContext();
            delegate.setContextObject(contentContext, false);
        }


        if (delegate.getContextObject() != null)
        {
            // scrollToLastItem removes the data key after scrolling, so each stored target moves
            // the list only once.
            scrollToLastItem();
        }



    }

    /**
     * Saves what onResume reads back: the submit flag under submitAttempted-<assessmentID>,
     * expanded menu IDs, and the delegate's context object.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        /**
         * Save submit attempted state.
         */
        if (delegate.currentAssessment() != null && !delegate.currentAssessment().getAssessmentID().isEmpty())
        {
            SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = userDetails.edit();
            editor.putBoolean("submitAttempted-" + delegate.currentAssessment().getAssessmentID(), _submitAttempted);
            // commit writes synchronously, so the flag is on disk before the fragment may be torn
            // down.
            editor.commit();
        }

        MainActivity activity = (MainActivity)getActivity();
        activity.saveExpandedIDs();
        activity.saveContentProviderContext(delegate.getContextObject());

    }

    /**
     * Only the adapter reacts to rotation. The list is not rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        adapter.onOrientationChanged();

    }

    @Override
    public void onDestroyView()
    {

        super.onDestroyView();

    }

    /**
     * Header and page colours follow the dark or light setting. Branding colours come from the
     * user's settings, with built-in defaults when none are set.
     */
    @Override
    public void applyStyles()
    {

        super.applyStyles();

        view.findViewById(R.id.header_border_bottom).setBackgroundColor(Color.LTGRAY);
        applySettings();
        User    lUser   = appDelegate.getModel().getUser();
        if (Settings.isDark())
        {
            this.headerView.setBackgroundColor(Color.parseColor("#cc222222"));
            view.setBackgroundColor(lUser.color("BrandingColourDark", "#333439"));
        }
        else
        {
            this.headerView.setBackgroundColor(Color.WHITE);
            view.setBackgroundColor(lUser.color("BrandingColourLight", "#dbdee2"));
        }

        CompatUtils.setTextAppearance(this.headerLabel);
        // The header text switches between white and dark grey from the light-text setting, so it
        // stays readable on either background.
        this.headerLabel.setTextColor(Settings.isLightText() ? Color.WHITE : Color.DKGRAY);
        this.headerLabel.setTypeface(null, Typeface.BOLD);
        this.headerDescLabel.setTextColor(Settings.isLightText() ? Color.WHITE : Color.DKGRAY);
        this.assessmentLabel.setTextColor(Settings.isLightText() ? Color.WHITE : Color.DKGRAY);

        // The toolbar's paging state follows the current paging setting whenever styles are
        // applied.
        if (null != _toolbarDelegate)
            _toolbarDelegate.setPaged(Settings.isPaged());

    }

    @Override
    public void applySettings()
    {

        super.applySettings();

    }

    /**
     * Back never leaves silently while editing answered content. It closes read-only responses,
     * routes click-through assessments to their popup, drops an attempt with 0% answered, or
     * offers abandon, draft and close.
     */
    @Override
    public boolean onBackPressed()
    {
        // Read-only or submitted: a click-through goes back to the provider it came from, and any
        // other response just closes.
        if (isCompletedMode || delegate.submittedMode())
        {
            if (delegate.getContextObject().hasValue("ClickThrough"))
            {
                // Closing a Click Through Assessment
                closeClickThrough();
            }
            else
                closeCompleted();
            return true;
        }

        // Reached only while editing, so a click-through shows the save-and-go-back popup.
        if (delegate.getContextObject().hasValue("ClickThrough"))
        {
            // Closing a Click Through Assessment
            if (isCompletedMode || delegate.submittedMode())
               closeClickThrough();
            else
                showPopup(R.id.assessment_go_back);
            return true;
        }

        // With 0% complete there is nothing to keep, so the attempt is cancelled without asking.
        if (_assessment.percentComplete() == 0)
        {
            cancelAttempt();
            return true;
        }

        final ItemSummary               lItem       = delegate.valueObjectSummary();
        String                          closeItem   = String.format(getString(R.string.CANCEL_ASSESSMENT), appDelegate.getModel().getUser().str("csAssessment_v"));
        List<String>                    items       = new ArrayList<String>();

        // Entries are added only when allowed, so the index of each entry depends on the summary's
        // abandon and draft permissions.
        if (lItem.abandon())
            items.add(closeItem);
        if (lItem.allowDraft())
            items.add(getString(R.string.SAVE_AS_DRAFT));
        items.add(getString(R.string.CLOSE));
        final CharSequence[]            actions = items.toArray(new CharSequence[items.size()]);

        new AlertDialog.Builder(getActivity())
                .setTitle(null)
                .setItems(actions, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The index is mapped back through case fall-through. With abandon and
                        // draft both allowed, 0 cancels and 1 saves a draft. With abandon off,
                        // index 0 falls into case 1 and saves a draft. The last index, Close,
                        // matches nothing and only dismisses.
                        switch (which)
                        {
                            case 0: if (lItem.abandon()) {
                                        cancelAttempt();
                                        break;
                                    }
                            case 1: if ((1 != which || lItem.abandon()) && lItem.allowDraft())
                                        showDraftConfirmation();
                        }
                    }
                })
                .show();

        // The dialog is left showing, and the superclass's result is returned.
        return super.onBackPressed();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case AttachmentUtils.REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0)
                {
                    int result = grantResults[0];
                }
                break;
        }
    }

    private void scrollToLastItem()
    {
        scrollToLastItem(null);
    }

    /**
     * Resolves the stored target to the row that shows it, and selects it. A dropdown option maps
     * to its owner's wrapper, another option maps to its own wrapper if it has one, and a response
     * maps to its owner's parent.
     */
    private void scrollToLastItem(InteractionResponse response)
    {
        // The context's data entry takes priority. The response passed in is used only when no
        // such entry is stored.
        MkmVO item = (MkmVO)delegate.getContextObject().data.get("data");
        if (item == null)
            item = response;
        if (item != null)
        {
            if (item instanceof MultiChoiceOption)
            {
                MultiChoiceOption   option  = (MultiChoiceOption)item;
                if ("dropDownInteraction".equals(option.getOwner().getRenderType()))
                {
                    item = option.getOwner().getWrapper();
                }

                else
                {
                    if (option.getWrapper() != null)
                        item = option.getWrapper();
                }

            }
            else if (item instanceof InteractionResponse)
            {
                item = response.owner().parent();
            }
            // indexOf uses the row list rebuilt most recently, so callers reload before scrolling.
            int     index = _dataProvider.indexOf(item);
            listView.setSelection(index);

            // The target is removed after use, so later resumes do not jump back to it.
            delegate.getContextObject().data.remove("data");
        }
    }

    /**
     * Rebuilds the row list: only the current page's section when paged, otherwise every section
     * from the flat list in order.
     */
    public void buildDataProvider()
    {

        _dataProvider = new ArrayList<MkmVO>();

        // A single-page assessment is one section with an empty title. Its section header row is
        // then left out. For example, one untitled section holding 5 items yields only item and
        // interaction rows.
        boolean isSinglePageEnabled = (1 == _assessment.sectionsFlatList().size() && _assessment.sectionsFlatList().get(0).isEmptyTitle());

        if (Settings.isPaged())
        {
            // Paged mode also records the page's section as the delegate's current child.
            // checkPaging later scrolls to it and the left menu reflects it.
            delegate.currentValueObjectChild = _assessment.sectionsFlatList().get(_currentPage);
            Section section = (Section)(delegate.currentValueObjectChild);
            _addToDataProvider(_dataProvider, section, isSinglePageEnabled);
        }

        else
        {
            for (Section section: _assessment.sectionsFlatList())
            {
                _addToDataProvider(_dataProvider, section, isSinglePageEnabled);
            }
        }

    }

    /**
     * Adds the section row unless the assessment is single-page, then each child AssessmentItem
     * followed by all its interactions. Nested sections are not added here, because they come in
     * through sectionsFlatList.
     */
    public void _addToDataProvider(List<MkmVO> data, MkmVO item, boolean isSinglePageEnabled)
    {
        if (!isSinglePageEnabled)
        {
            data.add(item);
        }
        for (MkmVO entry: item.itemChildren())
        {
            // In paged mode, child sections are skipped explicitly. Unpaged, they fall through,
            // and since they are not AssessmentItems they add nothing either.
            if (entry instanceof Section)
            {
                if (Settings.isPaged())
                    continue;
            }
            if (entry instanceof AssessmentItem)
            {
                AssessmentItem  assessmentItem  = (AssessmentItem)entry;
                // Read-only mode leaves out hidden items with their interactions. A section with
                // item A (2 interactions) and hidden item B (1) gives 6 rows while editing — S, A,
                // a1, a2, B, b1 — but 4 rows in read-only mode.
                if (isCompletedMode)
                {
                    if (!assessmentItem.isHidden())
                    {
                        data.add(entry);
                        data.addAll(assessmentItem.interactionsList());
                    }
                }
                else
                {
                    data.add(entry);
                    data.addAll(assessmentItem.interactionsList());
                }
            }
        }
    }

    /**
     * Fixes the current page, then composes the header: who is completing or observed, the title,
     * the description, and whether an avatar shows. It also scrolls to the current child and
     * refreshes progress.
     */
    private void checkPaging(MenuItem menuItem)
    {
        // Find the page
        _assessment = delegate.currentAssessment();
        // The page changes only when the current node is a direct child of the assessment.
        // Otherwise the previous page number is kept.
        if (_assessment.itemChildren().contains(delegate.currentNode()))
            _currentPage = _assessment.itemChildren().indexOf(delegate.currentNode());

        User                    owner = appDelegate.getModel().getUser();
        String                  name  = owner.str("csAssessment_v"),
                                label;

        // The default label names the assessment term and, when the user has an admin unique ID,
        // the formats that include that ID.
        if (isCompletedMode)
        {
            label = String.format(getString(R.string.YOU_COMPLETED_FOR_YOURSELF), name);
            if (owner.hasAdminUniqueId())
                label = String.format(getString(R.string.YOU_COMPLETED_FOR_YOURSELF_UNIQUEID), name, owner.getAdminUniqueId());

        }
        else
        {
            label = String.format(getString(R.string.YOU_ARE_COMPLETING_FOR_YOURSELF), name);
            if (owner.hasAdminUniqueId())
                label = String.format(getString(R.string.YOU_ARE_COMPLETING_FOR_YOURSELF_UNIQUEID), name, owner.getAdminUniqueId());
        }

        // A MyProgress response with exactly one associated user is treated like an observation of
        // that user.
        boolean                 isMyProgress = 1 == delegate.valueObjectSummary().getAssociatedUsers().size() && "MyProgressResponse".equals(delegate.valueObjectSummary().itemType());

        ObservationalLink       link        = (ObservationalLink)ObservationalLink.selectById(delegate.dbSession(), _assessment.getAssessmentID());
        // The avatar area shows for an observational link, for a completed observational
        // assessment, or for a MyProgress response. Its image is the subject's avatar, or empty
        // when no subject is known.
        if (link != null || (_assessment.isObservational() && isCompletedMode) || isMyProgress)
        {
            User                    tutor   = null;
            if (null != link)
                tutor = User.selectById(link.getUserID());
            // For a completed MyProgress response, the subject is the first associated user, even
            // when a link also named someone.
            if (isCompletedMode && isMyProgress)
                tutor = delegate.valueObjectSummary().associatedUsersList().get(0).getUser();

            headerImageView.setImageBitmap((null == tutor) ? null : tutor.getAvatar());
            headerImageView.setVisibility(View.VISIBLE);

            if (null == tutor)
            {
                // No subject user is known, so the owner's label stays.
            }
            else if (!isCompletedMode)
            {
                label = String.format(getString(R.string.YOU_ARE_COMPLETING_FOR_SUBJECT), name, tutor.fullname());
                if (tutor.hasAdminUniqueId())
                    label = String.format(getString(R.string.YOU_ARE_COMPLETING_FOR_SUBJECT_UNIQUEID), name, tutor.fullname(), tutor.getAdminUniqueId());
            }
            else
            {
                label = String.format(getString(R.string.OBSERVATION_OF_SUBJECT), name, tutor.fullname());
                if (tutor.hasAdminUniqueId())
                    label = String.format(getString(R.string.OBSERVATION_OF_SUBJECT_UNIQUEID), name, tutor.fullname(), tutor.getAdminUniqueId());
            }
        } else
        {
            // Without a link, email-validation assessments name the owner as the subject.
            // MyProgress observational types, and completed ones with a validation name, use the
            // observation wording. The avatar area is hidden in all of these cases.
            if (_assessment.isEmailValidation())
            {
                if (!isCompletedMode)
                {
                    label = String.format(getString(R.string.YOU_ARE_COMPLETING_FOR_SUBJECT), name, owner.fullname());
                    if (owner.hasAdminUniqueId())
                        label = String.format(getString(R.string.YOU_ARE_COMPLETING_FOR_SUBJECT_UNIQUEID), name, owner.fullname(), owner.getAdminUniqueId());

                }
                else
                {
                    label = String.format(getString(R.string.OBSERVATION_OF_SUBJECT), name, owner.fullname());
                    if (owner.hasAdminUniqueId())
                        label = String.format(getString(R.string.OBSERVATION_OF_SUBJECT_UNIQUEID), name, owner.fullname(), owner.getAdminUniqueId());

                }
            }

            else if ("MyProgressObservationalResponse".equals(_assessment.getType())
                        || (isCompletedMode && _assessment.getEmailValidationName() != null && _assessment.getEmailValidationName().length() > 0))
            {
                label = String.format(getString(R.string.OBSERVATION_OF_SUBJECT), name, owner.fullname());
                if (owner.hasAdminUniqueId())
                    label = String.format(getString(R.string.OBSERVATION_OF_SUBJECT_UNIQUEID), name, owner.fullname(), owner.getAdminUniqueId());
            }

            headerImageView.setVisibility(View.GONE);
            headerImageView.setImageBitmap(null);
        }

        assessmentLabel.setText(label);

        headerLabel.setText(_assessment.getTitle());
        headerDescLabel.setText(_assessment.getDesc());
        // An empty or null description hides its label, so no blank line shows under the title.
        headerDescLabel.setVisibility((_assessment.getDesc() == null || 0 == _assessment.getDesc().length()) ? View.GONE : View.VISIBLE);

        // Scrolls to the delegate's current child and refreshes and closes the drawer. Any
        // exception here is ignored, so the header has already been set either way.
        if (delegate.currentValueObjectChild != null) {
            try {
                int index = _dataProvider.indexOf(delegate.currentValueObjectChild);
                listView.setSelection(index);
                ((MainActivity)getActivity()).getMenuLeft().reload();
                ((MainActivity)getActivity()).closeDrawer();
            } catch (Exception e) {

            }
        }

        updateProgressLabel();

    }

    /**
     * Acts only when a toolbar view has been set. It shows the percent text, and the label is
     * greyed and disabled when the assessment is mandatory and below 100%, or when it has already
     * been submitted.
     */
    @Deprecated
    private void updateProgressLabel()
    {
        if (_toolbar != null)
        {
            _toolbarDelegate.progressLabel().setText(percentCompleteString());
            // && binds before ||, so submitted mode disables the label even at 100%. For example,
            // a mandatory assessment at 80% is disabled, while a non-mandatory one at 80% is
            // enabled.
            if (delegate.currentAssessment().percentComplete() != 100 &&
                            delegate.currentAssessment().isMandatory() || delegate.submittedMode())
            {
                _toolbarDelegate.progressLabel().setBackgroundColor(Color.TRANSPARENT);
                _toolbarDelegate.progressLabel().setTextColor(appDelegate.getModel().getUser().color("TextColourDark", Color.DKGRAY));
                _toolbarDelegate.progressLabel().setEnabled(false);
            }
            else
            {
                _toolbarDelegate.progressLabel().setBackgroundColor(Color.parseColor("#008efe"));
                _toolbarDelegate.progressLabel().setTextColor(appDelegate.getModel().getUser().color("TextColourWhite", Color.WHITE));
                _toolbarDelegate.progressLabel().setEnabled(true);
            }
            _toolbarDelegate.setCurrentPage(_currentPage);
        }
    }

    /**
     * While not submitted, gives the percent, the COMPLETE text, a dash, and the action: SEND_NOW
     * in read-only mode, PUBLISH otherwise. For example, 75 gives "75% " + COMPLETE + " - " +
     * PUBLISH. After submission only the percent part is shown.
     */
    private String percentCompleteString()
    {
        int     percentComplete = delegate.currentAssessment().percentComplete();
        if (!delegate.submittedMode())
        {
            String  percentageString    = "",
                    actionString        = "";
            percentageString = percentComplete + "% " + getString(R.string.COMPLETE);
            actionString = isCompletedMode ? getString(R.string.SEND_NOW) : getString(R.string.PUBLISH);
            return percentageString + " - " + actionString;
        }
        else
            return percentComplete + "% " + getString(R.string.COMPLETE);
    }

    /**
     * Settings are applied before rebuilding, so the paged flag read by buildDataProvider is
     * current. A new adapter is then made for the current page and mode.
     */
    private void reload() {

        applySettings();
        buildDataProvider();

        adapter = new AssessmentAdapter(getActivity(), delegate, _dataProvider, _currentPage, isCompletedMode, listView, this, this);
        listView.setAdapter(adapter);

    }

    /**
     * Sets the existing adapter again, which makes the list re-create its rows from changed model
     * text without rebuilding the row list.
     */
    public void reloadItems()
    {

        listView.setAdapter(adapter);

    }

    /**
     * Moving between pages only changes the index. assessmentValueChanged(true) then rebuilds the
     * rows for the new page.
     */
    @Override
    public void onProgressViewPrevious() {
        _currentPage--;
        assessmentValueChanged(true);
    }

    @Override
    public void onProgressViewNext() {
        _currentPage++;
        assessmentValueChanged(true);
    }

    /**
     * Read-only responses send at once. For an observational link not yet completed, the
     * confirmation offers No, Yes, or mark for review, which map to indexes 0, 1 and 2. Otherwise
     * it offers No and Yes.
     */
    @Override
    public void onProgressViewAction() {
        if (isCompletedMode)
        {
            publish(false);
            return;
        }
        final ObservationalLink link = (ObservationalLink)ObservationalLink.selectById(delegate.dbSession(), _assessment.getAssessmentID());
        if (link != null && !link.getObservationCompleted())
        {
            final CharSequence[] items = new CharSequence[] {getString(R.string.NO), getString(R.string.YES), getString(R.string.MARK_AS) + " " + appDelegate.getModel().getUser().str("csForReview_v")};
            new AlertDialog.Builder(getActivity())
                    .setMessage(String.format(getString(R.string.CONFIRM_PUBLISH), appDelegate.getModel().getUser().str("csAssessment_v")))
                    .setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case 0:
                                    break;

                                case 1:
                                    publish(false);
                                    break;

                                case 2:
                                    publish(true);
                                    break;

                            }

                        }
                    })
                    .show();
        }
        else
        {
            final CharSequence[]    items   = new CharSequence[] {getString(R.string.NO), getString(R.string.YES)};
            new AlertDialog.Builder(getActivity())
                            .setMessage(String.format(getString(R.string.CONFIRM_PUBLISH), appDelegate.getModel().getUser().str("csAssessment_v")))
                            .setItems(items, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(final DialogInterface dialog, final int which)
                                        {
                                            switch (which)
                                            {
                                                case 0:
                                                    break;

                                                case 1:
                                                    publish(false);
                                                    break;
                                            }

                                        }
                                    })
                            .show();
        }

    }
    /**
     * Collects an observer's name and email, stores them on the assessment as email-for-later
     * details, then confirms and publishes.
     */
    private void onEmailForLater()
    {

        String              msg         = String.format(getString(R.string.EMAIL_FOR_LATER_OBSERVER_DETAILS_MSG), appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csMentor_v"));
        LinearLayout        parentView  = new LinearLayout(getActivity());
        View                addView     = inflater.inflate(R.layout.observer_details_popup, parentView);
        TextView            titleLbl    = ((TextView)addView.findViewById(R.id.titleLabel));
        CompatUtils.setTextAppearance(titleLbl, android.R.style.TextAppearance_DeviceDefault_Medium);
        titleLbl.setTextColor(Utils.textColor());
        TextView            msgLbl      = ((TextView)addView.findViewById(R.id.msgLabel));
        msgLbl.setText(msg);
        CompatUtils.setTextAppearance(msgLbl, android.R.style.TextAppearance_DeviceDefault_Medium);
        msgLbl.setTextColor(Utils.textColor());

        final EditText      nameField   = (EditText)addView.findViewById(R.id.name);
        nameField.setTextColor(Utils.textColor());
        nameField.setHintTextColor(Utils.textColor());
        final EditText      emailField  = (EditText)addView.findViewById(R.id.email);
        emailField.setTextColor(Utils.textColor());
        emailField.setHintTextColor(Utils.textColor());
        final AlertDialog   alert       = new AlertDialog.Builder(getActivity())
                                                .setView(addView)
                                                .setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .setPositiveButton(getString(R.string.OK), null)
                                                .setCancelable(false)
                                                .create();
        // The OK listener is replaced once the dialog is shown. A failed check then returns
        // without closing the dialog, because only alert.dismiss() closes it.
        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {

                Button  button = ((AlertDialog)alert).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        String  name    = nameField.getText().toString();
                        String  email   = emailField.getText().toString();
                        // Checks run in order, and the first failure shows its message: missing
                        // name, missing email, malformed email, or an email equal to the user's
                        // own, compared case-insensitively.
                        if (name.length() == 0)
                        {
                            Utils.showMessage(getActivity(), getResources().getString(R.string.msg_missing_mentorname));
                            return;
                        }

                        if (0 == email.length())
                        {
                            Utils.showMessage(getActivity(), getResources().getString(R.string.msg_missing_mentoremail));
                            return;
                        }
                        if (!Utils.validateEmail(email))
                        {
                            Utils.showMessage(getActivity(), getResources().getString(R.string.msg_invalid_email));
                            return;
                        }

                        if (email.toLowerCase().equals(appDelegate.getModel().getUser().email().toLowerCase()))
                        {
                            Utils.showMessage(getActivity(), getResources().getString(R.string.msg_invalid_email_as_own));
                            return;
                        }

                        // The details are stored on the assessment before checkComplete, so
                        // completion and the logged event reflect the request. _publish runs only
                        // after the thanks dialog's OK.
                        _assessment.setEmailValidationName(name);
                        _assessment.setEmailValidationEmail(email);
                        _assessment.setIsEmailForLater(true);
                        delegate.checkComplete();

                        AppEvent.log("emailForLater", delegate.type(), _assessment.getAssessmentID(), false, AppEvent.APP, _assessment.getTitle() + "\n" + _assessment.getAllocatedAssessmentID());
                        alert.dismiss();
                        String  msg = String.format(getString(R.string.EMAIL_FOR_LATER_OBSERVER_DETAILS_CONFIRM_MSG), appDelegate.getModel().getUser().str("csAssessment_v"));
                        TextView            titleLbl    = new TextView(getContext());
                        int                 pad         = (int)getResources().getDimension(R.dimen.def_padding);
                        titleLbl.setPadding(pad, pad, pad, pad);
                        CompatUtils.setTextAppearance(titleLbl, android.R.style.TextAppearance_DeviceDefault_Medium);
                        titleLbl.setTextColor(Utils.textColor());
                        titleLbl.setText(getString(R.string.THANKS));
                        new AlertDialog.Builder(getActivity())
                                        .setCustomTitle(titleLbl)
                                        .setMessage(msg)
                                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                _publish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                    }
                });
            }
        });

        alert.show();
        // Kept so sizePopup can resize the form after it is shown.
        addPopup = alert;
        sizePopup(getResources().getConfiguration().orientation);

    }

    /**
     * Width is 90% of the screen in portrait and 80% in landscape, and height is 80%. For example,
     * 1080x1920 portrait gives 972x1536.
     */
    private void sizePopup(int orientation)
    {

        if (addPopup != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            addPopup.getWindow().setLayout((int)(displayMetrics.widthPixels * (orientation == Configuration.ORIENTATION_PORTRAIT ? 0.9 : 0.8)), (int)(displayMetrics.heightPixels * 0.8));
        }

    }

    public boolean getSubmitAttempted()
    {

        return _submitAttempted;

    }

    /**
     * Checks completeness, then either starts the observational send flow or finishes publishing
     * here. Each blocking check returns before anything is sent.
     */
    public void publish(boolean forReview) {
        // A mandatory assessment below 100% is refused with a message, before the check for
        // unanswered mandatory questions runs.
        if (_assessment.isMandatory() && _assessment.percentComplete() < 100)
        {
            Utils.showMessage(getActivity(), getResources().getString(R.string.RESPONSE_INCOMPLETE));
            return;
        }

        // Mandatory questions
        if (_assessment.hasUnansweredMandatoryQuestions())
        {
            // OK marks that a submit was tried, so the adapter can highlight missing answers. It
            // also opens the left drawer at the first mandatory question.
            new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.ERROR))
                            .setMessage(getResources().getString(R.string.RESPONSE_INCOMPLETE_MANDATORY_QUESTIONS))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            _submitAttempted = true;
                                            adapter.notifyDataSetChanged();
                                            ((MainActivity)getActivity()).getDrawerLayout().openDrawer(Gravity.LEFT);
                                            ((MainActivity)getActivity()).getMenuLeft().selectFirstMandatory();
                                        }
                                    })
                            .show();
            return;
        }

        final ObservationalLink link = (ObservationalLink)ObservationalLink.selectById(delegate.dbSession(), _assessment.getAssessmentID());
        // An observational link that is not completed goes through review marking or a send
        // confirmation instead of the direct publish below.
        if (link != null && !link.getObservationCompleted())
        {
            if (forReview)
            {
                // For review, flags are written into the context object, and one is created when
                // none exists. setContextObject with these flags leaves the next step to the
                // delegate.
                ContentContext ct = delegate.getContextObject();
                if (ct == null)
                {
                    Map<String, Object>     contextMap  = (new HashMap<String, Object>());
                    contextMap.put("forReview", "YES");
                    // Inside this branch forReview is true, so YES is stored here.
                    contextMap.put("selectShareWith", forReview ? "YES" : "NO");
                    ct = new ContentContext(contextMap);
                }
                else
                {
                    ct.data.put("forReview", "YES");
                    ct.data.put("selectShareWith", forReview ? "YES" : "NO");
                }
                delegate.setContextObject(ct, true, false);

            }
            else
            {
                new QustomDialogBuilder(getActivity())
                    .setTitle(String.format(getString(R.string.SEND_THIS), appDelegate.getModel().getUser().str("csResponse_v")))
                    .setMessage(String.format(getString(R.string.OBS_SEND_MSG), appDelegate.getModel().getUser().str("csResponse_v"), appDelegate.getModel().getUser().str("csTutors_v")))
                    .setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                    .setPositiveButton(getString(R.string.PUBLISH), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ItemSummary summary = delegate.valueObjectSummary();
                                Date        late    = summary.getDeadline();
                                // A deadline that is now or already past triggers the late message
                                // for MarkAsLate or RejectLateResponses before sending. Any other
                                // deadline action publishes straight away, as does a missing or
                                // future deadline.
                                if (late != null && late.after(new Date()) == false) {
                                    String  msg = "";
                                    if ("MarkAsLate".equals(summary.getDeadlineAction()))
                                        msg = String.format(getString(R.string.MARK_AS_LATE_MSG), appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csResponse_v"));
                                    else if ("RejectLateResponses".equals(summary.getDeadlineAction()))
                                        msg = String.format(getString(R.string.REJECT_LATE_MSG), appDelegate.getModel().getUser().str("csAssessment_v"), appDelegate.getModel().getUser().str("csResponse_v"));
                                    else {
                                        _publish();
                                        return;
                                    }
                                    new AlertDialog.Builder(getContext())
                                                    .setMessage(msg)
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                                                            {
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    _publish();
                                                                }
                                                            }
                                                    )
                                                    .show();
                                }
                                else
                                {
                                    _publish();
                                }

                            }
                        })
                    .show();
            }

            return;
        }

        // While editing, checkAssessment can take over to pick a mentor or to mark for review.
        // When it returns true, the flow stops here.
        if (!isCompletedMode)
        {
            if (delegate.checkAssessment(_assessment, "selectMentor", true))
            {
                return;
            }

            if (delegate.checkAssessment(_assessment, "forReview", true))
            {
                return;
            }
        }

        delegate.checkComplete();

        AppEvent.log("publish", delegate.type(), _assessment.getAssessmentID(), false, AppEvent.APP, _assessment.getTitle(), _assessment.getAllocatedAssessmentID());

        // Read-only responses sync at once. Editable ones sync only when the user's autoSyncUp
        // preference is YES.
        if (isCompletedMode || "YES".equals(Utils.retrieveUserPreference("autoSyncUp", appDelegate.getModel().getUser().getUserID())))
            appDelegate.syncQuietly();

        ((MKMAppDelegate)appDelegate).clearDownMainView(true);


    }

    /**
     * Completes the assessment, drops the summary, clears the main view, and syncs quietly when
     * autoSyncUp is YES.
     */
    private  void _publish()
    {

        delegate.checkComplete();

        delegate.setValueObjectSummary(null);
        ((MKMAppDelegate)appDelegate).clearDownMainView(true);

        if ("YES".equals(Utils.retrieveUserPreference("autoSyncUp", appDelegate.getModel().getUser().getUserID())))
        {
            appDelegate.syncQuietly();
        }

    }

    /**
     * Page count for the paging toolbar: the number of flat sections when paged, and 0 when
     * unpaged or when no value object is loaded.
     */
    @Override
    public int numItems() {
        if (delegate.valueObject == null)
            return 0;
        if (Settings.isPaged())
            return delegate.currentAssessment().sectionsFlatList().size();
        else
            return 0;
    }

    /**
     * After a sync finishes, the main view is cleared, which closes this assessment.
     */
    @Override
    public void syncComplete()
    {

        ((MKMAppDelegate)appDelegate).clearDownMainView(true);

    }

    /**
     * When the current child changes, the header and page are recomputed with the menu item from
     * the notification's data map.
     */
    @Override
    public void updateComplete(String notificationName, Object data)
    {
        super.updateComplete(notificationName, data);
        if ("ntf_childVOChanged".equals(notificationName))
        {
            checkPaging((MenuItem)((Map)data).get("data"));
        }
    }

    /**
     * The four popup ids go to showPopup. A click-through assessment turns any other item into
     * closing the click-through. The completed-settings item closes the response, and the language
     * item cycles the translation.
     */
    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item)
    {

        if(item.getItemId() == R.id.assessment_publish || item.getItemId() == R.id.assessment_abandon || item.getItemId() == R.id.assessment_settings_preview || item.getItemId() == R.id.assessment_go_back)
        {
            showPopup(item.getItemId());
            return true;
        }

        // click through

        if (delegate.getContextObject().get("ClickThrough") != null)
        {
            closeClickThrough();
            return true;
        }

        if(item.getItemId() == R.id.assessment_settings_completed)
        {
            closeCompleted();
            return true;
        }
        else if(item.getItemId() == R.id.assessment_language)
        {
            String                      currentLang     = item.getTitle().toString();
            List<String> languages = delegate.currentAssessment().getTranslationSupportedLanguages();

            // The next language follows the one shown on the item and wraps to the first after the
            // last. For example, with [en-GB, fr, de] and "de" shown, the next is en-GB. A title
            // not in the list gives -1, which also leads to the first language.
            int langPosition = languages.indexOf(currentLang);

            String nextLang;

            if (langPosition == languages.size() - 1)
            {
                 nextLang = languages.get(0);
            }
            else
            {
                nextLang = languages.get(langPosition + 1);
            }

            item.setTitle(nextLang);
            item.setEnabled(true);
            currentSelectedLanguage = nextLang;

            // The choice is saved under selectedLanguage-<assessmentID>, so
            // PopulateSupportedLanguages shows it again later.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("selectedLanguage-" + delegate.currentAssessment().getAssessmentID(), nextLang);
            editor.commit();

            // Each lookup passes the language, question ID, interaction ID, option ID, field name
            // and section. A null result leaves the current text as it is.
            String title = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, "", "", "", "FormTemplateTitle", "");

            if (title != null)
            {
                headerLabel.setText(title);
            }

            // Every row in the adapter is retranslated in place. The model objects are changed
            // directly, so the left menu and list show the new text after the refresh below.
            for (int n = 0; n < adapter.getCount(); n++)
            {
                if (adapter.getItem(n) instanceof Section)
                {
                    Section owner = (Section)adapter.getItem(n);
                    // The identifier: prefix is removed to get the bare section ID used as the
                    // translation key.
                    String originalName = owner.getSectionID().replace("identifier:", "");
                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, "", "", "", "Title", originalName);
                    if (translation != null)
                    {
                        ((Section)adapter.getItem(n)).setTitle(translation);
                    }

                }

                if (adapter.getItem(n) instanceof MultiChoice)
                {

                    MultiChoice owner = (MultiChoice)adapter.getItem(n);
                    // Question IDs are the item's custom text with the question-builder prefix
                    // removed.
                    String originalQuestionID = owner.getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String interactionID = owner.getInteractionID();

                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, "", "Prompt", originalSection);
                    if (translation != null)
                    {
                        ((MultiChoice)adapter.getItem(n)).setPrompt(translation);
                    }
                }

                if (adapter.getItem(n) instanceof MultiChoiceOption)
                {
                    String optionID = "";
                    MultiChoiceOption owner = (MultiChoiceOption)adapter.getItem(n);
                    String originalQuestionID = owner.getOwner().getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOwner().getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String interactionID = owner.getOwner().getInteractionID();

                    // Plain options are looked up with an empty option ID and no field name.
                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "", originalSection);
                    if (translation != null)
                    {

                        ((MultiChoiceOption)adapter.getItem(n)).setText(translation);
                    }

                }

                if (adapter.getItem(n) instanceof MultiChoiceOptionWrapper)
                {
                    String optionID = "";
                    MultiChoiceOptionWrapper owner = (MultiChoiceOptionWrapper)adapter.getItem(n);
                    String originalQuestionID = owner.getOption().getOwner().getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOption().getOwner().getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String interactionID = owner.getOption().getOwner().getInteractionID();
                    // Wrapped options are looked up by their own option ID.
                    optionID = owner.getOption().getMultiChoiceOptionID();

                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "", originalSection);
                    if (translation != null)
                    {

                        // An option whose text is Other keeps that text.
                        if (((MultiChoiceOptionWrapper)adapter.getItem(n)).getOption().getText().equals("Other"))
                            translation = "Other";

                        ((MultiChoiceOptionWrapper)adapter.getItem(n)).getOption().setText(translation);
                    }

                }

                if (adapter.getItem(n) instanceof DropDownWrapper)
                {
                    String optionID = "";
                    DropDownWrapper owner = (DropDownWrapper)adapter.getItem(n);
                    String originalQuestionID = owner.getMcq().getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getMcq().getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String interactionID = owner.getMcq().getInteractionID();

                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "Prompt", originalSection);
                    if (translation != null)
                    {
                        ((DropDownWrapper)adapter.getItem(n)).getMcq().setPrompt(translation);
                    }

                    // A dropdown's prompt and each of its options are translated separately, and
                    // each option's ID is its key.
                    for (int i = 0; i < ((DropDownWrapper) adapter.getItem(n)).getMcq().getOptions().size(); i++)
                    {
                        optionID = ((DropDownWrapper) adapter.getItem(n)).getMcq().getOptions().get(i).getMultiChoiceOptionID();
                        translation  = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "", originalSection);
                        if (translation != null)
                        {
                            if (((DropDownWrapper) adapter.getItem(n)).getMcq().getOptions().get(i).getText().equals("Other"))
                                translation = "Other";

                            ((DropDownWrapper) adapter.getItem(n)).getMcq().getOptions().get(i).setText(translation);
                        }
                    }

                }

                if (adapter.getItem(n) instanceof TextEntry)
                {
                    String optionID = "";
                    TextEntry owner = (TextEntry)adapter.getItem(n);
                    String interactionID = owner.getInteractionID();
                    String originalQuestionID = owner.getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "Prompt", originalSection);
                    if (translation != null)
                    {
                        ((TextEntry)adapter.getItem(n)).setPrompt(translation);
                    }
                }

                if (adapter.getItem(n) instanceof AssessmentItem)
                {
                    String optionID = "";
                    String interactionID = "";
                    AssessmentItem owner = (AssessmentItem)adapter.getItem(n);

                    String originalQuestionID = owner.getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOwner().getSectionID().replace("identifier:", "");
                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "Title", originalSection);
                    if (translation != null)
                    {
                        ((AssessmentItem)adapter.getItem(n)).setTitle(translation);
                    }

                    // An item's Body translation goes to the first text interaction, so an item
                    // needs at least one text interaction when a Body translation exists.
                    translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "Body", originalSection);
                    if (translation != null)
                    {
                        ((AssessmentItem)adapter.getItem(n)).getTextInteractions().get(0).setText(translation);
                    }
                }


                if (adapter.getItem(n) instanceof FileUpload)
                {
                    String optionID = "";
                    FileUpload owner = (FileUpload)adapter.getItem(n);
                    String interactionID = owner.getInteractionID();

                    String originalQuestionID = owner.getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "Prompt", originalSection);
                    if (translation != null)
                    {
                        ((FileUpload)adapter.getItem(n)).setPrompt(translation);
                    }
                }

                if (adapter.getItem(n) instanceof EmailEntry)
                {
                    String optionID = "";
                    EmailEntry owner = (EmailEntry)adapter.getItem(n);
                    String interactionID = owner.getInteractionID();

                    String originalQuestionID = owner.getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "Prompt", originalSection);
                    if (translation != null)
                    {
                        ((EmailEntry)adapter.getItem(n)).setPrompt(translation);
                    }
                }


                if (adapter.getItem(n) instanceof DateTimeWrapper)
                {
                    String optionID = "";
                    DateTimeWrapper owner = (DateTimeWrapper) adapter.getItem(n);
                    String interactionID = owner.getDateTime().getInteractionID();

                    String originalQuestionID = owner.getOwner().getCustomText().replace("identifier:MKM.QuestionBuilder.Q.", "");
                    String originalSection = owner.getOwner().getOwner().getSectionID().replace("identifier:", "");
                    String translation = delegate.currentAssessment().getTranslationTextByLanguage(nextLang, originalQuestionID, interactionID, optionID, "Prompt", originalSection);

                    if (translation != null) {
                        ((DateTimeWrapper) adapter.getItem(n)).getDateTime().setPrompt(translation);
                    }
                }

            }

            ((MKMAppDelegate)appDelegate).refreshLeftMenu(((MainActivity)getActivity()).getItem().getProvider(), ((MainActivity)getActivity()));
            // Setting the same adapter again re-creates the rows with the new text. A rebuild is
            // not needed because no rows were added or removed.
            reloadItems();
            listView.invalidateViews();
            view.postInvalidate();
            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Builds the action list for one menu id and a matching click handler. A tapped index is
     * mapped back to an action from the same permission flags used to build the list.
     */
    private void showPopup(int id)
    {

        if (null != publishPopup)
        {
            // Close the previous popup before showing a new one.
            publishPopup.dismiss();
            publishPopup = null;
        }

        List<String>    items               = new ArrayList<String>();
        String          closeString         = getString(R.string.CLOSE),
                        completeString      = String.format(getString(R.string.COMPLETE_ASSESSMENT), appDelegate.getModel().getUser().str("csAssessment_v")),
                        saveString          = String.format(getString(R.string.SAVE_ASSESSMENT_FOR_LATER), appDelegate.getModel().getUser().str("csAssessment_v")),
                        markAsString        = getString(R.string.MARK_AS) + " " + appDelegate.getModel().getUser().str("csForReview_v"),
                        emailMe             = getString(R.string.EMAIL_TO_YOUR_OBSERVER),
                        abandonString       = String.format(getString(R.string.CANCEL_ASSESSMENT), appDelegate.getModel().getUser().str("csAssessment_v"));
        final ItemSummary lItem             = delegate.valueObjectSummary();
        // mode stays 0 for an id that matches none of the branches, which leaves the list empty.
        // The handler treats mode 0 the same as closing.
        int             mode                = 0;
        boolean         rejectLate          = false;

        // Closing a Click Through Assessment
        if (id == R.id.assessment_go_back) {
            mode = MODE_CLICK_THROUGH;
            items.add(getString(R.string.SAVE_AND_GO_BACK));
        }
        else
        if (isCompletedMode || delegate.submittedMode())
        {
            // Close the response or preview
            mode = 1;
            // Previews are told apart by previewAssessment in the context, which must be present
            // whenever the response is read-only or submitted.
            if (delegate.getContextObject().getString("previewAssessment").equals("YES")) {
                items.add(getString(R.string.CLOSE) + " " + getString(R.string.PREVIEW));
            } else {
                items.add(String.format(getString(R.string.CLOSE_RESPONSE), appDelegate.getModel().getUser().str("csResponse_v")));
            }

        }
        else
        {
            if (id == R.id.assessment_publish)
            {
                // Save changes
                mode                            = MODE_PUBLISH;
                // Every later deadline test in this popup and its handler compares against this
                // instant.
                _deadlineComparisonDate         = new Date();
                final ObservationalLink     link = (ObservationalLink)ObservationalLink.selectById(delegate.dbSession(), _assessment.getAssessmentID());
                if (link != null && !link.isObservationCompleted())
                {
                    // Observational link, show:
                    // 1. Complete
                    // 2. Save for later
                    // 3. Mark as for review

                    boolean             lIsRejectingLateResponses   = "RejectLateResponses".equals(lItem.getDeadlineAction()),
                                        lPresentMarkForReview       = !(lIsRejectingLateResponses && lItem.getDeadline().before(_deadlineComparisonDate));
                    if (lItem.complete())
                        items.add(completeString);

                    if (lItem.allowDraft())
                        items.add(saveString);
                    if (lPresentMarkForReview)
                        items.add(markAsString);
                    items.add(closeString);

                    mode = MODE_PUBLISH_OBS;
                }
                else
                {
                    // Not an observational, action can be to:
                    // 1. Complete
                    // 2. Email for later
                    // 3. Save for later
                    boolean         allowEmailForLater  = Boolean.parseBoolean(Utils.retrieveUserPreference("emailMeForLaterEnabled", appDelegate.getModel().getUser().getUserID()));

                    if (lItem.complete())
                        items.add(completeString);

                    // rejectLate is true for RejectLateResponses only while the deadline is at or
                    // after now, so email-for-later survives only until the deadline.
                    rejectLate              = "RejectLateResponses".equals(lItem.getDeadlineAction()) && (lItem.getDeadline().after(_deadlineComparisonDate) || lItem.getDeadline().equals(_deadlineComparisonDate));
                    // Email for later needs the user preference, an email-validation assessment,
                    // and an acceptable deadline action: none, DoNothing, MarkAsLate, or
                    // reject-late before the deadline. The summary must also allow it.
                    allowEmailForLater      = allowEmailForLater && (_assessment.isEmailValidation() && (rejectLate || (lItem.getDeadlineAction() == null) || "DoNothing".equals(lItem.getDeadlineAction()) || "MarkAsLate".equals(lItem.getDeadlineAction())));
                    boolean         showEmailForLater       = allowEmailForLater && lItem.emailForLater();

                    if (showEmailForLater)
                        items.add(emailMe);

                    if (lItem.allowDraft())
                        items.add(saveString);
                    items.add(closeString);

                    mode = MODE_PUBLISH;
                }

            }
            else if (id == R.id.assessment_abandon)
            {
                mode = MODE_ABANDON;
                // With nothing answered, abandoning goes through at once, without a popup.
                if (_assessment.percentComplete() <= 0)
                {
                    cancelAttempt();
                    return;
                }
                if (lItem.abandon())
                    items.add(abandonString);
                items.add(closeString);

            }

        }

        TextView                titleLbl    = null;
        // The publish title is empty when completing is allowed. Otherwise it explains that the
        // assessment cannot be completed yet.
        if (mode == MODE_PUBLISH)
        {
            titleLbl = new TextView(getContext());
            titleLbl.setPadding(8, 8, 8, 8);
            CompatUtils.setTextAppearance(titleLbl, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
            titleLbl.setTextColor(Utils.textColor());
            String          msg     = (lItem.complete()) ? "" : String.format(getString(R.string.YOU_CANT_COMPLETE), appDelegate.getModel().getUser().str("csAssessment_v"));

            titleLbl.setText(msg);
        }
        else if (mode == MODE_ABANDON)
        {
            int pad = (int)getResources().getDimension(R.dimen.dialog_title_padding);
            titleLbl = new TextView(getContext());
            titleLbl.setPadding(pad, pad, pad, pad);
            CompatUtils.setTextAppearance(titleLbl, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
            titleLbl.setTextColor(Utils.textColor());
            // The abandon title asks for confirmation when abandoning is allowed. Otherwise it
            // says abandoning is not possible, and only Close is listed.
            String                msg     = lItem.abandon() ? String.format(getString(R.string.ARE_YOU_SURE_MSG), appDelegate.getModel().getUser().str("csAssessment_v"))
                                                                : String.format(getString(R.string.YOU_CANT_ABANDON), appDelegate.getModel().getUser().str("csAssessment_v"));
            titleLbl.setText(msg);

        }
        // The mode is copied into a final variable so the click listener can read it.
        final int   lMode       = mode;
        publishPopup = new AlertDialog.Builder(getActivity())
                        .setCustomTitle(titleLbl)
                        .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(final DialogInterface dialog, int which)
                                            {
                                                MKMAppDelegate mainDelegate = (MKMAppDelegate)appDelegate;
                                                switch (lMode)
                                                {
                                                    case 0:
                                                        delegate.valueObjectSummary().isCompleted();
                                                        // fall through to close

                                                    case 1:
                                                        // Email invites drop the preview flag and pop back
                                                        // to the previous screen. Others clear the main
                                                        // view.
                                                        if (_assessment.isEmailInvite())
                                                        {
                                                            ContentContext  ct = delegate.getContextObject();
                                                            ct.data.put("previewAssessment", "NO");
                                                            delegate.setContextObject(ct, false);
                                                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                                                        }
                                                        else
                                                            mainDelegate.clearDownMainView(true);
                                                        break;

                                                    case MODE_PUBLISH_OBS:
                                                        // Observational indexes follow from fall-through.
                                                        // With complete, draft and mark all shown, 0
                                                        // completes, 1 saves a draft, 2 marks for review,
                                                        // and 3 (Close) matches nothing. Without complete
                                                        // but with draft, 0 saves, 1 marks, and 2 is Close
                                                        // and breaks.
                                                        switch (which)
                                                        {
                                                            case 0: if (lItem.complete()) {
                                                                        publish(false);
                                                                        break;
                                                                    }
                                                            case 1: if (1 != which || lItem.complete())
                                                                    {
                                                                        if (lItem.allowDraft())
                                                                        {
                                                                            delegate.valueObjectSummary().setDateUpdated(new Date());
                                                                            showDraftConfirmation();
                                                                            break;
                                                                        }

                                                                    }
                                                            // Mark for review is checked against the deadline
                                                            // again with the same comparison instant before
                                                            // publish(true) is called.
                                                            case 2: if (2 == which && (!lItem.complete() || !lItem.allowDraft()))
                                                                        break;
                                                                    else if (1 != which || lItem.complete() || lItem.allowDraft())
                                                                    {
                                                                        final ItemSummary   summary                     = delegate.valueObjectSummary();
                                                                        boolean             lIsRejectingLateResponses   = "RejectLateResponses".equals(summary.getDeadlineAction());
                                                                        if (!(lIsRejectingLateResponses && summary.getDeadline().before(_deadlineComparisonDate)))
                                                                            publish(true);
                                                                        break;
                                                                    }
                                                        }
                                                        break;

                                                    case MODE_PUBLISH:
                                                            // The email-for-later test is repeated with the same
                                                            // inputs as when the list was built, so the handler
                                                            // chooses the same layout.
                                                            final ItemSummary       lItemSummary            =   delegate.valueObjectSummary();
                                                            boolean                 allowEmailForLater      = Boolean.parseBoolean(Utils.retrieveUserPreference("emailMeForLaterEnabled", appDelegate.getModel().getUser().getUserID()));
                                                            boolean                 rejectLate              = "RejectLateResponses".equals(lItemSummary.getDeadlineAction()) && (lItemSummary.getDeadline().after(_deadlineComparisonDate) || lItemSummary.getDeadline().equals(_deadlineComparisonDate));
                                                            allowEmailForLater              = allowEmailForLater && (_assessment.isEmailValidation() && (rejectLate || (lItemSummary.getDeadlineAction() == null) || "DoNothing".equals(lItemSummary.getDeadlineAction()) || "MarkAsLate".equals(lItemSummary.getDeadlineAction())));

                                                            if (allowEmailForLater)
                                                            {
                                                                // Items can be: complete, email, save draft, close
                                                                switch (which)
                                                                {
                                                                    // Email layout: index 0 completes when allowed.
                                                                    // Otherwise it falls through to emailing. Index 1
                                                                    // emails only when complete is also shown. The
                                                                    // remaining indexes reach the draft check below.
                                                                    case 0: if (lItemSummary.complete())
                                                                            {
                                                                                publish(false);
                                                                                return;
                                                                            }

                                                                    case 1: if ((1 != which || lItemSummary.complete()) && lItemSummary.emailForLater())
                                                                            {
                                                                                onEmailForLater();
                                                                                return;
                                                                            }

                                                                    case 2: break;

                                                                    default: return;
                                                                }

                                                                // Save as draft
                                                                if (lItemSummary.allowDraft()
                                                                        && !(2 == which && (!lItemSummary.complete() || !lItemSummary.emailForLater()))
                                                                        && (1 != which || lItemSummary.complete() || lItemSummary.emailForLater()))
                                                                {
                                                                    lItemSummary.setDateUpdated(new Date());
                                                                    showDraftConfirmation();
                                                                }

                                                            }
                                                                else
                                                            {
                                                                // Email for later option isn't available.
                                                                if (!lItemSummary.complete())
                                                                    which++;
                                                                switch (which)
                                                                {
                                                                    case 0: publish(false);
                                                                            break;

                                                                    case 1: if (lItemSummary.allowDraft() )
                                                                            {
                                                                                lItemSummary.setDateUpdated(new Date());
                                                                                showDraftConfirmation();
                                                                                break;
                                                                            }
                                                                }
                                                            }

                                                        break;

                                                    case MODE_CLICK_THROUGH:
                                                        closeClickThrough();
                                                        break;

                                                    // Only index 0 acts, and only when abandoning is
                                                    // allowed. Close does nothing but dismiss.
                                                    case MODE_ABANDON:
                                                        switch (which)
                                                        {
                                                            case 0: if (lItem.abandon())
                                                                        cancelAttempt();
                                                        }
                                                        break;
                                                }

                                            }
                                        }
                        )
                        .show();

    }

    /**
     * The confirmation cannot be cancelled, so its OK button is the only path to saveAsDraft.
     */
    private void showDraftConfirmation()
    {

        new QustomDialogBuilder(getActivity())
                .setTitle(String.format(getString(R.string.RESPONSE_SAVED), appDelegate.getModel().getUser().str("csResponse")))
                .setMessage(String.format(getString(R.string.RESPONSE_SAVED_MSG), appDelegate.getModel().getUser().str("csResponse_v")))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                saveAsDraft();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Leaves the response saved: the menu action is reset, the summary and value object are
     * cleared without notifying, and the left menu reloads before the main view clears.
     */
    private void saveAsDraft()
    {

        delegate.menuAction(null);
        delegate.setValueObjectSummary(null);
        delegate.setValueObject(null, false);
        ((MainActivity)getActivity()).getMenuLeft().reload();
        delegate.clearDownMainView();

    }

    /**
     * Logs the cancellation, clears the main content, drops the summary and value object, reloads
     * the menu, and clears the main view.
     */
    private void cancelAttempt()
    {

        AppEvent.log("attempt cancelled", delegate.type(), _assessment.getAssessmentID(), false, AppEvent.APP, _assessment.getTitle(), _assessment.getAllocatedAssessmentID());
        MKMAppDelegate      lDelegate           = (MKMAppDelegate)appDelegate;
        lDelegate.clearMainContent();
        delegate.setValueObjectSummary(null);
        delegate.setValueObject(null, false);
        ((MainActivity)getActivity()).getMenuLeft().reload();
        lDelegate.clearDownMainView(true);

    }

    private void closeCompleted()
    {
        delegate.setValueObject(null, false);
        delegate.setValueObjectSummary(null);
        ((MKMAppDelegate)appDelegate).clearDownMainView(true);
        ((MainActivity)getActivity()).getMenuLeft().reload();

    }

    /**
     * Stamps the summary while editing, reopens the provider stored under ClickThrough, then
     * clears the summary, value object and context. The provider is read before the context is
     * cleared, because that lookup needs it.
     */
    private void closeClickThrough()
    {

        // update summary date
        if (!isCompletedMode)
        {
            delegate.valueObjectSummary().setDateUpdated(new Date());
        }

        // re-launch the menu item
        AppProvider             provider        = (AppProvider)delegate.getContextObject().get("ClickThrough");
        MKMAppDelegate          appDelegate     = (MKMAppDelegate)this.appDelegate;

        appDelegate.menuItemSelected(appDelegate.menuItemForProvider(provider));

        // clean up

        delegate.setValueObjectSummary(null);
        delegate.setValueObject(null, false);
        delegate.setContextObject(null);
        ((MainActivity)getActivity()).getMenuLeft().setNavigationMode(false);
        ((MainActivity)getActivity()).getMenuLeft().reload();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // The Dropbox result comes from browseDropbox; returning from the settings rebuilds the list.
        switch (requestCode)
        {
            // The picked file is copied through AttachmentUtils, then copied byte by byte into the
            // public Pictures folder under the app name. The attachment points at that copy. IO
            // errors show a toast, and other errors are logged.
            case AttachmentUtils.FILE_SELECT_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri     uri         = data.getData();
                    String  filePath    = null;
                    try
                    {
                        // Copy the selected file into the app's public pictures folder.
                        filePath = AttachmentUtils.copy(uri, this, (MKMBaseFragmentActivity)getActivity());
                        File    externalFilesDir    = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        externalFilesDir.mkdirs();
                        externalFilesDir = new File(externalFilesDir, getString(R.string.app_name));
                        externalFilesDir.mkdirs();

                        // The name is the text after the last slash. For example,
                        // .../Download/report.pdf becomes Pictures/<app name>/report.pdf.
                        String  fileName    = filePath.substring(filePath.lastIndexOf("/") + 1),
                                contentPath = externalFilesDir + "/" + fileName;
                        File                destFile    = new File(contentPath);
                        InputStream         in          = new FileInputStream(new File(filePath));
                        OutputStream        out         = null;
                        try {
                            out = new FileOutputStream(destFile);
                            // The loop copies in 1024-byte chunks until read returns no more
                            // bytes. Both streams are closed in finally, even when the copy fails.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            in.close();
                            if (out != null) out.close();
                        }
                        fileSelected(contentPath);
                        updateProgressLabel();
                        adapter.notifyDataSetChanged();

                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    catch (Exception e)
                    {
                        AppEvent.log("Exception", delegate.type(), null, true, AppEvent.APP, e);
                    }

                }
                break;

            case AttachmentUtils.CAPTURE_IMAGE_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // A thumbnail comes back in the data extra only sometimes. When it is absent,
                    // imageToFile loads the image from the path saved before the camera started.
                    Bitmap  bitmap      = null;
                    if (data != null && data.getExtras() != null)
                        bitmap = (Bitmap)data.getExtras().get("data");

                    imageToFile(bitmap, AttachmentUtils.currentPhotoPath);
                    updateProgressLabel();
                    adapter.notifyDataSetChanged();

                }
                break;

            case AttachmentUtils.CAPTURE_VIDEO_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // A returned video URI is used when present. Otherwise the path saved before
                    // capture is used, and in that case progress and the adapter are not refreshed
                    // here.
                    if (null != data && null != data.getData())
                    {
                        movieToFile(data.getData().getPath());
                        updateProgressLabel();
                        adapter.notifyDataSetChanged();
                    }
                    else
                        movieToFile(Uri.parse(AttachmentUtils.currentPhotoPath).getPath());
                }
                break;

            case MKMActivity.DROPBOX:
                // The Dropbox browser returns the local path in the data extra. A null intent
                // leaves the attachment unchanged.
                if (null != data)
                    fileSelected(data.getStringExtra("data"));
                break;

            case Settings.SETTINGS:
                reload();
                break;


        }

    }

    /**
     * An authenticated session opens the Dropbox browser for a result. Otherwise the
     * authenticating flag is set and OAuth2 sign-in starts, and the browser is not opened this
     * time.
     */
    @Override
    public void browseDropbox()
    {

        if (appDelegate.isDropboxAuthenticated())
        {
            Intent intent = new Intent(getActivity(), DropboxBrowserActivity.class);
            startActivityForResult(intent, MKMActivity.DROPBOX);
        }
        else
        {
            appDelegate.setAuthenticatingDropbox(true);
            ((AndroidAuthSession)appDelegate.dropboxSession().getSession()).startOAuth2Authentication(getActivity());
        }

    }

    @Override
    public void imageToFile(Bitmap bitmap, String fileName)
    {

        // Text after the last slash names the attachment. A path with no slash keeps the whole
        // string, because lastIndexOf gives -1 and -1 + 1 is 0.
        String      targetFilename = fileName.substring(fileName.lastIndexOf("/") + 1);

        // Before Android N, a missing bitmap is first loaded scaled from the file path. After
        // that, any missing bitmap is read through MediaStore from the path as a URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            if (bitmap == null)
                bitmap = BitmapUtils.getScaledBitmap(fileName);
        }
        if (bitmap == null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(fileName));
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
                AppEvent.log(" image error", "Assessment", null, true, AppEvent.APP, fe);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                AppEvent.log(" image error", "Assessment", null, true, AppEvent.APP, ie);
            }

        }
        // If no bitmap could be obtained, nothing is attached and the response keeps its old
        // attachment.
        if (bitmap == null)
            return;

        ByteArrayOutputStream   stream      = new  ByteArrayOutputStream();
        // JPEG at quality 50 is stored in the attachment itself as its file data, together with
        // the original path and the short file name.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[]                  byteArray   = stream.toByteArray();
        FileUpload              dataItem    = (FileUpload)AttachmentUtils.getCurrentData();

        // Update response
        InteractionResponse     response    = dataItem.getFileUploadResponse();
        Attachment              attachment  = response.getAttachment();
        attachment.setFiledata(byteArray);
        attachment.setOriginalFilePath(fileName);
        attachment.setFilename(targetFilename);
        attachment.update();

        /* response - date updated */
        response.setUpdated(new Date());
        response.update();

        /* item date started */
        if (delegate.valueObjectSummary().getDateStarted() == null)
        {
            delegate.valueObjectSummary().setDateStarted(response.getUpdated());

        }

        /* item date updated */
        delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
        delegate.valueObjectSummary().update();

        // The upload row is stored under data in the context, so onResume's scrollToLastItem
        // returns to it after the camera activity closes.
        ContentContext      ct  = delegate.getContextObject();
        ct.data.put("data", dataItem);
        delegate.setContextObject(ct, false);

        ((MainActivity)getActivity()).getMenuLeft().reload();

    }

    @Override
    public void movieToFile(String fileName)
    {
        String  path    = AttachmentUtils.currentPhotoPath;
        // Before N the file is copied into app storage and then copied back over fileName, and
        // fileName is attached; if copying fails, the user is told and nothing is attached. From N on, the path in currentPhotoPath is attached and fileName
        // is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            try {
                // The pre-N copy returns a path, and its contents are then written back over
                // fileName, so fileName ends up as the attached path.
                path = AttachmentUtils.copy(Uri.parse(fileName), this, (MKMBaseFragmentActivity)getActivity(), false);
                InputStream in = null;
                OutputStream out = null;
                File out_dir = null;
                String out_file = null;

                /** Open an input stream on the copied file **/
                in = new FileInputStream(new File(path));

                /** Open an output stream on the original path **/
                out_file = fileName;
                out_dir = new File(out_file);
                try {
                    out = new FileOutputStream(out_dir);

            /** Transfer bytes from in to out **/
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                    if (out != null) out.close();
                }
                path = fileName;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        fileSelected(path);

    }

    /**
     * Attaches by path only: it sets the original path and file name but no file data, then stamps
     * the response and summary and stores the row for scrolling back.
     */
    @Override
    public void fileSelected(String fileName)
    {
        String      targetFilename  = fileName.substring(fileName.lastIndexOf("/") + 1);
        FileUpload  dataItem        = (FileUpload)AttachmentUtils.getCurrentData();
        // Update response
        InteractionResponse     response    = dataItem.getFileUploadResponse();
        Attachment              attachment  = response.getAttachment();
        attachment.setOriginalFilePath(fileName);
        attachment.setFilename(targetFilename);

        attachment.update();

        /* response - date updated */
        response.setUpdated(new Date());
        response.update();

        /* item date started */
        if (delegate.valueObjectSummary().getDateStarted() == null)
        {
            delegate.valueObjectSummary().setDateStarted(response.getUpdated());

        }

        /* item date updated */
        delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
        delegate.valueObjectSummary().update();
        ContentContext              ct  = delegate.getContextObject();
        ct.data.put("data", dataItem);
        delegate.setContextObject(ct, false);

        ((MainActivity)getActivity()).getMenuLeft().reload();

    }

    @Override
    public String generateFilename()
    {

        // The name comes from the current upload's attachment with a jpg extension, matching the
        // JPEG files written for photos and signatures.
        FileUpload  dataItem    = (FileUpload)AttachmentUtils.getCurrentData();
        return generateFilename(dataItem);

    }

    @Override
    public String generateFilenameNoExt()
    {

        // The same attachment name without an extension, for callers that add their own.
        FileUpload  dataItem    = (FileUpload)AttachmentUtils.getCurrentData();
        return dataItem.getFileUploadResponse().getAttachment().createFilename();

    }

    public String generateFilename(FileUpload dataItem)
    {

        return dataItem.getFileUploadResponse().getAttachment().createFilenameWithExtension("jpg");

    }

    /**
     * Saves a Likert rating: the target is set, the response is stamped and persisted, and the
     * source takes the response as owner before the summary dates are set.
     */
    public void likertOptionSelected(LikertOption source, LikertOption target)
    {

        // Set the selected target
        source.setTarget(target);


        InteractionResponse response = source.getSourceParent().getLikertResponse();
        response.setUpdated(new Date());
        response.update();
        source.setAnswerOwner(response);
        source.update();


        /* item date started */
        if (delegate.valueObjectSummary().getDateStarted() == null)
        {
            delegate.valueObjectSummary().setDateStarted(response.getUpdated());

        }

        /* item date updated */
        delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
        delegate.valueObjectSummary().update();

        // Update view
        if (Utils.isXLargeScreen(getActivity()))
        {
            // On extra-large screens, progress and the menu are refreshed too. reloadData is
            // false, so no rebuild or scroll happens.
            assessmentValueChanged(false, response);
        }

        adapter.notifyDataSetChanged();

        // The response's cached answers are reset last, after the adapter has been notified.
        response.resetLikertOptionAnswers();

    }

    public void assessmentValueChanged(boolean reloadData)
    {
        assessmentValueChanged(reloadData, null);
    }

    /**
     * Refreshes the progress label, and the left menu when the activity is attached. Passing true
     * also rebuilds the adapter and scrolls to the context's stored row, or to the given
     * response's row.
     */
    public void assessmentValueChanged(boolean reloadData, InteractionResponse response)
    {
        updateProgressLabel();
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null && activity.getMenuLeft() != null) {
            activity.getMenuLeft().reload();
        }
        if (reloadData)
        {
            reload();
            scrollToLastItem(response);
        }
    }

    /**
     * Stamps the start date on the first answer, rebuilds the list, then runs the cancel path to
     * scroll back to the edited row and clear its context keys.
     */
    @Override
    public void textEntryViewDidSubmit(TextEntryFragment textEntryFragment)
    {
        ItemSummary summary = delegate.valueObjectSummary();
        if (summary.getDateStarted() == null)
        {
            summary.setDateStarted(new Date());
            summary.update();
        }
        assessmentValueChanged(true);
        textEntryViewDidCancel(textEntryFragment);
    }

    @Override
    public void textEntryViewDidCancel(TextEntryFragment textEntryFragment)
    {
        // The text entry screen leaves its row under extendedTextInteraction, or under
        // ChoiceinteractionOption for an option's text. That row becomes the scroll target under
        // data.
        MkmVO item = (MkmVO)delegate.getContextObject().data.get("extendedTextInteraction");
        ContentContext ct = delegate.getContextObject();
        ct.data.put("data", item);

        if (item == null)
        {
            item = (MkmVO)delegate.getContextObject().data.get("ChoiceinteractionOption");
            ct.data.put("data", item);
            // An option row resolves to the row that shows it: a dropdown option to its owner's
            // wrapper, otherwise to its own wrapper if it has one.
            MultiChoiceOption   option = (MultiChoiceOption)item;
            if (option != null) {
                if (option.getOwner() != null && "dropDownInteraction".equals(option.getOwner().getRenderType()))
                    item = option.getOwner().getWrapper();
                else if (option.getWrapper() != null)
                    item = option.getWrapper();
            }
        }

        if (item != null) {
            int index = _dataProvider.indexOf(item);
            listView.setSelection(index);

        }
        // Both keys are removed, and the context is set with notification so listeners see the
        // cleaned context.
        ct.data.remove("extendedTextInteraction");
        ct.data.remove("ChoiceinteractionOption");
        delegate.setContextObject(ct, true);
    }

    private void previewDocument(FileBlock fileBlock)
    {

        AttachmentUtils.previewDocument(getActivity(), fileBlock.resourceFilename());

    }

    private void previewDocument(Image imageBlock)
    {

        AttachmentUtils.previewDocument(getActivity(), imageBlock.resourceFilename());

    }

    /**
     * hasSigned is set by the pad's onSigned callback, cleared by Cancel, and preset when a stored
     * signature is loaded. OK checks it before saving.
     */
    class SignatureViewListener implements SignatureView.SignatureListener
    {

        public boolean  hasSigned;

        @Override
        public void onSigned() {
            hasSigned   = true;
        }

    }

    /**
     * Saves a signature off the main thread. The buttons are disabled for the duration, and the
     * dialog is dismissed only when the save finishes.
     */
    private class SignatureAdapter extends AsyncTask<Void, Void, String> {

        private FileUpload      fileUpload;
        private SignatureView   signatureView;
        private Dialog          dialog;
        private View            cancelBtn;
        private View            okBtn;
        private Bitmap          bmp;

        public SignatureAdapter(FileUpload fileUpload, SignatureView signatureView, Dialog dialog, View cancelBtn, final ImageButton okBtn)
        {
            this.fileUpload     = fileUpload;
            this.signatureView  = signatureView;
            this.dialog         = dialog;
            this.cancelBtn      = cancelBtn;
            this.okBtn          = okBtn;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            cancelBtn.setEnabled(false);
            okBtn.setEnabled(false);
            // The bitmap is taken from the pad here, on the main thread, before the background
            // step writes it.
            bmp = signatureView.getImage();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            Context context         = getContext();
            String  userID          = appDelegate.getModel().getUser().getUserID();
            // Signatures go under the app's private files folder, in a subfolder named by user ID,
            // which is created on first use.
            String  destFolderPath  = context.getFilesDir() + "/" + userID;
            File    destFolder      = new File(destFolderPath);
            if (!destFolder.exists())
                destFolder.mkdir();
            String  fileName    = generateFilename(fileUpload);

            InteractionResponse response    = fileUpload.getFileUploadResponse();
            Attachment          attachment  = response.getAttachment();

            FileOutputStream out = null;
            try {
                File destFile = new File(destFolder, fileName);
                out = new FileOutputStream(destFile);
                // JPEG quality 90 here, against 50 for camera photos. The attachment records the
                // file name and full path, with no file data.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);

                attachment.setFilename(fileName);
                attachment.setOriginalFilePath(destFile.getPath());
                out.flush();
                // The bitmap is recycled after it is written and flushed, so it cannot be drawn
                // again.
                bmp.recycle();
                attachment.update();

                /* response - date updated */
                response.setUpdated(new Date());
                response.update();

                /* item date started */
                if (delegate.valueObjectSummary().getDateStarted() == null)
                {
                    delegate.valueObjectSummary().setDateStarted(response.getUpdated());

                }

                /* item date updated */
                delegate.valueObjectSummary().setDateUpdated(response.getUpdated());
                delegate.valueObjectSummary().update();


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the main thread: it re-enables the buttons, closes the pad, and refreshes the
         * list and left menu with the saved signature.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            cancelBtn.setEnabled(true);
            okBtn.setEnabled(true);
            dialog.dismiss();
            adapter.notifyDataSetChanged();
            ((MainActivity)getActivity()).getMenuLeft().reload();
        }

        /**
         * A cancelled save re-enables the buttons but leaves the pad open.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelBtn.setEnabled(true);
            okBtn.setEnabled(true);
        }

    }

    /**
     * Placement list as fetched from the timesheet delegate in onCreateView.
     */
    public List<Placement> getPlacements()
    {

        return placements;

    }

    public List<Map<String, Location>> getPlacementLocations()
    {

        return placementLocations;

    }

    /**
     * Always null, so updateProgressLabel has no toolbar to update.
     */
    @Override
    public View toolbarView()
    {
        return null;
    }

}
