/*
 * Returns the fixed log text for processing an incremental snapshot.
 */
package com.amplitude

internal fun IncrementalSnapshotLog() = "Processing an incremental snapshot."
