/*
 * Creates a SessionState from the tree builder's logger, privacy resolver, web view manager and
 * its lazily created block factory.
 */
package com.amplitude

internal class SessionStateFactory(
    private val treeBuilder: SemanticsTreeBuilder
) : () -> SessionState {
    override fun invoke(): SessionState = SessionState(
        treeBuilder.logger,
        treeBuilder.privacyResolver,
        treeBuilder.webViewManager,
        treeBuilder.lazyBlockFactory.value
    )
}
