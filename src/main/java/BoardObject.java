/*
 * Represents one placed board item of a numbered type. The constructor turns a grid cell (col,
 * row) into a pixel position, a draw depth, a frame count for the image strip and an anchor. For
 * some types it also writes flag bits into Board.tiles or adds to Board.stacks. paint draws one
 * frame by clipping to a single frame width and shifting the strip, and it advances per-type frame
 * counters as a side effect; after explode it draws a centered sprite-sheet Animation instead.
 * paintEffect fills a board-colored shape under types 32, 28 and 92, and setReversed removes or
 * restores the tile bits of types 22 and 23.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardObject extends Entity
{
    /**
     * Only constructor cases 25, 26, 27 and 92 create it; paint's exploded branch and animate use
     * it.
     */
    Animation animation;
    /**
     * Anchor passed to drawImage: either 0, which MIDP treats as top-left, or HCENTER|VCENTER,
     * which paint also uses to center its clip.
     */
    private int drawMode = 0;
    public int col = 0;
    public int row = 0;
    /**
     * Number of frames laid side by side in the type's image. It stays 1 for types whose case does
     * not set it, so frameWidth is then the whole image width.
     */
    private int frameCount = 1;
    public int frameIndex = 0;
    private int frameWidth;
    /**
     * Counts paint calls for types 32 and 91, so their frame changes only every second or fourth
     * paint.
     */
    private int tickCounter = 0;
    public boolean centered = false;
    public boolean active = false;
    public boolean exploded = false;
    public boolean visible = true;
    public boolean removed = false;
    public int timer = 0;
    public int lifetime = 0;
    public int marked = 0;
    public int duration = 0;
    public int extra = 0;
    /**
     * Direction state for types 22 and 23: true runs frames up to the last one with their tile
     * bits cleared, false runs them down to 0 with the bits set.
     */
    private boolean reversed = false;

    public BoardObject()
    {
    }

    /**
     * col gives the vertical pixel position and row the horizontal one, at 20 pixels per cell. For
     * types 22, 23 and 10000, the neighbouring cells written below must exist in Board.tiles.
     */
    public BoardObject(int col, int row, int type)
    {
        this.col = col;
        this.row = row;
        this.type = type;
        exploded = false;

        switch (type)
        {
            case 22:
                drawMode = 0;
                // Example: col 3 and row 5 give x 80, y 40 and depth 62. The tile writes mark a
                // 2x2 block, with bit 4 on row col and bit 1 on row col+1.
                x = (row * 20) - 20;

                y = (col * 20) - 20;
                depth = col * 20 + 2;
                frameCount = 5;
                frameIndex = 0;
                Board.tiles[col][row] |= 4;
                Board.tiles[col][row+1] |= 4;
                Board.tiles[col+1][row] |= 1;
                Board.tiles[col+1][row+1] |= 1;
                lifetime = 40;
                break;

            case 23:
                drawMode = 0;
                x = (row * 20) - 20 - 2;

                y = (col * 20) - 60;
                depth = col * 20 - 2;
                frameCount = 4;
                frameIndex = 0;
                Board.tiles[col-1][row] |= 2;
                Board.tiles[col][row] |= 2;
                Board.tiles[col-1][row-1] |= 8;
                Board.tiles[col][row-1] |= 8;
                duration = 40;
                break;

            // Builds a type 23 object shifted 4 more pixels to the left. this.type is rewritten so
            // that frameWidth and paint use type 23's tables, while the switch still matched on
            // 10000.
            case 10000:
                this.type = 23;
                x = (row * 20) - 20 - 6;

                y = (col * 20) - 60;
                depth = col * 20 - 2;
                frameCount = 4;
                frameIndex = 0;
                Board.tiles[col-1][row] |= 2;
                Board.tiles[col][row] |= 2;
                Board.tiles[col-1][row-1] |= 8;
                Board.tiles[col][row-1] |= 8;
                duration = 40;
                break;

            case 32:
                // Example: col 3 and row 5 give x 84 and y 40, with depth equal to y.
                x = (row-1) * 20 + 4;

                y = (col-1) * 20;
                depth = y;
                drawMode = 0;
                frameCount = 6;
                frameIndex = 0;
                break;

            case 20:
                drawMode = 0;
                x = row * 20 - 10;
                y = col * 20 - 40 - 6;
                depth = col * 20;
                break;

            case 19:
                drawMode = 0;
                x = row * 20 - 10;
                y = col * 20 - 50;
                depth = col * 20;
                duration = 60;
                break;

            case 21:
                drawMode = 0;
                x = (row * 20) - 20;

                // The image's own height is subtracted, so the sprite's bottom edge lands 10
                // pixels below the top of cell col.
                y = (col * 20) - GameState.heights[type] + 10;
                depth = col * 20;
                lifetime = 80;
                frameCount = 2;
                break;

            case 25:
                drawMode = 0;
                frameCount = 4;
                animation = new Animation(Assets.sheet);
                break;

            case 26:
                x = row * 20;
                y = col * 20;
                depth = -10001;
                centered = true;
                drawMode = Graphics.HCENTER | Graphics.VCENTER;
                animation = new Animation(Assets.sheet);
                break;

            case 27:
                drawMode = 0;
                frameCount = 16;
                animation = new Animation(Assets.sheet);
                break;

            case 28:
                x = row * 20;
                y = col * 20 - 10;
                depth = y;
                drawMode = Graphics.HCENTER | Graphics.VCENTER;
                Board.stacks[col][row] += 16;
                break;

            case 91:
                x = (row * 20) - 10 - 2;
                y = (col * 20) - 10 - 2;
                depth = -10001;
                frameCount = 2;
                break;

            case 92:
                x = row * 20;
                y = col * 20;
                depth = y;
                drawMode = Graphics.HCENTER | Graphics.VCENTER;
                centered = true;
                Board.stacks[col][row] += 16;
                timer = 100;
                animation = new Animation(Assets.sheet);
                break;

            default:
                break;

        }

        // Uses this.type, so case 10000 divides type 23's width. For example, a 100-pixel strip
        // with frameCount 5 gives 20-pixel frames.
        frameWidth = GameState.widths[this.type] / frameCount;
    }

    public final void paint(GameGraphics g)
    {
        if (visible)
        {
            int cx = x + 20 - Board.scrollX;
            int cy = y - Board.scrollY;

            // With centered anchoring, the one-frame clip is centered on (cx, cy) as well.
            if (drawMode == (Graphics.HCENTER | Graphics.VCENTER))
            {
                g.setClip(cx - frameWidth / 2, cy - GameState.heights[type] / 2, frameWidth, GameState.heights[type]);
            }
            else
            {
                g.setClip(cx, cy, frameWidth, GameState.heights[type]);
            }

            if (!exploded)
            {
               if (type == 22 || type == 23)
               {
                  // Types 22 and 23 move one frame per paint toward the end chosen by reversed and
                  // stop there.
                  if (reversed)
                  {
                     if (frameIndex < frameCount - 1)
                     {
                        ++frameIndex;
                     }
                  }
                  else
                  {
                     if (frameIndex > 0)
                     {
                        --frameIndex;
                     }
                  }
               }
               else
               if (type == 32)
               {
                  // With frameCount 6 the counter wraps at 12, so frames 0 to 5 each show for two
                  // paints.
                  if (++tickCounter >= frameCount << 1)
                  {
                     tickCounter = 0;
                  }
                  frameIndex = tickCounter >> 1;
               }
               else
               if (type == 91)
               {
                  // With frameCount 2 the counter wraps at 8, so frames 0 and 1 each show for four
                  // paints.
                  if (++tickCounter >= frameCount << 2)
                  {
                     tickCounter = 0;
                  }
                  frameIndex = tickCounter >> 2;
               }

               // Shifting the whole strip left by frameIndex frame widths puts the wanted frame
               // under the clip. For example, frameIndex 3 with 20-pixel frames draws at cx-60 and
               // shows strip pixels 60 to 79.
               g.drawImage(GameState.images[type], cx - (frameIndex * frameWidth), cy, drawMode);

               if (type == 21)
               {
                  // Type 21 also draws two 2-pixel red bars, 3 pixels apart, inside a
                  // 72-pixel-wide clip. It then draws the strip's next frame 60 pixels to the
                  // right.
                  g.setClip(cx, cy, 20 * 3 + 12, GameState.heights[type]);
                  g.setColor(0xFF0000);
                  g.fillRect(cx + 8, cy + 20 + 5, 2 * 40, 2);
                  g.fillRect(cx + 8, cy + 20 + 5 + 3, 2 * 40, 2);

                  g.setClip(cx + 20 * 3, cy, frameWidth, GameState.heights[type]);
                  g.drawImage(GameState.images[type], cx - ((frameIndex + 1) * frameWidth) + 20 * 3, cy, drawMode);
               }
	       else
               if (type == 19)
               {
                  // Type 19 adds two vertical red bars, each 2 pixels wide and 80 tall and 4
                  // pixels apart, starting 10 pixels below the sprite top.
                  g.setClip(cx + 7, cy + 10, frameWidth, GameState.heights[type] + 80);
                  g.setColor(0xFF0000);
                  g.fillRect(cx + 7, cy + 10, 2, 80);
                  g.fillRect(cx + 7 + 4, cy + 10, 2, 80);
               }
            }

            if (exploded)
            {
               // The frame size is looked up on the shared sheet for the animation's current
               // frame. This replaces the clip set above and needs animation to be non-null.
               int w = Assets.sheet.getFrameWidth(animation.currentFrame());
               int h = Assets.sheet.getFrameHeight(animation.currentFrame());

               int rx = cx - (w / 2);
               int ry = cy - (h / 2);

               g.setClip(rx, ry, w, h);
               // The animation is centered on the object's screen position.
               animation.setPosition(rx, ry);
               animation.paint(g);
            }
        }
    }


    /**
     * Draws whether or not the object has exploded, and only for types 32, 28 and 92. Each shape
     * uses GameConstants.colors at Board.colorIndex and is half the image height tall.
     */
    public final void paintEffect(GameGraphics g)
    {
       // Fills the area behind some object types with the board color
       if (visible)
       {
          if (type == 32)
          {
             int cx = x + 20 - Board.scrollX;
             // Type 32 gets an ellipse one frame wide, starting 13 pixels below the sprite top.
             int cy = y - Board.scrollY + 13;
             g.setClip(cx, cy, frameWidth, GameState.heights[type]);
             g.setColor(GameConstants.colors[Board.colorIndex]);
             g.fillArc(cx, cy, frameWidth, GameState.heights[type] / 2, 0, 360);
          }
          else
          if (type == 28)
          {
             // Unlike paint, type 28 here has no +20 offset and fills a rectangle 4 pixels wider
             // than one frame.
             int cx = x - Board.scrollX + 5;
             int cy = y - Board.scrollY + 2;
             g.setClip(cx, cy, frameWidth + 4, GameState.heights[type]);
             g.setColor(GameConstants.colors[Board.colorIndex]);
             g.fillRect(cx, cy, frameWidth + 4, GameState.heights[type] / 2);
          }
          else
          if (type == 92)
          {
             // Type 92's ellipse is centered horizontally on the same screen x that paint centers
             // its sprite on.
             int cx = x - Board.scrollX + 20 - frameWidth / 2;
             int cy = y - Board.scrollY;
             g.setClip(cx, cy, frameWidth, GameState.heights[type]);
             g.setColor(GameConstants.colors[Board.colorIndex]);
             g.fillArc(cx, cy, frameWidth, GameState.heights[type] / 2, 0, 360);
          }
      }
    }


    /**
     * Switches paint over to the animation branch and clears active and centered. Tile bits set by
     * types 22 and 23 stay in place.
     */
    public final void explode()
    {
        exploded = true;

        if (type == 92)
        {
           // Takes back the 16 that the constructor added to this cell's stack count for type 92.
           Board.stacks[col][row] -= 16;
        }
        active = false;
        centered = false;

    }

    /**
     * Only a change of value touches Board.tiles, so repeated calls with the same value leave the
     * bits alone. Any type other than 22 follows the type 23 cell pattern.
     */
    public final void setReversed(boolean rev)
    {
       if (rev != reversed)
       {
          if (rev)
          {
             if (type == 22)
             {
                Board.tiles[col][row] &= ~4;
                Board.tiles[col][row+1] &= ~4;
                Board.tiles[col+1][row] &= ~1;
                Board.tiles[col+1][row+1] &= ~1;
             }
             else
             {
                Board.tiles[col-1][row] &= ~2;
                Board.tiles[col][row] &= ~2;
                Board.tiles[col-1][row-1] &= ~8;
                Board.tiles[col][row-1] &= ~8;
             }
          }
          else
          {
             if (type == 22)
             {
                Board.tiles[col][row] |= 4;
                Board.tiles[col][row+1] |= 4;
                Board.tiles[col+1][row] |= 1;
                Board.tiles[col+1][row+1] |= 1;
             }
             else
             {
                Board.tiles[col-1][row] |= 2;
                Board.tiles[col][row] |= 2;
                Board.tiles[col-1][row-1] |= 8;
                Board.tiles[col][row-1] |= 8;
             }
          }
       }
       reversed = rev;
    }

    /**
     * Restarts the animation if this type has one; otherwise it does nothing.
     */
    public final void animate()
    {
        if (animation != null)
        {
            animation.reset();
        }
    }
}
