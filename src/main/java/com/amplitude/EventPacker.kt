package com.amplitude

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

/**
 * rrweb's pack: the event's JSON, marked with the packer version under "v", zlib-compressed and
 * carried as a Latin-1 string (one char per byte).
 */
class EventPacker(
    private val gson: Gson = Gson(),
) {
    fun pack(event: ReplayEvent): String {
        val json = gson.toJsonTree(event) as JsonObject
        json.addProperty("v", MARK)
        val deflater = Deflater()
        deflater.setInput(gson.toJson(json).toByteArray(Charsets.UTF_8))
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        // deflate gives at most 4096 bytes per call, so loop until the whole compressed stream is
        // out.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer))
        }
        deflater.end()
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so no byte is lost.
        return String(out.toByteArray(), Charsets.ISO_8859_1)
    }

    companion object {
        const val MARK = "v1"
    }
}
