/*
 * Lists the user's field maps fetched from an online server and lets a tapped row become the
 * active map. A download is two chained asynchronous HTTP posts: first a client-credentials token
 * request, then a "getlist" request carrying that token with the saved user and password. A reply
 * containing "mdID" is written to the private file "mapsfile". Each reload parses that file in the
 * background and rebuilds the list, and a row tap copies that map's "mdGeojson" into "activeMap".
 * Status text from OkHttp callbacks, which run off the UI thread, is posted through
 * refreshListView.
 */
package tech.i4m.spreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsScreen extends AppCompatActivity {

    /**
     * Wraps listItems; rows change by editing that same list and calling notifyDataSetChanged, so
     * the list object must never be replaced.
     */
    ArrayAdapter<String> adapter;
    List<String> listItems=new ArrayList();

    /**
     * Read from prefs on each download tap, then used by getPayload on the network callback
     * thread.
     */
    String savedUser="";
    String savedPass="";
    String mapsUrl="";
    /**
     * True only after mapsfile parsed. While it holds, row positions equal JSON array indexes, so
     * taps on status rows are ignored.
     */
    boolean showingMaps = false;

    private static boolean logging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_screen);

        Button button1 = findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button button2 = findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginScreen.class);
                startActivity(intent);
                // When a status message is showing, the list is reloaded from the saved file
                // straight away, as the login screen opens rather than after it closes.
                if(!showingMaps) new readMapsFile().execute();
            }
        });


        Button button3 = findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // read user/pass
                SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
                savedUser = settings.getString("user", "");
                savedPass = settings.getString("pass", "");
                mapsUrl = settings.getString("mapsUrl", "https://maps.example");
                // Cleared before downloading so rows can't be tapped while status text shows;
                // readMapsFile sets it again once the new file parses.
                showingMaps = false;

                // show status in the list
                if(savedUser.equals("") || savedPass.equals("")) {
                    new refreshListView().execute("Please enter User details");
                }
                else{
                    new refreshListView().execute("Downloading...");
                    // Returns at once; the result arrives later in OkHttp callbacks.
                    getToken();
                }
            }
        });

        initListView();
        // Shows maps saved by an earlier download without any network call.
        new readMapsFile().execute();
    }

    void initListView() {
        try {
            // Placeholder row, replaced when readMapsFile posts its rows.
            listItems.add("Looking for Maps...");

            ListView listView = findViewById(R.id.MapsListView);
            adapter = new ArrayAdapter<String>(this, R.layout.listview_row_style, listItems);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    // readMapsFile adds one row per array element in order, so the tapped position
                    // is the array index.
                    if (showingMaps) new setActiveMap().execute(position);    // this runs in background
                }
            });
        }
        catch(Exception e) {
            if(logging) Log.d("console", "could not initListView", e);
        }
    }


    /**
     * Posts a client-credentials grant to mapsUrl + "/oauth_token.php" with enqueue, so the UI
     * thread is not blocked. Any reply with a body is handed as text to getPayload on OkHttp's
     * callback thread. If building the request throws, that is only logged and "Downloading..."
     * stays in the list.
     */
    void getToken() {
        try {
            OkHttpClient client = new OkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", "YOUR_CLIENT_ID")
                    .add("client_secret", "YOUR_CLIENT_SECRET")
                    .build();

            Request authRequest = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(mapsUrl + "/oauth_token.php")
                    .post(formBody)
                    .build();

            Call call = client.newCall(authRequest);
            call.enqueue(new Callback() {
                // Reached when no HTTP reply arrives at all, such as with no connection or an
                // unreachable host.
                public void onFailure(Call call, IOException e) {   // NO internet or server
                    call.cancel();
                    new refreshListView().execute("No reply, please check your internet connection");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The HTTP status is not checked. A non-JSON error body fails parsing in
                    // getPayload, which then posts the empty-token message.
                    if (response.body() != null) {  // We have a reply from server
                        String responseDataAuth = response.body().string();

                        getPayload(responseDataAuth);

                    } else {
                        new refreshListView().execute("Connected to server, but the oauth token reply is empty");
                    }
                }
            });

        }
        catch(Exception e) {
            if(logging) Log.d("console", "could not getToken", e);
        }
    }

    /**
     * Parses the token reply, then posts the token, credentials, an "authurl" built from the same
     * base and action "getlist" to mapsUrl + "/oauth_resource.php".
     */
    void getPayload(String responseDataAuth) {
        try {
            // extract the token from the json reply
            JSONObject parsedData = new JSONObject(responseDataAuth);
            // getString throws if "access_token" is absent; the catch below then shows the
            // empty-token message.
            String token = parsedData.getString("access_token");

            OkHttpClient client = new OkHttpClient();

            // send the payload data with the token and user credentials
            RequestBody formBody2 = new FormBody.Builder()
                    .add("access_token", token)
                    .add("username", savedUser)
                    .add("password", savedPass)
                    .add("authurl", mapsUrl + "/authusr.php")
                    .add("action", "getlist")
                    .build();

            Request acRequest = new Request.Builder()
                    .url(mapsUrl + "/oauth_resource.php")
                    .post(formBody2)
                    .build();

            Call call2 = client.newCall(acRequest);
            call2.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    new refreshListView().execute("No reply, please check your internet connection");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseDataMap = response.body().string();

                    // A plain substring test, not a parse. Any reply text containing "mdID" is
                    // saved, and readMapsFile decides later whether it is a valid array.
                    if(responseDataMap.contains("mdID")) {
                        saveMapsFile(responseDataMap);
                    }
                    else {
                        // Three rows: a heading and two indented bullet lines.
                        new refreshListView().execute("The download is empty",
                                "        \u2022 Please check your user details",
                                "        \u2022 Also check your maps online");
                    }
                }
            });


        }
        catch(Exception e) {
            if(logging) Log.d("console", "could not getPayload", e);
            new refreshListView().execute("Connected to server, but the oauth token reply is empty");
        }
    }

    /**
     * Overwrites mapsfile in full, since private mode does not append, then rebuilds the list from
     * the file so list and file match. A write failure is only logged, leaving "Downloading..."
     * showing.
     */
    void saveMapsFile(String mapData) {
        try {
            FileOutputStream outputStream;
            outputStream = openFileOutput("mapsfile", Context.MODE_PRIVATE);
            outputStream.write(mapData.getBytes());
            outputStream.close();

            new readMapsFile().execute();
        }
        catch(Exception e) {
            if(logging) Log.d("console", "could not saveMapsFile", e);
        }
    }

    // The rows are handed on and set here, on the UI thread, as the list view requires.
    private class refreshListView extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... rows) {
            return rows;
        }

        protected void onPostExecute(String[] rows) {
            // Clear plus addAll keeps the same list object the adapter holds.
            listItems.clear();
            listItems.addAll(Arrays.asList(rows));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses mapsfile off the UI thread into display rows; found stays false on any error. Each
     * use needs a new instance, as these fields hold one run's results.
     */
    private class readMapsFile extends AsyncTask<Void, Void, Void> {
        List<String> maps = new ArrayList<>();
        boolean found = false;

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                FileInputStream fis = openFileInput("mapsfile");
                // available() is taken as the file size, and the whole file is read in one read
                // call.
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();
                String mapData = new String(buffer, "UTF-8");
                JSONArray mapArray = new JSONArray(mapData);

                maps.clear();

                for(int i=0; i<mapArray.length(); i++){
                    JSONObject map = mapArray.getJSONObject(i);
                    String n = map.getString("holdingName");
                    String f = map.getString("mdField");
                    String l = map.getString("mdLayer");
                    String a = map.getString("mdAttributes");

                    // Four fields joined with eight spaces; e.g. holding "A", field "B", layer
                    // "C", attributes "D" gives "A        B        C        D".
                    String line = n+"        "+f+"        "+l+"        "+a;        // list of maps to show to user

                    maps.add(line);
                }
                found = true;
            }
            catch (Exception e) {
                if(logging) Log.d("console", "could not readMapsFile", e);
                // Drops any rows already built, so a failure partway shows only the message.
                maps.clear();
                maps.add("No maps found, please login then download");
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // Set on the UI thread before the rows are posted. For example, a file holding 3 maps
            // gives found true and 3 tappable rows; a missing file makes openFileInput throw,
            // giving one message row and ignored taps.
            showingMaps = found;
            new refreshListView().execute(maps.toArray(new String[0]));
        }
    }

    /**
     * Re-reads and re-parses mapsfile rather than keeping the array from readMapsFile. It writes
     * the chosen element's "mdGeojson" string to "activeMap", replacing any earlier one. Nothing
     * is shown to the user, and a failure is only logged.
     */
    private class setActiveMap extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... position) {    // ok, so .execute(int), is an array of int

            try {
                FileInputStream fis = openFileInput("mapsfile");
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();
                String mapData = new String(buffer, "UTF-8");
                JSONArray mapArray = new JSONArray(mapData);

                // Throws if the position is past the array end, such as when the file changed
                // after the list was built; that is caught below.
                JSONObject parsedData = mapArray.getJSONObject(position[0]);    // the incoming list is a json array object
                String gj = parsedData.getString("mdGeojson");

                FileOutputStream outputStream;
                outputStream = openFileOutput("activeMap", Context.MODE_PRIVATE);     // OPEN file for saving active map
                outputStream.write(gj.getBytes());
                outputStream.close();

            }
            catch(Exception e) {
                if(logging) Log.d("console", "could not setActiveMap", e);
            }

            return null;
        }
    }

}
