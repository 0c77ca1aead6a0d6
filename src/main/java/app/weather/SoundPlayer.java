/*
 * Plays queued audio asset descriptors one after another through a single MediaPlayer, which
 * reports back to this object. enqueue only appends to a FIFO queue. playNext takes the head,
 * resets the player, sets the source and starts asynchronous preparation. onPrepared then starts
 * playback, and onCompletion calls playNext again, so one playNext call plays the whole queue.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.LinkedList;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    Context context;
    String prefKey;
    LinkedList queue = new LinkedList();
    MediaPlayer player;
    float volume;
    SharedPreferences prefs;
    /**
     * getInstance fills this on its first call, but the constructor is public, so other instances
     * can still exist.
     */
    private static SoundPlayer instance;


    public SoundPlayer(Context context, String prefKey) {
        this.context = context;
        this.prefKey=prefKey;

        player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        String suffix = "_preferences";
        // Package name plus "_preferences" is the file that PreferenceManager's default
        // preferences use.
        String prefsName = context.getPackageName() + suffix;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The stored percent is divided by 100, so 80 gives 0.8 and a missing key gives 50, which
        // is 0.5.
        volume = prefs.getInt(prefKey, 50) / 100F;
        player.setVolume(volume, volume);
    }

    public static SoundPlayer getInstance(Context context, String prefKey) {
        if (instance == null)
            instance = new SoundPlayer(context, prefKey);
        return instance;
    }


    public void enqueue(AssetFileDescriptor adf) {
        queue.add(adf);
    }

    public int applyStoredVolume() {
        int i = prefs.getInt(prefKey, 50);
        volume = i/100F;
        player.setVolume(volume,volume);
       // Returns the raw stored percent, not the scaled volume.
       return i;
    }

    public void playNext() {
        // poll returns null on an empty queue, so the call does nothing and the chain of plays
        // stops.
        AssetFileDescriptor adf = (AssetFileDescriptor) queue.poll();
        if (adf != null ) {
            boolean sourceSet = false;
            try {
                player.reset();
                player.setVolume(volume,volume);
                Log.v("smma","Volume = "+volume);
                player.setDataSource(adf.getFileDescriptor(), adf.getStartOffset(), adf.getLength());
                sourceSet = true;

            }catch(IllegalStateException e) {
                // After an IllegalStateException the player is reset once more and the source is
                // set again, without reapplying the volume.
                player.reset();
                try {
                    player.setDataSource(adf.getFileDescriptor(), adf.getStartOffset(), adf.getLength());
                    sourceSet = true;
                }catch (Exception e2){
                    Log.v("smma","MP exception while trying to play audio:"+e2.getMessage());
                }
            }catch (Exception e){
                Log.v("smma","MP exception while trying to play audio:"+e.getMessage());
            }
            try {
                // The descriptor has already left the queue, and it is closed whether or not the
                // source was set.
                adf.close();
            }catch (Exception e){
                Log.v("smma","MP exception while trying to play audio:"+e.getMessage());
            }
            if (!sourceSet) {
                // Skips to the next entry, so a run of failing entries recurses once per entry.
                playNext();
                return;
            }
            try {
                player.prepareAsync();
            }catch(Exception e){
                Log.v("smma","MP exception while trying to play audio:"+e.getMessage());
            }
        }

    }

    @Override
    public Object clone() throws CloneNotSupportedException{
        throw new CloneNotSupportedException();
    }

    @Override
    public void onPrepared(MediaPlayer file) {
        player.start();
    }


    @Override
    public void onCompletion(MediaPlayer file) {
        playNext();
    }


    @Override
    public boolean onError(MediaPlayer file, int a, int b) {
        Log.v("smma","MP error what:"+a);
        // Returning false makes MediaPlayer call onCompletion, which moves on to the next queued
        // clip.
        return false;
    }


}
