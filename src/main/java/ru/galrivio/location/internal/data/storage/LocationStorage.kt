/*
 * Wraps the shared LocationStorage preferences DataStore in typed read, write and remove calls,
 * with reads exposed as a Flow that falls back to a default the caller supplies.
 */
package ru.galrivio.location.internal.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.internal.di.Singleton

/**
 * Gives every Context one shared preferences DataStore. The delegate caches one instance, so never
 * open this file elsewhere.
 */
internal val Context.locationStorageDataStore by preferencesDataStore(name = "LocationStorage")

@Singleton
internal class LocationStorage @Inject constructor(
    val context: Context,
) {
    private val dataStore: DataStore<Preferences> = context.locationStorageDataStore

    // Emits default while the key is absent, and emits again on every update to the store, even
    // when this key is unchanged.
    fun <T> getValue(key: Preferences.Key<T>, default: T): Flow<T> =
        dataStore.data.map { it[key] ?: default }

    suspend fun <T> setValue(key: Preferences.Key<T>, value: T) {
        // Suspends until the edit has been written to the store.
        dataStore.edit { it[key] = value }
    }

    suspend fun <T> removeValue(key: Preferences.Key<T>) {
        dataStore.edit { it.remove(key) }
    }
}
