package com.app.rusmammals.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.app.rusmammals.entities.Specie;

import java.util.List;

@Dao
public interface SpecieDao {

    @Query("SELECT * FROM specie ORDER BY sort")
    LiveData<List<Specie>> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insert(Specie specie);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Specie> species);

    @Query("SELECT * FROM specie WHERE id = :id")
    Specie findById(Long id);

    @Query("DELETE FROM specie")
    void deleteAll();

    /**
     * The old list is dropped and the new one stored in one transaction, so readers never see a
     * half-replaced catalogue.
     */
    @Transaction
    default void replaceAll(List<Specie> species) {
        deleteAll();
        insertAll(species);
    }

    @Query("SELECT ruName FROM specie WHERE ruName IS NOT NULL ORDER BY sort")
    List<String> getAllRuNames();

    @Query("SELECT latName FROM specie WHERE latName IS NOT NULL ORDER BY sort")
    List<String> getAllLatNames();

    @Query("SELECT ruName FROM specie WHERE id = :id")
    String findRuNameById(Long id);

    /**
     * Matches the Russian or the Latin name exactly; null when neither matches.
     */
    @Query("SELECT id FROM specie WHERE ruName = :name OR latName = :name LIMIT 1")
    Long findByName(String name);
}
