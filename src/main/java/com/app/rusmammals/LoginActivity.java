/*
 * Drives the sign-in screen. The login button checks both fields, posts the trimmed credentials,
 * stores the returned token through the token view model, and replaces this screen with the entry
 * list, flagged to refresh species. Two public handlers that take a View cover registration and
 * password recovery: one shows a linkified warning with two follow-ups, the other opens a custom
 * dialog that posts an email. Each network call is enqueued asynchronously behind a progress
 * dialog, which is dismissed on both response and failure.
 */
package com.app.rusmammals;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.rusmammals.dtos.AuthorizeDTO;
import com.app.rusmammals.dtos.EmailDTO;
import com.app.rusmammals.dtos.TokenDTO;
import com.app.rusmammals.entities.Token;
import com.app.rusmammals.services.InternetClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Вход");
        // Built once and captured by the callback below; the refresh extra is added only after a
        // successful login.
        Intent intent = new Intent(this, EntryListActivity.class);
        InternetClient internetClient = getInternetClientInstance();
        // Alias for the activity, because inside the anonymous listener classes `this` would be
        // the listener instead.
        LoginActivity context = this;
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the base-class connection check reports no connection, the click stops here
                // before any field is read.
                if (isNoInternetConnection()) {
                    return;
                }
                AuthorizeDTO authorizeDTO = new AuthorizeDTO();
                Editable login = ((EditText) findViewById(R.id.loginField)).getText();
                Editable password = ((EditText) findViewById(R.id.passwordField)).getText();
                // Both checks test the raw text, and trimming happens only when the DTO is filled.
                // So a field holding only spaces passes here and is sent as an empty string.
                if (login == null || login.toString().equals("")) {
                    showDialogOk(null, "Не введён логин!");
                    return;
                }
                if (password == null || password.toString().equals("")) {
                    showDialogOk(null, "Не введён пароль!");
                    return;
                }
                authorizeDTO.setUsername(login.toString().trim());
                authorizeDTO.setPassword(password.toString().trim());
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Аутентификация...");
                progressDialog.show();
                internetClient.postAuth(authorizeDTO).enqueue(new Callback<TokenDTO>() {
                    @Override
                    public void onResponse(Call<TokenDTO> call, Response<TokenDTO> response) {
                        progressDialog.dismiss();
                        // A token is stored only for a successful status with a non-null body. Any
                        // other case, including a success with an empty body, goes to the base
                        // error display.
                        if (response.isSuccessful() && response.body() != null) {
                            getTokenViewModel().
                                    insertToken(new Token(response.body().getToken()));
                            // Finishing before starting the entry list takes the login screen off
                            // the back stack, so Back from the list does not return here.
                            finish();
                            intent.putExtra("com.app.rusmammals.EXTRA_NEED_UPDATE_SPECIES", true);
                            startActivity(intent);
                        } else {
                            showErrorFromServer(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenDTO> call, Throwable t) {
                        progressDialog.dismiss();
                        // On a transport failure the stack trace is only printed. The user just
                        // sees the progress dialog close, with no message.
                        t.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Shows a warning about credentials. The positive choice opens registration, while the
     * negative one swaps in a second explanatory dialog.
     */
    public void registration(View view) {
        TextView aboutCredentials = new TextView(this);
        aboutCredentials.setPadding(50, 50, 50, 0);
        aboutCredentials.setTextSize(16);
        SpannableString termsAndConditions = new SpannableString(getString(R.string.are_you_sure));
        // Turns web addresses in the string resource into clickable spans. The movement method set
        // below is what makes taps on them open.
        Linkify.addLinks(termsAndConditions, Linkify.WEB_URLS);
        aboutCredentials.setText(termsAndConditions);
        aboutCredentials.setMovementMethod(LinkMovementMethod.getInstance());
        LoginActivity context = this;
        new AlertDialog.Builder(this)
                .setTitle("Внимание")
                .setView(aboutCredentials)
                .setCancelable(true)
                .setPositiveButton("Уверен(а)", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Registration opens on top of this screen, which stays on the back stack.
                        startActivity(new Intent(context, RegistrationActivity.class));
                    }
                })
                .setNegativeButton("Есть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the first dialog before building the second one the same way, but
                        // from a different string resource.
                        dialog.cancel();
                        TextView aboutCredentials = new TextView(context);
                        aboutCredentials.setPadding(50, 50, 50, 0);
                        aboutCredentials.setTextSize(16);
                        SpannableString termsAndConditions = new SpannableString(context.getString(R.string.using_credentionals_for_app));
                        Linkify.addLinks(termsAndConditions, Linkify.WEB_URLS);
                        aboutCredentials.setText(termsAndConditions);
                        aboutCredentials.setMovementMethod(LinkMovementMethod.getInstance());
                        new AlertDialog.Builder(context)
                                .setView(aboutCredentials)
                                .setCancelable(true)
                                .setPositiveButton("Ок", null).show();
                    }
                }).show();
    }

    /**
     * Opens a custom dialog whose send button posts the typed email to the password-recovery
     * endpoint. Its close button dismisses it.
     */
    public void forgetPassword(View view) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.fragment_dialog);
        LoginActivity context = this;
        ((Button) dialog.findViewById(R.id.dialog_btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Отправка...");
                progressDialog.show();
                // The email is read at send time without validation, so an empty field is posted
                // as an empty string.
                String email = ((EditText) dialog.findViewById(R.id.email_input)).getText().toString();
                getInternetClientInstance().postForgetPassword(new EmailDTO(email))
                        .enqueue(new Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                progressDialog.dismiss();
                                if (response.isSuccessful()) {
                                    new AlertDialog.Builder(context)
                                            .setMessage(context.getString(R.string.message_sended))
                                            .setCancelable(true)
                                            .setPositiveButton("Ок", null).show();
                                    // The input dialog closes only on success, so after a server
                                    // error the user can correct the address and send again.
                                    dialog.dismiss();
                                } else {
                                    showErrorFromServer(response);
                                }
                            }

                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                // As with login, a failed request only prints the trace, and the
                                // input dialog stays open.
                                progressDialog.dismiss();
                                t.printStackTrace();
                            }
                        });
            }
        });
        // Closing discards the dialog; any request already enqueued still completes and runs its
        // callback.
        dialog.findViewById(R.id.dialog_btn_close).setOnClickListener((e) -> {
            dialog.dismiss();
        });
        dialog.show();
    }
}
