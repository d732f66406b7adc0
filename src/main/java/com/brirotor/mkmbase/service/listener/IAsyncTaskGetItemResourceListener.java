/*
 * Callback for an item resource, passing back the item, response code and image bytes.
 */
package com.brirotor.mkmbase.service.listener;

import com.brirotor.mkmbase.model.base.MkmVO;

public interface IAsyncTaskGetItemResourceListener {
    void asyncTaskGetItemResourceResult(MkmVO mkmVO, int responseCode, byte[] imageData);
}
