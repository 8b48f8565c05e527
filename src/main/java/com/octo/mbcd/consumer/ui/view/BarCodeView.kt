/*
 * Draws a barcode as plain filled rectangles. The code and format are encoded with the ZXing
 * writer for that format. The result is flattened to a string where 'X' is a set cell and a space
 * an unset one, and onDraw paints one rectangle per 'X'. Setting code or format re-encodes and
 * redraws, while color and bar width only redraw. onMeasure sizes the view from the string length
 * times the bar width in dp, with a fixed default height.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.Writer
import com.google.zxing.aztec.AztecWriter
import com.google.zxing.datamatrix.DataMatrixWriter
import com.google.zxing.oned.CodaBarWriter
import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.Code39Writer
import com.google.zxing.oned.Code93Writer
import com.google.zxing.oned.EAN13Writer
import com.google.zxing.oned.EAN8Writer
import com.google.zxing.oned.ITFWriter
import com.google.zxing.oned.UPCAWriter
import com.google.zxing.oned.UPCEWriter
import com.google.zxing.pdf417.PDF417Writer
import com.google.zxing.qrcode.QRCodeWriter
import app.attrs.StyleableIds

class BarCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Default content height in dp; onMeasure converts it, e.g. 50 at density 2.0 gives 100 px
     * before padding.
     */
    val DEFAULT_HEIGHT_DP = 50

    var code: String = ""
        set(value) {
            field = value
            this.renderBarcode()
            invalidate()
        }

    var format: BarcodeFormat = BarcodeFormat.CODE_128
        set(value) {
            field = value
            this.renderBarcode()
            invalidate()
        }

    var color: Int = Color.BLACK
        set(value) {
            field = value
            this.paint.color = value
            invalidate()
        }

    /**
     * Width of one cell in dp, not pixels; setBarWidthPx converts from pixels.
     */
    var bar_width: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint()

    private var barText: String = ""

    init {

        if (attrs != null) {

            val styledAttrs =
                context.obtainStyledAttributes(attrs, StyleableIds.BarCodeView, defStyleAttr, 0)
            // Each assignment here runs its setter, so the barcode may be encoded more than once
            // during construction.
            code = styledAttrs.getString(2).orEmpty()
            // The attribute is an index into BarcodeFormat.values(); without it the format stays
            // CODE_128. Negatives clamp to the first entry, values past the end throw.
            format = BarcodeFormat.values()[Math.max(styledAttrs.getInt(
                    1,
                    format.ordinal
                ),
                0)
            ]
            // The setter also copies the color into paint.
            color = styledAttrs.getColor(3, Color.BLACK)
            setBarWidthPx(
                styledAttrs.getDimension(
                    0,
                    1f * displayDensity()
                )
            )

            styledAttrs.recycle()

        }

        // Covers construction without attributes; with an empty code it returns at once and
        // nothing is drawn.
        renderBarcode()

        paint.color = color
        // Anti-aliasing off keeps bar edges hard instead of blending neighbouring cells.
        paint.isAntiAlias = false
    }

    private fun renderBarcode() {
        if (code.isEmpty()) return

        val newBarCode =
            getWriter()?.encode(code, format, 0, 0)?.toString().orEmpty()

        // The matrix text form writes each set cell as "X " and each unset cell as two spaces.
        // Splitting on "X" leaves the gaps between set cells, and keeping the last n of the 2n+1
        // spaces in each gap turns every cell into one character. Example: set, unset, set prints
        // "X   X ", trims to "X   X", splits into "", "   ", "" and rejoins as "X X".
        barText = newBarCode.trim()
            .split("X")
            .joinToString("X", transform = {
                if (it.length < 2) ""
                else it.substring(it.length / 2 + 1)
            })

    }

    /**
     * Formats without a writer here give null, so encode is skipped, barText becomes empty and
     * nothing is drawn.
     */
    private fun getWriter(): Writer? {
        return when (format) {
            BarcodeFormat.CODE_128 -> Code128Writer()
            BarcodeFormat.EAN_8 -> EAN8Writer()
            BarcodeFormat.EAN_13 -> EAN13Writer()
            BarcodeFormat.CODE_39 -> Code39Writer()
            BarcodeFormat.CODABAR -> CodaBarWriter()
            BarcodeFormat.CODE_93 -> Code93Writer()
            BarcodeFormat.ITF -> ITFWriter()
            BarcodeFormat.UPC_A -> UPCAWriter()
            BarcodeFormat.UPC_E -> UPCEWriter()
            BarcodeFormat.AZTEC -> AztecWriter()
            BarcodeFormat.DATA_MATRIX -> DataMatrixWriter()
            BarcodeFormat.PDF_417 -> PDF417Writer()
            BarcodeFormat.QR_CODE -> QRCodeWriter()
            else -> null
        }
    }

    private fun horizontalPadding() = paddingStart + paddingEnd

    private fun verticalPadding() = paddingTop + paddingBottom

    private fun displayDensity() = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Spreads the content width evenly over all cells, e.g. 300 px with no padding and 100
        // cells gives 3 px per cell; with an empty barText the loop below draws nothing.
        val boxWidth = ((width - horizontalPadding()) * 1.0f) / barText.length
        val x = (1f * paddingStart)
        val y = (1f * paddingTop)
        val y1 = height - (1f * paddingBottom)

        barText.forEachIndexed { index, s ->
            if (s == 'X') {
                canvas?.drawRect(
                    x + (index * boxWidth),
                    y,
                    x + ((index + 1) * boxWidth),
                    y1,
                    paint
                )
            }
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Desired width is cells times bar width in dp times density, rounded, e.g. 100 cells at 1
        // dp and density 2.0 gives 200 px, before padding is added.
        val contentWidth = Math.max(
            super.getSuggestedMinimumWidth(),
            (barText.length * bar_width * displayDensity() + 0.5f).toInt()
        ) + horizontalPadding()

        val contentHeight = Math.max(
            (DEFAULT_HEIGHT_DP * displayDensity() + 0.5f).toInt(),
            super.getSuggestedMinimumHeight()
        ) + verticalPadding()

        // Fit the desired size into the measure specs
        val width = View.resolveSize(contentWidth, widthMeasureSpec)
        val height = View.resolveSize(contentHeight, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

    /**
     * Example: 3 px at density 1.5 stores 2 dp.
     */
    fun setBarWidthPx(barWidthPx: Float) {
        bar_width = barWidthPx / displayDensity()
    }

    /**
     * Appends the flattened cell string, not the encoded text.
     */
    override fun toString(): String {
        return super.toString() + "Code: $barText"
    }

}
