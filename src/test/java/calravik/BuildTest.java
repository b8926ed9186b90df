/*
 * Builds, cancels, removes and trains through the headquarters, the barracks and an oil well,
 * checking money, the building list and the preview on screen. The headquarters keeps its next
 * site in hq.child, and the cursor drags that preview. Pressing 1 places and pays for the preview,
 * and a new child takes its place. From 1000 the figures show a wall at 50, a tower at 250 and the
 * first item's building at 400; each cancel refunds the whole price.
 */
package calravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Building;
import unnamed.Entity;
import unnamed.Walker;

/** J8 build, J9 cancel and remove, J10 train units. */
public class BuildTest extends GameHarness {

    @Test
    public void theHeadquartersPlacesPreviewedSitesPaysAndBuildsThem() {
        newGame();
        Building hq = hq();
        select(hq);
        Building preview = (Building) hq.child;
        // The outline's top-left pixel is red while the preview overlaps the headquarters.
        assertEquals("red over the headquarters", 0xFF0000, previewColor(preview));

        tap(Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(2, game.infoBar.selectedItem());
        moveCursorTo(37, 127);
        Building wall = (Building) hq.child;
        // Sites snap to 15-pixel cells: 37 / 15 = 2 and 127 / 15 = 8, so the cursor at (37, 127)
        // puts the wall at (30, 120).
        waitFor("the preview to follow", () -> wall.left == 30 && wall.top == 120);
        assertEquals("white where it fits", 0xFFFFFF, previewColor(wall));
        tap(Canvas.KEY_NUM1);
        assertEquals(950, game.money);
        assertTrue(game.buildings.contains(wall));
        assertTrue("walls stand at once", wall.built);
        // 52 snaps to 45, right beside the first wall, so both walls change frame to join.
        moveCursorTo(52, 127);
        Building next = (Building) hq.child;
        tap(Canvas.KEY_NUM1);
        assertEquals(900, game.money);
        assertEquals("joined on the right", 6, wall.frame);
        assertEquals("joined on the left", 7, next.frame);

        tap(Canvas.KEY_NUM7);
        assertEquals(3, game.infoBar.selectedItem());
        moveCursorTo(82, 127);
        Building tower = (Building) hq.child;
        tap(Canvas.KEY_NUM1);
        assertEquals(650, game.money);
        assertFalse(tower.built);
        // A site under construction keeps the headquarters busy, with item 10 offered.
        assertEquals(10, game.infoBar.selectedItem());
        waitFor("the tower to be built", 15000, () -> tower.built);

        waitFor("the headquarters to be free", () -> game.infoBar.selectedItem() == 0);
        tap(Canvas.KEY_NUM9);
        moveCursorTo(37, 37);
        int count = game.buildings.size();
        // (37, 37) lies over the headquarters, so placing fails with text 15, charges nothing and
        // adds no building.
        tap(Canvas.KEY_NUM1);
        assertEquals(game.texts[15], message());
        assertEquals(650, game.money);
        assertEquals(count, game.buildings.size());
    }

    @Test
    public void cancelRefundsTheSiteAndRemoveWaitsForTheRightSoftKey() {
        newGame();
        Building hq = hq();
        select(hq);
        moveCursorTo(37, 127);
        Building site = (Building) hq.child;
        tap(Canvas.KEY_NUM1);
        assertEquals(600, game.money);
        assertEquals(10, game.infoBar.selectedItem());
        // Item 10 on the busy headquarters cancels its site: the 400 comes back and the site
        // leaves the list.
        tap(Canvas.KEY_NUM1);
        assertEquals("cancelled from the busy headquarters", 1000, game.money);
        assertFalse(game.buildings.contains(site));

        waitFor("a new preview", () -> hq.child != null && hq.child != site);
        Building second = (Building) hq.child;
        tap(Canvas.KEY_NUM1);
        assertEquals(600, game.money);
        // The site itself also offers item 10, and cancelling there frees the headquarters and
        // clears its child.
        select(second);
        assertEquals(10, game.infoBar.selectedItem());
        tap(Canvas.KEY_NUM1);
        assertEquals("cancelled on the site", 1000, game.money);
        assertFalse(game.buildings.contains(second));
        assertNull(hq.child);
        assertFalse(hq.busy);

        Building well = (Building) first(game.buildings, 1);
        select(well);
        assertEquals(4, game.infoBar.selectedItem());
        // Remove on the well first asks with text 19; the left soft key drops the question and
        // keeps the well, while the right one confirms.
        tap(Canvas.KEY_NUM1);
        assertEquals(game.texts[19], message());
        tap(SOFT_LEFT);
        assertNull(message());
        assertTrue("dismissed", game.buildings.contains(well));
        tap(Canvas.KEY_NUM1, SOFT_RIGHT);
        assertFalse("removed", game.buildings.contains(well));
    }

    @Test
    public void theBarracksTrainsAUnitBesideItself() {
        newGame();
        // The cheat and briefing move play to a level that starts with 1500 and a barracks of type
        // 2.
        cheat(Canvas.KEY_POUND);
        closeBriefing();
        Building barracks = (Building) first(game.buildings, 2);
        select(barracks);
        assertEquals(6, game.infoBar.selectedItem());
        int units = game.units.size();
        tap(Canvas.KEY_NUM1);
        assertEquals(1500 - 150, game.money);
        assertTrue(barracks.busy);
        waitFor("the unit", 10000, () -> game.units.size() == units + 1);
        Walker unit = (Walker) game.units.lastElement();
        assertEquals(104, unit.typeId);
        // 45 pixels is three cells or one and a half tiles, around the barracks' corner.
        assertTrue("beside the barracks", Math.abs(unit.left - barracks.left) <= 45 && Math.abs(unit.top - barracks.top) <= 45);
        assertTrue(game.map.isCellOpen(unit.left, unit.top, false));
        assertFalse(barracks.busy);

        waitFor("the next unit ready", () -> barracks.child != null && barracks.child != unit);
        // The barracks stays selected after training, so 1 orders at once and a second 150 is
        // paid.
        tap(Canvas.KEY_NUM1);
        assertEquals("the next order, still selected", 1500 - 300, game.money);
        waitFor("the second unit", 10000, () -> game.units.size() == units + 2);
    }

    /** The colour of the preview's outline on the screen. */
    private int previewColor(Entity preview) {
        // screen() marks the whole view dirty so the paint redraws everything; subtracting viewX
        // and viewY turns map coordinates into screen pixels.
        return pixel(screen(), preview.left - game.map.viewX, preview.top - game.map.viewY);
    }
}
