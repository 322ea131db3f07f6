/*
 * Step object that records only an integer kind.
 */
package resultsteps

class ResultStep(val kind: Int)
