/*
 * Queries for stored points: insert one, delete or read one task's points (read in ascending id,
 * which is insertion order), or read every stored point.
 */
package com.brilaro.myrai_apppartner.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** The location points per task; LocationDao_Impl implements it. */
@Dao
interface LocationDao {
    @Insert
    fun insertLocationData(locationModel: LocationModel)

    /**
     * A null taskId deletes nothing, because in SQL a comparison with NULL is never true.
     */
    @Query("DELETE FROM location WHERE taskid = :taskId")
    fun delete(taskId: String?)

    @Query("SELECT * FROM location WHERE taskid = :taskId order by id asc")
    fun getLocationData(taskId: String?): List<LocationModel>

    @Query("SELECT * FROM location")
    fun getAllLocationData(): List<LocationModel>
}
