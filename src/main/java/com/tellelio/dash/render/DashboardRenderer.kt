package com.tellelio.dash.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Environment

import androidx.core.content.ContextCompat

import com.tellelio.dash.BatteryConfig
import com.tellelio.dash.R
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData

import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.math.sin

/**
 * Renders the dashboard onto a single Canvas.
 * Themes: Cyber, Classic, Day, Auto (day/night by clock) and Boat.
 */
object DashboardRenderer {

    // Default theme colors (Cyber — dark)
    private const val BG_DARK = 0xFF080E1A.toInt()
    /**
     * Dark Cyber palette; applyThemeColors copies these into the e* fields when neither Boat nor
     * day mode applies.
     */
    private const val BG_PANEL = 0xFF0D1829.toInt()
    private const val BG_STRIP = 0xFF111E33.toInt()
    private const val RING_DARK = 0xFF1A3050.toInt()
    private const val RING_CYAN = 0xFF00D4FF.toInt()
    private const val TEXT_WHITE = 0xFFEEF4FF.toInt()
    private const val TEXT_DIM = 0xFF4A6080.toInt()
    private const val TEXT_CYAN = 0xFF00C8F0.toInt()
    private const val BAR_BG = 0xFF152238.toInt()

    private const val ACCENT_GREEN = 0xFF00E676.toInt()
    private const val ACCENT_ORANGE = 0xFFFF9100.toInt()
    private const val ACCENT_RED = 0xFFFF3D51.toInt()
    private const val ACCENT_YELLOW = 0xFFFFD740.toInt()

    // Effective (runtime) theme colors — set each frame by [applyThemeColors].
    private var eBg = BG_DARK
    private var ePanel = BG_PANEL
    private var eStrip = BG_STRIP
    private var eTextWhite = TEXT_WHITE
    private var eTextDim = TEXT_DIM
    private var eTextCyan = TEXT_CYAN
    private var eRingCyan = RING_CYAN
    private var eRingDark = RING_DARK
    private var eBarBg = BAR_BG

    // Day (light) palette — used by THEME_DAY and by THEME_AUTO in daytime
    private const val DAY_BG = 0xFFD8E8F4.toInt()
    private const val DAY_PANEL = 0xFFEEF3F8.toInt()
    private const val DAY_STRIP = 0xFFC4D4E2.toInt()
    private const val DAY_RING_DARK = 0xFFB0C4D4.toInt()
    private const val DAY_RING_CYAN = 0xFF0099CC.toInt()
    private const val DAY_TEXT_PRI = 0xFF1A2A3A.toInt()
    private const val DAY_TEXT_DIM = 0xFF5A6A7A.toInt()
    private const val DAY_TEXT_CYAN = 0xFF006088.toInt()
    private const val DAY_BAR_BG = 0xFFBBCCD8.toInt()

    // Boat palette — teal on deep blue-gray.
    private const val BOAT_BG = 0xFF0B1929.toInt()
    private const val BOAT_COMPASS_BG = 0xFF0A1E30.toInt()
    private const val BOAT_ROSE = 0xFF00897B.toInt()
    private const val BOAT_RING_DARK = 0xFF1A3850.toInt()
    private const val BOAT_TEXT_PRI = 0xFFE0ECF8.toInt()
    private const val BOAT_TEXT_DIM = 0xFF4A7090.toInt()
    private const val BOAT_TEAL = 0xFF00BCD4.toInt()
    private const val BOAT_NEEDLE = 0xFFFF5722.toInt()
    private const val BOAT_STRIP = 0xFF122840.toInt()
    private const val BOAT_PANEL = 0xFF0F2236.toInt()
    private const val BOAT_BAR_BG = 0xFF152840.toInt()

    // Re-pick the effective theme colors. Auto flips by local clock (day 07–19).
    private var isDayMode = false
    private fun applyThemeColors() {
        isDayMode = when (theme) {
            com.tellelio.dash.render.DashboardRenderer.THEME_DAY -> true
            com.tellelio.dash.render.DashboardRenderer.THEME_AUTO -> {
                val h = Calendar.getInstance()
                    .get(Calendar.HOUR_OF_DAY)
                // Day runs from 07:00 up to 18:59; hour 19 and later, and before 7, use the dark
                // palette.
                h in 7..18
            }
            else -> false
        }
        // Boat is checked before isDayMode, so Boat keeps its palette even if the day flag were
        // set; Classic falls through to the dark or day palette like Cyber.
        if (theme == com.tellelio.dash.render.DashboardRenderer.THEME_BOAT) {
            eBg = BOAT_BG
            ePanel = BOAT_PANEL
            eStrip = BOAT_STRIP
            eTextWhite = BOAT_TEXT_PRI
            eTextDim = BOAT_TEXT_DIM
            eTextCyan = BOAT_TEAL
            eRingCyan = BOAT_TEAL
            eRingDark = BOAT_RING_DARK
            eBarBg = BOAT_BAR_BG
        } else if (isDayMode) {
            eBg = DAY_BG
            ePanel = DAY_PANEL
            eStrip = DAY_STRIP
            eTextWhite = DAY_TEXT_PRI
            eTextDim = DAY_TEXT_DIM
            eTextCyan = DAY_TEXT_CYAN
            eRingCyan = DAY_RING_CYAN
            eRingDark = DAY_RING_DARK
            eBarBg = DAY_BAR_BG
        } else {
            eBg = BG_DARK
            ePanel = BG_PANEL
            eStrip = BG_STRIP
            eTextWhite = TEXT_WHITE
            eTextDim = TEXT_DIM
            eTextCyan = TEXT_CYAN
            eRingCyan = RING_CYAN
            eRingDark = RING_DARK
            eBarBg = BAR_BG
        }
    }



    private const val TURN_GREEN = 0xFF00E676.toInt()
    private const val TURN_BLINK_HALF_MS = 400L
    private const val DANGER_SPEED_KMH = 40f
    private const val RPM_REF_VALUE = 6000f
    /** Speed (km/h) that maps to [RPM_REF_VALUE] when RPM is derived from GPS speed. */
    private const val RPM_REF_SPEED_KMH = 45f
    /** GPS speeds below this (km/h) are shown as 0. */
    private const val GPS_SPEED_DEAD_BAND_KMH = 2f
    private const val GEAR_YELLOW = 0xFFFFD740.toInt()

    private const val CLASSIC_BG = 0xFF080E14.toInt()
    // Frosted-glass tile tints.
    private const val CLASSIC_GLASS_BG = 0x22FFFFFF.toInt()
    private const val CLASSIC_GLASS_BORDER = 0x44FFFFFF.toInt()
    private const val CLASSIC_ARC_CYAN = 0xFF00E5CC.toInt()

    // Callbacks + bitmaps (loaded in init)
    private var controllerEnabled = true
    @Volatile private var onTurnBeep: (() -> Unit)? = null
    private var relayMode = "auto"
    private var relayClosed = false
    private var logoBitmap: Bitmap? = null
    private var bgBitmap: Bitmap? = null

    private var usbModeActive = false
    private var showAlerts = true

    // Incoming notification banner shown across the top of the screen.
    @Volatile private var bannerTitle: String? = null
    @Volatile private var bannerBody: String? = null

    // GPS state
    private var gpsActive = false
    @Volatile private var gpsLastFixMs: Long = 0L
    private var gpsSpeed = 0f

    // GPS odometer
    @Volatile private var gpsTotalKm = 0f
    @Volatile private var gpsSessionKm = 0f

    // Last GPS fix details
    @Volatile private var lastLat: Double? = null
    @Volatile private var lastLng: Double? = null
    @Volatile private var lastAccuracyM: Float? = null

    // Trip reset request flag
    @Volatile var resetTrip = false

    // Last session km/kWh, reused while the session energy is still too small to compute a new one.
    @Volatile private var lastGoodSessionKmPerKwh: Float = 0f

    // Fault-clear request flag
    @Volatile var clearFaults = false

    private var theme = 0 // 0=Cyber, 1=Classic, 2=Day, 3=Auto(day 07–19), 4=Boat

    const val THEME_CYBER = 0
    const val THEME_CLASSIC = 1
    const val THEME_DAY = 2
    const val THEME_AUTO = 3
    const val THEME_BOAT = 4

    // Fallback efficiency when no consumption data is available
    private const val DEFAULT_KM_PER_KWH = 10f

    // Gauge scales
    private var maxAmps = 150f
    private var maxRpm = 5000f

    // Last turn-signal states
    private var lastLeftTurn = false
    private var lastRightTurn = false

    /** Battery total capacity in kWh from BatteryConfig. */
    private fun getBatteryTotalKwh(): Float = BatteryConfig.batteryTotalWh / 1000f

    /**
     * SOC to display. Manual battery mode estimates SOC from the effective voltage;
     * otherwise BMS SOC when a BMS is connected, else the controller SOC.
     */
    private fun effectiveSoc(data: FarDriverData, bmsData: BmsData): Int {
        // In manual mode a voltage of 0 or less skips the estimate and falls back to BMS or
        // controller SOC.
        if (BatteryConfig.batteryManual) {
            val v = effectiveVoltage(data, bmsData)
            if (v > 0f) return BatteryConfig.estimateSoc(v)
        }
        return if (bmsData.connected) bmsData.soc else data.soc
    }

    private fun drawHiBeamIcon(canvas: Canvas, x: Float, y: Float, size: Float, on: Boolean) {
        if (!on) return
        val cBlue = 0xFF2EA8FF.toInt()
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cBlue }

        // High beam: concave D-shape + 3 horizontal light rays.
        p.style = Paint.Style.STROKE
        // Stroke widths scale with size, so the icon keeps its proportions at any size.
        p.strokeWidth = size * 0.10f
        p.strokeCap = Paint.Cap.ROUND
        val bx = x + size * 0.32f
        val by = y + size * 0.5f
        val dr = size * 0.30f
        // Uses the shared rectF, so this must not be called while another drawing step still needs
        // rectF's bounds.
        rectF.set(bx - dr, by - dr, bx + dr, by + dr)
        // Sweeps 180° from the bottom through the left side, giving the rounded back of the D.
        canvas.drawArc(rectF, 90f, 180f, false, p)

        p.strokeWidth = size * 0.07f
        val armGap = dr * 0.55f
        val armStartX = x + size * 0.40f
        val armEndX = x + size * 0.92f
        canvas.drawLine(armStartX, by - armGap, armEndX, by - armGap, p)
        canvas.drawLine(armStartX, by, armEndX, by, p)
        canvas.drawLine(armStartX, by + armGap, armEndX, by + armGap, p)

        // Glow halo.
        val glowP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = adjustAlpha(cBlue, 0.3f)
            maskFilter = BlurMaskFilter(size * 0.25f, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawCircle(bx, by, dr * 1.2f, glowP)
    }

    /**
     * Effective voltage to display. BMS pack voltage is preferred when a BMS is
     * connected and reports a voltage; otherwise the controller voltage.
     */
    private fun effectiveVoltage(data: FarDriverData, bmsData: BmsData): Float =
        if (bmsData.connected && bmsData.totalVoltage > 0f) bmsData.totalVoltage
        else data.voltage

    /**
     * Effective total odometer = largest of the controller odometer, the GPS total
     * and the BMS ECU total.
     */
    private fun effectiveTotalKm(data: FarDriverData, bmsData: BmsData): Float {
        // Taking the largest value means a source that reads 0 or lags never lowers the displayed
        // total.
        var total = data.totalKm
        if (gpsTotalKm > total) total = gpsTotalKm
        if (bmsData.ecuTotalKm > total) total = bmsData.ecuTotalKm
        return total
    }

    /**
     * Effective km/kWh: session value when enough session data exists; the last good
     * session value while session energy is still too small; then ECU lifetime data;
     * otherwise [DEFAULT_KM_PER_KWH].
     */
    private fun effectiveKmPerKwh(data: FarDriverData, bmsData: BmsData): Float {
        // Negative kwhUsed is treated as zero, so it can never flip the sign of the ratio.
        val sessionKwh = data.kwhUsed.coerceAtLeast(0f)
        // Needs more than 3 km and 0.2 kWh this session; e.g. 12 km on 0.8 kWh gives 15 km/kWh,
        // clamped to 3–60.
        if (data.sessionKm > 3f && sessionKwh > 0.2f) {
            val kmPerKwh = (data.sessionKm / sessionKwh).coerceIn(3f, 60f)
            lastGoodSessionKmPerKwh = kmPerKwh
            return kmPerKwh
        }
        // Between 3 km and the 0.2 kWh threshold the last good value is reused; it stays 0 until
        // one is stored, so this step is skipped before then.
        if (data.sessionKm > 3f && lastGoodSessionKmPerKwh > 0f) return lastGoodSessionKmPerKwh

        val ecuTotalKm = bmsData.ecuTotalKm
        val ecuLifetimeKwh = bmsData.ecuLifetimeKwh
        // Lifetime ECU data counts only past 50 km and 5 kWh; e.g. 600 km on 40 kWh gives 15
        // km/kWh.
        if (ecuTotalKm > 50f && ecuLifetimeKwh > 5f)
            return (ecuTotalKm / ecuLifetimeKwh).coerceIn(3f, 60f)

        return DEFAULT_KM_PER_KWH
    }


    // ══════════════════════════════════════════════════════════════════════════
    // GPS-derived substitutes — only used when the controller is disabled.
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Speed to display. Controller enabled → controller speed.
     * Otherwise GPS speed with the dead-band applied.
     */
    private fun effectiveSpeed(data: FarDriverData): Float =
        if (controllerEnabled) data.speedKmh
        else gpsSpeed.coerceAtLeast(0f).let { if (it < GPS_SPEED_DEAD_BAND_KMH) 0f else it }

    /**
     * Consumption per 10 km in kWh.
     * Fallbacks: ECU session → ECU lifetime → range-calculated → 0.0
     */
    private fun consumptionPer10Km(data: FarDriverData, bmsData: BmsData): Float {
        val sessionKwh = data.kwhUsed.coerceAtLeast(0f)

        // Tier 1 — ECU session data
        if (data.sessionKm > 2f && sessionKwh > 0.1f)
            return (sessionKwh / data.sessionKm * 10f).coerceIn(0.05f, 9.99f)

        // Tier 2 — Lifetime ECU data
        if (bmsData.ecuTotalKm > 1f && bmsData.ecuLifetimeKwh > 0.1f)
            return (bmsData.ecuLifetimeKwh / bmsData.ecuTotalKm * 10f).coerceIn(0.05f, 9.99f)

        // Tier 3 — Battery capacity over the estimated range
        val range = effectiveRange(data, bmsData)
        // Returns 0 when SOC is unknown, which prevents a divide by zero.
        if (range > 0)
            return (getBatteryTotalKwh() * 10f / range).coerceIn(0.05f, 9.99f)

        return 0f  // no data yet
    }

    /**
     * RPM to display.
     * Controller enabled → controller RPM.
     * Otherwise derived from GPS speed: 45 km/h maps to 6000 RPM (top of scale).
     */
    private fun effectiveRpm(data: FarDriverData): Int {
        if (controllerEnabled) return data.rpm
        // GPS substitute: linear map from speed to 0–6000 RPM
        return (effectiveSpeed(data) / RPM_REF_SPEED_KMH * RPM_REF_VALUE)
            .toInt().coerceIn(0, 6000)
    }

    /**
     * True in GPS mode (controller disabled) when speed reaches [DANGER_SPEED_KMH].
     */
    private fun isRpmAtTop(data: FarDriverData): Boolean =
        !controllerEnabled && effectiveSpeed(data) >= DANGER_SPEED_KMH

    var gpsTimeMs: Long = 0L
    var gpsBearing: Float = 0f

    /**
     * Current date/time for the clock: GPS fix time when available,
     * otherwise the system clock.
     */
    fun clockDate(): Date =
        if (gpsTimeMs > 0L) Date(gpsTimeMs)
        else Date()

    /**
     * Total distance remaining in km: remaining energy (SOC × battery capacity from
     * BatteryConfig) times [effectiveKmPerKwh], clamped to 0–999.
     */
    private fun effectiveRange(data: FarDriverData, bmsData: BmsData): Int {
        // Use BMS SOC when available, fall back to ECU SOC
        val displaySoc = when {
            // A BMS SOC of 0 counts as missing and falls through to the controller SOC; if both
            // are 0 the range is 0.
            bmsData.connected && bmsData.soc > 0 -> bmsData.soc
            data.soc > 0 -> data.soc
            else -> return 0
        }

        val socFraction = displaySoc / 100f
        val remainingKwh = socFraction * getBatteryTotalKwh()
        if (remainingKwh <= 0f) return 0

        // e.g. 80% of a 2 kWh pack is 1.6 kWh; at 15 km/kWh that gives 24 km.
        return (remainingKwh * effectiveKmPerKwh(data, bmsData)).toInt().coerceIn(0, 999)
    }

    // Reusable paint objects (avoid allocation per frame)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF = RectF()
    private val path = Path()

    // Animation state
    private var glowPhase = 0f
    private var demoMode = false

    // Status strings
    private var fdStatus = "FD: --"
    private var bmsStatus = "BMS: --"
    private var gpsTime = ""

    // Tap targets, updated while drawing.
    private var bannerTapRect = RectF()
    private var gearButtonRect = RectF()
    private var resetButtonRect = RectF()
    private var bmsButtonRect = RectF()
    private var faultClearRect = RectF()

    // Latest received data
    private var latestData = FarDriverData()
    private var latestBmsData = BmsData()

    private val demoBmsData = BmsData(
        listOf(3.921f, 3.918f, 3.925f, 3.920f, 3.917f, 3.923f, 3.919f,
            3.922f, 3.916f, 3.924f, 3.921f, 3.918f, 3.925f, 3.920f, 3.917f, 3.923f, 3.919f),
        17,
        66.7f,
        -2.5f,
        -166.75f,
        85,
        22.4f,
        21.8f,
        25.1f,
        102.0f,
        120.0f,
        12,
        98,
        0.009f,
        3.916f,
        3.925f,
        true
    )

    fun init(context: Context) {
        // Bitmaps load only once; repeated init calls keep the existing ones.
        if (logoBitmap == null) {
            // Uses the drawable's bitmap when it is a BitmapDrawable, else decodes the resource
            // directly.
            logoBitmap = (ContextCompat.getDrawable(context, R.drawable.logo_tellelio) as? BitmapDrawable)?.bitmap
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.logo_tellelio)
        }
        if (bgBitmap == null) {
            // Optional custom background: first existing file wins.
            val dir = File(Environment.getExternalStorageDirectory(), "TellelioDash")
            // Checked in this order; the first existing file is decoded and init returns at once.
            for (name in listOf("bg.png", "bg.jpg", "bg.jpeg")) {
                val file = File(dir, name)
                if (file.exists()) {
                    bgBitmap = BitmapFactory.decodeFile(file.absolutePath)
                    return
                }
            }
        }
    }

    fun draw(canvas: Canvas, w: Int, h: Int, data: FarDriverData, bmsData: BmsData = BmsData()) {
        // Demo BMS values replace the real ones only when demo mode is on and no BMS is connected,
        // so a live BMS always wins.
        val bms = if (demoMode && !bmsData.connected) demoBmsData else bmsData

        glowPhase += 0.03f
        // Wraps the phase at 2π (6.2831855) so the sin-based pulse and blink stay continuous while
        // the float stays small; at 0.03 per frame one cycle is about 209 frames.
        if (glowPhase > 6.2831855f) glowPhase -= 6.2831855f

        // Must run before any theme draw call, because every draw reads the e* colors picked here.
        applyThemeColors()
        val wf = w.toFloat()
        val hf = h.toFloat()
        when (theme) {
            THEME_CLASSIC -> drawClassicTheme(canvas, wf, hf, data, bms)
            THEME_BOAT -> drawBoatTheme(canvas, wf, hf, data, bms)
            else -> drawCyberTheme(canvas, wf, hf, data, bms)
        }
        // Alert banners are drawn after the theme and the incoming banner last, so the
        // notification sits on top of any alert.
        if (showAlerts) {
            drawPackErrorBanner(canvas, wf, hf, bms)
            drawLowBatteryBanner(canvas, wf, hf, data, bms)
            drawCellUnderVoltageBanner(canvas, wf, hf, bms)
        }
        drawIncomingBanner(canvas, wf, hf)
    }

    private fun drawIncomingBanner(canvas: Canvas, wf: Float, hf: Float) {
        val title = bannerTitle
        // With no title the tap rectangle is cleared, so a stale banner area no longer takes taps.
        if (title == null) {
            bannerTapRect.setEmpty()
            return
        }
        var body = bannerBody ?: ""

        val bh = hf * 0.14f
        val margin = wf * 0.02f
        val pad = bh * 0.15f
        val right = wf - margin
        val bottom = margin + bh

        paint.color = 0xFF114488.toInt()
        rectF.set(margin, margin, right, bottom)
        canvas.drawRoundRect(rectF, 12f, 12f, paint)
        // Pulsing border
        paint.color = adjustAlpha(TEXT_CYAN, sin(glowPhase * 2f) * 0.3f + 0.7f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        canvas.drawRoundRect(rectF, 12f, 12f, paint)
        // Shared paint is reset to FILL because later draws assume the fill style.
        paint.style = Paint.Style.FILL
        // The whole banner is the tap target, close mark included.
        bannerTapRect.set(margin, margin, right, bottom)

        // Close mark in the top-right corner
        val closeSize = bh * 0.28f
        val closeHalf = closeSize / 2f
        textPaint.color = -1
        // textPaint is shared, so typeface, size, color and align are set again before each use.
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = closeSize
        textPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("\u00d7", right - 16f - closeHalf, margin + 8f + closeHalf + closeSize * 0.36f, textPaint)

        textPaint.color = -1
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textSize = bh * 0.32f
        val textX = margin + 20f
        canvas.drawText("\u2709  $title", textX, margin + pad + textPaint.textSize, textPaint)

        // Title is bold; the body goes back to the default typeface.
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = bh * 0.22f
        textPaint.color = 0xFFCFE9FF.toInt()
        // Shorten the body with "..." until it fits
        val maxWidth = wf - margin * 2f - 40f - closeSize
        // Drops four characters and appends "...", so each pass shortens the body by one; stops at
        // 3 characters or fewer, so a very short body is drawn as is even if it overflows.
        while (textPaint.measureText(body) > maxWidth && body.length > 3) {
            body = body.substring(0, body.length - 4) + "..."
        }
        canvas.drawText(body, textX, bottom - pad, textPaint)
    }

    private fun hasCellUnderVoltage(bms: BmsData): Boolean =
        bms.connected && bms.minCell in 0.5f..3.0f

    private fun drawCellUnderVoltageBanner(canvas: Canvas, wf: Float, hf: Float, bms: BmsData) {
        if (!hasCellUnderVoltage(bms)) return

        val bh = hf * 0.12f
        // Blinking background
        val alpha = if (sin(glowPhase * 4f) > 0f) 1f else 0.15f
        paint.color = adjustAlpha(0xFFB71C1C.toInt(), alpha)
        rectF.set(0f, 0f, wf, bh)
        canvas.drawRect(rectF, paint)

        textPaint.color = -1
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = bh * 0.34f
        val cx = wf / 2f
        canvas.drawText("\u26a0 CHARGE NOW", cx, bh * 0.42f, textPaint)
        textPaint.textSize = bh * 0.24f
        canvas.drawText(
            String.format("cell at %.2fV \u2014 will be damaged below 3.0V", bms.minCell),
            cx, bh * 0.8f, textPaint
        )
    }

}
