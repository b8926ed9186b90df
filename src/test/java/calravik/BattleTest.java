/*
 * Plays combat through the keys in the emulator host. A tower or a soldier gets a target by being
 * selected, having its info bar stepped to an order and having 1 pressed over the target. Each
 * test then polls the game's fields until shots, hits, explosions or a new state show. Losing the
 * headquarters goes through the remove item and the right soft key.
 */
package calravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import unnamed.Building;
import unnamed.SoundPlayer;
import unnamed.Walker;

/** J13 combat, J15 level complete, J16 game over. */
public class BattleTest extends GameHarness {

    @Test
    public void theTowerPicksTheTankAndTheShotsHit() {
        newGame();
        // The cheat leads to a new briefing; after it, the level holds a tower of type 7 and the
        // tank that starts at x 195.
        cheat(Canvas.KEY_POUND);
        closeBriefing();
        Building tower = (Building) first(game.buildings, 7);
        Walker scout = tankAt(195);
        select(tower);
        assertEquals(5, game.infoBar.selectedItem());
        moveCursorTo(scout.left + 7, scout.top + 7);
        tap(Canvas.KEY_NUM1);
        assertSame(scout, tower.target);
        assertTrue(scout.active);
        waitFor("a shot", () -> !game.shots.isEmpty());
        waitFor("a hit on the tank", 20000, () -> scout.hitPoints < scout.maxHitPoints);
    }

    @Test
    public void destroyingTheHostilePostExplodesItAndCompletesTheLevelUpToTheLastOne() {
        // Effect 2 is stopped and the vibration reset first, so a playing state and a duration of
        // 100 seen later come from the post's destruction and not from earlier play.
        Sound effect = ((Sound[]) staticField(SoundPlayer.class, "effects"))[2];
        effect.stop();
        DeviceControl.startVibra(0, 0);
        newGame();
        Walker soldier = (Walker) first(game.units, 101);
        Building post = (Building) first(game.enemyBuildings, 4);
        select(soldier);
        // Two presses of 9 step the soldier's info bar from its first item to item 52, the order
        // that takes the object under the cursor as target.
        tap(Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(52, game.infoBar.selectedItem());
        moveCursorTo(post.left + 15, post.top + 15);
        tap(Canvas.KEY_NUM1);
        assertSame(post, soldier.target);
        assertTrue(post.active);
        waitFor("a shot", 20000, () -> !game.shots.isEmpty());
        waitFor("a hit", 5000, () -> post.hitPoints < post.maxHitPoints);
        waitFor("the post destroyed", 15000, () -> !game.enemyBuildings.contains(post));
        assertFalse(post.visible);
        waitFor("effect sound", 2000, () -> effect.getState() == Sound.SOUND_PLAYING);
        waitFor("vibration", 2000, () -> Long.valueOf(100).equals(staticField(DeviceControl.class, "duration")));
        assertTrue("explosions", game.explosions.size() > 1);
        waitFor("the explosions to end", () -> game.explosions.isEmpty());

        assertEquals(game.texts[18], message());
        // The next level's name follows the level-complete message within 15 s, without a key.
        waitFor("the next level", 15000, () -> "The pass".equals(message()));
        closeBriefing();
        // On the last level the same cheat brings the completion panel, titled label 11, over the
        // main menu in state -1.
        cheat(Canvas.KEY_POUND);
        waitFor("the completion panel", 15000, () -> menuOpen() && field(game, "dialog") != null);
        assertEquals(label(11), field(field(game, "dialog"), "title"));
        assertEquals(-1, state());
        assertEquals(label(0), game.menu.items[0].label);
    }

    @Test
    public void losingTheHeadquartersEndsTheGameAndAnyKeyReturnsToTheMenu() {
        newGame();
        Building hq = hq();
        select(hq);
        // Four presses of 9 reach item 4, remove; the right soft key then confirms it, and the
        // headquarters is gone at once.
        tap(Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(4, game.infoBar.selectedItem());
        tap(Canvas.KEY_NUM1, SOFT_RIGHT);
        long lost = System.currentTimeMillis();
        assertFalse(game.buildings.contains(hq));
        waitFor("game over", () -> state() == 4);
        // Game over comes about 2 s after the loss; 1900 ms leaves room for timer slack.
        assertTrue("after 2 s", System.currentTimeMillis() - lost > 1900);
        assertEquals(game.texts[16], message());
        pause(3000);
        assertEquals("it stays", game.texts[16], message());

        tap(Canvas.KEY_NUM5);
        assertEquals(-1, state());
        assertTrue(menuOpen());
        assertEquals(label(0), game.menu.items[0].label);
    }

    /**
     * Wraps reflection's checked exceptions, so the lambdas handed to waitFor can call it.
     */
    private static Object staticField(Class owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
