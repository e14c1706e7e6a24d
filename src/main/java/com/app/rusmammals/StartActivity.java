/*
 * Shows any crash report saved from the previous run in a dialog that offers to copy it. Only
 * after that dialog closes does it pick the next screen: login when no usable token is stored,
 * otherwise the entry list. navigateToMain starts the chosen screen and finishes this one, so this
 * screen runs once per launch.
 */
package com.app.rusmammals;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.rusmammals.entities.Token;
import com.app.rusmammals.viewmodels.TokenViewModel;

/**
 * Класс - стартовое Activity, проверяет пользователя на наличие авторизации.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_start);

        // A null report means the last run did not record a crash, so navigation proceeds at once.
        String lastCrash = App.getLastCrash(this);
        if (lastCrash != null) {
            App.clearLastCrash(this);
            new AlertDialog.Builder(this)
                    .setTitle("Обнаружен сбой")
                    .setMessage("Приложение упало в прошлый раз. Скопируйте текст ниже и отправьте разработчику:\n\n" + lastCrash)
                    .setPositiveButton("Скопировать", (dialog, which) -> App.copyToClipboard(this, lastCrash))
                    .setNegativeButton("Закрыть", null)
                    .setOnDismissListener(dialog -> navigateToMain())
                    .show();
            // Navigation goes on once the dialog is closed, by either button.
            return;
        }

        navigateToMain();
    }

    private void navigateToMain() {
        TokenViewModel tokenViewModel = new TokenViewModel(getApplication());
        Token token = tokenViewModel.getLastToken();
        Intent intent;

        // A missing token row, a null token string and an empty string all count as not logged in.
        // For example, a stored token "" leads to LoginActivity.
        if (token == null || token.getToken() == null || token.getToken().equals("")) {
            intent = new Intent(StartActivity.this, LoginActivity.class);
        } else {
            intent = new Intent(StartActivity.this, EntryListActivity.class);
        }
        startActivity(intent);
        // Finishing here means Back from the next screen does not return to this start screen.
        finish();
    }

}
