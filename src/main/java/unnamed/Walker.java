/*
 * Moves a unit toward ordered destinations, fires, takes damage, draws itself and saves or
 * restores its state. moveTo snaps the destination to a free tile with findFreeCell, then either
 * queues a MoveRequest through planPath or lets the unit steer straight. update collects the
 * finished request, installs its cell list and loads the first waypoint with nextWaypoint.
 * moveStep advances when the rectangle fits, replans once when blocked, slides along a free axis
 * afterwards and checks arrival. writeData and readExtras share one byte layout, while readData
 * parses a shorter record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A mobile unit that moves in straight steps or along a waypoint path fetched from a request
 * queue. Type 100 uses the tank pathfinder and the enemy shot list; every other type uses the unit
 * pathfinder and the own shot list.
 */
public class Walker extends Entity
{
  public boolean showPath = false;
  /**
   * moving lets moveStep steer straight at targetX/targetY when no path is loaded. pathPending is
   * true from planPath until update receives the result or clearPath runs.
   */
  public boolean moving, pathPending;
  public int     cost;
  /**
   * targetX/targetY is the final destination in pixels, set by findFreeCell or retreat. direction
   * indexes the sprite column, and paint draws -1 as column 0.
   */
  public int     direction,targetX,targetY;
  private int action;
  public int updateDelay, radius;
  public boolean attacking;
  public int mode;
  public boolean hitFlash;
  /**
   * Millisecond time of the last non-fatal hit; update clears hitFlash once more than 1200 ms have
   * passed since it.
   */
  public long    hitTime;
  public Entity target,attacker;
  public long lastMoveTime,lastTime;
  public Vector path;
  /**
   * Index of the next path cell to load; -1 means no path is being followed.
   */
  public int pathIndex;
  /**
   * Pixel point of the waypoint currently steered to, filled by nextWaypoint.
   */
  public int targetPx,targetPy;
  /**
   * True when the current waypoint is a cell centre; arrival then needs the unit centre on the
   * point itself rather than within 5 px of it.
   */
  public boolean targetIsCell;
  /**
   * Set by planPath. While set, a blocked unit may slide along one free axis, and a block with no
   * free axis stops it instead of replanning again.
   */
  public boolean waiting;
  /**
   * Set by retreat and cleared by command and setOrder.
   */
  public boolean hasPathTarget;
  /**
   * Used only for type 104: drawn as a bar out of 50 and saved together with mode.
   */
  public int progress;
  public Building guard;
  
  public Walker(StrategyGame game, int type, int dir, int px, int py)
  {
    super(px, py, Assets.unitWidth / 2, Assets.unitHeight / 2);
    this.game = game;
    typeId = type;
    direction = dir;
    action = 51;
    // game is already assigned at this point, so setPlaying(false) also marks the unit's area
    // dirty.
    setPlaying(false);
    moving = false;
    pathPending = false;
    path = new Vector();
    target = attacker = null;
    attacking = false;
    waiting = false;
    hitFlash = false;
    hitTime = 0;
    hasPathTarget = false;
  }
  
  /**
   * Called each tick with the current time in milliseconds: polls for a finished path, counts down
   * the selection blink and expires the hit flash.
   */
  public void update(long time)
  {
    if(pathPending)
    {
      MoveRequest process = null;
      // The result is taken from the same pathfinder that planPath queued to, chosen by type.
      if(typeId == 100) process = game.tankPathfinder.takeCompleted(this);
      else process = game.unitPathfinder.takeCompleted(this);
      if(process != null)
      {
        pathPending = false;
        // pathIndex is reset before the result is checked, so a failed or empty result leaves no
        // path to follow.
        pathIndex = -1;
        // Only kind 0 carries a path. An empty kind-0 path leaves moving unchanged, while any
        // other kind stops the unit.
        if(process.kind == 0)
        {
        if(process.path.size() > 0)
        {
          path = null;
          path = process.path;
          process = null;
          moving = true; 
          pathIndex = 0;
          // Loads cell 0 into targetPx/targetPy and advances pathIndex to 1.
          nextWaypoint();
        }
      }
      else 
      {
        moving = false;
        System.out.println("path not found!");
      }
      }
    }
    // level drops by one each time more than 50 ms have passed since the last drop, so from 11 it
    // takes at least eleven such intervals. paint alternates the outline colour on its parity.
    if(level > 0)
    {
      if(time - timestamp > 50)
      {
        level--;
        timestamp = time;
      }
    }
    if(hitFlash && (time - hitTime) > 1200)
    {
      hitFlash = false;
      // The redrawn area starts 5 px above the unit to cover the health bar drawn at top - 4.
      game.map.markDirty(left, top - 5, width, height);
    }
  }
  
  /**
   * Performs one movement step per call, in four stages: move or handle blocking, face the target
   * when no path is loaded, check waypoint arrival, or check straight-line arrival.
   */
  public void moveStep()
  {
    int dx, dy, neww, newh;
    dx = game.map.directionDx(direction);
    dy = game.map.directionDy(direction);
    if(active)
    {
      // Active units also draw bars up to 8 px above and an outline, so a larger area is redrawn.
      game.map.markDirty(left - 1, top - 9, width + 2, height + 9);
    }
    else 
    {
      game.map.markDirty(left, top, width, height);
    }
    if(game.map.canPlaceRect(this, dx, dy, true))
    {
      left += dx;
      top += dy;
      // After a successful step, the unit turns toward the current waypoint only if a step that
      // way would also fit; otherwise it keeps its direction.
      int newDir = game.map.directionOf(left + width / 2, top + height / 2, targetPx, targetPy);
      neww = game.map.directionDx(newDir);
      newh = game.map.directionDy(newDir);
      if(game.map.canPlaceRect(this, neww, newh, true)) direction = newDir;// turn toward waypoint if possible
    }
    
    else if(waiting && dx != 0 && 
            game.map.canPlaceRect(this, dx, 0, true))
    {
      // Blocked after a replan: slide along one free axis.
      left += dx;
      if(dx > 0) direction = 2; // face right
      else if(dx < 0) direction = 6; // face left
    }
   else if(waiting && dy != 0 && 
            game.map.canPlaceRect(this, 0, dy, true))
     {
     top += dy;
      if(dy > 0) direction = 4; // face down
      else if(dy < 0) direction = 0; // face up
     }
    
    else 
    {
    if(!waiting) // can only wait the first time
    {
    // Blocked on every axis. On the first block, replan from the unit's centre cell to the
    // target's cell, which sets waiting; if already waiting, stop. For example, with a cellWidth
    // of 15, targetX 47 gives column 3.
    int cellX = targetX / Assets.cellWidth;
    int cellY = targetY / Assets.cellHeight;
    planPath((left + width / 2) / Assets.cellWidth, (top + height/2) / Assets.cellHeight, cellX, cellY);
     }
    else 
    {
    moving = false;
    }
    // Returns before the arrival checks, since the unit did not move this step.
    return;
    }
    // With no path loaded and no replan pending, face the final target directly.
    if(!waiting && pathIndex == -1)
    {
    direction = game.map.directionOf(left + width / 2, top + height / 2, targetX, targetY);
    }
    // Cell-centre waypoints compare the unit centre against the point itself, while corner
    // waypoints use a window 5 px either side of it.
    if((pathIndex != -1) && (path.size() > pathIndex)) // do we have a path?
    {
    // have we reached the waypoint?
    if((targetIsCell && inRange(targetPx, targetPx, left + width / 2) && 
        inRange(targetPy, targetPy, top + height / 2)) || 
       (!targetIsCell && inRange(targetPx - 5, targetPx + 5, left + width / 2) && 
        inRange (targetPy - 5, targetPy + 5, top + height / 2)))
    {
    // nextWaypoint clears the path after its last cell, so later steps fall through to the
    // straight-line branch below.
    nextWaypoint();
    }
    }
    else if(moving)
    {
    // Straight-line mode re-aims at the target each step when the new direction is free, and stops
    // within 1 px of it.
    int newDir = game.map.directionOf(left + width / 2, top + height / 2, targetX, targetY);
    int vectX = game.map.directionDx(newDir);
    int vectY = game.map.directionDy(newDir);
    if(game.map.canPlaceRect(this, vectX, vectY, true)) direction = newDir;
    if(inRange(targetX - 1, targetX + 1, left + width / 2) && inRange(targetY - 1, targetY+ 1, top + height / 2)) // reached target
    {
    moving = false;
    }
    }
  }
  
  /**
   * Spawns a shot at the unit's facing edge or corner. The shot subtype comes from typeId and
   * stays -1 for types outside 100 to 103.
   */
  public void fire()
  {
    int dx = 0, dy = 0, mType = -1;
    switch(typeId)
    {
      case 100: mType = 0; break;
      case 101: mType = 0;break;
      case 102: mType = 1;break;
      case 103: mType = 1;break;
    }
    
    // Directions run clockwise from 0 at the top: even values use an edge midpoint and odd values
    // a corner, so direction 2 starts at (left + width, top + height / 2). Any other value leaves
    // the start at 0,0.
    switch(direction)
    { 
      case 0: dx = left + width / 2; dy = top; break;
      case 1: dx = left + width; dy = top; break;
      case 2: dx = left + width; dy = top + height / 2; break;
      case 3: dx = left + width; dy = top + height; break;
      case 4: dx = left + width / 2; dy = top + height; break;
      case 5: dx = left; dy = top + height; break;
      case 6: dx = left; dy = top + height / 2; break;
      case 7: dx = left; dy = top; break;
    }
    Actor actor = new Actor(game, this, mType, dx, dy, direction);
    if(typeId == 100) game.enemyShots.addElement(actor);
    else game.shots.addElement(actor);
  }
  
  /** command unit to move to specified location */
  public void moveTo(int moveX, int moveY)
  {
    waiting = false;
    // findFreeCell writes the chosen point into targetX/targetY; if no free point is found,
    // nothing changes and the order is dropped.
    if(findFreeCell(moveX, moveY))
    {
      int newdir = game.map.directionOf(left + width / 2, top + height / 2, targetX, targetY);
      if(newdir != -1) // a direction was found
      {
        direction = newdir;
        game.map.markDirty(left, top - 5, width, height + 5);
        if(Assets.pathFlags[0] == '1') // path finding enabled
        {
          int cellX = targetX / Assets.cellWidth;
          int cellY = targetY / Assets.cellHeight;
          planPath((left + width / 2) / Assets.cellWidth, (top + height/2) / Assets.cellHeight, cellX, cellY);
        }
        else 
        {
          // Without pathfinding, moveStep steers straight toward targetX/targetY.
          moving = true; 
        }
      }
    }
  }
  
  /** try to find a free cell near x,y. 
    * if we find one, update targetX,targetY and return true.
    * otherwise return false.
    */
  private boolean findFreeCell(int x, int y)
  {
    // is target cell free?
    if(game.map.isCellOpen(x, y, true))
    {
      targetX = x;
      targetY = y;
      return true;
    }
    
    // search in expanding rectangles 
    x /= Assets.tileWidth;
    y /= Assets.tileHeight;
    int newx = -1, newy = -1;
    // Ring i tests, for j from -i+1 to i-1, the row above, the row below, the left column and the
    // right column, in that order; the ring's corner tiles are skipped. For i = 1 around tile
    // (5,5) that is (5,4), (5,6), (4,5), (6,5). At most nine rings are tried.
    for(int i = 1; i < 10; i++)
    {
      for(int j = -i + 1; j < i; j++)
      {
        if(game.map.isCellOpen(((x + j) * Assets.tileWidth) + Assets.tileWidth / 2, 
                                ((y - i) * Assets.tileHeight) + Assets.tileHeight / 2, true))
        {
          newx = x + j;
          newy = y - i;
        }
        else if(game.map.isCellOpen(((x + j) * Assets.tileWidth) + Assets.tileWidth / 2, 
                                ((y + i) * Assets.tileHeight) + Assets.tileHeight / 2, true))
        {
          newx = x + j;
          newy = y + i;
        }
        else if(game.map.isCellOpen(((x - i) * Assets.tileWidth) + Assets.tileWidth / 2, 
                                ((y + j) * Assets.tileHeight) + Assets.tileHeight / 2, true))
        {
          newx = x - i;
          newy = y + j;
        }
        else if(game.map.isCellOpen(((x + i) * Assets.tileWidth) + Assets.tileWidth / 2, 
                                ((y + j) * Assets.tileHeight) + Assets.tileHeight / 2, true))
        {
          newx = x + i;
          newy = y + j;
        }
        // The first open tile ends both loops, so the nearest ring wins.
        if(newx != -1 && newy != -1) break;
      }
      if(newx != -1 && newy != -1) break;
    }
    
    if(newx != -1 && newy != -1)
    {
      // The result is the centre pixel of the found tile.
      targetX = newx * Assets.tileWidth + Assets.tileWidth / 2;
      targetY = newy * Assets.tileHeight + Assets.tileHeight / 2;
      return true;
    }
    else return false;
  }
  
  /** change current waypoint to next waypoint in path 
    * @return false if there is no current path */
  public boolean nextWaypoint() 
  {
    if(pathIndex == -1) return false;
    Cell cell = (Cell)path.elementAt(pathIndex);
    if(cell.exact) // cell centre
    {
      // For example, with a cellWidth of 10, column 3 gives 35 for a centre and 40 for a corner.
      targetPx = cell.col * Assets.cellWidth + Assets.cellWidth / 2;
      targetPy = cell.row * Assets.cellHeight + Assets.cellHeight / 2;
    }
    else // cell corner
    {
      targetPx = cell.col * Assets.cellWidth + Assets.cellWidth;
      targetPy = cell.row * Assets.cellHeight + Assets.cellHeight;
    }
    targetIsCell = cell.exact;
    // After this, pathIndex points one past the waypoint now being steered to.
    pathIndex++;
    // Loading the last cell empties the path and sets pathIndex to -1, so moveStep then goes by
    // targetX/targetY and paint shows no path.
    if(pathIndex == path.size()) clearPath();
    direction = game.map.directionOf(left + width / 2, top + height / 2, targetPx, targetPy);
    return true;
  }
  
  /** request pathfinding between grid points */
  private void planPath(int startX, int startY, int endX, int endY)
  {
    MoveRequest pathHolder;
    Cell start = new Cell();
    Cell end = new Cell();
    
    // clearPath resets pathPending, so it must run before pathPending is set below.
    clearPath(); // clear out existing path
    waiting = true;
    
    // create path request and put it on the queue
    start.col = (byte)startX; start.row = (byte)startY; start.exact = true; 
    end.col = (byte)endX; end.row = (byte)endY; end.exact = true;
    pathPending = true;
    
    // update later collects the result with takeCompleted on the same pathfinder.
    pathHolder = new MoveRequest(this, start, end);
    if(typeId == 100) game.tankPathfinder.enqueue(pathHolder);
    else game.unitPathfinder.enqueue(pathHolder);
  }

  /** apply damage from a hit; returns false if this unit is destroyed */
  public boolean takeHit(Actor hit)
  {
    attacker = hit.anchor;
    // Anchors with typeId below 100 are cast to Building here.
    if(attacker.typeId == 100 || (attacker.typeId < 100 && ((Building)attacker).hostile))
    {
      // Hits from type 100 units or hostile buildings reveal the area at the shooter's
      // position.
      game.map.revealArea(attacker.left, attacker.top, 1);      
    }
    // hitPoints is current health and maxHitPoints the maximum; a shot's hitPoints is its damage.
    // A hit of at least the remaining health destroys the unit: hitPoints 5 and damage 5 give 0,
    // hidden, false.
    if(hitPoints - hit.hitPoints <= 0) 
    {
      hitPoints = 0;
      visible = false;
      return false;
    }
    else
    {
      hitPoints -= hit.hitPoints;
      // Starts showing the health bar; update ends the flash 1200 ms after hitTime.
      hitFlash = true;
      hitTime = System.currentTimeMillis();
      return true;
    }
  }
  
  public void paint(Graphics g)
  {
    if(!selectable) return;
    if(game.map.overlapsView(this)) 
    {
      // The clip is set to the unit's rectangle, and the whole sheet is shifted so the sprite
      // column is the direction and the row is typeId - 100. With width and height 15, direction 3
      // and type 102 shift the sheet 45 px left and 30 px up.
      Assets.clipRect(g, left - game.map.viewX, top - game.map.viewY,  width, height);
      // determine sprite index
      g.drawImage(Assets.spriteSheet, 
                  left - game.map.viewX - (direction == -1 ? 0 : direction) * width, 
                  top - game.map.viewY - (typeId - 100) * height, Graphics.TOP | Graphics.LEFT);
      // The clip is reset to the full canvas so later drawing is not cut to this unit.
      g.setClip(0, 0, game.canvas.getWidth(), game.canvas.getHeight()); 
      // The health bar appears while a hit is flashing or while the unit is active.
      if(hitFlash || active)
      {
         Assets.drawBar(g, left - game.map.viewX, top - game.map.viewY - 4, width - 1, 0xa0ffa0, maxHitPoints, hitPoints);
      }
      if(active)
      {
        if(typeId == 104) // show progress bar
          Assets.drawBar(g, left - game.map.viewX, top - game.map.viewY - 8, width, 0xa0a0ff, 50, progress);
        // The outline is always drawn for other types, but for type 100 only while the blink
        // countdown runs.
        if(typeId != 100 || level > 0)
        {
          // Level 0 or odd uses the bright colour and even nonzero levels the dark one, so 11 is
          // bright and 10 is dark.
          if(level == 0 || level % 2 == 1) g.setColor(typeId == 100 ? 0xff8080: 0x00ff00);
          else g.setColor(typeId == 100 ? 0x800000: 0x006000);
          g.drawRect(left - game.map.viewX, top - game.map.viewY, width - 1, height - 1);
        }
      }
      if(showPath)
      {
        for(int i = path.size() - 1; i >= 0; i--)
        {
          Cell spot = (Cell)path.elementAt(i);
          int rWidth = spot.exact ? Assets.cellWidth : Assets.unitWidth;
          int rHeight = spot.exact ? Assets.cellHeight : Assets.unitHeight;
          // Consumed waypoints are green and pending ones blue. Exact cells are drawn quad-sized,
          // others unit-sized.
          g.setColor(i >= pathIndex ? 255 : 0xff00);
          g.drawRect(spot.col * Assets.cellWidth - game.map.viewX, spot.row * Assets.cellHeight - game.map.viewY, rWidth, rHeight);
        }
        // Draws a small plus, 1 px each way, at the final target.
        g.setColor(255);
        g.drawLine(targetX - game.map.viewX - 1, targetY - game.map.viewY, targetX - game.map.viewX + 1, targetY - game.map.viewY);
        g.drawLine(targetX - game.map.viewX, targetY - game.map.viewY - 1, targetX - game.map.viewX, targetY - game.map.viewY + 1);
      }
    }
  }
  
  /** set the active state */
  public void setPlaying(boolean state)
  {
    active = state;
    if(state)
    {
      // Level 11 starts the blink countdown run by update.
      level = 11;
      timestamp = System.currentTimeMillis();
    }
    else if (game != null) game.map.markDirty(left, top - 5, width, height + 5);
  }
  
  /** set the current action. position coords optional */
  public void command(int action, int px, int py)
  {
    if(action == 54) // removed from the game
    {
      visible = false;
      game.removeObject(this);
      return;
    }
    else
    {
        // Any new action drops the old target with setPlaying(false), the attack flag and the path
        // before the optional move.
        this.action = action;
        if(target != null) 
        {
        target.setPlaying(false);
        target = null;
        }
        attacking = false;
        hasPathTarget = false;
        clearPath();
        // -1 in either coordinate means no move is made.
        if(px != -1 && py != -1) moveTo(px, py);
        if(action == 53)
        {
          target = null;
          mode = 1;
        }
    }
  }
  
  /** set the current action and target */
  public void setOrder(int action, Entity target)
  {

    if(action == 54) // removed from the game
    {
      visible = false;
      game.removeObject(this);
      return;
    }
    this.action = action;
    // The old target only has its active flag cleared directly, without setPlaying.
    if(this.target != null) 
    {
      this.target.active = false;
      this.target = null;
    }
    hasPathTarget = false;
    attacking = false;
    clearPath();
    // Heads for the target's centre, so target must not be null.
    moveTo(target.left + target.width / 2, target.top + target.height / 2);
    if(action == 52)
    {
      this.target = target;
      // For action 52 the new target is stored and setPlaying(true) is called on it.
      target.setPlaying(true);
    }
    if(action == 53)
    {
      this.target = target;
      mode = 1;
    }
  }
  
  /** step a few pixels toward the target */
  public void retreat() 
  {
    // Ignored while moving or when there is no target.
    if(!moving && target != null)
    {
      int dx = target.left + target.width / 2 - (left + width / 2); 
      int dy = target.top + target.height / 2 - (top + height / 2);
      moving = true; hasPathTarget = true;
        // Moves 5 px along the dominant axis only: dx 20 and dy -8 give targetX = left + 5 and
        // targetY = top.
        if(Math.abs(dx) > Math.abs(dy))
        {
          targetX = left + (dx >= 0 ? 5 : -5);
          targetY = top;
        }
        else
        {
         targetX = left;
         targetY = top + (dy >= 0 ? 5 : -5);
        }
    }
  }
  
  public void clearPath()
  {
    // With pathPending false, update stops polling for a queued result.
    pathPending = false;
    pathIndex = -1;
    path.removeAllElements();
    System.gc();
  }
  
  /** a unit shows its path while it is selected */
  public boolean canShowPath()
  {
    return active;
  }
  
  public int getAction()
  {
    return action; 
  }
  
  /**
   * Parses a record and returns the offset just past it, which Squad.read uses to find the next
   * record.
   */
  public int readData(byte[] source, int pos)
  {
    pos += 4;
    typeId = source[pos++];
    left = Assets.unsigned(source[pos++]) * 256 + Assets.unsigned(source[pos++]);
    top = Assets.unsigned(source[pos++]) * 256 + Assets.unsigned(source[pos++]);
    // Stored positions step in 15s and are rescaled to half the current unit size: with unitWidth
    // 20, left 45 becomes 3 * 10 = 30.
    if(Assets.unitWidth != 30) 
    {
      left = (left / 15) * (Assets.unitWidth / 2);
      top = (top / 15) * (Assets.unitHeight / 2);
    }
    // The five bytes between position and hit points are skipped, as are the five before
    // direction.
    pos += 4;
    pos++;
    maxHitPoints = Assets.unsigned(source[pos++]) * 256 + Assets.unsigned(source[pos++]);
    hitPoints = maxHitPoints;
    pos += 4;
    pos++;
    direction = Assets.unsigned(source[pos++]);
    if(typeId == 100)
    {
      pos += 4; // skip unused bytes
      pos++;
      pos++;
    }
    
    return pos;
  }

  public int writeData(ByteArrayOutputStream outStream, int pos)
  {
    // Each write keeps only the low 8 bits. 16-bit fields go high byte first, so left 300 writes 1
    // then 44.
    outStream.write(typeId);
    outStream.write(left / 256);
    outStream.write(left % 256);
    outStream.write(top / 256);
    outStream.write(top % 256);
    outStream.write(targetX / 256);
    outStream.write(targetX % 256);
    outStream.write(targetY / 256);
    outStream.write(targetY % 256);
    outStream.write(active ? 1 : 0);
    outStream.write(maxHitPoints / 256);
    outStream.write(maxHitPoints % 256);
    outStream.write(hitPoints / 256);
    outStream.write(hitPoints % 256);
    outStream.write(direction);
    outStream.write(action);
    outStream.write(moving ? 1 : 0);
    outStream.write(selectable ? 1 : 0);
    outStream.write(waiting ? 1 : 0);
    // The path length takes a single byte.
    outStream.write(path.size());
    // -1 is stored as 255, and readExtras maps 255 back to -1.
    outStream.write(pathIndex == -1 ? 255 : pathIndex);
    outStream.write(targetIsCell ? 1 : 0);
    outStream.write(targetPx / 256);
    outStream.write(targetPx % 256);
    outStream.write(targetPy / 256);
    outStream.write(targetPy % 256);
    for(int i = 0; i < path.size(); i++)
    {
      Cell cell = (Cell)path.elementAt(i);
      outStream.write(cell.exact ? 1 : 0);
      outStream.write(cell.col);
      outStream.write(cell.row);
    }
    // Type 104 appends progress and mode; readExtras reads them under the same test, using the
    // typeId it read first.
    if(typeId == 104)
    {
      outStream.write(progress / 256);
      outStream.write(progress % 256);
      outStream.write(mode);
    }
    // Target and guard are saved as a presence byte plus their position, so that loading can find
    // them again by position.
    outStream.write(target != null ? 1 : 0);
    if(target != null) 
    {
      outStream.write(target.left / 256);
      outStream.write(target.left % 256);
      outStream.write(target.top / 256);
      outStream.write(target.top % 256);
    }
    outStream.write(guard != null ? 1 : 0);
    if(guard != null)
    {
    	outStream.write(guard.left / 256);
    	outStream.write(guard.left % 256);
    	outStream.write(guard.top / 256);
    	outStream.write(guard.top % 256);
    }
    return pos;
  }

// this is used for unit data read
  public int readExtras(byte[] source, int startPos)
  {
       int pathSize, targetLeft, targetTop;
       // Reads the layout writeData produces, in the same field order.
       typeId = Assets.unsigned(source[startPos++]);
       left = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       top = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       targetX = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       targetY = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       active = source[startPos++] == 1;
       maxHitPoints = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       hitPoints = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       // direction and action are read as signed bytes, so a direction of -1, written as 255,
       // comes back as -1.
       direction = source[startPos++];
       action = source[startPos++];
       moving = source[startPos++] == 1;
       selectable = source[startPos++] == 1;
       waiting = source[startPos++] == 1;
       pathSize = Assets.unsigned(source[startPos++]);
       pathIndex = Assets.unsigned(source[startPos++]);
       pathIndex = pathIndex == 255 ? -1 : pathIndex;
       targetIsCell = source[startPos++] == 1;
       targetPx = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       targetPy = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
       for(int i = 0; i < pathSize; i++)
       {
           Cell cell = new Cell();
           cell.exact = source[startPos++] == 1;
           cell.col = (byte)Assets.unsigned(source[startPos++]);
           cell.row = (byte)Assets.unsigned(source[startPos++]);
           path.addElement(cell);
       }
       // This must match the type test in writeData so that the following fields line up.
       if(typeId == 104)
       {
        progress = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
        
        mode = Assets.unsigned(source[startPos++]);
       }
       // now we have to relink our map items
       if(source[startPos++] == 1) // have targetObject
       {
          targetLeft = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
          targetTop = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
          // The list searched depends on type: 104 looks in mines, 100 in units and buildings,
          // others in tanks and hostile buildings.
          if(typeId == 104) target = game.findObjectAt(game.mines, null, targetLeft, targetTop);
          else if(typeId == 100) target = game.findObjectAt(game.units, game.buildings, targetLeft, targetTop);
           else target = game.findObjectAt(game.tanks, game.enemyBuildings, targetLeft, targetTop);
       }
       if(source[startPos++] == 1) // have guard
       {
           targetLeft = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
           targetTop = Assets.unsigned(source[startPos++]) * 256 + Assets.unsigned(source[startPos++]);
           // The guard is searched for among buildings only and cast to Building.
           guard = (Building)game.findObjectAt(game.buildings, null, targetLeft, targetTop);
       }
    // Returns the offset just past the record.
    return startPos;
  }
}
