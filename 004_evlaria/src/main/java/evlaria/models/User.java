/*
 * Holds one user's profile (id, name, contact details, status, image, role flags and
 * authentication token), built either from explicit values or from a JSON object, and turns it
 * into ContentValues for a database row. The JSON constructor maps explicit JSON nulls to defaults
 * and then passes everything to the value constructor, which also blanks a null or "null" phone
 * and email. equals and hashCode use the same eleven fields. toString passes the personal text
 * fields through Utils.getStringLengthValue instead of printing them directly.
 */
package evlaria.models;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import evlaria.util.Utils;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements BringgUser {

	/**
	 * These fields are public, so code can reassign them directly and skip the constructor's
	 * blanking of phone and email.
	 */
	public long id;
	public String name;
	public String phone;
	public String status;
	private String subStatus;
	private String imageUrl;

	private boolean admin;
	private boolean beta;
	private boolean debug;
	private String authToken;
	public String email;

	public User(long id, String name, String phone, String status, String subStatus, String imageUrl, boolean admin, boolean beta, boolean debug, String email, String authToken) {
		this.id = id;
		this.name = name;
		// JSONObject.NULL prints as "null", so both a Java null and the literal text "null" become
		// an empty string, which is what backs the @NonNull on getPhone and getEmail.
		this.phone = phone == null || JSONObject.NULL.toString().equals(phone) ? "" : phone;
		this.email = email == null || JSONObject.NULL.toString().equals(email) ? "" : email;
		// Unlike phone and email, the token is stored as given, so a null token stays null; only
		// the JSON constructor blanks a "null" token.
		this.authToken = authToken;
		this.status = status;
		this.subStatus = subStatus;
		this.imageUrl = imageUrl;
		this.admin = admin;
		this.beta = beta;
		this.debug = debug;
	}

    public User(@NonNull JSONObject jsonUser) throws JSONException {
        // getLong throws JSONException when "id" is absent or not numeric, so no user is built
        // without an id; the other keys use opt lookups that fall back to "" or false. optString
        // turns an explicit JSON null into the text "null", which the checks below replace: sub
        // becomes "free", and profile_image and authentication_token become "". A missing sub
        // gives "", not "free". Email is left to the value constructor's own check.
        this(jsonUser.getLong("id"),
				jsonUser.optString("name"),
				JSONObject.NULL.toString().equals(jsonUser.optString("phone")) ? "" : jsonUser.optString("phone"),
				jsonUser.optString("status"),
				JSONObject.NULL.toString().equals(jsonUser.optString("sub")) ? "free" : jsonUser.optString("sub"),
				JSONObject.NULL.toString().equals(jsonUser.optString("profile_image"))? "" : jsonUser.optString("profile_image"),
				jsonUser.optBoolean("admin", false),
				jsonUser.optBoolean("beta", false),
				jsonUser.optBoolean("debug", false),
				jsonUser.optString("email"),
				JSONObject.NULL.toString().equals(jsonUser.optString("authentication_token")) ? "" : jsonUser.optString("authentication_token"));
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@NonNull
	public String getPhone() {
		return phone;
	}

	@NonNull
	public String getEmail() {
		return email;
	}

	public String getStatus() {
		return status;
	}

	public String getSubStatus() {
		return subStatus;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isBeta() {
		return beta;
	}

	public boolean isDebug() {
		return debug;
	}

	public String getAuthenticationToken() {
		return authToken;
	}

	public void setAuthenticationToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * Two column names differ from their JSON keys: sub_status instead of sub, and image instead
	 * of profile_image.
	 */
	public ContentValues serializeToDB() {
		ContentValues values = new ContentValues();
		values.put("id", this.getId());
		values.put("name", this.getName());
		values.put("status", this.getStatus());
		values.put("sub_status", this.getSubStatus());
		values.put("phone", this.getPhone());
		values.put("image", this.getImageUrl());
		values.put("admin", this.isAdmin());
		values.put("beta", this.isBeta());
		values.put("debug", this.isDebug());
		values.put("email", this.getEmail());
		// When the token is null or empty, the map has no authentication_token key at all rather
		// than an empty value, so whatever consumes it must handle the key being absent.
		if (!TextUtils.isEmpty(this.getAuthenticationToken())){
			values.put("authentication_token", this.getAuthenticationToken());
		}
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		User user = (User) o;

		if (id != user.id) return false;
		if (name != null ? !name.equals(user.name) : user.name != null) return false;
		if (phone != null ? !phone.equals(user.phone) : user.phone != null) return false;
		if (status != null ? !status.equals(user.status) : user.status != null) return false;
		if (subStatus != null ? !subStatus.equals(user.subStatus) : user.subStatus != null) return false;
		if (imageUrl != null ? !imageUrl.equals(user.imageUrl) : user.imageUrl != null) return false;
		if (email != null ? !email.equals(user.email) : user.email != null) return false;
		if (admin != user.admin) return false;
		if (beta != user.beta) return false;
		if (debug != user.debug) return false;
		// The token is part of equality, so two otherwise identical users are unequal when only
		// one of them has been given a token through setAuthenticationToken.
		return authToken != null ? authToken.equals(user.authToken) : user.authToken == null;

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its halves; for example, id 4294967301 (2^32
		// + 5) gives 5 ^ 1 = 4. Each later field is mixed in with factor 31, using the same fields
		// that equals compares.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (phone != null ? phone.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + (subStatus != null ? subStatus.hashCode() : 0);
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + (email != null ? email.hashCode() : 0);
		result = 31 * result + (admin ? 1 : 0);
		result = 31 * result + (beta ? 1 : 0);
		result = 31 * result + (debug ? 1 : 0);
		result = 31 * result + (authToken != null ? authToken.hashCode() : 0);
		return result;
	}

	@NonNull
	@Override
	public String toString() {
		return "id" + ": " + id + "," +
				"name" + ": " + Utils.getStringLengthValue(name) + "," +
				"status" + ": " + status + "," +
				"sub" + ": " + subStatus + "," +
				"profile_image" + ": " + (TextUtils.isEmpty(imageUrl) ? null : imageUrl) + "," +
				"authentication_token" + ": " + Utils.getStringLengthValue(authToken) + "," +
				"phone" + ": " + Utils.getStringLengthValue(phone) + "," +
				"admin" + ": " + admin + "," +
				"beta" + ": " + beta + "," +
				"debug" + ": " + debug + "," +
				"email" + ": " + Utils.getStringLengthValue(email);
	}
}
