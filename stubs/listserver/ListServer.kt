// Stand-in for the server that hands out the server list (it can't be had here): it listens on this
// machine and answers a POST whose form carries the list's package name with the list file, and
// anything else with a reply that does not hold the package name.
package listserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

object ListServer {
    fun start(port: Int, list: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val text = list.readText()
            val form = exchange.requestBody.readBytes().decodeToString().split('&')
                .map { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val known = exchange.requestMethod == "POST" && text.substringBefore("JVP").trim() in form
            val reply = (if (known) text else "unknown app").toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        return server
    }
}
