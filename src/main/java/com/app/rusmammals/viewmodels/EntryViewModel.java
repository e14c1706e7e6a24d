/*
 * Gives screens access to stored observation entries through an AndroidViewModel, so one
 * repository serves a screen across its configuration changes.
 */
package com.app.rusmammals.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;
import com.app.rusmammals.repositories.EntryRepository;

import java.util.List;

/**
 * Passes every call to EntryRepository, which this ViewModel creates and owns.
 */
public class EntryViewModel extends AndroidViewModel {
    private final EntryRepository entryRepository;

    public EntryViewModel(@NonNull Application application) {
        super(application);
        // Built from the Application rather than an Activity, so the repository does not hold a
        // screen.
        entryRepository = new EntryRepository(application);
    }

    public LiveData<List<SpecieEntry>> getAll() {
        return entryRepository.getAll();
    }

    /**
     * Returns plain Entry rows at once instead of observable SpecieEntry joins, so the caller
     * waits for the query.
     */
    public List<Entry> getAllSync() {
        return entryRepository.getAllSync();
    }

    public void insert(Entry entry) {
        entryRepository.insert(entry);
    }

    public void update(Entry entry) {
        entryRepository.update(entry);
    }

    public void delete(Entry entry) {
        entryRepository.delete(entry);
    }
}
