/*
 * Holds one notification's id, type, title and read flag.
 */
package com.welsalor.kasab.core.network

data class NotificationItem(
    val id: Long,
    val type: String,
    val title: String,
    val read: Boolean,
)
