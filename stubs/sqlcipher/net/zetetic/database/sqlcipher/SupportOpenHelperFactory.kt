// Stand-in for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android), whose native
// library loads only on Android. It hands on to androidx.sqlite's framework helper: the passphrase
// is accepted and ignored, so the database is NOT encrypted here.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("unused") private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
