/*
 * Turns Nominatim responses into Placemark values for reverse geocoding and for name search. Both
 * paths first pass through a shared mutex-guarded rate limiter, then call OSMGeocoderApi and map
 * each DTO through toPlacemark. Search also drops unparseable or non-settlement rows, merges
 * same-named nearby candidates into one, and orders the rest by importance. Address fields are
 * resolved through fixed fallback chains of OSM address keys. Name translations come from the
 * namedetails tags.
 */
package ru.galrivio.location.internal.geocoder

import android.location.Location
import android.os.SystemClock
import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.model.Coordinates
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.api.model.PlacemarkLocale
import ru.galrivio.location.internal.data.api.OSMGeocoderApi
import ru.galrivio.location.internal.data.model.OSMPlaceDTO

/**
 * Геокодер на базе OpenStreetMap Nominatim.
 *
 * Запросы идут не чаще одного раза в [RATE_LIMIT_MS] мс.
 *
 * Язык передаётся в запрос тегом локали; имя берётся (внутри toPlacemark)
 * из `namedetails`-тега `name:<язык>` для нужной локали, с fallback на `name`.
 *
 * [search] оставляет только населённые пункты (см. [isSettlement]) и объединяет дубликаты.
 */
internal class OSMGeocoder @Inject constructor(
    private val service: OSMGeocoderApi,
) : GeocoderApi {

    override val tag = "OSM"

    // MARK: - Public Interface

    override suspend fun reverse(location: Location, locale: Locale): Placemark {
        // Runs before the network call, so the wait also applies when the request later fails.
        awaitRateLimit()
        val dto = service.reverse(
            lat = location.latitude,
            lon = location.longitude,
            acceptLanguage = locale.toLanguageTag(),
        ) ?: throw OSMNoResultException("Nominatim reverse: empty answer")
        // A non-null error field means Nominatim found nothing for the point. This is reported as
        // OSMNoResultException rather than as an empty Placemark.
        if (dto.error != null) throw OSMNoResultException("Nominatim reverse: ${dto.error}")
        return dto.toPlacemark(locale = locale, isReverse = true)
    }

    /**
     * Deduplication runs before sorting and truncation, so maxResult counts merged settlements
     * rather than raw rows. A maxResult of 0 yields an empty list, and a negative value makes take
     * throw IllegalArgumentException.
     */
    override suspend fun search(query: String, locale: Locale, maxResult: Int): List<Placemark> {
        awaitRateLimit()
        val result = service.search(name = query, acceptLanguage = locale.toLanguageTag()).orEmpty()
        return result
            .filter { it.error == null && it.lat?.toDoubleOrNull() != null && it.lon?.toDoubleOrNull() != null }
            .filter { it.isSettlement() }
            .deduplicate()
            // Сортируем по importance — основной кандидат первым.
            .sortedByDescending { it.importance ?: 0.0 }
            .take(maxResult)
            .map { it.toPlacemark(locale = locale, isReverse = false) }
    }

    // MARK: - Filtering

    /** Признак «населённый пункт»: `category == "place"` + тип ∈ [PLACE_TYPES], либо
     * административная граница (`boundary`/`administrative`), у которой
     * `addresstype` или `linked_place` ∈ [PLACE_TYPES]. */
    private fun OSMPlaceDTO.isSettlement(): Boolean {
        // A plain place node only counts when its type is in PLACE_TYPES. For example, a suburb
        // with category place is rejected.
        if (category == "place" && type in PLACE_TYPES) return true
        if (category == "boundary" && type == "administrative") {
            if (addressType in PLACE_TYPES) return true
            // Covers boundary relations whose own addresstype is generic but which carry a linked
            // place node of a settlement type.
            if (extraTags?.get("linked_place") in PLACE_TYPES) return true
        }
        return false
    }

    /** Merge same-named settlements within [DEDUP_DISTANCE_KM]: prefer `place` category, then relation, then higher importance. */
    private fun List<OSMPlaceDTO>.deduplicate(): List<OSMPlaceDTO> = buildList {
        // Одна запись = один сеттлмент (объединённые дубликаты): координаты (центр), ключ (базовый) и члены кластера.
        class Group(val key: List<String>, val lat: Double, val lon: Double) {
            /**
             * Never empty once the group is stored, because a group is created for a candidate and
             * that candidate is added right away. This lets minWith below rely on at least one
             * member.
             */
            val members = mutableListOf<OSMPlaceDTO>()
        }
        val entries = mutableListOf<Group>()
        for (candidate in this@deduplicate) {
            // Skip unparseable candidates (lat/lon filtered upstream, defensive).
            val candidateLat = candidate.lat?.toDoubleOrNull() ?: continue
            // The group centre is the first member's coordinates and is never moved. Later members
            // are always measured against that first point, so a chain of places 15 km apart is
            // not merged transitively.
            val candidateLon = candidate.lon?.toDoubleOrNull() ?: continue
            // Ключ кластеризации: имя + страна + регион, чтобы объединять только одинаковое и рядом.
            val key = listOf(
                normalize(candidate.name),
                candidate.address?.countryCode.orEmpty().lowercase(Locale.ROOT),
                normalize(candidate.address?.state ?: candidate.address?.province ?: candidate.address?.region),
            )
            // Совпадение — только по базовому ключу + близость центра (кандидаты в кластере рядом).
            val match = entries.firstOrNull { entry ->
                entry.key == key && haversineKm(candidateLat, candidateLon, entry.lat, entry.lon) <= DEDUP_DISTANCE_KM
            } ?: Group(key, candidateLat, candidateLon).also(entries::add)
            // Matching is greedy, taking the first group in insertion order. Groups therefore keep
            // the order in which their first member appeared in the response.
            match.members += candidate
        }
        // Каждый кластер = один сеттлмент: отдаём его лучшего члена/запись.
        // Лучший член (предпочтительная категория и геометрия + max importance) — в порядок выдачи.
        val placeRank = compareBy<OSMPlaceDTO> { if (it.category == "place") 0 else 1 }   // place важнее
        val typeRank = compareBy<OSMPlaceDTO> { if (it.osmType == "relation") 0 else 1 }  // relation важнее остальных
        // minWith picks the smallest value under this order. For example, a place node with
        // importance 0.4 beats a boundary relation with importance 0.9, because category is
        // compared first.
        val memberOrder = placeRank.then(typeRank).thenByDescending { it.importance ?: 0.0 }
        entries.forEach { add(it.members.minWith(memberOrder)) }
    }

    /** NFKD-нормализация и lowercase для сравнения имён/регионов без учёта диакритики. */
    private fun normalize(value: String?): String =
        Normalizer.normalize(value.orEmpty(), Normalizer.Form.NFKD)
            .replace(COMBINING_MARKS, "")
            .lowercase(Locale.ROOT)
            .trim()

    /** Great-circle distance in km (assumes Earth radius ≈ 6371 km). */
    private fun haversineKm(
        startLatitude: Double,
        startLongitude: Double,
        endLatitude: Double,
        endLongitude: Double,
    ): Double {
        // Uses the cosine form of the haversine formula, where hav(θ) = (1 − cos θ)/2.
        val deg = PI / 180.0
        val a = 0.5 - cos((endLatitude - startLatitude) * deg) / 2 +
                cos(startLatitude * deg) * cos(endLatitude * deg) * (1 - cos((endLongitude - startLongitude) * deg)) / 2
        // 12742 is twice the 6371 km radius, since d = 2R·asin(√a). Example: two points on the
        // equator 1° of longitude apart give a ≈ 7.6e-5, so d ≈ 111 km.
        return 12742 * asin(sqrt(a))
    }

    // MARK: - Rate limiter (≤ 1 req/s)

    private val rateLimitMutex = Mutex()
    /**
     * Measured on the elapsedRealtime clock, so wall-clock changes do not affect the spacing.
     * Starting at 0 means the first call normally does not wait.
     */
    private var lastRequestTime = 0L

    private suspend fun awaitRateLimit() {
        // The delay happens while the lock is held, so concurrent callers queue up and are spaced
        // one interval apart.
        rateLimitMutex.withLock {
            val elapsed = SystemClock.elapsedRealtime() - lastRequestTime
            // Example: the previous request was at 10 000 ms and the clock now reads 10 400 ms, so
            // elapsed is 400 and the call sleeps 1 100 ms.
            if (elapsed < RATE_LIMIT_MS) {
                delay((RATE_LIMIT_MS - elapsed).milliseconds)
            }
            // The time is taken after the sleep, so the next interval is measured from when this
            // request was actually released.
            lastRequestTime = SystemClock.elapsedRealtime()
        }
    }

    // MARK: - Mapping DTO → Domain model

    // MARK: OSM field resolver

    /** Локализованное имя для [locale]: `namedetails[name:<язык>]` → `namedetails[name]` → `name`. */
    private fun OSMPlaceDTO.resolvedName(locale: Locale): String? =
        nameDetails?.get("$NAME_PREFIX${locale.language}") ?: nameDetails?.get("name") ?: name

    /**
     * Returns the first address key present, from the largest settlement kind down to
     * municipality. Returns null when there is no address at all.
     */
    private val OSMPlaceDTO.resolvedLocality: String?
        get() {
            val address = address ?: return null
            return address.city
                ?: address.town
                ?: address.village
                ?: address.hamlet
                ?: address.croft
                ?: address.isolatedDwelling
                ?: address.municipality
        }

    /**
     * Returns the first intra-city division key present, from suburb down to residential.
     */
    private val OSMPlaceDTO.resolvedSubLocality: String?
        get() {
            val address = address ?: return null
            return address.suburb
                ?: address.cityDistrict
                ?: address.borough
                ?: address.neighbourhood
                ?: address.quarter
                ?: address.subdivision
                ?: address.residential
        }

    /**
     * Uses the same state → province → region order as the dedup key, so grouping and display
     * agree on the region.
     */
    private val OSMPlaceDTO.resolvedAdministrativeArea: String?
        get() {
            val address = address ?: return null
            return address.state
                ?: address.province
                ?: address.region
        }

    private val OSMPlaceDTO.resolvedSubAdministrativeArea: String?
        get() {
            val address = address ?: return null
            // district is used only when a locality exists, so that a district is not reported as
            // the second-level area of a point outside any settlement.
            return address.county
                ?: address.stateDistrict
                ?: address.district?.takeIf { resolvedLocality != null }
        }

    // MARK: - DTO to Placemark

    private fun OSMPlaceDTO.toPlacemark(locale: Locale, isReverse: Boolean): Placemark {
        // Search has already filtered out rows without coordinates, so in practice only reverse
        // responses can reach these throws.
        val resolvedLat = lat?.toDoubleOrNull() ?: throw OSMNoResultException("Nominatim: ответ без координат")
        val resolvedLon = lon?.toDoubleOrNull() ?: throw OSMNoResultException("Nominatim: ответ без координат")

        // For reverse, the object's own name is used only when it is itself a settlement.
        // Otherwise, for a street or building, the name falls back through locality, sub-locality
        // and the two admin levels.
        val nameWithoutState = if (isReverse) {
            (resolvedName(locale).takeIf { isSettlement() })
                ?: resolvedLocality
                ?: resolvedSubLocality
                ?: resolvedSubAdministrativeArea
                ?: resolvedAdministrativeArea
        } else {
            resolvedName(locale) ?: resolvedLocality
        }
        val countryName = address?.country
        val admin1 = resolvedAdministrativeArea
        val admin2 = resolvedSubAdministrativeArea
        // In search results the found object often has no city key in its address. The resolved
        // name then fills in as the locality, while reverse keeps only what the address states.
        val locality = if (isReverse) resolvedLocality else (resolvedLocality ?: nameWithoutState)
        val subLocality = resolvedSubLocality
        val mainLocale = PlacemarkLocale(
            name = nameWithoutState,
            country = countryName,
            administrativeArea = admin1,
            subAdministrativeArea = admin2,
            locality = locality,
            subLocality = subLocality,
        )
        return Placemark(
            countryCode = address?.countryCode?.uppercase(Locale.ROOT),
            coordinates = Coordinates(
                latitude = resolvedLat,
                longitude = resolvedLon,
                altitude = null,
            ),
            locales = buildMap {
                // Tag translations go in first, so the computed entry under locale.language
                // replaces a plain name:<language> entry with the same key.
                putAll(localizedNames())
                // Перевод для локали запроса перезаписывает перевод из тегов.
                put(locale.language, mainLocale)
            },
            timestamp = Instant.now(),
        )
    }

    /** Переводы, посчитанные из тегов `name:<язык>`; основные добавляет [toPlacemark]. */
    private fun OSMPlaceDTO.localizedNames(): Map<String, PlacemarkLocale> {
        // Without namedetails, only the request-locale entry added by toPlacemark remains.
        val details = nameDetails ?: return emptyMap()
        return buildMap {
            for ((key, value) in details) {
                if (!key.startsWith(NAME_PREFIX) || value.isBlank()) continue
                // The map key is the normalized tag, so name:zh_Hant becomes zh-Hant.
                val localeKey = localeKey(key.removePrefix(NAME_PREFIX)) ?: continue
                put(localeKey, PlacemarkLocale(name = value))
            }
        }
    }

    /** Суффикс `name:<суффикс>` → BCP-47-тег, либо `null`, если это не код языка
     * (напр. `name:alt`). */
    private fun localeKey(suffix: String): String? {
        // An underscore separator is turned into a hyphen so that forLanguageTag can parse region
        // and script parts.
        val locale = Locale.forLanguageTag(suffix.replace('_', '-'))
        val language = locale.language.lowercase(Locale.ROOT)
        // Rejects an empty language from an unparseable suffix and four-letter-plus subtags. alt
        // passes the length test because it has three letters, which is why NON_LANGUAGE_SUFFIXES
        // excludes it by name.
        return if (language.length !in 2..3 || language in NON_LANGUAGE_SUFFIXES) {
            null
        } else {
            locale.toLanguageTag()
        }
    }

    /**
     * NON_LANGUAGE_SUFFIXES is needed because alt has three letters and would otherwise pass
     * localeKey's length check. COMBINING_MARKS removes the accent marks that NFKD splits off, so
     * "é" compares equal to "e".
     */
    private companion object {
        /** Минимальный интервал между запросами. */
        const val RATE_LIMIT_MS = 1_500L

        /** Кандидаты ближе этого радиуса (в пределах имени/страны/региона) — один сеттлмент. */
        const val DEDUP_DISTANCE_KM = 20.0

        /** Префикс OSM-тегов локализованных имён: `name:ru`, `name:ja`, … */
        const val NAME_PREFIX = "name:"

        /** Combining diacritical marks — для NFKD-нормализации (strip accents). */
        val COMBINING_MARKS = "\\p{Mn}+".toRegex()

        /** `namedetails`-суффиксы `name:<x>`, которые кодом языка не считаются. */
        val NON_LANGUAGE_SUFFIXES = setOf("alt")

        /** `place`-типы, считающиеся «населённым пунктом», для [OSMGeocoder.isSettlement]. */
        val PLACE_TYPES = setOf(
            "city", "town", "village", "hamlet", "municipality",
            "borough", "isolated_dwelling", "croft", "island",
        )
    }
}
