/*
 * Plays a music file a chosen number of times and passes the PCM data the player reports to a
 * listener, routing every public request and every player callback onto one handler thread so
 * that, after construction, the player and the manager's fields are changed only there. Public
 * methods wrap their arguments in small message objects and post them, and MusicHandler sends each
 * message code to its handle method. The expected order is init (directory and listener), then
 * load (write the bytes to a file), then play (open the player), then stop or release. Play goes
 * ahead only when a file is loaded. Player callbacks post prepared, loop-end, completion and PCM
 * messages back onto the same thread, where MusicAsset's state and loop counters decide whether to
 * start, keep looping, or finish and notify the listener.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.music;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerMsg;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.logic.TVKSimpleMediaPlayerMgr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MusicPlayerMgr {

    /**
     * Codes 1 to 6 are requests from the public methods, and codes 7 to 10 below are events posted
     * by PlayerEventListener; all of them are handled on the same handler thread.
     */
    private static final int MSG_INIT_MUSIC = 1;
    private static final int MSG_LOAD_MUSIC = 2;
    private static final int MSG_UNLOAD_MUSIC = 3;
    private static final int MSG_PLAY_MUSIC = 4;
    private static final int MSG_STOP_MUSIC = 5;
    private static final int MSG_RELEASE_MUSIC = 6;

    private static final int MSG_MUSIC_PREPARED = 7;
    private static final int MSG_MUSIC_ONE_LOOP_END = 8;
    private static final int MSG_MUSIC_PLAY_COMPLETED = 9;
    private static final int MSG_MUSIC_PCM_DATA = 10;

    /**
     * Folder the loaded music is saved into; it is set by handleInitMusic and read by
     * handleLoadMusic, both on the handler thread.
     */
    private String musicDir;

    private static final String MUSIC_TAG = "MediaPlayerMgr[TVKMediaWidgetMusic.java]";

    /**
     * Set by init. Until init has run it is null, so PCM messages are dropped and completion goes
     * unreported.
     */
    private MusicListener listener;
    private MusicAsset asset;
    private TVKSimpleMediaPlayerMgr player;

    private Context context;
    private PlayerEventListener playerListener;
    /**
     * Reused for every open in handlePlayMusic and carries the audio frame output option set in
     * the constructor.
     */
    private TVKPlayerVideoInfo videoInfo;


    /**
     * Null after release. Every public method and player callback checks it and only logs when it
     * is null, so calls made after release do nothing.
     */
    private MusicHandler apiHandler;
    private HandlerThread handlerThread;
    private Map<Integer, Integer> audioConfig;

    /**
     * Creates the handler thread first so that apiHandler exists before any player listener can
     * fire. A single PlayerEventListener serves all four player callbacks.
     */
    public MusicPlayerMgr(Context context) {
        this.context = context;

        initHandler();

        this.player = new TVKSimpleMediaPlayerMgr(this.context, null);
        this.playerListener = new PlayerEventListener();

        this.player.setOnVideoPreparedListener(playerListener);
        this.player.setOnInfoListener(playerListener);
        this.player.setOnAudioPcmDataListener(playerListener);
        this.player.setOnCompletionListener(playerListener);

        this.videoInfo = new TVKPlayerVideoInfo();
        // Sets the audio frame output option to the PCM format constant.
        this.videoInfo.addConfigMap(
                "audio_frame_output",
                Integer.toString(TVKPlayerMsg.PLAYER_AUDIO_FRAME_OUTPUT_FORMAT_PCM));
        this.audioConfig = createAudioConfig();
        this.asset = new MusicAsset();
    }

    /**
     * Only queues the request. The directory and listener take effect when handleInitMusic runs,
     * and because the queue is ordered, a load or play posted afterwards is handled after it.
     */
    public void initMusic(@NonNull String musicDir, @NonNull MusicListener listener) {
        if (apiHandler != null) {

            Logger.info(MUSIC_TAG, "music api call : init music");

            InitMsg msg = new InitMsg();
            msg.dir = musicDir;
            msg.listener = listener;

            Message message = apiHandler.obtainMessage();
            message.what = MSG_INIT_MUSIC;
            message.obj = msg;
            message.sendToTarget();

        } else {

            Logger.warn(MUSIC_TAG, "music api call error : init music , api handler null");

        }
    }

    /**
     * The target directory is read from musicDir on the handler thread when the load is handled,
     * so a load posted after initMusic saves the file into the dir that init set.
     */
    public void loadMusic(@NonNull String fileName, @NonNull byte[] assetData, int assetLength) {
        if (apiHandler != null) {

            Logger.info(MUSIC_TAG, "music api call : load music");

            LoadMsg loadMsg = new LoadMsg();
            loadMsg.name = fileName;
            // Only the array reference is stored, not a copy, so changing the caller's array
            // before the handler thread runs the load changes what gets written.
            loadMsg.data = assetData;
            loadMsg.length = assetLength;

            Message message = apiHandler.obtainMessage();
            message.what = MSG_LOAD_MUSIC;
            message.obj = loadMsg;
            message.sendToTarget();

        } else {

            Logger.warn(MUSIC_TAG, "music api call error : load music , api handler null");

        }
    }

    /**
     * Runs on the caller's thread instead of through the queue, so it reflects only messages
     * already handled: a load posted just before this call still returns false until
     * handleLoadMusic finishes. The loaded, prepared and playing states all count as loaded.
     */
    public boolean isMusicLoaded() {

        boolean isMusicLoaded = false;
        if (apiHandler == null) {

            Logger.info(MUSIC_TAG, "music api call : is music loaded , but api handler null");

        } else if (this.asset == null) {

            Logger.info(MUSIC_TAG, "music api call : is music loaded , but music asset null");

        } else {

            isMusicLoaded = this.asset.isLoaded() || this.asset.isPrepared() || this.asset.isPlaying();

            Logger.info(MUSIC_TAG, "music api call : is music loaded ? " + isMusicLoaded
                    + " , asset is :" + this.asset);

        }
        return isMusicLoaded;
    }

    /**
     * durationCount is how many times to play the file, and MusicAsset.play turns zero or less
     * into Integer.MAX_VALUE. fileName must match the loaded file's name for the state to advance.
     */
    public void playMusic(@NonNull String fileName, int durationCount) {
        if (apiHandler != null) {

            Logger.info(MUSIC_TAG, "music api call : play music");

            PlayMsg playMsg = new PlayMsg();
            playMsg.name = fileName;
            playMsg.loopCount = durationCount;
            Message message = apiHandler.obtainMessage();
            message.what = MSG_PLAY_MUSIC;
            message.obj = playMsg;
            message.sendToTarget();

        } else {

            Logger.warn(MUSIC_TAG, "music api call error : play music , api handler null");

        }
    }

    public void stopMusic() {
        if (apiHandler != null) {

            Logger.info(MUSIC_TAG, "music api call : stop music");

            Message message = apiHandler.obtainMessage();
            message.what = MSG_STOP_MUSIC;
            message.sendToTarget();

        } else {

            Logger.warn(MUSIC_TAG, "music api call error : stop music , api handler null");

        }
    }

    /**
     * Release is queued like any other request, so calls posted before it still run first. Once it
     * is handled the manager has no handler and cannot be reused.
     */
    public void releaseMusic() {
        if (apiHandler != null) {

            Logger.info(MUSIC_TAG, "music api call : release music");

            Message message = apiHandler.obtainMessage();
            message.what = MSG_RELEASE_MUSIC;
            message.sendToTarget();

        } else {

            Logger.warn(MUSIC_TAG, "music api call error : stop music , api handler null");

        }
    }

    /**
     * Applies the settings only while the directory is empty or no listener is set. Once both are
     * set, a later init is rejected with a warning and the first values stay.
     */
    private void handleInitMusic(InitMsg msg) {

        Logger.info(MUSIC_TAG, "music api handle : init music");

        if (msg == null
                || TextUtils.isEmpty(msg.dir)) {

            Logger.warn(MUSIC_TAG, "music api handle warning : init music , param error");

        } else if (TextUtils.isEmpty(musicDir)
                || listener == null) {

            Logger.info(MUSIC_TAG, "music internal event : init done , dir :" + msg.dir);

            musicDir = msg.dir;
            listener = msg.listener;

        } else {

            Logger.warn(MUSIC_TAG, "music api handle warning : init music , param error");

        }

    }

    /**
     * Stops the player before resetting the asset so a playing file does not keep going while its
     * state is wiped. load then writes the new bytes and marks the asset loaded, or leaves it
     * reset if the save fails.
     */
    private void handleLoadMusic(LoadMsg loadMsg) {

        Logger.info(MUSIC_TAG, "music api handle : load music");

        Logger.info(MUSIC_TAG, "music internal event : load music , step 1 : stop last play");
        player.stop();

        Logger.info(MUSIC_TAG, "music internal event : load music , step 2 : reset last asset");
        asset.reset();

        Logger.info(MUSIC_TAG, "music internal event : load music , step 3 : real load");
        asset.load(musicDir, loadMsg.name, loadMsg.data, loadMsg.length);

        Logger.info(MUSIC_TAG, "music internal event : load music , step 4 : load done , new asset :" + asset);
    }

    private void handleUnloadMusic() {

        Logger.info(MUSIC_TAG, "music api handle : unload music");

        Logger.info(MUSIC_TAG, "music internal event : unload music , step 1 : stop last plat");
        player.stop();

        Logger.info(MUSIC_TAG, "music internal event : unload music , step 2 : reset last asset");
        asset.reset();
    }

    /**
     * Stopping both the player and the asset first brings any earlier play back to state 1, which
     * the isLoaded check below needs. The player then opens asynchronously, and the actual start
     * waits for the prepared callback.
     */
    private void handlePlayMusic(PlayMsg playMsg) {

        Logger.info(MUSIC_TAG, "music api handle : play music");

        Logger.info(MUSIC_TAG, "music internal event : play music , step 1 : stop last play");
        player.stop();
        asset.stop();

        if (asset.isLoaded()) {
            // 0. 准备数据
            asset.play(playMsg.name, playMsg.loopCount);

            Logger.info(MUSIC_TAG, "music internal event : play music , step 2 : prepare asset " + asset);

            // 1. 设置数据源并异步打开
            Logger.info(MUSIC_TAG, "music internal event : play music , step 3 : open asset " + asset);
            player.setExtraParams(audioConfig);
            // asset.path was built in load from dir and name; audioConfig goes in as extra params
            // before the open.
            player.openMediaPlayerByUrl(context, this.asset.path, 0, 0, null, videoInfo);

        } else {

            Logger.warn(MUSIC_TAG, "music internal event : play music , step 2 : asset not loaded , play failed , " + asset);

        }
    }

    private void handleStopMusic() {

        Logger.info(MUSIC_TAG, "music api handle : stop music");

        player.stop();
        asset.stop();
    }

    /**
     * Runs on the handler thread itself. releaseHandler first recycles the thread and drops every
     * queued message, so pending PCM, loop or play requests are discarded. Then the player is
     * stopped and released and every reference is cleared. Player callbacks that arrive later find
     * apiHandler null and only log.
     */
    private void handleReleaseMusic() {

        Logger.info(MUSIC_TAG, "music api handle : release music");

        releaseHandler();

        player.stop();
        player.release();
        asset.reset();

        asset = null;
        player = null;
        context = null;
        playerListener = null;

        if (audioConfig != null) {
            audioConfig.clear();
            audioConfig = null;
        }
        videoInfo = null;

    }

    /**
     * Starts playback only when the asset is in state 2, which play sets. prepare moves it to
     * state 3, which handleLoopEnd requires. Loopback is on only when more than one play was asked
     * for: playMusic(name, 3) turns it on, while playMusic(name, 1) leaves it off.
     */
    private void handleMusicPrepared() {
        if (asset == null) {

            Logger.warn(MUSIC_TAG, "music internal event : music prepared , but asset null");

        } else if (player == null) {

            Logger.warn(MUSIC_TAG, "music internal event : music prepared , but player null");

        } else if (!asset.isPrepared()) {

            Logger.warn(MUSIC_TAG, "music internal event : music prepared , but asset not prepare " +
                    "state, asset " + asset);

        } else {
            // 3. 启动 player , 开始特效播放
            Logger.info(MUSIC_TAG, "music internal event : music prepared , start asset " + asset);

            asset.prepare();
            player.setLoopback(asset.hasLoop());
            player.start();
        }
    }

    /**
     * Each loop-end event adds one to loopedCount while playing. With loopCount 3, the third event
     * makes loopedCount 3, isLoopFinished turns true, and playback finishes through
     * handlePlayCompletion. With a count of zero or less the target is Integer.MAX_VALUE, so the
     * loop count alone never ends it.
     */
    private void handleLoopEnd() {
        if (asset == null) {

            Logger.warn(MUSIC_TAG, "music internal event : music one loop end , but asset null");

        } else if (player == null) {

            Logger.warn(MUSIC_TAG, "music internal event : music one loop end , but player null");

        } else if (!asset.isPlaying()) {

            Logger.warn(MUSIC_TAG, "music internal event : music one loop end , but asset not prepared " +
                    "state, asset " + asset);

        } else {
            Logger.info(MUSIC_TAG, "music internal event : music one loop end ");
            asset.countLoop();

            if (asset.isLoopFinished()) {
                Logger.info(MUSIC_TAG, "music internal event : music loop complete, , stop asset player ");

                handlePlayCompletion();

            } else {
                Logger.info(MUSIC_TAG, "music internal event : music one loop end , but not loop complete , " +
                        "still remain : " + asset.remainingLoops());
            }

        }
    }

    /**
     * Reached both from the player's completion callback and from handleLoopEnd. stop returns the
     * asset to state 1 with the file still loaded, so playMusic can replay it without a new load,
     * and the name passed to the listener is still set.
     */
    private void handlePlayCompletion() {
        if (asset == null) {

            Logger.warn(MUSIC_TAG, "music internal event : music play completion , but asset null");

        } else if (player == null) {

            Logger.warn(MUSIC_TAG, "music internal event : music play completion , but player null");

        } else {
            Logger.info(MUSIC_TAG, "music internal event : music play completion ");
            Logger.info(MUSIC_TAG, "music internal event : music play completion , stop player ");
            player.stop();

            Logger.info(MUSIC_TAG, "music internal event : music play completion , stop asset ");
            asset.stop();

            Logger.info(MUSIC_TAG, "music internal event : music play completion , notify listener ");
            if (listener != null) {
                listener.onCompleted(asset.name);
            }

        }
    }

    /**
     * Drops the data when init has not yet set a listener or when the buffer is empty. Otherwise
     * the listener is called on the handler thread, not on the player's thread.
     */
    private void handlePcmData(PcmData pcmData) {
        if (listener == null) {

            Logger.warn(MUSIC_TAG, "music internal event : music pcm data , but listener null");

        } else if (pcmData.pcmData == null
                || pcmData.pcmData.length == 0) {

            Logger.warn(MUSIC_TAG, "music internal event : music pcm data , but audio data null");

        } else {

            Logger.info(MUSIC_TAG, "music internal event : music pcm data coming , call media record");

            this.listener.onPcmData(pcmData.pcmData, pcmData.channels, pcmData.sampleRate, pcmData.timestamp);
        }
    }

    /**
     * Called only from the constructor. The guard stops a second call from replacing a live
     * thread, but once releaseHandler clears both fields nothing recreates them.
     */
    private void initHandler() {
        if (apiHandler == null
                && handlerThread == null) {
            handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_MRecMusic");
            apiHandler = new MusicHandler(handlerThread.getLooper());
        }
    }

    /**
     * Recycles the thread through ThreadManager together with the handler, then removes every
     * pending message and callback. Clearing apiHandler is what makes later public calls and
     * player callbacks log and return.
     */
    private void releaseHandler() {
        if (handlerThread != null) {
            ThreadManager.getInstance().recycle(handlerThread, this.apiHandler);
            handlerThread = null;
        }
        if (apiHandler != null) {
            apiHandler.removeCallbacksAndMessages(null);
            apiHandler = null;
        }
    }

    /**
     * Builds the fixed key-to-value map passed to player.setExtraParams before each open. Nothing
     * else here changes it, and release clears it.
     */
    private Map<Integer, Integer> createAudioConfig() {
        Map<Integer, Integer> config = new HashMap<>();
        config.put(509, 32116);
        config.put(510, 2);
        config.put(511, 3);
        config.put(512, 44100);
        return config;
    }


    private class InitMsg {
        MusicListener listener;
        String dir;
    }

    private class LoadMsg {
        String name;
        byte[] data;
        int length;
    }

    private class PlayMsg {
        String name;
        int loopCount;
    }

    /**
     * Carries a copy of one PCM buffer and its format from the player's callback to the handler
     * thread.
     */
    private class PcmData {
        byte[] pcmData;
        int channels;
        int sampleRate;
        long timestamp;

    }

    /**
     * Handles one message at a time on the looper from ThreadManager, so the handle methods never
     * overlap and see requests in posting order.
     */
    private class MusicHandler extends Handler {

        private MusicHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_MUSIC:
                    handleInitMusic((InitMsg) msg.obj);
                    break;
                case MSG_LOAD_MUSIC:
                    handleLoadMusic((LoadMsg) msg.obj);
                    break;
                case MSG_UNLOAD_MUSIC:
                    handleUnloadMusic();
                    break;
                case MSG_PLAY_MUSIC:
                    handlePlayMusic((PlayMsg) msg.obj);
                    break;
                case MSG_STOP_MUSIC:
                    handleStopMusic();
                    break;
                case MSG_RELEASE_MUSIC:
                    handleReleaseMusic();
                    break;
                case MSG_MUSIC_PREPARED:
                    handleMusicPrepared();
                    break;
                case MSG_MUSIC_ONE_LOOP_END:
                    handleLoopEnd();
                    break;
                case MSG_MUSIC_PLAY_COMPLETED:
                    handlePlayCompletion();
                    break;
                case MSG_MUSIC_PCM_DATA:
                    handlePcmData((PcmData) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each callback does no real work itself: it checks that the manager has not been released and
     * posts a message, so every reaction happens on the handler thread.
     */
    private class PlayerEventListener implements
            ITVKMediaPlayer.OnVideoPreparedListener,
            ITVKMediaPlayer.onAudioPcmDataListener,
            ITVKMediaPlayer.OnInfoListener,
            ITVKMediaPlayer.OnCompletionListener {


        @Override
        public void onVideoPrepared(ITVKMediaPlayer mediaPlayer) {

            if (asset == null) {

                Logger.warn(MUSIC_TAG, "music internal event : music prepared , but music asset null , may release call.");

            } else if (apiHandler == null) {

                Logger.warn(MUSIC_TAG, "music internal event : music prepared , but handler null , may release call.");

            } else {

                Logger.info(MUSIC_TAG, "music internal event : music prepared , send play request msg");
                // Removing any pending prepared message first keeps at most one queued.
                apiHandler.removeMessages(MSG_MUSIC_PREPARED);
                Message message = apiHandler.obtainMessage();
                message.what = MSG_MUSIC_PREPARED;
                message.sendToTarget();

            }

        }

        @Override
        public void onAudioPcmData(byte[] bytes, int channels, int sampleRate, long timestamp) {

            if (apiHandler == null) {

                Logger.warn(MUSIC_TAG, "music internal event : music pcm data , but api handler null , may release call.");

            } else {

                Logger.info(MUSIC_TAG, "music internal event : music pcm data , send msg ->");

                PcmData pcmData = new PcmData();
                // clone gives the message its own array, separate from the buffer the player
                // passed in, because the handler reads it later on another thread.
                pcmData.pcmData = bytes.clone();
                pcmData.channels = channels;
                pcmData.sampleRate = sampleRate;
                pcmData.timestamp = timestamp;

                Message message = apiHandler.obtainMessage();
                message.what = MSG_MUSIC_PCM_DATA;
                message.obj = pcmData;
                message.sendToTarget();

            }
        }

        @Override
        public boolean onInfo(ITVKMediaPlayer mediaPlayer, int what, Object extra) {

            // Only info code 55 is acted on, by posting a loop-end message. Every code returns
            // true.
            if (what == 55) {

                if (asset == null) {

                    Logger.warn(MUSIC_TAG, "music internal event : music one loop complete , but music asset null , may release call.");

                } else if (apiHandler == null) {

                    Logger.warn(MUSIC_TAG, "music internal event : music one loop complete , but api handler null , may release call.");

                } else {

                    Logger.info(MUSIC_TAG, "music internal event : music one loop complete , send played msg");
                    // Removing the pending one means two loop-end events queued before either is
                    // handled count as a single loop.
                    apiHandler.removeMessages(MSG_MUSIC_ONE_LOOP_END);
                    Message message = apiHandler.obtainMessage();
                    message.what = MSG_MUSIC_ONE_LOOP_END;
                    message.sendToTarget();

                }

            }

            return true;
        }

        @Override
        public void onCompletion(ITVKMediaPlayer mediaPlayer) {
            if (asset == null) {

                Logger.warn(MUSIC_TAG, "music internal event : music play complete , but music asset null , may release call.");

            } else if (apiHandler == null) {

                Logger.warn(MUSIC_TAG, "music internal event : music play complete , but api handler null , may release call.");

            } else {

                Logger.info(MUSIC_TAG, "music internal event : music play complete , send completion msg");
                // Keeps at most one completion message waiting, so the listener hears once per
                // batch of queued callbacks.
                apiHandler.removeMessages(MSG_MUSIC_PLAY_COMPLETED);
                Message message = apiHandler.obtainMessage();
                message.what = MSG_MUSIC_PLAY_COMPLETED;
                message.sendToTarget();

            }
        }
    }

    /**
     * Tracks the loaded file and its play state: 0 is none, 1 loaded, 2 play requested and waiting
     * for prepared, 3 playing. Each of states 1 to 3 counts only while name and dir are non-empty.
     * The methods are synchronized because isMusicLoaded reads this object from the caller's
     * thread while the handler thread changes it.
     */
    private class MusicAsset {

        /**
         * Resets first, so a failed save leaves state 0 and isLoaded false. On success loopCount
         * starts at 1 and path joins dir and name; for example, dir music and name a.aac give
         * music/a.aac where the separator is a slash.
         */
        private synchronized void load(String folderPath, String name, byte[] data, int length) {

            reset();

            if (ParseUtils.saveToFile(data, length, folderPath, name)) {
                this.dir = folderPath;
                this.name = name;
                this.loopCount = 1;
                this.loopedCount = 0;
                this.path = folderPath + File.separator + name;
                this.state = 1;
            }

        }

        /**
         * States 1 and 2 move to 2 and state 3 stays 3; each sets a fresh target and clears the
         * count, and play(name, 0) gives loopCount Integer.MAX_VALUE. A different name, or state
         * 0, leaves everything unchanged.
         */
        private synchronized void play(String name, int loop) {
            if (name.equals(this.name)) {
                if (loop <= 0) loop = Integer.MAX_VALUE;

                if (isLoaded()) {
                    this.state = 2;
                    this.loopCount = loop;
                    this.loopedCount = 0;
                } else if (isPrepared()) {
                    this.state = 2;
                    this.loopCount = loop;
                    this.loopedCount = 0;
                } else if (isPlaying()) {
                    this.state = 3;
                    this.loopCount = loop;
                    this.loopedCount = 0;
                }

            }
        }

        /**
         * Only the step from state 2 to state 3 changes anything; states 1 and 3 map to
         * themselves.
         */
        private synchronized void prepare() {
            if (isLoaded()) {
                this.state = 1;
            } else if (isPrepared()) {
                this.state = 3;
            } else if (isPlaying()) {
                this.state = 3;
            }
        }

        private synchronized void countLoop() {
            if (isPlaying()) {
                this.loopedCount++;
            }
        }

        /**
         * Any of states 1 to 3 ends as state 1 with loopedCount 0, while loopCount, name and path
         * are kept and state 0 is left alone. After the first match, the later checks also see
         * state 1 and set the same values.
         */
        private synchronized void stop() {

            if (isPlaying()) {
                this.state = 1;
                this.loopedCount = 0;
            }

            if (isPrepared()) {
                this.state = 1;
                this.loopedCount = 0;
            }

            if (isLoaded()) {
                this.state = 1;
                this.loopedCount = 0;
            }

        }

        /**
         * Empty name and dir alone make every state check false, whatever state holds.
         */
        private synchronized void reset() {
            this.name = "";
            this.dir = "";
            this.path = "";
            this.loopCount = 0;
            this.loopedCount = 0;
            this.state = 0;
        }

        /**
         * True only for a target above one, and handleMusicPrepared passes this to the player as
         * loopback.
         */
        private synchronized boolean hasLoop() {
            return loopCount > 1;
        }

        /**
         * Requires state 3, so a stopped asset never reports its loops finished.
         */
        private synchronized boolean isLoopFinished() {
            return isPlaying() && loopCount <= loopedCount;
        }

        /**
         * Used only for logging: a target of 3 after one loop gives 2.
         */
        private synchronized int remainingLoops() {
            return loopCount - loopedCount;
        }

        private synchronized boolean isLoaded() {
            return !TextUtils.isEmpty(this.name)
                    && !TextUtils.isEmpty(this.dir)
                    && this.state == 1;
        }

        private synchronized boolean isPrepared() {
            return !TextUtils.isEmpty(this.name)
                    && !TextUtils.isEmpty(this.dir)
                    && this.state == 2;
        }

        private synchronized boolean isPlaying() {
            return !TextUtils.isEmpty(this.name)
                    && !TextUtils.isEmpty(this.dir)
                    && this.state == 3;
        }

        private String name;
        private int loopCount;
        private int loopedCount;
        private String path;
        private String dir;
        private int state;

        @Override
        public String toString() {
            return "music asset [ name :" + name + " , state :" + state + " , loop :" + loopCount + " , looped :" + loopedCount + " , dir :" + dir + "]";
        }

    }

    /**
     * Both methods are called on the handler thread; onCompleted receives the finished file's
     * name.
     */
    public interface MusicListener {
        void onPcmData(byte[] bytes, int channels, int sampleRate, long timestamp);

        void onCompleted(String name);
    }
}
