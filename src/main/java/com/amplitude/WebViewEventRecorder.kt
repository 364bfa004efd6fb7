/*
 * Takes JSON browser recording events from a WebView's JavaScript bridge through record, parses
 * them with Gson, and replaces their node and style ids with ids from IdGenerator, so the web
 * content can join the replay as an attached iframe subtree. A full snapshot resets the maps in
 * webViewData and remaps the whole document. It is then wrapped as a mutation that adds the tree
 * under webViewData.parentId, and state switches to PROCESSING. Incremental events are translated
 * only after that and are dropped before it. Every emitted event gets windowId -1 and goes to
 * storeEvent. Until the next full snapshot, one browser id always maps to one generated id.
 */
package com.amplitude

import android.webkit.JavascriptInterface
import com.amplitude.android.internal.webview.WebViewCallbackListener.BrowserEvent
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException

internal class WebViewEventRecorder(
    private val webViewData: WebViewData,
    private val storeEvent: (ReplayEvent) -> Unit,
    private val logger: AdvancedLogger,
) {
    private val gson =
        GsonBuilder()
            .serializeNulls()
            .create()

    /**
     * Adds rootId to each node whose type is not Document and that lacks one, then recurses into
     * childNodes whether or not the node changed. Each child must be a JSON object, or
     * asJsonObject throws.
     */
    private fun setRootIds(node: JsonObject, rootId: Int) {
        if (node.has("type") && node.get("type").asInt != NodeType.Document.value && !node.has("rootId")) {
            node.addProperty("rootId", rootId)
        }

        if (node.has("childNodes") && node.get("childNodes") is JsonArray) {
            val childNodes = node.getAsJsonArray("childNodes")
            for (i in 0 until childNodes.size()) {
                setRootIds(childNodes[i].asJsonObject, rootId)
            }
        }
    }

    private fun handleBrowserEvent(browserEvent: BrowserEvent) {
        val event: ReplayEvent? = when {
            browserEvent.type == EventType.FullSnapshot.value -> {
                // Clearing both maps first stops browser ids from an earlier document from reusing
                // their old generated ids; rootId stays -1 until the new root is known.
                webViewData.idMap.clear()
                webViewData.styleIdMap.clear()
                webViewData.rootId = -1

                val node = browserEvent.data.getAsJsonObject("node")

                // Ids are remapped before the root id is read, so webViewData.rootId and the
                // stamped rootId values are generated ids, not browser ids.
                assignNodeIds(node)

                val rootId = node.get("id").asInt
                webViewData.rootId = rootId
                setRootIds(node, rootId)

                val addRecord = JsonObject().apply {
                    addProperty("parentId", webViewData.parentId)
                    add("node", node)
                }

                // The full snapshot is sent again as an incremental mutation with empty removes,
                // texts and attributes, and with isAttachIframe set.
                val data = JsonObject().apply {
                    addProperty("source", IncrementalSource.Mutation.value)
                    add("adds", JsonArray().apply { add(addRecord) })
                    add("removes", JsonArray())
                    add("texts", JsonArray())
                    add("attributes", JsonArray())
                    addProperty("isAttachIframe", true)
                }

                val event = ReplayEvent(
                    type = EventType.IncrementalSnapshot.value,
                    timestamp = browserEvent.timestamp,
                    data = data,
                    windowId = -1L,
                )

                // Only from here on do incremental events pass the PROCESSING check below; any
                // that arrive earlier reach the last else and are dropped.
                webViewData.state = ProcessingState.PROCESSING

                event
            }

            browserEvent.type == EventType.IncrementalSnapshot.value &&
                webViewData.state == ProcessingState.PROCESSING -> {
                val source = browserEvent.data.get("source").asInt
                // A source id that byId() does not know yields null and takes the else branch, so
                // the data passes through unchanged.
                when (IncrementalSource.byId()[source]) {
                    IncrementalSource.Mutation -> {
                        val adds = browserEvent.data.getAsJsonArray("adds")
                        val removes = browserEvent.data.getAsJsonArray("removes")
                        val attributes = browserEvent.data.getAsJsonArray("attributes")
                        val texts = browserEvent.data.getAsJsonArray("texts")

                        // References are remapped through the shared map. A parentId first seen in
                        // the full snapshot resolves to that node's generated id, while an unseen
                        // node id draws a fresh one. Each added subtree also gets the current
                        // rootId.
                        for (add in adds) {
                            remapIds(add.asJsonObject, listOf("parentId", "nextId", "previousId"))
                            val node = add.asJsonObject.get("node").asJsonObject
                            assignNodeIds(node)
                            setRootIds(node, webViewData.rootId)
                        }

                        // Removes, attribute updates and text updates only have their ids renamed;
                        // no rootId is added to them.
                        for (remove in removes) {
                            remapIds(remove.asJsonObject, listOf("parentId", "id"))
                        }

                        for (update in attributes) {
                            remapIds(update.asJsonObject, listOf("id"))
                        }

                        for (update in texts) {
                            remapIds(update.asJsonObject, listOf("id"))
                        }

                        ReplayEvent(
                            type = EventType.IncrementalSnapshot.value,
                            timestamp = browserEvent.timestamp,
                            data = browserEvent.data,
                            windowId = -1L,
                        )
                    }

                    IncrementalSource.MouseMove,
                    IncrementalSource.TouchMove,
                    IncrementalSource.Drag,
                    -> {
                        val positions = browserEvent.data.getAsJsonArray("positions")

                        for (position in positions) {
                            remapIds(position.asJsonObject, listOf("id"))
                        }

                        ReplayEvent(
                            type = EventType.IncrementalSnapshot.value,
                            timestamp = browserEvent.timestamp,
                            data = browserEvent.data,
                            windowId = -1L,
                        )
                    }

                    IncrementalSource.ViewportResize -> {
                        // Ignore viewport resize events
                        null
                    }

                    IncrementalSource.MouseInteraction,
                    IncrementalSource.Scroll,
                    IncrementalSource.CanvasMutation,
                    IncrementalSource.MediaInteraction,
                    IncrementalSource.TouchInteraction,
                    -> {
                        // These sources carry one node id at the top level of their data.
                        remapIds(browserEvent.data, listOf("id"))

                        ReplayEvent(
                            type = EventType.IncrementalSnapshot.value,
                            timestamp = browserEvent.timestamp,
                            data = browserEvent.data,
                            windowId = -1L,
                        )
                    }

                    // Style ids use their own map. It is cleared together with idMap on each full
                    // snapshot. A selection's ranges start and end at node ids.
                    IncrementalSource.Selection,
                    IncrementalSource.StyleSheetRule,
                    -> {
                        remapIds(browserEvent.data, listOf("id"))
                        // A missing ranges array is treated as empty.
                        for (range in browserEvent.data.getAsJsonArray("ranges") ?: JsonArray()) {
                            remapIds(range.asJsonObject, listOf("start", "end"))
                        }
                        remapIdsWithMap(browserEvent.data, listOf("styleId"), webViewData.styleIdMap)

                        ReplayEvent(
                            type = EventType.IncrementalSnapshot.value,
                            timestamp = browserEvent.timestamp,
                            data = browserEvent.data,
                            windowId = -1L,
                        )
                    }

                    // Passed through without remapping any ids.
                    IncrementalSource.AdoptedStyleSheet -> {
                        ReplayEvent(
                            type = EventType.IncrementalSnapshot.value,
                            timestamp = browserEvent.timestamp,
                            data = browserEvent.data,
                            windowId = -1L,
                        )
                    }

                    // The start and end of each range are treated as node ids. Log events may
                    // carry no ranges.
                    IncrementalSource.Log -> {
                        val ranges = browserEvent.data.getAsJsonArray("ranges") ?: JsonArray()

                        for (range in ranges) {
                            remapIds(range.asJsonObject, listOf("start", "end"))
                        }

                        ReplayEvent(
                            type = EventType.IncrementalSnapshot.value,
                            timestamp = browserEvent.timestamp,
                            data = browserEvent.data,
                            windowId = -1L,
                        )
                    }

                    else -> {
                        // Keeps browserEvent.type, which in this branch is already
                        // IncrementalSnapshot.
                        ReplayEvent(
                            type = browserEvent.type,
                            timestamp = browserEvent.timestamp,
                            data = browserEvent.data,
                            windowId = -1L,
                        )
                    }
                }
            }

            else -> null
        }

        // Null covers ignored viewport resizes, incremental events before a full snapshot, and
        // every other event type.
        if (event != null) {
            storeEvent(event)
        }
    }

    /**
     * A node is remapped before its children, so new nodes draw ids from IdGenerator in pre-order;
     * a rootId that is already present is remapped through the same map.
     */
    private fun assignNodeIds(node: JsonObject) {
        remapIds(node, listOf("id", "rootId"))
        if (node.has("childNodes")) {
            val childNodes = node.getAsJsonArray("childNodes")
            for (i in 0 until childNodes.size()) {
                assignNodeIds(childNodes[i].asJsonObject)
            }
        }
    }

    private fun remapIds(node: JsonObject, fields: List<String>) {
        remapIdsWithMap(node, fields, webViewData.idMap)
    }

    private fun remapIdsWithMap(
        node: JsonObject,
        fields: List<String>,
        idMap: MutableMap<Int, Int>,
    ) {
        // Missing or JSON-null fields are left alone. The first sighting of a browser id takes
        // IdGenerator.nextId(), and later sightings reuse it: if nextId() returns 1001, id 7
        // becomes 1001 now and on every later event until the map is cleared. The JSON is edited
        // in place, so the stored event carries the new ids.
        for (field in fields) {
            if (node.has(field) && !node.get(field).isJsonNull) {
                val id = node.get(field).asNumber.toInt()
                val newId = idMap.getOrPut(id) {
                    IdGenerator.nextId()
                }
                node.addProperty(field, newId)
            }
        }
    }

    /**
     * Called from page JavaScript through the WebView bridge. JsonSyntaxException extends
     * JsonParseException, so malformed JSON reaches the first catch. Other exceptions, such as a
     * JSON shape that asJsonObject rejects, are not caught here.
     */
    @JavascriptInterface
    fun record(event: String) {
        try {
            val browserEvent = gson.fromJson(event, BrowserEvent::class.java)
            handleBrowserEvent(browserEvent)
        } catch (e: JsonSyntaxException) {
            logger.logError { "Syntax error reading browser event: $e" }
        } catch (e: JsonParseException) {
            logger.logException(e) { "Parsing error reading browser event: $e" }
        }
    }
}
