package com.tellelio.dash

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import com.tellelio.dash.render.DashboardRenderer

/** The start: a full-screen view that the renderer paints, redrawn continuously. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BatteryConfig.load(this)
        DashboardRenderer.init(this)
        setContentView(DashboardView(this))
    }

    class DashboardView(ctx: Context) : View(ctx) {
        override fun onDraw(canvas: Canvas) {
            DashboardRenderer.draw(canvas, width, height, DashboardRenderer.latestData, DashboardRenderer.latestBmsData)
            // The glow and the blinks move: draw again on the next frame.
            postInvalidateOnAnimation()
        }
    }
}
