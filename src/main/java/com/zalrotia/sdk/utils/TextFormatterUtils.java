/*
 * Builds display strings for customers, profiles, contacts, tickets and claims, plus text styling
 * and small string helpers. The Claims overloads convert with Claims.toTicket and reuse the Ticket
 * versions. Ticket and claim names read labels from the server settings held by CommonSingleton.
 * The remaining helpers format sizes, timestamps, cut-down labels and styled spans for TextViews.
 */
package com.zalrotia.sdk.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import restmodule.models.profile.UserProfile;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.Ticket;

public class TextFormatterUtils {
  /**
   * Null name fields print as empty, so a missing last name leaves a trailing space, as in "Ann ";
   * a null customer gives "".
   */
  public static String customerDisplayedName(Customer customer) {
    if (customer != null) {
      return String.format(Locale.getDefault(), "%s %s", MoreObjects.firstNonNull(customer.getFirstName(), ""), MoreObjects.firstNonNull(customer.getLastName(), ""));
    } else {
      return "";
    }
  }

  /**
   * Shortens the last name to its uppercased first letter plus a period, so "smith" gives "S." and
   * an empty last name gives just ".".
   */
  public static String userProfileDisplayedShortName(UserProfile profile) {
    if (profile != null) {
      String lastName = profile.getLastName();
      if (lastName != null) {
        if (lastName.length() > 1) {
          lastName = lastName.substring(0, 1);
        }
        lastName = lastName.toUpperCase() + ".";
      }
      return String.format(Locale.getDefault(), "%s %s", MoreObjects.firstNonNull(profile.getFirstName(), ""), MoreObjects.firstNonNull(lastName, ""));
    } else {
      return "";
    }
  }

  public static String userProfileDisplayedName(UserProfile profile) {
    if (profile != null) {
      return String.format(Locale.getDefault(), "%s %s", MoreObjects.firstNonNull(profile.getFirstName(), ""), MoreObjects.firstNonNull(profile.getLastName(), ""));
    } else {
      return "";
    }
  }

  public static String contactDisplayedName(Contact contact) {
    if (contact != null) {
      return String.format(Locale.getDefault(), "%s %s", MoreObjects.firstNonNull(contact.getFirstName(), ""), MoreObjects.firstNonNull(contact.getLastName(), ""));
    } else {
      return "";
    }
  }

  /**
   * Returns emptyName unless the ticket has a customer whose first and last names are both
   * non-empty.
   */
  public static String customerName(Ticket ticket, String emptyName) {
    if (ticket != null && ticket.getCustomer() != null && !TextUtils.isEmpty(ticket.getCustomer().getFirstName()) && !TextUtils.isEmpty(ticket.getCustomer().getLastName())) {
      return String.format(Locale.getDefault(), "%s %s", MoreObjects.firstNonNull(ticket.getCustomer().getFirstName(), ""), MoreObjects.firstNonNull(ticket.getCustomer().getLastName(), ""));
    } else {
      return emptyName;
    }
  }

  public static String customerName(Claims claims, String emptyName) {
    return customerName(Claims.toTicket(claims), emptyName);
  }

  /**
   * Order of choice: the reference UID, then the server id for non-local tickets, then the short
   * customer name for local ones. The label defaults to "Claim", so a reference of "A12" with no
   * server label gives "Claim #A12". The ticket must not be null.
   */
  public static String ticketDisplayedNameForStreamActivity(Ticket ticket) {
    LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
    String prefixLabel = TextUtils.isEmpty(settings.getTicketLabel()) ? "Claim" : settings.getTicketLabel();
    String customerDisplayedName = "";

    if (ticket.getCustomer() != null && !TextUtils.isEmpty(ticket.getCustomer().getFirstName()) && !TextUtils.isEmpty(ticket.getCustomer().getLastName())) {
      String lastName = ticket.getCustomer().getLastName();
      // A one-character last name is kept as it is, with no uppercasing and no period.
      if (lastName.length() > 1) {
        lastName = ticket.getCustomer().getLastName().substring(0, 1).toUpperCase() + ".";
      }
      customerDisplayedName = ticket.getCustomer().getFirstName() + " " + lastName;
    }

    if (!TextUtils.isEmpty(ticket.getReferenceUid())) {
      return prefixLabel + " #" + ticket.getReferenceUid();
    } else {
      if (!ticket.isLocal) {
        return prefixLabel + " #" + ticket.getId();
      }
      return customerDisplayedName;
    }
  }

  public static String ticketDisplayedNameForStreamActivity(Claims claims) {
    return ticketDisplayedNameForStreamActivity(Claims.toTicket(claims));
  }

  /**
   * A non-local ticket's own display name wins; local tickets, and non-local ones without a
   * display name, use ticketDisplayedNameForStreamActivity.
   */
  public static String ticketName(Ticket ticket) {
    if (ticket == null) return "";

    if (!ticket.isLocal()) {
      if (ticket.getDisplayName() == null) {
        return ticketDisplayedNameForStreamActivity(ticket);

      } else {
        return ticket.getDisplayName();
      }
    } else {
      return ticketDisplayedNameForStreamActivity(ticket);
    }
  }

  public static String ticketName(Claims claims) {
    return ticketName(Claims.toTicket(claims));
  }

  /**
   * Each part that is present is followed by ", " except the zip, so a missing zip leaves a
   * trailing separator. With address "1 Main", city "Town", zip "123" and breaks on, it gives "1
   * Main, ", a line break, then "Town, 123".
   */
  public static String customerDisplayedAddress(Customer customer, boolean withBreaks) {
    if (customer == null) return "";

    StringBuilder addressBuilder = new StringBuilder();
    if (!TextUtils.isEmpty(customer.getAddress())) {
      addressBuilder.append(customer.getAddress()).append(",").append(' ');
      if (withBreaks) {
        addressBuilder.append('\n');
      }
    }
    if (!TextUtils.isEmpty(customer.getCity())) {
      addressBuilder.append(customer.getCity()).append(",").append(' ');
    }
    if (!TextUtils.isEmpty(customer.getState())) {
      addressBuilder.append(customer.getState()).append(",").append(' ');
    }
    if (!TextUtils.isEmpty(customer.getZip())) {
      addressBuilder.append(customer.getZip());
    }
    return addressBuilder.toString();
  }

  /**
   * Trace: "Ann", "smith" and ticket 42 on a non-local claim give "Ann S. #42". With no last name
   * it gives "Ann #42", because the space after the first name stays. A local claim drops the id
   * part.
   */
  public static String getTicketName(Claims claims) {
    if (claims == null) {
      return "";
    }
    String customerName = "";
    String firstName = MoreObjects.firstNonNull(claims.getFirstName(), "");
    String lastName = MoreObjects.firstNonNull(claims.getLastName(), "");
    String ticketId = MoreObjects.firstNonNull(Integer.toString(claims.getTicketId()), claims.getReferenceUID());

    if (lastName.length() > 1) {
      lastName = lastName.substring(0, 1).toUpperCase() + ".";
    }

    StringBuilder customName = new StringBuilder();
    customName.append(firstName).append(firstName.length() == 0 ? "" : " ").append(lastName);

    if (!claims.isLocal()) {
      customerName = customName.toString() + (lastName.length() == 0 ? "#" : " #") + ticketId;
    } else {
      customerName = customName.toString();
    }
    return customerName;
  }

  /**
   * Styles the text before the first occurrence of startA, or the whole string when startA is
   * absent; noFromStart styles from that occurrence to the end instead. For example, "Name: Bob"
   * with ":" spans "Name". A null or empty startA matches at 0, which gives an empty span, or the
   * whole string with noFromStart.
   */
  public static SpannableString getTextWithFormat(String string, String startA, boolean italic, boolean bold, boolean noFromStart) {
    if (string == null) return new SpannableString("");
    if (startA == null) startA = "";

    int start, end;
    start = 0;
    end = string.contains(startA) ? string.indexOf(startA) : string.length();

    if (noFromStart) start = end;
    if (noFromStart) end = string.length();
    SpannableString str = new SpannableString(string);
    if (italic) str.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (bold) str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    return str;
  }

  public static void setTextNormalSize(TextView tvAnswer, int normalsize) {
    // The size is applied in raw pixels, so the system font scale does not enlarge it further.
    float scaleSize = CommonUtils.pxNotScaledByDimension(normalsize);
    tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize);
  }

  /**
   * Cuts the string to maxSize characters and adds an ellipsis, so ("Dashboard", 8) gives
   * "Dashboar…". The string must not be null.
   */
  public static String maxLength(String string, int maxSize) {
    String s = string;
    if (string.length() > maxSize) {
      s = string.substring(0, Math.abs(maxSize));
      s += "\u2026";
    }
    return s;
  }

  /**
   * Picks the largest power of 1024 not above the value, so 1536 gives exp 1 and "1.5 Kb", using
   * the locale's decimal separator. Values below 1024 print as the number followed by " b".
   */
  public static String bytesToString(long bytes) {
    int unit = 1024;
    if (bytes < unit) return bytes + " b";
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = "" + ("KMGTPE").charAt(exp - 1);
    return String.format(Locale.getDefault(), "%.1f %sb", bytes / Math.pow(unit, exp), pre);
  }

  /**
   * Dots and spaces in the long app name become underscores.
   */
  public static String escapeAppName() {
    return LvgApplication.toString(R.string.app_name_long).replace(".", "_").replace(" ", "_");
  }

  /**
   * One shared formatter. Its fixed-width fields make the names sort as text in time order, down
   * to the millisecond.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

  public static String timeToName() {
    Date currentTime = new Date();
    return sdf.format(currentTime);
  }

  public static String removeSpecialCharacters(String string) {
    String s = null;
    if (string == null) return null;
    if (string.trim().length() == 0) return string;

    s = string.replaceAll("\u00B0", ""); //°
    s = s.replaceAll("\u00A9", ""); // (c)
    s = s.replaceAll("\u00AE", ""); // (R)
    s = s.replaceAll("\u2122", ""); // Tm
    return s.trim();
  }

  /**
   * Order of choice: the claim's display name; getTicketName when there is no server ticket label;
   * the label plus " #" and the UID for a local claim with a reference UID; getTicketName for
   * anything else.
   */
  public static String makeSpecialNameForClaim(Claims claim) {
    String sss = claim.getClaimDisplayName();
    if (!TextUtils.isEmpty(sss)) return sss;

    String serverTicketName = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
    if (TextUtils.isEmpty(serverTicketName))return getTicketName(claim);

    if (claim.isLocal() && !TextUtils.isEmpty(claim.getReferenceUID())) {
       sss = serverTicketName + " #" + claim.getReferenceUID();
    } else {
      sss = getTicketName(claim);
    }
    return sss;
  }

  /**
   * The claim's own back button label wins over the given name,
   * which falls back to the server back button label.
   * */

  public static void setNameForBackButton(Claims claim, TextView textView, String forcedName) {
    // Nothing happens without a view. A null claim falls back to the selected current ticket. The
    // chosen label is cut to 8 characters, and an empty one leaves the view's text unchanged.
    if (textView == null)return;
    if (claim == null) claim = Claims.getSelectedCurrentTicket();
    if (forcedName == null) forcedName = CommonSingleton.getInstance().getServerSetting().getBackButtonLabel();

    if (claim != null && !TextUtils.isEmpty(claim.getBackButtonLabel())) {
      forcedName = claim.getBackButtonLabel();
    }

    if (!TextUtils.isEmpty(forcedName)) {
      textView.setText(maxLength(forcedName, 8));
    }
  }

}
