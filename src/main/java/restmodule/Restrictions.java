/*
 * Gson-mapped set of three feature flags read from the JSON keys update, pdf_reports and share,
 * where true means that feature is disabled.
 */
package restmodule;

import com.google.gson.annotations.SerializedName;

public class Restrictions {
	@SerializedName("update")
	private boolean isUpdateDisabled;
	@SerializedName("pdf_reports")
	private boolean isPdfReportsDisabled;
	@SerializedName("share")
	private boolean isClaimsSharingDisabled;

	public boolean isUpdateDisabled() {
		return isUpdateDisabled;
	}

	public boolean isPdfReportsDisabled() {
		return isPdfReportsDisabled;
	}

	public boolean isClaimsSharingDisabled() {
		return isClaimsSharingDisabled;
	}
}
