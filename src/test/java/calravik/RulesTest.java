/*
 * These tests check the engine classes directly on the first level's map, with no key presses.
 * holdPlay runs before each test, starts a game, opens its menu and keeps the map. Searches are
 * driven by calling Pathfinder.update in a loop and collected with takeCompleted. Damage, turning
 * and following are checked by calling the entities' own methods with chosen times. Saves are
 * checked by writing one entity with writeData and reading the bytes back through Entity.create
 * and readExtras.
 */
package calravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;


import org.junit.Before;
import org.junit.Test;

import unnamed.Actor;
import unnamed.Building;
import unnamed.Cell;
import unnamed.Entity;
import unnamed.Hunter;
import unnamed.MoveRequest;
import unnamed.Pathfinder;
import unnamed.TileMap;
import unnamed.Walker;
import unnamed.Wanderer;

/**
 * The rules the jobs rest on, checked on the first level with play held by the game menu: path
 * finding, placement, damage and the save layout.
 */
public class RulesTest extends GameHarness {
    /**
     * The current game's map, taken afresh before each test.
     */
    private TileMap map;

    @Before
    public void holdPlay() {
        newGame();
        openGameMenu();
        map = game.map;
    }

    @Test
    public void pathsGoRoundTheRidgeAndFailWhereNoneLeads() {
        Pathfinder finder = new Pathfinder(map, 1000);
        Object owner = new Object();
        // A first search is queued and stepped 50 times but never collected, so the next search
        // from the same owner replaces it.
        finder.enqueue(new MoveRequest(owner, new Cell(19, 8, true), new Cell(14, 8, true)));
        for (int i = 0; i < 50; i++)
            finder.update();
        // the replaced search leaves none of its nodes to the next one
        MoveRequest request = search(finder, owner, new Cell(10, 8, true), new Cell(19, 8, true));
        // kind 0 means a path was found; the goal inside the ridge below gives kind 1.
        assertEquals(0, request.kind);
        Cell previous = request.from;
        // Each step moves at most one column and one row, diagonals included, and lands on a cell
        // whose placementCost is not -1.
        for (int i = 0; i < request.path.size(); i++) {
            Cell cell = (Cell) request.path.elementAt(i);
            assertTrue("steps to a neighbour", Math.abs(cell.col - previous.col) <= 1 && Math.abs(cell.row - previous.row) <= 1);
            assertNotEquals("open ground", -1, map.placementCost(cell.col, cell.row, true, false));
            previous = cell;
        }
        assertTrue(previous.matches(request.to));

        assertEquals("a goal inside the ridge", 1, search(finder, owner, new Cell(10, 8, true), new Cell(14, 8, true)).kind);
    }

    @Test
    public void sitesNeedRevealedOpenGroundFreeOfBuildingsMinesAndUnits() {
        // Each probe is a type 6 building at pixel x,y, and isWalkable answers whether that site
        // is free.
        assertTrue(map.isWalkable(new Building(game, 6, 30, 120)));
        assertFalse("fog", map.isWalkable(new Building(game, 6, 30, 300)));
        assertFalse("a building", map.isWalkable(new Building(game, 6, 75, 75)));
        assertFalse("a mine", map.isWalkable(new Building(game, 6, 75, 195)));
        // Point 105,150 holds one of the level's starting units.
        assertFalse("a unit", map.isWalkable(new Building(game, 6, 105, 150)));

        // With the fog lifted, 30,300 passes, and the two sites that still fail are refused by the
        // ground alone.
        map.revealAll();
        assertTrue("revealed", map.isWalkable(new Building(game, 6, 30, 300)));
        assertFalse("the ridge", map.isWalkable(new Building(game, 6, 210, 90)));
        // A type 6 site fits the open quad of a partial tile at 210,210, but a type 1 site at the
        // same point does not, so the check depends on the site's size.
        assertTrue("the open quad of a partial tile", map.isWalkable(new Building(game, 6, 210, 210)));
        assertFalse("a wide site over a partial tile", map.isWalkable(new Building(game, 1, 210, 210)));
    }

    @Test
    public void damageDestroysAtTheLastPointAndHitsNeedOverlap() {
        Building well = new Building(game, 1, 30, 300);
        // Once the well's rectangle is set on the map, the cell at 35,305 inside it is no longer
        // open.
        map.setRectOccupied(well, false);
        assertFalse(map.isCellOpen(35, 305, true));
        // takeDamage returns true while the building survives: maxHitPoints - 1 leaves 1 point,
        // and the last point returns false, hides the well and frees its ground.
        assertTrue(well.takeDamage(well.maxHitPoints - 1));
        assertEquals(1, well.hitPoints);
        assertFalse(well.takeDamage(1));
        assertFalse(well.visible);
        assertTrue("the ground is free again", map.isCellOpen(35, 305, true));

        Walker tank = (Walker) game.tanks.firstElement();
        assertFalse(revealed(tank));
        Walker soldier = new Hunter(game, 101, 0, 300, 300);
        int hits = 0;
        // takeHit returns true while the soldier survives, so the loop counts 70 / 15 = 4 hits
        // before the one that brings hitPoints to 0.
        while (soldier.takeHit(new Actor(game, tank, 1, 300, 300, 2)))
            hits++;
        assertEquals(70 / 15, hits);
        assertEquals(0, soldier.hitPoints);
        assertFalse(soldier.visible);
        // The tank started under fog, and being the shooter lifts the fog at its corner.
        assertTrue("the shooter is revealed", revealed(tank));

        // The shot starts at well.left + width, one pixel past the well's right edge, so it misses
        // without a margin but overlaps with margin 1.
        Actor shot = new Actor(game, tank, 0, well.left + well.width, well.top, 6);
        assertFalse("a pixel off", well.overlaps(shot));
        assertTrue("within the margin", well.overlaps(shot, 1));
        shot.left--;
        assertTrue("touching", well.overlaps(shot));
        shot.left = well.left + 10;
        // Moving the shot inside makes the test hold from the shot's side as well.
        assertTrue("inside, either way round", shot.overlaps(well));
    }

    @Test
    public void towersTurnTheShortWayAndLetGoOfTargetsOutOfRange() {
        Building tower = new Building(game, 7, 150, 300);
        Walker tank = new Wanderer(game, 0, 150, 240);
        // The tower starts at frame 7 with its target straight above it, 60 px higher. Four
        // updates 3000 ms apart must bring it to frame 0.
        tower.frame = 7;
        tower.target = tank;
        long time = System.currentTimeMillis();
        for (int i = 1; i <= 4; i++)
            tower.update(time + i * 3000);
        assertEquals("turned to face up", 0, tower.frame);

        // The tank is moved level with the tower but 200 px away, and one update drops it as a
        // target.
        tank.left += 200;
        tank.top = tower.top;
        tower.update(time + 15000);
        assertNull("level but far", tower.target);
    }

    @Test
    public void unitsFollowTargetsOutOfRangeAndHarvestersMakeForAWellUnderConstruction() {
        long later = System.currentTimeMillis() + 60000;
        Hunter soldier = new Hunter(game, 101, 0, 300, 300);
        // The target is 150 px to the right. After one update the soldier stops attacking and asks
        // for a path to follow it.
        soldier.target = new Wanderer(game, 0, 450, 300);
        soldier.attacking = true;
        soldier.update(later);
        assertFalse(soldier.attacking);
        assertTrue("follows", soldier.pathPending);

        // The first type 104 unit and the first type 1 building of the level.
        Walker harvester = (Walker) first(game.units, 104);
        Building well = (Building) first(game.buildings, 1);
        harvester.command(53, -1, -1);
        // With mode 3, progress 50 and the well marked as unbuilt, one update makes the well the
        // harvester's guard and asks for a path to it.
        harvester.mode = 3;
        harvester.progress = 50;
        well.built = false;
        harvester.update(later);
        assertSame(well, harvester.guard);
        assertTrue("heads for the site", harvester.pathPending);
    }

    @Test
    public void savedRecordsReadBackFieldForField() {
        Building well = (Building) first(game.buildings, 1);
        Building mine = (Building) game.mines.firstElement();
        // The unit is built as a Hunter and read back as a Walker. Entity.create picks the class
        // from the first saved byte, which is 104 here.
        Hunter harvester = new Hunter(game, 104, 3, 450, 330);
        harvester.targetX = 470;
        harvester.targetY = 290;
        harvester.targetPx = 400;
        harvester.targetPy = 300;
        // Two path cells, the second with exact false, and pathIndex 1 test the path layout and
        // its index.
        harvester.path.addElement(new Cell(26, 20, true));
        harvester.path.addElement(new Cell(27, 19, false));
        harvester.pathIndex = 1;
        harvester.moving = true;
        harvester.progress = 17;
        harvester.mode = 3;
        harvester.target = mine;
        harvester.guard = well;
        harvester.hitPoints = 33;

        Walker loaded = (Walker) readBack(harvester);
        assertEquals(104, loaded.typeId);
        assertEquals(450, loaded.left);
        assertEquals(330, loaded.top);
        assertEquals(470, loaded.targetX);
        assertEquals(290, loaded.targetY);
        assertEquals(400, loaded.targetPx);
        assertEquals(300, loaded.targetPy);
        assertEquals(1, loaded.pathIndex);
        assertEquals(2, loaded.path.size());
        Cell cell = (Cell) loaded.path.elementAt(1);
        assertTrue(cell.sameCell(new Cell(27, 19, false)));
        assertTrue(loaded.moving);
        assertEquals(17, loaded.progress);
        assertEquals(3, loaded.mode);
        assertEquals(33, loaded.hitPoints);
        // Target and guard come back as the very objects already in the game, because readBack
        // gives the new entity this game before reading.
        assertSame(mine, loaded.target);
        assertSame(well, loaded.guard);

        Building busy = new Building(game, 0, 300, 450);
        // The busy building's child is the site it is making. Read back, the child has type 7,
        // sits at 330 and is still unbuilt.
        busy.selectBuild(3, 330, 450);
        Building site = (Building) busy.child;
        site.built = false;
        busy.setBusy(true, true);
        Building back = (Building) readBack(busy);
        assertTrue(back.busy);
        assertNotNull(back.child);
        assertEquals(7, back.child.typeId);
        assertEquals(330, back.child.left);
        assertFalse(((Building) back.child).built);
        // The site read back is a new object, yet it is added to game.buildings.
        assertTrue("the site is filed again", game.buildings.contains(back.child));
        assertNotEquals(site, back.child);
    }

    /** Whether the fog is lifted from the quad at the entity's corner. */
    private boolean revealed(Entity entity) {
        // Pixels map to 15 px cells, and one flag byte covers each 2 by 2 block. Bits 16, 32, 64
        // and 128 lift the fog from its four quads. For example, 315,300 is column 21, row 20, so
        // the check reads flags[10][10] & 32.
        int col = entity.left / 15;
        int row = entity.top / 15;
        byte[][] flags = (byte[][]) field(map, "tileFlags");
        return (flags[row / 2][col / 2] & (16 << (row % 2 * 2 + col % 2))) != 0;
    }

    private Entity readBack(Entity saved) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The record starts at offset 0, and its first byte gives the type that create builds.
        saved.writeData(stream, 0);
        byte[] data = stream.toByteArray();
        Entity loaded = Entity.create(data[0] & 0xFF);
        loaded.game = game;
        // readExtras returns where it stopped, so equality with data.length shows that the whole
        // record was read.
        assertEquals(data.length, loaded.readExtras(data, 0));
        return loaded;
    }

    private MoveRequest search(Pathfinder finder, Object owner, Cell from, Cell to) {
        finder.enqueue(new MoveRequest(owner, from, to));
        MoveRequest done = null;
        // The search gets up to 100000 updates and stops at the first one after which
        // takeCompleted returns this owner's request.
        for (int i = 0; i < 100000 && done == null; i++) {
            finder.update();
            done = finder.takeCompleted(owner);
        }
        assertNotNull("the search ends", done);
        return done;
    }
}
