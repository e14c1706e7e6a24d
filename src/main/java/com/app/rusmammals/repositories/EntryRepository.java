/*
 * Wraps the entry DAO so that callers never touch it on their own thread. Write methods start a
 * one-shot AsyncTask and return at once, without waiting for the write. Read methods start a task
 * and block on get() until its background result is ready. Every task gets the same DAO reference,
 * taken from the shared database instance in the constructor. With the default serial executor of
 * AsyncTask.execute, tasks run one at a time in the order they were submitted. So a blocking read
 * issued after a write sees that write. If a read is interrupted or its task fails, the stack
 * trace is printed and the read returns null.
 */
package com.app.rusmammals.repositories;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.app.rusmammals.RusMammalsDatabase;
import com.app.rusmammals.daos.EntryDao;
import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.SpecieEntry;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class EntryRepository {

    /**
     * Set once in the constructor and passed to every task below, so no task has to look the DAO
     * up again.
     */
    private EntryDao entryDao;

    public EntryRepository(Context context){
        RusMammalsDatabase database = RusMammalsDatabase.getInstance(context);
        entryDao = database.entryDao();
    }

    /**
     * Returns before the row is written. Because queued tasks run in submission order, a later
     * getAllSync call still reflects this insert.
     */
    public void insert(Entry entry){
        new InsertEntryAsyncTask(entryDao).execute(entry);
    }

    public void update(Entry entry){
        new UpdateEntryAsyncTask(entryDao).execute(entry);
    }

    public void delete(Entry entry){
        new DeleteEntryAsyncTask(entryDao).execute(entry);
    }

    /**
     * The whole varargs array goes to the DAO in one background call, so deleteEntries(a, b)
     * removes both entries in a single task. Called with no arguments, the DAO receives an empty
     * array.
     */
    public void deleteEntries(Entry... entries){
        new DeleteEntriesAsyncTask(entryDao).execute(entries);
    }

    public void deleteAll(){
        new DeleteAllEntriesAsyncTask(entryDao).execute();
    }

    /**
     * The task's result type is LiveData itself, so get() returns the observable holder and not a
     * snapshot of rows. Callers must still handle the null returned on interruption or task
     * failure.
     */
    public LiveData<List<SpecieEntry>> getAll(){
        try {
            return new GetAllAsyncTask(entryDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<String> getPlaceDescriptions(){
        try {
            return new GetPlaceDescriptionsAsyncTask(entryDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<String> getAuthors(){
        try {
            return new GetAuthorsAsyncTask(entryDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike getAll, this waits for a plain list, so the caller gets the rows as they stand when
     * the queued task runs. Returns null on failure.
     */
    public List<Entry> getAllSync(){
        try {
            return new GetAllEntriesSyncTask(entryDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static class InsertEntryAsyncTask extends AsyncTask<Entry, Void, Void>{

        private EntryDao entryDao;

        InsertEntryAsyncTask(EntryDao entryDao){
            this.entryDao = entryDao;
        }

        /**
         * Only the first argument is used. insert always passes exactly one entry; an empty
         * argument array would throw ArrayIndexOutOfBoundsException on the worker thread.
         */
        @Override
        protected Void doInBackground(Entry... entries) {
            this.entryDao.insert(entries[0]);
            return null;
        }

    }

    private static class UpdateEntryAsyncTask extends AsyncTask<Entry, Void, Void>{

        private EntryDao entryDao;

        UpdateEntryAsyncTask(EntryDao entryDao){
            this.entryDao = entryDao;
        }

        @Override
        protected Void doInBackground(Entry... entries) {
            this.entryDao.update(entries[0]);
            return null;
        }

    }

    private static class DeleteEntryAsyncTask extends AsyncTask<Entry, Void, Void>{

        private EntryDao entryDao;

        DeleteEntryAsyncTask(EntryDao entryDao){
            this.entryDao = entryDao;
        }

        @Override
        protected Void doInBackground(Entry... entries) {
            this.entryDao.delete(entries[0]);
            return null;
        }

    }

    private static class DeleteEntriesAsyncTask extends AsyncTask<Entry, Void, Void>{

        private EntryDao entryDao;

        public DeleteEntriesAsyncTask(EntryDao entryDao){
            this.entryDao = entryDao;
        }

        /**
         * Forwards the entire array rather than its first element, which is what lets
         * deleteEntries remove many rows at once.
         */
        @Override
        protected Void doInBackground(Entry... entries) {
            entryDao.deleteEntries(entries);
            return null;
        }

    }

    private static class DeleteAllEntriesAsyncTask extends AsyncTask<Void, Void, Void>{

        private final EntryDao entryDao;

        public DeleteAllEntriesAsyncTask(EntryDao entryDao){
            this.entryDao = entryDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            entryDao.deleteAll();
            return null;
        }

    }

    private static class GetAllAsyncTask extends AsyncTask<Void, Void, LiveData<List<SpecieEntry>>>{

        private EntryDao entryDao;

        public GetAllAsyncTask(EntryDao entryDao) {
            this.entryDao = entryDao;
        }

        @Override
        protected LiveData<List<SpecieEntry>> doInBackground(Void... voids) {
            return this.entryDao.getAll();
        }

    }

    private static class GetPlaceDescriptionsAsyncTask extends AsyncTask<Void, Void, List<String>>{

        private final EntryDao entryDao;

        public GetPlaceDescriptionsAsyncTask(EntryDao entryDao) {
            this.entryDao = entryDao;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            return entryDao.getPlaceDescriptions();
        }

    }

    private static class GetAuthorsAsyncTask extends AsyncTask<Void, Void, List<String>>{

        private final EntryDao entryDao;

        public GetAuthorsAsyncTask(EntryDao entryDao) {
            this.entryDao = entryDao;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            return entryDao.getAuthors();
        }

    }

    private static class GetAllEntriesSyncTask extends AsyncTask<Void, Void, List<Entry>> {
        private final EntryDao entryDao;
        public GetAllEntriesSyncTask(EntryDao entryDao){
            this.entryDao = entryDao;
        }
        @Override
        protected List<Entry> doInBackground(Void... voids) {
            return entryDao.getAllSync();
        }
    }

}
