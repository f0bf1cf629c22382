package com.obmetra.globle.age.scanner;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-side stand-in for the device's native face detector, which finds no face under Robolectric:
 * it reports one face at the set midpoint and eye distance, or none while faceFound is false. Like
 * the device's detector, it accepts only RGB_565 bitmaps.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    static boolean faceFound;
    static float midX = 100, midY = 120, eyesDistance = 30;

    @RealObject
    private FaceDetector detector;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("Only RGB_565 is supported");
        }
        if (!faceFound) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, detector));
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
        faces[0] = face;
        return 1;
    }
}
