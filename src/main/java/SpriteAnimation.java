/*
 * Loads a binary animation description and draws its frames from shared images. load reads frame
 * records, groups of parts and boxes of lines into flat short arrays, computing each group's and
 * box's start offset, then loads the images those frames use into a static array shared by all
 * instances. draw picks a box and one of its lines, which names a group and a flip flag, and draws
 * every part of that group inside the box's clip, mirroring positions and combining flip flags.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteAnimation
implements ResourceNames {

    private boolean ready = false;
    private short frameCount;
    private short partCount;
    /**
     * Six shorts per frame: [1] image index, [2] and [3] source x and y, [4] and [5] the region
     * width and height passed to drawRegion.
     */
    private short[] frameData;
    /**
     * Four shorts per part: frame index, x, y and flip flag.
     */
    private short[] partData;
    private short groupCount;
    private short lineCount;
    /**
     * Three shorts per group: the first value as read, its part count, and the start of its parts
     * in partData.
     */
    private short[] groupData;
    /**
     * Three shorts per line: group index, the value getLineValue returns, and flip flag.
     */
    private short[] lineData;
    private short boxCount;
    /**
     * Four shorts per box: clip width, clip height, line count, and the start of its lines in
     * lineData.
     */
    private short[] boxData;
    private static Image[] frameImages;
    private static int modeFlipY = 2;
    private static int modeFlipX = 1;
    private static int modeFlipXY = 3;

    public final void load(String filePath) {
        DataInputStream dataStream;
        try {
            dataStream = new DataInputStream(this.getClass().getResourceAsStream(filePath));
            this.frameCount = dataStream.readShort();
            this.frameData = new short[6 * this.frameCount];
            for (int i0 = 0; i0 < this.frameData.length; i0++) {
                this.frameData[i0] = dataStream.readShort();
            }
            this.groupCount = dataStream.readShort();
            this.groupData = new short[3 * this.groupCount];
            this.partCount = dataStream.readShort();
            this.partData = new short[4 * this.partCount];
            // Running offset in shorts, 4 per part, so groups of 2 and 3 parts start at 0 and 8;
            // totals beyond the array size make load fail.
            short partCount = 0;
            for (int i0 = 0; i0 < this.groupData.length; i0 += 3) {
                this.groupData[i0] = dataStream.readShort();
                short partsPerGroup;
                this.groupData[i0 + 1] = partsPerGroup = dataStream.readShort();
                this.groupData[i0 + 2] = partCount;
                for (int i1 = 0; i1 < partsPerGroup << 2; i1++) {
                    this.partData[partCount + i1] = dataStream.readShort();
                }
                partCount += partsPerGroup << 2;
            }
            this.boxCount = dataStream.readShort();
            this.boxData = new short[4 * this.boxCount];
            this.lineCount = dataStream.readShort();
            this.lineData = new short[3 * this.lineCount];
            short lineCount = 0;
            for (int i0 = 0; i0 < this.boxData.length; i0 += 4) {
                this.boxData[i0] = dataStream.readShort();
                this.boxData[i0 + 1] = dataStream.readShort();
                short linesPerBox;
                this.boxData[i0 + 2] = linesPerBox = dataStream.readShort();
                this.boxData[i0 + 3] = lineCount;
                for (int i1 = 0; i1 < linesPerBox * 3; i1++) {
                    this.lineData[lineCount + i1] = dataStream.readShort();
                }
                // Lines use 3 shorts each, so boxes with 2 and 1 lines start at 0 and 6.
                lineCount = (short) (lineCount + linesPerBox * 3);
            }
            dataStream.close();
            // Any exception, including the RuntimeException from loadImages, lands in the catch
            // below, so ready stays false and draw does nothing.
            this.loadImages();
            this.ready = true;
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Each image is loaded at most once while the shared array exists, from "/" plus its file
     * name.
     */
    private void loadImages() {
        //static Image array shared among all sprites
        if (frameImages == null) {
            frameImages = new Image[ResourceNames.IMAGE_FILES.length];
        }

        for (int i0 = 0; i0 < this.frameCount; i0++) {
            short i1 = this.getImageIndex(i0);
            if (frameImages[i1] == null) {
                try {
                    frameImages[i1] = Image.createImage(new StringBuffer().append("/").append(ResourceNames.IMAGE_FILES[i1]).toString());
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                    throw new RuntimeException(ex.toString());
                }
            }
        }
    }

    public final void reset() {
        this.ready = false;
        this.frameCount = 0;
        this.partCount = 0;
        this.frameData = null;
        this.partData = null;
        this.groupCount = 0;
        this.lineCount = 0;
        this.groupData = null;
        this.lineData = null;
        this.boxCount = 0;
        this.boxData = null;
        System.gc();
    }

    /**
     * Nulls every slot and then the array, so the next load rebuilds it.
     */
    public static void releaseImages() {
        if (frameImages != null) {
            for (int i0 = 0; i0 < frameImages.length; i0++) {
                frameImages[i0] = null;
                GameGraphics.collectGarbage();
            }
        }

        frameImages = null;
        GameGraphics.collectGarbage();
    }

    public final void draw(GameGraphics g, int groupIndex, int lineIndex, int x, int y) {
        // Returns when not loaded or when lineIndex is not below the box's line count.
        if (!this.ready || lineIndex >= this.getPartCount(groupIndex)) {
            return;
        }

        g.resetTranslation();
        g.resetClip();
        g.resetColor();
        g.resetTransform();
        // Clips to the box rectangle at x, y, with getX and getY as width and height.
        g.setClip(x, y, this.getX(groupIndex), this.getY(groupIndex));

        //group line params
        short partIndex = this.lineData[this.getPartOffset(groupIndex) + lineIndex * 3];
        short groupX = this.getX(groupIndex);
        short groupY = this.getY(groupIndex);
        short flip = this.lineData[this.getPartOffset(groupIndex) + lineIndex * 3 + 2];

        //contents params
        int partStart = this.groupData[partIndex * 3 + 2];
        int partEnd = partStart + (this.groupData[partIndex * 3 + 1] << 2);
        for (int i2 = partStart; i2 < partEnd; i2 += 4) {

            short partX = this.partData[i2 + 1], partY = this.partData[i2 + 2];
            short partFlip = this.partData[i2 + 3];

            // Flag 1 mirrors a part horizontally within the box: with box width 40, a part at x 5
            // of frame width 10 moves to 40 - (5 + 10) = 25; flag 2 does the same vertically.
            switch (flip) {
                case 1: {
                    partX = (short) (groupX - (partX + this.getOffsetX(this.partData[i2])));
                    break;
                }
                case 2: {
                    partY = (short) (groupY - (partY + this.getOffsetY(this.partData[i2])));
                    break;
                }
            }

            int nFlip = (flip == partFlip) ? 0 : (flip | partFlip);

            this.drawPart(g, this.partData[i2], nFlip, y + partY, x + partX);
        }
        g.setColor(0xff0000);
    }

    private void drawPart(GameGraphics g, int partIndex, int flip, int y, int x) {
        if (this.ready) {
            // map the flip flags to an image transform
            int transform;
            // Flag 1 yields modeFlipY, value 2, flag 2 yields modeFlipX, value 1, flag 3 yields 3
            // and anything else 0.
            switch (flip) {
                case 1:
                    transform = modeFlipY;
                    break;
                case 2:
                    transform = modeFlipX;
                    break;
                case 3:
                    transform = modeFlipXY;
                    break;
                default:
                    transform = 0;
                    break;
            }
            g.drawRegion(frameImages[this.getImageIndex(partIndex)], frameData[partIndex * 6 + 2], frameData[partIndex * 6 + 3],
                    this.getOffsetX(partIndex), this.getOffsetY(partIndex), transform, x, y, 20);
        }
    }

    private short getImageIndex(int partIndex) {
        return frameData[partIndex * 6 + 1];
    }

    private short getOffsetX(int partIndex) {
        return frameData[partIndex * 6 + 4];
    }

    private short getOffsetY(int partIndex) {
        return frameData[partIndex * 6 + 5];
    }

    public final short getX(int groupIndex) {
        return boxData[groupIndex << 2];
    }

    public final short getY(int groupIndex) {
        return boxData[(groupIndex << 2) + 1];
    }

    public final short getPartCount(int groupIndex) {
        return boxData[(groupIndex << 2) + 2];
    }

    private short getPartOffset(int groupIndex) {
        return boxData[(groupIndex << 2) + 3];
    }

    /**
     * Returns the middle short of a line record.
     */
    public final short getLineValue(int groupIndex, int lineIndex) {
        return lineData[getPartOffset(groupIndex) + lineIndex * 3 + 1];
    }
}
