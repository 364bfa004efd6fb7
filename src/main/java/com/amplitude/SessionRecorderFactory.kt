package com.amplitude

internal class SessionRecorderFactory(
    private val state: SemanticsTreeBuilder
) : () -> SessionRecorder {
    override fun invoke(): SessionRecorder = SessionRecorder(
        state.logger,
        state.viewCache,
        state.lazyBlockFactory.value
    )
}
