import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used to manage animated sprites cut from a sprite sheet.
 */
public final class AnimatedSprite {

    // Current position
    private int posX;
    private int posY;

    // Frames of current sprite animation
    private Image[] frames;
    private int frameIndex;
    private int[] sequence;

    /**
     * Construct an animated sprite
     * 
     * @param image
     *            Animation sprite sheet image
     * @param frameWidth
     *            Width of a frame in the sprite sheet
     * @param frameHeight
     *            Height of a frame in the sprite sheet
     */
    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        sliceFrames(image, frameWidth, frameHeight);
    }

    /**
     * Set the position of the animated sprite
     * 
     * @param x
     *            the new left-most pixel position
     * @param y
     *            the new top-most pixel position
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Set current sprite frame
     * 
     * @param frameIndex
     *            Set the index of the frame to draw
     */
    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * Move the animation to the next frame
     */
    public final void nextFrame() {
        frameIndex++;

        // Without a sequence the limit is 0, so the index stays at 0.
        if (frameIndex >= (sequence == null ? 0 : sequence.length)) {
            frameIndex = 0;
        }
    }

    /**
     * Draws the current animation
     */
    public final void paint(Graphics g) {
        
        // Frame 0 of the sheet lives in slot 1 because slot 0 is empty, so every index shifts by
        // one.
        int index = sequence == null ? frameIndex + 1 : sequence[frameIndex] + 1;
        
        g.drawImage(frames[index], posX, posY, Graphics.TOP | Graphics.LEFT);
            
    }
    /**
     * Set the sequence of frames that the current animation will use. The frames
     * will be looped in the order they are specified during the animation.
     * 
     * @param sequence
     *            List of frame indices; a copy is kept
     */
    public final void setSequence(int[] sequence) {
        this.sequence = null;

        if (sequence != null) {
            int sequenceLength = sequence.length;
            int[] sequenceCopy = new int[sequenceLength];
            // Keeps a private copy so later changes to the caller's array have no effect.
            System.arraycopy(sequence, 0, sequenceCopy, 0, sequenceLength);
            this.sequence = sequenceCopy;
        }

        // Restarts the animation from its first entry so the old index cannot overrun a shorter
        // sequence.
        frameIndex = 0;
    }

    /**
     * Cuts the sprite sheet into frame images.
     */
    private void sliceFrames(Image images, int frameWidth, int frameHeight) {
        int rowLength = images.getWidth() / frameWidth;
        int rows = images.getHeight() / frameHeight;

        // One spare row of slots for the empty slot 0.
        frames = new Image[(rows+1) * rowLength];

        for (int y = 0; y < rows; y++) 
        {
            for (int x = 0; x < rowLength; x++) 
            {
                frames[x + y * rowLength + 1] =  Image.createImage(images, x * frameWidth, y
                   * frameHeight, frameWidth, frameHeight, 0); 
            }
        }
    }
}
