package unnamed;

/**
 * Type 100 unit that seeks buildings, then turrets, within radius, and roams at random when it
 * finds none.
 */
public class Wanderer extends Walker {
    public Wanderer(StrategyGame strategyGame, int i, int i1, int j) {
        super(strategyGame, 100, i, i1, j);

        spare = 70;
        layer = 100;
        extra = layer;
        radius = 3 * width;
        pending = 50;
    }

    /**
     * No game reference, and pending is left unset.
     */
    public Wanderer() {
        super((StrategyGame) null, 100, 0, 0, 0);
        spare = 70;
        layer = 100;
        extra = layer;
        radius = 3 * width;
    }

    public void update(long l) {
        super.update(l);
        if (l - lastMoveTime < spare) {
            return;
        }
        lastMoveTime = l;
        if (moving) {
            moveStep();
        }
        if (target == null) {
            target = (Building) game.map.findNearest(this, game.buildings, radius);
            if (target == null) {
                target = (Walker) game.map.findNearest(this, game.turrets, radius);
            }
            if (target != null) {
                // A new target halts movement and starts attacking at once.
                moving = false;
                attacking = true;
                clearPath();
            } else if ((!pathPending) && (!moving)) {
                attacking = false;
                int i;
                int j;
                // pick a random nearby tile until one is passable
                do {
                    i = left / Assets.cellWidth + Assets.randomInt(10);
                    j = top / Assets.cellHeight + Assets.randomInt(10);
                } while (game.map.placementCost(i, j, true, false) == -1);
                moveTo(i * Assets.cellWidth + Assets.cellWidth / 2, j * Assets.cellHeight + Assets.cellHeight / 2);
            }
        }

        if (target != null) {
            if (!target.visible) {
                attacking = false;
                target = null;
                // Clears its own playing flag once the target disappears.
                setPlaying(false);
            } else {
                int k = Math.abs(left + width / 2 - (target.left + target.width / 2));
                int l1 = Math.abs(top + height / 2 - (target.top + target.height / 2));
                direction = game.map.directionOf(left + width / 2, top + height / 2,
                        target.left + target.width / 2,
                        target.top + target.height / 2);
                if ((k < radius) && (l1 < radius)) {
                    attacking = true;
                }
                if (moving) {
                    if ((k < radius / 2) && (l1 < radius / 2)) {
                        moving = false;
                        clearPath();
                    }
                } else if ((!pathPending) && ((k > radius) || (l1 > radius))) {
                    attacking = false;
                    moveTo(target.left, target.top);
                }
                if (attacking) {
                    // Acts at most every 2000 ms while attacking.
                    if (l - lastTime > 2000L) {
                        lastTime = l;
                        enqueueAction();
                    }
                }
            }
        }
    }
}
