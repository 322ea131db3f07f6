/*
 * Interface with no members; DefaultScheduler keeps two of them, as eventStore and guardStore.
 */
package eventstore

interface EventStore
