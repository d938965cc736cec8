/*
 * Gives every Context one shared preferences DataStore.
 */
package ru.galrivio.location.internal.data.storage

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate caches one instance, so never open this file elsewhere.
 */
internal val Context.locationStorageDataStore by preferencesDataStore(name = "LocationStorage")
