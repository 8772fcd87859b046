/*
 * Represents a user profile parsed from JSON that is also Java-Serializable. fromJson and toJson
 * convert between a JSON string and an instance through the shared Gson from BaseModel, using
 * getType for the target type, and both turn null input or any conversion error into null.
 * castToContact copies the name, email and phone into a new owner Contact, while itIsMe and
 * isEmptyUserName run simple checks on the loaded data.
 */
package restmodule.models.profile;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.io.Serializable;
import java.lang.reflect.Type;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Contact;

public class UserProfile implements Serializable {
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("image_avatar")
    @Expose
    private ImageAvatar imageAvatar;
    @SerializedName("uploading")
    @Expose
    private Uploading uploading;

    @Expose
    @SerializedName("is_mobile_registration_complete")
    private Boolean isMobileRegistrationComplete;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("tenant_name")
    private String tenantName;

    private String internalAvatarPath;

    public static UserProfile fromJson(String body) {
        if (body == null) {
            return null;
        }
        // Any exception from parsing, such as malformed JSON, is printed and swallowed, so a null
        // result cannot tell bad input from a null body.
        try {
            Type type = getType();
            return BaseModel.getGson().fromJson(body, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJson(UserProfile userProfile) {
        if (userProfile == null) {
            return null;
        }

        try {
            return BaseModel.getGson().toJson(userProfile, getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the same field as setIsMobileRegistrationComplete; either setter has the same effect.
     */
    public void setMobileRegistrationComplete(Boolean mobileRegistrationComplete) {
        isMobileRegistrationComplete = mobileRegistrationComplete;
    }

    public String getInternalAvatarPath() {
        return internalAvatarPath;
    }

    public void setInternalAvatarPath(String internalAvatarPath) {
        this.internalAvatarPath = internalAvatarPath;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public ImageAvatar getImageAvatar() {
        return imageAvatar;
    }

    public void setImageAvatar(ImageAvatar imageAvatar) {
        this.imageAvatar = imageAvatar;
    }

    public Uploading getUploading() {
        return uploading;
    }

    public void setUploading(Uploading uploading) {
        this.uploading = uploading;
    }

    public Boolean getIsMobileRegistrationComplete() {
        return isMobileRegistrationComplete;
    }

    public void setIsMobileRegistrationComplete(Boolean isMobileRegistrationComplete) {
        this.isMobileRegistrationComplete = isMobileRegistrationComplete;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    /**
     * Compares ids by their int values, so two distinct Integer objects both holding 42 match; a
     * null argument gives false, and both ids must be set for the comparison to run.
     */
    public boolean itIsMe(UserProfile userProfile) {
        return userProfile != null && id.intValue() == userProfile.getId().intValue();
    }

    /**
     * A null profile yields an empty Contact instead of null. The tenant name comes from the
     * server setting in CommonSingleton, not from this profile's tenantName field, and the contact
     * keeps a reference to the source profile.
     */
    public static Contact castToContact(UserProfile userProfile) {
        if (userProfile == null) {
            return new Contact();
        }
        Contact contact = new Contact();
        contact.setUserProfile(userProfile);
        contact.setEmail(userProfile.getEmail());
        contact.setFirstName(userProfile.getFirstName());
        contact.setLastName(userProfile.getLastName());
        contact.setPhone(userProfile.getPhone());
        contact.setContactType(Contact.OWNER);
        contact.setTenantName(CommonSingleton.getInstance().getServerSetting().getTenantName());
        return contact;
    }

    /**
     * True only when both names are null or empty; a profile with first name "Ann" and no last
     * name is not empty.
     */
    public boolean isEmptyUserName() {
        return TextUtils.isEmpty(getFirstName()) && TextUtils.isEmpty(getLastName());
    }

    /**
     * The anonymous TypeToken subclass captures UserProfile as a reflective Type for the Gson
     * calls in fromJson and toJson.
     */
    public static Type getType() {
        return new TypeToken<UserProfile>() {
        }.getType();
    }
}
