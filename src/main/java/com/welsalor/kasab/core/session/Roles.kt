/*
 * Reads role names from the "roles" array in the second dot-separated part of an access token, and
 * answers staff and permission questions from them. Each public check re-parses the token through
 * fromToken. A blank or malformed token, or one without roles, yields an empty set, so checks
 * return false, 0 or the plain "Staf" label.
 */
package com.welsalor.kasab.core.session

import android.util.Base64
import org.json.JSONObject

/**
 * Baca peran dari access token ({ "roles": [...] }). Peran staf = supervisor /
 * admin / super_admin.
 */
object Roles {
    val STAFF = setOf("supervisor", "admin", "super_admin")

    fun fromToken(accessToken: String): Set<String> {
        if (accessToken.isBlank()) return emptySet()
        val parts = accessToken.split(".")
        if (parts.size < 2) return emptySet()
        return runCatching {
            // Payload JWT memakai Base64 URL-safe tanpa padding.
            val payload = parts[1]
            // Restores Base64 padding, for example length 10 gives 10 % 4 = 2, so "==" is added,
            // while length 12 gets none.
            val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
            val json = String(Base64.decode(padded, Base64.URL_SAFE), Charsets.UTF_8)
            // The return leaves fromToken itself, because runCatching is inline, giving an empty
            // set when "roles" is absent.
            val arr = JSONObject(json).optJSONArray("roles") ?: return emptySet()
            // Blank entries are dropped and duplicate names collapse in the set.
            buildSet { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) } }
        }.getOrDefault(emptySet())
    }

    fun isStaff(accessToken: String): Boolean =
        fromToken(accessToken).any { it in STAFF }

    /**
     * Picks by fixed priority, so a token with both "admin" and "supervisor" yields "admin".
     */
    fun highestStaffRole(accessToken: String): String? {
        val roles = fromToken(accessToken)
        return when {
            "super_admin" in roles -> "super_admin"
            "admin" in roles -> "admin"
            "supervisor" in roles -> "supervisor"
            else -> null
        }
    }

    fun staffLabel(accessToken: String): String = when (highestStaffRole(accessToken)) {
        "super_admin" -> "Staf Superadmin"
        "supervisor" -> "Staf Supervisor"
        "admin" -> "Staf Admin"
        else -> "Staf"
    }

    /** Bisa menyetujui pendaftaran anggota (semua peran staf). */
    fun canApproveMembers(accessToken: String): Boolean =
        fromToken(accessToken).any { it in STAFF }

    /**
     * Unlike the staff checks, supervisor alone does not qualify here.
     */
    fun canManage(accessToken: String): Boolean =
        fromToken(accessToken).any { it == "admin" || it == "super_admin" }

    /** Urutan peran: super_admin > admin > supervisor > lainnya. */
    fun rank(role: String): Int = when (role) {
        "super_admin" -> 3
        "supervisor" -> 1
        "admin" -> 2
        else -> 0
    }

    /**
     * For roles {"supervisor", "member"}, this gives max(1, 0) = 1. canManageRole then allows only
     * roles ranked below that, which here means ranks of 0.
     */
    fun highestRank(accessToken: String): Int =
        fromToken(accessToken).maxOfOrNull { rank(it) } ?: 0

    /** Hanya boleh mengelola peran yang peringkatnya di bawah peran tertinggi sendiri. */
    fun canManageRole(accessToken: String, role: String): Boolean =
        highestRank(accessToken) > rank(role)

    /**
     * Decodes the payload the same way as fromToken, and returns "" when the token is malformed or
     * has no "sub" field.
     */
    fun subject(accessToken: String): String {
        if (accessToken.isBlank()) return ""
        val parts = accessToken.split(".")
        if (parts.size < 2) return ""
        return runCatching {
            val payload = parts[1]
            val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
            val json = String(Base64.decode(padded, Base64.URL_SAFE), Charsets.UTF_8)
            JSONObject(json).optString("sub")
        }.getOrDefault("")
    }
}
