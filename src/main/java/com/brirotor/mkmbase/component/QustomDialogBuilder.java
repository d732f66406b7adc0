/*
 * AlertDialog.Builder that installs its own inflated layout as the dialog view and sends the
 * title, message and icon setters to views inside that layout. setCustomView inflates one more
 * layout into the customPanel frame. show paints the title and message text black and hides the
 * title or content panel whose text is empty, then builds and shows the dialog.
 */
package com.brirotor.mkmbase.component;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotor.mkmbase.R;

public class QustomDialogBuilder extends AlertDialog.Builder {
   private View mDialogView;
   private TextView mTitle;
   private TextView mMessage;
   private ImageView mIcon;
   private View mDivider;

   public QustomDialogBuilder(Context context) {
      // The builder's context wraps the caller's context with Theme_RMA, while the layout below is
      // inflated with the caller's own context.
      super(new ContextThemeWrapper(context, R.style.Theme_RMA));
      this.mDialogView = View.inflate(context, R.layout.qustom_dialog_layout, (ViewGroup)null);

      // Set once here; the overridden setters change this view instead of the builder's standard
      // title and message.
      super.setView(this.mDialogView);
      this.mTitle = (TextView)this.mDialogView.findViewById(R.id.alertTitle);
      this.mMessage = (TextView)this.mDialogView.findViewById(R.id.message);
      this.mIcon = (ImageView)this.mDialogView.findViewById(R.id.icon);
      this.mDivider = this.mDialogView.findViewById(R.id.titleDivider);
   }

   public QustomDialogBuilder setTitle(int textResId) {
      this.mTitle.setText(textResId);
      return this;
   }

   public QustomDialogBuilder setTitle(CharSequence title) {
      this.mTitle.setText(title);
      return this;
   }

   public QustomDialogBuilder setMessage(int textResId) {
      this.mMessage.setText(textResId);
      return this;
   }

   public QustomDialogBuilder setMessage(CharSequence text) {
      this.mMessage.setText(text);
      return this;
   }

   public QustomDialogBuilder setIcon(int drawableResId) {
      this.mIcon.setImageResource(drawableResId);
      return this;
   }

   public QustomDialogBuilder setIcon(Drawable icon) {
      this.mIcon.setImageDrawable(icon);
      return this;
   }

   public QustomDialogBuilder setTitleColor(String textColor) {
      return this;
   }

   public QustomDialogBuilder setDividerColor(String dividerColor) {
      return this;
   }

   public QustomDialogBuilder setMessageColor(String textColor) {
      return this;
   }

   public QustomDialogBuilder setTitleColor(int textColor) {
      return this;
   }

   public QustomDialogBuilder setMessageColor(int textColor) {
      return this;
   }

   /**
    * Each call adds one more child to customPanel and makes the panel visible; earlier custom
    * views stay in place.
    */
   public QustomDialogBuilder setCustomView(int layoutResId, Context context) {
      View customView = View.inflate(context, layoutResId, (ViewGroup)null);
      FrameLayout customPanel = (FrameLayout)this.mDialogView.findViewById(R.id.customPanel);
      customPanel.setVisibility(View.VISIBLE);
      customPanel.addView(customView);
      return this;
   }

   public AlertDialog show() {
      // -16777216 is opaque black (0xFF000000), applied to both texts on every show.
      this.mTitle.setTextColor(-16777216);
      this.mMessage.setTextColor(-16777216);
      String title = this.mTitle.getText().toString();
      String message = this.mMessage.getText().toString();
      // An empty title, e.g. when setTitle was never called, hides the whole topPanel.
      if(title.equals("")) {
         this.mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
      }

      if(message.equals("")) {
         this.mDialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
      }

      // The parent builder creates the AlertDialog from the configured view and shows it.
      return super.show();
   }
}
