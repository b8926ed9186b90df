package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Building extends Entity {

	private Image sprite;
	public Entity child;
	public boolean busy;
	public boolean working;
	private int cycleLimit;
	private int cycleCount;
	private int cycleDelay;
	private long lastCycleTime;
	public int frame;
	public boolean hostile;
	public boolean built;
	public int buildCost;
	private int[] items;
	private boolean damaged;
	private long damagedAt;
	public Entity target;
	private boolean inRange;
	private int facing;
	public long lastShotTime;


	public Building(StrategyGame game, int id, int x, int y) {
		super(x, y, 0, 0);
		super.game = game;

		typeId = id;
		initStats();

		hostile = false;
		cycleCount = 0;
	}


	/**
	 * Leaves game null. It must be assigned before any method that reaches the map, lists or info
	 * bar, as readExtras does for children.
	 */
	public Building(int id) {
		super(0, 0, 0, 0);
		super.game = null;

		typeId = id;
		initStats();

		hostile = false;
		cycleCount = 0;
	}


	/**
	 * Called from both constructors. hitPoints is set to maxHitPoints at the end, so every building
	 * starts at full health. Types 4 and 5 get no cost and no build items.
	 */
	private void initStats() { 
		setPlaying(false);

		built = true;
		inRange = false;
		frame = 0;
		facing = 4;
		busy = false;
		working = false;
		cycleDelay = 100;

		switch (typeId) {
			// headquarters
			case 0:
				// sprite
				sprite = Assets.baseSprite;
				frame = typeId;
				// size
				super.width = Assets.unitSize;
				super.height = Assets.unitSize;
				// health
				super.maxHitPoints = 150;
				// cost and build items
				buildCost = 1000;
				// Menu items: each value is either a selectBuild option or an event code for
				// handleEvent.
				items = new int[5];
				items[0] = 0; // oil
				items[1] = 1; // barracks
				items[2] = 3; // tower
				items[3] = 2; // wall
				items[4] = 4;
				break;
			// oil
			case 1:
				// sprite
				sprite = Assets.baseSprite;
				frame = typeId;
				// size
				super.width = Assets.unitSize;
				super.height = Assets.unitSize;
				// health
				super.maxHitPoints = 100;
				// cost and build items
				buildCost = 400;
				items = new int[1];
				items[0] = 4;
				break;
			// barracks
			case 2:
				// sprite
				sprite = Assets.baseSprite;
				frame = typeId;
				// size
				super.width = Assets.unitSize;
				super.height = Assets.unitSize;
				// health
				super.maxHitPoints = 100;
				// cost and build items
				buildCost = 700;
				items = new int[5];
				items[0] = 6;
				items[1] = 7;
				items[2] = 8;
				items[3] = 9;
				items[4] = 4; 
				break;
			case 4:
				// sprite
				sprite = Assets.baseSprite;
				frame = typeId;
				// size
				super.width = Assets.unitSize;
				super.height = Assets.unitSize;
				// health
				super.maxHitPoints = 150;
				break;
			case 5:
				// sprite
				sprite = Assets.baseSprite;
				frame = typeId;
				// size
				super.width = Assets.unitSize;
				super.height = Assets.unitSize;
				// health
				super.maxHitPoints = 150;
				break;
			// wall
			case 6:
				// sprite
				sprite = Assets.wallSprite;
				// size
				super.width = Assets.unitSize/2;
				super.height = Assets.unitSize/2;
				// health
				super.maxHitPoints = 50;
				// cost and build items
				buildCost = 50;
				items = new int[1];
				items[0] = 4;
				break;
			// tower
			case 7:
				// sprite
				sprite = Assets.towerSprite;
				// size
				super.width = Assets.unitSize/2;
				super.height = Assets.unitSize/2;
				// health
				super.maxHitPoints = 80;
				// cost and build items
				buildCost = 250;
				items = new int[2];
				items[0] = 5; // pick target
				items[1] = 4;
				break;
		}

		hitPoints = super.maxHitPoints;
		damaged = false;
		damagedAt = 0;
	}


	/**
	 * Returns false once the building is destroyed and true while it survives. Damage equal to the
	 * remaining health destroys it, and health never goes below 0. Terrain is released with the
	 * opposite flag to the one used at placement, except for type 5.
	 */
	public boolean takeDamage(int points) {
		// if fully damaged, destroy
		if (hitPoints - points <= 0) {
			// destroy building
			hitPoints = 0;
			super.visible = false;
			// update terrain
			if (typeId != 5)
				super.game.map.setRectOccupied(this, true);

			return false;
		}
		// update damage level
		else {
			hitPoints -= points;
			// damaged state
			damaged = true;
			// Starts the 2 s damage display that update clears.
			damagedAt = System.currentTimeMillis();

			return true;
		}
	}


	/**
	 * busy marks the building busy; work also restarts progress from zero.
	 */
	public void setBusy(boolean busy, boolean work) {
		this.busy = busy;
		working = work;

		if (work)
			cycleCount = 0;

		switch (typeId) {
		case 1:
			super.game.map.markDirty(left, top, width, height);
			break;
		// The barracks frame moves up one when busy and back one when idle again, so calls
		// must alternate to keep the base frame.
		case 2:
			if (busy)
				frame++;
			else
				frame--;
			break;
		}
	}


	/**
	 * Ignored while busy. Options 0..3 make sites of types 1, 2, 6 and 7 at the cell-aligned
	 * point; 6..9 make units with no position yet. Any other option leaves child null.
	 */
	public void selectBuild(int option, int x, int y) {
		if (busy)
			return;

		// trunk point onto map cell
		x = (x/Assets.cellWidth) * Assets.cellWidth;
		y = (y/Assets.cellHeight) * Assets.cellHeight;

		// discard the previous selection
		if (child != null) {
			// update map
			super.game.map.markDirty(child.left, child.top, child.width, child.height);
			// kill
			child = null;
			// make room
			System.gc();
		}

		switch (option) {
			// oil
			case 0:
				child = new Building(super.game, 1, x, y);
				break;
			// barrack
			case 1:
				child = new Building(super.game, 2, x, y);
				break;
			// wall
			case 2:
				child = new Building(super.game, 6, x, y);
				break;
			// tower
			case 3:
				child = new Building(super.game, 7, x, y);
				break;
			// units
			case 6:
				child = new Hunter(super.game, 104, 0, 0, 0);
				break;
			case 7:
				child = new Hunter(super.game, 101, 0, 0, 0);
				break;
			case 8:
				child = new Hunter(super.game, 102, 0, 0, 0);
				break;
			case 9:
				child = new Hunter(super.game, 103, 0, 0, 0);
				break;
		}
	}


	/**
	 * eventType carries the chosen menu item. 10 is the cancel item from getItems, 4 (in every
	 * build list) removes the building, 5 is the tower's pick-target item, and other values are
	 * build options passed on to selectBuild.
	 */
	public void handleEvent(int eventType, int x, int y) {
		// cancel
		if (eventType == 10) {
			// building construction
			if (!built) {
				// dispose constructed facility
				super.visible = false;
				super.game.removeObject(this);
				// refund construction cost
				super.game.money += buildCost;
				// free engineer
				Building engineer = super.game.findHeadquarters();
				// The builder is looked up rather than stored. The refund above happens even when
				// none is found.
				if (engineer != null) {
					engineer.child = null;
					engineer.setBusy(false, false);
				}
			}
			// active facility
			else {
				switch (typeId) {
				// headquarters and barrack
				case 0:
				case 2:
					// The refund comes from buildCost for a site (type below 100) or cost for a
					// unit, matching what was charged.
					if (child != null) {
						child.visible = false;
						super.game.removeObject(child);
						// refund
						if (child.typeId < 100)
							super.game.money += ((Building)child).buildCost;
						else
							super.game.money += ((Walker)child).cost;

						child = null;
						setBusy(false, false);
						super.game.infoBar.setUnit(this);
						// Reselects so that a fresh child is ready for the next placement.
						selectBuild(super.game.infoBar.selectedItem(), x, y);
					}
					break;
				// oil
				case 1:
					if (target != null) {
						// release target
						((Walker)target).selectable = true;
						((Walker)target).mode = 0;
						target = null;

						setBusy(false, false);
						super.game.infoBar.setUnit(this);
					}
					break;
				}
			}
		}
		// remove building
		else if (eventType == 4) {
			super.visible = false;
			super.game.removeObject(this);
			return;
		}
		else {
			// tower: pick a target
			if (typeId == 7 && eventType == 5) {
				// find object under the cursor
				Entity enemy = super.game.findObjectAt(super.game.tanks, super.game.enemyBuildings, x, y);
				// lock on it
				if (enemy != null) {
					enemy.setPlaying(true);
					target = enemy;
				}
			}

			// place current selection
			if (child != null && !busy) {
				if (child.typeId < 100) {
					// align selection origin to the enclosing map cell
					x = (x/Assets.cellWidth) * Assets.cellWidth;
					y = (y/Assets.cellHeight) * Assets.cellHeight;
					child.left = x;
					child.top = y;

					// placement must be on free terrain
					if (super.game.map.isWalkable(child)) {
						// insufficient funds
						if (((Building)child).buildCost > super.game.money) {
							super.game.showMessage(super.game.texts[15],
												   false);
							return;
						}
						
						// pay
						super.game.money -= ((Building)child).buildCost;
						// create construction site
						if (child.typeId != 6)
							cycleLimit = ((Building)child).maxHitPoints;

						((Building)child).built = false;
						// Walls leave cycleLimit untouched because they finish at once below.
						// Other sites use their health as build time.
						super.game.buildings.addElement(child);
						// occupy terrain
						super.game.map.setRectOccupied(child, false);
						// The revealed size is twice the footprint in cells, e.g. a 30-pixel
						// building on 15-pixel cells passes 4.
						super.game.map.revealArea(child.left, child.top, 
													  child.width/Assets.cellWidth * 2);
						
						// place walls instantly
						if (child.typeId == 6) {
							// setup wall
							super.game.updateConnections(super.game.buildings);
							((Building)child).built = true;
							// prepare next element
							child = null;
							// eventType picks the same wall option again, so walls can be laid one
							// after another.
							selectBuild(eventType, left, top);
						}
						// start construction
						else {
							// set as builder and kick off
							setBusy(true, true);
							super.game.infoBar.setUnit(this);
						}

						super.game.map.markDirty(child.left, child.top, child.width, child.height);
					}
				}
				// construct soldier
				else {
					// Recreates the unit from the clicked item, so every order starts from a fresh
					// child.
					selectBuild(eventType, 0, 0);

					// selection error
					if (child == null)
						return;

					// insufficient funds
					if (((Walker)child).cost > super.game.money) {
						super.game.showMessage(super.game.texts[15],
											   false);
						return;
					}
					// place unit at an available tile; with none free nothing is paid or trained
					int[] position = findFreeTile();
					if (position[0] < 0)
						return;
					// pay
					super.game.money -= ((Walker)child).cost;
					// training time
					cycleLimit = ((Walker)child).maxHitPoints;
					child.left = position[0];
					child.top = position[1];

					// start training
					setBusy(true, true);
					super.game.infoBar.setUnit(this);
				}
			}
		}
	}


	/**
	 * Searches square rings of radius 1 to 9 cells around the building centre, probing cells at
	 * their centres. Ring corners are never probed, since i stays strictly between -k and k. A hit
	 * is dropped if a unit covers the cell's top-left point. When nothing is found the result is
	 * (-cellWidth, -cellHeight).
	 */
	private int[] findFreeTile() {
		int[] position = new int[2];

		// cell of the building centre
		int cellX = (left + width/2)/Assets.cellWidth;
		int cellY = (top + height/2)/Assets.cellHeight;
		int freeX = -1;
		int freeY = -1;
		// search radius in cells
		int searchRadius = 10; 

		// lookup available cell in concentric rectangles around position
		for (int k=1; k<searchRadius; k++) {
			for (int i=-k+1; i<k; i++) {
				// seek upper side
				if (super.game.map.isCellOpen((cellX+i) * Assets.cellWidth + Assets.cellWidth/2,
											  (cellY-k) * Assets.cellHeight + Assets.cellHeight/2, true)) {
					freeX = cellX + i;
					freeY = cellY-k;
				}
				// seek lower side
				else if (super.game.map.isCellOpen((cellX+i) * Assets.cellWidth + Assets.cellWidth/2,
												   (cellY+k) * Assets.cellHeight + Assets.cellHeight/2, true)) {
					freeX = cellX + i;
					freeY = cellY+k;
				}
				// seek left side
				else if (super.game.map.isCellOpen((cellX-k) * Assets.cellWidth + Assets.cellWidth/2,
												   (cellY+i) * Assets.cellHeight + Assets.cellHeight/2, true)) {
					freeX = cellX-k;
					freeY = cellY+i;
				}
				// seek right side
				else if (super.game.map.isCellOpen((cellX+k) * Assets.cellWidth + Assets.cellWidth/2,
												   (cellY+i) * Assets.cellHeight + Assets.cellHeight/2, true)) {
					freeX = cellX+k;
					freeY = cellY+i;
				}
				// check entity footprint collision
				for (int item=super.game.units.size()-1; item>=0; item--) {
					if (((Walker)super.game.units.elementAt(item)).containsPoint(freeX * Assets.cellWidth,
																				   freeY * Assets.cellHeight)) {
						freeX = -1;
						freeY = -1;
						break;
					}
				}
				
				// out of loops
				if (freeX != -1 && freeY != -1) 
					break;
			}
			if (freeX != -1 && freeY != -1) 
				break;
		}

		position[0] = freeX * Assets.cellWidth;
		position[1] = freeY * Assets.cellHeight;

		return position;
	}


	// look up available menu options
	public int[] getItems() {
		// busy or unfinished: single item
		if (busy || !built) {
			// Item 10 is the cancel event handled in handleEvent.
			int[] items = new int[1];
			items[0] = 10;
			return items;
		}
		// return build items
		else {
			return items;
		}
	}


	/**
	 * Called every frame. The highlight level drops one step per 50 ms. While busy, one build
	 * cycle passes per >100 ms. The job ends on the cycle after cycleCount passes cycleLimit, so a
	 * limit of 100 takes 102 cycles, just over 10 s. Each cycle also copies cycleCount into the
	 * child's hitPoints, so a site's health bar fills toward its maxHitPoints as it is built.
	 */
	public void update(long timeElapsed) {
		// fade selection highlight
		if (level > 0 && timeElapsed - timestamp > 50L) {
			level--;
			timestamp = timeElapsed;
		}

		// construction progress
		if (busy && working && timeElapsed - lastCycleTime > cycleDelay) {
			// reset ticker
			lastCycleTime = timeElapsed;
			// check build time limit
			if (cycleCount++ > cycleLimit) {
				// idle builder
				setBusy(false, false);

				// define current tasks
				if (child != null) {
					// job placing foundation
					if (child.typeId < 100) {
						// construction finished
						((Building)child).built = true;
						// redraw
						super.game.map.markDirty(child.left, child.top - 5, 
												 child.width, child.height + 5);
						// refresh information bar to enable creation of other units
						if (child.active) {
							// A finished site that is currently active takes over the info bar and
							// preselects the bar's chosen item.
							super.game.infoBar.setUnit(child);
							((Building)child).selectBuild(super.game.infoBar.selectedItem(), 0, 0);
						}
					}
					// job build unit
					else {
						// add to appropriate list
						if (hostile)
							super.game.tanks.addElement(child);
						else {
							// Friendly units join the units and reveal the cells around them;
							// hostile ones join tanks without revealing.
							super.game.units.addElement(child);
							super.game.map.revealArea(child.left, child.top, 
														  child.width/Assets.cellWidth * 2);
						}
					}

					// job done
					child = null;
					// refresh menu for a selected friendly building
					if (!hostile && active) {
						super.game.infoBar.setUnit(this);
						selectBuild(super.game.infoBar.selectedItem(), 0, 0);
					}
				}
			}

			// give progress feedback
			if (child != null)
				child.hitPoints = cycleCount;
		}
		
		// background wandering process
		if (hostile && typeId == 2) {
			// Every build cycle also refreshes lastCycleTime, so the 45 s gap counts from the last
			// training tick. Spawning stops while 10 or more tanks exist.
			if (super.game.tanks.size() < 10 && timeElapsed - lastCycleTime > 15 * 3 * 1000) {
				// build
				child = new Wanderer(super.game, 0, 0, 0);
				// place unit on a free tile; with none free the next try waits another 45 s
				int[] position = findFreeTile();
				if (position[0] < 0) {
					child = null;
					lastCycleTime = timeElapsed;
					return;
				}
				child.left = position[0];
				child.top = position[1];
				cycleLimit = ((Walker)child).maxHitPoints;

				// assume builder state
				setBusy(true, true);
			}
		}

		// turret management
		if (built && typeId == 7) {
			// acquire opposing targets only
			if (target == null) {
				// Friendly towers search tanks and hostile ones search units, within 5 tower
				// widths.
				if (!hostile) 
					target = super.game.map.findNearest(this, super.game.tanks, 5 * width);
				else
					target = super.game.map.findNearest(this, super.game.units, 5 * width);
			}
			// ensure target is in range
			else {
				// target gone
				if (!target.visible) {
					// A lost target clears the lock and skips firing and the damage reset for this
					// frame.
					target = null;
					inRange = false;
					return;
				}

				// test proximity and keep near targets
				int distX = Math.abs((left + width/2) - (target.left + target.width/2)) - width/2 - target.width/2;
				int distY = Math.abs((top + height/2) - (target.top + target.height/2)) - height/2 - target.height/2;
				// release target out of range
				if (distX > 5 * width || distY > 5 * width) {
					inRange = false;
					target.setPlaying(false);
					target = null;
					return;
				}
				// in range
				else {
					inRange = true;
				}
			}

			// fire
			if (timeElapsed - lastShotTime > 2500L) {
				// Called once every 2.5 s. Each call turns the gun at most one step, so swinging
				// across several directions takes several shot intervals.
				lastShotTime = timeElapsed;
				fireAt(1);
			}
		}

		// reset damage graphics when damage state expires.
		if (damaged && timeElapsed - damagedAt > 2 * 1000) {
			// The redraw starts 5 pixels above the building to cover the health bar.
			damaged = false;
			super.game.map.markDirty(left, top - 5, width, height);
		}
	}


	public void paint(Graphics g) {
		// not visible buildings are not painted
		if (!super.game.map.overlapsView(this))
			return;

		Assets.clipRect(g, left - super.game.map.viewX, 
						  top - super.game.map.viewY, width, height);

		// The sheet is drawn shifted left by xIndex widths and up by yIndex, so the chosen frame
		// lands at the building corner.
		int yIndex = 0;
		int xIndex = 0;
		Image sheet = sprite;

		// The tower falls through into the wall case: it only picks its sprite row, then shares
		// the construction and frame choice.
		switch (typeId) {
			// tower
			case 7:
				// tower sprite row
				yIndex = (built)? 5 * Assets.cellWidth: 0;
			// wall
			case 6:
				// unfinished: construction sprite
				if (!built) {
					sheet = Assets.constructionSprite;
					xIndex = 11;
				}
				else 
					xIndex = frame;
				break;
			// the rest of buildings
			default:
				// Unfinished buildings show column 6 of their sheet.
				xIndex = (built)? frame: 6;
				break;
		}

		// draw building
		g.drawImage(sheet, left - super.game.map.viewX - xIndex * width, 
						   top - super.game.map.viewY - yIndex, Graphics.TOP | Graphics.LEFT);
		// draw markings
		if (built)
			paintIcon(g);

		// busy oil building
		if (busy) {
			switch (typeId) {
			case 1:
				yIndex = Assets.cellHeight;
				Assets.clipRect(g, left - super.game.map.viewX + Assets.cellWidth, 
								  top - super.game.map.viewY + yIndex, 
								  Assets.cellWidth, Assets.cellHeight);
				g.drawImage(Assets.towerSprite, left - super.game.map.viewX, 
												top - super.game.map.viewY - 3 * Assets.cellHeight, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}

		// draw damage level and selection frame.
		// reset clip for widgets
		g.setClip(0, 0, super.game.canvas.getWidth(), super.game.canvas.getHeight());
		// life level for damaged and selected buildings
		if (damaged || active)
			Assets.drawBar(g, left - super.game.map.viewX, top - super.game.map.viewY - 4, 
					       width - 1, 0xA0FFA0, maxHitPoints, hitPoints);

		// selection frame
		if (active || !built) {
			// blinking highlight: alternate bright and dark colours
			if (active && (!hostile || level > 0)) {
				// Bright on level 0 and odd levels, dark on even levels, so the 11-step fade
				// blinks. Type 4 uses its own pair of colours.
				if (level == 0 || level % 2 == 1) {
					g.setColor(typeId == 4? 0xFF8080: 0x00FF00);
				}
				else {
					g.setColor(typeId == 4? 0x800000: 0x006000);
				}
				g.drawRect(left - super.game.map.viewX, top - super.game.map.viewY, 
					width - 1, height - 1);
			}
		}
	}

	// draw building markings
	private void paintIcon(Graphics g) {
		// Type 5 has no marking.
		if (typeId == 5)
			return;

		// hostile entities render in red, allied in green
		if (hostile)
			g.setColor(0xFF0000);
		else
			g.setColor(0x00FF00);
		// wall joints by frame
		if (typeId == 6) {
			// Each connection frame 0..9 draws its own joint lines; other values add no lines.
			switch (frame) {
			case 0:
				g.drawLine(left - super.game.map.viewX, 
						   top - super.game.map.viewY + 4,
						   left - super.game.map.viewX + width - 1, 
						   top - super.game.map.viewY + 4);
				break;
			case 1:
				g.drawLine(left - super.game.map.viewX + 7,
						   top - super.game.map.viewY, 
						   left - super.game.map.viewX + 7, 
						   top - super.game.map.viewY + height - 1);
				break;
			case 2:
				g.drawLine(left - super.game.map.viewX + 7,
						   top - super.game.map.viewY + 10,
						   left - super.game.map.viewX + 7, 
						   top - super.game.map.viewY + height - 1);
				g.drawLine(left - super.game.map.viewX + 7,
						   top - super.game.map.viewY + 10,
						   left - super.game.map.viewX + 13, 
						   top - super.game.map.viewY + 4);
				g.drawLine(left - super.game.map.viewX + 8,
						   top - super.game.map.viewY + 10,
						   left - super.game.map.viewX + 14, 
						   top - super.game.map.viewY + 4);
				break;
			case 3:
				g.drawLine(left - super.game.map.viewX + 7,
						   top - super.game.map.viewY + 10, 
						   left - super.game.map.viewX + 7, 
						   top - super.game.map.viewY + height - 1);
				g.drawLine(left - super.game.map.viewX, 
						   top - super.game.map.viewY + 4,
						   left - super.game.map.viewX + 6, 
						   top - super.game.map.viewY + 10);
				g.drawLine(left - super.game.map.viewX + 1, 
						   top - super.game.map.viewY + 4,
						   left - super.game.map.viewX + 6, 
						   top - super.game.map.viewY + 9);
				break;
			case 4:
				g.drawLine(left - super.game.map.viewX + 11,
						   top - super.game.map.viewY + 4,
						   left - super.game.map.viewX + width - 1, 
						   top - super.game.map.viewY + 4);
				g.drawLine(left - super.game.map.viewX + 7,
						   top - super.game.map.viewY,
						   left - super.game.map.viewX + 10, 
						   top - super.game.map.viewY + 3);
				g.drawLine(left - super.game.map.viewX + 8,
						   top - super.game.map.viewY,
						   left - super.game.map.viewX + 11, 
						   top - super.game.map.viewY + 3);
				break;
			case 5:
				g.drawLine(left - super.game.map.viewX,
						   top - super.game.map.viewY + 4,
						   left - super.game.map.viewX + 4, 
						   top - super.game.map.viewY + 4);
				g.drawLine(left - super.game.map.viewX + 3,
						   top - super.game.map.viewY + 3,
						   left - super.game.map.viewX + 6, 
						   top - super.game.map.viewY);
				g.drawLine(left - super.game.map.viewX + 4,
						   top - super.game.map.viewY + 3,
						   left - super.game.map.viewX + 7, 
						   top - super.game.map.viewY);
				break;
			case 6:
				g.drawLine(left - super.game.map.viewX + 4,
						   top - super.game.map.viewY + 4,
						   left - super.game.map.viewX + width - 1, 
						   top - super.game.map.viewY + 4);
				break;
			case 7:
				g.drawLine(left - super.game.map.viewX,
						   top - super.game.map.viewY + 4,
						   left - super.game.map.viewX + width - 5, 
						   top - super.game.map.viewY + 4);
				break;
			case 8:
				g.drawLine(left - super.game.map.viewX + 7,
						   top - super.game.map.viewY + 2,
						   left - super.game.map.viewX + 7, 
						   top - super.game.map.viewY + height - 1);
				break;
			case 9:
				g.drawLine(left - super.game.map.viewX + 7,
						   top - super.game.map.viewY,
						   left - super.game.map.viewX + 7, 
						   top - super.game.map.viewY + height - 3);
				break;
			}
		}
		// oil building
		else if (typeId == 1) {
			g.drawLine(left - super.game.map.viewX + 12,
					   top - super.game.map.viewY + 1,
					   left - super.game.map.viewX + 17, 
					   top - super.game.map.viewY + 1);
			g.drawLine(left - super.game.map.viewX + 14,
					   top - super.game.map.viewY + 2,
					   left - super.game.map.viewX + 15, 
					   top - super.game.map.viewY + 2);
			g.drawLine(left - super.game.map.viewX + 6,
					   top - super.game.map.viewY + 8,
					   left - super.game.map.viewX + 11, 
					   top - super.game.map.viewY + 8);
			g.drawLine(left - super.game.map.viewX + 8,
					   top - super.game.map.viewY + 9,
					   left - super.game.map.viewX + 9, 
					   top - super.game.map.viewY + 9);
		}
		// barrack
		else if (typeId == 2) {
			g.drawLine(left - super.game.map.viewX + 13,
					   top - super.game.map.viewY + 16,
					   left - super.game.map.viewX + 16, 
					   top - super.game.map.viewY + 16);
			g.drawLine(left - super.game.map.viewX + 12,
					   top - super.game.map.viewY + 17,
					   left - super.game.map.viewX + 17, 
					   top - super.game.map.viewY + 17);
			g.drawLine(left - super.game.map.viewX + 13,
					   top - super.game.map.viewY + 18,
					   left - super.game.map.viewX + 16, 
					   top - super.game.map.viewY + 18);
		}
		// headquarters
		else if (typeId == 0) {
			g.drawLine(left - super.game.map.viewX + 5,
					   top - super.game.map.viewY + 5,
					   left - super.game.map.viewX + 8, 
					   top - super.game.map.viewY + 5);
			g.drawLine(left - super.game.map.viewX + 5,
					   top - super.game.map.viewY + 7,
					   left - super.game.map.viewX + 8, 
					   top - super.game.map.viewY + 7);
			g.drawLine(left - super.game.map.viewX + 8,
					   top - super.game.map.viewY + 5,
					   left - super.game.map.viewX + 8, 
					   top - super.game.map.viewY + 7);
		}
		// tower
		else if (typeId == 7) {
			g.drawLine(left - super.game.map.viewX + 6,
					   top - super.game.map.viewY + 8,
					   left - super.game.map.viewX + 6, 
					   top - super.game.map.viewY + 10);
			g.drawLine(left - super.game.map.viewX + 5,
					   top - super.game.map.viewY + 11,
					   left - super.game.map.viewX + 5, 
					   top - super.game.map.viewY + 12);
		}
	}


	/**
	 * Activating restarts the highlight at level 11, which update lowers one step per 50 ms, about
	 * 0.55 s of blinking.
	 */
	public void setPlaying(boolean state) {
		super.active = state;

		if (state) {
			level = 11;
			super.timestamp = System.currentTimeMillis(); 
		}
	}


	/**
	 * Returns 0 when already at dest, otherwise the step of +1 or -1 to add to frame.
	 */
	private int shortestTurn(int source, int dest) {
		int clockwise = 0;
		int counterClockwise = 0;

		if (source == dest)
			return 0;

		for (; (source + clockwise) % 8 != dest && clockwise < 8; clockwise++);
		for (; (source + 8 + counterClockwise) % 8 != dest && Math.abs(counterClockwise) < 8; counterClockwise--);

		// turn in shortest turning direction
		return (clockwise < Math.abs(counterClockwise))? 1: -1;
	}


	public void fireAt(int kind) {
		Actor shot = null;
		int x = left + width/2;
		int y = top + height/3;
		int initialFrame = frame;

		// The gun turns toward the facing found on the previous call before facing is recomputed
		// below. The bullet leaves along frame, the current gun direction, not along facing.
		if (frame != facing) {
			// turn towards available target
			frame += shortestTurn(frame, facing);
			// wrap frame index
			if (frame > 7)
				frame = 0;
			else if (frame < 0)
				frame = 7;
		}

		// redraw if frame index changed
		if (initialFrame != frame)
			super.game.map.markDirty(left, top, width, height);

		// ensure target in range before shooting
		if (target != null && inRange) {
			// get new direction
			facing = super.game.map.directionOf(x/Assets.cellWidth, y/Assets.cellHeight, 
					(target.left + target.width/2)/Assets.cellWidth, 
					(target.top + target.height/2)/Assets.cellHeight); 
			// get direction step
			int xd = super.game.map.directionDx(frame);
			int yd = super.game.map.directionDy(frame);

			// move shot origin to cannon tip
			x += xd * (width/2 + 2);
			y += yd * (height/3 + 2);

			// fire directed bullet
			shot = new Actor(super.game, this, kind, x, y, frame);
			// add to the list of the own side
			if (!hostile)
				super.game.shots.addElement(shot);
			else
				super.game.enemyShots.addElement(shot);
		}
	}


	/**
	 * Skips a 4-byte header, then reads a fixed record. Positions are stored for a unit size of 30
	 * and rescaled in 15-pixel steps, e.g. left 45 with unitSize 20 becomes 3 * 10 = 30. Health
	 * starts full. Returns the index just past the record.
	 */
	public int readData(byte[] buffer, int index) {
		index += 4;
		// entity type
		typeId = buffer[index++];
		// read position
		left = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
		top = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);

		// rescale to current unit size
		if (Assets.unitSize != 30) {
			left = (left/15) * (Assets.unitSize/2);
			top = (top/15) * (Assets.unitHeight/2);
		}

		// skip unused fields
		index += 4 + 1;
		// read total health
		maxHitPoints = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
		hitPoints = maxHitPoints;
		// skip unused fields
		index += 4 + 1;
		// team
		hostile = (buffer[index++]) == 1;

		return index;
	}


	/**
	 * The byte layout must match readExtras field for field. Each 16-bit value is written high
	 * byte then low byte, so it holds only 0..65535, and ByteArrayOutputStream keeps just the low
	 * 8 bits of each write. The index changes only through a child's writeData, never by the bytes
	 * written here.
	 */
	public int writeData(ByteArrayOutputStream stream, int index) {
		// write type
		stream.write(typeId);
		// write location
		stream.write(left/256); stream.write(left % 256);
		stream.write(top/256); stream.write(top % 256);
		// write active flag
		stream.write((active)? 1: 0);
		// write total health
		stream.write(maxHitPoints/256); stream.write(maxHitPoints % 256);
		// write current health
		stream.write(hitPoints/256); stream.write(hitPoints % 256);
		// write team
		stream.write((hostile)? 1: 0);
		// write cannon direction
		stream.write(frame);
		stream.write(facing);
		// write built
		stream.write((built)? 1: 0);
		// write busy flag
		stream.write((busy)? 1: 0);
		
		// write build selection
        if (busy) {
			// write working flag
			stream.write((working)? 1: 0);
			// write progress
			stream.write(cycleCount/256); stream.write(cycleCount % 256);
			stream.write(cycleLimit/256); stream.write(cycleLimit % 256);
			
			// A child record follows only when the building is both busy and finished, and
			// readExtras reads it under the same two conditions.
			if (built) {
				// write child flag
				stream.write((child != null)? 1: 0);

				// write child
				if (child != null)
					index = child.writeData(stream, index);
			}
		}
		
		return index;
	}


	/**
	 * Reads the layout written by writeData in the same order, and returns the index past this
	 * record and any child.
	 */
	public int readExtras(byte[] buffer, int index) {
		typeId = Assets.unsigned(buffer[index++]);
		left = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
		top = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
		active = (buffer[index++]) == 1;
		maxHitPoints = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
		hitPoints = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
		hostile = (buffer[index++]) == 1;
		frame = Assets.unsigned(buffer[index++]);
		facing = Assets.unsigned(buffer[index++]);
		built = (buffer[index++]) == 1;
		busy = (buffer[index++]) == 1;

		// read build selection
		if (busy) {
			working = (buffer[index++]) == 1;
			cycleCount = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
			cycleLimit = Assets.unsigned(buffer[index++]) * 256 + Assets.unsigned(buffer[index++]);
			
			// read child
			if (built) {
				if ((buffer[index++]) == 1) {
					// create child by type
					child = Entity.create(buffer[index]);
					child.game = super.game;
					// read child data
					index = child.readExtras(buffer, index);
					// pending construction goes back into the building list
					if (child.typeId < 100)
						super.game.buildings.addElement(child);
				}
			}
		}

		return index;
	}
}
