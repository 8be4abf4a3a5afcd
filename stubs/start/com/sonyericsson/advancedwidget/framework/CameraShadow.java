/*
 * Stand-in for the renderer's 3D camera, which Robolectric leaves without a body, so that
 * getMatrix would leave the matrix as it was: here it gives no tilt, the identity. Declared in
 * robolectric.properties.
 */
package com.sonyericsson.advancedwidget.framework;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Camera.class)
public class CameraShadow {

    @Implementation
    protected void getMatrix(Matrix matrix) {
        matrix.reset();
    }
}
