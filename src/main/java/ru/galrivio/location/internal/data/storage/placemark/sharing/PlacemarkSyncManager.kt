/*
 * Keeps the local Placemark in step with sibling apps by reading each sibling's content provider
 * and storing the newest one. observeSiblings registers one shared ContentObserver on every
 * resolvable sibling URI. Each change notification launches syncFreshest on the injected scope.
 * syncFreshest takes the mutex, reads the current stored value, queries all siblings, and writes
 * only a strictly newer result.
 */
package ru.galrivio.location.internal.data.storage.placemark.sharing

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
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.internal.data.storage.LocationSharing
import ru.galrivio.location.internal.data.storage.placemark.PlacemarkStorage
import ru.galrivio.location.internal.di.Singleton

/**
 * Синхронизирует Placemark между сиблинг-приложениями: наблюдает за их content provider'ами
 * и через [syncFreshest] забирает самый свежий Placemark сиблинга в локальное хранилище,
 * если он новее текущего.
 *
 * Если сиблингов нет, [syncFreshest] ничего не делает.
 */
@Singleton
class PlacemarkSyncManager @Inject constructor(
    private val applicationContext: Context,
    private val placemarkStorage: PlacemarkStorage,
    private val coroutineScope: CoroutineScope,
    private val analytics: LocationAnalyticsService?
) {

    /**
     * Computed once at construction; an empty list makes syncFreshest return immediately and
     * observeSiblings register nothing.
     */
    private val siblings = LocationSharing.siblingsOf(applicationContext.packageName)
    /**
     * Serializes whole sync passes so two notifications cannot interleave their read-compare-write
     * steps.
     */
    private val syncFreshestMutex = Mutex()

    /**
     * One observer instance serves every sibling URI. Its handler runs onChange on the main
     * thread, so the IO work is pushed into a coroutine.
     */
    private val observer = object : ContentObserver(
        Handler(Looper.getMainLooper())
    ) {
        override fun onChange(
            selfChange: Boolean,
            uri: Uri?
        ) {
            // Ничего не делаем с данными uri observer
            coroutineScope.launch { syncFreshest() }
        }
    }

    /**
     * Регистрирует наблюдатель на content provider каждого сиблинга; при изменении
     * вызывается [syncFreshest]. Ошибки регистрации отправляются в аналитику.
     */
    fun observeSiblings() {
        // A sibling whose provider does not resolve, or resolves to another package, is skipped
        // without an analytics report.
        siblings.forEach { packageName ->
            val authority = resolvedAuthorityFor(packageName) ?: return@forEach
            val contentUri = PlacemarkSharing.contentUri(authority)
            try {
                applicationContext.contentResolver.registerContentObserver(
                    contentUri,
                    true, // notifyForDescendants
                    observer
                )
            } catch (throwable: Throwable) {
                // A failed registration is reported, and the loop continues with the remaining
                // siblings.
                analytics?.nonFatal(throwable)
            }
        }
    }

    /**
     * Опрашивает каждый сиблинг, выбирает самый свежий Placemark и сохраняет его локально,
     * если он новее текущего.
     */
    suspend fun syncFreshest() {
        if (siblings.isEmpty()) return
        syncFreshestMutex.withLock {
            withContext(Dispatchers.IO) {
                // Read under the lock, so the comparison uses the value left by any previous pass.
                val currentPlacemark = placemarkStorage.data.first()

                // Unreadable siblings drop out as null. For example, timestamps 100 and 250
                // against a current 200 give 250, which is then stored. On a tie, maxByOrNull
                // keeps the first sibling in list order.
                val freshest = siblings
                    .mapNotNull { packageName -> readPlacemark(packageName) }
                    .maxByOrNull { placemark -> placemark.timestamp.toEpochMilli() }

                // freshest is null when no sibling returned data, and then nothing is written.
                if (freshest != null && isNewer(freshest, currentPlacemark)) {
                    placemarkStorage.store.updateData { freshest }
                }
            }
        }
    }

    /**
     * An equal timestamp is not newer, so repeated notifications do not rewrite the same data. A
     * missing current value is always replaced.
     */
    private fun isNewer(
        freshest: Placemark,
        current: Placemark?
    ): Boolean = current == null || (freshest.timestamp.toEpochMilli() > current.timestamp.toEpochMilli())

    /**
     * Возвращает authority провайдера сиблинга, если провайдер существует и принадлежит
     * этому пакету, иначе null.
     */
    private fun resolvedAuthorityFor(siblingPackage: String): String? {
        val authority = PlacemarkSharing.authorityFor(siblingPackage)
        val info = applicationContext.packageManager.resolveContentProvider(authority, 0) ?: return null
        // Requiring the provider's owner to equal the sibling package, signed like this app, means
        // data is read only from that package's provider.
        if (info.packageName != siblingPackage) return null
        if (!LocationSharing.isSignedLikeSelf(applicationContext, siblingPackage)) return null
        return authority
    }

    /**
     * Читает Placemark сиблинга. При ошибке отправляет её в аналитику и возвращает null.
     */
    private fun readPlacemark(siblingPackage: String): Placemark? {
        val authority = resolvedAuthorityFor(siblingPackage) ?: return null
        val contentUri = PlacemarkSharing.contentUri(authority)
        // Any Throwable from the query or JSON decoding becomes null, so one bad sibling cannot
        // abort the whole pass.
        return try {
            queryPlacemark(contentUri)
        } catch (throwable: Throwable) {
            analytics?.nonFatal(throwable)
            null
        }
    }

    private fun queryPlacemark(contentUri: Uri): Placemark? {
        // A null cursor yields null. Only the first row's "placemark" column is decoded, and use
        // closes the cursor on every path.
        return applicationContext.contentResolver.query(contentUri, null, null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val columnIndex = cursor.getColumnIndex(PlacemarkSharing.COLUMN_PLACEMARK)
                if (columnIndex < 0) return@use null
                val serialized = cursor.getString(columnIndex) ?: return@use null
                PlacemarkSharing.json.decodeFromString(Placemark.serializer(), serialized)
            }
    }
}
