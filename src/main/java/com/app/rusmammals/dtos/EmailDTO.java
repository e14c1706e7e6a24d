/*
 * Immutable holder for a single email string, set once through the constructor.
 */
package com.app.rusmammals.dtos;

/**
 * Email пользователя
 */
public class EmailDTO {
    private final String email;

    public EmailDTO(String email) {
        this.email = email;
    }
}
