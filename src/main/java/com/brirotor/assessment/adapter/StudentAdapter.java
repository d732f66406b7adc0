/*
 * Supplies the rows of an expandable list with one group per student and no children, so each row
 * is a single student cell that never expands. getGroupView gets a fresh or recycled row from
 * userCell, which resets its background and text colours. It then fills in the student's name, the
 * assessment title and the completed and draft counts, looked up by user ID in the two count maps
 * passed to the constructor, and starts a background avatar load. The student list and both maps
 * are held as given, so later changes made through those references show up the next time rows are
 * bound.
 */
package com.brirotor.assessment.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.StudentFragment;
import com.brirotor.assessment.model.base.Assessment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetAvatar;

import java.util.List;
import java.util.Map;

public class StudentAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private AssessmentDelegate provider;
    private StudentFragment listener;
    private Assessment assessment;
    private List<User> students;
    private Map<String,Integer> studentCountCacheCompleted;
    private Map<String,Integer> studentCountCacheDraft;
    private Delegate delegate;
    private ListView list;
    /**
     * Text colour for the row labels, read once in the constructor from the user's colour settings
     * and applied again by userCell on every bind.
     */
    int darkGray;

    public StudentAdapter(Context ctx, final AssessmentDelegate provider, Assessment assessment,List<User> students, Map<String,Integer> countCacheCompleted, Map<String,Integer> countCacheDraft)
    {
        this.context = ctx;
        this.provider = provider;
        this.assessment = assessment;
        this.students = students;
        this.studentCountCacheCompleted = countCacheCompleted;
        this.studentCountCacheDraft = countCacheDraft;
        this.list = list;
        this.listener = listener;

        inflater = LayoutInflater.from(ctx);

        // Gives a constructing thread a Looper if it has none; the check is needed because
        // Looper.prepare throws when the thread already has one.
        if (Looper.myLooper() == null)
        {
            Looper.prepare();
        }

        delegate = Delegate.inst();
        // Falls back to opaque dark grey (0xFF444444) when the user's settings have no
        // "TextColourDark" entry.
        darkGray = delegate.getModel().getUser().color("TextColourDark", 0xFF444444);
    }

    @Override
    public boolean hasStableIds()
    {
        return(true);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return(null);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        LinearLayout view = new LinearLayout(context);
        return(view);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // With zero children per group, rows cannot expand, and the child methods above only fill
        // out the adapter contract.
        return(0);
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // No bounds check: positions are valid only while getGroupCount reports the current size
        // of the same list.
        return(students.get(groupPosition));
    }

    @Override
    public int getGroupCount()
    {
        return(students.size());
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Group IDs are positions, so an ID belongs to whichever student currently sits at that
        // index.
        return(groupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return(true);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // userCell always returns a row whose tag is a UserItemHolder with colours already reset,
        // which the getTag cast below relies on.
        convertView = userCell (convertView, true, parent);

        Delegate delegate = Delegate.inst();
        final User student = (User) getGroup(groupPosition);
        // Both maps must hold an entry for every listed student ID, because unboxing a missing
        // (null) Integer into an int throws.
        int countCompleted = studentCountCacheCompleted.get(student.getUserID());
        int countDraft = studentCountCacheDraft.get(student.getUserID());

        UserItemHolder holder = (UserItemHolder) convertView.getTag();
        // The blue bullet appears only for a student with no observations at all; for example, 0
        // completed and 2 drafts clears the icon.
        holder.mainTitleIcon.setImageDrawable(countCompleted == 0 && countDraft == 0 ? ContextCompat.getDrawable(context, R.drawable.bullet_blue) : null);
        holder.mainTitleLabel.setText(student.fullname());
        holder.detailImageView.setImageDrawable(null);
        holder.optionalLabel1.setText(assessment.getTitle());
        // A new avatar load starts on every bind, with this row's avatar image view as its target.
        new AsyncTaskGetAvatar(context,
                               null,
                               student,
                               false,
                               holder.avatarImageView).execute();

        // Concatenating with an empty string turns the int count into text, so a count of 3 shows
        // as "3".
        holder.cntLabel1.setText(countCompleted + "");
        holder.cntLabel2.setText(countDraft + "");

        holder.descLabel1.setText(context.getString(R.string.PREVIOUS_OBSERVATIONS_COMPLETED));
        holder.descLabel2.setText(context.getString(R.string.PREVIOUS_OBSERVATIONS_DRAFT));

        // A non-zero count is drawn as white text on a #009dff background; zero is drawn as light
        // grey on a transparent background. With 2 completed and 0 drafts, only the first label is
        // highlighted.
        if (countCompleted > 0)
        {
            holder.cntLabel1.setTextColor(delegate.getModel().getUser().color("TextColourWhite", 0xFFFFFFFF));
            holder.cntLabel1.setBackgroundColor(Color.parseColor("#009dff"));
        }
        else
        {
            holder.cntLabel1.setTextColor(0xFFCCCCCC);
            holder.cntLabel1.setBackgroundColor(Color.TRANSPARENT);
        }

        if (countDraft > 0)
        {
            holder.cntLabel2.setTextColor(delegate.getModel().getUser().color("TextColourWhite", 0xFFFFFFFF));
            holder.cntLabel2.setBackgroundColor(Color.parseColor("#009dff"));
        }
        else
        {
            holder.cntLabel2.setTextColor(0xFFCCCCCC);
            holder.cntLabel2.setBackgroundColor(Color.TRANSPARENT);
        }

        return(convertView);
    }

    /**
     * Holds the row's child views, found once when the row is inflated and kept as the row's tag,
     * so rebinding a recycled row needs no new lookups.
     */
    public class UserItemHolder
    {
        ViewGroup background;
        ImageView avatarImageView;
        ImageView mainTitleIcon;
        TextView mainTitleLabel;
        ImageView detailImageView;
        TextView descLabel1;
        TextView descLabel2;
        TextView optionalLabel1;
        TextView cntLabel1;
        TextView cntLabel2;
        ImageView disclosureIcon;
    }

    private View userCell(View view, boolean viewMode, ViewGroup parent)
    {
        UserItemHolder holder;
        View rowView = view;

        // reuse views
        if (rowView == null)
        {
            // The cast requires the adapter's context to be an Activity; any other Context fails
            // here when the first row is inflated.
            rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.student_cell, parent, false);
            // configure view holder
            holder = new UserItemHolder();

            holder.avatarImageView = (ImageView) rowView.findViewById(R.id.avatar_image_view);
            holder.background = rowView.findViewById(R.id.background);
            holder.mainTitleIcon = rowView.findViewById(R.id.main_title_icon);
            holder.mainTitleLabel = rowView.findViewById(R.id.main_title_label);
            holder.detailImageView = rowView.findViewById(R.id.detail_image_view);
            holder.optionalLabel1 = rowView.findViewById(R.id.optional_label_1);
            holder.descLabel1 = rowView.findViewById(R.id.desc_label1);
            holder.descLabel2 = rowView.findViewById(R.id.desc_label2);
            holder.cntLabel1 = rowView.findViewById(R.id.cnt_label1);
            holder.cntLabel2 = rowView.findViewById(R.id.cnt_label2);
            holder.disclosureIcon = rowView.findViewById(R.id.disclosure_icon);

            // Storing the holder as the tag lets the reuse branch below, and getGroupView, get it
            // back from a recycled view.
            rowView.setTag(holder);
        }
        else
        {
            holder = (UserItemHolder)rowView.getTag();
        }

        // mutate gives this row its own drawable state, so the white SRC filter, which replaces
        // the background's colour with opaque white, does not change other views that share the
        // same drawable.
        holder.background.getBackground().mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC);
        // Colours are set again on every call because a recycled row may still carry colours from
        // an earlier bind.
        holder.mainTitleLabel.setTextColor(darkGray);

        holder.optionalLabel1.setTextColor(darkGray);

        holder.descLabel1.setTextColor(darkGray);

        holder.descLabel2.setTextColor(darkGray);

        return(rowView);
    }


}
