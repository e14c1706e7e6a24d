package com.app.rusmammals.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.app.rusmammals.entities.MyObject;

import java.util.List;

@Dao
public interface MyObjectDao {

    @Insert
    Long insert(MyObject myObject);

    @Update
    void update(MyObject myObject);

    @Delete
    void delete(MyObject... myObjects);

    @Query("DELETE FROM myobject")
    void deleteAll();

    @Query("SELECT * FROM myobject")
    LiveData<List<MyObject>> getAll();

    @Query("SELECT * FROM myobject")
    List<MyObject> getAllSync();
}
