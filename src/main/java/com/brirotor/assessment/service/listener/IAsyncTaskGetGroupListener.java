package com.brirotor.assessment.service.listener;

import com.brirotor.assessment.model.base.GroupVO;

/**
 * Callback for the GetGroup request
 * 
 */
public interface IAsyncTaskGetGroupListener {

  // Provide result for GetGroup request
  void asyncTaskGetGroupResult(GroupVO group, int resultCode, String errorMessage);
}
