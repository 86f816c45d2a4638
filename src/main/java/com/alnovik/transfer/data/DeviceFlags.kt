/*
 * Device traits sent with guest login. likelyEmulator reads only the Build fields, so it needs no
 * context and no permission; a true result is a hint for the server, never a block on the client.
 */
package com.alnovik.transfer.data

import android.os.Build

object DeviceFlags {
    /** 模拟器粗判：系统指纹、型号、厂商、硬件名里带模拟器的常见标记。 */
    fun likelyEmulator(): Boolean {
        val fp = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()
        val hw = Build.HARDWARE.orEmpty()
        return fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("emulator")
            || model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for")
            || Build.MANUFACTURER.orEmpty().contains("Genymotion")
            || (Build.BRAND.orEmpty().startsWith("generic") && Build.DEVICE.orEmpty().startsWith("generic"))
            || hw == "goldfish" || hw == "ranchu" || Build.PRODUCT.orEmpty().contains("sdk_gphone")
    }
}
