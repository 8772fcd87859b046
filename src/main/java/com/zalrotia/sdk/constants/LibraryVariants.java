/*
 * Maps library variants to display names and back, using its own private name constants rather
 * than the enum field.
 */
package com.zalrotia.sdk.constants;

import com.zalrotia.sdk.utils.Log;

/**
 * Library variants which use library.
 *
 */
public enum LibraryVariants {
	BASE("Zalrotia"),
	PRO("Zalrotia Pro"),
	LRS("Zalrotia LRS");



	/**
	 * Set by the constructor but read by neither lookup method.
	 */
	private String variant;

	private LibraryVariants(String variant) {
		this.variant = variant;
	}

	private static final String BASE_VARIANT = "Zalrotia";
	private static final String PRO_VARIANT = "Zalrotia PRO";
	private static final String LRS_VARIANT = "Zalrotia LRS";

	/**
	 * Any value other than BASE or PRO, null included, yields the LRS name.
	 */
	public static String getVariant(LibraryVariants type) {

		String variant;
		if(type == BASE){
			variant = BASE_VARIANT;
		}else if(type == PRO){
			variant = PRO_VARIANT;
		}else {
			variant = LRS_VARIANT; }

		return variant;
	}

	public static LibraryVariants getVariant(String variant) {
		Log.v("LIBRARY_VARIANT", variant);
		// Matching ignores case and needs a non-null argument. Only the BASE and PRO names are
		// recognised, so any other string, the LRS name included, returns null.
		if(variant.equalsIgnoreCase(BASE_VARIANT)){

			return BASE;
		}else if(variant.equalsIgnoreCase(PRO_VARIANT)){

			return PRO;
		}

		return null;
	}
}
