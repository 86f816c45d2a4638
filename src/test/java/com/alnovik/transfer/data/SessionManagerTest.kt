/*
 * Checks that SessionManager.init creates a guest id and a device code only once for an app, and
 * that calling init again keeps them.
 */
package com.alnovik.transfer.data

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {

    @Test
    fun initCreatesDeviceIdentityOnceAndKeepsIt() {
        val app = RuntimeEnvironment.getApplication()
        SessionManager.init(app)
        val guest = SessionManager.guestId()!!
        val device = SessionManager.deviceCode()!!
        assertTrue(guest.matches(Regex("[0-9a-f]{32}")))
        assertTrue(device.startsWith("D_"))
        // If init ran a second time and made new ids, the equality checks below would fail.
        SessionManager.init(app)
        assertEquals(guest, SessionManager.guestId())
        assertEquals(device, SessionManager.deviceCode())
    }
}
