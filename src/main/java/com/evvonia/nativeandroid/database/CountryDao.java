package com.evvonia.nativeandroid.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evvonia.nativeandroid.database.dbo.CountryDBO;

import java.util.ArrayList;
import java.util.List;

/**
 * Implemented by the checked-in CountryDao_Impl, which AppDatabase returns itself; the signatures
 * and queries here must stay in step with that class.
 */
@Dao
public interface CountryDao {

    /**
     * A country whose key already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ArrayList<CountryDBO> countries);

    @Delete
    void delete(CountryDBO country);

    @Query("SELECT * FROM countries")
    List<CountryDBO> getAll();

    /**
     * Returns null when no country has this id.
     */
    @Query("SELECT * FROM countries WHERE id = :countryId")
    CountryDBO queryById(int countryId);
}
