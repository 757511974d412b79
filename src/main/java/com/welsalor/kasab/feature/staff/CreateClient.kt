package com.welsalor.kasab.feature.staff

/**
 * Form and key pass through unchanged; no error handling, so failures reach the caller.
 */
suspend fun JobBaruViewModel.createClient(form: ClientForm, key: String): String = staffApi.createClient(form, key)
