/*
 * Gives UI code access to stored tokens by passing inserts, clearing and the latest-token lookup
 * to a TokenRepository built from the application.
 */
package com.app.rusmammals.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.app.rusmammals.entities.Token;
import com.app.rusmammals.repositories.TokenRepository;

public class TokenViewModel extends AndroidViewModel {
    private final TokenRepository tokenRepository;

    public TokenViewModel(@NonNull Application application) {
        super(application);
        tokenRepository = new TokenRepository(application);
    }

    public void insertToken(Token token) {
        tokenRepository.insert(token);
    }

    public void deleteAllTokens() {
        tokenRepository.deleteAll();
    }

    /**
     * Returns the repository's result as is, so callers must handle whatever it yields when no
     * token is stored.
     */
    public Token getLastToken() {
        return tokenRepository.getLastToken();
    }
}
