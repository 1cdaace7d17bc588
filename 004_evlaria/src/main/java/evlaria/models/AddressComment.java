/*
 * Holds one comment about an address, built once from a JSON object and then only read through
 * getters; the KEY_ constants name the JSON fields it reads.
 */
package evlaria.models;

import org.json.JSONObject;

public class AddressComment
{
    public static final String KEY_COMMENTER_NAME = "commenter_name";
    public static final String KEY_COMMENTED_AT = "commented_at";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";

    private String commenterName;
    private long commentedAt;
    private String avatar;
    private String comment;
    private String address;

    private double lng;
    private double lat;

    /**
     * Missing keys do not throw: strings become empty, the timestamp becomes 0, and lat and lng
     * fall back to 0, so an absent position looks the same as one at 0,0.
     */
    public AddressComment(JSONObject jsonObject)
    {
        commenterName = jsonObject.optString(KEY_COMMENTER_NAME);
        commentedAt = jsonObject.optLong(KEY_COMMENTED_AT);
        avatar = jsonObject.optString(KEY_AVATAR);
        comment = jsonObject.optString(KEY_COMMENT);
        address = jsonObject.optString(KEY_ADDRESS);
        lat = jsonObject.optDouble(KEY_LAT, 0);
        lng = jsonObject.optDouble(KEY_LNG, 0);
    }

    public String getCommenterName()
    {
        return commenterName;
    }

    public long getCommentedAt()
    {
        return commentedAt;
    }

    public String getAvatar()
    {
        return avatar;
    }

    public String getComment() { return comment; }
    public String getAddress() { return address; }
    public double getLat() { return lat; }
    public double getLng() { return lng; }
}
