/*
 * Sends the user's feedback text and email to the server. sendFeedBack shows a progress dialog
 * first, then stops early and dismisses it when there is no connection or either field is empty.
 * Otherwise it posts a FeedbackDTO with the stored token and reports the outcome with a toast or
 * the server's error.
 */
package com.app.rusmammals;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.app.rusmammals.dtos.FeedbackDTO;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setTitle("Обратная связь");
        setCurrentActivity(this);
    }

    /**
     * Checks run in order (connection, message, email), and only the first failing one is
     * reported.
     */
    public void sendFeedBack(View view) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Отправка...");
        progressDialog.show();

        final FeedbackDTO feedbackDTO = new FeedbackDTO();
        if (isNoInternetConnection()) {
            progressDialog.dismiss();
            return;
        }

        final EditText feedbackInput = findViewById(R.id.feedback_input);
        if (!feedbackInput.getText().toString().equals("")) {
            feedbackDTO.setText(feedbackInput.getText().toString());
        } else {
            progressDialog.dismiss();
            showDialogOk(null, "Вы не ввели сообщение");
            return;
        }

        final EditText feedbackEmailInput = findViewById(R.id.feedback_email_input);
        if (!feedbackEmailInput.getText().toString().equals("")) {
            feedbackDTO.setEmail(feedbackEmailInput.getText().toString());
        } else {
            progressDialog.dismiss();
            showDialogOk(null, "Вы не ввели email");
            return;
        }

        // The dialog is dismissed in both callbacks, so it closes whether the request succeeds,
        // returns an error status or fails on the network.
        getInternetClientInstance().postFeedback(getTokenOrThrowNotAuth(), feedbackDTO).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    showToast("Успешно отправлено");
                } else {
                    showErrorFromServer(response);
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                progressDialog.dismiss();
                t.printStackTrace();
                showToast("Не удалось отправить сообщение");
            }
        });
    }
}
