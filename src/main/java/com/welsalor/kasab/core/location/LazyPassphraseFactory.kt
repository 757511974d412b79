package com.welsalor.kasab.core.location

import android.content.Context
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.welsalor.kasab.core.security.DbPassphrase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Factory SQLCipher yang baru membaca passphrase saat helper benar-benar
 * dibuat, bukan saat `databaseBuilder()` dipanggil.
 */
internal class LazyPassphraseFactory(
    private val context: Context,
) : SupportSQLiteOpenHelper.Factory {
    /**
     * The passphrase is read on each call, not when this factory is constructed. Each call wraps
     * it in a new SupportOpenHelperFactory.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        SupportOpenHelperFactory(DbPassphrase.get(context)).create(configuration)
}
