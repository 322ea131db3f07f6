/*
 * Covers the other roles that CaptureSessionNode takes, depending on which constructor builds it.
 * These are a continuation that lists every page of a folder reference, a component factory, a
 * scheduler provider, audio and output config builders that log missing fields, a layout node
 * state factory, a topic queue loaded from shared preferences, and a toString that depends on
 * kind. Failure messages are read back through ShadowLog under the a_2 tag.
 */
package app.camera.pipeline

import android.content.Context
import backends.BackendRegistry
import cameracore.DynamicRange
import cameracore.WorkScheduler
import cameraimpl.DeferrableSurface
import cameraimpl.OutputConfig
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.h_2
import com.google.firebase.storage.p_2
import components.ComponentContainer
import components.Qualified
import eventstore.EventStore
import factories.InstanceFactory
import inject.ValueProvider
import layoutnodes.NodeEnvironment
import layoutnodes.NodeInput
import nodeconfig.NodeSpec
import nodeconfig.NodeStyle
import nodeconfig.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import scheduling.DefaultScheduler
import support.NodeOwner
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class RolesTest {
    @get:JUnitRule
    val folder = TemporaryFolder()

    private fun listAll(root: File): TaskCompletionSource<h_2> {
        val source = TaskCompletionSource<h_2>()
        val reference = p_2(root, 2)
        // Starts one c call and chains the node as its continuation with direct executors, so the
        // whole listing runs synchronously and source is already complete when listAll returns.
        reference.c(null, null).continueWithTask(Executor(Runnable::run), CaptureSessionNode(reference, ArrayList(), ArrayList(), Executor(Runnable::run), source))
        return source
    }

    @Test
    fun listsEveryPageOfAFolder() {
        val root = folder.root
        listOf("a", "b", "c", "d", "e").forEach { File(root, it).writeText(it) }
        listOf("x", "y").forEach { File(root, it).mkdir() }
        // With page size 2, the entries a, b, c, d, e, x and y span four pages ([a,b], [c,d],
        // [e,x], [y]), so the continuation must keep following page tokens and merge items and
        // prefixes.
        val result = listAll(root).task.result
        assertEquals(listOf("a", "b", "c", "d", "e"), result.a.map { (it as p_2).folder.name })
        assertEquals(listOf("x", "y"), result.b.map { (it as p_2).folder.name })
        // For a missing folder the first c call fails with FileNotFoundException, which is
        // expected to reach source unchanged.
        assertTrue(listAll(File(root, "missing")).task.exception is java.io.FileNotFoundException)
    }

    @Test
    fun createsAuthComponentFromTheFiveQualified() {
        val qualified = List(5) { Qualified() }
        val container = ComponentContainer { "instance" + qualified.indexOf(it) }
        val node = CaptureSessionNode(qualified[0], qualified[1], qualified[2], qualified[3], qualified[4], 5)
        // create is expected to resolve each of the five Qualified through the container in
        // constructor order; for example, qualified[2] gives instance2.
        assertEquals(List(5) { "instance$it" }, node.create(container))
    }

    @Test
    fun buildsNewSchedulerFromProvidersOnEachCall() {
        var executor = Executor(Runnable::run)
        val registry = object : BackendRegistry {}
        val stores = listOf(object : EventStore {}, object : EventStore {})
        val node = CaptureSessionNode(ValueProvider { executor }, ValueProvider { registry },
            InstanceFactory { object : WorkScheduler {} }, ValueProvider { stores[0] }, ValueProvider { stores[1] }, 4)
        val first = node.get() as DefaultScheduler
        executor = Executor { }
        val second = node.get() as DefaultScheduler
        // Providers are read on every get: the executor changed between calls shows up in the
        // second scheduler, and a new InstanceFactory call gives a different workScheduler.
        assertSame(executor, second.executor)
        assertNotSame(first.workScheduler, second.workScheduler)
        assertEquals(listOf(registry, stores[0], stores[1]), listOf(second.backendRegistry, second.eventStore, second.guardStore))
    }

    @Test
    fun buildsAudioSettingsOrNamesInvalidFields() {
        // audioSource -1 and channelCount 0 fail the positive check, so the result is null and
        // both names are logged in field order.
        assertNull(CaptureSessionNode(-1, 44100, 44100, 0, 2, 0).buildSettings())
        assertEquals("Required settings missing or non-positive: audioSource channelCount", ShadowLog.getLogsForTag("a_2").last().msg)
        // Valid values pass into AudioSettings unchanged, including capture and encode rates that
        // differ.
        assertEquals(AudioSettings(1, 44100, 48000, 2, 2), CaptureSessionNode(1, 44100, 48000, 2, 2, 0).buildSettings())
    }

    @Test
    fun buildsOutputConfigOrNamesMissingSlots() {
        val surface = DeferrableSurface()
        val range = DynamicRange()
        // A null surface and a null dynamicRange are named, while mirrorMode 0 is accepted, so
        // zero is not treated as missing here.
        assertNull(CaptureSessionNode(0, 1, null, listOf(surface), null, 1).buildOutputConfig())
        assertEquals("Missing required properties: surface dynamicRange", ShadowLog.getLogsForTag("a_2").last().msg)
        assertEquals(OutputConfig(surface, listOf(surface), 0, 1, range),
            CaptureSessionNode(0, 1, surface, listOf(surface), range, 1).buildOutputConfig())
    }

    @Test
    fun marksWhetherTheEnvironmentRuleIsTheDefault() {
        val other = Rule()
        val environment = object : NodeEnvironment {
            override val ruleSource = NodeEnvironment.RuleSource { if (it == "default") Rule.DEFAULT else other }
        }
        val input = object : NodeInput {}
        // createNodeState is expected to look up the rule by the spec's key and to mark
        // isDefaultRule only when the source returns Rule.DEFAULT itself.
        fun state(key: String) = CaptureSessionNode(object : NodeOwner {}, NodeSpec(3, key), null, environment, object : NodeStyle {})
            .createNodeState(input, mapOf(1 to 2), emptyMap<Any, Any>())
        assertTrue(state("default").isDefaultRule)
        val otherState = state("other")
        assertFalse(otherState.isDefaultRule)
        assertEquals(listOf(input, 3, mapOf(1 to 2)), listOf(otherState.input, otherState.slot, otherState.firstMap))
    }

    @Test
    fun loadsTopicQueueFromSettings() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("queue", Context.MODE_PRIVATE)
        // Each load builds a fresh node from the stored comma-separated string, and fourthValue
        // holds the parsed queue.
        fun load() = ArrayList(CaptureSessionNode.fromSettings(preferences, ScheduledThreadPoolExecutor(1)).fourthValue as ArrayDeque<*>)
        assertEquals(emptyList<String>(), load())
        preferences.edit().putString("topic_operation_queue", "a").commit()
        // A missing value and a single item with no comma both give an empty queue, while "a,,b,"
        // drops its empty parts to give a and b.
        assertEquals(emptyList<String>(), load())
        preferences.edit().putString("topic_operation_queue", "a,,b,").commit()
        assertEquals(listOf("a", "b"), load())
    }

    @Test
    fun describesRemoteEventOnlyForKind13() {
        // Only kind 13 formats the five values as a RemoteEvent string; kind 12 keeps Object's
        // default class-name-and-hash form.
        assertEquals(
            "RemoteEvent{snapshotVersion=1, targetChanges=2, targetMismatches=3, documentUpdates=4, resolvedLimboDocuments=5}",
            CaptureSessionNode(1, 2, 3, 4, 5, 13).toString()
        )
        assertTrue(CaptureSessionNode(1, 2, 3, 4, 5, 12).toString().startsWith("app.camera.pipeline.CaptureSessionNode@"))
    }
}
