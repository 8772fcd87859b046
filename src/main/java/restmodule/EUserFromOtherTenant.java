/*
 * Checked exception with a fixed message saying the user belongs to another tenant.
 */
package restmodule;

public class EUserFromOtherTenant extends Exception {

	public EUserFromOtherTenant() {
		super("User from other tenant");
	}
}
