package com.tordator.djfeelinggood.viraltiktok;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.tordator.djfeelinggood.viraltiktok.stubs.TrackServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part (Android's) under Robolectric, for the tests and the start example: the
 * stand-in track server, a fresh process, the media decoder's data, and the services that the
 * app starts or binds, run as Android would (Robolectric's startService and bindService only
 * record the call).
 */
public final class Host {
    /** Where the stand-in track server serves stubs/tracks. */
    public static final String BASE_URL = "http://127.0.0.1:8808/tracks/";
    public static final File TRACKS = new File("stubs/tracks");

    private static final Class<?>[] STATIC_HOLDERS = {
            Audioplayer_1584978101_f969c05753_PlaylistManager.class,
            Audioplayer_1584978104_1a47f84f23_PlaylistManager.class,
            Audioplayer_1584978104_7e036a861f_PlaylistManager.class,
            Audioplayer_1584978104_c338a841c5_PlaylistManager.class,
            AudioService.class};

    /** The WAV files' INFO tags and the metadata keys they give. */
    private static final String[] INFO_TAGS = {"INAM", "IART", "IPRD", "IGNR"};
    private static final int[] METADATA_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};

    private static HttpServer server;
    /** The running services, one per class, with the last start id each was given. */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static final List<BroadcastReceiver> recorders = new ArrayList<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the track server (once per JVM), emulates a fresh process, feeds the media shadows. */
    public static void start() throws Exception {
        if (server == null) {
            server = TrackServer.start(8808, TRACKS);
        }
        setStatic(AudioCacheService.class, "cacheMaps", null);
        for (Class<?> holder : STATIC_HOLDERS) {
            for (Field field : holder.getDeclaredFields()) {
                if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    setStatic(holder, field.getName(), null);
                }
            }
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        running.clear();
        lastStartIds.clear();

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    final Field field = DataSource.class.getDeclaredField("dataSource");
                    field.setAccessible(true);
                    final File file = new File(((String) field.get(source)).replaceFirst("^file://", ""));
                    return file.isFile() ? new ShadowMediaPlayer.MediaInfo(readWav(file, null), 0) : null;
                } catch (Exception e) {
                    return null;
                }
            }
        });
        for (File file : TRACKS.listFiles()) {
            final Map<String, String> tags = new HashMap<>();
            readWav(file, tags);
            for (int i = 0; i < INFO_TAGS.length; i++) {
                if (tags.containsKey(INFO_TAGS[i])) {
                    ShadowMediaMetadataRetriever.addMetadata(BASE_URL + file.getName(), METADATA_KEYS[i], tags.get(INFO_TAGS[i]));
                }
            }
        }

        service(AudioCacheService.class);
    }

    /** Builds the screen as a launcher starts it, set up and resumed. */
    public static <T extends Activity> T launch(Class<T> screen) {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Pumps the main looper and the services until done is true or the time is up; returns done.
     * Background work (IntentServices, AsyncTasks) runs on real threads and posts to the main
     * looper, so this is what makes it progress.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                deliver(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Class<?> cls : new ArrayList<>(running.keySet())) {
                final ShadowService shadow = shadowOf(running.get(cls).get());
                final int id = shadow.getStopSelfId();
                // stopSelf() without an id leaves the id at 0
                if (shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.get(cls) || shadow.getStopSelfResultId() == lastStartIds.get(cls))) {
                    running.remove(cls).destroy();
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
    }

    /** The running instance of a service class, created if missing. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
            lastStartIds.put(cls, 0);
            if (cls == AudioCacheService.class) {
                // a bindService reaches this same instance, as on Android
                shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class),
                        controller.get().onBind(new Intent(app(), AudioCacheService.class)));
            }
        }
        return cls.cast(controller.get());
    }

    /** Whether an instance of the service class is running (created and not destroyed). */
    public static boolean isRunning(Class<? extends Service> cls) {
        return running.containsKey(cls);
    }

    /** Records the local broadcasts of these actions (CATEGORY_DEFAULT), until stop(). */
    public static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
        recorders.add(recorder);
        return received;
    }

    /** Destroys the running services and unregisters the recorders. */
    public static void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        for (BroadcastReceiver recorder : recorders) {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(recorder);
        }
        recorders.clear();
    }

    /** Hands a started intent to its service's onStartCommand, with the next start id. */
    private static void deliver(Intent intent) {
        try {
            final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (cls == AudioCacheService.class && intent.getAction() == null) {
                return;  // Robolectric records a bindService as a start too; Android starts nothing
            }
            final Service service = service(cls);
            final int startId = lastStartIds.get(cls) + 1;
            lastStartIds.put(cls, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a WAV file's RIFF chunks: returns its duration in ms (fmt's byte rate, data's size) and
     * puts the LIST/INFO tags (INAM, IART, ...) into tags when given.
     */
    static int readWav(File file, Map<String, String> tags) throws IOException {
        final byte[] bytes = Files.readAllBytes(file.toPath());
        final ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (!"RIFF".equals(new String(bytes, 0, 4, StandardCharsets.US_ASCII))) {
            throw new IOException("Not a RIFF file: " + file);
        }
        long byteRate = 0;
        long dataSize = 0;
        int position = 12;  // after "RIFF", its size and "WAVE"
        while (position + 8 <= bytes.length) {
            final String id = new String(bytes, position, 4, StandardCharsets.US_ASCII);
            final int size = in.getInt(position + 4);
            if ("LIST".equals(id)) {
                position += 12;  // "INFO" follows, then its sub-chunks, read as chunks of their own
                continue;
            }
            if ("fmt ".equals(id)) {
                byteRate = in.getInt(position + 16);
            } else if ("data".equals(id)) {
                dataSize = size;
            } else if (tags != null) {
                tags.put(id, new String(bytes, position + 8, size, StandardCharsets.UTF_8).replace("\0", ""));
            }
            position += 8 + size + (size & 1);
        }
        return byteRate > 0 ? (int) (dataSize * 1000 / byteRate) : 0;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        final Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
