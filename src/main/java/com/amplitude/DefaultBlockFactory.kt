package com.amplitude

/**
 * The placeholder maker the view walk uses for blocked views.
 */
internal object DefaultBlockFactory : () -> ReplayComponent by DefaultReplayComponentFactory
