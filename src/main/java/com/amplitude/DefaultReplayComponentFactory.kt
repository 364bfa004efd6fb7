/*
 * Returns a new ReplayComponent on every call wherever a no-argument factory is expected.
 */
package com.amplitude

internal object DefaultReplayComponentFactory : () -> ReplayComponent {
    override fun invoke(): ReplayComponent = ReplayComponent()
}
