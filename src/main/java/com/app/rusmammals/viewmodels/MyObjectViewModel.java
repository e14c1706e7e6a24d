/*
 * Gives UI code access to MyObject storage by passing each call unchanged to one
 * MyObjectRepository built from the application, so the view model holds no data of its own.
 * getAll returns observable LiveData for UI updates, while getAllSync hands the caller a plain
 * list.
 */
package com.app.rusmammals.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.app.rusmammals.entities.MyObject;
import com.app.rusmammals.repositories.MyObjectRepository;

import java.util.List;

public class MyObjectViewModel extends AndroidViewModel {
    private MyObjectRepository myObjectRepository;

    public MyObjectViewModel(@NonNull Application application) {
        super(application);
        myObjectRepository = new MyObjectRepository(application);
    }

    public void insert(MyObject myObject) {
        myObjectRepository.insert(myObject);
    }

    public void update(MyObject myObject) {
        myObjectRepository.update(myObject);
    }

    public void delete(MyObject myObject) {
        myObjectRepository.delete(myObject);
    }

    /**
     * The varargs array goes to the repository as is, so a call with no arguments passes an empty
     * array.
     */
    public void deleteMyObjects(MyObject... myObjects) {
        myObjectRepository.deleteMyObjects(myObjects);
    }

    public void deleteAll() {
        myObjectRepository.deleteAll();
    }

    public LiveData<List<MyObject>> getAll() {
        return myObjectRepository.getAll();
    }

    public List<MyObject> getAllSync() {
        return myObjectRepository.getAllSync();
    }
}
