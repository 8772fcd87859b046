/*
 * Two-way mapping between SDK variants and their names, using private string constants.
 */
package com.zalrotia.sdk.constants;

import com.zalrotia.sdk.utils.Log;

/**
 * SDK variants which use library.
 * 
 */
public enum SDKVariants {
	APPRAISALS("Appraisals"),
	SELFSERVICE("SelfService");

	private String variant;

	private SDKVariants(String variant) {
		this.variant = variant;
	}

	private static final String APPRAISALS_VARIANT = "Appraisals";
	private static final String SELFSERVICE_VARIANT = "SelfService";

	/**
	 * Every value other than APPRAISALS, null included, maps to the SelfService name.
	 */
	public static String getVariant(SDKVariants type) {

		String variant;
		if(type == APPRAISALS){
			variant = APPRAISALS_VARIANT;
		}else{
			variant = SELFSERVICE_VARIANT;
		}

		return variant;
	}

	public static SDKVariants getVariant(String variant) {
		Log.v("SDKVariants", variant);
		// Case is ignored, so "appraisals" returns APPRAISALS. Unmatched strings return null, and
		// a null argument cannot be compared.
		if(variant.equalsIgnoreCase(APPRAISALS_VARIANT)){

			return APPRAISALS;
		}else if(variant.equalsIgnoreCase(SELFSERVICE_VARIANT)){

			return SELFSERVICE;
		}

		return null;
	}
}
