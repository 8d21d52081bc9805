/*
 * Drives each of the three player screens through what a user does with them under Robolectric:
 * the grid filling from the playlist, a tap playing a track through the audio cache or reporting a
 * failed fetch, a long tap showing track info or timing out, and the grid's span count on wide
 * displays. Each test begins with Host.start(), which resets the shared static state and creates
 * the cache service, and ends with Host.stop(). Broadcasts are caught by Host.record lists, which
 * only fill while Host.runUntil pumps the main looper and delivers started services. Every wait
 * goes through await, which fails the test with a named message after 10 seconds.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screens' jobs, each run on the three screens, launched as a
 * launcher starts them, with the host helper running their services. The screens share one
 * process, as on a device: each has its own playlist, cache file and manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest {
    /**
     * The prefix shared by broadcast actions and extras. It ends with a dot so that names can be
     * appended, as in PKG + "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String PKG = "com.tordator.djfeelinggood.viraltiktok.";

    /**
     * FAILURE_FIELDS and KNOWN_ARRAYS are indexed in step with this array, so its order must not
     * change on its own. A generic array cannot be created directly, hence the raw array and the
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AudioplayerActivity>[] SCREENS = new Class[] {
            Audioplayer_1584978104_1a47f84f23.class, Audioplayer_1584978104_7e036a861f.class, Audioplayer_1584978104_c338a841c5.class};
    /** Where each screen records a failed fetch. */
    private static final String[] FAILURE_FIELDS = {"lastPath", "lastFilename", "lastErrorMessage"};
    /** What each screen's dialog 2 shows of the playlist besides the track's URL. */
    private static final int[] KNOWN_ARRAYS = {R.array.playlist_descriptions, R.array.playlist_titles, R.array.playlist_titles};

    @Before
    public void setUp() throws Exception {
        // Resets the static playlists, the cache maps and the local broadcast manager, so each
        // test starts as a fresh process whose files remain.
        Host.start();
    }

    @After
    public void tearDown() {
        // Destroys the services and unregisters this test's recorders, so nothing carries into the
        // next test.
        Host.stop();
    }

    @Test
    public void gridShowsPlaylistExpandedOnFirstStartThenLoaded() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            // Actions are built from the screen's simple name plus ".PlaylistManager.broadcast.",
            // so each screen's own manager is heard apart from the others.
            final String broadcast = PKG + screen.getSimpleName() + ".PlaylistManager.broadcast.";
            // Recording starts before the launch, so broadcasts sent during setup are caught.
            final List<Intent> expanded = Host.record(broadcast + "PLAYLIST_EXPANDED");
            final List<Intent> saved = Host.record(broadcast + "PLAYLIST_SAVED");
            awaitTitles(Host.launch(screen));
            // The save comes after the expand, so the test waits for it instead of asserting as
            // soon as the titles show.
            await(screen.getSimpleName() + " saves its playlist", new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return !saved.isEmpty();
                }
            });
            // On a first start no playlist file exists, so the expand must happen exactly once.
            assertEquals(1, expanded.size());
            assertTrue(Host.app().getFileStreamPath(screen.getSimpleName() + ".playlist").exists());

            // Stopping and starting again clears the static playlists but keeps the saved file, so
            // the second launch must load that file rather than expand again.
            Host.stop();
            Host.start();  // a fresh process: the files stay
            // Both actions are recorded, so an unwanted second expand would show up as an extra
            // intent. Exactly one LOADED is expected.
            final List<Intent> next = Host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED");
            awaitTitles(Host.launch(screen));
            assertEquals(1, next.size());
            assertEquals(broadcast + "PLAYLIST_LOADED", next.get(0).getAction());
        }
    }

    @Test
    public void tapPlaysTrackThroughCacheOrTellsFailure() throws Exception {
        // Collects every MediaPlayer created. The last one is taken as the player of the tapped
        // track.
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        final List<Intent> downloaded = Host.record(PKG + "AudioCache.broadcast.DOWNLOADED");
        final ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after each screen's offline step.
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        final String[] files = Host.app().getResources().getStringArray(R.array.playlist_files);
        final String[] titles = Host.app().getResources().getStringArray(R.array.playlist_titles);
        for (int i = 0; i < SCREENS.length; i++) {
            final AudioplayerActivity screen = Host.launch(SCREENS[i]);
            awaitTitles(screen);
            // Cleared for each screen, so the counts below refer only to this screen's tap.
            players.clear();
            downloaded.clear();
            // Child 0 is track 0's title view, since awaitTitles checked that the children match
            // the titles in order.
            grid(screen).getChildAt(0).performClick();
            await(SCREENS[i].getSimpleName() + " plays the tapped track", new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return !players.isEmpty() && players.get(players.size() - 1).isPlaying();
                }
            });
            // One tap gives exactly one download, whose extras name the source URL and the cached
            // file.
            assertEquals(1, downloaded.size());
            assertEquals(files[0], downloaded.get(0).getStringExtra(PKG + "extra.FROM_URI"));
            final String cached = downloaded.get(0).getStringExtra(PKG + "extra.TO_PATH");
            assertTrue(new File(cached).isFile());
            // The player must read the cached file, not the remote URL.
            assertEquals(DataSource.toDataSource(cached), shadowOf(players.get(players.size() - 1)).getDataSource());

            // With no active network, the fetch of track 1 fails.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            final int toasts = ShadowToast.shownToastCount();
            grid(screen).getChildAt(1).performClick();
            await(SCREENS[i].getSimpleName() + " tells the failed fetch", new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return ShadowToast.shownToastCount() > toasts;
                }
            });
            // Read by reflection under each screen's own field name from FAILURE_FIELDS. It must
            // hold files[1], the URL that failed.
            assertEquals(files[1], SCREENS[i].getDeclaredField(FAILURE_FIELDS[i]).get(screen));
            // The toast names the title of the track that failed.
            assertEquals(screen.getString(R.string.unable_to_download_track, titles[1]), ShadowToast.getTextOfLatestToast());
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void longTapShowsReadingThenTrackTags() throws Exception {
        // Host maps IART to the artist and IPRD to the album in the metadata retriever, so these
        // values appear only if the tags were really read.
        final Map<String, String> tags = tagsOfTrack(0);
        for (Class<? extends AudioplayerActivity> cls : SCREENS) {
            final AudioplayerActivity screen = Host.launch(cls);
            awaitTitles(screen);
            grid(screen).getChildAt(0).performLongClick();
            // Dialog 3 is the progress dialog shown while the tags are read.
            final Dialog reading = shadowOf(screen).getDialogById(3);
            assertTrue(reading instanceof ProgressDialog && reading.isShowing());
            final String info = awaitTrackInfo(screen);
            assertTrue(info, info.contains(tags.get("IART")));
            assertTrue(info, info.contains(tags.get("IPRD")));
        }
    }

    @Test
    public void offlineLongTapShowsWhatPlaylistKnows() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline for the whole test, so track info comes only from the playlist.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final Map<String, String> tags = tagsOfTrack(0);
        for (int i = 0; i < SCREENS.length; i++) {
            final AudioplayerActivity screen = Host.launch(SCREENS[i]);
            awaitTitles(screen);
            grid(screen).getChildAt(0).performLongClick();
            final String info = awaitTrackInfo(screen);
            // Dialog 2 shows track 0's URL together with its description or title, depending on
            // the screen, as listed in KNOWN_ARRAYS.
            assertTrue(info, info.contains(screen.getResources().getStringArray(R.array.playlist_files)[0]));
            assertTrue(info, info.contains(screen.getResources().getStringArray(KNOWN_ARRAYS[i])[0]));
            // The missing artist and album prove that no metadata was read.
            assertFalse(info, info.contains(tags.get("IART")));
            assertFalse(info, info.contains(tags.get("IPRD")));
        }
    }

    @Test
    public void noTrackInfoInTimeRemovesReadingAndTells() throws Exception {
        for (Class<? extends AudioplayerActivity> cls : SCREENS) {
            final AudioplayerActivity screen = Host.launch(cls);
            awaitTitles(screen);
            final int toasts = ShadowToast.shownToastCount();
            // the tags are never read
            ShadowPausedAsyncTask.overrideExecutor(new Executor() {
                @Override
                public void execute(Runnable task) {
                }
            });
            try {
                grid(screen).getChildAt(0).performLongClick();
            } finally {
                ShadowPausedAsyncTask.overrideExecutor(null);
            }
            // Right after the long tap, the reading dialog is present.
            assertNotNull(shadowOf(screen).getDialogById(3));
            // Advances the main looper's clock by exactly the timeout, so the posted timeout
            // handling runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
            // The timeout removes dialog 3 and shows one toast.
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void gridFitsSpanCountToWidthOnLargeDisplay() throws Exception {
        // The helper makes the grid twice the display's width.
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            // columns of half the display's width (its width over the initial span count 2)
            assertEquals(4, spanCountOfGridTwiceDisplayWide(screen));
        }
    }

    @Test
    public void gridKeepsSpanCountElsewhere() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            // Without the xlarge-land qualifier, the span count stays at 2 even for a grid twice
            // the display's width.
            assertEquals(2, spanCountOfGridTwiceDisplayWide(screen));
        }
    }

    /**
     * Launches the screen with its grid made twice as wide as the display before its first
     * layout, and returns the grid's span count once laid out, checked to stay after a reattach.
     */
    private static int spanCountOfGridTwiceDisplayWide(Class<? extends AudioplayerActivity> screen) throws Exception {
        // This is the same intent as Host.launch, but built step by step so the grid's layout
        // params can be changed between create and the first layout.
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), screen);
        final ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(screen, launch).create();
        final RecyclerView grid = grid(controller.get());
        final int width = 2 * DisplayHelper.getDisplayWidth(controller.get());
        grid.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Brings the screen to visible, which triggers the grid's first layout.
        controller.start().postCreate(null).resume().visible();
        // only the main looper: the playlist's services are left unrun
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the forced width was applied before the span count is read.
        assertEquals(width, grid.getWidth());
        final int spanCount = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        // detached and attached again, as when the grid is shown anew: the same count
        final ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid fires its detach and attach paths.
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        return spanCount;
    }

    private static RecyclerView grid(AudioplayerActivity screen) {
        // Assumes the grid is the first child of the content view. Any other layout makes this
        // cast fail.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The INFO tags of the playlist's track at index, as its placeholder file holds them. */
    private static Map<String, String> tagsOfTrack(int index) throws Exception {
        final String url = Host.app().getResources().getStringArray(R.array.playlist_files)[index];
        final Map<String, String> tags = new HashMap<>();
        // The file name is the URL's last segment, found in Host.TRACKS; for example
        // ".../tracks/a.wav" gives "a.wav".
        Host.readWav(new File(Host.TRACKS, url.substring(url.lastIndexOf('/') + 1)), tags);
        return tags;
    }

    /** Waits until the grid shows the playlist's titles, in order. */
    private static void awaitTitles(final AudioplayerActivity screen) throws InterruptedException {
        // Titles in resource order, which the grid's children must match one for one.
        final List<String> titles = Arrays.asList(screen.getResources().getStringArray(R.array.playlist_titles));
        await(screen.getClass().getSimpleName() + " shows the playlist's titles", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                final RecyclerView grid = grid(screen);
                final List<String> shown = new ArrayList<>();
                // Only attached children are counted. While fewer are laid out, the lists differ
                // and the wait goes on.
                for (int i = 0; i < grid.getChildCount(); i++) {
                    shown.add(((TextView) grid.getChildAt(i)).getText().toString());
                }
                return shown.equals(titles);
            }
        });
    }

    /** Waits for dialog 2, checks that dialog 3 went, and returns dialog 2's text. */
    private static String awaitTrackInfo(final AudioplayerActivity screen) throws InterruptedException {
        await(screen.getClass().getSimpleName() + " shows dialog 2", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Dialog 2 exists only once the track info is ready.
                return shadowOf(screen).getDialogById(2) != null;
            }
        });
        final AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        // By the time dialog 2 shows, the reading dialog must have been removed.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(info).getMessage().toString();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The wait allows 10000 ms, and the failure message names what was awaited.
        assertTrue(what, Host.runUntil(done, 10000));
    }
}
