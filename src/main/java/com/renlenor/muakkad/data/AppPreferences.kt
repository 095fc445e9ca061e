package com.renlenor.muakkad.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per process for the file "muakkad"; open it only through this property.
 */
val Context.store: DataStore<Preferences> by preferencesDataStore(name = "muakkad")
