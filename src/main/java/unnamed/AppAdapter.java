package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import destiny.mp3cutter.R;

import java.io.ByteArrayOutputStream;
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
        ImageView icon = (ImageView) cell.findViewById(R.id.icon);
        // A recycled cell keeps the last icon it asked for as its tag, so a late load for another
        // app does not land in it.
        icon.setTag(app.getIcon());
        icon.setImageBitmap(icons.get(app.getIcon()));
        if (!icons.containsKey(app.getIcon())) {
            loadIcon(icon, app.getIcon());
        }
        return cell;
    }

    private void loadIcon(final ImageView view, final String url) {
        icons.put(url, null);
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    byte[] bytes = readAll(in);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (IOException e) {
                    return;
                }
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        icons.put(url, bitmap);
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
