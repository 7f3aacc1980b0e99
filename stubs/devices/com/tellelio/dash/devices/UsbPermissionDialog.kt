// Stand-in for Android's USB permission dialog (the host, not rebuilt): a Robolectric shadow of
// UsbManager that keeps the app's permission request until the test answers it as the user would.
// The system then grants the device or not and sends the app's PendingIntent with the answer filled
// in. Load it with @Config(shadows = [UsbPermissionDialog::class]).
package com.tellelio.dash.devices

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class UsbPermissionDialog : ShadowUsbManager() {
    /**
     * Holds the request until answer() even for a granted device, where UsbManager sends pi at
     * once.
     */
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        request = device to pi
    }

    companion object {
        @Volatile private var request: Pair<UsbDevice, PendingIntent>? = null

        /** The user's answer to the pending request. */
        fun answer(context: Context, granted: Boolean) {
            val (device, pi) = request!!
            request = null
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
            pi.send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }
    }
}
