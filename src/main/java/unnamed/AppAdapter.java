/*
 * Binds a list of AppItem to app_item cells, showing the name at once and the icon from a cache
 * keyed by icon URL. A missing icon starts a background download. Its result is posted back to the
 * main thread and stored, and notifyDataSetChanged then makes getView run again and find it. Only
 * the main thread touches the cache.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import destiny.mp3cutter.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The more-apps grid: each cell shows an app's icon, loaded from its URL off the main thread, and
 * its name.
 */
public class AppAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<AppItem> apps;
    private final Map<String, Bitmap> icons = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public AppAdapter(Context context, ArrayList<AppItem> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
        }
        AppItem app = apps.get(position);
        ((TextView) cell.findViewById(R.id.name)).setText(app.getName());
        ((ImageView) cell.findViewById(R.id.icon)).setImageBitmap(icons.get(app.getIcon()));
        // containsKey rather than get, since a null entry means the fetch is running or gave
        // nothing; either way it is not started again.
        if (!icons.containsKey(app.getIcon())) {
            loadIcon(app.getIcon());
        }
        return cell;
    }

    /**
     * Fetches the icon off the main thread; once it is in, the grid binds its cells again.
     */
    private void loadIcon(final String url) {
        // Marked before the thread starts, so repeated binds of the same URL start only one
        // download.
        icons.put(url, null);
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // A failed fetch keeps the null entry, so that icon stays blank and is not
                    // fetched again.
                    return;
                }
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        icons.put(url, bitmap);
                        notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }
}
