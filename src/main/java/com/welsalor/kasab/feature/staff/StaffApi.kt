package com.welsalor.kasab.feature.staff

import com.welsalor.kasab.core.cache.ClientCacheEntity

/**
 * Region ids are stored as text, and syncedAt is the caller's stamp rather than a value taken from
 * the item.
 */
internal fun ClientItem.toCache(userId: String, stamp: Long) = ClientCacheEntity(
    userId = userId, id = id, name = name, contactName = contactName, phone = phone,
    email = email, notes = notes, isActive = isActive, version = version, jobCount = jobCount,
    provinceId = provinceId.toString(), regencyId = regencyId.toString(),
    districtId = districtId.toString(), villageId = villageId.toString(),
    rt = rt, rw = rw, street = street, postalCode = postalCode, syncedAt = stamp,
)

/**
 * A region id that does not parse as Int becomes 0, so "12" gives 12 and "" gives 0 without
 * throwing.
 */
internal fun ClientCacheEntity.toItem() = ClientItem(
    id = id, name = name, contactName = contactName, phone = phone, email = email, notes = notes,
    isActive = isActive, jobCount = jobCount, version = version,
    provinceId = provinceId.toIntOrNull() ?: 0, regencyId = regencyId.toIntOrNull() ?: 0,
    districtId = districtId.toIntOrNull() ?: 0, villageId = villageId.toIntOrNull() ?: 0,
    rt = rt, rw = rw, street = street, postalCode = postalCode,
)
