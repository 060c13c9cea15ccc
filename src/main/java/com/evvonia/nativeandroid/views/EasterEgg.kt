/*
 * Animates round, brand-coloured badges that bounce around the view. addChiChi draws each badge
 * bitmap once and stores it in a ChiChi with a random size, start position and speed per axis.
 * onDraw then moves each badge by speed times direction, flips the direction at the edges, draws
 * it, and calls invalidate so another frame follows. The animation therefore keeps running for as
 * long as the view is drawn, and each addChiChi call adds one more badge.
 */
package com.evvonia.nativeandroid.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI

class EasterEgg : View {

    private val chichiIDs: IntArray
    private val brandColors: IntArray
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    private var chichiArray: ArrayList<ChiChi>

    constructor(context: Context, mHeight: Int, mWidth : Int) : super(context) {
        this.mHeight = mHeight
        this.mWidth = mWidth
        this.chichiArray = ArrayList()

        chichiIDs = intArrayOf(R.drawable.chichi1, R.drawable.chichi2, R.drawable.chichi3, R.drawable.chichi4)
        brandColors = context.getResources().getIntArray(R.array.evvoniaColors)

        addChiChi()
    }

    fun addChiChi(){
        // nextFloat is in [0, 1), so the side is 20 to just under 80 dp, turned into pixels; a
        // draw of 0.5 gives 50 dp.
        val dimen = GlobalUI.getPixelsFromDp(java.util.Random().nextFloat() * 60 + 20).toInt()
        val bitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.isAntiAlias = true
        // With SRC_IN the filter colour replaces the paint colour and keeps its alpha, so the
        // circle is filled solid with one randomly picked brand colour.
        paint.colorFilter = PorterDuffColorFilter(brandColors[java.util.Random().nextInt(brandColors.size)], PorterDuff.Mode.SRC_IN)

        val canvas = Canvas(bitmap)
        canvas.drawCircle(dimen / 2f, dimen / 2f, dimen / 2f, paint)

        // The chosen drawable is scaled to exactly dimen by dimen pixels so it fits over the
        // circle; the identity Matrix below draws it at the bitmap's origin.
        val chichiImage = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(resources, chichiIDs[java.util.Random().nextInt(chichiIDs.size)]),
                dimen,
                dimen,
                false)

        canvas.drawBitmap(chichiImage, Matrix(), null)

        // The start X is in 1..mWidth and the start Y is in 1..mHeight, and each speed is 1 to 25
        // pixels per frame; Random.nextInt throws if mWidth or mHeight is not positive.
        chichiArray.add(ChiChi(bitmap,
                dimen,
                (java.util.Random().nextInt(mWidth) + 1).toFloat(),
                (java.util.Random().nextInt(mHeight) + 1).toFloat(),
                java.util.Random().nextInt(25) + 1,
                java.util.Random().nextInt(25) + 1))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (c in chichiArray) {
            // The bounds checks use the view's measured width and height, not mWidth and mHeight;
            // with width 1000, dimen 50 and xPos 960 the badge turns left and moves back by speedX
            // each frame.
            if (c.xPos >= width - c.dimen) {
                c.xDir = -1
            }

            if (c.xPos <= 0) {
                c.xDir = 1
            }

            if (c.yPos >= height - c.dimen) {
                c.yDir = -1
            }

            if (c.yPos <= 0) {
                c.yDir = 1
            }

            c.xPos = c.xPos + c.xDir * c.speedX
            c.yPos = c.yPos + c.yDir * c.speedY

            canvas.drawBitmap(c.image, c.xPos, c.yPos, null)
        }
        // Requesting a redraw from onDraw keeps the animation loop going.
        invalidate()
    }

    /**
     * Holds the mutable state of one badge; xDir and yDir are +1 or -1 and are multiplied by the
     * speeds on each frame.
     */
    inner class ChiChi(image : Bitmap,
                       dimen : Int = 0,
                       xPos : Float = 0f,
                       yPos : Float = 0f,
                       speedX : Int = 0,
                       speedY : Int = 0,
                       xDir : Int = 1,
                       yDir : Int = 1) {

        var image : Bitmap = image
        var dimen : Int = dimen
        var xPos : Float = xPos
        var yPos : Float = yPos
        var speedX : Int = speedX
        var speedY : Int = speedY
        var xDir : Int = xDir
        var yDir : Int = yDir

    }


}
