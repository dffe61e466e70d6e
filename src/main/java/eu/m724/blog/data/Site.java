/*
 * Reads the site settings from a JSON file into a record.
 */
package eu.m724.blog.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public record Site(
        String name,
        String baseUrl,
        Map<String, Object> custom
) {
    public static Site fromConfig(Path path) throws IOException {
        final String content = Files.readString(path);
        JSONObject json = new JSONObject(content);
        String name = null;
        String baseUrl = null;

        HashMap<String, Object> custom = new HashMap<>();
        // name and baseUrl are cast to String, so any other JSON type there throws
        // ClassCastException, and a missing key leaves the field null. Every other key goes into
        // custom with its JSON value unchanged.
        for (String key : json.keySet()) {
            Object value = json.get(key);
            switch (key) {
                case "name"     -> name = (String)value;
                case "baseUrl"  -> baseUrl = (String)value;
                default         -> custom.put(key, value);
            }
        }
        return new Site(name, baseUrl, custom);
    }
}
