// Stand-in for the collector server, for the example and the tests: a small HTTP server on
// 127.0.0.1 (the JDK's com.sun.net.httpserver) that speaks CollectorSender's protocol. It issues
// random challenges, checks answers with ChallengeParams, and keeps what arrived for a caller to read.
package collector

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import model.ChallengeParams
import org.json.JSONArray
import org.json.JSONObject

class CollectorServer(private val appIds: Set<String>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val challenges = ConcurrentHashMap<String, Challenge>()

    /** The visitor id of each verified session id. */
    private val verified = ConcurrentHashMap<String, String>()
    val events = CopyOnWriteArrayList<String>()
    val accountDefenderRequests = CopyOnWriteArrayList<JSONObject>()
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
            val answer = answer(request).toString().toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(request: JSONObject): JSONObject {
        val event = request.getString("event")
        events.add(event)
        if (event == EventType.ACCOUNT_DEFENDER_EVENT.name) accountDefenderRequests.add(request)
        if (request.getString("appId") !in appIds) return JSONObject().put("invalidAppId", true)
        val sid = request.optString("sid")
        if (request.has("answer")) {
            val challenge = challenges.remove(sid) ?: return JSONObject()
            val model = request.getJSONObject("device").getString("model").toByteArray(Charsets.UTF_8)
            val expected = (if (model.size < 4) 0 else ByteBuffer.wrap(model).int) xor with(challenge) {
                ChallengeParams.compute(ChallengeParams.compute(value1, value2, value4, value6), value3, value5, value6)
            }
            if (request.getInt("answer") != expected) return JSONObject()
            verified[sid] = UUID.randomUUID().toString()
        }
        val vid = verified[sid]
        if (vid != null) {
            val token = JSONObject().put("name", "token").put("value", UUID.randomUUID().toString())
            return JSONObject().put("sid", sid).put("vid", vid).put("items", JSONArray().put(token))
        }
        val newSid = UUID.randomUUID().toString()
        val challenge = Challenge(Random.nextInt(), Random.nextInt(), Random.nextInt(), Random.nextInt(), Random.nextInt(), Random.nextInt())
        challenges[newSid] = challenge
        return JSONObject().put("sid", newSid).put("challenge", challenge.toJson())
    }
}
