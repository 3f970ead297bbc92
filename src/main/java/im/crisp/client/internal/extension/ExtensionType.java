/*
 * Lists extension kinds, each tied to a URN string. fromValue maps a string back to its constant,
 * and the Parcelable methods carry only that string, so a parcel round-trip is writeToParcel
 * followed by CREATOR.createFromParcel and fromValue.
 */
package im.crisp.client.internal.extension;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum ExtensionType implements Parcelable {

    CUSTOMIZATION("urn:crisp.im:customization:0"),
    DEBRANDING("urn:crisp.im:debranding:0");

    @NonNull private final String value;

    ExtensionType(@NonNull final String pValue) {
        value = pValue;
    }

    /**
     * Scans values() in order; it returns null for an unknown string, and also for null, since
     * equals(null) is false.
     */
    @Nullable
    public static ExtensionType fromValue(@NonNull final String value) {
        for (final ExtensionType type : ExtensionType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    @NonNull
    public final String getValue() {
        return value;
    }

    // region Parcelable

    public static final Parcelable.Creator<ExtensionType> CREATOR = new Parcelable.Creator<ExtensionType>() {
        public ExtensionType createFromParcel(final Parcel in) {
            // Yields null rather than throwing when the parcel holds a string that matches no
            // constant.
            return ExtensionType.fromValue(in.readString());
        }

        public ExtensionType[] newArray(final int size) {
            return new ExtensionType[size];
        }
    };

    /**
     * Human-readable names; the default branch returns the URN for any constant that has no case
     * of its own.
     */
    @Override
    @NonNull
    public String toString() {
        switch (this) {
            case CUSTOMIZATION:
                return "Customization";
            case DEBRANDING:
                return "De-branding";
            default:
                return getValue();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        dest.writeString(value);
    }

    // endregion
}
