/*
 * Runs location tracking as a foreground service and drives periodic work for as long as the
 * service lives. onCreate shows the foreground notification, injects dependencies, takes the
 * LocationSubscriber from its lazy provider and starts a worker HandlerThread. That thread's
 * handler runs two self-repeating messages, one for settings logging and one for sync.
 * onStartCommand refreshes the notification with any TrackingRequestParams in the intent and
 * starts the subscriber only once. onDestroy stops the subscriber and the worker thread. The
 * periodic work only runs while preferencesManager holds a user.
 */
package sh.locus.lotr.sdk.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import androidx.core.app.NotificationCompat
import app.core.DeviceHelper
import app.core.PreferencesManager
import app.locus.injection.SettingsLogger
import dagger.Lazy
import javax.inject.Inject
import logging.EventLogger
import sh.locus.lotr.sdk.LotrSdkImpl
import sh.locus.lotr.sdk.R
import sh.locus.lotr.sdk.TrackingRequestParams
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.sync.SyncManager

class LocationSubscriberService : Service() {

    @Inject
    lateinit var googleSubscriber: Lazy<@JvmSuppressWildcards LocationSubscriber>

    @Inject
    lateinit var preferencesManager: PreferencesManager

    @Inject
    lateinit var publishers: MotionPublishers

    @Inject
    lateinit var syncWorkManager: SyncManager

    @Inject
    lateinit var settingsLogger: SettingsLogger

    private var locationSubscriber: LocationSubscriber? = null

    /**
     * Set once the subscriber has started, so that repeated start commands do not start it again;
     * onDestroy resets it.
     */
    private var hasStarted = false
    private var isStopping = false
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    companion object {
        /**
         * Settings are logged every 300000 ms (5 minutes) and sync repeats every 90000 ms (90 s).
         */
        private const val settingsLoggingInterval = 1000L * 60 * 5
        private const val syncInterval = 1000L * 90

        /**
         * These are the Message.what codes that dispatchMessage switches on.
         */
        private const val settingsLoggingMessage = 6
        private const val syncMessage = 7
    }

    /**
     * Runs on the worker thread. Each message re-posts itself only after it has been handled, so
     * when no user is logged in the message is dropped and its repeat chain ends.
     */
    private fun dispatchMessage(message: Message) {
        val isLoggedIn = preferencesManager.getUser() != null

        if (isLoggedIn) {
            when (message.what) {
                settingsLoggingMessage -> {
                    settingsLogger.logSettings()
                    handler?.let { it.sendMessageDelayed(it.obtainMessage(settingsLoggingMessage), settingsLoggingInterval) }
                }
                syncMessage -> {
                    // Waits for the sync observable before re-posting and scheduling. On this
                    // single thread, a long wait delays every later message.
                    awaitSync()
                    handler?.let { it.sendMessageDelayed(it.obtainMessage(syncMessage), syncInterval) }
                    syncWorkManager.scheduleSync()
                }
            }
        }
    }

    /**
     * Blocking operation
     */
    private fun awaitSync() {
        // Blocks until createSyncObservable emits its first value. A
        // NetworkAuthDataMissingException is swallowed, so the caller still re-posts and schedules
        // the sync.
        try {
            syncWorkManager.createSyncObservable().blockingFirst()
        } catch (_: NetworkAuthDataMissingException) {
        }
    }

    override fun onCreate() {
        startForegroundNotification(null)

        super.onCreate()

        // Injected fields such as preferencesManager must not be touched before this call.
        LotrSdkImpl.getInstance(applicationContext).component.injectLocationService(this)

        EventLogger.log("LocationSubscriberService - onCreate")

        // The LocationSubscriber constructor throws when no user is stored, so creating the
        // service fails without a login.
        locationSubscriber = googleSubscriber.get()

        handlerThread = HandlerThread("ServiceWorker").also {
            it.start()

            handler = object : Handler(it.looper) {
                override fun handleMessage(message: Message) {
                    this@LocationSubscriberService.dispatchMessage(message)
                }
            }

            // The first settings log runs after 60 s and the first sync after 30 s; later runs use
            // the companion intervals.
            handler?.sendMessageDelayed(handler?.obtainMessage(settingsLoggingMessage)!!, 1000L * 60)
            handler?.sendMessageDelayed(handler?.obtainMessage(syncMessage)!!, 1000L * 30)
        }
    }

    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val params = intent.getParcelableExtra<TrackingRequestParams>("TRACKING_REQUEST_PARAMS")
        startForegroundNotification(params)

        if (!isStopping && !hasStarted) {
            locationSubscriber?.start()
            hasStarted = true
        }

        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it.
        return START_NOT_STICKY
    }

    /**
     * Builds the ongoing notification from params, or from default builder values when params is
     * null. Every call uses id 314, so each call replaces the same notification.
     */
    private fun startForegroundNotification(params: TrackingRequestParams?) {
        val optionalParams = params ?: TrackingRequestParams.Builder().build()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, optionalParams.channelId)
            .setSmallIcon(R.drawable.system_notification)
            .setContentTitle(getString(optionalParams.titleResId))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // Notification channels exist from Android O onward, and the channel must be created
        // before a notification is posted to it.
        if (DeviceHelper.isAtLeastO()) {
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            val channelName: String = optionalParams.channelName
            val notificationChannel = NotificationChannel(optionalParams.channelId, channelName, importance)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notification: Notification = builder.build()

        // ONLY_ALERT_ONCE keeps repeated updates silent, and NO_CLEAR keeps the notification from
        // being removed by clear-all.
        notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE or Notification.FLAG_NO_CLEAR

        if (DeviceHelper.isAtLeastQ()) {
            // From Android Q the service declares the location foreground type explicitly.
            startForeground(314, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(314, notification)
        }
    }

    override fun onDestroy() {
        locationSubscriber?.stop()
        handlerThread?.quit()
        // Queued messages are removed so that no pending log or sync runs after the service is
        // destroyed.
        handler?.apply {
            removeMessages(settingsLoggingMessage)
            removeMessages(syncMessage)
        }
        hasStarted = false
        EventLogger.log("LocationSubscriberService - onDestroy")
        super.onDestroy()
    }

}
