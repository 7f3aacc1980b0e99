package com.tellelio.dash.render

import android.graphics.Bitmap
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
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object DashboardRenderer {

    // Optional background bitmap for the holographic speed dial. When absent, a procedural
    // gradient is drawn instead (dark mode only).
    private var bgBitmap: Bitmap? = null

    // Glow pulse phase in radians
    private var glowPhase = 0f
    // ── Theme ─────────────────────────────────────────────────────────────────────────

    // Color palette (dark defaults)
    private var isDayMode  = false
    private var eBg        = 0xFF080E1A.toInt()
    private var eTextWhite = 0xFFEEF4FF.toInt()
    private var eTextDim   = 0xFF4A6080.toInt()
    private var eRingCyan  = 0xFF00D4FF.toInt()
    private var eRingDark  = 0xFF1A3050.toInt()
    private var eBarBg     = 0xFF152238.toInt()

    // ── Controller ──────────────────────────────────────────────────────────────────────
    // Full-scale current of the amp bar
    private var maxAmps = 150f
    var controllerEnabled = true

    // ── Reusable paints ──────────────────────────────────────────────────────────────────
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    private val path = Path()

    private var fdStatus: String = "FD: --"
    private var bmsStatus: String = "BMS: --"
    // Latest BMS snapshot, used for the ODO reading in the speed dial. Defaults to an empty
    // BmsData so it is never null.
    private var latestBmsData: BmsData = BmsData()
    // Hit area of the fault "CLR" button; empty when no faults are shown
    private var faultClearRect = RectF()

    // ══════════════════════════════════════════════════════════════════════════════════════
    //  DASHBOARD THEME — ELECTRIC (dark, holographic) + DEFAULT-CYBER (light glass)
    // ══════════════════════════════════════════════════════════════════════════════════════




    private fun drawLowBatteryBanner(
        canvas: Canvas, wf: Float, hf: Float, data: FarDriverData, bmsData: BmsData
    ) {
        // Only fires when none of the cell/module fault states are visible
        // (those banners explain themselves more usefully).
        if (hasCellUnderVoltage(bmsData)) return
        // These two checks mirror drawPackErrorBanner so the two banners never draw in the same
        // top strip; change the 0.5 threshold in both places together.
        val cellsNotBalanced = bmsData.connected && bmsData.cellDelta > 0.5f
        val moduleOffline = bmsData.connected && bmsData.moduleCount > 0 && bmsData.onlineModuleCount < bmsData.moduleCount
        if (cellsNotBalanced || moduleOffline) return
        val soc = effectiveSoc(data, bmsData)
        // An SoC of zero or below is treated as unknown rather than empty, so no banner shows
        // before a reading arrives. For example, 15% shows the banner, and 21% or 0% does not.
        if (soc > 20 || soc <= 0) return

        val bannerH = hf * 0.10f
        // sin(glowPhase * 4) changes sign twice per 2π/4 of phase, giving a hard on/off blink
        // rather than a smooth fade.
        val alpha = if (sin(glowPhase * 4f) > 0f) 1.0f else 0.15f
        paint.color = adjustAlpha(0xFFD32F2F.toInt(), alpha)
        rectF.set(0f, 0f, wf, bannerH)
        canvas.drawRect(rectF, paint)

        textPaint.color = 0xFFFFFFFF.toInt()
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = bannerH * 0.30f
        canvas.drawText("LOW BATTERY  -  $soc%", wf / 2f, bannerH * 0.42f, textPaint)
        textPaint.textSize = bannerH * 0.24f
        canvas.drawText(
            "PLEASE FIND A SPOT TO CHARGE", wf / 2f, bannerH * 0.78f, textPaint
        )
    }

    private fun drawPackErrorBanner(
        canvas: Canvas, wf: Float, hf: Float, bmsData: BmsData
    ) {
        // Unlike the low battery banner, nothing here fires while the BMS is disconnected, so
        // stale cell values never raise this banner.
        if (!bmsData.connected) return
        if (hasCellUnderVoltage(bmsData)) return
        val cellsNotBalanced = bmsData.cellDelta > 0.5f
        val moduleOffline = bmsData.moduleCount > 0 && bmsData.onlineModuleCount < bmsData.moduleCount
        if (!cellsNotBalanced && !moduleOffline) return

        val bannerH = hf * 0.10f
        val alpha = if (sin(glowPhase * 4f) > 0f) 1.0f else 0.15f
        paint.color = adjustAlpha(0xFFD32F2F.toInt(), alpha)
        rectF.set(0f, 0f, wf, bannerH)
        canvas.drawRect(rectF, paint)

        textPaint.color = 0xFFFFFFFF.toInt()
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER

        // Module offline takes priority over imbalance when both hold, so only one message is
        // shown per frame.
        val msg = when {
            moduleOffline -> {
                val n = bmsData.moduleCount - bmsData.onlineModuleCount
                "MODULE OFFLINE — $n OF ${bmsData.moduleCount} DOWN"
            }
            else -> "CELLS UNBALANCED — CRITICAL"
        }
        textPaint.textSize = bannerH * 0.30f
        canvas.drawText(msg, wf / 2f, bannerH * 0.42f, textPaint)
        textPaint.textSize = bannerH * 0.22f
        // The fixed dealer line is fixed text and is not derived from the data; only the first
        // line carries the fault detail.
        canvas.drawText("Contact dealer.example", wf / 2f, bannerH * 0.78f, textPaint)
    }

    // ══════════════════════════════════════════════════════════════════════════════════════
    //  THEME 1 — HOLOGRAPHIC CYBER
    //
    //  • Centered holographic speed dial as the hero element
    //  • Layered neon rings — outer bands fading outward (perspective effect)
    //  • Thick speed arc with glowing leading tip
    //  • Subtle pulsing glow on all ring elements
    //  • Tick marks every 10 km/h
    //  • Vertical current bar on far left
    // ══════════════════════════════════════════════════════════════════════════════════════

    private fun drawCyberTheme(
        canvas: Canvas, wf: Float, hf: Float, data: FarDriverData, bmsData: BmsData
    ) {
        canvas.drawColor(eBg)

        // Status strip (bottom 14%)
        val stripH = hf * 0.14f
        // Main panel height
        val mainH = hf - stripH

        // Left: current / amp bar.
        // Controller-off skin: the bar is replaced by a fat vertical battery (SoC fill)
        // on the far left.
        val barW = wf * 0.035f
        if (controllerEnabled) {
            // Current is shown as a magnitude, so regen (negative) current still fills upward; the
            // color from ampColor keeps the sign.
            drawVerticalBar(canvas, 4f, 4f, barW, mainH - 8f,
                Math.abs(data.current) / maxAmps, "${Math.abs(data.current).toInt()}A", ampColor(data.current))
        } else {
            // Wider than barW so it reads as a battery, not a bar (~12% of screen).
            drawFatVerticalBattery(canvas, 6f, 6f, wf * 0.12f, mainH - 12f, effectiveSoc(data, bmsData), effectiveVoltage(data, bmsData))
        }

        // Central holographic speed dial
        drawHolographicSpeed(canvas, wf, mainH, data)

        // Top bar
        drawStatusBar(canvas, wf, data)

        // Left info column (hidden when the controller is off)
        if (controllerEnabled) drawLeftInfo(canvas, barW + 10f, mainH, data)

        // Right: pack voltage + cell stats
        drawRightInfo(canvas, wf, 0f, mainH, data, bmsData)

        // Bottom status strip
        drawBottomStrip(canvas, wf, hf, stripH, data, bmsData)

        // Vehicle indicators (lamps, park / neutral)
        drawVehicleIndicators(canvas, wf, mainH, data)

        // Connection status labels
        textPaint.textSize = 9f; textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        // The status strings are colored green only when they contain the word Live; any other
        // state is dimmed.
        textPaint.color = if (fdStatus.contains("Live")) 0xFF00E676.toInt() else eTextDim
        canvas.drawText(fdStatus, barW + 14f, mainH - 4f, textPaint)
        textPaint.color = if (bmsStatus.contains("Live")) 0xFF00E676.toInt() else eTextDim
        canvas.drawText(bmsStatus, barW + 14f + wf * 0.10f, mainH - 4f, textPaint)
    }

    /** Vertical fill bar — fills from bottom with a pulsing gradient and a glow at the
     *  leading edge. */
    private fun drawVerticalBar(
        canvas: Canvas, x: Float, y: Float, w: Float, h: Float,
        ratio: Float, label: String, color: Int
    ) {
        val cr = w / 2f
        val r = ratio.coerceIn(0f, 1f)
        val glow = 0.7f + 0.3f * sin(glowPhase)

        // Background track
        paint.color = eBarBg
        rectF.set(x, y, x + w, y + h)
        canvas.drawRoundRect(rectF, cr, cr, paint)

        // Filled portion
        val fillH = (h * r).coerceAtLeast(h * 0.015f)
        val fillTop = y + h - fillH

        // Fill gradient — solid at the tip, fading toward the bottom
        val plasmaColors = intArrayOf(
            color,
            adjustAlpha(color, glow),
            adjustAlpha(color, 0.4f * glow)
        )
        paint.shader = LinearGradient(
            x, fillTop, x, y + h, plasmaColors, floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP
        )
        rectF.set(x, fillTop, x + w, y + h)
        canvas.drawRoundRect(rectF, cr, cr, paint)
        // The shader must be cleared after each gradient draw, or the shared paint would tint
        // every later fill and stroke with it.
        paint.shader = null

        // Wide diffuse glow at the leading edge when visible
        if (r > 0.03f) {
            val glowR = w * 1.2f
            paint.shader = RadialGradient(
                x + w / 2, fillTop, glowR,
                adjustAlpha(color, 0.4f * glow), Color.TRANSPARENT, Shader.TileMode.CLAMP
            )
            canvas.drawCircle(x + w / 2, fillTop, glowR, paint)
            paint.shader = null
        }

        // Current value text
        textPaint.color = adjustAlpha(eTextWhite, 0.7f)
        textPaint.textSize = max(7f, w * 0.28f); textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(label, x + w / 2, y + 14f, textPaint)
    }

    /** Central speed dial: rings, speed arc, speed number, ODO line and fault chip. */
    private fun drawHolographicSpeed(
        canvas: Canvas, wf: Float, mainH: Float, data: FarDriverData
    ) {
        val cx = wf * 0.44f
        val cy = mainH * 0.5f
        // The radius is bounded by both width and height so the dial fits in either orientation.
        val radius = min(wf * 0.22f, mainH * 0.4f)
        val speed = effectiveSpeed(data)
        val speedInt = speed.toInt()
        // Full arc at 100 km/h
        val speedRatio = min(speed / 100f, 1f)
        val pulseA = 0.6f + 0.4f * sin(glowPhase)
        val pulseB = 0.6f + 0.4f * sin(glowPhase + 1.5f)
        val pulseC = 0.6f + 0.4f * sin(glowPhase + 3.0f)

        // Background image clipped to the dial
        bgBitmap?.let { bmp ->
            canvas.save()
            // A new Path is built per frame here because the shared path field is not used for
            // clipping; save/restore bounds the clip to the bitmap draw.
            val clip = Path()
            clip.addCircle(cx, cy, radius * 0.88f, Path.Direction.CW)
            canvas.clipPath(clip)
            val half = radius * 1.76f / 2
            rectF.set(cx - half, cy - half, cx + half, cy + half)
            // The alpha is reset to 255 right after the draw, since the shared paint is reused for
            // every later shape.
            paint.alpha = 80
            canvas.drawBitmap(bmp, null, rectF, paint)
            paint.alpha = 255
            canvas.restore()
        }

        // Procedural backdrop when no image is loaded
        if (bgBitmap == null && !isDayMode) {
            val backR = radius * 1.1f
            paint.shader = RadialGradient(
                cx, cy, backR,
                intArrayOf(
                    adjustAlpha(0xFF0A2540.toInt(), 0.9f),
                    adjustAlpha(0xFF0D1F38.toInt(), 0.7f),
                    adjustAlpha(eRingCyan, pulseA * 0.06f),
                    Color.TRANSPARENT
                ),
                floatArrayOf(0f, 0.4f, 0.75f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, backR, paint)
            paint.shader = null
        }

        if (!isDayMode) {
            // Perspective bands below the dial, fading outward
            for (i in 0 until 6) {
                val fi = i.toFloat()
                val ringR = radius * (1.05f + fi * 0.08f)
                // Ring alpha falls by 0.035 per band from 0.25 with a floor of 0.04, and the
                // stroke falls from 2 px with a floor of 0.5. The last band (i = 5) gets alpha
                // 0.075 and a 0.75 px stroke before the pulse is applied.
                val ringAlpha = (0.25f - 0.035f * fi).coerceAtLeast(0.04f) * pulseA
                val stroke = (2f - fi * 0.25f).coerceAtLeast(0.5f)
                paint.color = adjustAlpha(eRingCyan, ringAlpha)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = stroke
                canvas.save()
                val bandY = cy + radius * 0.55f
                // The vertical squash of 0.25 to 0.5 about bandY turns the circles into flat
                // ellipses below the dial; save/restore keeps the scale from leaking into later
                // draws.
                canvas.scale(1f, 0.25f + fi * 0.05f, cx, bandY)
                rectF.set(cx - ringR, bandY - ringR, cx + ringR, bandY + ringR)
                canvas.drawOval(rectF, paint)
                canvas.restore()
            }
            // Narrow vertical ellipses through the center
            for (i in 0 until 3) {
                val fi = i.toFloat()
                val ringR = radius * (0.95f + fi * 0.06f)
                paint.color = adjustAlpha(eRingCyan, (0.12f - fi * 0.03f) * pulseB)
                paint.strokeWidth = 0.8f
                canvas.save()
                // The horizontal squash about the center turns these circles into narrow upright
                // ellipses.
                canvas.scale(0.2f + fi * 0.04f, 1f, cx, cy)
                rectF.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
                canvas.drawOval(rectF, paint)
                canvas.restore()
            }
        }

        // Speed arc track
        val arcR = radius * 0.9f
        val arcW = radius * 0.06f
        paint.color = adjustAlpha(eRingDark, 0.8f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = arcW
        paint.strokeCap = Paint.Cap.ROUND
        rectF.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR)
        // The arc starts at 135 degrees (lower left) and spans 270, leaving a 90 degree gap at the
        // bottom. For example, 50 km/h gives a sweep of 135 degrees, ending at 270 (straight up).
        canvas.drawArc(rectF, 135f, 270f, false, paint)

        // The colored arc and tip are skipped under 1% so a near-zero speed draws no stray round
        // cap.
        if (speedRatio > 0.01f) {
            // Thresholds at 60 and 85 km/h pick cyan, amber and red.
            val arcColor = when {
                speedRatio < 0.6f -> eRingCyan
                speedRatio < 0.85f -> 0xFFFFD740.toInt()
                else -> 0xFFFF3D51.toInt()
            }
            // Wide soft halo, then the solid arc
            paint.color = adjustAlpha(arcColor, pulseA * 0.15f)
            paint.strokeWidth = arcW * 3f
            val sweep = speedRatio * 270f
            canvas.drawArc(rectF, 135f, sweep, false, paint)
            paint.color = adjustAlpha(arcColor, pulseA * 0.9f)
            paint.strokeWidth = arcW * 1.3f
            canvas.drawArc(rectF, 135f, sweep, false, paint)

            // Glowing leading tip
            val tipAngle = Math.toRadians((sweep + 135f).toDouble())
            val tipX = cx + cos(tipAngle).toFloat() * arcR
            val tipY = cy + sin(tipAngle).toFloat() * arcR
            val tipR = arcW * 4f
            paint.shader = RadialGradient(
                tipX, tipY, tipR, adjustAlpha(arcColor, pulseA * 0.6f), Color.TRANSPARENT, Shader.TileMode.CLAMP
            )
            paint.style = Paint.Style.FILL
            canvas.drawCircle(tipX, tipY, tipR, paint)
            paint.shader = null
        }

        // Inner rings
        paint.color = adjustAlpha(eRingCyan, pulseB * 0.18f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        val innerR1 = arcR * 0.78f
        rectF.set(cx - innerR1, cy - innerR1, cx + innerR1, cy + innerR1)
        canvas.drawOval(rectF, paint)
        paint.color = adjustAlpha(eRingCyan, pulseC * 0.08f)
        paint.strokeWidth = 0.8f
        val innerR2 = arcR * 0.65f
        rectF.set(cx - innerR2, cy - innerR2, cx + innerR2, cy + innerR2)
        canvas.drawOval(rectF, paint)

        // Tick marks every 10 km/h
        paint.color = adjustAlpha(eRingCyan, 0.3f)
        paint.strokeWidth = 1.5f
        // Eleven ticks over 270 degrees put one every 27 degrees, that is, one per 10 km/h of the
        // 100 km/h scale.
        for (i in 0..10) {
            val a = Math.toRadians((i / 10f * 270f + 135f).toDouble())
            val r1 = arcR + arcW * 0.8f
            val r2 = r1 + radius * 0.04f
            canvas.drawLine(
                cx + cos(a).toFloat() * r1, cy + r1 * sin(a).toFloat(),
                cx + cos(a).toFloat() * r2, cy + r2 * sin(a).toFloat(),
                paint
            )
        }
        paint.style = Paint.Style.FILL

        // Speed number — red when faults are active
        val hasFaults = data.faultCodes.isNotEmpty()
        val speedSize = radius * 1.0f
        textPaint.color = if (hasFaults) 0xFFFF3D51.toInt() else eTextWhite
        textPaint.textSize = speedSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The glow is left off in the fault state so the red number stays crisp; clearShadowLayer
        // below stops it carrying to later text.
        if (!hasFaults) {
            textPaint.setShadowLayer(radius * 0.15f, 0f, 0f, adjustAlpha(eRingCyan, pulseA * 0.35f))
        }
        val speedY = cy + speedSize * 0.3f
        canvas.drawText(speedInt.toString(), cx, speedY, textPaint)
        // The shadow is cleared before the unit label, since textPaint is shared across all text.
        textPaint.clearShadowLayer()
        textPaint.color = adjustAlpha(eTextWhite, 0.5f)
        textPaint.textSize = radius * 0.14f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        canvas.drawText("km/h", cx, speedY + radius * 0.2f, textPaint)

        // Over-rev warning, blinking
        if (isRpmAtTop(data)) {
            textPaint.color = adjustAlpha(0xFFFF3D51.toInt(), if (sin(glowPhase * 4f) > 0f) 1f else 0.25f)
            textPaint.textSize = radius * 0.16f
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            canvas.drawText("DANGER", cx, cy - radius * 0.55f, textPaint)
            textPaint.textSize = radius * 0.12f
            canvas.drawText("PLEASE SLOW DOWN", cx, cy - radius * 0.4f, textPaint)
        }

        // ODO / hours / energy line, with regen energy appended when present
        val odoY = cy + arcR * 0.82f
        textPaint.color = eTextDim
        val smallSize = radius * 0.1f
        textPaint.textSize = smallSize
        textPaint.typeface = Typeface.MONOSPACE
        // Regen energy below 0.005 kWh would print as 0.00, so it is omitted.
        val regen = if (data.regenKwh > 0.005f) "  \u21a9%.2f".format(data.regenKwh) else ""
        val odo = "ODO  %.1f km   %.1f h   %.2f kWh".format(
            effectiveTotalKm(data, latestBmsData), data.totalHours, data.kwhUsed
        )
        canvas.drawText(odo + regen, cx, odoY, textPaint)

        // Fault chip with a clear button
        faultClearRect.set(0f, 0f, 0f, 0f)
        if (hasFaults) {
            val chipY = odoY + arcW
            paint.color = adjustAlpha(0xFFFF3D51.toInt(), 0.12f)
            val chipHalfW = radius * 0.7f
            val chipTop = chipY - smallSize
            val chipRight = cx + chipHalfW
            val chipBottom = chipTop + smallSize + 12f
            rectF.set(cx - chipHalfW, chipTop, chipRight, chipBottom)
            canvas.drawRoundRect(rectF, 4f, 4f, paint)
            textPaint.color = 0xFFFF3D51.toInt()
            textPaint.textSize = smallSize
            textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(data.faultCodes.joinToString(" | "), cx - radius * 0.6f, chipY, textPaint)

            val btnW = smallSize * 3f
            val btnLeft = chipRight - btnW - 4f
            val btnRight = btnLeft + btnW
            paint.color = 0xFFFF3D51.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            rectF.set(btnLeft, chipTop, btnRight, chipBottom)
            canvas.drawRoundRect(rectF, 4f, 4f, paint)
            paint.style = Paint.Style.FILL
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("CLR", btnLeft + btnW / 2, chipY, textPaint)
            // This rect must match the outlined button drawn just above, because touch handling
            // reads faultClearRect for the CLR hit test.
            faultClearRect.set(btnLeft, chipTop, btnRight, chipBottom)
        }
    }
}
