/*
 * Interface with no members; DefaultScheduler keeps one as its backendRegistry.
 */
package backends

interface BackendRegistry
