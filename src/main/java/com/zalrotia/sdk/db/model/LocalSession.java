/*
 * Stores a signed-in session as one row of the ActiveAndroid table local_session: identity,
 * authentication token and the self-service authorisation with its expiry. Values go in through
 * the setters and come back out only as a whole, through toSession, which copies every column into
 * a new REST Session. isExpired compares the self-service expiry with the current time. Model
 * supplies the row key _id and the saving and loading.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;

import restmodule.models.Session;

/**
 * A self-service session stored with the claims opened through it, keyed by the server's session
 * id (see Session.toLocalSession).
 */
@Table(name = "local_session", id = "_id")
public class LocalSession extends Model {

    /**
     * The server's id for the session, which is separate from the row's own _id key.
     */
    @Column(name = "sessionId")
    private Integer sessionId;

    @Column(name = "firstName")
    private String firstName;

    @Column(name = "lastName")
    private String lastName;

    @Column(name = "email")
    private String email;

    /**
     * Becomes the token of the Session that toSession builds.
     */
    @Column(name = "authenticationToken")
    private String authenticationToken;

    @Column(name = "selfServiceAuthId")
    private Integer selfServiceAuthId;

    @Column(name = "selfServiceAuthKey")
    private String selfServiceAuthKey;

    @Column(name = "selfServiceAuthToken")
    private String selfServiceAuthToken;

    /**
     * The only value isExpired looks at; the other self-service columns are copied as they are.
     */
    @Column(name = "selfServiceAuthExpiredAt")
    private Date selfServiceAuthExpiredAt;

    /**
     * ActiveAndroid needs a constructor with no arguments to build the rows it reads from the
     * table.
     */
    public LocalSession() {
        super();
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public void setSelfServiceAuthId(Integer selfServiceAuthId) {
        this.selfServiceAuthId = selfServiceAuthId;
    }

    public void setSelfServiceAuthKey(String selfServiceAuthKey) {
        this.selfServiceAuthKey = selfServiceAuthKey;
    }

    public void setSelfServiceAuthToken(String selfServiceAuthToken) {
        this.selfServiceAuthToken = selfServiceAuthToken;
    }

    public void setSelfServiceAuthExpiredAt(Date selfServiceAuthExpiredAt) {
        this.selfServiceAuthExpiredAt = selfServiceAuthExpiredAt;
    }

    /**
     * A missing expiry counts as expired, like SelfServiceObject.isSelfServiceAuthTokenActive; an
     * expiry at this very instant is already expired.
     */
    public boolean isExpired() {
        // Example: an expiry of 10:00:05 checked at 10:00:00 is still active; checked at 10:00:05
        // or later, after() is false and the session counts as expired.
        return selfServiceAuthExpiredAt == null
                || !selfServiceAuthExpiredAt.after(DateUtilities.getCurrentDateAsDate());
    }

    /**
     * Copies all nine columns into a new Session; the row's own _id is not carried over.
     */
    public Session toSession() {
        Session session = new Session();
        session.setId(sessionId);
        session.setFirstName(firstName);
        session.setLastName(lastName);
        session.setEmail(email);
        session.setToken(authenticationToken);
        session.setSelfServiceAuthId(selfServiceAuthId);
        session.setSelfServiceAuthKey(selfServiceAuthKey);
        session.setSelfServiceAuthToken(selfServiceAuthToken);
        session.setSelfServiceAuthExpiredAt(selfServiceAuthExpiredAt);
        return session;
    }
}
