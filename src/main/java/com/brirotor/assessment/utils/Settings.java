/*
 * Reads per-user display flags from stored preferences, keyed by the current user's ID from the
 * shared delegate model. Each flag is true only when the stored value is exactly "YES"; any other
 * value, including "yes", reads as false.
 */
package com.brirotor.assessment.utils;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.Utils;

/**
 * Shared user settings, stored as user preferences.
 * 
 */
public class Settings
{
  private static Delegate appDelegate = Delegate.inst();
	/**
	 * Request code from calling settings
	 */
	public static final int SETTINGS = 123;

	public static boolean isPaged()
	{
		return Utils.retrieveUserPreference("assessment_viewPaged",
				appDelegate.getModel().getUser().getUserID()).equals("YES");
	}

	public static boolean isDark()
	{
		return Utils.retrieveUserPreference("assessment_bgPageDark",
				appDelegate.getModel().getUser().getUserID()).equals("YES");
	}

	/**
	 * Light text has no preference of its own: it follows the dark background flag.
	 */
	public static boolean isLightText()
	{
		return isDark();
	}

	public static boolean isLargeText()
	{
		return Utils.retrieveUserPreference("assessment_textLarge",
				appDelegate.getModel().getUser().getUserID()).equals("YES");
	}
}
