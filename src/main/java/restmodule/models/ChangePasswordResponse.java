/*
 * Decodes a Retrofit password-change response body, whether from success or from error, into a
 * top-level error, a notice, a new authentication token, per-field error lists and an
 * error-details block. getErrorMessage builds one displayable message and prefers the top-level
 * error. The remaining getters read the error-details block and return null when it is absent.
 */
package restmodule.models;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk2.R;

import java.lang.reflect.Type;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ChangePasswordResponse {

	@Expose
	@SerializedName("error")
	private String error;
	@Expose
	@SerializedName("notice")
	private String notice;
	@Expose
	@SerializedName("authentication_token")
	private String authenticationToken;
	@Expose
	@SerializedName("errors")
	private ResponseErrors errors;
	@Expose
	@SerializedName("error_details")
	private ErrorDetails errorDetails;

	public static ChangePasswordResponse byRest(Response response) {
		// Assumes the body is a TypedByteArray, and the bytes become a String in the platform's
		// default charset.
		String json = new String(((TypedByteArray) response.getBody()).getBytes());

		Type type = new TypeToken<ChangePasswordResponse>() { }.getType();

		return BaseModel.getGson().fromJson(json, type);
	}

	/**
	 * Errors with no HTTP response, such as network failures, yield an empty instance whose
	 * getErrorMessage falls back to the server-error string.
	 */
	public static ChangePasswordResponse byError(RetrofitError error) {
		if (error.getResponse() == null) {
			return new ChangePasswordResponse();
		}
		return byRest(error.getResponse());
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	/**
	 * Checks in order: a non-empty top-level error, then the generic server-error resource when no
	 * errors block came, then a message built from the field lists; if all those lists are empty
	 * the result is an empty string.
	 */
	public String getErrorMessage(Resources resources) {
		if (!TextUtils.isEmpty(this.error)) {
			return this.error;
		}

		if (this.errors == null) {
			return resources.getString(R.string.server_internal_error);
		}

		String errorMessage = "";

		if (this.errors.errorCurrentPassword != null && !this.errors.errorCurrentPassword.isEmpty()) {
			errorMessage += "Current password error: ";
			for (int i = 0; i < this.errors.errorCurrentPassword.size(); i++) {
				errorMessage = "Current password is invalid";
			}
		}

		if (this.errors.errorNewPassword != null && !this.errors.errorNewPassword.isEmpty()) {
			// only the first new-password error is shown
			errorMessage = this.errors.errorNewPassword.get(0);
		}

		if (this.errors.errorPasswordConfirmation != null && !this.errors.errorPasswordConfirmation.isEmpty()) {
			// Adds a blank-line separator only when earlier parts produced text, then joins each
			// confirmation error with commas, so ["too short", "mismatch"] gives "Password
			// confirmation error: too short, mismatch".
			errorMessage += errorMessage.length() > 0 ? "\n\n" : "";
			errorMessage += "Password confirmation error: ";
			for (int i = 0; i < this.errors.errorPasswordConfirmation.size(); i++) {
				errorMessage += this.errors.errorPasswordConfirmation.get(i);
				if (i < this.errors.errorPasswordConfirmation.size() - 1) {
					errorMessage += ", ";
				}
			}
		}

		return errorMessage;
	}

	public String getTitle() {
		if (errorDetails == null) {
			return null;
		}

		return errorDetails.title;
	}

	public String getMessage() {
		if (errorDetails == null) {
			return null;
		}

		return errorDetails.message;
	}

	public String getPasswordPolicy() {
		if (errorDetails == null) {
			return null;
		}

		return errorDetails.password_policy;
	}

	public String getRequirements() {
		if (errorDetails == null) {
			return null;
		}

		return errorDetails.password_policy;
	}

	private static class ResponseErrors {

		@Expose
		@SerializedName("current_password")
		protected List<String> errorCurrentPassword;
		@Expose
		@SerializedName("password")
		protected List<String> errorNewPassword;
		@Expose
		@SerializedName("password_confirmation")
		protected List<String> errorPasswordConfirmation;
	}

	private static class ErrorDetails {

		@Expose
		private String title;
		@Expose
		private String message;
		@Expose
		private String password_policy;
	}
}
