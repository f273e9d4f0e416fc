// Stand-in for the hosted update server, for tests and the example: it serves check-device and
// download on a loopback port from a data folder that it reads on every request, so deploying a
// snapshot is just writing files:
//   <data>/apps/<appId>/channels/<channel>  holds "<snapshotId> <buildId>"
//   <data>/snapshots/<snapshotId>/          holds that snapshot's files
// Each download is zipped on request with a live-update-manifest.json signed by [signingKey].
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class UpdateServer(
    private val dataDir: File,
    port: Int = 0,
    var signingKey: PrivateKey = readKey(File("stubs/update-server-key.pem"))
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Runs before each answer, on the request's thread; tests use it to hold a request. */
    @Volatile
    var beforeAnswer: (() -> Unit)? = null

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/apps/") { exchange ->
            exchange.use {
                beforeAnswer?.invoke()
                val path = exchange.requestURI.path.split("/")
                when {
                    path.size == 5 && path[3] == "channels" && path[4] == "check-device" ->
                        checkDevice(exchange, path[2])
                    path.size == 6 && path[3] == "snapshots" && path[5] == "download" ->
                        download(exchange, path[2], path[4])
                    else -> error(exchange, "Not found: ${exchange.requestURI.path}")
                }
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun checkDevice(exchange: HttpExchange, appId: String) {
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val channel = request["channel_name"]?.jsonPrimitive?.content
        val deviceSnapshot = request["device"]?.jsonObject?.get("snapshot")?.jsonPrimitive?.content
        val deployed = File(dataDir, "apps/$appId/channels/$channel")
        if (!deployed.isFile) {
            return error(exchange, "App $appId has no channel $channel.")
        }
        val (snapshot, build) = deployed.readText().trim().split(" ")
        val available = snapshot != deviceSnapshot
        respond(exchange, 200, buildJsonObject {
            putJsonObject("data") {
                put("available", available)
                put("compatible", true)
                put("partial", false)
                if (available) {
                    put("snapshot", snapshot)
                    put("build", build)
                    put("url", "$url/apps/$appId/snapshots/$snapshot/download")
                }
            }
            putJsonObject("meta") { put("status", 200) }
        })
    }

    private fun download(exchange: HttpExchange, appId: String, snapshotId: String) {
        val snapshotDir = File(dataDir, "snapshots/$snapshotId")
        if (!File(dataDir, "apps/$appId").isDirectory || !snapshotDir.isDirectory) {
            return error(exchange, "App $appId has no snapshot $snapshotId.")
        }
        val files = snapshotDir.walk().filter { it.isFile }.sorted()
            .associateBy { it.relativeTo(snapshotDir).invariantSeparatorsPath }
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            files.forEach { (name, file) ->
                out.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(out) }
            }
            out.putNextEntry(ZipEntry("live-update-manifest.json"))
            out.write(manifest(files).toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", "application/zip")
        exchange.sendResponseHeaders(200, zip.size().toLong())
        exchange.responseBody.write(zip.toByteArray())
    }

    // Lists every file with its sha256 and signs the list with the server's key.
    private fun manifest(files: Map<String, File>): String {
        val encoder = Base64.getEncoder()
        val payload = encoder.encodeToString(buildJsonArray {
            files.forEach { (name, file) ->
                addJsonObject {
                    put("href", name)
                    put("integrity", "sha256-" + MessageDigest.getInstance("SHA-256").digest(file.readBytes())
                        .joinToString("") { "%02x".format(it) })
                }
            }
        }.toString().toByteArray())
        val protected = encoder.encodeToString("""{"alg":"RS256"}""".toByteArray())
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(signingKey)
        signer.update("$protected.$payload".toByteArray())
        return buildJsonObject {
            put("signatures", buildJsonArray {
                addJsonObject {
                    put("protected", protected)
                    put("signature", encoder.encodeToString(signer.sign()))
                }
            })
            put("payload", payload)
        }.toString()
    }

    private fun error(exchange: HttpExchange, message: String) {
        respond(exchange, 404, buildJsonObject {
            putJsonObject("error") {
                put("link", null as String?)
                put("message", message)
                put("type", "NotFound")
                put("details", null as String?)
                put("event_id", UUID.randomUUID().toString())
            }
            putJsonObject("meta") { put("status", 404) }
        })
    }

    private fun respond(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        fun readKey(pem: File): PrivateKey {
            val der = Base64.getMimeDecoder().decode(pem.readLines().filterNot { it.startsWith("-----") }.joinToString(""))
            return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
        }
    }
}

/** Starts the stand-in: `main(port, dataFolder)`. */
fun main(args: Array<String>) {
    val server = UpdateServer(File(args[1]), args[0].toInt()).start()
    println("Update server stand-in on ${server.url}, serving ${File(args[1]).absolutePath}")
}
