/*
 * Holds an operator's user id, optional nickname and avatar URL, and a timestamp, all filled by
 * Gson or the private constructor, since nothing public sets them. Java serialization goes through
 * JSON. writeObject stores the Gson form of the whole object as one UTF string. readObject parses
 * that string into a second instance and copies its four fields across, so both sides must share
 * the same Gson setup.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.serialization.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public final class Operator implements Serializable {
  static final long serialVersionUID = 1L;

  @SerializedName("user_id")
  @NonNull
  private String userId;

  @SerializedName("avatar")
  @Nullable
  private URL avatar;

  @SerializedName("nickname")
  @Nullable
  private String nickname;

  @SerializedName("timestamp")
  @NonNull
  private Date timestamp;

  private Operator(@NonNull String pUserID, @NonNull Date pTimestamp, @Nullable String pNickname, @Nullable URL pAvatar) {
    this.userId = pUserID;
    this.avatar = pAvatar;
    this.nickname = pNickname;
    this.timestamp = pTimestamp;
  }

  /**
   * Writes only the JSON string and no default field data. writeUTF throws UTFDataFormatException
   * when the encoded string exceeds 65535 bytes.
   */
  private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    String payload = GsonProvider.getGson().toJson(this);
    aOutputStream.writeUTF(payload);
  }

  /**
   * Must read exactly what writeObject wrote. A malformed payload surfaces as a Gson
   * JsonParseException, not as an IOException. The fields are copied from a parsed copy because
   * readObject cannot replace this instance.
   */
  private void readObject(ObjectInputStream aInputStream) throws IOException, JsonParseException {
    Operator operator = GsonProvider.getGson().fromJson(aInputStream.readUTF(), Operator.class);
    avatar = operator.avatar;
    nickname = operator.nickname;
    timestamp = operator.timestamp;
    userId = operator.userId;
  }

  @NonNull
  public String getUserId() {
    return userId;
  }

  @Nullable
  public String getNickname() {
    return nickname;
  }

  @Nullable
  public URL getAvatar() {
    return avatar;
  }

  @NonNull
  public Date getTimestamp() {
    return timestamp;
  }
}
