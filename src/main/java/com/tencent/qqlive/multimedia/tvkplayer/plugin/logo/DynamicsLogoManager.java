/*
 * Draws timed watermark images over a player's container view, driven by numbered player events.
 * onEvent turns each event into a message for a private handler thread, which builds a LogoConfig
 * from live-video info or from a JSON config fetched by URL, creating one image view per scene. A
 * repeating check every 500 ms compares the time against each scene's in/out window and queues a
 * relayout. The relayout and the removal of views run on the main thread. The handler thread, the
 * scheduled executor and the main thread all read and write the same fields (container,
 * currentLogo, state and the view and video sizes).
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.qqlive.multimedia.tvkcommon.config.LogoFetcher;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.LogoCacheStore;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2.LogoLoadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player plugin whose only entry point is onEvent; every other public method is normally reached
 * through the handler messages that sendMessage builds.
 */
public class DynamicsLogoManager implements PlayerPlugin {
	private Context context = null;
	private ViewGroup container = null;
	private ITVKMediaPlayer player = null;
	private boolean logoShown = false;
	private static String LOG_TAG = "Mediaplayermgr";
	private static String LOG_FILE_TAG = "TVKDynamicsLogoMgr.java";
	private HandlerThread handlerThread = null;
	/**
	 * Lifecycle values used here: 1 at start, 2 once addLogo is accepted, 3 after views are laid
	 * out, 4 after stopLogo, 5 after resetState or releaseAll. addLogo refuses 2 and 4, the layout
	 * listener relays only in 3, and event 901 restarts the timer only outside 1, 4 and 5.
	 */
	private int state = 1; // init
	private boolean pendingFlag = false;
	private boolean initialized = false;
	/**
	 * Parsed configs keyed by vid + ParseUtils.toKey(url), so a repeated download request for the
	 * same pair reuses the config instead of parsing again.
	 */
	private HashMap<String, LogoConfig> logoMap = new HashMap<String, LogoConfig>();
	/**
	 * Set by event 107 with switchDefn "true". While it is set, event 103 queues no addLogo, and
	 * the next event 2001 only clears the flag instead of stopping the logo.
	 */
	private boolean switchingDefn = false;
	/**
	 * Count of whole logo durations elapsed; updateLogoViews compares it with each scene's start
	 * and end.
	 */
	private int sceneIndex = 0;
	/**
	 * Wall-clock base for run mode 2, set on events 103 and 701 and zeroed by resetState and
	 * releaseAll.
	 */
	private long startTime = 0;
	private LogoHandler handler = null;
	/**
	 * Handle of the 500 ms checkLogoTiming task; null means it is not scheduled, which startTimer
	 * relies on to avoid scheduling twice.
	 */
	private Future<?> timerFuture = null;
	private boolean finished = false;
	private LogoConfig currentLogo = null;
	/**
	 * Set through event 3001; calculateLogoRect treats 6 and 2 specially and any other value as
	 * the default layout. stopLogo puts it back to 0.
	 */
	private int scaleMode = 0;
	private SurfaceView surfaceView = null;
	/**
	 * The view sizes come from the container's layout; the video sizes come from addLogo or event
	 * 3003 and drive calculateLogoRect.
	 */
	private int viewWidth = 0, viewHeight = 0, videoWidth = 0, videoHeight = 0;

	/**
	 * Runs on the handler thread from ensureHandlerThread. Each message code here is produced by
	 * sendMessage from a player event, for example code 2 from event 103 and code 6 from event
	 * 3003 or from the timing check.
	 */
	private class LogoHandler extends Handler {

		public LogoHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				setScaleMode(msg.arg1);
				break;
			case 2:
				addLogo(msg.arg1, msg.arg2);
				break;
			case 3:
				stopLogo();
				break;
			case 5:
				releaseAll();
				break;
			case 6:
				refreshLogoSize();
				break;
			case 7:
				// A null object detaches the container. The detach itself is posted to the main
				// thread, so the container may still be non-null when the next line runs.
				if (msg.obj == null) {
					detachContainer();
					if (container != null) {
						container.removeOnLayoutChangeListener(layoutListener);
					}
				} else {
					// The old container loses the listener before the swap so its later layout
					// changes no longer trigger a relayout.
					if (container != null) {
						container.removeOnLayoutChangeListener(layoutListener);
					}
					try {
						container = (ViewGroup) msg.obj;
					} catch (Exception ex) {
						Logger.warn(LOG_TAG, ex.getMessage());
					}
					// The new container gets the listener so that its size changes trigger a
					// relayout while in state 3.
					container.addOnLayoutChangeListener(layoutListener);
				}
				break;
			case 8:
				if (msg.obj instanceof LogoRequest) {
					loadLiveLogo(((LogoRequest) msg.obj).logo, ((LogoRequest) msg.obj).vid);
				}
				break;
			case 1:
				downloadLogo(((LogoLoadMessage) msg.obj).url, ((LogoLoadMessage) msg.obj).vid);
				break;
			}
		}
	}

	/**
	 * Records the container's size on every layout. Only in state 3 and only when the width or
	 * height really changed does it remove the current views and post a fresh showLogoViews. For
	 * example, a resize from 1080x607 to 1920x1080 differs in width, so the views are rebuilt at
	 * the new size.
	 */
	private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View view, int l, int t, int r, int b,
				int oldl, int oldt, int oldr, int oldb) {
			if (view == container) {
				viewWidth = r - l;
				viewHeight = b - t;
				Logger.info(LOG_TAG, "view parent layout change, view w:"
						+ viewWidth + ", h" + viewHeight);
				if (state == 3 && ((oldr - oldl) != viewWidth
						|| (oldb - oldt) != viewHeight)) {
					Logger.info(LOG_TAG, "view width:" + viewWidth + ", height:"
							+ viewHeight);
					// The removal runs on the thread delivering the layout callback; only the
					// re-add is posted, so it happens after this callback returns.
					removeLogoViews(currentLogo);
					MessageUtils.postToMainThread(new Runnable() {

						@Override
						public void run() {
							Logger.info(LOG_TAG, "view width:" + viewWidth
									+ ", height:" + viewHeight);
							showLogoViews(currentLogo);
						}
					});
				}
			}
		}
	};

	/**
	 * Only failure codes from LogoLoadTask are logged here.
	 */
	private LogoLoadTask.LogoCallback downloadCallback = new LogoLoadTask.LogoCallback() {

		@Override
		public void onError(int re) {
			Logger.info(LOG_TAG, "image download failed,  " + re);
		}

		@Override
		public void onSuccess(Bitmap bitmap) {
		}
	};

	/**
	 * The listener is registered at once when a container is given. No handler thread exists yet:
	 * ensureHandlerThread creates it on event 1 or 5901, and until then sendMessage drops its
	 * messages.
	 */
	public DynamicsLogoManager(Context context, ITVKMediaPlayer player,
			ViewGroup container) {
		this.context = context;
		this.player = player;
		this.container = container;
		if (this.container != null) {
			this.container.addOnLayoutChangeListener(layoutListener);
		}

	}

	/**
	 * On the main thread: removes the current views, drops the container, cancels the timing task
	 * and zeroes the view size. Clearing initialized makes the next accepted addLogo start the
	 * timer again.
	 */
	private void detachContainer() {
		MessageUtils.postToMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (container != null) {
						if (currentLogo != null && currentLogo.getScenes() != null) {
							removeLogoViews(currentLogo);
						}

						container = null;
						if (timerFuture != null) {
							timerFuture.cancel(true);
							timerFuture = null;
						}
						viewWidth = 0;
						viewHeight = 0;
					}
					initialized = false;
				} catch (Exception ex) {
					Logger.warn(LOG_TAG, ex.getMessage());
				}
			}
		});

	}

	/**
	 * Removes every scene's image view from the container. Any exception, including one from a
	 * null container, and OutOfMemoryError are swallowed.
	 */
	private void removeLogoViews(LogoConfig config) {
		if (config == null) {
			return;
		}
		ArrayList<LogoConfig.LogoScene> sceneList = config.getScenes();
		if (sceneList != null && sceneList.size() > 0) {
			try {
				for (int i = 0; i < sceneList.size(); i++) {
					container.removeView(sceneList.get(i).getImageView());
				}
			} catch (Exception ex) {

			} catch (OutOfMemoryError error) {

			}
		}
	}

	/**
	 * Copies the live logo's timing fields and scenes into a new LogoConfig and starts loading
	 * each scene image with its url, surl and id. Unlike downloadLogo, the result is not kept in
	 * logoMap and always replaces currentLogo.
	 */
	public void loadLiveLogo(TVKLiveVideoInfo.DynamicsLogo logo, String vid) {
		if (logo == null || logo.getScenes() == null) {
			Logger.info(LOG_TAG, "downloadLogoForLive, logo:" + logo);
			return;
		}
		LogoConfig config = new LogoConfig();
		config.setDuration(logo.getDuration());
		config.setRunMode(logo.getRunMode());
		config.setRepeat(logo.getRepeat());
		config.setRw(logo.getRw());
		config.setStart(logo.getStart());

		for (int i = 0; i < logo.getScenes().size(); i++) {
			TVKLiveVideoInfo.DynamicsLogo.Scenes scenes = logo.getScenes().get(i);
			LogoConfig.LogoScene scene = new LogoConfig.LogoScene();
			scene.setEnd(scenes.getEnd());
			scene.setIn(scenes.getIn());
			scene.setOut(scenes.getOut());
			scene.setStart(scenes.getStart());
			scene.setLogo(scenes.getLogo());

			LogoImageView imageView = new LogoImageView(context);
			scene.setImageView(imageView);
			new LogoLoadTask(context, downloadCallback, imageView)
					.execute(scene.getLogo().getUrl(), scene.getLogo().getSurl(),
							String.valueOf(scene.getLogo().getId()));
			config.addScene(scene);
		}
		currentLogo = config;
	}

	/**
	 * The cache key is the vid followed by ParseUtils.toKey(url). Requests already parsed under
	 * that key are not parsed again; the stored config becomes currentLogo again.
	 */
	public void downloadLogo(String url, String vid) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// First lookup is the in-memory map; a hit only switches currentLogo.
		if (logoMap != null && logoMap.containsKey(vid + ParseUtils.toKey(url))) {
			currentLogo = logoMap.get(vid + ParseUtils.toKey(url));
			return;
		}
		String configStr = null;
		try {
			// Second lookup is the persistent store under the same key. On a miss the config text
			// is fetched from the url and stored. If the store is null, configStr stays null and
			// parseLogoConfig returns null.
			LogoCacheStore cacheStore = LogoCacheStore.getInstance(context);
			if (cacheStore != null) {
				configStr = cacheStore
						.get(vid + ParseUtils.toKey(url));
				if (TextUtils.isEmpty(configStr)) { // not cached yet, fetch from the url
					configStr = LogoFetcher.fetch(url);
					cacheStore.put(vid + ParseUtils.toKey(url),
							configStr);
				}
			}
			LogoConfig config = parseLogoConfig(configStr);
			if (config != null) {
				// Only a config whose key is not yet in the map is stored and made current.
				if (logoMap != null
						&& !logoMap.containsKey(vid + ParseUtils.toKey(url))) {
					logoMap.put(vid + ParseUtils.toKey(url), config);
					currentLogo = config;
				}
			}

		} catch (Exception ex) {
			Logger.info(LOG_TAG, "download logo ex:" + ex.toString());
		}
	}

	/**
	 * Returns null for null or unparsable text. The top-level keys runmod, duration, start, rw and
	 * repeat are optional, but "scenes" is required: getJSONArray throws when it is missing, and
	 * the catch turns that into null. Each scene with a "wi" array gets its own image view, and
	 * its image starts loading during parsing.
	 */
	private LogoConfig parseLogoConfig(String configStr) {
		if (configStr == null) {
			return null;
		}

		try {
			JSONObject object = new JSONObject(configStr);
			if (object != null) {
				LogoConfig config = new LogoConfig();
				if (object.has("runmod")) {
					config.setRunMode(object.optInt("runmod"));
				}
				if (object.has("duration")) {
					config.setDuration(object.optInt("duration", 0));
				}
				if (object.has("start")) {
					config.setStart(object.optInt("start", 0));
				}
				if (object.has("rw")) {
					config.setRw(object.optInt("rw", 0));
				}
				if (object.has("repeat")) {
					config.setRepeat(object.optInt("repeat", 0));
				}
				JSONArray scenes = object.getJSONArray("scenes");
				if (scenes != null) {
					for (int i = 0; i < scenes.length(); i++) {
						LogoConfig.LogoScene scene = new LogoConfig.LogoScene();
						if (scenes.getJSONObject(i).has("in")) {
							scene.setIn(scenes.getJSONObject(i).optInt("in", 0));
						}
						if (scenes.getJSONObject(i).has("out")) {
							scene.setOut(scenes.getJSONObject(i).optInt("out", 0));
						}
						if (scenes.getJSONObject(i).has("start")) {
							scene.setStart(scenes.getJSONObject(i).optInt("start"));
						}
						if (scenes.getJSONObject(i).has("end")) {
							scene.setEnd(scenes.getJSONObject(i).optInt("end"));
						}
						if (scenes.getJSONObject(i).has("wi")) {
							JSONArray array = scenes.getJSONObject(i)
									.getJSONArray("wi");
							// All entries of "wi" write into this one TVKLogo, so a field present
							// in a later entry overwrites the same field from an earlier one.
							TVKLogo logo = new TVKLogo();
							for (int j = 0; j < array.length(); j++) {
								if (array.getJSONObject(j).has("id")) {
									logo.setId(array.getJSONObject(j).optInt("id",
											0));
								}
								if (array.getJSONObject(j).has("x")) {
									logo.setX(array.getJSONObject(j)
											.optInt("x", 0));
								}

								if (array.getJSONObject(j).has("y")) {
									logo.setY(array.getJSONObject(j)
											.optInt("y", 0));
								}

								if (array.getJSONObject(j).has("w")) {
									logo.setWidth(array.getJSONObject(j)
											.optInt("w", 0));
								}

								if (array.getJSONObject(j).has("h")) {
									logo.setHeight(array.getJSONObject(j)
											.optInt("h", 0));
								}

								// Alpha defaults to 100 when the key holds no int; LogoTimerTask
								// scales it to the 0–255 image range.
								if (array.getJSONObject(j).has("a")) {
									logo.setAlpha(array.getJSONObject(j).optInt("a",
											100));
								}

								if (array.getJSONObject(j).has("md5")) {
									logo.setMd5(array.getJSONObject(j).getString(
											"md5"));
								}

								if (array.getJSONObject(j).has("url")) {
									logo.setUrl(array.getJSONObject(j).getString(
											"url"));
								}
							}
							scene.setLogo(logo);
							LogoImageView imageView = new LogoImageView(context);
							scene.setImageView(imageView);

							new LogoLoadTask(context, downloadCallback,
									imageView).execute(logo.getUrl(), logo.getSurl(), String.valueOf(logo.getId()));
						}

						config.addScene(scene);
					}

				}
				return config;
			}
		} catch (Exception ex) {
			Logger.info(LOG_TAG, "parse error:" + ex.toString());
		}
		return null;
	}

	private void prepareLogo() { // nothing to prepare for image view logos
	}

	/**
	 * Needs a container that is already laid out and positive video sizes, and refuses states 2
	 * and 4. The first accepted call starts the 500 ms timer. The actual layout happens through
	 * message 6 on the handler, which calls refreshLogoSize. After stopLogo, state 4 blocks this
	 * method until the posted resetState moves the state to 5.
	 */
	public void addLogo(int videoW, int videoH) {
		Logger.error(LOG_TAG, "addLogo., videow:" + videoW + ", videoh:" + videoH);

		if (container == null
				|| videoW <= 0
				|| videoH <= 0
				|| container.getHeight() <= 0
				|| container.getWidth() <= 0) {
			Logger.error(LOG_TAG, "addLogo, size invalid debug, viewGroup:"
					+ (container == null ? "true" : "false") + ", videoW:"
					+ videoW + ", videoH" + videoH
					+ ", viewGroup.getHeight():"
					+ (container != null ? container.getHeight() : -1)
					+ ", viewGroup.getWidth():"
					+ (container != null ? container.getWidth() : -1));
			Logger.error(LOG_TAG, "addLogo, size invalid");
			return;
		}
		if (state == 2 || state == 4) {
			Logger.error(LOG_TAG, "addLogo, state error: " + state);
			return;
		}

		videoWidth = videoW;
		videoHeight = videoH;
		if (!initialized) {
			prepareLogo();
			initialized = true;
			startTimer();
		}

		state = 2;
		handler.sendEmptyMessageDelayed(6, 0);
	}

	/**
	 * Reads the container size on the main thread, where view sizes are current, then lays the
	 * views out through updateLogoViews.
	 */
	private void refreshLogoSize() {
		MessageUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (container != null) {
					viewWidth = container.getWidth();
					viewHeight = container.getHeight();
					updateLogoViews(currentLogo);
					Logger.info(LOG_TAG, "view width:" + videoWidth + ", height:"
							+ videoHeight);
				}
			}
		});
	}

	/**
	 * A short fade-in for one image view, run every 20 ms. maxAlpha = alpha * 250 / 100, so alpha
	 * 80 gives 200. The first run sets 100 (half), the second sets 200, and the third cancels its
	 * own future.
	 */
	private class LogoTimerTask extends TimerTask {
		private ImageView imageView = null;
		private int frameCount = 1;
		private int maxAlpha;
		private Future<?> future = null;

		public LogoTimerTask(ImageView imageView, int alpha) {
			super();
			this.imageView = imageView;
			maxAlpha = alpha * 250 / 100;
		}

		public void setFuture(Future<?> future) {
			this.future = future;
		}

		@Override
		public void run() {

			MessageUtils.postToMainThread(new Runnable() {

				@Override
				public void run() {

					// frameCount is read and incremented on the main thread, so each posted step
					// sees the previous step's count.
					if (frameCount > 2 && future != null) {
						future.cancel(true);
						Logger.info(LOG_TAG, "logo timer canceld");
					} else {
						// setImageAlpha exists from API 16; older versions use
						// ImageView.setAlpha(int), which also takes 0–255.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							if (maxAlpha > 0) {
								imageView.setAlpha(maxAlpha * frameCount / 2);
							}
						} else {
							if (maxAlpha > 0) {
								imageView.setImageAlpha(maxAlpha * frameCount
										/ 2);
							}
						}
						frameCount++;
					}
				}
			});
		}

	}

	/**
	 * Schedules checkLogoTiming at once and then every 500 ms. It does nothing while timerFuture
	 * is already set.
	 */
	private void startTimer() {
		try {
			if (timerFuture == null) {
				timerFuture = MessageUtils.getScheduledExecutor().scheduleAtFixedRate(
						new Runnable() {

							@Override
							public void run() {
								checkLogoTiming();
							}
						}, 0, 500, TimeUnit.MILLISECONDS);
			}
		} catch (OutOfMemoryError error) {
			Logger.error(LOG_TAG, "startTimer:OutOfMemoryError " + error.toString());
		} catch (Exception ex) {
			Logger.error(LOG_TAG, "startTimer: Exception" + ex.toString());
		}

	}

	/**
	 * The clock is the player position unless run mode is 2, in which case it is wall time since
	 * startTime. Views are removed once the repeats are used up. For example, with repeat 3 and
	 * duration 10000 they are removed when curTime goes past 30010. Otherwise a refresh is queued
	 * within 500 ms after any scene's in or out point. A duration of 0 makes the modulo throw,
	 * which the catch logs.
	 */
	private void checkLogoTiming() {
		try {
			long curTime = 0;
			if (currentLogo != null
					&& currentLogo.getRunMode() != 2) {
				curTime = player.getCurrentPosition();
			} else {
				curTime = System.currentTimeMillis() - startTime;
			}

			if (player == null || logoMap == null || logoMap.size() < 0
					|| currentLogo == null
					|| (currentLogo.getRepeat() != 0
							&& (curTime - currentLogo.getRepeat() * currentLogo.getDuration()) > 10L)) {
				// Drops any queued refresh so that it cannot re-add views after this removal.
				handler.removeMessages(6);
				MessageUtils.postToMainThread(new Runnable() {
					@Override
					public void run() {
						removeLogoViews(currentLogo);
					}
				});
				return;
			}

			// Example: duration 10000, a scene with in 2000 and out 8000, curTime 12300. The
			// position is 2300, which is 300 past in, so a refresh is queued. Because the check
			// runs every 500 ms, each boundary usually triggers once.
			long position = curTime % currentLogo.getDuration();

			for (int i = 0; i < currentLogo.getScenes().size(); i++) {
				int in = currentLogo.getScenes().get(i).getIn();
				int out = currentLogo.getScenes().get(i).getOut();

				if ((position >= in && position - in < 500)
						|| (position - out >= 0 && position - out < 500)) {
					// Removing before sending keeps at most one refresh pending on the handler.
					handler.removeMessages(6);
					handler.sendEmptyMessage(6);
					return;
				}
			}

		} catch (Exception ex) {
			Logger.error(LOG_TAG, "logoShowRunnable: Exception" + ex.toString());
		}
	}

	private void cancelTimer() {
		if (timerFuture != null) {
			timerFuture.cancel(true);
			timerFuture = null;
		}
	}

	/**
	 * Pixel size and offsets of one logo inside the container, plus the logo's alpha.
	 */
	private static class LogoRect {
		private float x = 0, y = 0, width = 0, height = 0;
		private int alpha = 100;
	}

	/**
	 * Logo coordinates live in a space whose shorter side is tvkDefinitionNumber (the config's
	 * rw). virturlSizeRatio maps them to video pixels, and widthRatio and heightRatio map video
	 * pixels to the container. Example: container 1920x1080, video 1280x720 and rw 720 give both
	 * ratios 1.5, so the else branch runs and a logo 100 wide at x 40 becomes 150 wide at x 60. If
	 * the video size is unknown, the rect is all zeros.
	 */
	private LogoRect calculateLogoRect(TVKLogo logo, int tvkDefinitionNumber) {
		if (logo == null) {
			return null;
		}
		LogoRect rect = new LogoRect();

		float logoX = 0, logoY = 0, logoW = 0, logoH = 0;
		int mAlpha = 0;
		float realDefRatio = 0;
		if (videoHeight > 0 && videoWidth > 0 && logo != null) {
			float widthRatio = (float) container.getWidth() / videoWidth;
			float heightRatio = (float) container.getHeight() / videoHeight;

			int virtualBaseLength = 0;
			if (videoHeight > videoWidth) {
				virtualBaseLength = videoWidth;
			} else {
				virtualBaseLength = videoHeight;
			}
			float virturlSizeRatio = virtualBaseLength
					/ (float) tvkDefinitionNumber;
			// A wider container than the video's aspect ratio means the video fills the height
			// with bars at the sides. Example: container 2000x1080 with video 1280x720 gives
			// 1.5625 against 1.5, so this branch runs, and the default layout adds (2000 - 1920) /
			// 2 = 40 to x.
			if (widthRatio - heightRatio > 0.001) { // top_bottom fill
				mAlpha = logo.getAlpha();
				if (scaleMode == 6) {

					realDefRatio = (float) this.videoWidth
							/ this.videoHeight;
					// This ratio reduces to videoHeight / videoWidth, since the container height
					// cancels out.
					float ratio = (float) container.getHeight()
							/ (realDefRatio * container.getHeight());

					logoW = logo.getWidth() * heightRatio * virturlSizeRatio
							* ratio;
					logoH = logo.getHeight() * heightRatio * virturlSizeRatio
							* ratio;

					logoX = (logo.getX() * heightRatio * virturlSizeRatio * ratio + (container
							.getWidth() - videoWidth * heightRatio * ratio) / 2);
					logoY = logo.getY() * heightRatio * virturlSizeRatio * ratio;

				} else if (scaleMode == 2) {
					logoW = logo.getWidth() * widthRatio * virturlSizeRatio;
					logoH = logo.getHeight() * widthRatio * virturlSizeRatio;
					logoX = logo.getX() * widthRatio * virturlSizeRatio;
					logoY = logo.getY() * widthRatio * virturlSizeRatio;
				} else { // adjust none
					logoW = logo.getWidth() * heightRatio * virturlSizeRatio;
					logoH = logo.getHeight() * heightRatio * virturlSizeRatio;
					logoX = (logo.getX() * heightRatio * virturlSizeRatio + (container
							.getWidth() - videoWidth * heightRatio) / 2);
					logoY = logo.getY() * heightRatio * virturlSizeRatio;
				}
			} else { // right_left fill
				logoW = logo.getWidth() * widthRatio * virturlSizeRatio;
				logoH = logo.getHeight() * widthRatio * virturlSizeRatio;
				mAlpha = logo.getAlpha();
				logoX = logo.getX() * widthRatio * virturlSizeRatio;
				// The video fills the width, so y is offset by half of the vertical bar:
				// (containerHeight - videoHeight * widthRatio) / 2.
				logoY = (container.getHeight() - videoHeight * widthRatio) / 2
						+ logo.getY() * widthRatio * virturlSizeRatio;

			}

		}
		rect.alpha = mAlpha;
		rect.height = logoH;
		rect.width = logoW;
		rect.x = logoX;
		rect.y = logoY;
		Logger.info(LOG_TAG, "dynamic logo calculate, logoW=" + logoW + "::logoH"
				+ logoH + "x=" + logoX + "y=" + logoY + ", mAlpha:" + mAlpha);
		return rect;
	}

	/**
	 * Shows each scene whose position lies strictly between in and out, without the start/end
	 * cycle filter that updateLogoViews applies. Each shown view gets a new fade-in task.
	 */
	private void showLogoViews(LogoConfig config) {
		if (config != null) {
			ArrayList<LogoConfig.LogoScene> sceneList = config.getScenes();
			if (sceneList != null && sceneList.size() > 0) {
				try {
					long position = 0;
					if (player != null) {
						long curTime = 0;
						if (currentLogo.getRunMode() != 2) {
							curTime = player.getCurrentPosition();
						} else {
							curTime = System.currentTimeMillis() - startTime;
						}
						// When the repeats are used up, every scene view is removed before the
						// loop below.
						if (currentLogo.getRepeat() != 0
								&& curTime > ((long) currentLogo.getDuration() * currentLogo
										.getRepeat())) {
							for (int i = 0; i < sceneList.size(); i++) {
								container.removeView(sceneList.get(i).getImageView());
							}
						}
						position = curTime % currentLogo.getDuration();

						// Whole durations elapsed, for example curTime 25000 with duration 10000
						// gives 2.
						final long cnt = (int) curTime / currentLogo.getDuration();
						sceneIndex = (int) cnt;
					}

					for (int i = 0; i < sceneList.size(); i++) {
						if (sceneList.get(i).getIn() < position
								&& sceneList.get(i).getOut() > position) {
							LogoRect rect = calculateLogoRect(sceneList.get(i)
									.getLogo(), config.getRw());

							if (rect == null) {
								continue;
							}

							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									(int) rect.width, (int) rect.height);
							// With TOP|RIGHT gravity the right margin holds rect.x, so x is
							// measured from the container's right edge.
							params.setMargins(0, (int) rect.y, (int) rect.x, 0);

							Logger.info(LOG_TAG, "logo show, x:" + rect.x
									+ ", y:" + rect.y + "， w:" + rect.width
									+ ", h:" + rect.height);

							params.gravity = Gravity.TOP | Gravity.RIGHT;
							LogoTimerTask timerTask = new LogoTimerTask(
									sceneList.get(i).getImageView(), rect.alpha);
							Future<?> future = MessageUtils.getScheduledExecutor()
									.scheduleAtFixedRate(timerTask, 0, 20,
											TimeUnit.MILLISECONDS);
							timerTask.setFuture(future);

							Logger.info(LOG_TAG, 
									"logoW=" + rect.width + "::logoH"
											+ rect.height + "x=" + rect.x + "y="
											+ rect.y);

							// addView needs a view with no parent, so the view is detached from
							// wherever it currently sits first.
							if (sceneList.get(i).getImageView().getParent() != null) {
								ViewGroup viewGroup = (ViewGroup) sceneList
										.get(i).getImageView().getParent();
								viewGroup.removeView(sceneList.get(i).getImageView());
								container.addView(sceneList.get(i).getImageView(), params);
							} else {
								container.addView(sceneList.get(i).getImageView(), params);
							}
						}
					}

				} catch (Exception ex) {
					Logger.error(LOG_TAG,
							"logoShowImageview: Exception" + ex.toString());
				} catch (OutOfMemoryError exOom) {
					Logger.error(LOG_TAG,
							"logoShowImageview: OutOfMemoryError"
									+ exOom.toString());
				}
			}
		}

		// The state becomes 3 even when nothing was shown or the loop threw.
		state = 3;
		logoShown = true;
		Logger.info(LOG_TAG, "logoShowImageView, done " );
	}

	/**
	 * Lays out the current scenes at the current time. A scene counts only in cycles start up to
	 * but not including end, or in every cycle when end is 0; the && binds before ||. For example,
	 * start 1 and end 3 show the scene in cycles 1 and 2. Scenes outside their cycle or outside
	 * their in/out window are removed.
	 */
	private void updateLogoViews(LogoConfig config) {
		if (config != null) {
			ArrayList<LogoConfig.LogoScene> sceneList = config.getScenes();
			if (sceneList != null && sceneList.size() > 0) {
				try {
					long position = 0;
					if (player != null) {
						long curTime = 0;
						if (currentLogo.getRunMode() != 2) {
							curTime = player.getCurrentPosition();
						} else {
							curTime = System.currentTimeMillis() - startTime;
						}

						if (currentLogo.getRepeat() != 0
								&& curTime > ((long) currentLogo.getDuration() * currentLogo
										.getRepeat())) {
							for (int i = 0; i < sceneList.size(); i++) {
								container.removeView(sceneList.get(i).getImageView());
							}
						}

						position = curTime % currentLogo.getDuration();
						final long cnt = (int) curTime / currentLogo.getDuration();
						sceneIndex = (int) cnt;
					}

					for (int i = 0; i < sceneList.size(); i++) {
						if (sceneIndex >= sceneList.get(i).getStart()
								&& sceneIndex < sceneList.get(i).getEnd()
								|| sceneList.get(i).getEnd() == 0) {
							if (sceneList.get(i).getIn() < position
									&& sceneList.get(i).getOut() > position) {
								LogoRect rect = calculateLogoRect(sceneList.get(i)
										.getLogo(), config.getRw());

								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
										(int) rect.width, (int) rect.height);
								params.setMargins(0, (int) rect.y, (int) rect.x,
										0);
								params.gravity = Gravity.TOP | Gravity.RIGHT;

								LogoTimerTask timerTask = new LogoTimerTask(
										sceneList.get(i).getImageView(), rect.alpha);
								Future<?> future = MessageUtils.getScheduledExecutor()
										.scheduleAtFixedRate(timerTask, 0, 20,
												TimeUnit.MILLISECONDS);
								timerTask.setFuture(future);

								Logger.info(LOG_TAG, 
										"logoW=" + rect.width + "::logoH"
												+ rect.height + "x=" + rect.x
												+ "y=" + rect.y);
							
								if (sceneList.get(i).getImageView().getParent() != null) {
									ViewGroup viewGroup = (ViewGroup) sceneList
											.get(i).getImageView().getParent();
									viewGroup
											.removeView(sceneList.get(i).getImageView());
									container.addView(sceneList.get(i).getImageView(),
											params);
								} else {
									container.removeView(sceneList.get(i).getImageView());
									container.addView(sceneList.get(i).getImageView(),
											params);
								}
							} else { // just remove invisible
								// scene.
								Logger.info(LOG_TAG, "logo remove");
								container.removeView(sceneList.get(i).getImageView());
							}
						} else {
							container.removeView(sceneList.get(i).getImageView());
						}

					}
					Logger.error(LOG_TAG, "logoShowImageview done");

				} catch (Exception ex) {
					Logger.error(LOG_TAG, "logoShowImageview: Exception" + ex.toString());
				} catch (OutOfMemoryError exOom) {
					Logger.error(LOG_TAG, "logoShowImageview: OutOfMemoryError" 
							+ exOom.toString());
				}
			}
		}

		state = 3;
		logoShown = true;
		Logger.info(LOG_TAG, "logoShowImageView, done ");
	}

	/**
	 * The state and the timer change at once on the calling thread. Removing the views and
	 * resetState run later on the main thread. resetState clears the container, so addLogo fails
	 * until event 3002 supplies one again.
	 */
	public void stopLogo() {
		logoShown = false;
		state = 4;
		finished = false;
		scaleMode = 0;
		if (timerFuture != null) {
			timerFuture.cancel(true);
			timerFuture = null;
		}

		MessageUtils.postToMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (container != null) {
						if (currentLogo != null && currentLogo.getScenes() != null) {
							for (int i = 0; i < currentLogo.getScenes().size(); i++) {
								if (container != null) {
									container.removeView(currentLogo.getScenes().get(i)
											.getImageView());
								}
							}
						}
						viewWidth = 0;
						viewHeight = 0;
					}
					resetState();
				} catch (Exception ex) {
					resetState();
				}
				initialized = false;
			}
		});

	}

	/**
	 * Setting state 5 lets addLogo and event 901 act again after a stop.
	 */
	private void resetState() {
		container = null;
		surfaceView = null;
		state = 5;
		switchingDefn = false;
		sceneIndex = 0;
		startTime = 0;
		if (handler!= null) {
			handler.removeCallbacks(null);
		}
		cancelTimer();
	}

	/**
	 * Gives the handler thread back to ThreadManager and drops the handler. After this,
	 * sendMessage drops every message until event 1 or 5901 creates a new thread.
	 */
	private void releaseAll() {

		container = null;
		surfaceView = null;
		state = 5;
		switchingDefn = false;
		sceneIndex = 0;
		startTime = 0;
		if (handlerThread != null) {
			ThreadManager.getInstance().releaseHandlerThread(handlerThread, handler);
			handlerThread = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		cancelTimer();
	}

	public void setScaleMode(int mode) {
		scaleMode = mode;
	}

	/**
	 * Creates the thread and its handler only once. If memory runs out, the handler stays null.
	 */
	private void ensureHandlerThread() {
		try {
			if (handlerThread == null) {
				handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_DrawDLogo");
				handler = new LogoHandler(handlerThread.getLooper());
			}
		} catch (OutOfMemoryError error) {
		}
	}

	/**
	 * Every player event passes straight to sendMessage.
	 */
	@Override
	public void onEvent(int event, int param1, int param2, String param3,
			Object param4) {
		sendMessage(event, param1, param2, param3, param4);
	}

	@Override
	public void release() {
	}

	/**
	 * Carries the vid and url from the map that comes with event 5901.
	 */
	private static class LogoLoadMessage {
		private String vid;
		private String url;
	}

	private class LogoRequest {
		private String vid;
		private TVKLiveVideoInfo.DynamicsLogo logo;

	}

	/**
	 * Maps player events to handler messages. Events 701, 900 and 901 act at once on the caller's
	 * thread and leave the message code at 0, which handleMessage ignores. The switchingDefn paths
	 * return before anything is sent.
	 */
	private void sendMessage(int event, int param1, int param2, String param3,
			Object param4) {
		Message msg = new Message();
		switch (event) {
		case 1:
			// The handler thread is created only when the live info carries a dynamic logo.
			if (param4 != null && param4 instanceof TVKLiveVideoInfo) {
				final TVKLiveVideoInfo liveVideoInfo = (TVKLiveVideoInfo) param4;
				if (liveVideoInfo.getDynamicsLogo() != null) {
					ensureHandlerThread();
					msg.what = 8;

					LogoRequest request = new LogoRequest();
					request.vid = liveVideoInfo.getVid();
					request.logo = liveVideoInfo.getDynamicsLogo();
					msg.obj = request;
				}
			}
			break;

		case 5901:
			if (param4 != null) {
				ensureHandlerThread();
				
				final LogoLoadMessage message = new LogoLoadMessage();
				// A missing vid or url becomes an empty string, and downloadLogo ignores an empty
				// url.
				message.vid = ParseUtils.optString((Map) param4,
						"vid", "");
				message.url = ParseUtils.optString((Map) param4, "url", "");

				msg.what = 1;
				msg.obj = message;
			}
			break;

		case 3002:
			msg.obj = param4;
			msg.what = 7;
			break;

		case 3003:
			msg.what = 6;
			// The video size is stored on the caller's thread before the refresh runs on the
			// handler.
			videoWidth = param1;
			videoHeight = param2;
			break;

		case 510:
			msg.what = 3;
			break;

		case 2001:
			msg.what = 3;
			if (switchingDefn
					&& !TVKMediaPlayerConfig.PlayerConfig.reset_del_view
							.getValue()) {
			}
			// The first 2001 after a definition switch is absorbed and does not stop the logo.
			if (switchingDefn) {
				switchingDefn = false;
				return;
			}
			msg.obj = param4;
			break;

		case 2002:
			msg.what = 3;
			msg.obj = param4;
			break;

		case 1000:
			msg.what = 5;
			break;

		case 701:
			startTime = System.currentTimeMillis();
			break;

		// A start resets the cycle count and the wall-clock base, then queues addLogo with the
		// video size taken from param1 and param2.
		case 103:
			if (!switchingDefn) {
				sceneIndex = 0;
				msg.what = 2;
				msg.arg1 = param1;
				msg.arg2 = param2;
				startTime = System.currentTimeMillis();
			}
			break;

		case 900:
			cancelTimer();
			break;

		case 901:
			// The timer resumes only between an accepted addLogo and a stop.
			if (state != 1 && state != 4 && state != 5) {
				startTimer();
			}

			break;

		case 3001:
			msg.what = 4;
			msg.arg1 = param1;
			break;

		case 107:
			if (param4 != null
					&& !TVKMediaPlayerConfig.PlayerConfig.reset_del_view
							.getValue()) {
			}

			if (param4 != null) {
				// param4 is cast to a Map with a String value under "switchDefn". Only the exact
				// value "true" sets the flag, and it returns without queuing.
				String str = (String) ((Map) param4)
						.get("switchDefn");
				if (!TextUtils.isEmpty(str)) {
					if (str.equals("true")) {
						switchingDefn = true;

						return;
					}
				}
			}
			break;

		default:
			break;
		}

		// Before the first ensureHandlerThread, or after releaseAll, the handler is null and the
		// message is dropped.
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

}
