/*
 * Holds four preloaded effect Sounds and a single music Sound that is created once and then
 * reused. playEffect restarts one effect; playMusic loads new data into the shared music object
 * and starts it.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public class SoundPlayer {

    static Sound music = null;
    private static Sound[] effects = {
        new Sound(new byte[]{
                2, 74, 58, -128, 64, 0, -111, -28, 104, 86, 6, -96, 0
            }, 1),
        new Sound(new byte[]{
                2, 74, 58, -128, 64, 1, 17, -24, 45, 66, 116, 53, 66, -76, 57,
                66, -44, 0
            }, 1),
        new Sound(new byte[]{
                2, 74, 58, -128, 64, 1, 49, -23, 35, 66, -76, 49, 67, -108, 49,
                66, -76, 35, 64, 0
            }, 1),
        new Sound(new byte[]{
                2, 74, 58, -128, 64, 4, 77, -110, 73, 84, 26, 65, 84, 40, -118,
                18, 85, 10, 34, -60, -100, 97, -90, 25, 97, 84, 40, -86, 10, 32,
                -86, 8, -96, -102, 10, -96, -79, 34, -118, -112, -101, 8, -79,
                39, 24, 105, -122, 80, 104, -128, 0
            }, 1)
    };

    /**
     * Stopping first makes a repeat call start the effect over. An effectId outside 0 to 3 throws
     * before the try. Loop counts below 1 are passed as 0, errors from play are ignored, and the
     * result is 0 in every case.
     */
    public static int playEffect(int effectId, int loops) {
        effects[effectId].stop();
        try {
            if (loops < 1) {
                loops = 0;
            }
            effects[effectId].play(loops);
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        }

        return 0;
    }

    public static void playMusic(byte[] data) {
        if (music == null) {
            music = new Sound(data, 5);
        } else {
            // A playing tune is stopped before init replaces its data; the new tune is then played
            // once, and any failure is ignored.
            if (music.getState() == Sound.SOUND_PLAYING) {
                music.stop();
            }
            music.init(data, 5);
        }

        try {
            music.play(1);
        } catch (Exception e) {
        }
    }
}
