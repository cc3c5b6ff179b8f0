/**
 * Moves a grid-based sprite through a small state machine that turns inputs into step and edge
 * animations. It tracks a fixed-point pixel position and a map of the cells still reachable with
 * the remaining moves. update(int) runs once per tick and promotes nextState, and tryMove or the
 * enter methods choose the next state and start an animation. Each new frame of that animation
 * then drives computeSpeed and updatePosition. setRange snapshots the position and builds
 * distanceMap, reset restores that snapshot, and refreshDistances refills the map after each move.
 */
public final class Player2 extends PositionedSprite {
	public static ResourceLoader loader;
	
	public Animation animation;
	private byte[] animTable;
	/**
	 * Maps animation slots to loader sequence ids; setDirection reads slots at a direction index
	 * plus 10, 26 or 30, and the enter methods read slots at plus 0, 18 or 22.
	 */
	private static final byte[] ANIM_INDEX_TABLE = new byte[] { 6, 7, 9, 8, 19, 20, 10, 1, 21, 0, 28, 29, 31, 30, 17, 13, 11, 15, 18, 14, 12, 16, 75, 74, 72, 73, 65, 63, 62, 64, 77, 78, 80, 79 };
	public boolean animating = false;
	private int tileWidth = 20;
	private int tileHeight = 20;
	private int stepX = tileWidth / 10;
	private int stepY = tileHeight / 10;
	public int range = 4;
	public int movesLeft = 4;
	public byte[][][] distanceMap;
	public int originX = 0;
	public int originY = 0;
	public int homeX;
	public int homeY;
	private int incX = 0;
	private int incY = 0;
	public int savedX;
	public int savedY;
	private int savedPixelX;
	private int savedPixelY;
	private int savedPixelZ;
	private int savedDirection;
	private int savedMode;
	public int direction = 0;
	public boolean hasTarget = false;
	private int drawX;
	private int drawY;
	private int screenX;
	private int screenY;
	// Pixel positions in 8-bit fixed point
	private int fixedX = 0;
	private int fixedY = 0;
	public int tileX;
	public int tileY;
	private int slideOffset = 0;
	public int damage = -1;
	public int idleTimer = 10;
	/**
	 * These three are static, so all instances share them, and each constructor call resets them.
	 */
	private static int previousState = 0;
	public static int currentState = 1;
	public static int nextState = 1;
	public int health = 500;
	public int energy = 500;
	public int attackCount = 0;
	public int jumps = 2;
	public int flickerTimer = 0;
	public int[] pathNodes = null;
	public int targetIndex = -1;
	public boolean exploding = false;
	public boolean resetRequested = false;
	public boolean collapsed = false;
	public boolean falling = false;
	public ShuffleBag bag;

	public Player2() {
	}

	public Player2(int column, int row, int layer, int direction) {
		tileY = row;
		tileX = column;
		// tileY feeds the X pixel axis and tileX feeds the Y axis, at ten pixels per tile; the
		// fixed-point copies carry 8 fraction bits, so row 3 gives posX 30 and fixedX 7680.
		posX = row * 10;
		posY = column * 10;
		depth = layer * 10;
		fixedX = row * 10 << 8;
		fixedY = column * 10 << 8;
		this.direction = direction;
		previousState = 0;
		currentState = 1;
		nextState = 1;
		state = 0;
		animTable = ANIM_INDEX_TABLE;
		if (animation == null) {
			animation = new Animation(loader);
		}
		updatePosition();
		bag = GameCanvas.spawnPool;
	}

	public final void draw(GraphicsWrapper graphics) {
		graphics.setClip(screenX, screenY, loader.getWidth(animation.getFrameValue()), loader.getHeight(animation.getFrameValue()));
		// While flickerTimer runs, the sprite is drawn only when the count mod 4 is 1 or 2, so it
		// alternates two shown and two hidden draws.
		if (flickerTimer > 0) {
			if (flickerTimer % 4 != 0 && flickerTimer % 4 != 3) {
				animation.setPosition(drawX, drawY);
				animation.draw(graphics);
			}
			flickerTimer--;
			return;
		}
		animation.setPosition(drawX, drawY);
		animation.draw(graphics);
	}

	public final void update(GraphicsWrapper graphics) {
		if (health > 0) {
			graphics.setClip(screenX, screenY, loader.getWidth(animation.getFrameValue()), loader.getHeight(animation.getFrameValue()));
			graphics.setColor(GameConstants.colorValues[GameLevel.levelIndex]);
			// The ellipse sits 5 pixels right of posX and is shifted by slideOffset.
			if (nextState != 2 && nextState != 14 && currentState != 12) {
				graphics.fillArc(posX + 10 - 5 - GameLevel.scrollX + slideOffset, posY - GameLevel.scrollY - 2, 10, 5, 0, 360);
			}
		}
	}

	private void updateAnimation() {
		if (animating) {
			animation.advance();
			// Movement is applied once per frame, on the tick where the frame changed (sub index
			// 0), and not on the ticks that hold it.
			if (animation.getSubIndex() == 0 && animation.isRunning()) {
				computeSpeed();
				updatePosition();
			}
			if (!animation.isRunning()) {
				animating = false;
				slideOffset = 0;
			}
		}
	}

	// Advances the state machine; input is the requested move direction
	public final void update(int input) {
		previousState = currentState;
		// nextState is promoted here, so state changes made by tryMove or the enter methods during
		// this call take effect on the next call.
		currentState = nextState;
		if (nextState == currentState) {
			switch (currentState) {
			case 1:
			case 2:
				setDirection(direction);
				if (tryMove(input)) {
					refreshDistances();
					GameLevel.anyThreat();
					GameLevel.markReachable(10);
					return;
				}
				break;
			case 4:
				setDirection(direction);
				break;
			case 6:
				updateAnimation();
				if (!animating) {
					// When the step animation ends, a waiting script or an accepted next move
					// keeps the walk going; otherwise the state falls back to 1, unless tryMove
					// just chose state 9.
					if (GameLevel.scriptWaiting || tryMove(input)) {
						refreshDistances();
						GameLevel.anyThreat();
						GameLevel.markReachable(10);
						return;
					}
					if (nextState != 9) {
						nextState = 1;
						return;
					}
				}
				break;
			case 9:
			case 14:
				updateAnimation();
				if (!animating) {
					if (currentState == 14) {
						falling = true;
					}
					nextState = 2;
					return;
				}
				break;
			case 10:
			case 11:
			case 15:
				updateAnimation();
				if (!animating) {
					if (currentState == 15) {
						resetRequested = true;
					}
					nextState = 1;
					return;
				}
				break;
			case 12:
				updateAnimation();
				if (!animating) {
					nextState = previousState;
					return;
				}
				break;
			case 13:
				if (animating) {
					updateAnimation();
					return;
				}
				break;
			}
		}
	}

	public final void resetFlags() {
		resetRequested = false;
		falling = false;
		attackCount = 2;
		jumps = 2;
	}

	/**
	 * Increments are in 1/256 pixel. In state 6, an N-frame sequence played twice gets 2N calls of
	 * 5120/(2N), about 5120 in all, which is 20 pixels or one step: N = 8 gives 320 per call.
	 */
	private void computeSpeed() {
		incX = 0;
		incY = 0;
		switch (nextState) {
		case 6:
			incX = 5120 / ((loader.getFrameCount(animation.getFrameValue())) << 1);
			incY = 5120 / ((loader.getFrameCount(animation.getFrameValue())) << 1);
			break;
		case 9:
			if (animation.getFrameIndex() > 0) {
				if ((GameLevel.walls[tileX][tileY] != -1 && direction == 8)
						|| (GameLevel.walls[tileX][tileY + 1] != -1 && direction == 2)) {
					incX = -(1536 / (loader.getFrameCount(animation.getFrameValue()) - 1));
					incY = -(1536 / (loader.getFrameCount(animation.getFrameValue()) - 1));
				} else {
					incX = -(2048 / (loader.getFrameCount(animation.getFrameValue()) - 1));
					incY = -(2048 / (loader.getFrameCount(animation.getFrameValue()) - 1));
				}
			}
			if (animation.isAtEnd()) {
				slideOffset = -128;
			} else {
				slideOffset = 0;
			}
			break;
		case 10:
			if (animation.getFrameIndex() > 0) {
				if ((GameLevel.walls[tileX][tileY] != -1 && direction == 8)
						|| (GameLevel.walls[tileX][tileY + 1] != -1 && direction == 2)) {
					incX = 1536 / (loader.getFrameCount(animation.getFrameValue()) - 1);
					incY = 1536 / (loader.getFrameCount(animation.getFrameValue()) - 1);
				} else {
					incX = 2048 / (loader.getFrameCount(animation.getFrameValue()) - 1);
					incY = 2048 / (loader.getFrameCount(animation.getFrameValue()) - 1);
				}
			}
			if (animation.isAtStart()) {
				slideOffset = -128;
			} else {
				slideOffset = 0;
			}
		}
		// Direction 1 lowers Y and 4 raises it, 8 raises X and 2 lowers it; depth then follows
		// posY.
		if (direction == 1) {
			fixedY -= incY;
			posY = fixedY >> 8;
		} else if (4 == direction) {
			fixedY += incY;
			posY = fixedY >> 8;
		} else if (8 == direction) {
			fixedX += incX;
			posX = fixedX >> 8;
		} else if (2 == direction) {
			fixedX -= incX;
			posX = fixedX >> 8;
		}
		depth = posY;
	}

	/**
	 * Returns true only when a step is committed; blocked, edge and out-of-moves cases return
	 * false but may still change nextState and the animation. Bits 1, 2, 4 and 8 start an edge
	 * animation and reverse direction, and bit 16 on the target cell blocks the step.
	 */
	private boolean tryMove(int input) {
		switch (input) {
		case 1:
			// In state 2, pressing the facing direction starts the reversed animation into state
			// 10; any other direction does nothing.
			if (currentState == 2) {
				if (direction == 1) {
					nextState = 10;
					startWindUp(14, 0);
				}
				return false;
			}
			if (tileX - 1 >= 0 && (GameLevel.edgeFlags[tileX - 1][tileY] & 1) != 0) {
				nextState = 9;
				fixedY = tileX * 10 << 8;
				startAnimation(16, 0);
				direction = 4;
				return false;
			}
			if (tileX - stepY >= 0 && (GameLevel.edgeFlags[tileX - stepY][tileY] & 16) != 0) {
				return false;
			}
			if (movesLeft <= 0) {
				setDirection(direction);
				return false;
			}
			// The fixed-point Y is set to the current tile before the move, for example tileX 6
			// gives 60 << 8 = 15360, so rounding from earlier steps is not carried over.
			fixedY = tileX * 10 << 8;
			tileX -= stepY;
			if (direction != 1) {
				setDirection(1);
			}
			nextState = 6;
			// Repeat 1 plays the walk sequence twice, which matches the 2N split in computeSpeed.
			startAnimation(6, 1);
			movesLeft--;
			return true;
		case 2:
			if (currentState == 2) {
				if (direction == 2) {
					nextState = 10;
					startWindUp(15, 0);
				}
				return false;
			}
			if ((GameLevel.edgeFlags[tileX][tileY] & 2) != 0) {
				nextState = 9;
				fixedX = tileY * 10 << 8;
				startAnimation(17, 0);
				direction = 8;
				return false;
			}
			if (tileY - stepX >= 0 && (GameLevel.edgeFlags[tileX][tileY - stepX] & 16) != 0) {
				return false;
			}
			if (movesLeft <= 0) {
				setDirection(direction);
				return false;
			}
			fixedX = tileY * 10 << 8;
			tileY -= stepX;
			if (direction != 2) {
				setDirection(2);
			}
			nextState = 6;
			slideOffset = -2;
			startAnimation(7, 1);
			movesLeft--;
			return true;
		case 4:
			if (currentState == 2) {
				if (direction == 4) {
					nextState = 10;
					startWindUp(16, 0);
				}
				return false;
			}
			if ((GameLevel.edgeFlags[tileX][tileY] & 4) != 0) {
				nextState = 9;
				fixedY = tileX * 10 << 8;
				startAnimation(14, 0);
				direction = 1;
				return false;
			}
			if (tileX + stepY < GameLevel.mapHeight && (GameLevel.edgeFlags[tileX + stepY][tileY] & 16) != 0) {
				return false;
			}
			if (movesLeft <= 0) {
				setDirection(direction);
				return false;
			}
			fixedY = tileX * 10 << 8;
			tileX += stepY;
			if (direction != 4) {
				setDirection(4);
			}
			nextState = 6;
			startAnimation(8, 1);
			movesLeft--;
			return true;
		case 8:
			if (currentState == 2) {
				if (direction == 8) {
					nextState = 10;
					startWindUp(17, 0);
				}
				return false;
			}
			if ((GameLevel.edgeFlags[tileX][tileY + 1] & 8) != 0) {
				nextState = 9;
				fixedX = tileY * 10 << 8;
				startAnimation(15, 0);
				direction = 2;
				return false;
			}
			if (tileY + stepX < GameLevel.mapWidth && (GameLevel.edgeFlags[tileX][tileY + stepX] & 16) != 0) {
				return false;
			}
			if (movesLeft <= 0) {
				setDirection(direction);
				return false;
			}
			fixedX = tileY * 10 << 8;
			tileY += stepX;
			if (direction != 8) {
				setDirection(8);
			}
			nextState = 6;
			slideOffset = 2;
			startAnimation(9, 1);
			movesLeft--;
			return true;
		default:
			return false;
		}
	}

	public final void reset() {
		movesLeft = range;
		tileX = savedX;
		tileY = savedY;
		posX = savedPixelX;
		posY = savedPixelY;
		depth = savedPixelZ;
		nextState = savedMode;
		fixedY = posY << 8;
		fixedX = posX << 8;
		setDirection(savedDirection);
		updatePosition();
		refreshDistances();
	}

	public final void setDirection(int direction) {
		// Codes other than 1, 2, 4 and 8 leave direction and animation unchanged, but slideOffset
		// and the screen position are still reset.
		if (direction == 2 || direction == 4 || direction == 1 || direction == 8) {
			int index = toDirectionIndex(direction);
			this.direction = direction;
			switch (currentState) {
			case 6:
			case 1:
				animation.playOnce(animTable[index + 10], true);
				break;
			case 2:
				animation.playOnce(animTable[index + 26], true);
				break;
			case 4:
				animation.playOnce(animTable[index + 30], true);
				break;
			}
		}
		slideOffset = 0;
		updatePosition();
	}

	public static void enterChase() {
		nextState = 4;
	}

	public static void enterIdle() {
		nextState = 1;
	}

	public final void enterDeath() {
		nextState = 14;
		startAnimation(toDirectionIndex(direction) + 18, 2);
	}

	public final void enterAttack(int target) {
		nextState = 15;
		startAnimation(toDirectionIndex(direction) + 22, 0);
		hasTarget = true;
		targetIndex = target;
		refreshDistances();
	}

	public final void enterSpecial() {
		nextState = 11;
		startAnimation(toDirectionIndex(direction) + 0, 3);
		exploding = true;
	}

	public final void enterHit() {
		nextState = 13;
		startAnimation(4, 0);
	}

	public final void updatePosition() {
		// The anchor is a quarter of the frame width left of the position and three fifths of its
		// height above it: a 40-pixel-high frame gives 40 / 5 * 3 = 24.
		screenX = posX - GameLevel.scrollX - (loader.getWidth(animation.getFrameValue()) >> 2);
		screenY = posY - GameLevel.scrollY - (loader.getHeight(animation.getFrameValue()) / 5) * 3;
		drawX = screenX;
		drawY = screenY;
	}

	// Spreads the remaining move cost over reachable cells, stopping at walls given by the edge flags
	private void floodFill(byte x, byte y, byte cost) {
		while (true) {
			// Map cell (x, y) stands for grid cell (2x + 1 + originX, 2y + originY), so
			// neighbouring map cells are two grid steps apart.
			byte tokenX = (byte) ((x << 1) + 1 + originX);
			byte tokenY = (byte) ((y << 1) + originY);
			if (cost <= -1 || x < 0 || y < 0 || tokenX >= GameLevel.mapHeight || tokenY >= GameLevel.mapWidth || y > distanceMap.length || x > distanceMap.length || (GameLevel.edgeFlags[tokenX][tokenY] & 16) != 0) {
				return;
			}
			// A cell that already holds a higher cost is left alone; a cell with an equal cost is
			// entered again.
			if (cost < distanceMap[x][y][0]) {
				return;
			}
			distanceMap[x][y][0] = cost;
			// Bit 1 on grid row tokenX - 1 blocks x - 1, bit 4 blocks x + 1, bit 2 blocks y - 1,
			// and bit 8 on the next column blocks y + 1.
			if (tokenX - 1 > 0 && (GameLevel.edgeFlags[tokenX - 1][tokenY] & 1) == 0) {
				floodFill((byte) (x - 1), y, (byte) (cost - 1));
			}
			if ((GameLevel.edgeFlags[tokenX][tokenY] & 4) == 0) {
				floodFill((byte) (x + 1), y, (byte) (cost - 1));
			}
			if ((GameLevel.edgeFlags[tokenX][tokenY] & 2) == 0) {
				floodFill(x, (byte) (y - 1), (byte) (cost - 1));
			}
			// The y + 1 direction is handled by this loop rather than by a call, with the cost one
			// lower per cell.
			if (tokenY + 1 >= GameLevel.mapWidth || (GameLevel.edgeFlags[tokenX][tokenY + 1] & 8) != 0) {
				break;
			}
			cost--;
			y++;
		}
	}

	private void refreshDistances() {
		// homeX cancels out, leaving (tileX - originX) >> 1: with range 4 and tileX 10, originX is
		// 1 and startX is 4, the map centre.
		byte startX = (byte) ((homeX - (homeX - tileX)) - originX >> 1);
		byte startY = (byte) ((homeY - (homeY - tileY)) - originY >> 1);
		for (int i = 0; i < distanceMap.length; i++) {
			for (int j = 0; j < distanceMap[i].length; j++) {
				// Only non-negative cells are reset, so -2 marks cells that no fill has reached
				// since setRange.
				if (distanceMap[i][j][0] >= 0) {
					distanceMap[i][j][0] = -1;
				}
			}
		}
		floodFill(startX, startY, (byte) movesLeft);
	}

	public final void setRange(int range) {
		fixedY = posY << 8;
		fixedX = posX << 8;
		this.range = range;
		movesLeft = range;
		savedX = tileX;
		savedY = tileY;
		savedPixelX = posX;
		savedPixelY = posY;
		savedPixelZ = depth;
		savedDirection = direction;
		savedMode = currentState;
		hasTarget = false;
		// ((2r + 1) >> 1) equals r, the map centre; originX and originY put that centre on the
		// current tile, so range 4 gives a 9 by 9 map.
		byte halfX = (byte) ((range << 1) + 1 >> 1);
		homeX = tileX;
		homeY = tileY;
		byte halfY = (byte) ((range << 1) + 1 >> 1);
		originX = tileX - ((halfX << 1) + 1);
		originY = tileY - (halfY << 1);
		distanceMap = (byte[][][]) null;
		GraphicsWrapper.runGarbageCollector();
		distanceMap = new byte[(range << 1) + 1][(range << 1) + 1][1];
		for (int i = 0; i < distanceMap.length; i++) {
			for (int j = 0; j < distanceMap[i].length; j++) {
				distanceMap[i][j][0] = -2;
			}
		}
		// The first fill with the full range marks the cells it reaches; refreshDistances then
		// clears them to -1 and refills from the current tile.
		floodFill(halfX, halfY, (byte) range);
		refreshDistances();
	}

	public final void applyDamage(int amount, int sign) {
		if (sign == -1) {
			// A sign of -1 makes damage negative, so health rises by amount and no flicker starts.
			damage = -amount;
		} else {
			damage = amount;
			flickerTimer = 18;
		}
		idleTimer = 0;
		health -= damage;
	}

	private void startAnimation(int index, int repeat) {
		// Slots past the table or holding -1 start nothing and leave animating and the current
		// animation unchanged.
		if (index >= animTable.length || animTable[index] == -1) {
			return;
		}
		animating = true;
		// repeat extra passes follow the first one, because playLoop stops only after its loop
		// count drops below zero.
		animation.playLoop(animTable[index], repeat);
		computeSpeed();
		updatePosition();
	}

	private void startWindUp(int index, int repeat) {
		if (index >= animTable.length || animTable[index] == -1) {
			return;
		}
		animating = true;
		animation.playReverse(animTable[index], 0);
		computeSpeed();
		updatePosition();
	}

	public final void addPoints(int points) {
		state += points;
	}
}
