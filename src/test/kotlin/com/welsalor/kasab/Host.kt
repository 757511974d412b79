package com.welsalor.kasab

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.core.location.KasabDb
import kasab.stub.AndroidKeyStoreProvider
import kasab.stub.GoogleCredentialProvider
import kasab.stub.KasabStubServer
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/**
 * Robolectric's part as the app's host: the stand-ins that a device and the server would give, set
 * up before the app runs. Used by the tests and the start example.
 */
object Host {
    // The stand-in server's seeded accounts (stubs/server/seed.json).
    const val MEMBER = "siti.aminah@kasab.example"
    const val MEMBER_PASSWORD = "anggota-kasab-1"
    const val SUPERVISOR = "budi.santoso@kasab.example"
    const val SUPERVISOR_PASSWORD = "supervisor-kasab-1"
    const val ADMIN = "andi.wijaya@kasab.example"
    const val ADMIN_PASSWORD = "admin-kasab-satu"
    const val ADMIN2 = "rina.hartono@kasab.example"
    const val ADMIN2_PASSWORD = "admin-kasab-dua"
    const val SUPER_ADMIN = "dewi.lestari@kasab.example"
    const val SUPER_ADMIN_PASSWORD = "superadmin-kasab-1"
    const val GOOGLE_ONLY = "gita.pratiwi@gmail.com"
    const val TWO_FACTOR = "tono.sutrisno@kasab.example"
    const val TWO_FACTOR_PASSWORD = "totp-kasab-rahasia"
    const val TWO_FACTOR_SECRET = "JBSWY3DPEHPK3PXP"
    const val NEW_MEMBER = "nina.baru@kasab.example"
    const val NEW_MEMBER_PASSWORD = "anggota-baru-123"
    const val PENDING = "rudi.hermawan@kasab.example"

    /** MainActivity as the launcher starts it, or with [extras] as a notification's tap does. */
    fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return ActivityScenario.launch(intent)
    }

    /** Starts the stand-in server on a free port and points the app at it. */
    fun start(): KasabStubServer {
        AndroidKeyStoreProvider.install()
        val server = KasabStubServer.start(0)
        System.setProperty("kasab.baseUrl", server.baseUrl())
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The app's singletons outlive one test inside Robolectric's sandbox: each test is a new install.
        resetSingleton(AppGraph::class.java)
        resetSingleton(KasabDb::class.java)
        registerGoogleSignIn(app)
        return server
    }

    /**
     * This device has no Credential Manager service, so Credential Manager looks for a provider
     * named in a service's meta-data, as it does before Android 14: the Google sign-in stand-in.
     */
    private fun registerGoogleSignIn(app: Application) {
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            name = "kasab.stub.GoogleSignInService"
            packageName = app.packageName
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleCredentialProvider::class.java.name)
            }
        })
        noCredentialService(app.baseContext)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) =
                noCredentialService(activity.baseContext)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun noCredentialService(context: android.content.Context) {
        if (context.javaClass.name == "android.app.ContextImpl") {
            Shadow.extract<ShadowContextImpl>(context).removeSystemService("credential")
        }
    }

    private fun resetSingleton(type: Class<*>) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** A notification's tap while the app runs: MainActivity (singleTop) gets the intent again. */
fun ActivityScenario<MainActivity>.reopen(open: String) = onActivity { activity ->
    Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        .invoke(activity, Intent().putExtra("open", open))
}

/**
 * Robolectric, with the app's content providers created before Application.onCreate, as a device
 * does: FirebaseInitProvider starts FirebaseApp before KasabApp registers for push.
 */
class KasabTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
