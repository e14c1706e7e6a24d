/*
 * Routes every MyObject operation on the DAO through a one-shot AsyncTask. Writes return as soon
 * as their task is queued. Reads block the caller with get() and return null if the wait is
 * interrupted or the task fails. All tasks share the DAO taken from the database singleton in the
 * constructor. Under the default serial executor they run in submission order, so a read issued
 * after a write sees that write.
 */
package com.app.rusmammals.repositories;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.app.rusmammals.RusMammalsDatabase;
import com.app.rusmammals.daos.MyObjectDao;
import com.app.rusmammals.entities.MyObject;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class MyObjectRepository {

    private MyObjectDao myObjectDao;

    public MyObjectRepository(Context context){
        RusMammalsDatabase database = RusMammalsDatabase.getInstance(context);
        myObjectDao = database.myObjectDao();
    }

    /**
     * The DAO's insert yields a Long, but get() is never called here, so that value is dropped and
     * the caller cannot learn it.
     */
    public void insert(MyObject myObject){
        new InsertMyObjectAsyncTask(myObjectDao).execute(myObject);
    }

    public void update(MyObject myObject){
        new UpdateMyObjectAsyncTask(myObjectDao).execute(myObject);
    }

    public void delete(MyObject myObject){
        new DeleteMyObjectAsyncTask(myObjectDao).execute(myObject);
    }

    /**
     * Shares DeleteMyObjectAsyncTask with delete. That task hands its whole argument array to the
     * DAO, so one object or many are removed in a single call.
     */
    public void deleteMyObjects(MyObject... myObjects){
        new DeleteMyObjectAsyncTask(myObjectDao).execute(myObjects);
    }

    public void deleteAll(){
        new DeleteAllMyObjectsAsyncTask(myObjectDao).execute();
    }

    /**
     * Blocks until the task returns the DAO's LiveData holder rather than its rows; returns null
     * on interruption or task failure.
     */
    public LiveData<List<MyObject>> getAll(){
        try {
            return new GetAllMyObjectsAsyncTask(myObjectDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Waits for a plain list snapshot taken when the queued task runs; returns null on failure.
     */
    public List<MyObject> getAllSync(){
        try {
            return new GetAllMyObjectsSyncTask(myObjectDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static class InsertMyObjectAsyncTask extends AsyncTask<MyObject, Void, Long> {
        private final MyObjectDao myObjectDao;
        public InsertMyObjectAsyncTask(MyObjectDao myObjectDao) {
            this.myObjectDao = myObjectDao;
        }
        @Override
        protected Long doInBackground(MyObject... myObjects) {
            return myObjectDao.insert(myObjects[0]);
        }
    }

    private static class UpdateMyObjectAsyncTask extends AsyncTask<MyObject, Void, Void> {
        private final MyObjectDao myObjectDao;
        public UpdateMyObjectAsyncTask(MyObjectDao myObjectDao){
            this.myObjectDao = myObjectDao;
        }
        @Override
        protected Void doInBackground(MyObject... myObjects) {
            myObjectDao.update(myObjects[0]);
            return null;
        }
    }

    private static class DeleteMyObjectAsyncTask extends AsyncTask<MyObject, Void, Void> {
        private final MyObjectDao myObjectDao;
        public DeleteMyObjectAsyncTask(MyObjectDao myObjectDao){
            this.myObjectDao = myObjectDao;
        }
        /**
         * Passes the full array instead of myObjects[0], so the same task serves both delete and
         * deleteMyObjects.
         */
        @Override
        protected Void doInBackground(MyObject... myObjects) {
            myObjectDao.delete(myObjects);
            return null;
        }
    }

    /**
     * Declared with MyObject parameters but started with none. The arguments are ignored, and the
     * DAO clears the whole table.
     */
    private static class DeleteAllMyObjectsAsyncTask extends AsyncTask<MyObject, Void, Void> {
        private final MyObjectDao myObjectDao;
        public DeleteAllMyObjectsAsyncTask(MyObjectDao myObjectDao){
            this.myObjectDao = myObjectDao;
        }
        @Override
        protected Void doInBackground(MyObject... myObjects) {
            myObjectDao.deleteAll();
            return null;
        }
    }

    private static class GetAllMyObjectsAsyncTask extends AsyncTask<Void, Void, LiveData<List<MyObject>>> {
        private final MyObjectDao myObjectDao;
        public GetAllMyObjectsAsyncTask(MyObjectDao myObjectDao){
            this.myObjectDao = myObjectDao;
        }
        @Override
        protected LiveData<List<MyObject>> doInBackground(Void... voids) {
            return myObjectDao.getAll();
        }
    }

    private static class GetAllMyObjectsSyncTask extends AsyncTask<Void, Void, List<MyObject>> {
        private final MyObjectDao myObjectDao;
        public GetAllMyObjectsSyncTask(MyObjectDao myObjectDao){
            this.myObjectDao = myObjectDao;
        }
        @Override
        protected List<MyObject> doInBackground(Void... voids) {
            return myObjectDao.getAllSync();
        }
    }

}
