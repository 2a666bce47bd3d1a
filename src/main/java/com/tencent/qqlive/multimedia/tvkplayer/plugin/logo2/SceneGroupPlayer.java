/*
 * Drives every scene of one scene group together. The constructor builds one ScenePlayer per
 * scene, passing the group's rw value as each renderer's logo index, and the other methods send
 * the same call on to every scene player. updateTime must run before update, since a scene player
 * with no timing set does nothing on update. update also skips all scenes when the group is tied
 * to streams and the current stream is not among them.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import android.content.Context;
import android.view.ViewGroup;

public class SceneGroupPlayer {
    private DynamicLogoInfo.SceneGroup group;
    private ScenePlayer[] players;
    private String defaultStream = "";
    private String altStream = "";

    public SceneGroupPlayer(Context context, DynamicLogoInfo.SceneGroup sceneGroup, String defaultStream, String altStream) {
        // Rejects a group with no scenes; an exception from a ScenePlayer constructor, for a scene
        // without logos, also comes out of here.
        if (sceneGroup == null || sceneGroup.getScenes() == null || sceneGroup.getScenes().length <= 0) {
            throw new IllegalArgumentException();
        }

        this.group = sceneGroup;
        this.players = new ScenePlayer[sceneGroup.getScenes().length];

        this.defaultStream = defaultStream;
        this.altStream = altStream;
        for (int i = 0; i < sceneGroup.getScenes().length; ++i) {
            this.players[i] = new ScenePlayer(context, sceneGroup.getScenes()[i], sceneGroup.getRw());
        }
    }

    public void prepare() {
        for (ScenePlayer player : players) {
            if (player != null) {
                player.prepare();
            }
        }
    }

    // Run mode 1 times the scenes from zero; otherwise the given time is the start
    public void updateTime(long absoluteTimeMS) {
        for (ScenePlayer player : players) {
            if (player != null) {
                // The group's duration becomes each scene's cycle length, and setTiming throws
                // when it is 0 or less.
                player.setTiming((group.getRunMode() == 1) ? 0 : absoluteTimeMS, group.getDuration(), group.getRepeat());
            }
        }
    }

    public void update(long relativeTimeMS, long absoluteTimeMS) {
        // With no stream list the group applies to every stream.
        if (group.getStreams() != null && group.getStreams().length > 0) {
            String currentStream;
            // Type 1 looks for the alternate stream and type 0 for the default one; any other type
            // returns at once.
            if (group.getType() == 1) {
                currentStream = altStream;
            } else if (group.getType() == 0) {
                currentStream = defaultStream;
            } else {
                return;
            }

            String[] streams = group.getStreams();
            int i;
            for (i = 0; i < streams.length; ++i) {
                if (streams[i].equals(currentStream)) {
                    break;
                }
            }

            // No match returns without updating, so logos already shown stay as they are until a
            // later update reaches them.
            if (i == streams.length) {
                return;
            }
        }

        for (ScenePlayer player : players) {
            if (player != null) {
                player.update(relativeTimeMS, absoluteTimeMS);
            }
        }
    }

    public void updateViewSize(int width, int height) {
        for (ScenePlayer player : players) {
            if (player != null) {
                player.updateViewSize(width, height);
            }
        }
    }

    public void updateVideoSize(int width, int height) {
        for (ScenePlayer player : players) {
            if (player != null) {
                player.updateVideoSize(width, height);
            }
        }
    }

    public void attachTo(ViewGroup container) {
        for (ScenePlayer player : players) {
            if (player != null) {
                player.attachTo(container);
            }
        }
    }

    public void setScaleMode(int scaleMode) {
        for (ScenePlayer player : players) {
            if (player != null) {
                player.setScaleMode(scaleMode);
            }
        }
    }

    public void reset() {
        for (ScenePlayer player : players) {
            if (player != null) {
                player.reset();
            }
        }
    }
}
