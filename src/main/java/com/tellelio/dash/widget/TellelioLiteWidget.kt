/*
 * Builds the lite widget's RemoteViews from the latest readings held by DashboardRenderer and
 * BatteryConfig, turning one charge value into text, a colour and two progress bars. The system's
 * onUpdate and the companion's pushLatest both go through the same builder. pushLatest can be
 * called whenever new data arrives and returns early when no widget is placed.
 */
package com.tellelio.dash.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.tellelio.dash.BatteryConfig
import com.tellelio.dash.MainActivity
import com.tellelio.dash.R
import com.tellelio.dash.render.DashboardRenderer

/**
 * Lite home screen widget showing battery SOC and estimated range,
 * each as a label and a progress bar.
 *
 * Render path:
 *   DashboardRenderer.latestData + latestBmsData → RemoteViews
 */
class TellelioLiteWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Builds a separate RemoteViews for each id, so each widget reads the shared data at the
        // moment it is built.
        ids.forEach { manager.updateAppWidget(it, buildViews(context)) }
    }

    companion object {
        fun pushLatest(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            val ids = mgr.getAppWidgetIds(
                ComponentName(ctx, TellelioLiteWidget::class.java))
            // With no placed widgets, the views are never built.
            if (ids.isEmpty()) return
            val views = buildViews(ctx)
            ids.forEach { mgr.updateAppWidget(it, views) }
        }

        private fun buildViews(ctx: Context): RemoteViews {
            val data = DashboardRenderer.latestData
            val bms  = DashboardRenderer.latestBmsData

            // A connected BMS with a positive reading wins; otherwise the dashboard value is used,
            // and -1 marks unknown. A true 0% reading also counts as unknown, because both
            // branches require a value above 0.
            val soc = when {
                bms.connected && bms.soc > 0 -> bms.soc
                data.soc > 0                  -> data.soc
                else                          -> -1
            }
            val socLabel = if (soc >= 0) "$soc%" else "--%"

            // Example: 1500 Wh gives 1.5, so at 60% the estimate is 0.6 * 1.5 * 20 = 18 km, capped
            // at 999.
            val totalKm = BatteryConfig.batteryTotalWh / 1000f
            val rangeKm = if (soc <= 0 || totalKm <= 0.5f) 0
                          else ((soc / 100f) * totalKm * 20f).toInt().coerceIn(0, 999)

            // FarDriver overwrites if available
            val effRange = if (data.rangeKm > 0) data.rangeKm else rangeKm
            // A zero range from both sources is shown as a placeholder instead of "0 km".
            val rangeLabel = if (effRange > 0) "$effRange km" else "-- km"

            val views = RemoteViews(ctx.packageName, R.layout.tellelio_lite_widget)
            views.setTextViewText(R.id.lite_soc,   socLabel)
            views.setTextViewText(R.id.lite_range, rangeLabel)

            // SOC color accent (unknown = white, low = red, mid = amber, ok = green)
            val color = when {
                soc < 0   -> android.graphics.Color.WHITE
                soc < 20  -> 0xFFFF3D51.toInt()
                soc < 50  -> 0xFFFFD740.toInt()
                else      -> 0xFF00E676.toInt()
            }
            views.setTextColor(R.id.lite_soc,   color)
            views.setTextColor(R.id.lite_range, color)

            // Progress bars
            val pctBatt  = if (soc >= 0) soc.coerceIn(0, 100) else 0
            // This is the full-charge estimate, kept at least 1 so the division cannot be by zero.
            // With 1500 Wh it is 30, so 18 km fills 60% of the bar. A larger range from data is
            // clamped to 100%.
            val maxRange = (totalKm * 20f).toInt().coerceAtLeast(1)
            val pctRange = ((effRange * 100) / maxRange).coerceIn(0, 100)
            views.setProgressBar(R.id.lite_soc_bar,   100, pctBatt,  false)
            views.setProgressBar(R.id.lite_range_bar, 100, pctRange, false)

            // Tap any part → open MainActivity
            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
            // Android 12 and later require a mutability flag.
            val pi = PendingIntent.getActivity(
                ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(android.R.id.background, pi)
            views.setOnClickPendingIntent(R.id.lite_title,  pi)
            views.setOnClickPendingIntent(R.id.lite_soc,    pi)
            views.setOnClickPendingIntent(R.id.lite_range,  pi)

            return views
        }
    }
}
