/*
 * Runs a type 100 unit that moves, finds targets and fires, all inside a single update throttled
 * to one pass per 70 ms. A target, once held, is kept until it stops being visible. With no
 * target, no pending path and no movement, it picks a random passable cell and walks to that
 * cell's center.
 */
package unnamed;

/**
 * Type 100 unit that seeks buildings, then units, within radius, and roams at random when it
 * finds none.
 */
public class Wanderer extends Walker {
    public Wanderer(StrategyGame game, int dir, int px, int py) {
        super(game, 100, dir, px, py);

        updateDelay = 70;
        maxHitPoints = 100;
        hitPoints = maxHitPoints;
        radius = 3 * width;
        cost = 50;
    }

    /**
     * No game reference, and cost is left unset.
     */
    public Wanderer() {
        super(null, 100, 0, 0, 0);
        updateDelay = 70;
        maxHitPoints = 100;
        hitPoints = maxHitPoints;
        radius = 3 * width;
    }

    public void update(long time) {
        super.update(time);
        if (time - lastMoveTime < updateDelay) {
            return;
        }
        lastMoveTime = time;
        if (moving) {
            moveStep();
        }
        if (target == null) {
            target = game.map.findNearest(this, game.buildings, radius);
            if (target == null) {
                target = game.map.findNearest(this, game.units, radius);
            }
            if (target != null) {
                moving = false;
                attacking = true;
                clearPath();
            } else if ((!pathPending) && (!moving)) {
                attacking = false;
                int col;
                int row;
                // pick a random nearby tile until one is passable
                do {
                    // Retries until placementCost returns something other than -1.
                    col = left / Assets.cellWidth + Assets.randomInt(10);
                    row = top / Assets.cellHeight + Assets.randomInt(10);
                } while (game.map.placementCost(col, row, true, false) == -1);
                moveTo(col * Assets.cellWidth + Assets.cellWidth / 2, row * Assets.cellHeight + Assets.cellHeight / 2);
            }
        }

        if (target != null) {
            if (!target.visible) {
                attacking = false;
                target = null;
                setPlaying(false);
            } else {
                // Unlike Hunter, this measures distance between centers and passes pixel
                // coordinates, not tile coordinates, to directionOf.
                int dx = Math.abs(left + width / 2 - (target.left + target.width / 2));
                int dy = Math.abs(top + height / 2 - (target.top + target.height / 2));
                direction = game.map.directionOf(left + width / 2, top + height / 2,
                        target.left + target.width / 2,
                        target.top + target.height / 2);
                if ((dx < radius) && (dy < radius)) {
                    attacking = true;
                }
                if (moving) {
                    if ((dx < radius / 2) && (dy < radius / 2)) {
                        moving = false;
                        clearPath();
                    }
                } else if ((!pathPending) && ((dx > radius) || (dy > radius))) {
                    attacking = false;
                    moveTo(target.left, target.top);
                }
                if (attacking) {
                    // Fires only when more than 2000 ms have passed since the last shot.
                    if (time - lastTime > 2000L) {
                        lastTime = time;
                        fire();
                    }
                }
            }
        }
    }
}
