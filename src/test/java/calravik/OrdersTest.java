/*
 * Checks unit orders, harvesting and the hostile side on the first level, using the soldier of
 * type 101, the harvester of type 104 and the hostile post of type 4. Orders are picked with 9 on
 * the info bar and given with 1 at the cursor. Then each test waits on the units' public fields:
 * path, target, progress and position.
 */
package calravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Building;
import unnamed.Cell;
import unnamed.Walker;

/** J11 unit orders, J12 harvest, J14 enemy. */
public class OrdersTest extends GameHarness {

    @Test
    public void aGuardingUnitWalksRoundTheRidgeOnItsPathAndTakesOnWhatComesInRange() {
        newGame();
        Walker soldier = (Walker) first(game.units, 101);
        Walker harvester = (Walker) first(game.units, 104);
        Building post = (Building) first(game.enemyBuildings, 4);
        select(soldier);
        tap(Canvas.KEY_NUM9);
        // One press of 9 from the soldier's first item gives 51, the guard order.
        assertEquals(51, game.infoBar.selectedItem());
        moveCursorTo(290, 200);
        tap(Canvas.KEY_NUM1);
        waitFor("the path", () -> !soldier.pathPending && soldier.moving);
        assertTrue(soldier.path.size() > 5);
        // A placement cost of -1 marks a blocked cell, so no cell on the path may have it.
        for (int i = 0; i < soldier.path.size(); i++) {
            Cell cell = (Cell) soldier.path.elementAt(i);
            assertNotEquals("round the ridge", -1, game.map.placementCost(cell.col, cell.row, true, false));
        }
        tap(Canvas.KEY_NUM3);
        assertTrue(soldier.showPath);
        assertFalse("only selected units", harvester.showPath);

        waitFor("the soldier beyond the ridge", 20000, () -> soldier.left > 240);
        waitFor("the guard to take on the post", 10000, () -> soldier.target == post && soldier.attacking);

        // 54 is the remove order; like buildings, it waits for the right soft key.
        tap(Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(54, game.infoBar.selectedItem());
        tap(Canvas.KEY_NUM1);
        assertTrue(game.units.contains(soldier));
        tap(SOFT_RIGHT);
        assertFalse("removed", game.units.contains(soldier));
    }

    @Test
    public void theHarvesterDrainsTheMineAndUnloadsAtTheOilWell() {
        newGame();
        Walker harvester = (Walker) first(game.units, 104);
        Building mine = (Building) game.mines.firstElement();
        select(harvester);
        tap(Canvas.KEY_NUM9);
        assertEquals(53, game.infoBar.selectedItem());
        moveCursorTo(mine.left + 15, mine.top + 15);
        tap(Canvas.KEY_NUM1);
        assertSame(mine, harvester.target);
        // A full load is 50, and the mine's hit points drop by the same 50.
        waitFor("a full load", 15000, () -> harvester.progress == 50);
        assertEquals(mine.maxHitPoints - 50, mine.hitPoints);
        // Selling one load lifts the starting 1000 to 1050.
        waitFor("the load sold", 30000, () -> game.money == 1050);
        // Mode 1 with no load means the harvester has turned back to the mine.
        waitFor("back to the mine", () -> harvester.mode == 1 && harvester.progress == 0);
    }

    @Test
    public void hostileBarracksTrainTanksThatRoamOrAttackWhatIsInRange() {
        newGame();
        Walker rover = (Walker) game.tanks.firstElement();
        Building barracks = (Building) first(game.enemyBuildings, 2);
        waitFor("training", () -> barracks.busy);
        int left = rover.left;
        int top = rover.top;
        waitFor("roaming", () -> rover.left != left || rover.top != top);

        // After the cheat, the tank at x 195 stands in range of the own tower and attacks it.
        cheat(Canvas.KEY_POUND);
        closeBriefing();
        Building tower = (Building) first(game.buildings, 7);
        Walker scout = tankAt(195);
        waitFor("the tank to take on the tower", () -> scout.target == tower);
        waitFor("a hit on the tower", 10000, () -> tower.hitPoints < tower.maxHitPoints);
        int tanks = game.tanks.size();
        waitFor("a trained tank", 15000, () -> game.tanks.size() > tanks);
    }
}
