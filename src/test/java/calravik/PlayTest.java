/*
 * These tests drive the running game with simulated key presses and then check game fields, read
 * by name through field, and pixels of rendered screens. Each test starts from the main menu, or
 * from a fresh game through newGame. It polls with waitFor until the game reaches the state it
 * needs. Pixel checks use fixed screen points on the first level, so they depend on that level's
 * layout and on the canvas size.
 */
package calravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Building;

/**
 * J5 new game, J6 cursor and scrolling, J7 selection and info bar, J17 in-game menu, J19 control
 * panel, J20 cheat codes.
 */
public class PlayTest extends GameHarness {
    /**
     * Colour of open ground, checked in several tests, including after the reveal cheat.
     */
    static final int GROUND = 0x999966;
    /**
     * Colour expected inside the headquarters at screen point 75,75.
     */
    static final int BASE = 0x4070C0;
    /**
     * Background of the info bar and of the minimap panel; drawnOver counts pixels that differ
     * from it.
     */
    static final int BAR = 0x980000;

    @Test
    public void newGameShowsTheLevelNameTheBriefingAndThenTheMap() {
        choose(label(0));
        // The level name comes up as a message before the briefing dialog, and waiting for each in
        // turn checks that order.
        waitFor("the level name", () -> "Oil field".equals(message()));
        waitFor("the briefing", () -> field(game, "dialog") != null);
        assertEquals("Oil field", field(field(game, "dialog"), "title"));
        // Fire dismisses the briefing; only after that is the dialog gone and state 2, which these
        // tests treat as play.
        fire();
        waitFor("play", () -> field(game, "dialog") == null && state() == 2);

        assertEquals(1000, game.money);
        // Buildings and mines are counted together, so only their total of three is fixed here.
        assertEquals(3, game.buildings.size() + game.mines.size());
        int[] screen = screen();
        assertEquals("terrain", GROUND, pixel(screen, 40, 120));
        assertEquals("headquarters", BASE, pixel(screen, 75, 75));
        // Point 10,190 lies under fog, drawn as 0; the cheat test turns the same point to ground
        // colour.
        assertEquals("fog", 0, pixel(screen, 10, 190));
        assertEquals("cursor", 0xFFFFFF, pixel(screen, 60, 60));
        assertEquals("info bar", BAR, pixel(screen, 5, 215));
        // More than 20 pixels that are not bar colour in the box 130..175 by 205..218 show that
        // the money figure is drawn on the bar.
        assertTrue("money", drawnOver(screen, BAR, 130, 205, 176, 219) > 20);
    }

    @Test
    public void heldArrowsSpeedTheCursorAndScrollTheViewWithinTheMap() {
        newGame();
        // The key code is looked up once, so the same code is pressed and released.
        int right = action(Canvas.RIGHT);
        press(right);
        // scrollSpeed must rise above 2 while the key stays held, which shows the cursor speeding
        // up.
        waitFor("speed", () -> (Integer) field(game, "scrollSpeed") > 2);
        waitFor("the right edge", () -> (Integer) field(game, "cursorX") == game.map.pixelWidth);
        // Holding on for 200 ms after reaching the edge shows that the cursor stays at pixelWidth
        // and goes no further.
        pause(200);
        release(right);
        assertEquals(game.map.pixelWidth, field(game, "cursorX"));
        // The view stops at pixelWidth - viewWidth - 1, so its right side stays inside the map.
        assertEquals(game.map.pixelWidth - game.map.viewWidth - 1, game.map.viewX);

        int left = action(Canvas.LEFT);
        press(left);
        waitFor("the left edge", () -> (Integer) field(game, "cursorX") == 0);
        pause(200);
        release(left);
        assertEquals(0, game.map.viewX);
    }

    @Test
    public void fireSelectsStarAndEmptyGroundDeselectSevenAndNineStep() {
        newGame();
        Building hq = hq();
        select(hq);
        assertTrue(hq.active);
        // A newly selected headquarters highlights info bar item 0.
        assertEquals(0, game.infoBar.selectedItem());
        moveCursorTo(hq.left + 60, hq.top + 75);
        int[] screen = screen();
        // The frame is checked on the building's left edge, 15 px down; the health bar is checked
        // 3 px above its top.
        assertEquals("frame", 0x00FF00, pixel(screen, hq.left, hq.top + 15));
        assertEquals("health bar", 10551200, pixel(screen, hq.left + 5, hq.top - 3));

        // Key 9 steps from item 0 to 1 and then from 1 to 3, skipping 2; key 7 steps back from 3
        // to 1.
        tap(Canvas.KEY_NUM9);
        assertEquals(1, game.infoBar.selectedItem());
        tap(Canvas.KEY_NUM9);
        assertEquals(3, game.infoBar.selectedItem());
        tap(Canvas.KEY_NUM7);
        assertEquals(1, game.infoBar.selectedItem());

        // Star clears the selection, the building's active flag and the info bar item, which
        // becomes -1.
        tap(Canvas.KEY_STAR);
        assertNull(selected());
        assertFalse(hq.active);
        assertEquals(-1, game.infoBar.selectedItem());

        select(hq);
        // Point 30,150 is empty ground, and firing there deselects just as star does.
        moveCursorTo(30, 150);
        fire();
        assertNull(selected());
        assertFalse(hq.active);
    }

    @Test
    public void softKeyOpensTheGameMenuResumeReturnsAndMainMenuEnds() {
        newGame();
        openGameMenu();
        assertEquals(label(5), game.menu.items[0].label);
        assertNotNull(game.menu.findItem(label(9)));
        assertNotNull(game.menu.findItem(label(8)));
        assertNotNull(game.menu.findItem(label(1)));
        assertNotNull(game.menu.findItem(label(4)));
        // The load entry, label(10), is absent until a save exists; SaveLoadTest later picks it
        // from the main menu after saving.
        assertNull("no save yet", game.menu.findItem(label(10)));
        choose(label(5));
        assertFalse(menuOpen());
        assertEquals(2, state());

        tap(SOFT_RIGHT);
        choose(label(8));
        // label(8) ends the game: state becomes -1, the main menu opens with label(0) first, and
        // the building list is emptied.
        assertEquals(-1, state());
        assertTrue(menuOpen());
        assertEquals(label(0), game.menu.items[0].label);
        assertEquals(0, game.buildings.size());
    }

    @Test
    public void keyZeroShowsAndHidesTheMinimapPanel() {
        newGame();
        tap(Canvas.KEY_NUM0);
        assertEquals(Boolean.TRUE, field(game, "infoBarVisible"));
        // Six map pixels make one minimap pixel, so map point 75,75 lands at left + 12, top + 12.
        int scale = 30 / 5;
        // The minimap is centred across the canvas and sits 5 px above its bottom edge.
        int left = (canvas.getWidth() - game.map.getDrawWidth()) / 2;
        int top = canvas.getHeight() - game.map.getDrawHeight() - 5;
        int[] screen = screen();
        // Six pixels above the minimap, the panel still shows bar colour.
        assertEquals("panel", BAR, pixel(screen, 3, top - 6));
        assertEquals("terrain", GROUND, pixel(screen, left + 20 / scale, top + 130 / scale));
        assertEquals("own building", 0x00FF00, pixel(screen, left + 75 / scale, top + 75 / scale));
        assertEquals("fog", 0, pixel(screen, left + 580 / scale, top + 580 / scale));
        // The view outline's right side falls at viewWidth / 6 across, checked on row top + 3.
        assertEquals("view", 0xD0D0D0, pixel(screen, left + game.map.viewWidth / scale, top + 3));

        tap(Canvas.KEY_NUM0);
        assertEquals(Boolean.FALSE, field(game, "infoBarVisible"));
        // Once the panel is hidden, point 5,215 shows the info bar as in a new game.
        assertEquals(BAR, pixel(screen(), 5, 215));
    }

    @Test
    public void cheatCodesAddMoneyRepairRevealAndSkip() {
        newGame();
        // Key 6 adds 1000, taking the starting 1000 to 2000.
        cheat(Canvas.KEY_NUM6);
        assertEquals(2000, game.money);

        Building hq = hq();
        select(hq);
        hq.takeDamage(100);
        // Key 9 repairs the selected building to maxHitPoints.
        cheat(Canvas.KEY_NUM9);
        assertEquals(hq.maxHitPoints, hq.hitPoints);

        assertEquals(0, pixel(screen(), 10, 190));
        cheat(Canvas.KEY_STAR);
        assertEquals(GROUND, pixel(screen(), 10, 190));

        // Pound shows text 18 and then starts the next level. Money there is 1500 rather than the
        // 2000 built up here, and the headquarters is again exactly of class Building.
        cheat(Canvas.KEY_POUND);
        assertEquals(game.texts[18], message());
        waitFor("the next level", () -> "The pass".equals(message()));
        assertSame(Building.class, hq().getClass());
        assertEquals(1500, game.money);
    }

    /** How many pixels of the rectangle are not the background colour. */
    private int drawnOver(int[] screen, int background, int x0, int y0, int x1, int y1) {
        // The ranges are half-open, so x1 and y1 are outside the box; the box in the new game test
        // covers 46 by 14 pixels, 644 in all.
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (pixel(screen, x, y) != background)
                    n++;
        return n;
    }
}
