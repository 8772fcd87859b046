/*
 * Keeps a local table of users who have signed in, with their identity fields, session token,
 * password hash, login flag and profile as JSON. updateUserBySession inserts or updates a row by
 * email when a session arrives, and checkUser rebuilds a Session from a matching email and
 * password hash. removeUser only clears the login flag and keeps the row. Lookups from a session
 * match its numeric id against user_id, while the upsert, check and logout paths match by email.
 */
package com.zalrotia.sdk.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.FileUtils;

import java.lang.reflect.Type;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

@Table(id = "_id", name = "users")
public class Users extends Model {

  @Column(name = "user_id")
  private int userId;

  @Column(name = "email")
  private String email;

  @Column(name = "authentication_token")
  private String token;

  @Column(name = "first_name")
  private String firstName;

  @Column(name = "last_name")
  private String lastName;

  @Column(name = "is_login")
  private boolean isLogin = false;

  /**
   * Holds FileUtils.getMD5Hash of the password. checkUser hashes its input the same way and
   * compares the results, so both sides must use that same function.
   */
  @Column(name = "hash")
  private String hash;

  /**
   * Profile serialized with BaseModel's Gson instance; null means no profile is stored.
   */
  @Column(name = "profile_json")
  private String profileJson;

  @Column(name = "inspector_available_json")
  private String InspectorAvailableJson;

  /**
   * Parses profileJson on every call, so edits to the returned object are not kept unless they are
   * passed back to setUserProfile.
   */
  public UserProfile getUserProfile() {
    Type type = new TypeToken<UserProfile>() {
    }.getType();
    return (profileJson == null) ? null
        : (UserProfile) BaseModel.getGson().fromJson(profileJson, type);
  }

  /**
   * Unlike the other setters, this one saves the row at once; passing null clears the stored
   * profile.
   */
  public void setUserProfile(UserProfile profile) {
    Type type = new TypeToken<UserProfile>() {
    }.getType();
    this.profileJson = (profile == null) ? null : BaseModel.getGson().toJson(profile, type);
    save();
  }

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public boolean isLogin() {
    return isLogin;
  }

  public void setLogin(boolean login) {
    isLogin = login;
  }

  public String getInspectorAvailableJson() {
    return InspectorAvailableJson;
  }

  public void setInspectorAvailableJson(String inspectorAvailableJson) {
    InspectorAvailableJson = inspectorAvailableJson;
  }

  /**
   * Upsert keyed on email: an existing row is updated in place, otherwise a new row is inserted,
   * and in both cases the login flag is set to true. An empty or null password keeps the old hash
   * on update and leaves the hash null on insert. A null hash never satisfies the hash=? test, so
   * checkUser then finds no match for a new user.
   */
  public static Users updateUserBySession(Session session, String password) {
    Users user = new Select()
        .from(Users.class)
        .where("email=?", session.getEmail())
        .executeSingle();
    if (user != null) {
      user.setUserId(session.getId());
      user.setEmail(session.getEmail());
      user.setFirstName(session.getFirstName());
      user.setLastName(session.getLastName());
      if (!TextUtils.isEmpty(password)) {
        user.setHash(FileUtils.getMD5Hash(password));
      }
      user.setToken(session.getToken());
      user.setLogin(true);
      user.save();
      return user;
    } else {
      user = new Users();
      user.setUserId(session.getId());
      user.setEmail(session.getEmail());
      user.setFirstName(session.getFirstName());
      user.setLastName(session.getLastName());
      if (!TextUtils.isEmpty(password)) {
        user.setHash(FileUtils.getMD5Hash(password));
      }
      user.setToken(session.getToken());
      user.setLogin(true);
      user.save();
      return user;
    }
  }

  /**
   * Matches only when both the email and the hash of the given password equal a stored row. The
   * login flag is not checked, so a logged-out user still gets a Session. Returns null when no row
   * matches.
   */
  public static Session checkUser(String email, String password) {
    Users user = new Select()
        .from(Users.class)
        .where("email=? and hash=?", email, FileUtils.getMD5Hash(password))
        .executeSingle();
    if (user != null) {
      Session session = new Session();
      session.setId(user.getUserId());
      session.setEmail(user.getEmail());
      session.setToken(user.getToken());
      session.setFirstName(user.getFirstName());
      session.setLastName(user.getLastName());
      return session;
    } else {
      return null;
    }
  }

  /**
   * Looks the user up by user_id, not by email; a null session gives null.
   */
  public static Users getUserBySession(Session session) {
    if (session == null) {
      return null;
    }
    return new Select()
        .from(Users.class)
        .where("user_id=?", session.getId())
        .executeSingle();
  }

  /**
   * True only when a row exists for the session's id and its login flag is set.
   */
  public static boolean isUserLoginBySession(Session session) {
    if (session == null) {
      return false;
    }
    Users user =
        new Select().from(Users.class).where("user_id=?", session.getId()).executeSingle();
    return user != null && user.isLogin();
  }

  @Deprecated
  public static boolean checkFileLogin(Users linkedUser, Session session) {
    // Compares ids only. session.getId() is unboxed with intValue(), so a session whose id is null
    // throws.
    return linkedUser != null
        && session != null
        && linkedUser.getUserId() == session.getId().intValue();
  }

  /**
   * Logging out keeps the row, hash and token and only clears is_login. The session must not be
   * null, because its email is read directly.
   */
  public static void removeUser(Session session) {
    Users user = new Select()
        .from(Users.class)
        .where("email=?", session.getEmail())
        .executeSingle();
    if (user != null) {
      user.setLogin(false);
      user.save();
    }
  }

  /**
   * Returns null when the stored session is null or no row has its id.
   */
  public static Users getCurrentUserLogin() {
    Session session = SessionPrefs.getSession();
    return Users.getUserBySession(session);
  }

  public List<Claims> getClaims() {
    // Returns the Claims rows whose Users column refers to this row.
    return getMany(Claims.class, "Users");
  }

  public static List<Users> getAllUsers() {
    return new Select().from(Users.class).execute();
  }

  /**
   * Null-aware comparison by user id: one null and one present count as different, two nulls count
   * as the same, and ids 5 and 5 give false.
   */
  public static boolean isDifferentUsers(Users anotherUser, Users currentUser) {
    if ((anotherUser == null && currentUser != null)
        || (anotherUser != null && currentUser == null)) {
      return true;
    }
    if (anotherUser == null) {
      return false;
    }
    return anotherUser.getUserId() != currentUser.getUserId();
  }

  public static boolean isTheSameUser(Users anotherUser, Users currentUser) {
    return !isDifferentUsers(anotherUser, currentUser);
  }
}
