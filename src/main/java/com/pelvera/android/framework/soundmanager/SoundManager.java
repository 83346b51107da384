/*
 * Plays a configured list of sounds through one reused MediaPlayer and repeats the list a set
 * number of times. It can also vibrate, and it picks media or alarm routing from the output
 * setting and any connected hands-free or car-audio Bluetooth device. Callers load settings with
 * refresh() and start with playSound(); each finished sound reaches onCompletion(), which plays
 * the next one until the passes run out. initMediaPlayer() resets the player before every sound,
 * and refreshAudioAttributes() sets routing before prepare(). The headset proxy arrives
 * asynchronously through BluetoothServiceListener, which writes it back here; dispose() releases
 * the player and that proxy.
 */
package com.pelvera.android.framework.soundmanager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

@SuppressWarnings("deprecation")
public class SoundManager implements IDisposable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final boolean DEBUG = false;
    /**
     * Created lazily by getGlobalUiInstance() and cleared by disposeGlobalUiInstance(); a separate
     * instance from the message box one, so each keeps its own list, player and position.
     */
    private static SoundManager globalUiInstance = null;
    private static SoundManager messageBoxInstance = null;
    private BluetoothAdapter btAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private BluetoothA2dp bluetoothA2dp;
    /**
     * Non-null once a headset proxy request has been accepted, which keeps the request from being
     * repeated. It is set back to null when the request is refused, and in dispose() when a proxy
     * was held.
     */
    private BluetoothServiceListener btListener;
    /**
     * Sound URIs played in order, where the marker "##DEFAULT##" stands for the system
     * notification sound; while null, playSound() does nothing.
     */
    private String[] sSounds = null;
    private String sVibrate = null;
    /**
     * Extra passes after the first, as adjusted by refresh(); a negative value is never reached by
     * the check in onCompletion(), so the list loops until stopped.
     */
    private int nRepeat = 0;
    private boolean bIsContinuePlaying = false;
    private MediaPlayer mediaPlayer;
    /**
     * Index of the sound now playing and number of finished passes; refresh() resets both to 0.
     */
    private int nCurrentItem = 0;
    private int nCurrentRepeat = 0;
    private SoundType soundType = SoundType.Undefined;
    private SoundOutput soundOutput = SoundOutput.Undefined;

    private SoundManager() {
        initMediaPlayer();
    }

    /**
     * Advances to the next index, wrapping to 0 and counting a pass at the end of the list, then
     * plays that sound unless the passes are used up. With two sounds and nRepeat 1 the order is
     * 0, 1, 0, 1, and the fourth completion sets nCurrentRepeat to 2, which stops. Exceptions are
     * printed and not rethrown.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // Go to the next sound
            nCurrentItem++;
            if (nCurrentItem >= sSounds.length) {
                nCurrentItem = 0;
                nCurrentRepeat++;
            }

            // The check runs after advancing. With nRepeat 0, playback stops after the last
            // sound of the first pass completes.
            if (nRepeat >= 0 && nCurrentRepeat > nRepeat) {
                return;
            }

            playSound(nCurrentItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the error code and extra code, naming known MediaPlayer constants and otherwise
     * appending the raw number. Returning false reports the error as unhandled, so MediaPlayer
     * then calls onCompletion(), which moves on to the next sound.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        StringBuilder sbError = new StringBuilder();
        sbError.append("MediaPlayer error: ");

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sbError.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sbError.append("MEDIA_ERROR_UNKNOWN");
                break;
            default:
                sbError.append("Unknown. nWhat == ");
                sbError.append(what);
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                sbError.append("MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sbError.append("MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sbError.append("MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sbError.append("MEDIA_ERROR_TIMED_OUT");
                break;
            default:
                sbError.append("Unknown. nExtra == ");
                sbError.append(extra);
        }

        Utils.DebugLog("ExampleLogTag", "SoundManager onError(): " + sbError.toString());
        return false;
    }

    @Override
    public boolean dispose() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (bluetoothHeadset != null) {
                getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                bluetoothHeadset = null;
                btListener = null;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies every setting in and restarts at the first sound of the first pass; a sound already
     * playing is not stopped.
     */
    public void refresh(SoundManagerSettings soundManagerSettings) {
        sSounds = soundManagerSettings.getSounds();
        sVibrate = soundManagerSettings.getVibration();
        nRepeat = soundManagerSettings.getRepeatCount();
        bIsContinuePlaying = soundManagerSettings.isContinuePlaying();

        soundType = soundManagerSettings.getSoundType();
        soundOutput = soundManagerSettings.getSoundOutput();

        // Turns a total play count into extra passes. For example, 3 becomes 2, so passes 0, 1 and
        // 2 play. Both 0 and 1 mean a single pass, and negatives stay negative.
        if (nRepeat >= 1) {
            nRepeat--;
        }

        // Reset all of the current playing variables
        nCurrentItem = 0;
        nCurrentRepeat = 0;
    }

    /**
     * Vibrates for one second when the vibration setting is non-empty; its text is not otherwise
     * read.
     */
    public void doDefaultVibration() {
        if (TextUtils.isEmpty(sVibrate)) {
            return;
        }

        Vibrator vibrator = getVibrator();
        if (vibrator == null) {
            // Device does not have a vibrator
            Utils.DebugLog("ExampleLogTag", "Device does not have a vibrator.");
            return;
        }

        // hasVibrator() exists only from Honeycomb, so older devices rely on the null check above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (!vibrator.hasVibrator()) {
                // Device does not have a vibrator
                Utils.DebugLog("ExampleLogTag", "Device does not have a vibrator.");
                return;
            }
        }

        vibrator.vibrate(1000);
    }

    /**
     * Plays the default notification sound on the shared player with the configured routing. On an
     * IOException it falls back to a Ringtone, which gets neither the routing nor the completion
     * listener, so the list does not advance from that sound.
     */
    private void playDefaultSound() {
        // Paso 1: Inicializar AudioManager
        getAudioManager().setMode(AudioManager.MODE_NORMAL);

        // Paso 2: Llamar a RingtoneManager para obtener la URI de un fichero de audio
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Paso 3: Utilizar un MediaPlayer para reproducir el fichero de audio indicado
        // ** Parte de este código es igual a playSound
        try {
            initMediaPlayer();

            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setLooping(false);

            refreshAudioAttributes();

            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();

            // Paso 4 (On Fail): Ejecutar directamente el sonido por defecto
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
            ringtone.play();
        }
    }

    /**
     * Runs synchronously on the calling thread, because prepare() blocks until the source is
     * ready.
     */
    private void playSound(String sUri) throws IOException {
        initMediaPlayer();

        mediaPlayer.setDataSource(sUri);
        mediaPlayer.setLooping(false);

        // Routing is set after the data source and before prepare(), because the legacy stream
        // type has to be set before the player is prepared.
        refreshAudioAttributes();

        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    /**
     * All always gives alarm usage, Undefined always gives media usage, and Smart decides from the
     * sound type and the Bluetooth devices. From Lollipop on this builds AudioAttributes; older
     * versions set the matching legacy stream type on the player instead.
     */
    private void refreshAudioAttributes() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();

            switch (soundOutput) {
                case All:
                    applyAlarmAudioAttributes(audioAttributesBuilder);
                    break;
                case Smart:
                    applySmartAudioAttributes(audioAttributesBuilder);
                    break;
                case Undefined:
                    applyMusicAudioAttributes(audioAttributesBuilder);
                    break;
            }

            AudioAttributes audioAttributes = audioAttributesBuilder.build();

            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            switch (soundOutput) {
                case All:
                    applyAlarmAudioAttributesCompat();
                    break;
                case Smart:
                    applySmartAudioAttributesCompat();
                    break;
                case Undefined:
                    applyMusicAudioAttributesCompat();
                    break;
            }
        }
    }

    /**
     * Caches the default adapter. On a device without Bluetooth it stays null, and each call
     * queries again.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        if (btAdapter != null) {
            return btAdapter;
        }

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        return btAdapter;
    }

    /**
     * Alarm usage results only when the sound type is neither Music nor Undefined, Bluetooth is
     * on, the headset proxy is present, and a connected device reports the car audio or hands-free
     * class. Every other path uses media usage.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applySmartAudioAttributes(AudioAttributes.Builder audioAttributesBuilder) {
        if (soundType == SoundType.Music || soundType == SoundType.Undefined) {
            applyMusicAudioAttributes(audioAttributesBuilder);
            return;
        }

        BluetoothAdapter btAdapter = getBluetoothAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {
            // Bluetooth está Off. Aplicar propiedades de sonido normales
            applyMusicAudioAttributes(audioAttributesBuilder);
            return;
        }

        // The listener field marks the request as made, even before the asynchronous connection
        // has delivered the proxy.
        if (btListener == null) {
            btListener = new BluetoothServiceListener(this);
            if (!btAdapter.getProfileProxy(getContext(), btListener, BluetoothProfile.HEADSET)) {
                btListener = null;

                applyMusicAudioAttributes(audioAttributesBuilder);
                return;
            }
        }

        // Aún con getProfileProxy == true no significa que el Bluetooth se haya ejecutado tan rápido como para responder muy rápidamente.
        if (bluetoothHeadset == null && Looper.myLooper() != Looper.getMainLooper()) {
            // The proxy arrives asynchronously through the listener. Off the main thread, the
            // first call blocks the calling thread for 500 ms and then checks once more; an
            // interruption is rethrown unchecked.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwUnchecked(e);
            }
        }

        // Still null here means no proxy has arrived yet; on the main thread, for example, there
        // is no wait. This play then uses media usage, and a later play may find the proxy.
        if (bluetoothHeadset == null) {
            applyMusicAudioAttributes(audioAttributesBuilder);
            return;
        }

        // Comprobar si hay auriculares entre los dispositivos conectados
        List<BluetoothDevice> bluetoothDevices = bluetoothHeadset.getConnectedDevices();
        if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
            boolean hasHeadset = false;

            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                // Only each device's class is checked, and a single matching device is enough for
                // alarm usage.
                int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();

                if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                    hasHeadset = true;
                }
            }

            if (hasHeadset) {
                applyAlarmAudioAttributes(audioAttributesBuilder);
            } else {
                applyMusicAudioAttributes(audioAttributesBuilder);
            }
        } else {
            applyMusicAudioAttributes(audioAttributesBuilder);
        }
    }

    /**
     * Makes the same decision as applySmartAudioAttributes, but sets a stream type on the player;
     * below Honeycomb it always picks the music stream.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applySmartAudioAttributesCompat() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            applyMusicAudioAttributesCompat();
            return;
        }

        if (soundType == SoundType.Music || soundType == SoundType.Undefined) {
            applyMusicAudioAttributesCompat();
            return;
        }

        BluetoothAdapter btAdapter = getBluetoothAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {
            applyMusicAudioAttributesCompat();
            return;
        }

        if (btListener == null) {
            btListener = new BluetoothServiceListener(this);
            if (!btAdapter.getProfileProxy(getContext(), btListener, BluetoothProfile.HEADSET)) {
                btListener = null;

                applyMusicAudioAttributesCompat();
                return;
            }
        }

        // Aún con getProfileProxy == true no significa que el Bluetooth se haya ejecutado tan rápido como para responder muy rápidamente.
        if (bluetoothHeadset == null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwUnchecked(e);
            }
        }

        if (bluetoothHeadset == null) {
            applyMusicAudioAttributesCompat();
            return;
        }

        // Comprobar si hay auriculares entre los dispositivos conectados
        List<BluetoothDevice> bluetoothDevices = bluetoothHeadset.getConnectedDevices();
        if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
            boolean hasHeadset = false;

            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();

                if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                    hasHeadset = true;
                }
            }

            if (hasHeadset) {
                applyAlarmAudioAttributesCompat();
            } else {
                applyMusicAudioAttributesCompat();
            }
        } else {
            applyMusicAudioAttributesCompat();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyMusicAudioAttributes(AudioAttributes.Builder audioAttributesBuilder) {
        audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
    }

    /**
     * Used for output All, and in Smart mode when a hands-free or car-audio device is connected.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyAlarmAudioAttributes(AudioAttributes.Builder audioAttributesBuilder) {
        audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_ALARM);
    }

    /**
     * Legacy stream types used below Lollipop; like the attributes, they must be set before
     * prepare().
     */
    private void applyMusicAudioAttributesCompat() {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private void applyAlarmAudioAttributesCompat() {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    }

    @SuppressWarnings("SameParameterValue")
    private static String getDeviceClassAsString(int value, Class<?> fromClass) {
        List<Field> publicFields = WrapReflection.SafeGetFields(fromClass);
        if (publicFields == null || publicFields.size() <= 0) {
            return "";
        }

        for (Field field : publicFields) {
            if (field == null) {
                continue;
            }

            int modifiers = field.getModifiers();
            if (Modifier.isFinal(modifiers) &&
                    Modifier.isStatic(modifiers) &&
                    Modifier.isPublic(modifiers)) {

                Class<?> fieldType = field.getType();
                if (!fieldType.equals(Integer.class) && !fieldType.equals(int.class)) {
                    continue;
                }

                Object objValue = WrapReflection.SafeStaticInvokeGetField(field);
                if (objValue == null || !(objValue instanceof Integer)) {
                    continue;
                }

                if (value != (Integer) objValue) {
                    continue;
                }

                return field.getName();
            }
        }

        return "";
    }

    /**
     * Does not reset nCurrentItem or nCurrentRepeat, so onCompletion() keeps counting from where
     * refresh() or the last completion left them.
     */
    public void playSound() throws IOException {
        playSound(0);
    }

    /**
     * nIndex must be a valid index into sSounds; the marker entry goes to the system notification
     * sound and any other entry to the shared player.
     */
    public void playSound(int nIndex) throws IOException {
        if (sSounds == null) {
            return;
        }

        if (TextUtils.equals("##DEFAULT##", sSounds[nIndex])) {
            playDefaultSound();
        } else {
            playSound(sSounds[nIndex]);
        }
    }

    public boolean isContinuePlaying() {
        return bIsContinuePlaying;
    }

    /**
     * Turns the missing-service exception from getService() into null, which doDefaultVibration()
     * reads as no vibrator.
     */
    private Vibrator getVibrator() {
        try {
            return getService(Context.VIBRATOR_SERVICE);
        } catch (UnsupportedOperationException e) {
            // this can occur when the device don't have a vibrator
            return null;
        }
    }

    private AudioManager getAudioManager() {
        return getService(Context.AUDIO_SERVICE);
    }

    /**
     * Application context used for the system services, the default sound and the ringtone
     * fallback.
     */
    private Context getContext() {
        return xoneApp.get();
    }

    /**
     * The cast is unchecked and matches whatever type the caller assigns to. A null service
     * becomes UnsupportedOperationException, which only getVibrator() catches.
     */
    @SuppressWarnings("unchecked")
    private <T> T getService(String name) {
        Context context = getContext();

        T service = (T) context.getApplicationContext().getSystemService(name);
        if (service == null) {
            throw new UnsupportedOperationException("Cannot obtain service " + name);
        }
        return service;
    }

    /**
     * Creates the player on first use or after dispose(), resets it before each sound so a new
     * data source can be set, and registers this instance for completion and error each time.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        mediaPlayer.reset();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public static boolean hasGlobalUiInstance() {
        return globalUiInstance != null;
    }

    public static SoundManager getGlobalUiInstance() {
        if (globalUiInstance != null) {
            return globalUiInstance;
        }

        globalUiInstance = new SoundManager();
        return globalUiInstance;
    }

    /**
     * No-op when no instance exists; afterwards getGlobalUiInstance() builds a new one.
     */
    public static void disposeGlobalUiInstance() {
        if (!hasGlobalUiInstance()) {
            return;
        }

        globalUiInstance.dispose();
        globalUiInstance = null;
    }

    public static SoundManager getMessageBoxInstance() {
        if (messageBoxInstance != null) {
            return messageBoxInstance;
        }

        messageBoxInstance = new SoundManager();
        return messageBoxInstance;
    }

    /**
     * Plays one existing regular file on a separate, short-lived MediaPlayer that is independent
     * of any instance. prepareAsync() returns at once; the listener starts playback when the file
     * is prepared and releases the player on completion. Null, missing or non-file input is
     * ignored, and an IOException from setDataSource() is rethrown after the player is released.
     */
    public static void playSoundSimple(File fileSound) throws IOException {
        if (fileSound == null) {
            return;
        }

        if (!fileSound.exists()) {
            return;
        }

        if (!fileSound.isFile()) {
            return;
        }

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(fileSound.getAbsolutePath());
        } catch (IOException e) {
            mediaPlayer.release();
            throw e;
        }

        PlaySoundSimpleListener playSoundSimpleListener = new PlaySoundSimpleListener();
        mediaPlayer.setOnCompletionListener(playSoundSimpleListener);
        mediaPlayer.setOnPreparedListener(playSoundSimpleListener);

        mediaPlayer.prepareAsync();
    }

    private void setBluetoothA2dp(BluetoothA2dp receivedA2dp) {
        bluetoothA2dp = receivedA2dp;
    }

    /**
     * Called by the listener with the proxy on connect and with null on disconnect; the smart
     * routing methods read it.
     */
    private void setBluetoothHeadset(BluetoothHeadset receivedHeadset) {
        bluetoothHeadset = receivedHeadset;
    }

    private static class PlaySoundSimpleListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Writes profile proxies from the Bluetooth service into the manager. The manager is held
     * weakly, so the pending connection does not keep it alive, and callbacks that arrive after it
     * is collected are ignored.
     */
    private static class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
        private final WeakReference<SoundManager> weakReferenceSoundManager;

        public BluetoothServiceListener(SoundManager soundManager) {
            weakReferenceSoundManager = new WeakReference<SoundManager>(soundManager);
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            SoundManager soundManager = weakReferenceSoundManager.get();
            if (soundManager == null) {
                return;
            }

            if (profile == BluetoothProfile.HEADSET) {
                soundManager.setBluetoothHeadset((BluetoothHeadset) proxy);
            } else if (profile == BluetoothProfile.A2DP) {
                soundManager.setBluetoothA2dp((BluetoothA2dp) proxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            SoundManager soundManager = weakReferenceSoundManager.get();
            if (soundManager == null) {
                return;
            }

            if (profile == BluetoothProfile.HEADSET) {
                soundManager.setBluetoothHeadset(null);
            } else if (profile == BluetoothProfile.A2DP) {
                soundManager.setBluetoothA2dp(null);
            }
        }
    }
}
