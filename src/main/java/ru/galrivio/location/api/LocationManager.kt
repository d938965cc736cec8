/*
 * Declares the location source: a one-shot suspend query that waits up to a timeout and reports
 * failure through Result, and a Flow of LocationUpdate values shaped by an interval and a minimum
 * distance. Both methods also accept an age limit for the locations they use.
 */
package ru.galrivio.location.api

import android.location.Location
import kotlinx.coroutines.flow.Flow
import ru.galrivio.location.api.model.LocationPriority
import ru.galrivio.location.api.model.LocationUpdate

/**
 * Default age limits differ. getCurrentLocation accepts locations up to 24 * 60 = 1440 minutes
 * (one day) old, while liveUpdates defaults to 60 minutes. The timeout and interval arguments are
 * both in milliseconds.
 */
interface LocationManager {
    /**
     * Текущая локация одним значением.
     *
     * @param priority              требуемая точность
     * @param timeout               время ожидания в мс
     * @param maxLocationAgeMinutes максимальный возраст локации в минутах
     */
    suspend fun getCurrentLocation(
        priority: LocationPriority,
        timeout: Long = 30_000,
        maxLocationAgeMinutes: Long = 24 * 60,
    ): Result<Location>

    /**
     * Поток обновления локаций.
     *
     *  @param priority              требуемая точность
     *  @param intervalMs            интервал обновлений в мс
     *  @param distanceFilter        минимальное смещение между обновлениями
     *  @param maxLocationAgeMinutes максимальный возраст локации в минутах
     */
    fun liveUpdates(
        priority: LocationPriority,
        intervalMs: Long = 1000L,
        distanceFilter: Float = 0f,
        maxLocationAgeMinutes: Long = 60L,
    ): Flow<LocationUpdate>
}
