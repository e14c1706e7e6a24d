package com.app.rusmammals;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.app.rusmammals.daos.EntryDao;
import com.app.rusmammals.daos.MyObjectDao;
import com.app.rusmammals.daos.SpecieDao;
import com.app.rusmammals.daos.TokenDao;
import com.app.rusmammals.entities.CharacterDataConverter;
import com.app.rusmammals.entities.DataSourceConverter;
import com.app.rusmammals.entities.DeterminationMethodConverter;
import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.LocalDateConverter;
import com.app.rusmammals.entities.LocalDateTimeConverter;
import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.entities.Specie;
import com.app.rusmammals.entities.Token;

/**
 * The app's local Room database, one instance per process.
 */
@Database(entities = {Entry.class, Specie.class, MyObject.class, Token.class}, version = 1, exportSchema = false)
@TypeConverters({LocalDateConverter.class, LocalDateTimeConverter.class, DataSourceConverter.class,
        DeterminationMethodConverter.class, CharacterDataConverter.class})
public abstract class RusMammalsDatabase extends RoomDatabase {
    private static RusMammalsDatabase instance;

    public abstract EntryDao entryDao();

    public abstract SpecieDao specieDao();

    public abstract MyObjectDao myObjectDao();

    public abstract TokenDao tokenDao();

    public static synchronized RusMammalsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(),
                    RusMammalsDatabase.class, "rusmammals_database").build();
        }
        return instance;
    }
}
