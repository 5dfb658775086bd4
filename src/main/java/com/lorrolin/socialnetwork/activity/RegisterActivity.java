/*
 * Registration screen. A button click builds a User from the typed fields and hands it to the
 * register helper, whose completion callback stores the returned id, makes that user the session's
 * user and closes the screen.
 */
package com.lorrolin.socialnetwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.utils.Helper;
import com.lorrolin.socialnetwork.utils.MyCallBackInterface;

public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        final EditText username = findViewById(R.id.etUsername);
        final EditText password = findViewById(R.id.etPassword);

        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new User is made on each click, so every field other than username and
                // password stays an empty string.
                final User user = new User();
                // Only the username is trimmed, so spaces in the password are kept as typed.
                user.username = username.getText().toString().trim();
                user.password = password.getText().toString();
                Helper.registerUser(FirebaseAnalytics.getInstance(RegisterActivity.this), user, RegisterActivity.this,
                        new MyCallBackInterface() {
                            @Override
                            public void onDoComplete(int id) {
                                // the new user becomes the session's user, back where the user was
                                user.id = id;
                                SessionManager.setCurrentUser(user, RegisterActivity.this);
                                finish();
                            }
                        });
            }
        });
    }
}
