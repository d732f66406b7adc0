/*
 * TextView that, after a layout in which its height fits more than one line, limits itself to one
 * line fewer than that height holds. Every constructor registers a global layout listener that
 * computes the line count, sets the limit and then unregisters itself.
 */
package com.brirotor.mkmbase.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class TextViewTruncate extends TextView {
   public TextViewTruncate(Context context) {
      super(context);
      this.addListener();
   }

   public TextViewTruncate(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.addListener();
   }

   public TextViewTruncate(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.addListener();
   }

   @TargetApi(21)
   public TextViewTruncate(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      this.addListener();
   }

   private void addListener() {
      ViewTreeObserver vto = this.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         public void onGlobalLayout() {
            int height = TextViewTruncate.this.getHeight();
            int lineHeight = TextViewTruncate.this.getLineHeight();
            // Integer division, e.g. height 100 with line height 24 gives 4 lines, so the maximum
            // becomes 3.
            int lines = height / lineHeight;
            // At one line or less the listener stays registered, so later layouts check again.
            if (lines <= 1) {
               return;
            }
            TextViewTruncate.this.setMaxLines(lines - 1);
            // Removed once a limit is set so later layouts keep the limit set here.
            TextViewTruncate.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         }
      });
   }
}
