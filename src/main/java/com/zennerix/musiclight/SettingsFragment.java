/*
 * Builds the settings screen from the pref_screen XML and wires two of its entries by key. The
 * theme entry opens a dialog holding a three-column grid of theme choices. The album view entry
 * opens a list whose chosen index is saved as ALBUM_VIEW_MODE in the default preferences and
 * echoed into that entry's summary.
 */
package com.zennerix.musiclight;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.zennerix.musiclight.adapters.ThemeAdapter;

public class SettingsFragment extends PreferenceFragment {

    PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_screen);
        preferenceScreen = getPreferenceScreen();

        Preference themeDialog = preferenceScreen.findPreference("preference_theme_dialog");
        final Preference albumViewOption = preferenceScreen.findPreference("preference_album_view_option");
        String[] options = getResources().getStringArray(R.array.album_view_option);
        // The summary is the album_view_option entry at the stored index, default 1, so the array
        // needs at least two entries and any stored value must be a valid index, or
        // ArrayIndexOutOfBoundsException follows.
        albumViewOption.setSummary(options[PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getInt("ALBUM_VIEW_MODE", 1)]
        );
        themeDialog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
                View dialogView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.theme_dialog, null);
                RecyclerView rv = (RecyclerView) dialogView.findViewById(R.id.theme_recyclerView);
                rv.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                // Spacing of 50 pixels around every cell including the outer edges, with the span
                // count kept at 3 to match the GridLayoutManager above.
                rv.addItemDecoration(new GridSpacingDecoration(3, 50, true));
                d.setView(dialogView);
                d.setTitle("Choose Theme");
                // The dialog is created before the adapter, so the adapter can be given the dialog
                // object itself.
                Dialog dialog = d.create();
                rv.setAdapter(new ThemeAdapter(getActivity(), dialog));
                dialog.show();

                // Returning false reports the click as not handled, which leaves the preference's
                // default click handling in place.
                return false;
            }
        });

        albumViewOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
                d.setItems(R.array.album_view_option, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the tapped index in album_view_option, so stored values follow
                        // that array's order.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putInt("ALBUM_VIEW_MODE", which).apply();
                        String[] options = getResources().getStringArray(R.array.album_view_option);
                        // apply updates the in-memory preferences at once, so this read already
                        // returns the value just written.
                        albumViewOption.setSummary(options[PreferenceManager
                                .getDefaultSharedPreferences(getActivity())
                                .getInt("ALBUM_VIEW_MODE", 1)]
                        );
                    }
                });
                d.show();
                return false;
            }
        });
    }
}
