import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameBoard implements Constants, PSText
{

    private Vector elementList;

    public static Snake snake;
    public static short camX = 0;
    public static short camY = 0;

    /* size of buffered area, number of full tiles needed to cover board */
    public static final int BUFFER_TILE_WIDTH = (GameBoard.displayWidth / 20) + 2;
    public static final int BUFFER_TILE_HEIGHT = (GameBoard.displayHeight / 20) + 2;

    /* size of buffered area in pixels */
    public static final int BUFFER_PIXEL_WIDTH = GameBoard.BUFFER_TILE_WIDTH * 20;
    public static final int BUFFER_PIXEL_HEIGHT = GameBoard.BUFFER_TILE_HEIGHT * 20;

    /* Board Image Buffer */
    public static Image boardImageBuffer = null;
    public static PSGraphics boardImageGraphics = null;

    /* scroll offset of the camera inside the buffer and the remaining width/height */
    private int bufferOffsetX, bufferOffsetY, bufferRemainX, bufferRemainY;

    /* saved origin of image buffer, in tiles */
    private short bufferOriginX, bufferOriginY;

    /* size in tiles of the current map (public variable) */
    public static int mapWidth = 0;
    public static int mapHeight = 0;

    /* tile layers of current map (public variable) */
    public static byte[][] tileLayer0 = null;
    public static byte[][] tileLayer1 = null;
    public static byte[][] tileLayer2 = null;
    public static byte[][] tileLayerZ = null;

    /* wall flags per tile used for line of sight (public variable) */
    public static byte[][] visionMapData = null;

    private static boolean hidingActive = false;

    int alertCounter;

    /* array of enemies on the map */
    public static GameAI[] AiArray;

    /* array of objects on the map */
    public static GameBoardObject[] objectArray;

    // redraws the buffer cell of map tile (tx, ty); tiles outside the map are filled black
    private static void redrawBufferTile(int tx, int ty) {
        // The buffer wraps, so tile tx lands in column tx mod BUFFER_TILE_WIDTH. Java % keeps the
        // sign of tx, hence the separate branch for negatives, which holds only for tx >
        // -BUFFER_TILE_WIDTH. With 10 buffer columns, tx 23 goes to pixel 60 and tx -1 to pixel
        // 180.
        int rx = 0;
        if (tx >= 0) {
            rx = (tx % BUFFER_TILE_WIDTH) * 20;
        } else {
            rx = (BUFFER_TILE_WIDTH + tx) * 20;
        }

        int ry = 0;
        if (ty >= 0) {
            ry = (ty % BUFFER_TILE_HEIGHT) * 20;
        } else {
            ry = (BUFFER_TILE_HEIGHT + ty) * 20;
        }
        // The clip keeps drawTile inside this 20x20 cell. Layers are painted in the order 0, 1, 2,
        // so later layers sit on top; -1 means the layer has no tile here.
        boardImageGraphics.setClip(rx, ry, 20, 20);
        boardImageGraphics.setColor(0);
        if ((ty < 0) || (tx < 0) || (tx >= mapWidth) || (ty >= mapHeight)) {
            boardImageGraphics.fillRect(rx, ry, 20, 20);
        } else {
            if (tileLayer0[ty][tx] != -1) {
                drawTile(boardImageGraphics, tileLayer0[ty][tx], rx, ry);
            }
            if (tileLayer1[ty][tx] != -1) {
                drawTile(boardImageGraphics, tileLayer1[ty][tx], rx, ry);
            }
            if (tileLayer2[ty][tx] != -1) {
                drawTile(boardImageGraphics, tileLayer2[ty][tx], rx, ry);
            }
        }
    }

    /* creates and fills background buffer image. player & other objects not here. */
    public void updateTileBuffer() {
        if (boardImageBuffer == null) {
            boardImageBuffer =
                    Image.createImage(BUFFER_PIXEL_WIDTH, BUFFER_PIXEL_HEIGHT);
        }
        if (boardImageGraphics == null) {
            boardImageGraphics = new PSGraphics(boardImageBuffer.getGraphics());
        }

        updateSnakeHiding();

        // This is the tile under the camera's top-left corner; Java division truncates toward
        // zero.
        int tx = camX / 20;
        int ty = camY / 20;

        // Scrolling left redraws columns from tx up to the old origin. The count is capped at one
        // buffer width, so a long jump repaints each column once. Scrolling right redraws the
        // columns past the old right edge up to the new one. Both cases span the new rows ty to
        // ty+BUFFER_TILE_HEIGHT-1.
        if (tx != bufferOriginX) {
            int x0, x1;
            if (tx < bufferOriginX) {
                x0 = tx;
                x1 = bufferOriginX;
                if (tx + BUFFER_TILE_WIDTH < x1) {
                    x1 = tx + BUFFER_TILE_WIDTH;
                }
            } else {
                x0 = bufferOriginX + BUFFER_TILE_WIDTH;
                x1 = tx + BUFFER_TILE_WIDTH;
                if (tx < 0) {
                    x0 += tx;
                }
            }

            // The != loops rely on x0 <= x1.
            for (int i = x0; i != x1; i++) {
                int c0 = ty + BUFFER_TILE_HEIGHT;
                for (int j = ty; j != c0; j++) {
                    redrawBufferTile(i, j);
                }
            }
            bufferOriginX = (short) tx;
        }

        // This runs after bufferOriginX is updated, so the new rows span the new column range.
        if (ty != bufferOriginY) {
            int y0, y1;
            if (ty < bufferOriginY) {
                y0 = ty;
                y1 = bufferOriginY;
                if (ty + BUFFER_TILE_HEIGHT < y1) {
                    y1 = ty + BUFFER_TILE_HEIGHT;
                }
            } else {
                y0 = bufferOriginY + BUFFER_TILE_HEIGHT;
                y1 = ty + BUFFER_TILE_HEIGHT;
                if (ty < 0) {
                    y0 += ty;
                }
            }
            for (int j = y0; j != y1; j++) {
                int r0 = tx + BUFFER_TILE_WIDTH;
                for (int i = tx; i != r0; i++) {
                    redrawBufferTile(i, j);
                }
            }

            bufferOriginY = (short) ty;
        }

        // Gives the camera's pixel position inside the ring and the pixels left before the
        // buffer's right edge; whatever lies past that edge wraps to the buffer's start. With a
        // 200-pixel buffer, camX 450 gives offset 50 with 150 remaining.
        if (tx < 0) {
            bufferOffsetX = BUFFER_PIXEL_WIDTH + camX;
        } else {
            bufferOffsetX = camX % BUFFER_PIXEL_WIDTH;
        }
        bufferRemainX = BUFFER_PIXEL_WIDTH - bufferOffsetX;

        if (ty < 0) {
            bufferOffsetY = BUFFER_PIXEL_HEIGHT + camY;
        } else {
            bufferOffsetY = camY % BUFFER_PIXEL_HEIGHT;
        }
        bufferRemainY = BUFFER_PIXEL_HEIGHT - bufferOffsetY;
    }

    /**
     * Drops both references; the next updateTileBuffer creates a new image and graphics.
     */
    public void releaseTileBuffer() {
        boardImageGraphics = null;
        boardImageBuffer = null;
    }

    /* tests if Snake should be hidden or not. Deals with mats. */
    private void updateSnakeHiding() {
        // The snake hides when its tile, or from row 2 on the tile above it, has a layer-2 tile.
        // Unhiding needs the 2x2 block of rows tileRow-1 to tileRow and columns tileCol to
        // tileCol+1 all empty, so it reads row tileRow-1 and column tileCol+1.
        if (!snake.isHidden) {
            //place on mat (mid way)
            if (tileLayer2[snake.tileRow][snake.tileCol] != -1) {
                applyHidingLayer(true);
                snake.setHidden(snake.tileRow, snake.tileCol);
            } else if ((snake.tileRow - 1 > 0)
                    && (tileLayer2[snake.tileRow - 1][snake.tileCol] != -1)) {
                //snake on top half of 2 tile high mat
                applyHidingLayer(true);
                snake.setHidden(snake.tileRow - 1, snake.tileCol);
            }
        }
        if (snake.isHidden
                && (tileLayer2[snake.tileRow][snake.tileCol] == -1)
                && (tileLayer2[snake.tileRow - 1][snake.tileCol] == -1)
                && (tileLayer2[snake.tileRow - 1][snake.tileCol + 1] == -1)
                && (tileLayer2[snake.tileRow][snake.tileCol + 1] == -1)) {
            applyHidingLayer(false);
            snake.isHidden = false;
        }
    }

    /* hides or shows snake state */
    private void applyHidingLayer(boolean state) {
        // Hiding shifts every positive layer-2 tile index up by 1, and showing shifts it down by
        // 1, so each alternate tile must sit at the next index. Values 0 and -1 are left alone.
        // Calls must alternate, since two hides in a row shift twice. Tiles inside the current
        // buffer window are redrawn at once; the rest are drawn when they scroll in. Each call
        // scans the whole map.
        for (int j = 0; j < tileLayer2.length; j++) {
            for (int i = 0; i < tileLayer2[j].length; i++) {
                if (tileLayer2[j][i] > 0) {
                    if (state) {
                        tileLayer2[j][i]++;
                    } else {
                        tileLayer2[j][i]--;
                    }
                    // redraw tile if it's been changed and is currently on-screen 
                    // in order to see changes straight away
                    if ((i >= bufferOriginX &&
                            i < bufferOriginX + BUFFER_TILE_WIDTH) &&
                            (j >= bufferOriginY &&
                            j < bufferOriginY + BUFFER_TILE_HEIGHT)) {
                        redrawBufferTile(i, j);
                    }
                }
            }
        }
        hidingActive = state;
    }

    // direction flag from (ox, oy) towards (dx, dy); random when both points are equal
    public static int computeDirection(int ox, int oy, int dx, int dy) {
        int dirx = dx - ox;
        int diry = dy - oy;
        int dir = 0;
        // Flags are 1 for smaller x, 4 for larger x, 2 for smaller y and 8 for larger y. When |dx|
        // equals |dy|, the result is 8 if dy is positive, 4 for (+x, -y) and 2 for (-x, -y).
        if (dirx == 0 && diry == 0) {
            // Equal points give a random single-bit flag.
            dir = (1 << PSCanvas.getRandom(0, 3));
        } else if (dirx >= 0) {
            if (diry >= 0) {
                if (dirx > diry) {
                    dir = 4;
                } else {
                    dir = 8;
                }
            } else {
                if ((-diry) > dirx) {
                    dir = 2;
                } else {
                    dir = 4;
                }
            }
        } else {
            if (diry >= 0) {
                if ((-dirx) > diry) {
                    dir = 1;
                } else {
                    dir = 8;
                }
            } else {
                if ((-dirx) > (-diry)) {
                    dir = 1;
                } else {
                    dir = 2;
                }
            }
        }
        return dir;
    }

    // direction flags including diagonals, within tolerance tol
    public static int computeFullDirection(int ox, int oy, int dx, int dy, int tol) {
        // Diagonals combine two flags: 12 = 4|8, 6 = 4|2, 9 = 1|8, 3 = 1|2. A diagonal is chosen
        // when |dx| and |dy| differ by at most tol; otherwise the larger axis wins. For example,
        // dx 5 and dy 4 give 12 with tol 1 and 4 with tol 0. Equal points give 2.
        int dirx = dx - ox;
        int diry = dy - oy;
        if (dirx > 0) {
            if (diry > 0) {
                if (dirx >= diry - tol && dirx <= diry + tol) {
                    return 12;
                } else {
                    if (dirx > diry) {
                        return 4;
                    } else {
                        return 8;
                    }
                }
            } else if (diry < 0) {
                if ((-dirx) >= diry - tol && (-dirx) <= diry + tol) {
                    return 6;
                } else {
                    if ((-diry) > dirx) {
                        return 2;
                    } else {
                        return 4;
                    }
                }
            } else {
                return 4;
            }
        } else if (dirx < 0) {
            if (diry > 0) {
                if ((-dirx) >= diry - tol && (-dirx) <= diry + tol) {
                    return 9;
                } else {
                    if ((-dirx) > diry) {
                        return 1;
                    } else {
                        return 8;
                    }
                }
            } else if (diry < 0) {
                if ((-dirx) >= (-diry) - tol && (-dirx) <= (-diry) + tol) {
                    return 3;
                } else {
                    if ((-dirx) > (-diry)) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            } else {
                return 1;
            }
        } else {
            if (diry > 0) {
                return 8;
            } else {
                return 2;
            }
        }
    }

    public static int sign(int val) {
        if (val > 0) {
            return 1;
        } else if (val < 0) {
            return -1;
        }
        return 0;
    }

    // walks a Bresenham line until blocked, recording every second tile reached into pts
    public static void lineOfSight(int x0, int y0, int x1, int y1, int[] pts) {
        int qx = x0;
        int qy = y0;
        int dy = y1 - y0;
        int dx = x1 - x0;
        int absdy = Math.abs(dy);
        int absdx = Math.abs(dx);
        int exdy = sign(dy);
        int exdx = sign(dx);

        // On an exact diagonal, the start and end both move one cell over: x goes down by one when
        // heading to smaller x, and y goes up by one when heading to larger y. The slope stays the
        // same, but the traced cells shift.
        if (absdy == absdx) {
            if (exdx < 0) {
                qx -= 1;
                x1 -= 1;
            }
            if (exdy > 0) {
                qy += 1;
                y1 += 1;
            }
        }

        int lastx = qx;
        int lasty = qy;

        dy = y1 - qy;
        dx = x1 - qx;
        absdy = Math.abs(dy);
        absdx = Math.abs(dx);
        exdy = sign(dy);
        exdx = sign(dx);

        int prror = absdx / 2;
        int prxor = absdy / 2;
        while (qx != x1 || qy != y1) {
            if (absdy >= absdx) {
                prxor += absdx;
                if (prxor >= absdy) {
                    prxor -= absdy;
                    qx += exdx;
                }
                qy += exdy;
            } else {
                prror += absdy;
                if (prror >= absdx) {
                    prror -= absdx;
                    qy += exdy;
                }
                qx += exdx;
            }

            // A step that changes both coordinates is tested as two crossings out of the previous
            // cell. The x crossing is tested against row lasty and the y crossing against column
            // lastx. That is why lastx is updated only after the y check when the step cuts a
            // corner.
            boolean cornercutx = false;
            if (qy != lasty && qx != lastx) {
                cornercutx = true;
            }
            if (qx != lastx) {
                if (exdx < 0) {
                    if (qx + 1 >= mapHeight) {
                        break;
                    } else if ((visionMapData[qx + 1][lasty] & 1) != 0 || (visionMapData[qx][qy] & 4) != 0) {
                        break;
                    }
                } else if (exdx > 0) {
                    if (qx - 1 < 0) {
                        break;
                    } else if ((visionMapData[qx - 1][lasty] & 4) != 0 || (visionMapData[qx][qy] & 1) != 0) {
                        break;
                    }
                }
                if (!cornercutx) {
                    lastx = qx;
                }
            }
            if (qy != lasty) {
                if (exdy < 0) {
                    if (qy + 1 >= mapWidth) {
                        break;
                    } else if ((visionMapData[lastx][qy + 1] & 2) != 0 || (visionMapData[qx][qy] & 8) != 0) {
                        break;
                    }
                } else if (exdy > 0) {
                    if (qy - 1 < 0) {
                        break;
                    } else if ((visionMapData[lastx][qy - 1] & 8) != 0 || (visionMapData[qx][qy] & 2) != 0) {
                        break;
                    }
                }
                lasty = qy;
                if (cornercutx) {
                    lastx = qx;
                }
            }

            int ry = qy;
            int rx = qx;
            boolean record = false;
            // Only cells whose offsets from the start are both even are recorded. A cell off that
            // lattice is moved to the neighbour at y-1 and/or x+1 that lies on it. The start cell
            // itself is never recorded.
            if ((((qy - y0) & 1) == 0) && (((qx - x0) & 1) == 0)) {
                record = true;
            } else if (((((qy - 1) - y0) & 1) == 0) && (((qx - x0) & 1) == 0)) {
                record = true;
                ry = qy - 1;
            } else if (((((qy - 1) - y0) & 1) == 0) && (((qx + 1 - x0) & 1) == 0)) {
                record = true;
                ry = qy - 1;
                rx = qx + 1;
            } else if ((((qy - y0) & 1) == 0) && (((qx + 1 - x0) & 1) == 0)) {
                record = true;
                rx = qx + 1;
            }
            if (record) {
                if (ry == y0 && rx == x0) {
                    continue;
                }
                for (int i = 0; i < pts.length; i += 2) {
                    if (pts[i] == -1) {
                        pts[i] = rx;
                        pts[i + 1] = ry;
                        // Moving i past the end leaves the loop once the pair is stored or found.
                        i = pts.length;
                    } else if (pts[i] == rx && pts[i + 1] == ry) {
                        i = pts.length;
                    }
                }
            }
        }
    }

    // line of sight limited to the half plane the viewer faces (dir)
    public static boolean lineOfSight(int x0, int y0, int x1, int y1, int dir) {
        int dy = y1 - y0;
        int dx = x1 - x0;
        int absdy = Math.abs(dy);
        int absdx = Math.abs(dx);

        if (absdy == absdx) {
            switch (dir) {
                case 1:
                    if (dx < 0 && absdy <= absdx) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                case 4:
                    if (dx > 0 && absdy <= absdx) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                case 2:
                    if (dy < 0 && absdx <= absdy) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                case 8:
                    if (dy > 0 && absdx <= absdy) {
                        return lineOfSight(x0, y0, x1, y1);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (dir) {
                case 1:
                    if (dx < 0 && absdy <= absdx) {
                        if (lineOfSight(x0 - 1, y0, x1, y1)) {
                            return true;
                        } else if (lineOfSight(x0 - 1, y0 + 1, x1, y1 + 1)) {
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (dx > 0 && absdy <= absdx) {
                        if (lineOfSight(x0, y0, x1 - 1, y1)) {
                            return true;
                        } else if (lineOfSight(x0, y0 + 1, x1 - 1, y1 + 1)) {
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (dy < 0 && absdx <= absdy) {
                        if (lineOfSight(x0, y0, x1, y1)) {
                            return true;
                        } else if (lineOfSight(x0 - 1, y0, x1 - 1, y1)) {
                            return true;
                        }
                    }
                    break;
                case 8:
                    if (dy > 0 && absdx <= absdy) {
                        if (lineOfSight(x0, y0 + 1, x1, y1)) {
                            return true;
                        } else if (lineOfSight(x0 - 1, y0 + 1, x1 - 1, y1)) {
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    // Bresenham line of sight; true if no wall blocks the line
    public static boolean lineOfSight(int x0, int y0, int x1, int y1) {
        int qx = x0;
        int qy = y0;
        int dy = y1 - y0;
        int dx = x1 - x0;
        int absdy = Math.abs(dy);
        int absdx = Math.abs(dx);
        int exdy = sign(dy);
        int exdx = sign(dx);

        if (absdy == absdx) {
            if (exdx < 0) {
                qx -= 1;
                x1 -= 1;
            }
            if (exdy > 0) {
                qy += 1;
                y1 += 1;
            }
        }

        int lastx = qx;
        int lasty = qy;

        dy = y1 - qy;
        dx = x1 - qx;
        absdy = Math.abs(dy);
        absdx = Math.abs(dx);
        exdy = sign(dy);
        exdx = sign(dx);

        int prror = absdx / 2;
        int prxor = absdy / 2;
        while (qx != x1 || qy != y1) {
            if (absdy >= absdx) {
                prxor += absdx;
                if (prxor >= absdy) {
                    prxor -= absdy;
                    qx += exdx;
                }
                qy += exdy;
            } else {
                prror += absdy;
                if (prror >= absdx) {
                    prror -= absdx;
                    qy += exdy;
                }
                qx += exdx;
            }


            boolean cornercutx = false;
            if (qy != lasty && qx != lastx) {
                cornercutx = true;
            }
            if (qx != lastx) {
                if (exdx < 0) {
                    if (qx + 1 >= mapHeight) {
                        return false;
                    } else if ((visionMapData[qx + 1][lasty] & 1) != 0 || (visionMapData[qx][qy] & 4) != 0) {
                        return false;
                    }
                } else if (exdx > 0) {
                    if (qx - 1 < 0) {
                        return false;
                    } else if ((visionMapData[qx - 1][lasty] & 4) != 0 || (visionMapData[qx][qy] & 1) != 0) {
                        return false;
                    }
                }
                if (!cornercutx) {
                    lastx = qx;
                }
            }
            if (qy != lasty) {
                if (exdy < 0) {
                    if (qy + 1 >= mapWidth) {
                        return false;
                    } else if ((visionMapData[lastx][qy + 1] & 2) != 0 || (visionMapData[qx][qy] & 8) != 0) {
                        return false;
                    }
                } else if (exdy > 0) {
                    if (qy - 1 < 0) {
                        return false;
                    } else if ((visionMapData[lastx][qy - 1] & 8) != 0 || (visionMapData[qx][qy] & 2) != 0) {
                        return false;
                    }
                }
                lasty = qy;
                if (cornercutx) {
                    lastx = qx;
                }
            }
        }
        return true;
    }

    /**
     * Fills pts with the points visible from (x0, y0). vision needs at least seven (dx, dy)
     * offsets, which are doubled to match the every-second-tile lattice. Entries 3, 0 and 6 are
     * traced as rays that record each lattice point on them. Entries 1, 2, 4 and 5 are added only
     * as end points, and only when the cone check for dir passes. With a null vision, pts is left
     * as it was.
     */
    public static void computeVisionGrid(int vision[][], int[] pts, int x0, int y0, int dir) {
        if (vision == null) {
            return;
        }

        try {
            // Cleared first so that -1 marks the free slots for the recording lineOfSight.
            for (int i = 0; i < pts.length; i++) {
                pts[i] = -1;
            }

            lineOfSight(x0, y0, x0 + (vision[3][0] << 1),
                    y0 + (vision[3][1] << 1), pts);
            lineOfSight(x0, y0, x0 + (vision[0][0] << 1),
                    y0 + (vision[0][1] << 1), pts);
            lineOfSight(x0, y0, x0 + (vision[6][0] << 1),
                    y0 + (vision[6][1] << 1), pts);

            // Finds the first free slot. If the rays filled pts completely, the index runs off the
            // end and the exception ends the method with the traced points kept.
            int pi = 0;
            while (pts[pi] != -1) {
                pi++;
            }
            if (lineOfSight(x0, y0, x0 + (vision[1][0] << 1),
                    y0 + (vision[1][1] << 1), dir)) {
                pts[pi] = x0 + (vision[1][0] << 1);
                pts[pi + 1] = y0 + (vision[1][1] << 1);
                pi += 2;
            }
            if (lineOfSight(x0, y0, x0 + (vision[2][0] << 1),
                    y0 + (vision[2][1] << 1), dir)) {
                pts[pi] = x0 + (vision[2][0] << 1);
                pts[pi + 1] = y0 + (vision[2][1] << 1);
                pi += 2;
            }
            if (lineOfSight(x0, y0, x0 + (vision[4][0] << 1),
                    y0 + (vision[4][1] << 1), dir)) {
                pts[pi] = x0 + (vision[4][0] << 1);
                pts[pi + 1] = y0 + (vision[4][1] << 1);
                pi += 2;
            }
            if (lineOfSight(x0, y0, x0 + (vision[5][0] << 1),
                    y0 + (vision[5][1] << 1), dir)) {
                pts[pi] = x0 + (vision[5][0] << 1);
                pts[pi + 1] = y0 + (vision[5][1] << 1);
            }
        } catch (Exception ex) {
            // errors (e.g. a full point list) are ignored
        }
    }

    public static int alertPercent = 0;
    private static int alertCooldown = 0;

    // set which AI has to go to ALERT mode (alert-status)

    public static void alertAiAround(int ox, int oy, int px, int py, int dist, boolean alertAll) {
        // Alerts living AIs within Manhattan distance dist of (ox, oy) and points them at (px,
        // py). Without alertAll, AIs that are already alerted keep their current target. Every
        // entry of AiArray must be non-null.
        int i = 0;
        while (i < AiArray.length) {
            if (AiArray[i].isAlive) {
                if (manhattanDistance(ox, oy, AiArray[i].tileRow, AiArray[i].tileCol) <= dist) {
                    if (alertAll || (!AiArray[i].isAlerted)) {
                        AiArray[i].setAlert(px, py);
                    }
                }
            }
            i++;
        }
    }

// check for enemies around the Snake and alert them

    public static boolean checkAiSeeingSnake() {
        // Checks only living AIs whose status is not 0, 3 or 4 and that are within Manhattan
        // distance 8 of the snake. Returns true if any of them caught the snake in this call.
        boolean caught = false;
        for (int i = 0; i < AiArray.length; i++) {
            if (AiArray[i].isAlive && AiArray[i].status != 3 &&
                    AiArray[i].status != 4 &&
                    AiArray[i].status != 0) {
                if (manhattanDistance(
                        snake.tileRow,
                        snake.tileCol,
                        AiArray[i].tileRow,
                        AiArray[i].tileCol) <= 8) {
                    boolean isAlertedBefore = AiArray[i].isAlerted;
                    if (AiArray[i].checkPlayerPosOutOfAI()) {
                        caught = true;
                        // Type 9 raises the global alert and alerts every AI within 12 of it. Any
                        // other AI only refreshes the cooldown, and only while an alert is already
                        // running.
                        if (AiArray[i].type == 9)
                        {
                            setAlert(true);
                            alertAiAround(AiArray[i].tileRow, AiArray[i].tileCol, snake.tileRow, snake.tileCol, 12, true);
                        } else if (alertPercent > 0) {
                            alertCooldown = 100;
                        }
                    }
                    // This is set only when this AI becomes alerted during this call.
                    if (!isAlertedBefore && AiArray[i].isAlerted) {
                        snake.blockCancelMove = true;
                    }
                    // Hearing is checked only during the cooldown, only when equipment 15 is
                    // absent or its stored value is -1, and only when the snake's state is neither
                    // 3 nor 7. An AI that hears and is alerted gets retargeted; others go to
                    // caution.
                    if (alertCooldown > 0) {
                        int sound = snake.getEquipment(15);
                        if (sound != -1) {
                            sound = snake.equipment[sound];
                        } else {
                            sound = -1;
                        }
                        if ((sound == -1) && (Snake.currentState != 3) && (Snake.currentState != 7)) {
                            if (AiArray[i].checkSound(snake.tileRow, snake.tileCol)) {
                                if (AiArray[i].isAlerted) {
                                    AiArray[i].setAlert(snake.tileRow, snake.tileCol);
                                } else {
                                    AiArray[i].setCaution(snake.tileRow, snake.tileCol);
                                }
                            }
                        }
                    }
                }
            }
        }
        //Alarm tile
        if ((tileLayerZ[snake.tileRow][snake.tileCol] & 0x40) == 0x40) {
            // In any state other than 5 or 3, this sets alertPercent and the cooldown to 100 and
            // alerts every AI within 12, on each call for as long as the snake stays on the tile.
            if ((Snake.currentState != 5) && (Snake.currentState != 3)) {
                alertPercent = 100;
                alertCooldown = 100;
                alertAiAround(snake.tileRow, snake.tileCol, snake.tileRow, snake.tileCol, 12, true);
            }
        }
        // being seen uses up equipment 11
        if (caught) {
            // Being caught removes equipment 11.
            if (snake.getEquipment(11) != -1) {
                snake.removeEquipment(snake.getEquipment(11));
            }
        }
        return caught;
    }

    // check for enemies around and check if they can hear Snake

    public static void checkAiHearing(int ox, int oy) {
        // Any living AI that hears (ox, oy) goes to caution, unless the snake carries equipment 15
        // with a stored value other than -1.
        for (int i = 0; i < AiArray.length; i++) {
            if (AiArray[i].isAlive) {
                int sound = snake.getEquipment(15);
                if (sound != -1) {
                    sound = snake.equipment[sound];
                } else {
                    sound = -1;
                }
                if ((sound == -1) &&
                        (AiArray[i].checkSound(ox, oy))) {
                    System.out.println("set Caution from sound/knock");
                    AiArray[i].setCaution(ox, oy);
                }
            }
        }
    }

    public static boolean checkSnakeSeeingAI(int distForTargeting) {
        // Marks AIs and targetable objects as targetable when they are in range and inside the
        // snake's facing cone. AIs use distForTargeting as the range and objects use a fixed 10.
        // Dead AIs keep their previous flag. Returns true if anything was marked.
        boolean ai_seen = false;
        for (int i = 0; i < AiArray.length; i++) {
            if (AiArray[i].isAlive) {
                if (manhattanDistance(
                        snake.tileRow,
                        snake.tileCol,
                        AiArray[i].tileRow,
                        AiArray[i].tileCol) <= distForTargeting &&
                        lineOfSight(
                        snake.tileRow,
                        snake.tileCol,
                        AiArray[i].tileRow,
                        AiArray[i].tileCol,
                        snake.facingDirection)) {
                    ai_seen = true;
                    AiArray[i].isTargetable = true;
                } else {
                    AiArray[i].isTargetable = false;
                }
            }
        }
        for (int i = 0; i < objectArray.length; i++) {
            if (objectArray[i] != null && objectArray[i].canBeTargeted) {
                if (manhattanDistance(
                        snake.tileRow,
                        snake.tileCol,
                        objectArray[i].tileRow,
                        objectArray[i].tileCol) <= 10 &&
                        lineOfSight(
                        snake.tileRow,
                        snake.tileCol,
                        objectArray[i].tileRow,
                        objectArray[i].tileCol,
                        snake.facingDirection)) {
                    ai_seen = true;
                    objectArray[i].isTargetable = true;
                } else {
                    objectArray[i].isTargetable = false;
                }
            }
        }
        return ai_seen;
    }

    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        int dist = Math.abs(y1 - y2) + Math.abs(x1 - x2);
        return dist;
    }
}
