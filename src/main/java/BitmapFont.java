/*
 * Renders and measures text from a bitmap font. A single PNG strip holds the glyphs side by side
 * in charTable order, and a caller-supplied array gives each glyph's pixel width. loadFont has to
 * run first, because every drawing and measuring path reads the loaded width array.
 * drawTextAligned measures the text, wraps it through wrapLine by inserting the break character,
 * and places it by the alignment bits. It then draws each glyph by clipping to that glyph's cell
 * and offsetting the whole strip. wrapText wraps in the same way but also groups lines into pages,
 * and the shared spacing value is added after every glyph in both drawing and measuring.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * A character's position in this string is its glyph index: it selects the character's entry
     * in each width array and, by summing the widths before it, its horizontal offset in the strip
     * image. A character missing from the string gives indexOf -1, which throws
     * ArrayIndexOutOfBoundsException when used as a width index. The plain space is not listed and
     * is measured through spaceChar instead.
     */
    private static final String charTable = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}" + "\u00c0" + "\u00c1" + "\u00c2" + "\u00c3" + "\u00c4" + "\u00c6" + "\u00c7" + "\u00c8" + "\u00c9" + "\u00ca" + "\u00cb" + "\u00cc" + "\u00cd" + "\u00ce" + "\u00cf" + "\u00d0" + "\u00d1" + "\u00d2" + "\u00d3" + "\u00d4" + "\u00d5" + "\u00d6" + "\u00d9" + "\u00da" + "\u00db" + "\u00dc" + "\u00df" + "\u00a1" + "\u00bf" + "\u00e0" + "\u00e1" + "\u00e2" + "\u00e3" + "\u00e4" + "\u00e6" + "\u00e7" + "\u00e8" + "\u00e9" + "\u00ea" + "\u00eb" + "\u00ec" + "\u00ed" + "\u00ec" + "\u00ed" + "\u00ee" + "\u00ef" + "\u00f0" + "\u00f1" + "\u00f2" + "\u00f3" + "\u00f4" + "\u00f5" + "\u00f6" + "\u00f9" + "\u00fa" + "\u00fb" + "\u00fc";
    /**
     * Forces a line break inside text. Wrapping inserts it, drawing moves to a new line on it for
     * the alignment bits that handle it, and measuring gives it no width.
     */
    private char lineBreakChar = '|';
    /**
     * Separates pages inside the buffer wrapText builds; the buffer is cut at these markers, so
     * they never reach the returned strings.
     */
    private char wrapMarker = '^';
    /**
     * Spaces in text take this glyph's width and are drawn as an empty cell of that width, so this
     * entry of the width table sets how wide a space is.
     */
    private char spaceChar = '_';
    /**
     * Shortest whole word, in characters, that wrapText will hyphenate across a line end.
     */
    private int minWordLength = 10;
    /**
     * The same limit for wrapLine, which is the wrapping that drawing uses.
     */
    private int minSplitLength = 8;
    private Image[] images;
    /**
     * Per font slot, the pixel width of each glyph in charTable order; a negative width makes
     * drawTextAligned skip that character without advancing the pen.
     */
    private int[][] charWidths;
    private int[] charHeights;
    /**
     * Extra pixels added after every glyph, both when drawing and when measuring.
     */
    private int spacing;
    /**
     * Default wrap width in pixels. drawText passes it as maxWidth, and drawTextAligned overwrites
     * it with the width it actually wraps to, then restores it before returning.
     */
    private int lineWidth;

    public BitmapFont(int maxTableSize, int maxFonts) {
        this.lineWidth = 128;

        // Only one slot is allocated, so any fontIndex other than 0 given to the drawing or
        // measuring methods indexes past these arrays.
        this.images = new Image[1];
        this.charWidths = new int[1][];
        this.charHeights = new int[1];
        this.spacing = 0;
    }

    /**
     * Loads resourceName.png from the root of the resources into slot 0. It keeps widthArray
     * itself rather than a copy, so later changes to that array change how text is measured and
     * drawn.
     */
    public final boolean loadFont(int requestedIndex, String resourceName, int[] widthArray, int heightOffset) {
        if (this.images.length <= 0) {
            return false;
        }

        int targetIndex = 0;
        // The slot is cleared first, so a failed load leaves no earlier image behind. On
        // IOException the widths and height keep their previous values and false is returned.
        this.images[targetIndex] = null;

        try {
            this.images[targetIndex] = Image.createImage("/" + resourceName + ".png");
        } catch (IOException e) {
            return false;
        }
        this.charWidths[targetIndex] = widthArray;

        // Every loaded font gets a fixed glyph height of 8 pixels.
        int glyphHeight = 8;

        this.charHeights[targetIndex] = glyphHeight;

        return true;
    }

    public final int getCharHeight(int index) {
        int targetIndex = 0;
        // Slot 0 is the only slot the constructor creates.
        return this.charHeights[targetIndex];
    }

    /**
     * Alignment bits: 8 centres the block on x using its widest line, 0x80 centres each line by
     * its own width, 4 right-aligns each line to x, and otherwise lines start at x. Bits 0x20 and
     * 0x40 centre or bottom-align on y. Left-aligned text needs bit 2 to move down at a break
     * character; with none of 8, 0x80, 4 or 2 set, a break is skipped without moving the pen.
     */
    public final void drawTextAligned(GraphicsWrapper graphics, int fontIndex, String text, int x, int y, int maxWidth, int alignment) {
        int drawX = x;
        int drawY = y;
        // The caller's clip is saved because each glyph narrows it to a single cell; it is
        // restored after the last glyph.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The branches below rewrite lineWidth, and wrapLine, measurePrefixWidth and getTextHeight
        // read it during this call, so the old value has to be put back at the end.
        int savedLineWidth = this.lineWidth;
        // The widest wrapped line for maxWidth, computed before lineWidth changes. The centred
        // branch reuses it for every line so all lines share one left edge.
        int maxLineWidth = computeMaxLineWidth(fontIndex, text, 0, maxWidth);

        // Horizontal alignment; bit 1 means the text is drawn without wrapping
        if ((alignment & 8) != 0) {
            // For a maxWidth other than the default, the wrap width becomes the measured widest
            // line; with the default, the current default stays.
            if (maxWidth != this.lineWidth) {
                this.lineWidth = maxLineWidth;
            }
            if ((alignment & 1) == 0) {
                text = wrapLine(fontIndex, text, this.lineWidth);
                // Example: x = 64 with a widest line of 50 starts every line at 64 - 25 = 39.
                drawX = x - (maxLineWidth >> 1);
            } else {
                drawX = x - (getTextWidth(fontIndex, text) >> 1);
            }
        } else if ((alignment & 0x80) != 0) {
            if (maxWidth != this.lineWidth) {
                this.lineWidth = maxLineWidth;
            }
            if ((alignment & 1) == 0) {
                text = wrapLine(fontIndex, text, this.lineWidth);
                // Only the first line is placed here; each later line is re-centred from its own
                // width when its break character is reached.
                drawX = x - (measurePrefixWidth(fontIndex, text, 0, this.lineWidth) >> 1);
            } else {
                drawX = x - (measurePrefixWidth(fontIndex, text, 0, this.lineWidth) >> 1);
            }
        } else if ((alignment & 4) != 0) {
            if (maxWidth != this.lineWidth) {
                this.lineWidth = maxLineWidth;
            } else {
                // With the default width, a right-aligned line may use the pixels to the left of
                // x, so x itself becomes the wrap width.
                this.lineWidth = x;
            }
            if ((alignment & 1) == 0) {
                text = wrapLine(fontIndex, text, this.lineWidth);
                // measurePrefixWidth leaves out trailing spaces and the last glyph's spacing, so
                // the line's visible right edge lands on x.
                drawX = x - measurePrefixWidth(fontIndex, text, 0, this.lineWidth);
            } else {
                drawX = x - getTextWidth(fontIndex, text);
            }
        } else {
            if (maxWidth != this.lineWidth) {
                this.lineWidth = maxWidth;
            } else {
                // With the default width, lines run from x to the default's right edge; for
                // example, x = 10 with the starting width of 128 wraps at 118.
                this.lineWidth -= x;
            }
            if ((alignment & 1) == 0) {
                text = wrapLine(fontIndex, text, this.lineWidth);
            }
        }

        // Vertical alignment
        if ((alignment & 1) == 0) {
            if ((alignment & 0x20) != 0) {
                // Example: a measured height of 24 starts the text 12 pixels above y.
                drawY = y - getTextHeight(fontIndex, text, this.lineWidth) / 2;
            } else if ((alignment & 0x40) != 0) {
                drawY = y - getTextHeight(fontIndex, text, this.lineWidth);
            }
        } else if ((alignment & 0x20) != 0) {
            drawY = y - this.charHeights[fontIndex] / 2;
        } else if ((alignment & 0x40) != 0) {
            drawY = y - this.charHeights[fontIndex];
        }

        int textLength = text.length();
        for (int indexInString = 0; indexInString < textLength; indexInString++) {
            char currentChar = text.charAt(indexInString);

            // Break characters are never drawn; they only reposition the pen for the next line.
            if (currentChar == this.lineBreakChar) {
                if ((alignment & 8) != 0) {
                    // Centred-block lines all reuse the block's left edge, so the lines stay
                    // aligned with each other inside the centred block.
                    drawX = x - (maxLineWidth >> 1);
                    drawY += this.charHeights[fontIndex];
                } else if ((alignment & 0x80) != 0) {
                    // Measuring starts just after the break, so the width is that of the line
                    // about to be drawn.
                    drawX = x - (measurePrefixWidth(fontIndex, text, indexInString + 1, this.lineWidth) >> 1);
                    drawY += this.charHeights[fontIndex];
                } else if ((alignment & 4) != 0) {
                    drawX = x - measurePrefixWidth(fontIndex, text, indexInString + 1, this.lineWidth);
                    drawY += this.charHeights[fontIndex];
                } else if ((alignment & 2) != 0) {
                    drawX = x;
                    drawY += this.charHeights[fontIndex];
                }
            } else {
                boolean isSpace;
                int charIndex;

                if (currentChar == ' ') {
                    isSpace = true;
                    // A space takes the width of the spaceChar glyph, but nothing is drawn for it.
                    charIndex = charTable.indexOf(this.spaceChar);
                } else {
                    charIndex = charTable.indexOf(currentChar);
                    isSpace = false;
                }

                int charWidth = this.charWidths[fontIndex][charIndex];
                if (charWidth >= 0) {
                    // Glyphs sit side by side in the font strip; offset is the sum of preceding widths
                    int glyphOffset = 0;
                    // Example: for glyph index 2 with widths 5 and 6 before it, the strip is drawn
                    // 11 pixels left of drawX, so that glyph falls inside the clip.
                    for (int glyph = 0; glyph < charIndex; glyph++) {
                        glyphOffset += this.charWidths[fontIndex][glyph];
                    }

                    // The clip limits the strip to this glyph's cell, which hides the neighbouring
                    // glyphs in the image.
                    graphics.setClip(drawX, drawY, charWidth, this.charHeights[fontIndex]);
                    if (!isSpace) {
                        // 20 is the MIDP Graphics anchor value for TOP | LEFT.
                        graphics.drawImage(this.images[fontIndex], drawX - glyphOffset, drawY, 20);
                    }
                    // The pen advances by the glyph width plus spacing, for spaces as well as
                    // drawn glyphs.
                    drawX += charWidth + this.spacing;
                }
            }
        }

        this.lineWidth = savedLineWidth;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawText(GraphicsWrapper graphics, int fontIndex, String text, int x, int y, int alignment) {
        // Passing the default lineWidth as maxWidth selects drawTextAligned's default-width
        // branches, such as the x-relative wrap widths, and slot 0 is drawn.
        drawTextAligned(graphics, 0, text, x, y, this.lineWidth, alignment);
    }

    /**
     * Wraps text to maxWidth using slot 0 widths and splits the result into pages of linesPerFrame
     * lines, joined inside a page by the break character. Lines break at spaces, at explicit
     * breaks, or inside a long word with a hyphen. A page end writes wrapMarker in place of the
     * break that would have ended the page's last line, and the buffer is cut at those markers at
     * the end.
     */
    public final String[] wrapText(int fontIndex, String text, int maxWidth, int linesPerFrame) {
        int currentLineWidth = 0;
        // currentWordWidth holds the word being read plus the space before it; currentLineWidth
        // holds the words already placed on the line.
        int currentCharWidth = -1;
        int textLength = text.length();
        int currentWordWidth = -1;
        // A space's width as it sits inside a word total; the overflow tests subtract it to drop a
        // word's leading space.
        int spacingPlusSpaceWidth = this.charWidths[0][charTable.indexOf(this.spaceChar)] + this.spacing;
        int hyphenWidth = this.charWidths[0][charTable.indexOf('-')] + this.spacing;
        String word = new String();

        StringBuffer currentLine = new StringBuffer("");

        int linesInFrame = 0;
        // Starts at 1 for the page being filled and grows by one with each marker written, so it
        // equals the number of pieces the buffer is cut into.
        int frameCount = 1;
        int startIndex = 0;
        String nextWord = "";
        int nextWordWidth = 0;
        int nextWordStart = 0;
        int scanIndex = 0;
        int spacing = this.spacing;
        // Set at each space, break and hyphen, so that the whole word under the cursor is measured
        // again once.
        boolean rescanNextWord = true;

        currentLine.setLength(0);

        for (int indexInString = 0; indexInString < textLength; indexInString++) {
            char currentChar = text.charAt(indexInString);

            if (currentChar != this.lineBreakChar) {
                // A break character keeps the previous character's width here, and that width is
                // added to the word the break is carried into.
                currentCharWidth = currentChar == ' '
                    ? this.charWidths[0][charTable.indexOf(this.spaceChar)] + spacing
                    : this.charWidths[0][charTable.indexOf(currentChar)] + spacing;
            }

            if (currentChar == this.lineBreakChar) {
                rescanNextWord = true;

                // If the pending word no longer fits, a break is written before it so the word
                // starts the next line; this counts as a line and can end the page.
                if (currentLineWidth + currentWordWidth - spacingPlusSpaceWidth
                    - spacing >= maxWidth) {
                    currentLine.append(this.lineBreakChar);

                    if (++linesInFrame == linesPerFrame) {
                        linesInFrame = 0;
                        ++frameCount;

                        // At a page end, the break just written is replaced by the marker instead
                        // of adding both.
                        if (currentLine.charAt(currentLine.length() - 1) == this.lineBreakChar) {
                            currentLine.setCharAt(currentLine.length() - 1, this.wrapMarker);
                        } else {
                            currentLine.append(this.wrapMarker);
                        }
                    }
                }

                // The input break character itself is not written here; it is appended to word
                // further down, so it is emitted in front of the next word.
                currentLine.append(word);
                currentLineWidth = 0;
                // The new line starts with no placed words and with the word width seeded by one
                // space, as after a space.
                currentWordWidth = spacingPlusSpaceWidth;
                word = "";

                // The explicit break counts as one line of the current page.
                if (++linesInFrame == linesPerFrame) {
                    linesInFrame = 0;
                    ++frameCount;

                    if (currentLine.charAt(currentLine.length() - 1) == this.lineBreakChar) {
                        currentLine.setCharAt(currentLine.length() - 1, this.wrapMarker);
                    } else {
                        currentLine.append(this.wrapMarker);
                    }
                }
            } else if (currentLineWidth + currentWordWidth - spacingPlusSpaceWidth
                - spacing >= maxWidth && currentChar == ' ') {
                rescanNextWord = true;
                currentLineWidth = 0;

                // Text starting with an over-wide run leaves currentLine empty; nothing precedes
                // that run, so no break is inserted and no line is counted.
                try {
                    if (currentLine.length() != 0) {
                        if (++linesInFrame == linesPerFrame) {
                            linesInFrame = 0;
                            ++frameCount;

                            // At a page end, the trailing space turns into the marker.
                            if (currentLine.charAt(currentLine.length() - 1) == ' ') {
                                currentLine.setCharAt(currentLine.length() - 1, this.wrapMarker);
                            } else {
                                currentLine.append(this.wrapMarker);
                            }
                        } else if (currentLine.charAt(currentLine.length() - 1) == ' ') {
                            currentLine.setCharAt(currentLine.length() - 1, this.lineBreakChar);
                        } else {
                            currentLine.append(this.lineBreakChar);
                        }
                    }
                } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
                }
            }

            if (currentChar == ' ' && currentChar != this.lineBreakChar) {
                // The finished word joins the line, and the next word starts with the space's
                // width.
                currentLineWidth += currentWordWidth;
                currentWordWidth = spacingPlusSpaceWidth;

                currentLine.append(word + ' ');
                word = "";
                // The next word begins after this space, which is where the look-ahead scan
                // restarts.
                nextWordStart = indexInString + 1;
                rescanNextWord = true;
            } else {
                // Any other character, including a carried break character, extends the current
                // word.
                currentWordWidth += currentCharWidth;
                word = word + currentChar;

                if (rescanNextWord) {
                    nextWordWidth = 0;
                    scanIndex = nextWordStart;
                    nextWord = "";
                }

                if (scanIndex < text.length()) {
                    char scanChar = text.charAt(scanIndex);

                    // Scans the whole word under the cursor once, stopping at a space, a break or
                    // the text's final character (which is left out). The result gives the word's
                    // full length and width for the hyphenation test.
                    for (; scanChar != ' ' && scanChar != this.lineBreakChar && scanIndex != text.length() - 1
                        && rescanNextWord; scanIndex++, scanChar = text.charAt(scanIndex)) {
                        nextWord = nextWord + "" + scanChar;
                        nextWordWidth += this.charWidths[0][charTable.indexOf(scanChar)] + spacing;
                    }

                    rescanNextWord = false;
                    // Resetting scanIndex keeps the bound check true, so the hyphenation test runs
                    // again for each later character of the word using the cached look-ahead.
                    scanIndex = 0;

                    // Hyphenate a long word that straddles the line end
                    if (currentLineWidth + currentWordWidth + hyphenWidth * 2 >= maxWidth
                        && currentLineWidth + currentWordWidth < maxWidth
                        && nextWord.length() >= this.minWordLength
                        && currentLineWidth + nextWordWidth >= maxWidth
                        && currentLineWidth + hyphenWidth * 2 <= maxWidth
                        && word.length() >= 4
                        && word.length() - 1 < nextWord.length() - 4) {
                        // Hyphenation needs four things. The part read so far must fit with room
                        // for two hyphens. The whole word must have at least minWordLength
                        // characters and not fit. At least four characters must sit on each side
                        // of the split. Example: a 12-character word splits once 4 to 8 of its
                        // characters have been read.
                        rescanNextWord = true;
                        currentLineWidth = 0;
                        currentWordWidth = spacingPlusSpaceWidth;

                        // The part read so far is written with a hyphen and a break; the rest of
                        // the word continues on the next line.
                        currentLine.append(word + '-' + this.lineBreakChar);
                        word = "";

                        if (++linesInFrame == linesPerFrame) {
                            linesInFrame = 0;
                            ++frameCount;

                            if (currentLine.charAt(currentLine.length() - 1) == this.lineBreakChar) {
                                currentLine.setCharAt(currentLine.length() - 1, this.wrapMarker);
                            } else {
                                currentLine.append(this.wrapMarker);
                            }
                        }
                    }
                }
            }
        }

        // The last word stays on the final line if it fits, with no leading space removed in this
        // test. Otherwise a trailing space or break is dropped and the word goes on a new line, or
        // on a new page when that line completes the page.
        if (currentLineWidth + currentWordWidth <= maxWidth) {
            currentLine.append(word);
        } else {
            char lastChar;
            int lineLength = currentLine.length();

            if (lineLength != 0 && ((lastChar = currentLine.charAt(lineLength - 1))
                == ' ' || lastChar == this.lineBreakChar)) {
                currentLine.deleteCharAt(lineLength - 1);
            }
            // A word that already begins with a carried break character gets no second break.
            if (word.indexOf(this.lineBreakChar) == -1) {
                if (++linesInFrame == linesPerFrame) {
                    ++frameCount;
                    currentLine.append(this.wrapMarker + word);
                } else {
                    currentLine.append(this.lineBreakChar + word);
                }
            } else {
                currentLine.append(word);
            }
        }

        String[] wrappedLines = new String[frameCount];

        String fullWrappedText = currentLine.toString();

        for (int lineIndex = 0; lineIndex < frameCount; lineIndex++) {
            int indexOfMarker = fullWrappedText.indexOf(this.wrapMarker, startIndex);

            if (indexOfMarker == -1) {
                // The last page has no marker after it and takes the rest of the buffer.
                wrappedLines[lineIndex] = fullWrappedText.substring(startIndex);
            } else {
                wrappedLines[lineIndex] = fullWrappedText.substring(startIndex, indexOfMarker).replace(this.wrapMarker, ' ');
            }
            startIndex = indexOfMarker + 1;

            // A page that starts after an explicit break begins with the carried break character,
            // which is removed so the page does not open with a line break.
            if (wrappedLines[lineIndex].charAt(0) == this.lineBreakChar) {
                wrappedLines[lineIndex] = wrappedLines[lineIndex].substring(1);
            }
        }

        return wrappedLines;
    }

    /**
     * Performs the same wrapping as wrapText for the given font slot, but without pages, and
     * returns text with the break character inserted at each wrap point. Hyphenation uses
     * minSplitLength and does not separately test whether the part read so far fits.
     */
    private String wrapLine(int fontIndex, String text, int maxWidth) {
        int currentLineWidth = 0;
        int currentCharWidth = -1;
        int textLength = text.length();
        int currentWordWidth = -1;
        int spacingPlusSpaceWidth = this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + this.spacing;
        int hyphenWidth = this.charWidths[fontIndex][charTable.indexOf('-')] + this.spacing;
        String word = new String();

        StringBuffer currentLine = new StringBuffer("");

        String nextWord = "";
        int nextWordWidth = 0;
        int nextWordStart = 0;
        int scanIndex = 0;
        int spacing = this.spacing;
        boolean rescanNextWord = true;

        currentLine.setLength(0);

        for (int indexInString = 0; indexInString < textLength; indexInString++) {
            char currentChar = text.charAt(indexInString);

            if (currentChar != this.lineBreakChar) {
                currentCharWidth = currentChar == ' '
                    ? this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + spacing
                    : this.charWidths[fontIndex][charTable.indexOf(currentChar)] + spacing;
            }

            if (currentChar == this.lineBreakChar) {
                rescanNextWord = true;

                if (0 - spacingPlusSpaceWidth - spacing >= maxWidth) {
                    currentLine.append(this.lineBreakChar);
                }

                // As in wrapText, the input break character is carried into word and written in
                // front of the next word.
                currentLine.append(word);
                currentLineWidth = 0;
                currentWordWidth = spacingPlusSpaceWidth;
                word = "";
            } else if (currentLineWidth + currentWordWidth - spacingPlusSpaceWidth
                - spacing >= maxWidth && currentChar == ' ') {
                // At a space, an overflowing word moves to the next line when the space before it
                // is turned into a break.
                rescanNextWord = true;
                currentLineWidth = 0;

                try {
                    if (currentLine.length() != 0) {
                        if (currentLine.charAt(currentLine.length() - 1) == ' ') {
                            currentLine.setCharAt(currentLine.length() - 1, this.lineBreakChar);
                        } else {
                            currentLine.append(this.lineBreakChar);
                        }
                    }
                } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
                }
            }

            if (currentChar == ' ' && currentChar != this.lineBreakChar) {
                nextWordStart = indexInString + 1;
                currentLineWidth += currentWordWidth;
                currentWordWidth = spacingPlusSpaceWidth;

                currentLine.append(word + ' ');
                word = "";
                rescanNextWord = true;
            } else {
                // Every character other than a space, including a carried break character, extends
                // the current word.
                currentWordWidth += currentCharWidth;
                word = word + currentChar;

                if (rescanNextWord) {
                    nextWord = "";
                    nextWordWidth = 0;
                    scanIndex = nextWordStart;
                }

                if (scanIndex < text.length()) {
                    char scanChar = text.charAt(scanIndex);

                    // Measures the whole word under the cursor once for the hyphenation test,
                    // stopping before a space, a break or the text's final character.
                    for (; scanChar != ' ' && scanChar != this.lineBreakChar && scanIndex != text.length() - 1
                        && rescanNextWord; scanIndex++, scanChar = text.charAt(scanIndex)) {
                        nextWord = nextWord + "" + scanChar;
                        nextWordWidth += this.charWidths[fontIndex][charTable.indexOf(scanChar)] + spacing;
                    }

                    rescanNextWord = false;
                    scanIndex = 0;

                    // Hyphenate a long word that straddles the line end
                    if (currentLineWidth + currentWordWidth + hyphenWidth * 2 >= maxWidth
                        && nextWord.length() >= this.minSplitLength
                        && currentLineWidth + nextWordWidth >= maxWidth
                        && currentLineWidth + hyphenWidth * 2 <= maxWidth
                        && word.length() >= 4
                        && word.length() - 1 < nextWord.length() - 4) {
                        // Splitting needs a whole word of at least minSplitLength characters that
                        // does not fit, room for two hyphens, and at least four characters on each
                        // side of the split.
                        rescanNextWord = true;
                        currentLineWidth = 0;
                        currentWordWidth = spacingPlusSpaceWidth;

                        currentLine.append(word + '-' + this.lineBreakChar);
                        word = "";
                    }
                }
            }
        }

        // Unlike wrapText, this final fit test subtracts the last glyph's spacing.
        if (currentLineWidth + currentWordWidth - spacing <= maxWidth) {
            currentLine.append(word);
        } else {
            char lastChar;
            int lineLength = currentLine.length();

            if (lineLength != 0 && ((lastChar = currentLine.toString().charAt(lineLength - 1))
                == ' ' || lastChar == this.lineBreakChar)) {
                currentLine.deleteCharAt(lineLength - 1);
            }
            if (word.indexOf(this.lineBreakChar) == -1) {
                currentLine.append(this.lineBreakChar + word);
            } else {
                currentLine.append(word);
            }
        }

        return currentLine.toString();
    }

    /**
     * Returns the number of lines multiplied by the glyph height. Text that fits within maxWidth
     * and has no break character is one line. Otherwise, lines are counted by replaying word
     * widths and starting a new line whenever the running width passes maxWidth; while the line
     * fits, a break character adds no width.
     */
    public final int getTextHeight(int fontIndex, String text, int maxWidth) {
        int numLines = 0;
        int totalWidth = getTextWidth(fontIndex, text);
        int textLength = text.length();
        int spacing = this.spacing;
        int currentWordWidth = -1;
        int currentLineWidth = -1;
        int spacingPlusSpaceWidth = this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + spacing;
        int currentCharWidth = -1;
        int textHeight;

        if (totalWidth <= maxWidth
            && text.indexOf(new StringBuffer().append("").append(this.lineBreakChar).toString())
            == -1) {
            textHeight = this.charHeights[fontIndex];
        } else {
            // The first line is counted before the loop.
            ++numLines;

            for (int indexInString = 0; indexInString < textLength; indexInString++) {
                char currentChar = text.charAt(indexInString);

                if (currentLineWidth + currentWordWidth <= maxWidth) {
                    if (currentChar == this.lineBreakChar) {
                        continue;
                    }

                    currentCharWidth = currentChar == ' '
                        ? this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + spacing
                        : this.charWidths[fontIndex][charTable.indexOf(currentChar)] + spacing;
                } else {
                    // On overflow, the pending word opens the next line, with its leading space
                    // removed from its width.
                    ++numLines;
                    currentLineWidth = 0;
                    currentWordWidth -= spacingPlusSpaceWidth;
                }

                if (currentChar == ' ') {
                    currentLineWidth += currentWordWidth;
                    currentWordWidth = spacingPlusSpaceWidth;
                } else {
                    currentWordWidth += currentCharWidth;
                }
            }

            // A last word that still overflows adds one more line.
            if (currentLineWidth + currentWordWidth > maxWidth) {
                ++numLines;
            }

            // Example: three lines of 8-pixel glyphs give a height of 24.
            textHeight = numLines * this.charHeights[fontIndex];
        }

        return textHeight;
    }

    /**
     * Adds glyph width plus spacing for every character except the break character, with spaces at
     * spaceChar's width, so the total includes the spacing after the last glyph. Example: widths 5
     * and 6 with spacing 1 give 13 for a two-letter string.
     */
    public final int getTextWidth(int fontIndex, String text) {
        int textLength;
        int indexInString = 0;
        int totalWidth = 0;
        int linesPerFrame = this.spacing;

        while (indexInString < (textLength = text.length())) {
            char currentChar = text.charAt(indexInString);

            if (currentChar != this.lineBreakChar) {
                int currentCharWidth = currentChar == ' '
                    ? this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + linesPerFrame
                    : this.charWidths[fontIndex][charTable.indexOf(currentChar)] + linesPerFrame;
                totalWidth += currentCharWidth;
            }
            ++indexInString;
        }

        return totalWidth;
    }

    /**
     * Returns the visible width of one line: the whole text when it fits within maxWidth and has
     * no break character, and otherwise the stretch from startPos up to the next break or until
     * the running width passes maxWidth. Trailing spaces and the last glyph's spacing are left out
     * of the result.
     */
    private int measurePrefixWidth(int fontIndex, String text, int startPos, int maxWidth) {
        int currentLineWidth = 0;
        int totalTextWidth = getTextWidth(fontIndex, text);
        int textLength = text.length();
        int currentWordWidth = -1;
        int spacingPlusSpaceWidth = this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + this.spacing;
        int lastSpaceIndex = -1;
        boolean endsWithSpace = false;
        int measuredWidth;

        if (totalTextWidth - this.spacing <= maxWidth
            && text.indexOf(new StringBuffer().append("").append(this.lineBreakChar).toString())
            == -1) {
            // Example: for "ab " with widths 5 and 6, a space of 3 and spacing 1, the total of 17
            // minus spacing is 16, and removing the trailing space of 4 leaves 12.
            measuredWidth = totalTextWidth - this.spacing;
            int lastCharIndex = textLength - 1;
            // Trailing spaces do not count towards the width
            while (lastCharIndex >= 0 && text.charAt(lastCharIndex--) == ' ') {
                measuredWidth -= spacingPlusSpaceWidth;
            }
        } else {
            char currentChar;
            // The width test runs before a character is added, so the scan stops one character
            // after the width first passes maxWidth.
            for (int indexInString = startPos; indexInString < textLength
                && (currentChar = text.charAt(indexInString)) != this.lineBreakChar
                && currentLineWidth + currentWordWidth - this.spacing <= maxWidth; indexInString++) {
                int currentCharWidth = currentChar == ' '
                    ? this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + this.spacing
                    : this.charWidths[fontIndex][charTable.indexOf(currentChar)] + this.spacing;

                if (currentChar == ' ') {
                    currentLineWidth += currentWordWidth;
                    currentWordWidth = spacingPlusSpaceWidth;
                    lastSpaceIndex = indexInString;
                    endsWithSpace = true;
                } else {
                    currentWordWidth += currentCharWidth;
                    endsWithSpace = false;
                }
            }
            if (endsWithSpace) {
                // Each trailing space is taken back out; the same "ab " example also gives 12 on
                // this path, because the word width starts at -1.
                while (lastSpaceIndex >= 0 && text.charAt(lastSpaceIndex--) == ' ') {
                    currentLineWidth -= spacingPlusSpaceWidth;
                }
            }
            measuredWidth = currentLineWidth + currentWordWidth;
        }

        return measuredWidth;
    }

    /**
     * Returns the width of the widest line the text would take when wrapped at maxWidth, minus the
     * last glyph's spacing. drawTextAligned uses it to centre a block and to set the wrap width.
     * Break characters are skipped here and do not end a line.
     */
    private int computeMaxLineWidth(int fontIndex, String text, int startPos, int maxWidth) {
        int currentLineWidth = 0;
        int totalTextWidth = getTextWidth(fontIndex, text);
        int textLength = text.length();
        int currentWordWidth = 0;
        int spacingPlusSpaceWidth = this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + this.spacing;
        int currentCharWidth = -1;
        int maxLineWidth = 0;
        int result;

        if (totalTextWidth - this.spacing <= maxWidth
            && text.indexOf(new StringBuffer().append("").append(this.lineBreakChar).toString())
            == -1) {
            // On a single fitting line the result is the whole width minus trailing spacing;
            // widths 5 and 6 with spacing 1 give 13 - 1 = 12.
            result = totalTextWidth - this.spacing;
        } else {
            for (int indexInString = 0; indexInString < textLength; indexInString++) {
                char currentChar = text.charAt(indexInString);

                if (currentChar != this.lineBreakChar) {
                    if (currentLineWidth + currentWordWidth - this.spacing <= maxWidth) {
                        currentCharWidth = currentChar == ' '
                            ? this.charWidths[fontIndex][charTable.indexOf(this.spaceChar)] + this.spacing
                            : this.charWidths[fontIndex][charTable.indexOf(currentChar)] + this.spacing;
                    } else {
                        // Before a line is reset, its placed words are compared with the widest
                        // line so far. The overflowing word then carries over without its leading
                        // space.
                        if (currentLineWidth - this.spacing >= maxLineWidth) {
                            maxLineWidth = currentLineWidth;
                        }

                        currentLineWidth = 0;
                        currentWordWidth -= spacingPlusSpaceWidth;
                    }
                    if (currentChar == ' ') {
                        currentLineWidth += currentWordWidth;
                        currentWordWidth = spacingPlusSpaceWidth;
                    } else {
                        currentWordWidth += currentCharWidth;
                    }
                }
            }
            // The final line counts together with its last word if that word fits, and without it
            // otherwise.
            if (currentLineWidth + currentWordWidth - this.spacing <= maxWidth) {
                if (currentLineWidth + currentWordWidth - this.spacing >= maxLineWidth) {
                    maxLineWidth = currentLineWidth + currentWordWidth;
                }
            } else if (currentLineWidth - this.spacing >= maxLineWidth) {
                maxLineWidth = currentLineWidth;
            }

            result = maxLineWidth - this.spacing;
        }

        return result;
    }

    public final int getMaxLineWidth(int index, String text, int maxWidth) {
        int maxLineWidth;

        // Measures with slot 0 from the start of the text.
        maxLineWidth = computeMaxLineWidth(0, text, 0, maxWidth);

        return maxLineWidth;
    }

    public final void setSpacing(int spacing) {
        // Spacing changes drawing and every width measurement, so wrapping and alignment results
        // depend on it.
        this.spacing = spacing;
    }

    public final void resetSpacing() {
        this.spacing = 0;
    }

    public final void setSpaceChar(char c) {
        this.spaceChar = '.';
    }
}
