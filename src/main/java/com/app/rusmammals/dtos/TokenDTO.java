/*
 * Holds a token string, exposed read-only through getToken.
 */
package com.app.rusmammals.dtos;

/**
 * ДТО с токеном
 */
public class TokenDTO {
    private String token;

    public String getToken() {
        return token;
    }
}
