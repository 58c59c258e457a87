/*
 * Plays a short localized voice prompt when a call fails because the peer cancelled, was busy, was
 * offline or timed out, and pre-downloads voice files named by a server rule. playVoice sets the
 * call activity's static deferIntents flag on entry, then does all audio work on a background
 * thread. The static mediaPlayer holds the playing player so the next call can stop it. Callers
 * learn of the end through PlayCallback, which is called from completion, error, a 10-second check
 * or any early exit. parseExceptionRules gives downloadVoiceFiles URLs keyed by the same four
 * message names that getVoiceResId maps to raw clips.
 */
package ai.evroza.videochat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.ui.DalvenoCallActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicePlayer {

    /**
     * The player most recently started; cleared on completion or error, and stopped at the start
     * of the next playVoice if still playing.
     */
    static MediaPlayer mediaPlayer;

    /**
     * Reads the "yc_call_exception" rule as a JSON array and returns the content of the first
     * entry whose rule evaluates true; an entry with an empty rule always matches. Only the four
     * known keys are copied. A parse error returns an empty map, because entries are added only
     * just before returning.
     */
    private static Map<String, String> parseExceptionRules(){
        Map<String, String> messages = new HashMap<>(4);
        String rule = UserDataManager.getGlobalConfig().getServerConfigRule("yc_call_exception");
        if (TextUtils.isEmpty(rule)){
            return messages;
        }
        try {
            JSONArray array = new JSONArray(rule);
            RuleEvaluator evaluator = new RuleEvaluator();

            for(int i = 0; i < array.length(); i++){
                JSONObject json = array.getJSONObject(i);
                if (null != json) {
                    String rules = json.optString("rule");
                    boolean result;
                    if (TextUtils.isEmpty(rules)){ //如果 rule 为空,就直接走content 逻辑
                        result = true;
                    }else{
                        result = evaluator.evaluate(rules);
                    }
                    FileLogger.info("result:"+result+" for rule:"+json);
                    if ( result) {
                        JSONObject voice = json.optJSONObject("content");
                        // A matching entry with no content object ends the search with an empty
                        // map; later entries are not tried.
                        if (null == voice) {
                            return messages;
                        }
                        if (voice.has("cancel_by_peer")){
                            messages.put("cancel_by_peer", voice.optString("cancel_by_peer"));
                        }
                        if (voice.has("peer_busy")){
                            messages.put("peer_busy", voice.optString("peer_busy"));
                        }
                        if (voice.has("peer_offline")){
                            messages.put("peer_offline", voice.optString("peer_offline"));
                        }
                        if (voice.has("timeout")){
                            messages.put("timeout", voice.optString("timeout"));
                        }

                        return messages;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messages;
    }


    public static void downloadVoiceFiles(){
        // Where DeviceInfo reports that runtime permission applies and storage write permission is
        // not granted, nothing is downloaded.
        if (DeviceInfo.needsRuntimePermission() && PermissionHelper.checkSelfPermission(AppContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED){
            return;
        }

        Map<String, String> messages = parseExceptionRules();

        if (messages.size() > 0){
            for (String key : messages.keySet()) {
                final String url = messages.get(key);
                // The file name comes from DigestUtil.md5Bytes over the URL bytes, so each URL
                // maps to one cached file, and an existing file skips the download.
                String filename = DigestUtil.md5Bytes(url.getBytes());
                final File file = new File(StorageDirs.getFileDir(), filename);
                FileLogger.info("file:"+file.getPath()+" is exists:"+file.exists());

                if (!file.exists()){
                    DownloadManager.getInstance().download(url, new ResponseCallback() {
                        @Override
                        public void onResponse(int statusCode, DownloadRequest req) {
                            InputStream is = req.inputStream;
                            FileOutputStream fos = null;
                            try {
                                file.createNewFile();
                                fos = new FileOutputStream(file);
                                byte[] buf = new byte[4096];
                                int readSize;
                                // Copies in 4096-byte chunks until read returns 0 or -1.
                                while ((readSize = is.read(buf)) > 0) {
                                    fos.write(buf, 0, readSize);
                                }
                                fos.flush();
                                FileLogger.info("write voice file:"+file.getPath()+", from url:"+url);

                            } catch (IOException e) {
                                e.printStackTrace();
                                // Deleting the partial file lets the exists check trigger a fresh
                                // download on the next call.
                                file.delete();
                            }finally {
                                AppContext.closeQuietly(fos);
                                AppContext.closeQuietly(is);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, DownloadRequest req) {
                        }
                    });
                }
            }
        }
    }





    public static void playVoice(final String message, final PlayCallback callback, final DalvenoCallActivity activity){
        FileLogger.info("playVoice:"+DalvenoCallActivity.deferIntents+",type:"+message);

        // The flag is set below before the worker starts, so a second call made while a prompt is
        // pending returns at once.
        if (DalvenoCallActivity.deferIntents){
            return;
        }

        // Start point for both the 3-second prepare limit and the 1-second speaker delay below.
        final long startTime = System.currentTimeMillis();
        DalvenoCallActivity.deferIntents = true;

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                final AudioManager audioManager = (AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
                // Every early exit still calls the callback so the caller is told playback ended.
                if (null == audioManager) {
                    if (null != callback) {
                        callback.onPlayFinished(activity);
                    }
                    return;
                }
                try{
                    //清理上次的mediaPlayer
                    FileLogger.info("sMediaPlayer:"+mediaPlayer+", sMediaPlayer.isPlaying:"+(null == mediaPlayer ? false : mediaPlayer.isPlaying()));
                    // A previous prompt still playing is stopped and released before the new one;
                    // any failure here is ignored.
                    if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }catch(Exception e){

                }
                int voiceRawResId = getVoiceResId(message);
                // -1 means an empty or unknown message, so there is nothing to play.
                if (voiceRawResId == -1) {
                    if (null != callback) {
                        callback.onPlayFinished(activity);
                    }
                    return;
                }
                final MediaPlayer player = new MediaPlayer();
                // Plays on the voice call stream, with the audio mode set to normal.
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                final boolean speakerOn;
                final CallManager manager = UserDataManager.getCallRuntimeManager();
                // Speaker state is captured before clearSpeakerOn is called below, then reapplied
                // through AudioManager just before start.
                if (null != manager && manager.isSpeakerOn()) {
                    speakerOn = true;
                }
                else {
                    speakerOn = false;
                }
                final long cost2;
                try {
                    AssetFileDescriptor file = AppContext.getContext().getResources().openRawResourceFd(voiceRawResId);
                    try {
                        player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    } finally {
                        // MediaPlayer allows the descriptor to be closed once setDataSource
                        // returns.
                        file.close();
                    }
                    player.prepare();
                    // For example, if prepare finishes 3200 ms after startTime, the prompt is
                    // dropped and the callback runs; at 800 ms playback goes on, and with the
                    // speaker on it waits another 200 ms.
                    cost2 = Math.abs(System.currentTimeMillis() - startTime);
                    if (cost2 > 3000L){ //如果时间超过3秒，则直接看作超时。
                        FileLogger.error("[Morgan]Util MediaPlayer prepared, cost milliseconds: " + cost2);
                        player.release();
                        if (null != callback) {
                            callback.onPlayFinished(activity);
                        }
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    FileLogger.errorWithThrowable("create media player failed", e);
                    player.release();
                    if (null != callback) {
                        callback.onPlayFinished(activity);
                    }
                    return;
                } catch (IllegalStateException e) {
                    FileLogger.errorWithThrowable("create media player failed", e);
                    player.release();
                    if (null != callback) {
                        callback.onPlayFinished(activity);
                    }
                    return;
                } catch (IOException e) {
                    FileLogger.errorWithThrowable("create media player failed", e);
                    player.release();
                    if (null != callback) {
                        callback.onPlayFinished(activity);
                    }
                    return;
                }
                player.setLooping(false);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        FileLogger.info("on complete");
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        // Clears the shared reference before the callback so a new playVoice won't
                        // try to stop this finished player; release waits 500 ms.
                        mediaPlayer = null;
                        if (null != callback) {
                            callback.onPlayFinished(activity);
                        }

                        //延迟500ms释放player
                        ThreadDispatcher.postToInternalDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.release();
                            }
                        }, 500);
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        FileLogger.info("what:"+what+", extra:"+extra);
                        if (null != callback) {
                            callback.onPlayFinished(activity);
                        }
                        mediaPlayer = null;
                        // Returning false makes MediaPlayer also call the completion listener, as
                        // the Android API defines for unhandled errors.
                        return false;
                    }
                });
                if (speakerOn) {   //扬声器开着时，先调用clearSpeakerOn，并等到开始后至少1秒再播放
                    manager.clearSpeakerOn();
                    if (cost2 < 1000L) {
                        SystemClock.sleep(1000L - cost2);
                    }
                }
                audioManager.setSpeakerphoneOn(speakerOn);
                player.start();
                // Set only after start, so the next playVoice can find it and stop it.
                mediaPlayer = player;
                FileLogger.info(" media player start.");

                //10秒后检查，若仍在播放则停止
                ThreadDispatcher.postToInternalDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileLogger.info("exit check mediaPlayer.isPlaying:"+(null == player ? false : player.isPlaying()));
                            if (null != player) {
                                if (player.isPlaying()) {
                                    player.stop();
                                    player.release();
                                }
                            }

                            // The callback runs here whether or not playback had already ended, in
                            // addition to any call from the completion or error listener.
                            if (null != callback) {
                                callback.onPlayFinished(activity);
                            }
                        } catch (final Throwable e) {
                            FileLogger.info("got something exception, e.msg:"+e.getMessage());
                        }
                    }
                }, 10000);
            }
        }).start();
    }

    /**
     * Simplified or traditional Chinese system languages get one set of four raw clips and all
     * other languages another; an empty or unknown message gives -1.
     */
    public static int getVoiceResId(String errorMessage){
        if (TextUtils.isEmpty(errorMessage)){
            return -1;
        }

        final String language = LocaleHelper.getSystemLanguage();
        if(LocaleHelper.SIMPLIFIED_CHINESE.equals(language) || LocaleHelper.TRADITIONAL_CHINESE.equals(language)){
            if ("cancel_by_peer".equals(errorMessage)) {
                return R.raw.k;
            }else if ("timeout".equals(errorMessage)) {
                return R.raw.o;
            }else if ("peer_busy".equals(errorMessage)) {
                return R.raw.e;
            }else if ("peer_offline".equals(errorMessage)) {
                return R.raw.q;
            }
        }else {
            if ("cancel_by_peer".equals(errorMessage)) {
                return R.raw.j;
            }else if ("timeout".equals(errorMessage)) {
                return R.raw.n;
            }else if ("peer_busy".equals(errorMessage)) {
                return R.raw.d;
            }else if ("peer_offline".equals(errorMessage)) {
                return R.raw.p;
            }
        }

        return -1;
    }

    /**
     * Receives the same activity that was passed to playVoice.
     */
    public interface PlayCallback {
        void onPlayFinished(DalvenoCallActivity activity);
    }
}
