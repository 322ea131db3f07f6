/*
 * Plain holder of a scheduler's dependencies; tests expect CaptureSessionNode.get to build a new
 * one on each call from the current providers.
 */
package scheduling

import backends.BackendRegistry
import cameracore.WorkScheduler
import eventstore.EventStore
import java.util.concurrent.Executor

class DefaultScheduler(
    val executor: Executor,
    val backendRegistry: BackendRegistry,
    val workScheduler: WorkScheduler,
    val eventStore: EventStore,
    val guardStore: EventStore,
)
