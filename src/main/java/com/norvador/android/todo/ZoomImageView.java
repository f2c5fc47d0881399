/*
 * Fits the image to the view whenever a drawable or a new size arrives, by resetting the shared
 * matrix to a fit-and-centre transform. Touch then edits that same matrix: the scale detector
 * multiplies in a zoom around the pinch focus, and a one-finger move adds the finger's movement
 * since the last event. Because every gesture builds on the current matrix, a new image or a
 * resize drops any zoom and pan.
 */
package com.norvador.android.todo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Attachment preview. The image is first fitted and centred in the view; two fingers pinch to
 * zoom and one finger drags it around. setImageBitmap(null) clears it.
 */
public class ZoomImageView extends ImageView {

    /**
     * The one transform applied to the image: fitImage replaces it with setScale, while the
     * gestures post-concatenate onto it.
     */
    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each onScale call passes only the change since the previous call, so the steps
                // multiply: 1.1 and then 1.1 gives about 1.21 in total.
                float factor = detector.getScaleFactor();
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Runs after super so that getDrawable already returns the new image.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's size, so a resize refits and discards the user's zoom.
        fitImage();
    }

    /**
     * Scales the image to fit inside the view and centres it. The super constructor can set an
     * image before the fields exist, hence the null check.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (matrix == null || drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // min keeps the whole image visible: a 400x200 image in 200x200 of content gives min(0.5,
        // 1.0) = 0.5, so it is drawn 200x100 and moved down by (200 - 100) / 2 = 50.
        float scale = Math.min(width / imageWidth, height / imageHeight);
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - imageWidth * scale) / 2f, (height - imageHeight * scale) / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so it can follow a pinch even for actions that
        // the switch ignores.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on dragging from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                // When pointer 0 lifts, pointer 1 stays down; its position becomes the drag origin
                // so the image does not jump to the lifted finger.
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped while a pinch is running or while more than one finger is
                // down, so a zoom does not also drag the image.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // Updated even when nothing moved, so the first drag after a pinch starts from
                // where the finger is now.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }
}
