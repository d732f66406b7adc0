/*
 * Builds every row of an assessment list from a flat list of model objects. getView works out each
 * item's class and its itemType string, then hands it to a cell builder. The builders cover
 * headers, text entry, choice options, Likert grids and rows, files, images, uploads and
 * signatures, plus a shared drill-down row used for date/time, group, grade, drop-down and
 * placement answers. Each builder reuses a recycled row only when its tag holds the matching
 * holder class; otherwise it inflates a new layout and tags it. Mandatory items left incomplete
 * after a submit attempt get the highlight background and white text, and processBG paints the
 * user's branding colour everywhere else. Taps on editable parts either put the item into the
 * provider's shared ContentContext or call back into the fragment, and completed mode ignores
 * them.
 */
package com.brirotor.assessment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.AssessmentFragment;
import com.brirotor.assessment.model.LikertItemHolder;
import com.brirotor.assessment.model.base.AssessmentItem;
import com.brirotor.assessment.model.base.Attachment;
import com.brirotor.assessment.model.base.DateTimeEntry;
import com.brirotor.assessment.model.base.EmailEntry;
import com.brirotor.assessment.model.base.FileBlock;
import com.brirotor.assessment.model.base.FileUpload;
import com.brirotor.assessment.model.base.GradeVO;
import com.brirotor.assessment.model.base.GroupVO;
import com.brirotor.assessment.model.base.Image;
import com.brirotor.assessment.model.base.Interaction;
import com.brirotor.assessment.model.base.Likert;
import com.brirotor.assessment.model.base.LikertOption;
import com.brirotor.assessment.model.base.MultiChoice;
import com.brirotor.assessment.model.base.MultiChoiceOption;
import com.brirotor.assessment.model.base.Option;
import com.brirotor.assessment.model.base.PlacementItem;
import com.brirotor.assessment.model.base.Section;
import com.brirotor.assessment.model.base.Text;
import com.brirotor.assessment.model.base.TextEntry;
import com.brirotor.assessment.model.wrapper.DateTimeWrapper;
import com.brirotor.assessment.model.wrapper.DropDownWrapper;
import com.brirotor.assessment.model.wrapper.GradeWrapper;
import com.brirotor.assessment.model.wrapper.GroupWrapper;
import com.brirotor.assessment.model.wrapper.LikertOptionWrapper;
import com.brirotor.assessment.model.wrapper.LikertWrapper;
import com.brirotor.assessment.model.wrapper.MultiChoiceOptionWrapper;
import com.brirotor.assessment.model.wrapper.MultilistWrapper;
import com.brirotor.assessment.model.wrapper.OptionWrapper;
import com.brirotor.assessment.model.wrapper.PlacementWrapper;
import com.brirotor.assessment.model.wrapper.Wrapper;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.assessment.view.RadioButtonWidget;
import com.brirotor.mkmbase.component.QustomDialogBuilder;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.AttachmentUtils;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Placement;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the LikertCellDelegate for LikertItemHolder rows, forwarding their value changes to
 * the same fragment that receives grid selections.
 */
public class AssessmentAdapter extends BaseAdapter implements LikertItemHolder.LikertCellDelegate {

    /**
     * Several paths cast this to Activity (screen-size checks, attachment preview), so it must be
     * an Activity context.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Flat display order: sections, assessment items and their interaction, wrapper and option
     * rows side by side. getView also reads the element after the current position to decide where
     * a block ends.
     */
    private List<MkmVO> dataProvider;
    /**
     * Used only as the parent for inflate with attachToRoot false, so layout params in the row XML
     * resolve against the list without adding the row to it.
     */
    private ListView list;
    /**
     * Process-wide Delegate from Delegate.inst(); supplies the current user (branding colours,
     * placement wording) and the activity used for attachment dialogs.
     */
    private Delegate delegate;
    /**
     * The assessment-side delegate; supplies submitted mode, the ContentContext that tap handlers
     * write into, the sent/received context and the database session used when an attachment is
     * reset.
     */
    private AssessmentDelegate provider;
    private int currentPage;
    /**
     * When true the rows are read-only: tap handlers return early, add/remove buttons are hidden,
     * Likert radios are disabled and empty answers read NOT_SELECTED instead of a select prompt.
     */
    private boolean isCompletedMode;
    /**
     * The owning fragment: source of placements, locations and the submit-attempted flag, and
     * receiver of Likert selections and value-changed notifications.
     */
    private AssessmentFragment listener;
    private AttachmentUtils.AttachmentUtilsDelegate attachmentDelegate;
    /**
     * Parallel to _locations: placementCell pairs the placement at index i with the location map
     * at the same index, so both lists must keep the same order and length.
     */
    private List<Placement> _placements;

    /**
     * Each map is read only through its first value, which placementCell treats as the location
     * paired with the placement at the same index.
     */
    private List<Map<String,Location>> _locations;
    /**
     * Pixel size of every Likert radio button, both width and height. It is also the minimum
     * column width once a Likert has more than ten columns.
     */
    private static int RADIO_DIMEN = 44;

    /**
     * Keyed by Likert instance, so the header row and every option row of one Likert share one set
     * of widths and line up. onOrientationChanged clears it.
     */
    private Map<Likert,LikertDimensions> cachedLikertWidths;

    /**
     * Latches true: the fragment is asked only while this is false, so once a submit attempt is
     * seen, every later row treats the form as attempted for the adapter's lifetime.
     */
    private boolean lAttempted = false;
    /**
     * Both theme flags are read once from Settings at construction; a settings change only shows
     * up in a new adapter.
     */
    private boolean _isLightText;
    private boolean _isLargeText;
    /**
     * Upload button icons are loaded once here and shared by every upload row; uploadCell picks
     * the white or coloured pair by the light-text flag.
     */
    Drawable _addFileBlue;
    Drawable _addFileWhite;
    Drawable _removeFileRed;
    Drawable _removeFileWhite;

    /**
     * The fragment passed as listener must already have its placements and locations ready,
     * because they are read once here and not refreshed later.
     */
    public AssessmentAdapter(Context context, AssessmentDelegate delegate, List<MkmVO> dataProvider, int currentPage, boolean isCompletedMode, ListView list, AttachmentUtils.AttachmentUtilsDelegate attachmentDelegate, AssessmentFragment listener) {
        super();
        this.context = context;
        this.provider = delegate;
        this.dataProvider = dataProvider;
        this.currentPage = currentPage;
        this.isCompletedMode = isCompletedMode;
        this.list = list;
        this.attachmentDelegate = attachmentDelegate;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);

        // Ensure required Looper is initialised
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // Obtained after the Looper check above, so the shared Delegate is first touched on a
        // thread that has a Looper.
        this.delegate = Delegate.inst();
        // These references are kept and used by every placement row; getView never asks the
        // fragment again.
        _locations = listener.getPlacementLocations();
        _placements = listener.getPlacements();
        cachedLikertWidths = new HashMap<>();
        _isLightText = Settings.isLightText();
        _isLargeText = Settings.isLargeText();
        _addFileBlue = ContextCompat.getDrawable(this.context, R.drawable.camera_blue_icon);
        _addFileWhite = ContextCompat.getDrawable(this.context, R.drawable.camera_white_icon);
        _removeFileRed = ContextCompat.getDrawable(this.context, R.drawable.delete_red_icon);
        _removeFileWhite = ContextCompat.getDrawable(this.context, R.drawable.delete_white_icon);
    }

    // Call on orientation change, invalidates the cache of Likert cell dimensions
    public void onOrientationChanged() {
        // Widths come from the display width, so after this the next Likert row measured by
        // likertDimensions recalculates and caches fresh values.
        cachedLikertWidths.clear();
    }

    @Override
    public int getCount() {
        return this.dataProvider.size();
    }

    @Override
    public Object getItem(int position) {
        return this.dataProvider.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id. This is why hasStableIds reports false: ids move
        // whenever dataProvider gains or loses rows.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MkmVO item = (MkmVO) getItem(position);
        String itemTitle = null;
        String rubricBlock = null;

        // A row ends a block when it is a Section or when the next row starts a new AssessmentItem
        // or Section. Example: in [Section, AssessmentItem, Text, Text, AssessmentItem], position
        // 3 ends a block but position 2 does not. The last row of the list ends a block only if it
        // is a Section. The flag becomes hideBottomBorder and the 20px bottom padding.
        boolean isSection = (item instanceof Section);
        boolean isEndingCell = isSection;
        if (position + 1 < dataProvider.size()) {
            Object nextObject = dataProvider.get(position + 1);
            isEndingCell = isEndingCell || (nextObject instanceof AssessmentItem) || nextObject instanceof Section;
        }

        // Once true, the fragment is no longer asked; see lAttempted.
        if (!lAttempted) {
            lAttempted = listener.getSubmitAttempted();
        }

        View view = null;
        HeaderItemHolder holderH = null;
        if (!isSection && !(item instanceof AssessmentItem)) {

            // Views recoloured when the interaction is still outstanding
            View background = null;
            TextView titleLabel = null;
            TextView descriptionLabel = null;

            // The itemType string, not the Java class, picks the branch below; each branch then
            // casts item to the class it expects for that string.
            String itemType = item.itemType();

            boolean isOutstandingInteraction = false;

            AssessmentItem answerContainer = null;

            // Each row kind finds its owning AssessmentItem by a different path: an interaction
            // through parent, a choice option through its owner's owner, a Likert option through
            // its source Likert's owner, a wrapper through its wrapped interaction. The item
            // counts as outstanding only if that owner is mandatory, a submit was attempted and
            // the owner is under 100 percent.
            if (item instanceof Interaction) {
                answerContainer = ((Interaction) item).parent();
                isOutstandingInteraction = answerContainer.isMandatory() && lAttempted && answerContainer.percentComplete() < 100;
            } else if (item instanceof MultiChoiceOption) {
                answerContainer = ((MultiChoiceOption) item).getOwner().getOwner();
                isOutstandingInteraction = answerContainer.isMandatory() && lAttempted && answerContainer.percentComplete() < 100;
            } else if (item instanceof LikertOption) {
                answerContainer = ((LikertOption) item).getSourceParent().getOwner();
                isOutstandingInteraction = answerContainer.isMandatory() && lAttempted && answerContainer.percentComplete() < 100;
            } else if (item instanceof Wrapper) {
                answerContainer = ((Wrapper) item).interaction().parent();
                // A date/time wrapper's interaction can have no parent, so the wrapper's own owner
                // is used; other wrappers rely on parent being non-null.
                if (answerContainer == null && item instanceof DateTimeWrapper) {
                    answerContainer = ((DateTimeWrapper) item).getOwner();
                }
                isOutstandingInteraction = answerContainer.isMandatory() && lAttempted && answerContainer.percentComplete() < 100;
            }

            // The row's own interaction narrows the highlight further. In a mandatory item at 50
            // percent with one finished and one unfinished interaction, only the rows of the
            // unfinished interaction are painted as outstanding.
            if (item instanceof Interaction) {
                isOutstandingInteraction = isOutstandingInteraction && ((Interaction) item).percentComplete() < 100;
            } else if (item instanceof MultiChoiceOption) {
                isOutstandingInteraction = isOutstandingInteraction && ((MultiChoiceOption) item).getOwner().percentComplete() < 100;
            } else if (item instanceof LikertOption) {
                isOutstandingInteraction = isOutstandingInteraction && ((LikertOption) item).getSourceParent().percentComplete() < 100;
            } else if (item instanceof Wrapper) {
                isOutstandingInteraction = isOutstandingInteraction && ((Wrapper) item).interaction().percentComplete() < 100;
            }

            // OptionWrapper rows are kept out even though they may also be Wrappers, so choice and
            // Likert options reach the option branch below rather than this interaction branch.
            if (!(item instanceof OptionWrapper) && (item instanceof Interaction || item instanceof Wrapper)) {

                if ("object".equals(itemType)) {
                    // A file block row reuses the generic file icon and a VIEW_FILE text formatted
                    // with the block's label; the row has no tap handler here.
                    FileBlock fb = (FileBlock)item;
                    view = fileCell(convertView, isEndingCell, isOutstandingInteraction && lAttempted);
                    FileItemHolder holder = (FileItemHolder) view.getTag();
                    holder.fileBlock = fb;
                    holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file_box));
                    if (holder.promptView != null) {
                        holder.promptView.setText(String.format(context.getString(R.string.VIEW_FILE),holder.fileBlock.itemLabel()));
                        holder.promptView.setVisibility(View.VISIBLE);
                    }
                    background = holder.background;
                    titleLabel = holder.promptView;
                } else if ("uploadInteraction".equals(itemType)) {
                    FileUpload iter = (FileUpload) item;
                    String renderType = iter.getRenderType();
                    // A signature that already has a text answer is shown as a plain header with
                    // that answer; only an unanswered signature gets the image cell.
                    if ("signatureInteraction".equals(renderType)) {
                        if (iter.getFileUploadResponse().getAnswer() != null) {
                            view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                            HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                            holder.titleLabel.setText("");
                            holder.titleLabel.setVisibility(View.GONE);
                            holder.descriptionLabel.setText(Utils.fromHtml(iter.getFileUploadResponse().getAnswer()));
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                            SetVisibilityForTitleAndDescription(holder);
                        } else {
                            view = signatureCell(convertView, (FileUpload) item, isCompletedMode, isEndingCell, isOutstandingInteraction && lAttempted);
                            SignatureItemHolder sigHolder = (SignatureItemHolder) view.getTag();
                            background = sigHolder.background;
                            titleLabel = sigHolder.promptLabel;
                        }

                    } else {
                        view = uploadCell(convertView, (FileUpload) item, isEndingCell, isOutstandingInteraction && lAttempted);
                        FileUploadItemHolder holder = (FileUploadItemHolder) view.getTag();
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                    }
                } else if ("img".equals(itemType)) {
                    Image img = (Image) item;
                    view = imageCell(convertView, isEndingCell, isOutstandingInteraction && lAttempted);
                    ImageItemHolder holder = (ImageItemHolder) view.getTag();
                    holder.imageBlock = img;
                    // The image is loaded from the block's resource file with a factor of 4 passed
                    // to Utils.getImage on every bind; nothing here caches the bitmap.
                    holder.image.setImageBitmap(Utils.getImage(context, holder.imageBlock.resourceFilename(), 4));
                    background = holder.background;
                    titleLabel = holder.promptView;
                } else if ("likertInteraction".equals(itemType)) {
                    // Extra-large screens show a Likert as a grid: wrapper row 0 is the prompt
                    // header, row 1 the column headings, and each option arrives later as its own
                    // radio row. Smaller screens get the Likert itself as a prompt header, and
                    // each option becomes two wrapper rows further down.
                    if (Utils.isXLargeScreen((Activity) context)) {
                        LikertWrapper wrapper = (LikertWrapper) item;
                        int row = wrapper.getInteractionRow();
                        if (row == 0) {
                            rubricBlock = wrapper.getLikert().getPrompt();
                            itemTitle = null;
                            view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                            HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                            holder.titleLabel.setText("");
                            holder.titleLabel.setVisibility(View.GONE);
                            holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                            SetVisibilityForTitleAndDescription(holder);
                        } else if (row == 1) {
                            view = likertColumnsCell(convertView, wrapper.getLikert(), isEndingCell, isOutstandingInteraction && lAttempted);
                            LikertOptionHolder holder = (LikertOptionHolder) view.getTag();
                            background = holder.background;
                            titleLabel = holder.label;
                        }
                    } else {
                        Likert likert = (Likert) item;
                        rubricBlock = likert.getPrompt();
                        itemTitle = null;
                        view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                        HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                        holder.titleLabel.setText("");
                        holder.titleLabel.setVisibility(View.GONE);
                        holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                        SetVisibilityForTitleAndDescription(holder);
                    }
                } else if ("Choiceinteraction".equals(itemType) || "CustomChoiceinteraction".equals(itemType)) {

                    MultiChoice multiChoice = (MultiChoice) item;
                    rubricBlock = multiChoice.getPrompt();
                    itemTitle = null;
                    view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                    HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                    holder.titleLabel.setText("");
                    holder.titleLabel.setVisibility(View.GONE);
                    holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                    background = holder.background;
                    titleLabel = holder.titleLabel;
                    descriptionLabel = holder.descriptionLabel;
                    SetVisibilityForTitleAndDescription(holder);
                } else if ("xhtml".equals(itemType)) {

                    Text tp = (Text) item;
                    rubricBlock = tp.getText();
                    itemTitle = null;
                    view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                    HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                    holder.titleLabel.setText("");
                    holder.titleLabel.setVisibility(View.GONE);
                    holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                    background = holder.background;
                    titleLabel = holder.titleLabel;
                    descriptionLabel = holder.descriptionLabel;
                    SetVisibilityForTitleAndDescription(holder);
                } else if ("extendedTextInteraction".equals(itemType) || "emailInteraction".equals(itemType) || "numericalInteraction".equals(itemType) || "richTextinteraction".equals(itemType)) {

                    // The four text-like kinds share one entry cell; entryCell chooses the email
                    // or text response by render type.
                    view = entryCell(convertView, parent, (TextEntry) item, isEndingCell, isOutstandingInteraction && lAttempted);
                    TextEntryItemHolder holder = (TextEntryItemHolder) view.getTag();

                    background = holder.background;
                    titleLabel = holder.titleLabel;
                } else if ("datetimeInteraction".equals(itemType)) {

                    DateTimeWrapper wrapper = (DateTimeWrapper) item;
                    DateTimeEntry iter = wrapper.getDateTime();
                    // Wrapper row 0 is the prompt header with its bottom border forced visible, so
                    // it joins the drill-down row 1 below it; the group, grade, drop-down and
                    // placement branches follow the same two-row pattern.
                    int row = wrapper.getInteractionRow();
                    if (row == 0) {
                        rubricBlock = iter.getPrompt();
                        itemTitle = null;
                        view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                        HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                        holder.bottomBorder.setVisibility(View.VISIBLE);
                        holder.titleLabel.setText("");
                        holder.titleLabel.setVisibility(View.GONE);
                        holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                        SetVisibilityForTitleAndDescription(holder);

                    } else if (row == 1) {

                        view = dateTimeCell(convertView, iter, isEndingCell, isOutstandingInteraction && lAttempted);
                        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                    }

                } else if ("groupInteraction".equals(itemType)) {

                    GroupWrapper wrapper = (GroupWrapper) item;
                    GroupVO iter = wrapper.getGroup();
                    int row = wrapper.getInteractionRow();
                    if (row == 0) {
                        rubricBlock = iter.getPrompt();
                        itemTitle = null;
                        view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                        HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                        holder.bottomBorder.setVisibility(View.VISIBLE);
                        holder.titleLabel.setText("");
                        holder.titleLabel.setVisibility(View.GONE);
                        holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                        SetVisibilityForTitleAndDescription(holder);

                    } else if (row == 1) {

                        view = groupCell(convertView, iter, isEndingCell, isOutstandingInteraction && lAttempted);
                        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                    }
                } else if ("gradeInteraction".equals(itemType)) {

                    GradeWrapper wrapper = (GradeWrapper) item;
                    GradeVO iter = wrapper.getGrade();
                    int row = wrapper.getInteractionRow();
                    if (row == 0) {
                        rubricBlock = iter.getPrompt();
                        itemTitle = null;
                        view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                        HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                        holder.bottomBorder.setVisibility(View.VISIBLE);
                        holder.titleLabel.setText("");
                        holder.titleLabel.setVisibility(View.GONE);
                        holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                        SetVisibilityForTitleAndDescription(holder);

                    } else if (row == 1) {

                        view = gradeCell(convertView, iter, isEndingCell, isOutstandingInteraction && lAttempted);
                        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                    }
                } else if ("dropDownInteraction".equals(itemType)) {
                    // A multilist drop-down takes three rows: the prompt, the first-level choice
                    // and the second-level choice. The two choice rows override the title that
                    // dropDownCell set.
                    if (item instanceof MultilistWrapper) {
                        MultilistWrapper wrapper = (MultilistWrapper) item;
                        MultiChoice iter = wrapper.getMcq();
                        int row = wrapper.getInteractionRow();
                        if (row == 0) {
                            rubricBlock = iter.getPrompt();
                            itemTitle = null;
                            view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                            HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                            holder.bottomBorder.setVisibility(View.VISIBLE);
                            holder.titleLabel.setText("");
                            holder.titleLabel.setVisibility(View.GONE);
                            holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                            SetVisibilityForTitleAndDescription(holder);
                        } else if (row == 1) {

                            view = dropDownCell(convertView, iter, provider.submittedMode(), isEndingCell, isOutstandingInteraction && lAttempted);
                            DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                            // Row 1 prefers the branch answer's text and falls back to list value
                            // 1 of the first answer; with neither, dropDownCell's select text
                            // stays.
                            if (iter.branchAnswer() != null) {
                                holder.titleLabel.setText(Utils.fromHtml(iter.branchAnswer().getText()));
                            } else if (iter.firstAnswer() != null) {
                                holder.titleLabel.setText(Utils.fromHtml(iter.firstAnswer().listValue(1)));
                            }

                        } else if (row == 2) {
                            MultiChoiceOption opt = iter.branchAnswer();
                            MultiChoiceOption opt1 = iter.firstAnswer();
                            view = dropDownCell(convertView, iter, provider.submittedMode(), isEndingCell, isOutstandingInteraction && lAttempted);
                            DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                            // Row 2 shows list value 2 of the first answer only when there is no
                            // branch answer. Otherwise it shows SELECT, greyed by theme only when
                            // no branch answer exists either.
                            if (opt == null && opt1 != null) {
                                holder.titleLabel.setText(Utils.fromHtml(iter.firstAnswer().listValue(2)));
                            } else {
                                holder.titleLabel.setText(R.string.SELECT);
                                if (opt == null) {
                                    holder.titleLabel.setTextColor(_isLightText ? Color.DKGRAY : Color.LTGRAY);
                                }
                            }
                        }
                    } else {
                        DropDownWrapper wrapper = (DropDownWrapper) item;
                        MultiChoice iter = wrapper.getMcq();
                        int row = wrapper.getInteractionRow();
                        if (row == 0) {
                            rubricBlock = iter.getPrompt();
                            itemTitle = null;
                            view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                            HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                            holder.bottomBorder.setVisibility(View.VISIBLE);
                            holder.titleLabel.setText("");
                            holder.titleLabel.setVisibility(View.GONE);
                            holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                            SetVisibilityForTitleAndDescription(holder);
                        } else if (row == 1) {

                            view = dropDownCell(convertView, iter, provider.submittedMode(), isEndingCell, isOutstandingInteraction && lAttempted);
                            DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                        }
                    }
                } else if ("placementInteraction".equals(itemType)) {

                    PlacementWrapper wrapper = (PlacementWrapper) item;
                    PlacementItem iter = wrapper.getPlacementItem();
                    int row = wrapper.getInteractionRow();
                    if (row == 0) {
                        rubricBlock = iter.getPrompt();
                        itemTitle = null;
                        view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                        HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                        holder.bottomBorder.setVisibility(View.VISIBLE);
                        holder.titleLabel.setText("");
                        holder.titleLabel.setVisibility(View.GONE);
                        holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                        SetVisibilityForTitleAndDescription(holder);

                    } else if (row == 1) {

                        // Placement rows need the fragment's locations and placements, cached at
                        // construction, to turn the stored answer into a readable label.
                        view = placementCell(convertView, iter, this._locations, this._placements, isEndingCell, isOutstandingInteraction && lAttempted);
                        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
                        background = holder.background;
                        titleLabel = holder.titleLabel;
                        descriptionLabel = holder.descriptionLabel;
                    }
                } else {
                    view = null;
                }
            } else
            if (item instanceof Option || item instanceof OptionWrapper) {

                // Extra-large screens bind one radio row per option, lined up under the column
                // headings. Smaller screens use wrapper row 0 for the option text and row 1 for
                // the chosen rating or a prompt to rate.
                if ("likertInteractionOption".equals(itemType)) {
                    if (Utils.isXLargeScreen((Activity) context)) {
                        view = likertOptionsCell(convertView, (LikertOption) item, isEndingCell, isOutstandingInteraction && lAttempted);
                        LikertOptionHolder holder = (LikertOptionHolder) view.getTag();
                        background = holder.background;
                        titleLabel = holder.label;
                    } else {
                        LikertOptionWrapper wrapper = (LikertOptionWrapper) item;
                        int row = wrapper.getInteractionRow();
                        if (row == 0) {
                            rubricBlock = wrapper.getOption().getText();
                            itemTitle = null;
                            view = headerCell(convertView, item, false, isEndingCell, isOutstandingInteraction, lAttempted);
                            HeaderItemHolder holder = (HeaderItemHolder) view.getTag();
                            holder.titleLabel.setText("");
                            holder.titleLabel.setVisibility(View.GONE);
                            holder.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
                            background = holder.background;
                            titleLabel = holder.titleLabel;
                            descriptionLabel = holder.descriptionLabel;
                            SetVisibilityForTitleAndDescription(holder);

                        } else if (row == 1) {

                            // The ending-cell flag is not used here: false is always passed, so
                            // the rating row keeps its bottom border.
                            view = likertOptionCell1(convertView, wrapper.getOption(), false, isOutstandingInteraction && lAttempted);
                            LikertOptionHolder1 holder = (LikertOptionHolder1) view.getTag();
                            background = holder.background;
                            titleLabel = holder.label;
                            descriptionLabel = holder.prompt;
                        }
                    }
                } else if ("ChoiceinteractionOption".equals(itemType)) {

                    // The position is stored in the option holder, so code reading the tagged view
                    // later can map it back to this row.
                    view = mcqOptionCell(convertView, (MultiChoiceOptionWrapper) item, position, isEndingCell, isOutstandingInteraction && lAttempted);
                    MultiChoiceOptionItemHolder holder = (MultiChoiceOptionItemHolder) view.getTag();

                    background = holder.background;
                    titleLabel = holder.titleLabel;
                } else {
                    view = null;
                }

            } else {
                view = null;

            }
            // Repainting happens after the builder so it overrides colours the builder chose. The
            // drawable is mutated first so the highlight colour stays on this row and is not
            // shared with other rows using the same background resource.
            if (isOutstandingInteraction) {
                if (background != null) {
                    GradientDrawable shape = (GradientDrawable) background.getBackground().mutate();
                    shape.setColor(Color.parseColor("#990000"));
                }
                if (titleLabel != null) {
                    titleLabel.setTextColor(0xffffffff);
                }
                if (descriptionLabel != null) {
                    descriptionLabel.setTextColor(0xffffffff);
                }
            }

        } else {

            // Header rows: a Section shows its title and rubric block, an AssessmentItem only its
            // title. Both pass false for outstanding, so headers are never highlighted.
            itemTitle = null;
            if (isSection) {
                Section row = (Section) item;
                itemTitle = row.getTitle();
                rubricBlock = row.getRubricBlockValue();
            } else if (item instanceof AssessmentItem) {
                AssessmentItem row = (AssessmentItem) item;
                itemTitle = row.getTitle();
                rubricBlock = null;
            }

            view = headerCell(convertView, item, false, isEndingCell, false, lAttempted);
            holderH = (HeaderItemHolder) view.getTag();

            holderH.titleLabel.setText(Utils.fromHtml(itemTitle));
            holderH.descriptionLabel.setText(Utils.fromHtml(rubricBlock));
            // A label is shown only for non-empty text that differs from the app name, which is
            // treated as a placeholder title.
            holderH.titleLabel.setVisibility((itemTitle!=null && itemTitle.length()!=0 && !itemTitle.equals(context.getResources().getString(R.string.app_name))) ? View.VISIBLE : View.GONE);
            holderH.descriptionLabel.setVisibility((rubricBlock!=null && rubricBlock.length()!=0 && !rubricBlock.equals(context.getResources().getString(R.string.app_name))) ? View.VISIBLE : View.GONE);

            // This second pass tests the text the label holds after Utils.fromHtml. So a title or
            // rubric that converts to nothing hides its label even though the raw string was
            // non-empty.
            holderH.titleLabel.setVisibility((holderH.titleLabel.getText()!=null && holderH.titleLabel.getText().length()!=0 && !holderH.titleLabel.getText().toString().equals(context.getResources().getString(R.string.app_name))) ? View.VISIBLE : View.GONE);
            holderH.descriptionLabel.setVisibility((holderH.descriptionLabel.getText()!=null && holderH.descriptionLabel.getText().length()!=0) && !holderH.descriptionLabel.getText().toString().equals(context.getResources().getString(R.string.app_name)) ? View.VISIBLE : View.GONE);

            if (isSection) {
                // Sections get a fixed light-grey background and dark text whatever the theme,
                // which sets them apart from the branded item headers.
                GradientDrawable shape = (GradientDrawable) holderH.background.getBackground().mutate();
                shape.setColor(Color.LTGRAY);
                holderH.titleLabel.setTextColor(Color.DKGRAY);
                holderH.descriptionLabel.setTextColor(Color.DKGRAY);
            }
            // With neither title nor rubric, an untagged empty LinearLayout replaces the header.
            // Because it has no tag, a later reuse of it always inflates a fresh row.
            if ((itemTitle == null || itemTitle.length() == 0) && (rubricBlock == null || rubricBlock.length() == 0)) {
                view = new LinearLayout(context);
            }
        }

        // Always set the end
        if (isEndingCell) {
            // The extra 20px bottom padding on ending cells opens a gap between blocks; other rows
            // stay flush so cells within a block join up.
            view.setPadding(8, 0, 8, 20);
        } else {
            view.setPadding(8, 0, 8, 0);
        }

        return view;
    }

    /**
     * Hides a label whose text is empty or equals the app name. Callers clear the title first, so
     * the title always ends up hidden and only the description decides what shows.
     */
    private void SetVisibilityForTitleAndDescription(HeaderItemHolder holderH){
        holderH.titleLabel.setVisibility((holderH.titleLabel.getText()!=null && holderH.titleLabel.getText().length()!=0 && !holderH.titleLabel.getText().toString().equals(context.getResources().getString(R.string.app_name))) ? View.VISIBLE : View.GONE);
        holderH.descriptionLabel.setVisibility((holderH.descriptionLabel.getText()!=null && holderH.descriptionLabel.getText().length()!=0 && !holderH.descriptionLabel.getText().toString().equals(context.getResources().getString(R.string.app_name))) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Header item holder class
     */
    public class HeaderItemHolder {
        RelativeLayout background;
        View bottomBorder;
        TextView titleLabel;
        ImageButton disclosureIcon;
        TextView descriptionLabel;
    }

    /**
     * Shared header builder. The title is white when outstanding after an attempt, otherwise white
     * or dark grey by theme. The background gets rounded top corners and square bottom ones, so it
     * joins the cell below. Every call in this class passes false for isDisclosureIcon, so the
     * disclosure icon stays hidden; it would show only with the flag set and a non-empty
     * itemChildren list.
     */
    private View headerCell(View view, MkmVO item, boolean isDisclosureIcon, boolean hideBottomBorder, boolean isOutstandingInteraction, boolean lAttempted) {
        HeaderItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof HeaderItemHolder)) {
            holder = new HeaderItemHolder();
            view = inflater.inflate(R.layout.header_cell, list, false);
            holder.background = (RelativeLayout) view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.titleLabel = (TextView) view.findViewById(R.id.titleLabel);
            holder.descriptionLabel = (TextView) view.findViewById(R.id.descriptionLabel);
            holder.disclosureIcon = (ImageButton) view.findViewById(R.id.disclosure_icon);
            view.setTag(holder);
        } else {
            holder = (HeaderItemHolder) view.getTag();
        }

        this.delegate.getModel().getUser();

        if (holder != null) {
            CompatUtils.setTextAppearance(holder.titleLabel);
            holder.titleLabel.setTextColor(isOutstandingInteraction && lAttempted? Color.WHITE : isOutstandingInteraction? Color.parseColor("#990000") : _isLightText ? Color.WHITE : Color.DKGRAY);
            holder.titleLabel.setTypeface(null, Typeface.BOLD);

            CompatUtils.setTextAppearance(holder.descriptionLabel);
            holder.descriptionLabel.setTextColor(isOutstandingInteraction && lAttempted? Color.WHITE : _isLightText ? Color.WHITE : Color.DKGRAY);

            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            // GradientDrawable radii run in pairs for top-left, top-right, bottom-right and
            // bottom-left, so the first four values round only the top.
            shape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 0f, 0f, 0f, 0f});
            holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
            holder.disclosureIcon.setVisibility(View.GONE);
            if (isDisclosureIcon) {
                if (item.itemChildren().size() > 0) {
                    holder.disclosureIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        return view;
    }

    public class TextEntryItemHolder {
        LinearLayout       background;
        View               bottomBorder;
        TextView           titleLabel;
        RelativeLayout     mandatoryIndicator;
        EditText textField;
    }

    /**
     * The text field only displays the stored answer; editing happens elsewhere. A tap puts the
     * entry under the extendedTextInteraction key and this fragment under text_delegate in the
     * provider's ContentContext, then hands the same context back through setContextObject.
     * Completed mode ignores the tap.
     */
    private View entryCell(View view, ViewGroup parent, final TextEntry textEntry, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        TextEntryItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof TextEntryItemHolder)) {
            holder = new TextEntryItemHolder();
            view = inflater.inflate(R.layout.text_entry_cell, list, false);
            holder.background = (LinearLayout) view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.titleLabel =(TextView) view.findViewById(R.id.title_label);
            holder.mandatoryIndicator = (RelativeLayout) view.findViewById(R.id.mandatory_indicator);
            holder.textField = (EditText) view.findViewById(R.id.text_field);
            view.setTag(holder);
        } else {
            holder = (TextEntryItemHolder) view.getTag();
        }

        this.delegate.getModel().getUser();
        String answer = null;
        if (holder != null) {
            holder.titleLabel.setText(Utils.fromHtml(textEntry.getPrompt()));
            // Email entries keep their answer in a separate response object, so the render type
            // decides which response is read; a null answer clears any text left by a recycled
            // row.
            if ("emailInteraction".equals(textEntry.getRenderType())) {
                answer = ((EmailEntry) textEntry).getEmailEntryResponse().getAnswer();
            } else {
                answer = textEntry.getTextEntryResponse().getAnswer();
            }

            if (answer != null) {
                if ("richTextinteraction".equals(textEntry.getRenderType())) {
                    // Rich text is parsed twice. "<br/>" is first escaped to "&lt;br/&gt;" so the
                    // first Html.fromHtml keeps it as literal text while stripping other markup.
                    // For example "a<br/>b" becomes the plain text "a<br/>b", which Utils.fromHtml
                    // then turns into a line break.
                    String html = answer.replaceAll("<br/>", "&lt;br/&gt;");
                    html = String.valueOf(Html.fromHtml(html));
                    holder.textField.setText(Utils.fromHtml(html));
                } else {
                    holder.textField.setText(answer);
                }
            } else {
                holder.textField.setText("");
            }

            holder.textField.setCompoundDrawables(null, null, null, null);
            Drawable img = ContextCompat.getDrawable(context, R.drawable.mandatory_icon);
            img.setBounds(0, 0, 10, 10);

            CompatUtils.setTextAppearance(holder.titleLabel);
            // The title turns white when outstanding to stand out on the highlight, but the field
            // keeps the theme colour because its own background is set explicitly just below.
            holder.titleLabel.setTextColor(isOutstandingInteraction||_isLightText ? Color.WHITE : Color.DKGRAY);
            CompatUtils.setTextAppearance(holder.textField);
            holder.textField.setTextColor(_isLightText ? Color.WHITE : Color.DKGRAY);
            holder.textField.setHintTextColor(_isLightText ? Color.WHITE : Color.DKGRAY);
            // The field background comes from the theme flag alone: a translucent dark fill for
            // light text, a light grey fill otherwise, so the text always contrasts.
            holder.textField.setBackgroundColor(Color.parseColor(_isLightText ? "#cc222222" : "#ffeeeeee"));
            processBG(holder.background,isOutstandingInteraction);
            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);

            holder.textField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCompletedMode) {
                        return;
                    }
                    provider.getContextObject().set("extendedTextInteraction", textEntry);
                    provider.getContextObject().set("text_delegate", listener);
                    provider.setContextObject(provider.getContextObject());
                }
            });
        }
        return view;
    }

    /**
     * The indicator, wrapper and position are public so code outside the adapter that holds the
     * tagged row can read which option it shows and whether it is checked.
     */
    public class MultiChoiceOptionItemHolder {
        LinearLayout background;
        View bottomBorder;
        TextView titleLabel;
        TextView feedbackLabel;
        EditText textField;
        public RadioButton indicator;
        public MultiChoiceOptionWrapper wrapper;
        public int position;
    }

    /**
     * Binds one choice option row. The indicator drawable depends on how many choices the owning
     * MultiChoice allows, and its checked state comes from the owner's response. A none-type
     * option also shows a free-text field with the owner's answer when selected. Feedback text
     * appears only in the sent context for a chosen option.
     */
    private View mcqOptionCell(View view, MultiChoiceOptionWrapper wrapper, int position, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        MultiChoiceOptionItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof MultiChoiceOptionItemHolder)) {
            holder = new MultiChoiceOptionItemHolder();
            view = inflater.inflate(R.layout.mcq_option_cell, list, false);
            holder.background = (LinearLayout) view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.titleLabel = (TextView) view.findViewById(R.id.titleLabel);
            holder.indicator = (RadioButton) view.findViewById(R.id.indicator);
            holder.feedbackLabel = (TextView) view.findViewById(R.id.feedbackLabel);
            holder.textField = (EditText) view.findViewById(R.id.textField);
            view.setTag(holder);
        } else {
            holder = (MultiChoiceOptionItemHolder) view.getTag();
        }

        this.delegate.getModel().getUser();
        final MultiChoiceOption option = wrapper.getOption();
        if (holder != null) {
            holder.wrapper = wrapper;
            holder.position = position;
            CompatUtils.setTextAppearance(holder.titleLabel);
            holder.titleLabel.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);
            holder.titleLabel.setTypeface(null, Typeface.BOLD);
            CompatUtils.setTextAppearance(holder.feedbackLabel);
            holder.feedbackLabel.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);
            holder.feedbackLabel.setTypeface(null, Typeface.NORMAL);
            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            shape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 0f, 0f, 0f, 0f});
            holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
            holder.titleLabel.setText(Utils.fromHtml(option.getText()));

            CompatUtils.setTextAppearance(holder.textField);
            holder.textField.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);
            holder.textField.setHintTextColor(_isLightText ? Color.WHITE : Color.DKGRAY);

            MultiChoice owner = option.getOwner();
            boolean hasAnswer = owner.hasResponse(option);
            holder.feedbackLabel.setVisibility(View.GONE);
            // Feedback shows only when the provider's context is CONTEXT_SENT and this option is
            // in the owner's response; the earlier GONE keeps feedback from a recycled row hidden
            // otherwise.
            if (provider.context == ContentContext.CONTEXT.CONTEXT_SENT && hasAnswer) {
                if (option.getFeedbackText() != null && option.getFeedbackText().length()>0) {
                    holder.feedbackLabel.setText(Utils.fromHtml(option.getFeedbackText()));
                    holder.feedbackLabel.setVisibility(View.VISIBLE);
                }
            }
            // More than one allowed choice swaps in the multiple-select drawables. Example:
            // maxChoices 3 gives the multiple pair, and maxChoices 1 gives the single pair.
            if (1 < owner.getMaxChoices()) {
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[] {
                                android.R.attr.state_checked},
                        ContextCompat.getDrawable(context, R.drawable.mcq_multiple_selected));
                states.addState(new int[] {
                        -android.R.attr.state_checked},
                        ContextCompat.getDrawable(context, R.drawable.mcq_multiple_unselected));
                holder.indicator.setButtonDrawable(states);

            } else {
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{
                                android.R.attr.state_checked},
                        ContextCompat.getDrawable(context, R.drawable.mcq_selected));
                states.addState(new int[]{
                                -android.R.attr.state_checked},
                        ContextCompat.getDrawable(context, R.drawable.mcq_unselected));
                holder.indicator.setButtonDrawable(states);
            }

            // The checked state is set again on every bind from the owner's response, so a
            // recycled row never keeps another option's check.
            holder.indicator.setChecked(owner.hasResponse(option));
            holder.indicator.postInvalidate();
            holder.textField.setVisibility(View.GONE);
            // An option whose id contains kOPTION_NONE_ID carries the free-text answer; its field
            // shows only when that option is selected.
            if (-1 < option.getMultiChoiceOptionID().indexOf(MultiChoice.kOPTION_NONE_ID)) {
                holder.textField.setVisibility(hasAnswer ? View.VISIBLE : View.GONE);
                holder.textField.setText(owner.getMultiChoiceResponse().getAnswer());
            }

            // Like entryCell, a tap does not edit in place: it puts the option and this fragment
            // into the shared context under ChoiceinteractionOption and text_delegate, then
            // resubmits the context.
            holder.textField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCompletedMode) {
                        return;
                    }
                    provider.getContextObject().data.put("ChoiceinteractionOption", option);
                    provider.getContextObject().data.put("text_delegate", listener);
                    provider.setContextObject(provider.getContextObject());
                }
            });
        }
        return view;
    }

    /**
     * Shared by the heading row and the radio rows of a Likert grid. On a grid cell, label holds
     * the option text and radioGroup holds the per-column children.
     */
    public class LikertOptionHolder {
        public TextView label;
        public RadioGroup radioGroup;
        public View bottomBorder;
        public View background;
    }

    /**
     * Builds the heading row of a Likert grid. It always inflates a fresh view and ignores
     * convertView, because a reused row would still have the headings added to radioGroup on its
     * last bind. The label is left empty but sized to the cached label width, so the headings line
     * up with the radio rows below.
     */
    private View likertColumnsCell(View view, Likert likert, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        LikertOptionHolder holder;
        holder = new LikertOptionHolder();
        view = inflater.inflate(R.layout.likert_option_cell, list, false);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        holder.bottomBorder = view.findViewById(R.id.bottom_border);
        holder.background = view.findViewById(R.id.background);
        view.setTag(holder);

        this.delegate.getModel().getUser();


        GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
        shape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 0f, 0f, 0f, 0f});

        CompatUtils.setTextAppearance(holder.label);
        holder.label.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);

        holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);

        LikertDimensions dim = likertDimensions(likert);

        holder.label.setText(null);
        holder.label.setMaxWidth(dim.labelWidth);

        // Each heading takes exactly the cached column width, the same width each radio row fills
        // with spacer, button and spacer.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) dim.columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        // One heading label per rating column
        for (final LikertOption option : likert.targetList()) {

            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(Utils.fromHtml(option.getText()));
            tv.setLayoutParams(layoutParams);
            CompatUtils.setTextAppearance(tv);
            tv.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);

            holder.radioGroup.addView(tv, layoutParams);
        }
        holder.radioGroup.postInvalidate();

        return view;
    }

    /**
     * Builds one grid row for a Likert option: the option text in the label, then one radio button
     * per column. As in likertColumnsCell, a fresh view is always inflated so radioGroup starts
     * empty. Selecting a column tells the fragment through likertOptionSelected which target
     * option was chosen.
     */
    private View likertOptionsCell(View view, final LikertOption option, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        LikertOptionHolder holder;

        // Callback to intercept the likert result change
        RadioGroup.OnCheckedChangeListener radioButtonListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (isCompletedMode) {
                    return;
                }
                // Each radio button carries its column's target LikertOption as its tag, so the
                // chosen id maps straight back to a model option.
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if (radioButton != null) {
                    LikertOption selectedOption = (LikertOption) radioButton.getTag();
                    listener.likertOptionSelected(option, selectedOption);
                }
            }
        };
        holder = new LikertOptionHolder();
        view = inflater.inflate(R.layout.likert_option_cell, list, false);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        holder.bottomBorder = view.findViewById(R.id.bottom_border);
        holder.background = view.findViewById(R.id.background);
        view.setTag(holder);

        this.delegate.getModel().getUser();
        GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
        shape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 0f, 0f, 0f, 0f});

        CompatUtils.setTextAppearance(holder.label);
        holder.label.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);

        holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
        // The listener is detached while the row is built and checked, so the check below does not
        // report the existing answer to the fragment as a new selection.
        holder.radioGroup.setOnCheckedChangeListener(null);

        LikertDimensions dim = likertDimensions(option.getSourceParent());
        holder.label.setMaxWidth(dim.labelWidth);

        Spanned str = Utils.fromHtml(option.getText());
        holder.label.setText(str == null ? "" : str.toString());
        holder.label.postInvalidate();

        // Button ids run 0 to n-1 in targetList order, so the matched index can be passed straight
        // to check(). Staying at -1 clears the selection when the option has no target.
        int i = 0;
        int checkedIdx = -1;

        LinearLayout.LayoutParams dimens = new LinearLayout.LayoutParams(RADIO_DIMEN, RADIO_DIMEN);

        // Spacers centre each button in its column. Example: a column width of 100 and a 44px
        // button give two spacers of 28, since 28 + 44 + 28 = 100.
        LinearLayout.LayoutParams lpSpace = new LinearLayout.LayoutParams(((dim.columnWidth - RADIO_DIMEN) / 2), RADIO_DIMEN);

        for (LikertOption targetOption : option.getSourceParent().targetList()) {

            // Each column adds three children to the group (spacer, button, spacer), so the row is
            // three times the column count long.
            RelativeLayout rel = new RelativeLayout(context);
            rel.setLayoutParams(lpSpace);
            holder.radioGroup.addView(rel);

            RadioButtonWidget rb = new RadioButtonWidget(context);
            rb.setId(i);
            rb.setBackground(null);
            rb.setButtonDrawable(ContextCompat.getDrawable(context, R.drawable.likert_radio));
            rb.setGravity(Gravity.CENTER);
            rb.setTag(targetOption);
            rb.setLayoutParams(dimens);
            // In completed mode the buttons are disabled as well, besides the early return in the
            // listener.
            rb.setEnabled(!isCompletedMode);

            holder.radioGroup.addView(rb, dimens);

            RelativeLayout rel2 = new RelativeLayout(context);
            rel2.setLayoutParams(lpSpace);
            holder.radioGroup.addView(rel2);

            // The current target is matched by LikertOptionID rather than by object identity.
            if (option.getTarget() != null && targetOption.getLikertOptionID().equals(option.getTarget().getLikertOptionID())) {
                checkedIdx = i;
            }
            i++;
        }

        // check() runs before the listener is reattached, so only the user's later taps reach
        // likertOptionSelected.
        holder.radioGroup.check(checkedIdx);
        holder.radioGroup.setOnCheckedChangeListener(radioButtonListener);
        return view;
    }

    /**
     * Computes and caches pixel widths for one Likert. The label gets the widest source option
     * text plus 6, but never more than what is left after the columns claim their minimum, capped
     * at 75 percent of the width. Example: widthPixels 1280 gives total 1200; 5 columns at 100
     * need 500 (below 900), leaving 700; a widest text of 300 gives label 306, columns 894 and
     * column width 894 / 5 = 178.
     */
    private LikertDimensions likertDimensions(Likert likert) {
        LikertDimensions dim = cachedLikertWidths.get(likert);
        if (dim == null) {
            dim = new LikertDimensions();

            // Only the source options (the row texts) are measured here; the column headings are
            // never measured.
            List<LikertOption> options = likert.getSource();
            float textSize = 14f;
            Paint p = new Paint();
            Rect bounds = new Rect();
            Typeface tf = Typeface.DEFAULT;
            p.setTypeface(tf);
            // The 22 size for the large-text setting keeps the measured width in step with the
            // larger text actually shown.
            if (_isLargeText) {
                textSize = 22f;
            }
            p.setTextSize(textSize);
            int maxLen = 0;

            for (LikertOption option : options) {
                Spanned str = Utils.fromHtml(option.getText());
                String source = (str == null ? "" : str.toString());
                p.getTextBounds(source, 0, source.length(), bounds);
                maxLen = Math.max(maxLen, bounds.width());
            }

            // Calc the width for the columns
            List<LikertOption> columns = likert.getTarget();
            DisplayMetrics metrics = Utils.displayMetrics(listener.getActivity());
            // Many columns lower the minimum width: more than 10 columns use the 44px button size,
            // 9 or 10 use 60, fewer keep 100. Example: 12 columns need 12 * 44 = 528.
            int minColumnWidth = 100;
            if (10 < columns.size()) {
                minColumnWidth = RADIO_DIMEN;
            } else if (8 < columns.size()) {
                minColumnWidth = 60;
            }
            int minTotalWidth = columns.size() * minColumnWidth;
            // The 80px subtracted from the display width reserves room for the row's horizontal
            // padding and margins.
            int totalWidth = metrics.widthPixels - 80;
            int minLabelWidth = totalWidth - Math.min(Math.round(0.75f * totalWidth), minTotalWidth);
            dim.labelWidth = Math.min(minLabelWidth, maxLen + 6);
            dim.columnsWidth = totalWidth - dim.labelWidth;
            // Integer division drops the remainder, so the columns may fall a few pixels short of
            // columnsWidth.
            dim.columnWidth = dim.columnsWidth / columns.size();
            cachedLikertWidths.put(likert, dim);
        }
        return dim;
    }

    @Override
    public void likertCellValueChanged(LikertItemHolder holder) {
        LikertOption option = (LikertOption) holder.getSource();
        LikertOption selectedOption = (LikertOption) holder.getSelectedOption();
        listener.likertOptionSelected(option, selectedOption);
        holder.tick.setVisibility(option.getAnswerOwner() != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Used by the two-row Likert layout on smaller screens: prompt is the call to rate, label is
     * the chosen rating.
     */
    public class LikertOptionHolder1 {
        public View background;
        public View bottomBorder;
        public TextView prompt;
        public TextView label;
    }

    /**
     * Shows either the chosen rating or a prompt, never both. With a target set, the label shows
     * its raw text; without one, the prompt shows NO_RATING_ENTERED in completed mode and
     * LIKERT_PROMPT otherwise. The prompt is always bold white regardless of theme.
     */
    private View likertOptionCell1(View view, LikertOption option, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        LikertOptionHolder1 holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof LikertOptionHolder1)) {
            holder = new LikertOptionHolder1();
            view = inflater.inflate(R.layout.likert_option_cell2, list, false);
            holder.prompt = (TextView) view.findViewById(R.id.prompt);
            holder.label = (TextView) view.findViewById(R.id.label);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.background = view.findViewById(R.id.background);
            view.setTag(holder);
        } else {
            holder = (LikertOptionHolder1) view.getTag();
        }

        this.delegate.getModel().getUser();

        if (holder != null) {
            holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);

            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            shape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 0f, 0f, 0f, 0f});

            CompatUtils.setTextAppearance(holder.prompt);
            holder.prompt.setTypeface(null, Typeface.BOLD);
            holder.prompt.setTextColor(Color.WHITE);

            CompatUtils.setTextAppearance(holder.label);
            holder.label.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);

            holder.prompt.setText(isCompletedMode ? context.getString(R.string.NO_RATING_ENTERED) : context.getString(R.string.LIKERT_PROMPT));
            if (option.getTarget() != null) {
                holder.prompt.setVisibility(View.GONE);
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setText(option.getTarget().getText());
            } else {
                holder.prompt.setVisibility(View.VISIBLE);
                holder.label.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public class FileUploadItemHolder {
        LinearLayout background;
        View bottomBorder;
        TextView titleLabel;
        EditText attachmentField;
        ImageButton addFileBtn;
        ImageButton removeFileBtn;
    }

    /**
     * Binds an upload row: the prompt, the attached filename, and add/remove buttons that are
     * hidden in completed mode. Add opens the attachment action sheet. Remove asks for
     * confirmation and then resets the attachment. Tapping the filename previews the file when
     * there is one, or opens the action sheet when the field is empty.
     */
    private View uploadCell(View view, final FileUpload fileUpload, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        FileUploadItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof FileUploadItemHolder)) {
            holder = new FileUploadItemHolder();
            view = inflater.inflate(R.layout.file_upload_cell, list, false);
            holder.background = (LinearLayout) view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.titleLabel = (TextView) view.findViewById(R.id.title_label);
            holder.attachmentField = (EditText) view.findViewById(R.id.attachment_field);
            holder.addFileBtn = (ImageButton) view.findViewById(R.id.add_file_button);
            holder.removeFileBtn = (ImageButton) view.findViewById(R.id.remove_file_button);
            view.setTag(holder);
        } else {
            holder = (FileUploadItemHolder) view.getTag();
        }

        this.delegate.getModel().getUser();

        if (holder != null) {
            holder.titleLabel.setText(Utils.fromHtml(fileUpload.getPrompt()));
            holder.attachmentField.setText(fileUpload.getFileUploadResponse().getAttachment().getFilename());
            holder.attachmentField.setCompoundDrawables(null, null, null, null);
            Drawable img = ContextCompat.getDrawable(context, R.drawable.mandatory_icon);
            img.setBounds(0, 0, 10, 10);

            CompatUtils.setTextAppearance(holder.titleLabel);
            holder.titleLabel.setTextColor(isOutstandingInteraction||_isLightText ? Color.WHITE : Color.DKGRAY);

            CompatUtils.setTextAppearance(holder.attachmentField);
            holder.attachmentField.setTextColor(_isLightText ? Color.WHITE : Color.DKGRAY);
            holder.attachmentField.setHintTextColor(_isLightText ? Color.WHITE : Color.DKGRAY);
            holder.attachmentField.setBackgroundColor(Color.parseColor(_isLightText ? "#cc222222" : "#ffeeeeee"));

            if (isCompletedMode) {
                holder.addFileBtn.setVisibility(View.GONE);
                holder.removeFileBtn.setVisibility(View.GONE);
            } else {
                holder.addFileBtn.setVisibility(View.VISIBLE);
                holder.removeFileBtn.setVisibility(View.VISIBLE);
            }

            holder.addFileBtn.setImageDrawable(_isLightText ? _addFileWhite : _addFileBlue);
            holder.removeFileBtn.setImageDrawable(_isLightText ? _removeFileWhite : _removeFileRed);

            // A white filter tints the white icons in light-text mode. A transparent filter
            // composited with the default mode leaves the coloured icons unchanged and clears any
            // earlier tint on a recycled row.
            holder.addFileBtn.setColorFilter(_isLightText ? Color.WHITE : Color.TRANSPARENT);
            holder.removeFileBtn.setColorFilter(_isLightText ? Color.WHITE : Color.TRANSPARENT);

            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            // Rounded bottom corners and square top ones, the reverse of the header cell, so this
            // row closes the block it sits in.
            shape.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 4f, 4f, 4f, 4f});

            holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);

            // A final copy lets the click listeners below read this row's attachment field.
            final FileUploadItemHolder finalHolder = holder;

            holder.addFileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCompletedMode) {
                        return;
                    }
                    // The action sheet reports its result through attachmentDelegate; this row
                    // only starts it.
                    AttachmentUtils.attachmentActionSheet(attachmentDelegate, delegate.getActivity(), fileUpload);
                }
            });
            holder.removeFileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCompletedMode) {
                        return;
                    }

                    // Nothing happens if there is no attachment to remove, so the confirmation
                    // dialog never shows for an empty row.
                    Attachment att = fileUpload.getFileUploadResponse().getAttachment();
                    if (att == null || att.isEmpty()) {
                        return;
                    }

                    new QustomDialogBuilder(context)
                            .setTitle(context.getString(R.string.DELETE) + "?")
                            .setMessage(context.getString(R.string.ARE_YOU_SURE_DELETE) + "\n" + finalHolder.attachmentField.getText() + "?")
                            .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Reset the attachment record
                                    fileUpload.getFileUploadResponse().getAttachment().reset(provider.dbSession());

                                    ContentContext context = provider.getContextObject();
                                    context.data.put("data", fileUpload);
                                    provider.setContextObject(context, false);
                                    listener.assessmentValueChanged(true);
                                }
                            })
                            .show();
                }
            });
            holder.attachmentField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A preview is offered in completed mode or whenever the field already shows a
                    // filename; an empty field in edit mode opens the action sheet instead.
                    if (isCompletedMode || (finalHolder.attachmentField.getText() != null && 0 < finalHolder.attachmentField.getText().length())) {
                        Attachment attachment = fileUpload.getFileUploadResponse().getAttachment();
                        if (attachment.isEmpty()) {
                            return;
                        }

                        Activity activity = (Activity) context;
                        attachment.getFilename();
                        String pathName;
                        // Submitted attachments are looked up under a folder named after the app
                        // in the public Pictures directory, with the original file path appended;
                        // otherwise the original path is used as it is.
                        if (provider.submittedMode()) {
                            File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES);
                            File folder = new File(mediaStorageDir, context.getString(R.string.app_name));
                            pathName = folder + "/" + attachment.getOriginalFilePath();
                        } else {
                            pathName = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? attachment.getOriginalFilePath() : attachment.getOriginalFilePath());
                        }
                        // A null activity falls back to the shared Delegate's activity for the
                        // preview.
                        AttachmentUtils.previewAttachment(activity == null ? delegate.getActivity() : (Activity) activity, pathName);
                    } else {
                        AttachmentUtils.attachmentActionSheet(attachmentDelegate, delegate.getActivity(), fileUpload);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Same fields as FileItemHolder, but a separate class, so the instanceof tag check keeps image
     * rows and file rows from reusing each other's views.
     */
    public class ImageItemHolder {
        LinearLayout background;
        View         bottomBorder;
        public FileBlock fileBlock;
        public Image     imageBlock;
        ImageView    image;
        TextView     promptView;
    }

    public class FileItemHolder {
        LinearLayout background;
        View         bottomBorder;
        public FileBlock fileBlock;
        public Image     imageBlock;
        ImageView    image;
        TextView     promptView;
    }

    /**
     * Builds the file-block row frame. The icon is tinted by theme and the background gets rounded
     * bottom corners; getView fills in the icon and VIEW_FILE text afterwards.
     */
    private View fileCell(View view, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        FileItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof FileItemHolder)) {
            holder = new FileItemHolder();
            view = inflater.inflate(R.layout.file_cell, list, false);
            holder.background = (LinearLayout) view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.image = (ImageView) view.findViewById(R.id.img);
            holder.promptView = (TextView) view.findViewById(R.id.prompt_label);
            view.setTag(holder);
        } else {
            holder = (FileItemHolder) view.getTag();
        }

        this.delegate.getModel().getUser();

        if (holder != null) {
            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            shape.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 4f, 4f, 4f, 4f});
            CompatUtils.setTextAppearance(holder.promptView);
            holder.promptView.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setColorFilter(_isLightText ? Color.WHITE : Color.DKGRAY);
        }
        return view;
    }

    /**
     * Same frame as fileCell, but the image keeps its own colours with no tint, since it shows
     * real content; getView sets the bitmap afterwards.
     */
    private View imageCell(View view, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        ImageItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof ImageItemHolder)) {
            holder = new ImageItemHolder();
            view = inflater.inflate(R.layout.image_cell, list, false);
            holder.background = (LinearLayout) view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.image = (ImageView) view.findViewById(R.id.img);
            holder.promptView = (TextView) view.findViewById(R.id.prompt_label);
            view.setTag(holder);
        } else {
            holder = (ImageItemHolder) view.getTag();
        }

        this.delegate.getModel().getUser();

        if (holder != null) {
            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            shape.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 4f, 4f, 4f, 4f});
            CompatUtils.setTextAppearance(holder.promptView);
            holder.promptView.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);

            holder.image.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * The holder for the shared drill-down layout. The date/time, group, grade, drop-down and
     * placement rows all use it, so a recycled row may carry state from any of them.
     */
    public class DrillDownItemHolder {
        RelativeLayout background;
        View bottomBorder;
        TextView titleLabel;
        ImageButton disclosureIcon;
        TextView descriptionLabel;
        TextView feedbackLabel;
        EditText textField;
    }

    /**
     * Base binder for every drill-down row. Because a recycled row may come from another kind,
     * each bind makes title and description visible again, hides feedback and the text field, and
     * resets colours. The disclosure icon is hidden in completed mode; callers may override that
     * afterwards.
     */
    private View drillDownCell(View view, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        DrillDownItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof DrillDownItemHolder)) {
            holder = new DrillDownItemHolder();
            view = inflater.inflate(R.layout.drilldown_cell, list, false);
            holder.background = (RelativeLayout) view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.titleLabel = (TextView) view.findViewById(R.id.titleLabel);
            holder.descriptionLabel = (TextView) view.findViewById(R.id.descriptionLabel);
            holder.feedbackLabel = (TextView) view.findViewById(R.id.feedbackLabel);
            holder.disclosureIcon = (ImageButton) view.findViewById(R.id.disclosure_icon);
            holder.textField = (EditText) view.findViewById(R.id.textField);
            view.setTag(holder);
        } else {
            holder = (DrillDownItemHolder) view.getTag();
        }

        this.delegate.getModel().getUser();

        if (holder != null) {
            holder.titleLabel.setVisibility(View.VISIBLE);
            CompatUtils.setTextAppearance(holder.titleLabel);
            holder.titleLabel.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);
            holder.titleLabel.setTypeface(null, Typeface.BOLD);

            holder.descriptionLabel.setVisibility(View.VISIBLE);
            CompatUtils.setTextAppearance(holder.descriptionLabel);
            holder.descriptionLabel.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);

            CompatUtils.setTextAppearance(holder.textField);
            holder.textField.setTextColor(isOutstandingInteraction||_isLightText ? Color.WHITE : Color.DKGRAY);
            holder.textField.setHintTextColor(_isLightText ? Color.WHITE : Color.DKGRAY);

            holder.feedbackLabel.setVisibility(View.GONE);
            CompatUtils.setTextAppearance(holder.feedbackLabel);
            holder.feedbackLabel.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);
            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            shape.setCornerRadii(new float[]{4f, 4f, 4f, 4f, 0f, 0f, 0f, 0f});

            holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
            holder.disclosureIcon.setVisibility(isCompletedMode ? View.GONE : View.VISIBLE);
            holder.textField.setVisibility(View.GONE);


        }
        return view;
    }

    /**
     * Title and placeholder come from the date format: DATE, TIME or DATETIME. Any stored answer
     * is shown verbatim as the description; without one, completed mode reads NOT_SELECTED and
     * edit mode a select prompt for that format.
     */
    private View dateTimeCell(View view, DateTimeEntry iter, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        view = drillDownCell(view, hideBottomBorder, isOutstandingInteraction);
        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
        holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
        if ("DATE".equals(iter.getDateFormat())) {
            holder.titleLabel.setText(R.string.DATE);
            if (iter.getDateTimeEntryResponse().getAnswer() == null) {
                holder.descriptionLabel.setText(isCompletedMode ? R.string.NOT_SELECTED : R.string.SELECT_DATE);
            } else {
                holder.descriptionLabel.setText(iter.getDateTimeEntryResponse().getAnswer());
            }

        } else if ("TIME".equals(iter.getDateFormat())) {

            holder.titleLabel.setText(R.string.TIME);
            if (iter.getDateTimeEntryResponse().getAnswer() == null) {
                holder.descriptionLabel.setText(isCompletedMode ? R.string.NOT_SELECTED : R.string.SELECT_TIME);
            } else {
                holder.descriptionLabel.setText(iter.getDateTimeEntryResponse().getAnswer());
            }

        } else if ("DATETIME".equals(iter.getDateFormat())) {

            holder.titleLabel.setText(R.string.DATETIME);
            if (iter.getDateTimeEntryResponse().getAnswer() == null) {
                holder.descriptionLabel.setText(isCompletedMode ? R.string.NOT_SELECTED : R.string.SELECT_DATETIME);
            } else {
                holder.descriptionLabel.setText(iter.getDateTimeEntryResponse().getAnswer());
            }
        }
        return view;
    }

    /**
     * Group rows hide the description and force the disclosure icon on, even in completed mode. A
     * chosen option shows its name. With none, completed mode shows the stored answer string or
     * NOT_SELECTED; edit mode shows NO_GROUP_OPTIONS with no icon when there are no options,
     * otherwise SELECT.
     */
    private View groupCell(View view, GroupVO iter, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        view = drillDownCell(view, hideBottomBorder, isOutstandingInteraction);
        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
        holder.descriptionLabel.setText("");
        holder.descriptionLabel.setVisibility(View.GONE);

        holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
        holder.disclosureIcon.setVisibility(View.VISIBLE);

        if (iter.firstAnswer() == null) {
            if (isCompletedMode) {
                String answer = iter.getGroupResponse().getAnswer();
                if (answer != null && answer.length()>0) {
                    holder.titleLabel.setText(answer);
                } else {
                    holder.titleLabel.setText(R.string.NOT_SELECTED);
                }
            } else {
                if (iter.getOptions().size() == 0) {
                    holder.disclosureIcon.setVisibility(View.GONE);
                    holder.titleLabel.setText(R.string.NO_GROUP_OPTIONS);
                } else {
                    holder.titleLabel.setText(R.string.SELECT);
                }
            }
        } else {
            holder.titleLabel.setText(iter.firstAnswer().getName());
        }
        return view;
    }

    /**
     * Same flow as groupCell, but reads the grade response, and a chosen option shows its title
     * rather than a name.
     */
    private View gradeCell(View view, GradeVO iter, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        view = drillDownCell(view, hideBottomBorder, isOutstandingInteraction);
        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
        holder.descriptionLabel.setText("");
        holder.descriptionLabel.setVisibility(View.GONE);

        holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
        holder.disclosureIcon.setVisibility(View.VISIBLE);

        if (iter.firstAnswer() == null) {
            if (isCompletedMode) {
                String answer = iter.getGradeResponse().getAnswer();
                if (answer != null && answer.length()>0) {
                    holder.titleLabel.setText(answer);
                } else {
                    holder.titleLabel.setText(R.string.NOT_SELECTED);
                }
            } else {
                if (iter.getOptions().size() == 0) {
                    holder.disclosureIcon.setVisibility(View.GONE);
                    holder.titleLabel.setText(R.string.NO_GROUP_OPTIONS);
                } else {
                    holder.titleLabel.setText(R.string.SELECT);
                }
            }
        } else {
            holder.titleLabel.setText(iter.firstAnswer().getTitle());
        }

        return view;
    }

    /**
     * Shows the first answer's text, or NOT_SELECTED/SELECT when there is none. Feedback appears
     * only in submitted mode for a chosen option with non-empty feedback. A none-type answer also
     * reveals a text field with the free-text response, and tapping it writes the answer into the
     * shared context under ChoiceinteractionOption, as choice option rows do.
     */
    private View dropDownCell(View view, MultiChoice iter, boolean submittedMode, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        view = drillDownCell(view, hideBottomBorder, isOutstandingInteraction);
        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();
        holder.descriptionLabel.setText("");
        holder.descriptionLabel.setVisibility(View.GONE);

        holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);

        final MultiChoiceOption firstAnswer = (MultiChoiceOption) iter.firstAnswer();
        if (firstAnswer == null) {
            holder.titleLabel.setText(isCompletedMode ? R.string.NOT_SELECTED : R.string.SELECT);
        } else {
            holder.titleLabel.setText(Utils.fromHtml(firstAnswer.getText()));
            boolean isAnswer = (firstAnswer.getOwner().hasResponse(firstAnswer));
            if (submittedMode && isAnswer && firstAnswer.getFeedbackText() != null && firstAnswer.getFeedbackText().length() > 0) {
                holder.feedbackLabel.setText(Utils.fromHtml(firstAnswer.getFeedbackText()));
                holder.feedbackLabel.setVisibility(View.VISIBLE);
            }
            holder.textField.setVisibility(View.GONE);
            if (-1 < firstAnswer.getMultiChoiceOptionID().indexOf(MultiChoice.kOPTION_NONE_ID)) {
                holder.textField.setVisibility(View.VISIBLE);
                holder.textField.setText(iter.getMultiChoiceResponse().getAnswer());
            }

            holder.background.invalidate();

            holder.textField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCompletedMode) {
                        return;
                    }
                    provider.getContextObject().data.put("ChoiceinteractionOption", firstAnswer);
                    provider.getContextObject().data.put("text_delegate", listener);
                    provider.setContextObject(provider.getContextObject());
                }
            });
        }

        return view;
    }

    /**
     * The stored answer has the form placementID/locationID, for example P12/L3. The loop walks
     * the locations and placements by the same index, and when both ids match, the title becomes
     * the placement's unique id, a dash, the location name and, on a new line, its date range.
     * With no match, or no slash in the answer, the raw answer stays as the title.
     */
    private View placementCell(View view, PlacementItem iter, List<Map<String, Location>> locations, List<Placement> placements, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        view = drillDownCell(view, hideBottomBorder, isOutstandingInteraction);
        DrillDownItemHolder holder = (DrillDownItemHolder) view.getTag();

        holder.descriptionLabel.setText("");
        holder.descriptionLabel.setVisibility(View.GONE);

        holder.disclosureIcon.setVisibility(View.VISIBLE);
        holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);

        if (iter.getPlacementItemResponse().getAnswer() != null) {
            holder.titleLabel.setText(iter.getPlacementItemResponse().getAnswer());
            String selected = iter.getPlacementItemResponse().getAnswer();
            String[] parts = selected.split("/");
            String placementID = parts[0];
            String locationID = null;
            if (1 < parts.length) {
                locationID = parts[1];
            }

            int i = 0;
            for (Map<String, Location> pl : locations) {
                Placement placement = placements.get(i);
                // Only the first value each map yields is compared, so each map is expected to
                // hold the single location for its placement.
                Location location = (Location) pl.values().toArray()[0];
                if (placement.getPlacementID().equals(placementID) && locationID != null && location.getLocationID().equals(locationID)) {
                    holder.titleLabel.setText(placement.getUniqueID() + " - " + location.getName() + "\n" + placement.dateRangeString());
                    break;
                }
                i++;
            }
        } else if (locations.size() == 0) {
            holder.disclosureIcon.setVisibility(View.GONE);
            holder.titleLabel.setText(String.format(context.getString(R.string.NO_PLACEMENTS), this.delegate.getModel().getUser().str("csPlacements_v")));
        } else {
            // Otherwise the prompt is NOT_SELECTED or SELECT_A_PLACEMENT, formatted with the
            // user's csPlacement_v string.
            holder.titleLabel.setText(String.format(context.getString(isCompletedMode ? R.string.NOT_SELECTED : R.string.SELECT_A_PLACEMENT), this.delegate.getModel().getUser().str("csPlacement_v")));
        }

        return view;
    }

    /**
     * imageView shows the captured signature. promptLabel is the invitation to sign and shows only
     * while no signature is attached.
     */
    public class SignatureItemHolder {
        LinearLayout background;
        public ImageView    imageView;
        public View         topBorder;
        public View         bottomBorder;
        public TextView     label;
        public TextView     promptLabel;
    }

    /**
     * The isCompletedMode parameter shadows the field of the same name, so this method follows the
     * caller's value. An empty attachment clears the image and shows the prompt unless completed.
     * Otherwise the prompt is hidden and the bitmap is loaded: from the original file path in
     * submitted mode, from the filename through loadScaledBitmap in completed mode, or decoded
     * here with getScaledBitmap while still editable.
     */
    private View signatureCell(View view, final FileUpload fileUpload, boolean isCompletedMode, boolean hideBottomBorder, boolean isOutstandingInteraction) {
        SignatureItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof SignatureItemHolder)) {
            holder = new SignatureItemHolder();
            view = inflater.inflate(R.layout.sig_cell, list, false);
            holder.background = (LinearLayout) view.findViewById(R.id.background);
            holder.topBorder = view.findViewById(R.id.top_border);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.label = (TextView) view.findViewById(R.id.prompt_text);
            holder.promptLabel = (TextView) view.findViewById(R.id.prompt_label);
            holder.imageView = (ImageView)view.findViewById(R.id.imgView);

            view.setTag(holder);
        } else {
            holder = (SignatureItemHolder) view.getTag();
        }

        if (holder != null) {
            holder.topBorder.setBackgroundColor(Color.LTGRAY);
            holder.bottomBorder.setVisibility(hideBottomBorder ? View.GONE : View.VISIBLE);
            User currentUser = this.delegate.getModel().getUser();

            GradientDrawable shape = processBG(holder.background, isOutstandingInteraction);
            shape.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 4f, 4f, 4f, 4f});
            CompatUtils.setTextAppearance(holder.label);
            CompatUtils.setTextAppearance(holder.promptLabel);
            if (_isLightText) {
                // The prompt strip uses the user's dark or light branding colour, with fixed
                // defaults when the user defines none.
                holder.promptLabel.setBackgroundColor(currentUser.color("BrandingColourDark", "#333439"));
            } else {
                holder.promptLabel.setBackgroundColor(currentUser.color("BrandingColourLight", "#dbdee2"));
            }
            holder.label.setTextColor(isOutstandingInteraction || _isLightText ? Color.WHITE : Color.DKGRAY);
            holder.promptLabel.setTextColor(_isLightText ? Color.WHITE : Color.DKGRAY);

            holder.label.setText(Utils.fromHtml(fileUpload.getPrompt()));
            Attachment attachment = fileUpload.getFileUploadResponse().getAttachment();
            if (attachment.isEmpty()) {
                holder.imageView.setImageBitmap(null);
                holder.promptLabel.setVisibility(isCompletedMode ? View.GONE : View.VISIBLE);
            } else {
                // BitmapUtils is given the context before getInstance is used in either branch
                // below.
                BitmapUtils.setContext(context);
                if (provider.submittedMode()) {
                    BitmapUtils.getInstance().loadScaledBitmap(attachment.getOriginalFilePath(),holder.imageView,true);
                } else {
                    if (isCompletedMode) {
                        BitmapUtils.getInstance().loadScaledBitmap(attachment.getFilename(), holder.imageView, true);
                    } else {
                        Bitmap img = BitmapUtils.getScaledBitmap(attachment.getFilename(), true);
                        holder.imageView.setImageBitmap(img);
                    }
                }

                holder.promptLabel.setVisibility(View.GONE);
            }

        }
        return view;
    }

    /**
     * All widths are in pixels. columnsWidth is the total for all rating columns and columnWidth
     * its integer share per column, as set by likertDimensions.
     */
    private class LikertDimensions {
        public int labelWidth;
        public int columnWidth;
        public int columnsWidth;

        @Override
        public String toString() {
            return "labelWidth: " + labelWidth + " colWidth: " + columnWidth;
        }
    }
    /**
     * Paints a row background and returns it so callers can set corner radii. The view's
     * background must be a GradientDrawable. It is mutated first, so colour and corner changes
     * stay with this view and do not leak into other views sharing the same resource. The
     * highlight colour wins only when the fragment reports a submit attempt at this moment, not
     * through the adapter's latched flag.
     */
    private GradientDrawable processBG(View v, boolean isOutstandingInteraction)
    {
        GradientDrawable shape;
        User currentUser = this.delegate.getModel().getUser();
        shape = (GradientDrawable) v.getBackground().mutate();
        if(_isLightText)
        {
            // The branding colour comes from the user, with a fixed dark default in light-text
            // mode and white otherwise.
            shape.setColor(currentUser.color("BrandingColourDark", "#333439"));
        }
        else
        {
            shape.setColor(currentUser.color("BrandingColourLight", Color.WHITE));
        }
        if(isOutstandingInteraction && this.listener.getSubmitAttempted())
        {
            shape.setColor(Color.parseColor("#990000"));
        }
        return shape;
    }
}
