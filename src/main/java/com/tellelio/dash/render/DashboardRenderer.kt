/*
 * Draws one complete dashboard frame onto an Android Canvas from controller data (FarDriverData),
 * battery data (BmsData) and the GPS fields held on this object. Each draw call does three things
 * in order: it advances the shared glowPhase animation clock, picks the effective colors for the
 * current theme, and dispatches to the Cyber, Classic or Boat layout. Day and Auto reuse the Cyber
 * layout with the light colors. Alert banners and then the notification banner are painted over
 * the layout. Shown values such as speed, SOC, range and consumption come from the effective*
 * helpers, which fall back from BMS to controller to GPS or to a default. All helpers share one
 * Paint, one text Paint, one RectF and one Path, so each must set the properties it needs and must
 * not rely on what an earlier helper left; the tap rectangles are rewritten during drawing for
 * touch hit-testing.
 */
package com.tellelio.dash.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Environment

import androidx.core.content.ContextCompat

import com.tellelio.dash.BatteryConfig
import com.tellelio.dash.R
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders the dashboard onto a single Canvas.
 * Themes: Cyber, Classic, Day, Auto (day/night by clock) and Boat.
 */
object DashboardRenderer {

    // Default theme colors (Cyber — dark)
    private const val BG_DARK = 0xFF080E1A.toInt()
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
        // Hours 7..18 inclusive mean 07:00 through 18:59 count as day, so the light palette ends
        // at 19:00. The clock is read on every frame, so the switch happens on the first frame
        // after the hour changes.
        isDayMode = when (theme) {
            THEME_DAY -> true
            THEME_AUTO -> {
                val h = Calendar.getInstance()
                    .get(Calendar.HOUR_OF_DAY)
                h in 7..18
            }
            else -> false
        }
        // Boat is tested before day mode and always wins. For THEME_BOAT isDayMode is already
        // false, because only DAY and AUTO set it. drawHolographicSpeed also reads isDayMode to
        // leave out the dark backdrop and the perspective rings.
        if (theme == THEME_BOAT) {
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
    /**
     * Threshold for isRpmAtTop. The DANGER / PLEASE SLOW DOWN warning shows at 40 km/h and above,
     * and only while the controller is disabled.
     */
    private const val DANGER_SPEED_KMH = 40f
    /**
     * Top of the GPS-derived RPM scale; effectiveRpm also clamps its estimate to 6000.
     */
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
    var controllerEnabled = true
    @Volatile
    var onTurnBeep: (() -> Unit)? = null
    /**
     * Read only by drawRelayPill. "open" and "closed" force the pill's state; any other value is
     * treated as automatic and follows relayClosed.
     */
    private var relayMode = "auto"
    private var relayClosed = false
    /**
     * Set once by init. While null, the bottom strips leave the logo out.
     */
    private var logoBitmap: Bitmap? = null
    /**
     * Optional image drawn faintly inside the Cyber speed dial. While it is null, a procedural
     * radial backdrop is drawn instead, but only in dark mode.
     */
    private var bgBitmap: Bitmap? = null

    private var usbModeActive = false

    /** Set by UsbSerialClient while its USB link is the active source. */
    fun setUsbModeActive(active: Boolean) { usbModeActive = active }

    /**
     * When false, draw skips the pack-error, low-battery and cell under-voltage banners. The
     * incoming notification banner is still drawn.
     */
    var showAlerts = true  // show alerts panel

    // Incoming notification banner shown across the top of the screen.
    @Volatile var bannerTitle: String? = null
    /**
     * Optional second banner line. Null is drawn as an empty string, and it is only shown while
     * bannerTitle is non-null.
     */
    @Volatile var bannerBody: String? = null

    // GPS state
    var gpsActive = false
    @Volatile var gpsLastFixMs = 0L  // time when last fix received
    /**
     * GPS speed in km/h. effectiveSpeed uses it only when controllerEnabled is false, and the Boat
     * compass converts it to mph for its GPS line.
     */
    var gpsSpeed    = 0f

    // GPS odometer
    @Volatile var gpsTotalKm   = 0f  // total accumulated GPS distance
    @Volatile var gpsSessionKm = 0f  // session distance

    // Last GPS fix details
    @Volatile var lastLat: Double? = null       // last known latitude
    @Volatile var lastLng: Double? = null       // last known longitude
    @Volatile var lastAccuracyM: Float? = null  // GPS accuracy in metres

    // Trip reset request flag
    @Volatile var resetTrip = false

    // Last session km/kWh, reused while the session energy is still too small to compute a new one.
    @Volatile private var lastGoodSessionKmPerKwh: Float = 0f

    // Fault-clear request flag
    @Volatile var clearFaults = false

    /**
     * Read by draw and applyThemeColors on every frame, so a change takes effect on the next
     * frame. Values outside 0–4 fall through to the Cyber layout with the dark palette.
     */
    var theme = 0 // 0=Cyber, 1=Classic, 2=Day, 3=Auto(day 07–19), 4=Boat

    const val THEME_CYBER = 0
    const val THEME_CLASSIC = 1
    const val THEME_DAY = 2
    const val THEME_AUTO = 3
    const val THEME_BOAT = 4

    // Fallback efficiency when no consumption data is available
    private const val DEFAULT_KM_PER_KWH = 10f

    // Gauge scales
    private var maxAmps = 150f
    /**
     * Full-scale values. Ampere bars divide |current| by maxAmps, and RPM bars and the Classic
     * gauge divide by maxRpm, with ratios clamped to 1 when drawn. The Classic gauge also derives
     * its tick count from maxRpm.
     */
    private var maxRpm = 5000f

    // Last turn-signal states
    private var lastLeftTurn = false
    /**
     * Blink state from the previous frame. drawVehicleIndicators keeps it so onTurnBeep fires only
     * on the off-to-lit edge, not on every lit frame.
     */
    private var lastRightTurn = false

    /** Battery total capacity in kWh from BatteryConfig. */
    private fun getBatteryTotalKwh(): Float = BatteryConfig.batteryTotalWh / 1000f

    /**
     * SOC to display. Manual battery mode estimates SOC from the effective voltage;
     * otherwise BMS SOC when a BMS is connected, else the controller SOC.
     */
    private fun effectiveSoc(data: FarDriverData, bmsData: BmsData): Int {
        // In manual battery mode the SOC is estimated from voltage by BatteryConfig.estimateSoc. A
        // voltage of 0 or less skips this and falls through to the reported SOC below.
        if (BatteryConfig.batteryManual) {
            val v = effectiveVoltage(data, bmsData)
            if (v > 0f) return BatteryConfig.estimateSoc(v)
        }
        // A connected BMS reporting 0 % is shown as 0 here. effectiveRange differs: it also
        // requires the BMS SOC to be above 0 before using it.
        return if (bmsData.connected) bmsData.soc else data.soc
    }

    /**
     * Draws a high-beam telltale in a size×size box at (x, y): a left half-circle outline, three
     * horizontal rays to its right and a blurred halo. When on is false it returns without
     * drawing. It builds its own Paints rather than the shared paint, so its blur mask and stroke
     * settings stay local, but it still overwrites the shared rectF.
     */
    private fun drawHiBeamIcon(canvas: Canvas, x: Float, y: Float, size: Float, on: Boolean) {
        if (!on) return
        val cBlue = 0xFF2EA8FF.toInt()
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cBlue }

        // High beam: concave D-shape + 3 horizontal light rays.
        p.style = Paint.Style.STROKE
        p.strokeWidth = size * 0.10f
        p.strokeCap = Paint.Cap.ROUND
        val bx = x + size * 0.32f
        val by = y + size * 0.5f
        val dr = size * 0.30f
        rectF.set(bx - dr, by - dr, bx + dr, by + dr)
        // Start angle 90° with a 180° sweep covers the left half of the circle, because Android
        // angles run clockwise from 3 o'clock; this gives the D its curved back.
        canvas.drawArc(rectF, 90f, 180f, false, p)

        p.strokeWidth = size * 0.07f
        // Rays sit on the center line and 55% of the radius above and below it. For example, size
        // 20 gives dr 6 and ray offsets of 3.3 px.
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
        // The halo radius is 1.2 × dr, blurred by a quarter of the icon size. It is drawn last, so
        // it lies over the strokes.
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
        // Taking the largest value lets whichever source has counted furthest win. For example,
        // controller 1200.4, GPS 1210.0 and BMS ECU 0 give 1210.0. Because nothing is subtracted,
        // the result is never below the controller odometer.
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
        // Negative energy readings are clamped to 0 before any ratio is taken.
        val sessionKwh = data.kwhUsed.coerceAtLeast(0f)
        // The session tier needs more than 3 km and 0.2 kWh. For example, 12 km on 0.6 kWh gives
        // 20 km/kWh. Every result is clamped to 3–60, so 30 km on 0.4 kWh (75) shows as 60.
        if (data.sessionKm > 3f && sessionKwh > 0.2f) {
            val kmPerKwh = (data.sessionKm / sessionKwh).coerceIn(3f, 60f)
            // Remembered so that later frames, where the session energy check fails but the
            // distance check passes, still show this value instead of dropping to lifetime or
            // default data.
            lastGoodSessionKmPerKwh = kmPerKwh
            return kmPerKwh
        }
        // Applies only while the session distance exceeds 3 km. A stored value of 0 means no
        // session ratio has been computed since start.
        if (data.sessionKm > 3f && lastGoodSessionKmPerKwh > 0f) return lastGoodSessionKmPerKwh

        val ecuTotalKm = bmsData.ecuTotalKm
        val ecuLifetimeKwh = bmsData.ecuLifetimeKwh
        // The lifetime tier needs more than 50 km and 5 kWh of ECU history, with the same 3–60
        // clamp. For example, 4000 km over 200 kWh gives 20 km/kWh.
        if (ecuTotalKm > 50f && ecuLifetimeKwh > 5f)
            return (ecuTotalKm / ecuLifetimeKwh).coerceIn(3f, 60f)

        // With no usable data, range and consumption are both computed at 10 km/kWh.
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
        // Tiers are tried in order and the first with enough data wins. Every result is clamped to
        // 0.05–9.99 kWh, which keeps it to one digit before the decimal point in the "%.2f kWh /
        // 10km" text.
        val sessionKwh = data.kwhUsed.coerceAtLeast(0f)

        // Tier 1 — ECU session data
        if (data.sessionKm > 2f && sessionKwh > 0.1f)
            // Example: 0.5 kWh over 4 km gives 0.5 / 4 × 10 = 1.25 kWh per 10 km.
            return (sessionKwh / data.sessionKm * 10f).coerceIn(0.05f, 9.99f)

        // Tier 2 — Lifetime ECU data
        if (bmsData.ecuTotalKm > 1f && bmsData.ecuLifetimeKwh > 0.1f)
            // Example: 150 kWh over 2000 km gives 0.75 kWh per 10 km.
            return (bmsData.ecuLifetimeKwh / bmsData.ecuTotalKm * 10f).coerceIn(0.05f, 9.99f)

        // Tier 3 — the km/kWh behind the estimated range
        val range = effectiveRange(data, bmsData)
        // Returns 0 when SOC is unknown, so nothing is shown before a charge is known.
        if (range > 0)
            // Inverts effectiveKmPerKwh, which may itself be the session, last good, lifetime or
            // default value. With the default 10 km/kWh this yields 1.00. Both calls here go
            // through effectiveKmPerKwh, so they can update lastGoodSessionKmPerKwh.
            return (10f / effectiveKmPerKwh(data, bmsData)).coerceIn(0.05f, 9.99f)

        // drawRightInfo leaves the consumption line out when it receives 0.
        return 0f  // no data yet
    }

    /**
     * RPM to display.
     * Controller enabled → controller RPM.
     * Otherwise derived from GPS speed: 45 km/h maps to 6000 RPM (top of scale).
     */
    private fun effectiveRpm(data: FarDriverData): Int {
        // Controller RPM is passed through as reported. The GPS estimate is linear: 30 km/h gives
        // 30 / 45 × 6000 = 4000, and 50 km/h gives 6666, which is clamped to 6000. Callers divide
        // by maxRpm (5000), so GPS estimates above 5000 show as full bars while the number shows
        // the real estimate.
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

    /**
     * Epoch milliseconds of the last GPS fix time. A value of 0 means no fix time, and clockDate
     * then uses the system clock.
     */
    var gpsTimeMs: Long = 0L
    /**
     * Heading in degrees. The Boat compass rotates its rose by this while gpsActive; the other
     * themes do not read it.
     */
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
            // A connected BMS reporting 0 is passed over and the controller SOC is tried next. If
            // both are 0 or less, the range is 0, which the panels show as "---".
            bmsData.connected && bmsData.soc > 0 -> bmsData.soc
            data.soc > 0 -> data.soc
            else -> return 0
        }

        // Example: SOC 80 on a 2000 Wh pack gives 0.8 × 2 = 1.6 kWh, and at 20 km/kWh that is 32
        // km. Results are truncated to whole km and clamped to 0–999.
        val socFraction = displaySoc / 100f
        val remainingKwh = socFraction * getBatteryTotalKwh()
        // Also returns 0 when BatteryConfig reports a capacity of 0 or less.
        if (remainingKwh <= 0f) return 0

        return (remainingKwh * effectiveKmPerKwh(data, bmsData)).toInt().coerceIn(0, 999)
    }

    // Reusable paint objects (avoid allocation per frame)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * paint and textPaint are shared by nearly every helper. Any helper that sets a shader, a
     * stroke style or a shadow layer resets it after use, so the next shape or text is not drawn
     * with a leftover gradient, outline or glow.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangle overwritten by most helpers. Its contents are only valid until the next
     * helper call.
     */
    private val rectF = RectF()
    /**
     * Shared by drawDiamond, the Boat ripples and the compass needle, each of which calls reset
     * before adding contours.
     */
    private val path = Path()

    // Animation state
    private var glowPhase = 0f
    /**
     * When true and the BMS passed to draw is not connected, draw substitutes demoBmsData, so the
     * pack panels show sample values.
     */
    var demoMode = false

    // Status strings
    var fdStatus: String = "FD: --"
    /**
     * Both status strings are drawn in the lower left of the main panel. Text containing "Live" is
     * drawn in the ACCENT_GREEN value; anything else is drawn dim.
     */
    var bmsStatus: String = "BMS: --"
    var gpsTime = ""

    // Tap targets, updated while drawing.
    var bannerTapRect = RectF()
    /**
     * Tap rectangles in screen pixels, rebuilt while drawing. gearButtonRect is the settings
     * button, resetButtonRect the trip reset button, and bmsButtonRect the battery graphic.
     * bmsButtonRect is only written when a battery graphic is drawn, so otherwise it keeps its
     * last value. faultClearRect is zeroed each frame unless the CLR button shows.
     */
    var gearButtonRect = RectF()
    var resetButtonRect = RectF()
    var bmsButtonRect = RectF()
    var faultClearRect = RectF()

    // Latest received data
    var latestData: FarDriverData = FarDriverData()
    /**
     * Several helpers read this field directly rather than the bms argument: the Cyber and Boat
     * odometers, turn and light indicators, the fat battery's alarm and the left voltage cards.
     * They therefore see the stored data even while draw is showing demoBmsData.
     */
    var latestBmsData: BmsData = BmsData()

    /**
     * Fixed sample pack used by draw in demo mode; its values are passed positionally to the
     * BmsData constructor.
     */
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

    /**
     * Loads bitmaps; a repeat call only retries the ones still null. The logo is taken from the
     * drawable when it is a BitmapDrawable, and is otherwise decoded from the resource.
     */
    fun init(context: Context) {
        if (logoBitmap == null) {
            logoBitmap = (ContextCompat.getDrawable(context, R.drawable.logo_tellelio) as? BitmapDrawable)?.bitmap
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.logo_tellelio)
        }
        // The return inside the loop leaves init entirely, so the logo step above must stay before
        // this block.
        if (bgBitmap == null) {
            // Optional custom background: first existing file wins.
            val dir = File(Environment.getExternalStorageDirectory(), "TellelioDash")
            // Files are checked in this order, so bg.png beats bg.jpg. If decodeFile returns null
            // for a file it cannot decode, bgBitmap stays null and a later init call tries again.
            for (name in listOf("bg.png", "bg.jpg", "bg.jpeg")) {
                val file = File(dir, name)
                if (file.exists()) {
                    bgBitmap = BitmapFactory.decodeFile(file.absolutePath)
                    return
                }
            }
        }
    }

    /**
     * Entry point for one frame; w and h are the canvas size in pixels. Order matters: the theme
     * layout paints its own background first, then the alert banners, then the notification
     * banner, which therefore sits on top of everything.
     */
    fun draw(canvas: Canvas, w: Int, h: Int, data: FarDriverData, bmsData: BmsData = BmsData()) {
        // Demo data only replaces a disconnected BMS, so a connected pack is shown even in demo
        // mode.
        val bms = if (demoMode && !bmsData.connected) demoBmsData else bmsData

        // glowPhase is the single animation clock for pulses and blinks. It advances 0.03 radians
        // per frame and wraps at 2π, so one pulse cycle takes about 209 frames, and sin(4 ×
        // glowPhase) blinks four times per cycle. Its speed therefore follows the frame rate.
        glowPhase += 0.03f
        if (glowPhase > 6.2831855f) glowPhase -= 6.2831855f

        // Must run before any theme is drawn, because the helpers read the e* colors it sets.
        applyThemeColors()
        val wf = w.toFloat()
        val hf = h.toFloat()
        when (theme) {
            THEME_CLASSIC -> drawClassicTheme(canvas, wf, hf, data, bms)
            THEME_BOAT -> drawBoatTheme(canvas, wf, hf, data, bms)
            else -> drawCyberTheme(canvas, wf, hf, data, bms)
        }
        // The three alert banners share the top band, but their conditions exclude each other.
        // Cell under-voltage suppresses the other two, and the pack-error banner's conditions
        // suppress low battery, so at most one paints per frame.
        if (showAlerts) {
            drawPackErrorBanner(canvas, wf, hf, bms)
            drawLowBatteryBanner(canvas, wf, hf, data, bms)
            drawCellUnderVoltageBanner(canvas, wf, hf, bms)
        }
        drawIncomingBanner(canvas, wf, hf)
    }

    /**
     * Draws the notification banner at the top: a filled rounded box, a pulsing border, a close
     * mark, the title and one body line. It records the banner's bounds in bannerTapRect; with no
     * title, that rect is emptied so taps fall through.
     */
    private fun drawIncomingBanner(canvas: Canvas, wf: Float, hf: Float) {
        // The volatile fields are read once into locals, so a change from another thread mid-frame
        // cannot make the null check and the drawing disagree.
        val title = bannerTitle
        if (title == null) {
            bannerTapRect.setEmpty()
            return
        }
        var body = bannerBody ?: ""

        // The banner is 14% of the height, inset by 2% of the width at the top and sides. For
        // example, 1280×720 gives a 100.8 px tall banner from y 25.6 to 126.4.
        val bh = hf * 0.14f
        val margin = wf * 0.02f
        val pad = bh * 0.15f
        val right = wf - margin
        val bottom = margin + bh

        // The fill is drawn first. The border alpha factor is 0.7 + 0.3 × sin(2 × glowPhase), so
        // it ranges 0.4–1.0 and pulses twice per glowPhase cycle.
        paint.color = 0xFF114488.toInt()
        rectF.set(margin, margin, right, bottom)
        canvas.drawRoundRect(rectF, 12f, 12f, paint)
        // Pulsing border
        paint.color = adjustAlpha(TEXT_CYAN, sin(glowPhase * 2f) * 0.3f + 0.7f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        canvas.drawRoundRect(rectF, 12f, 12f, paint)
        paint.style = Paint.Style.FILL
        // The whole banner is the tap target, including the close mark.
        bannerTapRect.set(margin, margin, right, bottom)

        // Close mark in the top-right corner
        val closeSize = bh * 0.28f
        val closeHalf = closeSize / 2f
        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = closeSize
        textPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("\u00d7", right - 16f - closeHalf, margin + 8f + closeHalf + closeSize * 0.36f, textPaint)

        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textSize = bh * 0.32f
        val textX = margin + 20f
        canvas.drawText("\u2709  $title", textX, margin + pad + textPaint.textSize, textPaint)

        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = bh * 0.22f
        textPaint.color = 0xFFCFE9FF.toInt()
        // Shorten the body with "..." until it fits
        val maxWidth = wf - margin * 2f - 40f - closeSize
        // The available width leaves out both margins, 40 px and the close mark. Each pass drops
        // four characters and appends "...", so the string shrinks by one character net; for
        // example, an 11-character body becomes 10 characters ending in "...". The loop stops once
        // the text fits or is 3 characters or fewer.
        while (textPaint.measureText(body) > maxWidth && body.length > 3) {
            body = body.substring(0, body.length - 4) + "..."
        }
        canvas.drawText(body, textX, bottom - pad, textPaint)
    }

    /**
     * A minimum cell between 0.5 and 3.0 V on a connected BMS counts as under-voltage. Readings
     * below 0.5, such as 0, do not trigger it.
     */
    private fun hasCellUnderVoltage(bms: BmsData): Boolean =
        bms.connected && bms.minCell in 0.5f..3.0f

    /**
     * Full-width banner 12% of the height, taller than the 10% pack-error and low-battery banners.
     */
    private fun drawCellUnderVoltageBanner(canvas: Canvas, wf: Float, hf: Float, bms: BmsData) {
        if (!hasCellUnderVoltage(bms)) return

        val bh = hf * 0.12f
        // Blinking background
        val alpha = if (sin(glowPhase * 4f) > 0f) 1f else 0.15f
        // Hard on/off blink: full alpha while sin(4 × glowPhase) is positive, 0.15 otherwise.
        paint.color = adjustAlpha(0xFFB71C1C.toInt(), alpha)
        rectF.set(0f, 0f, wf, bh)
        canvas.drawRect(rectF, paint)

        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = bh * 0.34f
        val cx = wf / 2f
        canvas.drawText("\u26a0 CHARGE NOW", cx, bh * 0.42f, textPaint)
        textPaint.textSize = bh * 0.24f
        // String.format uses the device's default locale, so the decimal separator follows it. A
        // reading of 2.874 is shown with two decimals as 2.87.
        canvas.drawText(
            String.format("cell at %.2fV \u2014 will be damaged below 3.0V", bms.minCell),
            cx, bh * 0.8f, textPaint
        )
    }

    // ══════════════════════════════════════════════════════════════════════════════════════
    //  DASHBOARD THEME — ELECTRIC (dark, holographic) + DEFAULT-CYBER (light glass)
    // ══════════════════════════════════════════════════════════════════════════════════════




    private fun drawLowBatteryBanner(
        canvas: Canvas, wf: Float, hf: Float, data: FarDriverData, bmsData: BmsData
    ) {
        // Only fires when none of the cell/module fault states are visible
        // (those banners explain themselves more usefully).
        if (hasCellUnderVoltage(bmsData)) return
        // Same imbalance (cellDelta above 0.5) and module-offline tests as drawPackErrorBanner, so
        // that banner wins whenever either holds.
        val cellsNotBalanced = bmsData.connected && bmsData.cellDelta > 0.5f
        val moduleOffline = bmsData.connected && bmsData.moduleCount > 0 && bmsData.onlineModuleCount < bmsData.moduleCount
        if (cellsNotBalanced || moduleOffline) return
        val soc = effectiveSoc(data, bmsData)
        // Shows only for SOC 1–20. A value of 0 or less is treated as unknown, not as empty.
        if (soc > 20 || soc <= 0) return

        // Same flashing style and 10% height as the pack-error banner.
        val bannerH = hf * 0.10f
        val alpha = if (sin(glowPhase * 4f) > 0f) 1.0f else 0.15f
        paint.color = adjustAlpha(0xFFD32F2F.toInt(), alpha)
        rectF.set(0f, 0f, wf, bannerH)
        canvas.drawRect(rectF, paint)

        textPaint.color = Color.WHITE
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
        // Requires a connected BMS, and stays hidden whenever the cell under-voltage banner would
        // show instead.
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

        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.CENTER

        // An offline module is reported in preference to imbalance. For example, moduleCount 4
        // with 3 online gives "MODULE OFFLINE — 1 OF 4 DOWN".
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
        // Also draws the Day and Auto themes, using the effective palette. Later steps paint over
        // earlier ones: the left bar and dial come first, then the status bar, side panels, bottom
        // strip, turn arrows and finally the status labels.
        canvas.drawColor(eBg)

        // Status strip (bottom 14%)
        val stripH = hf * 0.14f
        // Main panel height
        val mainH = hf - stripH

        // Left: current / amp bar.
        // Controller-off skin: the bar is replaced by a fat vertical battery (SoC fill)
        // on the far left.
        val barW = wf * 0.035f
        // With the controller on, a thin ampere bar 3.5% of the width fills to |current| /
        // maxAmps; for example, 75 A on the 150 A scale fills half. With it off there is no
        // current reading, so a battery graphic 12% wide shows SOC, voltage and kWh, and it
        // becomes the BMS tap target.
        if (controllerEnabled) {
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
        // Status labels sit just above the bottom strip. The BMS label is offset 10% of the width
        // to the right of the controller label.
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
        // The corner radius is half the width, which gives the bar rounded ends.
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
        // The gradient runs from the fill top at full color to the bar bottom at 40% of the pulse
        // alpha, so the leading edge is the brightest part.
        paint.shader = LinearGradient(
            x, fillTop, x, y + h, plasmaColors, floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP
        )
        rectF.set(x, fillTop, x + w, y + h)
        canvas.drawRoundRect(rectF, cr, cr, paint)
        // Cleared at once, because paint is shared and a leftover gradient would color the next
        // shape.
        paint.shader = null

        // Wide diffuse glow at the leading edge when visible
        if (r > 0.03f) {
            // The glow is drawn only above 3%, so the idle sliver has no halo. Its radius is 1.2 ×
            // the bar width, centered on the fill top.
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
        // The label size is 28% of the bar width but never under 7 px, drawn near the top of the
        // bar.
        textPaint.textSize = max(7f, w * 0.28f); textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(label, x + w / 2, y + 14f, textPaint)
    }

    /** Central speed dial: rings, speed arc, speed number, ODO line and fault chip. */
    private fun drawHolographicSpeed(
        canvas: Canvas, wf: Float, mainH: Float, data: FarDriverData
    ) {
        // The dial sits at 44% of the width, with a radius that is the smaller of 22% of the width
        // and 40% of the main height. For example, 1280×720 (mainH 619.2) gives a radius of 247.7
        // at (563.2, 309.6).
        val cx = wf * 0.44f
        val cy = mainH * 0.5f
        val radius = min(wf * 0.22f, mainH * 0.4f)
        // The arc is full at 100 km/h and capped there: 50 km/h gives a speed ratio of 0.5.
        val speed = effectiveSpeed(data)
        val speedInt = speed.toInt()
        // Full arc at 100 km/h
        val speedRatio = min(speed / 100f, 1f)
        // Three pulses offset by 1.5 radians, so the ring groups brighten in turn. Each ranges
        // from 0.2 to 1.0.
        val pulseA = 0.6f + 0.4f * sin(glowPhase)
        val pulseB = 0.6f + 0.4f * sin(glowPhase + 1.5f)
        val pulseC = 0.6f + 0.4f * sin(glowPhase + 3.0f)

        // Background image clipped to the dial
        bgBitmap?.let { bmp ->
            canvas.save()
            // A new clip Path is built here instead of using the shared path. save/restore keeps
            // the clip limited to this image.
            val clip = Path()
            clip.addCircle(cx, cy, radius * 0.88f, Path.Direction.CW)
            canvas.clipPath(clip)
            // The image is scaled into the square around the clip circle, whose diameter is 1.76 ×
            // the radius, and drawn at 80 of 255 alpha.
            val half = radius * 1.76f / 2
            rectF.set(cx - half, cy - half, cx + half, cy + half)
            paint.alpha = 80
            canvas.drawBitmap(bmp, null, rectF, paint)
            paint.alpha = 255
            canvas.restore()
        }

        // Procedural backdrop when no image is loaded
        if (bgBitmap == null && !isDayMode) {
            // Dark radial backdrop 1.1 × the radius. It is drawn only when there is no image and
            // the palette is not the light one.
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

        // The perspective bands and vertical ellipses are left out in light mode.
        if (!isDayMode) {
            // Perspective bands below the dial, fading outward
            for (i in 0 until 6) {
                val fi = i.toFloat()
                val ringR = radius * (1.05f + fi * 0.08f)
                // Band i grows by 8% of the radius and fades by 0.035 per step, with a floor of
                // 0.04. For example, band 5 has radius 1.45 × radius and alpha 0.075 × pulseA.
                val ringAlpha = (0.25f - 0.035f * fi).coerceAtLeast(0.04f) * pulseA
                val stroke = (2f - fi * 0.25f).coerceAtLeast(0.5f)
                paint.color = adjustAlpha(eRingCyan, ringAlpha)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = stroke
                canvas.save()
                val bandY = cy + radius * 0.55f
                // A vertical scale of 0.25–0.5 around a point below the center flattens each
                // circle into an ellipse. save/restore stops the scale from affecting later
                // drawing.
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
                // A horizontal scale of 0.2–0.28 turns these circles into tall, narrow ellipses.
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
        // The track starts at 135° (lower left) and sweeps 270° clockwise to 45° (lower right),
        // leaving its gap at the bottom.
        canvas.drawArc(rectF, 135f, 270f, false, paint)

        if (speedRatio > 0.01f) {
            // Color is picked by fraction of the 100 km/h scale: below 60 km/h the ring color,
            // below 85 km/h the ACCENT_YELLOW value, otherwise the ACCENT_RED value.
            val arcColor = when {
                speedRatio < 0.6f -> eRingCyan
                speedRatio < 0.85f -> 0xFFFFD740.toInt()
                else -> 0xFFFF3D51.toInt()
            }
            // Wide soft halo, then the solid arc
            paint.color = adjustAlpha(arcColor, pulseA * 0.15f)
            paint.strokeWidth = arcW * 3f
            // Example: 50 km/h gives a 135° sweep that ends straight up at 270°.
            val sweep = speedRatio * 270f
            canvas.drawArc(rectF, 135f, sweep, false, paint)
            paint.color = adjustAlpha(arcColor, pulseA * 0.9f)
            paint.strokeWidth = arcW * 1.3f
            canvas.drawArc(rectF, 135f, sweep, false, paint)

            // Glowing leading tip
            val tipAngle = Math.toRadians((sweep + 135f).toDouble())
            // The tip sits at the sweep end on the arc radius. At 50 km/h the angle is 270°,
            // giving (cx, cy − arcR).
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
        // Eleven ticks 27° apart, one per 10 km/h from 0 to 100, placed just outside the arc
        // stroke.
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
        // Any fault code turns the speed number to the ACCENT_RED value and drops its glow shadow.
        textPaint.color = if (hasFaults) 0xFFFF3D51.toInt() else eTextWhite
        textPaint.textSize = speedSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        if (!hasFaults) {
            textPaint.setShadowLayer(radius * 0.15f, 0f, 0f, adjustAlpha(eRingCyan, pulseA * 0.35f))
        }
        // The baseline is lowered by 30% of the text size so the digits sit roughly centered on
        // cy.
        val speedY = cy + speedSize * 0.3f
        canvas.drawText(speedInt.toString(), cx, speedY, textPaint)
        // The shadow must be cleared because textPaint is shared; otherwise later text would glow
        // too.
        textPaint.clearShadowLayer()
        textPaint.color = adjustAlpha(eTextWhite, 0.5f)
        textPaint.textSize = radius * 0.14f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        canvas.drawText("km/h", cx, speedY + radius * 0.2f, textPaint)

        // Over-rev warning, blinking
        if (isRpmAtTop(data)) {
            // Blinks above the speed with sin(4 × glowPhase). isRpmAtTop is only true with the
            // controller off at 40 km/h or more.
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
        val regen = if (data.regenKwh > 0.005f) "  \u21a9%.2f".format(data.regenKwh) else ""
        // Example: 1234.56 km, 87.3 h and 5.678 kWh format as "ODO  1234.6 km   87.3 h   5.68
        // kWh".
        val odo = "ODO  %.1f km   %.1f h   %.2f kWh".format(
            effectiveTotalKm(data, latestBmsData), data.totalHours, data.kwhUsed
        )
        canvas.drawText(odo + regen, cx, odoY, textPaint)

        // Fault chip with a clear button
        faultClearRect.set(0f, 0f, 0f, 0f)
        // faultClearRect was zeroed just above, so CLR taps only hit while this chip is drawn. The
        // chip sits one arc width below the ODO line; it is 1.4 × the radius wide and one text
        // line plus 12 px tall.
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

            // The CLR button is three text sizes wide and inset 4 px from the chip's right edge.
            // Its bounds become faultClearRect.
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
            faultClearRect.set(btnLeft, chipTop, btnRight, chipBottom)
        }
    }

    // ── Layout ──
    private const val STATUS_H = 14   // status bar offset
    private const val PAD      = 6    // side padding

    /**
     * Draws the drive state centered above the dial, flanked by lines and diamonds, with an
     * optional hi-beam icon to its left. The clock and date go at the top right.
     */
    private fun drawStatusBar(canvas: Canvas, w: Float, data: FarDriverData) {
        val cx = w * 0.44f
        val hasFault = data.faultCodes.isNotEmpty()
        val hiBeam  = data.hiBeam || latestBmsData.hiBeam

        // Priority is FAULT, then DRIVE, then BRAKE, then READY, so a fault hides motion and
        // braking.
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

        // The text size is 2% of the width; for example, 25.6 px at 1280 wide.
        val sf = w * 0.02f

        textPaint.color = stateColor
        textPaint.textSize = sf
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Measured with the state's own size and typeface, so the side lines start 8 px from the
        // text on each side.
        val stateW = textPaint.measureText(state)
        
        if (hiBeam) {
            val iconSize = sf * 1.4f
            // The icon's right edge is 8 px left of the text, over the inner end of the left line.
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

        // The time comes from clockDate, so a GPS fix time replaces the device clock. The
        // formatters are created each frame with the default locale.
        val cal   = Calendar.getInstance().also { it.time = clockDate() }
        textPaint.color = eTextWhite
        textPaint.textSize = w * 0.018f
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The clock is right-aligned 4% of the width plus 4 px from the right edge. The date sits
        // 1.5% of the width below it.
        canvas.drawText(timeFmt.format(cal.time), w - w * 0.04f - 4, STATUS_H + sf * 0.5f, textPaint)
        textPaint.color = eTextDim
        textPaint.textSize = w * 0.011f
        textPaint.typeface = Typeface.DEFAULT
        val dateFmt = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        canvas.drawText(dateFmt.format(cal.time), w - w * 0.04f - 4, STATUS_H + sf * 0.5f + w * 0.015f, textPaint)
    }

    /**
     * Draws a rounded pill with the relay state. An explicit "open" or "closed" mode overrides
     * relayClosed; otherwise the pill reads AUTO ON or AUTO OFF and takes its color from
     * relayClosed.
     */
    private fun drawRelayPill(canvas: Canvas, w: Float, iconY: Float, iconSize: Float) {
        val h = iconSize * 1.6f
        val pillW = w * 0.085f
        val pillX = w * 0.04f
        val pillY = iconY - iconSize * 0.6f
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

    /**
     * Fills a square turned 45° with half-diagonal s at (cx, cy). The shared path is reset first,
     * so earlier contours are not drawn again.
     */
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
        // Cards start 6 px right of lx and are a fixed 85 px wide, so they do not scale with the
        // screen width.
        val cx    = lx + 6f
        val labW  = 85f
        val gap   = mh * 0.02f
        val cardsH = mh * 0.88f
        // Three cards share 88% of the main height, with two gaps of 2%. For example, mh 619.2
        // gives gaps of 12.4 and cards 173.4 tall.
        val itemH  = (cardsH - gap * 2f) / 3f

        var y = mh * 0.06f
        var voltageColor = eTextCyan
        val vMin = BatteryConfig.voltageEmpty
        // The color steps test the controller voltage against BatteryConfig.voltageEmpty, while
        // the number shown is effectiveVoltage. Under 1 V counts as no reading (dim), under empty
        // gets the ACCENT_RED value, and within 2 V above empty the ACCENT_ORANGE value. For
        // example, with an empty voltage of 60, 61.5 V is orange.
        if (data.voltage < 1f) voltageColor = 0xFF4A6080.toInt()
        else if (data.voltage < vMin) voltageColor = 0xFFFF3D51.toInt()
        else if (data.voltage < vMin + 2f) voltageColor = 0xFFFF9100.toInt()
        drawInfoCard(canvas, cx, y, labW, itemH, formatNum(effectiveVoltage(data, latestBmsData), 1), "V",
            voltageColor)
        
        // Both callers only call this with the controller enabled, so the A and W cards follow the
        // V card.
        if (controllerEnabled) {
            y += itemH + gap
            drawInfoCard(canvas, cx, y, labW, itemH, formatNum(abs(data.current), 1), "A", ampColor(data.current))

            y += itemH + gap
            drawInfoCard(canvas, cx, y, labW, itemH, "${data.power.toInt()}", "W", powerColor(data.power))
        }
    }

    /**
     * Card with a 3 px accent strip on the left whose alpha pulses with glowPhase. The value and
     * unit text sizes are capped by both the card's width and its height.
     */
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
        // Example: an 85×173 card gives value text of min(32.3, 55.4) = 32.3 px.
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
        // The panel is 19% of the width, placed barW plus PAD from the right edge. The Cyber theme
        // passes barW 0, so it sits 6 px from the edge.
        val rW = w * 0.19f
        val rX = w - barW - PAD - rW
        val pad = mh * 0.04f
        val cardH = mh * 0.92f

        paint.color = ePanel
        rectF.set(rX, pad, rX + rW, pad + cardH)
        canvas.drawRoundRect(rectF, 8f, 8f, paint)

        // Range colors: 0 or less shows "---" dim, under 15 km the ACCENT_RED value, under 30 km
        // the ACCENT_ORANGE value, otherwise ACCENT_GREEN.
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
        // The glow shadow is applied only when a range is known, and it is cleared right after the
        // number.
        if (range > 0) textPaint.setShadowLayer(10f, 0f, 0f, adjustAlpha(rangeColor, 0.35f))
        canvas.drawText(rangeStr, rX + rW / 2, pad + 8f + rangeH * 0.52f, textPaint)
        textPaint.clearShadowLayer()
        textPaint.color = eTextDim
        textPaint.textSize = rangeH * 0.18f
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText("km range", rX + rW / 2, pad + 8f + rangeH * 0.75f, textPaint)

        val moreY = pad + 8f + rangeH

        // The consumption line appears only when a tier gave a value. For example, 1.25 prints as
        // "1.25 kWh / 10km".
        val cns = consumptionPer10Km(data, bmsData)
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
        // The RPM bar divides by maxRpm. GPS estimates up to 6000 can exceed it; drawHorizontalBar
        // then clamps the fill to 100% while the text shows the real number.
        drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, cellH,
            "RPM", "${effectiveRpm(data)}",
            effectiveRpm(data).toFloat() / maxRpm,
            rpmColor(effectiveRpm(data).toFloat() / maxRpm))
            
        currentY += cellH + 8f
        val tempCellH = cardH * 0.12f
        if (controllerEnabled) {
            // Temperatures fill against 120 °C, so 60 °C fills half. tempColor turns orange at 70
            // and red at 85.
            drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, tempCellH,
                "ECU", "${data.controllerTemp}°C", data.controllerTemp / 120f, tempColor(data.controllerTemp))
            currentY += tempCellH + 6f
            
            drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, tempCellH,
                "MOT", "${data.motorTemp}°C", data.motorTemp / 120f, tempColor(data.motorTemp))
            currentY += tempCellH + 6f
            
            // NET consumption
            val netKwh = (data.kwhUsed - data.regenKwh).coerceAtLeast(0f)
            val netStr = if (netKwh < 10f) "%.2f".format(netKwh) else "%.1f".format(netKwh)
            // Net energy is kwhUsed minus regenKwh, never below 0. Its bar shows a fraction of
            // pack capacity; for example, 0.5 kWh of a 2 kWh pack fills a quarter.
            drawHorizontalBar(canvas, rX + 8f, currentY, rW - 16f, tempCellH,
                "NET", "$netStr kWh", (netKwh / getBatteryTotalKwh()).coerceIn(0f, 1f), 0xFFFF9100.toInt())
            currentY += tempCellH + 6f
        }

        if (bmsData.connected) {
            // Battery temperature is the average of the two BMS sensors, truncated to whole
            // degrees, filling against 60 °C. For example, 22.4 and 21.8 give 22.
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
        // Within height h, the label and value share a baseline at 32% of h. Below them is a bar
        // 35% of h tall that ends 2 px above the bottom.
        val barH = h * 0.35f
        val barY = y + h - barH - 2f
        val r = ratio.coerceIn(0f, 1f)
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
        // The fill is drawn only above 1%, so tiny values show just the track.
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
        // The strip lays out left to right: gear badge, lights dot, battery bar (controller on
        // only), the TRIP, TIME and TOTAL columns, and the reset button. The logo and settings
        // button are pinned to the right edge. Positions build on measured text widths, so longer
        // values push later items to the right.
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
        // The content area is the strip minus 8 px above and below.
        val segH   = stripH - segPad * 2
        val segTop = top + segPad

        // Gear badge
        val gW = w * 0.06f
        drawGearBadge(canvas, segPad * 2, segTop, gW, segH, data.gear)

        // Lights indicator
        var curX = segPad * 2 + gW + segPad
        // Light state ORs the controller and stored BMS flags. When on, the dot and "L" take 22 px
        // and shift the battery bar right.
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
        // sessionTime is split as seconds into hours and zero-padded minutes; for example, 3725
        // gives "1:02".
        val sessionMin = (data.sessionTime / 3600).toString() + ":" + (data.sessionTime % 3600 / 60).toString().padStart(2, '0')
        val totalStr   = "%.0f km".format(effectiveTotalKm(data, bmsData))

        val col0 = "TRIP";  val col1 = "TIME";  val col2 = "TOTAL"

        // Without the battery bar, the TRIP column starts where the bar would have been.
        val tripX  = if (controllerEnabled) batBarX + batBarW + segPad * 3 else batBarX
        // Each column is as wide as its wider text, followed by a gap of 35% of the segment
        // height. columnWidth changes textPaint, but drawColumn sets it again before drawing.
        val colW1 = columnWidth(labelSize, statH, col0, sessionStr)
        val timeX  = tripX + colW1 + gap
        val colW2 = columnWidth(labelSize, statH, col1, sessionMin)
        val totalX = colW2 + timeX + gap
        val colW3 = columnWidth(labelSize, statH, col2, totalStr)
        drawColumn(labelSize, canvas, segTop, segH, statH, tripX, col0, sessionStr)
        drawColumn(labelSize, canvas, segTop, segH, statH, timeX, col1, sessionMin)
        drawColumn(labelSize, canvas, segTop, segH, statH, totalX, col2, totalStr)

        // Reset button
        val rBtnSize = segH * 0.6f
        // The reset button is a square 60% of the segment height, vertically centered, right after
        // the TOTAL column.
        val rBtnX = totalX + colW3 + gap
        val rBtnY = segTop + (segH - rBtnSize) / 2
        drawResetBtn(canvas, rBtnX, rBtnY, rBtnSize)
        resetButtonRect.set(rBtnX, rBtnY, rBtnX + rBtnSize, rBtnY + rBtnSize)

        // Logo & settings button (rightmost)
        val setW = segH * 0.9f
        val setX = w - segPad * 2 - setW
        // The logo only appears when the canvas is at least 1.5 times wider than tall. It is
        // placed 8 px left of the settings button with its aspect ratio kept; for example, a
        // 300×100 bitmap drawn 48 px tall is 144 px wide.
        if (w >= h * 1.5f) {
            val logoBmp = logoBitmap
            if (logoBmp != null) {
                val logoH = segH * 0.8f
                val logoW = logoBmp.width * logoH / logoBmp.height
                val logoX = setX - 8f - logoW
                val logoY = segTop + (segH - logoH) / 2
                rectF.set(logoX, logoY, logoX + logoW, logoY + logoH)
                canvas.drawBitmap(logoBmp, null, rectF, paint)
            }
        }
        
        drawSettingsBtn(canvas, setX, segTop, setW, segH)
        // The settings button is 90% of the segment height wide and becomes gearButtonRect.
        gearButtonRect.set(setX, segTop, setX + setW, segTop + segH)
    }

    /**
     * Returns the wider of the label, measured in regular monospace at labelSize, and the value,
     * measured in bold monospace at valueSize. It leaves textPaint set to the value's bold font
     * and size.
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

    /**
     * Left-aligned label at 28% and value at 76% of the strip height, with the value in eTextCyan.
     * groupCenterX is used as the left edge, because the alignment is LEFT.
     */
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

    /**
     * Maps gear codes to a letter and color. H and F both show D in the ACCENT_GREEN value, R uses
     * the ACCENT_RED value and S the ACCENT_ORANGE value. L, M and every other code use the
     * ACCENT_YELLOW value, and any unlisted code shows N.
     */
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
        textPaint.textSize = min(w * 0.55f, h * 0.50f)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The baseline is the center plus 34% of the text size, which roughly centers the letter
        // vertically.
        canvas.drawText(gLabel, x + w / 2, y + h / 2 + textPaint.textSize * 0.34f, textPaint)
    }

    /**
     * Tall battery graphic drawn in place of the ampere bar when the controller is off. It has a
     * cap, an outlined body filled from the bottom by SOC, and SOC, voltage and remaining-kWh
     * text. The border color comes from socColor and flashes the ACCENT_RED value while
     * isBmsCritical holds for latestBmsData.
     */
    private fun drawFatVerticalBattery(
        canvas: Canvas, batX: Float, batY: Float, batW: Float, batH: Float,
        soc: Int, vTotal: Float,
    ) {
        val isCritical = isBmsCritical(latestBmsData)
        // The alarm flash is on while sin(4 × glowPhase) is positive and off otherwise.
        val alarmFlash = isCritical && sin(glowPhase * 4f).toDouble() > 0.0
        val borderMain = if (alarmFlash) 0xFFFF3D51.toInt() else socColor(soc)
        val cp = 0.75f + 0.25f * sin(glowPhase)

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
        // The fill leaves 5 px inside the body at top and bottom. For example, bodyH 590 gives 580
        // px of fill range, so SOC 50 fills 290 px.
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
        // The SOC text switches to BG_DARK above 50 %, the same point at which socColor moves to
        // its top band.
        textPaint.color = if (soc > 50) BG_DARK else eTextWhite
        textPaint.textSize = batW * 0.36f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText("$soc%", cx, bodyTop + bodyH * 0.40f, textPaint)

        textPaint.color = adjustAlpha(eTextWhite, 0.85f)
        textPaint.textSize = batW * 0.20f
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(String.format("%.1fV", vTotal), cx, bodyTop + bodyH * 0.62f, textPaint)

        // Remaining energy is SOC × pack capacity; for example, 60 % of 2 kWh prints "1.20 kWh".
        val curKwh = (soc.toFloat() / 100f) * getBatteryTotalKwh()
        textPaint.color = adjustAlpha(eTextCyan, 0.90f)
        textPaint.textSize = batW * 0.18f
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(String.format("%.2f kWh", curKwh), cx, bodyTop + bodyH * 0.80f, textPaint)

        // The whole graphic, cap included, becomes the BMS tap target.
        bmsButtonRect.set(batX, batY, batX + batW, batY + batH)
    }

    /**
     * A connected BMS is critical if any one of these holds: a module offline, a cell spread over
     * 0.5, a minimum cell in 0.5–3.0, or a maximum cell above 4.20. A disconnected BMS returns
     * false.
     */
    private fun isBmsCritical(bms: BmsData): Boolean {
        if (!bms.connected) return false
        if (bms.moduleCount > 0 && bms.onlineModuleCount < bms.moduleCount) return true
        if (bms.cellDelta > 0.5f) return true
        if (bms.minCell in 0.5f..3.0f) return true
        if (bms.maxCell > 4.20f) return true
        return false
    }

    /**
     * Horizontal battery for the bottom strip: an outlined body, a terminal nub on the right, an
     * SOC fill, voltage on the left and SOC on the right. Colors match drawFatVerticalBattery, but
     * the alarm test uses the bms argument.
     */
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

        // The fill leaves 3 px insets on each side and 4 px for the outline. For example, batW
        // 358.4 gives bodyW 353.4 and maxFillW 343.4, so SOC 50 fills 171.7 px.
        val maxFillW = bodyW - 4f - 3f * 2f
        val fillW = maxFillW * soc.toFloat() / 100f
        if (fillW > 0) {
            val cp = 0.75f + 0.25f * sin(glowPhase)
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
        // The tap target covers the full bar height, including the margins around the 80%-tall
        // body.
        bmsButtonRect.set(batX, batY, batX + batW, batY + batH)
    }

    /**
     * Square button with a circular arrow made from a 300° arc starting at −60°, which leaves a
     * 60° gap centered at the top. The shared paint is left with a ROUND stroke cap.
     */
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
        canvas.drawArc(rectF, -60f, 300f, false, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Gear icon made of two concentric circles and eight spokes running from r to 1.5 r.
     */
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
            // Point reflection through the center (2c − p) draws the opposite spoke, so four
            // angles give eight spokes 45° apart.
            canvas.drawLine(cx * 2 - x1, cy * 2 - y1, cx * 2 - x2, cy * 2 - y2, paint)
        }
        paint.style = Paint.Style.FILL
    }

    /**
     * Combines controller and stored BMS flags for turn signals, lights and hi beam. Only the turn
     * arrows are drawn here, in the lit half of each blink.
     */
    private fun drawVehicleIndicators(
        canvas: Canvas, wf: Float, mainH: Float, data: FarDriverData,
    ) {
        val leftOn = data.leftTurn || latestBmsData.leftTurn
        val rightOn = data.rightTurn || latestBmsData.rightTurn
        val lightsOn = data.lightsOn || latestBmsData.lightsOn
        val highBeam = data.hiBeam || latestBmsData.hiBeam
        // Turn signals blink in 400 ms phases
        val blink = (System.currentTimeMillis() / 400) and 1L == 0L
        // The blink phase comes from wall-clock time rather than glowPhase, so it does not depend
        // on the frame rate: lit for 400 ms, dark for 400 ms. For example, at 1000 ms, 1000 / 400
        // = 2 is even, so the signal is lit.
        val leftOnCurrent = leftOn && blink
        val rightOnCurrent = rightOn && blink
        // The beep fires only when a signal goes from dark to lit, which happens once per 800 ms
        // cycle while the signal stays on.
        if (leftOnCurrent && !lastLeftTurn) onTurnBeep?.invoke()
        if (rightOnCurrent && !lastRightTurn) onTurnBeep?.invoke()
        // The blink states are stored before the early return, so edge detection stays correct on
        // frames where nothing is drawn.
        lastLeftTurn = leftOnCurrent
        lastRightTurn = rightOnCurrent
        val hasAny = leftOn || rightOn || lightsOn || highBeam
        if (!hasAny) return
        // Arrows are the smaller of 5% of the width and 12% of the main height, placed to the left
        // and right of the dial.
        val arrowSize = min(wf * 0.05f, mainH * 0.12f)
        if (leftOnCurrent) drawTurnArrow(canvas, wf * 0.16f, mainH * 0.40f, arrowSize, isLeft = true, alpha = 1f)
        if (rightOnCurrent) drawTurnArrow(canvas, wf * 0.60f, mainH * 0.40f, arrowSize, isLeft = false, alpha = 1f)
    }

    /**
     * Draws a filled arrow centered in a size×size box at (cx, cy), pointing left or right. A
     * blurred glow is added when alpha exceeds 0.5. It allocates its own glow Paint and Path on
     * each call.
     */
    private fun drawTurnArrow(
        canvas: Canvas, cx: Float, cy: Float,
        size: Float, isLeft: Boolean, alpha: Float,
    ) {
        val accentCol = adjustAlpha(0xFF00E676.toInt(), alpha)
        if (alpha > 0.5f) {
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
            // Seven points: the tip at ah from the center, the head's back corners at 0.2 ah with
            // half-height aw, then a shaft of half-height ar out to the tail at ah. The right
            // arrow mirrors x.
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

    /**
     * Dot of radius 1.5 r centered 2 r below y, with a label of size 4 r whose baseline is 6 r
     * below y.
     */
    private fun drawLightDot(canvas: Canvas, x: Float, y: Float, r: Float, color: Int, label: String) {
        paint.color = color
        canvas.drawCircle(x, y + r * 2f, r * 1.5f, paint)
        textPaint.color = color
        textPaint.textSize = r * 4f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(label, x, y + r * 6f, textPaint)
    }

    // ═══════════════════════════════════════════
    // CLASSIC THEME — Enhanced Layout
    // ═══════════════════════════════════════════

    private fun drawClassicTheme(canvas: Canvas, wf: Float, hf: Float, data: FarDriverData, bmsData: BmsData) {
        // Classic layout: a dark base with a vignette, a speed arc left of center, a range tile, a
        // large RPM gauge on the right with small gauges below it, and the shared bottom strip.
        // Most colors are fixed constants such as TEXT_WHITE and CLASSIC_ARC_CYAN. The e* colors
        // used by shared helpers are the dark set, because applyThemeColors never selects day mode
        // for this theme.
        val stripH = hf * 0.14f
        val mainH = hf - stripH

        // Background vignette
        canvas.drawColor(CLASSIC_BG) // Dark base
        // The vignette stays clear out to 45% of a radius equal to 0.8 × the larger dimension,
        // then darkens to translucent black at the edge.
        paint.shader = RadialGradient(
            wf * 0.42f, mainH * 0.45f, max(wf, hf) * 0.8f,
            intArrayOf(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                0x50000000.toInt()
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, wf, mainH, paint)
        paint.shader = null

        // Current bar (vertical) or Fat Battery (if controller disabled)
        val barW = wf * 0.035f
        if (controllerEnabled) {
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
        // The hero radius is the smaller of 20% of the width and 38% of the main height.
        val heroR = min(wf * 0.20f, mainH * 0.38f)
        drawClassicSpeedArc(canvas, heroCx, heroCy, heroR, data)

        // Glowing divider line above odometer
        val lineY = heroCy + heroR * 0.85f
        val lineHW = heroR * 1.30f
        // A horizontal gradient fades the divider to transparent at both ends, 1.3 × the radius on
        // each side of center.
        paint.shader = LinearGradient(
            heroCx - lineHW, lineY, heroCx + lineHW, lineY,
            intArrayOf(Color.TRANSPARENT, adjustAlpha(CLASSIC_ARC_CYAN, 0.4f), Color.TRANSPARENT),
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
        // This odometer uses the bms argument, unlike the Cyber and Boat dials, which read
        // latestBmsData.
        canvas.drawText(
            "ODO  %.1f km   %.1f h   %.2f kWh".format(effectiveTotalKm(data, bmsData), data.totalHours, data.kwhUsed) + regenTag,
            heroCx, odoY, textPaint
        )

        // Fault display — red highlight
        faultClearRect.set(0f, 0f, 0f, 0f)
        // The box spans 1.4 × the hero radius and is one text line plus 12 px tall, just below the
        // odometer.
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
            // The CLR button is three text sizes wide and 4 px inside the box's right edge. Its
            // bounds become faultClearRect.
            val clrX = heroCx + heroR * 0.7f - clrW - 4f
            paint.color = 0xFFFF3D51.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            rectF.set(clrX, faultY - textPaint.textSize, clrX + clrW, faultY - textPaint.textSize + (textPaint.textSize + 12f))
            canvas.drawRoundRect(rectF, 4f, 4f, paint)
            paint.style = Paint.Style.FILL
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText("CLR", clrX + clrW / 2, faultY, textPaint)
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

        // The range tile sits at 54% of the width; it is 10% of the width wide and 22% of the main
        // height tall.
        val panelY = mainH * 0.08f
        val panelW = wf * 0.10f
        val panelH = mainH * 0.22f
        // Range display
        val rangeVal = effectiveRange(data, bmsData)
        val rangeCol = when {
            rangeVal <= 0  -> 0xFF4A6080.toInt()
            rangeVal < 15 -> 0xFFFF3D51.toInt()
            rangeVal < 30 -> 0xFFFF9100.toInt()
            else         -> 0xFF00E676.toInt()
        }
        val rangeText = if (rangeVal > 0) rangeVal.toString() else "---"

        // Range panel background
        paint.color = CLASSIC_GLASS_BG
        rectF.set(panelX, panelY, panelX + panelW, panelY + panelH)
        canvas.drawRoundRect(rectF, 8f, 8f, paint)

        // Glowing border
        paint.color = CLASSIC_GLASS_BORDER
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawRoundRect(rectF, 8f, 8f, paint)
        paint.style = Paint.Style.FILL

        // Range value
        textPaint.color = rangeCol

        textPaint.textSize = panelH * 0.35f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The glow shadow depends on the controller's rangeKm, while the number shown comes from
        // effectiveRange.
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
        // The RPM gauge is centered at 78% of the width, with a radius of 27% of the main height.
        val rpmR = mainH * 0.27f
        drawClassicRpmGauge(canvas, rpmCx, rpmCy, rpmR, data)

        // ── 3 Small Arc Gauges below RPM ──
        val smallCy = mainH * 0.75f

        val smallR = mainH * 0.11f
        // The small gauges are spaced 11% of the width apart around the RPM gauge's x.
        // Temperatures fill against 120 °C and energy against pack capacity, floored at 1 kWh.
        val smallSpacing = wf * 0.11f
        if (controllerEnabled) {
            drawClassicSmallArc(canvas, rpmCx - smallSpacing, smallCy, smallR, "ECU°", data.controllerTemp.toFloat(), 120f, tempColor(data.controllerTemp))

            drawClassicSmallArc(canvas, rpmCx, smallCy, smallR, "MOT°", data.motorTemp.toFloat(), 120f, tempColor(data.motorTemp))
        }
        if (controllerEnabled) {
            // Energy uses two decimals below 10 kWh and one above; for example, 12.345 shows
            // "12.3".
            val kwhStr = if (data.kwhUsed < 10f) "%.2f".format(data.kwhUsed) else "%.1f".format(data.kwhUsed)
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
        textPaint.color = if (fdStatus.contains("Live")) 0xFF00E676.toInt() else 0xFF4A6080.toInt()
        canvas.drawText(fdStatus, barW + 14f, mainH - 4f, textPaint)
        textPaint.color = if (bmsStatus.contains("Live")) 0xFF00E676.toInt() else 0xFF4A6080.toInt()
        // The BMS label is offset by panelW (10% of the width), matching the Cyber layout's
        // offset.
        canvas.drawText(bmsStatus, barW + 14f + panelW, mainH - 4f, textPaint)

    }

    // ── Enhanced status badge with clock + date ──
    private fun drawClassicStatusBadge(canvas: Canvas, wf: Float, data: FarDriverData) {
        // Status pill at 40% of the width, 10 px from the top, using the same FAULT > DRIVE >
        // BRAKE > READY priority as the Cyber bar. It adds an optional hi-beam icon to its left
        // and the clock and date at the top right.
        val badgeCX = wf * 0.40f

        val status = when {
            data.faultCodes.isNotEmpty() -> "FAULT"
            data.inMotion -> "DRIVE"
            data.brakeActive -> "BRAKE"
            else -> "READY"
        }
        val statusCol = when (status) {
            "FAULT" -> 0xFFFF3D51.toInt()
            "DRIVE" -> CLASSIC_ARC_CYAN
            "BRAKE" -> 0xFFFF9100.toInt()
            else -> 0xFF00E676.toInt()
        }

        val badgeH = wf * 0.028f
        // The pill is 2.8% of the width tall and 4.5 times that wide; for example, 35.8 × 161.3 px
        // at 1280 wide.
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
        // Uses clockDate, so a GPS fix time replaces the device clock when one is known.
        cal.time = clockDate()
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.time)
        val dateStr = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(cal.time)
        textPaint.color = TEXT_WHITE
        textPaint.textSize = wf * 0.018f
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(timeStr, wf - wf * 0.04f - 4f, 10f + badgeH * 0.50f, textPaint)
        textPaint.color = 0xFF4A6080.toInt()
        textPaint.textSize = wf * 0.011f
        textPaint.typeface = Typeface.DEFAULT
        canvas.drawText(dateStr, wf - wf * 0.04f - 4f, 10f + badgeH * 0.50f + wf * 0.015f, textPaint)
    }

    /**
     * Speed dial spanning 220° from 160°, leaving a 140° gap at the bottom. Full scale is 100
     * km/h, with labeled major ticks every 20 km/h.
     */
    private fun drawClassicSpeedArc(canvas: Canvas, cx: Float, cy: Float, baseRadius: Float, data: FarDriverData) {
        val speed = effectiveSpeed(data)
        val speedVal = speed.toInt()
        val maxDisplay = 100f

        val speedFrac = min(speed / maxDisplay, 1f)
        // Animated glow pulsing
        val pulseAlpha = 0.7f + sin(glowPhase) * 0.3f
        val trackR = baseRadius * 0.92f
        val rw = baseRadius * 0.07f
        // Track
        paint.color = adjustAlpha(RING_DARK, 0.6f)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = rw
        paint.strokeCap = Paint.Cap.ROUND
        rectF.set(cx - trackR, cy - trackR, cx + trackR, cy + trackR)
        canvas.drawArc(rectF, 160f, 220f, false, paint)
        // The cap is reset to BUTT so the tick lines end square.
        paint.strokeCap = Paint.Cap.BUTT

        // Tick marks
        for (i in 0..10) {
            // Ticks are 22° apart, one per 10 km/h. Even ticks are major, longer and labeled 0,
            // 20, … 100.
            val angle = Math.toRadians((160f + i / 10f * 220f).toDouble())
            val isMajor = i % 2 == 0
            val inner = trackR + rw * 0.7f
            val outer = inner + baseRadius * if (isMajor) 0.06f else 0.03f
            paint.color = adjustAlpha(CLASSIC_ARC_CYAN, if (isMajor) 0.5f else 0.25f)
            paint.strokeWidth = if (isMajor) 2f else 1f
            val cosA = cos(angle).toFloat(); val sinA = sin(angle).toFloat()
            canvas.drawLine(cx + cosA * inner, cy + sinA * inner, cx + cosA * outer, cy + sinA * outer, paint)
            if (isMajor) {
                val labelR = outer + baseRadius * 0.06f
                textPaint.color = adjustAlpha(CLASSIC_ARC_CYAN, 0.5f)

                textPaint.textSize = baseRadius * 0.09f
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.MONOSPACE
                canvas.drawText((i * 10).toString(), cx + cos(angle).toFloat() * labelR, cy + sin(angle).toFloat() * labelR + baseRadius * 0.03f, textPaint)
            }
        }

        // Glowing speed arc + knob dot
        if (speedFrac > 0.01f) {
            paint.color = adjustAlpha(CLASSIC_ARC_CYAN, 0.1f * pulseAlpha)
            paint.strokeWidth = rw * 3.5f
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawArc(rectF, 160f, speedFrac * 220f, false, paint)

            // The SweepGradient colors by angle around the center, so the hue shifts along the
            // arc. The ROUND cap from the halo stroke still applies.
            paint.shader = SweepGradient(cx, cy, intArrayOf(CLASSIC_ARC_CYAN, 0xFF00FF88.toInt(), CLASSIC_ARC_CYAN), floatArrayOf(0f, 0.5f, 1f))
            paint.strokeWidth = rw * 1.5f
            canvas.drawArc(rectF, 160f, speedFrac * 220f, false, paint)
            paint.shader = null
            // Glowing knob dot at the end of the arc
            val endAngle = Math.toRadians((160f + speedFrac * 220f).toDouble())
            // The knob sits at the arc's end; for example, 50 km/h gives 160 + 110 = 270°,
            // straight up.
            val knobX = cx + cos(endAngle).toFloat() * trackR
            val knobY = cy + sin(endAngle).toFloat() * trackR
            val knobR = rw * 3f
            paint.shader = RadialGradient(knobX, knobY, knobR, adjustAlpha(CLASSIC_ARC_CYAN, 0.5f * pulseAlpha), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(knobX, knobY, knobR, paint)
            paint.shader = null
        }
        paint.style = Paint.Style.FILL

        // Center speed value — with animated glow
        val isFault = data.faultCodes.isNotEmpty()

        val speedSize = baseRadius * 0.95f
        textPaint.color = if (isFault) 0xFFFF3D51.toInt() else TEXT_WHITE
        textPaint.textSize = speedSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        if (!isFault) {
            textPaint.setShadowLayer(baseRadius * 0.12f, 0f, 0f, adjustAlpha(CLASSIC_ARC_CYAN, 0.3f * pulseAlpha))
        }
        // The baseline is lowered by 25% of the text size to center the digits.
        canvas.drawText("$speedVal", cx, cy + speedSize * 0.25f, textPaint)
        textPaint.clearShadowLayer()
        textPaint.color = adjustAlpha(CLASSIC_ARC_CYAN, 0.6f)

        textPaint.textSize = baseRadius * 0.15f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        canvas.drawText("km/h", cx, cy + speedSize * 0.25f + baseRadius * 0.22f, textPaint)


        // Same DANGER warning as the Cyber dial, shown only with the controller off at 40 km/h or
        // more.
        if (isRpmAtTop(data)) {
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
        // Glass cards are 76 px wide and start 14 px right of the current bar. Three cards share
        // 65% of the main height, starting at 10%.
        val x = barW + 14f
        val cardW = 76f
        val gap = mainH * 0.025f
        val cardH = (mainH * 0.65f - 2 * gap) / 3f
        val startY = mainH * 0.10f

        // Voltage card
        val vColor = when {
            // Same voltage color steps as drawLeftInfo, judged on the controller voltage, with
            // TEXT_CYAN as the normal color.
            data.voltage < 1 -> 0xFF4A6080.toInt()
            data.voltage < BatteryConfig.voltageEmpty -> 0xFFFF3D51.toInt()
            data.voltage < BatteryConfig.voltageEmpty + 2f -> 0xFFFF9100.toInt()
            else -> TEXT_CYAN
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

    /**
     * Translucent tile with a 1 px border and a faint white sheen over its top 30%. Value and unit
     * text are in glowColor, with the unit at half alpha.
     */
    private fun drawGlassCard(
        canvas: Canvas,
        x: Float, y: Float, w: Float, h: Float,
        value: String, unit: String,
        glowColor: Int
    ) {
        paint.color = CLASSIC_GLASS_BG
        rectF.set(x, y, x + w, y + h)
        canvas.drawRoundRect(rectF, 8f, 8f, paint)

        paint.color = CLASSIC_GLASS_BORDER
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawRoundRect(rectF, 8f, 8f, paint)
        paint.style = Paint.Style.FILL

        val highlightH = h * 0.3f
        paint.shader = LinearGradient(x, y, x, y + highlightH,
            adjustAlpha(Color.WHITE, 0.06f), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        rectF.set(x + 1, y + 1, x + w - 1, y + highlightH)
        canvas.drawRoundRect(rectF, 7f, 7f, paint)
        paint.shader = null

        textPaint.color = glowColor
        textPaint.textSize = minOf(w * 0.4f, h * 0.34f)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(value, x + w / 2, y + h * 0.52f, textPaint)

        textPaint.color = adjustAlpha(glowColor, 0.5f)
        textPaint.textSize = minOf(w * 0.22f, h * 0.16f)
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(unit, x + w / 2, y + h * 0.75f, textPaint)
    }

    /**
     * Two round telltales near the top left: the headlamp at margin (13% of the width) and the
     * brake two gaps further right, each gap being 3.2 × the icon radius.
     */
    private fun drawClassicCarIndicators(canvas: Canvas, wf: Float, mainH: Float, data: FarDriverData) {
        val iconR = mainH * 0.042f
        val baseY = mainH * 0.055f
        val margin = wf * 0.13f
        val gap = iconR * 3.2f

        val headOn = data.lightsOn || latestBmsData.lightsOn
        val hiOn = data.hiBeam || latestBmsData.hiBeam
        drawRoundTelltale(canvas, margin, baseY, iconR, 0xFF00E676.toInt(), headOn, "\u2600")
        drawRoundTelltale(canvas, margin + gap * 2, baseY, iconR, 0xFFFF3D51.toInt(), data.brakeActive, "!")
    }

    /**
     * The lamp is drawn in layers: an outer glow (active only), a dark disc, a rim, then either a
     * glowing face with a highlight when active or a faint tint when not. The symbol is drawn
     * last, dark when lit and faint when off.
     */
    private fun drawRoundTelltale(
        canvas: Canvas,
        cx: Float, cy: Float, r: Float,
        glowColor: Int, active: Boolean, symbol: String
    ) {
        val pulse = 0.7f + 0.3f * sin(glowPhase)

        if (active) {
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

            paint.color = adjustAlpha(Color.WHITE, pulse * 0.3f)
            canvas.drawCircle(cx - inner * 0.2f, cy - inner * 0.25f, inner * 0.25f, paint)
        } else {
            paint.color = adjustAlpha(glowColor, 0.08f)
            canvas.drawCircle(cx, cy, inner, paint)
        }

        textPaint.color = if (active) adjustAlpha(0xFF000000.toInt(), 0.5f) else adjustAlpha(glowColor, 0.15f)
        textPaint.textSize = inner
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(symbol, cx, cy + r * 0.25f, textPaint)
    }

    /**
     * Needle gauge over 270° from 135°, with its tick count derived from maxRpm. For example, 5000
     * gives 5 thousands × 5 = 25 ticks, with every fifth tick major and labeled 0–5 in thousands.
     */
    private fun drawClassicRpmGauge(canvas: Canvas, cx: Float, cy: Float, radius: Float, data: FarDriverData) {
        val pulse = 0.7f + 0.3f * sin(glowPhase)
        val rpmVal = effectiveRpm(data)
        val startAngle = 135f
        val sweepTotal = 270f

        paint.color = CLASSIC_GLASS_BG
        canvas.drawCircle(cx, cy, radius, paint)
        paint.color = CLASSIC_GLASS_BORDER
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawCircle(cx, cy, radius, paint)
        paint.style = Paint.Style.FILL

        // toInt truncates, so 5500 also gives 5 thousands. coerceAtLeast(1) keeps totalTicks above
        // zero, so the division by it below is safe.
        val maxRpmK = (maxRpm / 1000f).toInt().coerceAtLeast(1)
        val totalTicks = maxRpmK * 5
        for (i in 0..totalTicks) {
            val frac = i.toFloat() / totalTicks
            val angle = Math.toRadians((startAngle + frac * sweepTotal).toDouble())
            val isMajor = (i % 5 == 0)
            val innerR = radius * 0.8f
            val tickLen = radius * (if (isMajor) 0.12f else 0.06f)

            val x1 = cx + innerR * cos(angle).toFloat()
            val y1 = cy + innerR * sin(angle).toFloat()
            val x2 = cx + (innerR + tickLen) * cos(angle).toFloat()
            val y2 = cy + (innerR + tickLen) * sin(angle).toFloat()

            paint.color = adjustAlpha(CLASSIC_ARC_CYAN, if (isMajor) 0.6f else 0.25f)
            paint.strokeWidth = if (isMajor) 2f else 1f
            paint.style = Paint.Style.STROKE
            canvas.drawLine(x1, y1, x2, y2, paint)
            paint.style = Paint.Style.FILL

            if (isMajor) {
                val labelR = radius * 0.66f
                val lx = cx + labelR * cos(angle).toFloat()
                val ly = cy + labelR * sin(angle).toFloat()
                textPaint.color = adjustAlpha(TEXT_WHITE, 0.7f)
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
        // The red zone covers the last 20% of the sweep, starting at 351° and spanning 54°.
        val redStart = startAngle + sweepTotal * 0.8f
        rectF.set(cx - radius * 0.8f, cy - radius * 0.8f, cx + radius * 0.8f, cy + radius * 0.8f)
        canvas.drawArc(rectF, redStart, sweepTotal * 0.2f, false, paint)
        paint.style = Paint.Style.FILL

        // Example: 3000 of 5000 gives ratio 0.6, which puts the needle at 135 + 162 = 297° and
        // colors it with rpmColor(0.6).
        val ratio = (rpmVal / maxRpm).coerceIn(0f, 1f)
        val angle = Math.toRadians((startAngle + sweepTotal * ratio).toDouble())
        val needleLen = radius * 0.72f
        val needleColor = rpmColor(ratio)

        // A wide, faint stroke under a thin, bright one gives the needle its glow.
        paint.color = adjustAlpha(needleColor, 0.25f * pulse)
        paint.strokeWidth = 5f
        paint.style = Paint.Style.STROKE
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

        textPaint.color = adjustAlpha(TEXT_WHITE, 0.8f)
        textPaint.textSize = radius * 0.16f
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        // The RPM number below the label is printed in full, not in thousands.
        canvas.drawText("$rpmVal", cx, cy + radius * 0.52f, textPaint)
    }

    /**
     * Small 270° gauge filled by value / maxValue, clamped to 0–1. It shows the value text, or
     * displayStr when given, above a label.
     */
    private fun drawClassicSmallArc(
        canvas: Canvas,
        cx: Float, cy: Float, radius: Float,
        label: String, value: Float, maxValue: Float,
        color: Int, displayStr: String? = null
    ) {
        val pulse = 0.7f + 0.3f * sin(glowPhase)
        val ratio = (value / maxValue).coerceIn(0f, 1f)
        val startAngle = 135f
        val sweepTotal = 270f

        paint.color = adjustAlpha(RING_DARK, 0.5f)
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

        // Without displayStr the value is truncated to an integer.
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

    /**
     * Boat layout with fixed BOAT colors: animated water ripples, the ampere bar or fat battery, a
     * compass dial with speed in mph, the shared left cards, and a right panel and bottom strip in
     * miles.
     */
    private fun drawBoatTheme(canvas: Canvas, wf: Float, hf: Float, data: FarDriverData, bmsData: BmsData) {
        canvas.drawColor(BOAT_BG)

        val stripH = hf * 0.14f
        val mainH = hf - stripH
        val centerY = mainH * 0.48f

        // Animated water ripple lines near the bottom of the main area
        val rippleAlpha = 0.04f + sin(glowPhase) * 0.02f
        // Ripple alpha swings between 0.02 and 0.06 with glowPhase.
        paint.color = adjustAlpha(BOAT_TEAL, rippleAlpha)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        for (i in 0..4) {
            val rippleY = mainH - 20f - i * 12f
            path.reset()
            path.moveTo(0f, rippleY)
            var rx = 0f
            while (rx < wf) {
                path.quadTo(rx + 20f, rippleY - 4f + sin(glowPhase + rx * 0.02f + i) * 2f,
                    rx + 40f, rippleY)
                rx += 40f
            }
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL

        val leftBarW = wf * 0.035f
        if (controllerEnabled) {
            drawVerticalBar(canvas, 4f, 4f, leftBarW, mainH - 8f,
                abs(data.current) / maxAmps, "${abs(data.current).toInt()}A", ampColor(data.current))
        } else {
            drawFatVerticalBattery(canvas, 6f, 6f, wf * 0.12f, mainH - 12f,
                effectiveSoc(data, bmsData), effectiveVoltage(data, bmsData))
        }

        val compassX = wf * 0.44f
        // The compass is sized like the Cyber dial: the smaller of 22% of the width and 40% of the
        // main height.
        val compassR = minOf(wf * 0.22f, mainH * 0.4f)
        drawBoatCompass(canvas, compassX, centerY, compassR, data)

        drawBoatStatusBar(canvas, wf, data)

        if (controllerEnabled) {
            drawLeftInfo(canvas, 10f + leftBarW, mainH, data)
        }

        drawBoatRightInfo(canvas, wf, 0f, mainH, data, bmsData)

        drawBoatBottomStrip(canvas, wf, hf, stripH, data, bmsData)

        drawVehicleIndicators(canvas, wf, mainH, data)

        textPaint.textSize = 9f
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        textPaint.color = if (fdStatus.contains("Live")) 0xFF00E676.toInt() else eTextDim
        canvas.drawText(fdStatus, leftBarW + 14f, mainH - 4f, textPaint)
        textPaint.color = if (bmsStatus.contains("Live")) 0xFF00E676.toInt() else eTextDim
        canvas.drawText(bmsStatus, leftBarW + 14f + wf * 0.10f, mainH - 4f, textPaint)
    }

    // Compass rose turns against the GPS heading; speed in mph sits in the centre
    private fun drawBoatCompass(canvas: Canvas, cx: Float, cy: Float, baseR: Float, data: FarDriverData) {
        // Speed is shown in mph with 60 mph as full scale. For example, 48 km/h is 29.8 mph and
        // fills about half.
        val mph = effectiveSpeed(data) * 0.621371f
        val mphInt = mph.toInt()
        val speedRatio = min(mph / 60f, 1f)
        // Without a GPS fix the rose keeps N at the top.
        val heading = if (gpsActive) gpsBearing else 0f
        val pulse = sin(glowPhase) * 0.4f + 0.6f

        paint.shader = RadialGradient(cx, cy, baseR * 1.1f,
            intArrayOf(BOAT_COMPASS_BG, adjustAlpha(BOAT_PANEL, 0.8f), Color.TRANSPARENT),
            floatArrayOf(0f, 0.85f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, baseR * 1.05f, paint)
        paint.shader = null

        val ringR = baseR * 0.95f
        val ringW = baseR * 0.04f
        paint.color = adjustAlpha(BOAT_RING_DARK, 0.6f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ringW
        rectF.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR)
        canvas.drawOval(rectF, paint)

        val cardinals = arrayOf("N", "E", "S", "W")
        val cardinalAngles = floatArrayOf(-90f, 0f, 90f, 180f)

        for (i in 0 until 36) {
            // 36 ticks 10° apart, rotated by −heading so the heading points up. Every 9th tick
            // (90°) is major and every 3rd (30°) is medium.
            val rad = Math.toRadians((i * 10f - 90f - heading).toDouble())
            val major = i % 9 == 0
            val mid = i % 3 == 0
            val inner = ringR + ringW * 0.8f
            val outer = inner + if (major) baseR * 0.06f else if (mid) ringW else baseR * 0.02f
            paint.color = if (major) adjustAlpha(BOAT_TEAL, 0.9f * pulse)
            else adjustAlpha(BOAT_TEXT_DIM, 0.4f)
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
            // The cardinal labels rotate with the rose. For example, heading 90 moves N to −180°,
            // the left side, and puts E at the top.
            val rad = Math.toRadians((cardinalAngles[i] - heading).toDouble())
            val labelR = ringR + ringW + labelSize
            val lx = cos(rad).toFloat() * labelR + cx
            val ly = cy + labelR * sin(rad).toFloat() + ringW
            textPaint.color = if (cardinals[i] == "N") BOAT_NEEDLE else adjustAlpha(BOAT_TEAL, 0.8f)
            canvas.drawText(cardinals[i], lx, ly, textPaint)
        }

        val arcR = baseR * 0.78f
        val arcW = baseR * 0.05f
        paint.color = adjustAlpha(BOAT_RING_DARK, 0.5f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = arcW
        paint.strokeCap = Paint.Cap.ROUND
        rectF.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR)
        canvas.drawArc(rectF, 135f, 270f, false, paint)
        if (speedRatio > 0.01f) {
            // Arc color by fraction of 60 mph: below 30 mph teal, below 45 mph the ACCENT_YELLOW
            // value, otherwise the ACCENT_RED value.
            val arcColor = when {
                speedRatio < 0.5f  -> BOAT_TEAL
                speedRatio < 0.75f -> 0xFFFFD740.toInt()
                else               -> 0xFFFF3D51.toInt()
            }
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
            // The needle always points straight up (−90°), because the rose turns instead. It is a
            // triangle with a faint teal tail in the opposite direction.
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

            paint.color = adjustAlpha(BOAT_NEEDLE, 0.9f)
            path.reset()
            path.moveTo(tipX, tipY)
            path.lineTo(leftX, leftY)
            path.lineTo(rightX, rightY)
            path.close()
            canvas.drawPath(path, paint)

            val tailX = cx - cos(needleRad).toFloat() * needleLen
            val tailY = cy - needleLen * sin(needleRad).toFloat()
            paint.color = adjustAlpha(BOAT_TEAL, 0.3f)
            path.reset()
            path.moveTo(tailX, tailY)
            path.lineTo(leftX, leftY)
            path.lineTo(rightX, rightY)
            path.close()
            canvas.drawPath(path, paint)

            paint.color = BOAT_TEXT_PRI
            // A small dot marks the top reference point above the center.
            canvas.drawCircle(cx, cy - baseR * 0.55f, 3f, paint)
        }

        val speedSize = baseR * 0.85f
        textPaint.color = eTextWhite
        textPaint.textSize = speedSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.setShadowLayer(baseR * 0.12f, 0f, 0f, adjustAlpha(BOAT_TEAL, 0.3f * pulse))
        val speedY = cy + speedSize * 0.28f
        canvas.drawText(mphInt.toString(), cx, speedY, textPaint)
        textPaint.clearShadowLayer()

        textPaint.color = adjustAlpha(eTextWhite, 0.5f)
        textPaint.textSize = baseR * 0.14f
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        canvas.drawText("mph", cx, speedY + baseR * 0.18f, textPaint)

        if (gpsActive) {
            textPaint.color = adjustAlpha(BOAT_TEAL, 0.7f)
            textPaint.textSize = labelSize
            textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            // Example: heading 7.6 gives "HDG 007° N". The %03d format pads the degrees to three
            // digits.
            val hdgStr = "HDG %03d\u00b0 %s".format(heading.toInt() % 360, bearingToCardinal(heading))
            canvas.drawText(hdgStr, cx, speedY + baseR * 0.34f, textPaint)
        }

        val odoY = cy + baseR * 0.9f
        textPaint.color = eTextDim
        val odoSize = baseR * 0.1f
        textPaint.textSize = odoSize
        textPaint.typeface = Typeface.MONOSPACE
        // Total distance is converted to miles with the same 0.621371 factor used for speed.
        val odoMi = effectiveTotalKm(data, latestBmsData) * 0.621371f
        val regenStr = if (data.regenKwh > 0.005f) "  \u21a9%.2f".format(data.regenKwh) else ""
        val odoStr = "ODO  %.1f mi   %.1f h   %.2f kWh".format(odoMi, data.totalHours, data.kwhUsed)
        canvas.drawText(odoStr + regenStr, cx, odoY, textPaint)

        if (gpsActive) {
            textPaint.color = adjustAlpha(BOAT_TEAL, 0.6f)
            textPaint.textSize = baseR * 0.09f
            // The GPS line shows GPS speed in mph, a direction arrow, the 8-point cardinal and
            // gpsTime.
            val gpsStr = "GPS %d mph  %s%s  %s".format(
                (gpsSpeed * 0.621371f).toInt(),
                bearingToArrow(gpsBearing),
                bearingToCardinal(gpsBearing),
                gpsTime
            )
            canvas.drawText(gpsStr, cx, odoY + baseR * 0.13f, textPaint)
        }

        // Zeroed every frame, so CLR taps are only accepted while the fault box below is drawn.
        faultClearRect.set(0f, 0f, 0f, 0f)
        if (data.faultCodes.isNotEmpty()) {
            val faultY = odoY + baseR * 0.06f
            paint.color = adjustAlpha(0xFFFF3D51.toInt(), 0.12f)
            val halfW = baseR * 0.7f
            val boxTop = faultY - odoSize
            val boxRight = cx + halfW
            val boxBottom = 12f + odoSize + boxTop
            rectF.set(cx - halfW, boxTop, boxRight, boxBottom)
            canvas.drawRoundRect(rectF, 4f, 4f, paint)

            textPaint.color = 0xFFFF3D51.toInt()
            textPaint.textSize = odoSize
            textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(data.faultCodes.joinToString(" | "), cx - baseR * 0.6f, faultY, textPaint)

            val btnW = odoSize * 3f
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
            faultClearRect.set(btnLeft, boxTop, btnRight, boxBottom)
        }
    }

    /**
     * Same layout as drawStatusBar, but with UNDERWAY and IDLE as state words and round dots in
     * place of diamonds. cy is a fixed 14 px.
     */
    private fun drawBoatStatusBar(canvas: Canvas, wf: Float, data: FarDriverData) {
        val cx = wf * 0.44f
        val cy = 14f

        val isFault = data.faultCodes.isNotEmpty()
        val hiBeamOn = data.hiBeam || latestBmsData.hiBeam
        val stateStr = when {
            isFault        -> "FAULT"
            data.inMotion  -> "UNDERWAY"
            data.brakeActive -> "BRAKE"
            else           -> "IDLE"
        }
        val stateColor = when (stateStr) {
            "UNDERWAY" -> BOAT_TEAL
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
        val clockFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        canvas.drawText(clockFmt.format(cal.time), wf - wf * 0.04f - 4f, cy + stateSize * 0.5f, textPaint)

        textPaint.color = eTextDim
        textPaint.textSize = wf * 0.011f
        textPaint.typeface = Typeface.DEFAULT
        val dateFmt = java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault())
        canvas.drawText(dateFmt.format(cal.time), wf - wf * 0.04f - 4f,
            cy + stateSize * 0.5f + wf * 0.015f, textPaint)
    }

    /**
     * Right column like drawRightInfo, but in miles. The range comes from the controller's rangeKm
     * rather than effectiveRange, the color thresholds are 10 and 20 mi, and there is no
     * consumption line.
     */
    private fun drawBoatRightInfo(
        canvas: Canvas, wf: Float, barW: Float, mainH: Float,
        data: FarDriverData, bmsData: BmsData
    ) {
        val colW = wf * 0.19f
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
        // Example: 50 km gives 31 mi after truncation.
        val rangeMi = (data.rangeKm * 0.621371f).toInt()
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

        paint.color = adjustAlpha(BOAT_TEAL, 0.15f)
        paint.strokeWidth = 1f; paint.style = Paint.Style.STROKE
        canvas.drawLine(padL, padT + rangeR + 4f, cx + colW - 8f, padT + rangeR + 4f, paint)
        paint.style = Paint.Style.FILL

        val barY = padT + rangeR + 12f
        val barH = ch * 0.14f
        val barFull = usableW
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
        // With the controller on, NET sits below the ECU and MOT rows plus 12 px of gaps. With it
        // off, NET is not drawn and BAT takes the spot where ECU would be.
        val barY3 = barY2 + barH2 * (if (controllerEnabled) 2 else 0) + (if (controllerEnabled) 12f else 0f)
        var row = 0

        if (controllerEnabled) {
            val netKwh = (data.kwhUsed - data.regenKwh).coerceAtLeast(0f)
            val netStr = if (netKwh < 10f) "%.2f".format(netKwh) else "%.1f".format(netKwh)
            drawHorizontalBar(canvas, padL, barY3, barFull, barH2,
                "NET", "$netStr kWh", (netKwh / getBatteryTotalKwh()).coerceIn(0f, 1f), 0xFFFF9100.toInt())
            row++
        }

        if (bmsData.connected) {
            val v = ((bmsData.temp1 + bmsData.temp2) / 2f).toInt()
            // row counts the rows already drawn at barY3, so BAT moves down one row plus 6 px when
            // NET is present.
            drawHorizontalBar(canvas, padL, barY3 + barH2 * row + 6f * (row), barFull, barH2,
                "BAT", "${v}°C", v / 60f, tempColor(v))
        }

    }

    /**
     * Same sequence as drawBottomStrip, with distances in miles and a fixed gap of 35% of the
     * content height after each column.
     */
    private fun drawBoatBottomStrip(canvas: Canvas, wf: Float, hf: Float, stripH: Float,
                                     data: FarDriverData, bmsData: BmsData) {
        val y1 = hf - stripH

        // ── Background ──
        paint.color = eStrip
        rectF.set(0f, y1, wf, hf)
        canvas.drawRect(rectF, paint)
        paint.color = adjustAlpha(BOAT_TEAL, 0.20f)
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        canvas.drawLine(0f, y1, wf, y1, paint)
        paint.style = Paint.Style.FILL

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

        // Distances are converted from km. sessionTime is split as seconds into h:mm, as in the
        // Cyber strip.
        val tripMi = data.sessionKm * 0.621371f
        val tripStr = "%.1f mi".format(tripMi)
        val timeStr = "${data.sessionTime / 3600}:${((data.sessionTime % 3600) / 60).toString().padStart(2, '0')}"
        val totalMi = effectiveTotalKm(data, bmsData) * 0.621371f
        val totalStr = "%.0f mi".format(totalMi)

        val tripBoxW = columnWidth(labelSize, valueSize, "TRIP", tripStr)
        val timeBoxW = columnWidth(labelSize, valueSize, "TIME", timeStr)
        val totalBoxW = columnWidth(labelSize, valueSize, "TOTAL", totalStr)

        // Start trip odo right after battery bar
        var tx = bx
        if (controllerEnabled) {
            // With the battery bar shown, TRIP starts 24 px after it.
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
        resetButtonRect.set(tx, resetY, tx + resetSize, resetY + resetSize)

        // ══ RIGHT SECTION: GEAR + Logo ══
        val gearIconSize = contentH * 0.9f
        val gearBtnX = wf - pad - gearIconSize

        // Logo image (left of SET button, shown on wide screens)
        if (wf >= hf * 1.5f) {
            // The logo keeps its aspect ratio at 80% of the content height and sits 8 px left of
            // the settings button.
            logoBitmap?.let { bmp ->
                val fillSize = contentH * 0.80f
                val logoW = bmp.width * fillSize / bmp.height
                val logoH = fillSize
                val logoX = gearBtnX - 8f - logoW
                val logoY = cy + (contentH - logoH) / 2f
                rectF.set(logoX, logoY, logoX + logoW, logoY + logoH)
                canvas.drawBitmap(bmp, null, rectF, paint)
            }
        }

        // Gear button
        drawSettingsBtn(canvas, gearBtnX, cy, gearIconSize, contentH)
        gearButtonRect.set(gearBtnX, cy, gearBtnX + gearIconSize, cy + contentH)

    }

    // Draw label+value column at a fixed startX, in a fixed-width box
    private fun drawColumn(labelSize: Float, canvas: Canvas, cy: Float, contentH: Float,
                            valueSize: Float, startX: Float, label: String, value: String) {
        // Label baseline at 28% and value baseline at 76% of contentH, left-aligned at startX.
        // Values use BOAT_TEAL in every theme that calls this.
        textPaint.color = eTextDim
        textPaint.textSize = labelSize
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.MONOSPACE
        canvas.drawText(label, startX, cy + contentH * 0.28f, textPaint)

        textPaint.color = BOAT_TEAL
        textPaint.textSize = valueSize
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        canvas.drawText(value, startX, cy + contentH * 0.76f, textPaint)
    }

    /**
     * Whole values print without decimals, others with the given count; for example, 52.0 gives
     * "52" and 52.34 gives "52.3".
     */
    private fun formatNum(v: Float, decimals: Int): String {
        val iv = v.toInt()
        return if (v == iv.toFloat()) "$iv" else "%.${decimals}f".format(v)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun ampColor(amps: Float): Int {
        // Negative current and anything under 5% of maxAmps use the ring color. Above that the
        // color blends ring to green up to 30%, green to yellow up to 60%, then yellow to red at
        // 100%. For example, 60 A is ratio 0.4, a third of the way from green to yellow.
        val ratio = abs(amps) / maxAmps
        return when {
            amps < 0 -> eRingCyan
            ratio < 0.05f -> eRingCyan
            ratio < 0.3f -> lerpColor(eRingCyan, 0xFF00E676.toInt(), ratio / 0.3f)
            ratio < 0.6f -> lerpColor(0xFF00E676.toInt(), 0xFFFFD740.toInt(), (ratio - 0.3f) / 0.3f)
            else -> lerpColor(0xFFFFD740.toInt(), 0xFFFF3D51.toInt(), ((ratio - 0.6f) / 0.4f).coerceAtMost(1f))
        }
    }

    /**
     * Linear blend of the red, green and blue channels, each clamped to 0–255. Alpha is dropped,
     * so the result is always opaque.
     */
    private fun lerpColor(c1: Int, c2: Int, t: Float): Int {
        val r = (Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t).toInt().coerceIn(0, 255)
        val g = (Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t).toInt().coerceIn(0, 255)
        val b = (Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    /**
     * Replaces the alpha with 255 × factor and ignores the color's own alpha. For example, 0.3
     * gives 76, and factors outside 0–1 clamp to 0 or 255.
     */
    private fun adjustAlpha(color: Int, factor: Float): Int {
        return Color.argb(
            (255 * factor).toInt().coerceIn(0, 255),
            Color.red(color), Color.green(color), Color.blue(color)
        )
    }

    private fun bearingToCardinal(bearing: Float): String {
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Adding 22.5° centers each of the eight 45° sectors on its direction. For example, 350°
        // gives 372.5 / 45 = 8, which wraps to N, and 30° gives NE.
        return dirs[((bearing + 22.5f) / 45f).toInt() % 8]
    }

    private fun bearingToArrow(bearing: Float): String {
        val arrows = arrayOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")
        // Same sector math as bearingToCardinal, with arrow glyphs in the same clockwise order.
        return arrows[((bearing + 22.5f) / 45f).toInt() % 8]
    }

    /**
     * Thresholds in watts: under 100 uses the cyan text color, under 3000 the ACCENT_GREEN value,
     * under 6000 the ACCENT_YELLOW value, otherwise the ACCENT_RED value.
     */
    private fun powerColor(power: Float): Int = when {
        power < 100f -> eTextCyan
        power < 3000f -> 0xFF00E676.toInt()
        power < 6000f -> 0xFFFFD740.toInt()
        else -> 0xFFFF3D51.toInt()
    }

    /**
     * Ratio thresholds: under 0.6 the ring color, under 0.8 the ACCENT_YELLOW value, otherwise
     * ACCENT_RED, including ratios above 1.
     */
    private fun rpmColor(ratio: Float): Int = when {
        ratio < 0.6f -> eRingCyan
        ratio < 0.8f -> 0xFFFFD740.toInt()
        else -> 0xFFFF3D51.toInt()
    }

    /**
     * Bands: over 50 green, 26–50 yellow, 11–25 orange, and 10 or below red, using the ACCENT
     * values of those names.
     */
    private fun socColor(soc: Int): Int = when {
        soc > 50 -> 0xFF00E676.toInt()
        soc > 25 -> 0xFFFFD740.toInt()
        soc > 10 -> 0xFFFF9100.toInt()
        else -> 0xFFFF3D51.toInt()
    }

    /**
     * Degrees: 85 and above ACCENT_RED, 70–84 ACCENT_ORANGE, below 70 ACCENT_GREEN.
     */
    private fun tempColor(t: Int): Int = when {
        t >= 85 -> 0xFFFF3D51.toInt()
        t >= 70 -> 0xFFFF9100.toInt()
        else -> 0xFF00E676.toInt()
    }
}
