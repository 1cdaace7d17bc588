/*
 * Models one note on a waypoint (text, photo, signature or form) with its author, timestamps,
 * image URLs and optional photo bytes or decoded bitmap. Notes are built from server JSON, a
 * database cursor, an ActionData or a Parcel. They are written back through serializeToDB and
 * writeToParcel, so column names and parcel field order must match on both sides. A form note can
 * gather the notes sharing its form group UUID into its public lists and hand them back for
 * removal from a flat list. Local authorship is recomputed on each build by comparing user ids,
 * never stored.
 */
package evlaria.models;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.actions.ActionData;
import evlaria.logging.BringgLog;
import evlaria.models.enums.NoteType;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import net.sqlcipher.Cursor;

import org.json.JSONObject;

public class NoteData implements Parcelable {

    private static final String TAG = "NoteData";

    /**
     * Delegates to the Parcel constructor, which reads fields in exactly the order writeToParcel
     * wrote them.
     */
    public static final Parcelable.Creator<NoteData> CREATOR = new Parcelable
            .Creator<NoteData>() {
        public NoteData createFromParcel(Parcel in) {
            return new NoteData(in);
        }

        @Override
        public NoteData[] newArray(int size) {
            return new NoteData[size];
        }
    };

    private final long id;
    private final long way_point_id;
    private final long user_id;
    private final String data;
    private final String title;
    private final String created_at;
    private final String author;
    private final String url, thumbnailUrl, mediumUrl;
    private final boolean isGeneratedByLocalUser;
    /**
     * Not final because setNoteBitmap nulls it once a decoded bitmap replaces the raw bytes.
     */
    private byte[] photo;
    private final NoteType type;
    private final String formGroupUUID;
    private final long taskInventoryId;
    private final long actionId;

    /**
     * These three lists stay null until updateNotesByUUIDAndReturnNoteToBeRemoved finds a matching
     * note of that kind, and they are not parceled or stored in the database.
     */
    public ArrayList<NoteData> signatures;
    public ArrayList<NoteData> texts;
    public ArrayList<NoteData> photos;

    /**
     * Decoded image travels through the Parcel but is not written by serializeToDB.
     */
    private Bitmap bitmap;

    public NoteData(long id, long way_point_id, long user_id, String data, String title,
                    String created_at, String author, byte[] photo, NoteType type, String url,
                    boolean isGeneratedByLocalUser, @Nullable String formGroupUUID,
                    String thumbnailUrl, String mediumUrl, long taskInventoryId,
                    long actionId) {
        this.id = id;
        this.data = data;
        this.way_point_id = way_point_id;
        this.user_id = user_id;
        this.title = title;
        this.created_at = created_at;
        this.author = author;
        this.photo = photo;
        this.type = type;
        this.url = url;
        this.isGeneratedByLocalUser = isGeneratedByLocalUser;
        this.formGroupUUID = formGroupUUID;
        this.thumbnailUrl = thumbnailUrl;
        this.mediumUrl = mediumUrl;
        this.taskInventoryId = taskInventoryId;
        this.actionId = actionId;
    }

    /**
     * Defaults the type to TEXT and the inventory id to 0, so notes built here never report
     * belongsToInventory.
     */
    public NoteData(long id, long way_point_id, long user_id, String data, String title,
                    String created_at, String author, byte[] photo, String url,
                    boolean isGeneratedByLocalUser, @Nullable String formGroupUUID,
                    String thumbnailUrl, String mediumUrl, long actionId) {
        this(id, way_point_id, user_id, data, title, created_at, author, photo,
                NoteType.TEXT, url, isGeneratedByLocalUser, formGroupUUID,
                thumbnailUrl, mediumUrl, 0L, actionId);
    }

    /**
     * Reads the columns serializeToDB writes, except the waypoint, which comes from the caller.
     * Type is stored as an enum ordinal, so reordering NoteType changes how saved rows decode, and
     * an out-of-range value throws. Local authorship is recomputed: a row with user_id 42 read
     * with currentLocalDriverUserID 42 yields true.
     */
    public NoteData(@NonNull Cursor cursor, long taskWayPointId, long currentLocalDriverUserID) {
        this(
                cursor.getLong(cursor.getColumnIndex("id")),
                taskWayPointId,
                cursor.getLong(cursor.getColumnIndex("user_id")),
                cursor.getString(cursor.getColumnIndex("note")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("created_at")),
                cursor.getString(cursor.getColumnIndex("author")),
                cursor.getBlob(cursor.getColumnIndex("image")),
                NoteType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
                cursor.getString(cursor.getColumnIndex("url")),
                cursor.getLong(cursor.getColumnIndex("user_id")) == currentLocalDriverUserID,
                cursor.getString(cursor.getColumnIndex("form_group_uuid")),
                cursor.getString(cursor.getColumnIndex("thumbnail_url")),
                cursor.getString(cursor.getColumnIndex("medium_url")),
                cursor.getLong(cursor.getColumnIndex("task_inventory_id")),
                cursor.getLong(cursor.getColumnIndex("action_id"))
        );
    }

    /**
     * Builds a text-style note for the current action. It is always marked as made by the local
     * user, takes waypoint, form group, inventory and action ids from the ActionData, and has an
     * empty title and no URLs or photo.
     */
    public NoteData(long id, @NonNull NoteType type,
                    @NonNull ActionData actionData, long userId, @NonNull String noteData,
                    @Nullable String authorName) {
        this(id, actionData.getWayPointId(), userId, noteData, "",
                TimeUtil.getFormatDayMonthYear(null), authorName, null, type, null,
                true, actionData.getFormGroupUUID(), null, null,
                actionData.getTaskInventoryId(), actionData.getActionId());
    }

    /**
     * Same as the text variant but stores the photo bytes and leaves the note text empty.
     */
    public NoteData(long id, @NonNull NoteType type,
                    @NonNull ActionData actionData, long userId, @Nullable String authorName,
                    @NonNull byte[] photoBytes) {
        this(id, actionData.getWayPointId(), userId, "", "",
                TimeUtil.getFormatDayMonthYear(null), authorName, photoBytes, type, null,
                true, actionData.getFormGroupUUID(), null, null,
                actionData.getTaskInventoryId(), actionData.getActionId()
        );
    }

    public NoteData(@NonNull Parcel in) {
        this.id = in.readLong();
        this.way_point_id = in.readLong();
        this.user_id = in.readLong();
        this.data = in.readString();
        this.title = in.readString();
        this.created_at = in.readString();
        this.author = in.readString();
        this.photo = in.createByteArray();
        this.url = in.readString();
        int typeIndex = in.readInt();
        // -1 is the marker writeToParcel uses for a null type; any other value indexes NoteType by
        // ordinal.
        this.type = typeIndex == -1 ? null : NoteType.values()[typeIndex];
        this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        this.isGeneratedByLocalUser = in.readInt() == 1;
        this.formGroupUUID = in.readString();
        this.thumbnailUrl = in.readString();
        this.mediumUrl = in.readString();
        this.taskInventoryId = in.readLong();
        this.actionId = in.readLong();
    }

    public NoteData(@NonNull JSONObject jsonObject, long currentLocalDriverUserId) {
        this(jsonObject, parseNoteType(jsonObject), currentLocalDriverUserId);
    }

    /**
     * org.json's optString returns the text "null" for a JSON null value, so each string field is
     * compared against JSONObject.NULL.toString() and replaced with a default. An author_name of
     * null or missing becomes "Admin", a null url becomes Java null, and a null note becomes "".
     * Missing numeric keys read as 0 through optLong. Photo bytes are never taken from JSON.
     */
    public NoteData(@NonNull JSONObject jsonObject, NoteType type,
                    long currentLocalDriverUserId) {
        this(jsonObject.optLong("id"),
                jsonObject.optLong("way_point_id"),
                jsonObject.optLong("user_id"),
                JSONObject.NULL.toString().equals(jsonObject.optString("note")) ? "" : jsonObject.optString("note", ""),
                JSONObject.NULL.toString().equals(jsonObject.optString("title", "")) ? "" : jsonObject.optString("title", ""),
                TimeUtil.getFormatDayMonthYear(jsonObject.optString("created_at")),
                JSONObject.NULL.toString().equals(jsonObject.optString("author_name")) ?
                        "Admin" : jsonObject.optString("author_name", "Admin"),
                null,
                type,
                JSONObject.NULL.toString().equals(jsonObject.optString("url")) ?
                        null : jsonObject.optString("url"),
                currentLocalDriverUserId == jsonObject.optLong("user_id"),
                JSONObject.NULL.toString().equals(jsonObject.optString("form_group_uuid")) ?
                        null : jsonObject.optString("form_group_uuid"),
                JSONObject.NULL.toString().equals(jsonObject.optString("thumbnail_url")) ?
                        null : jsonObject.optString("thumbnail_url"),
                JSONObject.NULL.toString().equals(jsonObject.optString("medium_url")) ?
                        null : jsonObject.optString("medium_url"),
                jsonObject.optLong("task_inventory_id"),
                jsonObject.optLong("action_id")
        );
    }

    /**
     * Falls back to TEXT, logging an error, when the "type" value is missing or unknown to
     * NoteType.getByName, so callers always get a non-null type.
     */
    @NonNull
    public static NoteType parseNoteType(@NonNull JSONObject jsonObject) {
        NoteType type = NoteType.getByName(jsonObject.optString("type"));
        if (type == null) {
            BringgLog.error(TAG, "fromResponse: type notFound");
            return NoteType.TEXT;
        }
        return type;
    }

    /**
     * Tries URLs from smallest to largest. With no thumbnail but a medium and a full URL, the
     * medium URL is returned. Null means none of the three passes Utils.isValidString.
     */
    @Nullable
    public String getSmallestImageUrl() {
        if (Utils.isValidString(thumbnailUrl)) {
            return thumbnailUrl;
        }
        if (Utils.isValidString(mediumUrl)) {
            return mediumUrl;
        }
        if (Utils.isValidString(url)) {
            return url;
        }
        return null;
    }

    /**
     * Recycles the previously held bitmap unless it is already recycled, so callers must not keep
     * using the old one. A non-null bitmap also discards the photo bytes, while passing null keeps
     * them.
     */
    public void setNoteBitmap(@Nullable Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        // once a bitmap is set, the raw photo bytes are dropped
        if (this.bitmap != null) {
            this.photo = null;
        }
    }

    public Bitmap getNoteBitmap() {
        return bitmap;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getMediumUrl() {
        return mediumUrl;
    }

    /**
     * True if the note was marked local when built, or if the given user matches by id or by name
     * ignoring case. For example, author "ann" matches a user named "Ann" even with a different
     * id. A null user leaves only the local flag.
     */
    public boolean isMyNote(@Nullable User user) {
        return this.isGeneratedByLocalUser ||
                (user != null && (this.user_id == user.getId() ||
                        (user.getName() != null && user.getName().equalsIgnoreCase(this.author))));
    }

    public NoteType getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public long getId() {
        return id;
    }

    public long getWaypointId() {
        return way_point_id;
    }

    public long getUserId() {
        return user_id;
    }

    public String getAuthor() {
        return author;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getTaskInventoryId() {
        return taskInventoryId;
    }

    /**
     * An inventory id of 0, the default when JSON lacks the key or the TEXT constructor is used,
     * means no inventory.
     */
    public boolean belongsToInventory() {
        return taskInventoryId > 0;
    }

    public long getActionId() {
        return actionId;
    }

    @Nullable
    public ArrayList<NoteData> getTexts() {
        return texts;
    }

    @Nullable
    public ArrayList<NoteData> getPhotos() {
        return photos;
    }

    @Nullable
    public ArrayList<NoteData> getSignatures() {
        return signatures;
    }

    /**
     * Rebuilds this form's photo, signature and text lists from the collection on every call,
     * clearing the old contents first. Each matching note is also returned so the caller can
     * remove it from its flat list. Given a form with UUID "g" and [itself, photo g, text g, text
     * h], photos holds the photo, texts holds the first text, and two notes are returned.
     */
    @NonNull
    public ArrayList<NoteData> updateNotesByUUIDAndReturnNoteToBeRemoved(@NonNull Collection<NoteData> noteDataList) {
        ArrayList<NoteData> notesToRemove = new ArrayList<>();
        // only form notes collect the notes of their form group
        if (this.type != NoteType.FORM) {
            return notesToRemove;
        }

        if (this.photos != null) {
            this.photos.clear();
        }
        if (this.signatures != null) {
            this.signatures.clear();
        }
        if (this.texts != null) {
            this.texts.clear();
        }

        for (NoteData noteData : noteDataList) {
            // The form itself may be in the collection and is skipped by identity rather than by
            // equals.
            if (noteData == this) continue;
            // Without a usable UUID nothing can match, so the warning repeats once per other note
            // and the result stays empty.
            if (!Utils.isValidString(this.formGroupUUID)) {
                BringgLog.warn(TAG, "note is a form and form_group_uuid is null time created:" + this.created_at + " note_id:" + this.id);
                continue;
            }
            // Notes of any other type, such as another FORM in the same group, fall through all
            // branches and are neither attached nor returned.
            if (!this.formGroupUUID.equals(noteData.formGroupUUID)) continue;

            if (noteData.getType() == NoteType.SIGNATURE) {
                if (this.signatures == null) {
                    this.signatures = new ArrayList<>();
                }
                this.signatures.add(noteData);
                notesToRemove.add(noteData);
            } else if (noteData.getType() == NoteType.PHOTO) {
                if (this.photos == null) {
                    this.photos = new ArrayList<>();
                }
                this.photos.add(noteData);
                notesToRemove.add(noteData);
            } else if (noteData.getType() == NoteType.TEXT) {
                if (this.texts == null) {
                    this.texts = new ArrayList<>();
                }
                this.texts.add(noteData);
                notesToRemove.add(noteData);
            }
        }

        return notesToRemove;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must mirror the Parcel constructor exactly. Bitmap and type are included,
     * but the child lists are not.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.way_point_id);
        dest.writeLong(this.user_id);
        dest.writeString(this.data);
        dest.writeString(this.title);
        dest.writeString(this.created_at);
        dest.writeString(this.author);
        dest.writeByteArray(this.photo);
        dest.writeString(this.url);
        // Writes the enum ordinal, or -1 for null, which the Parcel constructor maps back.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeParcelable(this.bitmap, flags);
        dest.writeInt(this.isGeneratedByLocalUser ? 1 : 0);
        dest.writeString(this.formGroupUUID);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.mediumUrl);
        dest.writeLong(this.taskInventoryId);
        dest.writeLong(this.actionId);
    }

    @Nullable
    public String getFormGroupUUID() {
        return formGroupUUID;
    }

    /**
     * The waypoint id is taken from the argument rather than the note's own field. The
     * local-authorship flag and bitmap are not stored, and the cursor constructor recomputes or
     * omits them.
     */
    public ContentValues serializeToDB(long waypoint_id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", getId());
        contentValues.put("waypoint_id", waypoint_id);
        contentValues.put("user_id", getUserId());
        contentValues.put("author", getAuthor());
        contentValues.put("created_at", getCreatedAt());
        contentValues.put("title", getTitle());
        contentValues.put("note", getData());
        contentValues.put("image", getPhoto());
        contentValues.put("type", getType().ordinal());
        contentValues.put("url", getUrl());
        contentValues.put("form_group_uuid", getFormGroupUUID());
        contentValues.put("thumbnail_url", getThumbnailUrl());
        contentValues.put("medium_url", getMediumUrl());
        contentValues.put("task_inventory_id", getTaskInventoryId());
        contentValues.put("action_id", getActionId());
        return contentValues;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Accepts obj only when its class is this object's class or a superclass of it.
        if (obj == null || !obj.getClass().isAssignableFrom(getClass())) {
            return false;
        }

        NoteData other = (NoteData) obj;

        if (this.id != other.id) return false;
        if (this.isGeneratedByLocalUser != other.isGeneratedByLocalUser) return false;
        if (this.way_point_id != other.way_point_id) return false;
        if (this.user_id != other.user_id) return false;
        if (this.data != null ? !this.data.equals(other.data) : other.data != null) return false;
        if (this.title != null ? !this.title.equals(other.title) : other.title != null)
            return false;
        if (this.created_at != null ? !this.created_at.equals(other.created_at) : other.created_at != null)
            return false;
        if (this.author != null ? !this.author.equals(other.author) : other.author != null)
            return false;
        // Arrays.equals compares photo bytes by content, with two null arrays counting as equal.
        if (!Arrays.equals(this.photo, other.photo)) return false;
        if (this.url != null ? !this.url.equals(other.url) : other.url != null) return false;
        if (this.type != other.type) return false;
        if (this.formGroupUUID != null ? !this.formGroupUUID.equals(other.formGroupUUID) : other.formGroupUUID != null)
            return false;
        if (this.thumbnailUrl != null ? !this.thumbnailUrl.equals(other.thumbnailUrl) : other.thumbnailUrl != null)
            return false;
        if (this.mediumUrl != null ? !this.mediumUrl.equals(other.mediumUrl) : other.mediumUrl != null)
            return false;
        if (this.taskInventoryId != other.taskInventoryId) return false;
        if (this.actionId != other.actionId) return false;
        // The bitmap takes part in equality, so setNoteBitmap changes how this note compares and
        // hashes.
        return this.bitmap != null ? this.bitmap.equals(other.bitmap) : other.bitmap == null;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XOR-ing its high and low 32 bits, then combined with
        // the usual multiply-by-31 scheme over the same fields equals checks.
        int result = (int) (this.id ^ (this.id >>> 32));
        result = 31 * result + (int) (this.way_point_id ^ (this.way_point_id >>> 32));
        result = 31 * result + (int) (this.user_id ^ (this.user_id >>> 32));
        result = 31 * result + (this.data != null ? this.data.hashCode() : 0);
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.created_at != null ? this.created_at.hashCode() : 0);
        result = 31 * result + (this.author != null ? this.author.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(this.photo);
        result = 31 * result + (this.url != null ? this.url.hashCode() : 0);
        result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
        result = 31 * result + (this.bitmap != null ? this.bitmap.hashCode() : 0);
        result = 31 * result + (this.isGeneratedByLocalUser ? 1 : 0);
        result = 31 * result + (this.formGroupUUID != null ? this.formGroupUUID.hashCode() : 0);
        result = 31 * result + (this.thumbnailUrl != null ? this.thumbnailUrl.hashCode() : 0);
        result = 31 * result + (this.mediumUrl != null ? this.mediumUrl.hashCode() : 0);
        result = 31 * result + (int) (this.taskInventoryId ^ (this.taskInventoryId >>> 32));
        result = 31 * result + (int) (this.actionId ^ (this.actionId >>> 32));
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "id: " + id + ", type: " + type + ", author: " + author + ", way_point_id:" + way_point_id +
                ", user_id=" + user_id + ", title=" + title + ", created_at=" + created_at +
                ", url=" + url + ", isGeneratedByLocalUser=" + isGeneratedByLocalUser + ", data=" +
                data + ", formGroupUUID=" + formGroupUUID + ", thumbnailUrl=" + thumbnailUrl +
                ", mediumUrl=" + mediumUrl + ", inventoryId=" + taskInventoryId + ", actionId=" + actionId;
    }

    /**
     * An empty array counts as having no photo, unlike a plain null check.
     */
    public boolean hasPhotoBytes() {
        return this.photo != null && this.photo.length > 0;
    }
}
