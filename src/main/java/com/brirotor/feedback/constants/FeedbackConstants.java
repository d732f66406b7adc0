/*
 * Holds string keys for the feedback module: FEEDBACK serves as its title identifier and FEEDBACKS
 * as its sync-count key in FeedbackDelegate.
 */
package com.brirotor.feedback.constants;

// all constants are upper case

public class FeedbackConstants {

	public final static String FEEDBACK            = "Feedback";
	public final static String FEEDBACKS           = "Feedbacks";
	
	public final static String CSFEEDBACK           = "csFeedback";
	public final static String CSFEEDBACKS          = "csFeedbacks";
	/**
	 * The plural _v value matches the key FeedbackDelegate passes to the user's str lookup for the
	 * progress label.
	 */
	public final static String CSFEEDBACK_V          = "csFeedback_v";
	public final static String CSFEEDBACKS_V         = "csFeedbacks_v";

}
