// Stand-in for the backend API, which can't be had here: it serves the environment and the
// workspaces that it is given, on a free loopback port. Compiled with the tests.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendApiStub(environment: String, workspaces: Map<String, String> = emptyMap()) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                path == "/environment" -> environment
                path.startsWith("/workspaces/") -> workspaces[path.removePrefix("/workspaces/")]
                else -> null
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
