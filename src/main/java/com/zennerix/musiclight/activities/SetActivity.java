/*
 * Shows the settings screen: it colours the window and toolbar from the saved theme, puts a
 * SettingsFragment into the content area, and makes the toolbar's navigation button act as back.
 */
package com.zennerix.musiclight.activities;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zennerix.musiclight.R;
import com.zennerix.musiclight.SettingsFragment;

public class SetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Inflate the layout
        setContentView(R.layout.setting_lay);
        // get theme
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "theme_index" falls back to 0, the first entry of theme_array.
        int themeIndex = prefs.getInt("theme_index", 0);
        TypedArray array = getResources().obtainTypedArray(R.array.theme_array);
        // The same theme_array entry colours both the window background and the toolbar, so the
        // array is kept until after the toolbar is set.
        getWindow().getDecorView().setBackgroundResource(array.getResourceId(themeIndex,0));
        //set the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar);
        toolbar.setBackgroundResource(array.getResourceId(themeIndex,0));
        // The TypedArray is recycled only after its last lookup.
        array.recycle();
        toolbar.setTitle(R.string.action_settings);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        //set the fragment
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_content, new SettingsFragment())
                .commit();
        //set on back pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation clicks go through the normal back handling, so this screen is simply
                // closed.
                onBackPressed();
            }
        });
    }
}
