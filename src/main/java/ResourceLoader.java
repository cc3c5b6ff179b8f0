/*
 * Reads a binary sprite description of frames, pieces and sectors from a resource stream, then
 * draws a sector by drawing each piece's image regions with combined mirroring transforms. load
 * must run first. It fills the tables, loads the images they reference into a cache shared by all
 * loaders, and only then sets loaded, which draw checks. A sector lists segments that each name a
 * piece and a transform. A piece lists 4-byte entries of frame, x, y and its own transform, and a
 * frame names an image and a region. reset frees one loader's tables, while releaseImages drops
 * the shared cache.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    /**
     * Indexed by each frame's image index; shared by all instances.
     */
    private static Image[] images;
    private static final String[] imageNames = {"spr-gunfire.png", "spr-guard.png", "spr-rishiki.png", "spr-sukiyaki.png", "spr-camera.png", "spr-vince.png", "spr_explosion.png", "spr_snake.png"};

    private boolean loaded = false;

    private short frameCount;
    private short pixelCount;
    /**
     * Six shorts per frame: index 1 is the image, 2 and 3 go to drawRegion as the region's
     * position, and 4 and 5 are read by getFrameX and getFrameY.
     */
    private short[] frames;
    private byte[] pixels;
    private short pieceCount;
    private short segmentCount;
    private short[] pieceTable;
    private short[] segmentData;
    private short sectorCount;
    private short[] sectorTable;

    private static int mirrorTransform = 2;
    private static int flipTransform = 1;
    private static int rotateTransform = 3;

    /**
     * Values are read as big-endian shorts. Any failure leaves loaded false, so draw does nothing.
     */
    public final void load(String name) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            int index;
            short offset;
            
            this.frameCount = stream.readShort();
            this.frames = new short[this.frameCount * 6];
            for (index = 0; index < this.frames.length; ++ index) {
                this.frames[index] = stream.readShort();
            }
            
            this.pieceCount = stream.readShort();
            this.pieceTable = new short[this.pieceCount * 3];
            this.pixelCount = stream.readShort();
            // Each piece entry takes four bytes, so a piece with count 3 uses 12 bytes and moves
            // the next piece's offset by 12.
            this.pixels = new byte[this.pixelCount * 4];

            offset = 0;
            for (index = 0; index < this.pieceTable.length; index += 3) {
                this.pieceTable[index] = stream.readShort();
                this.pieceTable[index + 1] = stream.readShort();
                this.pieceTable[index + 2] = offset;
                for (int count = 0; count < this.pieceTable[index + 1] << 2; ++ count) {
                    // Each value is read as a short and narrowed to a byte, so it takes two bytes
                    // in the stream.
                    this.pixels[offset + count] = (byte) stream.readShort();
                }
                offset = (short) (offset + (this.pieceTable[index + 1] << 2));
            }

            this.sectorCount = stream.readShort();
            this.sectorTable = new short[this.sectorCount * 4];

            this.segmentCount = stream.readShort();
            this.segmentData = new short[this.segmentCount * 3];

            offset = 0;
            // Sector rows hold width, height, segment count and a computed offset into
            // segmentData, where each segment takes three shorts.
            for (index = 0; index < this.sectorTable.length; index += 4) {
                this.sectorTable[index] = stream.readShort();
                this.sectorTable[index + 1] = stream.readShort();
                this.sectorTable[index + 2] = stream.readShort();
                this.sectorTable[index + 3] = offset;
                for (int count = 0; count < this.sectorTable[index + 2] * 3; ++ count) {
                    this.segmentData[offset + count] = stream.readShort();
                }
                offset = (short) (offset + (this.sectorTable[index + 2] * 3));
            }

            stream.close();
            loadImages();
            this.loaded = true;
        } catch (Exception e) {
        }
    }

    private void loadImages() {
        if (images == null) {
            images = new Image[imageNames.length + 5];
        }

        // Loads only the images this sheet's frames refer to, once each, across all loaders.
        for (int index = 0; index < this.frameCount; ++ index) {
            short idx = getImageIndex(index);
            if (images[idx] == null) {
                try {
                    images[idx] = Image.createImage("/" + imageNames[idx]);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void reset() {
        this.loaded = false;
        this.frameCount = 0;
        this.pixelCount = 0;
        this.frames = null;
        this.pixels = null;
        this.pieceCount = 0;
        this.segmentCount = 0;
        this.pieceTable = null;
        this.segmentData = null;
        this.sectorCount = 0;
        this.sectorTable = null;
        System.gc();
    }

    public static void releaseImages() {
        images = null;
        System.gc();
    }

    public final void draw(GraphicsWrapper g, int sector, int segment, int x, int y) {
        // Draws nothing before load succeeds or for a segment index past the sector's count.
        if (this.loaded && segment < getSectorCount(sector)) {
            short piece = this.segmentData[getSectorOffset(sector) + segment * 3];
            short offsetX = getSectorX(sector);
            short offsetY = getSectorY(sector);
            short transform = this.segmentData[getSectorOffset(sector) + segment * 3 + 2];

            if (this.loaded) {
                short drawX;
                short drawY;
                int baseX = x;
                int baseY = y;
                short frame;
                int transformValue;

                // One past the piece's last byte, at its offset plus count times four.
                int end = this.pieceTable[piece * 3 + 2] + (this.pieceTable[piece * 3 + 1] << 2);
                for (int pos = (short) this.pieceTable[piece * 3 + 2]; pos < end; pos += 4) {
                    drawX = (short) this.pixels[pos + 1];
                    drawY = (short) this.pixels[pos + 2];
                    short shiftValue = (short) this.pixels[pos + 3];

                    switch (transform) {
                        case 1:
                            // Mirrors the entry's position inside the sector: the offset becomes
                            // width minus (x plus frame size).
                            drawX = (short) (offsetX - (drawX + getFrameX(this.pixels[pos])));
                            break;
                        case 2:
                            drawY = (short) (offsetY - (drawY + getFrameY(this.pixels[pos])));
                            break;
                    }

                    // Equal transforms cancel to 0, and different ones combine by OR: 1 and 2 give
                    // 3.
                    if (transform == shiftValue) {
                        transformValue = 0;
                    } else {
                        transformValue = shiftValue | transform;
                    }

                    frame = (short) this.pixels[pos];
                    int destX = baseX + drawX;
                    int destY = baseY + drawY;

                    if (this.loaded) {
                        int shift;
                        
                        // Maps the combined code to the stored transform passed to drawRegion; 0
                        // draws untransformed.
                        switch (transformValue) {
                            case 1:
                                shift = mirrorTransform;
                                break;
                            case 2:
                                shift = flipTransform;
                                break;
                            case 3:
                                shift = rotateTransform;
                                break;
                            default:
                                shift = 0;
                                break;
                        }
                        
                        Image image = images[getImageIndex(frame)];
                        short frameCutX = frames[frame * 6 + 2];
                        short frameCutY = frames[frame * 6 + 3];
                        short frameOffsetX = getFrameX(frame);
                        short frameOffsetY = getFrameY(frame);
                        g.drawRegion(image, frameCutX, frameCutY, frameOffsetX, frameOffsetY, shift, destX, destY, 20);
                    }
                }
            }
        }
    }

    private short getImageIndex(int frame) {
        return frames[frame * 6 + 1];
    }

    private short getFrameX(int frame) {
        return frames[frame * 6 + 4];
    }

    private short getFrameY(int frame) {
        return frames[frame * 6 + 5];
    }

    public final short getSectorX(int sector) {
        // First value of the sector row, which BinaryAssets uses as the clip width.
        return this.sectorTable[sector << 2];
    }

    public final short getSectorY(int sector) {
        return this.sectorTable[(sector << 2) + 1];
    }

    public final short getSectorCount(int sector) {
        return this.sectorTable[(sector << 2) + 2];
    }

    private short getSectorOffset(int sector) {
        return this.sectorTable[(sector << 2) + 3];
    }

    public final short getSegmentValue(int sector, int segment) {
        return this.segmentData[getSectorOffset(sector) + segment * 3 + 1];
    }
}
