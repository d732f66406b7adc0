/*
 * Callback that receives an avatar task's response code and resulting bitmap.
 */
package com.brirotor.mkmbase.service.listener;

import android.graphics.Bitmap;

public interface IAsyncTaskGetAvatarListener {
    void asyncTaskGetAvatarResult(int responseCode, Bitmap bitmap);
}
