package com.app.rusmammals.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;

import java.util.List;

@Dao
public interface EntryDao {

    /**
     * Entries whose specieId matches no specie row are dropped by the inner join. Room maps the
     * aliased columns to SpecieEntry fields by name.
     */
    @Query("SELECT Entry.imageId, Entry.id AS entryId, Entry.specieId, Entry.dron, Entry.placeDescription, Entry.author, specie.code specieCode, specie.name, specie.engName FROM Entry INNER JOIN specie ON Entry.specieId = specie.id")
    LiveData<List<SpecieEntry>> getAll();

    @Insert
    Long insert(Entry entry);

    @Query("SELECT * FROM entry")
    public List<Entry> getAllSync();

    @Update
    void update(Entry entry);

    @Delete
    void delete(Entry entry);

    @Delete
    void deleteEntries(Entry... entries);

    @Query("DELETE FROM entry")
    public void deleteAll();

    /**
     * Null, empty and whitespace-only authors are skipped, and each distinct value appears once.
     */
    @Query("SELECT DISTINCT author FROM entry WHERE author IS NOT NULL AND TRIM(author) != ''")
    List<String> getAuthors();

    @Query("SELECT DISTINCT placeDescription FROM entry WHERE placeDescription IS NOT NULL AND TRIM(placeDescription) != ''")
    List<String> getPlaceDescriptions();
}
