package com.tellelio.dash.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object DashboardRenderer {

    var controllerEnabled: Boolean = true
    var maxRpm: Float = 5000f
    var maxAmps: Float = 150f

    var eTextDim: Int = 0xFF4A6080.toInt()

    var fdStatus: String = "FD: --"
    var bmsStatus: String = "BMS: --"

    var glowPhase: Float = 0f
    var latestBmsData: BmsData = BmsData()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    private val path = Path()

    private fun drawGlassCard(
        canvas: Canvas,
        x: Float, y: Float, w: Float, h: Float,
        value: String, unit: String,
        glowColor: Int
    ) {
        // Translucent fill, thin outline, then a gradient highlight on the top 30% inset by 1px so
        // it stays inside the border.
        paint.color = 0x22FFFFFF.toInt()
        rectF.set(x, y, x + w, y + h)
        canvas.drawRoundRect(rectF, 8f, 8f, paint)

        paint.color = 0x44FFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawRoundRect(rectF, 8f, 8f, paint)
        paint.style = Paint.Style.FILL

        val highlightH = h * 0.3f
        paint.shader = LinearGradient(x, y, x, y + highlightH,
            adjustAlpha(0xFFFFFFFF.toInt(), 0.06f), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        rectF.set(x + 1, y + 1, x + w - 1, y + highlightH)
        canvas.drawRoundRect(rectF, 7f, 7f, paint)
        // The paints are shared across all draw calls, so shaders are cleared right after use or
        // every later fill would inherit them.
        paint.shader = null

        textPaint.color = glowColor
        // Text size follows whichever side is tighter so the value fits both narrow and short
        // cards.
        textPaint.textSize = minOf(w * 0.4f, h * 0.34f)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(value, x + w / 2, y + h * 0.52f, textPaint)

        textPaint.color = adjustAlpha(glowColor, 0.5f)
        textPaint.textSize = minOf(w * 0.22f, h * 0.16f)
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(unit, x + w / 2, y + h * 0.75f, textPaint)
    }

    private fun drawClassicCarIndicators(canvas: Canvas, wf: Float, mainH: Float, data: FarDriverData) {
        val iconR = mainH * 0.042f
        val baseY = mainH * 0.055f
        val margin = wf * 0.13f
        val gap = iconR * 3.2f

        // Either source can switch the lamp on; both are ORed so a controller-only or BMS-only
        // setup still shows it.
        val headOn = data.lightsOn || latestBmsData.lightsOn
        val hiOn = data.hiBeam || latestBmsData.hiBeam
        drawRoundTelltale(canvas, margin, baseY, iconR, 0xFF00E676.toInt(), headOn, "\u2600")
        drawRoundTelltale(canvas, margin + gap * 2, baseY, iconR, 0xFFFF3D51.toInt(), data.brakeActive, "!")
    }

    private fun drawRoundTelltale(
        canvas: Canvas,
        cx: Float, cy: Float, r: Float,
        glowColor: Int, active: Boolean, symbol: String
    ) {
        // pulse stays within 0.7..1.0 because sin is within -1..1; it scales the glow alphas so
        // the lamp breathes as glowPhase advances.
        val pulse = 0.7f + 0.3f * sin(glowPhase)

        if (active) {
            // The outer halo spans 2.5 times the lamp radius and fades to transparent at its edge.
            paint.shader = RadialGradient(cx, cy, r * 2.5f,
                adjustAlpha(glowColor, 0.35f * pulse), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, r * 2.5f, paint)
            paint.shader = null
        }

        paint.color = adjustAlpha(0xFF1A2A3A.toInt(), 0.9f)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, r, paint)

        paint.color = adjustAlpha(0xFF3A4A5A.toInt(), 0.7f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = r * 0.12f
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.FILL

        val inner = r * 0.75f
        if (active) {
            paint.shader = RadialGradient(cx, cy - inner * 0.2f, inner,
                intArrayOf(
                    adjustAlpha(glowColor, 1.0f),
                    adjustAlpha(glowColor, 0.7f * pulse),
                    adjustAlpha(glowColor, 0.3f)
                ),
                floatArrayOf(0f, 0.6f, 1f),
                Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, inner, paint)
            paint.shader = null

            paint.color = adjustAlpha(0xFFFFFFFF.toInt(), pulse * 0.3f)
            canvas.drawCircle(cx - inner * 0.2f, cy - inner * 0.25f, inner * 0.25f, paint)
        } else {
            paint.color = adjustAlpha(glowColor, 0.08f)
            canvas.drawCircle(cx, cy, inner, paint)
        }

        // Symbol is dark on a lit lamp and almost invisible on an unlit one.
        textPaint.color = if (active) adjustAlpha(0xFF000000.toInt(), 0.5f) else adjustAlpha(glowColor, 0.15f)
        textPaint.textSize = inner
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(symbol, cx, cy + r * 0.25f, textPaint)
    }

    private fun drawClassicRpmGauge(canvas: Canvas, cx: Float, cy: Float, radius: Float, data: FarDriverData) {
        val pulse = 0.7f + 0.3f * sin(glowPhase)
        val rpmVal = effectiveRpm(data)
        val startAngle = 135f
        val sweepTotal = 270f

        paint.color = 0x22FFFFFF.toInt()
        canvas.drawCircle(cx, cy, radius, paint)
        paint.color = 0x44FFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawCircle(cx, cy, radius, paint)
        paint.style = Paint.Style.FILL

        // Whole thousands only, never below 1 so totalTicks is never zero and the division by
        // totalTicks stays finite; maxRpm 5500 gives 5 labels (0..5) and a scale that tops out at
        // 5000, not 5500.
        val maxRpmK = (maxRpm / 1000f).toInt().coerceAtLeast(1)
        val totalTicks = maxRpmK * 5
        // Inclusive range draws totalTicks + 1 ticks so both ends of the sweep get one; every
        // fifth tick is a major tick labelled in thousands.
        for (i in 0..totalTicks) {
            val frac = i.toFloat() / totalTicks
            // Canvas angles grow clockwise from the positive x axis with y pointing down, so 135°
            // is lower left and the scale runs through the top to 45° at lower right.
            val angle = Math.toRadians((startAngle + frac * sweepTotal).toDouble())
            val isMajor = (i % 5 == 0)
            val innerR = radius * 0.8f
            val tickLen = radius * (if (isMajor) 0.12f else 0.06f)

            val x1 = cx + innerR * cos(angle).toFloat()
            val y1 = cy + innerR * sin(angle).toFloat()
            val x2 = cx + (innerR + tickLen) * cos(angle).toFloat()
            val y2 = cy + (innerR + tickLen) * sin(angle).toFloat()

            paint.color = adjustAlpha(0xFF00E5CC.toInt(), if (isMajor) 0.6f else 0.25f)
            paint.strokeWidth = if (isMajor) 2f else 1f
            paint.style = Paint.Style.STROKE
            canvas.drawLine(x1, y1, x2, y2, paint)
            paint.style = Paint.Style.FILL

            if (isMajor) {
                val labelR = radius * 0.66f
                val lx = cx + labelR * cos(angle).toFloat()
                val ly = cy + labelR * sin(angle).toFloat()
                textPaint.color = adjustAlpha(0xFFEEF4FF.toInt(), 0.7f)
                textPaint.textSize = radius * 0.12f
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                canvas.drawText("${i / 5}", lx, ly + radius * 0.045f, textPaint)
            }
        }

        // Red zone over the top 20% of the scale
        paint.color = adjustAlpha(0xFFFF3D51.toInt(), 0.15f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius * 0.08f
        // The red arc starts 80% along the sweep (135 + 216 = 351°) and spans the remaining 54°,
        // on the same 0.8 radius as the tick bases.
        val redStart = startAngle + sweepTotal * 0.8f
        rectF.set(cx - radius * 0.8f, cy - radius * 0.8f, cx + radius * 0.8f, cy + radius * 0.8f)
        canvas.drawArc(rectF, redStart, sweepTotal * 0.2f, false, paint)
        paint.style = Paint.Style.FILL

        // Clamped so a reading above maxRpm or a negative one pins the needle at an end of the
        // 270° sweep; e.g. 4000 rpm with maxRpm 5000 gives 0.8, angle 135 + 216 = 351°.
        val ratio = (rpmVal / maxRpm).coerceIn(0f, 1f)
        val angle = Math.toRadians((startAngle + sweepTotal * ratio).toDouble())
        val needleLen = radius * 0.72f
        val needleColor = rpmColor(ratio)

        // Two passes over the same line: a wide faint stroke pulsing with glowPhase as a halo,
        // then a narrow solid stroke on top.
        paint.color = adjustAlpha(needleColor, 0.25f * pulse)
        paint.strokeWidth = 5f
        paint.style = Paint.Style.STROKE
        // strokeCap is set here and never reset, so later strokes from the shared paint also get
        // round ends.
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx, cy, cx + needleLen * cos(angle).toFloat(), cy + needleLen * sin(angle).toFloat(), paint)
        paint.color = adjustAlpha(needleColor, 0.9f)
        paint.strokeWidth = 2.5f
        canvas.drawLine(cx, cy, cx + needleLen * cos(angle).toFloat(), cy + needleLen * sin(angle).toFloat(), paint)
        paint.style = Paint.Style.FILL

        paint.color = adjustAlpha(needleColor, 0.7f)
        canvas.drawCircle(cx, cy, radius * 0.055f, paint)

        textPaint.color = 0xFF4A6080.toInt()
        textPaint.textSize = radius * 0.11f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText("RPM", cx, cy + radius * 0.28f, textPaint)

        textPaint.textSize = radius * 0.07f
        canvas.drawText("x1000", cx, cy + radius * 0.38f, textPaint)

        textPaint.color = adjustAlpha(0xFFEEF4FF.toInt(), 0.8f)
        textPaint.textSize = radius * 0.16f
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText("$rpmVal", cx, cy + radius * 0.52f, textPaint)
    }

    private fun drawClassicSmallArc(
        canvas: Canvas,
        cx: Float, cy: Float, radius: Float,
        label: String, value: Float, maxValue: Float,
        color: Int, displayStr: String? = null
    ) {
        val pulse = 0.7f + 0.3f * sin(glowPhase)
        // Ratios under 1% skip the foreground arc, since a round-capped zero-length arc would
        // still draw a dot.
        val ratio = (value / maxValue).coerceIn(0f, 1f)
        val startAngle = 135f
        val sweepTotal = 270f

        paint.color = adjustAlpha(0xFF1A3050.toInt(), 0.5f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius * 0.14f
        paint.strokeCap = Paint.Cap.ROUND
        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(rectF, startAngle, sweepTotal, false, paint)

        if (ratio > 0.01f) {
            paint.color = adjustAlpha(color, 0.8f * pulse)
            canvas.drawArc(rectF, startAngle, sweepTotal * ratio, false, paint)
        }

        paint.style = Paint.Style.FILL

        val numStr = displayStr ?: "${value.toInt()}"
        textPaint.color = color
        textPaint.textSize = radius * 0.42f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(numStr, cx, cy + radius * 0.08f, textPaint)

        textPaint.color = 0xFF4A6080.toInt()
        textPaint.textSize = radius * 0.24f
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(label, cx, cy + radius * 0.38f, textPaint)
    }

    private fun drawBoatTheme(canvas: Canvas, wf: Float, hf: Float, data: FarDriverData, bmsData: BmsData) {
        canvas.drawColor(0xFF0B1929.toInt())

        // The bottom 14% of the height is the info strip; everything else lays out within mainH.
        val stripH = hf * 0.14f
        val mainH = hf - stripH
        val centerY = mainH * 0.48f

        // Animated water ripple lines near the bottom of the main area
        val rippleAlpha = 0.04f + sin(glowPhase) * 0.02f
        paint.color = adjustAlpha(0xFF00BCD4.toInt(), rippleAlpha)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        for (i in 0..4) {
            // Five ripple lines spaced 12px apart, the lowest 20px above the strip.
            val rippleY = mainH - 20f - i * 12f
            path.reset()
            path.moveTo(0f, rippleY)
            var rx = 0f
            // Each 40px segment is one quadratic bump whose control point shifts with x, line
            // index and glowPhase so the lines drift; the last segment may run past wf.
            while (rx < wf) {
                path.quadTo(rx + 20f, rippleY - 4f + sin(glowPhase + rx * 0.02f + i) * 2f,
                    rx + 40f, rippleY)
                rx += 40f
            }
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL

        val leftBarW = wf * 0.035f
        // With the controller on, a thin current bar goes on the left; otherwise a wider battery
        // gauge from SOC and voltage takes its place.
        if (controllerEnabled) {
            drawVerticalBar(canvas, 4f, 4f, leftBarW, mainH - 8f,
                abs(data.current) / maxAmps, "${abs(data.current).toInt()}A", ampColor(data.current))
        } else {
            drawFatVerticalBattery(canvas, 6f, 6f, wf * 0.12f, mainH - 12f,
                effectiveSoc(data, bmsData), effectiveVoltage(data, bmsData))
        }

        val compassX = wf * 0.44f
        val compassR = minOf(wf * 0.22f, mainH * 0.4f)
        drawBoatCompass(canvas, compassX, centerY, compassR, data)

        drawBoatStatusBar(canvas, wf, data)

        if (controllerEnabled) {
            // Left info is offset past the current bar, which only exists in controller mode.
            drawLeftInfo(canvas, 10f + leftBarW, mainH, data)
        }

        drawBoatRightInfo(canvas, wf, 0f, mainH, data, bmsData)

        drawBoatBottomStrip(canvas, wf, hf, stripH, data, bmsData)

        drawVehicleIndicators(canvas, wf, mainH, data)

        textPaint.textSize = 9f
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        // Status text turns green only when it contains "Live"; anything else is dimmed.
        textPaint.color = if (fdStatus.contains("Live")) 0xFF00E676.toInt() else eTextDim
        canvas.drawText(fdStatus, leftBarW + 14f, mainH - 4f, textPaint)
        textPaint.color = if (bmsStatus.contains("Live")) 0xFF00E676.toInt() else eTextDim
        canvas.drawText(bmsStatus, leftBarW + 14f + wf * 0.10f, mainH - 4f, textPaint)
    }

}
