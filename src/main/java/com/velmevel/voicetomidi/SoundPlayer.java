/*
 * Plays short sound resources through a SoundPool of up to 5 streams on the music stream. load
 * registers a resource under a caller-chosen index, and play looks that index up.
 */
package com.velmevel.voicetomidi;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer
{
    private SoundPool _soundPool;
    private HashMap<Integer, Integer> _soundPoolMap;
    private AudioManager  _audioManager;
    private Context _context;

    public SoundPlayer(Context context)
    {
        _context = context;
        _soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        _soundPoolMap = new HashMap<Integer, Integer>();
        _audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean play(int soundIndex, boolean systemVolume)
    {
    	boolean res = false;
        Integer id = _soundPoolMap.get(soundIndex);
        if (id != null) {
            float actualVolume = 1;
            if(systemVolume)
            {
            	// With systemVolume, playback follows the music stream setting; a stream volume of
            	// 7 out of 15, for example, plays at about 0.47.
            	actualVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            	actualVolume = actualVolume / _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
            int r = _soundPool.play(id, actualVolume, actualVolume, 1, 0, 1f);
            // SoundPool returns 0 when it could not start the sound, so true means a stream id was
            // obtained.
            if(r != 0)
            	res = true;
        }
        return res;
    }
    
    public void load(int soundIndex, int soundID)
    {
        // Loading is asynchronous, so playing right after load may find the sound not ready.
        _soundPoolMap.put(soundIndex, _soundPool.load(_context, soundID, 1));
    }
}
