/*
 * Runs MainActivity under Robolectric with the BleBms shadow installed, then chooses a BMS through
 * a real tap on the battery button and the dialog. The JK test checks that exactly the init
 * commands are written, in order, and that a frame reaches both the renderer and the widget. The
 * Tellelio test checks that a Votol reply reaches VotolTransport listeners, and that a Votol write
 * goes out over the same link. It also checks that a disconnect keeps the last values marked
 * offline and leaves VotolTransport unavailable.
 */
package com.tellelio.dash

import android.Manifest
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.BmsProtocol
import com.tellelio.dash.ble.JkBmsProtocol
import com.tellelio.dash.ble.TellelioProtocol
import com.tellelio.dash.devices.BleBms
import com.tellelio.dash.render.DashboardRenderer
import com.tellelio.dash.votol.VotolProtocol
import com.tellelio.dash.votol.VotolTransport
import com.tellelio.dash.widget.TellelioLiteWidget
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleBms::class])
class BleLinkTest {
    private val context = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Seventeen cells at 3.9 V add up to the 66.3 V pack voltage, with SOC 61.
     */
    private val pack = BmsData(List(17) { 3.9f }, 17, 66.3f, soc = 61)

    /** Starts the app with [protocol]'s BMS advertising and picks it from the battery tap. */
    private fun chooseFromBatteryTap(protocol: BmsProtocol, index: Int) {
        // These grants cover BLE_PERMISSIONS at any API level, so connectBle passes its check.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        BleBms.advertise(context, protocol)
        // The renderer is a shared object, so the last test's snapshot is reset here.
        DashboardRenderer.latestBmsData = BmsData()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = activity!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        view.layout(0, 0, 800, 480)
        // The view is laid out and drawn once before bmsButtonRect is read for the tap.
        view.draw(Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)))
        val t = SystemClock.uptimeMillis()
        val battery = DashboardRenderer.bmsButtonRect
        // A lone ACTION_UP is enough, because onTouchEvent treats only that action as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, battery.centerX(), battery.centerY(), 0))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        // Runs the work posted to the main looper, such as status and data callbacks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        // Destroying the activity stops the links, so one test's BLE state cannot leak into the
        // next.
        activity?.destroy()
    }

    @Test
    fun jkBmsGetsItsInitCommandsInOrderAndItsFrameReachesDashboardAndWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.createWidget(TellelioLiteWidget::class.java, R.layout.tellelio_lite_widget)
        chooseFromBatteryTap(JkBmsProtocol, 0)
        assertEquals(JkBmsProtocol.initCommands.map { it.toList() }, BleBms.written.map { it.toList() })

        BleBms.notifyFrame(pack)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(61, DashboardRenderer.latestBmsData.soc)
        assertEquals("61%", widgets.getViewFor(widget).findViewById<TextView>(R.id.lite_soc)!!.text.toString())
    }

    @Test
    fun tellelioEcuBridgesTheVotolControllerUntilItDisconnects() {
        chooseFromBatteryTap(TellelioProtocol, 1)
        val heard = mutableListOf<ByteArray>()
        VotolTransport.addFrameListener { heard += it }
        // Built to pass the 24-byte C0 14 … 0D check in BleBmsClient.onNotification.
        val reply = VotolProtocol.frame(byteArrayOf(0xC0.toByte(), 0x14, 0x0D), 'L'.code, 1, ByteArray(17))
        BleBms.notify(reply)
        assertArrayEquals(reply, heard.single())

        val ldget = VotolProtocol.buildLdget()
        assertTrue(VotolTransport.write(ldget))
        assertArrayEquals(ldget, BleBms.written.last())

        BleBms.notifyFrame(pack)
        BleBms.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
        // After the disconnect, the SOC from the last frame stays while connected turns false.
        assertEquals(pack.soc to false, DashboardRenderer.latestBmsData.let { it.soc to it.connected })
        assertEquals("BLE: disconnected", DashboardRenderer.bmsStatus)
        assertFalse(VotolTransport.isAvailable())
    }
}
