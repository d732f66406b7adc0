/*
 * Callback that receives a logo task's response code and resulting bitmap.
 */
package com.brirotor.mkmbase.service.listener;

import android.graphics.Bitmap;

public interface IAsyncTaskGetLogoListener {
    void asyncTaskGetLogoResult(int responseCode, Bitmap bitmap);
}
