/*
 * Shows a drawable through an image matrix that the user can pinch-zoom between 1x and 5x and can
 * drag once it is zoomed, while a plain tap still counts as a click. Pinch, drag, zoomBy and
 * resetMatrix all edit matrixState, and each of them then calls constrainMatrix, which centres or
 * clamps the image and publishes a copy to imageMatrix. scaleValue tracks zoom relative to the
 * fit-to-view base and decides both whether dragging pans and whether the parent may intercept
 * touches. resetMatrix needs a laid-out view, so setImageDrawable defers it with post.
 */
package com.lanrania.module_custom.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

class ZoomableAssetImageView(context: Context) : AppCompatImageView(context) {
    /**
     * The working matrix is edited in place and reaches the view only through the copy made in
     * constrainMatrix.
     */
    private val matrixState = Matrix()
    /**
     * This is a distance in pixels; a drag beyond it stops the gesture from counting as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var clickCandidate = false
    /**
     * A value of 1 means the fit scale set by resetMatrix, not the image's pixel size.
     */
    private var scaleValue = 1f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            clickCandidate = false
            // Once a pinch starts, the parent is told not to intercept, so it cannot treat the
            // pinch as a scroll.
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onScale(d: ScaleGestureDetector): Boolean {
            // At scaleValue 4 with a scaleFactor of 1.5, next clamps from 6 to 5, so the matrix is
            // scaled by 1.25 and never passes 5x.
            val next = (scaleValue * d.scaleFactor).coerceIn(1f, 5f)
            val factor = next / scaleValue
            matrixState.postScale(factor, factor, d.focusX, d.focusY)
            scaleValue = next
            constrainMatrix()
            updateAccessibilityDescription()
            return true
        }
    })

    init {
        scaleType = ImageView.ScaleType.MATRIX
        adjustViewBounds = false
        contentDescription = "可缩放的图册"
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Deferred until after layout, because resetMatrix returns early while width or height is
        // still 0.
        post { resetMatrix() }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector is fed every event first, so isInProgress is up to date when the move
        // branch checks it.
        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                clickCandidate = true
                // At 1x the parent may still take the gesture, for example to scroll; once zoomed,
                // this view keeps it.
                parent?.requestDisallowInterceptTouchEvent(scaleValue > 1f)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                clickCandidate = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!detector.isInProgress && scaleValue > 1f) {
                    val dx = event.x - lastX
                    val dy = event.y - lastY
                    // Movement past the slop cancels the tap, yet translation is applied even for
                    // movements below it.
                    if (abs(dx) > touchSlop || abs(dy) > touchSlop) clickCandidate = false
                    matrixState.postTranslate(dx, dy)
                    constrainMatrix()
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Kept current during a pinch too, so a pan that follows it starts from here.
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger that stays down becomes the first pointer, so the pan follows it.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // A click fires only if no second finger, pinch or drag past the slop occurred
                // since ACTION_DOWN.
                if (clickCandidate) performClick()
                clickCandidate = false
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                clickCandidate = false
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun resetMatrix() {
        val asset = drawable ?: return
        if (width == 0 || height == 0) return
        matrixState.reset()
        // For a 1080x1920 view and a 2000x1000 image, the fit is min(0.54, 1.92) = 0.54, and the
        // translation is then (0, 690). coerceAtLeast(1) prevents division by zero or by -1 when
        // the drawable has no intrinsic size.
        val fit = minOf(width.toFloat() / asset.intrinsicWidth.coerceAtLeast(1), height.toFloat() / asset.intrinsicHeight.coerceAtLeast(1))
        matrixState.postScale(fit, fit)
        matrixState.postTranslate((width - asset.intrinsicWidth * fit) / 2f, (height - asset.intrinsicHeight * fit) / 2f)
        // The fitted state becomes the new 1x base for the clamp limits.
        scaleValue = 1f
        constrainMatrix()
        updateAccessibilityDescription()
    }

    fun zoomBy(factor: Float) {
        if (drawable == null || width == 0 || height == 0) return
        val next = (scaleValue * factor).coerceIn(1f, 5f)
        val applied = next / scaleValue
        // Pivots on the view centre, whereas a pinch pivots on the gesture's focus point.
        matrixState.postScale(applied, applied, width / 2f, height / 2f)
        scaleValue = next
        constrainMatrix()
        updateAccessibilityDescription()
    }

    // Centers the image along an axis where it fits, otherwise keeps its edges from leaving the view.
    private fun constrainMatrix() {
        val asset = drawable ?: return
        if (width == 0 || height == 0) return
        val rect = RectF(0f, 0f, asset.intrinsicWidth.toFloat(), asset.intrinsicHeight.toFloat())
        matrixState.mapRect(rect)
        val dx = when {
            // An image 800 wide in a 1080 view is centred; a wider one whose left edge sits at 50
            // is shifted by -50.
            rect.width() <= width -> width / 2f - rect.centerX()
            rect.left > 0f -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= height -> height / 2f - rect.centerY()
            rect.top > 0f -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        matrixState.postTranslate(dx, dy)
        // A copy is assigned, so later edits to matrixState take effect only on the next call
        // here.
        imageMatrix = Matrix(matrixState)
        invalidate()
    }

    private fun updateAccessibilityDescription() {
        // Reports the relative zoom as a whole percent, so scaleValue 2.5 reads 250.
        contentDescription = "可缩放的图册，当前 ${(scaleValue * 100).toInt()}%"
    }
}
