package com.amplitude

/**
 * Sources of incremental snapshot data, numbered as in rrweb's event format.
 */
enum class IncrementalSource(val value: Int) {
    Mutation(0),
    MouseMove(1),
    MouseInteraction(2),
    Scroll(3),
    ViewportResize(4),
    Input(5),
    TouchMove(6),
    MediaInteraction(7),
    StyleSheetRule(8),
    CanvasMutation(9),
    Font(10),
    Log(11),
    Drag(12),
    StyleDeclaration(13),
    Selection(14),
    AdoptedStyleSheet(15),
    CustomElement(16),

    /** Not part of rrweb's numbering; kept past its range. */
    TouchInteraction(100),
    ;

    companion object {
        /**
         * Built once; with a duplicate value only the last entry would be kept.
         */
        private val byValue = entries.associateBy { it.value }

        /**
         * Same map on every call; a value outside the entries looks up as null.
         */
        fun byId(): Map<Int, IncrementalSource> = byValue
    }
}
