/*
 * Checks sessions and transport rules by calling ServiceApi and SessionStore directly, with no UI,
 * against a new StubServer for each test. Each test signs in through signIn, which posts
 * credentials to the product's login path and lets accept store the session. Assertions then read
 * SessionStore or the server's recorded requests, sessions, push devices and revocations. failNext
 * and rotateNext arrange a failing or token-rotating response for the next matching call.
 */
package com.sydedex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sydedex.stub.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sessions and the transport rules through ServiceApi and SessionStore, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SessionApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer
    private val sessions = SessionStore(context)
    private val api = ServiceApi(sessions)

    /**
     * Each test gets its own stub server, and the test WorkManager is set up before any app code
     * runs.
     */
    @Before fun start() {
        server = StubServer().start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After fun stop() = server.close()

    /**
     * Dialer signs in at /users/login and the other product at /auth/login. accept stores the
     * result as that product's session and returns the account object the tests read.
     */
    private fun signIn(product: Product, email: String, password: String = "password1"): JSONObject = runBlocking {
        val path = if (product == Product.Dialer) "/users/login" else "/auth/login"
        api.accept(product, api.request(product, path, JSONObject().put("email", email).put("password", password)))
    }

    @Test fun signingInToEachProductStoresItsOwnSession() {
        assertEquals("Dana Dialer", signIn(Product.Dialer, "dialer@sydedex.test").getString("name"))
        assertEquals("otp@sydedex.test", signIn(Product.Otp, "otp@sydedex.test").getString("email"))
        assertNotNull(sessions.read(Product.Dialer))
        assertNotEquals(sessions.read(Product.Dialer), sessions.read(Product.Otp))
        assertNotEquals(sessions.identity(Product.Dialer), sessions.identity(Product.Otp))
    }

    /**
     * A 401 from the login call carries the server's message and leaves the existing session
     * alone. A 401 from profile, after the token is replaced with one the server doesn't know,
     * clears both the stored session and the identity. The bare case shows that a 401 without a
     * body behaves the same.
     */
    @Test fun aWrongPasswordKeepsTheSessionButA401ElsewhereClearsIt() {
        signIn(Product.Dialer, "dialer@sydedex.test")
        try {
            signIn(Product.Dialer, "dialer@sydedex.test", "wrong")
            fail()
        } catch (e: ServiceHttpException) {
            assertEquals(401, e.status)
            assertEquals("Incorrect email or password.", e.message)
        }
        assertNotNull(sessions.read(Product.Dialer))
        fun profileRefusedAndSessionCleared() {
            try {
                runBlocking { api.profile(Product.Dialer) }
                fail()
            } catch (e: ServiceHttpException) {
                assertEquals(401, e.status)
            }
            assertNull(sessions.read(Product.Dialer))
        }
        sessions.rotate(Product.Dialer, "ended-token")
        profileRefusedAndSessionCleared()
        assertNull(sessions.identity(Product.Dialer))
        // A 401 with no body keeps its status and clears the session too.
        signIn(Product.Dialer, "dialer@sydedex.test")
        server.failNext(1, 401, bare = true)
        profileRefusedAndSessionCleared()
    }

    /**
     * The read runs on Dispatchers.IO while this loop samples NetworkRecovery every 20 ms, so it
     * catches the reconnecting flag during the retry; the flag is false again after success. The
     * write to /messages/check-access surfaces the 503 as an exception and adds exactly one
     * request to the server log.
     */
    @Test fun aReadIsRetriedOn503WhileAWriteIsNot() = runBlocking {
        signIn(Product.Dialer, "dialer@sydedex.test")
        server.failNext(1)
        val read = async(Dispatchers.IO) { api.profile(Product.Dialer) }
        var sawReconnecting = false
        while (!read.isCompleted) { sawReconnecting = sawReconnecting || NetworkRecovery.reconnecting.value; delay(20) }
        assertEquals("Dana Dialer", read.await().getString("name"))
        assertTrue(sawReconnecting)
        assertEquals(false, NetworkRecovery.reconnecting.value)

        server.failNext(1)
        val before = server.requests.count { it.path == "/messages/check-access" }
        try {
            api.request(Product.Dialer, "/messages/check-access", JSONObject().put("to", "+14155550111"))
            fail()
        } catch (e: ServiceHttpException) {
            assertEquals(503, e.status)
        }
        assertEquals(before + 1, server.requests.count { it.path == "/messages/check-access" })
    }

    /**
     * After rotateNext, the profile response carries a new token, which replaces the stored one
     * while the identity stays the same. The following request sends that new token in its Bearer
     * header.
     */
    @Test fun aRotatedTokenIsStoredAndUsedUnderTheSameIdentity() = runBlocking {
        signIn(Product.Otp, "otp@sydedex.test")
        val token = sessions.read(Product.Otp); val identity = sessions.identity(Product.Otp)
        server.rotateNext("Otp")
        api.profile(Product.Otp)
        assertNotEquals(token, sessions.read(Product.Otp))
        assertEquals(identity, sessions.identity(Product.Otp))
        assertEquals("otp@sydedex.test", api.profile(Product.Otp).getString("email"))
        assertEquals("Bearer ${sessions.read(Product.Otp)}", server.requests.last().headers["authorization"])
    }

    /**
     * Expiry is measured from the Dialer_activity timestamp in service_sessions. A stamp 60 s
     * short of INACTIVITY_MS still reads as a session. A stamp INACTIVITY_MS ago, a few ms older
     * by the time it is read, makes read and identity both return null.
     */
    @Test fun aSessionIdleForSevenDaysReadsAsGone() {
        signIn(Product.Dialer, "dialer@sydedex.test")
        val prefs = context.getSharedPreferences("service_sessions", Context.MODE_PRIVATE)
        prefs.edit().putLong("Dialer_activity", System.currentTimeMillis() - RecoveryPolicy.INACTIVITY_MS + 60_000).commit()
        assertNotNull(sessions.read(Product.Dialer))
        prefs.edit().putLong("Dialer_activity", System.currentTimeMillis() - RecoveryPolicy.INACTIVITY_MS).commit()
        assertNull(sessions.read(Product.Dialer))
        assertNull(sessions.identity(Product.Dialer))
    }

    /**
     * The first worker run registers the device, which yields the binding. Logout ends every
     * server session for the account and clears the local one, but keeps a revocation record. The
     * next worker run sends that binding as a revocation and then drops the record.
     */
    @Test fun logoutEndsTheServerSessionAndTheWorkerRevokesThePushBinding() {
        signIn(Product.Dialer, "dialer@sydedex.test")
        val worker = TestListenableWorkerBuilder<PushRegistrationWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), drive { worker.doWork() })
        val binding = server.pushDevices.single().getString("binding")

        drive { api.logout(Product.Dialer) }
        assertTrue(server.sessionsOf("Dialer", "dialer@sydedex.test").none { it.active })
        assertNull(sessions.read(Product.Dialer))
        assertNotNull(sessions.readRevocation(Product.Dialer))

        assertEquals(ListenableWorker.Result.success(), drive { TestListenableWorkerBuilder<PushRegistrationWorker>(context).build().doWork() })
        assertEquals(binding, server.revocations.single().getString("binding"))
        assertNull(sessions.readRevocation(Product.Dialer))
    }
}
