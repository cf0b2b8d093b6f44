/*
 * Plays sprite animations from one set shared by every instance. loadAnimations parses a resource
 * into the static arrays. Because release clears those arrays along with the instance's listener,
 * loading replaces the set for all instances, and the listener must be attached afterwards.
 * setAnimation picks an animation's frames. advance adds elapsed time, steps frames and reports
 * each step with a fixed-point offset to the listener. draw paints the current frame's sprites
 * through FontCache, moved along a curve between per-frame deltas when both are given.
 */
package unnamed;

public class FrameAnimator {
    /**
     * Indexed by animation then frame; each frame holds 4 bytes per sprite: index low byte, index
     * high byte, x offset, y offset.
     */
    public static byte[][][] animations;
    public static short[] pivotX;
    /**
     * Read from the resource together with pivotX; setAnimation uses an animation's entry as its
     * default frame duration.
     */
    public static short[] pivotY;
    public int animationId;
    public byte[][] currentFrames;
    public int frameIndex;
    public int frameDuration;
    public int frameTimer;
    public boolean looping;
    public boolean playing;
    public byte[] xDeltas;
    public byte[] yDeltas;
    public GameState listener;
    
    public FrameAnimator() {
        animationId = 0;
        currentFrames = null;
        frameIndex = 0;
        frameDuration = 0;
        frameTimer = 0;
        looping = false;
        playing = false;
        xDeltas = null;
        yDeltas = null;
        listener = null;
    }
    
    // Quadratic curve through a, b, c evaluated at fixed-point t
    private static int weightedSum(final int a, final int b, final int c, final int t) {
        // The weights make t = 0 give a, 2048 give b and 4096 give c. At 2048, v is 0,
        // mulFixed(2048, -2048) is -1024, and the middle weight is exactly 4096.
        final int u = t - 4096;
        final int v = t - 2048;
        final int p0 = FixedTrig.mulFixed(a, FixedTrig.mulFixed(v, u) << 1);
        final int p2 = FixedTrig.mulFixed(b, -FixedTrig.mulFixed(t, u) << 2);
        final int p3 = FixedTrig.mulFixed(c, FixedTrig.mulFixed(t, v) << 1);
        return p0 + p2 + p3;
    }
    
    public final boolean loadAnimations(final int key) {
        // Clears the shared arrays and the listener first, so a missing resource leaves nothing
        // loaded and returns false.
        release();
        byte[] data;
        if ((data = ResourceManager.getResource(key)) != null) {
            int i = 0;
            // Counts are read as signed bytes, so only 0 to 127 are usable.
            final int numAnims = data[i++];
            FrameAnimator.animations = new byte[numAnims][][];
            FrameAnimator.pivotX = new short[numAnims];
            FrameAnimator.pivotY = new short[numAnims];
            for (int n = 0; n < numAnims; ++n) {
                int a = data[i++];
                final int b = data[i++];
                // Each pivot is 16-bit little-endian with a signed high byte: low -56 becomes 200,
                // so bytes -56, 1 give 456.
                if (a < 0) {
                    a = 256 + a;
                }
                final int px = b * 256 + a;
                a = data[i++];
                final int d = data[i++];
                if (a < 0) {
                    a = 256 + a;
                }
                final int py = d * 256 + a;
                final int frameCount = data[i++];
                FrameAnimator.pivotX[n] = (short)px;
                FrameAnimator.pivotY[n] = (short)py;
                FrameAnimator.animations[n] = new byte[frameCount][];
                for (int j = 0; j < frameCount; ++j) {
                    final int spriteCount = data[i++];
                    final byte[] framesData = new byte[spriteCount * 4];
                    int k = 0;
                    while (k < spriteCount * 4) {
                        final int spriteIndex = data[i++];
                        // -1 marks a two-byte sprite index
                        if (spriteIndex == -1) {
                            framesData[k + 0] = data[i++];
                            framesData[k + 1] = data[i++];
                        }
                        else {
                            // A one-byte index keeps its raw byte with high byte 0; draw reads the
                            // low byte unsigned, so -5 means 251.
                            framesData[k + 0] = (byte)spriteIndex;
                            framesData[k + 1] = 0;
                        }
                        framesData[k + 2] = data[i++];
                        framesData[k + 3] = data[i++];
                        k += 4;
                    }
                    FrameAnimator.animations[n][j] = framesData;
                }
            }
        }
        return data != null;
    }
    
    public final void release() {
        FrameAnimator.animations = null;
        FrameAnimator.pivotX = null;
        FrameAnimator.pivotY = null;
        listener = null;
    }
    
    private static byte[][] getFrames(final int animationId) {
        // Only the upper bound is checked, and animations must be loaded first.
        if (animationId < FrameAnimator.animations.length) {
            return FrameAnimator.animations[animationId];
        }
        return null;
    }
    
    public final void playLooped(final int animationId) {
        setAnimation(animationId, true, null, null, -1);
    }
    
    public final void play(final int id, final boolean loop) {
        setAnimation(id, loop, null, null, -1);
    }
    
    public final void setAnimation(final int animationId, final boolean loop, final byte[] xDeltas, final byte[] yDeltas, int duration) {
        final byte[][] newFrames;
        if ((newFrames = getFrames(animationId)) == null) {
            return;
        }
        // Requesting the frames already playing does not restart them; stopped ones start again.
        if (newFrames == currentFrames && playing) {
            return;
        }
        this.animationId = animationId;
        playing = true;
        // A negative duration, as play and playLooped pass, takes the animation's pivotY entry.
        if (duration < 0) {
            duration = FrameAnimator.pivotY[this.animationId];
        }
        currentFrames = newFrames;
        frameTimer = 0;
        frameDuration = duration;
        frameIndex = 0;
        looping = loop;
        this.xDeltas = xDeltas;
        this.yDeltas = yDeltas;
    }
    
    public final boolean isStopped() {
        return !playing;
    }
    
    public final void advance(final int deltaMs) {
        if (currentFrames == null) {
            return;
        }
        if (playing) {
            frameTimer += deltaMs;
            // Each full duration is one step, so duration 100 with timer 30 and deltaMs 250 steps
            // twice and keeps 80. frameDuration must be positive for the loop to end.
            while (frameTimer >= frameDuration) {
                ++frameIndex;
                frameTimer -= frameDuration;
                if (frameTimer < 0) {
                    frameTimer = 0;
                }
                if (listener != null) {
                    // frameIndex has already moved on. Without explicit deltas, the offset is the
                    // x or y byte of the first sprite of the frame just left.
                    int deltaX = 0;
                    int deltaY = 0;
                    if (xDeltas != null) {
                        deltaX = FixedTrig.toFixed(xDeltas[frameIndex]);
                    }
                    else if (frameIndex - 1 >= 0 && currentFrames[frameIndex - 1].length > 0) {
                        deltaX = FixedTrig.toFixed(currentFrames[frameIndex - 1][2]);
                    }
                    if (yDeltas != null) {
                        deltaY = FixedTrig.toFixed(yDeltas[frameIndex]);
                    }
                    else if (frameIndex - 1 >= 0 && currentFrames[frameIndex - 1].length > 0) {
                        deltaY = FixedTrig.toFixed(currentFrames[frameIndex - 1][3]);
                    }
                    listener.onAnimationEvent(frameIndex, deltaX, deltaY);
                }
                if (frameIndex < currentFrames.length) {
                    continue;
                }
                // Past the last frame, a looping animation wraps to 0; otherwise it stops and
                // stays on the last frame.
                if (looping) {
                    frameIndex = 0;
                }
                else {
                    playing = false;
                    --frameIndex;
                }
            }
        }
    }
    
    public final void draw(final FontCache g, final int x, final int y) {
        if (currentFrames == null) {
            return;
        }
        int offX = x;
        int offY = y;
        if (xDeltas != null && yDeltas != null) {
            // t runs from 0 toward 0.5, covering the a-to-b half of the curve: timer 50 of 100
            // gives 204800 / 200 = 1024 (0.25).
            final int t = FixedTrig.divFixed(FixedTrig.toFixed(frameTimer), FixedTrig.toFixed(frameDuration << 1));
            if (frameIndex < currentFrames.length) {
                // The next frame's delta is also read, so xDeltas and yDeltas need one entry past
                // the current frame index.
                offX += FixedTrig.toInt(weightedSum(FixedTrig.toFixed(xDeltas[frameIndex]), FixedTrig.toFixed(xDeltas[frameIndex + 1]), FixedTrig.toFixed(xDeltas[frameIndex + 1]), t));
                offY += FixedTrig.toInt(weightedSum(FixedTrig.toFixed(yDeltas[frameIndex]), FixedTrig.toFixed(yDeltas[frameIndex + 1]), FixedTrig.toFixed(yDeltas[frameIndex + 1]), t));
            }
        }
        for (int i = 0; i < currentFrames[frameIndex].length; i += 4) {
            int frame = currentFrames[frameIndex][i + 0];
            if (frame < 0) {
                frame = 256 + frame;
            }
            // The high byte is used signed, so low 44 and high 1 give sprite 300.
            frame = 256 * currentFrames[frameIndex][i + 1] + frame;
            g.drawSprite(frame, offX + currentFrames[frameIndex][i + 2], offY + currentFrames[frameIndex][i + 3], 20);
        }
    }
}
