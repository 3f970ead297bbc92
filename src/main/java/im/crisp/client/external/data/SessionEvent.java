/*
 * Builds a session event from a text, a color and a JSON data object that the set* methods fill
 * one key at a time. Gson serializes the fields as data, text and color, with each Color constant
 * written as its lowercase serialized name.
 */
package im.crisp.client.external.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public final class SessionEvent {
    @SerializedName("data")
    private final JsonObject data;

    @SerializedName("text")
    private final String text;

    @SerializedName("color")
    private final Color color;

    /**
     * data starts empty; only the setters add entries, and only text and color are fixed at
     * construction.
     */
    public SessionEvent(@NonNull String pText, @NonNull Color pColor) {
        this.data = new JsonObject();
        this.text = pText;
        this.color = pColor;
    }

    public void setBool(@NonNull String key, boolean value) {
        data.addProperty(key, value);
    }

    public void setInt(@NonNull String key, int value) {
        data.addProperty(key, value);
    }

    /**
     * Setting a key that already exists replaces its earlier value, and a null value is stored as
     * JSON null.
     */
    public void setString(@NonNull String key, String value) {
        data.addProperty(key, value);
    }

    @Override
    @NonNull
    public String toString() {
        // Prints the enum constant name in uppercase, such as BLUE, rather than the lowercase name
        // Gson writes.
        return "{" +
                "color: " + color +
                ", text: " + text +
                ", data: " + data +
                '}';
    }

    public enum Color {
        @SerializedName("black")
        BLACK,
        @SerializedName("blue")
        BLUE,
        @SerializedName("brown")
        BROWN,
        @SerializedName("green")
        GREEN,
        @SerializedName("grey")
        GREY,
        @SerializedName("orange")
        ORANGE,
        @SerializedName("pink")
        PINK,
        @SerializedName("purple")
        PURPLE,
        @SerializedName("red")
        RED,
        @SerializedName("yellow")
        YELLOW
    }
}
