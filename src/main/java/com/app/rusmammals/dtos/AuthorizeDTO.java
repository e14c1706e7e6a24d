package com.app.rusmammals.dtos;

/**
 * Логин и пароль для входа
 */
public class AuthorizeDTO {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
