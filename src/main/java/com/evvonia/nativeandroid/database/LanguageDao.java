/*
 * Room data access interface for the `languages` table, with a replacing batch insert, delete and
 * three reads.
 */
package com.evvonia.nativeandroid.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evvonia.nativeandroid.database.dbo.LanguageDBO;

import java.util.ArrayList;
import java.util.List;

@Dao
public interface LanguageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ArrayList<LanguageDBO> languages);

    @Delete
    void delete(LanguageDBO language);

    @Query("SELECT * FROM languages")
    List<LanguageDBO> getAll();

    /**
     * Room expands the array into one placeholder per element. Only rows with active = 1 whose
     * apiId is in the array are returned.
     */
    @Query("SELECT * FROM languages WHERE active = 1 AND apiId IN (:acceptedCodes)")
    List<LanguageDBO> getAllSupported(int[] acceptedCodes);

    @Query("SELECT * FROM languages WHERE id = :id")
    LanguageDBO getLanguageById(int id);
}
