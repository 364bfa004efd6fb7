/*
 * Modifier node holding a mutable mode that MaskModifierElement sets on creation and update.
 */
package com.amplitude

import androidx.compose.ui.Modifier

public class MaskModifierNode(var mode: String) : Modifier.Node()
