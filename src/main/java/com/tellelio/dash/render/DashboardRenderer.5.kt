package com.tellelio.dash.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import com.tellelio.dash.BatteryConfig
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object DashboardRenderer {

    private var glowPhase = 0f

    private var maxAmps = 150f

    private var controllerEnabled = true

    // Reusable paint & rect objects
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rectF = RectF()

    // Status indicators
    private var fdStatus: String = "FD: --"
    private var bmsStatus: String = "BMS: --"
    // Latest BMS data
    private var latestBmsData: BmsData = BmsData()

    // Fault clear button hit region — updated each frame by drawClassicTheme
    private var faultClearRect = RectF() // empty = no fault to clear

    // ═══════════════════════════════════════════
    // CLASSIC THEME — Enhanced Layout
    // ═══════════════════════════════════════════

    private fun drawClassicTheme(canvas: Canvas, wf: Float, hf: Float, data: FarDriverData, bmsData: BmsData) {
        val stripH = hf * 0.14f
        val mainH = hf - stripH

        // Background vignette
        canvas.drawColor(0xFF080E14.toInt()) // Dark base
        paint.shader = RadialGradient(
            wf * 0.42f, mainH * 0.45f, max(wf, hf) * 0.8f,
            intArrayOf(
                0x00000000,
                0x00000000,
                0x50000000.toInt()
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
        // The gradient is transparent up to 45% of the radius and reaches 0x50 black only at the
        // edge. This darkens the corners of the main area and leaves the bottom strip untouched.
        canvas.drawRect(0f, 0f, wf, mainH, paint)
        // paint is shared by every draw call, so each shader, style or stroke change has to be
        // undone after use. Otherwise it leaks into the next element.
        paint.shader = null

        // Current bar (vertical) or Fat Battery (if controller disabled)
        val barW = wf * 0.035f
        if (controllerEnabled) {
            // The fraction is not clamped here. With maxAmps 150 and a current of -180, 180/150
            // gives 1.2, so drawVerticalBar receives a value above 1. Regen current is drawn as a
            // magnitude, with ampColor taking the signed value.
            drawVerticalBar(canvas, 4f, 4f, barW, mainH - 8f, abs(data.current) / maxAmps, "${abs(data.current).toInt()}A", ampColor(data.current))
        } else {
            // Fat vertical battery
            drawFatVerticalBattery(canvas, 6f, 6f, wf * 0.12f, mainH - 12f, effectiveSoc(data, bmsData), effectiveVoltage(data, bmsData))
        }

        // ── Enhanced status badge with time/date ──
        drawClassicStatusBadge(canvas, wf, data)

        // ── Hero speedometer arc — center ──
        val heroCx = wf * 0.40f

        val heroCy = mainH * 0.52f
        // The smaller of the two limits wins, so the arc fits both wide and short screens. For
        // example, wf=1280 and mainH=600 give min(256, 228) = 228.
        val heroR = min(wf * 0.20f, mainH * 0.38f)
        drawClassicSpeedArc(canvas, heroCx, heroCy, heroR, data)

        // Glowing divider line above odometer
        val lineY = heroCy + heroR * 0.85f
        val lineHW = heroR * 1.30f
        paint.shader = LinearGradient(
            heroCx - lineHW, lineY, heroCx + lineHW, lineY,
            intArrayOf(0x00000000, adjustAlpha(0xFF00E5CC.toInt(), 0.4f), 0x00000000),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE
        canvas.drawLine(heroCx - lineHW, lineY, heroCx + lineHW, lineY, paint)
        paint.shader = null
        paint.style = Paint.Style.FILL

        // ── Odometer — TOTAL ODO, HOURS, ENERGY ──
        val odoY = lineY + heroR * 0.18f
        textPaint.color = 0xFF4A6080.toInt()
        textPaint.textSize = heroR * 0.10f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.MONOSPACE
        // Show regen energy alongside kWh when regen is active
        val regenTag = if (data.regenKwh > 0.005f) "  ↩%.2f".format(data.regenKwh) else ""
        canvas.drawText(
            "ODO  %.1f km   %.1f h   %.2f kWh".format(effectiveTotalKm(data, bmsData), data.totalHours, data.kwhUsed) + regenTag,
            heroCx, odoY, textPaint
        )

        // Fault display — red highlight
        faultClearRect.set(0f, 0f, 0f, 0f)
        // Both rectangles have a height of textSize + 12 and a top at the baseline minus textSize,
        // which leaves about 12 px of padding under the text. Reset to empty first so a tap can
        // only clear a fault while this button is drawn.
        if (data.faultCodes.isNotEmpty()) {

            val faultY = odoY + heroR * 0.08f
            // Red fault background bar
            paint.color = adjustAlpha(0xFFFF3D51.toInt(), 0.12f)
            rectF.set(heroCx - heroR * 0.7f, faultY - textPaint.textSize, heroCx + heroR * 0.7f, faultY - textPaint.textSize + (textPaint.textSize + 12f))
            canvas.drawRoundRect(rectF, 4f, 4f, paint)

            textPaint.color = 0xFFFF3D51.toInt()
            textPaint.textSize = heroR * 0.10f
            textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(data.faultCodes.joinToString(" | "), heroCx - heroR * 0.6f, faultY, textPaint)

            // CLR fault button
            val clrW = textPaint.textSize * 3f
            val clrX = heroCx + heroR * 0.7f - clrW - 4f
            paint.color = 0xFFFF3D51.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            rectF.set(clrX, faultY - textPaint.textSize, clrX + clrW, faultY - textPaint.textSize + (textPaint.textSize + 12f))
            canvas.drawRoundRect(rectF, 4f, 4f, paint)
            paint.style = Paint.Style.FILL
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("CLR", clrX + clrW / 2, faultY, textPaint)
            // Kept the same as the drawn CLR outline so the tap region matches what is on screen.
            // When no fault is shown it stays empty.
            faultClearRect.set(clrX, faultY - textPaint.textSize, clrX + clrW, faultY - textPaint.textSize + (textPaint.textSize + 12f))

        }

        // ── Left panel: Voltage, Current, Power ──
        if (controllerEnabled) {
            drawClassicLeftPanel(canvas, barW, mainH, data)
        }

        // ── Car Indicators Overlay ──
        drawClassicCarIndicators(canvas, wf, mainH, data)

        // ── Center-right: Range ──
        val panelX = wf * 0.54f

        val panelY = mainH * 0.08f
        val panelW = wf * 0.10f
        val panelH = mainH * 0.22f
        // Range display
        val rangeVal = effectiveRange(data, bmsData)
        // Checks run from lowest to highest. 0 or below is grey and shows "---", under 15 is red,
        // under 30 is orange, and anything else is green.
        val rangeCol = when {
            rangeVal <= 0  -> 0xFF4A6080.toInt()
            rangeVal < 15 -> 0xFFFF3D51.toInt()
            rangeVal < 30 -> 0xFFFF9100.toInt()
            else         -> 0xFF00E676.toInt()
        }
        val rangeText = if (rangeVal > 0) rangeVal.toString() else "---"

        // Range panel background
        paint.color = 0x22FFFFFF.toInt()
        rectF.set(panelX, panelY, panelX + panelW, panelY + panelH)
        canvas.drawRoundRect(rectF, 8f, 8f, paint)

        // Glowing border
        paint.color = 0x44FFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawRoundRect(rectF, 8f, 8f, paint)
        paint.style = Paint.Style.FILL

        // Range value
        textPaint.color = rangeCol

        textPaint.textSize = panelH * 0.35f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The glow depends on the raw controller rangeKm, while rangeVal comes from
        // effectiveRange. The two can disagree, so the digits may show without a glow.
        if (data.rangeKm > 0) {
            textPaint.setShadowLayer(8f, 0f, 0f, adjustAlpha(rangeCol, 0.3f))
        }
        canvas.drawText(rangeText, panelX + panelW / 2, panelY + panelH * 0.50f, textPaint)
        textPaint.clearShadowLayer()
        textPaint.color = 0xFF4A6080.toInt()

        textPaint.textSize = panelH * 0.14f
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText("km", panelX + panelW / 2, panelY + panelH * 0.68f, textPaint)
        textPaint.textSize = panelH * 0.11f
        canvas.drawText("range", panelX + panelW / 2, panelY + panelH * 0.82f, textPaint)


        // ── RPM Gauge (large) ──
        val rpmCx = wf * 0.78f

        val rpmCy = mainH * 0.34f
        val rpmR = mainH * 0.27f
        drawClassicRpmGauge(canvas, rpmCx, rpmCy, rpmR, data)

        // ── 3 Small Arc Gauges below RPM ──
        val smallCy = mainH * 0.75f

        val smallR = mainH * 0.11f
        val smallSpacing = wf * 0.11f
        if (controllerEnabled) {
            drawClassicSmallArc(canvas, rpmCx - smallSpacing, smallCy, smallR, "ECU°", data.controllerTemp.toFloat(), 120f, tempColor(data.controllerTemp))

            drawClassicSmallArc(canvas, rpmCx, smallCy, smallR, "MOT°", data.motorTemp.toFloat(), 120f, tempColor(data.motorTemp))
        }
        if (controllerEnabled) {
            // Two decimals below 10 kWh and one from 10 up, so the text keeps a similar width.
            val kwhStr = if (data.kwhUsed < 10f) "%.2f".format(data.kwhUsed) else "%.1f".format(data.kwhUsed)
            // Total kWh is coerced to at least 1 so the gauge maximum is never zero or negative.
            drawClassicSmallArc(canvas, rpmCx + smallSpacing, smallCy, smallR, "kWh", data.kwhUsed, getBatteryTotalKwh().coerceAtLeast(1f), 0xFFFF9100.toInt(), kwhStr)
        }
        // ── Bottom info strip ──

        drawBottomStrip(canvas, wf, hf, stripH, data, bmsData)
        // Vehicle indicators
        drawVehicleIndicators(canvas, wf, mainH, data)

        // ── Status indicators (FD + BMS) ──
        textPaint.textSize = 9f
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        // Green only when the status text contains "Live"; any other state shows grey.
        textPaint.color = if (fdStatus.contains("Live")) 0xFF00E676.toInt() else 0xFF4A6080.toInt()
        canvas.drawText(fdStatus, barW + 14f, mainH - 4f, textPaint)
        textPaint.color = if (bmsStatus.contains("Live")) 0xFF00E676.toInt() else 0xFF4A6080.toInt()
        // The BMS label is offset by the range panel width instead of being measured from the FD
        // text, so a long FD string can overlap it.
        canvas.drawText(bmsStatus, barW + 14f + panelW, mainH - 4f, textPaint)

    }

    // ── Enhanced status badge with clock + date ──
    private fun drawClassicStatusBadge(canvas: Canvas, wf: Float, data: FarDriverData) {
        val badgeCX = wf * 0.40f

        // Order sets the priority. A fault hides DRIVE, and motion hides BRAKE.
        val status = when {
            data.faultCodes.isNotEmpty() -> "FAULT"
            data.inMotion -> "DRIVE"
            data.brakeActive -> "BRAKE"
            else -> "READY"
        }
        val statusCol = when (status) {
            "FAULT" -> 0xFFFF3D51.toInt()
            "DRIVE" -> 0xFF00E5CC.toInt()
            "BRAKE" -> 0xFFFF9100.toInt()
            else -> 0xFF00E676.toInt()
        }

        val badgeH = wf * 0.028f
        val badgeW = badgeH * 4.5f
        // Status pill
        paint.color = adjustAlpha(statusCol, 0.12f)
        rectF.set(badgeCX - badgeW / 2, 10f, badgeCX + badgeW / 2, 10f + badgeH)
        canvas.drawRoundRect(rectF, 4f, 4f, paint)
        paint.color = adjustAlpha(statusCol, 0.6f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRoundRect(rectF, 4f, 4f, paint)
        paint.style = Paint.Style.FILL
        textPaint.color = statusCol

        textPaint.textSize = badgeH * 0.62f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(status, badgeCX, 10f + badgeH * 0.72f, textPaint)

        // ── Hi Beam Indicator ──
        val isHiBeam = data.hiBeam || (latestBmsData.hiBeam)
        if (isHiBeam) {
            val iconSize = badgeH * 1.05f
            val iconX = badgeCX - badgeW / 2 - iconSize - 6f
            drawHiBeamIcon(canvas, iconX, 10f + (badgeH - iconSize) / 2, iconSize, true)
        }

        // ── Clock + Date (top-right) ──
        val cal = Calendar.getInstance()
        cal.time = clockDate()
        // The formatters are built on every call and follow the device locale, so month names are
        // localized.
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.time)
        val dateStr = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(cal.time)
        textPaint.color = 0xFFEEF4FF.toInt()
        textPaint.textSize = wf * 0.018f
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(timeStr, wf - wf * 0.04f - 4f, 10f + badgeH * 0.50f, textPaint)
        textPaint.color = 0xFF4A6080.toInt()
        textPaint.textSize = wf * 0.011f
        textPaint.typeface = Typeface.DEFAULT
        canvas.drawText(dateStr, wf - wf * 0.04f - 4f, 10f + badgeH * 0.50f + wf * 0.015f, textPaint)
    }

    private fun drawClassicSpeedArc(canvas: Canvas, cx: Float, cy: Float, baseRadius: Float, data: FarDriverData) {
        val speed = effectiveSpeed(data)
        val speedVal = speed.toInt()
        val maxDisplay = 100f

        // Speed is capped at 100 so the arc never sweeps beyond the 220° track. For example, 130
        // km/h draws a full arc while the digits still read 130.
        val speedFrac = min(speed / maxDisplay, 1f)
        // Animated glow pulsing
        val pulseAlpha = 0.7f + sin(glowPhase) * 0.3f
        val trackR = baseRadius * 0.92f
        val rw = baseRadius * 0.07f
        // Track
        paint.color = adjustAlpha(0xFF1A3050.toInt(), 0.6f)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = rw
        paint.strokeCap = Paint.Cap.ROUND
        rectF.set(cx - trackR, cy - trackR, cx + trackR, cy + trackR)
        // The track starts at 160° and sweeps 220°, so it ends at 20°. Android angles run
        // clockwise from 3 o'clock, which leaves an opening at the bottom.
        canvas.drawArc(rectF, 160f, 220f, false, paint)
        paint.strokeCap = Paint.Cap.BUTT

        // Tick marks
        for (i in 0..10) {
            // Eleven ticks spaced 22° apart. Even indices are major ticks labelled 0, 20 … 100,
            // matching the cap of 100.
            val angle = Math.toRadians((160f + i / 10f * 220f).toDouble())
            val isMajor = i % 2 == 0
            val inner = trackR + rw * 0.7f
            val outer = inner + baseRadius * if (isMajor) 0.06f else 0.03f
            paint.color = adjustAlpha(0xFF00E5CC.toInt(), if (isMajor) 0.5f else 0.25f)
            paint.strokeWidth = if (isMajor) 2f else 1f
            val cosA = cos(angle).toFloat(); val sinA = sin(angle).toFloat()
            canvas.drawLine(cx + cosA * inner, cy + sinA * inner, cx + cosA * outer, cy + sinA * outer, paint)
            if (isMajor) {
                val labelR = outer + baseRadius * 0.06f
                textPaint.color = adjustAlpha(0xFF00E5CC.toInt(), 0.5f)

                textPaint.textSize = baseRadius * 0.09f
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.MONOSPACE
                canvas.drawText((i * 10).toString(), cx + cos(angle).toFloat() * labelR, cy + sin(angle).toFloat() * labelR + baseRadius * 0.03f, textPaint)
            }
        }

        // Glowing speed arc + knob dot
        if (speedFrac > 0.01f) {
            paint.color = adjustAlpha(0xFF00E5CC.toInt(), 0.1f * pulseAlpha)
            paint.strokeWidth = rw * 3.5f
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            // rectF still holds the track bounds set above, so the glow and fill arcs sit on the
            // same radius.
            canvas.drawArc(rectF, 160f, speedFrac * 220f, false, paint)

            // SweepGradient begins at 0° (3 o'clock) rather than at the arc start. The colours are
            // given as an angle around the centre.
            paint.shader = SweepGradient(cx, cy, intArrayOf(0xFF00E5CC.toInt(), 0xFF00FF88.toInt(), 0xFF00E5CC.toInt()), floatArrayOf(0f, 0.5f, 1f))
            paint.strokeWidth = rw * 1.5f
            canvas.drawArc(rectF, 160f, speedFrac * 220f, false, paint)
            paint.shader = null
            // Glowing knob dot at the end of the arc
            val endAngle = Math.toRadians((160f + speedFrac * 220f).toDouble())
            val knobX = cx + cos(endAngle).toFloat() * trackR
            val knobY = cy + sin(endAngle).toFloat() * trackR
            val knobR = rw * 3f
            paint.shader = RadialGradient(knobX, knobY, knobR, adjustAlpha(0xFF00E5CC.toInt(), 0.5f * pulseAlpha), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(knobX, knobY, knobR, paint)
            paint.shader = null
        }
        paint.style = Paint.Style.FILL

        // Center speed value — with animated glow
        val isFault = data.faultCodes.isNotEmpty()

        val speedSize = baseRadius * 0.95f
        textPaint.color = if (isFault) 0xFFFF3D51.toInt() else 0xFFEEF4FF.toInt()
        textPaint.textSize = speedSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        if (!isFault) {
            textPaint.setShadowLayer(baseRadius * 0.12f, 0f, 0f, adjustAlpha(0xFF00E5CC.toInt(), 0.3f * pulseAlpha))
        }
        // Shifting the baseline down by 25% of the text size roughly centres the digits on cy.
        canvas.drawText("$speedVal", cx, cy + speedSize * 0.25f, textPaint)
        textPaint.clearShadowLayer()
        textPaint.color = adjustAlpha(0xFF00E5CC.toInt(), 0.6f)

        textPaint.textSize = baseRadius * 0.15f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        canvas.drawText("km/h", cx, cy + speedSize * 0.25f + baseRadius * 0.22f, textPaint)


        if (isRpmAtTop(data)) {
            // Four times the pulse frequency. Alpha switches between full and 0.25 on the sign of
            // the sine instead of fading.
            val blink = if (sin(glowPhase * 4f) > 0f) 1f else 0.25f
            textPaint.color = adjustAlpha(0xFFFF3D51.toInt(), blink)

            textPaint.textSize = baseRadius * 0.16f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            canvas.drawText("DANGER", cx, cy - baseRadius * 0.55f, textPaint)
            textPaint.textSize = baseRadius * 0.12f
            canvas.drawText("PLEASE SLOW DOWN", cx, cy - baseRadius * 0.40f, textPaint)
        }
    }


    // ── Classic Left Panel: Voltage, Amps, Power cards ──
    private fun drawClassicLeftPanel(canvas: Canvas, barW: Float, mainH: Float, data: FarDriverData) {
        val x = barW + 14f
        val cardW = 76f
        val gap = mainH * 0.025f
        // Three cards and two gaps fill 65% of mainH. For example, mainH=600 gives gap 15 and a
        // card height of (390-30)/3 = 120.
        val cardH = (mainH * 0.65f - 2 * gap) / 3f
        val startY = mainH * 0.10f

        // Voltage card
        val vColor = when {
            // Below 1 V counts as no reading and is shown grey. The thresholds use the controller
            // voltage, while the card shows effectiveVoltage.
            data.voltage < 1 -> 0xFF4A6080.toInt()
            data.voltage < BatteryConfig.voltageEmpty -> 0xFFFF3D51.toInt()
            // Orange inside a 2 V band above the empty level, red below it.
            data.voltage < BatteryConfig.voltageEmpty + 2f -> 0xFFFF9100.toInt()
            else -> 0xFF00C8F0.toInt()
        }
        drawGlassCard(canvas, x, startY, cardW, cardH,
            "${formatNum(effectiveVoltage(data, latestBmsData), 1)}", "V", vColor)

        // Current card
        if (controllerEnabled) {
            val aColor = ampColor(data.current)
            drawGlassCard(canvas, x, startY + cardH + gap, cardW, cardH,
                "${formatNum(abs(data.current), 1)}", "A", aColor)
        }

        // Power card
        if (controllerEnabled) {
            val pColor = powerColor(data.power)
            drawGlassCard(canvas, x, startY + 2 * (cardH + gap), cardW, cardH,
                "${data.power.toInt()}", "W", pColor)
        }

    }

}
