package com.welsalor.kasab

import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.network.KasabError
import com.welsalor.kasab.core.session.Roles
import com.welsalor.kasab.feature.auth.LoginResult
import java.util.UUID
import kasab.stub.KasabStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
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

    @Before fun setUp() {
        server = Host.start()
        graph = AppGraph.get(ApplicationProvider.getApplicationContext())
    }

    @After fun tearDown() = server.stop()

    private fun signIn(): LoginResult.Session =
        graph.authApi.loginPassword(Host.MEMBER, Host.MEMBER_PASSWORD) as LoginResult.Session

    @Test fun signInWithPasswordAndReadTheProfile() = runBlocking {
        val session = signIn()
        assertEquals("active", session.status)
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
        Thread.sleep(3_100)
        assertEquals(Host.MEMBER, graph.memberApi.getMyProfile(force = true).email)
        assertNotEquals(first, graph.client.accessToken)
    }

    @Test fun aRefreshRefusedForGoodClearsTheSession() = runBlocking {
        signIn()
        var expired = false
        graph.onSessionExpired = { expired = true }
        graph.store.refreshToken = "revoked"
        graph.client.accessToken = "not.a-token"
        val error = runCatching { graph.memberApi.getMyProfile(force = true) }.exceptionOrNull()
        assertTrue(error is KasabError && error.isUnauthenticated)
        assertTrue(expired)
        assertNull(graph.store.refreshToken)
        assertEquals("", graph.client.accessToken)
    }

    @Test fun theCachedJobListIsServedWhileTheServerIsDown() = runBlocking {
        signIn()
        val online = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true)
        assertEquals(2, online.items.size)
        server.stop()
        val offline = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true)
        assertEquals(online.items.map { it.id }, offline.items.map { it.id })
    }

    @Test fun afterATakenJobAndAnotherOpenedTheListHoldsEveryJobStillTakeable() = runBlocking {
        graph.authApi.loginPassword(Host.ADMIN, Host.ADMIN_PASSWORD)
        val third = graph.staffApi.draftJob("Survei pasar Tebet")
        graph.jobsApi.submitForApproval(third)
        graph.jobsApi.approveJob(third, 5, 50)
        signIn()
        val before = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true).items.map { it.id }
        assertEquals(3, before.size)
        graph.jobsApi.takeJob(before[0], UUID.randomUUID().toString())
        graph.jobsApi.getJob(before[1])
        val after = graph.jobsApi.listJobs(listOf("available"), onlyTakeableByMe = true).items.map { it.id }
        assertEquals(before.drop(1).toSet(), after.toSet())
    }
}
