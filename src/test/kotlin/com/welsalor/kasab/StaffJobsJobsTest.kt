package com.welsalor.kasab

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.cache.SyncGate
import com.welsalor.kasab.core.network.ConnectClient
import com.welsalor.kasab.core.network.SessionManager
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.auth.AuthApi
import com.welsalor.kasab.feature.jobs.JobsApi
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(KasabTestRunner::class)
class StaffJobsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val graph get() = AppGraph.get(app)

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = server.stop()

    /** Serves one PNG as the photo picker's result would (type and bytes). */
    class PickedImage : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun pickedImage(): Uri {
        Robolectric.setupContentProvider(PickedImage::class.java, "kasab.test.picked")
        val uri = Uri.parse("content://kasab.test.picked/lampiran.png")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        return uri
    }

    private fun signInAdmin(): ActivityScenario<MainActivity> {
        val scenario = Host.launch()
        compose.signIn(Host.ADMIN, Host.ADMIN_PASSWORD)
        compose.awaitText("Job Review")
        return scenario
    }

    // Dialogs don't scroll: their controls are used where they stand.
    private fun tapInDialog(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun typeInDialog(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    private fun openStaffJobs() {
        compose.tap("Job Review")
        compose.awaitText("Perlu tindakan")
    }

    /** The member's own session, as the job detail view model's JobsApi holds it on the member's phone. */
    private fun memberJobs(): JobsApi {
        val client = ConnectClient()
        val sessions = SessionManager(client, graph.store, graph.deviceId)
        AuthApi(client, sessions).loginPassword(Host.MEMBER, Host.MEMBER_PASSWORD)
        return JobsApi(client, sessions, graph.cacheStore, SyncGate(client, sessions)) { Roles.subject(client.accessToken) }
    }

    /** A draft job made through the app's StaffApi, as the new-job screen saves it. */
    private fun draftJob(title: String): String = runBlocking {
        graph.staffApi.createJob(
            title, "Kirim laporan singkat.", "2", "", 5, 50, 0, 0, 0, 0, "open", false, false,
            "immediate", "", "", emptyList(),
        )
    }

    @Test fun aJobWithoutATitleIsRefused() {
        signInAdmin()
        openStaffJobs()
        compose.onNodeWithContentDescription("Buat job").performClick()
        compose.awaitText("Pilih kategori")
        compose.type("Deskripsi", "Tanpa judul.")
        compose.tap("Simpan job")
        compose.awaitText("Judul job wajib diisi.")
    }

    @Test fun anApprovedJobIsPublishedAndShowsInTheMembersPortal() {
        signInAdmin()
        val id = draftJob("Survei pasar Tebet")
        openStaffJobs()
        compose.awaitText("Survei pasar Tebet")
        compose.tap("Survei pasar Tebet")
        compose.awaitText("Draf")
        compose.tap("Ajukan persetujuan")
        tapInDialog("Kirim")
        compose.awaitText("Menunggu persetujuan")
        compose.tap("Setujui dan buka")
        tapInDialog("Kirim")
        compose.awaitText("Tersedia")

        val portal = runBlocking { memberJobs().listJobs(statuses = listOf("available"), onlyTakeableByMe = true) }
        assertTrue(portal.items.any { it.id == id })
    }

}
