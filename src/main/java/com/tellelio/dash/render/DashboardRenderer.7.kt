package com.tellelio.dash.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object DashboardRenderer {

    // ── Theme colors ──────────────────────────────────────────────────────────
    private var ePanel = 0xFF0D1829.toInt()
    private var eTextWhite = 0xFFEEF4FF.toInt()
    private var eTextDim = 0xFF4A6080.toInt()

    // ── Controller state ──────────────────────────────────────────────────────
    private var maxRpm = 5000f
    private var controllerEnabled = true

    private var glowPhase = 0f

    // ── GPS state ─────────────────────────────────────────────────────────────
    private var gpsActive = false
    private var gpsBearing = 0f
    private var gpsSpeed = 0f
    private var gpsTime = ""

    /**
     * Holds the most recent BMS snapshot, read by the status bar's hi-beam check and the odometer.
     */
    private var latestBmsData = BmsData()

    // Hit area of the fault "CLR" button; empty while no faults are shown
    private var faultClearRect = RectF()

    // ── Paint objects (reused) ────────────────────────────────────────────────
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    private val path = Path()

    // Compass rose turns against the GPS heading; speed in mph sits in the centre
    private fun drawBoatCompass(canvas: Canvas, cx: Float, cy: Float, baseR: Float, data: FarDriverData) {
        // Converts km/h to mph; the speed arc reaches full sweep at 60 mph and stays there above
        // that.
        val mph = effectiveSpeed(data) * 0.621371f
        val mphInt = mph.toInt()
        val speedRatio = min(mph / 60f, 1f)
        val heading = if (gpsActive) gpsBearing else 0f
        // Pulse swings between 0.2 and 1.0 as glowPhase advances, so pulsing elements never fully
        // fade out.
        val pulse = sin(glowPhase) * 0.4f + 0.6f

        paint.shader = RadialGradient(cx, cy, baseR * 1.1f,
            intArrayOf(0xFF0A1E30.toInt(), adjustAlpha(0xFF0F2236.toInt(), 0.8f), 0),
            floatArrayOf(0f, 0.85f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, baseR * 1.05f, paint)
        paint.shader = null

        val ringR = baseR * 0.95f
        val ringW = baseR * 0.04f
        paint.color = adjustAlpha(0xFF1A3850.toInt(), 0.6f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ringW
        rectF.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
        canvas.drawOval(rectF, paint)

        val cardinals = arrayOf("N", "E", "S", "W")
        val cardinalAngles = floatArrayOf(-90f, 0f, 90f, 180f)

        for (i in 0 until 36) {
            // Android angles run clockwise from +x, so subtracting 90 puts 0° at the top.
            // Subtracting the heading turns the whole rose so the travel direction stays up. Each
            // tick is 10°, so 36 ticks make the full circle.
            val rad = Math.toRadians((i * 10f - 90f - heading).toDouble())
            // With 10° ticks, every 9th tick (90°) is a cardinal and every 3rd tick (30°) is a mid
            // mark; the others are minor.
            val major = i % 9 == 0
            val mid = i % 3 == 0
            val inner = ringR + ringW * 0.8f
            val outer = inner + if (major) baseR * 0.06f else if (mid) ringW else baseR * 0.02f
            paint.color = if (major) adjustAlpha(0xFF00BCD4.toInt(), 0.9f * pulse)
            else adjustAlpha(0xFF4A7090.toInt(), 0.4f)
            paint.strokeWidth = if (major) 2.5f else 1f
            canvas.drawLine(cx + cos(rad).toFloat() * inner, cy + inner * sin(rad).toFloat(),
                cx + cos(rad).toFloat() * outer, cy + outer * sin(rad).toFloat(), paint)
        }
        paint.style = Paint.Style.FILL

        val labelSize = baseR * 0.11f
        textPaint.textSize = labelSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        for (i in 0 until 4) {
            // The labels use the same rotation as the ticks, so N stays aligned with the 0° major
            // tick at any heading.
            val rad = Math.toRadians((cardinalAngles[i] - heading).toDouble())
            val labelR = ringR + ringW + labelSize
            val lx = cos(rad).toFloat() * labelR + cx
            // Adding ringW pushes the text baseline down so the glyphs sit visually centred on
            // their angle rather than above it.
            val ly = cy + labelR * sin(rad).toFloat() + ringW
            textPaint.color = if (cardinals[i] == "N") 0xFFFF5722.toInt() else adjustAlpha(0xFF00BCD4.toInt(), 0.8f)
            canvas.drawText(cardinals[i], lx, ly, textPaint)
        }

        val arcR = baseR * 0.78f
        val arcW = baseR * 0.05f
        paint.color = adjustAlpha(0xFF1A3850.toInt(), 0.5f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = arcW
        paint.strokeCap = Paint.Cap.ROUND
        rectF.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR)
        // Starting at 135° with a 270° sweep leaves a 90° gap centred at the bottom. For example,
        // speedRatio 0.5 fills 135° up to the top.
        canvas.drawArc(rectF, 135f, 270f, false, paint)
        // Below 1% nothing is drawn, so a round cap is not left as a stray dot at zero speed.
        if (speedRatio > 0.01f) {
            val arcColor = when {
                speedRatio < 0.5f  -> 0xFF00BCD4.toInt()
                speedRatio < 0.75f -> 0xFFFFD740.toInt()
                else               -> 0xFFFF3D51.toInt()
            }
            // The same arc is drawn twice: a wide faint pass as the glow, then a narrower brighter
            // pass as the core. The order matters so the core sits on top.
            paint.color = adjustAlpha(arcColor, 0.15f * pulse)
            paint.strokeWidth = arcW * 2.5f
            val sweep = 270f * speedRatio
            canvas.drawArc(rectF, 135f, sweep, false, paint)
            paint.color = adjustAlpha(arcColor, pulse * 0.85f)
            paint.strokeWidth = arcW * 1.2f
            canvas.drawArc(rectF, 135f, sweep, false, paint)
        }
        paint.style = Paint.Style.FILL

        if (gpsActive) {
            // The needle always points straight up. The rose rotates under it to show heading, so
            // the needle itself never turns.
            val needleRad = Math.toRadians(-90.0)
            val needleLen = baseR * 0.3f
            val needleHalfW = baseR * 0.06f
            val tipX = cos(needleRad).toFloat() * needleLen + cx
            val tipY = cy + sin(needleRad).toFloat() * needleLen
            val leftRad = needleRad + Math.PI / 2
            val leftX = cos(leftRad).toFloat() * needleHalfW + cx
            val leftY = cy + sin(leftRad).toFloat() * needleHalfW
            val rightRad = needleRad - Math.PI / 2
            val rightX = cos(rightRad).toFloat() * needleHalfW + cx
            val rightY = cy + needleHalfW * sin(rightRad).toFloat()

            paint.color = adjustAlpha(0xFFFF5722.toInt(), 0.9f)
            path.reset()
            path.moveTo(tipX, tipY)
            path.lineTo(leftX, leftY)
            path.lineTo(rightX, rightY)
            path.close()
            canvas.drawPath(path, paint)

            // The tail mirrors the tip through the centre and shares the same base points, giving
            // a two-tone diamond.
            val tailX = cx - cos(needleRad).toFloat() * needleLen
            val tailY = cy - needleLen * sin(needleRad).toFloat()
            paint.color = adjustAlpha(0xFF00BCD4.toInt(), 0.3f)
            path.reset()
            path.moveTo(tailX, tailY)
            path.lineTo(leftX, leftY)
            path.lineTo(rightX, rightY)
            path.close()
            canvas.drawPath(path, paint)

            paint.color = 0xFFE0ECF8.toInt()
            canvas.drawCircle(cx, cy - baseR * 0.55f, 3f, paint)
        }

        val speedSize = baseR * 0.85f
        textPaint.color = eTextWhite
        textPaint.textSize = speedSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.setShadowLayer(baseR * 0.12f, 0f, 0f, adjustAlpha(0xFF00BCD4.toInt(), 0.3f * pulse))
        val speedY = cy + speedSize * 0.28f
        canvas.drawText(mphInt.toString(), cx, speedY, textPaint)
        textPaint.clearShadowLayer()

        textPaint.color = adjustAlpha(eTextWhite, 0.5f)
        textPaint.textSize = baseR * 0.14f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        canvas.drawText("mph", cx, speedY + baseR * 0.18f, textPaint)

        if (gpsActive) {
            textPaint.color = adjustAlpha(0xFF00BCD4.toInt(), 0.7f)
            textPaint.textSize = labelSize
            textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            // The modulo keeps the printed value within 000–359 for headings that wrap.
            val hdgStr = "HDG %03d\u00b0 %s".format(heading.toInt() % 360, bearingToCardinal(heading))
            canvas.drawText(hdgStr, cx, speedY + baseR * 0.34f, textPaint)
        }

        val odoY = cy + baseR * 0.9f
        textPaint.color = eTextDim
        val odoSize = baseR * 0.1f
        textPaint.textSize = odoSize
        textPaint.typeface = Typeface.MONOSPACE
        val odoMi = effectiveTotalKm(data, latestBmsData) * 0.621371f
        // The 0.005 threshold hides regen that would print as 0.00. At 0.005 and above it prints
        // at least 0.01.
        val regenStr = if (data.regenKwh > 0.005f) "  \u21a9%.2f".format(data.regenKwh) else ""
        val odoStr = "ODO  %.1f mi   %.1f h   %.2f kWh".format(odoMi, data.totalHours, data.kwhUsed)
        canvas.drawText(odoStr + regenStr, cx, odoY, textPaint)

        if (gpsActive) {
            textPaint.color = adjustAlpha(0xFF00BCD4.toInt(), 0.6f)
            textPaint.textSize = baseR * 0.09f
            val gpsStr = "GPS %d mph  %s%s  %s".format(
                (gpsSpeed * 0.621371f).toInt(),
                bearingToArrow(gpsBearing),
                bearingToCardinal(gpsBearing),
                gpsTime
            )
            canvas.drawText(gpsStr, cx, odoY + baseR * 0.13f, textPaint)
        }

        // The hit area is cleared every frame, so a tap cannot hit a CLR button that is no longer
        // drawn once faults clear.
        faultClearRect.set(0f, 0f, 0f, 0f)
        if (data.faultCodes.isNotEmpty()) {
            val faultY = odoY + baseR * 0.06f
            paint.color = adjustAlpha(0xFFFF3D51.toInt(), 0.12f)
            val halfW = baseR * 0.7f
            val boxTop = faultY - odoSize
            val boxRight = cx + halfW
            // The box is odoSize + 12 px tall, starting one text height above the fault baseline.
            val boxBottom = 12f + odoSize + boxTop
            rectF.set(cx - halfW, boxTop, boxRight, boxBottom)
            canvas.drawRoundRect(rectF, 4f, 4f, paint)

            textPaint.color = 0xFFFF3D51.toInt()
            textPaint.textSize = odoSize
            textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(data.faultCodes.joinToString(" | "), cx - baseR * 0.6f, faultY, textPaint)

            val btnW = odoSize * 3f
            // The button sits inside the box's right edge with a 4 px inset and is three text
            // heights wide.
            val btnLeft = boxRight - btnW - 4f
            paint.color = 0xFFFF3D51.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            val btnRight = btnLeft + btnW
            rectF.set(btnLeft, boxTop, btnRight, boxBottom)
            canvas.drawRoundRect(rectF, 4f, 4f, paint)
            paint.style = Paint.Style.FILL

            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("CLR", btnLeft + btnW / 2f, faultY, textPaint)
            // The stored hit area matches the drawn button exactly, so touch handling and visuals
            // stay in step.
            faultClearRect.set(btnLeft, boxTop, btnRight, boxBottom)
        }
    }

    private fun drawBoatStatusBar(canvas: Canvas, wf: Float, data: FarDriverData) {
        val cx = wf * 0.44f
        val cy = 14f

        val isFault = data.faultCodes.isNotEmpty()
        val hiBeamOn = data.hiBeam || latestBmsData.hiBeam
        // The order sets priority: a fault overrides motion, and motion overrides brake.
        val stateStr = when {
            isFault        -> "FAULT"
            data.inMotion  -> "UNDERWAY"
            data.brakeActive -> "BRAKE"
            else           -> "IDLE"
        }
        // This keys on the strings chosen above, so renaming a state label requires changing both
        // places.
        val stateColor = when (stateStr) {
            "UNDERWAY" -> 0xFF00BCD4.toInt()
            "BRAKE"    -> 0xFFFF9100.toInt()
            "FAULT"    -> 0xFFFF3D51.toInt()
            else       -> 0xFF00E676.toInt()
        }

        val stateSize = wf * 0.020f
        textPaint.color = stateColor; textPaint.textSize = stateSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        val textW = textPaint.measureText(stateStr)
        if (hiBeamOn) {
            val iconSize = stateSize * 1.4f
            // The icon sits left of the state text with an 8 px gap, using the measured text
            // width. The textSize must be set before measureText.
            val iconX = cx - textW / 2f - iconSize - 8f
            val iconY = cy - stateSize * 0.55f
            drawHiBeamIcon(canvas, iconX, iconY, iconSize, true)
        }

        val segLen = wf * 0.07f
        val gapTop = cy + stateSize * 0.4f
        paint.color = adjustAlpha(stateColor, 0.35f)
        paint.strokeWidth = 1f; paint.style = Paint.Style.STROKE
        canvas.drawLine(cx - textW/2f - segLen - 8f, gapTop, cx - textW/2f - 8f, gapTop, paint)
        canvas.drawLine(cx + textW/2f + 8f, gapTop, cx + textW/2f + segLen + 8f, gapTop, paint)
        paint.style = Paint.Style.FILL
        paint.color = stateColor
        canvas.drawCircle(cx - textW/2f - segLen - 8f, gapTop, 2.5f, paint)
        canvas.drawCircle(cx + textW/2f + segLen + 8f, gapTop, 2.5f, paint)

        canvas.drawText(stateStr, cx, cy + stateSize, textPaint)

        val cal = Calendar.getInstance()
        cal.time = clockDate()

        textPaint.color = eTextWhite
        textPaint.textSize = wf * 0.018f
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Both formats follow the device locale, so month names and digits can vary.
        val clockFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        canvas.drawText(clockFmt.format(cal.time), wf - wf * 0.04f - 4f, cy + stateSize * 0.5f, textPaint)

        textPaint.color = eTextDim
        textPaint.textSize = wf * 0.011f
        textPaint.typeface = Typeface.DEFAULT
        val dateFmt = java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault())
        canvas.drawText(dateFmt.format(cal.time), wf - wf * 0.04f - 4f,
            cy + stateSize * 0.5f + wf * 0.015f, textPaint)
    }

    private fun drawBoatRightInfo(
        canvas: Canvas, wf: Float, barW: Float, mainH: Float,
        data: FarDriverData, bmsData: BmsData
    ) {
        val colW = wf * 0.19f
        // The column is right-aligned, leaving barW plus a 6 px margin at the far edge.
        val cx = wf - barW - 6f - colW
        val cy = mainH * 0.04f
        val ch = mainH * 0.92f
        val padL = cx + 8f
        val padT = cy + 8f
        val usableW = colW - 16f

        paint.color = ePanel
        rectF.set(cx, cy, cx + colW, cy + ch)
        canvas.drawRoundRect(rectF, 8f, 8f, paint)

        val rangeR = ch * 0.25f
        val rangeMi = (data.rangeKm * 0.621371f).toInt()
        // Zero or negative range shows "---" in the dim colour, without the glow.
        val rangeStr = if (rangeMi > 0) rangeMi.toString() else "---"
        val rangeCol = when {
            rangeMi <= 0 -> 0xFF4A6080.toInt()
            rangeMi < 10 -> 0xFFFF3D51.toInt()
            rangeMi < 20 -> 0xFFFF9100.toInt()
            else         -> 0xFF00E676.toInt()
        }
        textPaint.color = rangeCol; textPaint.textSize = rangeR * 0.65f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        if (rangeMi > 0) textPaint.setShadowLayer(10f, 0f, 0f, adjustAlpha(rangeCol, 0.35f))
        canvas.drawText(rangeStr, cx + colW / 2f, padT + rangeR * 0.52f, textPaint)
        textPaint.clearShadowLayer()
        textPaint.color = eTextDim; textPaint.textSize = rangeR * 0.18f
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText("mi range", cx + colW / 2f, padT + rangeR * 0.75f, textPaint)

        paint.color = adjustAlpha(0xFF00BCD4.toInt(), 0.15f)
        paint.strokeWidth = 1f; paint.style = Paint.Style.STROKE
        canvas.drawLine(padL, padT + rangeR + 4f, cx + colW - 8f, padT + rangeR + 4f, paint)
        paint.style = Paint.Style.FILL

        val barY = padT + rangeR + 12f
        val barH = ch * 0.14f
        val barFull = usableW
        // 120 °C is the full-scale value for the ECU and MOT bars. For example, 60 °C fills half.
        val cellMax = 120f
        drawHorizontalBar(canvas, padL, barY, barFull, barH,
            "RPM", effectiveRpm(data).toString(), effectiveRpm(data) / maxRpm, rpmColor(effectiveRpm(data) / maxRpm))

        val barY2 = barY + barH + 8f; val barH2 = ch * 0.12f
        if (controllerEnabled) {
            drawHorizontalBar(canvas, padL, barY2, barFull, barH2,
                "ECU", "${data.controllerTemp}°C", data.controllerTemp / cellMax, tempColor(data.controllerTemp))
            drawHorizontalBar(canvas, padL, barY2 + barH2 + 6f, barFull, barH2,
                "MOT", "${data.motorTemp}°C", data.motorTemp / cellMax, tempColor(data.motorTemp))
        }
        // Offsets NET past both temperature bars: two bar heights plus a 6 px gap between them and
        // 6 px after. With the controller disabled, NET would take the ECU slot.
        val barY3 = barY2 + barH2 * (if (controllerEnabled) 2 else 0) + (if (controllerEnabled) 12f else 0f)
        var row = 0

        if (controllerEnabled) {
            // Net energy is clamped at zero, so regen exceeding usage never shows a negative
            // value.
            val netKwh = (data.kwhUsed - data.regenKwh).coerceAtLeast(0f)
            // Two decimals below 10 kWh, one decimal from 10 upward, to keep the width steady.
            val netStr = if (netKwh < 10f) "%.2f".format(netKwh) else "%.1f".format(netKwh)
            drawHorizontalBar(canvas, padL, barY3, barFull, barH2,
                "NET", "$netStr kWh", (netKwh / getBatteryTotalKwh()).coerceIn(0f, 1f), 0xFFFF9100.toInt())
            row++
        }

        if (bmsData.connected) {
            // Averages the two BMS probes and truncates toward zero. The bar is full at 60 °C.
            val v = ((bmsData.temp1 + bmsData.temp2) / 2f).toInt()
            // row is 1 when NET was drawn, so BAT stacks below it with a 6 px gap. Otherwise BAT
            // takes NET's slot.
            drawHorizontalBar(canvas, padL, barY3 + barH2 * row + 6f * (row), barFull, barH2,
                "BAT", "${v}°C", v / 60f, tempColor(v))
        }

    }

}
