package com.amplitude

/**
 * Compares two captured trees by node id.
 */
object NodeDiffer {
    /**
     * Returns the nodes added (only the top of each new subtree, since a subtree is sent whole),
     * the nodes removed (likewise only each removed subtree's top) and the nodes whose own
     * properties changed, as (old, new) pairs. Children, sibling links and transient properties
     * don't count as a node's own properties.
     */
    fun diff(
        oldTree: List<SemanticsNode>,
        newTree: List<SemanticsNode>,
    ): Triple<List<SemanticsNode>, List<SemanticsNode>, List<Pair<SemanticsNode, SemanticsNode>>> {
        val oldNodes = flatten(oldTree)
        val newNodes = flatten(newTree)
        // Ids in only one tree. A node that moved keeps its id, so it is neither added nor
        // removed.
        val addedIds = newNodes.keys - oldNodes.keys
        val removedIds = oldNodes.keys - newNodes.keys
        // A new node whose parent is also new travels inside that parent's subtree, so it is
        // skipped. E.g. new A with new child B: only A is listed.
        val added = newNodes.values.filter { it.id in addedIds && it.parentId !in addedIds }
        val removed = oldNodes.values.filter { it.id in removedIds && it.parentId !in removedIds }
        val changed =
            newNodes.values.mapNotNull { node ->
                val old = oldNodes[node.id] ?: return@mapNotNull null
                if (old.copy() != node.copy()) old to node else null
            }
        return Triple(added, removed, changed)
    }

    private fun flatten(roots: List<SemanticsNode>): LinkedHashMap<Int, SemanticsNode> {
        val nodes = LinkedHashMap<Int, SemanticsNode>()
        // Breadth-first. A repeated id keeps the position where it was first seen, but maps to the
        // node seen last.
        val queue = ArrayDeque(roots)
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            nodes[node.id] = node
            queue.addAll(node.childNodes)
        }
        return nodes
    }
}
