/*
 * Shows the guide layout under a toolbar with an up arrow. The up arrow and the back key both end
 * in finish().
 */
package com.galvator.transferdata.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galvator.transferdata.R;

/**
 * Guide screen opened from the drawer: how to pair two phones and send data. The text is all in
 * the layout.
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.guide_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here. Any other item returns false and is left to the
        // framework.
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
        // Calling finish() first closes the screen whatever the base handler then does.
        finish();
        super.onBackPressed();
    }
}
