/*
 * Creates a SessionRecorder from the tree builder's logger, its privacy resolver and its lazily
 * built block factory.
 */
package com.amplitude

internal class SessionRecorderFactory(
    private val treeBuilder: SemanticsTreeBuilder
) : () -> SessionRecorder {
    override fun invoke(): SessionRecorder = SessionRecorder(
        treeBuilder.logger,
        treeBuilder.privacyResolver,
        treeBuilder.lazyBlockFactory.value
    )
}
