package com.welsalor.kasab

/** Hasil proses boot: tujuan navigasi, sesi keluar, atau gagal. */
internal sealed interface BootOutcome {
    /**
     * Only Ready carries data, and its dest may be null.
     */
    data class Ready(val dest: String?) : BootOutcome
    data object LoggedOut : BootOutcome
    data object Failed : BootOutcome
}
