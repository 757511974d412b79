package com.welsalor.kasab.core.network

/** Mobile OAuth identifiers. */
object GoogleIds {
    /** OAuth web-application client id. */
    const val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
}
