/*
 * Records the app's on-screen UI as replay events and sends them to the upload queue. Root windows
 * are found through Curtains. Each attached decor view gets layout and pre-draw listeners that
 * route through submitSnapshot to the debouncer. A capture builds a SemanticsNode tree on the
 * calling thread, then the background executor applies privacy styling and emits either a meta
 * plus full snapshot or a diff-based incremental mutation. Shared state lives in replayState
 * (attached views, last tree, full-snapshot flag, last screen size), existingImageIdentifiers and
 * snapshotSequence. Construction bootstraps immediately, start attaches listeners and captures,
 * stop tears everything down, and shouldRecord gates every capture.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager

import com.amplitude.SnapshotResultMessage
import com.amplitude.InvalidSessionIdMessage
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import com.amplitude.android.sessionreplay.config.SamplingConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.SnapshotCompleteMessage
import com.amplitude.SampleRateOptOutMessage
import com.amplitude.ViewPrivacyResolver
import com.amplitude.SnapshotErrorMessage
import com.amplitude.isVisible
import com.amplitude.DetachFromViewMessage
import com.amplitude.SemanticsTreeBuilder
import com.amplitude.SequencedFileStorage
import com.amplitude.IncrementalSnapshotLog
import com.amplitude.CaptureSnapshotAction
import com.amplitude.MobileNodeConverter
import com.amplitude.IdGenerator
import com.amplitude.MobileNodeTree
import com.amplitude.ReplayEvent
import com.amplitude.WebViewManager
import com.amplitude.SessionReplayDispatchers
import com.amplitude.IncrementalSource
import com.amplitude.AdvancedLogger
import com.amplitude.ImageContent
import com.amplitude.MetaEvent
import com.amplitude.SessionReplayStopper
import com.amplitude.UploadRequestBuilder
import com.amplitude.SemanticsNode
import com.amplitude.AttachToViewLog
import com.amplitude.OptOutLog
import com.amplitude.ReplayUploadQueue
import com.amplitude.flushStorage
import com.amplitude.OptOutLogMessage
import com.amplitude.SnapshotPerf
import com.amplitude.Debouncer
import com.amplitude.MemoryLevel
import com.amplitude.MetaEventLog
import com.amplitude.FullSnapshotStartLog
import com.amplitude.NoChangesLog
import com.amplitude.NodeDiffer
import com.amplitude.NodeAddition
import com.amplitude.NodeRemoval
import com.amplitude.AttributeMutation
import com.amplitude.CssTextNode
import com.amplitude.MutationData
import com.amplitude.IncrementalSnapshotEvent
import com.amplitude.FullSnapshotEvent
import com.amplitude.QueueItem
import com.amplitude.QueueOp
import com.amplitude.SessionTouchListener
import com.amplitude.StateData
import com.amplitude.StorageCleanupJob
import com.amplitude.RRMobileHierarchyLog
import com.amplitude.ViewHierarchyLog
import com.amplitude.LowMemoryLog
import com.amplitude.MemoryRecoveredLog
import com.amplitude.LowMemoryStopLog
import com.amplitude.CaptureDisabledLog
import com.amplitude.StartupFailureLog
import com.amplitude.RemoteConfigCallback
import com.amplitude.SessionRemoteConfigCallback
import com.amplitude.NetworkChangeCallback
import com.amplitude.WebViewCallback
import com.amplitude.WindowDecorReadyCallback
import com.amplitude.WindowManagerProvider
import com.amplitude.BackgroundExecutorFactory
import com.amplitude.UnmeteredConnectivityChecker
import com.amplitude.UnmeteredNetworkListener
import com.amplitude.BandwidthThrottler
import com.amplitude.EventPacker
import com.amplitude.PackedEventSerializer
import com.amplitude.JsonEventSerializer
import com.amplitude.SessionSampler
import com.amplitude.ReplayState
import com.amplitude.SnapshotStatsComparator
import com.amplitude.SnapshotDurationLog
import com.amplitude.SlowSnapshotLog
import com.amplitude.StatsHeaderLog
import com.amplitude.SlowViewLog
import com.amplitude.UploadErrorLog
import com.amplitude.common.Logger
import com.amplitude.common.android.LogcatLogger
import com.amplitude.core.ServerZone
import com.google.gson.Gson

import curtains.Curtains
import curtains.OnRootViewsChangedListener
import curtains.OnTouchEventListener
import curtains.onDecorViewReady
import curtains.phoneWindow
import curtains.touchEventInterceptors
import curtains.windowAttachCount

import java.lang.ref.WeakReference
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The context is cast to Application when the application field is initialised, so passing an
 * Activity or other non-Application context throws ClassCastException during construction. The
 * init block then bootstraps at once, and it also starts capture when autoStart is true.
 */
class SessionReplay(
    internal val apiKey: String,
    internal val context: Context,
    deviceId: String,
    sessionId: Long,
    private var optOut: Boolean = false,
    internal var sampleRate: Number = 0.0,
    var logger: Logger? = LogcatLogger(),
    enableRemoteConfig: Boolean = true,
    internal var serverZone: ServerZone = ServerZone.US,
    private var serverUrl: String? = null,
    bandwidthLimitBytes: Int? = null,
    storageLimitMB: Int? = null,
    internalOptions: InternalOptions = InternalOptions(),
    privacyConfig: PrivacyConfig = PrivacyConfig(),
    internal val library: String = "$Library/$Version",
    private val autoStart: Boolean = true,
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2, CoroutineScope {
    /**
     * This getter runs on every access, so each read builds a new SupervisorJob paired with
     * Dispatchers.Main. Any launch here without an explicit dispatcher runs on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.Main

    var deviceId: String = deviceId
        set(deviceId) {
            // The field is written first because getSessionReplayId reads the deviceId property.
            // Unlike the sessionId setter, this setter does not refetch config or launch the
            // stopper.
            field = deviceId
            sessionReplayId = getSessionReplayId()
        }

    var sessionId: Long = sessionId
        set(sessionId) {
            // Assigning the current id again changes nothing, so no remote config fetch, storage
            // cleanup or stopper launch happens.
            if (sessionId == field) {
                return
            }

            // This is the only place lowMemoryMode can go back to false, because onTrimMemory
            // returns early while it is set. A session change is therefore the point where capture
            // can resume after memory pressure.
            if (lowMemoryMode) {
                checkMemory()
                if (!lowMemoryMode) {
                    sessionReplayLogger.logWarn(MemoryRecoveredLog)
                }
            }

            // Remote config is fetched again for every new session, using the session-specific
            // callback instead of the bootstrap one.
            configManager.fetchRemoteConfig(
                context = context,
                library = library,
                remoteConfigCallback = SessionRemoteConfigCallback(this),
            )

            storageCleanup()

            // The field must be assigned before the id is recomputed. For example, deviceId "d1"
            // with a new sessionId 7 yields "d1/7". Swapping the two lines would keep the old
            // session number in the id.
            field = sessionId
            sessionReplayId = getSessionReplayId()
            sessionReplayDispatchers.launch(
                SessionReplayStopper(
                    replay = this,
                ),
            )
        }

    /**
     * This holds the pack, transform and logPayloads flags, which are read below when serialising
     * and building events.
     */
    internal val internalOptions: InternalOptions = internalOptions
    /**
     * This is only set inside the start and stop coroutines. shouldRecord rejects every capture
     * until it is true.
     */
    internal var isStarted = false
    private var lowMemoryMode = false
    /**
     * Assigned in attachNetworkListener during bootstrap. stopNetworkListener guards with
     * isInitialized, but startNetworkListener does not.
     */
    private lateinit var unmeteredConnectivityChecker: UnmeteredConnectivityChecker
    private lateinit var unmeteredNetworkListener: UnmeteredNetworkListener

    private val sessionReplayDispatchers = SessionReplayDispatchers()

    /**
     * When no limit is given, the default of 10000000 is passed on to the BandwidthThrottler.
     */
    private var bandwidthLimitBytes: Int = bandwidthLimitBytes ?: 10000000

    /**
     * The configured megabytes are multiplied by 1000000, and the result is never allowed below
     * 94371840. For example, 50 MB gives 50000000, so the floor 94371840 is used. 200 MB gives
     * 200000000, and the default of 100 gives 100000000.
     */
    internal var storageLimitBytes: Long =
        maxOf(
            94371840L,
            (storageLimitMB ?: 100) * 1000000L,
        )

    /**
     * Remote sampling config can switch this off. shouldRecord and flush both check it.
     */
    internal var captureEnabled = true
    /**
     * These are the ids of images whose CSS style has already been emitted. fullSnapshot clears
     * the list so every full snapshot re-embeds all of its images. Incremental snapshots add style
     * nodes only for ids not yet listed.
     */
    private var existingImageIdentifiers: MutableList<String> = mutableListOf()
    private var sessionReplayId: String = getSessionReplayId()

    /**
     * Building the logger also stores it in the global SnapshotPerf.logger, so the perf counters
     * follow whichever instance was constructed last.
     */
    internal val sessionReplayLogger = AdvancedLogger(logger).also { SnapshotPerf.logger = it }

    private val debouncer =
        Debouncer(
            scope = this,
            sessionReplayLogger = sessionReplayLogger,
        )

    internal val privacyResolver: ViewPrivacyResolver =
        ViewPrivacyResolver(
            privacyConfig = privacyConfig,
            logger = sessionReplayLogger,
        )

    /**
     * Created on first use. Snapshot processing, privacy cache eviction, privacy config swaps,
     * queued event writes and flushes are all submitted here.
     */
    val backgroundProcessor: ScheduledExecutorService by lazy(BackgroundExecutorFactory)

    private val webViewManager: WebViewManager =
        WebViewManager(
            callback = WebViewCallback(this),
            sessionReplayLogger = sessionReplayLogger,
            context = context,
        )

    internal val gson: Gson = Gson()
    internal val prettyGson: Gson = Gson().newBuilder().setPrettyPrinting().create()
    internal val replayState: ReplayState = ReplayState()
    /**
     * Every meta, full and incremental event takes the next number from this counter. For a first
     * capture the meta event gets 1 and the full snapshot gets 2, then the next incremental event
     * gets 3. Empty diffs take no number.
     */
    internal val snapshotSequence = AtomicLong()

    private val snapshot =
        SemanticsTreeBuilder(
            logger = sessionReplayLogger,
            privacyResolver = privacyResolver,
            webViewManager = webViewManager,
        )

    private val packer = EventPacker()

    /**
     * The serializer is chosen once from internalOptions.pack at construction. Later changes to
     * the options do not switch it.
     */
    internal val packFn: (ReplayEvent) -> String =
        if (internalOptions.pack) {
            PackedEventSerializer(packer)
        } else {
            JsonEventSerializer(this)
        }

    /**
     * Remote config replaces this whole object when it supplies a sample rate, and shouldRecord
     * always consults the current instance.
     */
    internal var sampler = SessionSampler(sampleRate)

    private val transformer = MobileNodeConverter

    internal val storage = SequencedFileStorage(sr = this, context = context, sessionReplayLogger = sessionReplayLogger)

    /**
     * isUnmetered is seeded in attachNetworkListener from the connectivity checker.
     */
    internal val bandwidthThrottler =
        BandwidthThrottler(
            bandwidthLimitBytes = this.bandwidthLimitBytes,
            storage = storage,
            sessionReplayLogger = sessionReplayLogger,
        )

    private val uploadPipeline =
        ReplayUploadQueue(
            sessionReplay = this,
            storage = storage,
            sessionReplayDispatchers = sessionReplayDispatchers,
            logger = sessionReplayLogger,
            bandwidthThrottler = bandwidthThrottler,
        )

    internal val sessionReplayServer = UploadRequestBuilder(sessionReplayLogger)

    private val remoteConfigServer = RemoteConfigServer(serverZone, sessionReplayLogger)

    /**
     * The initial config always has captureEnabled true and the constructor's sampleRate, until
     * remote values arrive through the callbacks.
     */
    private val configManager =
        ConfigManager(
            apiKey = apiKey,
            optOut = optOut,
            enableRemoteConfig = enableRemoteConfig,
            initialConfig =
                SessionReplayConfig(
                    privacyConfig = privacyConfig,
                    samplingConfig = SamplingConfig(captureEnabled = true, sampleRate = sampleRate.toDouble()),
                ),
            remoteConfigServer = remoteConfigServer,
            storage = storage,
            sessionReplayDispatchers = sessionReplayDispatchers,
            sessionReplayLogger = sessionReplayLogger,
        )

    companion object {
        internal const val SR_ROOT = "sr_root"
        const val DEBOUNCER_DELAY_MS = 100L
        const val Library = "session-replay-android"
        const val Version = "0.20.6"

        // ----- View Tagging -----
        fun mask(view: View) {
            // All three helpers overwrite View.tag, so the last call on a view wins and any tag
            // the app stored there is replaced.
            view.tag = "amp-mask"
        }

        fun unmask(view: View) {
            view.tag = "amp-unmask"
        }

        fun block(view: View) {
            view.tag = "amp-block"
        }
    }

    /**
     * This is a weak reference, so if the Application is no longer reachable, get() returns null
     * and the register and unregister steps are skipped without error.
     */
    private val application: WeakReference<Application> = WeakReference(context as Application)

    /**
     * This runs from init and does the following in order: computes the id, seeds network state,
     * fetches remote config, launches a storage flush, opens the upload queue, and optionally
     * starts capture.
     */
    private fun bootstrap() {
        sessionReplayId = getSessionReplayId()
        attachNetworkListener()
        configManager.fetchRemoteConfig(
            context = context,
            library = library,
            remoteConfigCallback = RemoteConfigCallback(this),
        )
        sessionReplayDispatchers.launch(flushStorage(this))
        uploadPipeline.open()
        // With autoStart false the upload queue is already open, but nothing is captured until
        // start is called.
        if (autoStart) {
            start()
        }
    }

    /**
     * Curtains reports each root view as it is added or removed. Additions attach listeners to the
     * window's decor view, and removals detach them.
     */
    private val onRootViewsChangedListener =
        OnRootViewsChangedListener { view, added ->
            if (added) {
                rootViewAdded(view)
            } else {
                rootViewRemoved(view)
            }
        }

    /**
     * Each read builds a new SessionTouchListener. attachToView reads it once and keeps that
     * instance in StateData with the window it was added to.
     */
    private val onTouchEventListener: OnTouchEventListener
        get() = SessionTouchListener(this)

    private fun attachNetworkListener() {
        // Initialize UnmeteredConnectivityChecker and set initial state
        unmeteredConnectivityChecker = UnmeteredConnectivityChecker(context, sessionReplayLogger)
        // The initial metered or unmetered state is read once, before any change callbacks exist.
        bandwidthThrottler.isUnmetered = unmeteredConnectivityChecker.isUnmetered()

        // Attach to listen for network state change
        unmeteredNetworkListener = UnmeteredNetworkListener(context, sessionReplayLogger)
        // The listener only gets its callback here. It begins listening when attachAllListeners
        // calls startNetworkListener.
        unmeteredNetworkListener.callback = NetworkChangeCallback(this)
    }

    private val windowManager: WindowManager by lazy(WindowManagerProvider(this))

    internal val startMutex = Mutex()

    /**
     * Kotlin initialises properties in textual order, and this block comes after every property
     * declaration. Because of that, bootstrap and a possible start see all fields set. Moving it
     * higher would expose uninitialised fields.
     */
    init {
        warmUpReflectionUtils()
        bootstrap()
    }

    fun attachToView(
        decorView: View,
        window: Window,
    ) {
        sessionReplayLogger.log(AttachToViewLog(decorView))
        // Both listeners only request a capture. onViewUpdatedHandler returns true, so the
        // pre-draw listener never cancels a draw.
        val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener =
            ViewTreeObserver.OnGlobalLayoutListener {
                onViewUpdatedHandler()
            }
        val preDrawListener: ViewTreeObserver.OnPreDrawListener =
            ViewTreeObserver.OnPreDrawListener {
                onViewUpdatedHandler()
            }
        val touchEventListener = onTouchEventListener
        val data =
            StateData(
                preDrawListener = preDrawListener,
                globalLayoutListener = globalLayoutListener,
                touchEventListener = touchEventListener,
                window = window,
            )

        // Deduplication keeps one list entry per decor view, so a view is never captured twice in
        // one snapshot.
        if (!replayState.attachedViews.contains(decorView)) {
            replayState.attachedViews.add(decorView)
        }
        // Listeners are registered only the first time a decor view is seen. On a repeat call, the
        // freshly built listeners and StateData are discarded.
        if (!replayState.viewStates.containsKey(decorView)) {
            replayState.viewStates[decorView] = data
            decorView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
            decorView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            window.touchEventInterceptors.add(touchEventListener)
        }
    }

    /**
     * The tree is built on the calling thread, normally the main thread inside a view listener.
     * The heavier conversion and diffing happen later on backgroundProcessor.
     */
    fun captureSnapshot() {
        if (!shouldRecord()) return

        val time = System.currentTimeMillis()
        val screenDimensions = getScreenDimensions()
        // Attached views that are not visible are left out of the snapshot entirely.
        val snapshotResults =
            replayState.attachedViews
                .mapNotNull { attachedView ->
                    attachedView.takeIf { it.isVisible }
                }.map {
                    snapshot.create(it)
                }
        // If any one view fails, the whole capture is dropped and another is requested, so a frame
        // with missing windows is never processed.
        val failedResult =
            snapshotResults.firstOrNull {
                it.isFailure
            }

        if (failedResult != null) {
            sessionReplayLogger.logInfo(SnapshotResultMessage(failedResult, System.currentTimeMillis() - time))
            submitSnapshot()
            return
        }

        // This synthetic root spans the whole screen at 0,0, and each captured window root is
        // reparented under its id.
        val rootNode =
            SemanticsNode(
                width = screenDimensions.x,
                height = screenDimensions.y,
                nodeId = MobileNodeTree.rootId(),
                viewClassName = SR_ROOT,
                viewId = SR_ROOT,
                x = 0,
                y = 0,
                childNodes =
                    snapshotResults.mapNotNull {
                        it
                            .getOrNull()
                            ?.also { attachedRoot -> attachedRoot.parentId = MobileNodeTree.rootId() }
                    }.toMutableList(),
            )

        // This duration covers only tree building on the calling thread, not the background
        // processing.
        val duration = System.currentTimeMillis() - time
        val perfLogger = SnapshotPerf.logger
        // Perf totals are accumulated only when the SnapshotPerf logger is in DEBUG mode.
        if (perfLogger != null && perfLogger.isEnabled(Logger.LogMode.DEBUG)) {
            SnapshotPerf.totalCaptureMs += duration.toFloat()
            SnapshotPerf.captureCount++
        }

        Diagnostics.trackCaptureMs(duration)
        sessionReplayLogger.log(SnapshotCompleteMessage(duration))

        // The capture start time is passed along, so processSnapshot measures capture time plus
        // the wait in the executor queue.
        backgroundProcessor.submit {
            try {
                processSnapshot(rootNode, time, screenDimensions)
            } catch (e: Throwable) {
                Diagnostics.trackError(e, "submitSnapshot")
                sessionReplayLogger.log(e, SnapshotErrorMessage(e))
            }
        }
    }

    /**
     * The memory level comes from ActivityManager.MemoryInfo.lowMemory. When the Application or
     * the service is unavailable, the level is UNKNOWN and the current mode is kept unchanged.
     */
    private fun checkMemory() {
        val level =
            application.get()?.getSystemService(Context.ACTIVITY_SERVICE).let { activityManager ->
                if (activityManager == null) {
                    return@let MemoryLevel.UNKNOWN
                }

                val memoryInfo = ActivityManager.MemoryInfo()
                (activityManager as ActivityManager).getMemoryInfo(memoryInfo)
                when (memoryInfo.lowMemory) {
                    true -> MemoryLevel.LOW
                    false -> MemoryLevel.OK
                }
            }
        lowMemoryMode =
            when (level) {
                MemoryLevel.UNKNOWN -> lowMemoryMode
                MemoryLevel.LOW -> true
                MemoryLevel.OK -> false
            }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        // no-op
    }

    public override fun onLowMemory() {
        // no-op
    }

    /**
     * This only reacts while not already in low-memory mode, and only at
     * TRIM_MEMORY_RUNNING_CRITICAL or higher. Lower trim levels are ignored. The system's
     * lowMemory flag then has to confirm the pressure before capture stops and the view cache is
     * cleared.
     */
    override fun onTrimMemory(level: Int) {
        if (lowMemoryMode) {
            return
        }
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            return
        }
        checkMemory()
        if (!lowMemoryMode) {
            return
        }
        sessionReplayLogger.logWarn(LowMemoryLog)
        backgroundProcessor.submit {
            // Eviction runs on backgroundProcessor, the same executor that reads privacyResolver
            // in postProcessSnapshot.
            privacyResolver.viewCache.evictAll()
        }
    }

    public override fun onActivityCreated(
        activity: Activity,
        bundle: Bundle?,
    ) {
        // no-op
    }

    public override fun onActivityStarted(activity: Activity) {
        // no-op
    }

    public override fun onActivityResumed(activity: Activity) {
        // no-op
    }

    public override fun onActivityPaused(activity: Activity) {
        // no-op
    }

    public override fun onActivityStopped(activity: Activity) {
        // no-op
    }

    public override fun onActivitySaveInstanceState(
        activity: Activity,
        bundle: Bundle,
    ) {
        // no-op
    }

    public override fun onActivityDestroyed(activity: Activity) {
        // no-op
    }

    /**
     * Errors are recorded and swallowed, so an exception part way through can leave some listeners
     * or callbacks still registered.
     */
    fun detachAllListeners() {
        try {
            stopNetworkListener()
            Curtains.onRootViewsChangedListeners -= onRootViewsChangedListener
            val rootViews: List<View> = replayState.attachedViews
            for (decorView in rootViews) {
                replayState.detachView(decorView)
            }
            application.get()?.unregisterComponentCallbacks(this)
            application.get()?.unregisterActivityLifecycleCallbacks(this)
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "detach all listeners")
        }
    }

    /**
     * This runs on backgroundProcessor. The meta event carrying the screen size always precedes
     * the full snapshot, and both are queued together.
     */
    private fun fullSnapshot(
        viewNodeTree: SemanticsNode,
        screenSize: Point,
        timestamp: Long,
    ) {
        sessionReplayLogger.log(FullSnapshotStartLog)
        val metaEvent =
            MetaEvent(
                width = screenSize.x,
                height = screenSize.y,
                timestamp = timestamp,
                href = "android://${context.packageName}",
                sequenceId = snapshotSequence.incrementAndGet(),
            )

        sessionReplayLogger.log(MetaEventLog(this, metaEvent))

        // The list is cleared so this full snapshot's style node carries every image it
        // references, even ones sent before.
        existingImageIdentifiers.clear()
        val images = mutableListOf<ImageContent>()
        val rootMobileNode =
            transformer.buildNodeTree(viewNodeTree, images)

        val imageStyles = mutableListOf<String>()

        for (image in images) {
            if (!existingImageIdentifiers.contains(image.id)) {
                existingImageIdentifiers.add(image.id)
                imageStyles.add(transformer.buildImageStyle(image.encodedImage, image.id))
            }
        }

        // All image styles become a single CSS text node inside head/style.
        val imageCache = imageStyles.joinToString("\n")

        // Child nodes are built before their parents so ids are taken in the same order
        val rrRootToSend =
            if (internalOptions.transform) {
                MobileNodeTree(
                    tag = "html",
                    childNodes =
                        listOf(
                            MobileNodeTree(
                                tag = "head",
                                childNodes =
                                    listOf(
                                        MobileNodeTree(
                                            tag = "style",
                                            childNodes =
                                                listOf(
                                                    CssTextNode(
                                                        id = IdGenerator.nextId(),
                                                        textContent = imageCache,
                                                        isStyle = true,
                                                    ),
                                                ),
                                            id = MobileNodeTree.styleId(),
                                        ),
                                    ),
                                id = IdGenerator.nextId(),
                            ),
                            MobileNodeTree(
                                tag = "body",
                                childNodes =
                                    listOf(
                                        rootMobileNode,
                                    ),
                                id = MobileNodeTree.bodyId(),
                            ),
                        ),
                    id = IdGenerator.nextId(),
                )
            } else {
                // When transform is off, the raw SemanticsNode tree is sent with no html, head or
                // style wrapper.
                viewNodeTree
            }

        val fullSnapshotEvent =
            FullSnapshotEvent(
                data = rrRootToSend,
                timestamp = timestamp,
                sequenceId = snapshotSequence.incrementAndGet(),
                id = IdGenerator.nextId(),
            )

        // Payloads are logged only when both logPayloads and pack are set.
        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(fullSnapshotEvent))
        }

        // The events are queued and the two flags set while holding the replayState lock, so any
        // other holder of that lock sees them together.
        synchronized(replayState) {
            storeEventsForSession(listOf(metaEvent, fullSnapshotEvent), sessionId = sessionId)
            replayState.isFullSnapshotSent = true
            replayState.lastScreenSize = screenSize
        }
    }

    private fun incrementalSnapshot(
        viewNodeTree: SemanticsNode,
        timestamp: Long,
    ) {
        // Without a previous tree there is nothing to diff against, so no event is produced.
        val lastRootNode = replayState.lastRootNode ?: return
        val images = mutableListOf<ImageContent>()

        sessionReplayLogger.log(::IncrementalSnapshotLog)
        // NodeDiffer compares the previous and new trees. Each mutated entry is a pair whose
        // second element is the new node.
        val (addsNodes, removesNodes, mutatedNodes) =
            NodeDiffer.diff(
                oldTree = listOf(lastRootNode),
                newTree = listOf(viewNodeTree),
            )

        // When there are no changes, no event is sent and no sequence number is used.
        if (addsNodes.isEmpty() && removesNodes.isEmpty() && mutatedNodes.isEmpty()) {
            sessionReplayLogger.log(NoChangesLog)
            return
        }

        val adds =
            addsNodes.map { node ->
                val mobileNode =
                    if (internalOptions.transform) {
                        transformer.buildNodeTree(node, images)
                    } else {
                        node
                    }
                // An added node with no parentId is attached under the body node created by the
                // last full snapshot.
                NodeAddition(
                    node = mobileNode,
                    parentId = node.parentId ?: MobileNodeTree.bodyId(),
                    nextId = node.nextSiblingId,
                )
            }

        val removes =
            removesNodes.map { node ->
                NodeRemoval(
                    id = node.id,
                    parentId = node.parentId,
                )
            }

        val mutates =
            mutatedNodes.map { node ->
                AttributeMutation(
                    id = node.second.id,
                    attributes = transformer.buildAttributes(node.second, images),
                )
            }

        // Only images not yet emitted since the last full snapshot get a new CSS node under the
        // style element.
        val imageAdditions = mutableListOf<NodeAddition>()
        for (image in images) {
            if (!existingImageIdentifiers.contains(image.id)) {
                existingImageIdentifiers.add(image.id)
                imageAdditions.add(
                    NodeAddition(
                        node =
                            CssTextNode(
                                id = IdGenerator.nextId(),
                                textContent = transformer.buildImageStyle(image.encodedImage, image.id),
                                isStyle = true,
                            ),
                        parentId = MobileNodeTree.styleId(),
                        nextId = null,
                    ),
                )
            }
        }

        // Incremental snapshot event
        val incrementalSnapshotEvent =
            IncrementalSnapshotEvent(
                data =
                    MutationData(
                        adds + imageAdditions,
                        removes,
                        mutates,
                        IncrementalSource.Mutation.value,
                        emptyList(),
                        null,
                    ),
                timestamp = timestamp,
                sequenceId = snapshotSequence.incrementAndGet(),
            )

        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(incrementalSnapshotEvent))
        }

        storeEventsForSession(listOf(incrementalSnapshotEvent), sessionId = sessionId)
    }

    /**
     * Worked example: capture takes 120 ms and the task waits 400 ms in the queue, giving 520 ms.
     * That is over 500, so the snapshot is dropped, and lastRootNode keeps the older tree for the
     * next diff.
     */
    private fun processSnapshot(
        viewNodeTree: SemanticsNode,
        timestamp: Long,
        screenSize: Point,
    ) {
        val duration = System.currentTimeMillis() - timestamp
        sessionReplayLogger.log(SnapshotDurationLog(duration))
        if (duration > 500) {
            sessionReplayLogger.log(SlowSnapshotLog(duration))
            return
        }
        // Privacy styling is applied before choosing full or incremental, so both paths and the
        // stored lastRootNode carry the rendered styles.
        postProcessSnapshot(viewNodeTree)
        val perfLogger = SnapshotPerf.logger
        if (perfLogger != null && perfLogger.isEnabled(Logger.LogMode.DEBUG)) {
            SnapshotPerf.record(viewNodeTree)
            SnapshotPerf.processCount++
            if (SnapshotPerf.processCount % 50 == 0) {
                val sorted =
                    SnapshotPerf.viewStats.values
                        .sortedWith(SnapshotStatsComparator())
                SnapshotPerf.logger?.log(StatsHeaderLog)
                for (i in 0 until minOf(5, sorted.size)) {
                    val stat = sorted[i]
                    val avgMs = stat.totalMillis / stat.count
                    SnapshotPerf.logger?.log(SlowViewLog(stat, avgMs))
                }
            }
        }
        val lastRootNode = replayState.lastRootNode
        // An incremental snapshot needs a prior tree, a full snapshot already sent, and an
        // unchanged screen size. Rotating from 1080x2400 to 2400x1080 makes the Points unequal and
        // forces a full snapshot.
        if (lastRootNode != null && replayState.isFullSnapshotSent && replayState.lastScreenSize == screenSize) {
            incrementalSnapshot(viewNodeTree, timestamp)
        } else {
            fullSnapshot(viewNodeTree, screenSize, timestamp)
        }
        // This is updated even when the diff found no changes, so the next capture is compared
        // with this tree.
        replayState.lastRootNode = viewNodeTree
    }

    /**
     * Root views that already exist are attached directly, and later ones arrive through the
     * Curtains listener. A failure is logged and tracked, and the remaining steps are skipped.
     */
    fun attachAllListeners() {
        try {
            startNetworkListener()
            Curtains.onRootViewsChangedListeners += onRootViewsChangedListener
            val rootViews: List<View> = Curtains.rootViews
            for (root in rootViews) {
                rootViewAdded(root)
            }
            application.get()?.registerActivityLifecycleCallbacks(this)
            application.get()?.registerComponentCallbacks(this)
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "startup")
            sessionReplayLogger.logInfo(StartupFailureLog(e))
        }
    }

    private fun rootViewAdded(root: View) {
        // Roots without a phone window are ignored.
        val window = root.phoneWindow ?: return

        // A window that has never been attached has no usable decor view yet, so attachment waits
        // for WindowDecorReadyCallback.
        if (root.windowAttachCount == 0) {
            window.onDecorViewReady(WindowDecorReadyCallback(this, window))
            return
        }

        // peekDecorView does not create a decor view, so a null result means there is nothing to
        // attach.
        window.peekDecorView()?.let {
            attachToView(it, window)
        }
    }

    private fun rootViewRemoved(root: View) {
        val window = root.phoneWindow ?: return
        window.peekDecorView()?.let { view -> detachFromView(view) }
    }

    private fun detachFromView(decorView: View) {
        sessionReplayLogger.log(DetachFromViewMessage(decorView))
        replayState.detachView(decorView)
    }

    fun eventToJson(event: ReplayEvent): String = gson.toJson(event)

    /**
     * Each event becomes its own WRITE item, in list order. trySend never suspends, so this can be
     * called from any thread.
     */
    fun storeEventsForSession(
        events: List<ReplayEvent>,
        sessionId: Long,
    ) {
        for (event in events) {
            uploadPipeline.eventChannel.trySend(QueueItem(QueueOp.WRITE, event))
        }
    }

    private fun startNetworkListener() {
        unmeteredNetworkListener.start()
    }

    private fun stopNetworkListener() {
        // The guard avoids UninitializedPropertyAccessException if teardown runs before bootstrap
        // assigns the listener.
        if (this::unmeteredNetworkListener.isInitialized) {
            unmeteredNetworkListener.stop()
        }
    }

    /**
     * View updates and failed captures all route here. The capture itself runs later as a
     * CaptureSnapshotAction through the debouncer.
     */
    private fun submitSnapshot() {
        debouncer.submit(
            task =
                CaptureSnapshotAction(
                    sessionReplay = this,
                ),
        )
    }

    private fun storageCleanup() {
        sessionReplayDispatchers.launch(
            StorageCleanupJob(sr = this),
        )
    }

    /**
     * The two Curtains properties are read on Dispatchers.Default and their values discarded; only
     * the access matters.
     */
    private fun warmUpReflectionUtils() {
        launch(Dispatchers.Default) {
            Curtains.rootViews
            Curtains.onRootViewsChangedListeners
        }
    }

    private fun uploadReplayEvents() {
        try {
            // A FLUSH item carries no event. It asks the upload queue to send what has been
            // written.
            uploadPipeline.eventChannel.trySend(QueueItem(QueueOp.FLUSH, null))
        } catch (e: Throwable) {
            Diagnostics.trackError(e, "uploadReplayEvents")
            sessionReplayLogger.log(e, UploadErrorLog(e))
        }
    }

    /**
     * This detaches listeners, closes the upload queue, then cancels the scope, in that order.
     */
    fun shutdown() {
        sessionReplayLogger.logger?.debug("shutdown")
        detachAllListeners()
        uploadPipeline.close()
        this.cancel()
    }

    private fun onViewUpdatedHandler(): Boolean {
        submitSnapshot()
        return true
    }

    /**
     * On API 30 and above the size comes from the current window metrics bounds, and older
     * versions use the display's real size. The result sizes the synthetic root and drives the
     * full-versus-incremental decision.
     */
    private fun getScreenDimensions(): Point {
        val screenSize = Point()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds
            screenSize.x = bounds.width()
            screenSize.y = bounds.height()
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(screenSize)
        }
        return screenSize
    }

    private fun getSessionReplayId(): String = "$deviceId/$sessionId"

    /**
     * The map is empty unless shouldRecord is true at the moment of the call. That check also logs
     * the reason for any refusal.
     */
    fun getSessionReplayProperties(): Map<String, Any> =
        buildMap {
            if (shouldRecord()) {
                put("[Amplitude] Session Replay ID", sessionReplayId)
            }
        }

    /**
     * An explicit serverUrl always wins. Otherwise ServerZone.EU gets the EU endpoint and every
     * other zone gets the default one.
     */
    fun getServerUrl(serverZone: ServerZone): String {
        return serverUrl ?: if (serverZone == ServerZone.EU) {
            "https://api-sr.eu.amplitude.com/sessions/v2/track"
        } else {
            "https://api-sr.amplitude.com/sessions/v2/track"
        }
    }

    // ----- Public API -----

    fun shouldRecord(): Boolean {
        // The checks run in a fixed order: started, memory, capture enabled, opt-out, session id,
        // then sampling. Only the first failing reason is logged.
        if (!isStarted) {
            sessionReplayLogger.log(OptOutLog(this))
            return false
        }

        if (lowMemoryMode) {
            sessionReplayLogger.log(LowMemoryStopLog(this))
            return false
        }

        if (!captureEnabled) {
            sessionReplayLogger.log(CaptureDisabledLog(this))
            return false
        }

        if (optOut) {
            // An opted-out session with an invalid id returns false without logging the opt-out.
            if (isSessionIdValid()) {
                sessionReplayLogger.log(OptOutLogMessage(this))
            }
            return false
        }

        if (!isSessionIdValid()) {
            sessionReplayLogger.logInfo(InvalidSessionIdMessage)
            return false
        }

        // Sampling uses the current sessionId and the current sampler, which remote config can
        // replace.
        val sampled = sampler.isSampled(sessionId)

        if (!sampled) {
            sessionReplayLogger.log(SampleRateOptOutMessage(this))
        }

        return sampled
    }

    fun start() {
        // Main.immediate runs the block at once when already on the main thread, or posts it
        // otherwise. The isStarted check makes repeated start calls no-ops.
        launch(Dispatchers.Main.immediate) {
            if (!isStarted) {
                isStarted = true
                uploadPipeline.open()
                attachAllListeners()
                // The first snapshot is requested right away instead of waiting for a layout pass.
                captureSnapshot()
            }
        }
    }

    fun stop() {
        launch(Dispatchers.Main.immediate) {
            // isStarted is cleared first, so shouldRecord rejects any capture that fires during
            // teardown. After that, replay state is reset and the instance is shut down.
            isStarted = false
            detachAllListeners()
            replayState.reset()
            shutdown()
        }
    }

    fun onConfigChangedHandler(
        oldConfig: SessionReplayConfig,
        newConfig: SessionReplayConfig,
    ) {
        // The privacy config is swapped and the view cache evicted only when the mask level
        // differs. Both happen on backgroundProcessor, the executor that runs postProcessSnapshot.
        newConfig.privacyConfig?.let { newPrivacyConfig ->
            if (oldConfig.privacyConfig?.maskLevel != newPrivacyConfig.maskLevel) {
                backgroundProcessor.submit {
                    privacyResolver.privacyConfig = newPrivacyConfig
                    privacyResolver.viewCache.evictAll()
                }
            }
        }

        // A null field means keep the current value. A sample rate updates both the stored rate
        // and the sampler.
        newConfig.samplingConfig?.let {
            if (it.sampleRate != null) {
                this.sampleRate = it.sampleRate
                this.sampler = SessionSampler(it.sampleRate)
            }
            if (it.captureEnabled != null) {
                this.captureEnabled = it.captureEnabled
            }
        }
    }

    /**
     * Zero and negative session ids are invalid, for example -1, so nothing is recorded for them.
     */
    private fun isSessionIdValid(): Boolean = sessionId > 0L

    fun setServerUrl(serverUrl: String) {
        this.serverUrl = serverUrl
    }

    fun logViewHierarchy(rootView: View) {
        fun traverseViewHierarchy(
            view: View,
            depth: Int = 0,
        ): String {
            // A view at depth 2 prints as "|  |  - TextView (id: ..., visible: true)", and
            // children follow their parent on new lines.
            val indent = "|  ".repeat(depth)
            val currentView =
                "$indent- ${view.javaClass.simpleName} (id: ${view.id}, visible: ${view.visibility == View.VISIBLE})"
            val children =
                if (view is ViewGroup) {
                    (0 until view.childCount).joinToString("\n") { index ->
                        traverseViewHierarchy(view.getChildAt(index), depth + 1)
                    }
                } else {
                    ""
                }
            return if (children.isNotEmpty()) "$currentView\n$children" else currentView
        }

        val hierarchy = traverseViewHierarchy(rootView)
        sessionReplayLogger.log(ViewHierarchyLog(hierarchy))
    }

    fun logRRMobileViewNodeHierarchy(rootNode: SemanticsNode) {
        fun traverseNode(
            node: SemanticsNode,
            depth: Int = 0,
        ): String {
            // Depth 0 has no prefix, and depth 2 becomes "|  |-- ". Nodes with no children produce
            // just their own line.
            val indent = if (depth > 0) "|  ".repeat(depth - 1) + "|-- " else ""
            val currentNode =
                "$indent- ${node.viewClassName} (id: ${node.nodeId}, width: ${node.width}, height: ${node.height})"
            val children =
                node.childNodes
                    .joinToString("\n") { traverseNode(it, depth + 1) }
            return if (children.isNotEmpty()) "$currentNode\n$children" else currentNode
        }

        val hierarchy = traverseNode(rootNode)
        sessionReplayLogger.log(RRMobileHierarchyLog(hierarchy))
    }

    /**
     * This walks depth first, styling each parent before its children. Recursion depth equals the
     * tree depth.
     */
    private fun postProcessSnapshot(viewNodeTree: SemanticsNode) {
        viewNodeTree.computeRenderedStyle(privacyResolver, sessionReplayLogger)
        for (child in viewNodeTree.childNodes) {
            postProcessSnapshot(child)
        }
    }

    fun storeEventsForSessionInBackgroundQueue(events: List<ReplayEvent>) {
        // shouldRecord is checked on the caller's thread. The events are queued later on
        // backgroundProcessor.
        if (!shouldRecord()) return

        backgroundProcessor.submit {
            storeEventsForSession(events, sessionId = sessionId)
        }
    }

    fun flush() {
        // No FLUSH is queued while opted out or while capture is disabled. isStarted is not
        // checked here.
        if (optOut || !captureEnabled) {
            return
        }

        backgroundProcessor.submit {
            uploadReplayEvents()
        }
    }
}
