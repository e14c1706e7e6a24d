/*
 * Stores and reads tokens through the DAO on background AsyncTasks. insert and deleteAll queue
 * their task and return at once. getLastToken blocks on get() until its task delivers the DAO's
 * getLast result, and returns null if interrupted or if the task fails. Under the default serial
 * executor a getLastToken call made after insert runs after that insert has been applied.
 */
package com.app.rusmammals.repositories;

import android.content.Context;
import android.os.AsyncTask;

import com.app.rusmammals.RusMammalsDatabase;
import com.app.rusmammals.daos.TokenDao;
import com.app.rusmammals.entities.Token;

import java.util.concurrent.ExecutionException;

public class TokenRepository {

    private TokenDao tokenDao;

    public TokenRepository(Context context) {
        RusMammalsDatabase database = RusMammalsDatabase.getInstance(context);
        tokenDao = database.tokenDao();
    }

    /**
     * Does not wait for the write. Ordering with later reads comes only from the serial task
     * queue.
     */
    public void insert(Token token){
        new InsertTokenAsyncTask(tokenDao).execute(token);
    }

    public void deleteAll(){
        new DeleteAllTokensAsyncTask(tokenDao).execute();
    }

    /**
     * Blocks the calling thread until the queued lookup completes; returns null on interruption or
     * task failure.
     */
    public Token getLastToken(){
        try {
            return new GetLastTokenAsyncTask(tokenDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static class InsertTokenAsyncTask extends AsyncTask<Token, Void, Void> {
        private final TokenDao tokenDao;
        public InsertTokenAsyncTask(TokenDao tokenDao) {
            this.tokenDao = tokenDao;
        }
        /**
         * Only tokens[0] is stored; insert always supplies exactly one token.
         */
        @Override
        protected Void doInBackground(Token... tokens) {
            tokenDao.insert(tokens[0]);
            return null;
        }
    }

    private static class DeleteAllTokensAsyncTask extends AsyncTask<Void, Void, Void> {
        private final TokenDao tokenDao;
        public DeleteAllTokensAsyncTask(TokenDao tokenDao) {
            this.tokenDao = tokenDao;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            tokenDao.deleteAll();
            return null;
        }
    }

    private static class GetLastTokenAsyncTask extends AsyncTask<Void, Void, Token> {
        private final TokenDao tokenDao;
        public GetLastTokenAsyncTask(TokenDao tokenDao) {
            this.tokenDao = tokenDao;
        }
        @Override
        protected Token doInBackground(Void... voids) {
            return tokenDao.getLast();
        }
    }
}
