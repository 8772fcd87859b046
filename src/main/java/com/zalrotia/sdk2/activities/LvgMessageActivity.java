/*
 * Activity that adds no behavior beyond the base AppCompatActivity creation.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LvgMessageActivity extends AppCompatActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}
}
