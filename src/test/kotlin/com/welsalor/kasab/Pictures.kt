/*
 * Serves pictures to the photo picker in tests. Pictures is a ContentProvider registered under
 * AUTHORITY whose query, insert, update and delete do nothing. answerPicker registers it, ties a
 * content URI to a stream of the decoded PNG constant, and answers the activity started for a
 * result with RESULT_OK and that URI.
 */
package com.welsalor.kasab

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The device's photo store as a picker hands it out: content URIs of 1×1 PNG pictures. */
class Pictures : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI is typed image/png, whatever its name.
     */
    override fun getType(uri: Uri) = "image/png"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "kasab.test.pictures"
        /**
         * Base64 text that answerPicker decodes into the bytes of each picture.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}

/** The picker is another app: the one the screen just started answers with the picture [name]. */
fun ActivityScenario<MainActivity>.answerPicker(name: String) {
    // The name only makes the URIs differ; every name yields the same bytes.
    val uri = Uri.parse("content://${Pictures.AUTHORITY}/$name")
    Robolectric.setupContentProvider(Pictures::class.java, Pictures.AUTHORITY)
    shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
        .registerInputStreamSupplier(uri) { Base64.decode(Pictures.PNG, Base64.DEFAULT).inputStream() }
    onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
