/*
 * Plays short UI sounds from a SoundPool held in static fields. getInstance must run first: it
 * builds the pool, with up to four streams at once and the music stream type, and loads three raw
 * sounds under fixed names. playSound then looks a name up in soundIds and plays that sample.
 */
package app.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.text.TextUtils;

import com.xxh.syubea.R;

import java.util.HashMap;

public class SoundManager {
    private static Context context = null;
    /**
     * Maps each sound name to the sample ID returned by load. The map is raw, so playSound unboxes
     * values with a cast.
     */
    private static final HashMap soundIds = new HashMap<>();
    private static MediaPlayer mediaPlayer = null;
    public static SoundManager instance;
    public static SoundPool soundPool;

        /**
         * Every call replaces the stored context with its application context, so no activity is
         * kept. The pool and the three sounds are built only on the first call, using that call's
         * context.
         */
        public static SoundManager getInstance(Context context){
            SoundManager.context = context.getApplicationContext();
            if(instance==null){
                instance = new SoundManager();

                SoundPool.Builder build =new SoundPool.Builder();
                final int SOUND_POOL_MAX = 4;
                build.setMaxStreams(SOUND_POOL_MAX);//设置同时播放的流数
                AudioAttributes.Builder builder = new AudioAttributes.Builder() ;
                builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                AudioAttributes audio = builder.build();
                build.setAudioAttributes(audio);//伴随音源设置
                soundPool = build.build();//初始化SoundPool

                //音源加载
                HashMap map = soundIds;
                // load is asynchronous; playing a sample before it has finished loading gives no
                // sound.
                map.put("Takephoto",soundPool.load(context, R.raw.takephoto,1));
                map.put("AddSubVl",soundPool.load(context, R.raw.button,1));
                map.put("MidVl",soundPool.load(context, R.raw.btn_middle,1));
            }
            return instance;
        }

    public static void playSound(String name){
        // Does nothing before getInstance has built the pool, or for a null or empty name; unknown
        // names are ignored.
        if(soundPool==null || TextUtils.isEmpty(name)) return;
        if(soundIds.containsKey(name)) {
            // Plays at full left and right volume with priority 0; loop 0 plays it once, and rate
            // 1 is normal speed.
            soundPool.play((int) soundIds.get(name), 1, 1, 0, 0, 1);
        }
    }


}
