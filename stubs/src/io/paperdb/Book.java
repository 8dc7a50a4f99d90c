// Stands in for paperdb's io.paperdb.Book (not served): one JSON file per key, with each value's classes so read gives back what was written.
package io.paperdb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Book {

    private static final Gson GSON = new Gson();
    private final File dir;

    Book(File dir) {
        this.dir = dir;
    }

    public synchronized <T> Book write(String key, T value) {
        try {
            dir.mkdirs();
            Files.write(file(key).toPath(), encode(value).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public <T> T read(String key) {
        return read(key, null);
    }

    public synchronized <T> T read(String key, T defaultValue) {
        if (!contains(key)) return defaultValue;
        try {
            String json = new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8);
            return (T) decode(JsonParser.parseString(json));
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean contains(String key) {
        return file(key).exists();
    }

    private File file(String key) {
        // Each key is kept as a JSON file named key.json, unlike Paper, which stores its own
        // binary form in .pt files, so data written by one cannot be read by the other.
        return new File(dir, key + ".json");
    }

    // {"class": name, then "items" for a collection, "entries" (key, value, ...) for a map, else "value"}
    private static JsonElement encode(Object value) {
        // A null value is stored as JSON null and read back as null, unlike Paper, which throws
        // when asked to write a null value.
        if (value == null) return JsonNull.INSTANCE;
        JsonObject json = new JsonObject();
        json.addProperty("class", value.getClass().getName());
        if (value instanceof Collection || value instanceof Map) {
            JsonArray array = new JsonArray();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) array.add(encode(item));
            } else {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    array.add(encode(entry.getKey()));
                    array.add(encode(entry.getValue()));
                }
            }
            json.add(value instanceof Collection ? "items" : "entries", array);
        } else {
            json.add("value", GSON.toJsonTree(value));
        }
        return json;
    }

    private static Object decode(JsonElement element) throws ReflectiveOperationException {
        if (element.isJsonNull()) return null;
        JsonObject json = element.getAsJsonObject();
        Class<?> type = Class.forName(json.get("class").getAsString());
        if (json.has("value")) return GSON.fromJson(json.get("value"), type);
        boolean isMap = json.has("entries");
        Object container;
        try {
            container = type.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            container = isMap ? new LinkedHashMap<>() : new ArrayList<>();
        }
        JsonArray array = json.getAsJsonArray(isMap ? "entries" : "items");
        for (int i = 0; i < array.size(); i += isMap ? 2 : 1) {
            if (isMap) ((Map<Object, Object>) container).put(decode(array.get(i)), decode(array.get(i + 1)));
            else ((Collection<Object>) container).add(decode(array.get(i)));
        }
        return container;
    }
}
