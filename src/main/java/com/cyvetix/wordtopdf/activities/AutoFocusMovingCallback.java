/*
 * Camera auto-focus callback that keeps a flag on the shared holder in step with the lens: focused
 * becomes false while focus is moving and true once it stops.
 */
package com.cyvetix.wordtopdf.activities;

import android.hardware.Camera;

class AutoFocusMovingCallback implements Camera.AutoFocusMoveCallback {
    final ScannerCameraHolder cameraHolder;

    AutoFocusMovingCallback(ScannerCameraHolder cameraHolder) {
        this.cameraHolder = cameraHolder;
    }

    @Override
    public void onAutoFocusMoving(boolean moving, Camera camera) {
        this.cameraHolder.holder.focused = !moving;
    }
}
