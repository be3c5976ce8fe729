/*
 * Runs the main library screen: a four-page pager of track, album, artist and recent-song lists, a
 * mini player bar driven by AudioPlayService, and a contextual action mode for multi-selection.
 * The pager adapter records the page in view as currentFragment, and nearly every handler branches
 * on that fragment's type to play, select, sort, edit tags or delete. The service reference is set
 * once binding completes after onResume and cleared in onPause. A local broadcast receiver
 * registered over the same span refreshes the mini player. Tag editors and the document-tree
 * picker report back through onActivityResult under request codes 95, 96 and 92.
 */
package com.zennerix.musiclight.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.InterstitialAd;
import com.zennerix.musiclight.AdManager;
import com.zennerix.musiclight.AlbumAdapter;
import com.zennerix.musiclight.AlbumListFragment;
import com.zennerix.musiclight.ArtistAdapter;
import com.zennerix.musiclight.ArtistListFragment;
import com.zennerix.musiclight.AudioPlayService;
import com.zennerix.musiclight.DepthPageTransformer;
import com.zennerix.musiclight.FavoriteSongAdapter;
import com.zennerix.musiclight.MediaUtils;
import com.zennerix.musiclight.R;
import com.zennerix.musiclight.TrackListFragment;
import com.zennerix.musiclight.model.MediaItem;
import com.zennerix.musiclight.model.Song;
import com.zennerix.musiclight.recent.RecentSongsFragment;

import java.io.File;
import java.util.ArrayList;

public class TabActivity extends AppCompatActivity implements View.OnClickListener,AlbumAdapter.OnAlbumActionListener,ArtistAdapter.ArtistListener,FavoriteSongAdapter.SongActionListener
{
	private static final String TAG = TabActivity.class.getSimpleName();
	ViewPager viewPager;
	/**
	 * The page the pager last made primary, written only by SectionsPagerAdapter.setPrimaryItem.
	 * It is null until the first page is laid out, and then every instanceof branch below falls
	 * through.
	 */
	public Fragment currentFragment;
	private FloatingActionButton fab;
	private AudioPlayService audioService;
	/**
	 * Non-null only while multi-selection is on. The click handlers test it to choose between
	 * toggling a selection and their normal action, and onDestroyActionMode sets it back to null.
	 */
	private ActionMode actionMode;
	private TextView titleView;
	private TextView artistView;
	private ImageView albumArtView;
	private ImageButton playButton;
	/**
	 * Read from AdManager when the activity is constructed and may be null. In that case
	 * onSongClick builds an AdManager and reads it again.
	 */
	InterstitialAd interstitialAd= AdManager.getInterstitialAd();
	/**
	 * Last page index reported by onPageSelected, read by onPrepareOptionsMenu to decide which of
	 * the sort and view-mode items to show.
	 */
	private int currentTabIndex;
	/**
	 * A single callback instance is reused for every action mode this screen starts.
	 */
	private ActionModeCallback actionModeCallback = new ActionModeCallback();
	/**
	 * Handles two local broadcast actions: a general refresh that reloads title, artist and art
	 * from the service, and a play-state change that swaps the play button icon.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			if("com.zennerix.activity_update_broadcast".equals(intent.getAction()))
			{
				updatePlayerInfo();
			}
			else if("com.zennerix.activity_update_play_button_broadcast".equals(intent.getAction()))
			{
				// A broadcast without the extra counts as not playing, so the play icon is shown.
				boolean isPlaying=intent.getBooleanExtra("isPlaying",false);
				if(isPlaying)
				{
					playButton.setImageResource(R.drawable.ic_pause_white_36dp);
				}
				else
				{
					playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
				}
			}
			
		}
	};
	/**
	 * audioService is non-null only between this callback and onPause. Every handler checks for
	 * that, so the sleep timer, play next and add to queue do nothing while it is null.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name,IBinder service)
		{
			// The binder is cast to the service's LocalBinder, which holds for the in-process bind
			// made by bindAudioService.
			AudioPlayService.LocalBinder binder=(AudioPlayService.LocalBinder)service;
			audioService = binder.getService();
			updatePlayerInfo();
			// updatePlayerInfo sets the pause icon whenever the queue has songs, so the player's
			// real state is checked afterwards to put the right icon back.
			if (audioService.getMediaPlayer().isPlaying())
			{
				playButton.setImageResource(R.drawable.ic_pause_white_36dp);
			}
			else
			{
				playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
			}
		}

		// audioService is left untouched here; onPause is what clears it.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_screen);
		// The same saved theme index picks the window background here and the FAB tint in
		// initViews, so both arrays must list themes in the same order.
		int themeIndex=PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index",0);
		TypedArray backgrounds=getResources().obtainTypedArray(R.array.theme_array);
		getWindow().getDecorView().setBackgroundResource(backgrounds.getResourceId(themeIndex,0));
		// A TypedArray obtained from resources has to be recycled once its values are read.
		backgrounds.recycle();
		// SELECT_TAB picks the opening page (0 = tracks, 3 = recent). The launching intent must
		// carry an extras bundle, because getExtras() is used directly.
		int	selectTab=getIntent().getExtras().getInt("SELECT_TAB",0);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		initViews();
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The second argument draws pages in reverse order so DepthPageTransformer can layer the
		// outgoing page beneath the incoming one.
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		// On each page change the index is stored, the options menu is rebuilt, and any open
		// selection is ended because it belongs to the old page's fragment. The FAB is shown only
		// on pages 0 and 3, the two lists whose shuffle-play onClick handles.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int i, float v, int i2)
			{
				
			}

			@Override
			public void onPageSelected(int position)
			{
			
				currentTabIndex = position;
				invalidateOptionsMenu();
				if (actionMode != null)
				{
					actionMode.finish();
				}
				if (position == 0 || position == 3)
				{
					fab.show();
				}
				else
				{
					fab.hide();
				}
			}

			@Override
			public void onPageScrollStateChanged(int i)
			{

			}
		});
		// Tabs take their labels from SectionsPagerAdapter.getPageTitle; scrollable mode keeps all
		// four tabs at their natural width.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		// The start page is chosen last, after the listener and tabs are attached, so the matching
		// tab is selected too.
		viewPager.setCurrentItem(selectTab);
	}

	/**
	 * Fills the mini player from the service queue at its current index: title, artist, and album
	 * art loaded by Glide. It does nothing while unbound or when the queue is empty, which leaves
	 * the old text in place. It always sets the pause icon, and callers may replace that icon
	 * afterwards.
	 */
	private void updatePlayerInfo()
	{

		if (audioService != null && !audioService.getPlaylist().isEmpty())
		{
			playButton.setImageResource(R.drawable.ic_pause_white_36dp);
			titleView.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getTitle());
			artistView.setText(audioService.getPlaylist().get(audioService.getCurrentIndex()).getArtist());
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri albumArtUri =  ContentUris.withAppendedId(sArtworkUri, audioService.getPlaylist().get(audioService.getCurrentIndex()).getAlbumId());
			// With no path the fixed signature "blank" is used. A file that does not exist has
			// lastModified 0, so its key is "0".
			String path=audioService.getPlaylist().get(audioService.getCurrentIndex()).getPath();
			// the file's modification time keys the cached artwork, so edited tags reload it
			String signature=(path==null?"blank": String.valueOf(new File(path).lastModified()));
			// The same icon is used as the placeholder and for failed loads, so albums without art
			// look the same as art that is still loading.
			Glide.with(this).load(albumArtUri).signature(new StringSignature(signature)).placeholder(R.drawable.ic_audiotrack_white_48dp).error(R.drawable.ic_audiotrack_white_48dp).into(albumArtView);
		}
	}
	

	/**
	 * Looks up the mini player views and the FAB, sends all their clicks to onClick, and tints the
	 * FAB from theme_accent at the saved theme index.
	 */
	private void initViews()
	{
		titleView = (TextView) findViewById(R.id.textView4);
		artistView = (TextView) findViewById(R.id.textView5);
		albumArtView = (ImageView) findViewById(R.id.imageView2);
		playButton = (ImageButton) findViewById(R.id.imageButton_play);
		playButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
		nextButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.imageButton_previous);
		prevButton.setOnClickListener(this);
		// The whole mini player layout is clickable and opens the full play screen through the
		// R.id.include case in onClick.
		RelativeLayout miniPlayer = (RelativeLayout) findViewById(R.id.include);
		miniPlayer.setOnClickListener(this);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		int themeIndex=PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index",0);
		TypedArray accents=getResources().obtainTypedArray(R.array.theme_accent);
		fab.setBackgroundTintList(android.support.v4.content.ContextCompat.getColorStateList(this,accents.getResourceId(themeIndex,0)));
		accents.recycle();
		fab.setOnClickListener(this);
	}


	@Override
	public void onClick(View v)
	{
		// Every button does nothing until the service is bound, and all but the FAB, which fills
		// the queue itself, report an empty queue instead of acting, opening the play screen too.
		if (audioService != null)
		{
			if (audioService.getPlaylist().isEmpty() && v.getId() != R.id.fab)
			{
				Toast.makeText(this, "Queue is Empty", Toast.LENGTH_SHORT).show();
			}
			else
			{
				switch (v.getId())
				{
					// The MediaPlayer is paused or started directly. The icon is then updated and
					// the service is told through onPlaybackPaused or onPlaybackResumed.
					case R.id.imageButton_play:
						if (audioService.getMediaPlayer().isPlaying())
						{
							audioService.getMediaPlayer().pause();
							((ImageButton)v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
							audioService.onPlaybackPaused();
						}
						else
						{
							audioService.getMediaPlayer().start();
							((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
							audioService.onPlaybackResumed();
						}
						break;
					case R.id.imageButton_previous:
						audioService.playPrevious();
						break;
					case R.id.imageButton_next:
						audioService.playNext();
						break;
					// The FAB replaces the queue with the whole visible track or recent list and
					// shuffles it. The queue is replaced even when that list is empty, but
					// shuffleAndPlay is only called when the new queue has songs.
					case R.id.fab:
						if (currentFragment instanceof TrackListFragment)
						{
							audioService.setPlaylist(((TrackListFragment) currentFragment).getTracks());
							if(!audioService.getPlaylist().isEmpty())
							audioService.shuffleAndPlay();
						}
						else if (currentFragment instanceof RecentSongsFragment)
						{
							audioService.setPlaylist(((RecentSongsFragment) currentFragment).getSongs());
							if(!audioService.getPlaylist().isEmpty())
							audioService.shuffleAndPlay();
						}
						break;

					case R.id.include:
						Intent i=new Intent(this, PlayScreenActivity.class);
						startActivity(i);
						break;

				}
			}
		}
	}

    /**
     * A bind is made only when no service reference is held; because onPause clears it, each
     * resume binds again. The receiver is registered here and unregistered in onPause, so
     * broadcasts only reach a resumed screen.
     */
    @Override
    protected void onResume()
	{
		if(audioService==null)
		bindAudioService();
		super.onResume();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.zennerix.activity_update_broadcast");
		filter.addAction("com.zennerix.activity_update_play_button_broadcast");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,filter);
	}

	/**
	 * After the unbind, audioService is null, so every service-dependent handler does nothing
	 * until the next resume reconnects.
	 */
	@Override
	protected void onPause()
	{
		unbindService(serviceConnection);
		audioService = null;
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
	

	/**
	 * In selection mode a tap only toggles the row. Otherwise it passes through the interstitial
	 * gate and then plays the tapped position from songList.
	 */
	@Override
	public void onSongClick(ArrayList<Song> songList, int position)
	{
		if (actionMode != null)
		{
			updateSelectionState(position);
		}
		else
		{
			// songTapCount is shared through MainActivity. For example, if it was 1, this tap
			// makes it 2, which passes the > 1 test, so a loaded interstitial is shown when
			// firstLaunch is true.
			MainActivity.songTapCount++;
			if(MainActivity.songTapCount>1&&MainActivity.firstLaunch)
				{ if(interstitialAd!=null)
					{
						if(interstitialAd.isLoaded())
							interstitialAd.show();
					}
					else
					{
						// With no ad held, an AdManager is built for this activity and the static
						// interstitial is read again. Nothing is shown on this tap.
						new AdManager(this);
						interstitialAd= AdManager.getInterstitialAd();
					}
				}
			if (audioService != null)
			{
				// 74565 is stamped on the service whenever this screen installs a list. Seeing
				// that value with a queue of the same songs in the same order is taken to mean the
				// same list, so the queue is kept and only the position changes.
				if (audioService.getLibraryQueueMark() == 74565
						&& audioService.getPlaylist().equals(songList))
				{
					// For the same list only the MediaPlayer is reset and the tapped position
					// played. Queue order and marks are kept.
					audioService.getMediaPlayer().reset();
					audioService.playTrackAt(position);
				}
				else
				{
					// A different list replaces the queue with songList before playback, and the
					// mark is stamped so the next tap on this list is recognised.
					audioService.setPlaylist(songList);
					audioService.setLibraryQueueMark(74565);
					// For a fresh list, the album and artist marks are cleared.
					audioService.setQueueAlbumId(0);
					audioService.setQueueArtistId(0);
					audioService.getMediaPlayer().reset();
					audioService.playTrackAt(position);
					// Shuffling happens after playback of the tapped position has started.
					if (audioService.isShuffleEnabled())
					{
						audioService.shuffleQueue();
					}
				}
			}
		}
	}

	/**
	 * The first long press opens selection mode; each long press, the first included, toggles the
	 * pressed row.
	 */
	@Override
	public void onSongLongClick(Song song, int position)
	{
		if (actionMode == null)
		{
			actionMode = startSupportActionMode(actionModeCallback);
		}
		updateSelectionState(position);
	}

	/**
	 * Adds the song to the "Favorites" playlist or removes it, depending on its current flag. The
	 * flag is flipped only when MediaUtils reports success. Nothing at all happens while the
	 * service is unbound.
	 */
	@Override
	public void onFavoriteToggle(Song song, int position)
	{

		if (audioService != null)
		{
			// indexOf compares with Song.equals, and -1 means the song is not in the queue, so
			// only the list copy gets the new flag.
			int inPlaylistPos = audioService.getPlaylist().indexOf(song);
			if (song.isFavorite())
			{
				if (MediaUtils.removeSongFromPlaylist(this, MediaUtils.getPlaylistIdByName(this, "Favorites"), song, "Removed from favorite"))
				{
					song.setFavorite(false);
					if (inPlaylistPos != -1)
					{
						audioService.getPlaylist().get(inPlaylistPos).setFavorite(false);
					}
				}
			}
			else
			{
				if (MediaUtils.addSongToPlaylist(this, MediaUtils.getPlaylistIdByName(this, "Favorites"), song, "Added to favorite"))
				{
					song.setFavorite(true);
					if (inPlaylistPos != -1)
					{
						audioService.getPlaylist().get(inPlaylistPos).setFavorite(true);
					}
				}
			}
			// Only the tapped row is redrawn. Album and artist pages have no favourite rows to
			// refresh.
			if (currentFragment instanceof TrackListFragment)
			{
				((TrackListFragment) currentFragment).getAdapter().notifyItemChanged(position);
			}
			else if (currentFragment instanceof RecentSongsFragment)
			{
				((RecentSongsFragment) currentFragment).getAdapter().notifyItemChanged(position);
			}
			Intent i = new Intent();
			i.putExtra("FAV_CHANGE", true);
			// Result code 147 with FAV_CHANGE reaches the activity that started this one when it
			// finishes. It also reaches screens that forwarded their result here.
			setResult(147, i);
		}
	}

	/**
	 * Toggles one position in the visible list fragment and reads back its selected count. A count
	 * of 0 ends the mode, whose destroy callback clears selections and nulls actionMode. Otherwise
	 * the title shows the count and invalidate re-runs onPrepareActionMode. For example, selecting
	 * rows 2 and 5 shows "2 item(s) selected". Requires actionMode to be non-null.
	 */
	private void updateSelectionState(int position)
	{
		int selectedCount = 0;
		if (currentFragment instanceof TrackListFragment)
		{
			((TrackListFragment) currentFragment).toggleSelection(position);
			selectedCount = ((TrackListFragment) currentFragment).getSelectedCount();
		}
		else if (currentFragment instanceof AlbumListFragment)
		{
			((AlbumListFragment) currentFragment).toggleSelection(position);
			selectedCount = ((AlbumListFragment) currentFragment).getSelectedCount();
		}
		else if (currentFragment instanceof ArtistListFragment)
		{
			((ArtistListFragment) currentFragment).toggleSelection(position);
			selectedCount = ((ArtistListFragment) currentFragment).getSelectedCount();
		}
		else if (currentFragment instanceof RecentSongsFragment)
		{
			((RecentSongsFragment) currentFragment).toggleSelection(position);
			selectedCount = ((RecentSongsFragment) currentFragment).getSelectedCount();
		}

		// On an artist or other page with no matching branch, the count stays 0 and the mode is
		// finished.
		if (selectedCount == 0)
		{
			actionMode.finish();
		}
		else
		{
			actionMode.setTitle(String.valueOf(selectedCount) + " item(s) selected");
			actionMode.invalidate();
		}
	}

	//for album
	@Override
	public void onItemClick(int position, String name, long id)
	{
		if (actionMode != null)
		{
			updateSelectionState(position);
		}
		else
		{
			Intent ii = new Intent(this, AlbumActivity.class);
			ii.putExtra("ALBUM_NAME", name);
			ii.putExtra("ALBUM_ID", id);
			ii.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(ii);
		}
	}

	@Override
	public void onItemLongClick(int position)
	{
		if (actionMode == null)
		{
			actionMode = startSupportActionMode(actionModeCallback);
		}
		updateSelectionState(position);
	}

	//for artist
	@Override
	public void onArtistClick(int position, String name, long id)
	{
		if (actionMode != null)
		{
			updateSelectionState(position);
		}
		else
		{
			Intent ii = new Intent(this, ArtistActivity.class);
			ii.putExtra("ARTIST_NAME", name);
			ii.putExtra("ARTIST_ID", id);
			ii.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(ii);
		}
	}

	@Override
	public void onArtistLongClick(int position)
	{
		if (actionMode == null)
		{
			actionMode = startSupportActionMode(actionModeCallback);
		}
		updateSelectionState(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.tab_menu, menu);
		return true;
	}

	/**
	 * Runs again after each page change through invalidateOptionsMenu. Tab 0 shows sorting only,
	 * tab 1 shows sorting and view mode, and tabs 2 and 3 hide both. The null check skips menus
	 * that lack the sort item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(menu.findItem(R.id.action_sorting)!=null)
			{
				if(currentTabIndex==0)
					{
						menu.findItem(R.id.action_sorting).setVisible(true);
						menu.findItem(R.id.action_view_mode).setVisible(false);
					}	
				else if(currentTabIndex==1)
				{
					menu.findItem(R.id.action_sorting).setVisible(true);
					menu.findItem(R.id.action_view_mode).setVisible(true);
				}
				else
					{
						menu.findItem(R.id.action_sorting).setVisible(false);
						menu.findItem(R.id.action_view_mode).setVisible(false);
					}
			}
		return super.onPrepareOptionsMenu(menu);
	}



	/**
	 * Plain items fall through to return true. The sort and view-mode branches open a popup and
	 * return whatever super returns.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		else if (item.getItemId() == R.id.action_share)
		{
			Intent sendIntent = MediaUtils.createShareAppIntent();
			startActivity(sendIntent);
		}
		else if (item.getItemId() == R.id.action_feedback)
		{
			MediaUtils.sendSupportEmail(this);
		}
		else if (item.getItemId() == R.id.action_equalizer)
		{
			Intent i=new Intent(this,EqualizerActivity.class);
			startActivity(i);
		}
		else if (item.getItemId() == R.id.action_sleep_timer)
		{
			// The sleep timer dialog reads and drives the service's timer, so it is only opened
			// while bound.
			if (audioService != null)
				showSleepTimerDialog();
		}
		else if (item.getItemId() == R.id.action_search)
		{
			startActivity(new Intent(this,SearchActivity.class));
		}
		else
		{
			if(item.getItemId() == R.id.action_sorting)
			{
				ContextThemeWrapper popupContext=new ContextThemeWrapper(this,R.style.PopupMenu);
				PopupMenu popupMenu=new PopupMenu(popupContext,findViewById(R.id.action_sorting));
				// The sort menu and its stored choice depend on the visible list. Sorting is only
				// visible on tabs 0 and 1, which hold the track and album fragments.
				if (currentFragment instanceof TrackListFragment)
				{
					popupMenu.getMenuInflater().inflate(R.menu.sort_song,popupMenu.getMenu());
					// The track sort id lives in this activity's own preference file, the album sort
					// id and view mode in the default one. A stored value must be a valid item index.
					int sortOrder=getPreferences(Context.MODE_PRIVATE).getInt("TRACK_SORT_ID",0);
					popupMenu.getMenu().getItem(sortOrder).setChecked(true);
				}
				else if (currentFragment instanceof AlbumListFragment)
				{
					popupMenu.getMenuInflater().inflate(R.menu.sort_album,popupMenu.getMenu());
					int sortOrder=PreferenceManager.getDefaultSharedPreferences(this).getInt("SORT_ALBUM_ID",0);
					popupMenu.getMenu().getItem(sortOrder).setChecked(true);
				}
				
				// The chosen item's order value, not its id, goes to setSortOrder. The check above
				// uses the stored value as an item index, so the two agree only when each item's
				// order equals its position.
				popupMenu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem menuItem)
						{
							if (currentFragment instanceof AlbumListFragment)
							{
								((AlbumListFragment) currentFragment).setSortOrder(menuItem.getOrder());
							}
							else
							{
								((TrackListFragment) currentFragment).setSortOrder(menuItem.getOrder());
								// After resorting tracks, resetQueueMarks is called on the service
								// when it is bound.
								if (audioService != null)
									audioService.resetQueueMarks();
							}
							menuItem.setChecked(true);
							return true;
						}
					});
				popupMenu.show();
			}
			else if(item.getItemId()==R.id.action_view_mode)
			{
				ContextThemeWrapper popupContext=new ContextThemeWrapper(this,R.style.PopupMenu);
				// The view-mode popup is anchored to the sort item's view.
				PopupMenu popupMenu=new PopupMenu(popupContext,findViewById(R.id.action_sorting));
				popupMenu.getMenuInflater().inflate(R.menu.menu_view_mode,popupMenu.getMenu());
				// ALBUM_VIEW_MODE defaults to 1, so the second item is checked when nothing is
				// stored.
				int viewMode=PreferenceManager.getDefaultSharedPreferences(this).getInt("ALBUM_VIEW_MODE",1);
				popupMenu.getMenu().getItem(viewMode).setChecked(true);
				
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem p1)
						{
							if (currentFragment instanceof AlbumListFragment)
								{
									((AlbumListFragment)currentFragment).setViewMode(p1.getOrder());
								}
							p1.setChecked(true);
							return true;
						}
					});
				popupMenu.show();
			
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed. The reference arrives later in
	 * onServiceConnected, not when this call returns.
	 */
	private void bindAudioService()
	{
		Intent bindIntent = new Intent(this, AudioPlayService.class);
		bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	
	/**
	 * Builds a dialog whose seek bar picks minutes, preset from the saved SLEEP_TIME. While the
	 * service reports a running timer, the bar and title are disabled and the button offers
	 * Disable; otherwise it offers Enable. The caller must make sure audioService is non-null.
	 */
	private void showSleepTimerDialog()
	{
		final AppCompatDialog dialog=new AppCompatDialog(this,R.style.SleepTimerDialogTheme);
		dialog.setContentView(R.layout.sleep_time_dialog);
		final SeekBar bar=(SeekBar)dialog.findViewById(R.id.time_seekBar);
		final TextView timeLeftTextView=(TextView)dialog.findViewById(R.id.time_left);
		final TextView timerTitle=(TextView)dialog.findViewById(R.id.time_title);
		final Button statusButton=(Button)dialog.findViewById(R.id.time_button_status);
		Button cancelButton=(Button)dialog.findViewById(R.id.time_button_cancel);
		int timeLeft=PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME",0);
		timeLeftTextView.setText(""+timeLeft);
		// For example, a saved SLEEP_TIME of 30 shows "30" and "Sleep after 30 minutes", and the
		// bar is placed at 30.
		timerTitle.setText("Sleep after " + timeLeft + " minutes");
		bar.setProgress(timeLeft);
		if(audioService.getSleepTimer()!=null&&audioService.isSleepTimerActive())
			{
				dialog.setTitle("Sleep timer is enable");
				bar.setEnabled(false);
				timerTitle.setEnabled(false);
				statusButton.setText("Disable");
			}
		else
			{
				dialog.setTitle("Sleep timer is disable");
				timerTitle.setEnabled(true);
				bar.setEnabled(true);
				statusButton.setText("Enable");
			}

		cancelButton.setTextColor(Color.BLACK);
	    cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					dialog.dismiss();
				}
			});
		statusButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					// The button label doubles as the state. "Enable" in any case starts a timer
					// for the bar's minutes; any other label cancels a running timer and clears it
					// on the service. Either way the bar value is saved as SLEEP_TIME for the next
					// opening.
					if (statusButton.getText().toString().toLowerCase().equals("enable"))
						{
							audioService.startSleepTimer(bar.getProgress());
							bar.setEnabled(false);
							timerTitle.setEnabled(false);
							dialog.setTitle("Sleep timer is enable");
							statusButton.setText("Disable");
						}
					else
						{
							// The timer object is only cancelled and cleared while the service
							// says it is active.
							if (audioService.isSleepTimerActive())
								{
									audioService.getSleepTimer().cancel();
									audioService.setSleepTimer(null);
									audioService.setSleepTimerActive(false);
								}
							timerTitle.setEnabled(true);
							bar.setEnabled(true);
							dialog.setTitle("Sleep timer is disable");
							statusButton.setText("Enable");
						}
					PreferenceManager.getDefaultSharedPreferences(TabActivity.this).edit().putInt("SLEEP_TIME", bar.getProgress()).apply();
				}
			});

		// Keeps the title and counter text in step with the bar. The timer itself reads the bar
		// only when Enable is pressed.
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int minutes, boolean fromUser)
				{
					timerTitle.setText("Sleep after "+minutes+" minutes");
					timeLeftTextView.setText(""+minutes);
				}

				@Override
				public void onStartTrackingTouch(SeekBar p1)
				{

				}

				@Override
				public void onStopTrackingTouch(SeekBar p1)
				{

				}
			});
		dialog.show();
	}
	

	/**
	 * Drives the contextual bar during multi-selection. Each action gathers the selection from the
	 * visible fragment's type and hands it to the service or MediaUtils.
	 */
	private class ActionModeCallback implements
			ActionMode.Callback
	{
		private final String TAG = ActionModeCallback.class.getSimpleName();


		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
			return true;
		}

		/**
		 * Shows Edit tag only when exactly one item is selected. The artist list is not counted
		 * here, so on that page the count stays 0 and Edit tag stays hidden.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			Log.d(TAG, "onPrepareActionMode: ");
			int selectedCount = 0;
			if (currentFragment instanceof AlbumListFragment)
			{
				selectedCount = ((AlbumListFragment) currentFragment).getSelectedCount();
			}
			else if (currentFragment instanceof TrackListFragment)
			{
				selectedCount = ((TrackListFragment) currentFragment).getSelectedCount();
			}
			else if (currentFragment instanceof RecentSongsFragment)
			{
				selectedCount = ((RecentSongsFragment) currentFragment).getSelectedCount();
			}

			if (selectedCount == 1)
			{
				menu.findItem(R.id.menu_edit_tag).setVisible(true);
			}
			else
			{
				menu.findItem(R.id.menu_edit_tag).setVisible(false);
			}
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean ret = false;

			switch (item.getItemId())
			{
				// Play next and add to queue need the bound service. While unbound they return
				// true without acting, and selection mode stays open.
				case R.id.menu_mode_play_next:
					if (audioService == null)
						return true;
					if (currentFragment instanceof TrackListFragment)
					{
						audioService.addAllToPlayNext(((TrackListFragment) currentFragment).getSelectedTracks());
					}
					else if (currentFragment instanceof AlbumListFragment)
					{
						audioService.addAllToPlayNext(((AlbumListFragment) currentFragment).getSelectedSongs());
					}
					else if (currentFragment instanceof ArtistListFragment)
					{
						audioService.addAllToPlayNext(((ArtistListFragment) currentFragment).getSelectedSongs());
					}
					else if (currentFragment instanceof RecentSongsFragment)
					{
						audioService.addAllToPlayNext(((RecentSongsFragment) currentFragment).getSelectedSongs());
					}
					ret = true;
					break;

				// Lists every playlist name in a popup anchored to the search item, using each
				// array index as the item id. Id 0 opens the create-playlist dialog with the
				// selection; any other id adds the selection to the playlist found by that name.
				// For example, with three names, choosing the third gives id 2 and adds to
				// playlistNames[2].
				case R.id.menu_mode_add_to_playlist:
					ContextThemeWrapper popupContext=new ContextThemeWrapper(TabActivity.this,R.style.PopupMenu);
					PopupMenu popupMenu=new PopupMenu(popupContext,findViewById(R.id.action_search));
					final String[] playlistNames = MediaUtils.getPlaylistNames(TabActivity.this);
					for (int i = 0; i < playlistNames.length; i++)
					{
						popupMenu.getMenu().add(0, i, 0, playlistNames[i]);
					}
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem p1)
							{
								if (currentFragment instanceof TrackListFragment)
								{
									if (p1.getItemId() == 0)
									{
										MediaUtils.showCreatePlaylistDialog(TabActivity.this, ((TrackListFragment) currentFragment).getSelectedTracks());
									}
									else
									{
										MediaUtils.addSongsToPlaylist(TabActivity.this, MediaUtils.getPlaylistIdByName(TabActivity.this, playlistNames[p1.getItemId()]), ((TrackListFragment) currentFragment).getSelectedTracks(), "Added selected songs to " + playlistNames[p1.getItemId()]);
									}
								}
								else if (currentFragment instanceof AlbumListFragment)
								{
									if (p1.getItemId() == 0)
									{
										MediaUtils.showCreatePlaylistDialog(TabActivity.this, ((AlbumListFragment) currentFragment).getSelectedSongs());
									}
									else
									{
										MediaUtils.addSongsToPlaylist(TabActivity.this, MediaUtils.getPlaylistIdByName(TabActivity.this, playlistNames[p1.getItemId()]), ((AlbumListFragment) currentFragment).getSelectedSongs(), "Added selected songs to " + playlistNames[p1.getItemId()]);
									}
								}
								else if (currentFragment instanceof ArtistListFragment)
								{
									if (p1.getItemId() == 0)
									{
										MediaUtils.showCreatePlaylistDialog(TabActivity.this, ((ArtistListFragment) currentFragment).getSelectedSongs());
									}
									else
									{
										MediaUtils.addSongsToPlaylist(TabActivity.this, MediaUtils.getPlaylistIdByName(TabActivity.this, playlistNames[p1.getItemId()]), ((ArtistListFragment) currentFragment).getSelectedSongs(), "Added selected songs to " + playlistNames[p1.getItemId()]);
									}
								}
								else if (currentFragment instanceof RecentSongsFragment)
								{
									if (p1.getItemId() == 0)
									{
										MediaUtils.showCreatePlaylistDialog(TabActivity.this, ((RecentSongsFragment) currentFragment).getSelectedSongs());
									}
									else
									{
										MediaUtils.addSongsToPlaylist(TabActivity.this, MediaUtils.getPlaylistIdByName(TabActivity.this, playlistNames[p1.getItemId()]), ((RecentSongsFragment) currentFragment).getSelectedSongs(), "Added selected songs to " + playlistNames[p1.getItemId()]);
									}
								}
								return true;
							}
						});
					popupMenu.show();
					ret = true;
					break;

				case R.id.menu_mode_add_to_queue:
					if (audioService == null)
						return true;
					if (currentFragment instanceof TrackListFragment)
					{
						audioService.addAllToQueue(((TrackListFragment) currentFragment).getSelectedTracks());
					}
					else if (currentFragment instanceof AlbumListFragment)
					{
						audioService.addAllToQueue(((AlbumListFragment) currentFragment).getSelectedSongs());
					}
					else if (currentFragment instanceof ArtistListFragment)
					{
						audioService.addAllToQueue(((ArtistListFragment) currentFragment).getSelectedSongs());
					}
					else if (currentFragment instanceof RecentSongsFragment)
					{
						audioService.addAllToQueue(((RecentSongsFragment) currentFragment).getSelectedSongs());
					}
					ret = true;
					break;

				// Asks for confirmation first. On OK, devices on API 21 and up that hold no
				// persisted URI grant open the document-tree picker under request 92, and deletion
				// resumes in onActivityResult. Otherwise the songs are deleted at once.
				case R.id.menu_mode_delete:
					android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(TabActivity.this);
					builder.setTitle("\uD83D\uDDD1\u274C\uD83D\uDEAE\u2757\u2753 \u2B07");
					builder.setMessage("\uD83C\uDFA7\uD83C\uDFB5\uD83C\uDFB6");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface p1, int p2)
							{
								// The grant check runs before every deletion. Once any persisted
								// grant exists, deletion goes ahead directly.
								if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP&&getContentResolver().getPersistedUriPermissions().isEmpty())
									{
										Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
										startActivityForResult(intent, 92);
									}
								else
									{
										deleteSelectedSongs();
									}
								p1.dismiss();
							}
						});
					builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface p1, int p2)
							{
								p1.dismiss();
							}
						});
					builder.show();
					ret = true;
					break;

				// Shares the selection with MediaUtils.shareSongs. Albums and artists contribute
				// all of their selected songs.
				case R.id.menu_mode_share_song:
					if (currentFragment instanceof TrackListFragment)
					{
						MediaUtils.shareSongs(TabActivity.this, ((TrackListFragment) currentFragment).getSelectedTracks());
					}
					else if (currentFragment instanceof AlbumListFragment)
					{
						MediaUtils.shareSongs(TabActivity.this, ((AlbumListFragment) currentFragment).getSelectedSongs());
					}
					else if (currentFragment instanceof ArtistListFragment)
					{
						MediaUtils.shareSongs(TabActivity.this, ((ArtistListFragment) currentFragment).getSelectedSongs());
					}
					else if (currentFragment instanceof RecentSongsFragment)
					{
						MediaUtils.shareSongs(TabActivity.this, ((RecentSongsFragment) currentFragment).getSelectedSongs());
					}
					ret = true;
					break;

				// For an album, the album tag editor opens under request 95 with its name and id.
				// For a song, the song tag editor opens under request 96 with the first selected
				// song. onActivityResult applies the edits.
				case R.id.menu_edit_tag:
					if (currentFragment instanceof AlbumListFragment)
					{
						MediaItem selectedAlbum=((AlbumListFragment) currentFragment).getFirstSelectedAlbum();
						Intent intent=new Intent(TabActivity.this, TagAlbumEditActivity.class);
						intent.putExtra("album_name", selectedAlbum.getTitle());
						intent.putExtra("album_id", selectedAlbum.getAlbumId());
						startActivityForResult(intent, 95);
						ret = true;
					}
					else if (currentFragment instanceof TrackListFragment)
					{
						Intent i = new Intent(TabActivity.this, TagEditActivity.class);
						i.putExtra("SONG", ((TrackListFragment) currentFragment).getSelectedTracks().get(0));
						startActivityForResult(i, 96);
					}
					else if (currentFragment instanceof RecentSongsFragment)
					{
						Intent i = new Intent(TabActivity.this, TagEditActivity.class);
						i.putExtra("SONG", ((RecentSongsFragment) currentFragment).getSelectedSongs().get(0));
						startActivityForResult(i, 96);
					}
					ret = true;
					break;

				default:
					break;
			}
			return ret;
		}

	
		/**
		 * Runs however the mode ends, whether through back, finish() from a handler or a page
		 * change. It clears the visible fragment's selection and nulls actionMode so taps return
		 * to their normal behaviour.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			if (currentFragment instanceof TrackListFragment)
			{
				((TrackListFragment) currentFragment).clearSelection();
			}
			else if (currentFragment instanceof AlbumListFragment)
			{
				((AlbumListFragment) currentFragment).clearSelection();
			}
			else if (currentFragment instanceof ArtistListFragment)
			{

				((ArtistListFragment) currentFragment).clearSelection();
			}
			else if (currentFragment instanceof RecentSongsFragment)
			{

				((RecentSongsFragment) currentFragment).clearSelection();
			}
			actionMode = null;
		}
	}

	/**
	 * Deletes the selected songs through MediaUtils, which returns those it actually removed, and
	 * compares sizes to report full or partial success. Track and recent lists drop exactly the
	 * deleted songs in both cases. Album and artist lists drop their selected rows only when every
	 * song went. For example, with 5 selected and 3 deleted, the partial-failure toast shows and a
	 * track list loses 3 rows. Selection mode is ended afterwards.
	 */
	private void deleteSelectedSongs()
	{
		ArrayList<Song> deletedSongs=new ArrayList<>();
		if (currentFragment instanceof TrackListFragment)
		{
			ArrayList<Song> selectedSongs=((TrackListFragment) currentFragment).getSelectedTracks();
			deletedSongs = MediaUtils.deleteSongs(this,selectedSongs );
			if(deletedSongs.size()!=selectedSongs.size())
				{
					Toast.makeText(this, "Sorry!! Some songs can't be deleted.", Toast.LENGTH_SHORT).show();
					((TrackListFragment) currentFragment).getAdapter().getSongs().removeAll(deletedSongs);
					((TrackListFragment) currentFragment).getAdapter().notifyDataSetChanged();
				}
			else
				{
					Toast.makeText(this, deletedSongs.size() + " songs deleted!", Toast.LENGTH_SHORT).show();
					((TrackListFragment) currentFragment).getAdapter().getSongs().removeAll(deletedSongs);
					((TrackListFragment) currentFragment).getAdapter().notifyDataSetChanged();
				}
				
		}
		else if (currentFragment instanceof AlbumListFragment)
		{
			ArrayList<Song> selectedSongs=((AlbumListFragment) currentFragment).getSelectedSongs();
			deletedSongs = MediaUtils.deleteSongs(this,selectedSongs);
			if(deletedSongs.size()!=selectedSongs.size())
			{
				Toast.makeText(this, "Sorry!! Some songs can't be deleted.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, deletedSongs.size() + " songs deleted!", Toast.LENGTH_SHORT).show();
				((AlbumListFragment) currentFragment).getAdapter().getAlbums().removeAll(((AlbumListFragment) currentFragment).getSelectedAlbums());
				((AlbumListFragment) currentFragment).getAdapter().notifyDataSetChanged();
			}
		}
		else if (currentFragment instanceof ArtistListFragment)
		{
			ArrayList<Song> selectedSongs=((ArtistListFragment)currentFragment).getSelectedSongs();
			deletedSongs = MediaUtils.deleteSongs(this, selectedSongs);
			if(deletedSongs.size()!=selectedSongs.size())
			{
				Toast.makeText(this, "Sorry!! Some songs can't be deleted.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, deletedSongs.size() + " songs deleted!", Toast.LENGTH_SHORT).show();
				((ArtistListFragment) currentFragment).getAdapter().getArtists().removeAll(((ArtistListFragment) currentFragment).getSelectedArtists());
				((ArtistListFragment) currentFragment).getAdapter().notifyDataSetChanged();
			}
		}
		else if (currentFragment instanceof RecentSongsFragment)
		{
			ArrayList<Song> selectedSongs=((RecentSongsFragment)currentFragment).getSelectedSongs();
			deletedSongs = MediaUtils.deleteSongs(this, selectedSongs);
			if(deletedSongs.size()!=selectedSongs.size())
			{
				Toast.makeText(this, "Sorry!! Some songs can't be deleted.", Toast.LENGTH_SHORT).show();
				((RecentSongsFragment) currentFragment).getAdapter().getSongs().removeAll(deletedSongs);
				((RecentSongsFragment) currentFragment).getAdapter().notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, deletedSongs.size() + " songs deleted!", Toast.LENGTH_SHORT).show();
				((RecentSongsFragment) currentFragment).getAdapter().getSongs().removeAll(deletedSongs);
				((RecentSongsFragment) currentFragment).getAdapter().notifyDataSetChanged();
			}
		}
		if (actionMode != null)
		{
			actionMode.finish();
		}
		
	}

	/**
	 * Serves four fixed pages in the order tracks, albums, artists, recent; the FAB and options
	 * menu logic use the same indexes. FragmentPagerAdapter keeps the fragments it creates, so
	 * getItem runs only when a page is first needed.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{

		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			switch (position)
			{
				case 0:
					fragment = new TrackListFragment();
					break;
				case 1:
					fragment = new AlbumListFragment();
					break;
				case 2:
					fragment = new ArtistListFragment();
					break;
				case 3:
					fragment = new RecentSongsFragment();
					break;
				default:
					break;
			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			// Show 4 total pages.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Only positions 0 to 3 are ever requested because getCount returns 4, so the default
			// title is not shown.
			String title = null;
			switch (position)
			{
				case 0:
					title="\uD83C\uDFA7\uD83C\uDFB5";
					break;
				case 1:
					title="\uD83D\uDCBD\uD83D\uDCBF";
					break;
				case 2:
					title="\uD83C\uDFA4\uD83D\uDC64";
					break;
				case 3:
					title="\uD83D\uDD58\uD83D\uDCBB";
					break;
				default:
					title="\uD83D\uDCC2\uD83D\uDD0E";
					break;
			}
			return title;
		}
		/**
		 * ViewPager calls this whenever the centred page settles. It is the only place
		 * currentFragment is written, so the handlers act on the page in view.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			if (currentFragment != object)
			{
				currentFragment = (Fragment) object;
			}
			super.setPrimaryItem(container, position, object);
		}
	}
	@Override
	protected void onDestroy()
	{
		// Cancels any pending Glide load into the album art view before the activity is torn down.
		Glide.clear(albumArtView);
		super.onDestroy();
	}
	/**
	 * Applies results by request code: 95 for album tag edits, 96 for song tag edits, 92 for
	 * document-tree access needed to delete. Each branch reads the selection still held by the
	 * visible fragment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 95)
		{
			if (data != null)
			{
				if (currentFragment instanceof AlbumListFragment)
				{
					// The edited album is read back from the media store by its new name. When it
					// is not found, the selected item is renamed in place instead.
					String newAlbumName=data.getExtras().getString("_album_name");
					MediaItem album = MediaUtils.findAlbumByName(this,newAlbumName);
					if (album != null)
					{
						((AlbumListFragment) currentFragment).updateSelectedAlbum(album);
					}
					else
					{
						MediaItem selectedAlbum = ((AlbumListFragment) currentFragment).getFirstSelectedAlbum();
						selectedAlbum.setTitle(newAlbumName);
						((AlbumListFragment) currentFragment).updateSelectedAlbum(selectedAlbum);
					}
				}
			}
		}
		else if (requestCode == 96)
		{
			if (currentFragment instanceof TrackListFragment)
			{
				// The edited song is read back by its file path. When the store has no entry, the
				// TITLE, ALBUM and ARTIST extras returned by the editor are copied onto the
				// selected song.
				Song newSong = MediaUtils.findSongByPath(this, ((TrackListFragment) currentFragment).getSelectedTracks().get(0).getPath());
				if (newSong != null)
				{
					((TrackListFragment) currentFragment).replaceTrack(newSong);
				}
				else
				{
					if (data != null)
					{
						Song oldSong = ((TrackListFragment) currentFragment).getSelectedTracks().get(0);
						oldSong.setTitle(data.getExtras().getString("TITLE"));
						oldSong.setAlbum(data.getExtras().getString("ALBUM"));
						oldSong.setArtist(data.getExtras().getString("ARTIST"));
						((TrackListFragment) currentFragment).replaceTrack(oldSong);
					}
				}
			}
			else if (currentFragment instanceof RecentSongsFragment)
			{
				Song newSong = MediaUtils.findSongByPath(this, ((RecentSongsFragment) currentFragment).getSelectedSongs().get(0).getPath());
				if (newSong != null)
				{
					((RecentSongsFragment) currentFragment).replaceSelected(newSong);
				}
				else
				{
					if (data != null)
					{
						Song oldSong = ((RecentSongsFragment) currentFragment).getSelectedSongs().get(0);
						oldSong.setTitle(data.getExtras().getString("TITLE"));
						oldSong.setAlbum(data.getExtras().getString("ALBUM"));
						oldSong.setArtist(data.getExtras().getString("ARTIST"));
						((RecentSongsFragment) currentFragment).replaceSelected(oldSong);
					}
				}
			}
		}
		else if(requestCode==92)
		{
			// A cancelled picker leaves the songs in place and selection mode open.
			if (resultCode != RESULT_OK) 
				{
					return;
				}
			// Takes read and write access to the chosen tree and persists it, so the check before
			// deleting finds a grant next time. The deletion is then retried.
			if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) 
				{
					Uri treeUri = data.getData();
					android.support.v4.provider.DocumentFile.fromTreeUri(this,treeUri);
					grantUriPermission(getPackageName(),treeUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(treeUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					deleteSelectedSongs();
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}

}
