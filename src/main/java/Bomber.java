/**
 * Controls one grid-walking character: its turn budget, reachable-cell map, movement, animations,
 * inventory effects and damage. A turn starts with beginTurn, which saves a snapshot, sets the
 * move budget and floods the reach grid. Each pass, the caller feeds player input to updateState,
 * which commits requestedState into currentState. It then runs the current state's branch, where
 * tryMove, jumps and actions set a new requestedState and start an animation. playAnimation and
 * tickAnimation step the 8.8 fixed-point position toward the target cell as the animation plays.
 * draw and update render the sprite and its shadow from drawX/drawY, which syncDrawPosition
 * refreshes. previousState, currentState and requestedState are static, so every instance shares
 * one state machine.
 */
public final class Bomber
	extends Sprite
	implements ResourceNames
{
	/**
	 * Static, so all instances share one sheet; the constructor swaps it to Unit.mageSprites for
	 * charIndex 1, and the animator is built from whatever sheet is set at that moment.
	 */
	public static SpriteSheet sharedAssets;
	public AnimationPlayer animator;
	/**
	 * Either normalFrames or alternateFrames, chosen once in the constructor by charIndex.
	 */
	private int[] frameTable;
	
	/**
	 * Maps the animation number passed to playAnimation, playAnimationLoop and setDirection, by
	 * position, to the sequence index handed to the animator; alternateFrames is the same lookup
	 * for charIndex 1.
	 */
	private static final int[] normalFrames = 
	{
		6,
		7,
		9,
		8,
		19,
		20,
		10,
		1,
		21,
		0,
		28,
		29,
		31,
		30,
		67,
		19,
		66,
		20,
		24,
		25,
		22,
		23,
		36,
		37,
		39,
		38,
		41,
		43,
		40,
		42,
		17,
		13,
		11,
		15,
		5,
		3,
		2,
		4,
		18,
		14,
		12,
		16,
		75,
		74,
		72,
		73,
		68,
		69,
		71,
		70,
		48,
		49,
		50,
		53,
		52,
		55,
		51,
		54,
		65,
		63,
		62,
		64,
		35,
		33,
		32,
		34,
		85,
		86,
		87,
		90,
		77,
		78,
		80,
		79
	};
	
	
	private static final int[] alternateFrames = 
	{
		29,
		28,
		30,
		31,
		53,
		52,
		6,
		1,
		7,
		0,
		9,
		8,
		10,
		11,
		53,
		53,
		52,
		52,
		32,
		34,
		33,
		35,
		45,
		44,
		46,
		47,
		48,
		51,
		49,
		50,
		13,
		12,
		14,
		15,
		5,
		3,
		2,
		4,
		18,
		16,
		19,
		17,
		20,
		21,
		22,
		23,
		24,
		25,
		26,
		27,
		37,
		36,
		38,
		39,
		40,
		42,
		41,
		43,
		82,
		81,
		83,
		84,
		80,
		78,
		77,
		79,
		62,
		61,
		63,
		64,
		54,
		85,
		55,
		56
	};
	
	
	public boolean attacking = false;
	public int width = 40;
	public int height = 40;
	/**
	 * Derived once at field initialisation: 40 / 20 = 2, so each move shifts gridY (and with
	 * stepY, gridX) by two cells; changing width later does not update it.
	 */
	private int stepX = width / 20;
	private int stepY = height / 20;
	
	/**
	 * ammo is the move budget for the turn. Each successful tryMove costs one, and beginTurn
	 * resets both values to its count argument.
	 */
	public int maxAmmo = 4;
	public int ammo = 4;
	/**
	 * Holds ammo while in state 3, whose entry costs two moves, so exitHiding can restore the
	 * unreduced budget.
	 */
	public int ammoBackup = 0;
	
	/**
	 * Reach grid of (2*maxAmmo+1) squared cells, third index always 0: -2 means never reached at
	 * turn start, -1 reachable at turn start, and 0 or more the ammo left when the latest trace
	 * arrived there.
	 */
	public int[][][] visited;
	/**
	 * Map origin of the reach grid: cell (i, j) lies at map row 2*i+1+gridOffsetX and column
	 * 2*j+gridOffsetY.
	 */
	public int gridOffsetX = 0; 
	public int gridOffsetY = 0;
	/**
	 * Grid position when computeReachable last ran; recomputeReach's formula cancels it out.
	 */
	public int anchorX; 
	public int anchorY;
	
	private int xSpeed = 0;
	private int ySpeed = 0;
	
	/**
	 * Turn-start snapshot written by beginTurn and read back by restoreState.
	 */
	public int savedGridX; 
	public int savedGridY;
	private int savedPixelX; 
	private int savedPixelY;
	private int savedDepth; 
	private int savedDirection; 
	public int savedState;
	
	public int direction = 0; 
	
	public boolean shotFired = false;
	
	private int spriteX; 
	private int spriteY; 
	private int drawX; 
	private int drawY;
	// Pixel positions in 8.8 fixed point
	private int fineY = 0; 
	private int fineX = 0;
	
	public int gridX; 
	public int gridY; 
	
	public int offsetX = 0;
	public int offsetY = 0;
	
	/**
	 * Last damage applied; negative when takeDamage heals (damageType -1).
	 */
	public int pendingDamage = -1;
	public int damageTimer = 40;
	/**
	 * Both are set true and back to false inside the pulse methods before any read, so they are
	 * false whenever updateState tests them.
	 */
	private boolean transitionLockA = false;
	private boolean transitionLockB = false;
	
	/**
	 * Static fields shared by every instance; the constructor resets all three.
	 */
	public static int previousState = 0;
	public static int currentState = 1;
	public static int requestedState = 1;
	
	public int health = 500;
	public int maxHealth = 500;
	
	public int cooldown = 0;
	public int defaultCooldown = 2;
	public int slotCount = 2;
	public int comboRemaining = 0;
	public int targetSlot = -1;
	
	/**
	 * Counts down once per draw call; while above zero the sprite flickers.
	 */
	public int blinkTimer = 0;
	
	public boolean hasTarget = false;
	
	public int targetX = 0;
	public int targetY = 0;
	
	/**
	 * Each slot holds an index into ItemDatabase.items, or -1 when empty.
	 */
	public int[] inventory = new int[slotCount];
	public int[] inventoryLevels = new int[slotCount];
	public int nextSlotCounter = 0;
	public int[] slotSnapshot = null;
	public int[] slotSnapshotAux = null;
	
	public boolean idle = false; 
	
	public int targetItem = -1;
	public boolean actionDone = false;
	public boolean cancelFlag = false;
	public boolean canPunch = false;
	public boolean trapPlaceFinished = false;
	public boolean isSecondary = false;
	public boolean hitByTrain = false;
	public CardDeck owner;
	
	/**
	 * Makes the next accumulateTicks call a no-op, once.
	 */
	public boolean skipNextTick = false;
	
	
	public Bomber()
	{
	}
	
	
	/**
	 * gy is the column and gx the row: worldX comes from gy and worldY from gx, 20 pixels per
	 * cell. gdepth gx=3, gy=5 gives worldX 100, worldY 60, fineX 25600, fineY 15360.
	 */
	public Bomber(int gx, int gy, int gdepth, int dir, int charIndex)
	{
		gridY = gy; 
		gridX = gx; 
		
		worldX = gy * 20;
		worldY = gx * 20;
		frame = gdepth * 20;
		
		fineX = (gy * 20) << 8; 
		fineY = (gx * 20) << 8;
		direction = dir;
		
		previousState = 0;
		currentState = 1;
		requestedState = 1;
		flags = 0;
		isSecondary = charIndex == 1;
		
		// Only charIndex 1 switches tables and sheet; any other value uses normalFrames and keeps
		// the current static sheet.
		frameTable = charIndex == 1 ? alternateFrames : normalFrames;		
		if (charIndex == 1)
		{ sharedAssets = Unit.mageSprites; }
		
		if (animator == null)
		{ animator = new AnimationPlayer(sharedAssets); }
		
		// Must run after the animator exists, because it reads the animator's sequence offsets.
		syncDrawPosition();		
		
		owner = GameCanvas.shuffleBag;
		
		// Marks every slot empty; findSlot skips -1 entries.
		for (int i = 0; i < inventory.length; i++)
		{ inventory[i] = -1; }
	}
	
	
	
	/**
	 * Renders the character: the image at index 35 replaces the animation while a subtype-11 item
	 * is held, otherwise the animator draws at spriteX/spriteY.
	 */
	public final void draw(GraphicsWrapper g)
	{			
		g.setClip(drawX, drawY, sharedAssets.getSeqOffsetX(animator.getAnimIndex()), sharedAssets.getSeqOffsetY(animator.getAnimIndex()));
		
		
		if (blinkTimer > 0)
		{   
			// Draws only when blinkTimer % 4 is 1 or 2. From 18 that is 18 and 17 shown, 16 and 15
			// hidden, and so on, giving a two-on, two-off flicker.
			if (blinkTimer % 4 != 0 && blinkTimer % 4 != 3) 
			{	
				if (findSlot(11) != -1) 
				{ g.drawImage(GameCanvas.images[35], (worldX - GameBoard.camX) + 20 - GameCanvas.imageWidths[35] / 2, (worldY - GameBoard.camY) - 20); }	
				
				else 
				{
					animator.setOffset(spriteX, spriteY); 
					animator.draw(g);
				}
			}  
			
			// The decrement happens on every blinking call, shown or hidden, so a blink lasts
			// exactly as many draw calls as blinkTimer started with.
			blinkTimer--;
			return;
		}		

		if (findSlot(11) != -1) 
		{ g.drawImage(GameCanvas.images[35], (worldX - GameBoard.camX) + 20 - GameCanvas.imageWidths[35] / 2, (worldY - GameBoard.camY) - 20); }	
		
		else 
		{
			animator.setOffset(spriteX, spriteY); 
			animator.draw(g); 
		}	
	}
	
	
	
	/**
	 * Draws only the ground shadow, filled in the current level's shadow colour, and only while
	 * health is positive.
	 */
	public final void update(GraphicsWrapper g)
	{
		if (health > 0)
		{
			g.setClip(drawX, drawY, sharedAssets.getSeqOffsetX(animator.getAnimIndex()), sharedAssets.getSeqOffsetY(animator.getAnimIndex()));			
			g.setColor(Constants.LEVELS_SHADOW_COLOR[GameBoard.currentLevel]);
			
			// The larger 30-by-15 shape goes with the image-35 form. Otherwise a 20-by-10 shape
			// follows offsetX/offsetY.
			if (findSlot(11) != -1) 
			{ g.fillCircle((worldX + 20 - 15) - GameBoard.camX, (worldY - GameBoard.camY) - 2, 30, 15, 0, 360); } 	
			
			else
			{
				// No shadow in states 3 and 7, while state 2 or 14 is pending, or in state 12
				// entered from state 3.
				if (currentState == 3 || currentState == 7 || requestedState == 2 || requestedState == 14
					|| (currentState == 12 && previousState == 3)) 
				{ return; }
				
				else
				{ g.fillCircle(((worldX + 20 - 10) - GameBoard.camX) + offsetX, ((worldY - GameBoard.camY) - 2) + offsetY, 20, 10, 0, 360); }
			}
		}
	}
	
	
	
	/**
	 * Steps the running animation. The branch below adds one more movement share whenever playback
	 * wraps to frame 0 while still active.
	 */
	private void tickAnimation()
	{
		if (attacking)
		{	
			animator.advance();
			
			if (animator.getFrameIndex() == 0 && animator.isActive()) 
			{ 
				updateMovementSpeed();
				syncDrawPosition();
			}
			
			// On finish, clears attacking so updateState can pick the next state, and drops any
			// temporary draw offset.
			if (!animator.isActive()) 
			{ 
				attacking = false; 
				offsetX = 0; 
				offsetY = 0; 
			}
		}
	}
	

	
	/**
	 * Called once per pass with the player's input code. A pending requestedState is committed
	 * first, then the matching state branch runs in the same call.
	 */
	public final void updateState(int playerAction)
	{	
		if (requestedState != currentState)
		{
			if (!transitionLockA) 
			{ pulseMoveLock(currentState); }			
			if (!transitionLockB) 
			{ pulseTransitionLock(requestedState); }
			
			// Always true here, since both locks are back to false, so a requested change takes
			// effect at once and previousState records the state left.
			if (!transitionLockA && !transitionLockB)
			{
				previousState = currentState; 
				currentState = requestedState; 
			}
		}

		if (requestedState == currentState) 	
		{
			switch (currentState)
			{
				// States 1 to 3 re-issue the facing animation every pass, then try a move. A
				// successful move re-traces reach and runs both board sight checks.
				case 1: 
				case 2:
				case 3:															
					setDirection(direction);
					
					if (tryMove(playerAction))
					{
						recomputeReach();
						
						GameBoard.checkAiSeeingSnake();
						GameBoard.checkSnakeSeeingAI(10);
					}
					
				break;
				
				case 4:		
					setDirection(direction);			
				break;
				 
				// While the step animation plays nothing else happens. Afterwards the next move is
				// tried, or a script being active counts as success; if nothing moves, the state
				// returns to 1 unless 9 was just requested.
				case 6:	
					tickAnimation();
					
					if (!attacking)
					{
						if (GameBoard.isScriptActive || tryMove(playerAction))
						{
							recomputeReach();
							
							GameBoard.checkAiSeeingSnake();
							GameBoard.checkSnakeSeeingAI(10);
						}
						
						else
						{
							if (requestedState != 9) 
							{ requestedState = 1; }
						}
					}
					
				break;
				
				// Same as state 6, but failing to move returns to state 3 instead of 1.
				case 7:
					tickAnimation();
					
					if (!attacking)
					{
						if (!tryMove(playerAction)) 
						{ requestedState = 3; }						
						else
						{
							recomputeReach();
							
							GameBoard.checkAiSeeingSnake();
							GameBoard.checkSnakeSeeingAI(10);
						}
					}
					
				break;
				
				// On finish both go to state 2; only state 14 sets trapPlaceFinished, which
				// updateCooldown clears.
				case 9:
				case 14:					
					tickAnimation();
					
					if (!attacking)					
					{ 						
						if (currentState == 14) 
						{ trapPlaceFinished = true; }	
						requestedState = 2;	
					} 
					
				break;	
				
				// On finish these return to state 1; only state 15 sets cancelFlag, which
				// updateCooldown clears.
				case 17:
				case 15:
				case 11:
				case 10:
					tickAnimation();
					
					if (!attacking)					
					{ 						
						if (currentState == 15) 
						{ cancelFlag = true; }	
						requestedState = 1;	
					} 
					
				break;	
				
				// State 13 never changes itself; it only plays out its animation until another
				// call sets requestedState.
				case 13: 
					
					if (attacking) 
					{ tickAnimation(); }
					
				break;
				
				// Returns to whatever state preceded state 12 once its animation ends.
				case 12:
					
					tickAnimation();
					if (!attacking) 
					{ requestedState = previousState; }
					
				break;
			}
		}
	}
	
	
	
	private void pulseTransitionLock(int value)
	{
		transitionLockA = true;
		transitionLockA = false;
	}
	
	private void pulseMoveLock(int value)
	{		
		transitionLockB = true;
		transitionLockB = false;
	}
	
	
	/**
	 * Refreshes per-turn values. Before that it may fire the board's script trigger and clears the
	 * one-shot flags set by states 14 and 15.
	 */
	public final void updateCooldown() 
	{
		if (GameBoard.instance.alertCounter == 2) 
		{ GameBoard.instance.checkScriptTrigger(); }
		
		cancelFlag = false;
		trapPlaceFinished = false;
		
		// targetSlot here indexes ItemDatabase.items directly. While it names a subtype-7 item,
		// each call keeps the custom cooldown and uses up one combo step; comboRemaining 2 clears
		// targetSlot on the second call.
		if (targetSlot != -1)
		{
			if (ItemDatabase.items[targetSlot].getSubType() == 7)
			{
				cooldown = defaultCooldown;
				comboRemaining--;
				
				if (comboRemaining == 0)
				{ targetSlot = -1; }
				
				return;
			}
		}
		
		cooldown = 2; 
		defaultCooldown = 2;
	}
	
	
	
	/**
	 * Picks the per-share speed in 8.8 fixed point from requestedState, so callers must set
	 * requestedState before playAnimation runs. It then moves one share along direction and
	 * refreshes frame.
	 */
	private void updateMovementSpeed()
	{
		xSpeed = 0; 
		ySpeed = 0;
		
		switch (requestedState)
		{
			case 6:
				// 10240 is 40 pixels in 8.8 form, split over the sequence's pieces; a 4-piece
				// sequence gives 2560, ten pixels per share.
				xSpeed = 10240 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()));
				ySpeed = 10240 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()));
			break;
			
			case 17:
				// Same magnitude, negative, so the position moves opposite to the facing
				// direction.
				xSpeed = -(10240 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex())));
				ySpeed = -(10240 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex())));
			break;
			
			case 7:
				xSpeed = 10240 / (3 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()));
				ySpeed = 10240 / (3 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()));
			break;
			
			case 10:
				if (animator.getPosition() > 0) 
				{
					if (((GameBoard.tileLayer1[gridX][gridY] != -1) 
						&& direction == 8) || ((GameBoard.tileLayer1[gridX][gridY + 1] != -1) && direction == 2))
					{ 
						// Split over pieces minus one. 3072 and 4096 are 12 and 16 pixels in 8.8
						// form; the shorter distance applies when tileLayer1 holds a tile at the
						// edge being crossed.
						xSpeed = 3072 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1);
						ySpeed = 3072 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1);
					}
					
					else 
					{ 
						xSpeed = 4096 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1);
						ySpeed = 4096 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1);
					}
				}
			
				// A large draw offset is used only on the animation's first position; every later
				// position uses zero.
				if (animator.atStart()) 
				{
					offsetX = -176;
					offsetY = -220;
				}
			
				else
				{ 
					offsetX = 0; 
					offsetY = 0; 
				}
			
			break;
			
			case 9:
				if (animator.getPosition() > 0)
				{
					if (((GameBoard.tileLayer1[gridX][gridY] != -1) 
						&& direction == 8) || ((GameBoard.tileLayer1[gridX][gridY + 1] != -1) && direction == 2))
					{ 
						xSpeed = -(3072 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1));
						ySpeed = -(3072 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1));
					}
					
					else 
					{ 
						xSpeed = -(4096 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1));
						ySpeed = -(4096 / (1 * sharedAssets.getSeqPieceCount(animator.getAnimIndex()) - 1));
					}
				}
				
				if (animator.atEnd()) 
				{
					offsetX = -176;
					offsetY = -220;
				}
			
				else
				{ 
					offsetX = 0; 
					offsetY = 0; 
				}	
			
			break;
		}
		
		// Direction 1 decreases Y, 4 increases Y, 2 decreases X and 8 increases X; worldX/worldY
		// take the integer part of the fixed-point value.
		switch (direction)
		{
			case 1: 
				fineY = fineY - ySpeed;
				worldY = fineY >> 8;
			break;
			
			case 2: 
				fineX = fineX - xSpeed;
				worldX = fineX >> 8;
			break;
			
			case 4: 	
				
				if (currentState == 6) 
				{ offsetY = -5; }
				
				fineY = fineY + ySpeed;
				worldY = fineY >> 8;
				
			break;
			
			case 8: 	
				
				fineX = fineX + xSpeed;
				worldX = fineX >> 8;
				
			break;
		}

		// frame follows worldY, except in states 7 and 3, where it is pinned to -10000.
		frame = requestedState != 7 && requestedState != 3 ? worldY : -10000;
		
	}
	
	
	
	/**
	 * Handles one input: 8 moves gridY +2, 4 moves gridX +2, 1 moves gridX -2, 2 moves gridY -2.
	 * On success it spends one ammo, requests state 6 (7 when coming from 3 or 7) and starts the
	 * step animation. Any other input returns false.
	 */
	private boolean tryMove(int playerAction)
	{
		boolean blocked = false;
		
		switch (playerAction)
		{
			case 8:
		
				// In state 2 input never moves. Pressing toward the current facing starts the
				// looped state-10 animation.
				if (currentState == 2)
				{ 					
					if (direction == 8) 
					{ 
						requestedState = 10; 
						playAnimationLoop(33, 0); 
					}
					
					return false; 
				}
				
				else if ((GameBoard.boundMapData[gridX][gridY + 1] & 8) != 0)
				{					
					if (currentState != 3 && currentState != 7 && gridY + stepX < GameBoard.mapWidth)
					{	
						if ((GameBoard.tileLayerZ[gridX][gridY + stepX] & 15) != 15 && findSlot(11) == -1)
						{ 
							requestedState = 9; 
							fineX = (gridY * 20) << 8;	
							
							playAnimation(31, 0); 
							direction = 2; 
						}
					}
					
					if (!(currentState == 3 && gridY + stepX < GameBoard.mapWidth 
						&& ((GameBoard.tileLayerZ[gridX][gridY + stepX] & 16) == 16))) 
					{ return false; }
				}
				
				// Bit 16 in the destination cell blocks entry.
				if (gridY + stepX < GameBoard.mapWidth 
					&& (GameBoard.boundMapData[gridX][gridY + stepX] & 16) != 0) 
				{ return false; }
				
				// With no budget left it only refreshes the facing animation.
				if (ammo <= 0)
				{ setDirection(direction); return false; }

				// Snaps the fixed-point X to the start cell, so the step animation travels from an
				// exact cell position.
				fineX = (gridY * 20) << 8; 
				gridY += stepX; 
				
				if (direction != 8) 
				{ setDirection(8); }
				
				if (currentState == 3 || currentState == 7) 
				{
					requestedState = 7; 
					playAnimation(37, 2); 
				} 
				
				else
				{ 	
					requestedState = 6; 
					offsetX = 5; playAnimation(9, 0); 
				}
				
				ammo--; 
				
				// In states 3 and 7 the move is also charged against ammoBackup, keeping the
				// restored budget in step.
				if (currentState == 3 || currentState == 7) 
				{ ammoBackup--; }
				
				return true;
				
			case 4: 
				
				if (currentState == 2)
				{ 
					if (direction == 4) 
					{ 
						requestedState = 10; 
						playAnimationLoop(32, 0); 
					}
					
					return false; 
				}
				
				else if ((GameBoard.boundMapData[gridX][gridY] & 4) != 0)
				{	
					if (currentState != 3 && currentState != 7 && gridX + 1 < GameBoard.mapHeight)
					{	
						if ((GameBoard.tileLayerZ[gridX + 1][gridY] & 15) != 15 && findSlot(11) == -1)
						{ 
							requestedState = 9; 
							fineY = (gridX * 20) << 8;	
							
							playAnimation(30, 0); 
							direction = 1; 
						}
					}
					
					if (!(currentState == 3 && gridX + stepY < GameBoard.mapHeight
						&& ((GameBoard.tileLayerZ[gridX + stepY][gridY] & 16) == 16))) 
					{ return false; }
				}
				
				if (gridX + stepY < GameBoard.mapHeight
					&& (GameBoard.boundMapData[gridX + stepY][gridY] & 16) != 0) 
				{ return false; }
				

				if (ammo <= 0)
				{ setDirection(direction); return false; }
				
				
				fineY = (gridX * 20) << 8; 
				gridX += stepY; 
				
				
				if (direction != 4)				
				{ setDirection(4); }
				
				
				if (currentState == 3 || currentState == 7) 
				{
					requestedState = 7; 
					playAnimation(36, 2); 
				} 
				
				else
				{ 	
					requestedState = 6; 
					offsetY = 0; playAnimation(8, 0); 
				}
				
				
				ammo--; 
				
				if (currentState == 3 || currentState == 7) 
				{ ammoBackup--; }
				
				
				return true;
				
			case 1: 
				
				if (currentState == 2)
				{ 
					if (direction == 1) 
					{ 
						requestedState = 10;
						playAnimationLoop(30, 0); 
					}
					
					return false; 
				}
				
				else if ((gridX - 1 >= 0) && (GameBoard.boundMapData[gridX - 1][gridY] & 1) != 0)
				{	
					if (currentState != 3 && currentState != 7 && gridX - stepY >= 0)
					{	
						if ((GameBoard.tileLayerZ[gridX - stepY][gridY] & 15) != 15 && findSlot(11) == -1)
						{ 
							requestedState = 9; 
							fineY = (gridX * 20) << 8;	
							
							playAnimation(32, 0); 
							direction = 4; 
						}
					}
					
					if (!(currentState == 3 && gridX - stepY >= 0
						&& ((GameBoard.tileLayerZ[gridX - stepY][gridY] & 16) == 16))) 
					{ return false; }
				}
				
				if (gridX - stepY >= 0
					&& (GameBoard.boundMapData[gridX - stepY][gridY] & 16) != 0) 
				{ return false; }
				
				
				if (ammo <= 0)
				{ setDirection(direction); return false; }
				
				
				fineY = (gridX * 20) << 8; 
				gridX -= stepY; 
				
				
				if (direction != 1)				
				{ setDirection(1); }
				
				
				if (currentState == 3 || currentState == 7) 
				{
					requestedState = 7; 
					playAnimation(34, 2); 
				} 
				
				else
				{ 	
					requestedState = 6; 
					offsetY = -5; playAnimation(6, 0); 
				}
				
				
				ammo--; 
				
				if (currentState == 3 || currentState == 7) 
				{ ammoBackup--; }
				
				
				return true;
				
			case 2: 
				
				if (currentState == 2) 
				{ 
					if (direction == 2) 
					{ 
						requestedState = 10; 
						playAnimationLoop(31, 0); 
					}
					
					return false; 
				}
				
				else if ((GameBoard.boundMapData[gridX][gridY] & 2) != 0)
				{	
					if (currentState != 3 && currentState != 7 && gridY - 1 >= 0)
					{	
						if ((GameBoard.tileLayerZ[gridX][gridY - 1] & 15) != 15 && findSlot(11) == -1)
						{ 
							requestedState = 9; 
							fineX = (gridY * 20) << 8;	
							
							playAnimation(33, 0); 
							direction = 8; 
						}
					}
					
					if (!(currentState == 3 && gridY - stepX >= 0
						&& ((GameBoard.tileLayerZ[gridX][gridY - stepX] & 16) == 16))) 
					{ return false; }
				}
				
				if (gridY - stepX >= 0
					&& (GameBoard.boundMapData[gridX][gridY - stepX] & 16) != 0) 
				{ return false; }
				
				
				if (ammo <= 0)
				{ setDirection(direction); return false; }
				
				
				fineX = (gridY * 20) << 8; 
				gridY -= stepX; 
				
				
				if (direction != 2)				
				{ setDirection(2); }
				
				
				if (currentState == 3 || currentState == 7) 
				{
					requestedState = 7; 
					playAnimation(35, 2); 
				} 
				
				else
				{ 	
					requestedState = 6; 
					offsetX = -5; playAnimation(7, 0); 
				}
				
				
				ammo--; 
				
				if (currentState == 3 || currentState == 7) 
				{ ammoBackup--; }
				
				
				return true;

		}
		
		// Only reached for unhandled input, so it is always false.
		return blocked;
	}
	
	
	
	/**
	 * Rolls the character back to the beginTurn snapshot with a full budget. The fixed-point
	 * position is rebuilt from the restored pixels so movement restarts from there.
	 */
	public final void restoreState()
	{
		ammo = maxAmmo;
		
		gridX = savedGridX; 
		gridY = savedGridY;
		
		worldX = savedPixelX; 
		worldY = savedPixelY;
		
		frame = savedDepth;
		requestedState = savedState;
		
		fineY = worldY << 8; 
		fineX = worldX << 8;
		
		setDirection(savedDirection);
		syncDrawPosition();
		
		// Re-applies state 3's two-move cost, as beginTurn does.
		if (requestedState == 3) 
		{ ammoBackup = ammo; ammo -= 2; }	
		
		recomputeReach();
	}
	
	
	
	/**
	 * Only 8, 4, 2 and 1 change direction; any other value keeps the old one but still restarts
	 * the animation.
	 */
	public final void setDirection(int d)
	{
		switch (d)
		{
			case 8: direction = 8; break;
			case 4: direction = 4; break;
			case 2: direction = 2; break;
			case 1: direction = 1; break;
		}
		
		// Starts a ping-pong animation chosen by currentState and direction. States outside 1, 6,
		// 2, 3 and 4 keep the running animation but still get offsets cleared and the draw
		// position refreshed.
		switch (currentState)
		{
			case 1: 
			case 6: 
				switch (direction)
				{
					case 8: 
						animator.startPingPong(frameTable[13], true); 
					break;
					
					case 4: 
						animator.startPingPong(frameTable[12], true);
					break;
					
					case 2: 
						animator.startPingPong(frameTable[11], true);
					break;
					
					case 1: 
						animator.startPingPong(frameTable[10], true);
					break;
				}
				
			break;
			
			case 2: 
				switch (direction)
				{
					case 8: 
						animator.startPingPong(frameTable[61], true);
					break;
					
					case 4: 
						animator.startPingPong(frameTable[60], true);
					break;
					
					case 2: 
						animator.startPingPong(frameTable[59], true);
					break;
					
					case 1: 
						animator.startPingPong(frameTable[58], true);
					break;
				}
			break;
			
			
			case 3: 
				switch (direction) 
				{
					case 8: 
						animator.startPingPong(frameTable[65], true);
					break;
					
					case 4: 
						animator.startPingPong(frameTable[64], true); 
					break;
					
					case 2: 
						animator.startPingPong(frameTable[63], true); 
					break;
					
					case 1: 
						animator.startPingPong(frameTable[62], true);
					break;
				}
				
			break;
			
			case 4:
				// In state 4 the animation also depends on the current card's item: subtype 23 has
				// its own set.
				int kind = ItemDatabase.items[owner.getCurrent()].getSubType();
				
				switch (direction) 
				{
					case 8: 
						switch (kind) 
						{
							case 23:
								animator.startPingPong(frameTable[69], true);
							break;
							
							default:
								animator.startPingPong(frameTable[73], true);
							break;
						}
					break;
					
					case 4: 
						switch (kind) 
						{
							case 23: 
								animator.startPingPong(frameTable[68], true); 
							break;
							
							default: 
								animator.startPingPong(frameTable[72], true); 
							break;
						}
					
					break;
					
					case 2: 
						switch (kind) 
						{
							case 23: 
								animator.startPingPong(frameTable[67], true); 
							break;
							
							default: 
								animator.startPingPong(frameTable[71], true); 
							break;
						}
					
					break;
					
					case 1: 
						switch (kind) 
						{
							case 23: 
								animator.startPingPong(frameTable[66], true); 
							break;
							
							default: 	
								animator.startPingPong(frameTable[70], true); 
							break;
						}
					
					break;
				}
				
			break;
		}
		
		offsetX = 0; 
		offsetY = 0;
		
		syncDrawPosition();
	}
	
	
	
	/**
	 * Only acts in state 1: saves ammo, charges two moves (3 becomes 1, 1 becomes 0 because of the
	 * clamp) and requests state 3. requestedState is set before recomputeReach because the trace
	 * reads it.
	 */
	public final void enterHiding()
	{
		if (currentState == 1)
		{
			ammoBackup = ammo; 
			ammo -= 2;
			if (ammo < 0) 
			{ ammo = 0; }
			
			requestedState = 3;
	
			recomputeReach();	
			frame = -10000;
		}
	}
	
	
	
	/**
	 * Only acts in state 3; restores the saved budget and the normal frame value.
	 */
	public final void exitHiding()
	{
		if (currentState == 3) 
		{
			ammo = ammoBackup; 
			requestedState = 1; 
			
			recomputeReach();
			
			frame = worldY;
		}
		
	}
	
	
	
	/**
	 * Drops any subtype-11 item, then requests state 4. An exception from the item lookup is
	 * printed and does not stop the state request.
	 */
	public final void fire()
	{
		try 
		{
			if (findSlot(11) != -1) 
			{ clearSlot(findSlot(11)); }
		} 
		
		catch (Exception e) 
		{
			System.out.println("SET ATACK ERROR");
			e.printStackTrace(); 
		} 
		
		requestedState = 4;
	}
	
	
	
	public static void resetRequestedState()
	{
		requestedState = 1;
	}
	
	
	
	/**
	 * Requests state 14 and plays the direction's animation with repeat count 2.
	 */
	public final void enterTrap()
	{
		requestedState = 14;
		
		switch (direction) 
		{
			case 8: 
				playAnimation(41, 2); 
			break;
			
			case 4: 	
				playAnimation(40, 2); 
			break;
			
			case 2: 	
				playAnimation(39, 2); 
			break;
			
			case 1:	
				playAnimation(38, 2); 
			break;
		}		
	}
	
	
	
	/**
	 * Drops any subtype-11 item and requests state 15. It records the target item and that a shot
	 * was fired, then re-traces reach from the current cell.
	 */
	public final void placeItem(int itemIndex)
	{
		if (findSlot(11) != -1) 
		{ clearSlot(findSlot(11)); }
		
		requestedState = 15;
		
		switch (direction) 
		{
			case 8: 
				playAnimation(45, 0); 
			break;
			
			case 4: 
				playAnimation(44, 0); 
			break;
			
			case 2: 
				playAnimation(43, 0); 
			break;
			
			case 1:	
				playAnimation(42, 0); 
			break;
		}
		
		shotFired = true;
		targetItem = itemIndex;
		recomputeReach();
	}
	
	
	
	/**
	 * Requests state 11 and picks an animation from the action code and the current card's
	 * subtype. Subtypes 26 and 27 play once with repeat 0, others with repeat 3.
	 */
	public final void performAction(int action)
	{    
		int kind = ItemDatabase.items[owner.getCurrent()].getSubType();
		
		int repeatCount = 3;
		int animIndex = 0;
		requestedState = 11;
		
		switch (action) 
		{
			case 8: 
				switch (kind) 
				{
					case 23: animIndex = 53; break;
					case 27: animIndex = 25; repeatCount = 0; break;
					case 26: animIndex = 49; repeatCount = 0; break;
					default: animIndex = 3; break;
				}
			break;
			
			case 4: 	
				switch (kind) 
				{
					case 23: animIndex = 52; break;
					case 27: animIndex = 24; repeatCount = 0; break;
					case 26: animIndex = 48; repeatCount = 0; break;
					default: animIndex = 2; break;
				}
			break;
			
			case 6:
				switch (kind) 
				{
					case 23: animIndex = 56; break;
					case 27: animIndex = 28; repeatCount = 0; break;
					case 26: animIndex = 48; repeatCount = 0; break;
					default: animIndex = 20; break;
				}
			break;
			
			case 2: 	
				switch (kind) 
				{
					case 23: animIndex = 51; break;
					case 27: animIndex = 23; repeatCount = 0; break;
					case 26: animIndex = 47; repeatCount = 0; break;
					default: animIndex = 1; break;
				}
			break;
			
			case 1:	
				switch (kind) 
				{
					case 23: animIndex = 50; break;
					case 27: animIndex = 22; repeatCount = 0; break;
					case 26: animIndex = 46; repeatCount = 0; break;
					default: animIndex = 0; break;
				}
			break;
			
			case 3: 	
				switch (kind) 
				{
					case 23: animIndex = 54; break;
					case 27: animIndex = 26; repeatCount = 0; break;
					case 26: animIndex = 46; repeatCount = 0; break;
					default: animIndex = 18; break;
				}
			break;

			case 12: 	
				switch (kind) 
				{
					case 23: animIndex = 57; break;
					case 27: animIndex = 29; repeatCount = 0; break;
					case 26: animIndex = 48; repeatCount = 0; break;
					default: animIndex = 21; break;
				}
			break;
			
			case 9: 	
				switch (kind) 
				{
					case 23: animIndex = 55; break;
					case 27: animIndex = 27; repeatCount = 0; break;
					case 26: animIndex = 46; repeatCount = 0; break;
					default: animIndex = 19; break;
				}
			break;
			
			// Unknown actions start no animation, but requestedState is already 11. With attacking
			// false, updateState moves it straight back to state 1.
			default:
				actionDone = true;
				return;
		}
		
		playAnimation(animIndex, repeatCount);
		actionDone = true;
	}
	
	
	
	private void startBlink()
	{
		blinkTimer = 18;
	}
	
	
	
	/**
	 * Jumps two cells away from jumpDir while facing jumpDir's opposite; state 17's negative
	 * speeds carry the sprite backward. The landing cell must lack bit 16. Afterwards the
	 * character dies if any of four cells around the landing spot has all low bits set, and blinks
	 * otherwise.
	 */
	public final void tryJump(int jumpDir)
	{
		fineY = (gridX * 20) << 8; 
		fineX = (gridY * 20) << 8;
		
		// Stopping the animator first ensures no earlier animation keeps stepping the freshly
		// snapped position.
		animator.stop();
		
		switch (jumpDir) 
		{
			case 8: 	
				if (((gridY + 1 < GameBoard.mapWidth
					&& (GameBoard.boundMapData[gridX][gridY + 1] & 8) == 0) 
					|| (gridY + 2 < GameBoard.mapWidth 
					&& (GameBoard.tileLayerZ[gridX][gridY + 2] & 15) == 15)))
				{
					if (gridY + 2 < GameBoard.mapWidth
						&& (GameBoard.boundMapData[gridX][gridY + 2] & 16) == 0) 
					{ 
						requestedState = 17; 
						direction = 2; 
						
						playAnimation(15, 0); 
						gridY += 2; 
					}
				}
				
			break;
			
			case 4: 	
				if (((GameBoard.boundMapData[gridX][gridY] & 4) != 0 
					&& (gridX + 1 >= GameBoard.mapHeight || (GameBoard.tileLayerZ[gridX + 1][gridY] & 15) != 15))
					|| gridX + 2 >= GameBoard.mapHeight 
					|| (GameBoard.boundMapData[gridX + 2][gridY] & 16) != 0)
				{ break; }
				
				requestedState = 17; 
				direction = 1; 
				
				playAnimation(14, 0); 
				gridX += 2; 
				
			break;
			
			
			case 2: 	
				if (((GameBoard.boundMapData[gridX][gridY] & 2) != 0 
					&& (gridY - 1 < 0 || (GameBoard.tileLayerZ[gridX][gridY - 1] & 15) != 15))
					|| gridY - 2 < 0 
					|| (GameBoard.boundMapData[gridX][gridY - 2] & 16) != 0)				
				{ break; }
				
				requestedState = 17; 
				direction = 8; 
				
				playAnimation(17, 0); 
				gridY -= 2; 
				
			break;
			
			
			case 1: 	
				if (((gridX - 1 >= 0
					&& (GameBoard.boundMapData[gridX - 1][gridY] & 1) == 0)
					|| (gridX - 2 >= 0
					&& (GameBoard.tileLayerZ[gridX - 2][gridY] & 15) == 15)))
				{
					if (gridX - 2 >= 0 
						&& (GameBoard.boundMapData[gridX - 2][gridY] & 16) == 0) 
					{ 
						requestedState = 17; 
						direction = 4; 
						
						playAnimation(16, 0); 
						gridX -= 2; 
					}
				}
				
			break;
			
		}	
		
		// Runs even when no jump happened, checking the unchanged cell.
		if ((GameBoard.tileLayerZ[gridX][gridY] & 15) == 15
			|| (GameBoard.tileLayerZ[gridX - 1][gridY] & 15) == 15
			|| (GameBoard.tileLayerZ[gridX][gridY + 1] & 15) == 15
			|| (GameBoard.tileLayerZ[gridX - 1][gridY + 1] & 15) == 15) 
		{ health = 0; }
		
		else 
		{ startBlink(); }
	}
	
	
	
	/**
	 * Requests state 13, snaps the fixed-point position to the grid cell and plays one of two
	 * animations, 17 for directions 8 and 4, 15 for 2 and 1.
	 */
	public final void startStun()
	{
		requestedState = 13;
		
		fineY = gridX * 20 << 8; 
		fineX = gridY * 20 << 8;
		
		switch (direction) 
		{
			case 8: 	
				playAnimation(17, 0); 
			break;
			
			case 4: 	
				playAnimation(17, 0); 
			break;
			
			case 2: 	
				playAnimation(15, 0); 
			break;
			
			case 1: 	
				playAnimation(15, 0); 
			break;
		}
		
	}
	
	
	
	/**
	 * Places the sprite box relative to the camera. It is shifted left by a quarter of the
	 * sequence's X offset and up by three fifths of its Y offset, dividing before multiplying: a Y
	 * offset of 48 gives 48 / 5 * 3 = 27.
	 */
	public final void syncDrawPosition()
	{
		drawX = worldX - GameBoard.camX - (sharedAssets.getSeqOffsetX(animator.getAnimIndex()) >> 2);
		drawY = worldY - GameBoard.camY 
			- (sharedAssets.getSeqOffsetY(animator.getAnimIndex()) / 5 * 3);

		spriteX = drawX; 
		spriteY = drawY;
	}
	
	
	
	/**
	 * Sizes the reach grid so the current cell sits at its centre. With maxAmmo 4, originX =
	 * originY = 4, the grid is 9 by 9, gridOffsetX = gridX - 9 and gridOffsetY = gridY - 8. Cell
	 * (4, 4) then maps back to (gridX, gridY).
	 */
	private void computeReachable()
	{
		int originX = (maxAmmo << 1) + 1 >> 1;					
		anchorX = gridX;									
		int originY = (maxAmmo << 1) + 1 >> 1;					
		anchorY = gridY; 
		
		gridOffsetX = gridX - ((originX << 1) + 1); 			
		gridOffsetY = gridY - (originY << 1); 
		
		visited = new int[(maxAmmo << 1) + 1][(maxAmmo << 1) + 1][1]; 
		
		for (int i = 0; i < visited.length; i++)
		{
			for (int j = 0; j < visited[i].length; j++)
			{ visited[i][j][0] = -2; }
		}
			
		// Floods with the full budget, allowing maxAmmo - 2 hops over bit-16 cells. recomputeReach
		// then turns every flooded cell into -1 and traces the live budget.
		floodFillReach(originX, originY, maxAmmo, maxAmmo - 2);			
		recomputeReach();
	}
	
	
	
	/**
	 * Depth-first flood. A cell is rejected when the budget is spent, it is off the map, bit 16
	 * blocks it, or it was already reached with more budget left. Otherwise it stores the budget
	 * and recurses into each side whose edge bit is clear, or where a bit-16 cell lies two cells
	 * away while hops remain.
	 */
	private void floodFillReach(int fx, int fy, int fl, int hl)
	{		
		int steps = (fx << 1) + 1 + gridOffsetX;
		int dist = (fy << 1) + gridOffsetY;
		
		if (fl <= -1 || fx < 0 || fy < 0 || steps >= GameBoard.mapHeight
			|| dist >= GameBoard.mapWidth || fy > visited.length
			|| fx > visited.length) 
		{ return; }
		
		if (!((GameBoard.boundMapData[steps][dist] & 16) == 0)) 
		{ return; }

		// Revisits only improve a cell, which keeps the recursion finite: each cell is rewritten
		// at most once per budget value.
		if (!(fl >= visited[fx][fy][0]))
		{ return; }
		
		visited[fx][fy][0] = fl;
		
		if ((steps - 1 > 0
			&& (GameBoard.boundMapData[steps - 1][dist] & 1) == 0)
			|| (hl > 0 && steps - 2 > 0
			&& (GameBoard.tileLayerZ[steps - 2][dist] & 16) != 0)) 
		{ floodFillReach(fx - 1, fy, fl - 1, hl - 1); }
		
		if ((GameBoard.boundMapData[steps][dist] & 4) == 0
			|| (hl > 0 && steps + 2 < GameBoard.mapHeight
			&& (GameBoard.tileLayerZ[steps + 2][dist] & 16) != 0)) 
		{ floodFillReach(fx + 1, fy, fl - 1, hl - 1); }		
		
		if ((GameBoard.boundMapData[steps][dist] & 2) == 0
			|| (hl > 0 && dist - 2 > 0
			&& (GameBoard.tileLayerZ[steps][dist - 2] & 16) != 0)) 
		{ floodFillReach(fx, fy - 1, fl - 1, hl - 1); }		
		
		if ((dist + 1 < GameBoard.mapWidth
			&& (GameBoard.boundMapData[steps][dist + 1] & 8) == 0)
			|| (hl > 0 && dist + 2 < GameBoard.mapWidth
			&& (GameBoard.tileLayerZ[steps][dist + 2] & 16) != 0)) 
		{ floodFillReach(fx, fy + 1, fl - 1, hl - 1); }
	}
	
	
	
	/**
	 * Same flood as floodFillReach with the live budget. It may cross bit-16 cells only while
	 * requestedState is 3 or 7, so that field must be set before this runs.
	 */
	private void floodFillTrace(int hx, int hy, int hl)
	{
		int steps = (hx << 1) + 1 + gridOffsetX;
		int dist = (hy << 1) + gridOffsetY;
		
		if (hl <= -1 || hx < 0 || hy < 0 || steps >= GameBoard.mapHeight
			|| dist >= GameBoard.mapWidth || hy > visited.length
			|| hx > visited.length) 
		{ return; }
		
		if (!((GameBoard.boundMapData[steps][dist] & 16) == 0)) 
		{ return; }					
		
		if (!(hl >= visited[hx][hy][0])) 
		{ return; }
		
		visited[hx][hy][0] = hl;
		
		if ((steps - 1 > 0
			&& (GameBoard.boundMapData[steps - 1][dist] & 1) == 0) 
			|| ((requestedState == 3 || requestedState == 7) && (steps - 2 > 0
			&& (GameBoard.tileLayerZ[steps - 2][dist] & 16) != 0))) 
		{ floodFillTrace(hx - 1, hy, hl - 1); }	
		
		if ((GameBoard.boundMapData[steps][dist] & 4) == 0
			|| ((requestedState == 3 || requestedState == 7) && (steps + 2 < GameBoard.mapHeight
			&& (GameBoard.tileLayerZ[steps + 2][dist] & 16) != 0))) 
		{ floodFillTrace(hx + 1, hy, hl - 1); }		
		
		if ((GameBoard.boundMapData[steps][dist] & 2) == 0
			|| ((requestedState == 3 || requestedState == 7) && (dist - 2 > 0
			&& (GameBoard.tileLayerZ[steps][dist - 2] & 16) != 0)))
		{ floodFillTrace(hx, hy - 1, hl - 1); }		
		
		if ((dist + 1 < GameBoard.mapWidth
			&& (GameBoard.boundMapData[steps][dist + 1] & 8) == 0)
			|| ((requestedState == 3 || requestedState == 7) && (dist + 2 < GameBoard.mapWidth
			&& (GameBoard.tileLayerZ[steps][dist + 2] & 16) != 0))) 
		{ floodFillTrace(hx, hy + 1, hl - 1); }	
	}	
	
	
	
	/**
	 * The anchor terms cancel, leaving (gridX - gridOffsetX) >> 1. At the turn's start cell with
	 * maxAmmo 4 that is 9 >> 1 = 4, the grid centre. Requires visited to exist, which beginTurn's
	 * computeReachable provides.
	 */
	public final void recomputeReach()
	{
		int tx = (anchorX - (anchorX - gridX) - gridOffsetX) >> 1;				
		int ty = (anchorY - (anchorY - gridY) - gridOffsetY) >> 1;	
		
		// Marks cells reached earlier as -1 but leaves -2 cells, so the trace only ever writes
		// cells flooded at turn start.
		for (int i = 0; i < visited.length; i++)
		{
			for (int j = 0; j < visited[i].length; j++)
			{ if (visited[i][j][0] >= 0) { visited[i][j][0] = -1; } }
		}
		
		floodFillTrace(tx, ty, ammo);
	}
	
	
	
	public final void setTargetPoint(int tx, int ty)
	{
		hasTarget = true;
		targetX = tx; targetY = ty;
	}
	
	
	
	/**
	 * Starts a turn: sets the budget to count and saves position, frame, direction and state for
	 * restoreState. It then rebuilds the reach grid and applies state 3's two-move cost.
	 */
	public final void beginTurn(int count)
	{
		fineY = worldY << 8; 
		fineX = worldX << 8; 
		
		maxAmmo = count;
		ammo = maxAmmo;
		
		savedGridX = gridX;
		savedGridY = gridY;
		
		savedPixelX = worldX;
		savedPixelY = worldY;
		
		savedDepth = frame;
		savedDirection = direction;
		savedState = currentState;
		
		shotFired = false;
		
		computeReachable();
		
		if (savedState == 3)
		{
			ammoBackup = ammo;
			ammo -= 2;
			
			recomputeReach();
		}
	}
	
	
	
	/**
	 * Applies damage after item effects. Any subtype-11 item is dropped first. A subtype-6 item,
	 * on a roll of 0-100 at or under its chance, subtracts its damage value (30 against 50 gives
	 * 0) and is used up. Without one, a subtype-15 item on a successful roll is used up and blocks
	 * the hit entirely.
	 */
	public final void takeDamage(int receivedDamage, int damageType)
	{
		int slot = -1;
		int level = -1;
		
		if (findSlot(11) != -1) 
		{ clearSlot(findSlot(11)); }
		
		slot = findSlot(6);
		
		if (slot != -1) 
		{ level = inventory[slot]; }
		
		if (level != -1) 
		{
			int roll = GameCanvas.randomInRange(0, 100);
			
			if (roll <= ItemDatabase.items[level].getChance())
			{	
				int reduced = receivedDamage - ItemDatabase.items[level].getDamage();
				if (reduced <= 0) 
				{ reduced = 0; }
				
				receivedDamage = reduced; 
				clearSlot(slot);
			}
		}
		
		
		else
		{
			slot = findSlot(15); level = -1;
			
			if (slot != -1) 
			{ level = inventory[slot]; }
			
			if (level != -1)
			{
				int roll = GameCanvas.randomInRange(0, 100);
				
				if (roll <= ItemDatabase.items[level].getChance())
				{ clearSlot(slot); return; }
			}
		}
		
		// damageType -1 stores negative damage, so the subtraction below raises health; other
		// types blink.
		if (damageType == -1) 
		{ pendingDamage = -receivedDamage; }
		
		else
		{
			pendingDamage = receivedDamage;
			startBlink();
		}
		
		damageTimer = 0;
		health -= pendingDamage;
	}	
	
	
	
	/**
	 * Ignored when the number is outside frameTable or maps to -1. Otherwise it marks an animation
	 * running, starts it and applies the first movement share right away.
	 */
	private void playAnimation(int sequence, int repeatCount)
	{	
		if (sequence < frameTable.length && frameTable[sequence] != -1)
		{ 
			attacking = true;
			animator.startLoop(frameTable[sequence], repeatCount); 
			
			updateMovementSpeed();
			syncDrawPosition(); 
		}
	}
	
	
	
	/**
	 * Same as playAnimation but starts the sequence in reverse.
	 */
	private void playAnimationLoop(int startFrame, int loops)
	{
		if (startFrame < frameTable.length && frameTable[startFrame] != -1)
		{
			attacking = true;
			animator.startReverse(frameTable[startFrame], loops);
			
			updateMovementSpeed();
			syncDrawPosition();
		}
	}
	
	
	
	/**
	 * Returns the first slot whose item has the given subtype, or -1 when none does.
	 */
	public final int findSlot(int kind)
	{
		for (int s = 0; s < inventory.length; s++)
		{
			if (inventory[s] != -1) 
			{
				if (kind == ItemDatabase.items[inventory[s]].getSubType()) 
				{ return s; }				
			}
		}
		
		return -1;
	}
	
	
	
	public final void clearSlot(int slot) 
	{ inventory[slot] = -1; }
	
	
	
	/**
	 * Adds ticks to flags unless skipNextTick is set, in which case only that flag is cleared.
	 */
	public final void accumulateTicks(int ticks)
	{
		if (skipNextTick)
		{ skipNextTick = false; return; }
		
		flags += ticks;
	}
}
