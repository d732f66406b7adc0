/*
 * An EditText that tells a registered listener its current text when the back key is released
 * while the keyboard can still intercept it. The key is then passed on to the normal handling.
 */
package com.brirotor.blog.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackEvent extends EditText {

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release is reported, so one back press gives one callback instead of one
            // for down and one for up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if(mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
            }
        }
        // The event always goes on to super, so the usual back handling, such as closing the
        // keyboard, still takes place.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Stays null until a listener is set, and while it is null no callback is made.
     */
    private EditTextImeBackListener mOnImeBack;

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    public interface EditTextImeBackListener {
        public abstract void onImeBack(EditTextBackEvent ctrl, String text);
    }
}
