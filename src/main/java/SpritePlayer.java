/*
 * Steps a Sprite's animation and draws it at x, y. advance counts ticks on the current frame and
 * moves frameIndex on, wrapping to frame 0. setFrameSet and setAnimation reset the counters,
 * isLastFrame reports the end of a cycle, and paint chooses a draw call from the signs of tick,
 * animIndex and frameIndex.
 */
import javax.microedition.lcdui.Graphics;

final class SpritePlayer
{
    SpritePlayer() { this.boundsRect= new int[4]; }

    SpritePlayer(Sprite spr, int x, int y)
    {
        this.x= x;
        this.y= y;

        this.frameSet= spr;
        this.boundsRect= new int[4];
    }

    final void setFrameSet(Sprite spr)
    {
        this.frameSet= spr;
        this.animIndex= this.frameIndex= this.tick= 0;
    }
    final void setAnimation(int animIndex)
    {
        // An out-of-range index is ignored, and setting the running animation again does not
        // restart it.
        if (animIndex < 0 || animIndex >= this.frameSet.getAnimCount()) return;
        if (animIndex != this.animIndex)
        {
            this.animIndex= animIndex;
            this.frameIndex= this.tick= 0;
        }
    }
    final boolean isLastFrame()
    {
        // getAnimFrameCount gives the frame count, so this is true only on the final frame once its last
        // tick is reached. With a duration of 3, that is at tick 2.
        if (this.frameIndex != (this.frameSet.getAnimFrameCount(this.animIndex) - 1)) return false;

        int frameTime;
        // A frame time of 0 means the frame never advances, so on the last frame it counts as
        // finished at once.
        if ((frameTime= this.frameSet.getAnimFrameTime(this.animIndex, this.frameIndex)) != 0 && tick < (frameTime - 1))
            return false;

        return true;
    }
    // ---------------------------------------------------------- |
    final void paint(Graphics g)
    {
        if (frameSet == null) return;
        // A negative tick also stops advance, so the sprite stays still and is drawn through
        // drawAt or paintFrame.
        if (this.tick >= 0)
            this.frameSet.drawFrame(g, this.animIndex, this.frameIndex, this.x, this.y, 0, 0, 0);
        else if (this.animIndex >= 0)
            this.frameSet.drawAt(g, this.animIndex, this.x,this.y, 0);
        else if (this.frameIndex >= 0)
            this.frameSet.paintFrame(g, this.frameIndex, this.x,this.y, 0, 0, 0);
    }
    // ---------------------------------------------------------- |
    final void advance()
    {
        int frameTime;

        if (this.frameSet == null || GameCanvas.logicPaused) return;

        if (this.tick < 0) return;

        if ((frameTime= this.frameSet.getAnimFrameTime(this.animIndex, this.frameIndex)) == 0) return;

        // Stay on the current frame until its duration has elapsed
        if (frameTime > ++this.tick) return;

        // With a frame time of 3, ticks 1 and 2 return early and the third call moves on, so each
        // frame lasts frameTime calls.
        this.tick= 0;

        // End of animation loop
        if (++this.frameIndex >= this.frameSet.getAnimFrameCount(this.animIndex))
        {
            this.frameIndex= 0;
        }
    }

    public Sprite frameSet;
    int boundsRect[], x, y, animIndex, frameIndex, tick;
}
