/*
 * Room data access interface for the `job_titles` table, with a replacing batch insert, delete, a
 * full read and a lookup by id.
 */
package com.evvonia.nativeandroid.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evvonia.nativeandroid.database.dbo.JobTitleDBO;

import java.util.ArrayList;
import java.util.List;

@Dao
public interface JobTitleDao {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ArrayList<JobTitleDBO> jobTitles);

    @Delete
    void delete(JobTitleDBO jobTitle);

    @Query("SELECT * FROM job_titles")
    List<JobTitleDBO> getAll();

    /**
     * Returns null when no row has the given id.
     */
    @Query("SELECT * FROM job_titles WHERE id = :titleId")
    JobTitleDBO getJobTitleById(int titleId);
}
