/*
 * Serializes objects to JSON text and parses it back into a caller-given Type with one shared Gson
 * instance; null passes straight through both ways.
 */
package unnamed;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Turns objects into JSON and back, through Gson; null in gives null out.
 */
public class JsonMapper {
    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return value == null ? null : gson.toJson(value);
    }

    public Object fromJson(String json, Type type) {
        return json == null ? null : gson.fromJson(json, type);
    }
}
