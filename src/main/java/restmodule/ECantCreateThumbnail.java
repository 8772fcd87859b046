/*
 * Checked exception with a fixed message saying a thumbnail file couldn't be created.
 */
package restmodule;

public class ECantCreateThumbnail extends Exception {

	public ECantCreateThumbnail() {
		super("Can't Create Thumbnail File");
	}
}
