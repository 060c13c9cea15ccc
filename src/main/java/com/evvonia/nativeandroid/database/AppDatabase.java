package com.evvonia.nativeandroid.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.evvonia.nativeandroid.database.dbo.CountryDBO;
import com.evvonia.nativeandroid.database.dbo.JobTitleDBO;
import com.evvonia.nativeandroid.database.dbo.LanguageDBO;
import com.evvonia.nativeandroid.database.dbo.PendingUploadDBO;
import com.evvonia.nativeandroid.database.helpers.DbTypeConverter;
import com.evvonia.nativeandroid.utils.EvvoniaConfig;

/**
 * The app's Room database. Countries, job titles and languages are seeded by SplashActivity; the
 * pending uploads are the desk logs waiting for NewDeskLogService.
 */
@Database(
        entities = {CountryDBO.class, JobTitleDBO.class, LanguageDBO.class, PendingUploadDBO.class},
        version = EvvoniaConfig.appDataBaseVersion)
@TypeConverters(DbTypeConverter.class)
public abstract class AppDatabase extends RoomDatabase {

  private CountryDao countryDaoImpl;
  private JobTitleDao jobTitleDaoImpl;

  public abstract LanguageDao languageDao();

  public abstract PendingUploadDao pendingUploadDao();

  /**
   * Not abstract on purpose: the checked-in CountryDao_Impl is the implementation, so Room does
   * not generate a second one.
   */
  public synchronized CountryDao countryDao() {
    if (countryDaoImpl == null) countryDaoImpl = new CountryDao_Impl(this);
    return countryDaoImpl;
  }

  /** Not abstract on purpose, like countryDao: returns the checked-in JobTitleDao_Impl. */
  public synchronized JobTitleDao jobTitleDao() {
    if (jobTitleDaoImpl == null) jobTitleDaoImpl = new JobTitleDao_Impl(this);
    return jobTitleDaoImpl;
  }

  /**
   * A new instance on every call: AppInstance keeps the first one for the whole process (myDB),
   * while other callers close the one they got. A schema version change recreates the tables.
   */
  public static AppDatabase getAppDatabase(Context context) {
    return Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, EvvoniaConfig.EVVONIA_DATABASE)
        .fallbackToDestructiveMigration()
        .build();
  }
}
