/**
 * Places one typed object on the tile map and draws it from a horizontal strip of frames, cutting
 * out one frame with a clip rectangle. The constructor turns tile coordinates into world pixels at
 * 20 per tile and picks the frame count and anchor for each type. For some types it also writes
 * bits into the shared GameBoard vision and bound grids, which setBlocking and kill later change
 * again. Each draw call steps the frame index. update(g) paints a level-coloured shadow for three
 * types, and update() advances the effect animation that is shown once the object is dead.
 */
public final class MapObject extends Sprite {

	// image anchor: 0 draws from the top-left corner, 3 centres the image on its position
	private int drawMode = 0;
	public int tileX, tileY;
	public int timer = 0;
	public int hit, range, speed;
	/**
	 * Number of equal-width frames laid side by side in the image; types that do not set it keep
	 * 1, so a single frame spans the whole image.
	 */
	private int frameCount = 1;
	/**
	 * Index of the frame shown; draw shifts the image left by frame2 frame widths so the clip
	 * exposes that frame.
	 */
	public int frame2 = 0;
    /**
     * Draw-call counter for the looping types 32 and 91, wrapped at a multiple of frameCount.
     */
    private int count = 0;
	public boolean attacking = false;
	public boolean isHit = false;
	public boolean dead = false;
    public int priority = 0;
    public boolean visible = true;
    public boolean flag = false;
    /**
     * Last state passed to setBlocking; it starts false, which matches the vision bits the
     * constructor sets.
     */
    private boolean blocking = false;
    AnimationPlayer sprite;
    /**
     * Image width divided by frameCount; an image 100 wide with 5 frames gives 20.
     */
    private int frameWidth;

    
    public MapObject() {
        super();
    }
    
	/**
	 * Arguments come in row, column order. Unknown types match no case and keep the field
	 * defaults.
	 */
	public MapObject(int y, int x, int spriteType){
        super();
		tileX = x;
        tileY = y;
		this.spriteIndex = spriteType;
		
		dead = false;
        
		switch(spriteType) {
            
            case 21:
				
        		drawMode = 0;
				// Tiles are 20 px, so tile column 3 gives worldX 60 - 20 = 40.
				worldX = (tileX * 20) - 20;
				worldY = (tileY * 20) - GameCanvas.imageHeights[this.spriteIndex] + 10;
				frame = (tileY * 20);
				frameCount = 2;
                hit = 80;
				break;
			
			case 22:
				
        		drawMode = 0;

				worldX = (tileX * 20) - 20;
				worldY = (tileY * 20) - 20;
				frame = (tileY * 20) + 2;
				frameCount = 5;
                frame2 = 0;
				
                // Sets 0x04 on two cells of row tileY and 0x01 on the two cells below, so tileX +
                // 1 and tileY + 1 must lie inside the grid; setBlocking clears these same bits.
                GameBoard.visionMapData[tileY][tileX] |= 0x04;
                GameBoard.visionMapData[tileY][tileX + 1] |= 0x04;
                
                GameBoard.visionMapData[tileY + 1][tileX] |= 0x01;
                GameBoard.visionMapData[tileY + 1][tileX + 1] |= 0x01;
                hit = 40;
				break;
                
            case 23:
				
                drawMode = 0;

                worldX = (tileX * 20) - 20 - 2;
                worldY = (tileY * 20) - 60;
                frame = (tileY * 20) - 2;
                frameCount = 4;
                frame2 = 0;
				
                // Sets 0x02 on column tileX and 0x08 on column tileX - 1, in rows tileY - 1 and
                // tileY, so the tile cannot sit on row or column 0.
                GameBoard.visionMapData[tileY - 1][tileX] |= 0x02;
                GameBoard.visionMapData[tileY][tileX] |= 0x02;
                
                GameBoard.visionMapData[tileY - 1][tileX - 1] |= 0x08;
                GameBoard.visionMapData[tileY][tileX - 1] |= 0x08;
                range = 40;
                break;
                
            case 10000:
                // behaves as type 23, drawn further to the left
                this.spriteIndex = 23;

                worldX = (tileX * 20) - 20 - 6;
                worldY = (tileY * 20) - 60;
                frame = (tileY * 20) - 2;
                frameCount = 4;
                frame2 = 0;
				
                GameBoard.visionMapData[tileY - 1][tileX] |= 0x02;
                GameBoard.visionMapData[tileY][tileX] |= 0x02;
                
                GameBoard.visionMapData[tileY - 1][tileX - 1] |= 0x08;
                GameBoard.visionMapData[tileY][tileX - 1] |= 0x08;
                range = 40;
                break;
            
            case 32:
                
                drawMode = 0;
                worldX = ((tileX - 1) * 20 + 4);
                worldY = ((tileY - 1) * 20);
                frame = ((tileY - 1) * 20);
                frameCount = 6;
                frame2 = 0;
                break;

            case 26:
                frame = -10001;
                worldX = tileX * 20;
                worldY = tileY * 20;
                drawMode = 3;
                attacking = true;
                sprite = new AnimationPlayer(Unit.effectSprites);
                break;

            case 25:
                drawMode = 0;
                frameCount = 4;
                
                sprite = new AnimationPlayer(Unit.effectSprites);
                
                break;
            case 28:
                worldX = tileX * 20;
                worldY = tileY * 20 - 10;
                frame = worldY;
                drawMode = 3;
                GameBoard.boundMapData[tileY][tileX] += 16;
                break;
            case 27:
                drawMode = 0;
                frameCount = 16;
                sprite = new AnimationPlayer(Unit.effectSprites);
                break;
            case 92:
                worldX = tileX * 20;
                worldY = tileY * 20;
                frame = worldY;
                drawMode = 3;
                attacking = true;
                // kill subtracts this 16 again on every call, because it does not check dead.
                GameBoard.boundMapData[tileY][tileX] += 16;
                timer = 100;
                sprite = new AnimationPlayer(Unit.effectSprites);
                break;
            case 91:
                worldX = tileX * 20 - 10 - 2;
                worldY = tileY * 20 - 10 - 2;
                frame = -10001;
                frameCount = 2;
                break;
            case 19:
                drawMode = 0;
                worldX = (tileX * 20) - 10;
                worldY = (tileY * 20) - 50;
                frame = (tileY * 20);
                range = 60;
                break;

            case 20:
                drawMode = 0;
                worldX = (tileX * 20) - 10;
                worldY = (tileY * 20) - 40 - 6;
                frame = (tileY * 20);
                break;

		}
        // Runs for every type, unknown ones included, so spriteIndex must index the image tables.
        frameWidth = GameCanvas.imageWidths[this.spriteIndex] / frameCount;
	}
    
    public final void draw(GraphicsWrapper g) {
        if (visible) {

            int x = worldX + 20 - GameBoard.camX;
            int y = worldY - GameBoard.camY;

            // Anchor 3 centres the image, so the clip is centred on (x, y) as well; the other
            // anchor puts the clip's corner at (x, y).
            if (drawMode == 3) {
                g.setClip(x - frameWidth / 2, y - GameCanvas.imageHeights[this.spriteIndex] / 2, frameWidth, GameCanvas.imageHeights[this.spriteIndex]);
            } else {
                g.setClip(x, y, frameWidth, GameCanvas.imageHeights[this.spriteIndex]);
            }

            if (!dead) {
                // While blocking, these types step up one frame per draw call until frameCount - 1
                // (4 for type 22); otherwise they step back down to 0.
                if (spriteIndex == 22 || spriteIndex == 23) {
                    if (blocking) {
                        if (frame2 < (frameCount - 1)) {
                            frame2++;
                        }
                    } else {
                        if (frame2 > 0) {
                            frame2--;
                        }
                    }
                } else if (spriteIndex == 32) {
                    count++;
                    // count runs from 0 to 2 * frameCount - 1, so each frame is held for two
                    // calls; with 6 frames, count 7 shows frame 3.
                    if (count >= (frameCount << 1)) {
                        count = 0;
                    }
                    frame2 = count >> 1;
                } else if (spriteIndex == 91) {
                    count++;
                    // Each frame is held for four calls here; with 2 frames count runs 0 to 7, and
                    // counts 4 to 7 show frame 1.
                    if (count >= (frameCount << 2)) {
                        count = 0;
                    }
                    frame2 = count >> 2;
                }

                g.drawImageAnchored(GameCanvas.images[this.spriteIndex], x - frame2 * frameWidth, y, drawMode);

                if (spriteIndex == 21) {
                    // The two 80 px red bars start at x + 8, but this clip cuts them off at x +
                    // 72.
                    g.setClip(x, y, 72, GameCanvas.imageHeights[this.spriteIndex]);
                    g.setColor(0xff0000);
                    g.fillRect(x + 8, y + 25, 80, 2);
                    g.fillRect(x + 8, y + 28, 80, 2);

                    g.setClip(x + 60, y, frameWidth, GameCanvas.imageHeights[this.spriteIndex]);
                    // Redraws the strip through a clip 60 px to the right, which shows the frame
                    // after frame2 there.
                    g.drawImageAnchored(GameCanvas.images[this.spriteIndex], x - (frame2 + 1) * frameWidth + 60, y, drawMode);
                } else if (spriteIndex == 19) {
                    // The clip is extended 80 px downward to fit two 2 px wide red bars at x + 7
                    // and x + 11.
                    g.setClip(x + 7, y + 10, frameWidth, GameCanvas.imageHeights[this.spriteIndex] + 80);
                    g.setColor(0xff0000);
                    g.fillRect(x + 7, y + 10, 2, 80);
                    g.fillRect(x + 11, y + 10, 2, 80);
                }
            }

            // After kill, the effect animation takes the place of the image, clipped to a box
            // centred on (x, y) whose size comes from the offsets of the current sequence.
            if (dead && sprite != null) {
                short width = Unit.effectSprites.getSeqOffsetX(sprite.getAnimIndex());
                short height = Unit.effectSprites.getSeqOffsetY(sprite.getAnimIndex());
                int left = x - width / 2;
                int top = y - height / 2;
                g.setClip(left, top, width, height);
                sprite.setOffset(left, top);
                sprite.draw(g);
            }
        }
	}
    
    /**
     * Only types 32, 28 and 92 draw a shadow here; every other type draws nothing.
     */
    public final void update(GraphicsWrapper g) {
        if (visible) {
            
            if (spriteIndex == 32) {
                
                int x = worldX + 20 - GameBoard.camX;
                // The shadow ellipse starts 13 px below the object's top, is half the image
                // height, and is drawn with a full 0 to 360 sweep.
                int y = (worldY) - GameBoard.camY + 13;

                g.setClip(x, y, frameWidth, GameCanvas.imageHeights[this.spriteIndex]);
                g.setColor(Constants.LEVELS_SHADOW_COLOR[GameBoard.currentLevel]);
                g.fillCircle(x, y, frameWidth, GameCanvas.imageHeights[this.spriteIndex] / 2, 0, 360);
                

            } else if (spriteIndex == 28) {
                // Unlike draw, this type gets no 20 px shift; its shadow box sits 5 px right of
                // and 2 px below the world position.
                int x = worldX - GameBoard.camX + 5;
                int y = (worldY) - GameBoard.camY + 2;

                g.setClip(x, y, frameWidth + 4, GameCanvas.imageHeights[this.spriteIndex]);
                g.setColor(Constants.LEVELS_SHADOW_COLOR[GameBoard.currentLevel]);
                g.fillRect(x, y, frameWidth + 4, GameCanvas.imageHeights[this.spriteIndex] / 2);

            } else if (spriteIndex == 92) {

                // Shifted left by half a frame to line up with the centred anchor that draw uses
                // for this type.
                int x = worldX + 20 - GameBoard.camX - frameWidth / 2;
                int y = worldY - GameBoard.camY;

                g.setClip(x, y, frameWidth, GameCanvas.imageHeights[this.spriteIndex]);
                g.setColor(Constants.LEVELS_SHADOW_COLOR[GameBoard.currentLevel]);
                g.fillCircle(x, y, frameWidth, GameCanvas.imageHeights[this.spriteIndex] / 2, 0, 360);
            }
        }
    }
    
    /**
     * Setting dead makes draw show the effect animation in place of the image.
     */
    public final void kill() {
        dead = true;

        if (spriteIndex == 92) {
            // Takes back the 16 the constructor added to the bound grid for this type.
            GameBoard.boundMapData[tileY][tileX] -= 16;
        }
        attacking = isHit = false;
    }

    /**
     * Acts only when the state changes, so repeated calls do not repeat the writes. Raising clears
     * the vision bits the constructor set, and lowering sets them again. Type 22 uses its row
     * layout, and every other type uses the type 23 layout.
     */
    public final void setBlocking(boolean up) {
        if (up != blocking) {
            if (!up) {
                if (spriteIndex == 22) {
                    GameBoard.visionMapData[tileY][tileX] |= 0x04;
                    GameBoard.visionMapData[tileY][tileX + 1] |= 0x04;

                    GameBoard.visionMapData[tileY + 1][tileX] |= 0x01;
                    GameBoard.visionMapData[tileY + 1][tileX + 1] |= 0x01;
                } else {
                    GameBoard.visionMapData[tileY - 1][tileX] |= 0x02;
                    GameBoard.visionMapData[tileY][tileX] |= 0x02;

                    GameBoard.visionMapData[tileY - 1][tileX - 1] |= 0x08;
                    GameBoard.visionMapData[tileY][tileX - 1] |= 0x08;
                }
            } else {
                if (spriteIndex == 22) {
                    GameBoard.visionMapData[tileY][tileX] &= ~0x04;
                    GameBoard.visionMapData[tileY][tileX + 1] &= ~0x04;

                    GameBoard.visionMapData[tileY + 1][tileX] &= ~0x01;
                    GameBoard.visionMapData[tileY + 1][tileX + 1] &= ~0x01;
                } else {
                    GameBoard.visionMapData[tileY - 1][tileX] &= ~0x02;
                    GameBoard.visionMapData[tileY][tileX] &= ~0x02;
                    
                    GameBoard.visionMapData[tileY - 1][tileX - 1] &= ~0x08;
                    GameBoard.visionMapData[tileY][tileX - 1] &= ~0x08;

                }
            }
        }
        blocking = up;
    }

    /**
     * Steps the effect animation, which only types 25, 26, 27 and 92 create.
     */
    public final void update() {
        if (sprite != null) {
            sprite.advance();
        }
    }
	
	
}
