// Stand-in for the repeater's HTTP firmware updater, a device this machine lacks: a small HTTP
// server on 127.0.0.1 at a free port that takes POST /update as multipart/form-data, reads the
// part named "update" and answers 200 with its file name and the number of bytes received. With
// dropAfterBody it reads the whole body and then drops the connection, as a rebooting repeater does.
package com.evdetra.otaworkbench.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class RepeaterUpdater(var dropAfterBody: Boolean = false) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint get() = "http://127.0.0.1:${server.address.port}/update"
    /** The last firmware received, by file name. */
    var received: Pair<String, ByteArray>? = null

    init {
        server.createContext("/update") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, "POST only")
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        // Closing the exchange before any reply drops the connection.
        if (dropAfterBody) return
        // Each part: headers, a blank line, then the data up to the next delimiter.
        val part = body.split("--$boundary").firstOrNull { "name=\"update\"" in it.substringBefore("\r\n\r\n") }
            ?: return reply(ex, 400, "no update field")
        val name = part.substringAfter("filename=\"", "").substringBefore('"')
        val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        // The bytes are only stored; nothing is flashed and nothing restarts, unlike a repeater's
        // updater, which writes the image and reboots.
        received = name to data
        reply(ex, 200, "OK $name ${data.size} bytes")
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
