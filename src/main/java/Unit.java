/**
 * One enemy or fixture on the grid, selected by unitType (1 to 13). Grid coordinates move by 2 per
 * tile, so a distance of 8 is four tiles. Bit 16 of GameBoard.boundMapData marks an occupied tile
 * and is kept by paired += 16 / -= 16. The flag is added rather than ORed, so every add needs
 * exactly one matching subtract. A second add on the same tile carries into bit 32 and clears bit 16.
 */
public final class Unit extends Sprite implements ResourceNames
{

	/**
	 * These static sheets are shared by every unit of a type. The constructor copies the matching
	 * one into sprites and builds anim from it, so a unit gets whichever sheet is assigned when it
	 * is constructed.
	 */
	public static SpriteSheet swordsmanSprites;

	public static SpriteSheet horsemanSprites;

	public static SpriteSheet spearmanSprites;

	public static SpriteSheet archerSprites;

	public static SpriteSheet bossSprites;

	public static SpriteSheet trapSprites;

	public static SpriteSheet catapultSprites;

	public static SpriteSheet shieldSprites;

	public static SpriteSheet ballistaSprites;

	public static SpriteSheet towerSprites;

	public static SpriteSheet mageSprites;

	/**
	 * Only die creates an effect player on this sheet, and only for sprite indices 104 and 105.
	 * draw then centres that effect over the dead unit.
	 */
	public static SpriteSheet effectSprites;

	public SpriteSheet sprites;

	public AnimationPlayer effectAnim;

	public AnimationPlayer anim;

	/**
	 * Per-type table that turns an animation slot into a sequence index of sprites. It stays null
	 * for types 6 and 7, which have no sprite sheet.
	 */
	private int[] frames;

	/**
	 * Tables are indexed by slot as the methods below use them. Slots 0 to 3 are attacks toward
	 * directions 1, 2, 4 and 8, and 10 to 13 are walks. Slots 14 to 17 are facing poses, 18 to 21
	 * are moveDirection steps, 22 to 25 are diagonal attacks and 26 to 33 are hurt variants.
	 * playStandAnim reuses 8, 9, 18 and 20. A -1 marks an absent slot, and startAnimation skips
	 * it, as it skips any slot past the end of a 26-entry table.
	 */
	private static final int[] swordsmanFrames =
	{ 4, 7, 5, 6, -1, -1, -1, -1, 26, 27, 0, 3, 1, 2, 18, 21, 19, 20, 32, 16, 33, 17, 28, 30, 29, 31 };

	private static final int[] horsemanFrames =
	{ 12, 14, 13, 15, -1, -1, -1, -1, 22, 23, 8, 11, 9, 10, 0, 3, 1, 2, 24, 20, 25, 21, 18, 19, 16, 17 };

	private static final int[] spearmanFrames =
	{ 2, 0, 3, 1, -1, -1, -1, -1, -1, -1, 10, 8, 11, 9, 10, 8, 11, 9, 14, 12, 15, 13, 4, 5, 6, 7 };

	private static final int[] archerFrames =
	{ 2, 0, 3, 7, -1, -1, -1, -1, -1, -1, 10, 8, 11, 15, 10, 8, 11, 15, 18, 16, 19, 23, 1, 5, 4, 6 };

	private static final int[] bossFrames =
	{ -1, 4, 3, 5, -1, -1, -1, -1, -1, -1, -1, 1, -1, 2, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	private static final int[] trapFrames =
	{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	private static final int[] catapultFrames =
	{ 10, 11, 9, 8, -1, -1, -1, -1, 27, 25, 7, 6, 5, 4, 2, 3, 0, 1, 26, 27, 24, 25, 14, 12, 15, 13, 18, 19, 17, 16, 22, 20, 23, 21 };

	private static final int[] shieldFrames =
	{ -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, 12, 14, 13, 15 };

	private static final int[] ballistaFrames =
	{ 5, 35, 6, 4, -1, -1, -1, -1, 28, 27, 2, 3, 1, 0, 19, 20, 22, 21, 29, 28, 30, 27, 9, 14, 8, 10, 12, 18, 13, 11, 16, 14, 15, 17 };

	private static final int[] towerFrames =
	{ 4, 5, 7, 6, -1, -1, -1, -1, 20, 21, 2, 1, 3, 0, 13, 12, 14, 15, 22, 20, 23, 21, 8, 10, 9, 11, 28, 29, 31, 30, 32, 34, 33, 11 };

	private static final int[] mageFrames =
	{ 37, 36, 38, 39, -1, -1, -1, -1, 53, 52, 6, 1, 7, 0, 9, 8, 10, 11, 53, 53, 52, 52, 40, 42, 41, 43, 45, 44, 46, 47, 48, 51, 49, 50 };

	/**
	 * Seven col,row offsets per facing, with rows for facings 1, 2, 4 and 8 in that order.
	 * updateReachable passes the chosen row to GameBoard.computeVisionGrid to fill reachableTiles.
	 */
	private final int[][][] directionOffsets =
	{
	{ { -2, -2 }, { -2, -1 }, { -3, -1 }, { -4, 0 }, { -3, 1 }, { -2, 1 }, { -2, 2 } },
	{ { 2, -2 }, { 1, -2 }, { 1, -3 }, { 0, -4 }, { -1, -3 }, { -1, -2 }, { -2, -2 } },
	{ { 2, -2 }, { 2, -1 }, { 3, -1 }, { 4, 0 }, { 3, 1 }, { 2, 1 }, { 2, 2 } },
	{ { 2, 2 }, { 1, 2 }, { 1, 3 }, { 0, 4 }, { -1, 3 }, { -1, 2 }, { -2, 2 } } };

	/**
	 * Flat col,row pairs of watched tiles. tryAttackPlayer stops scanning at the first negative
	 * entry, so -1 ends the list. The boss gets mapWidth*mapHeight entries; every other type gets
	 * 24 entries, which is 12 pairs.
	 */
	public int[] reachableTiles;

	public int maxMoveTime;

	public int moveTime;

	/**
	 * True while an animation carries the unit between tiles. stepMovement only shifts the
	 * position while both this and acting are set.
	 */
	private boolean moving;

	/**
	 * Set by moveDirection for a single forced step. While it is set, moveDirection refuses
	 * another step and stepMovement uses its reversed-sign branch.
	 */
	public boolean stepping;

	/**
	 * Turns left on the current command. prepareTurn counts it down, and for commands 1 and 2
	 * applies damage on each turn counted.
	 */
	public int cooldown;

	/**
	 * fineX and fineY hold worldX and worldY as fixed point with 8 fractional bits. Tile row 3
	 * gives 3*20<<8 = 15360, which shifts back to worldX 60.
	 */
	public int fineX;

	public int fineY;

	/**
	 * Attack checks in act run only when pendingSteps equals this. With prepareTurn's 3 that means
	 * before the first step of a turn.
	 */
	public int attackDelay;

	/**
	 * Tile steps left in this turn. prepareTurn sets it to 3, each step taken lowers it by one,
	 * and any action that ends the turn sets it to 0.
	 */
	public int pendingSteps;

	/**
	 * Holds 1, 2, 4 or 8. The sums 3, 6, 9 and 12 appear only as directions passed to playAttack,
	 * which picks a diagonal slot for them.
	 */
	public int facing;

	/**
	 * Set by prepareTurn. act spends it on a turn-ending turn or wait and then clears it.
	 */
	public boolean turnReady;

	private int lastDrawX;
	private int lastDrawY;

	private int screenX;
	private int screenY;

	/**
	 * The last change applied by takeDamage, negative when it was a heal.
	 */
	public int damageDealt;

	public int hitTimer;

	public int drawOffsetX;

	public int drawSizeBonus;

	/**
	 * Only the boss (type 5) sets this area; for every other type it stays 0.
	 */
	public int areaX;
	public int areaWidth;
	public int areaHeight;
	public int areaY;

	/**
	 * Number of extra line pairs drawn on each side of the beam. act grows and then shrinks it as
	 * flashTimer counts down.
	 */
	private int flashSpread;

	/**
	 * Row 0 to 5 of the six-row strip image 33 that draw shows for dead types 6 and 7.
	 */
	private int animFrame;

	/**
	 * swayDir and swayOffset bob a type 10 unit up and down in draw, within -4 to 4.
	 */
	private int swayDir;

	private int swayOffset;

	public boolean selectable;

	public boolean acting;

	/**
	 * Grid position, moving by 2 per tile. worldX is derived from tileRow and worldY from tileCol,
	 * each times 20.
	 */
	public int tileCol;
	public int tileRow;

	public int routeIndex;

	/**
	 * Waypoints of the form {col, row, facing, repeat}. A repeat of -1 stays there for good, 0
	 * moves straight on, and n > 0 waits n turns before moving on.
	 */
	private int[][] route;

	/**
	 * Index into route of the waypoint currently being walked to. It wraps to 0 past the last row.
	 */
	private int routeStep;

	private int routeRepeat;

	/**
	 * Index of the next node in path. The path is walked from its last entry down to 0, and -1
	 * means it is used up.
	 */
	public int pathStep;

	/**
	 * {col, row} nodes from GameBoard.aStarSearch. It is null when a search failed or clearTarget
	 * dropped it.
	 */
	private int[][] path;

	public int unitType;

	public int health;

	public int maxHealth;

	/**
	 * prepareTurn resets it to defaultMode on a normal turn and sets 0 under commands 3 and 4.
	 * Types 11 and 12 branch on the value 1.
	 */
	public int combatMode;

	public int defaultMode;

	public int frameDuration;

	/**
	 * -1 for none, otherwise 0 to 4 as takeDamage accepts them. prepareTurn ends commands 1 to 4
	 * once cooldown reaches 0.
	 */
	public int command;

	/**
	 * Manhattan limit in grid units, so 8 is four tiles.
	 */
	private int attackReach;

	/**
	 * act adds a random value from this range to flags after a moving or waiting turn.
	 * attackCostMin and attackCostMax do the same after an attack.
	 */
	private int moveCostMin;
	private int moveCostMax;

	private int attackCostMin;
	private int attackCostMax;

	/**
	 * Damage dealt to GameBoard.snake by an attack that hits.
	 */
	private int stealAmount;

	/**
	 * Self-heals left for type 11. It starts at 1, so that type heals once.
	 */
	private int reinforcements;

	/**
	 * draw counts this down once per call to blink the unit. alert and die set it to 18.
	 */
	public int ticksWaiting;

	public boolean alive;

	public boolean chasingPlayer;

	public boolean fleeing;

	public boolean moved;

	/**
	 * Another unit sets it when its path is blocked by this one, and type 11 sets it on a high
	 * roll. While set, it blocks every attack check in act until the turnReady branch clears it.
	 */
	public boolean cornered;

	/**
	 * Set when the unit starts a flee path from close range. It stops the ranged types from
	 * retargeting the snake each tick and disables the spotting check while stepping.
	 */
	public boolean engaged;

	public boolean stationary;

	/**
	 * While true, takeDamage ignores commands 0 and 4.
	 */
	public boolean lockedToCommands;

	/**
	 * While true, takeDamage ignores command 3 completely.
	 */
	public boolean canHold;

	/**
	 * While true, takeDamage ignores commands 1 and 2.
	 */
	public boolean instantCommand;

	/**
	 * A value of -1 makes the chase branch run a fresh path search on its next tick.
	 */
	public int lastTargetRow;

	public int lastTargetCol;

	public int targetRow;

	public int targetCol;

	/**
	 * attackWarned and moveWarned let the warning sound and vibration play once per target.
	 * clearTarget resets them.
	 */
	public boolean attackWarned;

	public boolean moveWarned;

	public boolean selectionLocked;

	public boolean markedForRemoval;

	public boolean justActed;

	public boolean hurt;

	public int bounty;

	/**
	 * The boss sets this to 40 when it fires its beam. acting stays true until it counts down to
	 * 0.
	 */
	private int flashTimer;

	public CardDeck swayPattern;

	public Unit()
	{
		maxMoveTime = 40;

		moveTime = 40;

		moving = false;

		stepping = false;

		cooldown = 0;

		attackDelay = 3;

		pendingSteps = 0;

		facing = 0;

		turnReady = false;

		damageDealt = -1;

		hitTimer = 40;

		drawOffsetX = 0;

		drawSizeBonus = 0;

		areaX = 0;
		areaWidth = 0;
		areaHeight = 0;
		areaY = 0;

		flashSpread = 0;

		animFrame = 0;

		swayDir = 1;

		swayOffset = 0;

		selectable = true;

		acting = false;

		reachableTiles = null;

		routeIndex = -1;

		defaultMode = 2;

		frameDuration = 12;

		command = -1;

		reinforcements = 1;

		alive = true;

		canHold = true;

		lastTargetRow = -1;
		lastTargetCol = -1;
		targetRow = -1;
		targetCol = -1;
	}

	/**
	 * Builds a unit of the given type at grid cell (gridCol, gridRow). The switch sets its
	 * sprites, health, reach and costs, and marks the occupancy bit. It then builds the vision
	 * list and the sway deck. traversalPoints must hold at least one row, because its first row's
	 * third entry gives the starting facing. The row is also kept as the patrol route.
	 */
	public Unit(int gridCol, int gridRow, int z, int unit_type, int[][] traversalPoints, int startIndex)
	{
		this();
		tileRow = gridRow;
		tileCol = gridCol;
		// Screen x comes from the row and screen y from the column.
		worldX = tileRow * 20;
		worldY = tileCol * 20;
		frame = z * 20;

		switch (unitType = unit_type)
		{
			case 1:
				spriteIndex = 103;
				sprites = swordsmanSprites;
				frames = swordsmanFrames;
				maxHealth = 200;
				health = maxHealth;
				attackReach = 8;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				break;

			case 2:
				spriteIndex = 104;
				sprites = archerSprites;
				frames = archerFrames;
				maxHealth = 200;
				health = maxHealth;
				attackReach = 8;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				lockedToCommands = true;
				instantCommand = true;
				canHold = false;
				break;

			case 3:
				spriteIndex = 105;
				sprites = spearmanSprites;
				frames = spearmanFrames;
				maxHealth = 200;
				health = maxHealth;
				attackReach = 8;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				lockedToCommands = true;
				instantCommand = true;
				canHold = false;
				break;

			case 4:
				spriteIndex = 106;
				sprites = catapultSprites;
				frames = catapultFrames;
				selectable = false;
				maxHealth = 1000;
				health = maxHealth;
				// GameBoard.snake must already exist when a type that targets the player is
				// built.
				targetCol = GameBoard.snake.gridX;
				targetRow = GameBoard.snake.gridY;
				chasingPlayer = true;
				stationary = true;
				lockedToCommands = true;
				attackReach = 8;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				bounty = 150;
				break;

			case 5:
				spriteIndex = 109;
				sprites = bossSprites;
				frames = bossFrames;
				selectable = false;
				stationary = true;
				lockedToCommands = true;
				instantCommand = true;
				maxHealth = 1500;
				health = maxHealth;
				targetCol = GameBoard.snake.gridX;
				targetRow = GameBoard.snake.gridY;
				attackReach = 10;
				moveCostMin = 5;
				moveCostMax = 5;
				attackCostMin = 7;
				attackCostMax = 15;
				stealAmount = 150;
				bounty = 80;

				// The boss occupies a whole block of tiles
				for (int k = gridCol - 4; k < gridCol + 1; k += 2)
				{
					for (int l = gridRow - 4; l < gridRow + 5; l += 2)
					{
						GameBoard.boundMapData[k][l] += 16;
					}
				}

				areaX = 176;
				areaWidth = 176;
				areaHeight = 220;
				areaY = 220;
				break;

			case 6:
			case 7:
				spriteIndex = 0;
				selectable = false;
				maxHealth = 300;
				health = maxHealth;
				stationary = true;
				lockedToCommands = true;
				instantCommand = true;
				// Types 6 and 7 get a frame five steps of 20 past the given z.
				frame = (z + 5) * 20;
				break;

			case 8:
				spriteIndex = 107;
				sprites = horsemanSprites;
				frames = horsemanFrames;
				maxHealth = 200;
				health = maxHealth;
				attackReach = 2;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				break;

			case 9:
				spriteIndex = 18;
				sprites = trapSprites;
				frames = trapFrames;
				selectable = false;
				// The trap's world y is raised 60 above its tile.
				worldY -= 60;
				maxHealth = 10;
				health = maxHealth;
				stationary = true;
				lockedToCommands = true;
				instantCommand = false;
				canHold = false;
				break;

			case 10:
				spriteIndex = 108;
				sprites = shieldSprites;
				frames = shieldFrames;
				maxHealth = 200;
				health = maxHealth;
				attackReach = 14;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				selectable = false;
				stationary = true;
				lockedToCommands = true;
				break;

			case 11:
				spriteIndex = 110;
				sprites = ballistaSprites;
				frames = ballistaFrames;
				selectable = false;
				maxHealth = 1000;
				health = maxHealth;
				targetCol = GameBoard.snake.gridX;
				targetRow = GameBoard.snake.gridY;
				chasingPlayer = true;
				stationary = true;
				lockedToCommands = true;
				attackReach = 8;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				bounty = 150;
				break;

			case 12:
				spriteIndex = 111;
				sprites = towerSprites;
				frames = towerFrames;
				selectable = false;
				maxHealth = 1000;
				health = maxHealth;
				targetCol = GameBoard.snake.gridX;
				targetRow = GameBoard.snake.gridY;
				chasingPlayer = true;
				lockedToCommands = true;
				attackReach = 8;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				bounty = 150;
				break;

			case 13:
				spriteIndex = 112;
				sprites = mageSprites;
				frames = mageFrames;
				selectable = false;
				maxHealth = 1000;
				health = maxHealth;
				targetCol = GameBoard.snake.gridX;
				targetRow = GameBoard.snake.gridY;
				chasingPlayer = true;
				stationary = true;
				lockedToCommands = true;
				attackReach = 12;
				moveCostMin = 4;
				moveCostMax = 5;
				attackCostMin = 6;
				attackCostMax = 8;
				stealAmount = 60;
				bounty = 150;
				break;

			default:
				spriteIndex = 103;
				sprites = swordsmanSprites;
				frames = swordsmanFrames;
				maxHealth = 200;
				health = maxHealth;
				break;
		}

		if (anim == null)
		{
			anim = new AnimationPlayer(sprites);
		}

		route = traversalPoints;
		routeIndex = startIndex;
		// The first route row's third entry sets the starting facing, so traversalPoints needs at
		// least one row.
		faceDirection(traversalPoints[0][2]);
		flags = 0;
		routeStep = 0;
		routeRepeat = 0;
		path = null;

		// Types 5, 6, 7 and 9 skip the single-tile mark. The boss marked its block above, and the
		// others mark nothing. die and takeDamage use the same exemptions, so marks and removals
		// stay paired.
		if (unit_type != 5 && unit_type != 6 && unit_type != 7 && unit_type != 9)
		{
			// Bit 16 marks the tile as occupied
			GameBoard.boundMapData[gridCol][gridRow] += 16;
		}

		updateScreenPos();

		// The boss scans the whole map as col,row pairs over odd cells, which fits in
		// mapWidth*mapHeight entries. The 24 entries for other types hold computeVisionGrid's
		// output.
		reachableTiles = new int[unit_type == 5 ? GameBoard.mapWidth * GameBoard.mapHeight : 24];

		updateReachable();

		// Twelve entries alternating 14 and 0 are added, then draw(6) is called on the deck.
		swayPattern = new CardDeck(frameDuration, true);

		swayPattern.addTracked(14);
		swayPattern.addTracked(0);
		swayPattern.addTracked(14);
		swayPattern.addTracked(0);
		swayPattern.addTracked(14);
		swayPattern.addTracked(0);
		swayPattern.addTracked(14);
		swayPattern.addTracked(0);
		swayPattern.addTracked(14);
		swayPattern.addTracked(0);
		swayPattern.addTracked(14);
		swayPattern.addTracked(0);

		swayPattern.draw(6);
	}

	/**
	 * Draws the unit for this frame. Types 6 and 7 get only a health bar, or a looping strip once
	 * dead. Other units blink while ticksWaiting runs and bob for type 10. The boss beam is drawn
	 * as lines to the snake while flashTimer is set.
	 */
	public final void draw(GraphicsWrapper g)
	{
		if (unitType == 6 || unitType == 7)
		{
			// Type 6 places its bar 20 pixels left of where type 7 places it.
			int startX = unitType == 6 ? worldX - GameBoard.camX + 10 : worldX - GameBoard.camX + 30;
			int startY = worldY - GameBoard.camY - 60 + 5;

			if (alive)
			{
				int healthWidth = 0;

				if (health != 0)
				{
					// Integer steps scale health onto a 17-pixel bar. For 150 of 300: 150*100/300
					// = 50, then 50*100*17/10000 = 8 pixels.
					healthWidth = health * 100 / maxHealth * 100 * 17 / 10000;
				}

				g.setClip(startX, startY, 17, 6);
				g.setColor(0);
				g.fillRect(startX, startY, 17, 6);
				g.setColor(16777215);
				g.fillRect(startX, startY, healthWidth, 5);
				g.setColor(0);
				g.drawRect(startX, startY, 16, 5);
			}
			else
			{
				// The dead strip is shown only while AiArray[0] is alive.
				if (!GameBoard.AiArray[0].alive)
				{
					return;
				}

				startX = startX - GameCanvas.imageWidths[33] / 2;
				startY = startY - GameCanvas.imageHeights[33] / 6;
				animFrame++;

				if (animFrame > 5)
				{
					animFrame = 0;
				}

				g.setClip(startX, startY, GameCanvas.imageWidths[33], GameCanvas.imageHeights[33] / 6);
				g.drawImage(GameCanvas.images[33], startX, startY - animFrame * GameCanvas.imageHeights[33] / 6);
			}

			return;
		}

		// Clips to the current sequence's size at the position from updateScreenPos.
		g.setClip(screenX, screenY, sprites.getSeqOffsetX(anim.getAnimIndex()), sprites.getSeqOffsetY(anim.getAnimIndex()));

		if (ticksWaiting > 0)
		{
			// The unit is visible only when ticksWaiting mod 4 is 1 or 2. Counting down from 18 it
			// shows at 18 and 17, hides at 16 and 15, and so on, which makes the blink.
			if (ticksWaiting % 4 != 0 && ticksWaiting % 4 != 3)
			{
				anim.setOffset(lastDrawX, lastDrawY);
				anim.draw(g);
			}

			if (!alive && effectAnim != null)
			{
				// Centres the effect on the unit. (2*screenX + w - ew) >> 1 equals screenX + (w -
				// ew)/2, where w and ew are the unit and effect sequence sizes.
				effectAnim.setOffset((screenX << 1) + sprites.getSeqOffsetX(anim.getAnimIndex()) - effectSprites.getSeqOffsetX(effectAnim.getAnimIndex()) >> 1, (screenY << 1) + sprites.getSeqOffsetY(anim.getAnimIndex()) - effectSprites.getSeqOffsetY(effectAnim.getAnimIndex()) >> 1);
				effectAnim.draw(g);
				effectAnim.advance();
			}

			ticksWaiting--;
		}
		else if (alive)
		{
			if (unitType == 10)
			{
				// The offset steps by one per frame until it reaches 4 in the current direction,
				// then the direction flips. It therefore swings between -4 and 4 and pauses one
				// frame at each end.
				if (swayOffset * swayDir < 4)
				{
					swayOffset += swayDir;
				}
				else
				{
					swayDir = -swayDir;
				}

				anim.setOffset(lastDrawX, lastDrawY + swayOffset);
			}
			else
			{
				anim.setOffset(lastDrawX, lastDrawY);
			}

			anim.draw(g);
		}

		// Draws the centre line, then flashSpread randomly tinted lines shifted i pixels to each
		// side, all running from the unit to the snake.
		if (flashTimer > 0)
		{
			g.setClip(0, 0, 176, 220);
			g.drawLine(worldX + 20 - GameBoard.camX, worldY - GameBoard.camY, GameBoard.snake.worldX + 20 - GameBoard.camX, GameBoard.snake.worldY - GameBoard.camY);

			for (int i = 0; i < flashSpread; i++)
			{
				g.setColor(16777215 - (GameBoard.getRandom(i * 15, i * 20) << 8) - (GameBoard.getRandom(i * 20, i * 25) << 16));
				g.drawLine(worldX + 20 - GameBoard.camX - i, worldY - GameBoard.camY, GameBoard.snake.worldX + 20 - GameBoard.camX - i, GameBoard.snake.worldY - GameBoard.camY);
				g.drawLine(worldX + 20 - GameBoard.camX + i, worldY - GameBoard.camY, GameBoard.snake.worldX + 20 - GameBoard.camX + i, GameBoard.snake.worldY - GameBoard.camY);
			}
		}
	}

	/**
	 * Draws the ground shadow under a living unit in the level's shadow colour. Types 6, 7 and 10
	 * get none. The boss adds a large ellipse, types 2 and 3 get rectangles, and other types get
	 * an ellipse widened by drawSizeBonus.
	 */
	public final void update(GraphicsWrapper g)
	{
		if (unitType == 6 || unitType == 7)
		{
			return;
		}

		if (unitType == 10)
		{
			return;
		}

		g.setClip(screenX, screenY, sprites.getSeqOffsetX(anim.getAnimIndex()), sprites.getSeqOffsetY(anim.getAnimIndex()));
		g.setColor(Constants.LEVELS_SHADOW_COLOR[GameBoard.currentLevel]);

		if (alive)
		{
			if (unitType == 5)
			{
				g.fillCircle(worldX - GameBoard.camX - 40, worldY - GameBoard.camY - 40, 120, 60, 0, 360);
			}

			if (unitType == 2)
			{
				g.fillRect(worldX - GameBoard.camX + 5, worldY - GameBoard.camY - 5, 32, 20);
			}
			else if (unitType == 3)
			{
				g.fillRect(worldX - GameBoard.camX + 5, worldY - GameBoard.camY - 5 - 7, 32, 27);
			}
			else
			{
				g.fillCircle(worldX + 20 - 10 - GameBoard.camX + drawOffsetX, worldY - GameBoard.camY - 2, 20 + drawSizeBonus, 10, 0, 360);
			}
		}
	}

	/**
	 * Resets the unit for a new turn. Under command 3 or 4 the unit loses the turn until cooldown
	 * runs out. Command 4 then ends only on a 50% roll, while command 3 ends at once. Under
	 * commands 1 and 2 the unit takes damage for each turn counted down.
	 */
	public final void prepareTurn()
	{
		if (command == 4 || command == 3)
		{
			if (cooldown > 0)
			{
				cooldown--;
			}
			else if (GameCanvas.randomInRange(0, 100) > 50 || command == 3)
			{
				command = -1;
				turnReady = true;
			}

			pendingSteps = 0;

			// If the command is still active, the turn is spent at once. No steps are given,
			// turnReady is cleared and moveCostMin is added to flags.
			if (command == 4 || command == 3)
			{
				turnReady = false;
				combatMode = 0;
				flags += moveCostMin;
			}
		}
		else
		{
			pendingSteps = 3;
			combatMode = defaultMode;

			// takeDamage sets cooldown 3 for these commands, so command 1 deals 30 on three turns
			// (90 in all) and command 2 deals 150, before the command clears.
			if (command == 1 || command == 2)
			{
				if (cooldown > 0)
				{
					// attackCommand -1 makes takeDamage return after the health change without
					// touching the command.
					takeDamage(command == 1 ? 30 : 50, 0, -1);
					cooldown--;
				}
				else
				{
					command = -1;
				}
			}

			turnReady = true;
			justActed = false;
		}

		moved = false;

		justActed = false;
	}

	/**
	 * Runs one tick of the unit's turn. While an animation or the beam plays it only advances
	 * them. Once idle, the boss follows its own attack-or-shift rules. Chasing or fleeing units
	 * may attack at the start of the turn, then walk their path. Other units patrol their route.
	 * Every turn-ending branch adds a cost to flags and clears turnReady or pendingSteps.
	 */
	public final void act()
	{
		try
		{
			if (acting)
			{
				// The beam lasts 40 ticks after the boss sets flashTimer. The spread grows on the
				// ticks where the timer falls to 39 through 29 (11 ticks) and shrinks on 10
				// through 0 (11 ticks), so it ends at 0 as acting clears.
				if (flashTimer > 0)
				{
					flashTimer--;

					if (flashTimer > 28)
					{
						flashSpread++;
					}
					else if (flashTimer <= 10)
					{
						flashSpread--;
					}

					if (flashTimer <= 0)
					{
						acting = false;
					}
				}
				else
				{
					anim.advance();

					// Movement advances each time the animation wraps back to frame 0, so a walk
					// moves the unit a fraction of a tile per loop.
					if (anim.getFrameIndex() == 0 && anim.isActive())
					{
						if (moving)
						{
							stepMovement();
						}

						updateScreenPos();
					}

					if (!anim.isActive())
					{
						acting = false;

						// A finished non-movement animation, such as an attack, is replaced by the
						// still facing pose.
						if (!moving)
						{
							faceDirection(facing);
						}

						moving = false;

						if (stepping)
						{
							stepping = false;
						}
					}

					updateScreenPos();
				}
			}

			if (!acting)
			{
				if (unitType == 5)
				{
					// The boss acts only while it has steps. It attacks only when the snake's
					// gridX is 21 or less and it has line of sight in direction 4 from its own row
					// or the rows 2 to either side.
					if (pendingSteps > 0)
					{
						int roll = GameBoard.getRandom(0, 100);
						int direction = 0;

						if (GameBoard.snake.gridX <= 21 && (GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 4) || GameBoard.lineOfSight(tileCol, tileRow - 2, GameBoard.snake.gridX, GameBoard.snake.gridY, 4) || GameBoard.lineOfSight(tileCol, tileRow + 2, GameBoard.snake.gridX, GameBoard.snake.gridY, 4)))
						{
							// While either escort in AiArray[1] or AiArray[2] lives: a roll under
							// 20 fires the 150-damage beam, and under 50 sets hurt and ends the
							// turn without damage. Under 80 it plays an attack that deals bounty
							// (80) damage. Higher rolls fall through to a move.
							if (GameBoard.AiArray[1].alive || GameBoard.AiArray[2].alive)
							{
								if (roll < 20)
								{
									flashTimer = 40;
									moved = true;
									acting = true;
									justActed = true;
									turnReady = false;
									pendingSteps = 0;
									flags += attackCostMax;
									GameBoard.snake.takeDamage(150, 0);
									return;
								}

								if (roll < 50)
								{
									hurt = true;
									justActed = true;
									turnReady = false;
									pendingSteps = 0;
									flags += attackCostMin;
									return;
								}

								if (roll < 80)
								{
									playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
									justActed = true;
									turnReady = false;
									pendingSteps = 0;
									flags += attackCostMin;
									GameBoard.snake.takeDamage(bounty, 0);
									return;
								}
							}
							else
							{
								// With both escorts dead the beam chance rises to under 50. Rolls
								// from 50 to 74 just end the turn, and higher rolls move.
								if (roll < 50)
								{
									flashTimer = 40;
									moved = true;
									acting = true;
									justActed = true;
									turnReady = false;
									pendingSteps = 0;
									flags += attackCostMax;
									GameBoard.snake.takeDamage(150, 0);
									return;
								}

								if (roll < 75)
								{
									turnReady = false;
									pendingSteps = 0;
									flags += attackCostMin;
									return;
								}
							}
						}

						// The boss shifts three tiles toward row 11, moving from row 5 to row 11
						// or from row 17 to row 11. On row 11 it goes in direction 2 (toward
						// smaller rows) when the snake's gridY is below its row, and in direction
						// 8 otherwise.
						if (tileRow < 11)
						{
							direction = 8;
						}
						else if (tileRow > 11)
						{
							direction = 2;
						}
						else if (tileRow == 11)
						{
							direction = GameBoard.snake.gridY < tileRow ? 2 : 8;
						}

						// The old block is cleared first, with the same bounds as the constructor,
						// so the new block can be marked without doubling any bit.
						for (int k = tileCol - 4; k < tileCol + 1; k += 2)
						{
							for (int l = tileRow - 4; l < tileRow + 5; l += 2)
							{
								GameBoard.boundMapData[k][l] -= 16;
							}
						}

						// The fixed-point position is taken from the old tile before tileRow
						// changes, so stepMovement slides worldX from there toward the new row.
						fineX = tileRow * 20 << 8;
						fineY = tileCol * 20 << 8;

						switch (direction)
						{
							case 2:
								startAnimation(11, 17);
								facing = 2;
								tileRow -= 6;
								// The escorts' rows move with the boss. stepMovement also keeps
								// their worldX 80 to either side of it.
								GameBoard.AiArray[1].tileRow -= 6;
								GameBoard.AiArray[2].tileRow -= 6;
								break;

							case 8:
								startAnimation(13, 17);
								facing = 8;
								tileRow += 6;
								GameBoard.AiArray[1].tileRow += 6;
								GameBoard.AiArray[2].tileRow += 6;
								break;
						}

						for (int i1 = tileCol - 4; i1 < tileCol + 1; i1 += 2)
						{
							for (int j1 = tileRow - 4; j1 < tileRow + 5; j1 += 2)
							{
								// A snake caught inside the boss's new block has its health set to
								// 0.
								if (i1 == GameBoard.snake.gridX && j1 == GameBoard.snake.gridY)
								{
									GameBoard.snake.health = 0;
								}

								GameBoard.boundMapData[i1][j1] += 16;
							}
						}

						pendingSteps = 0;
						moving = true;
						stepMovement();
						flags += moveCostMax;
					}
					else if (turnReady)
					{
						faceDirection(4);
						updateReachable();
						turnReady = false;
					}
				}
				else if (chasingPlayer || fleeing)
				{
					// The ranged and fixed types (4, 5, 11, 12, 13) retarget the snake every tick
					// unless engaged in a flee.
					if ((unitType == 4 || unitType == 5 || unitType == 11 || unitType == 12 || unitType == 13) && !engaged)
					{
						targetCol = GameBoard.snake.gridX;
						targetRow = GameBoard.snake.gridY;
					}

					if (lastTargetRow != targetRow || lastTargetCol != targetCol && !engaged)
					{
						findPath(targetCol, targetRow);

						lastTargetRow = targetRow;
						lastTargetCol = targetCol;
					}

					if (chasingPlayer && unitType != 10)
					{
						GameBoard.alertAiAround(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 8, false);
					}

					// Type 10 gets a one-node dummy path with pathStep -1. That lets it run the
					// attack checks and then end its turn in the pathStep == -1 branch without
					// ever walking.
					if (unitType == 10)
					{
						if (path == null)
						{
							path = new int[1][2];
						}

						pathStep = -1;
					}

					if (path != null)
					{
						// Attacks are tried only on the first tick of a turn, while pendingSteps
						// still equals attackDelay. Each branch reads the snake's distance in grid
						// units and line of sight along facing.
						if (pendingSteps == attackDelay && chasingPlayer)
						{
							int roll;

							if (unitType == 4)
							{
								roll = GameBoard.getRandom(0, 100);

								// Type 4 at distance 2 or less: a roll under 50 hits for
								// stealAmount, and 50 to 90 starts a two-tile flee. A higher roll
								// sets hurt and plays an attack animation that deals no damage.
								if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= 2 && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									if (roll < 50)
									{
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameBoard.snake.takeDamage(stealAmount, 0);
										justActed = true;
										pendingSteps = 0;
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
										GameCanvas.soundPlayer.play(0, 16, 0);
										turnReady = false;
									}
									else if (roll >= 50 && roll <= 90)
									{
										engaged = true;

										// Flee targets are tried in a fixed order: col -4, col +4,
										// row +4, then row -4. A side is skipped when the snake
										// stands on the tile between. If none qualifies, engaged
										// stays set with the old path.
										if (GameBoard.lineOfSight(tileCol, tileRow, tileCol - 4, tileRow) && GameBoard.snake.gridX != tileCol - 2)
										{
											findFleePath(tileCol - 4, tileRow);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol + 4, tileRow) && GameBoard.snake.gridX != tileCol + 2)
										{
											findFleePath(tileCol + 4, tileRow);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol, tileRow + 4) && GameBoard.snake.gridY != tileRow + 2)
										{
											findFleePath(tileCol, tileRow + 4);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol, tileRow - 4) && GameBoard.snake.gridY != tileRow - 2)
										{
											findFleePath(tileCol, tileRow - 4);
										}
									}
									else
									{
										hurt = true;
										justActed = true;
										pendingSteps = 0;
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameCanvas.soundPlayer.play(0, 17, 0);
										turnReady = false;
									}
								}
								else if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= attackReach && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									if (roll < 50)
									{
										hurt = true;
										justActed = true;
										pendingSteps = 0;
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameCanvas.soundPlayer.play(0, 17, 0);
									}
									else
									{
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameBoard.snake.takeDamage(stealAmount, 0);
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										GameCanvas.soundPlayer.play(0, 16, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
								}
							}
							else if (unitType == 11)
							{
								// Heals itself once when badly damaged
								if (reinforcements > 0 && health < maxHealth / 4)
								{
									takeDamage(400, -1, -1);
									pendingSteps = 0;
									turnReady = false;
									flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									reinforcements--;
									return;
								}

								roll = GameBoard.getRandom(0, 100);

								// Type 11 up close hits 75% of the time, or every time when
								// combatMode is 1. Rolls from 75 to 90 flee, and higher rolls play
								// a no-damage attack.
								if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= 2 && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									if (roll < 75 || combatMode == 1)
									{
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameBoard.snake.takeDamage(stealAmount, 0);
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										GameCanvas.soundPlayer.play(0, 16, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
									else if (roll >= 75 && roll <= 90)
									{
										engaged = true;

										if (GameBoard.lineOfSight(tileCol, tileRow, tileCol - 4, tileRow) && GameBoard.snake.gridX != tileCol - 2)
										{
											findFleePath(tileCol - 4, tileRow);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol + 4, tileRow) && GameBoard.snake.gridX != tileCol + 2)
										{
											findFleePath(tileCol + 4, tileRow);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol, tileRow + 4) && GameBoard.snake.gridY != tileRow + 2)
										{
											findFleePath(tileCol, tileRow + 4);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol, tileRow - 4) && GameBoard.snake.gridY != tileRow - 2)
										{
											findFleePath(tileCol, tileRow - 4);
										}
									}
									else
									{
										hurt = true;
										justActed = true;
										pendingSteps = 0;
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameCanvas.soundPlayer.play(0, 16, 0);
										turnReady = false;
									}
								}
								else if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= attackReach && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									// At range, rolls under 25 play a no-damage attack and rolls
									// under 75 hit. Higher rolls mark the unit cornered, which
									// blocks its attack checks until its turnReady branch runs.
									if (roll < 25)
									{
										hurt = true;
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameCanvas.soundPlayer.play(0, 17, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
									else if (roll < 75)
									{
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameBoard.snake.takeDamage(stealAmount, 0);
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										GameCanvas.soundPlayer.play(0, 16, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
									else
									{
										cornered = true;
									}
								}
							}
							else if (unitType == 12)
							{
								roll = GameBoard.getRandom(0, 100);

								if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= 2 && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									// Type 12 up close hits on a roll under 25 or in combatMode 1.
									// Otherwise it always tries to flee.
									if (roll < 25 || combatMode == 1)
									{
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameBoard.snake.takeDamage(stealAmount, 0);
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										GameCanvas.soundPlayer.play(0, 16, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
									else
									{
										engaged = true;

										if (GameBoard.lineOfSight(tileCol, tileRow, tileCol - 4, tileRow) && GameBoard.snake.gridX != tileCol - 2)
										{
											findFleePath(tileCol - 4, tileRow);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol + 4, tileRow) && GameBoard.snake.gridX != tileCol + 2)
										{
											findFleePath(tileCol + 4, tileRow);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol, tileRow + 4) && GameBoard.snake.gridY != tileRow + 2)
										{
											findFleePath(tileCol, tileRow + 4);
										}
										else if (GameBoard.lineOfSight(tileCol, tileRow, tileCol, tileRow - 4) && GameBoard.snake.gridY != tileRow - 2)
										{
											findFleePath(tileCol, tileRow - 4);
										}
									}
								}
								else if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= attackReach && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									if (roll < 50)
									{
										hurt = true;
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameCanvas.soundPlayer.play(0, 17, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
									else
									{
										// In combatMode 1 the ranged branch subtracts an attack
										// cost from flags instead of attacking, and floors flags
										// at 0.
										if (combatMode == 1)
										{
											System.out.println("reduce cost");
											pendingSteps = 0;
											turnReady = false;
											flags -= GameBoard.getRandom(attackCostMin, attackCostMax);

											if (flags < 0)
											{
												flags = 0;
											}

											return;
										}

										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameBoard.snake.takeDamage(stealAmount, 0);
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										GameCanvas.soundPlayer.play(0, 16, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
								}
							}
							else if (unitType == 13)
							{
								roll = GameBoard.getRandom(0, 100);

								// Type 13 keeps away. Within two tiles it tries to flee to a point
								// four tiles from the snake, skipping a side when computeDirection
								// toward the snake equals the listed value. Only when no side is
								// open does it play a no-damage attack.
								if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= 4 && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									engaged = true;

									int davx = GameBoard.computeDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY);

									if (GameBoard.lineOfSight(GameBoard.snake.gridX, GameBoard.snake.gridY, GameBoard.snake.gridX - 8, GameBoard.snake.gridY) && davx != 1)
									{
										findFleePath(GameBoard.snake.gridX - 8, GameBoard.snake.gridY);
									}
									else if (GameBoard.lineOfSight(GameBoard.snake.gridX, GameBoard.snake.gridY, GameBoard.snake.gridX, GameBoard.snake.gridY + 8) && davx != 8)
									{
										findFleePath(GameBoard.snake.gridX, GameBoard.snake.gridY + 8);
									}
									else if (GameBoard.lineOfSight(GameBoard.snake.gridX, GameBoard.snake.gridY, GameBoard.snake.gridX + 8, GameBoard.snake.gridY) && davx != 4)
									{
										findFleePath(GameBoard.snake.gridX + 8, GameBoard.snake.gridY);
									}
									else if (GameBoard.lineOfSight(GameBoard.snake.gridX, GameBoard.snake.gridY, GameBoard.snake.gridX, GameBoard.snake.gridY - 8) && davx != 2)
									{
										findFleePath(GameBoard.snake.gridX, GameBoard.snake.gridY - 8);
									}
									else
									{
										engaged = false;
										hurt = true;
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameCanvas.soundPlayer.play(0, 17, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
								}
								else if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= attackReach && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									if (roll < 50)
									{
										hurt = true;
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameCanvas.soundPlayer.play(0, 17, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
									else
									{
										playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
										GameBoard.snake.takeDamage(stealAmount, 0);
										justActed = true;
										pendingSteps = 0;
										turnReady = false;
										GameCanvas.soundPlayer.play(0, 16, 0);
										flags += GameBoard.getRandom(attackCostMin, attackCostMax);
									}
								}
							}
							else
							{
								// Melee and other types hit when the snake is within attackReach
								// and in sight. Each hit also raises the board alert and alerts
								// units within 10.
								if (!cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= attackReach && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, facing))
								{
									GameBoard.setAlert(true);
									GameBoard.alertAiAround(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 10, true);
									playAttack(GameBoard.computeFullDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 0));
									GameBoard.snake.takeDamage(stealAmount, 0);
									justActed = true;
									pendingSteps = 0;
									turnReady = false;
									GameCanvas.soundPlayer.play(0, 16, 0);
									flags += GameBoard.getRandom(attackCostMin, attackCostMax);
								}
							}
						}

						// The path is used up, so the unit decides whether to stop. Type 10 always
						// ends its turn here. The ranged types clear lastTarget so the next tick
						// searches again. Others stop if the snake is in their vision list. A unit
						// that was fleeing drops its target. One still chasing beyond attackReach
						// switches to fleeing.
						if (pathStep == -1)
						{
							if (unitType == 10)
							{
								pendingSteps = 0;
								turnReady = false;
								flags += GameBoard.getRandom(moveCostMin, moveCostMax);
							}
							else if (unitType == 4 || unitType == 13 || unitType == 11 || unitType == 12)
							{
								lastTargetRow = -1;
								lastTargetCol = -1;
								targetCol = GameBoard.snake.gridX;
								targetRow = GameBoard.snake.gridY;
								pendingSteps = 0;
							}
							else if (tryAttackPlayer())
							{
								pendingSteps = 0;
							}
							else if (fleeing)
							{
								clearTarget();
								pendingSteps = 0;
								combatMode = 0;
								flags += GameBoard.getRandom(moveCostMin, moveCostMax);
							}
							else if (GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) > attackReach)
							{
								chasingPlayer = false;
								fleeing = true;
								pendingSteps = 0;
								combatMode = 0;
								flags += GameBoard.getRandom(moveCostMin, moveCostMax);
							}
							else
							{
								pendingSteps = 0;
							}
						}

						if (pendingSteps > 0)
						{
							// Before each step the unit turns toward the next node and rebuilds
							// its vision list for that facing.
							facing = GameBoard.computeDirection(tileCol, tileRow, path[pathStep][0], path[pathStep][1]);

							updateReachable();

							// The spotting check looks toward lastTarget rather than the new
							// facing. On success the unit raises the alert within 12, turns to the
							// snake and stops for the turn.
							if (!engaged && !cornered && GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= attackReach && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, GameBoard.computeDirection(tileCol, tileRow, lastTargetCol, lastTargetRow)))
							{
								GameBoard.setAlert(true);
								GameBoard.alertAiAround(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, 12, true);
								chasingPlayer = true;
								faceDirection(GameBoard.computeDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY));
								updateReachable();
								pendingSteps = 0;
								return;
							}

							// The next node holds an occupancy mark. If the unit standing there
							// still has path left, it is marked cornered. This unit then stops and
							// searches again toward its target.
							if ((GameBoard.boundMapData[path[pathStep][0]][path[pathStep][1]] & 16) != 0)
							{
								for (int idx = 0; idx < GameBoard.AiArray.length; idx++)
								{
									if (GameBoard.AiArray[idx].alive && GameBoard.AiArray[idx].tileCol == path[pathStep][0] && GameBoard.AiArray[idx].tileRow == path[pathStep][1])
									{
										if (GameBoard.AiArray[idx].pathStep > 0)
										{
											GameBoard.AiArray[idx].cornered = true;
										}

										break;
									}
								}

								pendingSteps = 0;
								findPath(targetCol, targetRow);
							}
							else if (path[pathStep][0] == GameBoard.snake.gridX && path[pathStep][1] == GameBoard.snake.gridY)
							{
								engaged = false;
								pendingSteps = 0;
							}
							else
							{
								// Moves the occupancy mark, starting the fixed-point slide from
								// the old tile, then consumes one node and one step. Once in the
								// new tile it checks its view and chases the snake when it is
								// within 8 and not blocked by the 0x20 bit.
								GameBoard.boundMapData[tileCol][tileRow] -= 16;
								fineX = tileRow * 20 << 8;
								fineY = tileCol * 20 << 8;
								tileCol = path[pathStep][0];
								tileRow = path[pathStep][1];
								GameBoard.boundMapData[tileCol][tileRow] += 16;
								pathStep--;
								pendingSteps--;
								beginStep();
								stepMovement();
								updateReachable();
								tryAttackPlayer();

								if (chasingPlayer && isReachable(GameBoard.snake.gridX, GameBoard.snake.gridY))
								{
									requestChase(GameBoard.snake.gridX, GameBoard.snake.gridY);
								}

								updateScreenPos();
							}
						}
						else if (turnReady)
						{
							cornered = false;
							engaged = false;

							if (GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= 8 && GameBoard.lineOfSight(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY, GameBoard.computeDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY)))
							{
								faceDirection(GameBoard.computeDirection(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY));
								updateReachable();
								tryAttackPlayer();
							}
							else
							{
								faceDirection(facing);
							}

							turnReady = false;
							flags += GameBoard.getRandom(moveCostMin, moveCostMax);
						}
					}
					else
					{
						findPath(targetCol, targetRow);
						pendingSteps = 0;
						turnReady = false;
						flags += GameBoard.getRandom(moveCostMin, moveCostMax);
					}
				}
				else
				{
					// At a waypoint whose repeat is -1 the unit holds for good. Each turn it faces
					// the waypoint's facing and ends at once.
					if (tileCol == route[routeStep][0] && tileRow == route[routeStep][1] && route[routeStep][3] == -1)
					{
						faceDirection(route[routeStep][2]);
						updateReachable();
						pendingSteps = 0;
						turnReady = false;
						flags += GameBoard.getRandom(moveCostMin, moveCostMax);
						return;
					}

					if (pendingSteps == 0 && turnReady)
					{
						if (tileCol == route[routeStep][0] && tileRow == route[routeStep][1])
						{
							if (facing != route[routeStep][2])
							{
								faceDirection(route[routeStep][2]);
								updateReachable();
								tryAttackPlayer();
							}
						}
						else
						{
							faceDirection(facing);
						}

						flags += GameBoard.getRandom(moveCostMin, moveCostMax);
						turnReady = false;
					}

					if (tileCol == route[routeStep][0] && tileRow == route[routeStep][1])
					{
						// A repeat of 0 passes through the waypoint. The unit faces its facing,
						// then advances routeStep, wrapping at route.length, and searches a path
						// to the next waypoint. With three waypoints, step 2 wraps to 0.
						if (route[routeStep][3] == 0)
						{
							faceDirection(route[routeStep][2]);
							updateReachable();
							tryAttackPlayer();
							routeRepeat = 0;
							routeStep++;

							if (routeStep >= route.length)
							{
								routeStep = 0;
							}

							findPath(route[routeStep][0], route[routeStep][1]);
						}
						else if (routeRepeat < route[routeStep][3])
						{
							faceDirection(route[routeStep][2]);
							updateReachable();
							tryAttackPlayer();

							if (path != null)
							{
								path = null;
							}

							routeRepeat++;
							pendingSteps = 0;
							combatMode = 0;
						}
						else if (path == null)
						{
							routeRepeat = 0;
							routeStep++;

							if (routeStep >= route.length)
							{
								routeStep = 0;
							}

							findPath(route[routeStep][0], route[routeStep][1]);
						}
					}
					else if (path == null)
					{
						routeRepeat = 0;
						routeStep++;

						if (routeStep >= route.length)
						{
							routeStep = 0;
						}

						findPath(route[routeStep][0], route[routeStep][1]);
					}

					if (path != null)
					{
						if (pendingSteps > 0)
						{
							// A patrolling unit facing an occupied next node just searches again
							// and ends this tick. It marks no one as cornered.
							if ((GameBoard.boundMapData[path[pathStep][0]][path[pathStep][1]] & 16) != 0)
							{
								pendingSteps = 0;
								findPath(route[routeStep][0], route[routeStep][1]);
								return;
							}

							facing = GameBoard.computeDirection(tileCol, tileRow, path[pathStep][0], path[pathStep][1]);

							updateReachable();

							// When the snake stands on the next node and findSlot(11) finds a
							// slot, that slot is cleared. tryAttackPlayer ignores the snake while
							// such a slot exists.
							if (GameBoard.snake.gridX == path[pathStep][0] && GameBoard.snake.gridY == path[pathStep][1] && GameBoard.snake.findSlot(11) != -1)
							{
								GameBoard.snake.clearSlot(GameBoard.snake.findSlot(11));
							}

							// Spotting the snake before a step stops the patrol for the turn.
							// tryAttackPlayer has already switched the unit to chasing.
							if (tryAttackPlayer())
							{
								faceDirection(facing);
								turnReady = false;
								pendingSteps = 0;
								flags += GameBoard.getRandom(moveCostMin, moveCostMax);
								return;
							}

							// Same step bookkeeping as the chase branch, except that the walk
							// animation starts before the node is consumed.
							GameBoard.boundMapData[tileCol][tileRow] -= 16;
							fineX = tileRow * 20 << 8;
							fineY = tileCol * 20 << 8;
							tileCol = path[pathStep][0];
							tileRow = path[pathStep][1];
							GameBoard.boundMapData[tileCol][tileRow] += 16;
							beginStep();
							stepMovement();
							pathStep--;
							pendingSteps--;
							updateReachable();
							tryAttackPlayer();
							updateScreenPos();
						}
					}
					else
					{
						pendingSteps = 0;
						turnReady = false;
						flags += GameBoard.getRandom(moveCostMin, moveCostMax);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Advances the fixed-point position one increment along facing while a move animation runs.
	 * 0x2800 is 40<<8, one tile of 40 world units, and 0x7800 is the boss's three tiles. Each call
	 * adds that amount divided by the sequence's piece count times (n+1). For example, 4 pieces
	 * with n = 0 moves 2560, which is 10 units.
	 */
	private void stepMovement()
	{
		int steps = 0;
		int remaining = 0;
		int progress = 0;
		int idleTime = 0;

		switch (spriteIndex)
		{
			// Sprite indices 104 and 105 divide by an extra factor of 6 on a normal walk, so each
			// call moves a sixth as far as it does for other sprites. A forced step uses factor 0
			// instead.
			case 104:
			case 105:
				progress = stepping ? 0 : 5;
				remaining = stepping ? 0 : 5;
				steps = stepping ? 0 : 5;
				idleTime = stepping ? 0 : 5;
				break;

			case 109:
				steps = 17;
				remaining = 17;
				break;
		}

		// Called when movement is not active, it only clears the move flags. For a forced step it
		// also plays the standing animation.
		if (!acting || !moving)
		{
			moving = false;

			if (stepping)
			{
				playStandAnim();
			}

			stepping = false;
			return;
		}

		if (!anim.isActive() || stepping && anim.atStart())
		{
			return;
		}

		if (!stepping)
		{
			if (unitType == 5)
			{
				switch (facing)
				{
					case 8:
						fineX += 0x7800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (remaining + 1));
						worldX = fineX >> 8;
						GameBoard.AiArray[1].worldX = worldX - 80;
						GameBoard.AiArray[2].worldX = worldX + 80;
						break;

					case 2:
						fineX -= 0x7800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (remaining + 1));
						worldX = fineX >> 8;
						GameBoard.AiArray[1].worldX = worldX - 80;
						GameBoard.AiArray[2].worldX = worldX + 80;
						break;
				}
			}
			else
			{
				switch (facing)
				{
					case 8:
						fineX += 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (steps + 1));
						worldX = fineX >> 8;
						break;

					case 2:
						fineX -= 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (steps + 1));
						worldX = fineX >> 8;
						break;

					case 4:
						fineY += 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (progress + 1));
						worldY = fineY >> 8;
						// For vertical moves frame tracks worldY as it changes.
						frame = worldY;
						break;

					case 1:
						fineY -= 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (progress + 1));
						worldY = fineY >> 8;
						frame = worldY;
						break;
				}
			}
		}
		else
		{
			// A forced step from moveDirection subtracts where a walk adds. That matches
			// moveDirection, which for example sets facing 4 while lowering tileCol. The divisor
			// also drops by one.
			switch (facing)
			{
				case 8:
					fineX -= 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (remaining + 1) - 1);
					worldX = fineX >> 8;
					break;

				case 2:
					fineX += 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (remaining + 1) - 1);
					worldX = fineX >> 8;
					break;

				case 4:
					fineY -= 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (idleTime + 1) - 1);
					worldY = fineY >> 8;
					frame = worldY;
					break;

				case 1:
					fineY += 0x2800 / (sprites.getSeqPieceCount(anim.getAnimIndex()) * (idleTime + 1) - 1);
					worldY = fineY >> 8;
					frame = worldY;
					break;
			}
		}
	}

	/**
	 * Searches from the unit's tile toward the target and resets pathStep to the last node. A
	 * failed search ends the turn so act does not index a null path. findFleePath differs only in
	 * the last argument passed to aStarSearch.
	 */
	private void findPath(int targetCol, int targetRow)
	{
		path = GameBoard.aStarSearch(tileCol, tileRow, targetCol, targetRow, false);

		if (path != null)
		{
			pathStep = path.length - 1;
		}
		else
		{
			pendingSteps = 0;
			turnReady = false;
		}
	}

	private void findFleePath(int targetCol, int targetRow)
	{
		path = GameBoard.aStarSearch(tileCol, tileRow, targetCol, targetRow, true);

		if (path != null)
		{
			pathStep = path.length - 1;
		}
		else
		{
			pendingSteps = 0;
			turnReady = false;
		}
	}

	/**
	 * Rebuilds reachableTiles for the current tile and facing. Every caller must run this after a
	 * move or turn before tryAttackPlayer, or the scan uses stale tiles.
	 */
	private void updateReachable()
	{
		int index = 0;

		if (unitType == 5)
		{
			// The boss sees a band of columns across the whole map
			for (int col = 1; col < GameBoard.mapHeight; col += 2)
			{
				for (int row = 1; row < GameBoard.mapWidth; row += 2)
				{
					if (col <= 21 && col > 10 && (GameBoard.lineOfSight(tileCol, tileRow, col, row, 4) || GameBoard.lineOfSight(tileCol, tileRow - 2, col, row, 4) || GameBoard.lineOfSight(tileCol, tileRow + 2, col, row, 4)))
					{
						reachableTiles[index++] = col;
						reachableTiles[index++] = row;
					}
					else
					{
						reachableTiles[index++] = -1;
						reachableTiles[index++] = -1;
					}
				}
			}

			for (int i = index; i < reachableTiles.length; i++)
			{
				reachableTiles[i] = -1;
			}
		}
		else
		{
			// A facing other than 1, 2, 4 or 8 leaves offsets null for computeVisionGrid.
			int offsets[][] = null;

			switch (facing)
			{
				case 1:
					offsets = directionOffsets[0];
					break;

				case 2:
					offsets = directionOffsets[1];
					break;

				case 4:
					offsets = directionOffsets[2];
					break;

				case 8:
					offsets = directionOffsets[3];
					break;
			}

			GameBoard.computeVisionGrid(offsets, reachableTiles, tileCol, tileRow, facing);
		}
	}

	/**
	 * Sets facing and, when no animation is running, shows the matching still pose: slots 14 to 17
	 * for directions 1, 2, 4 and 8. Each pose starts as a loop and is stopped at once. The boss
	 * always uses slot 16. A dead unit keeps its old facing, but its screen position is still
	 * refreshed.
	 */
	private void faceDirection(int direction)
	{
		if (alive)
		{
			switch (spriteIndex)
			{
				case 18:
				case 104:
				case 105:
					switch (direction)
					{
						case 1:
							if (!anim.isActive())
							{
								anim.startLoop(frames[14], 0);
								anim.stop();
							}

							facing = 1;
							break;

						case 2:
							if (!anim.isActive())
							{
								anim.startLoop(frames[15], 0);
								anim.stop();
							}

							facing = 2;
							break;

						case 4:
							if (!anim.isActive())
							{
								anim.startLoop(frames[16], 0);
								anim.stop();
							}

							facing = 4;
							break;

						case 8:
							if (!anim.isActive())
							{
								anim.startLoop(frames[17], 0);
								anim.stop();
							}

							facing = 8;
							break;
					}
					break;

				case 109:
					if (!anim.isActive())
					{
						anim.startLoop(frames[16], 0);
						anim.stop();
					}

					facing = direction;
					break;

				default:
					// Under command 4 the pose comes from slots 8 or 9, started in reverse, and
					// facing is left unchanged.
					if (command == 4)
					{
						if (!anim.isActive())
						{
							switch (direction)
							{
								case 1:
								case 8:
									anim.startReverse(frames[9], 0);
									anim.stop();
									break;

								case 2:
								case 4:
									anim.startReverse(frames[8], 0);
									anim.stop();
									break;
							}
						}
					}
					else
					{
						switch (direction)
						{
							case 1:
								if (!anim.isActive() && frames != null)
								{
									anim.startLoop(frames[14], 0);
									anim.stop();
								}

								facing = 1;
								break;

							case 2:
								if (!anim.isActive() && frames != null)
								{
									anim.startLoop(frames[15], 0);
									anim.stop();
								}

								facing = 2;
								break;

							case 4:
								if (!anim.isActive() && frames != null)
								{
									anim.startLoop(frames[16], 0);
									anim.stop();
								}

								facing = 4;
								break;

							case 8:
								if (!anim.isActive() && frames != null)
								{
									anim.startLoop(frames[17], 0);
									anim.stop();
								}

								facing = 8;
								break;
						}
					}
					break;
			}
		}

		updateScreenPos();
	}

	/**
	 * Starts the given slot as a loop and sets acting so act advances it. A slot that is out of
	 * range or marked -1 is skipped, and acting is left unchanged.
	 */
	private void startAnimation(int animationIndex, int repeatCount)
	{
		if (animationIndex >= frames.length || frames[animationIndex] == -1)
		{
			return;
		}

		acting = true;
		anim.startLoop(frames[animationIndex], repeatCount);
		updateScreenPos();
	}

	/**
	 * Starts the walk slot (10 to 13) for the current facing and sets moving. Sprite indices 104
	 * and 105 loop it with a count of 5, where others pass 0.
	 */
	private void beginStep()
	{
		switch (spriteIndex)
		{
			case 104:
			case 105:
				switch (facing)
				{
					case 1:
						startAnimation(10, 5);
						break;

					case 2:
						startAnimation(11, 5);
						break;

					case 4:
						startAnimation(12, 5);
						break;

					case 8:
						startAnimation(13, 5);
						break;
				}
				break;

			default:
				switch (facing)
				{
					case 1:
						startAnimation(10, 0);
						break;

					case 2:
						startAnimation(11, 0);
						break;

					case 4:
						startAnimation(12, 0);
						break;

					case 8:
						startAnimation(13, 0);
						break;
				}
				break;
		}

		moving = true;
	}

	/**
	 * Plays the attack for a direction: slots 0 to 3 for directions 1, 2, 4 and 8, and 22 to 25
	 * for the diagonals. When hurt is set it uses slots 26 to 33 with a count of 0 instead. Only
	 * the non-hurt form sets moved.
	 */
	private void playAttack(int direction)
	{
		switch (direction)
		{
			case 1:
				if (hurt)
				{
					startAnimation(26, 0);
				}
				else
				{
					startAnimation(0, 3);
				}
				break;

			case 2:
				if (hurt)
				{
					startAnimation(27, 0);
				}
				else
				{
					startAnimation(1, 3);
				}
				break;

			case 8:
				if (hurt)
				{
					startAnimation(29, 0);
				}
				else
				{
					startAnimation(3, 3);
				}
				break;

			case 4:
				if (hurt)
				{
					startAnimation(28, 0);
				}
				else
				{
					startAnimation(2, 3);
				}
				break;

			case 12:
				if (hurt)
				{
					startAnimation(33, 0);
				}
				else
				{
					startAnimation(25, 3);
				}
				break;

			case 9:
				if (hurt)
				{
					startAnimation(31, 0);
				}
				else
				{
					startAnimation(23, 3);
				}
				break;

			case 6:
				if (hurt)
				{
					startAnimation(32, 0);
				}
				else
				{
					startAnimation(24, 3);
				}
				break;

			case 3:
				if (hurt)
				{
					startAnimation(30, 0);
				}
				else
				{
					startAnimation(22, 3);
				}
				break;
		}

		if (!hurt)
		{
			moved = true;
		}
	}

	/**
	 * Starts an 18-tick blink. A unit within 10 grid units of the snake flees if it is under
	 * command 0 or 4 and not chasing, and chases otherwise.
	 */
	public final void alert()
	{
		ticksWaiting = 18;

		if (GameBoard.manhattanDistance(tileCol, tileRow, GameBoard.snake.gridX, GameBoard.snake.gridY) <= 10)
		{
			if ((command == 0 || command == 4) && !chasingPlayer)
			{
				requestFlee(GameBoard.snake.gridX, GameBoard.snake.gridY);
			}
			else
			{
				requestChase(GameBoard.snake.gridX, GameBoard.snake.gridY);
			}
		}
	}

	/**
	 * Forces one step in a direction. The step goes ahead only if the edge bit for that side (0x1,
	 * 0x2, 0x4 or 0x8) is clear or the neighbouring tileLayerZ low nibble is 15, and the target is
	 * inside the map, unmarked and not the snake's cell. Stationary units only get alert instead.
	 * The search afterwards targets the chase target or the current waypoint.
	 */
	public final void moveDirection(int direction)
	{
		if (stepping)
		{
			return;
		}

		if (stationary)
		{
			alert();
			return;
		}

		// The position snaps to the current tile first, so the forced step starts from a whole
		// tile even if a walk was in progress.
		fineX = tileRow * 20 << 8;
		fineY = tileCol * 20 << 8;
		worldX = fineX >> 8;
		worldY = fineY >> 8;

		anim.stop();
		// The unit's own mark is lifted before the checks so its tile never blocks itself. It is
		// put back at the end, on the old tile if the step was refused.
		GameBoard.boundMapData[tileCol][tileRow] -= 16;

		switch (direction)
		{
			case 1:
				// Input direction 1 sets facing 4, 2 sets 8, 4 sets 1 and 8 sets 2. The stepping
				// branch of stepMovement slides along these facings with reversed signs.
				facing = 4;

				if (((tileCol - 1 >= 0 && (GameBoard.boundMapData[tileCol - 1][tileRow] & 0x1) == 0) || tileCol - 2 >= 0 && (GameBoard.tileLayerZ[tileCol - 2][tileRow] & 0xf) == 15) && tileCol - 2 >= 0 && (GameBoard.boundMapData[tileCol - 2][tileRow] & 16) == 0 && (tileRow != GameBoard.snake.gridY || tileCol - 2 != GameBoard.snake.gridX))
				{
					startAnimation(20, 0);
					tileCol -= 2;
				}
				else
				{
					faceDirection(facing);
				}
				break;

			case 2:
				facing = 8;

				if ((((GameBoard.boundMapData[tileCol][tileRow] & 0x2) == 0 || tileRow - 1 >= 0 && (GameBoard.tileLayerZ[tileCol][tileRow - 1] & 0xf) == 15) && tileRow - 2 >= 0 && (GameBoard.boundMapData[tileCol][tileRow - 2] & 0x10) == 0 && (tileRow - 2 != GameBoard.snake.gridY || tileCol != GameBoard.snake.gridX)))
				{
					startAnimation(21, 0);
					tileRow -= 2;
				}
				else
				{
					faceDirection(facing);
				}
				break;

			case 4:
				facing = 1;

				if (((GameBoard.boundMapData[tileCol][tileRow] & 0x4) == 0 || tileCol + 1 < GameBoard.mapHeight && (GameBoard.tileLayerZ[tileCol + 1][tileRow] & 0xf) == 15) && tileCol + 2 < GameBoard.mapHeight && (GameBoard.boundMapData[tileCol + 2][tileRow] & 0x10) == 0 && (tileRow != GameBoard.snake.gridY || tileCol + 2 != GameBoard.snake.gridX))
				{
					startAnimation(18, 0);
					tileCol += 2;
				}
				else
				{
					faceDirection(facing);
				}
				break;

			case 8:
				facing = 2;

				if ((((tileRow + 1 < GameBoard.mapWidth && (GameBoard.boundMapData[tileCol][tileRow + 1] & 0x8) == 0) || tileRow + 2 < GameBoard.mapWidth && (GameBoard.tileLayerZ[tileCol][tileRow + 2] & 0xf) == 15) && tileRow + 2 < GameBoard.mapWidth && (GameBoard.boundMapData[tileCol][tileRow + 2] & 16) == 0 && (tileRow + 2 != GameBoard.snake.gridY || tileCol != GameBoard.snake.gridX)))
				{
					startAnimation(19, 0);
					tileRow += 2;
				}
				else
				{
					faceDirection(facing);
				}
				break;
		}

		stepping = true;
		moving = true;

		stepMovement();

		GameBoard.boundMapData[tileCol][tileRow] += 16;

		// Landing on or beside a tile whose tileLayerZ low nibble is 15 sets health to 0.
		// Otherwise the unit rebuilds its view and becomes alert.
		if ((GameBoard.tileLayerZ[tileCol][tileRow] & 0xf) == 15 || (GameBoard.tileLayerZ[tileCol - 1][tileRow] & 0xf) == 15 || (GameBoard.tileLayerZ[tileCol][tileRow + 1] & 0xf) == 15 || (GameBoard.tileLayerZ[tileCol - 1][tileRow + 1] & 0xf) == 15)
		{
			health = 0;
		}
		else
		{
			updateReachable();
			alert();
		}

		pendingSteps = 0;

		findPath(chasingPlayer || fleeing ? targetCol : route[routeStep][0], chasingPlayer || fleeing ? targetRow : route[routeStep][1]);
	}

	/**
	 * Plays a standing slot for the facing: 18 for 1, 8 for 2, 20 for 4 and 9 for 8.
	 */
	public final void playStandAnim()
	{
		switch (facing)
		{
			case 1:
				startAnimation(18, 0);
				break;

			case 2:
				startAnimation(8, 0);
				break;

			case 4:
				startAnimation(20, 0);
				break;

			case 8:
				startAnimation(9, 0);
				break;
		}
	}

	/**
	 * Marks the unit dead and removes its occupancy marks with the constructor's exemptions and
	 * boss block. It must run once per unit, since each call subtracts the marks again. moveWarned
	 * is set, so requestChase's warning cannot fire afterward.
	 */
	public final void die()
	{
		health = 0;
		pendingSteps = 0;
		combatMode = 0;

		switch (command)
		{
			case 4:
			case 0:
				break;

			default:
				playStandAnim();
				break;
		}

		ticksWaiting = 18;

		if (unitType == 5)
		{
			for (int k = tileCol - 4; k < tileCol + 1; k += 2)
			{
				for (int l = tileRow - 4; l < tileRow + 5; l += 2)
				{
					GameBoard.boundMapData[k][l] -= 16;
				}
			}
		}
		else if (unitType != 9 && unitType != 6 && unitType != 7)
		{
			GameBoard.boundMapData[tileCol][tileRow] -= 16;
		}

		selectionLocked = false;
		chasingPlayer = false;
		moveWarned = true;
		alive = false;
		GameBoard.snake.idle = false;

		// Only sprite indices 104 and 105 get the effect animation that draw shows after death.
		switch (spriteIndex)
		{
			case 104:
			case 105:
				if (effectAnim == null)
				{
					effectAnim = new AnimationPlayer(effectSprites);
				}

				effectAnim.startLoop(1, 0);
				break;
		}

		// When the board's alertCounter is 2, each death also runs the board's script check.
		if (GameBoard.instance.alertCounter == 2)
		{
			GameBoard.instance.checkScriptTrigger();
		}
	}

	/**
	 * Recomputes the draw position from world and camera positions. Types 6 and 7 return at once.
	 * Default sprites are centred at worldX + 20 and raised 3/5 of their height. For a 40 by 50
	 * frame this gives screenX = worldX - camX and screenY = worldY - 30 - camY.
	 */
	public final void updateScreenPos()
	{
		if (unitType == 6 || unitType == 7)
		{
			return;
		}

		short frameWidth = sprites.getSeqOffsetX(anim.getAnimIndex());
		short frameHeight = sprites.getSeqOffsetY(anim.getAnimIndex());

		switch (spriteIndex)
		{
			case 18:
				screenX = worldX - GameBoard.camX + 20;
				screenY = worldY - GameBoard.camY;
				break;

			case 109:
				screenX = worldX - GameBoard.camX - 100 + 10;
				screenY = worldY - 160 - GameBoard.camY;
				break;

			default:
				screenX = worldX - GameBoard.camX - (frameWidth >> 1) + 20;
				screenY = worldY - frameHeight / 5 * 3 - GameBoard.camY;
				break;
		}

		lastDrawX = screenX;
		lastDrawY = screenY;
	}

	/**
	 * Finds the snake's cell in the vision list and, if found, switches the unit to chasing it. No
	 * damage is dealt here. It returns false at once while the snake's findSlot(11) finds a slot.
	 * attackPlayerIfReachable below is the same scan without that check.
	 */
	private boolean tryAttackPlayer()
	{
		if (GameBoard.snake.findSlot(11) != -1)
		{
			return false;
		}

		// Scans col,row pairs and stops at the first negative column, which is the list end.
		for (int i = 0; i < reachableTiles.length && reachableTiles[i] > -1; i += 2)
		{
			if (reachableTiles[i] == GameBoard.snake.gridX && reachableTiles[i + 1] == GameBoard.snake.gridY)
			{
				requestChase(GameBoard.snake.gridX, GameBoard.snake.gridY);
				return true;
			}
		}

		return false;
	}

	public final boolean attackPlayerIfReachable()
	{
		for (int i = 0; i < reachableTiles.length && reachableTiles[i] > -1; i += 2)
		{
			if (reachableTiles[i] == GameBoard.snake.gridX && reachableTiles[i + 1] == GameBoard.snake.gridY)
			{
				requestChase(GameBoard.snake.gridX, GameBoard.snake.gridY);
				return true;
			}
		}

		return false;
	}

	/**
	 * Uses only the 0x20 bit of tileLayerZ and a Manhattan limit of 8 grid units. Line of sight is
	 * not checked.
	 */
	public final boolean isReachable(int col, int row)
	{
		if ((GameBoard.tileLayerZ[col][row] & 0x20) != 0 || GameBoard.manhattanDistance(tileCol, tileRow, col, row) > 8)
		{
			return false;
		}

		return true;
	}

	/**
	 * A unit already chasing, or dead, cannot be made to flee. The warning plays only on the first
	 * call after clearTarget.
	 */
	public final void requestFlee(int col, int row)
	{
		if (chasingPlayer || !alive)
		{
			return;
		}

		if (!attackWarned)
		{
			GameCanvas.soundPlayer.play(0, 19, 0);
			GameCanvas.vibrate(200);
			attackWarned = true;
		}

		fleeing = true;
		targetCol = col;
		targetRow = row;
	}

	public final void requestChase(int col, int row)
	{
		// Commands 0 and 4 block chasing, so alert turns those units to fleeing instead.
		if (command == 4 || command == 0 || !alive)
		{
			return;
		}

		if (!moveWarned)
		{
			GameCanvas.soundPlayer.play(0, 19, 0);
			GameCanvas.vibrate(200);
			moveWarned = true;
		}

		chasingPlayer = true;
		targetCol = col;
		targetRow = row;
	}

	/**
	 * Drops the target and path and re-arms both warnings. Types 4, 5, 11, 12 and 13 ignore it and
	 * keep tracking the snake.
	 */
	public final void clearTarget()
	{
		if (unitType == 4 || unitType == 5 || unitType == 11 || unitType == 12 || unitType == 13)
		{
			return;
		}

		fleeing = false;
		chasingPlayer = false;
		moveWarned = false;
		attackWarned = false;

		path = null;
	}

	/**
	 * Applies damage, or heals when type is -1, then maybe records a command. At 0 health only
	 * types 6 and 7 are marked dead here. The boss takes its two escorts with it. attackCommand
	 * values outside 0 to 4 apply only the health change.
	 */
	public final void takeDamage(int amount, int type, int attackCommand)
	{
		// A type of -1 makes the amount negative, so health -= -400 raises health by 400.
		damageDealt = type == -1 ? -amount : amount;
		hitTimer = 0;
		health -= damageDealt;

		if (health <= 0)
		{
			pendingSteps = 0;
			combatMode = 0;

			if (unitType == 6 || unitType == 7)
			{
				alive = false;
				selectionLocked = false;
				health = 0;
			}
			else if (unitType == 5)
			{
				GameBoard.AiArray[1].alive = false;
				GameBoard.AiArray[1].health = 0;

				GameBoard.AiArray[2].alive = false;
				GameBoard.AiArray[2].health = 0;
			}
		}

		if (attackCommand <= -1 || attackCommand >= 5)
		{
			return;
		}

		// Commands 0 and 4 set a 2-turn cooldown and stop the unit at once, unless
		// lockedToCommands is set.
		if ((attackCommand == 4 || attackCommand == 0) && !lockedToCommands)
		{
			cooldown = 2;
			command = attackCommand;
			pendingSteps = 0;
			combatMode = 0;
		}
		else if (attackCommand == 1 || attackCommand == 2)
		{
			if (!instantCommand)
			{
				cooldown = 3;
				command = attackCommand;
			}
		}
		else if (attackCommand == 3)
		{
			// Command 3 is ignored while canHold is set. With type 9 the unit dies at once, and
			// otherwise it holds the unit for 5 turns.
			if (canHold)
			{
				return;
			}

			if (type == 9)
			{
				die();
				return;
			}

			cooldown = 5;
			command = attackCommand;
		}
	}
}
