package com.renlenor.muakkad.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ReceiptEntity::class, MatchResultEntity::class], version = 12, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun receipts(): ReceiptDao

    abstract fun matchResults(): MatchResultDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process; AppDatabase_Impl is found by name. */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "muakkad.db")
                    .build()
                    .also { instance = it }
            }
    }
}
