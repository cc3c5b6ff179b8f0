/*
 * Draws and measures bitmap-font text. Each loaded page pairs a PNG image, whose glyphs lie side
 * by side in charSet order, with a per-glyph advance array and a line height. loadPage must fill a
 * page before any other method reads that pageID. drawText measures the text with getMaxLineWidth,
 * wraps it with wrapText by inserting lineBreakChar, shifts the start point by the alignment flags
 * using measureLineWidth, getTextWidth and countLines, then draws one glyph at a time through a
 * clip. splitLines wraps in the same way and also cuts the result into chunks of a fixed number of
 * lines. All methods share the page arrays and the public spacing and spaceChar fields, and
 * drawText swaps the width field for the call and puts it back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
{
  /**
   * A character's position in this sequence is its glyph ID, so every advance array passed to
   * loadPage must follow the same order. The plain space is absent and is always measured through
   * spaceChar instead; any other absent character gets index -1, and the array read that follows
   * throws.
   */
  private static final StringBuffer charSet = new StringBuffer()
          .append("!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}")
          .append("\u00c0").append("\u00c1").append("\u00c2").append("\u00c3").append("\u00c4").append("\u00c6")
          .append("\u00c7").append("\u00c8").append("\u00c9").append("\u00ca").append("\u00cb").append("\u00cc")
          .append("\u00cd").append("\u00ce").append("\u00cf").append("\u00d0").append("\u00d1").append("\u00d2")
          .append("\u00d3").append("\u00d4").append("\u00d5").append("\u00d6").append("\u00d9").append("\u00da")
          .append("\u00db").append("\u00dc").append("\u00df").append("\u00a1").append("\u00bf").append("\u00e0")
          .append("\u00e1").append("\u00e2").append("\u00e3").append("\u00e4").append("\u00e6").append("\u00e7")
          .append("\u00e8").append("\u00e9").append("\u00ea").append("\u00eb").append("\u00ec").append("\u00ed")
          .append("\u00ec").append("\u00ed").append("\u00ee").append("\u00ef").append("\u00f0").append("\u00f1")
          .append("\u00f2").append("\u00f3").append("\u00f4").append("\u00f5").append("\u00f6").append("\u00f9")
          .append("\u00fa").append("\u00fb").append("\u00fc");
  /**
   * Built once so that indexOfChar can call String.indexOf on each lookup; for a character listed
   * twice, that lookup returns only the first position.
   */
  private static final String charSetString = charSet.toString();

  /**
   * Default region width. The short drawText overload passes it as regionWidth, and the long one
   * overwrites it during a call and restores it before returning.
   */
  private int width;
  private int imageCount;

  /**
   * Arrays indexed by pageID and sized by the constructor, so a pageID must lie in 0..imgCount-1.
   */
  private Image[] images;

  private int[] lineHeights;
  /**
   * glyphAdvances[page][glyphID] is a glyph's width in pixels; drawText skips a glyph whose
   * advance is negative and does not move the pen for it.
   */
  private int[][] glyphAdvances;

  public int spacing;       //space between 2 characters
  /**
   * '|' is also in charSet, but every method treats it as a line break, so drawText never draws it
   * as a glyph.
   */
  private char lineBreakChar = '|';
  /**
   * splitLines inserts it after every linesChunkCount lines and then splits on it, so an
   * occurrence in the input text would also cut a chunk there.
   */
  private char newlineMarker = '^';  //marks the end of a chunk of lines
  public char spaceChar = '_';   //glyph used to measure space characters
  /**
   * Smallest length the scanned word must have before wrapText or splitLines will hyphenate it
   * across lines.
   */
  private int minHyphenLength = 10;

  /**
   * Allocates empty per-page slots; until loadPage fills a slot, measuring or drawing with that
   * pageID reads a null array.
   */
  public FontRenderer(int w, int imgCount)
  {
    this.width = w;
    this.imageCount = imgCount;

    images = new Image[imgCount];
    lineHeights = new int[imgCount];
    glyphAdvances = new int[imgCount][];
    spacing = 0;
  }

  /**
   * Returns false, leaving the page unset, when pageID is too large or the image resource cannot
   * be read; a negative pageID throws instead.
   */
  public final boolean loadPage(int pageID, String pageName, int[] imageGlyphAdvances,
          int lineHeight)
  {
    if (pageID >= imageCount)
      return false;

    // Cleared first so that a failed load leaves no image from an earlier load behind.
    images[pageID] = null;

    try
    {
      images[pageID] = Image.createImage("/" + pageName + ".png");
    }
    catch (IOException e)
    {
      return false;
    }

    // The caller's array is kept by reference, so later changes to it change every measurement for
    // this page.
    glyphAdvances[pageID] = imageGlyphAdvances;

    lineHeights[pageID] = lineHeight;
    return true;
  }
  
  /**
   * Height in pixels of one text line on the page; it is 0 for a page never loaded.
   */
  public final int getLineHeight(int pageID)
  {
    return lineHeights[pageID];
  }

  /**
   * draws a text in given region, alignment, etc.
   * @param painter
   * @param pageID
   * @param text String to be drawn
   * @param x left x coordinate, so top left corner, but because of alignment it might not be leftmost coordinate
   * @param y top y coordinate
   * @param regionWidth maximum line width, used to wrap text
   * @param alignment 
   */
  public final void drawText(GraphicsWrapper painter, int pageID, String text, int x, int y, int regionWidth, int alignment)
  {
    int oldSpacing = spacing;
    int curXOld = 0, curYOld = 0;

    int curX = x, curY = y;

    // Each glyph narrows the clip to its own cell, so the caller's clip is saved here and set back
    // after the loop.
    int oldClipX = painter.getClipX();
    int oldClipY = painter.getClipY();
    int oldClipWidth = painter.getClipWidth();
    int oldClipHeight = painter.getClipHeight();
    
    int oldWidth = width;
    // Widest wrapped line for regionWidth, taken before the width field is changed below.
    int wrappedWidth = getMaxLineWidth(pageID, text, 0, regionWidth);

    //alternatively better build it in two steps: firstly if not standart init width, then align

    if ((alignment & Alignment.HCENTER) != 0)
    {
      // The short overload passes the width field itself, so equality means no explicit region was
      // given and the field is kept.
      if(regionWidth != width) width = wrappedWidth;

      // WRAPPED clear means the text is wrapped here to width; WRAPPED set means the caller's text
      // already holds its breaks and is used as it is.
      if((alignment & Alignment.WRAPPED) == 0)
      {
        text = wrapText(pageID, text, width); 
        // The whole block is shifted left by half its widest line, so each line starts at the same
        // x; e.g. wrappedWidth 60 and x 100 give curX 70.
        curX -= wrappedWidth >> 1;
      }
      else
      {
        curX -= getTextWidth(pageID, text) >> 1;
      }
    }
    else if ((alignment & Alignment.VCENTER) != 0)
    {
      if(regionWidth != width)
        width = wrappedWidth;

      if((alignment & Alignment.WRAPPED) == 0)
      {
        text = wrapText(pageID, text, width);
        // Here only the first line is measured, so each line is centred on x by its own width
        // rather than by the widest one.
        curX -= measureLineWidth(pageID, text, 0, width) >> 1;
      }
      else
      {
        curX -= measureLineWidth(pageID, text, 0, width) >> 1;
      }
    }
    else if ((alignment & Alignment.RIGHT) != 0)
    {
		// Without an explicit region the usable width is x itself, the space to the left of the
		// right edge.
		if(regionWidth != width)
	       width = wrappedWidth;
		else
		   width = x;
      if((alignment & Alignment.WRAPPED) == 0)
      {
        text = wrapText(pageID, text, width);
        // The first line is shifted by its full width so that it ends at x.
        curX -= measureLineWidth(pageID, text, 0, width);
      }
      else
      {
        curX -= measureLineWidth(pageID, text, 0, width);
      }
    }
    else
    {
      // Without an explicit region the usable width is what remains to the right of x.
      if(regionWidth != width) width = regionWidth;
      else width = width - x;

      if((alignment & Alignment.WRAPPED) == 0)
        text = wrapText(pageID, text, width);
    }

    // countLines returns a height in pixels, so TOP lifts the block by half its height and BOTTOM
    // by all of it.
    if((alignment & Alignment.WRAPPED) == 0) //modifications due to alignment
    {
      if ((alignment & Alignment.TOP) != 0)
        curY -= countLines(pageID, text, width) / 2;
      else if ((alignment & Alignment.BOTTOM) != 0)
        curY -= countLines(pageID, text, width);
    }
    else
    {
      // For pre-wrapped text only one line height is used for the shift, whatever the number of
      // lines.
      if ((alignment & Alignment.TOP) != 0)
        curY -= lineHeights[pageID] / 2;
      else if ((alignment & Alignment.BOTTOM) != 0)
        curY -= lineHeights[pageID];
    }

        int textLength = text.length();
    int advance;
    int glyphID;
    boolean space = false;

    for (int i = 0; i < textLength; i++)
    {
      char curChar = text.charAt(i);

		// A break is never drawn: it moves down one line height and recomputes the start x of the
		// next line for the horizontal flag; if none of the four horizontal flags is set, nothing
		// moves.
		if(curChar == lineBreakChar)
		{
			if ((alignment & Alignment.HCENTER) != 0)
			{
			  curY += lineHeights[pageID] ;
			  curXOld = x;
		      curX = curXOld - (wrappedWidth  >> 1);
			}
			else if ((alignment & Alignment.VCENTER) != 0)
			{
			  curY += lineHeights[pageID];
			  curXOld = x;
			  // Measuring from i + 1 stops at the next break, giving the width of the line that
			  // follows.
			  curX = curXOld - (measureLineWidth(pageID, text, i + 1, width) >> 1);
			}
			else if ((alignment & Alignment.RIGHT) != 0)
			{
			   curY += lineHeights[pageID];
			   curXOld = x;
			   curX = curXOld - measureLineWidth(pageID, text, i + 1, width);
			}
			else if ((alignment & Alignment.LEFT) != 0)
			{
			   curX=x;
			   curY += lineHeights[pageID];
			}
		}
		else
		{
			// A space takes its width from spaceChar's glyph but is only skipped over, never
			// painted.
			if (curChar == ' ')
			{
			  glyphID = indexOfChar(spaceChar);
			  space = true;
			}
			else
			{
			  glyphID = indexOfChar(curChar);
			  space = false;
			}

			if ((advance = glyphAdvances[pageID][glyphID]) >= 0)
			{
			  // srcX is the glyph's left edge inside the page image and srcY its row, which is 0
			  // here since getTileIndex returns 0.
			  int srcX = getGlyphOffset(pageID, glyphID);
			  int srcY = getRowOffset(pageID, glyphID);

			  // The clip limits drawing to one advance-wide, line-high cell, and the page image is
			  // placed at curX - srcX so that only this glyph falls inside it.
			  painter.setClip(curX, curY, advance, lineHeights[pageID]);
			  //TODO vmesto if pered rec.clip dobavit modifikaciju advance = 0

			  if (!space)
					painter.drawImageAnchored(images[pageID], curX - srcX, curY - srcY, Graphics.TOP | Graphics.LEFT);
			  // spacing is added after every glyph, so a line of n glyphs is n * spacing wider
			  // than the sum of their advances.
			  curX += advance + spacing;
			}
		}
    }

    // Restored so that later short-overload calls see the default width again; spacing itself is
    // never changed here.
    width = oldWidth;

    painter.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }

  /**
   * Passes the width field as regionWidth, which selects the default-width case in every alignment
   * branch.
   */
  public final void drawText(GraphicsWrapper painter, int pageID, String text, int x, int y, int alignment)
  {
    drawText(painter, pageID, text, x, y, width, alignment);
  }

  /**
   * wraps text to destWidth and splits it into chunks, each holding
   * at most linesChunkCount lines
   * @param pageID
   * @param text
   * @param destWidth
   * @param linesChunkCount max text lines on one page
   * @return Array of Strings
   */
  public final String[] splitLines(int pageID, String text, int destWidth, int linesChunkCount)
  {
    int oldSpacing = spacing;
    int accWidth = 0;
    int lineEnd = -1;
    int advance = -1;

    int textLength = text.length();
    int lineEndBegX = -1;
    // Both widths include spacing, matching how each glyph's advance is counted below.
    int spaceWidth = glyphAdvances[pageID][indexOfChar(spaceChar)] + spacing;
    int hyphenWidth = glyphAdvances[pageID][indexOfChar('-')] + spacing;
    String currentWord = new String();
    StringBuffer breakedText = new StringBuffer("");

    // currentLine counts lines in the current chunk; linesCount counts chunks and starts at 1,
    // since even empty text gives one.
    int currentLine = 0;
    int linesCount = 1;
    int splitPos = 0;
    int startPos = 0;
    int advanceSum = 0;
    int neighbourWordSum = 0;
    int nextWordBegPos = 0;
    String neighbourWord = "";
    boolean firstWord = true;

    breakedText.setLength(0);

    for (int i = 0; i < textLength; i++)
    {
      char curChar = text.charAt(i);

      // A break character keeps the advance of the character before it, which is then added once
      // more when the break is appended to the next word below.
      if (curChar != lineBreakChar)
      {
        int glyphID = indexOfChar(curChar == ' ' ? spaceChar : curChar);
        advance = glyphAdvances[pageID][glyphID] + spacing;
      }

      if (curChar == lineBreakChar)
      {
        firstWord = true;

        // The line before the break already overflows, so an extra break is placed before the
        // pending word and counted as a line.
        if (accWidth + lineEnd - spaceWidth - spacing >= destWidth)
        {
          breakedText.append(lineBreakChar);
          currentLine++;
		  if(currentLine == linesChunkCount) {
			currentLine = 0;
			linesCount++;
			if (breakedText.charAt(breakedText.length() - 1) == lineBreakChar)
			{
			  breakedText.setCharAt(breakedText.length() - 1, newlineMarker);
			}
			else
			  breakedText.append(newlineMarker);
		  }
        }

        // The word before the break is flushed; the break character itself falls through to the
        // else branch below and becomes the first character of the next word.
        breakedText.append(currentWord);
        accWidth = 0;
        lineEnd = spaceWidth;
        currentWord = "";

		// The explicit break always ends a line, so it is counted and may close the chunk.
		currentLine++;
		if(currentLine == linesChunkCount) {
			currentLine = 0;
			linesCount++;
			if (breakedText.charAt(breakedText.length() - 1) == lineBreakChar)
			{
              breakedText.setCharAt(breakedText.length() - 1, newlineMarker);
			}
			else
			  breakedText.append(newlineMarker);
		}
      }

		else if ((accWidth + lineEnd - spaceWidth - spacing >= destWidth) &&  (curChar == ' '))
		{
		  // A space arrives while the line including the pending word is at least destWidth wide,
		  // so the pending word moves to a new line.
		  firstWord = true;
		  accWidth = 0;

		  // An empty buffer means the first word alone is wider than destWidth, and then no break is
		  // inserted and no line is counted.
		  try
		  {
			// When this break fills the chunk, the marker replaces the trailing space instead of a
			// break, which ends the chunk right there.
			if (breakedText.length() != 0 && ++currentLine == linesChunkCount)
			{
			  currentLine = 0;
			  linesCount++;

			  if (breakedText.charAt(breakedText.length() - 1) == ' ')
				breakedText.setCharAt(breakedText.length() - 1, newlineMarker);
			  else
				breakedText.append(newlineMarker);
			}

			else if (breakedText.length() != 0)
			{
			  if (breakedText.charAt(breakedText.length() - 1) == ' ')
				breakedText.setCharAt(breakedText.length() - 1, lineBreakChar);
			  else
				breakedText.append(lineBreakChar);
			}
		  }
		  catch (StringIndexOutOfBoundsException e)
		  {
			// Any index error here is written to standard output with the text, and wrapping
			// continues.
			System.out.println("PSFontEngine Error:");
			System.out.println("One of the words is longer then drawing region width ! In String :");
			System.out.println(text);
		  }
		}

      // A space commits the pending word and its space to the buffer; lineEnd restarts at one
      // space width for the next word.
      if ((curChar == ' ') && (curChar != lineBreakChar))
      {
        accWidth = accWidth + lineEnd;
        lineEnd = spaceWidth;
        breakedText.append(currentWord + ' ');
        startPos = i + 1;
        firstWord = true;
        currentWord = "";
      }
      else
      {
        lineEnd += advance;
        currentWord += curChar;

        if (firstWord) //pervoe slovo v stroke | ili vnachala rasplatshenogo slova
        {
          // On the first character of a word the whole word is scanned from startPos to know its
          // full length and width before deciding on a hyphen.
          nextWordBegPos = startPos;
          neighbourWord = "";
          neighbourWordSum = 0;
        }

        if (nextWordBegPos < text.length())
        {
          char curWordChar;

          // The scan stops at a space, a break, or the text's last character, which is left out of
          // neighbourWord.
          while (((curWordChar = text.charAt(nextWordBegPos)) != ' ') && (curWordChar != lineBreakChar) && (nextWordBegPos != text.length() - 1) && firstWord)
          {
            neighbourWord += "" + curWordChar;
            neighbourWordSum += glyphAdvances[pageID][indexOfChar(curWordChar)] + spacing;
            nextWordBegPos++;
          }

          firstWord = false; //zapreschenije na obrabotku vseh posledujuschih slov v stroke
          nextWordBegPos = 0;

          // A hyphen goes in only if the part so far plus two hyphens no longer fits but the part
          // alone does, the whole word is at least minHyphenLength long and does not fit, at least
          // four characters come before the hyphen, and the part is at least four characters
          // shorter than the scanned word.
          if (((accWidth + lineEnd + 2 * hyphenWidth) >= destWidth) && (accWidth + lineEnd < destWidth) && (neighbourWord.length() >= minHyphenLength) && (accWidth + neighbourWordSum >= destWidth) && (accWidth + 2 * hyphenWidth <= destWidth) && currentWord.length() >= 4 && (currentWord.length() - 1 < neighbourWord.length() - 4))
          {
            firstWord = true;
            accWidth = 0;
            lineEnd = spaceWidth;
            // The part is written with a hyphen and a break; firstWord is set, so the next
            // character rescans the word from the same startPos.
            breakedText.append(currentWord + '-' + lineBreakChar);
            currentWord = "";

		    currentLine++;
			if(currentLine == linesChunkCount) {
				currentLine = 0;
				linesCount++;
				if (breakedText.charAt(breakedText.length() - 1) == lineBreakChar)
				{
				  breakedText.setCharAt(breakedText.length() - 1, newlineMarker);
				}
				else
				  breakedText.append(newlineMarker);
			}
          }
        }
      }
    }

    // The last word fits, so it is appended without a break.
    if (accWidth + lineEnd <= destWidth)
      breakedText.append(currentWord);

    else
    {
      int endPos = breakedText.length();

      if (endPos != 0)
        if ((breakedText.charAt(endPos - 1) == ' ') || (breakedText.charAt(endPos - 1) == lineBreakChar))
          breakedText = breakedText.deleteCharAt(endPos - 1);

      // A word that does not already begin with a break needs one, or a chunk marker if that line
      // fills the chunk.
      if (currentWord.indexOf(lineBreakChar) == -1)
      {
		currentLine++;
		if(currentLine == linesChunkCount) {
		  linesCount++;
		  breakedText.append(newlineMarker + currentWord);
		}
		else
	      breakedText.append(lineBreakChar + currentWord);
      }
      else
        breakedText.append(currentWord);
    }

    // One string per chunk; each chunk is cut at the next marker, and the last one runs to the end
    // of the text.
    String breakedString[] = new String[linesCount];
    String breakedTextString = breakedText.toString();

    for (int i = 0; i < linesCount; i++)
    {
      int endPos;
      if((endPos = breakedTextString.indexOf(newlineMarker, splitPos)) == -1)
        breakedString[i] = breakedTextString.substring(splitPos);
      else
        breakedString[i]= breakedTextString.substring(splitPos, endPos).replace(newlineMarker, ' ');

      splitPos = endPos + 1;

      // A chunk can begin with a break carried at the start of a word, which would give an empty
      // first line, so that break is dropped.
      if (breakedString[i].length() > 0 && breakedString[i].charAt(0) == lineBreakChar)
        breakedString[i] = breakedString[i].substring(1);
    }

    return breakedString;
  }

  /**
   * Returns text with lineBreakChar inserted where lines must wrap at destWidth, using the same
   * width bookkeeping as splitLines but without chunk markers or line counting.
   */
  private String wrapText(int pageID, String text, int destWidth)
  {
    int oldSpacing = spacing;
    int accWidth = 0;
    int lineEnd = -1;
    int advance = -1;

    int textLength = text.length();
    int lineEndBegX = -1;
    int spaceWidth = glyphAdvances[pageID][indexOfChar(spaceChar)] + spacing;
    int hyphenWidth = glyphAdvances[pageID][indexOfChar('-')] + spacing;
    String currentWord = new String();
    StringBuffer breakedText = new StringBuffer("");

    int startPos = 0;
    int nextWordBegPos = 0;
    String neighbourWord = "";
    boolean firstWord = true;
    int neighbourWordSum = 0;

    breakedText.setLength(0);

    for (int i = 0; i < textLength; i++)
    {
      char curChar = text.charAt(i);

      if (curChar != lineBreakChar)
      {
        int glyphID = indexOfChar(curChar == ' ' ? spaceChar : curChar);
        advance = glyphAdvances[pageID][glyphID] + spacing;
      }

      if (curChar == lineBreakChar)
      {
        firstWord = true;

        if (0 - spaceWidth - spacing >= destWidth)
	      breakedText.append(lineBreakChar);

        // As in splitLines, the break character is not appended here; it becomes the first
        // character of the next word.
        breakedText.append(currentWord);
        accWidth = 0;
        lineEnd = spaceWidth;
        currentWord = "";
      }
      
      else if ((accWidth + lineEnd - spaceWidth - spacing >= destWidth) && (curChar == ' '))
      {
        // The buffer's trailing space, if present, is turned into a break so that the pending word
        // starts the new line.
        firstWord = true;
        accWidth = 0;

        try
        {
          if(breakedText.length() != 0)
          {
            if (breakedText.charAt(breakedText.length() - 1) == ' ')
              breakedText.setCharAt(breakedText.length() - 1, lineBreakChar);
            else
              breakedText.append(lineBreakChar);
          }
        }
        catch (StringIndexOutOfBoundsException e)
        {
          System.out.println("PSFontEngine Error:");
          System.out.println("One of the words is longer then drawing region width ! In String :");
          System.out.println(text);
        }
      }

      // Commits the pending word and its trailing space; startPos marks where the next word's scan
      // begins.
      if ((curChar == ' ') && (curChar != lineBreakChar))
      {
        startPos = i + 1;
        accWidth = accWidth + lineEnd;
        lineEnd = spaceWidth;
        breakedText.append(currentWord + ' ');
        firstWord = true;
        currentWord = "";
      }
      
      else
      {
        lineEnd += advance;
        currentWord += curChar;

        if (firstWord) //pervoe slovo v stroke | ili vnachala rasplatshenogo slova
        {
          neighbourWord = "";
          neighbourWordSum = 0;
          nextWordBegPos = startPos;
        }

        if (nextWordBegPos < text.length())
        {
          char curWordChar;

          while (((curWordChar = text.charAt(nextWordBegPos)) != ' ') && (curWordChar != lineBreakChar) && (nextWordBegPos != text.length() - 1) && firstWord)
          {
            neighbourWord += "" + curWordChar;
            neighbourWordSum += glyphAdvances[pageID][indexOfChar(curWordChar)] + spacing;
            nextWordBegPos++;
          }

          firstWord = false; //zapreschenije na obrabotku vseh posledujuschih slov v stroke
          nextWordBegPos = 0;

          // This test is looser than the one in splitLines: it has no check that the part alone
          // fits and no four-character limits.
          if (((accWidth + lineEnd + 2 * hyphenWidth) > destWidth)&&(neighbourWord.length() >= minHyphenLength)&&(accWidth + neighbourWordSum >= destWidth)&&(accWidth + 2 * hyphenWidth <= destWidth))
          {
            firstWord = true;
            accWidth = 0;
            lineEnd = spaceWidth;
            breakedText.append(currentWord + '-' + lineBreakChar);
            currentWord = "";
          }
        }
      }
    }

    // With spacing 1, a last line measuring 101 still fits in a destWidth of 100, since its
    // trailing spacing is not counted.
    if (accWidth + lineEnd - spacing <= destWidth)
      breakedText.append(currentWord);

    else
    {
      int endPos = breakedText.length();

      if (endPos != 0)
        if ((breakedText.charAt(endPos - 1) == ' ')||(breakedText.charAt(endPos - 1) == lineBreakChar))
          breakedText = breakedText.deleteCharAt(endPos - 1);

      if (currentWord.indexOf(lineBreakChar) == -1)
        breakedText.append(lineBreakChar + currentWord);
      else
        breakedText.append(currentWord);
    }

    return breakedText.toString();
  }

  /**
  * computes the height needed to print text
  *@param text :Input String to test on
  *@returns :height in pixels of all needed lines
  */
  public final int countLines(int pageID, String text, int destWidth)
  {
    int lineCount = 0;
    int oldSpacing = spacing;
    int accWidth = -1;
    int lineEnd = -1;
    int lasttest = -1;

    int textLength = getTextWidth(pageID, text);
    int lineEndBegX = -1;
    int spaceWidth = glyphAdvances[pageID][indexOfChar(spaceChar)] + spacing;
    int advance = -1;
    boolean minEnd = true;
    
    // Text that fits and has no break is one line high. Otherwise lines are counted by breaks and
    // by width overflow.
    if (textLength <= destWidth && text.indexOf(lineBreakChar + "") == -1)
    {
      // Text that fits on one line yields a single line height rather than a count.
      lineCount = lineHeights[pageID];
    }
    else
    {
      // Counting starts at one line; explicit breaks and width overflows each add another.
      lineCount++;
      for (int i = 0; i < text.length(); i++)
      {
        char curChar = text.charAt(i);

		if (accWidth + lineEnd <= destWidth)
		{
          if (curChar != lineBreakChar)
          {
			int glyphID = indexOfChar(curChar == ' ' ? spaceChar : curChar);
			advance = glyphAdvances[pageID][glyphID] + spacing;
          }
          else
          {
            lineCount++;
            accWidth = 0;
            lineEnd = 0;
            continue;
          }
		}
		else
		{
		 // On overflow a new line starts with the pending word, less its leading space, carried
		 // over.
		 lineCount++;
		 accWidth = 0;
		 lineEnd = lineEnd - spaceWidth;
		}

        if (curChar == ' ')
        {
          accWidth = accWidth + lineEnd;
          lineEnd = spaceWidth;
        }
        else
        {
          lineEnd = lineEnd + advance;
        }
      }

      if (accWidth + lineEnd > destWidth)
      {
        lineCount++;
      }
	  
      // The count becomes a height in pixels, e.g. 3 lines at height 10 give 30.
      lineCount *= lineHeights[pageID];

    }

    return lineCount;
  }

  /**
   * Sums advance plus spacing over every character except breaks, so a multi-line text gives the
   * width of all its lines laid end to end.
   */
  public final int getTextWidth(int pageID, String text)
  {
    int textLength = text.length();

    int lineWidth = 0;
    int spaceWidth = 0;
    int advance = 0;
    int i, glyphID;
    int oldSpacing = spacing;

    for (i = 0; i < textLength; i++)
    {
      char curChar = text.charAt(i);

      if (curChar != lineBreakChar)
      {
        glyphID = indexOfChar(curChar == ' ' ? spaceChar : curChar);
        // Glyph advances 5 and 6 with spacing 1 give 13 for a two-letter string, trailing spacing
        // included.
        lineWidth += glyphAdvances[pageID][glyphID] + spacing;
      }
    }

    return lineWidth;
  }

  /**
   * Measures lenght of string, until there's line break or string length exceeds given length
   * @param pageID
   * @param text
   * @param startPos
   * @param destWidth
   * @return
   */
  private int measureLineWidth(int pageID, String text, int startPos, int destWidth)
  {
    // Returns the width of the line starting at startPos, up to a break or to the first character
    // read after the line overflows destWidth, less its trailing spaces.
    int oldSpacing = spacing;
    int accWidth = 0;
    int lineEnd = -1;
    int lineEndBegX = -1;
    int advance = -1;
    int textWidth = getTextWidth(pageID, text);
    int textLength = text.length();
    int spaceWidth = glyphAdvances[pageID][indexOfChar(spaceChar)] + spacing;
    int lastSpaceCharPos = -1;
    boolean endsWithSpaces = false;

    // This short path applies when the whole text fits with no break, and it then measures from
    // index 0 whatever startPos is.
    if (textWidth - spacing <= destWidth && text.indexOf(lineBreakChar + "") == -1)
    {
      accWidth = textWidth - spacing;
      int posBackwards = textLength - 1;

      // Each trailing space is taken off; e.g. "ab " with advances 5 and 5, space 4 and spacing 0
      // gives 14 - 4 = 10.
      while (posBackwards >= 0 && text.charAt(posBackwards--) == ' ')
        accWidth -= spaceWidth;
    }
    else
    {
      // Stops at the first break, or on the next character once the line is wider than destWidth.
      for (int i = startPos; i < textLength; i++)
      {
        char curChar = text.charAt(i);

        if (curChar == lineBreakChar) break;
        
        if (accWidth + lineEnd - spacing <= destWidth)
        {
          int glyphID = indexOfChar(curChar == ' ' ? spaceChar : curChar);
          advance = glyphAdvances[pageID][glyphID] + spacing;
        }
        else
          break;

        if (curChar == ' ')
        {
          accWidth += lineEnd;
          lineEnd = spaceWidth;
          endsWithSpaces = true;
          lastSpaceCharPos = i;
        }
        else
        {
          lineEnd += advance;
          endsWithSpaces = false;
        }
      }
      
      // Consecutive spaces ending at the last space seen are subtracted before the pending word's
      // width is added.
      if (endsWithSpaces)
      {
        int posBackwards = lastSpaceCharPos;
        while (posBackwards >= 0 && text.charAt(posBackwards--) == ' ')
          accWidth -= spaceWidth;
      }

      accWidth += lineEnd;
    }

    return accWidth;
  }

  /**
   * Returns the width of the widest line when text is wrapped to destWidth
   * @param pageID
   * @param text
   * @param startPos
   * @param destWidth
   * @return
   */
  private int getMaxLineWidth(int pageID, String text, int startPos, int destWidth)
  {
    // Returns the widest line's width, less one spacing, when text is wrapped to destWidth.
    int oldSpacing = spacing;
    int accWidth = 0;
    int lineEnd = 0;
    int lineEndBegX = -1;
    int advance = -1;
    int lineWidth = 0;
    int textWidth = getTextWidth(pageID, text);
    int textLength = text.length();
    int spaceWidth = glyphAdvances[pageID][indexOfChar(spaceChar)] + spacing;

    // Text that fits and has no break is one line as wide as the whole text.
    if (textWidth - spacing <= destWidth && text.indexOf(lineBreakChar + "") == -1)
    {
      lineWidth = textWidth;
    }
    else
    {
      for (int i = startPos; i < textLength; i++)
      {
        char curChar = text.charAt(i);

        // Breaks are skipped here, so lines end only where the width overflows and not at explicit
        // breaks.
        if (curChar == lineBreakChar)
          continue;
        
        if (accWidth + lineEnd - spacing <= destWidth)
        {
          int glyphID = indexOfChar(curChar == ' ' ? spaceChar : curChar);
          advance = glyphAdvances[pageID][glyphID] + spacing;
        }
        else
        {
          // Before a new line starts, the finished line's committed width becomes the maximum if
          // it is wider.
          if (accWidth - spacing >= lineWidth)
            lineWidth = accWidth;

          accWidth = 0;
          lineEnd = lineEnd - spaceWidth;
        }

        if (curChar == ' ')
        {
          accWidth += lineEnd;
          lineEnd = spaceWidth;
        }
        else
        {
          lineEnd += advance;
        }
      }

      if(accWidth + lineEnd - spacing <= destWidth)
      {
        if(accWidth + lineEnd - spacing >= lineWidth)
          lineWidth = accWidth + lineEnd;
      }
      else
      {
        if(accWidth - spacing >= lineWidth)
          lineWidth = accWidth;
      }
    }

    // The trailing spacing after the last glyph is removed from the result.
    return lineWidth - spacing;
  }
  
  /**
   * Public entry to the widest-wrapped-line measure, starting from the first character.
   */
  public final int getWrappedWidth(int pageID, String text, int destWidth)
  {
    return getMaxLineWidth(pageID, text, 0, destWidth);
  }

  /**
   * Glyph ID of a character, i.e. its first position in charSetString, or -1 if absent.
   */
  private static int indexOfChar(char text)
  {
    return charSetString.indexOf(text);
  }

  /**
   * The glyph's x inside the page image is the sum of the advances before it; e.g. advances 3, 5,
   * 4 put glyph 2 at 8.
   */
  private int getGlyphOffset(int pageID, int glyphID)
  {
    int offset = 0;

    for (int i = getTileColumn(getTileIndex(pageID)); i < glyphID; i++)
    {
      offset += glyphAdvances[pageID][i];
    }

    return offset;
  }

  /**
   * getTileIndex returns 0, so the product is 0 and every glyph is read from the image's top row.
   */
  private int getRowOffset(int pageID, int glyphID)
  {
    return lineHeights[pageID] * getTileIndex(glyphID);
  }

  /**
   * Returns 0 for any argument.
   */
  private static int getTileIndex(int i)
  {
    return 0;
  }

  /**
   * Returns 0 for any argument, so getGlyphOffset always sums from glyph 0.
   */
  private static int getTileColumn(int i)
  {
    return 0;
  }

  /**
   * Sets the spacing added after each glyph back to 0; it affects every later measure and draw.
   */
  public final void resetSpacing()
  {
    spacing = 0;
  }
}// FontRenderer

/**
 * Bit flags combined with OR for drawText. It checks HCENTER, then VCENTER, then RIGHT, then LEFT,
 * and TOP before BOTTOM, so only the first set flag of each group applies.
 */
class Alignment
{
  public static final int HCENTER = 8;
  public static final int VCENTER = 128;

  public static final int RIGHT = 4;
  public static final int LEFT = 2;

  public static final int TOP = 32;
  public static final int BOTTOM = 64;

  /**
   * Set when the text already contains its breaks, so drawText neither wraps it nor measures a
   * multi-line block for the vertical shift.
   */
  public static final int WRAPPED = 1;
}
