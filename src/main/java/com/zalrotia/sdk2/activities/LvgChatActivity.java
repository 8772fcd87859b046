/*
 * Chat screen that currently only runs the base onCreate.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LvgChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
