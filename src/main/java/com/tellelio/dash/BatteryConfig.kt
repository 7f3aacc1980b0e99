package com.tellelio.dash

import android.content.Context

/** The battery as the rider set it up; kept in the prefs `tellelio_dash`. */
object BatteryConfig {
    private const val PREFS = "tellelio_dash"

    /** Pack capacity in Wh, for the range estimate. */
    var batteryTotalWh = 2000f
    /** With manual mode on, SOC is estimated from the pack voltage. */
    var batteryManual = false
    /** Pack voltage at 0 % (and where the voltage turns red). */
    var voltageEmpty = 60f
    /** Pack voltage at 100 %. */
    var voltageFull = 84f

    /** SOC in % from [v], linear between [voltageEmpty] and [voltageFull]. */
    fun estimateSoc(v: Float): Int {
        // With 60 V empty and 84 V full, 72 V gives (12 × 100 / 24) = 50 %; values outside the
        // range clamp to 0 or 100.
        return ((v - voltageEmpty) * 100f / (voltageFull - voltageEmpty)).toInt().coerceIn(0, 100)
    }

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each key falls back to the value now in memory, so on a first run the defaults above
        // stay.
        batteryTotalWh = p.getFloat("battery_total_wh", batteryTotalWh)
        batteryManual = p.getBoolean("battery_manual", batteryManual)
        voltageEmpty = p.getFloat("voltage_empty", voltageEmpty)
        voltageFull = p.getFloat("voltage_full", voltageFull)
    }

    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("battery_total_wh", batteryTotalWh)
            .putBoolean("battery_manual", batteryManual)
            .putFloat("voltage_empty", voltageEmpty)
            .putFloat("voltage_full", voltageFull)
            .apply()
    }
}
