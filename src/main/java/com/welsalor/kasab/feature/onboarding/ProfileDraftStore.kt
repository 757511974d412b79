/*
 * Keeps an in-progress onboarding profile draft as string entries in a SecurePrefs file, one key
 * per field. save writes every field as text, and load rebuilds a ProfileDraft from those strings,
 * filling defaults for missing values. The step entry decides whether a draft exists: load returns
 * null without it, and clear removes it, so a load after clear yields null until the next save.
 */
package com.welsalor.kasab.feature.onboarding

import android.content.Context
import com.welsalor.kasab.core.security.SecurePrefs

/**
 * Draft profil identitas sementara, disimpan di perangkat melalui SecurePrefs.
 */
class ProfileDraftStore(context: Context) {

    /**
     * load, save and clear all share this one prefs handle, opened once per store instance.
     */
    private val prefs = SecurePrefs.open(context, FILE_NAME)

    fun load(): ProfileDraft? {
        // Only a missing step key means no draft; other missing keys just fall back to defaults
        // below.
        val stepRaw = prefs.getString(KEY_STEP) ?: return null
        // Nilai langkah yang tidak valid kembali ke langkah pertama
        val step = stepRaw.toIntOrNull()?.coerceIn(1, 2) ?: 1
        // Worked step values: stored "7" becomes 2, "0" becomes 1, and "x" fails parsing and
        // becomes 1; an empty stored gender becomes "L".
        return ProfileDraft(
            step = step,
            fullName = prefs.getString(KEY_NAME).orEmpty(),
            birthPlace = prefs.getString(KEY_BIRTH_PLACE).orEmpty(),
            birthDate = prefs.getString(KEY_BIRTH_DATE).orEmpty(),
            gender = prefs.getString(KEY_GENDER).orEmpty().ifEmpty { "L" },
            provinceId = prefs.getString(KEY_PROVINCE).orEmpty(),
            regencyId = prefs.getString(KEY_REGENCY).orEmpty(),
            districtId = prefs.getString(KEY_DISTRICT).orEmpty(),
            villageId = prefs.getString(KEY_VILLAGE).orEmpty(),
            pickedPath = prefs.getString(KEY_PICKED_PATH).orEmpty(),
            manual = prefs.getString(KEY_MANUAL) == "1",
            rt = prefs.getString(KEY_RT).orEmpty(),
            rw = prefs.getString(KEY_RW).orEmpty(),
            street = prefs.getString(KEY_STREET).orEmpty(),
            postalCode = prefs.getString(KEY_POSTAL).orEmpty(),
            whatsapp = prefs.getString(KEY_WHATSAPP).orEmpty(),
            occupationIds = prefs.getString(KEY_OCCUPATIONS).orEmpty()
                .split(",").filter { it.isNotEmpty() }.toSet()
        )
    }

    /**
     * Every field is written, even empty strings, so the step key is always present afterwards.
     */
    fun save(d: ProfileDraft) {
        prefs.putString(KEY_STEP, d.step.toString())
        prefs.putString(KEY_NAME, d.fullName)
        prefs.putString(KEY_BIRTH_PLACE, d.birthPlace)
        prefs.putString(KEY_BIRTH_DATE, d.birthDate)
        prefs.putString(KEY_GENDER, d.gender)
        prefs.putString(KEY_PROVINCE, d.provinceId)
        prefs.putString(KEY_REGENCY, d.regencyId)
        prefs.putString(KEY_DISTRICT, d.districtId)
        prefs.putString(KEY_VILLAGE, d.villageId)
        prefs.putString(KEY_PICKED_PATH, d.pickedPath)
        // load reads only "1" as true, so any other stored value gives false.
        prefs.putString(KEY_MANUAL, if (d.manual) "1" else "0")
        prefs.putString(KEY_RT, d.rt)
        prefs.putString(KEY_RW, d.rw)
        prefs.putString(KEY_STREET, d.street)
        prefs.putString(KEY_POSTAL, d.postalCode)
        prefs.putString(KEY_WHATSAPP, d.whatsapp)
        // A set such as {3, 9} is stored as "3,9"; an empty set is stored as "", and load drops
        // the empty pieces, so it reads back as an empty set.
        prefs.putString(KEY_OCCUPATIONS, d.occupationIds.joinToString(","))
    }

    fun clear() = ALL_KEYS.forEach { prefs.remove(it) }

    private companion object {
        const val FILE_NAME = "kasab_profile_draft"
        const val KEY_STEP = "step"
        const val KEY_NAME = "full_name"
        const val KEY_BIRTH_PLACE = "birth_place"
        const val KEY_BIRTH_DATE = "birth_date"
        const val KEY_GENDER = "gender"
        const val KEY_PROVINCE = "province_id"
        const val KEY_REGENCY = "regency_id"
        const val KEY_DISTRICT = "district_id"
        const val KEY_VILLAGE = "village_id"
        const val KEY_PICKED_PATH = "picked_path"
        const val KEY_MANUAL = "manual"
        const val KEY_RT = "rt"
        const val KEY_RW = "rw"
        const val KEY_STREET = "street"
        const val KEY_POSTAL = "postal_code"
        const val KEY_WHATSAPP = "whatsapp"
        const val KEY_OCCUPATIONS = "occupation_ids"
        /**
         * clear removes only the keys listed here, so a new key constant left out would survive
         * clear.
         */
        val ALL_KEYS = listOf(
            KEY_STEP, KEY_NAME, KEY_BIRTH_PLACE, KEY_BIRTH_DATE, KEY_GENDER,
            KEY_PROVINCE, KEY_REGENCY, KEY_DISTRICT, KEY_VILLAGE, KEY_PICKED_PATH,
            KEY_MANUAL, KEY_RT, KEY_RW, KEY_STREET, KEY_POSTAL, KEY_WHATSAPP, KEY_OCCUPATIONS
        )
    }
}
