/*
 * Drives a unit whose stats and offered action codes depend on its type id (101 to 104), chosen
 * once by setStats from either constructor. Each throttled update refreshes the combat target (not
 * for type 104), steps along any path, then runs the work for the current action code. Action 51
 * picks a new target. Action 53 runs a loop through the shared fields mode, progress, target and
 * guard: reach a target, drain it into progress, carry that to the nearest type-1 building, and
 * turn it into game.money one unit at a time.
 */
package unnamed;

public class Hunter extends Walker {
    /**
     * Action codes offered by this type. Every listed type has 50 and 54, types 101 to 103 add 51
     * and 52, and only 104 adds 53.
     */
    public int[] items;

    public Hunter(StrategyGame game, int type, int dir, int px, int py) {
        super(game, type, dir, px, py);
        setStats();
    }

    public Hunter(int type) {
        // Has no game reference, faces direction -1 and sits at 0,0; its stats come from the same
        // setStats call as the other constructor.
        super(null, type, -1, 0, 0);
        setStats();
    }

    /**
     * Sets the stats for each type. An unlisted typeId leaves items null and the other stats as
     * the superclass left them.
     */
    private void setStats() {
        command(50, -1, -1);
        switch (typeId) {
            case 101:
                cost = 100;
                maxHitPoints = 70;
                updateDelay = 30;
                // Radius scales with the unit's own width, so a width of 24 gives type 101 a reach
                // of 72.
                radius = 3 * width;
                items = new int[4];
                items[0] = 50;
                items[1] = 51;
                items[2] = 52;
                items[3] = 54;
                break;

            case 102:
                cost = 150;
                maxHitPoints = 100;
                updateDelay = 60;
                radius = 4 * width;
                items = new int[4];
                items[0] = 50;
                items[1] = 51;
                items[2] = 52;
                items[3] = 54;
                break;

            case 103:
                cost = 250;
                maxHitPoints = 120;
                updateDelay = 100;
                radius = 4 * width;
                items = new int[4];
                items[0] = 50;
                items[1] = 51;
                items[2] = 52;
                items[3] = 54;
                break;
            case 104:
                cost = 150;
                maxHitPoints = 50;
                updateDelay = 50;
                radius = 2 * width;
                // Only type 104 resets the carry count and mode. Its item list holds 53, the
                // action that update routes to runStateMachine.
                progress = 0;
                mode = 0;
                items = new int[3];
                items[0] = 50;
                items[1] = 53;
                items[2] = 54;
                break;
        }

        // Must come after the switch so hitPoints copies the chosen maxHitPoints, for example 70
        // for type 101.
        hitPoints = maxHitPoints;
    }

    private void walk(long time) {
        // Reveals the map with extent 2 around the new top-left corner after each step.
        if (moving) {
            moveStep();
            // Runs after moveStep so the revealed area follows the new position.
            game.map.revealArea(left, top, 2);
        }
    }

    /**
     * Reached only through action 51; whatever it finds gets setPlaying(true).
     */
    private void acquireTarget(long time) {
        // Hostile buildings are searched first and tanks only if none is within radius. A held
        // target is never replaced here.
        if (target == null) {
            target = game.map.findNearest(this, game.enemyBuildings, radius);
            if (target == null) {
                target = game.map.findNearest(this, game.tanks, radius);
            }
            if (target != null) {
                target.setPlaying(true);
            }
        }
    }

    // 1: approach the target, 2: drain it, 3: go to the nearest type-1 building, 4: unload into money
    private void runStateMachine(long time) {
        // Mode 0, and any value not listed, does nothing here; case 4 is the only place in this
        // file that sets mode 1 and restarts the cycle.
        switch (mode) {
            case 1:
                if ((target == null) || (!target.visible)) {
                    mode = 0;
                    clearPath();
                } else if ((containsPoint(targetX, targetY)) &&
                        (!moving)) {
                    mode = 2;
                }
                break;

            case 2:
                // Progress caps the load at 50. Each tick where the target overlaps this unit adds
                // one, so 50 overlapping ticks fill the load and switch to mode 3.
                if (progress < 50) {
                    if (target.overlaps(this)) {
                        // When takeDamage returns false, the tick still counts. The target is then
                        // removed from game.mines and dropped, so the trip to the building starts
                        // with a partial load.
                        if (((Building) target).takeDamage(1)) {
                            progress++;
                        } else {
                            progress++;
                            game.mines.removeElement(target);
                            target = null;
                            mode = 3;
                            // If no type-1 building exists, guard stays null and case 3 searches
                            // again on every tick.
                            guard = findNearest();
                            if (guard != null) {
                                moveTo(guard.left, guard.top);
                            }
                        }
                    }
                } else {
                    mode = 3;
                    guard = findNearest();
                    if (guard != null) {
                        moveTo(guard.left, guard.top);
                    }
                }
                break;

            case 3:
                if (guard == null) {
                    guard = findNearest();
                    // A building not yet built is approached too; unloading waits until it is.
                    if (guard != null) {
                        moveTo(guard.left, guard.top);
                    }
                } else if ((guard == null) || (!guard.visible)) {
                    mode = 0;
                    clearPath();
                } else if (guard.overlaps(this, 5)) {
                    if (moving) {
                        moving = false;
                        clearPath();
                    }
                    if ((!guard.busy) && (guard.built)) {
                        mode = 4;
                        // setBusy(true, …) and guard.target lock the building to this unit until
                        // case 4 releases both.
                        guard.setBusy(true, false);
                        guard.target = this;
                        // The unit can't be selected while unloading, and the info bar switches
                        // from the unit to the building.
                        selectable = false;
                        if (active) {
                            game.infoBar.setUnit(null);
                        }
                        if (guard.active) {
                            game.infoBar.setUnit(guard);
                        }
                    }
                }
                break;
            case 4:
                // Each tick turns one unit of progress into one unit of money, so a load of 50
                // pays 50 over 50 ticks.
                if (progress > 0) {
                    progress--;
                    game.money++;
                } else {
                    selectable = true;
                    guard.target = null;
                    guard.setBusy(false, false);
                    // After unloading, the unit returns to the center of the old target if that
                    // target is still visible.
                    if ((target != null) && (target.visible)) {
                        mode = 1;
                        moveTo(target.left + (target.width / 2),
                                target.top + (target.height / 2));
                    } else {
                        mode = 0;
                    }
                    if (active) {
                        game.infoBar.setUnit(this);
                    }
                }
                break;
        }
    }

    /**
     * Uses Manhattan distance between centers over buildings with typeId 1 and returns null if
     * there are none. The best sum starts at 20000, and the strict comparison keeps the earlier of
     * two equal candidates; for example, dx 3 plus dy 4 (7) beats 8.
     */
    private Building findNearest() {
        int bestDx = 10000;
        int bestDy = 10000;
        Building nearest = null;

        for (int i = 0; i < game.buildings.size(); i++) {
            Building candidate = (Building) game.buildings.elementAt(i);
            if (candidate.typeId == 1) {
                int dx =
                        Math.abs(left + (width / 2) - (candidate.left +
                                (candidate.width / 2)));
                int dy = Math.abs(top + (height / 2) - (candidate.top +
                        (candidate.height / 2)));
                if (dx + dy < bestDx + bestDy) {
                    nearest = candidate;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        return nearest;
    }

    /**
     * Fires at most once per interval of more than 2000 ms, so an interval of exactly 2000 waits.
     * Facing comes from the tile coordinates of both centers.
     */
    private void attack(long time) {
        if ((!attacking) || (target == null)) {
            return;
        }
        if (time - lastTime > 2000L) {
            int oldDirection = direction;
            direction = game.map.directionOf((left + (width / 2)) / Assets.tileWidth,
                    (top + (height / 2)) / Assets.tileHeight,
                    (target.left + (target.width / 2)) / Assets.tileWidth,
                    (target.top + (target.height / 2)) / Assets.tileHeight);

            if ((!moving) && (direction != oldDirection)) {
                // A stationary unit that turns marks its rectangle, extended 5 upward, for redraw.
                game.map.markDirty(left, top - 5, width, height + 5);
            }
            lastTime = time;
            fire();
        }
    }

    private void checkRange() {
        if (target == null) {
            return;
        }

        // Measures the gap between edges on each axis, not between centers. Centers 100 apart with
        // widths 20 and 40 give a gap of 100 − 10 − 20 = 70.
        int gapX = Math.abs((left + (width / 2)) -
                (target.left + (target.width / 2))) -
                (width / 2) - (target.width / 2);
        int gapY = Math.abs((top + (height / 2)) -
                (target.top + (target.height / 2))) -
                (height / 2) - (target.height / 2);
        // A gap equal to radius neither starts attacking here nor triggers the walk back below.
        if ((gapX < radius) && (gapY < radius)) {
            attacking = true;
        }

        if (moving) {
            if (hasPathTarget) {
                return;
            }
            // A move with no path target ends once both gaps fall under half the radius.
            if ((gapX < radius / 2) && (gapY < radius / 2)) {
                moving = false;
                clearPath();
            }
        } else if (!pathPending) {

            // Walks back when either gap exceeds radius.
            if ((gapX > radius) || (gapY > radius)) {
                attacking = false;
                moveTo(target.left, target.top);
            }
        }
    }

    private boolean updateTarget(long time) {
        boolean hasTarget = false;
        // Type 104 never fights, and it reports no target.
        if (typeId == 104) {
            return false;
        }

        // An attacker that is not the current target replaces it; the old target's active flag is
        // cleared first.
        if ((attacker != null) && (attacker != target)) {
            if (target != null) {
                target.active = false;
            }
            target = attacker;
            attacker = null;
            target.setPlaying(true);
        }
        if (target != null) {
            if (!target.visible) {
                target = null;
                attacking = false;
                return false;
            }
            hasTarget = true;
            checkRange();
            attack(time);
        }
        return hasTarget;
    }

    public void update(long time) {
        super.update(time);
        // Runs at most once per updateDelay ms (30 to 100 by type), and not while a path is pending.
        if (time - lastMoveTime < updateDelay) {
            return;
        }
        lastMoveTime = time;

        if (pathPending) {
            return;
        }
        updateTarget(time);
        if (moving) {
            walk(time);
        }
        // Only actions 51 and 53 do work here; 50, 52 and 54 leave the unit to the steps above.
        switch (getAction()) {
            case 50:
                break;

            case 51:
                acquireTarget(time);
                break;

            case 52:
                break;

            case 53:
                runStateMachine(time);
                break;

            case 54:
                break;
        }
    }
}
