// Stand-in for the host (Android, not rebuilt), for the README's start command: Robolectric starts
// MainActivity on an 800x480 landscape screen with the ECU stand-in attached, lets it run a few
// seconds and writes what the screen shows to target/dashboard.png. The normal test run leaves it out.
package com.tellelio.dash.devices

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.tellelio.dash.MainActivity
import com.tellelio.dash.ble.BmsData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EcuStandIn::class], qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        EcuStandIn.attach(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        EcuStandIn.serve(BmsData(List(17) { 3.92f }, 17, 66.6f, -8.5f, 0f, 72, 24f, 25f, 28f, 43f, 60f, 12, 98))
        // 150 rounds: about 1.5 s of real time and 3 s on the main looper's clock.
        repeat(150) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        val screen = activity.get().window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        File("target/dashboard.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.destroy()
    }
}
