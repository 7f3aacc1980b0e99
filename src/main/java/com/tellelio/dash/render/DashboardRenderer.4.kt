package com.tellelio.dash.render

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Immediate-mode drawing helpers that share one Paint, one text Paint and one RectF across every
 * call. Each helper sets the colour, size, align and typeface it needs before drawing, and any
 * helper that switches the shared paint to STROKE puts it back to FILL before returning.
 */
object DashboardRenderer {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()

    private var glowPhase: Float = 0f
    private var lastLeftTurn = false
    private var lastRightTurn = false
    /**
     * This is read on the render path but may be assigned from another thread, so it is volatile.
     */
    @Volatile
    var onTurnBeep: (() -> Unit)? = null
    private var eTextWhite = 0xFFEEF4FF.toInt()
    private var eTextDim = 0xFF4A6080.toInt()
    private var eTextCyan = 0xFF00C8F0.toInt()
    private var eRingCyan = 0xFF00D4FF.toInt()
    private var latestBmsData: BmsData = BmsData()
    var bmsButtonRect = RectF()

    private fun drawBottomStripColumn(
        labelSize: Float, canvas: Canvas, stripY: Float, stripHeight: Float,
        valueSize: Float, groupCenterX: Float,
        label: String, value: String,
    ) {
        textPaint.color = eTextDim
        textPaint.textSize = labelSize
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(label, groupCenterX, stripY + stripHeight * 0.28f, textPaint)

        textPaint.color = eTextCyan
        textPaint.textSize = valueSize
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(value, groupCenterX, stripY + stripHeight * 0.76f, textPaint)
    }

    private fun drawGearBadge(
        canvas: Canvas, x: Float, y: Float, w: Float, h: Float,
        gear: String,
    ) {
        // Both forward gears (H and F) are shown as D
        val gLabel = when (gear) {
            "H", "F" -> "D"
            "L" -> "L"
            "M" -> "M"
            "R" -> "R"
            "S" -> "S"
            else -> "N"
        }
        // D, R and S get their own colours; every other label, including N, L and M, uses amber.
        val col = when (gLabel) {
            "D" -> 0xFF00E676.toInt()
            "R" -> 0xFFFF3D51.toInt()
            "S" -> 0xFFFF9100.toInt()
            else -> 0xFFFFD740.toInt()
        }
        paint.color = adjustAlpha(col, 0.12f)
        rectF.set(x, y, x + w, y + h)
        canvas.drawRoundRect(rectF, 6f, 6f, paint)
        paint.color = adjustAlpha(col, 0.40f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRoundRect(rectF, 6f, 6f, paint)
        paint.style = Paint.Style.FILL
        textPaint.color = col
        // The glyph is sized to the tighter of width and height. The 0.34·size baseline offset
        // roughly centres capital letters vertically.
        textPaint.textSize = min(w * 0.55f, h * 0.50f)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(gLabel, x + w / 2, y + h / 2 + textPaint.textSize * 0.34f, textPaint)
    }

    private fun drawFatVerticalBattery(
        canvas: Canvas, batX: Float, batY: Float, batW: Float, batH: Float,
        soc: Int, vTotal: Float,
    ) {
        val isCritical = isBmsCritical(latestBmsData)
        // sin(4·phase) > 0 holds for half of each cycle. It alternates the border between alarm
        // red and the SOC colour four times faster than the fill pulse.
        val alarmFlash = isCritical && sin(glowPhase * 4f).toDouble() > 0.0
        val borderMain = if (alarmFlash) 0xFFFF3D51.toInt() else socColor(soc)
        // The pulse factor stays between 0.5 and 1.0 as sin runs over −1..1, so the fill dims but
        // never vanishes.
        val cp = 0.75f + 0.25f * sin(glowPhase).toFloat()

        val capW = batW * 0.4f
        val capH = batH * 0.025f
        val capTop = batY
        val capBot = batY + capH + 2f

        val bodyTop = batY + capH
        val bodyBot = batY + batH
        val bodyLeft = batX + 6f
        val bodyRight = batX + batW - 6f

        paint.color = adjustAlpha(borderMain, 0.6f)
        rectF.set(batX + (batW - capW) / 2, capTop, batX + (batW + capW) / 2, capBot)
        canvas.drawRoundRect(rectF, 2f, 2f, paint)

        paint.color = adjustAlpha(borderMain, 0.5f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        rectF.set(bodyLeft, bodyTop, bodyRight, bodyBot)
        canvas.drawRoundRect(rectF, 10f, 10f, paint)
        paint.style = Paint.Style.FILL

        val bodyH = bodyBot - bodyTop
        val validHeight = bodyH - 10f
        // This assumes soc lies in 0..100. With a 5 px inset at top and bottom, a 210 px body
        // gives 200 px of usable height, so 50% fills 100 px. A soc of 0 or below draws no fill.
        val fillH = (validHeight * soc.toFloat() / 100f)
        if (fillH > 0) {
            val fillTop = bodyBot - 5f - fillH
            val fillBot = bodyBot - 5f
            paint.shader = LinearGradient(
                bodyLeft, fillTop, bodyLeft, fillBot,
                intArrayOf(adjustAlpha(borderMain, 0.85f * cp), adjustAlpha(borderMain, 0.45f * cp)),
                null, Shader.TileMode.CLAMP,
            )
            rectF.set(bodyLeft + 5f, fillTop, bodyRight - 5f, fillBot)
            canvas.drawRoundRect(rectF, 6f, 6f, paint)
            paint.shader = null
        }

        val cx = (bodyLeft + bodyRight) / 2f
        // Above 50% the fill reaches behind the percentage text, so dark text is used there; at
        // 50% or below the text sits on the empty body, so white is used.
        textPaint.color = if (soc > 50) 0xFF080E1A.toInt() else eTextWhite
        textPaint.textSize = batW * 0.36f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText("$soc%", cx, bodyTop + bodyH * 0.40f, textPaint)

        textPaint.color = adjustAlpha(eTextWhite, 0.85f)
        textPaint.textSize = batW * 0.20f
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(String.format("%.1fV", vTotal), cx, bodyTop + bodyH * 0.62f, textPaint)

        val curKwh = (soc.toFloat() / 100f) * getBatteryTotalKwh()
        textPaint.color = adjustAlpha(eTextCyan, 0.90f)
        textPaint.textSize = batW * 0.18f
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(String.format("%.2f kWh", curKwh), cx, bodyTop + bodyH * 0.80f, textPaint)

        // The whole drawn battery area becomes the tap target that callers hit-test against.
        bmsButtonRect.set(batX, batY, batX + batW, batY + batH)
    }

    /**
     * Alarm rules apply only while connected. A moduleCount of 0 skips the module check. A minCell
     * below 0.5 V is not treated as low.
     */
    private fun isBmsCritical(bms: BmsData): Boolean {
        if (!bms.connected) return false
        if (bms.moduleCount > 0 && bms.onlineModuleCount < bms.moduleCount) return true
        if (bms.cellDelta > 0.5f) return true
        if (bms.minCell in 0.5f..3.0f) return true
        if (bms.maxCell > 4.20f) return true
        return false
    }

    private fun drawBatteryBar(
        canvas: Canvas, batX: Float, batY: Float, batW: Float, batH: Float,
        soc: Int, vTotal: Float, bms: BmsData,
    ) {
        val isCritical = isBmsCritical(bms)
        val alarmFlash = isCritical && sin(glowPhase * 4f).toDouble() > 0.0
        val borderMain = if (alarmFlash) 0xFFFF3D51.toInt() else socColor(soc)
        val bodyH = batH * 0.80f
        val bodyTop = batY + (batH - bodyH) / 2f
        val bodyW = batW - 5f
        val radius = 4f
        val headW = bodyH * 0.4f
        paint.color = adjustAlpha(borderMain, 0.50f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        rectF.set(batX, bodyTop, batX + bodyW - 2f, bodyTop + bodyH)
        canvas.drawRoundRect(rectF, radius, radius, paint)
        paint.style = Paint.Style.FILL
        paint.color = adjustAlpha(borderMain, 0.50f)
        rectF.set(batX + bodyW - 1f, bodyTop + (bodyH - headW) / 2f, batX + batW - 1f, bodyTop + (bodyH + headW) / 2f)
        canvas.drawRoundRect(rectF, 2f, 2f, paint)

        // The usable width subtracts the stroke/head allowance of 4 px and a 3 px inset on each
        // side. For example, a bodyW of 100 leaves 90 px, so 40% is 36 px.
        val maxFillW = bodyW - 4f - 3f * 2f
        val fillW = maxFillW * soc.toFloat() / 100f
        if (fillW > 0) {
            val cp = 0.75f + 0.25f * sin(glowPhase).toFloat()
            paint.color = adjustAlpha(borderMain, 0.55f * cp)
            rectF.set(batX + 3f, bodyTop + 3f, batX + 3f + fillW, bodyTop + bodyH - 3f)
            canvas.drawRoundRect(rectF, 2f, 2f, paint)
        }

        textPaint.color = eTextWhite
        textPaint.textSize = bodyH * 0.38f
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(String.format("%.1fV", vTotal), batX + 6f, bodyTop + bodyH / 2f + textPaint.textSize * 0.34f, textPaint)

        textPaint.color = borderMain
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText("$soc%", batX + bodyW - 8f, bodyTop + bodyH / 2f + textPaint.textSize * 0.34f, textPaint)
        bmsButtonRect.set(batX, batY, batX + batW, batY + batH)
    }

    private fun drawResetBtn(canvas: Canvas, rx: Float, ry: Float, rSize: Float) {
        paint.color = adjustAlpha(0xFFFF9100.toInt(), 0.12f)
        rectF.set(rx, ry, rx + rSize, ry + rSize)
        canvas.drawRoundRect(rectF, 4f, 4f, paint)
        paint.color = 0xFFFF9100.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRoundRect(rectF, 4f, 4f, paint)
        val cx = rx + rSize / 2f
        val cy = ry + rSize / 2f
        val arc = rSize * 0.22f
        paint.strokeCap = Paint.Cap.ROUND
        rectF.set(cx - arc, cy - arc, cx + arc, cy + arc)
        // The open arc is drawn from −60° through 300°, leaving a 60° gap.
        canvas.drawArc(rectF, -60f, 300f, false, paint)
        paint.style = Paint.Style.FILL
    }

    private fun drawSettingsBtn(canvas: Canvas, sx: Float, sy: Float, sW: Float, sH: Float) {
        paint.color = adjustAlpha(eRingCyan, 0.08f)
        rectF.set(sx, sy, sx + sW, sy + sH)
        canvas.drawRoundRect(rectF, 6f, 6f, paint)
        val cx = sx + sW / 2f
        val cy = sy + sH / 2f
        val r = minOf(sW, sH) * 0.18f
        paint.color = adjustAlpha(eRingCyan, 0.50f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawCircle(cx, cy, r, paint)
        canvas.drawCircle(cx, cy, r * 0.35f, paint)
        // Each spoke is drawn together with its mirror through the centre
        for (angleDeg in intArrayOf(0, 45, 90, 135)) {
            val rad = Math.toRadians(angleDeg.toDouble())
            val x1 = cx + (r * cos(rad)).toFloat()
            val y1 = cy + (r * sin(rad)).toFloat()
            val x2 = cx + (r * 1.5f * cos(rad)).toFloat()
            val y2 = cy + (r * 1.5f * sin(rad)).toFloat()
            canvas.drawLine(x1, y1, x2, y2, paint)
            // Reflecting each end point through the centre draws the opposite spoke. The four
            // angles from 0 to 135° therefore give eight spokes in 45° steps.
            canvas.drawLine(cx * 2 - x1, cy * 2 - y1, cx * 2 - x2, cy * 2 - y2, paint)
        }
        paint.style = Paint.Style.FILL
    }

    private fun drawVehicleIndicators(
        canvas: Canvas, wf: Float, mainH: Float, data: FarDriverData,
    ) {
        // A lamp counts as on when either the controller data or the last BMS data reports it.
        val leftOn = data.leftTurn || latestBmsData.leftTurn
        val rightOn = data.rightTurn || latestBmsData.rightTurn
        val lightsOn = data.lightsOn || latestBmsData.lightsOn
        val highBeam = data.hiBeam || latestBmsData.hiBeam
        // Turn signals blink in 400 ms phases
        val blink = (System.currentTimeMillis() / 400) and 1L == 0L
        val leftOnCurrent = leftOn && blink
        val rightOnCurrent = rightOn && blink
        // The beep fires only on a dark-to-lit edge, compared against the previous frame. A signal
        // that stays lit across frames does not re-trigger it. The callback is read on each frame,
        // so it can be swapped at any time.
        if (leftOnCurrent && !lastLeftTurn) onTurnBeep?.invoke()
        if (rightOnCurrent && !lastRightTurn) onTurnBeep?.invoke()
        // These are saved even when nothing is drawn. A signal that goes off therefore resets the
        // edge, and the next blink beeps again.
        lastLeftTurn = leftOnCurrent
        lastRightTurn = rightOnCurrent
        val hasAny = leftOn || rightOn || lightsOn || highBeam
        // With no lamp active, nothing further is drawn; the edge state above has already been
        // updated.
        if (!hasAny) return
        val arrowSize = min(wf * 0.05f, mainH * 0.12f)
        if (leftOnCurrent) drawTurnArrow(canvas, wf * 0.16f, mainH * 0.40f, arrowSize, isLeft = true, alpha = 1f)
        if (rightOnCurrent) drawTurnArrow(canvas, wf * 0.60f, mainH * 0.40f, arrowSize, isLeft = false, alpha = 1f)
    }

    private fun drawTurnArrow(
        canvas: Canvas, cx: Float, cy: Float,
        size: Float, isLeft: Boolean, alpha: Float,
    ) {
        val accentCol = adjustAlpha(0xFF00E676.toInt(), alpha)
        if (alpha > 0.5f) {
            // A fresh Paint and BlurMaskFilter are created on each call so that the blur mask
            // never stays on the shared paint.
            val pGlow = Paint(Paint.ANTI_ALIAS_FLAG)
            pGlow.color = adjustAlpha(0xFF00E676.toInt(), 0.15f)
            pGlow.maskFilter = BlurMaskFilter(size * 0.5f, BlurMaskFilter.Blur.NORMAL)
            canvas.drawCircle(cx + size / 2f, cy + size / 2f, size * 0.6f, pGlow)
        }
        paint.color = accentCol
        val path = Path()
        val ah = size * 0.45f
        val aw = size * 0.35f
        val ar = size * 0.12f
        val midX = cx + size / 2f
        val midY = cy + size / 2f
        if (isLeft) {
            // The arrow is a seven-point outline: the tip, the upper barb, the shaft top, the
            // tail, the shaft bottom and the lower barb. The right arrow mirrors it about midX.
            path.moveTo(midX - ah, midY); path.lineTo(midX + ah * 0.2f, midY - aw)
            path.lineTo(midX + ah * 0.2f, midY - ar); path.lineTo(midX + ah, midY - ar)
            path.lineTo(midX + ah, midY + ar); path.lineTo(midX + ah * 0.2f, midY + ar)
            path.lineTo(midX + ah * 0.2f, midY + aw)
        } else {
            path.moveTo(midX + ah, midY); path.lineTo(midX - ah * 0.2f, midY - aw)
            path.lineTo(midX - ah * 0.2f, midY - ar); path.lineTo(midX - ah, midY - ar)
            path.lineTo(midX - ah, midY + ar); path.lineTo(midX - ah * 0.2f, midY + ar)
            path.lineTo(midX - ah * 0.2f, midY + aw)
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    private fun drawLightDot(canvas: Canvas, x: Float, y: Float, r: Float, color: Int, label: String) {
        paint.color = color
        // The dot is centred two radii below y, and its label baseline sits six radii below y. The
        // label text is 4·r tall.
        canvas.drawCircle(x, y + r * 2f, r * 1.5f, paint)
        textPaint.color = color
        textPaint.textSize = r * 4f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(label, x, y + r * 6f, textPaint)
    }

}
