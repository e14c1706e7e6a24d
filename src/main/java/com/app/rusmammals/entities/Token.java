package com.app.rusmammals.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Authorization token handed out by the server; the newest row is the one in use.
 */
@Entity
public class Token {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String token;

    public Token(String token) {
        this.token = token;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }
}
