/*
 * Runs one of many unrelated jobs, chosen by an integer kind, so that a single Runnable type can
 * be posted to handlers, executors and views. Each branch of run casts the stored target to the
 * one type it expects, so kind and target must be paired correctly when the dispatcher is built.
 * Kind 3 drains queued messaging work and then posts a kind-2 dispatcher that wraps itself, which
 * reaches the same service to report that processing finished. Kind 15 runs the Room-style
 * invalidation check through the two helper methods. Every kind not matched by an explicit branch
 * falls through to the reconnect branch.
 */
package app.dispatch

import people.PeopleProfile
import actions.BackgroundTask
import roomquery.ModificationLogQuery
import jobqueue.MessagingHolder
import channelref.ChannelOwner
import timeerrors.InvalidTimeException
import work.QueuedMessage
import holders.ServiceHolderRef
import methodcall.MethodChannelHolder
import support.ErrorStatuses
import support.ResponseSink
import support.UploadHolder
import callbacks.ConfigCallback
import engine.EngineChannel
import timesync.HostLatencyTracker
import timesync.SyncState
import session.MixpanelSessionTracker
import session.SessionConfiguration
import session.SessionHolder
import initflow.InitState
import initflow.InitializationController
import listanim.AnimationStarter
import listanim.AnimatorEndListener
import listanim.FadeController
import listanim.ItemViewHolder
import listanim.PendingAnimations
import listanim.PendingChangeItem
import listanim.PendingMoveItem
import rpcstatus.GrpcStatus
import invalidation.InvalidationObserver
import invalidation.InvalidationTracker
import measurement.AppConfigKeys
import measurement.BackgroundListener
import measurement.BackgroundTaskRunner
import measurement.DatabaseTask
import measurement.EventReceiver
import measurement.MeasurementCore
import measurement.MeasurementJobManager
import measurement.MeasurementReceiver
import measurement.ReceiverHelper
import measurement.ServiceHolder
import measurement.ServiceTask
import measurement.ServiceTaskRunnable
import measurement.SessionController
import measurement.TriggerUploader
import measurement.UploadCallback
import measurement.UploadController
import measurement.UploadScheduler
import rpcchannel.ChannelEndpoint
import rpcchannel.ChannelRuntime
import rpcchannel.ChannelTask
import rpcchannel.ExitIdleHandler
import rpcchannel.Reconnector
import rpcchannel.ServiceChannelHolder
import rpcchannel.ShutdownHandler
import rpcchannel.SubchannelHolder
import rpcchannel.TransportHolder
import adblock.MixpanelBlockerState
import flutterinit.FlutterInitializer
import logging.LogWriter
import idsets.IdSet
import flutterengine.BackgroundEngine
import loader.FlutterLoaderHolder
import errortypes.ErrorCategory
import messages.ErrorMessageFactory
import errorlog.ErrorLogging

import android.content.ComponentName
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import android.view.ViewPropertyAnimator

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.textfield.TextInputLayout

import io.flutter.view.FlutterCallbackInformation

import java.io.IOException
import java.net.InetAddress

import kotlin.math.max

import me.carda.awesome_notifications.DartBackgroundExecutor
import me.carda.awesome_notifications.core.exceptions.ExceptionFactory
import me.carda.awesome_notifications.core.logs.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * A Runnable that performs one of several tasks on its target, selected by [kind].
 */
class TaskDispatcher(

    @JvmField val target: Any, @JvmField val kind: Int
) :
        Runnable {

    /**
     * Builds a kind-16 dispatcher around the holder, so running it schedules uploads through the
     * holder's controller.
     */
    constructor(uploadHolder: UploadHolder, flag: Boolean) : this(uploadHolder, 16)

    /**
     * Builds a kind-20 dispatcher, so running it performs the full upload controller startup
     * sequence on the controller.
     */
    constructor(controller: UploadController, callback: ConfigCallback) : this(
            controller, 20
    )

    /**
     * Finds tables marked invalidated in the modification log and, if there are any, passes their
     * ids to every registered observer. The database read lock is held from the first check until
     * the query is done and is released in the finally block even on an early return. The
     * observers are notified only after that lock is released. A failed query is treated as no
     * changes, so observers are not called.
     */
    private fun runInvalidationCheck() {
        val tracker = target as InvalidationTracker
        var invalidatedTableIds: Set<Int>
        val rwLock = tracker.database.readWriteLock
        rwLock.readLock().lock()
        try {
            // When the tracker says it cannot run, the method returns here without querying or
            // notifying anyone.
            if (!tracker.canRun()) {
                return
            }
            // The compareAndSet clears the pending flag and proceeds only if it was set. Two runs
            // queued for one refresh request therefore do only one query, and a run with nothing
            // requested returns at once.
            if (!tracker.pendingRefresh.compareAndSet(true, false)) {
                return
            }
            // If the writable database is already inside a transaction, the check is skipped
            // rather than nested. The pending flag stays cleared, so a later request has to set it
            // again.
            if (tracker.database.openHelper().writableDatabase().inTransaction()) {
                return
            }
            val writableDb = tracker.database.openHelper().writableDatabase()
            // The query and the cleanup update run in one transaction, so either both take effect
            // or neither does.
            writableDb.beginTransaction()
            try {
                invalidatedTableIds = queryInvalidatedTableIds()
                writableDb.setTransactionSuccessful()
            } finally {
                writableDb.endTransaction()
            }
        } catch (e: IllegalStateException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
            invalidatedTableIds = emptySet()
        } catch (e: SQLiteException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
            invalidatedTableIds = emptySet()
        } finally {
            rwLock.readLock().unlock()
        }
        if (invalidatedTableIds.isNotEmpty()) {
            // Observers are iterated while holding the map's monitor, so registrations cannot
            // change the map during notification. Each observer gets the same set of ids.
            synchronized(tracker.observers) {
                for ((_, value) in tracker.observers) {
                    (value as InvalidationObserver).onInvalidated(invalidatedTableIds)
                }
            }
        }
    }

    /**
     * Collects the first column of every log row whose invalidated column equals 1 into a set, so
     * a table id that appears twice is kept once. If the set is not empty, it then runs the
     * tracker's cleanup statement. runInvalidationCheck calls it inside its own transaction, which
     * is why the read and the cleanup commit together.
     */
    fun queryInvalidatedTableIds(): IdSet<Int> {
        val tracker = target as InvalidationTracker
        val invalidatedTableIds = IdSet<Int>()
        tracker.database.query(ModificationLogQuery(
            "SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 6
        ), null).use { cursor ->
            while (cursor.moveToNext()) {
                val tableId = cursor.getInt(0)
                invalidatedTableIds.add(tableId)
            }
        }
        val invalidatedTableIds2: IdSet<Int> = invalidatedTableIds.build()
        if (invalidatedTableIds2.backing.isNotEmpty()) {
            // A null cleanup statement throws IllegalStateException here. runInvalidationCheck
            // catches that and treats it as an empty result, which also rolls back the
            // transaction.
            checkNotNull(tracker.cleanupStatement) { "Required value was null." }
            val statement =
                requireNotNull(tracker.cleanupStatement) { "Required value was null." }
            statement.executeUpdate()
        }
        return invalidatedTableIds2
    }

    /**
     * Chooses the branch by kind and returns right after it. A target of the wrong type for its
     * kind throws ClassCastException when the dispatcher runs, not when it is built.
     */
    override fun run() {
        when (this.kind) {
            0 -> {
                // Simulates a tap on the end icon of the text input layout. It then snaps the
                // icon's drawables to their final state so no state-change animation plays.
                val endIconView = (target as TextInputLayout).endLayout.endIconView
                endIconView.performClick()
                endIconView.jumpDrawablesToCurrentState()
                return
            }

            1 -> {
                // Fails the pending task with a TIMEOUT IOException. trySetException returns false
                // if the task has already completed, so the warning is logged only when the
                // timeout happens first.
                val cause = IOException("TIMEOUT")
                if ((target as TaskCompletionSource<*>).trySetException(cause)) {
                    Log.w("Rpc", "No response")
                }
                return
            }

            2 -> {
                // The target here is the kind-3 dispatcher that posted this one, so the service is
                // reached through its target.
                val messagingHandler =
                    ((target as TaskDispatcher).target as MessagingHolder).service
                messagingHandler.processorFinished()
                return
            }

            3 -> {
                // Drains the work source first and then the compat queue, which is read under its
                // own lock. The loop ends when both are empty. Each message is completed after it
                // is handled.
                while (true) {
                    val messagingHandler =
                        (target as MessagingHolder).service
                    // The work source may be absent, in which case only the compat queue is read.
                    // For example, with an empty work source and two compat messages, the loop
                    // handles both in order and stops on the third pass.
                    val workSource = messagingHandler.workSource
                    var message: QueuedMessage? = workSource?.dequeue()
                    if (message == null) {
                        message = synchronized(messagingHandler.compatQueue) {
                            // The first element is removed so that the compat queue is consumed in
                            // first-in, first-out order.
                            if (messagingHandler.compatQueue.size > 0) messagingHandler.compatQueue.removeAt(
                                0
                            ) else null
                        }
                    }
                    if (message == null) break
                    messagingHandler.onHandleWork(message.intent)
                    // Completion is signalled only after onHandleWork returns. If the handler
                    // throws, the message is left incomplete and the loop stops.
                    message.complete()
                }
                (target as MessagingHolder).handler.post(
                    TaskDispatcher(
                        this, 2
                    )
                )
                return
            }

            4 -> {
                // Resets the client state to 0, logs the shared error result with the fixed codes
                // 24 and 6, and then delivers that same error result to the sink.
                val responseSink = target as ResponseSink
                responseSink.client.setState(0)
                val errorStatus = ErrorStatuses.errorResult
                responseSink.client.logResult(24, 6, errorStatus)
                responseSink.deliver(errorStatus)
                return
            }

            5 -> {
                val hostLatencyTracker = target as HostLatencyTracker
                // Tries each host in turn until one gives an acceptable time. After a success the
                // method returns, so the remaining hosts are not contacted.
                hostLatencyTracker.beginSync()
                for (host in hostLatencyTracker.hosts) {
                    val lastSync = hostLatencyTracker.lastSyncTime
                    val idle = SyncState.IDLE
                    val state = hostLatencyTracker.syncState
                    val syncing = SyncState.SYNCING
                    // The sync state is shared by all hosts. If another run already holds SYNCING,
                    // this host is skipped, and getAndSet claims the state otherwise.
                    if (state.getAndSet(syncing) == syncing) continue
                    // The start time is taken before the request, so the latency check below
                    // includes the whole round trip.
                    val localNow = SystemClock.elapsedRealtime()
                    val reporter = hostLatencyTracker.errorReporter
                    var exception: Throwable? = null
                    try {
                        val response = hostLatencyTracker.timeClient
                            .requestTime(host, hostLatencyTracker.requestTimeout)
                        // Estimates current server time by adding the time elapsed since the
                        // response arrived. For example, serverTime 1000, offset 50, receivedAt
                        // 500 and now 520 give 1070.
                        val serverTimeAtReceipt = response.serverTime + response.offset
                        val estimatedTime = serverTimeAtReceipt +
                                (SystemClock.elapsedRealtime() - response.receivedAt)
                        // A negative estimate is rejected by throwing, and the catch below records
                        // it like any other failure for this host.
                        if (estimatedTime < 0L) {
                            throw InvalidTimeException(
                                "Invalid time ${SystemClock.elapsedRealtime() - response.receivedAt + serverTimeAtReceipt} received from $host"
                            )
                        }
                        val elapsedTime = SystemClock.elapsedRealtime() - localNow
                        // For example, a start at 100 and a check at 350 give 250 ms. With
                        // maxLatencyMs of 200 that response is thrown away and the next host is
                        // tried.
                        if (elapsedTime > hostLatencyTracker.maxLatencyMs) {
                            throw InvalidTimeException(
                                "Ignoring response from $host because the network latency " +
                                        "($elapsedTime ms) is longer than the required value " +
                                        "(${hostLatencyTracker.maxLatencyMs} ms"
                            )
                        }
                        // The listener hears only about responses that passed both checks.
                        hostLatencyTracker.listener.onTimeReceived(response)
                    } catch (ex: Throwable) {
                        exception = ex
                    }
                    // On success, the state is released and the last sync time is stamped before
                    // returning, so a later run can claim the state again.
                    if (exception == null) {
                        state.set(idle)
                        lastSync.set(SystemClock.elapsedRealtime())
                        return
                    }
                    if (reporter != null) {
                        try {
                            val errType = ErrorCategory.MAINTAINER
                            val msgSupplier =
                                ErrorMessageFactory(host, 29)
                            // Failures are reported only when a reporter exists. Otherwise the
                            // loop just releases the state and moves on to the next host.
                            ErrorLogging.report(reporter.logger, 5, errType, msgSupplier, exception, false, 48)
                        } catch (e: Throwable) {
                            // If reporting itself throws, the state is still released and the time
                            // stamped before the error propagates, so the shared SYNCING state is
                            // not left held.
                            state.set(idle)
                            lastSync.set(SystemClock.elapsedRealtime())
                            throw e
                        }
                    }
                    state.set(idle)
                    lastSync.set(SystemClock.elapsedRealtime())
                }
                return
            }

            6 -> {
                val sessionHolder = target as SessionHolder
                val isInSession: Boolean = sessionHolder.sessionActive
                val sessionTracker: MixpanelSessionTracker = sessionHolder.tracker
                // The active flag is cleared before anything else, so a second run for the same
                // session ending does nothing.
                if (isInSession && sessionHolder.enabled) {
                    sessionHolder.sessionActive = false
                    try {
                        val sessionLength =
                            (System.currentTimeMillis() - SessionHolder.sessionStartTime).toDouble()
                        val configuration: SessionConfiguration =
                            sessionHolder.config
                        // A session is tracked only if its length is at least the minimum and
                        // below the timeout. Lengths outside that range still end the session, but
                        // no events are sent.
                        if (sessionLength >= configuration.minimumSessionDuration
                            && sessionLength < configuration.sessionTimeout
                        ) {
                            if (sessionTracker.trackingEnabled) {
                                // Converts milliseconds to seconds with one decimal. For example,
                                // 12345 ms becomes 123.45, which rounds to 123, which becomes
                                // 12.3.
                                val roundedSessionLength: Double =
                                    Math.round(sessionLength / 1000.0 * 10.0) / 10.0

                                val properties = JSONObject()
                                properties.put("\$ae_session_length", roundedSessionLength)

                                val peopleProperties: PeopleProfile =
                                    sessionTracker.people
                                // Each people increment is skipped when the profile owner has
                                // opted out. The session event below is still passed to track.
                                if (!peopleProperties.owner.isOptedOut())
                                    peopleProperties.increment(
                                        hashMapOf(
                                            "\$ae_total_app_sessions" to 1.0
                                        )
                                    )

                                val lengthProperties: PeopleProfile =
                                    sessionTracker.people
                                if (!lengthProperties.owner.isOptedOut())
                                    lengthProperties.increment(
                                        hashMapOf(
                                            "\$ae_total_app_session_length"
                                                    to roundedSessionLength
                                        )
                                    )

                                sessionTracker.track("\$ae_session", properties, true)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Flushing depends only on the flushOnEnd option, so it also happens when the
                    // session was too short or too long to be tracked.
                    if (sessionTracker.options.flushOnEnd) {
                        sessionTracker.flush()
                    }
                }
                return
            }

            7 -> {
                // Prepares what the Dart entrypoint needs: the library path from the loader's
                // bundle info and the application's asset manager.
                val loaderHolder: FlutterLoaderHolder =
                    FlutterInitializer.shared().loader
                val bundleInfo: EngineChannel = loaderHolder.bundleInfo
                val appLibraryPath = bundleInfo.payload
                val assets = DartBackgroundExecutor.applicationContext.applicationContext.assets
                Logger.i(
                    "DartBackgroundExec",
                    "Creating background FlutterEngine instance."
                )
                val backgroundAction = target as BackgroundTask
                val executor: DartBackgroundExecutor =
                    backgroundAction.executor
                // A new background engine is created and stored on the executor before the
                // callback handle is checked.
                executor.backgroundFlutterEngine =
                    BackgroundEngine(
                        DartBackgroundExecutor.applicationContext.applicationContext, null
                    )
                val flutterCallbackInformation =
                    FlutterCallbackInformation.lookupCallbackInformation(
                        backgroundAction.callbackHandle
                    )
                // An unknown callback handle is registered as a missing-arguments error, and no
                // Dart code is run.
                if (flutterCallbackInformation == null) {
                    ExceptionFactory.getInstance().registerNewAwesomeException(
                        "DartBackgroundExec",
                        "MISSING_ARGUMENTS",
                        "The flutter background reference for dart background action is invalid",
                        "arguments.required.FlutterCallbackInformation"
                    )
                } else {
                    val backgroundBinaryMessenger =
                        executor.backgroundFlutterEngine.executor
                    // The reverse method channel is wired to the new engine's messenger before the
                    // callback runs, so the Dart side can call back from the moment it starts.
                    executor.initializeReverseMethodChannel(backgroundBinaryMessenger)
                    Logger.i(
                        "DartBackgroundExec",
                        "Executing background FlutterEngine instance."
                    )
                    val dartEntrypoint = FlutterInitializer(
                        assets, appLibraryPath, flutterCallbackInformation
                    )
                    backgroundBinaryMessenger.runCallback(dartEntrypoint)
                }
                return
            }

            8 -> {
                Logger.i(
                    "DartBackgroundExec",
                    "Shutting down background FlutterEngine instance."
                )
                // The engine is destroyed and then set to null, so running this shutdown again
                // does nothing.
                val executor = target as DartBackgroundExecutor
                if (executor.backgroundFlutterEngine != null) {
                    executor.backgroundFlutterEngine!!.destroy()
                    executor.backgroundFlutterEngine = null
                }
                Logger.i("DartBackgroundExec", "FlutterEngine instance terminated.")
                return
            }

            9 -> {
                // A host that resolves to a loopback or any-local address points to a DNS-level ad blocker.
                try {
                    // This is a blocking DNS lookup, so this branch has to run off the Android
                    // main thread. Any exception, including a failed lookup, is ignored and leaves
                    // the blocked flag as it was.
                    val addr = InetAddress.getByName("api.mixpanel.com")
                    val isBlocking = addr.isLoopbackAddress || addr.isAnyLocalAddress
                    MixpanelBlockerState.isBlocked = isBlocking
                    if (isBlocking) {
                        LogWriter.warn("MixpanelAPI.Message", "AdBlocker is enabled. Won't be able to use Mixpanel services.")
                    }
                } catch (e: Exception) {
                }

                return
            }

            10 -> {
                val controller = target as InitializationController
                // Moves the controller back to the initial state with the initial status, but only
                // when it reports that a reset is needed.
                if (controller.needsReset()) {
                    controller.moveTo(
                        InitState.Initial,
                        GrpcStatus.initial
                    )
                }
                return
            }

            11 -> {
                (target as MethodChannelHolder).result.notImplemented()
                return
            }

            12 -> {
                val fadeController = target as FadeController
                val state = fadeController.animationState
                val animator = fadeController.fadeAnimator
                // Only state 1 or state 2 starts a fade-out. State 1 has a running animator that
                // is cancelled first, state 2 fades without cancelling, and any other state
                // returns without changes.
                if (state != 1) {
                    if (state != 2) {
                        return
                    }
                } else {
                    animator.cancel()
                }
                // State 3 is set before starting, so a repeat run in the same state returns early.
                fadeController.animationState = 3
                // The fade starts from the animator's current value, so a half-done animation
                // fades out without a jump. It ends at 0 over 500 ms.
                animator.setFloatValues(animator.animatedValue as Float, 0.0f)
                animator.setDuration(500L)
                animator.start()
                return
            }

            13 -> {
                // Starts the pending removal, move, change and addition animations.
                val recyclerView = target as RecyclerView
                // With no item animator, the pending lists are left alone, but the posted-runner
                // flag is still cleared below.
                val itemAnimator = recyclerView.itemAnimator
                if (itemAnimator != null) {
                    val animations = itemAnimator as PendingAnimations

                    val removals = animations.pendingRemovals
                    val hasRemovals = removals.isNotEmpty()
                    val moves = animations.pendingMoves
                    val hasMoves = moves.isNotEmpty()
                    val changes = animations.pendingChanges
                    val hasChanges = changes.isNotEmpty()
                    val additions = animations.pendingAdditions
                    val hasAdditions = additions.isNotEmpty()

                    if (hasRemovals || hasMoves || hasAdditions || hasChanges) {
                        val removeDuration = animations.removeDuration
                        val it = removals.iterator()
                        while (it.hasNext()) {
                            val vh = it.next()
                            val view = vh.itemView
                            val animation: ViewPropertyAnimator = view.animate()
                            // Each removed holder is recorded in the running removals before its
                            // fade to alpha 0 starts, and the end listener is given the holder,
                            // animator and view.
                            animations.removeAnimations.add(vh)
                            animation.setDuration(removeDuration).alpha(0.0F).setListener(
                                AnimatorEndListener(animations, vh, animation, view)
                            ).start()
                        }
                        // The pending lists are cleared after their contents are copied or
                        // started. Items added while animations run therefore go into a fresh
                        // batch.
                        removals.clear()
                        if (hasMoves) {
                            val moveItemsCopy = ArrayList<PendingMoveItem>()
                            moveItemsCopy.addAll(moves)
                            animations.movesList.add(moveItemsCopy)
                            moves.clear()
                            // Moves start after removals finish, by delaying them by the remove
                            // duration on the first moving view. With no removals they start at
                            // once.
                            val mover: Runnable = AnimationStarter(animations, moveItemsCopy, 0)
                            if (hasRemovals) {
                                // The list is known to be non-empty here because hasMoves was
                                // true, so index 0 exists.
                                val firstMoveHolder = moveItemsCopy[0]
                                val firstMoveView = firstMoveHolder.holder.itemView
                                firstMoveView.postOnAnimationDelayed(
                                    mover, removeDuration
                                )
                            } else {
                                mover.run()
                            }
                        }
                        if (hasChanges) {
                            val changeItemsCopy = ArrayList<PendingChangeItem>()
                            changeItemsCopy.addAll(changes)
                            animations.changesList.add(changeItemsCopy)
                            changes.clear()
                            // Changes follow the same rule as moves: delayed by the remove
                            // duration only when removals are pending.
                            val changer: Runnable = AnimationStarter(animations, changeItemsCopy, 1)
                            if (hasRemovals) {
                                val firstChangeHolder = changeItemsCopy[0]
                                val firstChangeView = firstChangeHolder.holder.itemView
                                firstChangeView.postOnAnimationDelayed(
                                    changer, removeDuration
                                )
                            } else {
                                changer.run()
                            }
                        }
                        if (hasAdditions) {
                            val additionItemsCopy = ArrayList<ItemViewHolder>()
                            additionItemsCopy.addAll(additions)
                            animations.additionsList.add(additionItemsCopy)
                            additions.clear()
                            val adder: Runnable = AnimationStarter(animations, additionItemsCopy, 2)
                            if (hasRemovals || hasMoves || hasChanges) {
                                // Additions wait for removals plus whichever of moves or changes
                                // lasts longer. For example, remove 120, move 250 and change 250
                                // give 250 + 120 = 370 ms.
                                val removalDelay = if (hasRemovals) removeDuration else 0L
                                val moveDelay = if (hasMoves) animations.moveDuration else 0L
                                val changeDelay = if (hasChanges) animations.changeDuration else 0L
                                val totalDelay: Long =
                                    max(moveDelay, changeDelay) + removalDelay
                                val firstAdditionView = additionItemsCopy[0].itemView
                                firstAdditionView.postOnAnimationDelayed(adder, totalDelay)
                            } else {
                                adder.run()
                            }
                        }
                    }
                }
                // Clearing the flag lets the RecyclerView post another animation runner for later
                // updates.
                recyclerView.postedAnimatorRunner = false
                return
            }

            14 -> {
                (target as StaggeredGridLayoutManager).checkForGaps()
                return
            }

            15 -> {
                runInvalidationCheck()
                return
            }

            16 -> {
                ((target as UploadHolder).controller as UploadController).scheduleUploads()
                return
            }

            17 -> {
                val jobManager: MeasurementJobManager =
                    ((target as MeasurementReceiver).jobManager)
                val context = jobManager.core.context
                // Passes the measurement service component, built from the core's context, to the
                // job manager.
                MeasurementJobManager.onServiceComponent(
                    jobManager,
                    ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService")
                )
                return
            }

            18 -> {
                val jobManager: MeasurementJobManager =
                    (target as ServiceHolder).receiver.jobManager
                val scheduler = jobManager.core.scheduler
                // The scheduler is checked before use, and then a kind-2 service task for the job
                // manager is queued on it.
                MeasurementCore.checkComponent(scheduler)
                scheduler.enqueue(ServiceTaskRunnable(jobManager, 2))
                return
            }

            19 -> {
                val listener = target as BackgroundListener

                val controller: SessionController =
                    listener.owner.controller as SessionController

                // Handles the app moving to the background. It records the event and sets the
                // persisted background flag, then ends the engagement timing. Finally it sends a
                // background request to the service and may schedule a batch upload.
                controller.verifyThread()
                val core = controller.core

                val log = core.log
                MeasurementCore.checkComponent(log)
                log.events.log("Application going to the background")
                val persistedState = core.state
                MeasurementCore.checkStore(persistedState)
                persistedState.backgroundFlag.set(true)
                controller.verifyThread()
                controller.backgrounded = true
                val measurementConfig = core.config
                if (!measurementConfig.isEngagementDisabled()) {
                    val elapsed = listener.elapsedTime
                    val engagement = controller.engagement
                    // Engagement time is recorded and its pending timer cancelled only when
                    // engagement is not disabled in the config.
                    engagement.record(elapsed, false, false)
                    engagement.pending.cancel()
                }
                val log2 = core.log
                MeasurementCore.checkComponent(log2)
                log2.details.logValue(listener.timestampMillis, "Application backgrounded at: timestamp_millis")
                val service = core.service
                MeasurementCore.checkService(service)
                service.verifyThread()
                service.verifyInitialized()
                val serviceCore = service.core
                val jobManager: MeasurementJobManager = serviceCore.jobManager()
                jobManager.verifyThread()
                jobManager.verifyInitialized()
                var skipRequest = false
                // The request is skipped only when the service is available and its stored version
                // is below 242600. An unavailable service still gets the request built and queued.
                if (jobManager.isServiceAvailable()) {
                    val configStore = jobManager.core.store
                    MeasurementCore.checkStore(configStore)
                    if (configStore.serviceVersion() < 242600) {
                        skipRequest = true
                    }
                }
                if (!skipRequest) {
                    val jobManager2: MeasurementJobManager = serviceCore.jobManager()
                    jobManager2.verifyThread()
                    jobManager2.verifyInitialized()
                    val request = jobManager2.buildRequest(true)
                    // The request is built with true, and a kind-2 database task carrying it is
                    // executed on the job manager.
                    jobManager2.execute(DatabaseTask(jobManager2, request, 2))
                }
                if (measurementConfig.isFeatureEnabled(
                        null,
                        AppConfigKeys.batchUploadFlag
                    )
                ) {
                    val configStore = core.store
                    MeasurementCore.checkStore(configStore)
                    val context = core.context
                    // The delay is 1000 ms when the store matches the package name and config
                    // value. Otherwise it comes from the configured batch upload delay for this
                    // package.
                    val interval: Long =
                        if (configStore.matches(
                                context.packageName,
                                measurementConfig.configValue
                            )
                        ) {
                            1000L
                        } else {
                            measurementConfig.getLong(
                                context.packageName, AppConfigKeys.batchUploadDelay
                            )
                        }
                    MeasurementCore.checkComponent(log2)
                    log2.debug.logValue(
                        interval,
                        "[sgtm] Scheduling batch upload with minimum latency in millis"
                    )
                    MeasurementCore.checkModule(core.batchScheduler)
                    core.batchScheduler.schedule(interval)
                }
                return
            }

            20 -> {
                val controller = target as UploadController
                // Builds the upload components in a fixed order and marks the controller
                // initialized. It then prunes old data, deletes stale trigger URIs and starts
                // scheduling. Each component is initialized before being stored on the controller.
                controller.worker().verifyThread()
                controller.callback = UploadCallback(controller)
                val backgroundTaskRunner = BackgroundTaskRunner(controller)
                backgroundTaskRunner.initialize()
                controller.taskRunner = backgroundTaskRunner
                val measurementConfig = controller.config()
                val appConfig = controller.appConfig
                // Throws if the controller has no app config, before anything is copied into the
                // measurement config.
                Preconditions.checkNotNull(appConfig)
                measurementConfig.appConfig = appConfig
                val triggerUploader = TriggerUploader(controller)
                triggerUploader.initialize()
                controller.triggerUploader = triggerUploader
                val eventReceiver = EventReceiver(controller)
                eventReceiver.initialize()
                controller.eventReceiver = eventReceiver
                val receiverHelper = ReceiverHelper(controller, 1)
                receiverHelper.initialize()
                controller.receiverHelper = receiverHelper
                val uploadScheduler = UploadScheduler(controller)
                uploadScheduler.initialize()
                controller.uploadScheduler = uploadScheduler
                controller.holder = UploadHolder(controller)
                val initializedComponents = controller.initializedCount
                val expectedComponents = controller.expectedCount
                // A mismatch between initialized and expected component counts is only logged.
                // Initialization still completes and is marked as done.
                if (initializedComponents != expectedComponents) {
                    val logger = controller.log()
                    logger.errors.logValues("Not all upload components initialized", initializedComponents,
                        expectedComponents)
                }
                controller.initialized.set(true)
                controller.log().debug.log("UploadController is now fully initialized")
                controller.worker().verifyThread()
                val backgroundTaskRunner2 = controller.taskRunner
                UploadController.ensureInitialized(backgroundTaskRunner2)
                backgroundTaskRunner2.prune()
                val backgroundTaskRunner3 = controller.taskRunner
                UploadController.ensureInitialized(backgroundTaskRunner3)
                backgroundTaskRunner3.verifyThread()
                backgroundTaskRunner3.verifyInitialized()
                if (backgroundTaskRunner3.databaseExists()) {
                    val maxAgeKey = AppConfigKeys.triggerUriMaxAge
                    // A maximum age of 0 turns off the stale trigger URI cleanup.
                    val maxAge = maxAgeKey.resolve(null)
                    if (maxAge != 0L) {
                        val database: SQLiteDatabase =
                            backgroundTaskRunner3.database()
                        val core = backgroundTaskRunner3.core
                        // Deletes rows whose timestamp is farther from now than the maximum age,
                        // in either direction. For example, with now 10000 and max age 3000, a row
                        // at 6000 is deleted and a row at 8000 is kept.
                        val rowsDeleted = database.delete(
                            "trigger_uris",
                            "abs(timestamp_millis - ?) > cast(? as integer)",
                            arrayOf(
                                System.currentTimeMillis().toString(),
                                maxAgeKey.resolve(null).toString())
                        )
                        if (rowsDeleted > 0) {
                            val logger = core.log
                            MeasurementCore.checkComponent(logger)
                            logger.debug.logValue(
                                rowsDeleted,
                                "Deleted stale trigger uris. rowsDeleted"
                            )
                        }
                    }
                }
                // A zero timestamp means no upload attempt has been recorded yet, so it is set to
                // the current time before scheduling.
                if (controller.triggerUploader.lastAttemptTimestamp.get() == 0L) {
                    val timestampTracker = controller.triggerUploader.lastAttemptTimestamp
                    controller.clock()
                    timestampTracker.set(System.currentTimeMillis())
                }
                // Runs last, after every component it depends on has been set up.
                controller.scheduleUploads()
                return
            }

            21 -> {
                val core = target as MeasurementCore
                val configStore = core.store
                MeasurementCore.checkStore(configStore)
                configStore.verifyThread()
                // A trigger is handled only when eligibility is exactly 1. Any other value just
                // logs a warning.
                if (configStore.eligibility() == 1L) {
                    val service = core.service
                    MeasurementCore.checkService(service)
                    service.verifyThread()
                    val fallback = service.fallback
                    if (fallback != null) {
                        // A pending fallback is cancelled before a new thread runs the kind-3
                        // service task.
                        fallback.cancel()
                    }
                    MeasurementCore.checkService(service)
                    Thread(ServiceTask(service, 3)).start()
                } else {
                    val log = core.log
                    MeasurementCore.checkComponent(log)
                    log.warnings.log("registerTrigger called but app not eligible")
                }
                return
            }

            22 -> {
                val core: MeasurementCore = (target as ServiceHolderRef).core

                MeasurementCore.checkModule(core.batchScheduler)
                // Schedules a batch upload after the configured upload delay.
                core.batchScheduler.schedule(
                    AppConfigKeys.uploadDelay.resolve(null)
                )
                return
            }

            23 -> {
                (target as ExitIdleHandler).channel.exitIdle()
                return
            }

            24 -> {
                (target as ShutdownHandler).channel.shutdown()
                return
            }

            25 -> {
                val internalSubchannel =
                    (target as SubchannelHolder).subchannel as ChannelEndpoint
                // Both transport fields are cleared before shutdown is called. Later reads of the
                // subchannel therefore find no transport while the old one closes with the
                // address-change status.
                val transport = internalSubchannel.readyTransport
                internalSubchannel.activeTransport = null
                internalSubchannel.readyTransport = null
                transport.shutdown(
                    GrpcStatus.closed.withDescription(
                        "InternalSubchannel closed transport due to address change"
                    )
                )
                return
            }

            26 -> {
                val holder = target as ChannelOwner
                val channel = holder.channel as ChannelRuntime
                // Asks the channel runtime to refresh.
                channel.refresh()
                return
            }

            27 -> {
                val channel =
                    (target as TransportHolder).channel
                // Drains the channel's sync queue first. The idle timer is restarted only if the
                // channel is still active afterwards.
                channel.syncQueue.drain()
                if (channel.active) {
                    channel.idleTimer.restart()
                }
                return
            }

            28 -> {
                val subchannel = (target as ServiceChannelHolder)
                    .endpoint
                val shutdownStatus =
                    ChannelRuntime.shutdownStatus
                // The termination task carries the shared shutdown status and runs on the
                // endpoint's own executor, not on the calling thread.
                val terminationJob =
                    ChannelTask(
                        subchannel, shutdownStatus, 0
                    )
                subchannel.executor.execute(terminationJob)
                return
            }

            else -> {
                // Reached by every kind without its own branch. It clears the pending task first,
                // so a new one can be set, and reconnects only while the backoff is running.
                val reconnector: Reconnector =
                    target as Reconnector
                reconnector.pendingTask = null
                if (reconnector.backoff.isRunning()) {
                    reconnector.reconnect()
                }
                return
            }
        }
    }
}
