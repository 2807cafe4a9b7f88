/*
 * Host part shared by the tests: Robolectric plays the device (permissions, keystore, WorkManager,
 * main looper), LotrApiServer plays the LOTR API. The SDK singletons are dropped before each test
 * so no test sees another's application context; each test gets a user of its own on the server.
 */
package sh.locus.lotr.sdk

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.host.AndroidKeyStoreStub
import sh.locus.lotr.host.LotrApiServer
import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.sync.SyncManager

@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    companion object {
        const val CLIENT = "acme"
        const val PASSWORD = "secret"
        val server = LotrApiServer()
        val baseUrl: String by lazy { server.start() }
        private val userCount = AtomicInteger()
    }

    lateinit var app: Application
    lateinit var userId: String

    @Before
    fun setUpHost() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION
        )
        AndroidKeyStoreStub.install()
        // workers run off the main thread, as on a device (Room refuses the main thread)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS
        )
        restartSdk()
        LocusLotrSdk.setBaseUrls(baseUrl, baseUrl)
        LocusLotrSdk.setDatabaseEncryption(false)
        server.setLocationSetting(emptyMap())
        userId = "user${userCount.incrementAndGet()}"
        server.addUser(CLIENT, userId, PASSWORD)
    }

    /** A sync still running when the test's application goes away could never finish. */
    @After
    fun awaitSyncs() {
        val syncLock = SyncManager::class.java.getDeclaredField("syncLock").apply { isAccessible = true }.get(null) as Semaphore
        awaitUntil("running sync") { syncLock.availablePermits() == 1 }
    }

    /** Drops the SDK objects, as a new process would; what they stored stays. */
    fun restartSdk() {
        listOf(LotrSdkImpl::class.java, LocusLotrSdk::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    val sdk: LotrSdkImpl get() = LotrSdkImpl.getInstance(app)

    /**
     * Idles the main looper until [condition] holds, while io threads work, moving the clock on by
     * [step] each time; fails after 10 s.
     */
    fun awaitUntil(message: String = "condition", step: Duration = Duration.ZERO, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $message" }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    /** Runs [block] on a worker thread, as the count calls require, and returns its result. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /** Init with user credentials from the facade; returns the error, or null once authenticated. */
    fun initUser(password: String = PASSWORD, markAvailable: Boolean = true): LotrSdkError? =
        awaitInit { LocusLotrSdk.init(app, UserAuthParams(CLIENT, userId, password), markAvailable, it) }

    /** Runs an init call with a callback and waits for its outcome: the error, or null. */
    fun awaitInit(init: (LotrSdkReadyCallback) -> Unit): LotrSdkError? {
        var authenticated = false
        val errors = mutableListOf<LotrSdkError>()
        init(object : LotrSdkReadyCallback {
            override fun onAuthenticated() {
                authenticated = true
            }

            override fun onError(error: LotrSdkError) {
                errors += error
            }
        })
        awaitUntil("init") { authenticated || errors.isNotEmpty() }
        return errors.firstOrNull()
    }

    fun user(): User = User().clientId(CLIENT).userId(userId)

    /** A tracking listener that keeps what it is told. */
    class RecordingListener : TrackingListener {
        val updated = java.util.concurrent.CopyOnWriteArrayList<LocusLocation>()
        val errors = java.util.concurrent.CopyOnWriteArrayList<LotrSdkError>()
        val uploaded = java.util.concurrent.CopyOnWriteArrayList<LocusLocation>()

        override fun onLocationUpdated(location: LocusLocation) {
            updated += location
        }

        override fun onLocationError(lotrSdkError: LotrSdkError) {
            errors += lotrSdkError
        }

        override fun onLocationUploaded(location: LocusLocation) {
            uploaded += location
        }
    }
}
