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
     * aliased columns to SpecieEntry fields by name: the entry's author becomes creator, while
     * author is the species' author.
     */
    @Query("SELECT Entry.id, Entry.localId, Entry.latitude, Entry.longitude, Entry.accuracy, Entry.isLoaded, Entry.animalCount, Entry.comment, Entry.photos, Entry.sounds, Entry.dataSource, Entry.determinationMethod, Entry.characterData, Entry.dateOfObservation, Entry.placeDescription, Entry.author AS creator, Entry.specieId, specie.ruName, specie.latName, specie.squad, specie.family, specie.genus, specie.isEu, specie.description, specie.isAlien, specie.nomen, specie.epid, specie.agricultural, specie.rfStatus, specie.descYear, specie.author FROM Entry INNER JOIN specie ON Entry.specieId = specie.id")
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
