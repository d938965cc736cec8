/*
 * Keeps the local automatic-location-update storage in step with sibling apps. observeSiblings
 * registers one shared ContentObserver on each sibling's provider URI. Every change notification
 * launches syncFreshest on the injected scope, which reads every sibling's record through
 * resolvedAuthorityFor and a cursor query, picks the latest by timestamp and writes it only if it
 * beats the stored value. A mutex serializes these runs, and per-sibling failures are reported as
 * non-fatal and skipped.
 */
package ru.galrivio.location.internal.data.storage.automatic.location.update.sharing

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.LocationAnalyticsService
import ru.galrivio.location.internal.data.model.AutomaticLocationUpdate
import ru.galrivio.location.internal.data.storage.LocationSharing
import ru.galrivio.location.internal.data.storage.automatic.location.update.AutomaticLocationUpdateStorage
import ru.galrivio.location.internal.di.Singleton

/**
 * Объединяет чтение данных и слушатель изменений контент-провайдеров siblings-приложений.
 *
 * На любое изменение в провайдере sibling происходит синхронизация: если у siblings найдено
 * более свежее значение, оно выставляется в локальное хранилище (automaticLocationUpdateStorage).
 */
@Singleton
internal class AutomaticLocationUpdateSyncManager @Inject constructor(
    private val applicationContext: Context,
    private val automaticLocationUpdateStorage: AutomaticLocationUpdateStorage,
    private val coroutineScope: CoroutineScope,
    private val analytics: LocationAnalyticsService?
) {

    /**
     * Computed once at construction; when it is empty, observeSiblings registers nothing and
     * syncFreshest returns immediately.
     */
    private val siblings: List<String> = LocationSharing.siblingsOf(applicationContext.packageName)
    private val syncFreshestMutex = Mutex()
    /**
     * The handler delivers onChange on the main thread, and the callback only launches a
     * coroutine, so no query runs there; the uri is ignored, so any change resyncs every sibling.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            coroutineScope.launch { syncFreshest() }
        }
    }

    /**
     * Подписка на изменения данных местоположения в провайдерах siblings.
     */
    fun observeSiblings() {
        // Siblings whose provider does not resolve, or resolves to another package, are skipped
        // here and are not registered by any other code in this class; the second argument to
        // registerContentObserver also covers descendant URIs.
        siblings.forEach {
            val sharingAuthority = resolvedAuthorityFor(it) ?: return@forEach
            val contentUri = AutomaticLocationUpdateSharing.contentUri(sharingAuthority)
            try {
                applicationContext.contentResolver
                    .registerContentObserver(contentUri, true, observer)
            } catch (t: Throwable) {
                // A failed registration is reported and the loop moves on to the remaining
                // siblings.
                analytics?.nonFatal(t)
            }
        }
    }

    /**
     * Чтение данных siblings, поиск самого свежего обновления местоположения и выставление
     * в локальное хранилище, если оно новее текущего.
     */
    suspend fun syncFreshest() {
        if (siblings.isEmpty()) return

        // The lock spans read, compare and write, so two overlapping runs cannot both see the same
        // stored value and let an older result overwrite a newer one.
        syncFreshestMutex.withLock {
            withContext(Dispatchers.IO) {
                val current = automaticLocationUpdateStorage.data.first()
                // Unreadable siblings drop out through mapNotNull; on equal timestamps maxByOrNull
                // keeps the first sibling in list order.
                val freshest = siblings
                    .mapNotNull { siblingPackage -> readAutomaticLocationUpdate(siblingPackage) }
                    .maxByOrNull(AutomaticLocationUpdate::timestamp)
                // Example: stored timestamp 100, siblings at 90 and 120, so 120 is written; if
                // both were at most 100, storage stays untouched.
                if (freshest != null && isNewer(freshest, current)) {
                    automaticLocationUpdateStorage.store.updateData { freshest }
                }
            }
        }
    }

    private fun isNewer(fresher: AutomaticLocationUpdate, current: AutomaticLocationUpdate?): Boolean {
        // Equal timestamps count as not newer, so an identical value is never rewritten.
        return if (current == null) true else fresher.timestamp > current.timestamp
    }

    /**
     * Checked again on every read, not just at registration, so a provider now owned by another
     * package stops being read.
     */
    private fun resolvedAuthorityFor(siblingPackage: String): String? {
        val sharingAuthority = AutomaticLocationUpdateSharing.authorityFor(siblingPackage)

        val providerInfo = applicationContext.packageManager
            .resolveContentProvider(sharingAuthority, 0) ?: return null

        // Провайдер с этим authority может принадлежать другому приложению;
        // данные читаются только у ожидаемого sibling-приложения с той же подписью.
        if (providerInfo.packageName != siblingPackage) return null
        if (!LocationSharing.isSignedLikeSelf(applicationContext, siblingPackage)) return null
        return sharingAuthority
    }

    private fun readAutomaticLocationUpdate(siblingPackage: String): AutomaticLocationUpdate? {
        val sharingAuthority = resolvedAuthorityFor(siblingPackage) ?: return null
        val contentUri =
            AutomaticLocationUpdateSharing.contentUri(sharingAuthority)
        return try {
            queryAutomaticLocationUpdate(contentUri)
        } catch (t: Throwable) {
            analytics?.nonFatal(t)
            null
        }
    }

    /**
     * A null or empty cursor, a missing column or a null value all give null; a decode exception
     * propagates to the catch in readAutomaticLocationUpdate, and use closes the cursor on every
     * path.
     */
    private fun queryAutomaticLocationUpdate(contentUri: Uri): AutomaticLocationUpdate? {
        return applicationContext.contentResolver.query(contentUri, null, null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val columnIndex = cursor
                    .getColumnIndex(AutomaticLocationUpdateSharing.COLUMN_AUTOMATIC_LOCATION_UPDATE)
                if (columnIndex < 0) return@use null
                val serializedAutomaticLocationUpdate = cursor.getString(columnIndex)
                    ?: return@use null

                AutomaticLocationUpdateSharing.json.decodeFromString(
                    AutomaticLocationUpdate.serializer(),
                    serializedAutomaticLocationUpdate
                )
            }
    }
}
