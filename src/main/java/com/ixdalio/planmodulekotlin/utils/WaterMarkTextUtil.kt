/*
 * Builds a Drawable that tiles the given lines as faint text, rotated 30 degrees, for use as a
 * view background. Each draw lays the tiles out again from the current bounds, and alpha and color
 * filter both go to the one shared Paint.
 */
package com.ixdalio.planmodulekotlin.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

object WaterMarkTextUtil {

    /**
     * A background of the given lines written faintly, slanted and repeated over the whole view.
     */
    @JvmStatic
    fun waterMark(context: Context, labels: Array<String>): Drawable = object : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha 40 of 255 keeps the text faint over whatever the view shows.
            color = Color.argb(40, 0, 0, 0)
            textSize = 14 * context.resources.displayMetrics.scaledDensity
        }

        override fun draw(canvas: Canvas) {
            val width = bounds.width().toFloat()
            val height = bounds.height().toFloat()
            val lineHeight = paint.textSize * 1.5f
            // A tile is the widest line plus two line heights of gap. For example, a 28 px text
            // size gives a 42 px line height, so a 200 px widest line makes 284 px tiles. With no
            // labels only the gap is left and nothing is drawn.
            val blockWidth = (labels.maxOfOrNull { paint.measureText(it) } ?: 0f) + lineHeight * 2
            val blockHeight = lineHeight * (labels.size + 2)
            canvas.save()
            // Rotating about the centre leaves the corners uncovered, so the loops below start one
            // full size before the bounds and run to twice the size.
            canvas.rotate(-30f, width / 2, height / 2)
            var y = -height
            while (y < height * 2) {
                var x = -width
                while (x < width * 2) {
                    labels.forEachIndexed { index, label -> canvas.drawText(label, x, y + index * lineHeight, paint) }
                    x += blockWidth
                }
                y += blockHeight
            }
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
