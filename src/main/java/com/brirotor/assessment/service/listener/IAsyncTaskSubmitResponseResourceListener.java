package com.brirotor.assessment.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

/**
 * Callback for the SubmitResponseResource request
 * 
 */
public interface IAsyncTaskSubmitResponseResourceListener {

	// Provide result for submitting a response to a resource
	void asyncTaskSubmitResponseResourceResult(ItemSummary item, int resultCode, String errorMessage);
}
