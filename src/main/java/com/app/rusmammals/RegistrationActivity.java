package com.app.rusmammals;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.app.rusmammals.dtos.RegistrationDTO;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers a new user on the server; on success the user is back at sign-in.
 */
public class RegistrationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setTitle("Регистрация");
        setCurrentActivity(this);
    }

    public void sendRegistration(View view) {
        String login = ((EditText) findViewById(R.id.registration_login)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.registration_email)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.registration_password)).getText().toString().trim();
        if (login.equals("") || email.equals("") || password.equals("")) {
            showDialogOk(null, "Заполните все поля!");
            return;
        }
        if (isNoInternetConnection()) {
            return;
        }
        RegistrationDTO registrationDTO = new RegistrationDTO();
        registrationDTO.setUsername(login);
        registrationDTO.setEmail(email);
        registrationDTO.setPassword(password);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Регистрация...");
        progressDialog.show();
        getInternetClientInstance().postRegistration(registrationDTO).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    showToast("Вы зарегистрированы, войдите с новым логином и паролем");
                    finish();
                } else {
                    showErrorFromServer(response);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
            }
        });
    }
}
