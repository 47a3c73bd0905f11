/*
 * Audio player screen for one playlist built from the Audio364572 track resources. It lists the
 * tracks in a RecyclerView and drives an AudioService, which it binds in onStart and unbinds in
 * onStop. Its seek bar, time labels and play/pause buttons follow the service's local state
 * broadcasts. Expandable playlists are loaded, expanded and saved by Audio364572_PlaylistManager
 * through intents; the results come back as local broadcasts, and the playlist is then swapped
 * into both the adapter and the service. CacheSyncTask reconciles a bound AudioCacheService with
 * the playlist, and long-press menus start track info fetches, cache downloads and ringtone
 * setting behind permission checks.
 */
package com.mivorio.dev710560.app830305;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the player buttons and as row and context-menu listener for its
 * PlaylistAdapter. Its state sits in fields declared near the end of the class. The receivers,
 * service connections and posted runnables read and write those fields on the main thread.
 * CacheSyncTask is the exception: it reads the playlist and both service references from a
 * background thread through its activity field.
 */
public class Audio364572 extends MivorioActivity 
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
   private static boolean enabled = true;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * One ParentChecker shared by every instance of this screen. isParentReachable passes it the
    * current activity and the "material" key on each call, so nothing about reachability is cached
    * per instance here.
    */
   private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent class names are read from R.array.activity_000_classes on every call, not
      // cached, so a resource change shows up on the next call.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return themeHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base onCreate must run first, because everything below looks views up by id in the
      // content view and uses toolbar helpers from the base class.
      super.onCreate(savedInstanceState);

      // One LocalBroadcastManager serves all four receivers that onStart registers and onStop
      // unregisters. Local broadcasts stay inside the app process, so only this app's services can
      // reach these receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio364572_activity_title);

      // -1 is View.NO_ID, so the inflated controls keep whatever id R.layout.music_controls gives
      // them instead of taking the stub's id. onToolbarSwatchReady later looks the controls up as
      // R.id.music_controls to color their background.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         if (stub.inflate() == null)
         {
            // The stub can't be reused, so if we are unable to inflate it, make it invisible.
            stub.setVisibility(View.GONE);
         }
      }

      // Get listeners for the play, pause, prev and next buttons
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      // Prev, next, shuffle and repeat only route clicks to onClick, so local variables are
      // enough. Play and pause stay in fields because updatePlayPauseButtons swaps their
      // visibility on every state change.
      final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);
      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);
      final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // recyclerView is used without null checks here and in several later methods (receivers,
      // playTrack, updatePlaybackUi), so R.layout.audio_main must contain R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Improve performance by disallowing content changing
      recyclerView.setHasFixedSize(true);
      // Set layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // True when the saved state had the track info dialog up or a fetch pending. The playlist
      // load below then asks for a maximum age of 0 instead of one day.
      boolean onCreateHappenedWhileShowingTrackInfo = false;

      if (savedInstanceState != null)
      {
         onCreateHappenedWhileShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = onCreateHappenedWhileShowingTrackInfo;
         // The keys read here must match those written in onSaveInstanceState exactly, including
         // the "LastBad7Html" spelling. A mismatched key silently yields null, false or 0.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A non-null item means a track info fetch was under way when the state was saved. That
         // also counts as showing track info for the max-age choice further down.
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
         {
            onCreateHappenedWhileShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The saved status line is shown again at once, before the service reconnects; null means
         // none was ever set, and the line is then left as the layout has it.
         currentStatusText = savedInstanceState.getString("StatusText");
         if (currentStatusText != null)
            setTrackTitle(currentStatusText);
         // progressWhenReady restores a refresh progress request that arrived before the options
         // menu existed. onCreateOptionsMenu acts on it once the refresh item can be found.
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // -1 means no track was requested. Otherwise onServiceConnected plays this index when a
         // playlist exists, or showTrackDescription does once playlist and service are both there,
         // and either one resets it to -1.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         intent.getBooleanExtra("fromNotification", false);
      }

      // Reset on every create. Only onServiceConnected and showTrackDescription act on it.
      pendingAutoPlay = false;

      // While Audio364572_PlaylistManager is already loading for this screen, nothing is built
      // here and the PlaylistManagerReceiver handles the result. Otherwise an expandable track
      // list is requested from the manager, and any other list is built at once from the four
      // Audio364572 track arrays.
      if (!Audio364572_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
                                         R.array.Audio364572_track_types, R.array.Audio364572_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // On a normal create the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            // After a recreate with track info showing or pending, 0 is passed instead.
            loadPlaylist(!showingTrackInfo && !onCreateHappenedWhileShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
         }
         else
         {
            // The key matches the one expandPlaylist uses, so a playlist built here and one
            // produced by the manager carry the same key.
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Audio364572/playlist_830305_710560_364572";
            final Playlist.PlaylistBuilder trackBuilder = builder
               .fromResources(this, R.array.Audio364572_track_files, R.array.Audio364572_track_titles, R.array.Audio364572_track_descriptions, R.array.Audio364572_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            // Both modes come from the shared preferences that setShuffleMode and setRepeatMode
            // write, so the user's last choice survives recreation and process restarts.
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            // The class name becomes the playlist id; the download-and-play context entry sends it
            // as the PLAYLIST_ID extra of its play intent.
            trackBuilder.id = getClass().getName();
            playlist = trackBuilder.build();

            // With the playlist ready, showTrackDescription creates the adapter, scrolls to the
            // remembered row and runs any pending autoplay that can run without the service.
            showTrackDescription();
         }
      }
      else
      {
         // A fresh start works out again whether the list is expandable and so needs the refresh
         // action. After recreation the values restored from the bundle are kept.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                         R.array.Audio364572_track_types, R.array.Audio364572_track_files);
         }
         // If the manager is expanding right now, the refresh progress is shown. The
         // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it again.
         if (Audio364572_PlaylistManager.isExpanding(this))
            showRefreshButton();
      }

      // Volume keys on this screen change the music stream even while nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      // onDelayedAdLoad loads the same content ad into the same layout again, so both paths must
      // use R.id.contentAdLayout.
      AdHelper.loadContentAd(this, contentAdLayout);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // -1 tells applyToolbarTheme to take the color from the toolbar theme. onToolbarSwatchReady
      // applies it again with a swatch text color when one is ready.
      applyToolbarTheme(-1);
   }

   @Override
   protected void onDestroy()
   {
      // A running track info fetch is cancelled and its pending item dropped before the screen
      // goes away, so no result is delivered for this instance.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;

      // Only the reference is dropped here. The unbind itself already happened in onStop whenever
      // a bind was made or pending.
      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The list position and current track are written on every pause so showTrackDescription
      // can scroll back.
      savePlaylistState();
      // retainingInstance is true only from onRetainCustomNonConfigurationInstance until the next
      // onPause of this same instance.
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type is read again from PodcastPreferences on every start, so a settings change
      // takes effect when the screen comes back.
      streamType = PodcastPreferences.getPlayerType(this);

      // serviceBinding marks a bind that is still waiting for onServiceConnected, so a second
      // onStart in that window does not bind twice. The bind intent names the START action with
      // player type 0.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent bindIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.START",
                                        null, this, AudioService.class);
         bindIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
         bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start without a guard. cacheBindRequested lets onStop
      // unbind it even when onServiceConnected never arrived.
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is created and registered only when its field is null, and onStop
      // unregisters and nulls it again. So every start registers each receiver exactly once.
      if (audioServiceReceiver == null)
      {
         IntentFilter broadcastIntentFilter = new IntentFilter("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.broadcast.ERROR");
         broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
      }
      if (cacheReceiver == null)
      {
         IntentFilter broadcastIntentFilter = new IntentFilter("com.mivorio.dev710560.app830305.AudioCache.broadcast.DOWNLOADED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.AudioCache.broadcast.DELETED");
         broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(cacheReceiver, broadcastIntentFilter);
      }
      if (setRingtoneReceiver == null)
      {
         IntentFilter broadcastIntentFilter = new IntentFilter("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR");
         broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastIntentFilter);
      }
      if (playlistManagerReceiver == null)
      {
         // These action names carry the Audio364572 prefix, so only this screen's playlist manager
         // results are delivered here.
         IntentFilter broadcastIntentFilter = new IntentFilter("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_LOADED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_SAVED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         broadcastIntentFilter.addAction("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.ERROR");
         broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastIntentFilter);
      }

      // Refreshes the controls right away. With audioService still null on a fresh create this
      // shows the idle no-track state, and onServiceConnected refreshes them again.
      updatePlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is written back on each stop unless the manager is already saving.
      // This way the next load can find the playlist as it was left.
      if (playlistExpandable)
      {
         if (!Audio364572_PlaylistManager.isSaving(this))
         {
            savePlaylist();
         }
      }

      // The cache sync is cancelled here because the cache service is unbound a few lines below.
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Unbinds when connected or while a bind is pending. Both flags are cleared so the next
      // onStart binds again.
      if (serviceBound || serviceBinding)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound || cacheBindRequested)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
      }
      // Unregistering and nulling each receiver lets the next onStart create and register a fresh
      // one.
      if (cacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // The cached title view and seek bar are dropped. setTrackTitle and updatePlaybackUi look
      // them up again, and a null trackTitleView makes updatePlaybackUi take the service's
      // now-playing text. progressRunnable stops rescheduling itself while seekBar is null.
      trackTitleView = null;
      seekBar = null;

      // The blink starts again from onServiceConnected after the next onStart binds.
      if (blinkTask != null)
         blinkTask.stop();
      // The time label is made visible again in case the stopped blink left it hidden.
      if (currentTimeView != null)
         currentTimeView.setVisibility(View.VISIBLE);

      // Any refresh progress is removed from the menu item while the screen is stopped.
      hideRefreshButton();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // The pending item is written only while a fetch is running; onCreate treats its presence as
      // showing track info.
      if (pendingTrackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         // We have to get the scroll position of the scrollview from the view, because
         // it could have been changed by the user.
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            // The saved offset also updates trackInfoScrollY, which onPrepareDialog posts to the
            // scroll view when the details dialog is shown again.
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      // These three flags let onCreate restore the refresh action and its progress without asking
      // the manager again.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", currentStatusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are resynchronised here. A manager status of EXPANDED expands
      // again, and SAVED reloads with the one-day max age of 86,400,000 ms. Any other status
      // leaves the current playlist as it is.
      if (playlistExpandable)
      {
         AdHelper.restart();

         PlaylistStatus playlistStatus = Audio364572_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(24 * 60 * 60 * 1000L);
         }
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Every broadcast is dropped unless the service's playlist matches this screen's, so playback
    * started from another screen never moves these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist())
            return;

         if ("com.mivorio.dev710560.app830305.broadcast.STATE_CHANGED".equals(action))
         {
            // The STATE extra must name an AudioService.PlaybackState constant. Enum.valueOf
            // throws for any other string and for null.
            final String stateString = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.STATE");
            intent.getIntExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(stateString))
            {
               // Preparing shows the pause button and the service's now-playing text, stops the
               // blink and zeroes the position and time label.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               // The seek bar may have been nulled by onStop, so it is looked up again before
               // being reset.
               case Stopped:
               {
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  // The title is cleared on a stop unless it already reads the no-track text, so
                  // that text survives.
                  if (currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               }

               case Playing:
                  // updatePlaybackUi sets the seek bar range and starts the one-second progress
                  // updates for the playing track; the blink from an earlier pause is stopped.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  // A pause makes the current time blink until a later Preparing, Stopped or
                  // Playing broadcast stops it.
                  if (blinkTask != null) blinkTask.start();
                  break;

               default:
                  break;
            }
            // All rows are redrawn after any state broadcast, whichever case ran.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev710560.app830305.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates are ignored while seekBar is null, as after onStop and before
            // updatePlaybackUi finds it again.
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830305.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.mivorio.dev710560.app830305.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            final String dataString = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.NOW_PLAYING_TEXT");
            String text;
            // Three cases decide the text. An empty or missing text shows the no-track string. A
            // text arriving while the service is stopped and a real title is on screen clears the
            // line. Anything else is shown as sent. For example, "Song" arriving during a stop
            // with "Old" on screen leaves the line empty.
            if (dataString == null || dataString.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped &&
                     currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track)))
            {
               // Clear the status text while the service is stopped.
               text = "";
            }
            else
            {
               text = dataString;
            }
            setTrackTitle(text);
         }
         else if ("com.mivorio.dev710560.app830305.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev710560.app830305.broadcast.ERROR".equals(action))
         {
            // Error text from the service replaces the status line; a missing message leaves it
            // unchanged.
            String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830305.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev710560.app830305.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Any DOWNLOADED or DELETED cache broadcast restarts the cache sync; the intent's contents are
    * not read.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         runCacheSync();
      }
   }

   private AudioCacheServiceReceiver cacheReceiver;

   /** Starts a CacheSyncTask in place of any one still running. */
   private void runCacheSync()
   {
      // cancel(true) also interrupts the old task's thread. Its isCancelled checks end the item
      // loop early, and it gets no onPostExecute. The activity field is set before execute because
      // doInBackground reads everything through it.
      if (cacheTask != null)
         cacheTask.cancel(true);
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   /**
    * Handles the load, expand, save and error results of Audio364572_PlaylistManager for this
    * screen.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced. The service should take the new
            // playlist when it has none, or when its playlist matches the one shown until now.
            boolean isPlaying = audioService != null && ((audioService.getPlaylist() == null) ||
                                                         audioService.getPlaylist().matches(playlist));
            // The modes stored with the loaded playlist are overwritten with the ones from
            // preferences.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager hands the playlist over through a static field, which expandPlaylist and
            // savePlaylist also set. A null here means nothing to show, and the broadcast has no
            // effect.
            Playlist loadedPlaylist = Audio364572_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // swapPlaylist runs before showTrackDescription, so the service's current track is
               // selected in the new playlist before the adapter shows it.
               swapPlaylist(playlist);
               showTrackDescription();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded playlist is saved straight back, so the file holds the modes just
               // applied.
               savePlaylist();

               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updatePlaybackUi();
               // When this playlist is paused in the service, the time blink resumes after the
               // swap.
               if (audioService != null && isPlayingThisPlaylist())
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTask != null)
                        blinkTask.start();
                  }
               }
            }
         }
         else if ("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A failed load falls back to expanding the list from the track resources.
            expandPlaylist();
         }
         else if ("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same handover as PLAYLIST_LOADED, but without saving here: the expand request
            // already asked the manager to save afterwards.
            boolean isPlaying = audioService != null && ((audioService.getPlaylist() == null) ||
                                                         audioService.getPlaylist().matches(playlist));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio364572_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               swapPlaylist(playlist);
               showTrackDescription();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The refresh progress ends whether or not a playlist came back.
            hideRefreshButton();
         }
         else if ("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String stateString = intent.getStringExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.STATUS");
            if (stateString != null)
            {
               // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
               // changes the screen, by ending the refresh progress; load and save errors leave it
               // as it is.
               PlaylistStatus status = PlaylistStatus.valueOf(stateString);
               switch (status)
               {
               case ERROR_LOADING:
                  break;
               case ERROR_SAVING:
                  break;
               case ERROR_EXPANDING:
                  hideRefreshButton();
                  break;
               default:
                  break;
               }
            }
         }
      }
   };

   /**
    * Toggles the current time label between visible and invisible on each run of the
    * PeriodicRunner. It is started on pause, and stopped by stopTimeBlink or onStop, which also
    * make the label visible again.
    */
   private PeriodicRunner blinkTask = new PeriodicRunner(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
         }
      }
   });

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder exposes the service through serviceRef; the checks below allow for
         // audioService being null.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         if (audioService != null && isPlayingThisPlaylist())
         {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
               if (blinkTask != null)
                  blinkTask.start();
            }
         }

         // Playlist handover on connect. A service with no playlist, or an empty one, takes this
         // one without starting. A service holding a matching playlist wins, and this screen and
         // its adapter adopt the service's instance with its current track. A service with some
         // other playlist is left alone.
         if (playlist != null && audioService != null)
         {
            Playlist replacementPlaylist = audioService.getPlaylist();
            if (replacementPlaylist == null || replacementPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            }
            else if (playlist.matches(replacementPlaylist))
            {
               playlist = replacementPlaylist;
               audioService.startIndex = 0;
               audioService.setAutoStart(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(playlist);
            }

            // An AutoPlayTrack index from the launching intent takes priority over
            // pendingAutoPlay, and both are cleared once one of them has played.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }

         // The indicators are redrawn from the preference modes now that the service is bound.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // On connect the cache service is pointed at audio_cache.dat and loads
         // Audio364572_cache.dat, and then the playlist is reconciled with it.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         audioCacheService.setCurrent("audio_cache.dat");
         audioCacheService.loadCache("Audio364572_cache.dat");
         runCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         cacheServiceToken = null;
      }
   };

   /**
    * Reconciles the cache service's records with the playlist off the main thread and returns a
    * Boolean that tells onPostExecute whether rows need redrawing. activity must be set before
    * execute, as runCacheSync does.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio364572 activity;

   	// This is executed in background thread.
      @Override
      protected Object doInBackground(Object... args)
      {
         boolean listDirty = false;
         // The playlist reference is read once, so a swap during the loop does not mix two lists.
         final Playlist p = activity.playlist;

         if (p != null && activity.audioCacheService != null)
         {
            // A cached file counts as present only on Wi-Fi. On any other network, or none, each
            // downloaded item is marked not downloaded, and a DOWNLOADED state without the flag
            // falls back to NONE. Queued downloads are renewed on any connection.
            boolean cachesAllowed = NetworkState.isWifi();
            boolean downloadsAllowed = NetworkState.isConnected();

            if (activity.audioService != null)
            {
               boolean isPlayingThisPlaylist = p.matches(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is compared in place
               // of a current item.
               AudioItem nowPlayingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               final int itemCount = p.size();
               // isCancelled in the loop condition ends the walk early after runCacheSync or
               // onStop cancels the task; the changes already made to the cache stay.
               for (int i = 0; i < itemCount && !isCancelled(); ++i)
               {
                  final AudioItem audioItem = p.getItem(i);
                  if (audioItem == null)
                     continue;
   
                  final String fromUri = audioItem.uri;
                  final boolean isNowPlaying = audioItem.sameAs(nowPlayingItem);
   
                  // For each cached item, in order: a downloaded flag whose file is gone is
                  // cleared. A DOWNLOADED state without the flag sets the flag when the file
                  // exists, otherwise falls back to NONE. A QUEUED remote non-live item is
                  // requested again. PLAYING or STREAMING on anything but the current item becomes
                  // STOPPED.
                  if (activity.audioCacheService.hasItem(fromUri))
                  {
                     final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                     if (cacheItem.downloaded)
                     {
                        boolean itemStillExists = cachesAllowed &&
                              activity.audioCacheService != null &&
                              cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 &&
                              new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                        if (!itemStillExists)
                        {
                           activity.audioCacheService.setDownloaded(fromUri, false);
                           listDirty = true;
                        }
                     }
                     else
                     {
                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean itemStillExists = cachesAllowed &&
                                 activity.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                           if (itemStillExists)
                           {
                              activity.audioCacheService.setDownloaded(fromUri, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           listDirty = true;
                        }
                     }
   
                     CacheItem.CacheState cacheState = cacheItem.state;
                     if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED)
                     {
                        // Renew any queued items.
                        if (audioItem.isRemote() && !audioItem.trackType.isLive())
                        {
                           activity.audioCacheService.downloadSimple(audioItem.uri);
                        }
                     }
                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                     {
                        if (!isPlayingThisPlaylist || !isNowPlaying)
                        {
                           activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                           listDirty = true;
                        }
                     }
                  }

                  // The current item's state follows the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused. Nothing is changed when the player is stopped.
                  if (isPlayingThisPlaylist && isNowPlaying)
                  {
                     // Only adjust the cache item status for the current item.
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                           activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                        else
                           activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                        listDirty = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                        listDirty = true;
                     }
                  }
               }
            }
            else
            {
               // Without a player service only the file-presence checks run; play states are left
               // untouched.
               final int itemCount = p.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i)
               {
                  final AudioItem audioItem = p.getItem(i);
                  if (audioItem == null)
                     continue;
   
                  final String fromUri = audioItem.uri;
   
                  if (activity.audioCacheService.hasItem(fromUri))
                  {
                     final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                     if (cacheItem.downloaded)
                     {
                        boolean itemStillExists = cachesAllowed &&
                              activity.audioCacheService != null &&
                              cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 &&
                              new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                        if (!itemStillExists)
                        {
                           activity.audioCacheService.setDownloaded(fromUri, false);
                           listDirty = true;
                        }
                     }
                     else
                     {
                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean itemStillExists = cachesAllowed &&
                                 activity.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                           if (itemStillExists)
                           {
                              activity.audioCacheService.setDownloaded(fromUri, true);
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           listDirty = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }

         return listDirty;
      }

   	// This is executed in UI thread.
      @Override
      protected void onPostExecute(Object result)
      {
         Boolean listDirty = (Boolean)result;
         if (isCancelled())
         {
         }
         else
         {
            // Rows are redrawn only when some record changed and the list view still exists.
            if (listDirty && activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

   	// This is executed in UI thread.
      @Override
      protected void onCancelled()
      {
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share item is forced into the action bar with its icon, or removed entirely when
      // shareMenuVisible is false.
      if (shareMenuVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem is remembered only while the refresh action is wanted. A progress request
      // that came before the menu existed is applied now through showRefreshButton.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady)
            showRefreshButton();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, contentAdLayout);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the submenu entries that match the modes stored in preferences, so the menu agrees
      // with the indicators.
      final MenuItem shuffle_menu = (MenuItem) menu.findItem(R.id.shuffle_mode);
      if (shuffle_menu != null)
      {
         final SubMenu shuffle_submenu = shuffle_menu.getSubMenu();
         if (shuffle_submenu != null)
         {
            // SEQUENTIAL checks the off item; any other mode checks the on item.
            final MenuItem shuffle_item = shuffle_submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
              R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffle_item != null)
               shuffle_item.setChecked(true);
         }
      }

      final MenuItem repeat_menu = (MenuItem) menu.findItem(R.id.repeat_mode);
      if (repeat_menu != null)
      {
         final SubMenu repeat_submenu = repeat_menu.getSubMenu();
         if (repeat_submenu != null)
         {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            MenuItem repeat_item;
            // ONE_TRACK and ALL_TRACKS check their own items; OFF and any other value check the
            // off item.
            switch (repeatMode)
            {
               case ONE_TRACK:  repeat_item = repeat_submenu.findItem(R.id.repeat_mode_single); break;
               case ALL_TRACKS: repeat_item = repeat_submenu.findItem(R.id.repeat_mode_all); break;
               default:         repeat_item = repeat_submenu.findItem(R.id.repeat_mode_off);
                                break;
            }
            if (repeat_item != null)
               repeat_item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         // The repeat items need a playlist; without one they are left to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         // The shuffle items are passed on to the superclass as well.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         // Share text, in priority order. First the service's now-playing text wrapped in
         // listening_to, plus a space and the uri for a remote item. Else the screen playlist's
         // current item through buildNowPlayingText. Else listening_to with the screen's fallback
         // name.
         case R.id.share:
         {
            String messageText = "";
            if (audioService != null && audioService.hasTrack())
            {
               String songTitle = audioService.getNowPlayingText();
               // The no-track placeholder is never shared as a title.
               if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                  messageText = getString(R.string.listening_to, songTitle);
               final AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote())
               {
                  if (messageText.length() > 0)
                     messageText += " ";
                  messageText += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               final AudioItem audioItem = playlist.getCurrentItem();
               messageText = buildNowPlayingText(audioItem);
            }
            // With fallbackTitleId at its initial -1, ActivityNames.getName returns
            // R.string.app_name.
            if (messageText.length() == 0)
               messageText = getString(R.string.listening_to, ActivityNames.getName(this, fallbackTitleId));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(sendIntent);
            break;
         }
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         // The scroll position is saved before expanding, so showTrackDescription can return to it
         // when the expanded list arrives.
         case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

         default:
            handled = false;
            break;
      }

      // Items handled above return true without the base class. Unhandled ones, including both
      // shuffle items, go to super.
      boolean returnValue = true;
      if (!handled)
         returnValue = super.onOptionsItemSelected(item);

      return returnValue;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
      // 50 is the request code that requestWriteSettingsThenSet passes to the write settings
      // screen. On grant, the stored request goes on to the storage permission step; on refusal
      // the pending request is dropped.
      case 50:
         // This result is returned from the user granting permission to the app to write to system settings.
         if (canWriteSettings())
         {
            // Permission was granted.
            if (pendingRequestCode != -1 && pendingItemIndex != -1)
               requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
         }
         else
         {
            // Permission denied.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
         break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /** Handle "back" button */
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Request codes 1, 2 and 3 come from requestStoragePermissionThenSet and map to sound types
      // 1, 2 and 4, applied to the position stored before the request. Whatever the outcome, the
      // pending request is cleared afterwards, also for codes passed to super.
      switch (requestCode)
      {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setSystemSound(pendingItemIndex, 1);
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setSystemSound(pendingItemIndex, 2);
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setSystemSound(pendingItemIndex, 4);
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

	/**
	 * Click listener for the player buttons.
	 * This is a View.OnClickListener implementation.
	 *
	 * @param v
	 *            the view that was clicked
	 */
   @Override
   public void onClick(View v)
   {
      if (v == null)
         return;
      switch(v.getId())
      {
         // The whole playlist goes to the service first, then a play intent with the screen's
         // current index, or 0 without a playlist.
         case R.id.play:
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);

               startService(playIntent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
            break;
         case R.id.pause:
            if (audioService != null)
            {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         // When the service plays this playlist, the service moves the track. Otherwise only the
         // screen's selection moves, without playing, and the rows are redrawn.
         case R.id.prev:
            if (isPlayingThisPlaylist())
            {
               Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
         case R.id.next:
            if (isPlayingThisPlaylist())
            {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null)
            {
               // Advances the screen's own selection without starting playback.
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;

         case R.id.indicator_shuffle:
         {
            // Shuffle is toggled on click.
            final Playlist.ShuffleMode mode = getShuffleMode();
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
            // with its own toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(
                  Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(
                  Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
         }

         case R.id.indicator_repeat:
         {
            // Repeat is cycled through its three modes
            final Playlist.RepeatMode mode = getRepeatMode();
            // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF; each
            // step shows its own toast.
            switch (mode)
            {
               case OFF:
                  setRepeatMode(
                     Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(
                     Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(
                     Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
            break;
         }
      }
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // -1 means no swatch: the controls' background keeps its color and only the text color is
      // applied.
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;

         LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsLayout != null)
            musicControlsLayout.setBackgroundColor(toolbarColor);
      }

      applyToolbarTheme(textColor);
   }

   /**
    * Both colors start at the same fixed value; applyToolbarTheme, first called from onCreate,
    * overwrites them.
    */
   private int accentColor = -536870913;
   private int tintColor = -536870913;

   /**
    * Colors the player controls. Play, pause, prev, next, title and time labels get accentColor.
    * Shuffle and repeat get tintColor, the theme's secondary color derived from the accent. When
    * textColor is -1 and the toolbar_theme attribute is missing, accentColor keeps its previous
    * value.
    */
   private void applyToolbarTheme(int textColor)
   {
      // Without a given text color, take the accent color from the toolbar theme.
      if (textColor == -1)
      {
         final int toolbarThemeResourceId =
            ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarThemeResourceId != 0)
         {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResourceId));
            accentColor = textColor;
         }
      }
      else
      {
         accentColor = textColor;
      }
      tintColor = accentColor;

      final int toolbarThemeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResourceId != 0)
      {
         tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeResourceId), accentColor);
      }

      final ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
         playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      final ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
         pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setTextColor(accentColor);

      final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setTextColor(accentColor);

      final ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
         prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      final ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
         nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
         shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

      final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
         repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

      final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
      if (timeTotalView != null)
         timeTotalView.setTextColor(accentColor);
   }

   /**
    * Builds "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
    */
   private static String getAnalyticsEventName()
   {
      String playerName = "Audio".toLowerCase();
      return "" + playerName + "_event";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio364572_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0)
         return;

      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry uses its action as group id and the row position as item id. onContextItemSelected
    * reads both back, so the pairing must stay in step.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist == null || !playlist.isValidIndex(position))
         return;

      final AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
         menu.setHeaderTitle(audioItem.title);
         menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with a phone, as hasPhoneService reports; each sound
      // and share entry also depends on its allowed flag.
      if (ringtoneAllowed && hasPhoneService())
         menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundAllowed)
         menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundAllowed)
         menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
         menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      // The playback and cache entries that onContextItemSelected handles (groups 11 to 19).
      menu.add(MENU_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
      // Pause, stop and start over are offered only for the current track of the playlist the
      // service is playing.
      if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
      {
         menu.add(MENU_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
         menu.add(MENU_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
         menu.add(MENU_CONTEXT_START_OVER, position, 0, R.string.audio_context_menu_restart);
      }
      // Download entries appear only for remote items that are not live streams.
      if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive())
      {
         menu.add(MENU_PLAY_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
         menu.add(MENU_ADD_TO_CACHE, position, 0, R.string.audio_context_menu_download);
         menu.add(MENU_STOP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
         menu.add(MENU_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id carries the row position; -1 goes straight to the base class.
      final int position = item.getItemId();
      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         // Showing DIALOG_SHOW_TRACK_INFO is what starts the fetch: onPrepareDialog reads the
         // pendingTrackInfoItem set just before.
         case MENU_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioItem.trackType.isLive();
                  pendingTrackInfoItem = audioItem;
                  showDialog(DIALOG_SHOW_TRACK_INFO);
               }
            }
            break;
         }

         // Request codes 1, 2 and 3 stand for ringtone, notification and alarm. Without write
         // settings permission the user is first sent to grant it, and onActivityResult resumes
         // from there.
         case MENU_RINGTONE:
            if (ringtoneAllowed)
            {
               if (canWriteSettings())
                  requestStoragePermissionThenSet(1, position);
               else
                  requestWriteSettingsThenSet(1, position);
            }
            break;
         case MENU_NOTIFICATION:
            if (notificationSoundAllowed)
            {
               if (canWriteSettings())
                  requestStoragePermissionThenSet(2, position);
               else
                  requestWriteSettingsThenSet(2, position);
            }
            break;
         case MENU_ALARM:
            if (alarmSoundAllowed)
            {
               if (canWriteSettings())
                  requestStoragePermissionThenSet(3, position);
               else
                  requestWriteSettingsThenSet(3, position);
            }
            break;
         // Shares buildNowPlayingText for the chosen row, falling back to the screen name; a
         // missing playlist or row shows an error toast instead.
         case MENU_SHARE:
         {
            if (shareAllowed)
            {
               Intent sendIntent = null;
               if (playlist == null)
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               else
               {
                  final AudioItem audioItem = playlist.getItem(position);
                  if (audioItem == null)
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     String messageText = buildNowPlayingText(audioItem);
                     if (messageText.length() == 0)
                        messageText = getString(R.string.listening_to, ActivityNames.getName(this, fallbackTitleId));

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                  }
               }
               if (sendIntent != null)
                  startActivity(sendIntent);
            }
            break;
         }
         // Both play entries just select and play the row.
         case MENU_CONTEXT_PLAY:
         case MENU_CONTEXT_PLAY_DOWNLOAD:
         {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         // Pause and stop act only on the current track of the playlist the service is playing.
         // The checks are repeated here because playback may have changed since the menu was
         // built.
         case MENU_CONTEXT_PAUSE:
         {
            if (audioService == null || playlist == null)
               break;

            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            boolean isPlayingThisTrack = playlist.isCurrentIndex(position);
            if (!isPlayingThisPlaylist || !isPlayingThisTrack)
               break;

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            break;
         }
         case MENU_CONTEXT_STOP:
         {
            if (audioService == null || playlist == null)
               break;

            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            boolean isPlayingThisTrack = playlist.isCurrentIndex(position);
            if (!isPlayingThisPlaylist || !isPlayingThisTrack)
               break;

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
         }
         // For the current track the player seeks to 0 and the cache's stored progress is zeroed.
         // For any other track only the stored progress is zeroed, which needs the cache service
         // bound. Rows are redrawn only after a change.
         case MENU_CONTEXT_START_OVER:
         {
            if (audioService == null || playlist == null)
               break;

            boolean changed = false;
            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            boolean isPlayingThisTrack = playlist.isCurrentIndex(position);
            if (isPlayingThisPlaylist && isPlayingThisTrack)
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
   
               audioService.seekTo(0);

               if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getUri(position), 0);
               }
               changed = true;
            }
            else if (audioCacheService != null)
            {
               audioCacheService.setProgress(playlist.getUri(position), 0);
               changed = true;
            }

            if (changed)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            break;
         }
         case MENU_STOP_DOWNLOAD:
         {
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         // With the cache service bound, the download is requested directly. Otherwise the cache
         // service is started with a DOWNLOAD intent and AUTOPLAY false.
         case MENU_ADD_TO_CACHE:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadSimple(audioItem.uri);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         }
         // Download-and-play builds a play intent for this row with the playlist id, the manager
         // action prefix, the title and a PendingIntent that reloads Audio364572_playlist.json.
         // That intent is wrapped in a PendingIntent and handed to the cache service together with
         // the download request.
         case MENU_PLAY_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive())
               {
                  // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
                  // PendingIntent.getService returns the existing one for an equal intent with the
                  // same request code.
                  int downloadRequestCode = IdGenerator.next();

                  final Playlist autoplayPlaylist = playlist;
                  final int autoplayPosition = position;
                  final String audioName = audioItem.title;
                  Intent playIntent = new Intent("com.mivorio.dev710560.app830305.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", autoplayPosition);
                  playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYER_TYPE", 0);
                  if (autoplayPlaylist != null)
                     playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_ID", autoplayPlaylist.id);
                  playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_MANAGER_PREFIX", Audio364572_PlaylistManager.getActionPrefix());
                  if (audioName != null && !audioName.isEmpty())
                     playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TITLE", audioName);

                  Intent autoplayPlaylistManagerIntent = Audio364572_PlaylistManager.createLoadIntent(this, "Audio364572_playlist.json");
                  PendingIntent autoplayPlaylistManagerPendingIntent = PendingIntent.getService(
                     this,
                     IdGenerator.next(),
                     autoplayPlaylistManagerIntent,
                     0);
                  // The load intent travels inside the play intent, so the playlist in
                  // "Audio364572_playlist.json" can be loaded again when the play intent is sent.
                  playIntent.putExtra("com.mivorio.dev710560.app830305.extra.PLAYLIST_LOAD_INTENT", autoplayPlaylistManagerPendingIntent);

                  boolean hasPendingIntent = false;

                  PendingIntent pendingEvent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                  if (pendingEvent != null)
                  {
                     hasPendingIntent = true;
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(
                           audioItem.uri, false, true, pendingEvent);
                     }
                     else
                     {
                        // The download service is not running.
                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev710560.app830305.extra.AUTOPLAY_INTENT", pendingEvent);
                        startService(downloadIntent);
                     }
                  }

                  // The toast appears only when getService returned null, in which case no
                  // download was sent.
                  if (!hasPendingIntent)
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  else
                  {
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
            }
            break;
         }
         // Deletes the cached file for the row, either directly or through a DELETE intent when
         // the cache service is not bound.
         case MENU_REMOVE_FROM_CACHE:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCached(audioItem.uri);
                  }
                  else
                  {
                     Intent removeFromCacheIntent =
                        new Intent("com.mivorio.dev710560.app830305.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     removeFromCacheIntent.putExtra("com.mivorio.dev710560.app830305.extra.FROM_URI", audioItem.uri);
                     startService(removeFromCacheIntent);
                  }
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Track info dialog state. Everything from showingTrackInfo to trackInfoDescription is saved in
    * onSaveInstanceState and restored in onCreate; trackInfoView exists only once onCreateDialog
    * has built DIALOG_TRACK_INFO.
    */
   boolean showingTrackInfo = false;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingTrackInfoItem;

   /**
    * trackInfoTask is the running fetch; the progress dialog's cancel listener or onDestroy
    * cancels it. A live item whose uri equals lastBadHtml gets ShoutcastInfo.empty() at once
    * instead of a new RemoteInfoTask.
    */
   Cancelable trackInfoTask;
   volatile String lastBadHtml;

   /**
    * Runs before each display of a managed dialog, so the details are refilled and a fetch is
    * started anew on every showDialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // For the details dialog, artist, album, year, shoutcast and description are each shown with
      // their heading and divider only when the text is non-empty, and hidden otherwise. A missing
      // title shows track_has_no_title.
      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView textView;
            String text;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
               textView.setText(text);
            }

            View headingView;
            View lineView;
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (headingView != null) headingView.setVisibility(View.VISIBLE);
               if (lineView != null) lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Posted so the scroll runs after the dialog has laid out its text. A scroll
                  // applied before layout has no content to move over and is clamped to 0.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (headingView != null) headingView.setVisibility(View.GONE);
               if (lineView != null) lineView.setVisibility(View.GONE);
               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_SHOW_TRACK_INFO)
      {
         // Starts the fetch for the item chosen in the context menu. With no item, the progress
         // dialog is removed again and the "unable to get track info" toast shows.
         final AudioItem audioItem = pendingTrackInfoItem;
         if (audioItem != null)
         {
            // Live items get station info: a fresh RemoteInfoTask, unless the uri is the one that
            // failed last. In that case showTrackInfo runs at once with empty info.
            if (audioItem.trackType.isLive())
            {
               if (hasNewHtml(audioItem.uri))
               {
                  pendingTrackInfoItem = audioItem;
                  RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Audio364572StationInfoListener(this, audioItem));
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[] { audioItem.uri });
               }
               else
               {
                  showTrackInfo(audioItem, ShoutcastInfo.empty());
               }
               return;
            }

            pendingTrackInfoItem = audioItem;

            final InfoListener taskCallback = new Audio364572TagInfoListener(this, audioItem);

            // Asset paths are prefixed with the playlist folder when it is set: folder "music" and
            // uri "a.mp3" open "music/a.mp3".
            if (audioItem.isAsset())
            {
               MetadataTask assetTask = new MetadataTask(taskCallback);
               trackInfoTask = assetTask;
               try
               {
                  String fileLocalUri = audioItem.uri;
                  String playlistFolder = playlist != null ? playlist.folder : null;
                  if (playlistFolder != null && !"".equals(playlistFolder))
                     fileLocalUri = playlistFolder + "/" + fileLocalUri;
                  // openFd throws IOException for a missing asset and for one stored compressed in
                  // the package.
                  AssetFileDescriptor afd = getAssets().openFd(fileLocalUri);
                  assetTask.execute(new AssetFileDescriptor[] { afd });
               }
               catch (IOException ex)
               {
                  ex.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  // The item-only info is posted through the handler rather than shown inside
                  // onPrepareDialog.
                  if (handler != null)
                  {
                     handler.post(new Audio364572TrackInfoShowRunnable(this, audioItem));
                  }
               }
            }
            else
            {
               // Other items are read remotely from their uri by RemoteInfoLoader, with the same
               // tag listener.
               RemoteInfoLoader streamTask = new RemoteInfoLoader(taskCallback);
               trackInfoTask = streamTask;
               streamTask.execute(new String[] { audioItem.uri });
            }
         }
         else
         {
            if (handler != null)
            {
               handler.post(new Audio364572TrackInfoErrorRunnable(this));
            }
         }
      }
   }

   /**
    * The Activity caches each created dialog until removeDialog is called. The details dialog is
    * built once and refilled in onPrepareDialog on every show.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // trackInfoView is kept for onPrepareDialog and onSaveInstanceState, which read its
            // text and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Audio364572.this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // Both OK and cancel clear showingTrackInfo, so a later save no longer
                     // records the dialog as open.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }
         case DIALOG_SHOW_TRACK_INFO:
         {
            final ProgressDialog dialog = new ProgressDialog(Audio364572.this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog creates a
            // fresh one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_SHOW_TRACK_INFO);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Asks the manager to load Audio364572_playlist.json, passing maxAgeMillis as its
    * MAX_AGE_MILLISECS extra. The result is handled by PlaylistManagerReceiver as PLAYLIST_LOADED
    * or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent loadIntent = new Intent("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.action.LOAD", null, this, Audio364572_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364572_playlist.json");
      loadIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * False for a null uri and for the uri stored in lastBadHtml. With lastBadHtml "a", the uri "a"
    * gives false and "b" gives true.
    */
   private boolean hasNewHtml(String linkUrl)
   {
      return linkUrl != null && !linkUrl.equals(lastBadHtml);
   }

   /**
    * Formats the share text: a title followed by whichever of artist, album and year exist, in
    * parentheses and comma separated, then the uri for a remote item. Without a title, the uri
    * alone is used. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
    * 1999)", which listening_to then wraps.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String text = "";
      if (audioItem != null)
      {
         String title = audioItem.title;
         if (title != null && title.length() > 0)
         {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
               String details = title + " (";
               if (hasArtist)
               {
                  details += artist;
                  if (hasAlbum)
                     details += ", " + album;
                  if (hasYear)
                     details += ", " + year;
               }
               else if (hasAlbum)
               {
                  details += album;
                  if (hasYear)
                     details += ", " + year;
               }
               else if (hasYear)
               {
                  details += year;
               }
               title = details + ")";
            }
            if (audioItem.isRemote())
               text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            else
               text = title;
         }
         else
         {
            final String uri = audioItem.uri;
            if (uri != null && uri.length() > 0)
               text = audioItem.uri;
         }
      }
      return getString(R.string.listening_to, text);
   }

   /** The fetch is over: the running task and the pending item are cleared. */
   void hideTrackDetails()
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
   }

   void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackResult)
   {
      // The task and pending item are cleared at once. The dialog changes are posted to the
      // handler so they run on the main thread after the current callback returns.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_SHOW_TRACK_INFO);
               String info;
               // Compared by reference, so only the instance returned by ShoutcastInfo.empty() takes
               // this branch.
               if (trackResult == null || trackResult == ShoutcastInfo.empty())
               {
                  trackInfoTitle = audioItem.title;
                  info = "";
               }
               else
               {
                  // For station info, the song title goes two line breaks below the item title.
                  // The shoutcast section lists status, current and unique listeners, peak,
                  // maximum and bitrate on separate lines; a nonzero status reads online.
                  final String lineSeparator = System.getProperty("line.separator");
                  if (trackResult.getSongTitle().length() > 0)
                     trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                  else
                     trackInfoTitle = audioItem.title;
                  info =
                     getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                     getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator +
                     getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator +
                     getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator +
                     getString(R.string.metadata_bitrate, trackResult.bitrate);
               }
               trackInfoShoutcast = info;
               // Artist, album and year are cleared and the scroll starts at the top, so the
               // dialog shows only title, shoutcast text and description.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               hasNewHtml(audioItem.uri);
            }
         });
      }
   }

   /**
    * The manager gets a playlist with the key, modes and id set here, plus the track resource
    * ids, and is asked to save afterwards. PLAYLIST_EXPANDED or ERROR_EXPANDING end the refresh
    * progress shown here.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364572_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio364572/playlist_830305_710560_364572";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();

      Audio364572_PlaylistManager.setLoadedPlaylist(builder.build());

      expandIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364572_track_files);
      expandIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364572_track_titles);
      expandIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364572_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364572_track_types);
      expandIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364572_playlist.json");
      expandIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      showRefreshButton();
   }

   /**
    * The playlist goes to the manager through setLoadedPlaylist before the SAVE intent is sent;
    * the intent itself carries only the file name.
    */
   private void savePlaylist()
   {
      Intent saveIntent = new Intent("com.mivorio.dev710560.app830305.Audio364572.PlaylistManager.action.SAVE", null, this, Audio364572_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev710560.app830305.PlaylistManager.extra.FILENAME", "Audio364572_playlist.json");
      Audio364572_PlaylistManager.setLoadedPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Creates the adapter on the first call or swaps its playlist, scrolls to the row stored under
    * listIndex, then handles autoplay. A requested track, or track 0 when pendingAutoPlay is set,
    * plays only when the service is stopped, or paused on a playlist that does not match this one.
    * Without either request it returns and nothing is reset.
    */
   void showTrackDescription()
   {
      if (recyclerView == null)
         return;

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null)
      {
         adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364572);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
         if (playlistAdapter != null)
            playlistAdapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // listIndex is written by savePlaylistState on every pause; 0 is used before the first
         // save.
         int rememberedIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(rememberedIndex);
      }

      if (playlist != null)
      {
         if (audioService != null)
         {
            if (autoPlayTrack >= 0)
            {
               final boolean anotherSelectedListIsPlaying = playlist.matches(audioService.getPlaylist());
               if (audioService.isStopped() ||
                   (audioService.isPaused() && !anotherSelectedListIsPlaying))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
               final boolean anotherSelectedListIsPlaying = playlist.matches(audioService.getPlaylist());
               if (audioService.isStopped() ||
                   (audioService.isPaused() && !anotherSelectedListIsPlaying))
               {
                  playTrack(0);
               }
            }
            else
            {
               return;
            }

            pendingAutoPlay = false;
         }
      }
   }

   /**
    * Stores the first fully visible row in this activity's own preferences;
    * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which becomes
    * 0. The player state name and current track index are stored with it, and commit writes
    * synchronously.
    */
   private void savePlaylistState()
   {
      if (layoutManager != null)
      {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1)
            firstVisible = 0;
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisible);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Installs newPlaylist in the service. When the service holds a playlist that is not equal to
    * the current one, that playlist must match newPlaylist or nothing happens, and its current
    * track is carried over. The service's index is used if that item is the one playing; otherwise
    * the playing item is looked up in newPlaylist, first as an item, then by uri. Example: service
    * index 3 holds the playing item, so newPlaylist also selects 3.
    */
   private void swapPlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.checkState();
            if (!servicePlaylist.isEqualTo(playlist))
            {
               if (!servicePlaylist.matches(newPlaylist))
                  return;

               // Select the track that the service is playing in the new playlist.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index of -1, or one out of range, leaves newPlaylist's own selection.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The new playlist takes the service's playback state whenever the service had a
            // playlist.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Refreshes the player controls from the service. Without a service, or with the service on
    * another playlist, everything is reset to the idle state and the rows are redrawn. Otherwise
    * the seek bar gets the track duration as its range, the times show position and total (0:00
    * for -1), and the one-second progress updates begin while playing.
    */
   private void updatePlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService == null || !isPlayingThisPlaylist())
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }

         seekBar.setEnabled(true);
   
         if (audioService.hasTrack())
         {
            seekBar.setMax(audioService.getDuration());
            // The service's title is taken only when no title view is cached, currentStatusText is
            // null, or the line shows the no-track text, so a title set by a broadcast stays.
            if (trackTitleView == null ||
                currentStatusText == null ||
                currentStatusText.equals(getString(R.string.no_track)))
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
   
            int position = audioService.getPosition();
            String s = (position != -1) ? TimeFormatter.format(position) : "0:00";
            if (position != -1)
               seekBar.setProgress(position);
            else
               seekBar.setProgress(0);
            setCurrentTime(s);
            int duration = audioService.getDuration();
            s = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(s);
            if (audioService.isPlaying())
            {
               // progressRunnable posts itself again each second while the service keeps playing.
               seekBar.postDelayed(progressRunnable, 1000);
            }
         }
         else
         {
            seekBar.setProgress(0);
         }
   
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               // Only drags by the user seek, and only on this playlist; the time label follows
               // the thumb in either case.
               if (fromUser && audioService != null)
               {
                  // Don't seek if the user is not listening to this player
                  if (isPlayingThisPlaylist())
                     audioService.seekTo(progress);
                  String s = TimeFormatter.format(progress);
                  setCurrentTime(s);
               }
            }
         });
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Runs every 1000 ms while the service plays. It stops rescheduling once the service is gone,
    * seekBar is nulled by onStop, or playback stops. A position of -1 is passed to setProgress,
    * which the seek bar clamps to 0, and the label shows 0:00.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null)
            return;
         if (seekBar == null)
            return;
         int position = audioService.getPosition();
         if (position != -1)
         {
            seekBar.setProgress(position);
            String s = TimeFormatter.format(position);
            setCurrentTime(s);
         }
         else
         {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
         }
         if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
      }
   };

   /**
    * Shuffle off draws the shuffle icon in tintColor; shuffle on keeps the current icon and
    * recolors it in accentColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode)
   {
      final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (newShuffleMode)
         {
            case SEQUENTIAL:
            {
               Drawable stateDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
               shuffleIndicator.setImageDrawable(stateDrawable);
               shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE:
               shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
            {
               Drawable stateDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
               shuffleIndicator.setImageDrawable(stateDrawable);
               shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Sets the mode on the screen's playlist and on the service's, reshuffling each on SHUFFLE. The
    * service's playlist is shuffled only when there is no local playlist or hasSameOrder reports a
    * different order from the freshly shuffled local one. The mode is then saved under
    * PLAYLIST_MODE for getShuffleMode.
    */
   private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      // The service may hold its own copy of the playlist; only reshuffle it if necessary.
      Playlist servicePlaylist = null;
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(newShuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", newShuffleMode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * OFF and any other unlisted mode draw the repeat icon in tintColor. ONE_TRACK draws the
    * repeat-one icon and ALL_TRACKS the repeat icon, both in accentColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode)
   {
      final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (newRepeatMode)
         {
            case OFF:
            {
               Drawable stateDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
               repeatIndicator.setImageDrawable(stateDrawable);
               repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               Drawable stateDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
               repeatIndicator.setImageDrawable(stateDrawable);
               repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS:
            {
               Drawable stateDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
               repeatIndicator.setImageDrawable(stateDrawable);
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               Drawable stateDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
               repeatIndicator.setImageDrawable(stateDrawable);
               repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies the mode to the service and the screen's playlist, redraws the indicator and saves
    * the mode under REPEAT_MODE, which getRepeatMode reads back.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
   {
      if (audioService != null)
         audioService.setRepeatMode(newRepeatMode);
      if (playlist != null)
         playlist.repeatMode = newRepeatMode;
      updateRepeatIndicator(newRepeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", newRepeatMode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument; cancelling the
    * dialog goes to cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * One Toast is reused, so a new message replaces the text of one already showing instead of
    * queueing behind it.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
    * sound. If it is not granted, a rationale dialog or the system prompt asks, and
    * onRequestPermissionsResult finishes the job. If it is granted, codes 1, 2 and 3 set sound
    * types 1, 2 and 4 right away.
    */
   private void requestStoragePermissionThenSet(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingRequestCode is read when OK is tapped, so it is the code
                           // stored above unless a newer request has replaced it.
                           ActivityCompat.requestPermissions(Audio364572.this,
                                 new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingItemIndex = -1;
                           break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                     }
                  });
            return;
         }
         ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
         return;
      }

      switch (requestCode)
      {
      case 1:
         setSystemSound(position, 1);
         break;
      case 2:
         setSystemSound(position, 2);
         break;
      case 3:
         setSystemSound(position, 4);
         break;
      default:
         break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Stores the request and asks the user to grant write settings. OK opens the system
    * MANAGE_WRITE_SETTINGS screen for this package with request code 50; any other answer drops
    * the pending request.
    */
   private void requestWriteSettingsThenSet(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse("package:com.mivorio.dev710560.app830305"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
   }

   /**
    * Sets the track at the given position as ringtone (1), notification sound (2) or alarm sound (4).
    */
   private void setSystemSound(int position, int type)
   {
      // The checks run in order, each ending with a toast: external storage mounted, a playlist, a
      // valid row, not a live stream, and a phone when setting a ringtone. Then SetRingtoneService
      // gets the item, the playlist folder and the type.
      if (!"mounted".equals(Environment.getExternalStorageState()))
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (audioItem == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }
      if (audioItem.trackType.isLive())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }
      if (!hasPhoneService() && type == 1)
      {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev710560.app830305.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   /**
    * Only types 1, 2 and 4 have a name; any other type throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      int resId;
      switch (type)
      {
      case 1:
         resId = R.string.ringtone;
         break;
      case 2:
         resId = R.string.notification_sound;
         break;
      case 4:
         resId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private boolean canWriteSettings()
   {
      // Before API 23 there is no runtime write settings permission, so it counts as granted.
      if (Build.VERSION.SDK_INT >= 23)
         return Settings.System.canWrite(this);
      return true;
   }

   private boolean hasPhoneService()
   {
      // No TelephonyManager counts as having a phone. Otherwise PHONE_TYPE_NONE, as devices
      // without telephony report, means there is none.
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void showRefreshButton()
   {
      // Without the menu item yet, the progress is shown once the options menu is created.
      if (refreshMenuItem != null)
      {
         // The progress layout replaces the refresh icon as the item's action view.
         // progressWhenReady is cleared because the request has been served.
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         progressWhenReady = false;
      }
      else
      {
         progressWhenReady = true;
      }
   }

   private void hideRefreshButton()
   {
      // Clearing the action view brings back the plain refresh icon.
      if (refreshMenuItem != null)
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      progressWhenReady = false;
   }

   private void stopTimeBlink()
   {
      // Nothing is stopped while the time view has not been looked up yet; setCurrentTime finds it
      // on first use.
      if (blinkTask != null && currentTimeView != null)
      {
         blinkTask.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private SharedPreferences getPrefs()
   {
      // The modes live in this named preferences file, which any class using the same name shares.
      // List position and track go to this activity's own getPreferences file instead.
      return getSharedPreferences("com.mivorio.dev710560.app830305.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Gets the repeat mode from preferences.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
   	Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // A stored name that is not a RepeatMode constant makes valueOf throw. Since this read
         // never yields null, the playlist, service and OFF fallbacks apply only when getPrefs
         // returns null.
         String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeString);
      }
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Gets the shuffle mode from preferences.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
   	Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // Same rule for shuffle: an unknown stored name throws, and the fallbacks, ending at
         // SEQUENTIAL, matter only when getPrefs returns null.
         String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeString);
      }
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   private boolean isPlayingThisPlaylist()
   {
   	// True only when a service and a playlist exist and the service's playlist matches this
   	// screen's playlist.
   	return audioService != null &&
             playlist != null &&
             playlist.matches(audioService.getPlaylist());
   }

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // When both buttons exist, exactly one is visible: pause only while playing this screen's
      // playlist, play in every other case.
      final boolean showPause = isPlaying && isPlayingThisPlaylist();
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private void setTrackTitle(String title)
   {
      // currentStatusText is kept even when no title view exists, so it can be saved and shown
      // later.
      currentStatusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * Selects the row, then hands the playlist to the service and starts playback at that index,
    * but only when the adapter has an item there and the service exists. An unbound service is
    * bound again with the play intent; a bound one has its controls refreshed at once. Without a
    * service only the selection changes.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
      if (trackItem != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
               audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app830305.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling trackTitleView makes updatePlaybackUi take the service's now-playing text,
            // since it replaces the title whenever no title view is cached.
            trackTitleView = null;
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * Context menu group ids, one per action. onCreateItemContextMenu adds entries with these, and
    * onContextItemSelected switches on them, with the row as item id.
    */
   private static final int MENU_RINGTONE = 1;
   private static final int MENU_NOTIFICATION = 2;
   private static final int MENU_ALARM = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_TRACK_INFO = 6;
   private static final int MENU_PLAY_DOWNLOAD = 11;
   private static final int MENU_ADD_TO_CACHE = 12;
   private static final int MENU_STOP_DOWNLOAD = 13;
   private static final int MENU_CONTEXT_PLAY = 14;
   private static final int MENU_CONTEXT_PLAY_DOWNLOAD = 15;
   private static final int MENU_CONTEXT_PAUSE = 16;
   private static final int MENU_CONTEXT_STOP = 17;
   private static final int MENU_CONTEXT_START_OVER = 18;
   private static final int MENU_REMOVE_FROM_CACHE = 19;
	/**
	 * Dialog ids for showDialog: 2 is the track details dialog, 3 the progress dialog shown while
	 * fetching.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_SHOW_TRACK_INFO = 3;

   /**
    * Created along with the activity on the main thread, so the runnables posted to it run there.
    */
   private final Handler handler = new Handler();

   /**
    * -1 means no permission request is pending. The request methods set these, and they are
    * cleared after each result or refusal.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private int toolbarColor;
   private String currentStatusText;
   private CacheCallbacks cacheServiceToken;
   private AudioService audioService;
   /**
    * serviceBound is set in onServiceConnected. serviceBinding covers the time between bindService
    * and that callback, and onStop clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private CacheSyncTask cacheTask;
   private PlayerType streamType = PlayerType.STREAM;
   private Playlist playlist;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * These flags gate the context menu entries and their handlers; all start true.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationSoundAllowed = true;
   private boolean alarmSoundAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;
   private boolean retainingInstance;
   private boolean playlistExpandable;
   private boolean needRefreshAction;
   private boolean progressWhenReady;
   private boolean pendingAutoPlay;
   private MenuItem refreshMenuItem;
   int fallbackTitleId = -1;
   private int lastRotation = -1;
   /**
    * Track index from the AutoPlayTrack extra; -1 means none.
    */
   private int autoPlayTrack = -1;

   private Toast toast = null;
   /**
    * The next visibility for the blinking time label, flipped on every blink run.
    */
   private boolean blinkState = false;
}
