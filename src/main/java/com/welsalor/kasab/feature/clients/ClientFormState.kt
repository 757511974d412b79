/*
 * Immutable state of a client form dialog: whether it is open, its edit mode, the inputs, save
 * progress and messages, all changed through copy().
 */
package com.welsalor.kasab.feature.clients

import com.welsalor.kasab.feature.staff.ClientForm

data class ClientFormState(
    val open: Boolean = false,
    val editing: Boolean = false,
    val form: ClientForm = ClientForm(),
    val saving: Boolean = false,
    val error: String = "",
    val notice: String = "",
)
