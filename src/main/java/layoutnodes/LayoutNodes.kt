/*
 * Types used to build a layout node's state. An environment's RuleSource maps a key to a Rule, and
 * NodeState records the inputs together with whether that rule was Rule.DEFAULT.
 */
package layoutnodes

import nodeconfig.NodeStyle
import nodeconfig.Rule
import nodes.NodeModifier
import support.NodeOwner

interface NodeEnvironment {
    val ruleSource: RuleSource

    fun interface RuleSource {
        fun ruleFor(key: Any?): Rule?
    }
}

interface NodeInput

data class NodeState(
    val input: NodeInput,
    val owner: NodeOwner,
    val slot: Int,
    val firstMap: Map<*, *>,
    val secondMap: Map<*, *>,
    val modifier: NodeModifier?,
    val style: NodeStyle,
    val isDefaultRule: Boolean,
)
