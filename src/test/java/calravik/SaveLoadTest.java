/*
 * This test plays into a state with a soldier walking a path and a headquarters putting up a site.
 * It then pauses with the game menu and records money, the cursor, the fog flags, the list sizes,
 * the soldier's fields and path, and the build progress. It saves, ends the game, loads from the
 * main menu and compares every recorded value. A frame may pass between the load and the menu
 * taking hold, so position, waypoint and build progress may each be one step ahead.
 */
package calravik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Building;
import unnamed.Cell;
import unnamed.Walker;

/** J18 save and load. */
public class SaveLoadTest extends GameHarness {

    @Test
    public void loadGameBringsBackTheSavedGame() throws Exception {
        newGame();
        // The soldier is sent to 520,40, and the wait lasts until its waypoint lies beyond x 255,
        // so the save must keep a coordinate larger than one unsigned byte holds.
        Walker soldier = (Walker) first(game.units, 101);
        select(soldier);
        moveCursorTo(520, 40);
        tap(Canvas.KEY_NUM1);
        waitFor("a waypoint beyond x 255", 20000, () -> soldier.targetPx > 255 && soldier.pathIndex > 0);
        Building hq = hq();
        select(hq);
        // Key 1 on the selected headquarters starts a site at the cursor. The cursor point 37,127
        // comes back as 30,120, the multiples of 15 just below it.
        moveCursorTo(37, 127);
        tap(Canvas.KEY_NUM1);
        Building site = (Building) hq.child;

        openGameMenu();
        int money = game.money;
        Object cursorX = field(game, "cursorX");
        Object cursorY = field(game, "cursorY");
        byte[][] fog = (byte[][]) field(game.map, "tileFlags");
        int[] unit = {soldier.left, soldier.top, soldier.targetX, soldier.targetY, soldier.targetPx,
                soldier.targetPy, soldier.pathIndex, soldier.hitPoints};
        String path = cells(soldier);
        int progress = (Integer) field(hq, "cycleCount");
        int[] counts = counts();
        // label(9) saves: message text 17 appears, and the record store SAVE holds exactly one
        // record.
        choose(label(9));
        assertEquals(game.texts[17], message());
        RecordStore store = RecordStore.openRecordStore("SAVE", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // Ending the game empties the building list, so the later checks can only pass if the load
        // rebuilds it.
        choose(label(8));
        assertEquals(0, game.buildings.size());
        highlight(label(10));
        press(action(Canvas.FIRE));
        release(action(Canvas.FIRE));
        press(SOFT_LEFT);
        release(SOFT_LEFT);
        sync();
        waitFor("the loaded game, held by its menu", () -> state() == 3 && menuOpen());
        pause(100);
        assertEquals(money, game.money);
        assertEquals(cursorX, field(game, "cursorX"));
        assertEquals(cursorY, field(game, "cursorY"));
        assertTrue(java.util.Arrays.deepEquals(fog, (byte[][]) field(game.map, "tileFlags")));
        assertArrayEquals(counts, counts());

        Building loadedHq = hq();
        assertTrue("still building", loadedHq.busy);
        Building loadedSite = (Building) loadedHq.child;
        assertNotNull(loadedSite);
        assertTrue(game.buildings.contains(loadedSite));
        assertFalse(loadedSite.built);
        assertEquals(30, loadedSite.left);
        assertEquals(120, loadedSite.top);
        // Build progress may be at most one cycle ahead of the saved value.
        int cycles = (Integer) field(loadedHq, "cycleCount") - progress;
        assertTrue("building goes on from the saved progress", cycles >= 0 && cycles <= 1);

        // The headquarters, the last thing selected, is selected again after loading.
        assertSame(loadedHq, selected());
        // a frame may pass between the load and the menu: a step at the most
        Walker loaded = (Walker) first(game.units, 101);
        assertTrue(Math.abs(loaded.left - unit[0]) <= 1 && Math.abs(loaded.top - unit[1]) <= 1);
        assertArrayEquals(new int[] {unit[2], unit[3], unit[7]}, new int[] {loaded.targetX, loaded.targetY, loaded.hitPoints});
        // If the extra frame reached the next waypoint, pathIndex is one higher and the waypoint
        // pixels differ. Otherwise they match the saved ones.
        if (loaded.pathIndex == unit[6])
            assertArrayEquals(new int[] {unit[4], unit[5]}, new int[] {loaded.targetPx, loaded.targetPy});
        else
            assertEquals(unit[6] + 1, loaded.pathIndex);
        assertEquals(path, cells(loaded));
        assertTrue(loaded.moving);
        // Resuming must set the loaded soldier walking again.
        choose(label(5));
        int left = loaded.left;
        waitFor("it walks on", () -> loaded.left != left);
    }

    /**
     * Sizes in a fixed order: buildings, units, enemy buildings, tanks and mines.
     */
    private int[] counts() {
        return new int[] {game.buildings.size(), game.units.size(), game.enemyBuildings.size(),
                game.tanks.size(), game.mines.size()};
    }

    private static String cells(Walker walker) {
        // Each cell is written as col,row followed by its exact flag and a space, for example
        // 26,20true, so a difference in exact also counts as a mismatch.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < walker.path.size(); i++) {
            Cell cell = (Cell) walker.path.elementAt(i);
            text.append(cell.col).append(',').append(cell.row).append(cell.exact).append(' ');
        }
        return text.toString();
    }
}
