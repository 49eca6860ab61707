import javax.microedition.media.Manager;

/**
 * Short tones through the MIDP media API, as loud as the sound level in Input.settings[0]; level 0 is silent.
 */
public final class Sound {

    public static void play(final int id) {
        if (Input.settings[0] == 0) {
            return;
        }
        try {
            // id picks one of 32 notes from 64, played for 120 ms. Level 3 gives volume 100 and
            // level 1 gives 33.
            Manager.playTone(64 + id % 32, 120, Input.settings[0] * 100 / 3);
        } catch (Exception e) {
            // A phone without a tone generator plays nothing.
        }
    }
}
