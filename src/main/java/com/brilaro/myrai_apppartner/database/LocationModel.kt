package com.brilaro.myrai_apppartner.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One stored location point of a task, a row of the table `location`. */
@Entity(tableName = "location")
data class LocationModel(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int = 0,
    @ColumnInfo(name = "taskid")
    var taskId: String? = null,
    @ColumnInfo(name = "staffid")
    var staffId: String? = null,
    @ColumnInfo(name = "latitude")
    var latitude: Double? = null,
    @ColumnInfo(name = "longitude")
    var longitude: Double? = null,
    @ColumnInfo(name = "time")
    var time: String? = null,
    @ColumnInfo(name = "alt")
    var alt: Double? = null
)
