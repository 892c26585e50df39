/*
 * Supplies one lazily built Gson that leaves HTML characters unescaped and sends String values
 * through NullStringAdapter, which reads a JSON null as an empty string and writes a Java null as
 * JSON null. HttpManager uses it to serialize request bodies.
 */
package com.draviza.sdk.lib.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GsonHelper {
    private static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            initGson();
        }
        return gson;
    }

    private static void initGson() {
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(String.class, new NullStringAdapter())
                .create();
    }

    static class NullStringAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }

        @Override
        public String read(JsonReader reader) throws IOException {
            // A null String field therefore comes back as an empty string rather than null, and
            // nextString also accepts a number token and returns its text.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return "";
            }
            return reader.nextString();
        }
    }
}
