/*
 * Replacement for a Nominatim geocoding server, which can't be reached here: an HTTP server on
 * 127.0.0.1 that answers /search and /reverse in Nominatim's jsonv2 shape from the places in a
 * small data file (places.json beside this file). Names and the address follow accept-language.
 */
package nominatim

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sqrt

class NominatimServer(dataFile: File) : AutoCloseable {
    private val places = JsonParser.parseString(dataFile.readText()).asJsonArray.map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Where OSMGeocoderApi is to be pointed: the host root. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/search") { exchange -> reply(exchange) { search(it) } }
        server.createContext("/reverse") { exchange -> reply(exchange) { reverse(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Places whose name or any namedetails name is the query's first part, in the file's order. */
    private fun search(params: Map<String, String>): JsonElement {
        // Only the text before the first comma is compared, whole, against a place's names after
        // accents are stripped and the case is lowered. Real Nominatim searches the full free-form
        // query.
        val query = normalize(params["q"].orEmpty().substringBefore(','))
        val language = language(params)
        val found = places.filter { place -> names(place).any { normalize(it) == query } }
            .take(params["limit"]?.toIntOrNull() ?: 10)
        return JsonArray().apply { found.forEach { add(view(it, language)) } }
    }

    /** The nearest place within MAX_REVERSE_KM of the point, else Nominatim's error object. */
    private fun reverse(params: Map<String, String>): JsonElement {
        val lat = params.getValue("lat").toDouble()
        val lon = params.getValue("lon").toDouble()
        val nearest = places.minByOrNull { distanceKm(lat, lon, it["lat"].asDouble, it["lon"].asDouble) }
        if (nearest == null || distanceKm(lat, lon, nearest["lat"].asDouble, nearest["lon"].asDouble) > MAX_REVERSE_KM) {
            return JsonObject().apply { addProperty("error", "Unable to geocode") }
        }
        return view(nearest, language(params))
    }

    private fun view(place: JsonObject, language: String) = JsonObject().apply {
        addProperty("lat", place["lat"].asString)
        addProperty("lon", place["lon"].asString)
        // namedetails and extratags are copied whenever the data file has them. Real Nominatim
        // adds them only when the request asks with namedetails=1 or extratags=1.
        for (key in listOf("category", "type", "addresstype", "osm_type", "importance", "namedetails", "extratags")) {
            place[key]?.let { add(key, it) }
        }
        val names = place.getAsJsonObject("namedetails")
        addProperty("name", (names["name:$language"] ?: names["name"]).asString)
        val addresses = place.getAsJsonObject("address")
        add("address", addresses[language] ?: addresses["default"])
    }

    private fun names(place: JsonObject) = place.getAsJsonObject("namedetails").entrySet().map { it.value.asString }

    private fun language(params: Map<String, String>) =
        Locale.forLanguageTag(params["accept-language"].orEmpty().substringBefore(',')).language

    private fun normalize(value: String) =
        Normalizer.normalize(value, Normalizer.Form.NFKD).replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT).trim()

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val deg = Math.PI / 180
        val a = 0.5 - cos((lat2 - lat1) * deg) / 2 + cos(lat1 * deg) * cos(lat2 * deg) * (1 - cos((lon2 - lon1) * deg)) / 2
        return 12742 * asin(sqrt(a))
    }

    private fun reply(exchange: HttpExchange, answer: (Map<String, String>) -> JsonElement) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val (status, body) = runCatching { 200 to answer(params).toString() }
            .getOrElse { 400 to """{"error":"${it.message}"}""" }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val MAX_REVERSE_KM = 5.0
    }
}
