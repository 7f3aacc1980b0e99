/*
 * Drives MainActivity end to end under Robolectric, with EcuStandIn and UsbPermissionDialog loaded
 * as shadows. ECU frames, USB events, GPS fixes and notifications go in, and the tests read back
 * the renderer's companion state, the texts it draws, the home-screen widget and the shared
 * preferences. Every test builds the activity through start(), which first clears the renderer's
 * data, and the @After hook destroys it. To reach a setting, a test draws once so the tap
 * rectangles exist, taps the gear button and picks dialog items by index. Frames from the USB
 * reader arrive off the main thread, so assertions about them wait in runUntil.
 */
package com.tellelio.dash

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import com.tellelio.dash.devices.EcuStandIn
import com.tellelio.dash.devices.Jk02
import com.tellelio.dash.devices.UsbPermissionDialog
import com.tellelio.dash.devices.VotolController
import com.tellelio.dash.render.DashboardRenderer
import com.tellelio.dash.widget.TellelioLiteWidget
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EcuStandIn::class, UsbPermissionDialog::class])
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null
    /**
     * A 17-cell pack at 3.9 V per cell, 66.3 V total and 61% SoC; several tests serve it, or
     * copies of it with one field changed.
     */
    private val pack = BmsData(List(17) { 3.9f }, 17, 66.3f, soc = 61)

    private fun start(): View {
        DashboardRenderer.latestData = FarDriverData()
        DashboardRenderer.latestBmsData = BmsData()
        // The controller is kept so that stop() can destroy it after each test.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }
        return controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    }

    @After
    fun stop() {
        activity?.destroy()
    }

    /** The texts the dashboard draws on an 800x480 screen; it also sets the tap targets. */
    private fun screenTexts(view: View): List<String> {
        val texts = mutableListOf<String>()
        // Drawing lays out and paints the whole frame. The draw also sets the renderer's tap
        // rectangles, so every tap() needs a screenTexts() call before it.
        view.layout(0, 0, 800, 480)
        view.draw(object : Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            // Only drawText calls are captured; everything else is painted into the throwaway
            // bitmap.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        return texts
    }

    private fun tap(view: View, rect: RectF) {
        val t = SystemClock.uptimeMillis()
        // Only an ACTION_UP at the centre of the rectangle is sent, with no ACTION_DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0))
    }

    /**
     * Returns the shadow of whichever AlertDialog opened last, so after each click it points at
     * the dialog that click opened.
     */
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun ecuFrameReachesDashboardWidgetAndStatusLineButABadChecksumDoesNot() {
        EcuStandIn.attach(context)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.createWidget(TellelioLiteWidget::class.java, R.layout.tellelio_lite_widget)
        val view = start()

        // Incrementing byte 299, the frame's last byte, corrupts the checksum.
        EcuStandIn.serveBytes(Jk02.cellInfo(pack).also { it[299] = (it[299] + 1).toByte() })
        runUntil { DashboardRenderer.bmsStatus.startsWith("USB: BMS=") }
        // The status line counts accepted frames. After the corrupt one it reads zero, and the
        // pack data keeps its defaults.
        assertEquals("USB: BMS=0 Votol=0", DashboardRenderer.bmsStatus)
        assertEquals(BmsData(), DashboardRenderer.latestBmsData)

        EcuStandIn.serve(pack)
        runUntil { DashboardRenderer.latestBmsData.connected }
        // No session or lifetime data: the consumption is the default 10 km/kWh behind the range.
        assertTrue(screenTexts(view).containsAll(listOf("61%", "66.3V", "1.00 kWh / 10km")))
        assertEquals("61%", widgets.getViewFor(widget).findViewById<TextView>(R.id.lite_soc)!!.text.toString())
        // After one good frame the BMS count reads 1. The test waits for it because the count can
        // update after the pack data does.
        runUntil { DashboardRenderer.bmsStatus == "USB: BMS=1 Votol=0" }
    }

    @Test
    fun usbPermissionGrantedInTheSystemDialogOpensTheEcuAndUnpluggingItReportsTheLinkLost() {
        // The device is attached without permission, so starting the activity leaves the status at
        // the request step.
        val device = EcuStandIn.attach(context, granted = false)
        start()
        assertEquals("USB: request perm", DashboardRenderer.bmsStatus)
        UsbPermissionDialog.answer(context, granted = true)
        // The permission answer is handled through the main looper, so the looper is idled before
        // the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("USB: connected", DashboardRenderer.bmsStatus)

        EcuStandIn.unplug(context, device)
        // Unplugging makes the reader report the lost link, with its error code in the status
        // text.
        runUntil { DashboardRenderer.bmsStatus == "USB: link lost (err -1)" }
    }

    @Test
    fun driveStyleFromTheSettingsIsWrittenOverUsbAndCommitted() {
        EcuStandIn.attach(context)
        // Model 0x14 is set on the controller the shadow answers with. This is the controller
        // whose table the committed write changes.
        val controller = VotolController(0x14)
        EcuStandIn.controller = controller
        val view = start()
        screenTexts(view)
        tap(view, DashboardRenderer.gearButtonRect)
        // Item 5 of the settings list opens the drive-style choice, and item 2 of that list leads
        // to the Sport preset named in the result.
        dialog().clickOnItem(5)
        dialog().clickOnItem(2)
        // The write and commit run over USB off the main thread, so the test waits until the
        // dialog message reports the commit.
        runUntil { dialog().message?.contains("committed") == true }

        assertEquals("Sport committed (regen ON)", dialog().message)
        // The first command sent over USB must begin with this byte string.
        assertTrue(EcuStandIn.commands.first().startsWith("VOTOL:BYTES:C914024C44"))
        // The first two bytes of table row 1 must read 1 and 44 after the commit.
        assertArrayEquals(byteArrayOf(1, 44), controller.table[1].copyOfRange(0, 2))
    }

    @Test
    fun gpsFixesMoveSpeedHeadingAndOdometerAndDriveTheSpeedWithTheControllerOff() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val view = start()
        // With the controller off, the GPS speed drives the dial.
        DashboardRenderer.controllerEnabled = false
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val sessionKm = DashboardRenderer.gpsSessionKm
        // The two fixes are 0.01 degrees of latitude apart, about 1.11 km, at 10 m/s heading east.
        // Each fix is followed by one second of main-looper time.
        listOf(45.0, 45.01).forEach { lat ->
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 7.0; speed = 10f; bearing = 90f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }

        // 10 m/s times 3.6 gives 36 km/h.
        assertEquals(36f, DashboardRenderer.gpsSpeed, 0.01f)
        assertEquals(90f, DashboardRenderer.gpsBearing, 0.01f)
        // 0.01 degrees of latitude is about 1.11 km. The delta from the session start is measured,
        // so kilometres from earlier fixes don't matter.
        assertEquals(1.11f, DashboardRenderer.gpsSessionKm - sessionKm, 0.01f)
        assertTrue(screenTexts(view).contains("36"))
    }

    @Test
    fun bannerShowsANotificationAndTapsDismissItClearFaultsAndResetTheTrip() {
        val view = start()
        // These flags live in the renderer's companion and persist between tests, so both are
        // cleared before the taps that should set them.
        DashboardRenderer.resetTrip = false
        DashboardRenderer.clearFaults = false
        // The fault code makes the screen draw a fault-clear target, which the later tap needs.
        DashboardRenderer.latestData = FarDriverData(faultCodes = listOf("E07"))
        val notification = Notification.Builder(context, "chat").setContentTitle("Anna").setContentText("On my way").build()
        // The notification goes straight to the listener service, and the dashboard's banner shows
        // its title and text.
        Robolectric.buildService(BannerListener::class.java).create().get().onNotificationPosted(StatusBarNotification(
            "com.chat", "com.chat", 1, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, 0L))
        assertTrue(screenTexts(view).containsAll(listOf("\u2709  Anna", "On my way")))

        // A tap on the banner clears its title.
        tap(view, DashboardRenderer.bannerTapRect)
        assertNull(DashboardRenderer.bannerTitle)
        // The banner is gone, so the layout is redrawn to refresh the fault-clear and reset
        // rectangles before they are tapped.
        screenTexts(view)
        tap(view, DashboardRenderer.faultClearRect)
        tap(view, DashboardRenderer.resetButtonRect)
        assertEquals(true to true, DashboardRenderer.clearFaults to DashboardRenderer.resetTrip)
    }

    @Test
    fun themePickedInTheSettingsSurvivesARestart() {
        val view = start()
        screenTexts(view)
        tap(view, DashboardRenderer.gearButtonRect)
        // Item 0 opens the theme list; the theme constant doubles as its index in that list.
        dialog().clickOnItem(0)
        dialog().clickOnItem(DashboardRenderer.THEME_BOAT)
        assertEquals(DashboardRenderer.THEME_BOAT, DashboardRenderer.theme)

        activity!!.destroy()
        // The companion value is reset before the restart, so the boat theme can only come back
        // from what was saved.
        DashboardRenderer.theme = DashboardRenderer.THEME_CYBER
        start()
        assertEquals(DashboardRenderer.THEME_BOAT, DashboardRenderer.theme)
    }

    @Test
    fun turnSignalBlinkPlaysTheBeep() {
        val view = start()
        screenTexts(view)
        // Tones from earlier tests are counted so that only the new ones are checked.
        val played = ShadowToneGenerator.getPlayedTones().size
        DashboardRenderer.latestBmsData = BmsData(leftTurn = true, connected = true)
        // The arrows blink by the wall clock, 400 ms on and 400 ms off.
        repeat(5) {
            screenTexts(view)
            Thread.sleep(200)
        }
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().drop(played).first().type())
    }

    @Test
    fun alertsShowLowBatteryOrChargeNowFromEcuFramesUntilTurnedOffInTheSettings() {
        EcuStandIn.attach(context)
        val view = start()
        val lowBattery = "LOW BATTERY  -  12%"
        // At 12% SoC the low-battery banner appears.
        EcuStandIn.serve(pack.copy(soc = 12))
        runUntil { DashboardRenderer.latestBmsData.soc == 12 }
        assertTrue(screenTexts(view).contains(lowBattery))

        // One cell at 2.8 V pushes the minimum cell below 3 V. Even at the same 12% SoC, the
        // charge-now warning replaces the low-battery banner.
        EcuStandIn.serve(pack.copy(cellVoltages = listOf(2.8f) + List(16) { 3.9f }, soc = 12))
        runUntil { DashboardRenderer.latestBmsData.minCell < 3f }
        val undervolt = screenTexts(view)
        assertTrue(undervolt.contains("\u26a0 CHARGE NOW"))
        assertFalse(undervolt.contains(lowBattery))

        // The low pack again, whose banner would show: the setting hides both.
        EcuStandIn.serve(pack.copy(soc = 12))
        // The test waits until all cells are back above 3 V, so the low-battery banner is the one
        // the setting must now hide.
        runUntil { DashboardRenderer.latestBmsData.minCell > 3f }
        tap(view, DashboardRenderer.gearButtonRect)
        // Item 3 of the settings list turns alerts off directly, with no second dialog.
        dialog().clickOnItem(3)
        assertFalse(DashboardRenderer.showAlerts)
        val off = screenTexts(view)
        assertFalse(off.contains(lowBattery) || off.contains("\u26a0 CHARGE NOW"))
        // showAlerts is shared across tests, so it is restored here.
        DashboardRenderer.showAlerts = true
    }

    @Test
    fun demoModeShowsTheDemoPackUntilAnEcuFrameArrives() {
        EcuStandIn.attach(context)
        val view = start()
        screenTexts(view)
        tap(view, DashboardRenderer.gearButtonRect)
        // Item 2 turns on demo mode, whose pack shows 66.7 V.
        dialog().clickOnItem(2)
        assertTrue(screenTexts(view).contains("66.7V"))

        EcuStandIn.serve(pack)
        // The first real frame replaces the demo pack, even with demo mode still on.
        runUntil { DashboardRenderer.latestBmsData.connected }
        val texts = screenTexts(view)
        assertTrue(texts.contains("66.3V"))
        assertFalse(texts.contains("66.7V"))
        // The companion flag would carry demo mode into later tests, so it is reset.
        DashboardRenderer.demoMode = false
    }

    @Test
    fun batteryFormSavesToThePrefsTheWidgetRangeFollowsAndAnEmptyFieldKeepsItsValue() {
        // The current battery config is saved so it can be restored after the form writes new
        // values.
        val old = BatteryConfig.run { listOf(batteryTotalWh, voltageEmpty, voltageFull) }
        val view = start()
        screenTexts(view)
        tap(view, DashboardRenderer.gearButtonRect)
        dialog().clickOnItem(4)
        val form = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The form's content view is one flat group, and its direct children are read in order.
        val views = (shadowOf(form).view as ViewGroup).let { f -> (0 until f.childCount).map(f::getChildAt) }
        // The three fields appear in order: capacity in Wh, empty voltage, full voltage.
        val (capacity, empty, full) = views.filterIsInstance<EditText>()
        capacity.setText("3000")
        empty.setText("58.5")
        // A blank field must keep its old value; the assertion below checks this against old[2].
        full.setText("")
        // The single checkbox stores battery_manual.
        views.filterIsInstance<CheckBox>().single().isChecked = true
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's handling runs through the main looper, so the looper is idled
        // before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle()

        val prefs = context.getSharedPreferences("tellelio_dash", Context.MODE_PRIVATE)
        val saved = listOf("battery_total_wh", "voltage_empty", "voltage_full").map { prefs.getFloat(it, 0f) }
        DashboardRenderer.latestBmsData = BmsData(soc = 50, connected = true)
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.getViewFor(widgets.createWidget(TellelioLiteWidget::class.java, R.layout.tellelio_lite_widget))
        val range = widget.findViewById<TextView>(R.id.lite_range)!!.text.toString()
        // The config is restored before the asserts, so a failing assertion still leaves the
        // shared values as they were.
        BatteryConfig.run { batteryTotalWh = old[0]; voltageEmpty = old[1]; voltageFull = old[2]; batteryManual = false }

        assertEquals(listOf(3000f, 58.5f, old[2]), saved)
        assertTrue(prefs.getBoolean("battery_manual", false))
        // 3000 Wh at 50% leaves 1500 Wh, and the widget shows 30 km, which is 20 km per kWh left.
        assertEquals("30 km", range)
    }
}
