/**
 * Steps through one frame sequence of a ResourceLoader, forward or reversed, holding each frame
 * for its tick duration and drawing it at a stored position. A play method sets every field
 * through setSeq. Each advance call then counts ticks, moves the index, and wraps or stops at the
 * end.
 */
public final class Animation {
	private ResourceLoader resourceLoader;
	private int posX, posY;
	private int index;
    private int length;
    private int framesLeft;
    private int startIndex;
    private int endIndex;
	private int pause;
    private boolean playing;
    private int sequenceIndex;
    private boolean once;
    private int loops;
    private boolean backward;

	public Animation(ResourceLoader anim) {
		resourceLoader = anim;
	}

	/**
	 * With once set, reaching the end wraps back to frame 0 and playback keeps running.
	 */
	public final void playOnce(int seq, boolean pause) {
		startIndex = 0;
		endIndex = resourceLoader.getFrameCount(seq) - 1;
		setSeq(seq, true, false, 0, startIndex, endIndex, endIndex - startIndex + 1);
	}

	/**
	 * Each wrap decrements loops, and playback stops when loops drops below zero, so 0 gives one
	 * pass and 1 gives two.
	 */
	public final void playLoop(int seq, int loops) {
		startIndex = 0;
		endIndex = resourceLoader.getFrameCount(seq) - 1;
		setSeq(seq, false, false, loops, startIndex, endIndex, endIndex - startIndex + 1);
	}

	public final void playReverse(int seq, int loops) {
		startIndex = resourceLoader.getFrameCount(seq) - 1;
		endIndex = 0;
		setSeq(seq, false, true, loops, startIndex, endIndex, startIndex - endIndex + 1);
	}

	public final boolean isRunning() {
		return playing;
	}

	public final boolean isAtEnd() {
		if (index == endIndex) {
			return true;
		}
		return false;
	}

	public final boolean isAtStart() {
		if (index == startIndex) {
			return true;
		}
		return false;
	}

	/**
	 * With a duration of 3, pause goes 0, 1, 2 and the third call steps the index. At the end the
	 * index is clamped to endIndex, so a stopped animation keeps showing its last frame.
	 */
	public final void advance() {
		if (!playing) {
			return;
		}
		if (pause < resourceLoader.getFrameDuration(sequenceIndex, index) - 1) {
			pause++;
			return;
		}
		pause = 0;
		if (backward) {
			index--;
		} else {
			index++;
		}
		framesLeft--;
		if (framesLeft <= 0) {
			index = endIndex;
			if (!once) {
				loops--;
				if (loops < 0) {
					playing = false;
					return;
				}
				pause = 0;
				index = startIndex;
				framesLeft = length;
				return;
			}
			pause = 0;
			index = startIndex;
			framesLeft = length;
		}
	}

	public final void stop() {
		playing = false;
	}

	public final void draw(GraphicsWrapper graphics) {
		resourceLoader.drawFrame(graphics, sequenceIndex, index, posX, posY);
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Reversed indices count down, so with length 5, index 4 gives 0 and index 0 gives 4.
	 */
	public final int getFrameIndex() {
		if (backward) {
			return length - index - 1;
		}
		return index;
	}

	public final int getFrameValue() {
		return sequenceIndex;
	}

	public final int getSubIndex() {
		return pause;
	}

	private void setSeq(int sequenceIndex, boolean once, boolean backward, int loops, int startIndex, int endIndex, int length) {
		this.playing = true;
		this.backward = backward;
		this.sequenceIndex = sequenceIndex;
		this.once = once;
		this.loops = loops;
		this.index = startIndex;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.pause = 0;
		this.length = length;
		this.framesLeft = length;
	}
}
