/*
 * Collects the scooter's live inputs into DashboardRenderer's shared fields, and a custom view
 * paints those fields on every animation frame. onCreate loads the battery setup and the saved
 * settings, shows the view, opens USB, asks for any missing permissions and starts GPS and BLE as
 * far as the grants allow; the permission result runs that start again. USB frames are decoded
 * here through TellelioProtocol, BLE frames inside BleBmsClient, and both end in showBms, which
 * sets the latest BMS snapshot and refreshes the widget. Taps are matched against rectangles the
 * renderer exposes, and dialog choices are saved to the prefs and applied at once. onDestroy stops
 * the links, removes GPS updates and releases the tone.
 */
package com.tellelio.dash

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.tellelio.dash.ble.BleBmsClient
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.BmsParserState
import com.tellelio.dash.ble.BmsProtocol
import com.tellelio.dash.ble.JkBmsProtocol
import com.tellelio.dash.ble.TellelioProtocol
import com.tellelio.dash.ble.UsbSerialClient
import com.tellelio.dash.render.DashboardRenderer
import com.tellelio.dash.votol.DriveStyle
import com.tellelio.dash.votol.VotolTransport
import com.tellelio.dash.widget.TellelioLiteWidget
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The start: a full-screen view that the renderer paints, redrawn continuously. It joins the USB
 * link to the ECU, the BLE link to the chosen BMS, GPS, taps, the settings and the turn beep to the
 * renderer.
 */
class MainActivity : Activity() {

    /**
     * These are the same prefs file that BatteryConfig uses. The lookup is lazy so that it waits
     * until the Activity has its context, which it lacks while its fields are initialised.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("tellelio_dash", MODE_PRIVATE) }
    /**
     * Replaced on each successful connectUsb, and the old client is stopped first.
     */
    private var usbClient: UsbSerialClient? = null
    /**
     * Once this is set, startLinks no longer connects; only a choice in the BMS dialog replaces
     * it.
     */
    private var bleClient: BleBmsClient? = null
    /**
     * Plays the turn beep, at volume 80 of ToneGenerator's 0..100 range, and is released in
     * onDestroy.
     */
    private val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
    /**
     * This is one instance, so the removeUpdates in onDestroy removes exactly the listener that
     * startGps registered.
     */
    private val gpsListener = LocationListener { onFix(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the battery settings from the prefs into BatteryConfig before anything uses them.
        BatteryConfig.load(this)
        applySettings()
        DashboardRenderer.init(this)
        // Each turn beep is a 120 ms tone; onDestroy sets this back to null before releasing the
        // tone.
        DashboardRenderer.onTurnBeep = { tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }
        setContentView(DashboardView())
        connectUsb()
        // Only permissions not yet granted are requested. The request code 1 is not checked when
        // the result comes back.
        val missing = PERMISSIONS.filter { !granted(it) }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        // Starts whatever the current grants already allow; if a request is pending, its result
        // calls startLinks again.
        startLinks()
    }

    /**
     * This runs for any request and any outcome, so partial grants still start what they can.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The custom background can be read now: load it without a restart.
        if (granted(STORAGE_PERMISSION)) DashboardRenderer.init(this)
        startLinks()
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** GPS, and the BLE link to the BMS chosen earlier, as far as the permissions go. */
    private fun startLinks() {
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) startGps()
        // This is null when no BMS has been chosen or the saved id matches no protocol; in that
        // case BLE waits for the battery-tap dialog.
        val chosen = BMS_PROTOCOLS.firstOrNull { it.id == prefs.getString("bms_protocol", null) }
        // The null check keeps a second permission result from opening a second BLE client.
        if (bleClient == null && chosen != null) connectBle(chosen)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A USB device attached while the activity is open arrives here, and the ECU is looked up
        // again.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) connectUsb()
    }

    override fun onDestroy() {
        usbClient?.stop()
        VotolTransport.setUsbClient(null)
        bleClient?.stop()
        getSystemService(LocationManager::class.java)!!.removeUpdates(gpsListener)
        // Cleared before tone.release(), so the renderer cannot start a tone on a released
        // generator.
        DashboardRenderer.onTurnBeep = null
        tone.release()
        super.onDestroy()
    }

    /** The ECU on USB: its BMS frames feed the dashboard and the widget, its Votol frames VotolTransport. */
    private fun connectUsb() {
        val usb = getSystemService(UsbManager::class.java)!!
        // Takes the first device with the Espressif vendor id. With none attached it returns and
        // leaves any current client running.
        val device = usb.deviceList.values.firstOrNull { it.vendorId == UsbSerialClient.ESPRESSIF_VENDOR } ?: return
        usbClient?.stop()
        // Each connection gets a fresh parser state, so a half-built frame from an earlier link is
        // never continued.
        val state = BmsParserState()
        usbClient = UsbSerialClient(this, device,
            onStatus = { DashboardRenderer.bmsStatus = it },
            onFrame = { frame ->
                if (TellelioProtocol.feedData(frame, state)) state.toBmsData().let { runOnUiThread { showBms(it) } }
            },
            onVotolFrame = VotolTransport::dispatchFrame,
        ).also {
            // Registers the client so VotolTransport can write over USB; onDestroy clears it with
            // null.
            VotolTransport.setUsbClient(it)
            it.start()
        }
    }

    /** The BMS over BLE, once the permissions for it are granted. */
    private fun connectBle(protocol: BmsProtocol) {
        // Returns quietly if any BLE permission is missing; the saved choice is retried by
        // startLinks after the permission result.
        if (!BLE_PERMISSIONS.all(::granted)) return
        bleClient?.stop()
        // BleBmsClient posts its status and data to the main thread, so showBms runs there.
        bleClient = BleBmsClient(this, protocol, { DashboardRenderer.bmsStatus = it }, ::showBms).also { it.start() }
    }

    private fun chooseBms() {
        AlertDialog.Builder(this).setTitle("BMS")
            .setItems(BMS_PROTOCOLS.map { it.displayName }.toTypedArray()) { _, i ->
                save { putString("bms_protocol", BMS_PROTOCOLS[i].id) }
                connectBle(BMS_PROTOCOLS[i])
            }.show()
    }

    /**
     * Both the USB path and the BLE path deliver their snapshots here.
     */
    private fun showBms(data: BmsData) {
        DashboardRenderer.latestBmsData = data
        TellelioLiteWidget.pushLatest(this)
    }

    private fun startGps() {
        // Asks for GPS fixes at most once every 1000 ms with no minimum distance, delivered to
        // gpsListener.
        getSystemService(LocationManager::class.java)!!
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener)
    }

    private fun onFix(fix: Location) = with(DashboardRenderer) {
        // lastLat and lastLng are null until the first fix, which therefore adds no distance and
        // only records its position.
        val lat = lastLat
        val lng = lastLng
        if (lat != null && lng != null) {
            val metres = FloatArray(1)
            // For example, two fixes 500 m apart add 0.5 km to both the session and the total.
            Location.distanceBetween(lat, lng, fix.latitude, fix.longitude, metres)
            gpsSessionKm += metres[0] / 1000f
            gpsTotalKm += metres[0] / 1000f
        }
        gpsActive = true
        // The fix speed is in m/s, so 10 m/s shows as 36 km/h.
        gpsSpeed = fix.speed * 3.6f
        gpsBearing = fix.bearing
        gpsTimeMs = fix.time
        // Formatted in the device time zone; Locale.US keeps the digits ASCII.
        gpsTime = SimpleDateFormat("HH:mm", Locale.US).format(Date(fix.time))
        // This uses the phone's clock, unlike gpsTimeMs, which is the time the fix reports.
        gpsLastFixMs = System.currentTimeMillis()
        lastLat = fix.latitude
        lastLng = fix.longitude
        lastAccuracyM = fix.accuracy
    }

    private fun onTap(x: Float, y: Float) = with(DashboardRenderer) {
        // The first rectangle that contains the point wins, so where rectangles overlap the banner
        // comes first. A tap outside all of them does nothing.
        when {
            bannerTapRect.contains(x, y) -> { bannerTitle = null; bannerBody = null }
            // clearFaults and resetTrip are only set here as requests; nothing in this file clears
            // them.
            faultClearRect.contains(x, y) -> clearFaults = true
            resetButtonRect.contains(x, y) -> resetTrip = true
            gearButtonRect.contains(x, y) -> openSettings()
            bmsButtonRect.contains(x, y) -> chooseBms()
        }
    }

    // ── Settings, kept in the prefs and applied at once ──

    private fun applySettings() {
        // These are the defaults for a fresh install: the cyber theme, controller on, demo off and
        // alerts on.
        DashboardRenderer.theme = prefs.getInt("theme", DashboardRenderer.THEME_CYBER)
        DashboardRenderer.controllerEnabled = prefs.getBoolean("controller_enabled", true)
        DashboardRenderer.demoMode = prefs.getBoolean("demo_mode", false)
        DashboardRenderer.showAlerts = prefs.getBoolean("show_alerts", true)
    }

    private fun save(edit: SharedPreferences.Editor.() -> Unit) {
        // apply() writes to disk in the background but updates the in-memory prefs at once, so
        // applySettings right after already reads the new values.
        prefs.edit().apply(edit).apply()
        applySettings()
    }

    private fun onOff(on: Boolean) = if (on) "on" else "off"

    private fun openSettings() {
        // Each label shows the current value, and the order of the labels fixes the indices
        // handled below.
        val items = arrayOf(
            "Theme: ${THEMES[DashboardRenderer.theme]}",
            "Controller: ${onOff(DashboardRenderer.controllerEnabled)}",
            "Demo mode: ${onOff(DashboardRenderer.demoMode)}",
            "Alerts: ${onOff(DashboardRenderer.showAlerts)}",
            "Battery: ${BatteryConfig.batteryTotalWh.toInt()} Wh",
            "Drive style",
        )
        AlertDialog.Builder(this).setTitle("Settings").setItems(items) { _, which ->
            when (which) {
                0 -> AlertDialog.Builder(this).setTitle("Theme")
                    .setSingleChoiceItems(THEMES, DashboardRenderer.theme) { dialog, theme ->
                        save { putInt("theme", theme) }
                        dialog.dismiss()
                    }.show()
                // Toggles store the opposite of what the renderer shows now; save then applies the
                // change right away.
                1 -> save { putBoolean("controller_enabled", !DashboardRenderer.controllerEnabled) }
                2 -> save { putBoolean("demo_mode", !DashboardRenderer.demoMode) }
                3 -> save { putBoolean("show_alerts", !DashboardRenderer.showAlerts) }
                4 -> openBatterySettings()
                5 -> openDriveStyles()
            }
        }.show()
    }

    private fun openBatterySettings() {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Builds one EditText per row in this order, so index 0 is capacity, 1 is empty voltage
        // and 2 is full voltage.
        val fields = listOf(
            "Capacity (Wh)" to BatteryConfig.batteryTotalWh,
            "Empty voltage (V)" to BatteryConfig.voltageEmpty,
            "Full voltage (V)" to BatteryConfig.voltageFull,
        ).map { (label, value) ->
            form.addView(TextView(this).apply { text = label })
            EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                setText(value.toString())
                form.addView(this)
            }
        }
        val manual = CheckBox(this).apply {
            text = "Manual mode (SOC from voltage)"
            isChecked = BatteryConfig.batteryManual
            form.addView(this)
        }
        AlertDialog.Builder(this).setTitle("Battery").setView(form)
            .setPositiveButton("Save") { _, _ ->
                fun value(i: Int, old: Float) = fields[i].text.toString().toFloatOrNull() ?: old
                BatteryConfig.batteryTotalWh = value(0, BatteryConfig.batteryTotalWh)
                BatteryConfig.voltageEmpty = value(1, BatteryConfig.voltageEmpty)
                BatteryConfig.voltageFull = value(2, BatteryConfig.voltageFull)
                BatteryConfig.batteryManual = manual.isChecked
                // Only Save persists the change; Cancel leaves BatteryConfig as it was.
                BatteryConfig.save(this)
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** The drive-style action sheet: a preset and regen on/off, written to the Votol controller. */
    private fun openDriveStyles() {
        // Regen starts checked every time the sheet opens and is not remembered.
        val regen = CheckBox(this).apply { text = "Regen"; isChecked = true }
        val styles = DriveStyle.values()
        AlertDialog.Builder(this).setTitle("Drive style").setView(regen)
            .setItems(styles.map { it.label }.toTypedArray()) { _, i ->
                val progress = AlertDialog.Builder(this).setTitle(styles[i].label)
                    .setMessage("Writing to the controller…").setCancelable(false).show()
                // The callback's first argument is ignored, and its message is shown as the
                // result.
                VotolTransport.applyPreset(styles[i], regen.isChecked) { _, message ->
                    progress.dismiss()
                    AlertDialog.Builder(this).setTitle(styles[i].label).setMessage(message)
                        .setPositiveButton("OK", null).show()
                }
            }.show()
    }

    inner class DashboardView : View(this@MainActivity) {
        override fun onDraw(canvas: Canvas) {
            // Draws from whatever snapshots the links last stored in the renderer.
            DashboardRenderer.draw(canvas, width, height, DashboardRenderer.latestData, DashboardRenderer.latestBmsData)
            // The glow and the blinks move: draw again on the next frame.
            postInvalidateOnAnimation()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // The view returns true for every event so that it receives the whole gesture. Only
            // the lift (ACTION_UP) counts as a tap.
            if (event.action == MotionEvent.ACTION_UP) onTap(event.x, event.y)
            return true
        }
    }

    private companion object {
        /** In the order of DashboardRenderer's THEME_ constants. */
        val THEMES = arrayOf("Cyber", "Classic", "Day", "Auto", "Boat")
        /**
         * The order here is the order of the BMS dialog, so index 0 is the JK BMS and index 1 is
         * the Tellelio ECU.
         */
        val BMS_PROTOCOLS = listOf(JkBmsProtocol, TellelioProtocol)
        /** Scanning and connecting need these from API 31 on, and location before. */
        val BLE_PERMISSIONS =
            if (Build.VERSION.SDK_INT >= 31) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        /** The custom background in external storage, put there by another app. */
        val STORAGE_PERMISSION =
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
        /** From API 31 on, fine location is granted only when coarse is asked for with it. */
        val PERMISSIONS = (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            STORAGE_PERMISSION) + BLE_PERMISSIONS).distinct()
    }
}
