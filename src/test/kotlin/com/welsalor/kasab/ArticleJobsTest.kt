/*
 * Drives the article screens through Compose UI tests. A member lists, searches and opens
 * articles, while admins write, submit, publish, edit, and are refused a revision request without
 * a note. Setup that is not under test, a draft or an article in review, is made through the app's
 * own articlesApi in articleByAdmin. That helper signs out afterwards, so the UI can then sign in
 * as whichever account the test needs. Each test launches MainActivity, signs in through the form
 * and waits for text to appear or disappear rather than sleeping.
 */
package com.welsalor.kasab

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.feature.articles.ArticleInput
import java.util.UUID
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(KasabTestRunner::class)
class ArticleJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: KasabStubServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = server.stop()

    @Test fun theMemberListsSearchesAndOpensAnArticle() {
        Host.launch()
        compose.signIn(Host.MEMBER, Host.MEMBER_PASSWORD)
        compose.awaitText("Navigasi cepat")
        compose.tap("Artikel")
        compose.awaitText("Kasab membuka pendaftaran anggota 2025")
        compose.awaitText("Cara melaporkan job dengan foto bukti")
        // The query is typed and then submitted with the IME action. The other seeded title must
        // then leave the list before the matching article is opened.
        compose.onNode(hasSetTextAction()).performTextInput("melaporkan")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.awaitGone("Kasab membuka pendaftaran anggota 2025")
        compose.tap("Cara melaporkan job dengan foto bukti")
        // The body is longer than this phrase, so it is matched as a substring.
        compose.awaitText("lampirkan sampai 5 foto", substring = true)
    }

    @Test fun anAdminWritesAnArticleWithImagesSavesAndSubmitsIt() {
        // The scenario is kept so the test can answer the image pickers the editor opens.
        val scenario = Host.launch()
        compose.signIn(Host.ADMIN, Host.ADMIN_PASSWORD)
        compose.awaitText("Navigasi cepat")
        compose.tap("Tulis Artikel")
        compose.awaitText("Simpan sebagai draf atau ajukan untuk review")
        compose.awaitText("+ Kategori baru")
        compose.type("Judul", "Panduan foto kegiatan warga")
        compose.type("Isi", "Foto kegiatan membantu review laporan.")
        compose.tap("+ Kategori baru")
        compose.onNodeWithText("Nama kategori").performTextInput("Kegiatan")
        compose.press("Simpan")
        // The confirmation message and the new category's name both have to appear before the
        // cover is added.
        compose.awaitText("Kategori ditambahkan.")
        compose.awaitText("Kegiatan")
        compose.tap("+ Sampul")
        // The picker returns cover.png. The remove-cover button appearing shows the cover was
        // attached.
        scenario.answerPicker("cover.png")
        compose.awaitText("Hapus sampul")
        compose.tap("Gambar")
        scenario.answerPicker("inline.png")
        // The inline image is inserted into the body as a jobmedia: reference, so only that prefix
        // is matched.
        compose.awaitText("jobmedia:", substring = true)
        compose.tap("Simpan draf")
        // Once the draft is saved, the editor offers the submit action and shows the Draf badge.
        compose.awaitText("Ajukan Review")
        compose.awaitText("Draf")
        compose.tap("Ajukan Review")
        compose.awaitText("Menunggu review")
    }

    @Test fun anotherAdminPublishesTheSubmittedArticle() {
        articleByAdmin("Panduan foto kegiatan warga", submit = true)
        // The article was submitted through the API by the first admin, and a second admin opens
        // it to publish.
        openArticle(Host.ADMIN2, Host.ADMIN2_PASSWORD, "Panduan foto kegiatan warga")
        compose.awaitText("Publish")
        compose.tap("Publish")
        compose.awaitText("Artikel diterbitkan.")
        // Published: no status badge and no editorial action is left.
        compose.awaitGone("Menunggu review")
    }

    @Test fun aRevisionRequestWithAnEmptyNoteIsRefused() {
        articleByAdmin("Jadwal kerja bakti bulan ini", submit = true)
        openArticle(Host.ADMIN2, Host.ADMIN2_PASSWORD, "Jadwal kerja bakti bulan ini")
        compose.awaitText("Minta Revisi")
        compose.tap("Minta Revisi")
        // Sending with an empty note must produce the validation message. The test then cancels
        // the dialog.
        compose.press("Kirim")
        compose.awaitText("Catatan revisi wajib diisi.")
        compose.press("Batal")
        // Nothing reached the server: the article still waits for review.
        compose.awaitText("Menunggu review")
        compose.awaitText("Publish")
    }

    @Test fun theAuthorEditsAnArticleFromItsDetailAndTheListShowsTheChange() {
        // With submit false the article stays a draft, which its author can edit from the detail
        // screen.
        articleByAdmin("Draf pengumuman rapat", submit = false)
        openArticle(Host.ADMIN, Host.ADMIN_PASSWORD, "Draf pengumuman rapat")
        compose.awaitText("Edit")
        compose.tap("Edit")
        compose.awaitText("Ubah Artikel")
        // The edit form fills its fields after loading, so the test waits until the old title
        // shows before replacing it.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Draf pengumuman rapat").fetchSemanticsNodes().isNotEmpty()
        }
        // Requiring a text-input action picks the title field, not another node that shows the
        // same text.
        compose.onNode(hasText("Draf pengumuman rapat") and hasSetTextAction()).performTextReplacement("Pengumuman rapat warga")
        compose.tap("Simpan perubahan")
        compose.awaitText("Artikel tersimpan.")
        compose.awaitText("Edit")
        // The first back returns to the detail screen, where Edit shows again. The second returns
        // to the list, which must show the new title and not the old one.
        back()
        compose.awaitText("Edit")
        back()
        compose.awaitText("Pengumuman rapat warga")
        compose.awaitGone("Draf pengumuman rapat")
    }

    /** An article by the first admin, made through the app's own API as that admin, signed out again. */
    private fun articleByAdmin(title: String, submit: Boolean) = runBlocking {
        val graph = AppGraph.get(ApplicationProvider.getApplicationContext<Application>())
        graph.authApi.loginPassword(Host.ADMIN, Host.ADMIN_PASSWORD)
        val api = graph.articlesApi
        val id = api.createArticle(ArticleInput(title, "", "Isi $title.", "1", "", emptyList()), UUID.randomUUID().toString())
        // submitForReview needs the article's current version, so the new article is fetched once
        // after creation.
        if (submit) api.submitForReview(id, api.getArticle(id).summary.version, UUID.randomUUID().toString())
        // Logging out leaves no stored session, so the following Host.launch starts at the login
        // screen.
        graph.authApi.logout()
    }

    /** Signs in as [email] and opens [title] from the article list. */
    private fun openArticle(email: String, password: String, title: String) {
        Host.launch()
        compose.signIn(email, password)
        compose.awaitText("Navigasi cepat")
        compose.tap("Artikel")
        compose.awaitText(title)
        compose.tap(title)
    }

    private fun signOut() {
        compose.onAllNodes(SemanticsMatcher("Buka profil") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "Buka profil"
        }).onFirst().performClick()
        compose.tap("Keluar")
        compose.awaitText("Masuk dengan email")
    }

    /**
     * Goes back by clicking the node whose content description is Kembali.
     */
    private fun back() = compose.onNodeWithContentDescription("Kembali").performClick()
}
