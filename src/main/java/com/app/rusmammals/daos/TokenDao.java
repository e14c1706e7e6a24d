package com.app.rusmammals.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.app.rusmammals.entities.Token;

@Dao
public interface TokenDao {

    @Insert
    void insert(Token token);

    @Query("DELETE FROM token")
    void deleteAll();

    /**
     * The most recently inserted token, or null when none is stored.
     */
    @Query("SELECT * FROM token ORDER BY id DESC LIMIT 1")
    Token getLast();
}
