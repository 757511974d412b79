/*
 * Builds a three-part token whose middle part is unpadded base64url JSON. Checks that Roles reads
 * the roles from it, picks admin as the highest staff role and gives an empty set for a token
 * without that shape.
 */
package com.welsalor.kasab

import android.util.Base64
import com.welsalor.kasab.core.session.Roles
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(KasabTestRunner::class)
class RolesTest {
    private fun token(payload: String) =
        "h." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".s"

    @Test
    fun staffRolesComeFromTheTokenPayload() {
        val t = token("""{"sub":"u1","roles":["member","admin"]}""")
        assertEquals(setOf("member", "admin"), Roles.fromToken(t))
        assertEquals("admin", Roles.highestStaffRole(t))
        assertEquals(emptySet<String>(), Roles.fromToken("garbage"))
    }
}
