/*
 * Shows a grid of other apps whose entries come from a JSON feed, caches them in the default
 * shared preferences, and falls back to that cache when the device is offline at startup. onCreate
 * calls setup, which either starts a FetchAppsTask or shows the cached list, then registers a
 * NetworkReceiver for Wi-Fi and connectivity changes. When a network becomes available, the
 * receiver schedules a delayed fetch. The activity's apps list and its loaded flag are shared
 * across these paths. FetchAppsTask fetches off the main thread, then parses, saves and shows the
 * entries in onPostExecute. Tapping a tile confirms with a dialog before opening that entry's
 * link.
 */
package destiny.mp3cutter.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import destiny.mp3cutter.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonMapper;
import unnamed.TypeReference;
import unnamed.AppItem;
import unnamed.NetworkUtils;
import unnamed.JsonFetcher;
import unnamed.AppAdapter;

public class More_App extends Activity  {

    private ImageView backView;
    /**
     * Entries in grid order: the click handler indexes this list by grid position. FetchAppsTask
     * clears and refills it.
     */
    public ArrayList<AppItem> apps = new ArrayList<>();
    private GridView gridView;
    private AppAdapter adapter;
    /**
     * Shared-preferences key under which the fetched list is stored as JSON by saveApps and read
     * back by loadSavedApps.
     */
    public  String prefsKey = "applistmainapp";
    /**
     * The feed's top-level array is read under dataKey, and each element is read with the four
     * per-app keys below.
     */
    String   dataKey= "data";
    String   iconKey = "app_icon";
    String   linkKey= "app_link";
    String   nameKey= "app_name";
    String   statusKey= "app_status";

    BroadcastReceiver receiver;

    /**
     * Set true only once a fetch returns a non-null JSON object. scheduleFetch skips its fetch
     * while this is true.
     */
    boolean loaded = false;
    boolean connected = false;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_app);

        gridView = (GridView)findViewById(R.id.grid);
        backView =(ImageView)findViewById(R.id.backview);
        setup();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                new AlertDialog.Builder(More_App.this)
                        .setTitle("Do you Wan't Install This App? ")
                        .setMessage("Please install this app on your device.\nWhen you select install button, we also redirect on playstore.\n")
                        .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("MainActivity", "Sending atomic bombs to Jupiter");
                                if(NetworkUtils.isOnline(More_App.this)) {
                                    try {
                                        // Uses the clicked grid position as an index into apps, so
                                        // the grid's order must match the list's.
                                        Uri uri = Uri.parse(apps.get(position).getLink());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch(Exception e){

                                    }
                                } else {
                                    Toast.makeText(More_App.this, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("MainActivity", "Aborting mission...");
                            }
                        })
                        .show();

            }
        });
    }

    private void setup() {
        connected = true;
        // An empty list means nothing has been fetched in this instance, so data has to come from
        // the network or from the cache.
        if (apps.size() == 0) {
            if (NetworkUtils.isOnline(this)) {
                (new FetchAppsTask(NetworkUtils.jsonUrl, this)).execute(new String[0]);
            } else {
                gridView.setVisibility(View.GONE);
                loaded=false;
                // Shows the cache only when loadSavedApps returns a list. Errors while showing it
                // are ignored, which leaves the grid hidden.
                if( loadSavedApps(this, prefsKey) != null) {
                    try {
                        showSavedApps(this);
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            gridView.setVisibility(View.VISIBLE);
            showApps(this);
        }

        // Registered on every setup path, so coming online later can still trigger a fetch through
        // scheduleFetch.
        receiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            registerReceiver(receiver, filter);
        } catch(Exception e){
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped in a try because registration in setup may have failed silently, and
            // unregistering a receiver that was never registered throws.
            unregisterReceiver(receiver);
        } catch(Exception e){
        }
    }

    public class NetworkReceiver
            extends BroadcastReceiver {
        /**
         * Only marks the first broadcast this receiver gets. Later broadcasts skip that block;
         * every broadcast runs the availability check below.
         */
        boolean firstEvent = true;
        public void onReceive(final Context context, final Intent intent) {
            Log.d("Network Available ", "Flag No 11");
            if( firstEvent) {
                firstEvent = false;
                connected = true;
                Log.d("Network Available ", "Flag No 22");
            } ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            NetworkInfo mobileInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // either network type may be absent on the device
            if ((wifiInfo != null && wifiInfo.isAvailable()) || (mobileInfo != null && mobileInfo.isAvailable())) {
                Log.d("Network Available ", "Flag No 1");
                if(NetworkUtils.isOnline(More_App.this)) {
                    Log.d("Network Available ", "Flag No 2");
                    // Asks for a fetch in four seconds. Resetting loaded afterwards lets that
                    // delayed run go ahead even if an earlier fetch had finished.
                    scheduleFetch(context);
                    connected = false;
                    loaded = false;
                }
            }
        }
    }

    /**
     * Returns what JsonMapper produces for the stored string. When nothing has been saved under
     * the key, that string is null.
     */
    public ArrayList<AppItem> loadSavedApps( Context context, String prefsKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(prefsKey, null);
        JsonMapper jsonMapper = new JsonMapper();
        return (ArrayList<AppItem>) jsonMapper.fromJson(json, new TypeReference<ArrayList<AppItem>>() {
        }.getType());
    }

    public void scheduleFetch( final Context context){
        System.out.println("DD-okok");
        // The Handler is created on the calling thread. From onReceive that is the main thread, so
        // the Runnable runs there after 4000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Three checks are made at run time, not when scheduling: not yet loaded, online,
                // and the list still empty. For example, a broadcast at t=0 fetches at t=4s only
                // if no entries arrived in between.
                if (!loaded) {
                    if(NetworkUtils.isOnline(More_App.this)){
                        try {
                            if (apps.size() == 0) {
                                (new FetchAppsTask(NetworkUtils.jsonUrl, context)).execute(new String[0]);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }, 4000);
    }

    /**
     * Writes the whole list as one JSON string under prefsKey. commit() writes synchronously and
     * replaces any earlier value.
     */
    void saveApps(Context context, ArrayList<AppItem> apps, String prefsKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JsonMapper jsonMapper = new JsonMapper();
        String json = jsonMapper.toJson(apps);
        editor.putString(prefsKey, json);
        editor.commit();
    }

    void showApps( Context context) {
        // The adapter is built even when the list is empty, but it is attached only when there are
        // entries, so an empty result leaves the grid unchanged.
        adapter = new AppAdapter(context, apps);
        if(apps.size()==0) return;
        this.gridView.setAdapter(adapter);
        this.gridView.setVisibility(View.VISIBLE);
    }

    void showSavedApps(Context context){
        // Binds the grid to a freshly loaded cached list and does not touch the apps field.
        adapter = new AppAdapter(context, loadSavedApps(this,prefsKey));
        this.gridView.setAdapter(adapter);
        this.gridView.setVisibility(View.VISIBLE);
    }

    class FetchAppsTask extends AsyncTask {

        /**
         * Holds the feed's raw array. It shadows the activity's apps list, so the activity's list
         * is reached through More_App.this.apps.
         */
        JSONArray apps = new JSONArray();
        String url;
        Context context;

        FetchAppsTask(String url, Context context) {
            this.url = url;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Empties the list before fetching.
            More_App.this.apps.clear();
        }

        /**
         * Ignores its arguments and fetches from the url passed to the constructor.
         */
        protected JSONObject fetchJson(String... params) {
            return new JsonFetcher().fetch(this.url);
        }

        protected void parseApps(JSONObject json) {
            // A null result, such as a failed fetch, leaves loaded false, so a later scheduleFetch
            // can try again.
            if(json!= null) {
            loaded = true;
            try {

                this.apps = json.getJSONArray(dataKey);
                // A finished fetch replaces the entries, so fetches that ran at the same time don't
                // append to each other's.
                More_App.this.apps.clear();

                for(int i=0;i<this.apps.length();i++){
                    AppItem ai = new AppItem();
                    JSONObject c = this.apps.getJSONObject(i);
                    String name = c.getString(nameKey);
                    String link = c.getString(linkKey);
                    String icon = c.getString(iconKey);
                    String status = c.getString(statusKey);
                    ai.setName(name);
                    ai.setLink(link);
                    ai.setIcon(icon);
                    ai.setStatus(status);
                    More_App.this.apps.add(ai);
                    // Saves after each entry is added, so the cache always matches the entries
                    // parsed so far.
                    saveApps(context, More_App.this.apps, prefsKey);
                }
                showApps(context);
            }
            catch (JSONException e) {
                // If any element lacks one of the four keys, parsing stops there. Entries already
                // added stay in the list and in the cache, but showApps is not reached.
                e.printStackTrace();
            }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because every caller runs execute with a String array. The raw
            // AsyncTask type passes that array through as Object[].
            return fetchJson((String[])params);
        }

        @Override
        protected void onPostExecute(Object json) {
            // Runs on the main thread, so parseApps can change the list and the grid directly.
            parseApps((JSONObject)json);

        }

    }
}
