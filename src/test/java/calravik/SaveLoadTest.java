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
        Walker soldier = (Walker) first(game.turrets, 101);
        select(soldier);
        moveCursorTo(520, 40);
        tap(Canvas.KEY_NUM1);
        waitFor("a waypoint beyond x 255", 20000, () -> soldier.targetPx > 255 && soldier.pathIndex > 0);
        Building hq = hq();
        select(hq);
        moveCursorTo(37, 127);
        tap(Canvas.KEY_NUM1);
        Building site = (Building) hq.child;

        tap(SOFT_LEFT);
        waitFor("the game menu", () -> menuOpen() && game.menu != null);
        int money = game.money;
        Object cursorX = field(game, "cursorX");
        Object cursorY = field(game, "cursorY");
        byte[][] fog = (byte[][]) field(game.map, "tileFlags");
        int[] unit = {soldier.left, soldier.top, soldier.targetX, soldier.targetY, soldier.targetPx,
                soldier.targetPy, soldier.pathIndex, soldier.extra};
        String path = cells(soldier);
        int progress = site.extra;
        int[] counts = counts();
        choose(label(9));
        assertEquals(game.texts[17], message());
        RecordStore store = RecordStore.openRecordStore("SAVE", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        choose(label(8));
        assertEquals(0, game.buildings.size());
        choose(label(10));
        waitFor("play", () -> state() == 2 && !menuOpen());
        assertEquals(money, game.money);
        assertEquals(cursorX, field(game, "cursorX"));
        assertEquals(cursorY, field(game, "cursorY"));
        assertTrue(java.util.Arrays.deepEquals(fog, (byte[][]) field(game.map, "tileFlags")));
        assertArrayEquals(counts, counts());

        Building loadedHq = hq();
        assertTrue("still building", loadedHq.selected);
        Building loadedSite = (Building) loadedHq.child;
        assertNotNull(loadedSite);
        assertTrue(game.buildings.contains(loadedSite));
        assertFalse(loadedSite.built);
        assertEquals(30, loadedSite.left);
        assertEquals(120, loadedSite.top);
        assertEquals(progress, loadedSite.extra);

        assertSame(loadedHq, selected());
        Walker loaded = (Walker) first(game.turrets, 101);
        assertArrayEquals(unit, new int[] {loaded.left, loaded.top, loaded.targetX, loaded.targetY,
                loaded.targetPx, loaded.targetPy, loaded.pathIndex, loaded.extra});
        assertEquals(path, cells(loaded));
        assertTrue(loaded.moving);
        int left = loaded.left;
        waitFor("it walks on", () -> loaded.left != left);
    }

    private int[] counts() {
        return new int[] {game.buildings.size(), game.turrets.size(), game.walls.size(),
                game.tanks.size(), game.mines.size()};
    }

    private static String cells(Walker walker) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < walker.path.size(); i++) {
            Cell cell = (Cell) walker.path.elementAt(i);
            text.append(cell.col).append(',').append(cell.row).append(cell.exact).append(' ');
        }
        return text.toString();
    }
}
