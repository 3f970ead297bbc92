package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents the user of a message.
 */
public final class User
{
    @SerializedName(value = "type")
    @Nullable
    private final Type type;

    @SerializedName(value = "user_id")
    @Nullable
    private final String userId;

    @SerializedName(value = "nickname")
    @Nullable
    private final String nickname;

    @SerializedName(value = "avatar")
    @Nullable
    private final String avatar;

    /**
     * Indicates whether the message is sent by the website or by a participant.
     */
    public enum Type
    {
        /**
         * The message is sent by the website.
         */
        @SerializedName(value = "website")
        WEBSITE,

        /**
         * The message is sent by a participant.
         */
        @SerializedName(value = "participant")
        PARTICIPANT
    }

    /**
     * The builder's values are copied into final fields at this point. Setting values on the same
     * builder later does not change a User that already exists.
     */
    public User(@NonNull Builder builder)
    {
        this.type = builder.type;
        this.userId = builder.userId;
        this.nickname = builder.nickname;
        this.avatar = builder.avatar;
    }

    /**
     * Message User Type, where it indicates whether the message is sent by the website
     * or by a participant.
     */
    @Nullable
    public Type getType()
    {
        return this.type;
    }

    /**
     * User identifier.
     */
    @Nullable
    public String getUserId()
    {
        return this.userId;
    }

    /**
     * User nickname.
     */
    @Nullable
    public String getNickname()
    {
        return this.nickname;
    }

    /**
     * User avatar image URL.
     */
    @Nullable
    public String getAvatar()
    {
        return this.avatar;
    }

    /**
     * The Builder class for creating a User object.
     */
    public static final class Builder
    {
        @Nullable
        private Type type;

        @Nullable
        private String userId;

        @Nullable
        private String nickname;

        @Nullable
        private String avatar;

        public Builder setType(@Nullable Type pType)
        {
            this.type = pType;
            return this;
        }

        public Builder setUserId(@Nullable String pUserId)
        {
            this.userId = pUserId;
            return this;
        }

        public Builder setNickname(@Nullable String pNickname)
        {
            this.nickname = pNickname;
            return this;
        }

        public Builder setAvatar(@Nullable String pAvatar)
        {
            this.avatar = pAvatar;
            return this;
        }

        /**
         * Every field is optional. An empty builder yields a User with all four fields null.
         */
        public User build()
        {
            return new User(this);
        }
    }
}
