@file:JvmName("KasabErrorKt")

package com.welsalor.kasab.core.network

import java.util.UUID

/** A fresh idempotency key per logical user action. */
fun newIdempotencyKey(): String = UUID.randomUUID().toString()
