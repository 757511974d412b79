/* Stand-in for SQLCipher's native library (libsqlcipher.so), which is built for Android only. It is
 * empty: KasabApp's System.loadLibrary("sqlcipher") finds it, and the factory beside it hands the
 * database to androidx.sqlite's framework helper, so the database is NOT encrypted here. */
