/*
 * FrameLayout that caps its own measured height at maxHeight, which is read from the
 * FrameLayoutMax_maxHeight XML attribute or set through setMaxHeight. onMeasure measures once with
 * the parent's spec, then rewrites the height MeasureSpec so it cannot exceed the cap, and
 * measures again. A maxHeight of zero or less leaves measuring exactly as in FrameLayout.
 */
package com.brirotor.mkmbase.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brirotor.mkmbase.R;

public class FrameLayoutMax extends FrameLayout {
   /**
    * Cap in pixels as returned by getDimension; any value of 0 or below disables the cap.
    */
   private float maxHeight;

   public FrameLayoutMax(Context context) {
      super(context);
   }

   public FrameLayoutMax(Context context, AttributeSet attrs) {
      super(context, attrs);
      TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutMax, 0, 0);
      try {
         // Defaults to 0 when the attribute is absent, which disables the cap; only this
         // constructor reads the attribute, so the others start with no cap.
         this.maxHeight = attributes.getDimension(R.styleable.FrameLayoutMax_maxHeight, 0.0F);
      } finally {
         attributes.recycle();
      }
   }

   public FrameLayoutMax(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @TargetApi(21)
   public FrameLayoutMax(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      if (this.maxHeight > 0.0F) {
         int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
         int maxHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
         // This first pass under the original spec gives getMeasuredHeight the natural content
         // height, which the UNSPECIFIED case needs.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         int height = this.getMeasuredHeight();
         switch(maxHeightMode) {
         // AT_MOST: the bound becomes the smaller of the parent's limit and the cap, e.g. a parent
         // limit of 800 and maxHeight 300 give AT_MOST 300.
         case Integer.MIN_VALUE:
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(desiredHeight, (int)this.maxHeight), -2147483648);
            break;
         // UNSPECIFIED: the content height from the first pass, clamped to the cap, becomes an
         // AT_MOST bound.
         case 0:
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(height, (int)this.maxHeight), -2147483648);
            break;
         // EXACTLY keeps the exact mode but shrinks the size to the cap when it is larger.
         case 1073741824:
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(desiredHeight, (int)this.maxHeight), 1073741824);
         }
      }

      // Final measurement with the possibly rewritten spec; when there is no cap it is the only
      // pass.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   public float getMaxHeight() {
      return this.maxHeight;
   }

   public void setMaxHeight(float maxHeight) {
      this.maxHeight = maxHeight;
   }
}
