package com.amplitude

internal class SessionStateFactory(
    private val state: SemanticsTreeBuilder
) : () -> SessionState {
    /**
     * Reads lazyBlockFactory.value here, so the lazy value is created on first use of this
     * factory.
     */
    override fun invoke(): SessionState = SessionState(
        state.logger,
        state.viewCache,
        state.webViewManager,
        state.lazyBlockFactory.value
    )
}
