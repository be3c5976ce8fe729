/*
 * Runs a screen that controls three audio effects on the media player's audio session held by
 * AudioPlayService: a five-band Equalizer, a BassBoost and a Virtualizer. The activity binds to
 * the service in onResume and unbinds in onPause, and effect changes do nothing while
 * audioPlayService is null. Switches create or release the effect objects stored in the service.
 * Seek bars set band levels or strengths through onProgressChanged, and the preset spinner writes
 * fixed band levels and moves the bars to match. Bar positions, switch states and the preset index
 * are kept in the default SharedPreferences under string keys that the save and restore methods
 * share.
 */
package com.zennerix.musiclight.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.R;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * equalizerSwitch is not in the layout. It is the action view of the menu item and stays null
     * until onCreateOptionsMenu runs.
     */
    private SwitchCompat equalizerSwitch, bassBoostSwitch, virtualizerSwitch;
    private Spinner presetSpinner;
    private SeekBar seekBar60Hz, seekBar230Hz, seekBar910Hz, seekBar3_6kHz, seekBar14kHz, bassBoostSeekBar, virtualizerSeekBar;
    private TextView bassBoostPercentText, virtualizerPercentText;
    /**
     * Band bar positions from 0 to 31, with 16 meaning 0 dB. They hold the last values read from
     * preferences, not live effect levels.
     */
    private int band60HzLevel, band230HzLevel, band910HzLevel, band3_6kHzLevel, band14kHzLevel;
    /**
     * Bass boost and virtualizer strengths from 0 to 1000, as read from preferences. Dividing by
     * 10 gives the shown percentage.
     */
    private int bassBoostPosition, virtualizerPosition;
    /**
     * Set by onServiceConnected and cleared in onPause. Every effect call goes through it, so a
     * null here means no effect can be changed.
     */
    private AudioPlayService audioPlayService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eq_screen);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = sharedPreferences.getInt("theme_index", 0);
        // Copies the stored theme index into the static field on MainActivity. With no saved
        // value, both get index 0.
        MainActivity.themeIndex = themeIndex;

        // changes action bar theme
        TypedArray theme_drawables = getResources().obtainTypedArray(R.array.theme_array);
        // Uses the same theme entry for the window and the toolbar. getResourceId returns 0 if the
        // index has no resource, and a background resource of 0 leaves no background.
        this.getWindow().getDecorView().setBackgroundResource(theme_drawables.getResourceId(themeIndex,0));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eq);
        toolbar.setBackgroundResource(theme_drawables.getResourceId(themeIndex,0));
        // Recycled only after both getResourceId lookups, because the TypedArray must not be read
        // after recycle.
        theme_drawables.recycle();
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // two calls must stay after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Equalizer");

        bassBoostSwitch = (SwitchCompat) findViewById(R.id.Switch_bass_boost);
        virtualizerSwitch = (SwitchCompat) findViewById(R.id.Switch_virtualizer);
        bassBoostPercentText = (TextView) findViewById(R.id.text_bass_boost_percent);
        virtualizerPercentText = (TextView) findViewById(R.id.text_virtualizer_percent);

        seekBar60Hz = (SeekBar) findViewById(R.id.seekBar_60Hz);
        seekBar60Hz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The listener is attached before setProgress, so setting 16 can call onProgressChanged
        // and then applyBandLevel. At this point the service is not bound yet, so that call throws
        // inside applyBandLevel's try and is discarded.
        seekBar60Hz.setOnSeekBarChangeListener(this);
        // A maximum of 31 gives 32 positions with 16 as the centre, which applyBandLevel maps to
        // -1500..+1500 millibels.
        seekBar60Hz.setMax(31);
        seekBar60Hz.setProgress(16);

        seekBar230Hz = (SeekBar) findViewById(R.id.seekBar_230Hz);
        seekBar230Hz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar230Hz.setOnSeekBarChangeListener(this);
        seekBar230Hz.setMax(31);
        seekBar230Hz.setProgress(16);

        seekBar910Hz = (SeekBar) findViewById(R.id.seekBar_910Hz);
        seekBar910Hz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar910Hz.setOnSeekBarChangeListener(this);
        seekBar910Hz.setMax(31);
        seekBar910Hz.setProgress(16);

        seekBar3_6kHz = (SeekBar) findViewById(R.id.seekBar_3_6kHz);
        seekBar3_6kHz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar3_6kHz.setOnSeekBarChangeListener(this);
        seekBar3_6kHz.setMax(31);
        seekBar3_6kHz.setProgress(16);

        seekBar14kHz = (SeekBar) findViewById(R.id.seekBar_14kHz);
        seekBar14kHz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar14kHz.setOnSeekBarChangeListener(this);
        seekBar14kHz.setMax(31);
        seekBar14kHz.setProgress(16);

        bassBoostSeekBar = (SeekBar) findViewById(R.id.seekBar_bass_boost);
        // A maximum of 1000 matches the 0..1000 strength range that BassBoost and Virtualizer
        // take, so the progress is passed on unchanged.
        bassBoostSeekBar.setMax(1000);
        bassBoostSeekBar.setOnSeekBarChangeListener(this);

        virtualizerSeekBar = (SeekBar) findViewById(R.id.seekBar_virtualizer);
        virtualizerSeekBar.setMax(1000);
        virtualizerSeekBar.setOnSeekBarChangeListener(this);

        // sets presets as spinner list items
        presetSpinner = (Spinner) findViewById(R.id.preset_spinner);
        List<String> preset_items = new ArrayList<>();
        // Index 0 is "Custom" and runs no preset. The order of indices 1 to 10 must match the
        // branches in onItemSelected.
        preset_items.add("Custom");
        preset_items.add("Classical");
        preset_items.add("Normal");
        preset_items.add("Flat");
        preset_items.add("Folk");
        preset_items.add("Dance");
        preset_items.add("Hip hop");
        preset_items.add("Heavy Metal");
        preset_items.add("Jazz");
        preset_items.add("Rock");
        preset_items.add("Pop");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, preset_items);
        // Closed rows use the app's spinner_row layout. The drop-down list uses the platform's
        // single-choice rows.
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        presetSpinner.setAdapter(adapter);
        presetSpinner.setOnItemSelectedListener(this);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean restore_bass_boost = settings.getBoolean("BASS_BOOST_SWITCH", false);
        boolean restore_virtualizer = settings.getBoolean("VIRTUALIZER_SWITCH", false);
        // With no stored value, both strengths start at 0, which shows as "0%".
        bassBoostPosition = settings.getInt("BASS_SEEK_POSITION", 0);
        virtualizerPosition = settings.getInt("VIRTUALIZER_SEEK_POSITION", 0);

        // restores bass boost & virtualizer switch positions
        if(restore_bass_boost){
            bassBoostSwitch.setChecked(true);
            bassBoostSeekBar.setEnabled(true);
            bassBoostSeekBar.setProgress(bassBoostPosition);
            // Integer division turns the 0..1000 strength into a whole percent, for example 655 /
            // 10 = 65, shown as "65%".
            bassBoostPercentText.setText((bassBoostPosition/10) + "%");
        } else {
            bassBoostSwitch.setChecked(false);
            bassBoostSeekBar.setEnabled(false);
            bassBoostSeekBar.setProgress(bassBoostPosition);
            bassBoostPercentText.setText((bassBoostPosition/10) + "%");
        }
        if(restore_virtualizer){
            virtualizerSwitch.setChecked(true);
            virtualizerSeekBar.setEnabled(true);
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercentText.setText((virtualizerPosition/10) + "%");
        } else {
            virtualizerSwitch.setChecked(false);
            virtualizerSeekBar.setEnabled(false);
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercentText.setText((virtualizerPosition/10) + "%");
        }

        // The switch listeners are attached only after the checked states are restored. Otherwise
        // setChecked would run onCheckedChanged and try to create or release effects.
        bassBoostSwitch.setOnCheckedChangeListener(this);
        virtualizerSwitch.setOnCheckedChangeListener(this);



    } // end of onCreate method


    @Override
    protected void onResume() {
        // bindService is asynchronous, so audioPlayService stays null until onServiceConnected
        // runs. onPause clears it, so each resume binds again.
        if(audioPlayService == null) bindAudioService();
        super.onResume();
    }

    @Override
    protected void onPause() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor switchEditor = settings.edit();
        // equalizerSwitch is null if the menu has not been built yet. The first put then throws,
        // apply is skipped, and none of these four values is written in that case.
        try {
            switchEditor.putBoolean("EQUALIZER_SWITCH", equalizerSwitch.isChecked());
            switchEditor.putInt("SPINNER_INDEX", presetSpinner.getSelectedItemPosition());
            switchEditor.putBoolean("BASS_BOOST_SWITCH", bassBoostSwitch.isChecked());
            switchEditor.putBoolean("VIRTUALIZER_SWITCH", virtualizerSwitch.isChecked());
            switchEditor.apply();
        }catch (NullPointerException e){
            // just incase reference switch is not created yet, but activity paused
        }
        // Runs outside the try, so bar positions and the preset index are saved even when the
        // switch states above are not.
        saveEqualizerSettings();
        unbindService(serviceConnection);
        // Cleared by hand because onServiceDisconnected does nothing. Handlers check this field to
        // decide whether effects can be touched.
        audioPlayService = null;
        super.onPause();
    }

    private void bindAudioService(){
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * The cast to LocalBinder assumes the binder comes from AudioPlayService in the same process,
     * since getService hands back the service object directly.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder localBinder = (AudioPlayService.LocalBinder) service;
            audioPlayService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The effects live in the service, so until it is bound a switch turns back.
        if(audioPlayService == null){ buttonView.setChecked(!isChecked); return; }
        // Both cases follow the same pattern. Turning on enables the bar and reuses or creates the
        // effect, and turning off saves the strength, disables the bar and releases the effect.
        switch (buttonView.getId()){
            case R.id.Switch_bass_boost:
                if(buttonView.isChecked()) {
                    bassBoostSeekBar.setEnabled(true);
                    if (audioPlayService.getBassBoost() == null) {
                        try {
                            // Priority 0 on the player's audio session. The constructor can throw
                            // IllegalArgumentException or UnsupportedOperationException, and then
                            // no effect is stored.
                            audioPlayService.setBassBoost(new BassBoost(0, audioPlayService.getMediaPlayer().getAudioSessionId()));
                            audioPlayService.getBassBoost().setEnabled(true);
                            // Reads the saved strength into the new effect. This is the value
                            // written by saveBassBoostPosition when the switch was last turned
                            // off.
                            restoreBassBoostPosition();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    } else {
                        audioPlayService.getBassBoost().setEnabled(true);
                    }
                } else {
                    // The strength is saved before the effect is released, so the next turn-on can
                    // restore it.
                    saveBassBoostPosition();
                    bassBoostSeekBar.setEnabled(false);
                    if(audioPlayService.getBassBoost() != null){
                        // release frees the effect. Setting the reference to null makes the next
                        // turn-on build a new one instead of using the released object.
                        audioPlayService.getBassBoost().release();
                        audioPlayService.setBassBoost(null);
                    }
                }
                break;
            case R.id.Switch_virtualizer:
                if(buttonView.isChecked()) {
                    virtualizerSeekBar.setEnabled(true);
                    if (audioPlayService.getVirtualizer() == null) {
                        try {
                            // Same construction as the bass boost above, with the same priority 0
                            // and audio session.
                            audioPlayService.setVirtualizer(new Virtualizer(0, audioPlayService.getMediaPlayer().getAudioSessionId()));
                            audioPlayService.getVirtualizer().setEnabled(true);
                            restoreVirtualizerPosition();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    } else {
                        audioPlayService.getVirtualizer().setEnabled(true);
                    }
                } else {
                    // The strength is saved before the effect is released, so the next turn-on can
                    // restore it.
                    saveVirtualizerPosition();
                    virtualizerSeekBar.setEnabled(false);
                    if(audioPlayService.getVirtualizer() != null){
                        audioPlayService.getVirtualizer().release();
                        audioPlayService.setVirtualizer(null);
                    }
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so setProgress calls from presets and restore code apply levels
        // just as dragging does.
        switch (seekBar.getId()){
            case R.id.seekBar_60Hz:
                // Frequencies are given in milliHertz: 60000 is 60 Hz and 14000000 is 14 kHz.
                // Equalizer.getBand picks the band that contains each one.
                applyBandLevel(progress, 60000);
                break;
            case R.id.seekBar_230Hz:
                applyBandLevel(progress, 230000);
                break;
            case R.id.seekBar_910Hz:
                applyBandLevel(progress, 910000);
                break;
            case R.id.seekBar_3_6kHz:
                applyBandLevel(progress, 3600000);
                break;
            case R.id.seekBar_14kHz:
                applyBandLevel(progress, 14000000);
                break;
            case R.id.seekBar_bass_boost:
                try {
                    // The cast to short is lossless because progress never exceeds 1000. With the
                    // switch off the effect is null, setStrength throws, and the percent text is
                    // not updated.
                    audioPlayService.getBassBoost().setStrength((short)progress);
                    bassBoostPercentText.setText((progress/10) + "%");
                } catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.seekBar_virtualizer:
                try {
                    audioPlayService.getVirtualizer().setStrength((short)progress);
                    // Only reached if setStrength succeeded, so the shown percentage follows the
                    // applied strength.
                    virtualizerPercentText.setText((progress/10) + "%");
                } catch(Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // This runs only when the user touches a bar. Dragging any band bar switches the spinner
        // to "Custom", while the bass boost and virtualizer bars leave the preset as it is.
        switch (seekBar.getId()){
            case R.id.seekBar_bass_boost: break;
            case R.id.seekBar_virtualizer: break;
            // Index 0 runs no preset in onItemSelected, so the bar the user is dragging keeps
            // control.
            default: presetSpinner.setSelection(0);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Position 0 ("Custom") matches no branch and leaves the levels as they are.
            if (position == 1)      applyClassicalPreset();
            else if (position == 2) applyNormalPreset();
            else if (position == 3) applyFlatPreset();
            else if (position == 4) applyFolkPreset();
            else if (position == 5) applyDancePreset();
            else if (position == 6) applyHipHopPreset();
            else if (position == 7) applyHeavyMetalPreset();
            else if (position == 8) applyJazzPreset();
            else if (position == 9) applyRockPreset();
            else if (position == 10)applyPopPreset();
        }catch (NullPointerException e){
            // Each preset first calls audioPlayService.getEqualizer(), so an unbound service or an
            // equalizer that is switched off throws here. The bars are then not moved.
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void saveBassBoostPosition(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();
        // apply writes asynchronously, and the new value is visible to readers of the same
        // SharedPreferences right away.
        editor.putInt("BASS_SEEK_POSITION", bassBoostSeekBar.getProgress());
        editor.apply();
    }

    private void restoreBassBoostPosition(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        bassBoostPosition = settings.getInt("BASS_SEEK_POSITION", 0);
        // Sets the effect strength only. The bar already shows this value from onCreate or from
        // the user.
        audioPlayService.getBassBoost().setStrength((short)bassBoostPosition);
    }

    private void saveVirtualizerPosition(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("VIRTUALIZER_SEEK_POSITION", virtualizerSeekBar.getProgress());
        editor.apply();
    }

    private void restoreVirtualizerPosition(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        virtualizerPosition = settings.getInt("VIRTUALIZER_SEEK_POSITION", 0);
        // Sets the effect strength only and leaves the bar where it is.
        audioPlayService.getVirtualizer().setStrength((short)virtualizerPosition);
    }

    /**
     * Unlike enableEqualizerControls, this creates or enables the Equalizer in the service and
     * then pushes the saved band levels into it.
     */
    private void enableEqualizer(){
        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);

        if(audioPlayService.getEqualizer() == null){
            try {
                // Priority 0 on the player's audio session. If construction throws, the equalizer
                // stays null and the band calls in applySavedEqualizerSettings fail silently.
                audioPlayService.setEqualizer(new Equalizer(0, audioPlayService.getMediaPlayer().getAudioSessionId()));
                audioPlayService.getEqualizer().setEnabled(true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        else {
            audioPlayService.getEqualizer().setEnabled(true);
        }
        // Runs after the effect exists, so the saved levels reach the new equalizer rather than
        // being lost.
        applySavedEqualizerSettings();
    }

    /**
     * Restores only the controls, for use before the service is bound. Band levels reach the
     * effect only if the equalizer exists when the setProgress listener fires.
     */
    private void enableEqualizerControls(){
        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A default of 16 is the centre position, which maps to 0 dB.
        band60HzLevel = settings.getInt("SEEKBAR_60HZ", 16);
        band230HzLevel = settings.getInt("SEEKBAR_230HZ", 16);
        band910HzLevel = settings.getInt("SEEKBAR_910HZ", 16);
        band3_6kHzLevel = settings.getInt("SEEKBAR_3_6KHZ", 16);
        band14kHzLevel = settings.getInt("SEEKBAR_14KHZ", 16);

        // A default index of 3 is "Flat". Changing the selection can make onItemSelected apply
        // that preset.
        int spinnerIndex = settings.getInt("SPINNER_INDEX", 3);
        presetSpinner.setSelection(spinnerIndex);

        seekBar60Hz.setProgress(band60HzLevel);
        seekBar230Hz.setProgress(band230HzLevel);
        seekBar910Hz.setProgress(band910HzLevel);
        seekBar3_6kHz.setProgress(band3_6kHzLevel);
        seekBar14kHz.setProgress(band14kHzLevel);
    }

    /**
     * Saves before releasing, so the bar positions and preset are kept for the next turn-on.
     */
    private void disableEqualizer(){
        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);
        saveEqualizerSettings();
        if(audioPlayService.getEqualizer() != null){
            // release frees the effect. Setting the reference to null makes enableEqualizer
            // construct a new one next time.
            audioPlayService.getEqualizer().release();
            audioPlayService.setEqualizer(null);
        }
    }

    /**
     * Unlike disableEqualizerControls, disableEqualizer saves the settings and releases the
     * effect. This method only greys out the bars and moves them to their saved positions, and it
     * does not restore the spinner.
     */
    private void disableEqualizerControls(){
        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        band60HzLevel = settings.getInt("SEEKBAR_60HZ", 16);
        band230HzLevel = settings.getInt("SEEKBAR_230HZ", 16);
        band910HzLevel = settings.getInt("SEEKBAR_910HZ", 16);
        band3_6kHzLevel = settings.getInt("SEEKBAR_3_6KHZ", 16);
        band14kHzLevel = settings.getInt("SEEKBAR_14KHZ", 16);

        seekBar60Hz.setProgress(band60HzLevel);
        seekBar230Hz.setProgress(band230HzLevel);
        seekBar910Hz.setProgress(band910HzLevel);
        seekBar3_6kHz.setProgress(band3_6kHzLevel);
        seekBar14kHz.setProgress(band14kHzLevel);
    }

    /**
     * These keys are shared with the restore methods. Bass boost and virtualizer positions are
     * written here as well as in their own save methods, and the preset as well as in onPause,
     * so turning the equalizer off and on again reselects the chosen one.
     */
    private void saveEqualizerSettings() {
        // saves equalizer settings to shared preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This editor writes all eight keys in one apply call.
        SharedPreferences.Editor equalizerSettings = settings.edit();
        equalizerSettings.putInt("SEEKBAR_60HZ", seekBar60Hz.getProgress());
        equalizerSettings.putInt("SEEKBAR_230HZ", seekBar230Hz.getProgress());
        equalizerSettings.putInt("SEEKBAR_910HZ", seekBar910Hz.getProgress());
        equalizerSettings.putInt("SEEKBAR_3_6KHZ", seekBar3_6kHz.getProgress());
        equalizerSettings.putInt("SEEKBAR_14KHZ", seekBar14kHz.getProgress());
        equalizerSettings.putInt("BASS_SEEK_POSITION", bassBoostSeekBar.getProgress());
        equalizerSettings.putInt("VIRTUALIZER_SEEK_POSITION", virtualizerSeekBar.getProgress());
        equalizerSettings.putInt("SPINNER_INDEX", presetSpinner.getSelectedItemPosition());
        equalizerSettings.apply();
    }

    /**
     * Loads the saved positions, moves the bars and spinner, and then applies each level to the
     * equalizer directly.
     */
    private void applySavedEqualizerSettings(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        band60HzLevel = prefs.getInt("SEEKBAR_60HZ", 16);
        band230HzLevel = prefs.getInt("SEEKBAR_230HZ", 16);
        band910HzLevel = prefs.getInt("SEEKBAR_910HZ", 16);
        band3_6kHzLevel = prefs.getInt("SEEKBAR_3_6KHZ", 16);
        band14kHzLevel = prefs.getInt("SEEKBAR_14KHZ", 16);

        int savedProfile = prefs.getInt("SPINNER_INDEX", 3);
        // The spinner is set before the bars, so the saved bar positions end up shown on the bars
        // even when they differ from the preset.
        presetSpinner.setSelection(savedProfile);

        seekBar60Hz.setProgress(band60HzLevel);
        seekBar230Hz.setProgress(band230HzLevel);
        seekBar910Hz.setProgress(band910HzLevel);
        seekBar3_6kHz.setProgress(band3_6kHzLevel);
        seekBar14kHz.setProgress(band14kHzLevel);

        // setProgress does not call the listener when a bar already shows the value. These
        // explicit calls make sure a new equalizer gets every band level anyway.
        applyBandLevel(band60HzLevel, 60000);
        applyBandLevel(band230HzLevel, 230000);
        applyBandLevel(band910HzLevel, 910000);
        applyBandLevel(band3_6kHzLevel, 3600000);
        applyBandLevel(band14kHzLevel, 14000000);
    }

    /**
     * This maps a bar position of 0..31 to a band level in millibels: level = (progress - 16) *
     * 100. For example, 21 gives 500 (+5 dB) and 13 gives -300. Position 0 is pinned to -1500
     * rather than -1600, making the range symmetric at ±1500. Values outside 0..31 are ignored.
     * frequency is in milliHertz, and getBand picks the band containing it. All errors are
     * discarded, including a null service or equalizer.
     */
    private void applyBandLevel(int progress, int frequency){
        try {
            short eq_band = audioPlayService.getEqualizer().getBand(frequency);
            // Range check example: 31 gives (31 - 16) * 100 = 1500, and 16 gives 0.
            if (progress >= 0 && progress <= 31) {
                if (progress == 16){
                    audioPlayService.getEqualizer().setBandLevel(eq_band,(short) 0);
                }
                // if progress is equal to zero then seek bar (progress) will be negative max (-15)
                else if(progress < 16 ){
                    // Both 0 and 1 give -1500, since 1 gives -(16 - 1) * 100 = -1500.
                    if(progress == 0) audioPlayService.getEqualizer().setBandLevel(eq_band,(short) -1500);
                    else {
                        audioPlayService.getEqualizer().setBandLevel(eq_band, (short) -((16 - progress) * 100));
                    }
                }
                else if(progress > 16 ){
                    audioPlayService.getEqualizer().setBandLevel(eq_band,(short) ((progress-16)*100));
                }
            }
        }catch (Exception e){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eq_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.toggle_switch);
        // Bound here because the switch lives in the menu. Until this runs, equalizerSwitch is
        // null, which onPause allows for.
        equalizerSwitch = (SwitchCompat) menuItem.getActionView();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean switch_position = settings.getBoolean("EQUALIZER_SWITCH", false);
        if(switch_position){
            // The listener is attached only after this, so restoring the checked state changes the
            // controls and never creates or releases the effect.
            equalizerSwitch.setChecked(true); enableEqualizerControls();
        }
        else {
            equalizerSwitch.setChecked(false); disableEqualizerControls();
        }

        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without a bound service the switch flips back, as the other switches do.
                if(audioPlayService == null){ buttonView.setChecked(!isChecked); return; }
                if(isChecked) {
                    enableEqualizer();
                }
                else {
                    disableEqualizer();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Levels are in millibels, and each bar position is 16 + level / 100, for example 500 gives
     * 21. Moving a bar calls onProgressChanged, which sets the same level again through
     * applyBandLevel.
     */
    private void applyClassicalPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 500);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 300);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) -200);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 400);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 400);

        // These positions match the levels above: 21 gives 500, 19 gives 300, 14 gives -200 and 20
        // gives 400.
        seekBar60Hz.setProgress(16+5);
        seekBar230Hz.setProgress(16+3);
        seekBar910Hz.setProgress(16-2);
        seekBar3_6kHz.setProgress(16+4);
        seekBar14kHz.setProgress(16+4);
    }

    /**
     * Raises only the 60 Hz and 14 kHz bands by 300, and the bars show 19 at both ends and 16 in
     * the middle.
     */
    private void applyNormalPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 300);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 300);

        seekBar60Hz.setProgress(16+3);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(16+3);
    }

    /**
     * Every band is 0 and every bar is at 16. Index 3 is the spinner's default in the restore
     * methods.
     */
    private void applyFlatPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 0);

        seekBar60Hz.setProgress(16);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(16);
    }

    /**
     * The 14 kHz band is cut by 100, which shows as position 15.
     */
    private void applyFolkPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 300);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 200);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) -100);

        seekBar60Hz.setProgress(16+3);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16+2);
        seekBar14kHz.setProgress(16-1);
    }

    /**
     * The 600 boost at 60 Hz shows as position 22.
     */
    private void applyDancePreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 600);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) 200);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 400);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 100);

        seekBar60Hz.setProgress(16+6);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16+2);
        seekBar3_6kHz.setProgress(16+4);
        seekBar14kHz.setProgress(16+1);
    }

    /**
     * Same 60 Hz and 230 Hz boosts as the classical preset, with the rest shifted toward the top
     * band.
     */
    private void applyHipHopPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 500);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 300);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) 0);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 100);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 300);

        seekBar60Hz.setProgress(16+5);
        seekBar230Hz.setProgress(16+3);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16+1);
        seekBar14kHz.setProgress(16+3);
    }

    /**
     * The 900 at 910 Hz is the largest level in any preset and shows as position 25, well inside
     * the ±1500 range.
     */
    private void applyHeavyMetalPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 400);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 100);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) 900);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 300);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 0);

        seekBar60Hz.setProgress(16+4);
        seekBar230Hz.setProgress(16+1);
        seekBar910Hz.setProgress(16+9);
        seekBar3_6kHz.setProgress(16+3);
        seekBar14kHz.setProgress(16);
    }

    /**
     * Position 14 at 910 Hz stands for -200, following 16 + level / 100.
     */
    private void applyJazzPreset() {
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 400);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 200);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) -200);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 200);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 500);

        seekBar60Hz.setProgress(16+4);
        seekBar230Hz.setProgress(16+2);
        seekBar910Hz.setProgress(16-2);
        seekBar3_6kHz.setProgress(16+2);
        seekBar14kHz.setProgress(16+5);
    }

    /**
     * Bars 21, 19, 15, 19 and 21 match the levels 500, 300, -100, 300 and 500.
     */
    private void applyRockPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) 500);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 300);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) -100);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 300);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) 500);

        seekBar60Hz.setProgress(16+5);
        seekBar230Hz.setProgress(16+3);
        seekBar910Hz.setProgress(16-1);
        seekBar3_6kHz.setProgress(16+3);
        seekBar14kHz.setProgress(16+5);
    }

    /**
     * The only preset that cuts both outer bands, giving positions 15 at 60 Hz and 14 at 14 kHz.
     */
    private void applyPopPreset(){
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(60000),(short) -100);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(230000),(short) 200);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(910000),(short) 500);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(3600000),(short) 100);
        audioPlayService.getEqualizer().setBandLevel(audioPlayService.getEqualizer().getBand(14000000),(short) -200);

        seekBar60Hz.setProgress(16-1);
        seekBar230Hz.setProgress(16+2);
        seekBar910Hz.setProgress(16+5);
        seekBar3_6kHz.setProgress(16+1);
        seekBar14kHz.setProgress(16-2);
    }
}
