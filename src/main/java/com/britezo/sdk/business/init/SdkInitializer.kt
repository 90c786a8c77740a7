/*
 * Starts and wires the SDK's third-party services around one host activity. initialize(activity)
 * attaches the activity to error reporting, registers stop and activity-result handlers, starts
 * push, installs CrashReporter and applies a cached ad ID before fetching a fresh one. init then
 * starts analytics, copies service IDs into SdkRuntime.deviceInfo through listeners, requests
 * tokens, reports flow start and starts AppLovin. Async outcomes return through EventBus posts and
 * the shared SdkRuntime flags wentToBackground and adReady. Most methods dereference
 * AppState.activity with !!, so an activity must be set before they run.
 */
package com.britezo.sdk.business.init

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.britezo.sdk.business.ActivityResultData
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkHelper
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.analytics.Analytics
import com.britezo.sdk.business.notification.PushTokenManager
import com.britezo.sdk.business.push.PushAnalytics
import com.britezo.sdk.business.push.PushService
import com.britezo.sdk.common.AppKeys
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorHandler
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.attachActivity
import com.britezo.sdk.common.attachToken
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventHandlerBuilder
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.formatKey
import com.britezo.sdk.helper.DeviceInfo
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task as ReviewTask
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import io.github.aakira.napier.Napier

class SdkInitializer(val manager: InitEventHandler) {

    val shouldSkipInit: Boolean get() = false

    companion object {
        /**
         * Handed to TaskExecutor by initialize; any throwable, including a missing activity, is
         * reported instead of propagating.
         */
        private object AdIdFetcher: () -> Unit {
            private fun fetchAdId() {
                try {
                    // Retrieve ad ID
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppState.activity!!)
                    val adid = adInfo.id
                    // A null id leaves device info, error token and cache as they were, so the
                    // cached ID applied in initialize stays in effect.
                    if (adid != null) {
                        SdkRuntime.deviceInfo.setAdid(adid)
                        // Attach ad ID to error reporting
                        ErrorReporter.attachToken(adid)
                        // Cache ad ID; read back in initialize
                        Britezo_KVHelper.dft().setString("ad_id", adid)
                    }
                } catch (err: Throwable) {
                    ErrorReporter.reportException(err)
                }
            }

            override fun invoke() {
                fetchAdId()
            }
        }

        /**
         * Registered as an Analytics listener in init; it stores the AppsFlyer UID through
         * setOaid.
         */
        private object AppsFlyerUidSetter: (AppsFlyerLib) -> Unit {
            private fun setAppsFlyerUid(appsFlyer: AppsFlyerLib) {
                SdkRuntime.deviceInfo.setOaid(appsFlyer.getAppsFlyerUID(AppState.activity!!))
            }

            override fun invoke(appsFlyer: AppsFlyerLib) {
                setAppsFlyerUid(appsFlyer)
            }
        }

        /**
         * Added as a PushService listener in initialize; the analytics user ID becomes the same
         * did given to Crashlytics.
         */
        private object FirebaseUserIdSetter: (FirebaseAnalytics) -> Unit {
            private fun setUserId(firebaseAnalytics: FirebaseAnalytics) {
                firebaseAnalytics.setUserId(SdkRuntime.deviceInfo.did)
            }

            override fun invoke(firebaseAnalytics: FirebaseAnalytics) {
                setUserId(firebaseAnalytics)
            }
        }

        private object NoTokenMessage: () -> String {
            override fun invoke(): String {
                return "Installation auth token not msg"
            }
        }

        /**
         * Only logs: a successful non-null result shows the token, a failure shows the exception
         * message, and anything else falls to NoTokenMessage.
         */
        private fun logInstallationToken(task: Task<InstallationTokenResult>) {
            when {
                task.isSuccessful && task.result != null -> {
                    // Token retrieved successfully
                    Napier.i {
                        "Installation auth token:${task.result!!.token}"
                    }
                }
                task.exception != null -> {
                    // Handle error
                    Napier.i {
                        "Installation auth token msg:${task.exception!!.message}"
                    }
                }
                else -> {
                    Napier.i(message = NoTokenMessage)
                }
            }
        }

        /**
         * Runs as the completion callback of initializeSdk from initAppLovin; the configuration
         * argument is not read.
         */
        private fun onAppLovinInitialized(configuration: AppLovinSdkConfiguration) {
            // Consent is set to true only after AppLovin finishes initializing. adReady flips
            // at the same point.
            AppLovinPrivacySettings.setHasUserConsent(true, AppState.activity)
            SdkRuntime.adReady.value = true
        }


        /**
         * Second step of requestReview: a successful request launches the in-app flow; a failed
         * one is reported and posts no RequestView event.
         */
        private fun launchReview(reviewManager: ReviewManager, task: ReviewTask<ReviewInfo>) {
            if (task.isSuccessful) {
                val request = task.result
                val flow = reviewManager.launchReviewFlow(AppState.activity!!, request)
                flow.addOnCompleteListener { onReviewLaunched(it) }
            } else {
                ErrorReporter.reportException(task.exception!!)
            }
        }

        private fun onReviewLaunched(task: ReviewTask<Void>) {
            // Posts the same success result whatever the task outcome, matching the Play Store
            // fallback in requestReview.
            EventBus.post(SdkEvent.RequestView.ordinal, 1, ResultText.Success.ordinal)
        }

        /**
         * Posts on the caller's event id: 1 when fetchAndActivate completed successfully, 0
         * otherwise; the Boolean result itself is not read.
         */
        private fun onRemoteConfigFetched(event: Int, task: Task<Boolean>) {
            if (task.isSuccessful) EventBus.post(event, 1) else EventBus.post(
                event,
                0
            )
        }
    }

    /**
     * Requests the current token without forcing a refresh; the result is only logged.
     */
    private fun fetchInstallationToken() {
        try {
            FirebaseInstallations.getInstance().getToken(false)
                .addOnCompleteListener { task ->
                    logInstallationToken(task)
                }
        } catch (err: Throwable) {
            ErrorReporter.reportException(err)
        }
    }

    private class ActivityEventHandler: EventProvider {
        /**
         * A getter, so each read builds a fresh list of handler builders.
         */
        override val handlers: List<QueuedEventHandler<*, *>>
            get() = listOf(
                EventHandlerBuilder(SdkEvent.OnActivityResult.ordinal, ::onActivityResult),
                EventHandlerBuilder(SdkEvent.OnStop.ordinal, ::onStop)
            )

        private fun onStop(
            event: Int,
            data: Any?,
            context: EventHandlerContext
        ) {
            // Sets the flag only when the app is out of the foreground at stop time; onResumed is
            // what clears it.
            if (!DeviceInfo.isAppInForeground()) {
                SdkRuntime.wentToBackground.value = true
            }
        }

        private fun onActivityResult(event: Int, data: ActivityResultData, context: EventHandlerContext) {
        }
    }

    fun onResumed(data: Any?) {
        // Both checks matter: onStop must have set the flag and the app must be foreground again;
        // clearing the flag first means later resumes report nothing until the next background.
        if (SdkRuntime.wentToBackground.value && DeviceInfo.isAppInForeground()) {
            SdkRuntime.wentToBackground.value = false
            manager.reportFlowStart(true)
        }
    }

    fun isRecordingScreen() = SdkHelper.recordingScreen

    /**
     * If creating the manager or requesting the flow throws synchronously, this falls back to the
     * store listing for this package and posts success at once; async failures go through
     * launchReview instead.
     */
    fun requestReview() {
        try {
            val reviewManager = ReviewManagerFactory.create(AppState.activity!!)
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { launchReview(reviewManager, it) }
        } catch (ignored: Throwable) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${AppState.activity!!.packageName}")
            // Limits the view intent to the Play Store app package.
            intent.setPackage("com.android.vending")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            AppState.activity!!.startActivity(intent)
            EventBus.post(SdkEvent.RequestView.ordinal, 1, ResultText.Success.ordinal)
        }
    }

    /**
     * Installed by initialize; every exception goes to Crashlytics, and SdkException ones are also
     * logged as a js_error event carrying their code and message text through a PushService
     * listener.
     */
    class CrashReporter: ErrorHandler {
        override fun onException(t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
            if (t is SdkException) {
                PushService.getInstance().addListener {
                    val bundle = Bundle()
                    bundle.putString("name", t.code)
                    bundle.putString("msg", t.messageText)
                    it.logEvent("js_error", bundle)
                }
            }
        }

        /**
         * Messages become Crashlytics log lines, not recorded exceptions.
         */
        override fun onMessage(msg: String) {
            FirebaseCrashlytics.getInstance().log(msg)
        }
    }

    /**
     * data must be an Activity; any other type throws ClassCastException here before anything is
     * registered. The cached ad ID is attached synchronously so reports carry it before
     * AdIdFetcher finishes.
     */
    fun initialize(data: Any?) {
        ErrorReporter.attachActivity(data as Activity)
        EventBus.register(ActivityEventHandler())
        // Posted right after registration; ActivityEventHandler itself handles only
        // OnActivityResult and OnStop.
        EventBus.post(SdkEvent.OnBecomeActive.ordinal)

        // Set user ID for crash reporting
        FirebaseCrashlytics.getInstance().setUserId(SdkRuntime.deviceInfo.did)

        // Start push notification service
        PushService.getInstance().start()
        PushService.getInstance().addListener(FirebaseUserIdSetter)
        // From here on, reported exceptions and messages reach Crashlytics through CrashReporter.
        ErrorReporter.setErrorHandler(CrashReporter())
        ErrorReporter.setMessageResolver(manager.getMessageResolver())

        // Load ad ID from cache if available
        Britezo_KVHelper.dft().getString("ad_id")?.let { adId ->
            ErrorReporter.attachToken(adId)
        }

        // When a fresh ID arrives it replaces the cached one in device info, the error token and
        // the store.
        TaskExecutor.execute(AdIdFetcher)
    }

    fun runSafely(fn: () -> Unit) {
        fn()
    }

    /**
     * Second start stage: analytics and push analytics start first, then ID-copying listeners, the
     * push token request and installation token log, flow start, and AppLovin last, whose
     * completion sets adReady.
     */
    fun init(data: Britezo_InitOptions) {
        /* Init analytics services */
        // create and start analytics
        Analytics.getInstance().start()
        PushAnalytics.getInstance().start()

        Analytics.getInstance().addListener(AppsFlyerUidSetter)
        PushService.getInstance().addListener {
            // The property value is the second component of manager.firstOpenTime.
            it.setUserProperty(AppKeys.userPropertyKey().formatKey(), manager.firstOpenTime.second)
            // Retrieve Firebase app instance ID
            val task: Task<String> = it.appInstanceId
            // The app instance ID arrives asynchronously; a failure leaves faid unset.
            task.addOnSuccessListener { id ->
                SdkRuntime.deviceInfo.setFaid(id)
            }
        }

        PushTokenManager.instance.requestToken()

        fetchInstallationToken()

        // Called without an argument here, while onResumed passes true after a return from
        // background.
        manager.reportFlowStart()
        initAppLovin()
    }

    /**
     * The SDK instance is created with the configured key before initializeSdk runs.
     */
    private fun initAppLovin() {
        /* Init ads service */
        val config = AppLovinSdkSettings(AppState.activity)
        AppLovinSdk.getInstance(SdkRuntime.config.applovinSdkKey, config, AppState.activity)
        AppLovinSdk.initializeSdk(AppState.activity) { onAppLovinInitialized(it) }
    }

    /**
     * Settings allow one network fetch per 720 seconds and time out after 60. The listener is
     * scoped to the current activity, so it is dropped if that activity stops first; a synchronous
     * throw posts 0 immediately.
     */
    fun fetchRemoteConfig(event: Int) {
        try {
            val config = FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(720)
                    .setFetchTimeoutInSeconds(60)
                    .build()
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(config)
            val fetchTask = FirebaseRemoteConfig.getInstance().fetchAndActivate()
            fetchTask.addOnCompleteListener(
                AppState.activity!!
            ) { onRemoteConfigFetched(event, it) }
        } catch (err: Throwable) {
            ErrorReporter.reportException(err)
            EventBus.post(event, 0)
        }
    }

    // The init answer that waits for the remote config fetch; runReady runs it once RemoteConfig is in.
    private var readyFn: (() -> Unit)? = null

    /**
     * Only the latest function is kept; a second call replaces an earlier one that has not run.
     */
    fun onReady(fn: () -> Unit) {
        readyFn = fn
    }

    fun runReady() {
        // The slot is cleared before invoking, so each stored function runs at most once, and one
        // that calls onReady keeps its new value.
        readyFn?.also { readyFn = null }?.invoke()
    }

    /**
     * Reads values activated by fetchRemoteConfig, or defaults if nothing has been activated yet.
     */
    fun getRemoteString(k: String): String {
        return FirebaseRemoteConfig.getInstance().getString(k)
    }

    /**
     * Passes the event id straight to Analytics without checking it.
     */
    fun setConversionListenerId(event: Int) {
        Analytics.getInstance().setConversionListenerId(event)
    }
}
