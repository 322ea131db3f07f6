/*
 * Alias so that Guava's Futures helpers can be used under this package.
 */
package futures

typealias Futures = com.google.common.util.concurrent.Futures
