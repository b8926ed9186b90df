package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DeviceControl;

/**
 * Sizes, images, resources, records and small helpers shared by every part of the game.
 */
public class Assets {
    // Sizes in pixels. Map files store positions for a 30-pixel unit; a tile is split 2x2 into
    // quads of cellWidth by cellHeight, which buildings snap to.
    public static final int tileWidth = 30;
    public static final int tileHeight = 30;
    public static final int cellWidth = 15;
    public static final int cellHeight = 15;
    public static final int unitSize = 30;
    public static final int unitWidth = 30;
    public static final int unitHeight = 30;
    public static final int wideWidth = 30;
    public static final int iconSize = 15;

    public static Image tilesImage, baseSprite, wallSprite, towerSprite, constructionSprite;
    public static Image spriteSheet, iconSheet, actionSheet, cursorImage, explosionFrames;
    public static Image[] shotImages = new Image[2]; // shots of kind 0 and 1
    public static Image splash, logo, minimap;
    public static int loadStage = 0; // 0 to 12, drawn as the splash progress bar

    public static boolean soundEnabled; // the Nokia sound API is there
    public static boolean optionsUnlocked; // the menu offers Music, Effects and Vibration
    public static char[] pathFlags = {'1'}; // [0] == '1' turns path finding on

    private static Class owner;
    private static Random random = new Random();

    public static void init(Class resourceOwner) {
        owner = resourceOwner;
        try {
            Class.forName("com.nokia.mid.sound.Sound");
            soundEnabled = true;
        } catch (Throwable e) {
            soundEnabled = false;
        }
        optionsUnlocked = soundEnabled;
    }

    private static Image load(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads the images one stage at a time; the logo is there from stage 1, the splash from 2. */
    public static void loadImages() {
        loadStage = 0;
        prepareFrame();
        loadStage = 1;
        splash = load("splash.png");
        loadStage = 2;
        tilesImage = load("tiles.png");
        loadStage = 3;
        baseSprite = load("base.png");
        loadStage = 4;
        wallSprite = load("wall.png");
        loadStage = 5;
        towerSprite = load("tower.png");
        loadStage = 6;
        constructionSprite = load("construction.png");
        loadStage = 7;
        spriteSheet = load("units.png");
        loadStage = 8;
        iconSheet = load("icons.png");
        loadStage = 9;
        actionSheet = load("actions.png");
        loadStage = 10;
        cursorImage = load("cursor.png");
        explosionFrames = load("explosion.png");
        loadStage = 11;
        shotImages[0] = load("shot0.png");
        shotImages[1] = load("shot1.png");
        loadStage = 12;
    }

    /** Loads the logo and the menu background where they are not loaded. */
    public static void prepareFrame() {
        if (logo == null)
            logo = load("logo.png");
        if (minimap == null)
            minimap = load("minimap.png");
    }

    public static void releaseResources() {
        logo = null;
        minimap = null;
        System.gc();
    }

    /** Returns the bytes of a resource of the jar's root, or null where there is none. */
    public static byte[] readResource(String name) {
        InputStream in = owner.getResourceAsStream("/" + name);
        if (in == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            in.close();
        } catch (Exception e) {
            return null;
        }
        return out.toByteArray();
    }

    public static boolean resourceExists(String name) {
        InputStream in = owner.getResourceAsStream("/" + name);
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
        }
        return in != null;
    }

    /** Returns the lines of a text resource. */
    public static String[] readStrings(String name) {
        try {
            return split(new String(readResource(name), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Cuts text into lines at \n, dropping \r. */
    public static String[] split(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1)
                end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Writes record id of the named store, creating the store and the record as needed. */
    public static void saveRecord(String store, int id, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            if (records.getNumRecords() >= id)
                records.setRecord(id, data, 0, data.length);
            else
                records.addRecord(data, 0, data.length);
            records.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] loadRecord(String store, int id) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            byte[] data = records.getRecord(id);
            records.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns how many records the named store holds, 0 where there is no store. */
    public static int countOf(String store) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            int count = records.getNumRecords();
            records.closeRecordStore();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /** A byte as 0..255. */
    public static int unsigned(byte value) {
        return value & 0xFF;
    }

    /** 0 to n - 1. */
    public static int random(int n) {
        return random.nextInt(n);
    }

    /** Between -n and n, both exclusive. */
    public static int randomInt(int n) {
        return random.nextInt(2 * n - 1) - (n - 1);
    }

    /** The value with leading zeros to that many digits. */
    public static String formatNumber(int value, int digits) {
        String text = String.valueOf(value);
        while (text.length() < digits)
            text = "0" + text;
        return text;
    }

    /** Clips to the rectangle; the callers then draw a whole sheet shifted into it. */
    public static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** A bar w wide, filled value / max in the colour. */
    public static void drawBar(Graphics g, int x, int y, int w, int color, int max, int value) {
        g.setColor(0);
        g.fillRect(x, y, w, 3);
        g.setColor(color);
        g.fillRect(x, y + 1, w * value / max, 1);
    }

    /** 0 silences the music that SoundPlayer plays. */
    public static void setMusicVolume(int volume) {
        if (soundEnabled && SoundPlayer.music != null)
            SoundPlayer.music.setGain(volume * 255 / 100);
    }

    public static void vibrate(int ms) {
        if (soundEnabled)
            DeviceControl.startVibra(100, ms);
    }
}
