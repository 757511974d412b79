package com.welsalor.kasab

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

/**
 * The README's start: Robolectric as the app's host. It starts the stand-in server, registers the
 * keystore stand-in, launches MainActivity from its launcher intent with the app's manifest and
 * resources, and writes what the screen shows to target/kasab-start.png. Not part of the test run.
 */
@RunWith(KasabTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val server = Host.start()
        try {
            val launcher = ApplicationProvider.getApplicationContext<android.app.Application>().packageManager
                .getLaunchIntentForPackage("com.welsalor.kasab") ?: Intent(Intent.ACTION_MAIN)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/kasab-start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Kasab started: the screen is in ${out.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
