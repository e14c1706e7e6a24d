/*
 * Gives access to the specie table through the DAO, mostly via AsyncTasks whose results the caller
 * waits for with get(). The LiveData of all species is fetched once in the constructor and handed
 * out unchanged afterwards. deleteAll is fire-and-forget, and replaceAll calls the DAO directly.
 * On interruption or task failure the reads return a fallback value: null for object and id
 * lookups, an empty list for names, and an empty string for a single name.
 */
package com.app.rusmammals.repositories;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.app.rusmammals.RusMammalsDatabase;
import com.app.rusmammals.daos.SpecieDao;
import com.app.rusmammals.entities.Specie;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class SpecieRepository {

    private SpecieDao specieDao;
    /**
     * Fetched once in the constructor; getAll returns this same instance every time instead of
     * querying again.
     */
    private LiveData<List<Specie>> data;

    public SpecieRepository(Context context) {
        RusMammalsDatabase database = RusMammalsDatabase.getInstance(context);
        specieDao = database.specieDao();
        data = specieDao.getAll();
    }

    /**
     * Blocks until the background insert finishes and returns the Long the DAO produced, or null
     * on interruption or task failure.
     */
    public Long insert(Specie specie) {
        try {
            return new InsertSpecieAsyncTask(specieDao).execute(specie).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public Specie findById(Long id) {
        try {
            return new FindSpecieByIdAsyncTask(specieDao).execute(id).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void deleteAll() {
        new DeleteAllAsyncTask(specieDao).execute();
    }

    /**
     * Runs on the calling thread with no task. It does not queue behind pending tasks, and it
     * returns only after the DAO call completes.
     */
    public void replaceAll(List<Specie> species){
        specieDao.replaceAll(species);
    }

    public LiveData<List<Specie>> getAll() {
        return data;
    }

    /**
     * Returns an empty list, not null, on failure, so callers can iterate over the result without
     * a null check.
     */
    public List<String> getAllNames(){
        try {
            return new GetAllNamesAsyncTask(specieDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Resolves the name through findRuNameById only, and returns an empty string if the wait is
     * interrupted or the task fails.
     */
    public String findNameById(Long id){
        try {
            return new FindNameByIdAsyncTask(specieDao).execute(id).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the Long from the DAO's findByName, or null on interruption or task failure.
     */
    public Long findIdByName(String taxon){
        try {
            return new FindIdByNameAsyncTask(specieDao).execute(taxon).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static class InsertSpecieAsyncTask extends AsyncTask<Specie, Void, Long> {

        private SpecieDao specieDao;

        InsertSpecieAsyncTask(SpecieDao specieDao){
            this.specieDao = specieDao;
        }

        @Override
        protected Long doInBackground(Specie... species) {
            return specieDao.insert(species[0]);
        }

    }

    private static class FindSpecieByIdAsyncTask extends AsyncTask<Long, Void, Specie> {

        private SpecieDao specieDao;

        FindSpecieByIdAsyncTask(SpecieDao specieDao) {
            this.specieDao = specieDao;
        }

        @Override
        protected Specie doInBackground(Long... longs) {
            return specieDao.findById(longs[0]);
        }

    }

    private static class DeleteAllAsyncTask extends AsyncTask<Void, Void, Void> {

        private SpecieDao specieDao;

        DeleteAllAsyncTask(SpecieDao specieDao) {
            this.specieDao = specieDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            specieDao.deleteAll();
            return null;
        }
    }

    private static class GetAllNamesAsyncTask extends AsyncTask<Void, Void, List<String>> {

        private final SpecieDao specieDao;

        public GetAllNamesAsyncTask(SpecieDao specieDao) {
            this.specieDao = specieDao;
        }

        /**
         * Appends the getAllLatNames result to the list returned by getAllRuNames, so that list
         * must accept addAll. For 3 names from each query the result holds 6 entries, the
         * getAllRuNames ones first. Names found in both lists are kept twice.
         */
        @Override
        protected List<String> doInBackground(Void... voids) {
            List<String> names = specieDao.getAllRuNames();
            names.addAll(specieDao.getAllLatNames());
            return names;
        }
    }

    private static class FindNameByIdAsyncTask extends AsyncTask<Long, Void, String> {

        private final SpecieDao specieDao;

        public FindNameByIdAsyncTask(SpecieDao specieDao) {
            this.specieDao = specieDao;
        }

        @Override
        protected String doInBackground(Long... longs) {
            return specieDao.findRuNameById(longs[0]);
        }
    }

    private static class FindIdByNameAsyncTask extends AsyncTask<String, Void, Long> {

        private final SpecieDao specieDao;

        public FindIdByNameAsyncTask(SpecieDao specieDao) {
            this.specieDao = specieDao;
        }

        @Override
        protected Long doInBackground(String... strings) {
            return specieDao.findByName(strings[0]);
        }
    }

}
