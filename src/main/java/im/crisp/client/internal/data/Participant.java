/*
 * Describes a conversation participant by an optional user id, nickname, type and avatar URL,
 * built from an id, from a type alone, or from an Operator. toUser maps it into the external User
 * model, converting the nested Type and the avatar URL to their external forms. equals treats two
 * participants as matching when both have the same non-null user id or both have the same non-null
 * type.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.User;

import java.net.URL;
import java.util.Objects;

public final class Participant {
  @SerializedName("user_id")
  @Nullable
  private String userId;

  @SerializedName("nickname")
  @Nullable
  private String nickname;

  @SerializedName("type")
  @Nullable
  private Type type;

  @SerializedName("avatar")
  @Nullable
  private URL avatar;

  public Participant(@NonNull String pUserID, @Nullable String pNickname, @Nullable Type pType, @Nullable URL pAvatar) {
    this.userId = pUserID;
    this.nickname = pNickname;
    this.type = pType;
    this.avatar = pAvatar;
  }

  /**
   * Leaves userId null, so equality for such a participant rests only on its type.
   */
  public Participant(@NonNull Type pType, @Nullable String pNickname, @Nullable URL pAvatar) {
    this.type = pType;
    this.nickname = pNickname;
    this.avatar = pAvatar;
  }

  /**
   * Leaves type null, as fromOperator does, so such participants match only by user id.
   */
  public Participant(@NonNull String userID, @Nullable String nickname, @Nullable URL avatar) {
    this(userID, nickname, /* type= */ null, avatar);
  }

  @NonNull
  public static Participant createWebsiteUser() {
    return new Participant(Type.WEBSITE, /* nickname= */ null, /* avatar= */ null);
  }

  @NonNull
  public static Participant fromOperator(@NonNull Operator operator) {
    return new Participant(operator.getUserId(), operator.getNickname(), operator.getAvatar());
  }

  @Nullable
  public String getUserId() {
    return userId;
  }

  @Nullable
  public Type getType() {
    return type;
  }

  public boolean isWebsite() {
    return Type.WEBSITE.equals(type);
  }

  @Nullable
  public URL getAvatar() {
    return avatar;
  }

  @Nullable
  public String getNickname() {
    return nickname;
  }

  /**
   * Returns null only when a type is set but has no external counterpart. A null type passes
   * through as a null User.Type.
   */
  @Nullable
  public User toUser() {
    final User.Type userType = type != null ? type.toExternal() : null;
    final String userAvatar = avatar != null ? avatar.toExternalForm() : null;

    if (type != null && userType == null) {
      return null;
    }

    return new User.Builder()
      .setType(userType)
      .setUserId(userId)
      .setNickname(nickname)
      .setAvatar(userAvatar)
      .build();
  }

  /**
   * Identity comes first, then a field match on either the same non-null userId or the same
   * non-null type. Example: two WEBSITE participants with different ids are equal because the type
   * clause matches.
   */
  @Override
  public boolean equals(@Nullable Object pOther) {
    return super.equals(pOther) ||
      (pOther instanceof Participant &&
        ((userId != null
          && ((Participant) pOther).userId != null
          && Objects.equals(userId, ((Participant) pOther).userId)
        ) ||
        (type != null
          && ((Participant) pOther).type != null
          && Objects.equals(type, ((Participant) pOther).type)
        ))
      )
    ;
  }

  public enum Type {
    @SerializedName("website")
    WEBSITE,
    @SerializedName("participant")
    PARTICIPANT;

    /**
     * Each current constant maps directly. The throw after the switch is reached only by a
     * constant with no case; it is caught, logged and turned into null.
     */
    @Nullable
    private User.Type toExternal() {
      try {
        switch (this) {
          case WEBSITE:
            return User.Type.WEBSITE;
          case PARTICIPANT:
            return User.Type.PARTICIPANT;
        }

        throw new EnumConstantNotPresentException(Type.class, name());
      } catch (EnumConstantNotPresentException e) {
        Crisp.log(Logger.Level.ERROR, "Crisp", "Expected one of website or participant in Type. Received " + e.constantName() + " instead.");
      }

      return null;
    }
  }
}
