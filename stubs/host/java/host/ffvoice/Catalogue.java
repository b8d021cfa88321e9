/*
 * Part of the stand-in for the native library FFVoiceMagicVoiceMgr and its server: the effect, voice
 * type and sound-effect catalogue, read from the data file ffvoice/catalogue.json (stubs/host/resources).
 * Items carry the app's own field names; "names" holds a name by language, "voice" an effect's voice
 * parameters, "effects" a bag's sound effects and "hz" a sound effect's tone.
 */
package host.ffvoice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Catalogue {
    private static final Gson GSON = new Gson();
    private final JsonObject data;

    private Catalogue(JsonObject data) {
        this.data = data;
    }

    public static Catalogue load() {
        try (Reader in = new InputStreamReader(
                Catalogue.class.getResourceAsStream("/ffvoice/catalogue.json"), StandardCharsets.UTF_8)) {
            return new Catalogue(JsonParser.parseReader(in).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("ffvoice/catalogue.json", e);
        }
    }

    public String version() {
        return data.get("version").getAsString();
    }

    /** The items of a list ("effects", "voiceTypes", "bagTypes", "bags", "soundEffects"). */
    public List<JsonObject> items(String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(list)) out.add(e.getAsJsonObject());
        return out;
    }

    /** The item of that list whose field `idField` is id, or null. */
    public JsonObject find(String list, String idField, int id) {
        for (JsonObject o : items(list)) {
            if (o.get(idField).getAsInt() == id) return o;
        }
        return null;
    }

    /**
     * A new app object of that type from the item, named in the language (e.g. "th-TH") where it has
     * one; its id arrays keep the full length that the type gives them.
     */
    public static <T> T toInfo(JsonObject item, Class<T> type, String language) {
        T info = GSON.fromJson(item, type);
        T blank = ReflectionHelpers.callConstructor(type);
        JsonObject names = item.getAsJsonObject("names");
        String lang = language.split("-")[0];
        try {
            for (Field f : type.getFields()) {
                if (f.getType() == int[].class) {
                    f.set(info, Arrays.copyOf((int[]) f.get(info), ((int[]) f.get(blank)).length));
                }
            }
            if (names != null && names.has(lang)) type.getField("m_name").set(info, names.get(lang).getAsString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }

    public static int getInt(JsonObject item, String field) {
        return item.has(field) ? item.get(field).getAsInt() : 0;
    }

    public static boolean getBool(JsonObject item, String field) {
        return item.has(field) && item.get(field).getAsBoolean();
    }

    /** Free, or free for a limited time that includes now (in seconds). */
    public static boolean freeNow(JsonObject item, long now) {
        return getBool(item, "m_isFree") || (getBool(item, "m_isFreeForLimit")
                && now >= getInt(item, "m_beginTime") && now <= getInt(item, "m_endTime"));
    }
}
