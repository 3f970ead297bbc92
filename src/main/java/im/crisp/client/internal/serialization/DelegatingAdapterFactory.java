package im.crisp.client.internal.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Abstract factory that extends Gson's default serialization behavior by allowing
 * custom handling of extra properties during JSON conversion.
 */
public abstract class DelegatingAdapterFactory<C> implements TypeAdapterFactory {

    /**
     * The target class that this factory handles serialization for
     */
    private final Class<C> clazz;

    /**
     * clazz is compared exactly with the requested raw type, so subclasses of it get no adapter
     * from this factory.
     */
    DelegatingAdapterFactory(Class<C> clazz) {
        this.clazz = clazz;
    }

    /**
     * Creates a specialized TypeAdapter that handles both standard and extra properties.
     * The adapter delegates standard serialization to Gson and handles extras separately.
     *
     * @param gson The Gson instance for delegate adapters
     * @param type The TypeToken for the class being adapted
     * @return TypeAdapter that handles extras in addition to standard serialization
     */
    private TypeAdapter<C> createAdapter(Gson gson, TypeToken<C> type) {

        // Get the default adapter from Gson that handles standard serialization
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);

        // Get the JsonElement adapter that handles the underlying JSON structure
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // Passing this factory to getDelegateAdapter skips it. The delegate is then the next
        // adapter Gson would pick for the type, and the wrapper never calls itself.
        return new TypeAdapter<C>() {
            /**
             * Serializes the object to a JSON tree, lets the subclass add extras, then writes it.
             */
            @Override
            public void write(JsonWriter out, C value) throws IOException {
                // 1. Use Gson's default serialization
                JsonElement elt = delegate.toJsonTree(value);

                // 2. Let subclass handle custom properties
                writeExtras(value, elt);

                // 3. Write the complete JSON
                elementAdapter.write(out, elt);
            }

            /**
             * Reads a JSON tree, converts it with Gson's default deserialization, then lets the subclass read extras.
             */
            public C read(JsonReader in) throws IOException {
                // 1. Read the complete JSON element
                JsonElement elt = elementAdapter.read(in);

                // 2. Use Gson's default deserialization
                final C result = delegate.fromJsonTree(elt);

                // 3. Let subclass handle custom properties
                readExtras(elt, result);
                // writeExtras runs after the delegate's tree is complete, so it can overwrite
                // delegate fields. readExtras gets whatever the delegate returned, which can be
                // null.
                return result;
            }
        };
    }

    /**
     * Implements TypeAdapterFactory interface.
     * Creates a TypeAdapter if the type matches our target class.
     */
    @SuppressWarnings({"unchecked"})
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson to keep looking, so any other type, including a subclass of
        // clazz, falls through to later factories.
        if (type.getRawType() != this.clazz) {
            return null;
        }
        // The cast holds because the raw type equals clazz. Generic type arguments are not
        // checked.
        return (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type);
    }

    /**
     * Hook method for subclasses to write custom properties to the JSON.
     * Called after standard serialization is complete.
     *
     * @param value       The object being serialized
     * @param jsonElement The existing JSON representation to modify
     */
    protected abstract void writeExtras(C value, JsonElement jsonElement);

    /**
     * Hook method for subclasses to handle deserialization of custom properties.
     * Called after standard deserialization is complete.
     */
    protected abstract void readExtras(JsonElement jsonElement, C value);
}
