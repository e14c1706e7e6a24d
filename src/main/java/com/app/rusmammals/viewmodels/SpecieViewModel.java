/*
 * Gives UI code access to Specie storage by forwarding calls to a SpecieRepository built from the
 * application, including lookups between species ids and names.
 */
package com.app.rusmammals.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.app.rusmammals.entities.Specie;
import com.app.rusmammals.repositories.SpecieRepository;

import java.util.List;

/**
 * ViewModel для работы с видами животных
 */
public class SpecieViewModel extends AndroidViewModel {
    private SpecieRepository specieRepository;
    /**
     * Fetched once in the constructor, so every getAll call returns the same LiveData instance for
     * as long as this view model lives.
     */
    private LiveData<List<Specie>> data;

    public SpecieViewModel(@NonNull Application application) {
        super(application);
        specieRepository = new SpecieRepository(application);
        data = specieRepository.getAll();
    }

    /**
     * Returns whatever Long the repository reports for the insert.
     */
    public Long insert(Specie specie) {
        return specieRepository.insert(specie);
    }

    public Specie findById(Long id) {
        return specieRepository.findById(id);
    }

    public void deleteAll() {
        specieRepository.deleteAll();
    }

    public void replaceAll(List<Specie> list) {
        specieRepository.replaceAll(list);
    }

    public LiveData<List<Specie>> getAll() {
        return data;
    }

    /**
     * findNameById and findIdByName map between ids and names in opposite directions, using the
     * repository's lookups.
     */
    public String findNameById(Long id) {
        return specieRepository.findNameById(id);
    }

    public List<String> getAllNames() {
        return specieRepository.getAllNames();
    }

    public Long findIdByName(String name) {
        return specieRepository.findIdByName(name);
    }
}
