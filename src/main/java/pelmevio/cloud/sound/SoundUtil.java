/*
 * Plays the alert sound configured for a notice type, using process-wide static state. init stores
 * the ServerInfo, creates the shared MediaPlayer and fetches the notice settings over HTTP. play
 * picks the setting for a type, falling back to the default type's entry, and streams its sound
 * for about the configured seconds, optionally vibrating. updateAppNoticeSetting patches the
 * cached settings in place, and relase frees the player. init must run before play, which uses the
 * player and the token init stores.
 */
package pelmevio.cloud.sound;

import android.app.Service;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import pelmevio.cloud.constant.Constants;
import pelmevio.cloud.enums.AppNoticeTypeEnum;
import pelmevio.cloud.model.AppNoticeSetting;
import pelmevio.cloud.model.ServerInfo;
import pelmevio.cloud.service.IFrontService;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.content.ContentValues.TAG;

public class SoundUtil {

    private static MediaPlayer mediaPlayer;

    /**
     * Stays null until a fetch succeeds, and while it is null each play call retries the request.
     */
    private static List<AppNoticeSetting> appNoticeSettingList;

    private static ServerInfo currentServerInfo;

    public static void init(ServerInfo serverInfo) {
        Log.d(TAG, "初始化声音");
        // Set before the fetch, which sends its token as the Authorization header. A list already
        // loaded is kept, even for a different ServerInfo.
        currentServerInfo = serverInfo;
        initMediaPlayer();
        initAppNoticeSetting();
    }

    private static void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();

    }

    /**
     * Double-checked loading: the outer check skips the lock once the list exists, and the inner
     * one keeps threads that queued on the lock from fetching again. The call blocks, so it must
     * not run on the main thread. Only HTTP_SUCCESS_CODE together with a body code of
     * APPLICATION_SUCCESS_CODE fills the list.
     */
    private static void initAppNoticeSetting() {
        if (appNoticeSettingList == null) {
            synchronized (SoundUtil.class) {
                if (appNoticeSettingList == null) {
                    OkHttpClient client = new OkHttpClient();
                    Request request=new Request.Builder()
                            .url(Constants.QUERY_APP_SETTINGS)//请求接口。如果需要传参拼接到接口后面。
                            .addHeader("Conent-Type", "application/json;charset=UTF-8")
                            .addHeader("Authorization", currentServerInfo.getToken())
                            .build();//创建Request 对象。
                    Response response = null;
                    try {
                        response = client.newCall(request).execute();
                        if (response.code() == Constants.HTTP_SUCCESS_CODE) {
                            JSONObject jsonData = JSON.parseObject(response.body().string());
                            if (Constants.APPLICATION_SUCCESS_CODE.equals(jsonData.getString("code"))) {
                                appNoticeSettingList = JSONArray.parseArray(jsonData.getString("data"), AppNoticeSetting.class);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * An exact type match wins at once; otherwise the last default-type entry seen is used.
     * Example: settings [default, 3] give entry 3 for type 3 and the default for type 5. type must
     * not be null.
     */
    public static void play(Integer type) {

        initAppNoticeSetting();
        AppNoticeSetting targetSetting = null;
        AppNoticeSetting defaultSetting = null;
        if(appNoticeSettingList!=null) {
            for (int i = 0; i < appNoticeSettingList.size(); i++) {
                AppNoticeSetting appNoticeSetting = appNoticeSettingList.get(i);
                Integer appType = appNoticeSetting.getType();
                Log.d(TAG, "通知的类型:"+appType+":"+type);
                if (type.equals(appType)) {
                    targetSetting = appNoticeSetting;
                    break;
                }else if(AppNoticeTypeEnum.getDefault().getCode().equals(appType)){
                    //获取默认设置
                    defaultSetting = appNoticeSetting;
                }
            }
        }

        if(targetSetting==null){
            targetSetting = defaultSetting;
        }

        if (targetSetting != null) {
            String url = AppNoticeTypeEnum.getUrlBySound(targetSetting.getSound());
            if(url!=null){
                playOnLineAudio(url, targetSetting.getDuration(), targetSetting.getIsShake());
            }
        }
    }

    /**
     * Vibrates for 1 s when asked. Then, unless durTime is 0, it prepares the URL synchronously on
     * the shared player, which cuts off any alert still sounding. All exceptions are swallowed, so
     * a bad URL just means silence.
     */
    private static void playOnLineAudio(String url, int durTime, boolean shake) {
        int play = 0;
        try {
            //如果需要震动
            if (shake) {
                Vibrator vibrator = (Vibrator) IFrontService.instance.getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
            }
            if(durTime != 0){
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepare();

                int soundDur = mediaPlayer.getDuration();
                Log.d(TAG, "声音时长:"+soundDur);
                // -1 means the length is unknown; in that case no listener is set and the sound
                // plays once.
                if (soundDur != -1) {
                    //按设定时长（秒）计算需要循环播放的次数，至少一次
                    durTime = durTime * 1000;
                    // Example: durTime 10 and a 3000 ms sound give 10000 / 3000 = 3 remainder
                    // 1000, so 4 plays; 9 s gives exactly 3. A reported length of 0 throws
                    // ArithmeticException into the catch.
                    if (durTime % soundDur == 0) {
                        play = durTime / soundDur;
                    }else{
                        play = (durTime / soundDur) + 1;
                    }
                    if (play == 0) {
                        play = 1;
                    }
                    final int finalPlay = play;
                    // Each call installs a fresh listener with its own count, replacing the
                    // earlier one. With finalPlay 4, completions 1 to 3 restart playback and the
                    // fourth ends it.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        int count = 0;
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (++count < finalPlay) {
                                mediaPlayer.start();
                            }
                        }

                    });
                }
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the four fields onto every cached entry of the same type, so later play calls see
     * them. Nothing happens while the list is unloaded, and an unknown type is not added.
     */
    public static void updateAppNoticeSetting(AppNoticeSetting appNoticeSetting){
        if (appNoticeSettingList != null) {
            for (AppNoticeSetting oldSetting : appNoticeSettingList) {
                if (oldSetting.getType().equals(appNoticeSetting.getType())) {
                    oldSetting.setIsOpen(appNoticeSetting.getIsOpen());
                    oldSetting.setSound(appNoticeSetting.getSound());
                    oldSetting.setDuration(appNoticeSetting.getDuration());
                    oldSetting.setIsShake(appNoticeSetting.getIsShake());
                }
            }
        }
    }

    /**
     * Allows one simultaneous stream on the music stream type, using SoundPool.Builder on API 21
     * and later and the older constructor before that.
     */
    public static SoundPool buildSoundPool() {
        SoundPool soundPool;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        return soundPool;
    }

    /**
     * After release, calls on the player throw IllegalStateException, which play catches, until
     * init creates a new player.
     */
    public static void relase() {
        mediaPlayer.release();
    }

}
