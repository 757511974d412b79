package com.welsalor.kasab.core.cache

import androidx.room.Entity
import androidx.room.Index

/**
 * Cache lokal daftar klien per user.
 */
@Entity(
  tableName = "clients_cache",
  primaryKeys = ["userId", "id"],
  indices = [Index("userId", "name")]
)
/**
 * Keyed by userId and id, so the same client id is cached separately per user.
 * ClientCacheDao.syncedAt reports the highest syncedAt.
 */
data class ClientCacheEntity(
  val userId: String,
  val id: String,
  val name: String,
  val contactName: String = "",
  val phone: String = "",
  val email: String = "",
  val notes: String = "",
  // Status klien: true=aktif, false=nonaktif.
  val isActive: Boolean = true,
  // Nomor versi baris ini.
  val version: Int = 0,
  // Jumlah pekerjaan klien ini.
  val jobCount: Int = 0,
  // Alamat terstruktur: kode referensi wilayah (text), kosong = belum diisi.
  val provinceId: String = "",
  val regencyId: String = "",
  val districtId: String = "",
  val villageId: String = "",
  val rt: String = "",
  val rw: String = "",
  val street: String = "",
  val postalCode: String = "",
  val syncedAt: Long = 0L
)
