/*
 * Reads a binary sprite description of shorts into flat tables and draws animation frames by
 * painting rectangular regions of shared images. Frame records (six shorts, with image index,
 * source x, y, width and height at offsets 1 to 5) name image regions. Anim records list parts of
 * four shorts (frame, x, y, flags). Sequence records hold a box width and height plus pieces of
 * three shorts whose first value picks an anim and whose last is a flip flag. load must succeed
 * before draw paints anything, and the image array is static, so all sheets share loaded images
 * until releaseImages clears them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet implements ResourceNames
{
    /**
     * Set only after the tables and images load fully; every draw path checks it, so a failed load
     * draws nothing.
     */
    private boolean loaded = false;
    private short frameCount;
    private short partCount;
    private short[] frameTable;
    private short[] partTable;
    private short animCount;
    private short pieceCount;
    private short[] animTable;
    private short[] pieceTable;
    private short seqCount;
    private short[] seqTable;
    private static Image[] images;
    /**
     * drawPart maps flip flag 1 to flipXMode, 2 to flipYMode and 3 to flipXYMode.
     */
    private static int flipXMode = 2;
    private static int flipYMode = 1;
    private static int flipXYMode = 3;
    
    public final void load(String resourceName)
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourceName));
            frameCount = stream.readShort();
            frameTable = new short[6 * frameCount];
            for (int idx = 0; idx < frameTable.length; ++idx)
            {
                frameTable[idx] = stream.readShort();
            }
            animCount = stream.readShort();
            animTable = new short[3 * animCount];
            partCount = stream.readShort();
            partTable = new short[4 * partCount];
            // Parts of all anims are packed back to back, and each anim record stores its count
            // and start. Example: counts 2 and 3 give starts 0 and 8, with parts in slots 0 to 7
            // and 8 to 19.
            short partOffset = 0;
            for (int idx = 0; idx < animTable.length; idx += 3)
            {
                animTable[idx] = stream.readShort();
                short count = stream.readShort();
                animTable[idx + 1] = count;
                animTable[idx + 2] = partOffset;
                for (int k = 0; k < count * 4; ++k)
                {
                    partTable[partOffset + k] = stream.readShort();
                }
                partOffset += count * 4;
            }
            seqCount = stream.readShort();
            seqTable = new short[4 * seqCount];
            pieceCount = stream.readShort();
            pieceTable = new short[3 * pieceCount];
            // Same packing for sequence pieces, at three shorts per piece.
            short pieceOffset = 0;
            for (int idx = 0; idx < seqTable.length; idx += 4)
            {
                seqTable[idx] = stream.readShort();
                seqTable[idx + 1] = stream.readShort();
                short count = stream.readShort();
                seqTable[idx + 2] = count;
                seqTable[idx + 3] = pieceOffset;
                for (int k = 0; k < count * 3; ++k)
                {
                    pieceTable[pieceOffset + k] = stream.readShort();
                }
                pieceOffset += count * 3;
            }
            stream.close();
            // Runs after the tables are read because loadImages walks frameTable. A failure there
            // throws a RuntimeException that the catch below takes, so loaded stays false.
            loadImages();
            loaded = true;
        }
        catch (Exception ex)
        {
            // Any read or image error is only printed; the tables may be partly filled, but loaded
            // stays false.
            System.out.println(ex);
        }
    }
    
    private void loadImages()
    {
        // The array is static and sized by spriteFileNames, so an image loaded by one sheet is
        // reused by the others and each file is created once.
        if (images == null)
        {
            images = new Image[spriteFileNames.length];
        }
        for (int idx = 0; idx < frameCount; ++idx)
        {
            short imageIndex = getImageIndex(idx);
            if (images[imageIndex] == null)
            {
                try
                {
                    images[imageIndex] = Image.createImage(new StringBuffer().append("/").append(spriteFileNames[imageIndex]).toString());
                }
                catch (Exception ex)
                {
                    System.out.println(ex.toString());
                    throw new RuntimeException(ex.toString());
                }
            }
        }
    }
    
    public final void unload()
    {
        // Clears only this sheet's tables; the shared images stay until releaseImages.
        loaded = false;
        frameCount = 0;
        partCount = 0;
        frameTable = null;
        partTable = null;
        animCount = 0;
        pieceCount = 0;
        animTable = null;
        pieceTable = null;
        seqCount = 0;
        seqTable = null;
        System.gc();
    }
    
    public static void releaseImages()
    {
        if (images != null)
        {
            // Drops every shared image for all sheets; the next loadImages call builds a new
            // array.
            for (int idx = 0; idx < images.length; ++idx)
            {
                images[idx] = null;
                GraphicsWrapper.collectGarbage();
            }
        }
        images = null;
        GraphicsWrapper.collectGarbage();
    }
    
    public final void draw(GraphicsWrapper painter, int animId, int frame, int x, int y)
    {
        // animId indexes the sequence table. A frame at or past that sequence's piece count draws
        // nothing.
        if (this.loaded && frame < getSeqPieceCount(animId))
        {
            painter.resetState();
            painter.resetClip();
            painter.resetTranslation();
            painter.resetColor();
            // The sequence's two size values serve as clip width and height, so parts outside the
            // box are cut off.
            painter.setClip(x, y, getSeqOffsetX(animId), getSeqOffsetY(animId));
            // The piece's first value picks the anim whose parts are drawn, and the piece's flag
            // applies to all of those parts.
            drawParts(painter, getPartX(animId, frame), x, y, getSeqOffsetX(animId), getSeqOffsetY(animId), getPartFlags(animId, frame));
            painter.setColor(16711680);
        }
    }
    
    private void drawParts(GraphicsWrapper painter, short partIndex, int x, int y, short offsetX, short offsetY, short flags)
    {
        if (!loaded) return;
        // This anim's parts span partTable from start up to start + count*4.
        short start = getPartStart(partIndex);
        int end = start + getPartCount(partIndex) * 4;
        
        int unused = 0;
        
        for (int idx = start; idx < end; idx += 4)
        {
            short partX = partTable[idx + 1];
            short partY = partTable[idx + 2];
            short partFlags = partTable[idx + 3];
            // flags 1 and 2 mirror the part inside the sequence box
            switch (flags)
            {
                // Example: with box width 40, a part at x 5 and width 10 lands at 40-(5+10)=25.
                // Flag 3 has no case, so such parts keep their positions while their images still
                // flip.
                case 1:
                    partX = (short) (offsetX - (partX + getFrameWidth(partTable[idx])));
                    break;
                case 2:
                    partY = (short) (offsetY - (partY + getFrameHeight(partTable[idx])));
                    break;
            }
            // Equal flags cancel and the part draws unflipped; otherwise the bits are ORed. Piece
            // 1 with part 0 gives 1, and piece 1 with part 2 gives 3.
            int flipBits = flags == partFlags ? 0 : flags | partFlags;
            drawPart(painter, partTable[idx], x + partX, y + partY, flipBits);
        }
    }
    
    private void drawPart(GraphicsWrapper painter, short part, int x, int y, int flipMode)
    {
        if (!loaded) return;
        int mode;
        // Flip values outside 1 to 3 draw with mode 0.
        switch (flipMode)
        {
            case 1:
                mode = flipXMode;
                break;
            case 2:
                mode = flipYMode;
                break;
            case 3:
                mode = flipXYMode;
                break;
            default:
                mode = 0;
                break;
        }
        int flip = mode;
        painter.drawRegion(images[getImageIndex(part)], getFrameOffsetX(part), getFrameOffsetY(part), getFrameWidth(part), getFrameHeight(part), flip, x, y, 20);
    }
    
    private short getImageIndex(int piece)
    {
        // Frame fields sit at piece*6 + 1 to 5; no getter reads field 0.
        return frameTable[piece * 6 + 1];
    }
    
    private short getFrameOffsetX(int piece)
    {
        return frameTable[piece * 6 + 2];
    }
    
    private short getFrameOffsetY(int piece)
    {
        return frameTable[piece * 6 + 3];
    }
    
    private short getFrameWidth(int piece)
    {
        return frameTable[piece * 6 + 4];
    }
    
    private short getFrameHeight(int piece)
    {
        return frameTable[piece * 6 + 5];
    }
    
    private short getPartCount(int part)
    {
        // Anim record layout: id, part count, part start.
        return animTable[part * 3 + 1];
    }
    
    private short getPartStart(int part)
    {
        return animTable[part * 3 + 2];
    }
    
    public final short getSeqOffsetX(int seq)
    {
        // Sequence record layout: box width, box height, piece count, piece start.
        return seqTable[seq * 4];
    }
    
    public final short getSeqOffsetY(int seq)
    {
        return seqTable[seq * 4 + 1];
    }
    
    public final short getSeqPieceCount(int seq)
    {
        return seqTable[seq * 4 + 2];
    }
    
    private short getSeqPieceStart(int seq)
    {
        return seqTable[seq * 4 + 3];
    }
    
    private short getPartX(int seq, int piece)
    {
        // Pieces are addressed from the sequence's piece start at three shorts each; the middle
        // field, returned by getPartY, is not used by draw.
        return pieceTable[getSeqPieceStart(seq) + piece * 3];
    }
    
    public final short getPartY(int seq, int piece)
    {
        return pieceTable[getSeqPieceStart(seq) + piece * 3 + 1];
    }
    
    private short getPartFlags(int seq, int piece)
    {
        return pieceTable[getSeqPieceStart(seq) + piece * 3 + 2];
    }
}
