/**
 * Holds one placed level object (an obstacle, effect or marker), turning a grid row, column and
 * type code into a pixel position, draw depth, frame strip and, for some types, flags in the
 * shared Level grids. The constructor sets everything per type, and draw both paints the object
 * and advances its frame, so animation speed follows the draw rate. drawHighlight paints an extra
 * colored shape for a few types. setReverse and kill change the Level grid flags the constructor
 * set. updateSprite drives the effect animation that draw shows once the object is dead.
 */
public final class LevelObject extends Actor {
    public AnimationPlayer sprite;
    /**
     * 3 makes draw clip a frame-sized box centered on the anchor point; 0 clips from the anchor as
     * the top-left corner. The value is also passed to drawImage.
     */
    private int alignMode = 0;
    public int row = 0;
    public int col = 0;
    private int frameCount = 1;
    public int frameIndex = 0;
    /**
     * Width of one frame in the horizontal sprite strip; set once in the constructor from the
     * sprite width and frameCount.
     */
    private int frameWidth;
    /**
     * Draw-call counter that types 32 and 91 turn into a frameIndex.
     */
    private int frameTick = 0;
    public boolean floating = false;
    public boolean active = false;
    public boolean dead = false;
    public boolean visible = true;
    public boolean solid = false;
    public int lifetime = 0;
    public int health = 0;
    public int score = 0;
    public int delay = 0;
    public int points = 0;
    public boolean reverse = false;

    public LevelObject() {
    }

    /**
     * Grid cells are 20 pixels wide, so positions are cell multiples plus per-type offsets. For
     * example, type 19 at row 5, col 3 gives pixelX 3*20-10 = 50, pixelY 5*20-50 = 50 and depth
     * 100. Types 25 and 27 get no position here. Types 22, 23 and 10000 index neighbouring cells,
     * so they need row and col far enough from the grid edge.
     */
    public LevelObject(int row, int col, int type) {
        this.row = row;
        this.col = col;
        this.spriteId = type;
        this.dead = false;
        switch(type) {
            case 19:
                this.alignMode = 0;
                this.pixelX = this.col * 20 - 10;
                this.pixelY = this.row * 20 - 50;
                this.depth = 20 * this.row;
                this.delay = 60;
                break;
            case 20:
                this.alignMode = 0;
                this.pixelX = this.col * 20 - 10;
                this.pixelY = this.row * 20 - 40 - 6;
                this.depth = 20 * this.row;
                break;
            case 21:
                this.alignMode = 0;
                this.pixelX = this.col * 20 - 20;
                this.pixelY = this.row * 20 - Assets.spriteHeights[type] + 10;
                this.depth = 20 * this.row;
                this.health = 80;
                this.frameCount = 2;
                break;
            case 22:
                this.alignMode = 0;
                this.pixelX = this.col * 20 - 20;
                this.pixelY = this.row * 20 - 20;
                this.depth = 20 * this.row + 2;
                this.frameCount = 5;
                this.frameIndex = 0;
                // Type 22 sets bit 4 on its two top cells and bit 1 on the two cells below;
                // setReverse clears and restores these exact bits.
                Level.paletteData[this.row][this.col] = (byte)(Level.paletteData[this.row][this.col] | 4);
                Level.paletteData[this.row][this.col + 1] = (byte)(Level.paletteData[this.row][this.col + 1] | 4);
                Level.paletteData[this.row + 1][this.col] = (byte)(Level.paletteData[this.row + 1][this.col] | 1);
                Level.paletteData[this.row + 1][this.col + 1] = (byte)(Level.paletteData[this.row + 1][this.col + 1] | 1);
                this.health = 40;
                break;
            case 23:
                this.alignMode = 0;
                this.pixelX = this.col * 20 - 20 - 2;
                this.pixelY = this.row * 20 - 60;
                this.depth = 20 * this.row - 2;
                this.frameCount = 4;
                this.frameIndex = 0;
                // Type 23 sets bit 2 on its own column and bit 8 on the column to its left, over
                // this row and the one above; setReverse uses the same cells.
                Level.paletteData[this.row - 1][this.col] = (byte)(Level.paletteData[this.row - 1][this.col] | 2);
                Level.paletteData[this.row][this.col] = (byte)(Level.paletteData[this.row][this.col] | 2);
                Level.paletteData[this.row - 1][this.col - 1] = (byte)(Level.paletteData[this.row - 1][this.col - 1] | 8);
                Level.paletteData[this.row][this.col - 1] = (byte)(Level.paletteData[this.row][this.col - 1] | 8);
                this.delay = 40;
                break;
            case 25:
                this.alignMode = 0;
                this.frameCount = 4;
                this.sprite = new AnimationPlayer(Unit.effectSprites);
                break;
            case 26:
                this.pixelX = this.col * 20;
                this.pixelY = this.row * 20;
                this.depth = -10001;
                this.alignMode = 3;
                this.floating = true;
                this.sprite = new AnimationPlayer(Unit.effectSprites);
                break;
            case 27:
                this.alignMode = 0;
                this.frameCount = 16;
                this.sprite = new AnimationPlayer(Unit.effectSprites);
                break;
            case 28:
                this.pixelX = this.col * 20;
                this.pixelY = this.row * 20 - 10;
                this.depth = this.pixelY;
                this.alignMode = 3;
                // Raises this cell's object-map value by 16; the following default only breaks.
                Level.objectMap[this.row][this.col] += 16;
            default:
                break;
            case 32:
                this.pixelX = (this.col - 1) * 20 + 4;
                this.pixelY = (this.row - 1) * 20;
                this.depth = this.pixelY;
                this.alignMode = 0;
                this.frameCount = 6;
                this.frameIndex = 0;
                break;
            case 91:
                this.pixelX = this.col * 20 - 10 - 2;
                this.pixelY = this.row * 20 - 10 - 2;
                this.depth = -10001;
                this.frameCount = 2;
                break;
            case 92:
                this.pixelX = this.col * 20;
                this.pixelY = this.row * 20;
                this.depth = this.pixelY;
                this.alignMode = 3;
                this.floating = true;
                // kill subtracts this same 16 again for type 92.
                Level.objectMap[this.row][this.col] += 16;
                this.lifetime = 100;
                this.sprite = new AnimationPlayer(Unit.effectSprites);
                break;
            case 10000:
                // variant of type 23, shifted further left
                this.spriteId = 23;
                this.pixelX = this.col * 20 - 20 - 6;
                this.pixelY = this.row * 20 - 60;
                this.depth = 20 * this.row - 2;
                this.frameCount = 4;
                this.frameIndex = 0;
                Level.paletteData[this.row - 1][this.col] = (byte)(Level.paletteData[this.row - 1][this.col] | 2);
                Level.paletteData[this.row][this.col] = (byte)(Level.paletteData[this.row][this.col] | 2);
                Level.paletteData[this.row - 1][this.col - 1] = (byte)(Level.paletteData[this.row - 1][this.col - 1] | 8);
                Level.paletteData[this.row][this.col - 1] = (byte)(Level.paletteData[this.row][this.col - 1] | 8);
                this.delay = 40;
                break;
        }

        // Computed after the switch so type 10000 uses sprite 23's width. Types that set no
        // frameCount keep 1, so the frame is the whole sprite width. Example: a strip 100 wide
        // with frameCount 5 gives a frameWidth of 20.
        this.frameWidth = Assets.spriteWidths[this.spriteId] / this.frameCount;
    }

    public final void draw(Painter painter) {
        if(this.visible) {
            // The +20 offset matches the one drawHighlight uses; the scroll values turn level
            // coordinates into screen coordinates.
            int x = this.pixelX + 20 - Level.scrollX;
            int y = this.pixelY - Level.scrollY;
            // centered objects clip around their anchor point
            if(this.alignMode == 3) {
                painter.setClip(x - this.frameWidth / 2, y - Assets.spriteHeights[this.spriteId] / 2, this.frameWidth, Assets.spriteHeights[this.spriteId]);
            } else {
                painter.setClip(x, y, this.frameWidth, Assets.spriteHeights[this.spriteId]);
            }
            if(!this.dead) {
                switch(this.spriteId) {
                    case 22:
                    case 23:
                        if(this.reverse) {
                            // Reversed objects step toward the last frame, and others step back
                            // toward frame 0, one frame per draw, stopping at either end.
                            if(this.frameIndex < this.frameCount - 1) {
                                ++this.frameIndex;
                            }
                        } else if(this.frameIndex > 0) {
                            --this.frameIndex;
                        }
                        break;
                    case 32:
                        ++this.frameTick;
                        // frameTick cycles 0..frameCount*2-1, so each frame is held for two draws;
                        // with frameCount 6 the ticks run 0..11 and frameIndex runs 0..5.
                        if(this.frameTick >= this.frameCount << 1) {
                            this.frameTick = 0;
                        }

                        this.frameIndex = this.frameTick >> 1;
                        break;
                    case 91:
                        ++this.frameTick;
                        // The same cycle with each frame held four draws: frameCount 2 gives ticks
                        // 0..7 and frameIndex 0,0,0,0,1,1,1,1.
                        if(this.frameTick >= this.frameCount << 2) {
                            this.frameTick = 0;
                        }

                        this.frameIndex = this.frameTick >> 2;
                        break;
                }

                // Shifting the whole strip left by frameIndex frame widths puts the wanted frame
                // inside the clip set above.
                painter.drawImage(Assets.sprites[this.spriteId], x - this.frameIndex * this.frameWidth, y, this.alignMode);
                // Type 21 adds two thin 80-pixel bars and then a second frame 60 pixels to the
                // right. That frame is taken one step further along the strip (frameIndex + 1),
                // clipped to one frame width.
                if(this.spriteId == 21) {
                    painter.setClip(this.pixelX + 20 - Level.scrollX, this.pixelY - Level.scrollY, 72, Assets.spriteHeights[this.spriteId]);
                    painter.setColor(16711680);
                    painter.fillRect(this.pixelX + 20 - Level.scrollX + 8, this.pixelY - Level.scrollY + 25, 80, 2);
                    painter.fillRect(this.pixelX + 20 - Level.scrollX + 8, this.pixelY - Level.scrollY + 28, 80, 2);
                    painter.setClip(this.pixelX + 20 - Level.scrollX + 60, this.pixelY - Level.scrollY, this.frameWidth, Assets.spriteHeights[this.spriteId]);
                    painter.drawImage(Assets.sprites[this.spriteId], this.pixelX + 20 - Level.scrollX - (this.frameIndex + 1) * this.frameWidth + 60, this.pixelY - Level.scrollY, this.alignMode);
                } else if(this.spriteId == 19) {
                    // Type 19 draws two vertical 80-pixel bars below its sprite, inside a clip
                    // made taller by 80 to fit them.
                    painter.setClip(this.pixelX + 20 - Level.scrollX + 7, this.pixelY - Level.scrollY + 10, this.frameWidth, Assets.spriteHeights[this.spriteId] + 80);
                    painter.setColor(16711680);
                    painter.fillRect(this.pixelX + 20 - Level.scrollX + 7, this.pixelY - Level.scrollY + 10, 2, 80);
                    painter.fillRect(this.pixelX + 20 - Level.scrollX + 11, this.pixelY - Level.scrollY + 10, 2, 80);
                }
            }

            // Once dead, only the effect animation is drawn. Its clip size comes from the effect
            // sequence's offsets, centered on the object's screen point. Types without an effect
            // player draw nothing at all once dead.
            if(this.dead && this.sprite != null) {
                short width = Unit.effectSprites.getSeqOffsetX(this.sprite.animId);
                short height = Unit.effectSprites.getSeqOffsetY(this.sprite.animId);
                int left = x - width / 2;
                int top = y - height / 2;
                painter.setClip(left, top, width, height);
                this.sprite.setOffset(left, top);
                this.sprite.draw(painter);
            }

        }
    }

    /**
     * Only types 32, 28 and 92 paint anything; every other type returns without drawing. The color
     * comes from GameConstants.COLORS indexed by Level.enemyCount, so it changes with that count.
     */
    public final void drawHighlight(Painter painter) {
        if(this.visible) {
            int x;
            int y;
            if(this.spriteId == 32) {
                x = this.pixelX + 20 - Level.scrollX;
                y = this.pixelY - Level.scrollY + 13;
            } else if(this.spriteId == 28) {
                // Type 28 uses a rectangle 4 pixels wider than a frame and half the sprite height,
                // returning early so it skips the ellipse below.
                x = this.pixelX - Level.scrollX + 5;
                y = this.pixelY - Level.scrollY + 2;
                painter.setClip(x, y, this.frameWidth + 4, Assets.spriteHeights[this.spriteId]);
                painter.setColor(GameConstants.COLORS[Level.enemyCount]);
                painter.fillRect(x, y, this.frameWidth + 4, Assets.spriteHeights[this.spriteId] / 2);
                return;
            } else {
                if(this.spriteId != 92) {
                    return;
                }

                x = this.pixelX - Level.scrollX + 20 - this.frameWidth / 2;
                y = this.pixelY - Level.scrollY;
            }

            painter.setClip(x, y, this.frameWidth, Assets.spriteHeights[this.spriteId]);
            painter.setColor(GameConstants.COLORS[Level.enemyCount]);
            // An ellipse one frame wide and half the sprite height, drawn at the top of the clip.
            painter.fillArc(x, y, this.frameWidth, Assets.spriteHeights[this.spriteId] / 2, 0, 360);
        }
    }

    /**
     * After this, draw shows only the effect animation, if there is one. The object stops being
     * active and floating.
     */
    public final void kill() {
        this.dead = true;
        if(this.spriteId == 92) {
            Level.objectMap[this.row][this.col] -= 16;
        }

        this.active = false;
        this.floating = false;
    }

    /**
     * Calls that don't change the state leave the grid alone, so repeated calls never clear or set
     * the bits twice. Reversing clears the bits the constructor set; un-reversing sets them again.
     * The masks -5, -2, -3 and -9 clear bits 4, 1, 2 and 8. Any type other than 22 is treated with
     * the type-23 cell layout.
     */
    public final void setReverse(boolean reverse) {
        if(reverse != this.reverse) {
            byte cell;
            if(reverse) {
                if(this.spriteId == 22) {
                    Level.paletteData[this.row][this.col] = (byte)(Level.paletteData[this.row][this.col] & -5);
                    Level.paletteData[this.row][this.col + 1] = (byte)(Level.paletteData[this.row][this.col + 1] & -5);
                    Level.paletteData[this.row + 1][this.col] = (byte)(Level.paletteData[this.row + 1][this.col] & -2);
                    Level.paletteData[this.row + 1][this.col + 1] = (byte)(Level.paletteData[this.row + 1][this.col + 1] & -2);
                } else {
                    Level.paletteData[this.row - 1][this.col] = (byte)(Level.paletteData[this.row - 1][this.col] & -3);
                    Level.paletteData[this.row][this.col] = (byte)(Level.paletteData[this.row][this.col] & -3);
                    Level.paletteData[this.row - 1][this.col - 1] = (byte)(Level.paletteData[this.row - 1][this.col - 1] & -9);
                    Level.paletteData[this.row][this.col - 1] = (byte)(Level.paletteData[this.row][this.col - 1] & -9);
                }
            } else if(this.spriteId == 22) {
                Level.paletteData[this.row][this.col] = (byte)(Level.paletteData[this.row][this.col] | 4);
                Level.paletteData[this.row][this.col + 1] = (byte)(Level.paletteData[this.row][this.col + 1] | 4);
                Level.paletteData[this.row + 1][this.col] = (byte)(Level.paletteData[this.row + 1][this.col] | 1);
                cell = (byte)(Level.paletteData[this.row + 1][this.col + 1] | 1);
                Level.paletteData[this.row + 1][this.col + 1] = cell;
            } else {
                Level.paletteData[this.row - 1][this.col] = (byte)(Level.paletteData[this.row - 1][this.col] | 2);
                Level.paletteData[this.row][this.col] = (byte)(Level.paletteData[this.row][this.col] | 2);
                Level.paletteData[this.row - 1][this.col - 1] = (byte)(Level.paletteData[this.row - 1][this.col - 1] | 8);
                cell = (byte)(Level.paletteData[this.row][this.col - 1] | 8);
                Level.paletteData[this.row][this.col - 1] = cell;
            }
        }

        this.reverse = reverse;
    }

    /**
     * Only objects built with an effect player (types 25, 26, 27 and 92) advance here; draw shows
     * that animation only after kill.
     */
    public final void updateSprite() {
        if(this.sprite != null) {
            this.sprite.update();
        }

    }
}
