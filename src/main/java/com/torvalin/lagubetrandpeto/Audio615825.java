package com.torvalin.lagubetrandpeto;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
import java.util.ArrayList;

public class Audio615825 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
   private static boolean firstLaunch = true;
   private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

   // The toolbar color.
   private int toolbarColor;
   private String statusText;  // the current status message

   // The audio service that is handling playback, if any, and the receivers for broadcasts.
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   // The audio cache service that is being used, if any.
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private AudioCacheClient cacheClient;
   private CacheSyncTask cacheSyncTask;

   // The playlist associated with this activity; this is how we get the data to display.
   // We also save the playlist when the activity is stopped.
   private Playlist playlist;
   private boolean playlistExpandable;
   private boolean startPlaybackPending;

   // Our recycler view and its layout manager.
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   private boolean progressRunning;      // if true, start progress spinner when menu item exists
   private boolean refreshNeeded;        // if true, refresh menu item is needed

   // Dialogs.
   private static final int DIALOG_ID_TRACKINFO = 2;
   private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

   // Set while the instance is being retained across a configuration change.
   private boolean retainingInstance;

   // Track info dialog.
   View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   boolean showingTrackInfo;

   // Downloading track info.
   AudioItem pendingTrackInfoItem;
   InfoFetchTask infoTask;
   volatile String lastStatusHtml;

   // Request Ids.
   private static final int REQUEST_NEW_SOUND_SETTING = 50;    // intent to change system sound setting
   /**
    * Codes 1 to 3 serve as pendingRequestType values and as permission request codes. 50 is used
    * only with startActivityForResult.
    */
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

   // Index of this activity in the activity class list.
   int activityIndex = -1;

   // Pending permission request (action and track index).
   private int pendingRequestType = -1;
   /**
    * -1 in both fields means no request is pending.
    */
   private int pendingTrackIndex = -1;

   // The player type from the preferences.
   private PlayerType playerType = PlayerType.STREAM;

   // Player controls.
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Toast.
   private Toast toast = null;

   // The accent and secondary colors.
   private int accentColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;

   // Audio service binding.
   private boolean serviceBound = false;
   /**
    * Set when a bind starts, so onStart does not bind a second time before the connection arrives.
    */
   private boolean bindRequested = false;

   // Which track actions are offered in the context menu, and whether the share action is shown in the toolbar.
   private boolean allowRingtone = true;
   private boolean allowNotificationSound = true;
   private boolean allowAlarmSound = true;
   private boolean allowShare = true;
   private boolean showShareAction = true;

   // Whether the current time is shown while blinking.
   private boolean blinkShowing = false;
   private final Handler handler = new Handler();
   private int displayRotation = -1;

   // Track to start playing once the service and playlist are ready.
   private int autoPlayTrack = -1;

   private ServiceConnection serviceConnection = new ServiceConnection() {
      /**
       * Called when the connection with the service is established.
       *
       * @param className A ComponentName object holding the service component that was connected to the client.
       * @param binder    The binder object returned by the service.
       */
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder actually holds a service reference.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;

         // If our activity UI is active, make sure it is set up correctly.
         refreshPlaybackUi();
         // Blinking starts only for a paused service that is playing this activity's playlist;
         // other states leave the time steady.
         if ((audioService != null) && isPlayingThisPlaylist()
                 && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            // Start blinking if the service is paused.
            startBlinkTimer();
         }

         // Make sure the service in our player is correct for our playlist.
         if ((playlist != null) && (audioService != null)) {
            // Get the playlist from the service.
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service playlist is replaced by ours with autoplay off, so connecting never
            // starts sound by itself.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
               // There isn't one (or it is empty); set ours, but don't start playing yet.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            } else {
               // If the service's playlist matches ours, we will go with the one in the service.
               if (playlist.matches(servicePlaylist)) {
                  // Adopting the service's own instance leaves one shared object, so index and
                  // state changes made by the service show in our list. The adapter is pointed at
                  // the same object.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // Start playback if it was requested.
            int index = -1;
            // An explicit autoPlayTrack wins over startPlaybackPending, which plays from track 0.
            // Both are cleared only after a play, so a request made while the playlist is still
            // null survives until refreshList handles it.
            if (autoPlayTrack >= 0) {
               index = autoPlayTrack;
            } else if (startPlaybackPending) {
               index = 0;
            }
            if (index >= 0) {
               playTrackAt(index);
               autoPlayTrack = -1;
               startPlaybackPending = false;
            }
         }

         // The icons are refreshed after the playlist swap because getShuffleMode and
         // getRepeatMode can fall back to the playlist's values.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      /**
       * Called when the connection with the service disconnects unexpectedly.
       *
       * @param className A ComponentName object holding the service component to which the client has been connected.
       */
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is reset here; audioService keeps its last reference until
         // onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The cache service is reached through the binder's serviceRef, not by casting the binder
         // itself.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;

         // Switch the cache service to the shared cache file.
         AudioCacheService service = cacheService;
         if ("audio_cache.dat".length() > 0) {
            // Order matters when switching files: a cache already loaded under another non-empty
            // name is saved, then unloaded, and only then is the shared file loaded. A loaded
            // cache with no name is not saved, and switchCache is called with true in that case.
            if (service.currentCache != null) {
               if (!"audio_cache.dat".equals(service.currentCacheName)) {
                  if ((service.currentCacheName == null) || (service.currentCacheName.length() <= 0)) {
                     service.switchCache("audio_cache.dat", true);
                  } else {
                     service.saveCache(service.currentCacheName);
                     service.unloadCache(service.currentCacheName);
                     service.switchCache("audio_cache.dat", false);
                  }
               }
            } else {
               service.switchCache("audio_cache.dat", false);
            }
         }

         // Merge this activity's own cache file into the shared one.
         // The per-activity file is merged only once and never into itself. The merge runs in
         // AudioCacheLoader, which is told to delete the source file afterwards.
         if ("Audio615825_cache.dat".length() > 0 && !AudioCacheService.isNotFound(service, "Audio615825_cache.dat")
                 && !"Audio615825_cache.dat".equals(service.currentCacheName)) {
            Intent intent = new Intent(service, AudioCacheLoader.class);
            intent.putExtra("com.example.audioapp.extra.FILENAME", "Audio615825_cache.dat");
            intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
            service.startService(intent);
         }

         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheClient = null;
      }
   };

   // Blinks the current time while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Each tick shows the time if blinkShowing is set and hides it otherwise, then flips the
         // flag, so the time alternates every interval.
         if (currentTimeView != null) {
            if (blinkShowing) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkShowing = !blinkShowing;
         }
      }
   });

   // Updates the seek bar and current time once a second while playing.
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // Reschedules itself every 1000 ms only while the service reports playing, so the chain
         // ends by itself on pause or stop; refreshPlaybackUi starts a new one.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // -1 means the service has no position, and the time then shows 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Handles a click on one of the player controls.
    *
    * @param view The view that was clicked.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Update our playlist in case it changed.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               // The service has just been given our playlist, so this play request always targets
               // this activity's list, even if another one was playing.
               Intent intent = new Intent(
                       audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass()
               );

               // Pass the track index to the audio service (fall back to the first
               // track if the playlist has gone away for some reason).
               int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.torvalin.lagubetrandpeto.extra.TRACK_INDEX", trackIndex);
               // The player type extra is always 0, as in onStart and the context-menu play
               // intent.
               intent.putExtra("com.torvalin.lagubetrandpeto.extra.PLAYER_TYPE", 0);

               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service is on another playlist, prev and next only move this list's own
            // cursor and redraw; nothing is played.
            if (isPlayingThisPlaylist()) {
               // Go to the previous track in the service.
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               // Go to the previous track in our list.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               // Go to the next track in the service.
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               // Go to the next track in our list.
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // This button toggles the shuffle state.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            // A two-state toggle: any mode other than SEQUENTIAL turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               mode = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step is saved and
            // announced with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * Create an event name.
    *
    * @return The event name.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Get the activity title (not app title) for use in event tracking.
    *
    * @return The title.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio615825_activity_title);
   }

   /**
    * Get the activity type for use in event tracking.
    *
    * @return The activity type.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Describe a track, using any metadata that may be available, or the URI if not.
    *
    * @param item The audio item for the track.
    */
   private String describeTrack(AudioItem item) {
      // Get metadata fields that may or may not be set in the item.
      String name = "";
      // For example, title Song, artist Ann and year 1999 with no album give Song (Ann, 1999). A
      // remote item then gets a space and its URI appended. Without a title only the URI is used.
      // With neither, or a null item, the name is empty but is still placed into the listening_to
      // string.
      if (item != null) {
         String trackTitle = item.title;
         if ((trackTitle != null) && (trackTitle.length() > 0)) {
            name = trackTitle;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            if (haveArtist || haveAlbum || haveYear) {
               name += " (";
               if (haveArtist) {
                  name += artist;
                  if (haveAlbum) {
                     name += ", " + album;
                  }
                  if (haveYear) {
                     name += ", " + year;
                  }
               } else if (haveAlbum) {
                  name += album;
                  if (haveYear) {
                     name += ", " + year;
                  }
               } else if (haveYear) {
                  name += year;
               }
               name += ")";
            }
            if (item.isRemote()) {
               if (name.length() > 0) {
                  name += " ";
               }
               name += item.uri;
            }
         } else {
            String uri = item.uri;
            if ((uri != null) && (uri.length() > 0)) {
               name = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, name);
   }

   /**
    * Requests permission to write to external storage.
    *
    * @param requestId  The request ID.
    * @param trackIndex The original track index for which the menu was displayed.
    */
   @TargetApi(Build.VERSION_CODES.M)
   private void requestSoundPermission(final int requestId, final int trackIndex) {
      // Cache the original request parameters and see if we have permission.
      pendingRequestType = requestId;
      // The request is stored first because the dialog, the permission callback and
      // onActivityResult all read it later. Every path that finishes or abandons the request
      // resets both fields to -1.
      pendingTrackIndex = trackIndex;
      int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
         // We have permission; go ahead and set the sound.
         switch (requestId) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         // We processed the request cache values, so clear them out now.
         pendingRequestType = -1;
         pendingTrackIndex = -1;
      } else {
         // We don't have permission. Should we show a rationale for asking?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user in a dialog *asynchronously*;
            // the pending request parameters stay set until the user answers.
            String text = getString(R.string.file_save_permission_request);
            showConfirmDialog(text, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        // The user chose not to allow the feature;
                        // clear the request parameters so we don't try to
                        // run the action later.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                     case DialogInterface.BUTTON_POSITIVE:
                        // The stored type doubles as the permission request code, so
                        // onRequestPermissionsResult can tell which sound type to set.
                        ActivityCompat.requestPermissions(
                                Audio615825.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestType
                        );
                        break;

                     default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Clear the request parameters so we don't try to run the action later.
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            // No explanation needed, just request permission; we will get the
            // result in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestId
            );
         }
      }
   }

   /**
    * Starts the PlaylistManager service to load the playlist for this activity.
    *
    * @param maxAgeMilliseconds Maximum age before the playlist is considered stale.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      // The result arrives as a PlaylistManager broadcast, handled by PlaylistManagerReceiver.
      Intent intent = new Intent(
              "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.action.LOAD",
              null,
              this,
              Audio615825_PlaylistManager.class);
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILENAME", "Audio615825_playlist.json");
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Displays the track info dialog.  This is called once the task has fetched the track info.
    *
    * @param item   The audio item for which info is being displayed.
    * @param status The stream status, if any.
    */
   private void showTrackInfo(final AudioItem item, final StreamStatus status) {
      // Cleared at once so a state save from here on records no fetch in progress, and a recreated
      // activity does not start another.
      infoTask = null;
      pendingTrackInfoItem = null;

      if (handler != null) {
         // The dialog work is posted to the handler, so it runs on the handler's thread whatever
         // thread the caller is on.
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Dismiss the progress dialog.
               removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

               String format;
               String title, shoutcast;
               String newline = System.getProperty("line.separator");
               // The test uses != against StreamStatus.empty(), so only that very instance counts
               // as no status. A null status also gives the plain title.
               if ((status != null) && (status != StreamStatus.empty())) {
                  String titleExt = status.getName();
                  // With a stream name, the title becomes the item title, two line separators,
                  // then the name. For example, title Show and name Radio give Show, a blank line,
                  // then Radio.
                  title = (titleExt.length() > 0) ? item.title + newline + newline + status.getName() : item.title;
                  // Any non-zero onlineState is shown as online.
                  format = getString(status.onlineState != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutcast = format + newline +
                          getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline +
                          getString(R.string.metadata_peak_listeners, status.peakListeners) + newline +
                          getString(R.string.metadata_max_listeners, status.maxListeners) + newline +
                          getString(R.string.metadata_bitrate, status.bitrate);
               } else {
                  title = item.title;
                  shoutcast = "";
               }

               trackInfoTitle = title;
               trackInfoShoutcast = shoutcast;
               // Artist, album and year are set empty, so onPrepareDialog hides those sections for
               // every track shown this way.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;   // new track info starts at the top

               showingTrackInfo = true;
               Audio615825.this.showDialog(DIALOG_ID_TRACKINFO);

               isNewStatusHtml(item.uri);
            }
         });
      }
   }

   /**
    * Set the state of the Shuffle button.
    *
    * @param shuffleMode The shuffle mode to show.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton imageView = findViewById(R.id.indicator_shuffle);
      if (imageView == null) {
         return;
      }

      int color;
      // SHUFFLE keeps whatever drawable is already set and only tints it with the accent color;
      // SEQUENTIAL and the default branch tint it with the secondary color.
      switch (shuffleMode) {
         case SEQUENTIAL:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;

         case SHUFFLE:
            color = accentColor;
            break;

         default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Set the state of the Repeat button.
    *
    * @param mode The repeat mode to show.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView imageView = findViewById(R.id.indicator_repeat);
      if (imageView == null) {
         return;
      }

      int color;
      // ONE_TRACK and ALL_TRACKS end tinted with the accent color and OFF with the secondary
      // color; only ONE_TRACK uses the repeat-one drawable.
      switch (mode) {
         case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;

         case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = accentColor;
            break;

         case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.colorFromAttr(this, R.attr.colorPrimary));
            color = accentColor;
            break;

         default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Sets the shuffle mode of our playlist and of the service's playlist, and remembers it.
    *
    * @param mode    The new shuffle mode.
    * @param message A message to show, or null for none.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         // Switching to SHUFFLE reshuffles our list every time, even if it was already shuffled.
         // Switching off leaves shuffleOrder in place.
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Use the same shuffle order as our playlist if it fits.
            boolean copied = false;
            if (this.playlist != null) {
               // The service list copies our order only when the sizes agree or the service list
               // has no items. Otherwise the service list shuffles on its own, and the two orders
               // may differ.
               if (this.playlist.shuffleOrder != null && (servicePlaylist.items == null
                       || servicePlaylist.items.size() == 0
                       || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                  // A copy is made, so a later reshuffle of one list does not change the other's
                  // order.
                  servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                  copied = true;
               }
            }
            if (!copied) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // The shuffle mode is stored by enum name under the key PLAYLIST_MODE;
            // getSavedShuffleMode reads it back with valueOf.
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit() writes synchronously, so the mode is persisted before the toast shows.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Sets the repeat mode of the service and our playlist, and remembers it.
    *
    * @param mode    The new repeat mode.
    * @param message A message to show, or null for none.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      // The service and the playlist are set separately. Either may be absent, and the mode is
      // still saved and shown.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Shows a confirmation dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows the pause button while playing this playlist, else the play button.
    */
   private void updatePlayPauseButtons(boolean playing) {
      // Pause is shown only when playing and the service is on this playlist, so another list's
      // playback leaves the play button here. Exactly one of the two buttons is visible.
      boolean showPause = playing && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Returns whether the given status URI differs from the last one.
    */
   private boolean isNewStatusHtml(String uri) {
      // A null URI never counts as new. A null lastStatusHtml makes any non-null URI new.
      return uri != null && !uri.equals(lastStatusHtml);
   }

   /**
    * Returns whether we may change system settings (set ringtone, notification sound, etc.).
    *
    * @return True if we can save sound type settings.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;

      // Before API 23 there is no runtime write-settings grant, so writing is assumed allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Requests permission to modify system settings.
    *
    * @param requestId  The request ID.
    * @param trackIndex The original track index for which the menu was displayed.
    */
   @TargetApi(Build.VERSION_CODES.M)
   private void requestWriteSettingsPermission(final int requestId, final int trackIndex) {
      // Cache the original request parameters and ask for permission.
      pendingRequestType = requestId;
      pendingTrackIndex = trackIndex;

      // First, show a dialog explaining why we need to write settings.
      String text = getString(R.string.write_settings_permission_request);
      showConfirmDialog(text, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  // The user chose not to allow the feature;
                  // clear the request parameters so we don't try to
                  // run the action later.
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  break;

               case DialogInterface.BUTTON_POSITIVE:
                  // Open the system screen where the user can allow it.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the settings screen for this app only.
                  intent.setData(Uri.parse("package:com.torvalin.lagubetrandpeto"));
                  // The outcome comes back through onActivityResult with
                  // REQUEST_NEW_SOUND_SETTING.
                  startActivityForResult(intent, REQUEST_NEW_SOUND_SETTING);
                  break;

               default:
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      },
      new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            // Clear the request parameters so we don't try to run the action later.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Show a simple toast message.
    *
    * @param message The message text.
    */
   private void showToast(String message) {
      if ((message != null) && (message.length() > 0)) {
         // One Toast is reused, so a new message replaces the one on screen instead of queueing
         // behind it.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Returns the name of a system sound type.
    */
   private String getSoundTypeName(int type) {
      int resId;
      // The types are the RingtoneManager values passed by setAsSound. Any other type throws
      // IllegalArgumentException.
      if (type != RingtoneManager.TYPE_ALARM) {
         switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
               resId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               resId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      } else {
         resId = R.string.alarm_sound;
      }
      return getString(resId);
   }

   private SharedPreferences getAudioPreferences() {
      // Shuffle and repeat modes live in this named file, apart from getPreferences(MODE_PRIVATE),
      // which holds this activity's scroll position and player state.
      return getSharedPreferences("com.torvalin.lagubetrandpeto.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Returns the saved repeat mode, else the one of the playlist or service.
    */
   private Playlist.RepeatMode getRepeatMode() {
      // The saved value wins. getSavedRepeatMode defaults to OFF whenever preferences exist, so
      // the playlist and service fallbacks are reached only when no preferences are returned.
      Playlist.RepeatMode mode = getSavedRepeatMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Returns the saved shuffle mode, else the one of the playlist or service.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = getSavedShuffleMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences preferences = getAudioPreferences();
      // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
      return preferences != null
              ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
              : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences preferences = getAudioPreferences();
      return preferences != null
              ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
              : null;
   }

   private void restoreListScroll() {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   private void saveListScroll() {
      if (layoutManager != null) {
         // -1 means no row is fully visible, for example an empty list or one row taller than the
         // screen; it is stored as 0.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               // playerState and currentTrack are written only when a playlist exists; listIndex
               // is written either way.
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager is treated as telephony present, so only a reported
      // PHONE_TYPE_NONE blocks ringtones.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      // Read-only mounts do not count here, unlike in CacheSyncTask.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Starts blinking the current time.
    */
   private void startBlinkTimer() {
      if (blinkTimer != null) {
         BlinkTimer timer = blinkTimer;
         // The running flag keeps a second call from posting the task again while it is already
         // scheduled.
         if (!timer.running) {
            timer.handler.postDelayed(timer.task, timer.interval);
            timer.running = true;
         }
      }
   }

   /**
    * Stops blinking and shows the current time.
    */
   private void stopBlinkTimer() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startRefreshSpinner() {
      // Without a menu item yet, progressRunning records the request, and onCreateOptionsMenu
      // starts the spinner once the item exists. With an item, the flag is cleared after starting.
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         progressRunning = false;
      } else {
         progressRunning = true;
      }
   }

   private void stopRefreshSpinner() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressRunning = false;
   }

   /**
    * Updates the seek bar, times, title and buttons from the service.
    */
   private void refreshPlaybackUi() {
      // Looked up on every call because onStop sets seekBar to null.
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The service title replaces the shown one only if nothing is shown yet or the
               // no_track text is showing, so any other message stays.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getTitle());
               }
               int position = audioService.getPosition();
               String timeText;
               if (position != -1) {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTime(timeText);
               int duration = audioService.getDuration();
               // A duration of -1 is shown as 0:00, like the position.
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               // The progress chain starts only while playing; progressUpdater keeps it going from
               // there.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. Only user drags seek, and only
            // while the service still plays this list; the time label follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         // Reached when the service is absent or on another playlist. The controls are reset,
         // blinking stops, and the list is redrawn so no row looks current.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlinkTimer();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Hands our playlist to the PlaylistManager service to save it.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.action.SAVE", null, this,
              Audio615825_PlaylistManager.class);
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILENAME", "Audio615825_playlist.json");
      // The playlist goes through the manager's static slot before the intent is sent, because the
      // intent carries only the file name.
      Audio615825_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Gives a newly loaded playlist to the service, keeping the service's current track.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Does nothing if either the service or the new playlist is null.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.verifyState();
            Playlist current = playlist;
            boolean same = true;
            // The field-by-field comparison runs only when the two are distinct objects. A null
            // playlist counts as different.
            if (current != servicePlaylist) {
               if (current != null) {
                  if (!ObjectUtils.equal(servicePlaylist.source, current.source) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                          || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                          || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.title, current.title)
                          || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.position, current.position)
                          || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                     same = false;
                  }
               } else {
                  same = false;
               }
            }
            // A differing new playlist must still match the service's. Otherwise the method
            // returns before the service is handed anything, and the service keeps its own list.
            if (!same) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // Find the service's current track in the new playlist.
               int index = servicePlaylist.getCurrentIndex();
               // When our playlist and the service's differ field by field, the service's current
               // track is looked up in the new list. The stored index is tried first if it still
               // holds the same item, then equals(), then a case-insensitive URI match. If nothing
               // matches, the index stays -1 and the new list's current index is left as it was.
               if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  index = -1;
                  if (currentItem != null) {
                     if (newPlaylist.items != null) {
                        int size = newPlaylist.items.size();
                        for (int i = 0; i < size; i++) {
                           if (currentItem.equals(newPlaylist.items.get(i))) {
                              index = i;
                              break;
                           }
                        }
                     }
                     if (index == -1) {
                        String uri = currentItem.uri;
                        if (newPlaylist.items != null && uri != null) {
                           int size = newPlaylist.items.size();
                           for (int i = 0; i < size; i++) {
                              if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                 index = i;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes the service's playback state whenever the service has a
            // playlist, even when nothing differed.
            newPlaylist.playerState = audioService.getState();
         }
         // Reached whenever both the service and the new playlist are non-null and no mismatch
         // return happened. This includes the case where the service had no playlist at all.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   @Override
   public final void onTrackSelected(int position) {
      // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids encode the action (6 info, 1 ringtone, 2 notification sound, 3 alarm
            // sound, 4 share, 11 to 19 downloads and playback) and the item id is the track position; onContextItemSelected decodes
            // both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry is offered only on devices with telephony.
         if (allowRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (allowNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (allowAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
         // Downloads are offered only for cacheable tracks that are not live streams.
         if (item != null && item.isCacheable() && !item.trackType.isLive()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
         }
         menu.add(14, position, 0, R.string.audio_context_menu_play);
         menu.add(16, position, 0, R.string.audio_context_menu_pause);
         menu.add(17, position, 0, R.string.audio_context_menu_stop);
         menu.add(18, position, 0, R.string.audio_context_menu_rewind);
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_NEW_SOUND_SETTING) {
         // Write-settings is only the first step. Once it is granted, the stored request goes on
         // to the storage permission check; if it is still refused, the request is dropped.
         if (canWriteSettings()) {
            if (pendingRequestType != -1 && pendingTrackIndex != -1) {
               requestSoundPermission(pendingRequestType, pendingTrackIndex);
            }
         } else {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // An item id of -1 carries no track position, so the superclass handles it.
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      if (groupId == 6) {
         // Track info.
         if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
               pendingTrackInfoItem = selected;
               // Only the progress dialog is shown here; the fetch itself starts in
               // onPrepareDialog from pendingTrackInfoItem.
               showDialog(DIALOG_ID_GETTING_TRACK_INFO);
            }
         }
         return true;
      }

      switch (groupId) {
         case 1:
            if (allowRingtone) {
               // The write-settings permission is checked first; the storage permission is
               // requested only once it is granted.
               if (canWriteSettings()) {
                  requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
               } else {
                  requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
               }
            }
            break;

         case 2:
            if (allowNotificationSound) {
               if (canWriteSettings()) {
                  requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
               } else {
                  requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
               }
            }
            break;

         case 3:
            if (allowAlarmSound) {
               if (canWriteSettings()) {
                  requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
               } else {
                  requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
               }
            }
            break;

         case 4:
            if (allowShare) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null) {
                     String share = describeTrack(selected);
                     if (share.length() == 0) {
                        share = getString(R.string.listening_to, ActivityUtils.getActivityTitle(this, activityIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, share);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;

         case 11:
            // Download the track and play it when it's ready.
            if (playlist != null) {
               AudioItem selected = playlist.getItem(itemId);
               // Only cacheable, non-live items are downloaded.
               if (selected != null && selected.isCacheable() && !selected.trackType.isLive()) {
                  // Each PendingIntent gets its own request code from IdGenerator. With flags 0, a
                  // PendingIntent that differs only in extras and shares a request code resolves
                  // to the existing one, which keeps its old extras.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = selected.title;
                  // The play intent is not sent now. It is wrapped in a PendingIntent for the
                  // cache service, together with a PendingIntent that reloads this activity's
                  // playlist file.
                  Intent playIntent = new Intent("com.torvalin.lagubetrandpeto.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.torvalin.lagubetrandpeto.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.torvalin.lagubetrandpeto.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.torvalin.lagubetrandpeto.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.torvalin.lagubetrandpeto.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio615825_PlaylistManager.getPmPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.torvalin.lagubetrandpeto.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio615825_PlaylistManager.createLoadIntent(this, "Audio615825_playlist.json");
                  playIntent.putExtra("com.torvalin.lagubetrandpeto.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pendingPlay != null) {
                     // A bound cache service is called directly. Otherwise the same request goes
                     // to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                     if (cacheService != null) {
                        cacheService.download(selected.uri, false, true, pendingPlay);
                     } else {
                        Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pendingPlay);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12:
            // Download the track.
            if (playlist != null) {
               AudioItem selected = playlist.getItem(itemId);
               if (selected != null && selected.isCacheable() && !selected.trackType.isLive()) {
                  if (cacheService == null) {
                     Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                             null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.example.audioapp.extra.FROM_URI", selected.uri);
                     intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                     startService(intent);
                  } else {
                     cacheService.requestDownload(selected.uri);
                  }
               }
            }
            break;

         case 13:
            // Cancel a queued or running download.
            if (playlist != null && cacheService != null) {
               AudioItem selected = playlist.getItem(itemId);
               if (selected != null) {
                  AudioCacheService service = cacheService;
                  String uri = selected.uri;
                  if (service.currentCache != null && uri != null && uri.length() > 0) {
                     CacheItem.CacheState state = service.currentCache.getItemState(uri);
                     // A cancel is sent only for QUEUED or DOWNLOADING items. The intent carries
                     // the URI, the current time and the cache file name.
                     if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL",
                                null, service.getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                        intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", service.currentCacheName);
                        service.startService(intent);
                     }
                  }
               }
            }
            break;

         case 14:
         case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 16:
            // Pause the track if it is the current one.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               // Reached only when the chosen row is the current track of the playlist the service
               // is playing. Service autoplay is turned off before the pause or stop is sent.
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

         case 17:
            // Stop the track if it is the current one.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

         case 18:
            // Rewind the track to its start.
            if (audioService != null && playlist != null) {
               boolean changed = false;
               // For the service's current track, the service seeks to 0 and the cached position
               // is reset. For any other track only the cached position is reset, which needs a
               // bound cache service.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  }
                  changed = true;
               } else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case 19:
            // Delete the downloaded track.
            if (playlist != null) {
               AudioItem selected = playlist.getItem(itemId);
               if (selected != null) {
                  if (cacheService == null) {
                     Intent intent = new Intent("com.example.audioapp.AudioCache.action.DELETE",
                             null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.example.audioapp.extra.FROM_URI", selected.uri);
                     startService(intent);
                  } else {
                     cacheService.deleteItem(selected.uri);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio615825_activity_title);

      // Inflate the player controls.
      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id of the inflated layout's root instead of overriding it;
         // onToolbarSwatchReady looks the controls up by R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = findViewById(R.id.recycler);
      // setHasFixedSize assumes adapter changes never alter the RecyclerView's own size.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Find this activity's index in the activity class list.
      if (activityIndex == -1) {
         // The match is the entry whose package-prefixed form equals this class's full name.
         // activityIndex stays -1 if there is none.
         String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
         String name = getClass().getName();
         String prefix = getPackageName() + ".";
         int index = -1;
         for (int i = 0; i < classNames.length; i++) {
            if (name.equals(prefix + classNames[i])) {
               index = i;
               break;
            }
         }
         activityIndex = index;
      }

      boolean trackInfoPending;
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         // The key LastBad7Html must be spelled the same as in onSaveInstanceState.
         lastStatusHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            // A fetch that was under way also counts as pending track info, which changes the max
            // age used for loading below.
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no track to auto-play. The value is consumed by serviceConnection or
         // refreshList, whichever has both service and playlist first.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      startPlaybackPending = false;

      // While the playlist manager is busy, no new load or build starts; the playlist arrives
      // through PlaylistManagerReceiver.
      if (!Audio615825_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this);
         if (playlistExpandable) {
            refreshNeeded = true;
            // The max age is a day, or 0 while track info is showing or pending.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // Build the playlist from the track resources.
            Playlist.Builder builder = new Playlist.Builder(this);
            // The id and the four resource arrays match those in expandPlaylist, so both paths
            // describe the same playlist.
            builder.id = "Audio615825/playlist_0";
            builder.origin = Playlist.Builder.Origin.RESOURCES;
            Resources resources = getResources();
            builder.setTracks(resources.getStringArray(R.array.Audio615825_track_files),
                    resources.getStringArray(R.array.Audio615825_track_titles),
                    resources.getStringArray(R.array.Audio615825_track_descriptions),
                    resources.getStringArray(R.array.Audio615825_track_types));
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            // The saved shuffle and repeat modes are applied before build, so the list starts in
            // the remembered modes.
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the saved flags are kept.
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
         }
         if (Audio615825_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // The volume keys control media volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.attach(this, findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // -1 asks applyThemeColors to take the colors from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_ID_TRACKINFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  // Dismissing or cancelling the info dialog clears showingTrackInfo, so the
                  // dialog is not saved and shown again after recreation.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }

         case DIALOG_ID_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling stops the fetch and removes the dialog, so the next request builds
                  // a fresh one. With no task running, the dialog is only cancelled.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Initialize the sharing menu item if it's needed.
      if (showShareAction) {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Save the refresh item for later: if progress is set to run,
      // we need to wait until it has been created before we can start the spinner.
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressRunning) {
            startRefreshSpinner();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.attach(this, findViewById(R.id.contentAdLayout));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onDestroy() {
      // The info task is cancelled so its callback does not post dialog work for a destroyed
      // activity.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingTrackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * A menu item that starts an action is being selected.
    *
    * @param item The menu item that was selected.
    * @return true if the item was handled here.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      int id = item.getItemId();
      switch (id) {
         // The repeat mode menu items change the repeat mode setting.
         case R.id.repeat_mode_single:
         case R.id.repeat_mode_all:
         case R.id.repeat_mode_off:
            // Repeat items are handled only when a playlist exists; otherwise result stays false
            // and the superclass gets them.
            if (playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               if (id == R.id.repeat_mode_single) {
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
               } else if (id == R.id.repeat_mode_all) {
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               }
               setRepeatMode(repeatMode, null);
               result = true;
            }
            break;

         // The shuffle mode menu items change the shuffle mode setting.
         case R.id.shuffle_mode_off:
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = (id == R.id.shuffle_mode_off) ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
         }

         case R.id.goto_current_track:
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               recyclerView.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;

         case R.id.stop:
            // Stop the service.
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                       null,           // no track URI for this intent
                       this,
                       audioService.getClass());
               startService(intent);
            }
            result = true;
            break;

         case R.id.share: {
            // Sharing prefers the service's current track, then this playlist's current track,
            // then a generic message with the activity title.
            String share = "";

            // If we're playing, share what we're currently listening to.
            if ((audioService != null) && audioService.hasTrack()) {
               String title = audioService.getTitle();

               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                  share = getString(R.string.listening_to, title);
               }

               // Add the URI if it's a remote item.
               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.isRemote()) {
                  if (share.length() > 0) {
                     share += " ";
                  }
                  share += currentItem.uri;
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               AudioItem currentItem = playlist.getCurrentItem();
               share = describeTrack(currentItem);
            }

            // If we don't have anything to share, just send a generic message.
            if (share.length() == 0) {
               share = getString(R.string.listening_to, ActivityUtils.getActivityTitle(this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(intent);
            result = true;
            break;
         }

         case R.id.refresh:
            // The scroll position is saved first so restoreListScroll can return to it once the
            // expanded list arrives.
            saveListScroll();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

         default:
            break;
      }

      // We either did the action, or the parent will take care of it.
      return (result || super.onOptionsItemSelected(item));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListScroll();
      // It is set again in onRetainCustomNonConfigurationInstance when a configuration change
      // follows.
      retainingInstance = false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_ID_TRACKINFO:
            // The dialog view is reused, so every section sets its visibility explicitly: shown
            // when its text is non-empty, GONE otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
               final ScrollView scrollView;

               TextView titleView = trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  String titleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                  titleView.setText(titleText);
               }

               View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
               View artistLineView = trackInfoView.findViewById(R.id.artist_line);
               TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (artistHeadingView != null) {
                     artistHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (artistLineView != null) {
                     artistLineView.setVisibility(View.VISIBLE);
                  }
                  if (artistTextView != null) {
                     artistTextView.setText(trackInfoArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeadingView != null) {
                     artistHeadingView.setVisibility(View.GONE);
                  }
                  if (artistLineView != null) {
                     artistLineView.setVisibility(View.GONE);
                  }
                  if (artistTextView != null) {
                     artistTextView.setVisibility(View.GONE);
                  }
               }

               View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
               View albumLineView = trackInfoView.findViewById(R.id.album_line);
               TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (albumHeadingView != null) {
                     albumHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (albumLineView != null) {
                     albumLineView.setVisibility(View.VISIBLE);
                  }
                  if (albumTextView != null) {
                     albumTextView.setText(trackInfoAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeadingView != null) {
                     albumHeadingView.setVisibility(View.GONE);
                  }
                  if (albumLineView != null) {
                     albumLineView.setVisibility(View.GONE);
                  }
                  if (albumTextView != null) {
                     albumTextView.setVisibility(View.GONE);
                  }
               }

               View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
               View yearLineView = trackInfoView.findViewById(R.id.year_line);
               TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (yearHeadingView != null) {
                     yearHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (yearLineView != null) {
                     yearLineView.setVisibility(View.VISIBLE);
                  }
                  if (yearTextView != null) {
                     yearTextView.setText(trackInfoYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeadingView != null) {
                     yearHeadingView.setVisibility(View.GONE);
                  }
                  if (yearLineView != null) {
                     yearLineView.setVisibility(View.GONE);
                  }
                  if (yearTextView != null) {
                     yearTextView.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (shoutcastHeadingView != null) {
                     shoutcastHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLineView != null) {
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setText(trackInfoShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeadingView != null) {
                     shoutcastHeadingView.setVisibility(View.GONE);
                  }
                  if (shoutcastLineView != null) {
                     shoutcastLineView.setVisibility(View.GONE);
                  }
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setVisibility(View.GONE);
                  }
               }

               View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (descriptionHeadingView != null) {
                     descriptionHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLineView != null) {
                     descriptionLineView.setVisibility(View.VISIBLE);
                  }
                  if (descriptionTextView != null) {
                     descriptionTextView.setText(trackInfoDescription);
                     descriptionTextView.setVisibility(View.VISIBLE);

                     // Scroll to the saved location if needed
                     scrollView = trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll happens after the new text is laid out; ScrollView
                        // clamps scrollTo to the current content height.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeadingView != null) {
                     descriptionHeadingView.setVisibility(View.GONE);
                  }
                  if (descriptionLineView != null) {
                     descriptionLineView.setVisibility(View.GONE);
                  }
                  if (descriptionTextView != null) {
                     descriptionTextView.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case DIALOG_ID_GETTING_TRACK_INFO:
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
               // A live stream's status is fetched only when its URI differs from lastStatusHtml;
               // otherwise the dialog opens at once with an empty status.
               if (item.trackType.isLive()) {
                  // If the status contents haven't changed since last time, show what we have.
                  if (isNewStatusHtml(item.uri)) {
                     // Start a task to get the stream status.
                     pendingTrackInfoItem = item;
                     StreamInfoTask.InfoFetchCallback callback = new StreamInfoTask.InfoFetchCallback() {
                        @Override
                        public void statusReceived(String streamUri, StreamStatus status) {
                           showTrackInfo(item, status);
                        }
                     };
                     StreamInfoTask streamTask = new StreamInfoTask(callback);
                     infoTask = streamTask;
                     streamTask.execute(item.uri);
                  } else {
                     showTrackInfo(item, StreamStatus.empty());
                  }
               } else {
                  pendingTrackInfoItem = item;

                  // Create a callback and invoke it via a task to get the track info.
                  InfoFetchCallback callback = new InfoFetchCallback() {
                     @Override
                     public void trackInfoReceived(String uri, int statusCode, AudioTrackInfo trackInfo) {
                        showTrackInfo(item, null);
                     }
                  };
                  if (item.isAsset()) {
                     LocalInfoTask localTask = new LocalInfoTask(callback);
                     infoTask = localTask;
                     try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // For example, folder music and URI a.mp3 open the asset path music/a.mp3.
                        // A null or empty folder opens the URI as is.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        localTask.execute(getAssets().openFd(path));
                     } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset can't be opened, the fetch is dropped and the dialog still
                        // opens, with an empty status.
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(item, StreamStatus.empty());
                              }
                           });
                        }
                     }
                  } else {
                     MetadataTask metadataTask = new MetadataTask(callback);
                     infoTask = metadataTask;
                     metadataTask.execute(item.uri);
                  }
               }
            } else {
               // With no item there is nothing to fetch. The progress dialog is removed by a
               // posted call, which runs after this method returns.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        // Dismiss the progress dialog.
                        Audio615825.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;

         default:
            break;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Make sure the correct shuffle mode and repeat modes are indicated.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
         if (shuffleSubmenu != null) {
            // The check marks use the same saved-first lookup as the buttons, so the menu and the
            // icons agree.
            int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem menuItem = shuffleSubmenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatSubmenu = repeatItem.getSubMenu();
         if (repeatSubmenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }
            MenuItem menuItem = repeatSubmenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * {@inheritDoc}
    */
   @TargetApi(Build.VERSION_CODES.M)
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Whatever the code, both pending fields are cleared after the switch, including for codes
      // passed to the superclass.
      switch (requestCode) {
         case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            // Leave unknown request IDs to a super class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // We processed the cached request parameters, so clear them.
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Checks with the playlist manager whether our playlist should be expanded or reloaded.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.resume();
         // An EXPANDED status triggers a new expansion request; a SAVED status reloads the file
         // with the 24-hour max age.
         LoadStatus status = Audio615825_PlaylistManager.readStatus(this);
         if (status == LoadStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == LoadStatus.SAVED) {
            // Check to see if our playlist has expired.
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Retains our current instance for use via getLastCustomNonConfigurationInstance.
    *
    * @return The object to retain.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Save task info if any to restore if recreated.
      if (pendingTrackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", lastStatusHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // If the info dialog is displayed, remember any scroll position in the text.
      if (showingTrackInfo && (trackInfoView != null)) {
         // The scroll offset is read only while the dialog is up. Otherwise the last value stays
         // in trackInfoScrollY but is not written.
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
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

      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service.
      if (!serviceBound && !bindRequested) {
         // Indicate we have started a bind (but not completed it).
         bindRequested = true;

         Intent intent = new Intent("com.torvalin.lagubetrandpeto.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.torvalin.lagubetrandpeto.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // AudioService broadcasts.
      if (audioReceiver == null) {
         // Each receiver is registered at most once per start and is unregistered and nulled in
         // onStop, so a repeated onStart does not register it twice.
         IntentFilter filter = new IntentFilter("com.torvalin.lagubetrandpeto.broadcast.STATE_CHANGED");
         filter.addAction("com.torvalin.lagubetrandpeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.torvalin.lagubetrandpeto.broadcast.POSITION_CHANGED");
         filter.addAction("com.torvalin.lagubetrandpeto.broadcast.TRACK_CHANGED");
         filter.addAction("com.torvalin.lagubetrandpeto.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      // SetRingtoneService broadcasts.
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.torvalin.lagubetrandpeto.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.torvalin.lagubetrandpeto.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // PlaylistManager broadcasts.
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Make sure our UI is up-to-date.
      refreshPlaybackUi();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onStop() {
      super.onStop();

      // Save the playlist unless the playlist manager is busy with it.
      if (playlistExpandable && !Audio615825_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Stop any cache syncing that is taking place.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from the audio service, also when the bind has not connected yet.
      if (serviceBound || bindRequested) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregister broadcast receivers.
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so the next refresh looks them up again in the current layout.
      titleView = null;
      seekBar = null;

      // Make sure the refresh spinner isn't running.
      stopRefreshSpinner();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
      // -1 means no primary color. Since -1 is also 0xFFFFFFFF, opaque white can't be passed as a
      // primary color.
      if (primaryColor != -1) {
         // We got a primary color. Keep it for later.
         toolbarColor = primaryColor;
         LinearLayout layout = findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(secondaryColor);
   }

   /**
    * Called when the user is about to leave the activity; nothing to do here.
    */
   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isParentReachable() {
      return parentNavigator.canReach(this, "material");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Playlist manager broadcast receiver.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_LOADED"
                 .equals(action);
         boolean useOurPlaylist = true;
         if (loaded) {
            // Our playlist is pushed to the service afterwards only when a service exists and has
            // either no playlist or one that matches ours. A service on another list is left
            // alone.
            if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               useOurPlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio615825_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               // The loaded playlist's own modes are overwritten with the remembered ones.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               if (cacheBound) {
                  startCacheSync();
               }
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // A loaded playlist is saved again right away. The expanded one is not, because the
               // expand request already sets SAVE_AFTER_EXPANDING.
               savePlaylist();
               if (useOurPlaylist) {
                  // useOurPlaylist can only be true here when audioService is non-null.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlayingThisPlaylist()
                       && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinkTimer();
               }
            }
            return;
         }
         // A playlist that could not be loaded is rebuilt by expansion.
         if ("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }
         if ("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               useOurPlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio615825_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               if (cacheBound) {
                  startCacheSync();
               }
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (useOurPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner stops even when no expanded playlist is available.
            stopRefreshSpinner();
            return;
         }
         if (!"com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // LoadStatus.
               LoadStatus status = LoadStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Cache service broadcast receiver.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      /**
       * "This method is called when the BroadcastReceiver is receiving an Intent broadcast."
       *
       * @param context The Context in which the receiver is running.
       * @param intent  The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Service broadcast receiver.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * "This method is called when the BroadcastReceiver is receiving an Intent broadcast."
       *
       * @param context The Context in which the receiver is running.
       * @param intent  The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Only handle events while the service is playing our playlist.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         // Handle this broadcast depending on its type.
         if ("com.torvalin.lagubetrandpeto.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.torvalin.lagubetrandpeto.extra.STATE");
            intent.getIntExtra("com.torvalin.lagubetrandpeto.extra.PLAYER_TYPE", 0);

            // Get enum for state and update UI as needed.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            // The state comes from valueOf on the STATE extra, which throws NullPointerException
            // if the extra is missing and IllegalArgumentException if it is unknown.
            switch (state) {
               case Preparing:
                  // Show track title.
                  if (audioService != null) {
                     setTrackTitle(audioService.getTitle());
                  }
                  // Preparing already shows the pause button and stops blinking, before any sound
                  // starts.
                  updatePlayPauseButtons(true);
                  stopBlinkTimer();

                  // Clear the seek bar and show the zero time.
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  // Clear text and seek bar.
                  if (seekBar == null) {
                     seekBar = findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinkTimer();
                  // The title is blanked unless it is the no_track text, which is kept.
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinkTimer();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinkTimer();
                  break;

               default:
                  break;
            }

            // Every state change redraws the list so the row markers follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.torvalin.lagubetrandpeto.broadcast.POSITION_CHANGED".equals(action)) {
            // Update seek bar to indicate new play position.
            if (seekBar != null) {
               // Without a seek bar the position update is dropped.
               int seekPosition = intent.getIntExtra("com.torvalin.lagubetrandpeto.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         } else if ("com.torvalin.lagubetrandpeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Update track title depending on what was passed in.
            String nowPlaying;

            String msg = intent.getStringExtra("com.torvalin.lagubetrandpeto.extra.NOW_PLAYING_TEXT");
            if ((msg != null) && (msg.length() != 0)) {
               nowPlaying = msg;

               // If we are showing an error while stopped, don't replace it.
               if (audioService != null) {
                  if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                     }
                  }
               }
            } else {
               nowPlaying = getString(R.string.no_track);
            }

            setTrackTitle(nowPlaying);
         } else if (!"com.torvalin.lagubetrandpeto.broadcast.TRACK_CHANGED".equals(action)
                 && "com.torvalin.lagubetrandpeto.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.torvalin.lagubetrandpeto.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Ringtone setup broadcast receiver.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      /**
       * "This method is called when the BroadcastReceiver is receiving an Intent broadcast."
       *
       * @param context The Context in which the receiver is running.
       * @param intent  The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.torvalin.lagubetrandpeto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.torvalin.lagubetrandpeto.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Set the track title shown in the player controls.
    *
    * @param title The title to show.
    */
   private void setTrackTitle(String title) {
      // statusText is kept even when the view is missing. It is saved in onSaveInstanceState and
      // checked elsewhere to see whether the no_track text is showing.
      statusText = title;
      if (titleView == null) {
         titleView = findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Starts a request to the PlaylistManager to expand our playlist from its resources.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
              "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.action.EXPAND",
              null, getApplicationContext(), Audio615825_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.id = "Audio615825/playlist_0";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      if (playlist != null) {
         builder.currentIndex = playlist.getCurrentIndex();
         builder.position = playlist.position;
      }
      // A playlist with the same id, modes, owner, current track and position is placed as the
      // manager's current playlist before the request is sent.
      Audio615825_PlaylistManager.setCurrentPlaylist(builder.build());

      // Specify the resource IDs of the files and titles the playlist manager uses to expand our playlist.
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615825_track_files);
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615825_track_titles);
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615825_track_descriptions);
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615825_track_types);

      // Specify the file the playlist will be saved to.
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILENAME", "Audio615825_playlist.json");

      // Save our new playlist to the file when it is ready.
      intent.putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Start the service.
      startService(intent);

      // Start the refresh spinner (won't actually run right now if the menu isn't ready yet).
      startRefreshSpinner();
   }

   /**
    * Shows our playlist in the list, and starts pending playback.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }

      // Get or create the adapter.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // The adapter is created once; later calls only swap its playlist.
      if (adapter == null) {
         // Create the adapter and initialize it from the playlist.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      } else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlist);
         }
      }

      // Move to the saved scroll position.
      restoreListScroll();

      // Start playback if it was requested.
      if ((playlist != null) && (audioService != null)) {
         // Auto-play runs only when the service is active, or paused on another playlist; a
         // service paused on this playlist keeps its track. autoPlayTrack is cleared either way.
         if (autoPlayTrack >= 0) {
            boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            if (startPlaybackPending) {
               boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
               if (audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                  playTrackAt(0);
               }
            } else {
               return;
            }
         }
         startPlaybackPending = false;
      }
   }

   /**
    * Applies the accent and secondary colors to the player controls.
    *
    * @param secondaryColor The color to use, or -1 to take it from the toolbar theme.
    */
   private void applyThemeColors(int secondaryColor) {
      // With -1 the accent comes from the toolbar theme's primary color; with no toolbar theme,
      // the accent keeps its previous value. The secondary color is the theme's secondary color,
      // falling back to the accent.
      if (secondaryColor == -1) {
         int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (attr != 0) {
            secondaryColor = ThemeUtils.readPrimaryColor(ThemeUtils.obtainTheme(this, attr));
            this.accentColor = secondaryColor;
         }
      } else {
         this.accentColor = secondaryColor;
      }
      this.secondaryColor = this.accentColor;

      // Derive the secondary color from the toolbar theme if there is one.
      int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
         this.secondaryColor = ThemeUtils.readSecondaryColor(ThemeUtils.obtainTheme(this, attr), this.accentColor);
      }

      // Play, pause, prev, next, the title and both times use the accent; the shuffle and repeat
      // indicators use the secondary color.
      ImageView imageView = findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }
      textView = findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }
      imageView = findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }
   }

   /**
    * Sets the given track as the system sound for the requested sound type.
    *
    * @param trackIndex The index of the item.
    * @param type       The system sound type.
    */
   private void setAsSound(int trackIndex, int type) {
      // Checks run in order: mounted external storage, a playlist, a valid item, not a live
      // stream, and telephony for ringtones. Each failure shows its own toast.
      if (isExternalStorageMounted()) {
         // Get the audio item at the given index.
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               // A live stream can't be used as a system sound.
               if (item.trackType.isLive()) {
                  Toast.makeText(
                          this,
                          getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                          Toast.LENGTH_LONG
                  ).show();
                  return;
               }

               // A ringtone can't be set on a device without telephony.
               boolean canSetRingtone = true;
               if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                  canSetRingtone = false;
               }

               // Send an intent to the SetRingtoneService.
               if (canSetRingtone) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  // The item, the playlist folder and the sound type go to SetRingtoneService; its
                  // result comes back as a RINGTONE_SET or ERROR broadcast.
                  intent.putExtra("com.torvalin.lagubetrandpeto.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.torvalin.lagubetrandpeto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.torvalin.lagubetrandpeto.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         // Show an error.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Sets the current time, shown on the left side of the seek bar.
    *
    * @param timeText The formatted time.
    */
   private void setCurrentTime(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Sets the total time, shown on the right side of the seek bar.
    *
    * @param timeText The formatted time.
    */
   private void setTotalTime(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Goes to the requested track in the playlist and starts it playing.
    *
    * @param position The zero-based index in the list.
    */
   private void playTrackAt(int position) {
      // Set the item as current in the playlist.
      if (playlist != null) {
         // The current index is set before the service gets the playlist, so the list and the play
         // intent agree on the track.
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter. Without an adapter, an item or a service, only the index
      // changes.
      AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
      if ((item != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(
                 audioService.getPlayAction(),
                 null,
                 this,
                 audioService.getClass()
         );
         intent.putExtra("com.torvalin.lagubetrandpeto.extra.TRACK_INDEX", position);
         startService(intent);

         // Cleared so the next title update looks the view up again.
         titleView = null;

         // Bind to the service if we aren't bound yet; else update the UI.
         if (!serviceBound) {
            // If not bound yet, the play intent itself is used for binding, and the connection
            // callback then refreshes the UI.
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Brings the cache states of the list's items up to date.
    */
   private void startCacheSync() {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio615825.this;
      cacheSyncTask.execute();
   }

   /**
    * CacheSyncTask brings the cache status of the playlist's items up to date with the
    * external storage and the playback state of the service.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Created fresh for each run; an AsyncTask can be executed only once.
       */
      CacheSyncTask() {
      }

      /**
       * Synchronizes the cache status of all items in the playlist.
       *
       * @return Whether the list needs to be refreshed.
       */
      @Override
      protected final Object doInBackground(Object[] notUsed) {
         // Runs on a background thread and reads the activity's fields directly, so activity must
         // be set before execute(). cancel(true) from onStop ends the loops at the next item,
         // because each iteration checks isCancelled().
         Playlist currentPlaylist = activity.playlist;
         boolean needRefresh = false;
         if ((currentPlaylist != null) && (activity.cacheService != null)) {
            boolean externalStorageReady = false;
            String state = Environment.getExternalStorageState();
            // Read-only mounts also count here, since only file existence is checked.
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
               externalStorageReady = true;
            }
            // Queued downloads are requested only while on Wi-Fi.
            boolean connected = ConnectivityUtils.isOnWifi();
            if (activity.audioService != null) {
               boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service is on another playlist, AudioItem.empty() is used and isMatch is
               // never acted on.
               AudioItem currItem = (isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; (i < count) && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String itemUri = item.uri;
                     // URIs are compared after normalizeUri, ignoring case.
                     boolean isMatch = (currItem != null) &&
                             (item.uri != null) && (currItem.uri != null) && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currItem.uri));

                     // Fix the locked state of cached items whose files have gone or come back.
                     if (activity.cacheService.containsItem(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                        // A locked item whose file is gone is unlocked. A DOWNLOADED item is
                        // locked if its file exists and reset to NONE if not; both cases mark the
                        // list for refresh.
                        if (cacheItem.locked) {
                           boolean found = externalStorageReady &&
                                   (activity.cacheService != null) &&
                                   (cacheItem.itemName != null) &&
                                   (cacheItem.itemName.length() > 0) &&
                                   (new File(activity.cacheService.getItemPath(cacheItem.itemName))).exists();
                           if (!found) {
                              activity.cacheService.setItemLocked(itemUri, false);
                              needRefresh = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean found = externalStorageReady &&
                                   (activity.cacheService != null) &&
                                   (cacheItem.itemName != null) &&
                                   (cacheItem.itemName.length() > 0) &&
                                   (new File(activity.cacheService.getItemPath(cacheItem.itemName))).exists();
                           if (found) {
                              activity.cacheService.setItemLocked(itemUri, true);
                           } else {
                              activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                           }
                           needRefresh = true;
                        }

                        // Request queued downloads when connected, and stop items that
                        // are no longer being played.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
                           if (item.isCacheable() && !item.trackType.isLive()) {
                              activity.cacheService.requestDownload(item.uri);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                           // A row still marked PLAYING or STREAMING that is no longer the
                           // service's track is set to STOPPED.
                           if (!isPlayingPlaylist || !isMatch) {
                              activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                              needRefresh = true;
                           }
                        }
                     }

                     // Update the item we are currently playing, streaming or pausing.
                     if (isPlayingPlaylist && isMatch) {
                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; any other service state leaves it unchanged.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                           }
                           needRefresh = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                           needRefresh = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only fix the locked state of the cached items.
               int count = activity.playlist.size();
               // Without a service only the lock state is fixed. needRefresh is set only when an
               // item actually changed, because the unchanged cases continue first.
               for (int i = 0; (i < count) && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String itemUri = item.uri;
                     if (activity.cacheService.containsItem(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                        if (cacheItem.locked) {
                           boolean found = externalStorageReady &&
                                   (activity.cacheService != null) &&
                                   (cacheItem.itemName != null) &&
                                   (cacheItem.itemName.length() > 0) &&
                                   (new File(activity.cacheService.getItemPath(cacheItem.itemName))).exists();
                           if (!found) {
                              activity.cacheService.setItemLocked(itemUri, false);
                           } else {
                              continue;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean found = externalStorageReady &&
                                   (activity.cacheService != null) &&
                                   (cacheItem.itemName != null) &&
                                   (cacheItem.itemName.length() > 0) &&
                                   (new File(activity.cacheService.getItemPath(cacheItem.itemName))).exists();
                           if (found) {
                              activity.cacheService.setItemLocked(itemUri, true);
                           } else {
                              activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                           }
                        } else {
                           continue;
                        }
                        needRefresh = true;
                     }
                  }
               }
            }
         }
         return needRefresh;
      }

      /**
       * Refreshes the list if any item changed.
       *
       * @param result Whether the list needs to be refreshed.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean needRefresh = (Boolean) result;
         // The result is unboxed, so doInBackground must return a Boolean. Nothing is redrawn
         // after a cancel.
         if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }

      // The activity whose playlist is synchronized.
      Audio615825 activity;
   }
}
