package com.amplitude

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.net.URL
import stub.server.IngestionServer

/**
 * The stub takes uploads and answers queries for the batches it kept on the same path.
 */
val IngestionServer.uploadUrl: String
    get() = "http://127.0.0.1:$port${IngestionServer.UPLOAD_PATH}"

/** The batches the stand-in kept for device "dev" and [sessionId]. */
fun IngestionServer.received(sessionId: Long): JsonArray =
    JsonParser.parseString(URL("$uploadUrl?device_id=dev&session_id=$sessionId").readText()).asJsonArray
