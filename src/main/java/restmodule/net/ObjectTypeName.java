/*
 * Groups string constants for object types; SOURCE retention drops the annotation after
 * compilation, so only the constants remain.
 */
package restmodule.net;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ObjectTypeName {
    String TICKET="ticket";
    String TENANT = "tenant";
    String USER = "user";
    String DEMONSTRATION = "demonstration";
    String FIREBASE="firebase";
    String REF_CODE="ref_code";
}
