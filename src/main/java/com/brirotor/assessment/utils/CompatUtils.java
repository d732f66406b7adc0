/*
 * Applies a device-default text appearance to text views, choosing the large style when the
 * current user's large-text setting is on. The two-argument forms pick the platform call by API
 * level: before Android M the style goes through the context-taking method, and from M on through
 * the single-argument one.
 */
package com.brirotor.assessment.utils;

import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotor.mkmbase.delegate.Delegate;

/**
 * Utility class to get rid of deprecated functionality
 * 
 */
public class CompatUtils
{
  private static Delegate appDelegate = Delegate.inst();
  public CompatUtils() {}

  public static void setTextAppearance(TextView view)
  { setTextAppearance(view, Settings.isLargeText() ? android.R.style.TextAppearance_DeviceDefault_Large : android.R.style.TextAppearance_DeviceDefault); }

  @SuppressWarnings("deprecation")
  public static void setTextAppearance(TextView view, int resourceId)
  {
    // Below API 23 only the form that takes a context exists, so the shared delegate's context is
    // passed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    { view.setTextAppearance(appDelegate.getContext(), resourceId); }
    else
    { view.setTextAppearance(resourceId); }
  }

  public static void setTextAppearance(EditText view)
  { setTextAppearance(view, Settings.isLargeText() ? android.R.style.TextAppearance_DeviceDefault_Large : android.R.style.TextAppearance_DeviceDefault); }

  @SuppressWarnings("deprecation")
  public static void setTextAppearance(EditText view, int resourceId)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    { view.setTextAppearance(appDelegate.getContext(), resourceId); }
    else
    { view.setTextAppearance(resourceId); }
  }
}
