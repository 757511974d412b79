/*
 * Exercises the data layer through AppGraph against a server that Host.start launches on a free
 * port for each test. It covers sign-in, token refresh and session loss, reads served from the
 * cache when the server is down, master-data refresh, and the database passphrase. Each test
 * reaches the API objects through the same graph and checks both the returned values and the state
 * left in the token store and the client. Because setUp clears the app singletons before fetching
 * the graph, each test starts with no session and no cache.
 */
package com.welsalor.kasab

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.cache.OccupationCategoryEntity
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.security.DbPassphrase
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.auth.LoginResult
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.UUID
import kasab.stub.AndroidKeyStoreProvider
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The data layer as AppGraph joins it, against the stand-in server. */
@RunWith(KasabTestRunner::class)
class ApiLayerTest {
    private lateinit var server: KasabStubServer
    private lateinit var graph: AppGraph

    /**
     * Host.start must run first: it sets kasab.baseUrl and nulls the instance fields of AppGraph
     * and KasabDb, so AppGraph.get builds a new graph for this test.
     */
    @Before fun setUp() {
        server = Host.start()
        graph = AppGraph.get(ApplicationProvider.getApplicationContext())
    }

    @After fun tearDown() = server.stop()

    /**
     * The result is cast to a session, so a sign-in that returns any other LoginResult case fails
     * the test with a ClassCastException.
     */
    private fun signIn(): LoginResult.Session =
        graph.authApi.loginPassword(Host.MEMBER, Host.MEMBER_PASSWORD) as LoginResult.Session

    @Test fun signInWithPasswordAndReadTheProfile() = runBlocking {
        val session = signIn()
        assertEquals("active", session.status)
        // The subject in the client's access token must be the user id from the session result,
        // which ties the stored token to this sign-in.
        assertEquals(session.userId, Roles.subject(graph.client.accessToken))
        val profile = graph.memberApi.getMyProfile(force = true)
        assertEquals(session.userId, profile.userId)
        assertEquals(Host.MEMBER, profile.email)
    }

    @Test fun anExpiredAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        // Tokens expire on whole seconds: two leave the refreshed one at least a second for the retry.
        server.setAccessTokenTtlSeconds(2)
        signIn()
        val first = graph.client.accessToken
        // Sleeping 3.1 s outlasts the 2 s lifetime, so the next call meets an expired token and
        // has to refresh before it retries.
        Thread.sleep(3_100)
        assertEquals(Host.MEMBER, graph.memberApi.getMyProfile(force = true).email)
        // A different token shows that a refresh took place, rather than the old token still being
        // accepted.
        assertNotEquals(first, graph.client.accessToken)
    }

    @Test fun aRefreshRefusedForGoodClearsTheSession() = runBlocking {
        signIn()
        var expired = false
        graph.onSessionExpired = { expired = true }
        // A refresh token the server refuses, paired with an unusable access token, pushes the
        // call into a refresh that fails.
        graph.store.refreshToken = "revoked"
        graph.client.accessToken = "not.a-token"
        val error = runCatching { graph.memberApi.getMyProfile(force = true) }.exceptionOrNull()
        assertTrue(error is KasabError && error.isUnauthenticated)
        // A lost session shows in three places: the expiry callback fired, the refresh token is
        // null, and the access token is empty.
        assertTrue(expired)
        assertNull(graph.store.refreshToken)
        assertEquals("", graph.client.accessToken)
    }

    @Test fun theCachedJobListIsServedWhileTheServerIsDown() = runBlocking {
        signIn()
        val online = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true)
        assertEquals(2, online.items.size)
        // With the server stopped, the second call can only be answered from what the first call
        // cached; the same ids in the same order are expected.
        server.stop()
        val offline = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true)
        assertEquals(online.items.map { it.id }, offline.items.map { it.id })
    }

    @Test fun afterATakenJobAndAnotherOpenedTheListHoldsEveryJobStillTakeable() = runBlocking {
        // Signed in as admin, the test drafts, submits and approves a third job, so the member
        // sees three takeable jobs instead of the seeded two.
        graph.authApi.loginPassword(Host.ADMIN, Host.ADMIN_PASSWORD)
        val third = graph.staffApi.draftJob("Survei pasar Tebet")
        graph.jobsApi.submitForApproval(third)
        graph.jobsApi.approveJob(third, 5, 50)
        signIn()
        val before = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true).items.map { it.id }
        assertEquals(3, before.size)
        // Taking the first job and then only reading the second must remove just the taken one.
        // Comparing sets ignores order.
        graph.jobsApi.takeJob(before[0], UUID.randomUUID().toString())
        graph.jobsApi.getJob(before[1])
        val after = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true).items.map { it.id }
        assertEquals(before.drop(1).toSet(), after.toSet())
    }

    @Test fun aRefreshThatMeetsAnOutageKeepsTheSession() = runBlocking {
        signIn()
        val refresh = graph.store.refreshToken
        server.stop()
        // A loopback server on a free port that answers every path with 503 and an error body
        // whose code is unavailable.
        val outage = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val body = """{"code":"unavailable","message":"Server sedang dirawat."}""".toByteArray()
                exchange.sendResponseHeaders(503, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // Host.start uses the same property, so pointing it here sends the refresh below to the
        // outage server instead of the stopped one.
        System.setProperty("kasab.baseUrl", "http://127.0.0.1:${outage.address.port}")
        val error = runCatching { graph.sessions.refreshOrLogout(graph.client.accessToken) }.exceptionOrNull()
        outage.stop(0)
        assertTrue(error is KasabError && error.code == "unavailable")
        // An outage is not a refusal: the refresh token must survive, so the session can carry on
        // once the server is back.
        assertEquals(refresh, graph.store.refreshToken)
    }

    @Test fun aVillageSearchIsServedFromTheCacheByPartOfItsName() = runBlocking {
        signIn()
        val online = graph.regionRepo.searchVillages("Tebet").map { it.name }.sorted()
        assertEquals(listOf("Tebet Barat", "Tebet Timur"), online)
        server.stop()
        // Offline, the fragment ebet still returns both villages, which shows the cache matches
        // any part of a name, not only its start.
        assertEquals(online, graph.regionRepo.searchVillages("ebet").map { it.name }.sorted())
    }

    @Test fun aNewMasterVersionRefreshesTheOccupationsAfterThePlatforms() = runBlocking {
        signIn()
        graph.memberApi.listPlatforms()
        // These names are read while the cache is current and serve as the expected result.
        val occupations = graph.memberApi.listOccupations().map { it.name }
        // The cached tree grows old: staff change the master data, so its version moves on.
        graph.cacheStore.master.replaceOccupations(listOf(OccupationCategoryEntity("0", "Lama")), emptyList())
        graph.authApi.loginPassword(Host.ADMIN, Host.ADMIN_PASSWORD)
        // Changing master data as admin moves its version on. The member's next listPlatforms must
        // then reload the occupations, which replaces the stale single entry.
        graph.staffApi.upsertJobCategory("Kerja bakti", 5)
        signIn()
        graph.memberApi.listPlatforms()
        assertEquals(occupations, graph.memberApi.listOccupations().map { it.name })
    }

    @Test fun theDatabasePassphraseIsNeverReplacedNorHandedOutUnsaved() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = app.getSharedPreferences("kasab_db_secure", Context.MODE_PRIVATE)
        // Two reads return the same bytes, so the passphrase is created once and reused, not
        // generated on each call.
        assertArrayEquals(DbPassphrase.get(app), DbPassphrase.get(app))
        // The keystore's key is lost: the stored passphrase can't be read, and it stays stored.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("kasab_secure_key")
        assertTrue(runCatching { DbPassphrase.get(app) }.isFailure)
        assertTrue(prefs.contains("sqlcipher_passphrase"))
        // No keystore at all: a new passphrase can't be stored, so none is handed out.
        prefs.edit().clear().commit()
        Security.removeProvider("AndroidKeyStore")
        try {
            assertTrue(runCatching { DbPassphrase.get(app) }.isFailure)
        } finally {
            // Reinstalls the keystore provider even if the assertion fails, so later tests in the
            // sandbox still have it.
            AndroidKeyStoreProvider.install()
        }
    }
}
