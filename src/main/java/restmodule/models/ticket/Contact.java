/*
 * Gson fills the seven fields from a contact's JSON by their serialized names, and the setters let
 * code build or change a contact by hand. Equality and hashing both read the six text fields plus
 * userId(). The nested user_profile therefore counts only through its id, and its other contents
 * never affect a comparison.
 */
package restmodule.models.ticket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import restmodule.models.profile.UserProfile;

/**
 * A person the customer can reach about a ticket, with the role they have on it. Two contacts are
 * equal when their role, details and user id are.
 */
public class Contact {

    /**
     * Values of contactType.
     */
    public static final String ADJUSTER = "adjuster";
    public static final String ESTIMATOR = "estimator";
    public static final String OWNER = "owner";

    /**
     * Compared with String equality in equals, so case matters: a contact_type of "Owner" does not
     * equal one of OWNER.
     */
    @SerializedName("contact_type")
    @Expose
    private String contactType;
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
    @SerializedName("tenant_name")
    @Expose
    private String tenantName;
    @SerializedName("user_profile")
    @Expose
    private UserProfile userProfile;

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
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

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Null when there is no profile. Two contacts without profiles match on this part, and so do a
     * contact without a profile and one whose profile id is null.
     */
    private Integer userId() {
        return userProfile == null ? null : userProfile.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof check rather than a class check, so an instance of a subclass can equal a
        // plain Contact.
        if (!(o instanceof Contact)) return false;
        Contact contact = (Contact) o;
        return Objects.equals(contactType, contact.contactType)
                && Objects.equals(firstName, contact.firstName)
                && Objects.equals(lastName, contact.lastName)
                && Objects.equals(email, contact.email)
                && Objects.equals(phone, contact.phone)
                && Objects.equals(tenantName, contact.tenantName)
                && Objects.equals(userId(), contact.userId());
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values that equals compares, so equal contacts share a bucket.
        // Changing any of them through a setter while the contact sits in a HashSet or serves as a
        // HashMap key leaves it in the wrong bucket.
        return Objects.hash(contactType, firstName, lastName, email, phone, tenantName, userId());
    }
}
