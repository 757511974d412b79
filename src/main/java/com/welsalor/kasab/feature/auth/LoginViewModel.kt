/*
 * Declares a log tag that only code in the same source file can use.
 */
package com.welsalor.kasab.feature.auth

private const val TAG = "LoginViewModel"
