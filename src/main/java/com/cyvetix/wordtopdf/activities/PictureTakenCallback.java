/*
 * Camera picture callback that first notifies the activity of the capture. It copies the captured
 * bytes into a single-channel 8-bit OpenCV Mat whose columns and rows are the camera's picture
 * width and height. It hands that Mat, wrapped in a ScanImage, to the image handler with code 2,
 * and only then sets pictureTaken.
 */
package com.cyvetix.wordtopdf.activities;

import android.hardware.Camera;

import com.cyvetix.wordtopdf.scanner.ScanImage;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

class PictureTakenCallback implements Camera.PictureCallback {
    final ScannerActivity activity;

    PictureTakenCallback(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        this.activity.onPictureCaptured();
        Camera.Size pictureSize = camera.getParameters().getPictureSize();
        Mat mat = new Mat(new Size(pictureSize.width, pictureSize.height), CvType.CV_8UC1);
        mat.put(0, 0, data);
        ScanImage image = new ScanImage(mat, false, true, true);
        this.activity.imageHandler.processImage(2, image);
        this.activity.pictureTaken = true;
    }
}
