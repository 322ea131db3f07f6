/*
 * Node slot and key spec; Rule.isDefault compares by identity, so a new Rule() never counts as
 * default.
 */
package nodeconfig

class NodeSpec(val slot: Int, val key: Any?)

interface NodeStyle

class Rule {
    companion object {
        @JvmField
        val DEFAULT = Rule()

        fun isDefault(rule: Rule?): Boolean = rule === DEFAULT
    }
}
