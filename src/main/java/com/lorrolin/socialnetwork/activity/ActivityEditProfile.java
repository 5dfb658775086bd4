/*
 * Lets the signed-in user change their display name and username. The form is filled from the
 * stored session user, and Save posts the trimmed values with the user's id to the edit endpoint.
 * Only when the server replies without its error flag are the new values copied into the session
 * and the user's profile opened. A server refusal shows the server's error_msg. A reply that is
 * not the expected JSON, or a network failure, shows the generic server-error text. In each of
 * these cases the stored user stays unchanged.
 */
package com.lorrolin.socialnetwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrolin.common.AppController;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.utils.AppConfig;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEditProfile extends AppCompatActivity {
    private EditText name, username;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        name = findViewById(R.id.etName);
        username = findViewById(R.id.etUsername);

        // The response handler later updates this same object, so its id and its other stored
        // fields are carried into the saved session.
        user = SessionManager.getCurrentUser(this);
        name.setText(user.name);
        username.setText(user.username);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(name.getText().toString().trim(), username.getText().toString().trim());
            }
        });
    }

    private void save(final String newName, final String newUsername) {
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.URL_USER_EDIT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getBoolean("error")) {
                                Toast.makeText(ActivityEditProfile.this, jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // These are applied only on success, so a refused edit never leaves
                            // the local profile out of step with the server.
                            user.name = newName;
                            user.username = newUsername;
                            SessionManager.setCurrentUser(user, ActivityEditProfile.this);
                            UserProfileActivity.startUserProfileByUserId(ActivityEditProfile.this, user.id, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityEditProfile.this, R.string.no_server_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ActivityEditProfile.this, R.string.no_server_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<String, String>();
                // The id is sent as its decimal string, for example 12 becomes "12". Volley calls
                // getParams when it encodes the POST body, not when the request is built.
                params.put("user_id", "" + user.id);
                params.put("name", newName);
                params.put("username", newUsername);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "edit_profile_request_tag");
    }
}
