/*
 * Calls SuiteSession's static checks directly with hand-built strings and JSON, without a server.
 * Each test sets accepted inputs beside near misses that differ in a single property, such as
 * length, case, host or duplication.
 */
package kr.garlarix.suite

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session link's own checks on cookies, the SSO handoff and account keys. */
@RunWith(RobolectricTestRunner::class)
class SuiteSessionTest {
    /**
     * Sixty-four lowercase hex characters, the only key form hex() accepts here.
     */
    private val account = "a".repeat(64)

    @Test
    fun sessionCookieIsTheOneUnambiguousConnectSid() {
        assertEquals("connect.sid=s1", SuiteSession.sessionCookie("theme=dark; connect.sid=s1"))
        // A repeated connect.sid with the same value is accepted, while two different values give
        // null.
        assertEquals("connect.sid=s1", SuiteSession.sessionCookie("connect.sid=s1; connect.sid=s1"))
        assertNull(SuiteSession.sessionCookie("connect.sid=s1; connect.sid=s2"))
        assertNull(SuiteSession.sessionCookie("connect.sid="))
        // A 4096-character value is the longest accepted: 12 characters of "connect.sid=" plus
        // 4096 gives 4108, and 4097 is refused.
        assertEquals(4108, SuiteSession.sessionCookie("connect.sid=" + "x".repeat(4096))!!.length)
        assertNull(SuiteSession.sessionCookie("connect.sid=" + "x".repeat(4097)))
        assertNull(SuiteSession.sessionCookie("theme=dark"))
        assertNull(SuiteSession.sessionCookie(null))
    }

    @Test
    fun handoffMustLeadToThisServicesConsumePage() {
        val origin = "https://talk.suite.example"
        // Builds a page whose script redirects with location.replace to the JSON-quoted target.
        fun page(target: String) = "<script>location.replace(${JSONObject.quote(target)});</script>"
        val good = "$origin/obneren/consume?token=abc.DEF_1"
        // An accepted handoff returns the target URL unchanged.
        assertEquals(good, SuiteSession.handoff(page(good), origin))
        // These are rejected: another host, an explicit port, a fragment, another path, a token
        // without a dot, and no token at all.
        listOf(
            "https://mall.suite.example/obneren/consume?token=a.b", "$origin:8443/obneren/consume?token=a.b",
            "$origin/obneren/consume?token=a.b#x", "$origin/other?token=a.b", "$origin/obneren/consume?token=ab",
            "$origin/obneren/consume",
        ).forEach { bad -> assertThrows(bad, IOException::class.java) { SuiteSession.handoff(page(bad), origin) } }
        // A page with no redirect also throws IOException.
        assertThrows(IOException::class.java) { SuiteSession.handoff("<p>no redirect</p>", origin) }
    }

    @Test
    fun accountKeysAreLowercaseHexAndMustMatchAnAuthenticatedStatus() {
        assertTrue(SuiteSession.hex(account))
        // Uppercase hex and 63 characters are both rejected.
        assertFalse(SuiteSession.hex("A".repeat(64)))
        assertFalse(SuiteSession.hex("a".repeat(63)))
        assertTrue(SuiteSession.sameAccount(JSONObject().put("authenticated", true).put("accountKey", account), account))
        assertFalse(SuiteSession.sameAccount(JSONObject().put("authenticated", false).put("accountKey", account), account))
        assertFalse(SuiteSession.sameAccount(JSONObject().put("authenticated", true).put("accountKey", "b".repeat(64)), account))
        // A key that is not 64 hex characters fails even when it equals the expected one.
        assertFalse(SuiteSession.sameAccount(JSONObject().put("authenticated", true).put("accountKey", "x"), "x"))
    }
}
