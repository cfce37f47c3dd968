/*
 * Tests that a background dispatch starts a Dart engine for a registered callback handle, and that
 * a later dispatch shuts it down. Kind 7 runs a BackgroundTask and kind 8 runs on the executor
 * itself. setUp places the application context and a loader with library path /app/lib/libapp.so
 * in statics before each test, and the engine's callback is expected to carry that path.
 */
package app.dispatch

import actions.BackgroundTask
import engine.EngineChannel
import flutterinit.FlutterInitializer
import io.flutter.view.FlutterCallbackInformation
import loader.FlutterLoaderHolder
import me.carda.awesome_notifications.DartBackgroundExecutor
import me.carda.awesome_notifications.core.exceptions.ExceptionFactory
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundEngineTest {
    private val executor = DartBackgroundExecutor()

    @Before fun setUp() {
        DartBackgroundExecutor.applicationContext = RuntimeEnvironment.getApplication()
        FlutterInitializer.loader = FlutterLoaderHolder(EngineChannel("/app/lib/libapp.so"))
    }

    @Test fun registeredCallbackRunsAndShutdownEndsTheEngineOnce() {
        val info = FlutterCallbackInformation("onAction")
        // Handle 7 is put in the static registry so the kind-7 lookup finds info. The other test
        // uses 404, which is never registered.
        FlutterCallbackInformation.registered[7L] = info
        TaskDispatcher(BackgroundTask(executor, 7L), 7).run()
        val engine = executor.backgroundFlutterEngine
        val callback = engine.executor.callback!!
        assertEquals("/app/lib/libapp.so", callback.appLibraryPath)
        assertSame(info, callback.callbackInfo)
        assertTrue(DartBackgroundExecutor.REVERSE_CHANNEL in engine.executor.handlers)

        // A second kind-8 run after shutdown must leave the engine null without failing, so the
        // shutdown can safely be repeated.
        TaskDispatcher(executor, 8).run()
        assertTrue(engine.destroyed)
        assertNull(executor.backgroundFlutterEngine)
        TaskDispatcher(executor, 8).run()
        assertNull(executor.backgroundFlutterEngine)
    }

    @Test fun unknownHandleRegistersMissingArguments() {
        TaskDispatcher(BackgroundTask(executor, 404L), 7).run()
        // The engine is still created, but no callback is set, and the failure is recorded last in
        // the exception factory's codes as MISSING_ARGUMENTS.
        assertNull(executor.backgroundFlutterEngine.executor.callback)
        assertEquals("MISSING_ARGUMENTS", ExceptionFactory.getInstance().codes.last())
    }
}
