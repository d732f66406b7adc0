/*
 * Binds the left, right and progress_label buttons found in a view to a page index and forwards
 * their clicks to an IProgressViewDelegate. Left and right move the index by one, within 0 to
 * numItems() - 1. They update the buttons first and only then notify the callback. enableControls
 * recomputes and dims the arrows after every change to the index or to paging mode.
 */
package com.brirotor.assessment.delegate;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.brirotor.assessment.R;

/**
 * Delegate utility class to handle a progress view with Previous/Next buttons
 */
public class ProgressViewDelegate {

    IProgressViewDelegate delegate;

    boolean         _paged;
    int             _currentPage;

    private View        view;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private Button      progressLabel;

    public ProgressViewDelegate(View view, final IProgressViewDelegate delegate) {
        this.view = view;
        this.delegate = delegate;

        leftButton = this.view.findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressViewDelegate.this.previous();
            }
        });

        rightButton = this.view.findViewById(R.id.right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressViewDelegate.this.next();
            }
        });

        progressLabel = this.view.findViewById(R.id.progress_label);
        progressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressViewDelegate.this.progressViewAction();
            }
        });

        // numItems() is already asked here, so the callback must be able to answer before
        // construction finishes.
        enableControls();


    }

    private void previous() {
        if (_currentPage == 0) return;

        _currentPage--;

        enableControls();

        delegate.onProgressViewPrevious();
    }

    private void next() {
        // The last page is numItems() - 1, read fresh on each click; with zero or one item, next
        // never advances.
        if (_currentPage >= delegate.numItems() - 1) return;

        _currentPage++;

        enableControls();

        delegate.onProgressViewNext();
    }

    private void progressViewAction() {
        delegate.onProgressViewAction();
    }

    public void setPaged(boolean paged) {
        _paged = paged;

        leftButton.setVisibility(_paged ? View.VISIBLE : View.INVISIBLE);
        rightButton.setVisibility(_paged ? View.VISIBLE : View.INVISIBLE);

        enableControls();
    }

    public int getCurrentPage() {
        return _currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this._currentPage = currentPage;

        enableControls();
    }
    
    public void enableControls() {
        // With 3 items, page 0 enables only right and page 2 enables only left; with 0 or 1 items
        // both stay disabled.
        leftButton.setEnabled((_currentPage > 0));
        rightButton.setEnabled((_currentPage < (delegate.numItems()-1)));

        // Reads back the enabled state set just above, so these lines must follow it; disabled
        // arrows drop to 30% opacity.
        leftButton.setAlpha(leftButton.isEnabled() ? 1f : 0.3f);
        rightButton.setAlpha(rightButton.isEnabled() ? 1f : 0.3f);
    }

    public Button progressLabel() { return progressLabel; }
    
    public interface IProgressViewDelegate {
        int numItems();
        void onProgressViewAction();
        void onProgressViewPrevious();
        void onProgressViewNext();
    }
}
