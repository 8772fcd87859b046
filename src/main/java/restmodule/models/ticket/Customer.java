/*
 * Gson fills the ten fields from a customer's JSON by their serialized names. Because the class is
 * Serializable, any field type added here must be serializable as well, or writing the object
 * fails with NotSerializableException. The two display methods hold no formatting of their own and
 * pass the whole object to TextFormatterUtils.
 */
package restmodule.models.ticket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.utils.TextFormatterUtils;

import java.io.Serializable;

/**
 * The customer of a ticket: name, contact details and address. The same object is sent back as
 * the ticket's customer_attributes.
 */
public class Customer implements Serializable {

    /**
     * A boxed Integer, so it stays null when the JSON has no id rather than becoming zero.
     */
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
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("zip")
    @Expose
    private String zip;
    @SerializedName("account_uid")
    @Expose
    private String accountUid;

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

    /**
     * Email has no setter, so only Gson sets it when it parses a reply.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getAccountUid() {
        return accountUid;
    }

    public void setAccountUid(String accountUid) {
        this.accountUid = accountUid;
    }

    /**
     * First and last name, as TextFormatterUtils.customerDisplayedName gives them.
     */
    public String getDisplayedName() {
        // Nothing is cached: each call formats the current fields, so a name changed through
        // setFirstName shows on the next call.
        return TextFormatterUtils.customerDisplayedName(this);
    }

    /**
     * The address parts, as TextFormatterUtils.customerDisplayedAddress gives them; withBreaks puts
     * the street on its own line.
     */
    public String getFullAddress(boolean withBreaks) {
        // Passes withBreaks through unchanged; like the name, the address is rebuilt from the
        // fields on every call.
        return TextFormatterUtils.customerDisplayedAddress(this, withBreaks);
    }
}
