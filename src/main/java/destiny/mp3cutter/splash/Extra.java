/*
 * Gives the splash package a network check by handing straight to NetworkUtils.isOnline.
 */
package destiny.mp3cutter.splash;

import android.content.Context;

import unnamed.NetworkUtils;

public class Extra {

    /**
     * The same check as NetworkUtils.isOnline: an active network that is connected.
     */
    public static boolean isOnline(Context context) {
        return NetworkUtils.isOnline(context);
    }
}
