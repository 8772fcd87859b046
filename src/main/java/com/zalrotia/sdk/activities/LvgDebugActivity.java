/*
 * Debug screen for inspecting local data. It runs SQL typed by the user against the ActiveAndroid
 * database, shows and opens the address reported by an optional debug database server, and shares
 * a zip of the database and logs. The server address is looked up by reflection, so the screen
 * still works when that class is absent from the build.
 */
package com.zalrotia.sdk.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class LvgDebugActivity extends AppCompatActivity {

    private EditText etRawQuery;

    /**
     * A null activity is ignored instead of causing a crash.
     */
    public static void starter(AppCompatActivity activity){
        if (activity == null) return;
        Intent intent = new Intent(activity, LvgDebugActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initUI();
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        etRawQuery = findViewById(R.id.etRawQuery);

        Button btnRawQuerySend = findViewById(R.id.btnRawQuerySend);
        btnRawQuerySend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rawQuery();
            }
        });

        String databaseMessage = getDatabaseMessage();
        // Without an internet connection the title shows a fixed local URL instead of the reported
        // message. An empty message leaves the layout's default title.
        if (!CommonUtils.isHasInternetConnection()) {
            databaseMessage = "http://0.0.0.0:8080";
        }

        if (!TextUtils.isEmpty(databaseMessage)) {
            TextView tvOpenDatabaseTitle = findViewById(R.id.tvOpenDatabaseTitle);
            tvOpenDatabaseTitle.setText(databaseMessage);
        }

        findViewById(R.id.btnOpenDatabase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips the surrounding words from the reported message to leave the bare URL.
                // When the server class is missing, the message is empty and the click does
                // nothing, unless the no-connection fallback applies.
                String message = getDatabaseMessage().replace("Open", "").replace("in your browser", "").trim();

                if (!CommonUtils.isHasInternetConnection()) {
                    message = "http://0.0.0.0:8080";
                }

                if (TextUtils.isEmpty(message)) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
                startActivity(intent);
            }
        });

        findViewById(R.id.btnTestEmail).setOnClickListener(v -> {
            try {
                // Writes the system log file first so the zip includes it. An IOException is only
                // printed, and sharing continues.
                CommonUtils.getSystemLogFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            File zip = FileUtils.getDatabaseAndLogsAsZip();
            // The zip is exposed through the FileProvider authority from the SDK configuration, so
            // receiving apps get a content URI rather than a file path.
            Uri uri = FileProvider.getUriForFile(LvgDebugActivity.this, CommonSingleton.getInstance().getLvgConf().getAuthority(), zip);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(intent);
        });
    }

    private void rawQuery() {
        // Blank input is ignored.
        if (TextUtils.isEmpty(etRawQuery.getText().toString())) {
            return;
        }

        Cursor mCursor;
        try {
            String query = etRawQuery.getText().toString();
            mCursor = ActiveAndroid.getDatabase().rawQuery(query, null);

            if (mCursor != null) {
                // The full result set is dumped into the dialog text, and the cursor is closed
                // afterwards. Any SQL or database error is caught below and shown as an alert
                // instead of crashing.
                String msg = "" + DatabaseUtils.dumpCursorToString(mCursor);
                LvgDialogs.showSuccessfulDialog(this, getString(R.string.success), "Database has return: " + msg, null);
                mCursor.close();
            } else {
                LvgDialogs.showErrorAlert(this, "raw_query_error", getString(R.string.alert), "Database has return NULL", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("!!!!", "rawQuery error - " + e.getMessage());
            LvgDialogs.showErrorAlert(this, "raw_query_error", getString(R.string.alert), "rawQuery error - " + e.getMessage(), null);
        }
    }

    /**
     * Invokes the static getAddressLog method reflectively. Any failure, such as the class not
     * being on the classpath, yields an empty string.
     */
    private String getDatabaseMessage() {

        try {
            Class<?> debugDbClass = Class.forName("com.amitshekhar.DebugDB");
            Method getAddressLogMethod = debugDbClass.getMethod("getAddressLog");
            Object value = getAddressLogMethod.invoke(null);
            return (String) value;
        } catch (Exception ignored) {}

        return "";
    }
}
