package com.tellelio.dash.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.tellelio.dash.BatteryConfig
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin

object DashboardRenderer {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    private val path = Path()

    // ── Layout ──
    private const val STATUS_H = 14   // status bar offset
    private const val PAD      = 6    // side padding

    // ── Colors ──
    private var ePanel = 0xFF0D1829.toInt()
    private var eStrip = 0xFF111E33.toInt()
    private var eTextWhite = 0xFFEEF4FF.toInt()
    private var eTextDim = 0xFF4A6080.toInt()
    private var eTextCyan = 0xFF00C8F0.toInt()
    private var eRingCyan = 0xFF00D4FF.toInt()
    private var eBarBg = 0xFF152238.toInt()

    private var maxRpm = 5000f
    private var controllerEnabled = true
    private var latestBmsData = BmsData()
    private var logoBitmap: Bitmap? = null
    private var gearButtonRect = RectF()
    private var resetButtonRect = RectF()

    // ── Animation ──
    private var glowPhase = 0f

    private fun drawStatusBar(canvas: Canvas, w: Float, data: FarDriverData) {
        val cx = w * 0.44f
        val hasFault = data.faultCodes.isNotEmpty()
        // High beam is shown if either the controller or the BMS reports it.
        val hiBeam  = data.hiBeam || latestBmsData.hiBeam

        // The order of the checks sets priority: a fault overrides drive, and drive overrides
        // brake. A moving bike that is also braking shows DRIVE.
        val state = when {
            hasFault    -> "FAULT"
            data.inMotion -> "DRIVE"
            data.brakeActive -> "BRAKE"
            else        -> "READY"
        }
        val stateColor = when (state) {
            "DRIVE" -> eRingCyan
            "BRAKE" -> 0xFFFF9100.toInt()
            "FAULT" -> 0xFFFF3D51.toInt()
            else    -> 0xFF00E676.toInt()
        }

        val sf = w * 0.02f

        textPaint.color = stateColor
        textPaint.textSize = sf
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val stateW = textPaint.measureText(state)
        
        if (hiBeam) {
            val iconSize = sf * 1.4f
            // The icon sits left of the centred state text, past its half-width and the same 8 px
            // gap used by the side lines.
            val iconX = cx - stateW / 2 - iconSize - 8f
            val iconY = STATUS_H - sf * 0.55f
            drawHiBeamIcon(canvas, iconX, iconY, iconSize, true)
        }
        val barY = STATUS_H + sf * 0.4f
        paint.color = adjustAlpha(stateColor, 0.35f)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        val bars = w * 0.07f
        canvas.drawLine(cx - stateW / 2 - bars - 8, barY, cx - stateW / 2 - 8,  barY, paint)
        canvas.drawLine(cx + stateW / 2 + 8,         barY, cx + stateW / 2 + bars + 8, barY, paint)
        paint.style = Paint.Style.FILL
        drawDiamond(canvas, cx - stateW / 2 - bars - 8, barY, 2.5f, stateColor)
        drawDiamond(canvas, cx + stateW / 2 + bars + 8, barY, 2.5f, stateColor)
        canvas.drawText(state, cx, STATUS_H + sf, textPaint)

        // The clock uses clockDate() rather than the system time directly.
        val cal   = Calendar.getInstance().also { it.time = clockDate() }
        textPaint.color = eTextWhite
        textPaint.textSize = w * 0.018f
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        canvas.drawText(timeFmt.format(cal.time), w - w * 0.04f - 4, STATUS_H + sf * 0.5f, textPaint)
        textPaint.color = eTextDim
        textPaint.textSize = w * 0.011f
        textPaint.typeface = Typeface.DEFAULT
        val dateFmt = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        canvas.drawText(dateFmt.format(cal.time), w - w * 0.04f - 4, STATUS_H + sf * 0.5f + w * 0.015f, textPaint)
    }

    private var relayClosed = false

    private var relayMode = "auto"

    private fun drawRelayPill(canvas: Canvas, w: Float, iconY: Float, iconSize: Float) {
        val h = iconSize * 1.6f
        val pillW = w * 0.085f
        val pillX = w * 0.04f
        val pillY = iconY - iconSize * 0.6f
        // An explicit open or closed mode overrides the relay state. The relay state is used only
        // in auto mode.
        val color = when {
            relayMode == "open" -> 0xFFFF3D51.toInt()
            relayMode == "closed" -> 0xFF00E676.toInt()
            relayClosed -> 0xFF00E676.toInt()
            else -> 0xFF888888.toInt()
        }
        val label = when {
            relayMode == "open" -> "OPEN"
            relayMode == "closed" -> "CLOSED"
            relayClosed -> "AUTO ON"
            else -> "AUTO OFF"
        }
        rectF.set(pillX, pillY, pillX + pillW, pillY + h)
        paint.color = adjustAlpha(color, 0.18f)
        // The translucent fill is drawn first and the opaque outline on top. Style is put back to
        // FILL because the shared paint is reused by the next draw.
        canvas.drawRoundRect(rectF, h / 2, h / 2, paint)
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRoundRect(rectF, h / 2, h / 2, paint)
        paint.style = Paint.Style.FILL
        textPaint.color = color
        textPaint.textSize = h * 0.4f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(label, pillX + pillW / 2, pillY + h * 0.66f, textPaint)
    }

    private fun drawDiamond(canvas: Canvas, cx: Float, cy: Float, s: Float, color: Int) {
        paint.color = color
        path.apply { reset(); moveTo(cx, cy - s); lineTo(cx + s, cy)
            lineTo(cx, cy + s); lineTo(cx - s, cy); close() }
        canvas.drawPath(path, paint)
    }

    // ═══════════════════════════════════════════════════════
    // Left Info Panel — Voltage / A / W
    // ═══════════════════════════════════════════════════════
    private fun drawLeftInfo(canvas: Canvas, lx: Float, mh: Float, data: FarDriverData) {
        val cx    = lx + 6f
        val labW  = 85f
        val gap   = mh * 0.02f
        val cardsH = mh * 0.88f
        // Three cards share 88% of the height, with two gaps between them. For example, with mh =
        // 400 the gap is 8 and each card is (352 - 16) / 3 = 112.
        val itemH  = (cardsH - gap * 2f) / 3f

        var y = mh * 0.06f
        var voltageColor = eTextCyan
        val vMin = BatteryConfig.voltageEmpty
        // A reading below 1 V is treated as no data and dimmed. Below voltageEmpty the text turns
        // red, and within 2 V above it turns orange. The color is based on the controller voltage,
        // while the displayed number comes from effectiveVoltage.
        if (data.voltage < 1f) voltageColor = 0xFF4A6080.toInt()
        else if (data.voltage < vMin) voltageColor = 0xFFFF3D51.toInt()
        else if (data.voltage < vMin + 2f) voltageColor = 0xFFFF9100.toInt()
        drawInfoCard(canvas, cx, y, labW, itemH, formatNum(effectiveVoltage(data, latestBmsData), 1), "V",
            voltageColor)
        
        // Current and power cards are drawn only with the controller enabled. Otherwise only the
        // voltage card is shown and the space below is left empty.
        if (controllerEnabled) {
            y += itemH + gap
            drawInfoCard(canvas, cx, y, labW, itemH, formatNum(abs(data.current), 1), "A", ampColor(data.current))

            y += itemH + gap
            drawInfoCard(canvas, cx, y, labW, itemH, "${data.power.toInt()}", "W", powerColor(data.power))
        }
    }

    private fun drawInfoCard(canvas: Canvas, x: Float, y: Float, w: Float, h: Float,
                              value: String, unit: String, valueColor: Int) {
        // Card background
        paint.color = ePanel
        rectF.set(x, y, x + w, y + h)
        canvas.drawRoundRect(rectF, 6f, 6f, paint)
        // Left accent, pulsing with the glow phase
        val glowVal = 0.7f + sin(glowPhase) * 0.3f
        paint.color = adjustAlpha(valueColor, 0.6f * glowVal)
        rectF.set(x + 1, y + h * 0.15f, x + 4, y + h * 0.85f)
        canvas.drawRoundRect(rectF, 2f, 2f, paint)
        // Value
        textPaint.color = valueColor
        // The font is capped by both width and height so the value fits in narrow and short cards
        // alike.
        textPaint.textSize = minOf(w * 0.38f, h * 0.32f)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(value, x + w / 2 + 2f, y + h * 0.52f, textPaint)
        // Unit
        textPaint.color = eTextDim
        textPaint.textSize = minOf(w * 0.2f, h * 0.15f)
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(unit, x + w / 2 + 2f, y + h * 0.74f, textPaint)
    }

    // ═══════════════════════════════════════════════════════
    // Right Info Panel — Range / CNS
    // ═══════════════════════════════════════════════════════
    private fun drawRightInfo(canvas: Canvas, w: Float, barW: Float, mh: Float, data: FarDriverData, bmsData: BmsData) {
        val rW = w * 0.19f
        val rX = w - barW - PAD - rW
        val pad = mh * 0.04f
        val cardH = mh * 0.92f

        paint.color = ePanel
        rectF.set(rX, pad, rX + rW, pad + cardH)
        canvas.drawRoundRect(rectF, 8f, 8f, paint)

        val range = effectiveRange(data, bmsData)
        val rangeH = cardH * 0.25f
        // Range value
        val rangeStr = if (range > 0) "$range" else "---"
        val rangeColor = when {
            range <= 0 -> 0xFF4A6080.toInt()
            range < 15 -> 0xFFFF3D51.toInt()
            range < 30 -> 0xFFFF9100.toInt()
            else -> 0xFF00E676.toInt()
        }
        textPaint.color = rangeColor
        textPaint.textSize = rangeH * 0.65f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The glow is applied only to a real range. It is cleared right after drawing because the
        // shadow layer stays on the shared textPaint and would otherwise bleed into later text.
        if (range > 0) textPaint.setShadowLayer(10f, 0f, 0f, adjustAlpha(rangeColor, 0.35f))
        canvas.drawText(rangeStr, rX + rW / 2, pad + 8f + rangeH * 0.52f, textPaint)
        textPaint.clearShadowLayer()
        textPaint.color = eTextDim
        textPaint.textSize = rangeH * 0.18f
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText("km range", rX + rW / 2, pad + 8f + rangeH * 0.75f, textPaint)

        val moreY = pad + 8f + rangeH

        val cns = consumptionPer10Km(data, bmsData)
        // The consumption line is drawn only when there is a positive value, so it is skipped
        // before any distance has been driven.
        if (cns > 0) {
            textPaint.color = adjustAlpha(eTextCyan, 0.85f)
            textPaint.textSize = rangeH * 0.16f
            textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            val cnsStr = "%.2f kWh / 10km".format(cns)
            canvas.drawText(cnsStr, rX + rW / 2, pad + 8f + rangeH * 0.94f, textPaint)
        }

        // Separator
        paint.color = adjustAlpha(eRingCyan, 0.15f)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        val sepY = moreY + 4f
        canvas.drawLine(rX + 8f, sepY, rX + rW - 8f, sepY, paint)
        paint.style = Paint.Style.FILL

        // RPM & temp fill bars
        val barTopY = sepY + 8f
        val cellH = cardH * 0.14f
        var currentY = barTopY
        drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, cellH,
            "RPM", "${effectiveRpm(data)}",
            effectiveRpm(data).toFloat() / maxRpm,
            rpmColor(effectiveRpm(data).toFloat() / maxRpm))
            
        currentY += cellH + 8f
        val tempCellH = cardH * 0.12f
        if (controllerEnabled) {
            drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, tempCellH,
                "ECU", "${data.controllerTemp}°C", data.controllerTemp / 120f, tempColor(data.controllerTemp))
            currentY += tempCellH + 6f
            
            drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, tempCellH,
                "MOT", "${data.motorTemp}°C", data.motorTemp / 120f, tempColor(data.motorTemp))
            currentY += tempCellH + 6f
            
            // NET consumption
            val netKwh = (data.kwhUsed - data.regenKwh).coerceAtLeast(0f)
            // Below 10 kWh two decimals are shown, otherwise one, so the value string stays about
            // the same length in the narrow bar.
            val netStr = if (netKwh < 10f) "%.2f".format(netKwh) else "%.1f".format(netKwh)
            drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, tempCellH,
                "NET", "$netStr kWh", (netKwh / getBatteryTotalKwh()).coerceIn(0f, 1f), 0xFFFF9100.toInt())
            currentY += tempCellH + 6f
        }

        if (bmsData.connected) {
            // The battery temperature is the mean of the two BMS sensors, truncated to Int. For
            // example, 31 and 34 give 32. The bar fills at 60°C, while the ECU and MOT bars fill
            // at 120°C.
            val avgTemp = ((bmsData.temp1 + bmsData.temp2) / 2f).toInt()
            drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, tempCellH,
                "BAT", "${avgTemp}°C", avgTemp / 60f, tempColor(avgTemp))
        }
    }

    private fun drawHorizontalBar(
        canvas: Canvas,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        label: String,
        valueStr: String,
        ratio: Float,
        color: Int
    ) {
        val barH = h * 0.35f
        val barY = y + h - barH - 2f
        // The ratio is clamped so values above the scale, such as RPM over maxRpm or temperatures
        // over the limit, cannot overflow the track. Negative values show an empty bar.
        val r = ratio.coerceIn(0f, 1f)
        // The alpha pulses between 0.4 and 1.0 as sin(glowPhase) swings from -1 to 1. The same
        // formula is used in drawInfoCard, so bars and card accents pulse together.
        val glowVal = 0.7f + sin(glowPhase) * 0.3f

        textPaint.color = eTextDim
        textPaint.textSize = h * 0.28f
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(label, x, y + h * 0.32f, textPaint)

        textPaint.color = color
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(valueStr, x + w, y + h * 0.32f, textPaint)

        // Fill bar
        paint.color = eBarBg
        rectF.set(x, barY, x + w, barY + barH)
        canvas.drawRoundRect(rectF, barH / 2, barH / 2, paint)
        // Fills below 1% are skipped, because a rounded rect narrower than its corner radius draws
        // as a blob instead of a bar.
        if (r > 0.01f) {
            paint.color = adjustAlpha(color, 0.75f * glowVal)
            rectF.set(x, barY, x + w * r, barY + barH)
            canvas.drawRoundRect(rectF, barH / 2, barH / 2, paint)
        }
    }

    // ═══════════════════════════════════════════════════════
    // Bottom Strip — gear, lights, battery bar, trip/time/odo
    // ═══════════════════════════════════════════════════════
    private fun drawBottomStrip(canvas: Canvas, w: Float, h: Float, stripH: Float,
                                 data: FarDriverData, bmsData: BmsData) {
        val top   = h - stripH

        // Background
        paint.color = eStrip
        rectF.set(0f, top, w, h)
        canvas.drawRect(rectF, paint)
        paint.color = adjustAlpha(eRingCyan, 0.15f)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        canvas.drawLine(0f, top, w, top, paint)
        paint.style = Paint.Style.FILL

        val segPad = 8f
        val segH   = stripH - segPad * 2
        val segTop = top + segPad

        // Gear badge
        val gW = w * 0.06f
        drawGearBadge(canvas, segPad * 2, segTop, gW, segH, data.gear)

        // Lights indicator
        var curX = segPad * 2 + gW + segPad
        val lightsOn = data.lightsOn || latestBmsData.lightsOn
        val hiBeam   = data.hiBeam || latestBmsData.hiBeam
        if (lightsOn) {
            paint.color = 0xFF00E676.toInt()
            canvas.drawCircle(curX + 5f, segTop + segH * 0.35f, 4f, paint)
            textPaint.color = 0xFF00E676.toInt()
            textPaint.textSize = segH * 0.18f
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.MONOSPACE
            canvas.drawText("L", curX + 12f, segTop + segH * 0.42f, textPaint)
            curX += 22f
        }

        // Battery voltage + SOC bar
        curX += segPad
        val batBarX = curX
        val batBarW = w * 0.28f
        if (controllerEnabled) {
            drawBatteryBar(canvas, batBarX, segTop, batBarW, segH,
                effectiveSoc(data, bmsData), effectiveVoltage(data, bmsData), bmsData)
        }

        // Trip / time / total columns, shifted right of the battery bar when it is shown
        val labelSize = segH * 0.22f
        val statH  = segH * 0.4f
        val gap = segH * 0.35f
        val sessionStr = "%.1f km".format(data.sessionKm)
        // sessionTime is treated as seconds and formatted as hours:minutes. For example, 3725
        // becomes "1:02". The hours are not padded and the leftover seconds are dropped.
        val sessionMin = (data.sessionTime / 3600).toString() + ":" + (data.sessionTime % 3600 / 60).toString().padStart(2, '0')
        val totalStr   = "%.0f km".format(effectiveTotalKm(data, bmsData))

        val col0 = "TRIP";  val col1 = "TIME";  val col2 = "TOTAL"

        // Without the controller the battery bar is not drawn, so TRIP takes over its x position
        // instead of leaving a gap.
        val tripX  = if (controllerEnabled) batBarX + batBarW + segPad * 3 else batBarX
        val colW1 = columnWidth(labelSize, statH, col0, sessionStr)
        val timeX  = tripX + colW1 + gap
        val colW2 = columnWidth(labelSize, statH, col1, sessionMin)
        val totalX = colW2 + timeX + gap
        // totalX is derived from the TIME column's left edge plus its measured width and the gap.
        // Each column starts where the widest of its label and value ends, so a longer trip string
        // pushes TIME and TOTAL to the right.
        val colW3 = columnWidth(labelSize, statH, col2, totalStr)
        drawColumn(labelSize, canvas, segTop, segH, statH, tripX, col0, sessionStr)
        drawColumn(labelSize, canvas, segTop, segH, statH, timeX, col1, sessionMin)
        drawColumn(labelSize, canvas, segTop, segH, statH, totalX, col2, totalStr)

        // Reset button
        val rBtnSize = segH * 0.6f
        // The reset button follows the TOTAL column, so its position depends on the measured text
        // widths. resetButtonRect is updated on every draw so that touch hit-testing matches what
        // is on screen.
        val rBtnX = totalX + colW3 + gap
        val rBtnY = segTop + (segH - rBtnSize) / 2
        drawResetBtn(canvas, rBtnX, rBtnY, rBtnSize)
        resetButtonRect.set(rBtnX, rBtnY, rBtnX + rBtnSize, rBtnY + rBtnSize)

        // Logo & settings button (rightmost)
        val setW = segH * 0.9f
        val setX = w - segPad * 2 - setW
        // The logo is drawn only when the canvas is at least 1.5 times as wide as it is tall. For
        // example, at 800x480 the ratio is 1.67, so the logo is shown. At 600x480 the ratio is
        // 1.25, so the logo is skipped to leave room for the columns.
        if (w >= h * 1.5f) {
            val logoBmp = logoBitmap
            if (logoBmp != null) {
                val logoH = segH * 0.8f
                // This keeps the bitmap's aspect ratio at the scaled height. For example, a 200x50
                // logo drawn 40 px tall becomes 160 px wide.
                val logoW = logoBmp.width * logoH / logoBmp.height
                val logoX = setX - 8f - logoW
                val logoY = segTop + (segH - logoH) / 2
                rectF.set(logoX, logoY, logoX + logoW, logoY + logoH)
                canvas.drawBitmap(logoBmp, null, rectF, paint)
            }
        }
        
        drawSettingsBtn(canvas, setX, segTop, setW, segH)
        // gearButtonRect is refreshed on every frame from the strip geometry, so the touch target
        // follows the current canvas size.
        gearButtonRect.set(setX, segTop, setX + setW, segTop + segH)
    }

    /**
     * Labels are measured in regular monospace and values in bold monospace, each at its own size.
     * The column width is whichever of the two is wider. This leaves textPaint's size and typeface
     * changed, so later draws set their own.
     */
    private fun columnWidth(labelSize: Float, valueSize: Float, label: String, value: String): Float {
        textPaint.textSize = labelSize
        textPaint.typeface = Typeface.MONOSPACE
        val labW = textPaint.measureText(label)
        textPaint.textSize = valueSize
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        val valW = textPaint.measureText(value)
        return maxOf(labW, valW)
    }

}
