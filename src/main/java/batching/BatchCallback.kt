/*
 * Function type that takes a list of elements and may return any value; UndeliveredHandler calls
 * it with one-element lists.
 */
package batching

typealias BatchCallback = (List<Any?>) -> Any?
