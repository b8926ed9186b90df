/*
 * Drives the main menu and the MIDlet life cycle from the headless host. Each test starts on the
 * main menu that GameHarness waits for. Menu items are found by their labels, and the sound
 * toggles are read back through the game's private flags. The last test calls pauseApp, startApp
 * and destroyApp directly, as the host would.
 */
package calravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Assets;
import unnamed.GameCanvas2;
import unnamed.ToggleItem;
import unnamed.Walker;

/** J1 start, J2 menu and sound options, J3 About and Help, J4 Quit, J21 host pause and stop. */
public class MenuTest extends GameHarness {
    /**
     * The logo's colour at the top centre of the first screen.
     */
    private static final int LOGO = 0xE0A020;

    @Test
    public void startShowsTheFullScreenCanvasAndTheMenuUnderTheLogo() {
        assertTrue(canvas instanceof GameCanvas2);
        assertEquals(220, canvas.getHeight());
        // Stage 12 is the last one that Assets.loadImages sets, so every image has been loaded
        // before the menu shows.
        assertEquals(12, Assets.loadStage);
        assertNotNull(Assets.splash);
        int[] screen = screen();
        assertEquals(LOGO, pixel(screen, canvas.getWidth() / 2, 20));
        assertEquals(label(0), game.menu.items[0].label);
        assertTrue(game.menu.items[0].highlighted);
        assertTrue("menu below the logo", game.menu.y > Assets.logo.getHeight());
    }

    @Test
    public void arrowsMoveTheSelectionAndSwitchTheSoundOptions() {
        tap(action(Canvas.DOWN));
        assertEquals(1, game.menu.selectedIndex);
        tap(action(Canvas.UP));
        assertEquals(0, game.menu.selectedIndex);

        // Labels 1 to 3 are the three toggles, in the order of these flags; left clears both the
        // check mark and the flag, right sets them again.
        String[] options = {"musicEnabled", "effectsEnabled", "vibrationEnabled"};
        for (int i = 0; i < options.length; i++) {
            ToggleItem item = game.menu.findItem(label(1 + i));
            while (game.menu.items[game.menu.selectedIndex] != item)
                tap(action(Canvas.DOWN));
            tap(action(Canvas.LEFT));
            assertFalse(item.checked);
            assertEquals(Boolean.FALSE, field(game, options[i]));
            tap(action(Canvas.RIGHT));
            assertTrue(item.checked);
            assertEquals(Boolean.TRUE, field(game, options[i]));
        }
    }

    @Test
    public void aboutAndHelpOpenTitledPanelsThatScrollAndClose() {
        choose(label(6));
        assertEquals(label(6), field(field(game, "dialog"), "title"));
        fire();
        assertNull(field(game, "dialog"));

        choose(label(7));
        Object panel = field(game, "dialog");
        assertEquals(label(7), field(panel, "title"));
        // The key is held, not tapped: while down, the panel keeps scrolling until its offset
        // passes 10.
        press(action(Canvas.DOWN));
        waitFor("scrolling down", () -> (Integer) field(panel, "scrollOffset") > 10);
        release(action(Canvas.DOWN));
        int scrolled = (Integer) field(panel, "scrollOffset");
        press(action(Canvas.UP));
        waitFor("scrolling up", () -> (Integer) field(panel, "scrollOffset") < scrolled);
        release(action(Canvas.UP));
        fire();
        assertNull(field(game, "dialog"));
        assertTrue(menuOpen());
    }

    @Test
    public void quitEndsTheMIDlet() {
        choose(label(4));
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void hostPauseFreezesPlayAndStartAppAndDestroyAppFollow() throws Exception {
        newGame();
        Walker soldier = (Walker) first(game.units, 101);
        select(soldier);
        // A point 60 pixels to the soldier's right gives it somewhere to walk, so the freeze can
        // be seen as an unchanged x.
        moveCursorTo(soldier.left + 60, soldier.top + 7);
        tap(Canvas.KEY_NUM1);
        waitFor("the soldier to walk", () -> soldier.moving);

        // Pausing sets state 3 and stops the soldier mid-walk for at least half a second.
        midlet.pauseApp();
        assertEquals(3, state());
        int left = soldier.left;
        pause(500);
        assertEquals("frozen", left, soldier.left);

        // Starting again shows the same canvas, but on the main menu instead of the level.
        midlet.startApp();
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        waitFor("the menu again", () -> state() == -1 && menuOpen());

        Thread thread = (Thread) field(game, "thread");
        assertNotNull(thread);
        midlet.destroyApp(true);
        // Two seconds are given for the game thread to notice destroyApp and return.
        thread.join(2000);
        assertFalse("the game thread ends", thread.isAlive());
    }
}
