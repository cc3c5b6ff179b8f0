/*
 * Plays sound through two MIDP media channels held in a static array: slot 0 for effects, always
 * loaded as WAV, and slot 1 for music in the format chosen at construction. The constructor must
 * run first, because it creates that array and sets the instance used to find resources. play
 * loads a player lazily when its slot is empty, and it first closes the slot if a different index
 * is asked for. stopChannel empties a slot so the next play reloads it. The toggles flip global on
 * and off flags and stop the matching channel when switching off.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Constants {
    public static SoundPlayer instance = null;
    public static boolean effectsOn = false;
    public static boolean musicOn = false;
    public static int effectIndex = -1;
    public static int musicIndex = -1;
    /**
     * Stays empty for any MIME type other than the three recognised ones, so music would load a
     * file name with no extension.
     */
    private String mimeType = "";
    private String extension = "";
    private String defaultMime = "audio/x-wav";
    private String defaultExtension = ".wav";
    private static Player[] players = null;

    public SoundPlayer(String mimeType) {
        instance = this;
        this.mimeType = mimeType;
        if(mimeType.equals("audio/x-wav")) {
            this.extension = ".wav";
        } else if(mimeType.equals("audio/midi")) {
            this.extension = ".mid";
        } else if(mimeType.equals("audio/amr")) {
            this.extension = ".amr";
        }

        players = new Player[2];
    }

    /**
     * Both channels take file names from MUSIC_FILE_NAME by index. Load errors are only printed,
     * leaving the slot null; play then skips starting it.
     */
    private void loadPlayer(int channel, int index) {
        if(channel == 1) {
            if(index != musicIndex) {
                musicIndex = index;
            }
        } else if(index != effectIndex) {
            effectIndex = index;
        }

        try {
            // channel 1 uses the configured format, channel 0 always plays wav
            if(channel == 1) {
                players[channel] = Manager.createPlayer(instance.getClass().getResourceAsStream(Constants.MUSIC_FILE_NAME[index] + this.extension), this.mimeType);
            } else {
                players[channel] = Manager.createPlayer(instance.getClass().getResourceAsStream(Constants.MUSIC_FILE_NAME[index] + this.defaultExtension), this.defaultMime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void play(int channel, int index, int loopCount) {
        // Does nothing when the channel's on/off flag is off, so disabled sound never loads
        // resources.
        if(effectsOn && channel == 0 || musicOn && channel == 1) {
            if(channel == 1 && index != musicIndex || channel != 1 && index != effectIndex) {
                stopChannel(channel);
            }

            if(players[channel] == null) {
                if(channel == 1) {
                    musicIndex = index;
                } else {
                    effectIndex = index;
                }

                // After a successful load, the recursive call finds the slot filled and takes the
                // start branch, so the recursion goes only one level deep.
                this.loadPlayer(channel, index);
                if(players[channel] != null) {
                    this.play(channel, index, loopCount);
                }
            } else {
                try {
                    // 400 is Player.STARTED
                    if(players[channel].getState() == 400) {
                        return;
                    }

                    // Sets the loop count only when loopCount is non-zero; 0 leaves the player's
                    // current loop count. Rewinding to time 0 makes a paused or finished player
                    // start from the beginning.
                    players[channel].realize();
                    players[channel].prefetch();
                    if(loopCount != 0) {
                        players[channel].setLoopCount(loopCount);
                    }

                    players[channel].setMediaTime(0L);
                    players[channel].start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Static, so the toggles and other code can silence a channel. Clearing the slot forces a
     * fresh load on the next play, even for the same index.
     */
    public static void stopChannel(int channel) {
        try {
            if(players[channel] != null) {
                players[channel].stop();
                players[channel].close();
                players[channel] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void toggleEffects() {
        if(effectsOn) {
            stopChannel(0);
            effectsOn = false;
        } else {
            effectsOn = true;
        }

    }

    public final void toggleMusic() {
        if(musicOn) {
            stopChannel(1);
            musicOn = false;
        } else {
            musicOn = true;
        }

    }
}
