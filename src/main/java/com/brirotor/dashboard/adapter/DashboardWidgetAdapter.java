/*
 * Binds a Dashboard's expanded widget list to a ListView using two row kinds: a title row for each
 * ReportWidget and a progress row for each CompletionTarget. Each kind keeps its own view holder
 * in the row's tag, and a recycled row is reused only when its tag matches the kind needed.
 * Progress rows scale the bar from the target's completed and response counts. After layout they
 * stretch a marker view to the response count's share of the track.
 */
package com.brirotor.dashboard.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirotor.dashboard.R;
import com.brirotor.dashboard.model.base.CompletionTarget;
import com.brirotor.dashboard.model.base.Dashboard;
import com.brirotor.dashboard.model.base.ReportWidget;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;

public class DashboardWidgetAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ListView listView;
    Dashboard dashboard;
    Delegate appDelegate;
    /**
     * Text colour for every label, read once from the user's settings with Color.DKGRAY passed as
     * the default.
     */
    int darkGray;

    public DashboardWidgetAdapter(Context context, Dashboard dashboard, ListView listView) {
        super();

        this.context = context;
        this.dashboard = dashboard;
        this.listView = listView;

        inflater = LayoutInflater.from(context);
        // Looper.prepare throws if the thread already has a Looper, so it is called only when none
        // exists.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        appDelegate = Delegate.inst();
        darkGray = appDelegate.getModel().getUser().color("TextColourDark", Color.DKGRAY);
    }

    @Override
    public int getCount() {
        // Count, items and getView all read expandedReportWidgetsList(), whose entries can be
        // ReportWidget or CompletionTarget.
        return dashboard.expandedReportWidgetsList().size();
    }

    @Override
    public Object getItem(int position) {
        return dashboard.expandedReportWidgetsList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids do not follow an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MkmVO vo = (MkmVO) getItem(position);
        WidgetHolder widgetHolder;
        TargetHolder targetHolder;
        View rowView = convertView;

        if (vo instanceof ReportWidget) {
            final ReportWidget widget = (ReportWidget) vo;

            // A recycled row whose tag is not a WidgetHolder, such as a target row, is replaced by
            // a fresh inflate; target rows use the same check with TargetHolder.
            if (rowView == null || !(rowView.getTag() instanceof WidgetHolder)) {
                widgetHolder = new WidgetHolder();

                // Passing the list as parent with attachToRoot false lets the layout params
                // resolve without adding the row to the list.
                rowView = inflater.inflate(R.layout.widget_cell, listView, false);
                widgetHolder.titleLbl = (TextView) rowView.findViewById(R.id.title_lbl);

                rowView.setTag(widgetHolder);
            }
            else {
                widgetHolder = (WidgetHolder) rowView.getTag();
            }

            widgetHolder.titleLbl.setText(widget.getAssessmentName());
            widgetHolder.titleLbl.setTextColor(darkGray);
        }
        else if (vo instanceof CompletionTarget) {
            if (rowView == null || !(rowView.getTag() instanceof TargetHolder)) {
                targetHolder = new TargetHolder();

                rowView = inflater.inflate(R.layout.target_cell, listView, false);
                targetHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.progress_bar);
                targetHolder.progressLeft = rowView.findViewById(R.id.progress_left);

                targetHolder.label1 = (TextView) rowView.findViewById(R.id.label1);
                targetHolder.label2 = (TextView) rowView.findViewById(R.id.label2);

                rowView.setTag(targetHolder);
            }
            else {
                targetHolder = (TargetHolder) rowView.getTag();
            }

            final CompletionTarget completionTarget = (CompletionTarget) vo;
            ReportWidget widget = completionTarget.getWidget();

            targetHolder.label1.setText(completionTarget.qaText());
            targetHolder.label2.setText(completionTarget.completedText(context));

            targetHolder.label1.setTextColor(darkGray);
            targetHolder.label2.setTextColor(darkGray);

            int completedTotal = completionTarget.getCompletedValue();
            int totalResponses = completionTarget.getResponsesValue();
            double largest = Math.max(completedTotal, totalResponses);

            // The bar's max is the larger count, padded by 20% when over-completion is encouraged.
            // For example, completed 30 and responses 40 give largest 40 and max (int)(40 * 1.2) =
            // 48, which leaves room past the target.
            double spacefactor = widget.getEncourageOverCompletion() ? 1.2D : 1.0D;

            final int maxValue = (int) (largest * spacefactor);
            final int targetValue = totalResponses;

            targetHolder.progressBar.setMax(maxValue);

            // With colour coding on and the rules met, the completed count is the primary progress
            // and the target the secondary, on track_green. Otherwise the two are swapped and
            // drawn on track_blue.
            if (widget.getUseColourCoding() && completionTarget.completionRulesMet()) {
                targetHolder.progressBar.setProgress(completedTotal);
                targetHolder.progressBar.setSecondaryProgress(targetValue);

                Resources resources = context.getResources();
                targetHolder.progressBar.setProgressDrawable(resources.getDrawable(R.drawable.track_green));
            }
            else {
                targetHolder.progressBar.setProgress(targetValue);
                targetHolder.progressBar.setSecondaryProgress(completedTotal);

                Resources resources = context.getResources();
                targetHolder.progressBar.setProgressDrawable(resources.getDrawable(R.drawable.track_blue));
            }

            // A final copy is needed so the Runnable can capture the holder.
            final TargetHolder holder = targetHolder;
            // Posted so it runs after layout, when the bar has a real width. For example, width
            // 500, border 20, max 48 and target 40 give 480 / 48 * 40 = 400 px. If both counts are
            // 0, the double arithmetic yields NaN, which casts to a width of 0.
            targetHolder.progressLeft.post(new Runnable() {
                public void run() {
                    Resources resources = context.getResources();
                    int border = (int) resources.getDimension(R.dimen.dashboard_track_border);
                    int trackWidth = holder.progressBar.getWidth() - border;
                    double approxWidth = (double) trackWidth / maxValue * targetValue;

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.progressLeft.getLayoutParams();
                    params.width = (int) approxWidth;
                    holder.progressLeft.setLayoutParams(params);
                    holder.progressLeft.postInvalidate();
                }
            });
        }

        // An item that is neither type returns convertView unchanged.
        return rowView;
    }

    /**
     * The holders cache looked-up views so that rebinding a recycled row skips findViewById.
     */
    class WidgetHolder {
        public TextView titleLbl;
    }

    class TargetHolder {
        public ProgressBar progressBar;
        public View progressLeft;
        public TextView label1;
        public TextView label2;
    }
}
