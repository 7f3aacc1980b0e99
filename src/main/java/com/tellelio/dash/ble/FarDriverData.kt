package com.tellelio.dash.ble

/** Snapshot of the motor controller's live values, as the dashboard draws them. */
data class FarDriverData(
    val speedKmh: Float = 0f,
    val rpm: Int = 0,
    val voltage: Float = 0f,
    val current: Float = 0f,
    val power: Float = 0f,
    val soc: Int = 0,
    val controllerTemp: Int = 0,
    val motorTemp: Int = 0,
    val gear: String = "",
    val faultCodes: List<String> = emptyList(),
    val inMotion: Boolean = false,
    val brakeActive: Boolean = false,
    val lightsOn: Boolean = false,
    val hiBeam: Boolean = false,
    val leftTurn: Boolean = false,
    val rightTurn: Boolean = false,
    val totalKm: Float = 0f,
    val sessionKm: Float = 0f,
    /** Session duration in seconds. */
    val sessionTime: Int = 0,
    val totalHours: Float = 0f,
    val kwhUsed: Float = 0f,
    val regenKwh: Float = 0f,
    val rangeKm: Int = 0,
)
