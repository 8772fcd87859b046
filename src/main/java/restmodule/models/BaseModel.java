/*
 * Shares one Gson instance that reads dates shaped like yyyy-MM-ddTHH:mm:ss.SSSZ and skips final,
 * transient and static fields.
 */
package restmodule.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

public class BaseModel {

	protected static Gson gson = new GsonBuilder()
			.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
			.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
			.create();

	public static <T> T fromJSON(String s, Class<T> classOfT) {
		return gson.fromJson(s, classOfT);
	}

	public static String toJSON(Object o) {
		return gson.toJson(o);
	}

	public static Gson getGson() {
		return gson;
	}
}
