/*
 * Shows the about screen. It sets the toolbar as the action bar with an up arrow and fills the
 * version line from CommonsFunc. The up arrow ends the screen through the same path as the back
 * key.
 */
package com.galvator.transferdata.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.utilitys.CommonsFunc;

/**
 * About screen opened from the drawer: the app's name, its version and what it does.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.about_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The version is the manifest's versionName, for example "Phiên bản 1.0".
        TextView tvVersion = findViewById(R.id.tv_about_version);
        // about_version is a format string, and the version name fills its placeholder.
        tvVersion.setText(getString(R.string.about_version, CommonsFunc.getVersionAppName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home return false, so the framework's default handling still receives
        // them.
        boolean rs = false;
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                rs = true;
                break;
        }
        return rs;
    }

    @Override
    public void onBackPressed() {
        // Both finish() and the base back handling close this screen, and the up arrow ends here
        // as well.
        finish();
        super.onBackPressed();
    }
}
