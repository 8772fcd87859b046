/*
 * Carries the user session received from the server through Gson and links it to the ActiveAndroid
 * LocalSession table and to the session stored by SessionPrefs. toLocalSession and
 * updateLocalSession look up a LocalSession row by sessionId and copy fields into it. The
 * validation helpers compare the stored session with the user attached to upload or photo records.
 * clearSession wipes the stored session. All four validation methods return true at once when
 * ApplicationType.getApplicationType() equals 5.
 */
package restmodule.models;

import android.content.Context;

import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;

public class Session {

    @Expose
    private Integer id;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    private String email;
    @Expose
    @SerializedName("self_service_auth_id")
    private Integer selfServiceAuthId;
    @Expose
    @SerializedName("self_service_auth_key")
    private String selfServiceAuthKey;
    @Expose
    @SerializedName("self_service_auth_token")
    private String selfServiceAuthToken;
    /**
     * isSelfServiceSessionActive compares this against the current date to decide whether
     * self-service access is still valid.
     */
    @Expose
    @SerializedName("self_service_auth_expired_at")
    private Date selfServiceAuthExpiredAt;

    /**
     * Read and written through getToken and setToken rather than accessors named after the field.
     */
    @Expose
    @SerializedName("authentication_token")
    private String authenticationToken;

    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName The first_name
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return The lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName The last_name
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getSelfServiceAuthId() {
        return selfServiceAuthId;
    }

    public void setSelfServiceAuthId(Integer selfServiceAuthId) {
        this.selfServiceAuthId = selfServiceAuthId;
    }

    public String getSelfServiceAuthKey() {
        return selfServiceAuthKey;
    }

    public void setSelfServiceAuthKey(String selfServiceAuthKey) {
        this.selfServiceAuthKey = selfServiceAuthKey;
    }

    public String getSelfServiceAuthToken() {
        return selfServiceAuthToken;
    }

    public void setSelfServiceAuthToken(String selfServiceAuthToken) {
        this.selfServiceAuthToken = selfServiceAuthToken;
    }

    public Date getSelfServiceAuthExpiredAt() {
        return selfServiceAuthExpiredAt;
    }

    public void setSelfServiceAuthExpiredAt(Date selfServiceAuthExpiredAt) {
        this.selfServiceAuthExpiredAt = selfServiceAuthExpiredAt;
    }

    public String getToken() {
        return authenticationToken;
    }

    public void setToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }



    /**
     * Conversion rest session to local session
     *
     * @param session rest session from the server
     * @return local session
     */

    public static LocalSession toLocalSession(Session session) {
        // session must be non-null because session.id is read for the query. An existing row is
        // returned unchanged, so newer server values are not copied onto it. Nothing here saves
        // the result; that is left to the caller.
        LocalSession localSession = new Select().from(LocalSession.class).where("sessionId=?", session.id).executeSingle();
        if (localSession == null) {
            // Fields are copied only into a newly created object, never into a row that was found.
            localSession = new LocalSession();
            localSession.setSessionId(session.id);
            localSession.setFirstName(session.firstName);
            localSession.setLastName(session.lastName);
            localSession.setEmail(session.email);
            localSession.setAuthenticationToken(session.authenticationToken);
            localSession.setSelfServiceAuthId(session.selfServiceAuthId);
            localSession.setSelfServiceAuthKey(session.selfServiceAuthKey);
            localSession.setSelfServiceAuthToken(session.selfServiceAuthToken);
            localSession.setSelfServiceAuthExpiredAt(session.selfServiceAuthExpiredAt);
        }
        return localSession;
    }

    /**
     * Update session from rest to the local session
     *
     * @param session rest session from the server
     * @return updated local session
     */

    public static LocalSession updateLocalSession(Session session) {
        // Unlike toLocalSession, this copies every field even onto an existing row, so server
        // values replace stored ones. Nothing here saves the result.
        LocalSession localSession = new Select().from(LocalSession.class).where("sessionId=?", session.id).executeSingle();
        if (localSession == null) {
            localSession = new LocalSession();
        }
        // On a found row this rewrites the same sessionId; on a new object it sets the key used by
        // the lookup above.
        localSession.setSessionId(session.id);
        localSession.setFirstName(session.firstName);
        localSession.setLastName(session.lastName);
        localSession.setEmail(session.email);
        localSession.setAuthenticationToken(session.authenticationToken);
        localSession.setSelfServiceAuthId(session.selfServiceAuthId);
        localSession.setSelfServiceAuthKey(session.selfServiceAuthKey);
        localSession.setSelfServiceAuthToken(session.selfServiceAuthToken);
        localSession.setSelfServiceAuthExpiredAt(session.selfServiceAuthExpiredAt);
        return localSession;
    }

    /**
     * Check is the self-service session active
     *
     * @return is session active or not
     */

    public static boolean isSelfServiceSessionActive() {
        // Stays false unless a stored session exists and has an expiry date.
        boolean isActive = false;
        Session session = SessionPrefs.getSession();
        if (session != null && session.getSelfServiceAuthExpiredAt() != null) {
            // When offline, the session counts as active whatever its expiry. For example, an
            // expiry of yesterday gives true offline but false online.
            if (!CommonUtils.isHasInternetConnection()) {
                isActive = true;
            } else {
                // Uses a strict after(), so an expiry equal to the current moment counts as
                // inactive.
                isActive = session.getSelfServiceAuthExpiredAt().after(DateUtilities.getCurrentDateAsDate());
            }
        }
        return isActive;
    }

    public static boolean sessionAndUserValidation(UploadFiles uploadFiles) {
        if (ApplicationType.getApplicationType() == 5) {
            return true;
        }

        // Defaults to true, so an upload with no user passes. An upload with a user passes only
        // when a stored session exists and its id matches that user.
        boolean sessionAndUserIsValid = true;
        if (uploadFiles.getUser() != null) {
            Users users = uploadFiles.getUser();
            Session session = SessionPrefs.getSession();
            // A null session short-circuits to false without calling userValidation.
            sessionAndUserIsValid =  session != null && userValidation(users, session);
        }

        return sessionAndUserIsValid;
    }

    public static boolean sessionAndUserValidation(PhotoFiles photoFiles) {
        if (ApplicationType.getApplicationType() == 5) {
            return true;
        }

        // Defaults to false, unlike the upload variant: a photo with no claim, or with a claim
        // that has no user, fails.
        boolean sessionAndUserIsValid = false;
        if (photoFiles.getClaims() != null) {
            Claims claims = photoFiles.getClaims();
            if (claims.getUser() != null) {
                Users users = claims.getUser();
                Session session = SessionPrefs.getSession();
                sessionAndUserIsValid = session != null && userValidation(users, session);
            }
        }

        return sessionAndUserIsValid;
    }

    public static boolean userValidation(Users users, Session session) {
        if (ApplicationType.getApplicationType() == 5) {
            return true;
        }

        boolean userIdIsValid = false;
        if (users != null && session != null) {
            // Unboxing with intValue raises NullPointerException when the session id is null.
            // Example: user id 42 and session id 42 give true; 42 and 7 give false.
            userIdIsValid = users.getUserId() == session.getId().intValue();
        }

        return userIdIsValid;
    }

    /**
     * Validation the existing of the session
     *
     * @return session validation result
     */
    public static boolean sessionValidation() {
        if (ApplicationType.getApplicationType() == 5) {
            return true;
        }

        // Otherwise the result is just whether SessionPrefs reports a stored session.
        return SessionPrefs.isSession();
    }


    /**
     * Clear old session from the preferences
     *
     * @param context application context
     */

    public static void clearSession(Context context) {
        // Clears the stored session first, then sets the shared singleton's demonstration value to
        // null.
        SessionPrefs.clear();
        CommonSingleton.getInstance().setDemonstration(null);
    }


}
