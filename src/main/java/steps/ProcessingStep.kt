/*
 * Step object that records only an integer kind.
 */
package steps

class ProcessingStep(val kind: Int)
