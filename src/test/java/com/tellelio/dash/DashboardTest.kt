/*
 * Renders the dashboard with Robolectric's native graphics into an 800x480 bitmap and checks pixel
 * colours. The first test draws each of the five themes and reads the same background point every
 * time. The second writes a red PNG to external storage before the activity starts and expects
 * that red inside the dial. Both tests lay out the content view by hand and draw it to a canvas,
 * so the renderer's shared data fields are set before any draw.
 */
package com.tellelio.dash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.view.ViewGroup
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import com.tellelio.dash.render.DashboardRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardTest {

    @Test
    fun mainActivityDrawsEachThemeInItsOwnPalette() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The renderer reads these companion fields when it draws, so a value left over from
        // another test would change the frame.
        DashboardRenderer.latestData = FarDriverData(speedKmh = 42f, rpm = 3000, voltage = 72f, soc = 60)
        DashboardRenderer.latestBmsData = BmsData(List(17) { 3.9f }, 17, 66.3f, connected = true, soc = 61)
        view.layout(0, 0, 800, 480)

        // The background behind the dial, at a point no element covers, in each theme.
        val background = (0..4).map { theme ->
            DashboardRenderer.theme = theme
            // Each theme gets a fresh bitmap, so no pixels from the previous theme carry into the
            // next reading.
            val bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Point (180, 30) sits above the dial, where only the theme's background colour is
            // drawn.
            bitmap.getPixel(180, 30)
        }
        val cyber = 0xFF080E1A.toInt()
        val day = 0xFFD8E8F4.toInt()
        // Theme 3 follows the clock: from 07:00 through 18:59 it expects the day colour, otherwise
        // the cyber one. This keeps the assertion true at whatever hour the test runs.
        val auto = if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) in 7..18) day else cyber
        assertEquals(listOf(cyber, 0xFF080E14.toInt(), day, auto, 0xFF0B1929.toInt()), background)
    }

    @Test
    fun customBackgroundFromExternalStorageShowsInsideTheDial() {
        // The image is put in place before the activity is built, and this test depends on that
        // order.
        val dir = File(Environment.getExternalStorageDirectory(), "TellelioDash").apply { mkdirs() }
        File(dir, "bg.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        DashboardRenderer.latestData = FarDriverData()
        DashboardRenderer.latestBmsData = BmsData()
        view.layout(0, 0, 800, 480)
        val bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Inside the dial, clear of the digits and rings: red shows through, not the blue backdrop.
        val pixel = bitmap.getPixel(280, 120)
        // Red must exceed blue by more than 40, which tells the red image apart from the blue
        // backdrop. If the check fails, the message gives the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.blue(pixel) + 40)
    }
}
