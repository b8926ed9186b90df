package calravik;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Building;
import unnamed.Entity;
import unnamed.StrategyGame;
import unnamed.Walker;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as org.microemu.app.Headless does, and
 * plays it through the keys that the host hands to its canvas.
 */
public abstract class GameHarness {
    protected static final int SOFT_LEFT = -6;
    protected static final int SOFT_RIGHT = -7;

    protected CalraVikMIDlet midlet;
    protected Canvas canvas;
    protected StrategyGame game;
    private DisplayAccess display;

    @Before
    public void startMIDlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", CalraVikMIDlet.class.getName()});
        midlet = (CalraVikMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        game = (StrategyGame) field(midlet, "controller");
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor("the main menu", () -> state() == -1 && menuOpen());
    }

    @After
    public void stopMIDlet() throws Exception {
        midlet.destroyApp(true);
    }

    // --- keys, as the host delivers them to the current canvas

    protected int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    protected void press(int key) {
        display.keyPressed(key);
    }

    protected void release(int key) {
        display.keyReleased(key);
    }

    /** Presses and releases each key, letting the game take each. */
    protected void tap(int... keys) {
        for (int key : keys) {
            press(key);
            release(key);
            sync();
        }
    }

    /** Waits until the host has handed on the keys sent so far. */
    protected void sync() {
        if (MIDletBridge.getCurrentMIDlet() != midlet)
            return;
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        try {
            assertTrue("the host takes the keys", handled.await(5, TimeUnit.SECONDS) || MIDletBridge.getCurrentMIDlet() != midlet);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected void fire() {
        tap(action(Canvas.FIRE));
    }

    /** Moves the menu selection to the item with that label and presses FIRE on it. */
    protected void choose(String label) {
        highlight(label);
        fire();
    }

    protected void highlight(String label) {
        waitFor("a menu with " + label, () -> game.menu != null && game.menu.findItem(label) != null);
        while (!game.menu.items[game.menu.selectedIndex].label.equals(label))
            tap(action(Canvas.DOWN));
    }

    protected String label(int index) {
        return game.menu.labels[index];
    }

    /** New game from the main menu, through the level name and the briefing, into play. */
    protected void newGame() {
        choose(label(0));
        closeBriefing();
    }

    protected void closeBriefing() {
        waitFor("the briefing", () -> field(game, "dialog") != null);
        fire();
        waitFor("play", () -> field(game, "dialog") == null && state() == 2);
    }

    /** Opens the game menu with a soft key; play holds once the frame under way is done. */
    protected void openGameMenu() {
        tap(SOFT_LEFT);
        waitFor("the game menu", () -> menuOpen() && game.menu != null);
        pause(100);
    }

    /** Holds the arrows until the cursor is within a few pixels of the point, then taps. */
    protected void moveCursorTo(int x, int y) {
        steer(x, "cursorX", Canvas.LEFT, Canvas.RIGHT);
        steer(y, "cursorY", Canvas.UP, Canvas.DOWN);
    }

    private void steer(int goal, String name, int back, int forth) {
        for (int i = 0; i < 400 && Math.abs(goal - (Integer) field(game, name)) > 3; i++) {
            int key = action(goal < (Integer) field(game, name) ? back : forth);
            int before = (Integer) field(game, name);
            press(key);
            if (Math.abs(goal - before) > 40)
                waitFor(name, () -> Math.abs(goal - (Integer) field(game, name)) <= 30);
            else
                waitFor(name, () -> (Integer) field(game, name) != before);
            release(key);
            pause(40);
        }
        assertTrue(name + " reaches " + goal, Math.abs(goal - (Integer) field(game, name)) <= 3);
    }

    /** Puts the cursor on the object and selects it with FIRE. */
    protected void select(Entity object) {
        moveCursorTo(object.left + object.width / 2, object.top + object.height / 2);
        fire();
        waitFor("the selection", () -> field(game, "selectedObject") == object);
    }

    /** The cheat prefix 1 2 9 8 and then the key. */
    protected void cheat(int key) {
        tap(Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM9, Canvas.KEY_NUM8, key);
    }

    // --- what the game shows

    protected int state() {
        return (Integer) field(game, "gameState");
    }

    protected boolean menuOpen() {
        return (Boolean) field(game, "menuOpen");
    }

    protected String message() {
        return (Boolean) field(game, "messageVisible") ? (String) field(game, "messageText") : null;
    }

    protected Entity selected() {
        return (Entity) field(game, "selectedObject");
    }

    protected Building hq() {
        return game.findHeadquarters();
    }

    protected Entity first(java.util.Vector list, int typeId) {
        for (int i = 0; i < list.size(); i++)
            if (((Entity) list.elementAt(i)).typeId == typeId)
                return (Entity) list.elementAt(i);
        return null;
    }

    /** The tank at that x; the level-2 tank beside the own tower starts at 195. */
    protected Walker tankAt(int left) {
        for (int i = 0; i < game.tanks.size(); i++)
            if (((Walker) game.tanks.elementAt(i)).left == left)
                return (Walker) game.tanks.elementAt(i);
        return null;
    }

        /** What the game paints, in an image of the canvas' size. */
    protected int[] screen() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        if (game.map != null)
            game.map.markDirty(game.map.viewX, game.map.viewY, game.map.viewWidth, game.map.viewHeight);
        game.paint(image.getGraphics());
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return pixels;
    }

    protected int pixel(int[] screen, int x, int y) {
        return screen[y * canvas.getWidth() + x] & 0xFFFFFF;
    }

    // --- waiting and reading

    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10000, condition);
    }

    protected static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(10);
        }
    }

    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a private field, where nothing public shows it. */
    protected static Object field(Object owner, String name) {
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
