/*
 * Checks skull owner strings and extracts a skin URL from stored skull data. That data is either a
 * plain URL, or "profile:" followed by a Base64 texture value and an optional ":" suffix. The
 * texture value is decoded as Base64, parsed as JSON and read at textures.SKIN.url. Malformed
 * input at any step gives null rather than an exception.
 */
package net.coreprotect.utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class SkullProfileUtils {

    public static final String PROFILE_PROPERTY_PREFIX = "profile:";

    private SkullProfileUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Accepts only the 36-character form. It also rejects any string whose parsed UUID does not
     * print back identically, ignoring case.
     */
    public static UUID parseOwnerUuid(String owner) {
        if (owner == null || owner.length() != 36) {
            return null;
        }

        try {
            UUID id = UUID.fromString(owner);
            return id.toString().equalsIgnoreCase(owner) ? id : null;
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only the length (at most 16) and non-blankness are checked; characters are not validated.
     */
    public static boolean isOwnerName(String owner) {
        return owner != null && owner.length() <= 16 && !owner.isBlank();
    }

    /**
     * For example, "profile:abc:xyz" gives "abc", while "profile:" or "profile: :x" give null.
     */
    public static String getTextureValue(String data) {
        if (data == null || !data.startsWith(PROFILE_PROPERTY_PREFIX)) {
            return null;
        }

        int start = PROFILE_PROPERTY_PREFIX.length();
        int separator = data.indexOf(':', start);
        String value = separator < 0 ? data.substring(start) : data.substring(start, separator);
        return value.isBlank() ? null : value;
    }

    /**
     * Data without the prefix is used as the URL directly. IllegalArgumentException covers bad
     * Base64, bad URI syntax and non-absolute URIs.
     */
    public static URL getSkinUrl(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }

        try {
            String url = data.startsWith(PROFILE_PROPERTY_PREFIX)
                    ? decodeSkinUrl(getTextureValue(data))
                    : data;
            return url == null ? null : URI.create(url).toURL();
        }
        catch (IllegalArgumentException | JsonParseException | MalformedURLException e) {
            return null;
        }
    }

    private static String decodeSkinUrl(String encoded) {
        if (encoded == null) {
            return null;
        }

        String json = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        JsonElement decoded = new JsonParser().parse(json);
        JsonElement textures = getChild(decoded, "textures");
        JsonElement skin = getChild(textures, "SKIN");
        JsonElement url = getChild(skin, "url");
        return url != null && url.isJsonPrimitive() && url.getAsJsonPrimitive().isString()
                ? url.getAsString()
                : null;
    }

    /**
     * Returns null for a null or non-object element, so the lookup chain in decodeSkinUrl stops
     * quietly at the first missing level.
     */
    private static JsonElement getChild(JsonElement element, String name) {
        JsonObject object = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        return object == null ? null : object.get(name);
    }
}
