/*
 * A click on the login button hides the keyboard and sends the trimmed email and the password
 * through a new HttpAsyncClientHelper, whose handler decides the outcome. A reply with an error
 * text shows it; any other reply stores the token and user through the inherited preferenceHelper,
 * then MainActivity opens with isFromLogin set and this screen finishes.
 */
package com.ralrivo.vchatv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.td.http.HttpAsyncClientHelper;
import com.td.http.MyJSONObjectHttpResponseHandler;
import com.ralrivo.vchatv2.beans.MyUser;

import org.json.JSONObject;

/**
 * Signs a supporter in with email and password; the token and user are stored and the home screen
 * opens. A refused pair shows the server's error.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText edt_email, edt_password;

    /**
     * Opens login as the only screen of a new task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every screen already in the task, so login is
        // left alone in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_password = (EditText) findViewById(R.id.edt_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        // A fresh client and handler for each click, so two quick taps send two separate login
        // requests.
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // The server can refuse with a successful HTTP answer carrying an "error" text;
                // optString gives "" when the key is absent, which counts as success.
                String error = response.optString("error");
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                preferenceHelper.setToken(response.optString("token"));
                preferenceHelper.setMUser(MyUser.parse(response.optJSONObject("user")));
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("isFromLogin", true);
                startActivity(intent);
                // finish after startActivity, so the home screen takes login's place in the back
                // stack.
                finish();
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, Throwable throwable) {
                // Covers HTTP errors and also bodies that are not one JSON object, which the
                // handler base turns into failures.
                Toast.makeText(LoginActivity.this, throwable.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        // Only the email is trimmed; the password goes as typed.
        client.login(edt_email.getText().toString().trim(), edt_password.getText().toString());
    }
}
