package com.tellelio.dash.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import kotlin.math.abs
import kotlin.math.max

object DashboardRenderer {

    var demoMode = false
    var maxAmps: Float = 150f
    var controllerEnabled = true

    /**
     * These paints and the rect are shared, mutable scratch objects. Drawing must stay on one
     * thread, and each draw must set every attribute it relies on.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()

    // Base colors
    private var eStrip = 0xFF111E33.toInt()
    private var eTextDim = 0xFF4A6080.toInt()
    private var eTextCyan = 0xFF00C8F0.toInt()
    private var eRingCyan = 0xFF00D4FF.toInt()

    private var logoBitmap: Bitmap? = null

    // ── Tap targets and relay state ──
    var gearButtonRect = RectF()
    var resetButtonRect = RectF()
    var bmsButtonRect = RectF()
    var relayClosed = false
    var relayMode: String = "auto"  // controller relay mode
    var faultClearRect = RectF()

    // ── Latest sensor data for live display ──
    var latestData: FarDriverData = FarDriverData()
    var latestBmsData: BmsData = BmsData()

    // ── Maintenance banner ──
    @Volatile var bannerTitle: String? = null
    @Volatile var bannerBody: String? = null
    var bannerTapRect = RectF()
    var fdStatus = "FD: --"
    var bmsStatus = "BMS: --"
    @Volatile var onTurnBeep: (() -> Unit)? = null

    // ── Request clearing of fault codes ──
    @Volatile var clearFaults = false

    // ── Request reset of trip-related data ──
    @Volatile var resetTrip = false

    // ── GPS overlay data ──
    var gpsActive = false
    var gpsSpeed    = 0f
    var gpsBearing  = 0f   // degrees
    var gpsTimeMs   = 0L   // time of last fix in ms
    var gpsTime = ""
    @Volatile var gpsLastFixMs = 0L  // time when last fix received
    @Volatile var gpsSessionKm = 0f  // session distance
    @Volatile var gpsTotalKm   = 0f  // total accumulated GPS distance
    @Volatile var lastAccuracyM: Float? = null  // GPS accuracy in metres
    @Volatile var lastLat: Double? = null       // last known latitude
    @Volatile var lastLng: Double? = null       // last known longitude

    // ── USB mode ──
    var usbModeActive = false

    var showAlerts = true  // show alerts panel

    // ── Configurable limits ──
    var maxRpm = 5000f

    // ── Glow state ──
    var glowPhase = 0f

    // ── Theme index ──
    var theme = 0

    private fun drawBoatBottomStrip(canvas: Canvas, wf: Float, hf: Float, stripH: Float,
                                     data: FarDriverData, bmsData: BmsData) {
        val y1 = hf - stripH

        // ── Background ──
        paint.color = eStrip
        rectF.set(0f, y1, wf, hf)
        canvas.drawRect(rectF, paint)
        paint.color = adjustAlpha(0xFF00BCD4.toInt(), 0.20f)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        canvas.drawLine(0f, y1, wf, y1, paint)
        // Resets the shared paint to FILL, because later helpers assume fill style.
        paint.style = Paint.Style.FILL

        // Horizontal padding is two 8-pixel margins. The same total is taken off stripH to give
        // contentH, and content starts 8 pixels below the strip top.
        val pad = 2 * 8f
        val contentH = stripH - pad
        val cy = y1 + 8f

        // ══ LEFT SECTION: GEAR INFO (gear letter, lights) ══

        // Gear letter badge
        val gearBadgeW = wf * 0.06f
        drawGearBadge(canvas, pad, cy, gearBadgeW, contentH, data.gear)
        val gx = pad + gearBadgeW + 8f

        // Light indicators
        val lightsAny = data.lightsOn || latestBmsData.lightsOn
        val hiBeam = data.hiBeam || latestBmsData.hiBeam

        // Lights
        var lx = gx
        if (lightsAny) {
            paint.color = 0xFF00E676.toInt()
            canvas.drawCircle(lx + 5f, cy + contentH * 0.35f, 4f, paint)
            textPaint.color = 0xFF00E676.toInt()
            textPaint.textSize = contentH * 0.18f
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.MONOSPACE
            canvas.drawText("L", lx + 12f, cy + contentH * 0.42f, textPaint)
            lx += 22f
        }

        // ══ MIDDLE: BATTERY BAR ══
        val bx = lx + 8f
        val barW = wf * 0.28f
        if (controllerEnabled) {
            val soc = effectiveSoc(data, bmsData)
            val voltage = effectiveVoltage(data, bmsData)
            drawBatteryBar(canvas, bx, cy, barW, contentH, soc, voltage, bmsData)
        }

        // ══ MIDDLE (cont.): SESSION + TOTAL ODO ══
        val labelSize = contentH * 0.22f
        val valueSize = contentH * 0.40f
        val valDim = contentH * 0.35f

        // Converts kilometres to miles. 10 km gives "6.2 mi".
        val tripMi = data.sessionKm * 0.621371f
        val tripStr = "%.1f mi".format(tripMi)
        // sessionTime is in seconds. 3725 gives "1:02", and the hours are not padded or capped.
        val timeStr = "${data.sessionTime / 3600}:${((data.sessionTime % 3600) / 60).toString().padStart(2, '0')}"
        val totalMi = effectiveTotalKm(data, bmsData) * 0.621371f
        val totalStr = "%.0f mi".format(totalMi)

        // Widths are measured before any drawing, because drawColumn leaves textPaint in the value
        // style. Each column advances by its own widest text plus a gap of valDim.
        val tripBoxW = columnWidth(labelSize, valueSize, "TRIP", tripStr)
        val timeBoxW = columnWidth(labelSize, valueSize, "TIME", timeStr)
        val totalBoxW = columnWidth(labelSize, valueSize, "TOTAL", totalStr)

        // Start trip odo right after battery bar
        var tx = bx
        if (controllerEnabled) {
            // The odometer columns shift right past the battery bar only when the bar is drawn.
            // Otherwise they start where the bar would have started.
            tx = tx + barW + 3 * 8f
        }
        drawColumn(labelSize, canvas, cy, contentH, valueSize, tx, "TRIP", tripStr)
        tx += tripBoxW + valDim

        drawColumn(labelSize, canvas, cy, contentH, valueSize, tx, "TIME", timeStr)
        tx += timeBoxW + valDim

        drawColumn(labelSize, canvas, cy, contentH, valueSize, tx, "TOTAL", totalStr)
        tx += totalBoxW + valDim

        // Reset button
        val resetSize = contentH * 0.6f
        val resetY = cy + (contentH - resetSize) / 2f
        drawResetBtn(canvas, tx, resetY, resetSize)
        // The tap rectangle is recomputed every frame from the same geometry, so it stays aligned
        // with the drawn button after a resize.
        resetButtonRect.set(tx, resetY, tx + resetSize, resetY + resetSize)

        // ══ RIGHT SECTION: GEAR + Logo ══
        val gearIconSize = contentH * 0.9f
        val gearBtnX = wf - pad - gearIconSize

        // Logo image (left of SET button, shown on wide screens)
        if (wf >= hf * 1.5f) {
            logoBitmap?.let { bmp ->
                val fillSize = contentH * 0.80f
                val logoW = bmp.width * fillSize / bmp.height
                val logoH = fillSize
                val logoX = gearBtnX - 8f - logoW
                val logoY = cy + (contentH - logoH) / 2f
                rectF.set(logoX, logoY, logoX + logoW, logoY + logoH)
                // Drawn before the settings button, so the button paints over any overlap from a
                // very wide logo.
                canvas.drawBitmap(bmp, null, rectF, paint)
            }
        }

        // Gear button
        drawSettingsBtn(canvas, gearBtnX, cy, gearIconSize, contentH)
        // The hit area spans the full content height, not just the icon's square.
        gearButtonRect.set(gearBtnX, cy, gearBtnX + gearIconSize, cy + contentH)

    }

    // Width of a column: the wider of label and value text
    private fun columnWidth(labelSize: Float, valueSize: Float, label: String, value: String): Float {
        textPaint.textSize = labelSize
        textPaint.typeface = Typeface.MONOSPACE
        val labelW = textPaint.measureText(label)
        textPaint.textSize = valueSize
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        val valueW = textPaint.measureText(value)
        return max(labelW, valueW)
    }

    // Draw label+value column at a fixed startX, in a fixed-width box
    private fun drawColumn(labelSize: Float, canvas: Canvas, cy: Float, contentH: Float,
                            valueSize: Float, startX: Float, label: String, value: String) {
        textPaint.color = eTextDim
        textPaint.textSize = labelSize
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(label, startX, cy + contentH * 0.28f, textPaint)

        textPaint.color = 0xFF00BCD4.toInt()
        textPaint.textSize = valueSize
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(value, startX, cy + contentH * 0.76f, textPaint)
    }

    private fun formatNum(v: Float, decimals: Int): String {
        val iv = v.toInt()
        // Whole values print without decimals, so 12.0 shows as "12" while 12.35 with 1 decimal
        // shows as "12.3" or "12.4", depending on rounding.
        return if (v == iv.toFloat()) "$iv" else "%.${decimals}f".format(v)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun ampColor(amps: Float): Int {
        // The ratio uses the magnitude, but negative current returns cyan before any ratio test. A
        // maxAmps of zero makes the ratio infinite or NaN, which falls through to the red end of
        // the ramp.
        val ratio = abs(amps) / maxAmps
        return when {
            amps < 0 -> eRingCyan
            ratio < 0.05f -> eRingCyan
            ratio < 0.3f -> lerpColor(eRingCyan, 0xFF00E676.toInt(), ratio / 0.3f)
            ratio < 0.6f -> lerpColor(0xFF00E676.toInt(), 0xFFFFD740.toInt(), (ratio - 0.3f) / 0.3f)
            else -> lerpColor(0xFFFFD740.toInt(), 0xFFFF3D51.toInt(), ((ratio - 0.6f) / 0.4f).coerceAtMost(1f))
        }
    }

    private fun lerpColor(c1: Int, c2: Int, t: Float): Int {
        // Each channel is interpolated separately and clamped, so a t outside 0..1 saturates
        // instead of wrapping. Alpha is dropped, and the result is always opaque.
        val r = (Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t).toInt().coerceIn(0, 255)
        val g = (Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t).toInt().coerceIn(0, 255)
        val b = (Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    private fun adjustAlpha(color: Int, factor: Float): Int {
        // Replaces the alpha instead of scaling it. A factor of 0.20 gives alpha 51 whatever the
        // colour's own alpha was.
        return Color.argb(
            (255 * factor).toInt().coerceIn(0, 255),
            Color.red(color), Color.green(color), Color.blue(color)
        )
    }

    private fun bearingToCardinal(bearing: Float): String {
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Adding 22.5 centres each 45-degree sector on its direction, so 350 gives (372.5/45)=8,
        // and 8 % 8 wraps back to N. Bearings from 0 to below 360 stay in range; a negative
        // bearing below -22.5 yields a negative index and throws.
        return dirs[((bearing + 22.5f) / 45f).toInt() % 8]
    }

    private fun bearingToArrow(bearing: Float): String {
        val arrows = arrayOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")
        // Uses the same sector mapping as bearingToCardinal, so the arrow and the letter always
        // agree for one bearing.
        return arrows[((bearing + 22.5f) / 45f).toInt() % 8]
    }

    private fun powerColor(power: Float): Int = when {
        // Thresholds are in the same units as the power value: below 100 cyan, 3000 green, 6000
        // yellow, then red.
        power < 100f -> eTextCyan
        power < 3000f -> 0xFF00E676.toInt()
        power < 6000f -> 0xFFFFD740.toInt()
        else -> 0xFFFF3D51.toInt()
    }

    private fun rpmColor(ratio: Float): Int = when {
        ratio < 0.6f -> eRingCyan
        ratio < 0.8f -> 0xFFFFD740.toInt()
        else -> 0xFFFF3D51.toInt()
    }

    private fun socColor(soc: Int): Int = when {
        // The bands are strict: 50 is yellow, 25 orange, and 10 or less red.
        soc > 50 -> 0xFF00E676.toInt()
        soc > 25 -> 0xFFFFD740.toInt()
        soc > 10 -> 0xFFFF9100.toInt()
        else -> 0xFFFF3D51.toInt()
    }

    private fun tempColor(t: Int): Int = when {
        t >= 85 -> 0xFFFF3D51.toInt()
        t >= 70 -> 0xFFFF9100.toInt()
        else -> 0xFF00E676.toInt()
    }
}
