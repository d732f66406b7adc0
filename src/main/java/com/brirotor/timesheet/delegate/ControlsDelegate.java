/*
 * Wires the action_btn Button found in the given view so that each tap calls onTimesheetAction on
 * the supplied listener. The view must contain that button for the constructor to attach its click
 * listener.
 */
package com.brirotor.timesheet.delegate;

import android.view.View;
import android.widget.Button;

import com.brirotor.timesheet.R;

public class ControlsDelegate {

    private Button actionBtn;
    ITimesheetControlsDelegate delegate;
    private View view;

    public ControlsDelegate(View view, ITimesheetControlsDelegate delegate) {

        this.view = view;
        this.delegate = delegate;

        actionBtn = (Button) this.view.findViewById(R.id.action_btn);

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action();
            }

        });

        enableControls();
    }

    private void action() {
        delegate.onTimesheetAction();
    }

    public Button getActionButton() {
        return actionBtn;
    }

    public void enableControls() {

    }

    /**
     * Implemented by whoever owns the view, to react when the action button is tapped.
     */
    public interface ITimesheetControlsDelegate {
        void onTimesheetAction();

    }
}
