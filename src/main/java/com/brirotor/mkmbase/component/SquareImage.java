/*
 * ImageView that measures itself as a square whose side is the smaller of its measured width and
 * height. It also records whether the last setImageBitmap call received a non-null bitmap.
 */
package com.brirotor.mkmbase.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImage extends ImageView {
   private boolean hasBitmap;

   public SquareImage(Context context) {
      super(context);
   }

   public SquareImage(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public SquareImage(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @TargetApi(21)
   public SquareImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int width = this.getMeasuredWidth();
      int height = this.getMeasuredHeight();
      // e.g. a measurement of 400x300 becomes 300x300; equal sides keep the width.
      if(width > height) {
         this.setMeasuredDimension(height, height);
      } else {
         this.setMeasuredDimension(width, width);
      }

   }

   public void setImageBitmap(Bitmap bm) {
      super.setImageBitmap(bm);
      // Only setImageBitmap updates this flag; setImageDrawable leaves it unchanged.
      this.hasBitmap = bm != null;
   }

   public void setImageDrawable(Drawable drawable) {
      super.setImageDrawable(drawable);
   }

   public boolean hasBitmap() {
      return this.hasBitmap;
   }

   public void setVisibility(int visibility) {
      super.setVisibility(visibility);
   }
}
