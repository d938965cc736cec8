/*
 * Declares the geocoding contract: reverse lookup from coordinates to a Placemark, text search
 * returning a list of Placemarks, and a merge of an English and a localized Placemark for one
 * location. The suspend lookups report failure through Result, resolvePlacemark returns null
 * instead, and aggregatePlacemark must return a Placemark even when both inputs are null.
 */
package ru.galrivio.location.api

import android.location.Location
import ru.galrivio.location.api.model.Placemark
import java.util.Locale

/**
 * The maxResults default of 20 is fixed here, because an override in Kotlin inherits the interface
 * default and cannot declare its own.
 */
interface GeocoderManager {

    /**
     * Обратное геокодирование (координаты → адрес).
     *
     * @param location  координаты
     * @param locale    язык результата
     */
    suspend fun reverse(location: Location, locale: Locale): Result<Placemark>

    /**
     * Слияние двух Placemark (англ. + локальный язык) в один.
     */
    fun aggregatePlacemark(
        location: Location,
        placemarkEN: Placemark?,
        placemarkLocale: Placemark?,
    ): Placemark


    /**
     * Поиск мест по текстовому запросу (например, "Дубай, БАЭ").
     *
     * @param query      текст запроса
     * @param locale     язык результатов
     * @param maxResults максимальное количество результатов (по умолчанию 20)
     */
    suspend fun search(
        query: String,
        locale: Locale,
        maxResults: Int = 20,
    ): Result<List<Placemark>>

    /**
     * Получить Placemark по координатам.
     *
     * @param location координаты для определения места
     */
    suspend fun resolvePlacemark(location: Location): Placemark?
}
