/*
 * Holds the server environment, either parsed from JSON or built from work and root URLs, and a
 * reset-data flag that the URL constructor sets to false.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthService {

	@Expose
	@SerializedName("env")
	private Env env;

	private boolean isResetData;

	public Env getEnv() {
		return env;
	}

	public boolean isNeedResetData() {
		return isResetData;
	}

	public void setNeedResetData(boolean isNeedResetData) {
		isResetData = isNeedResetData;
	}

	public AuthService() {
	}

	public AuthService(String workUrl, String rootUrl) {
		isResetData = false;

		env = new Env();
		env.setRootUrl(rootUrl);
		env.setWorkUrl(workUrl);
	}
}
