package com.amplitude

/**
 * Data of an rrweb mutation event.
 */
class MutationData(
    val adds: List<NodeAddition>,
    val removes: List<NodeRemoval>,
    val attributes: List<AttributeMutation>,
    val source: Int,
    val texts: List<Any>,
    val isAttachIframe: Boolean?,
)
