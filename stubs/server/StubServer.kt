// Stand-in for the servers the app calls and that can't be had here: its map and data server (map tiles, layer
// databases, map updates, sheet names, messages, map definitions, DHM elevation tiles, and the voucher request, a
// licence check that it always refuses), the SRTM elevation server and the weather API. A small HTTPS server on
// 127.0.0.1 (ephemeral port, a self-signed certificate that this JVM is told to trust): at start it builds its
// data folder and serves from it, and it computes every answer from the request. Test class path only; the tests
// and the README's start command call StubServer.start() and then applyTo(the app's preferences).
package stubs.server

import android.content.SharedPreferences
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class StubServer private constructor(private val server: HttpsServer, private val root: File) {
    val url = "https://127.0.0.1:${server.address.port}/"
    val data = File(root, "data")

    /** The app's server settings and where they point here: the map server, the SRTM server and the weather API. */
    val settings = mapOf("mapServer" to url, "srtmServer" to url + "SRTM/", "weatherServer" to url + "weather/")

    /** Points the app's server settings (its default preferences) at this server. */
    fun applyTo(prefs: SharedPreferences) {
        prefs.edit().apply { settings.forEach { (key, value) -> putString(key, value) } }.commit()
    }

    fun stop() {
        server.stop(0)
        root.deleteRecursively()
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path.removePrefix("/")
            val body = exchange.requestBody.readBytes()
            val answer = try {
                when {
                    exchange.requestMethod == "POST" && path.isEmpty() -> MapData.refuseVoucher(body)
                    path.startsWith("weather/") -> Weather.answer(path.removePrefix("weather/"), body)
                    else -> fileFor(path)?.readBytes()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                exchange.sendResponseHeaders(500, -1)
                return
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.write(answer)
            }
        }
    }

    // the file of the data folder at path, made on the first request for it; null when the server has no such file
    private fun fileFor(path: String): File? {
        val file = File(data, path)
        synchronized(this) {
            if (!file.exists()) {
                file.parentFile.mkdirs()
                val name = file.name
                when {
                    path.startsWith("tiles/") -> MapData.writeTile(path.split("/"), file)
                    path.startsWith("SRTM/") -> Terrain.writeSrtmTile(name, file)
                    path.startsWith("ch_dhm/") -> Terrain.writeDhmTile(name, file)
                    name.endsWith(".db") -> MapData.writeLayerDb(name, file)
                    name.endsWith(".db.version") -> file.writeText(MapData.version)
                    name.endsWith("sheet_name_encoding.csv") -> MapData.writeSheetNames(file)
                    name.endsWith(".json") -> MapData.writeMapType(name.removeSuffix(".json"), file)
                }
            }
        }
        return file.takeIf { it.isFile }
    }

    companion object {
        private const val PASSWORD = "stand-in"

        fun start(): StubServer {
            System.setProperty("java.awt.headless", "true")
            val root = Files.createTempDirectory("stub-server").toFile()
            val ssl = selfSignedContext(File(root, "server.p12"))
            // the app's own HTTPS connections must trust this server
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
            val stub = StubServer(server, root)
            MapData.writeStartFiles(stub.data)
            server.createContext("/", stub::handle)
            server.start()
            return stub
        }

        private fun selfSignedContext(store: File): SSLContext {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "7", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", keys.getCertificate("server")) }
            val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        }
    }
}
