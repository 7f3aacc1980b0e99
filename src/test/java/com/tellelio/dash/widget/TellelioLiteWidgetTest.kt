/*
 * Places a TellelioLiteWidget through Robolectric's AppWidgetManager shadow and reads its SoC and
 * range texts. These come from the renderer's companion data and BatteryConfig, which each test
 * sets before placing the widget.
 */
package com.tellelio.dash.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.tellelio.dash.BatteryConfig
import com.tellelio.dash.R
import com.tellelio.dash.ble.BmsData
import com.tellelio.dash.ble.FarDriverData
import com.tellelio.dash.render.DashboardRenderer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TellelioLiteWidgetTest {

    private fun placeWidget(): Pair<String, String> {
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        // Creating the widget renders its views, so the texts can be read right away.
        val view = manager.getViewFor(manager.createWidget(TellelioLiteWidget::class.java, R.layout.tellelio_lite_widget))
        return view.findViewById<TextView>(R.id.lite_soc)!!.text.toString() to
            view.findViewById<TextView>(R.id.lite_range)!!.text.toString()
    }

    @Test
    fun showsSocAndRangeFromTheBms() {
        // 5000 Wh at 60% leaves 3000 Wh, and the asserted 60 km is 20 km per kWh left.
        BatteryConfig.batteryTotalWh = 5000f
        DashboardRenderer.latestData = FarDriverData()
        DashboardRenderer.latestBmsData = BmsData(soc = 60, connected = true)
        assertEquals("60%" to "60 km", placeWidget())
    }

    @Test
    fun showsDashesWithoutData() {
        DashboardRenderer.latestData = FarDriverData()
        DashboardRenderer.latestBmsData = BmsData()
        // Without BMS data, both fields show dashes instead of numbers.
        assertEquals("--%" to "-- km", placeWidget())
    }
}
