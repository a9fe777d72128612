/*
 * Runs a playlist screen whose track list, controls, seek bar and time labels follow a bound
 * AudioService, while a bound AudioCacheService records which tracks are downloaded. The list is
 * built straight from resource arrays, or by Audio418840_PlaylistManager, a service started with
 * LOAD, EXPAND or SAVE intents whose local broadcasts PlaylistManagerReceiver turns into a new
 * list and reconciles with the player's list. AudioServiceReceiver maps playback broadcasts onto
 * the UI, and CacheSyncTask reconciles cache entries in the background. Context menus set sounds
 * through a write-settings step, a storage-permission step and SetRingtoneService, or fetch
 * metadata into dialog 3 and then dialog 2. onStart binds and registers; onStop saves, unbinds and
 * unregisters.
 */
package com.mivorio.dev752692.app851250;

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

public class Audio418840 extends MivorioActivity implements
                    View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the activity uses the "material" style.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
    private static boolean sharedFlag = true;

    /**
     * Builds the name by lowercasing "Audio" and appending "_event", so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Set while the activity instance is retained across a configuration change
    private boolean retainingInstance;
    /**
     * Set by onToolbarSwatchReady when a palette color arrives (any value but -1) and used there
     * as the background of the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next and the title and time labels; applyThemeColors at the
     * end of onCreate replaces this initial value, and updateShuffleIndicator and
     * updateRepeatIndicator reuse it for a mode that is on.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme color and accentColor.
     */
    private int iconTint = -536870913;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * The activity's list, which may be the very object the service plays, since
     * onServiceConnected swaps in the service's list when the two match. It stays null until
     * onCreate builds it from resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
     * delivers one.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the visible
     * toast instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and both share paths pass it to
     * AppInfo.getName for the fallback text.
     */
    int themeIndex = -1;

    /**
     * Registers the three receivers in onStart and removes them in onStop; the broadcasts they
     * receive stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Binding is asynchronous, so
     * code here checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once connected; bindPending is raised before bindService so that
     * onStart does not begin another bind while one is in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the list goes
     * through the playlist manager (load, expand, save) and the refresh action is offered; when
     * false onCreate builds the list in place. It is saved and restored with the instance state.
     */
    private boolean playlistExpandable;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blink step run by BlinkTimer: flips the current-time label between visible and
            // invisible on each tick. startBlinker begins it when playback is paused, and
            // showCurrentTime stops it and makes the label visible again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility that the next blink tick applies; toggled after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread while the activity is constructed, so runnables posted to it from
     * task callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The running CacheSyncTask; startCacheSync cancels the previous one before replacing it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Null while not registered: onStart creates and registers it, onStop unregisters and clears
     * it, which keeps one registration per started period. The other two receiver fields follow
     * the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index passed in the launching intent under "AutoPlayTrack", -1 when absent. Whichever
     * of refreshList and onServiceConnected first sees both a list and a bound service acts on it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once list and service are both ready; onCreate sets it false, and
     * refreshList and onServiceConnected act on it and clear it.
     */
    private boolean autoPlayPending;

    // Current track info
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text of dialog 2. showTrackInfo fills
     * them, onPrepareDialog copies them into trackInfoView, and they travel through the saved
     * instance state so the dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Stream URL whose last metadata query returned nothing; later stream queries for the same URL
     * skip the network and show empty info. volatile so a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Item whose metadata is being fetched for dialog 3. onSaveInstanceState stores it as a
     * parcelable so the pending fetch survives recreation; showTrackInfo, cancelling the progress
     * dialog and fetch failures clear it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. Result callbacks act only while it is non-null and not cancelled, so
     * nulling or cancelling it makes a late result be dropped.
     */
    TrackInfoTask pendingTask;
    /**
     * True while dialog 2 is open; cleared by its OK button and by cancelling it, and saved with
     * the instance state.
     */
    boolean showingTrackInfo;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusNotifier activeLoaderTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, takes the service out of the LocalBinder's serviceRef, selects
            // "audio_cache.dat", asks it to load this screen's own cache file, then starts a cache
            // sync so row states reflect the cache as soon as it is available.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Audio418840_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeLoaderTask = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Refresh item of the options menu; null until the menu is built and whenever
     * needRefreshAction is false. showRefreshProgress swaps its action view for a ProgressBar.
     */
    private MenuItem refreshMenuItem;

    /**
     * needRefreshAction decides whether the refresh item stays in the menu; progressPending
     * remembers a progress request made before the item existed, which onCreateOptionsMenu applies
     * later. Both survive recreation.
     */
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to tell a real title from the placeholder, and it is
     * saved across recreation.
     */
    private String statusText;

    /**
     * Switches for the context-menu entries and the share action; they are read both when the
     * context menu is built and when one of its items is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Request code (1 to 3) and list position carried across the asynchronous permission steps; -1
     * in either means nothing is pending. They are read back in the dialog listeners,
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm. position carries the playlist
     * position of the chosen item and is passed on as the index argument of applySoundChoice.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Stored before any branch so the rationale dialog and the permission callback can find
        // the request again.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        // Not granted yet: ask the system directly, or first explain why when Android reports that
        // a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // pendingPermissionRequest and pendingPermissionPosition are reset in onRequestPermissionsResult.

            } else {
                // OK re-issues the request with the stored code; Cancel, any other button and
                // dismissal clear the pending pair so no stale choice is applied later.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio418840.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted, so the choice is applied at once: code 1 maps to TYPE_RINGTONE,
                // 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM, and any other code applies nothing.
                case 1:
                    applySoundChoice(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySoundChoice(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySoundChoice(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Nothing is pending any more once the choice has been handed on.
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a stream, and, for a ringtone only, that the device has a phone; the first
     * failing check shows a toast and stops. Otherwise the item, the list folder and the sound
     * type go to SetRingtoneService, which reports back through the broadcasts SetRingtoneReceiver
     * listens for. Example: index 5 on a three-item list fails isValidIndex and gives the
     * could-not-get-item toast.
     */
    private void applySoundChoice(int index, final int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws for any type but the three RingtoneManager constants; the
            // callers shown pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(index)) {
            selectedItem = playlist.getItem(index);
        }

        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure that item is not live stream--we do not support setting ringtone, etc. to a live stream.
        if (selectedItem.playbackType.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure that we have phone if setting ringtone
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev752692.app851250.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev752692.app851250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev752692.app851250.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives OK and Cancel and tells them apart by the button constant;
        // the cancel listener covers back presses and outside touches, which press no button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Looks the view up lazily and caches it; if the layout has no such view the text is dropped.
     * setTrackTitle and setTimeCurrent follow the same pattern.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view check, so saved state and title comparisons see the text even
        // when no view is present.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // False for a null URL; true when the URL differs from lastBadUrl, including when no bad
        // URL is recorded. Example: lastBadUrl "a" and url "b" give true, url "a" gives false.
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound, the URI is non-empty and the file at the path
        // the service maps it to exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    void showTrackInfo(final AudioItem item, final AudioEntry entry) {
        // Clears the pending fetch first, so the progress dialog's cancel listener, which acts
        // only while pendingTask is set, does nothing from now on.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted so that removing dialog 3 and showing dialog 2 happen in order on the
            // handler's thread, whichever thread the caller is on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss our ProgressDialog
                    removeDialog(3);

                    // Stream data is present when the entry is neither null nor the shared empty
                    // instance, compared by reference. The title then gains the stream description
                    // after two line separators, and the status block lists online or offline,
                    // current listeners against the limit, peak, maximum and bitrate, one per
                    // line. Artist, album and year are blanked so their sections stay hidden.
                    if (entry != null && entry != AudioEntry.empty()) {
                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (entry.getDescription().length() > 0) {
                            trackInfoTitle += eol + eol + entry.getDescription();
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        String status = getString(entry.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                entry.currentListeners, entry.listenerLimit) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                entry.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                entry.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                entry.bitrate);
                    } else {
                        // Without stream data only title and description can show; blank fields
                        // make onPrepareDialog hide the other sections.
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }

                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills trackInfoView only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Drops the pending fetch, as showTrackInfo does, so no late result is applied.
     */
    static void clearTrackInfoLoading(Audio418840 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    static void bindTrackInfoFields(Audio418840 activity) {
        // Resets only the scroll offset, so the next dialog 2 opens at its top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Drops an earlier info dialog, so the next showDialog(2) builds it for the new info.
     */
    static void prepareTrackInfoDialog(Audio418840 activity) {
        activity.removeDialog(2);
    }

    /**
     * The track-info step (dialog 3) of a screen that shows it through its own objects: a
     * stream's status goes to onStatus, a stream that gave nothing before to onNoInfo, the tags
     * of an asset or a remote file to onTags; a failed fetch, or an asset that cannot be opened,
     * ends in onFailure. As in onPrepareDialog, cancelling the progress drops a late result.
     */
    void fetchTrackInfo(AudioItem item, TrackInfoFetcher.ResultCallback onStatus,
                        final DialogCallback onTags, Runnable onNoInfo, final Runnable onFailure) {
        // Recorded first so onSaveInstanceState keeps it while the fetch runs.
        pendingItem = item;
        // A failure drops the pending fetch too, so it is not started again after recreation.
        Runnable failed = new Runnable() {
            @Override
            public void run() {
                clearTrackInfoLoading(Audio418840.this);
                onFailure.run();
            }
        };
        // Streams go to TrackInfoFetcher unless this URL last returned nothing, in which case
        // onNoInfo is posted and no request is made; the method returns here in both cases.
        if (item.playbackType.isStream()) {
            if (isDifferentFromLastBad(item.url)) {
                TrackInfoFetcher task = new TrackInfoFetcher(onStatus, failed);
                pendingTask = task;
                task.execute(item.url);
            } else {
                handler.post(onNoInfo);
            }
            return;
        }
        // Files report their tags through a TrackInfoTask listener that forwards entry.tags to
        // onTags.
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(AudioEntry entry) {
                onTags.onComplete(entry.tags);
            }
        };
        // Assets are opened by the path item.assetPath builds from the list folder; if opening
        // throws IOException the failure runnable is posted, which clears the pending state before
        // calling onFailure.
        if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
                task.execute(getAssets().openFd(item.assetPath(playlist.folder)));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(failed);
            }
        } else {
            // Any other file is fetched by its URL.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            pendingTask = task;
            task.execute(item.url);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins, with SEQUENTIAL as the default string. Enum.valueOf never
        // returns null and throws IllegalArgumentException for an unknown name, so the fallback
        // below runs only when getAudioPreferences returns null; it then takes the activity list's
        // mode, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getServiceShuffleMode();
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies the mode to the activity list first, shuffling it when SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service list gets the mode too, but is reshuffled only when sameContent says it
        // differs from the activity list; when they hold the same tracks the shuffle done above
        // stands.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.sameContent(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Then the indicator, the stored preference and the optional toast; commit writes the
        // preference synchronously on this thread.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty toastText, as the menu handlers pass, shows nothing.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update shuffle toggle
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        // SHUFFLE only changes the tint to accentColor and keeps the current drawable; every other
        // mode resets the shuffle drawable and the muted iconTint.
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getServiceRepeatMode();
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service takes the mode through its setter and the activity list through its field;
        // indicator, preference and toast then follow as in setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update repeat toggle
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF uses the plain repeat icon with the muted tint, ALL_TRACKS the same icon in
            // accentColor, ONE_TRACK the repeat-one icon in accentColor.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * This file holds the shuffle and repeat modes, while the list position lives in
     * getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        // Opened in private mode under a fixed name, so every instance of this activity reads and
        // writes the same mode values.
        return getSharedPreferences("com.mivorio.dev752692.app851250.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isParentReachable() {
        // Reports whether the shared helper finds the "material" style on this activity.
        return sharedHelper.hasStyle(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio418840_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in order: inflate the controls and wire their clicks, set up the list, restore
        // saved state, read the launch intent, obtain a playlist, then set the volume stream, ad,
        // display rotation and theme colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio418840_activity_title);

        // Inflate music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The stub gets the controls layout and NO_ID as inflated id, so the inflated root keeps
        // its own id, which onToolbarSwatchReady later looks up; if inflate yields nothing the
        // stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility later; each control sends its clicks to onClick.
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton loop = findViewById(R.id.indicator_repeat);
        if (loop != null) {
            loop.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, which lets it
        // skip re-measuring itself when the list changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; a value already set is kept.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        boolean restoredTrackInfo = false;

        if (savedInstanceState != null) {
            // restoredTrackInfo becomes true when dialog 2 was open or a fetch for dialog 3 was
            // pending; either makes the playlist load below use a maximum age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            // The key names must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored title text is pushed to the view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Init
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1 when the intent lacks it, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle this instance starts the work itself; while it is
        // still loading or expanding, its result broadcast is awaited and only the flags and
        // progress are set here.
        if (!Audio418840_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio418840_track_types, R.array.Audio418840_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Saved lists up to one day old are accepted; with track info showing or pending
                // the age passed is 0.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays, with the stored shuffle and repeat modes and the
                // class name as list id, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio418840/playlist_851250_752692_418840";
                builder = builder.setResources(this, R.array.Audio418840_track_files, R.array.Audio418840_track_titles, R.array.Audio418840_track_descriptions, R.array.Audio418840_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {

            if (savedInstanceState == null) {
                // New instance of activity
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio418840_track_types, R.array.Audio418840_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows the progress spinner, or defers it until the menu
            // exists.
            if (Audio418840_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume up/down will control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette color yet, so accent and tints are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The super call comes first so the view hierarchy and managed dialogs are saved before
        // these keys.
        super.onSaveInstanceState(savedInstanceState);

        // Preserve "pending" state of track info/getting track info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and playback state are written on every pause, before the activity is
        // stopped.
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this on a configuration change between onStop and onDestroy, so the
        // flag is true while that teardown runs.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloaded each start so preference changes made elsewhere apply.
        playerType = PodcastPreferences.getPlaybackType(this);

        // AudioService is bound at most once until onStop clears the flags; BIND_AUTO_CREATE
        // creates the service if it is not running, and the START action and player type 0 travel
        // in the bind intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev752692.app851250.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev752692.app851250.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, which keeps the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev752692.app851250.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev752692.app851250.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev752692.app851250.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev752692.app851250.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev752692.app851250.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev752692.app851250.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev752692.app851250.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from what the service reports; if it is not bound yet they show the
        // stopped state until onServiceConnected redraws them.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed lists react: the ad is refreshed, a finished expansion is fetched again
        // with expandPlaylist, and a saved list is loaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio418840_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager reports it is already saving or expanding.
        if (playlistExpandable && !Audio418840_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled and dropped before the services it reads are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting is released as well, so the next start binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unbound on every stop to match the bind made in every onStart.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped view references are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Clears both the spinner and any deferred progress request.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its callback, which checks isCancelled, does not show
        // a dialog on a finished activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {

        // Stores the pending request, then asks whether to open the system write-settings screen
        // for this package; onActivityResult with code 50 continues to the storage permission.
        // Cancel and dismissal clear the pending pair.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev752692.app851250"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Negative
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) no special permission exists, so the result is true; from
        // then on Settings.System.canWrite decides.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasPhone() {
        // Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
        // manager also counts as a phone.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void applyThemeColors(int color) {
        // -1 means derive: the contrast color of the toolbar theme's color becomes the accent, and
        // if the theme attribute is unset (id 0) the current accent is kept. Any other value is
        // taken as the accent directly.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // iconTint starts as the accent and, when a toolbar theme exists, becomes a muted mix of
        // the theme color and the accent.
        iconTint = accentColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconTint = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, themeId), accentColor);
        }

        // Play, pause, previous, next and the title and time labels take the accent; the two
        // indicators take the muted tint until updateShuffleIndicator or updateRepeatIndicator
        // recolor them for a mode that is on.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView loop = findViewById(R.id.indicator_repeat);
        if (loop != null) {
            loop.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        // A palette color of -1 leaves the bar background alone; colorDark goes to
        // applyThemeColors, where -1 again means derive from the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorDark);
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display strings; anything else throws
        // IllegalArgumentException.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts, appends the URL after a
        // space for remote items, or uses the URL alone when there is no title, then wraps the
        // result in the listening_to string. Example: title "Song", no album, artist "Band", year
        // "1999" gives "Song (Band, 1999)"; a null item wraps an empty text.
        String text = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (haveArtist) {
                            text += artist;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // Replace @string/listening_to with the track name
        String listeningTo = getString(R.string.listening_to, text);
        return listeningTo;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when none is fully visible, in the
            // activity's own preferences, where refreshList scrolls back to it; with a list, its
            // playback state name and current index are stored too.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 restarts
        // the metadata fetch for pendingItem each time it is shown.
        switch (id) {
            // Track info
            case 2:
                // Skipped when the dialog is not flagged as showing or its view was not created by
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView trackName = trackInfoView.findViewById(R.id.title_text);
                    if (trackName != null) {
                        String trackText = null;
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackText = trackInfoTitle;
                        } else {
                            trackText = getString(R.string.track_has_no_title);
                        }
                        trackName.setText(trackText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, status, description) shows heading, rule
                    // and text only when its field is non-empty and is hidden completely
                    // otherwise, so a reused dialog does not keep text from an earlier track.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastData = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastData != null) {
                            shoutcastData.setText(trackInfoShoutcast);
                            shoutcastData.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastData != null) {
                            shoutcastData.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the view has been laid out
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after layout, when the scroll view
                                // knows the height of its new content.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, Audio418840.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Getting track info...
            case 3: {
                // With no pending item there is nothing to fetch, and the last branch removes the
                // spinner.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.playbackType.isStream()) {

                        // A stream URL that last returned nothing is not queried again; empty info
                        // is shown right away.
                        if (isDifferentFromLastBad(item.url)) {
                            pendingItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(AudioEntry entry) {
                                    // The result counts only while this fetch is still the live
                                    // one; a missing or empty entry marks the URL as bad, a real
                                    // one clears the mark.
                                    if (pendingTask != null && !pendingTask.isCancelled() && handler != null) {
                                        // Remember a stream that returned no info so it is not queried again
                                        if (entry == null || entry == AudioEntry.empty()) {
                                            lastBadUrl = item.url;
                                        } else {
                                            lastBadUrl = null;
                                        }
                                        showTrackInfo(item, entry);
                                    }
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, AudioEntry.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(AudioEntry entry) {
                            // Same liveness check for file metadata.
                            if (pendingTask != null && !pendingTask.isCancelled() && handler != null) {
                                showTrackInfo(item, entry);
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            // Asset paths are relative to the list folder: folder "music" and url
                            // "a.mp3" open "music/a.mp3"; a null or empty folder uses the url as
                            // it is.
                            String uri = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                // reference to asset under assets/folder/
                                uri = folder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A missing asset clears the pending state and shows the info dialog
                            // with empty data in place of the spinner.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss existing "Getting track info..." progress dialog
                                        removeDialog(3);

                                        showTrackInfo(item, AudioEntry.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                } else {
                    // With no item, the spinner is removed on a later turn of the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio418840.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // Track Info
            case 2:
                // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog; OK and
                // cancel both clear showingTrackInfo.
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Getting track info
            case 3:
                // Dialog 3 is an indeterminate spinner; cancelling it cancels the running task,
                // clears the pending state and removes the dialog, so the next showDialog(3)
                // creates and prepares a fresh one.
                final ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            Audio418840.this.removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action button with the share icon; when sharing is off it
        // is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a progress request made
        // before the menu existed is applied now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle mode: SEQUENTIAL checks "off", any
        // other mode "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // ONE_TRACK checks "single", ALL_TRACKS "all", anything else "off".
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

                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when handled here. Otherwise super.onOptionsItemSelected decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        // Repeat choices need a list and otherwise fall through to super; shuffle choices are
        // applied without a toast; goto_current_track only shows a toast here; stop asks the
        // service to stop when it is bound.
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The shuffle items leave handled false, so after the mode is applied
            // super.onOptionsItemSelected still receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                handled = true;

                // Prefer "now playing" text to playlist display name
                String nowPlayingText = "";

                // Sharing prefers the service's track title, unless it is the no_track
                // placeholder, plus the URL of a remote current item; without a track it uses the
                // current list item, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrent());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // Saves list position and state, then rebuilds the list from resources through the
                // manager; the spinner stays until PLAYLIST_EXPANDED or an expansion error
                // arrives.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
        }

        // Unhandled items go to the base class, whose answer is returned.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file; it answers PLAYLIST_LOADED, which
        // PlaylistManagerReceiver adopts, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        // maxAgeMillis travels as the MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.action.LOAD", null, this, Audio418840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", "Audio418840_playlist.json");
        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio418840_PlaylistManager.class);

        // The expander carries the list key, source, stored modes and id and is handed over
        // through the manager's static current-playlist slot; the intent carries the resource
        // array ids to expand and asks the manager to save the result to the same JSON file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio418840/playlist_851250_752692_418840";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio418840_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILES_RES_ID", R.array.Audio418840_track_files);
        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio418840_track_titles);
        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio418840_track_descriptions);
        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio418840_track_types);

        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", "Audio418840_playlist.json");
        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private void showRefreshProgress() {
        // Without the menu item the request is kept in progressPending, and onCreateOptionsMenu
        // applies it later.
        if (refreshMenuItem != null) {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears any deferred request as well as the spinner.
        progressPending = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only hand it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio418840));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaybackState, defaulting to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay needs both a list and a bound service. && binds tighter than ||, so the
            // test reads stopped or (paused and on another list); a player playing, or paused on
            // this list, is left alone. The request is cleared either way. Example: autoPlayTrack
            // 2 with the service stopped plays track 2.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the current track where possible
    private void syncWithServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded list.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds an equal playlist, its current index is left as
                // it is and only the state is copied.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // When the service's list is neither equal to the activity list nor matching
                    // the loaded list, the method returns before the loaded list reaches the
                    // service.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    // Playing the same track?
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while its item is still the track being played.
                    // Otherwise the played item is looked up in the loaded list, first as an item
                    // and then by URL, giving -1 when nothing is playing. Example: service index 4
                    // no longer holds the played track, which sits at 1 in the loaded list, so
                    // index 1 is used.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Restore index for new list
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = loaded.indexOf(ai);
                            if (index == -1) {
                                // Fallback to check for file in case assets folder was changed but it has same filenames
                                index = loaded.indexOf(ai.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index outside the loaded list leaves its current index untouched.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state before it replaces the
                // service's list; startIndex is then reset to 0.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. If the permission was granted and a
            // choice is pending, the storage-permission step follows with the stored code and
            // position; otherwise the pending pair is cleared.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                        // Reset in requestStoragePermission
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a new CacheSyncTask, cancelling one that is still running.
     */
    private void startCacheSync() {
        // Cancelling with interruption set ends the old loop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields directly from its background thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles each list item that has a cache entry with the files on disk and the player state
     * on a background thread, returning whether any entry changed; onPostExecute then redraws the
     * rows. It is a raw AsyncTask, so the Boolean result travels as Object.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio418840 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemChanged = false;

            // No work without a list and a bound cache service; the result then stays false.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Read once per run so all items see the same settings.
                boolean cacheEnabled = ConnectivityUtils.isCacheEnabled();
                boolean autoDown = ConnectivityUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Tells whether the service holds this activity's list.
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, the empty item stands in for its
                    // current item.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {

                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            // A pinned entry whose file is gone, or whose caching is switched off,
                            // loses its pin. A downloaded but unpinned entry is pinned when the
                            // file exists and reset to NONE otherwise. Either change marks the
                            // result as changed.
                            if (ci.cached) {
                                // The cached file may have been deleted since it was pinned
                                if (!(cacheEnabled && activity.isCachedFileAvailable(ci.uri))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    itemChanged = true;
                                }
                            } else if (ci.state == CacheItem.DownloadState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.uri)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.notifyStatus(uri, CacheItem.DownloadState.NONE);
                                }

                                itemChanged = true;
                            }

                            CacheItem.DownloadState ds = ci.state;

                            // Queued items start downloading when auto-download is on, but only if
                            // they are cacheable and not streams. A PLAYING or STREAMING state on
                            // an item that is not the player's current one is reset to STOPPED.
                            if (autoDown && ds == CacheItem.DownloadState.QUEUED) {
                                if (item.isCacheable() && !item.playbackType.isStream()) {
                                    activity.audioCacheService.startDownload(item.url);
                                }
                            } else if ((ds == CacheItem.DownloadState.PLAYING || ds == CacheItem.DownloadState.STREAMING)
                                    && (!isPlaylist || !isCurrentItem)) {
                                // Clear a stale playing state for an item that is not the current one
                                activity.audioCacheService.notifyStatus(uri, CacheItem.DownloadState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // Update state for current item
                        if (isPlaylist && isCurrentItem) {
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped without an update.
                            CacheItem.DownloadState ds;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    ds = CacheItem.DownloadState.STREAMING;
                                } else {
                                    ds = CacheItem.DownloadState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                ds = CacheItem.DownloadState.PAUSED;
                            }

                            activity.audioCacheService.notifyStatus(uri, ds);
                            itemChanged = true;
                        }
                    }
                } else {
                    // Without a player only the pin and file checks run. Example: a DOWNLOADED
                    // entry whose file was deleted is set to NONE and counts as a change.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;

                        if (activity.audioCacheService.hasItem(uri)) {

                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            if (ci.cached) {
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.uri)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (ci.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(ci.uri)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.notifyStatus(uri, CacheItem.DownloadState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean itemChanged = (Boolean) result;

            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 mirror the context menu groups, and pendingPermissionPosition carries the item
     * position. An empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySoundChoice(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySoundChoice(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySoundChoice(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every code, including those passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the list position as its item id and the action as its group id: 6
        // info, 1 ringtone (only on devices with a phone), 2 notification, 3 alarm, 4 share;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info sets the pending item and shows dialog 3, whose onPrepareDialog starts the
        // fetch that later replaces it with dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.playbackType.isStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound choices pass the write-settings check first; both steps store code and
            // position for their asynchronous callbacks.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                // Sharing builds a listening_to text for the chosen item, as buildNowPlayingText
                // does for the current one.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play
            case 11:
                // Download-and-play is for cacheable non-stream items. A PLAY intent for the
                // service with track index, list id, manager prefix, title and a PendingIntent
                // that reloads the list is wrapped in its own PendingIntent and handed to the
                // cache download as its autoplay intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.playbackType.isStream()) {
                        // Separate codes from RequestCodes.next keep the two PendingIntents
                        // distinct.
                        int requestCode = RequestCodes.next();
                        Playlist plist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev752692.app851250.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev752692.app851250.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev752692.app851250.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            playIntent.putExtra("com.mivorio.dev752692.app851250.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev752692.app851250.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio418840_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev752692.app851250.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio418840_PlaylistManager.createLoadIntent(this, "Audio418840_playlist.json");
                        playIntent.putExtra("com.mivorio.dev752692.app851250.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download starts through it
                            // directly; otherwise the service is started with a DOWNLOAD intent
                            // carrying the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev752692.app851250.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download
            case 12:
                // A plain download, through the bound service or a DOWNLOAD intent with autoplay
                // off.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.playbackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev752692.app851250.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", selectedItem.url);
                        downloadIntent.putExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
                break;

            // Both play entries start the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause
            case 16:
                // Pause and stop act only on the track the player is currently on in this list;
                // they reset startIndex and turn off autoplay first.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Restart from the beginning
            case 18:
                // Restart rewinds the player's current item with seek(0) and clears its saved
                // position; for any other item it only clears the saved position, which needs the
                // cache service. Rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seek(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.savePosition(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete download
            case 19:
                // Deletes the cached file through the bound service, or by starting the service
                // with a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev752692.app851250.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", selectedItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch still report the item as consumed.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this list to the service and plays its current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev752692.app851250.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev752692.app851250.extra.PLAYER_TYPE", 0);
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
                // Previous and next go to the player when it holds this list; otherwise only the
                // activity list's index moves and the rows are redrawn.
                if (serviceHoldsCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previousTrack();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHoldsCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistEventType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    private void savePlaylist() {
        // The list is placed in the manager's static slot before the SAVE intent starts, so the
        // manager finds it when it runs.
        Intent intent = new Intent("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.action.SAVE", null, this, Audio418840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", "Audio418840_playlist.json");
        Audio418840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlaybackUi() {
        // Looked up again on each call, since onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // serviceHoldsCurrentPlaylist already implies audioService is non-null.
            if (audioService != null && serviceHoldsCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // With a track, the bar's range is the duration, the title is filled when none or
                // only the placeholder is shown, and -1 from the service for position or duration
                // shows "0:00". While playing, progressUpdater is posted one second ahead.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String text = TimeFormat.format(position);
                        setTimeCurrent(text);
                    } else {
                        seekBar.setProgress(0);

                        String text = "0:00";
                        setTimeCurrent(text);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String text = TimeFormat.format(duration);
                        setTimeTotal(text);
                    } else {
                        String text = "0:00";
                        setTimeTotal(text);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; only drags by the user seek, and only
                // while the player holds this list, though the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHoldsCurrentPlaylist()) {
                                    audioService.seek(progress);
                                }

                                String text = TimeFormat.format(progress);
                                setTimeCurrent(text);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a player holding this list, bar and times reset to zero, the placeholder
                // title shows, the blinker stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));

                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgress() {
        // Rewinds the bar and current-time label to zero without touching the total.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void showCurrentTime() {
        // Acts only once the label has been looked up; before that the blinker is left as it is.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playbackActive is true and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean playbackActive) {
        boolean showPause = (playbackActive && serviceHoldsCurrentPlaylist());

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean serviceHoldsCurrentPlaylist() {
        // False when the service or the list is missing; otherwise Playlist.matches decides
        // whether the player's list is this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ticks once a second: copies the player's position to bar and label, then reposts
            // itself only while playing, so the loop ends by itself after pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String positionText = TimeFormat.format(position);
                        setTimeCurrent(positionText);
                    } else {
                        seekBar.setProgress(position);

                        String positionText = "0:00";
                        setTimeCurrent(positionText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Supplies the layout to the base class.
        setContentView(R.layout.audio_main);
    }

    //////////////////////////////////////////////////////////////////////
    // Audio Service

    private ServiceConnection playerConnection =
            new ServiceConnection() {

                // On connect: take the service from the binder, redraw, and start blinking if it
                // is paused on this list. A player list that matches this one replaces the
                // activity's list so both share one object; an empty or missing player list is
                // given this one, positioned at the start without autoplay. Pending autoplay is
                // then served and the indicators redrawn.
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                    serviceBound = true;

                    updatePlaybackUi();

                    if (audioService != null && serviceHoldsCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.matches(servicePlaylist)) {
                                // must sync with service playlist
                                playlist = servicePlaylist;

                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);

                            // Default to beginning of playlist, don't auto-play
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }

                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared.
                    serviceBound = false;
                }
            };

    private void playTrack(int index) {
        // The index is set on the activity list; the item is read from the adapter at the same
        // index, and playing needs both that item and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null) {
            // The service receives this list and a PLAY intent for the index, with startIndex
            // reset and autoplay off.
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev752692.app851250.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is looked up again by the next update.
            trackTitleView = null;

            // If not yet bound, the play intent doubles as the bind intent; otherwise the controls
            // are redrawn at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev752692.app851250.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev752692.app851250.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the player followed the old list is decided before the list is replaced:
                // false without a player or when it holds a non-matching list, true when it holds
                // no list or a matching one.
                boolean serviceFollowsList = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceFollowsList = false;
                }

                // Stored modes override whatever the loaded list carries, so list, indicators and
                // preferences agree.
                Playlist.RepeatMode savedRepeatMode = Audio418840.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio418840.this.getShuffleMode();
                Playlist loaded = Audio418840_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Reconciles with the player first, redraws the rows, then saves the loaded
                    // list back through the manager.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // A player that followed the old list is given the new one with startIndex 0.
                    if (serviceFollowsList) {
                        // Safe to dereference: serviceFollowsList can only be true when
                        // audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Blinking resumes if the player is paused on this list.
                    if (audioService != null && serviceHoldsCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, but without saving or redrawing the controls; the spinner
                // is hidden even when no list was delivered.
                boolean serviceFollowsList = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceFollowsList = false;
                }

                Playlist.RepeatMode savedRepeatMode = Audio418840.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio418840.this.getShuffleMode();
                Playlist loaded = Audio418840_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors change the UI, by hiding the spinner;
                // PlaylistStatus.valueOf throws for an unknown status string.
                String statusStr = intent.getStringExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while no player is bound or the player holds another list.
            if (!serviceHoldsCurrentPlaylist()) {
                // This event is for a different list
                return;
            }

            if ("com.mivorio.dev752692.app851250.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.STATE");
                intent.getIntExtra("com.mivorio.dev752692.app851250.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a state name it does not know.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed time; Stopped
                    // clears bar and time and blanks a real title; Playing redraws everything;
                    // Paused shows play and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        showCurrentTime();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        showCurrentTime();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinker();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows and restarts cache sync so their download
                // and play states match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev752692.app851250.broadcast.POSITION_CHANGED".equals(action)) {

                // Moves bar and label to SEEK_POSITION, using 0 when the extra is absent.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev752692.app851250.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    String positionText = TimeFormat.format(progress);
                    setTimeCurrent(positionText);
                }
            } else if ("com.mivorio.dev752692.app851250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder; a text arriving while the player
                // is stopped and a real title is shown blanks the title instead.
                String text = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear stale title while stopped
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev752692.app851250.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev752692.app851250.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message.
                String text = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
