// Stand-in for the sign-in service, which can't be had here: HTTPS on 127.0.0.1:443 with the tests' key;
// their hosts file points the service's name here. It has no account until a test adds one.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import javax.net.ssl.SSLContext
import org.json.JSONObject

object LoginServer {
    /** Email to password and name. */
    val accounts = mutableMapOf<String, Pair<String, String>>()

    fun start(): HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/api/login.php") { exchange ->
            val form = exchange.requestBody.reader().readText().split("&")
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val account = accounts[form["email"]]
            val json = if (account != null && account.first == form["password"])
                JSONObject().put("success", true).put("token", UUID.randomUUID()).put("user", JSONObject().put("name", account.second))
            else JSONObject().put("success", false).put("error", "Неверный логин или пароль")
            val body = json.toString().toByteArray()
            exchange.sendResponseHeaders(java.net.HttpURLConnection.HTTP_OK, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
}
