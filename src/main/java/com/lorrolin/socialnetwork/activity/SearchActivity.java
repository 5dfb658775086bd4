/*
 * Searches users as text is typed. Each edit filters the adapter's local items, and non-empty text
 * is also posted to the search endpoint. Its reply replaces the search items only while the field
 * still holds that same text. Tapping a row opens that user's profile and passes the row's screen
 * position. The adapter and the text field are shared by the list listener, the watcher and the
 * reply handler, and Volley delivers replies on the main thread.
 */
package com.lorrolin.socialnetwork.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.lorrolin.common.AppController;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.adapter.SearchListAdapter;
import com.lorrolin.socialnetwork.utils.AppConfig;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private SearchListAdapter adapter;
    /**
     * Kept as a field so that each reply can be checked against the field's current text.
     */
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.search_toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.arrow_back_black_24));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's back arrow behaves like the system back key.
                onBackPressed();
            }
        });

        adapter = new SearchListAdapter(this);
        ListView listView = findViewById(R.id.searchListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int[] startingLocation = new int[2];
                // Fills in the x and then the y screen position of the tapped row.
                view.getLocationOnScreen(startingLocation);
                // The cast expects the adapter's item at each position to be a User and throws
                // otherwise.
                UserProfileActivity.startUserProfileFromLocation(startingLocation, SearchActivity.this,
                        ((User) adapter.getItem(position)).id);
            }
        });

        searchText = findViewById(R.id.etSearch);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke can send a request. Trimming makes "ab
                // " and "ab" the same search.
                search(s.toString().trim());
            }
        });
    }

    private void search(final String text) {
        // Local filtering runs for every text, empty text included, before any request is made.
        adapter.filter(text);
        // Empty text sends no request and only redraws the list.
        if (text.length() == 0) {
            adapter.notifyDataSetChanged();
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.URL_USER_SEARCH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // an answer to an older text is dropped
                        if (!text.equals(searchText.getText().toString().trim())) {
                            return;
                        }
                        // Old results are cleared before parsing, and the list is still redrawn if
                        // parsing stops early, so a malformed entry leaves the entries before it
                        // on screen.
                        adapter.clearSearchItems();
                        try {
                            JSONArray users = new JSONObject(response).getJSONArray("users");
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject userObj = users.getJSONObject(i);
                                User user = new User();
                                // Every key must be present. A missing one throws and ends the
                                // loop.
                                user.id = userObj.getInt("id");
                                user.name = userObj.getString("name");
                                user.username = userObj.getString("username");
                                user.photoUrl = userObj.getString("photo_url");
                                user.facebookID = userObj.getString("fb_id");
                                adapter.addSearchItem(user);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<String, String>();
                // Sent as the form field "text" in the POST body.
                params.put("text", text);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "search_request_tag");
    }
}
