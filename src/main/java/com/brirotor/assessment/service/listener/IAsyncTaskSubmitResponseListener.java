package com.brirotor.assessment.service.listener;

import com.brirotor.mkmbase.model.base.ItemSummary;

/**
 * Callback for the SubmitResponse request
 * 
 */
public interface IAsyncTaskSubmitResponseListener {

  // Provide result for SubmitResponse request
	void asyncTaskSubmitResponseResult(ItemSummary item, int resultCode, String errorMessage);
}
