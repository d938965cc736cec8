/*
 * Keeps the one saved placemark in an app-wide DataStore and exposes its current value, or null,
 * as a flow. Each write replaces the stored value and then tells PlacemarkProvider that the data
 * changed.
 */
package ru.galrivio.location.internal.data.storage.placemark

import android.content.Context
import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.Flow
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.internal.data.storage.placemark.sharing.PlacemarkProvider
import ru.galrivio.location.internal.di.Singleton

@Inject
@Singleton
class PlacemarkStorage(
    private val applicationContext: Context,
) {

    val store: DataStore<Placemark?> = applicationContext.placemarkDataStore

    val data: Flow<Placemark?> = store.data

    suspend fun set(placemark: Placemark) {
        store.updateData { placemark }
        // This runs only after updateData has finished, so anything that reacts to the notice
        // reads the new value.
        PlacemarkProvider.notifyChanged(applicationContext)
    }
}
