package com.brirotor.assessment.service.listener;

import com.brirotor.assessment.model.base.GradeVO;

/**
 * Callback for the GetGradeSchema request
 * 
 */
public interface IAsyncTaskGetGradeSchemaListener {
  // Provide result for GetGradeSchema request
  void asyncTaskGetGradeSchemaResult(GradeVO gradeDetail, int resultCode, String errorMessage);
}
