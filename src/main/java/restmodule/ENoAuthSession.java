/*
 * Checked exception with a fixed message saying there is no user session.
 */
package restmodule;

public class ENoAuthSession extends Exception {

	public ENoAuthSession() {
		super("No user session");
	}
}
