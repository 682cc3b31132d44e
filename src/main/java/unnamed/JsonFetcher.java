/*
 * Downloads a URL with a plain GET and parses the whole body as one JSON object. Any exception,
 * whether from the connection, an HTTP error status or a body that is not an object, becomes null.
 * The connection is disconnected in every case.
 */
package unnamed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonFetcher {

    /**
     * GETs url and parses the body as a JSON object; null on any failure. Blocks, so it runs off
     * the main thread.
     */
    public JSONObject fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(readAll(in), "UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads until read returns -1 at the end of the stream, 8 KB at a time, and gives back every
     * byte in order.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
