/*
 * Converts member statistics to a compact JSON string and back for caching. encode builds each
 * list as a JSONArray through listStats and stores the fields under short keys. decode reads those
 * same keys, so the two sides must change together. Decoding is lenient: missing keys fall back to
 * org.json defaults, and unreadable input yields null.
 */
package com.welsalor.kasab.feature.statistics

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialisasi [MemberStatistics] ↔ JSON untuk cache dengan kunci pendek.
 * Input yang tidak terbaca menghasilkan null saat decode.
 */
object StatisticsCacheCodec {

    /**
     * Wraps already-built objects in a JSONArray and keeps the list order; an empty list gives [].
     */
    private fun listStats(items: List<JSONObject>): JSONArray {
        val array = JSONArray()
        items.forEach { array.put(it) }
        return array
    }

    fun encode(stats: MemberStatistics): String {
        val gendersJson = listStats(stats.genders.map { JSONObject().put("g", it.gender).put("c", it.count) })
        val agesJson = listStats(stats.ages.map { age ->
            JSONObject().put("f", age.from).put("c", age.count).let { o -> age.to?.let { t -> o.put("t", t) } ?: o }
        })
        val platformsJson = listStats(stats.platforms.map {
            JSONObject().put("i", it.id).put("code", it.code).put("name", it.name).put("c", it.count)
        })
        val occupationsJson = listStats(stats.occupations.map {
            JSONObject().put("s", it.subId).put("name", it.name).put("cat", it.categoryName).put("c", it.count)
        })
        // All four region levels have the same shape, so one local helper encodes each of r1 to
        // r4.
        fun regions(rows: List<StatRegion>) = listStats(rows.map {
            JSONObject().put("i", it.id).put("name", it.name).put("c", it.count)
        })
        return JSONObject()
            .put("t", stats.total)
            .put("genders", gendersJson).put("ages", agesJson)
            .put("platforms", platformsJson).put("occupations", occupationsJson)
            .put("r1", regions(stats.regions1)).put("r2", regions(stats.regions2))
            .put("r3", regions(stats.regions3)).put("r4", regions(stats.regions4))
            .toString()
    }

    fun decode(raw: String): MemberStatistics? {
        // Blank input is treated as if there were no cache.
        if (raw.isBlank()) return null
        // Any exception while parsing or building, such as malformed JSON, becomes null, so
        // callers treat an unreadable cache like a missing one.
        return runCatching {
            val o = JSONObject(raw)
            fun arr(key: String): List<JSONObject> {
                // A missing or non-array key yields an empty list, and entries that are not
                // objects are skipped.
                val a = o.optJSONArray(key) ?: return emptyList()
                return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            }
            MemberStatistics(
                total = o.optInt("t"),
                genders = arr("genders").map { StatGender(it.optString("g"), it.optInt("c")) },
                ages = arr("ages").map {
                    StatAge(
                        from = it.optInt("f"),
                        to = if (it.has("t") && !it.isNull("t")) it.optInt("t") else null,
                        count = it.optInt("c"),
                    )
                },
                platforms = arr("platforms").map {
                    StatPlatform(it.optString("i"), it.optString("code"), it.optString("name"), it.optInt("c"))
                },
                occupations = arr("occupations").map {
                    StatOccupation(it.optString("s"), it.optString("name"), it.optString("cat"), it.optInt("c"))
                },
                regions1 = arr("r1").map { StatRegion(it.optString("i"), it.optString("name"), it.optInt("c")) },
                regions2 = arr("r2").map { StatRegion(it.optString("i"), it.optString("name"), it.optInt("c")) },
                regions3 = arr("r3").map { StatRegion(it.optString("i"), it.optString("name"), it.optInt("c")) },
                regions4 = arr("r4").map { StatRegion(it.optString("i"), it.optString("name"), it.optInt("c")) },
            )
        }.getOrNull()
    }
}
