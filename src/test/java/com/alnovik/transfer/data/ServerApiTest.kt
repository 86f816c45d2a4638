/*
 * Runs one guest account through Net.api against TestServer in a single coroutine: it logs in,
 * reads the balance, earns and checks in, and reads the balance again. It checks that a repeated
 * transId earns nothing, that a second check-in is refused, and that only the accepted calls are
 * credited.
 */
package com.alnovik.transfer.data

import com.alnovik.transfer.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.util.UUID

/** The app's own Net.api against the replacement server: guest login, earn, check-in, balance. */
class ServerApiTest {

    @Test
    fun guestEarnsThroughAdAndCheckinAndReadsBalance() = runBlocking {
        // The server must be running before the first Net.api call. Each step needs the bearer
        // token that the login returns.
        TestServer.start()
        val auth = Net.api.guestLogin(GuestReq(
            guestId = UUID.randomUUID().toString().replace("-", ""), deviceCode = "D_test",
            androidId = "test", brand = "b", model = "m", osVersion = "15", appVersion = "2.0.2",
            flavor = "full",
        ))
        assertEquals(0, auth.code)
        val bearer = "Bearer ${auth.data!!.token}"
        val before = Net.api.coinAccount(bearer).data!!.available!!

        val trans = UUID.randomUUID().toString()
        assertEquals(0, Net.api.earnAd(bearer, EarnReq(adType = "reward", transId = trans, ecpm = 100.0)).code)
        // The same transId sent again must get a non-zero code, so one ad transaction is credited
        // only once.
        assertNotEquals(0, Net.api.earnAd(bearer, EarnReq(adType = "reward", transId = trans, ecpm = 100.0)).code)
        assertEquals(0, Net.api.checkin(bearer, CheckinReq(transId = UUID.randomUUID().toString())).code)
        // The second check-in has a new transId and is still refused, so the limit does not depend
        // on the transId.
        assertNotEquals(0, Net.api.checkin(bearer, CheckinReq(transId = UUID.randomUUID().toString())).code)

        val after = Net.api.coinAccount(bearer).data!!.available!!
        // Only the two accepted calls are counted. Together they add 50 + 100 = 150 to the
        // available coins.
        assertEquals(before + 50 + 100, after)
    }
}
