/*
 * Holds the address the more-apps list is fetched from and checks connectivity: isOnline asks
 * ConnectivityManager for the active network, so having no active network and having one that is
 * not yet connected both count as offline.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Where the more-apps list is fetched from: the setting mp3cutter.apps.url, by default the app
     * list service on this machine.
     */
    public static String jsonUrl = System.getProperty("mp3cutter.apps.url", "http://localhost:8765/apps.json");

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
