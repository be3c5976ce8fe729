/*
 * Shows one coloured square for each entry of the theme_array resource in a dialog's list and
 * applies the one tapped. A tap saves the row's position as "theme_index" in the default shared
 * preferences. It also sets that drawable as the hosting activity's window and action bar
 * background, then dismisses the dialog. The context must be an AppCompatActivity with a support
 * action bar, since the click handler casts it.
 */
package com.zennerix.musiclight.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennerix.musiclight.R;

public class ThemeAdapter extends RecyclerView.Adapter {
    private Context context;
    private TypedArray themes;
    private Dialog dialog;

    public ThemeAdapter(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
        // Held for the adapter's lifetime, since the item count, binding and clicks all read from
        // it.
        themes = context.getResources().obtainTypedArray(R.array.theme_array);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThemeViewHolder(parent, viewType);
    }

    public ThemeViewHolder createThemeViewHolder(ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theme_row, null);
        final ThemeViewHolder holder = new ThemeViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is read at click time rather than when the holder is created,
                // because a holder is reused for different rows. It indexes the same theme_array
                // entry that bindThemeViewHolder drew for this row.
                int index = holder.getAdapterPosition();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme_index", index).apply();
                ((AppCompatActivity) context).getWindow().getDecorView().setBackgroundResource(themes.getResourceId(index, 0));
                ((AppCompatActivity) context).getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(context, themes.getResourceId(index, 0)));
                dialog.dismiss();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindThemeViewHolder((ThemeViewHolder) viewHolder, i);
    }

    public void bindThemeViewHolder(final ThemeViewHolder themeViewHolder, int i) {
        themeViewHolder.themeSquare.setBackgroundResource(themes.getResourceId(i, 0));
    }

    @Override
    public int getItemCount() {
        return themes.length();
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        public View themeSquare;

        public ThemeViewHolder(View view) {
            super(view);
            themeSquare = view.findViewById(R.id.theme_row_square);
        }
    }
}
