/*
 * Wraps the automatic location update data store as an injected singleton that exposes its value
 * stream and writes new values, notifying AutomaticLocationUpdateProvider after each write.
 */
package ru.galrivio.location.internal.data.storage.automatic.location.update

import android.content.Context
import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.Flow
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.internal.data.model.AutomaticLocationUpdate
import ru.galrivio.location.internal.data.storage.automatic.location.update.sharing.AutomaticLocationUpdateProvider
import ru.galrivio.location.internal.di.Singleton

@Singleton
@Inject
internal class AutomaticLocationUpdateStorage(private val applicationContext: Context) {

    val store: DataStore<AutomaticLocationUpdate?> = applicationContext.automaticLocationUpdateDataStore

    val data: Flow<AutomaticLocationUpdate?> = store.data

    suspend fun set(value: Boolean) {
        // Replaces the whole record whatever it held before and stamps the write time in epoch
        // milliseconds; set(true) at 1000 ms stores value true with time 1000.
        store.updateData {
            AutomaticLocationUpdate(value, System.currentTimeMillis())
        }
        // Runs only after updateData has persisted, so if the write throws, no notification is
        // sent.
        AutomaticLocationUpdateProvider.notifyChanged(applicationContext)
    }
}
