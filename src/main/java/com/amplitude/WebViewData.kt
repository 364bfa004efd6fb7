package com.amplitude

/**
 * What one WebView's [WebViewEventRecorder] keeps between browser events. The page's tree is
 * added under [parentId], the WebView's own node. [idMap] and [styleIdMap] map the page's node and
 * style sheet ids to ids of [IdGenerator]; [rootId] is the library id of the page's document, -1
 * before the first full snapshot.
 */
internal class WebViewData(
    val parentId: Int,
    val idMap: MutableMap<Int, Int>,
    val styleIdMap: MutableMap<Int, Int>,
    var rootId: Int,
    var state: ProcessingState,
)
