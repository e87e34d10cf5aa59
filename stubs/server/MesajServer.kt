/*
 * Stand-in for the messaging server's api.php?action=notify_poll, which can't be had here. It reads
 * a JSON file on every request: {"cookie": "sid=...", "messages": [{title, body, conv}],
 * "calls": [{id, title, body, conv}]}. A request without the cookie gets 401; one with it gets
 * {"since": S, "items": [messages after since], "call": newest call}, S being the message count.
 * A file that can't be read gives 500. Run: MesajServerKt <port> <file>.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

fun serve(port: Int, file: File): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/api.php") { ex ->
        val (code, body) = try { answer(ex, file) } catch (e: Exception) { 500 to "{\"error\":\"${e.message}\"}" }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

private fun answer(ex: HttpExchange, file: File): Pair<Int, String> {
    val query = (ex.requestURI.rawQuery ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
    if (query["action"] != "notify_poll") return 404 to "{\"error\":\"unknown action\"}"
    val data = JSONObject(file.readText())
    val sent = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
    if (data.getString("cookie") !in sent) return 401 to "{\"error\":\"no session\"}"
    val messages = data.optJSONArray("messages") ?: JSONArray()
    val items = JSONArray()
    for (i in (query["since"]?.toIntOrNull() ?: 0).coerceAtLeast(0) until messages.length()) items.put(messages.get(i))
    val res = JSONObject().put("since", messages.length()).put("items", items)
    val calls = data.optJSONArray("calls")
    if (calls != null && calls.length() > 0) res.put("call", calls.get(calls.length() - 1))
    return 200 to res.toString()
}

fun main(args: Array<String>) {
    serve(args[0].toInt(), File(args[1]))
    println("notify_poll on http://127.0.0.1:${args[0]}/api.php, reading ${args[1]}")
}
