import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The animation engine: plays the animations of /res/game.jAni on sprites and draws them.
 *
 * The file (big-endian, read with DataInputStream; tools/anim.py writes it):
 *   short imageCount, imageCount x UTF image path;
 *   short animCount, animCount x short: actions of animation id 0, 1, ...;
 *   for every action in that order a short frame count;
 *   for every frame in that order short duration (ticks), short part count;
 *   for every part in that order short n, n x short values (value 0 is the part type).
 * Part types: 1 image, 2 image mirrored, 3 image upside down (1 image, 3 w, 4 h, 5 dx, 6 dy,
 * 7 and 8 source x and y); 4 text, to GameBase.drawFrame (1-4 x y w h, 5 style, 6 styleArg,
 * 7 and 8 text and back colour as 15-bit RGB, 9 param, 10 text type); 5 sprite reference, to
 * GameBase.drawSprite (1 dx, 2 dy, 3 drawRef, 4 drawOpt); 6 layer, to GameBase.drawLayer (1 part index,
 * 2 dx, 3 dy, 4 w, 5 h, 6 type, 7 part); 7 and 8 are 5 and 6 as events: they run only when
 * drawn with a Graphics and not suspended (attacks, spawns); 17 box (1-4 x y w h).
 *
 * A sprite is a short[]: a 16-short header, then the game's slots. Header: [1] x, [2] y,
 * [3] animation, [4] action, [7] current frame and [8] frame last drawn (indexes of
 * framePartStart), [11] ticks shown of the current frame, [12] mode (1 once forward, -1 once
 * backward, 2 loop), [13] frame index in the action, [14] 1 once the play reached its end.
 */
public class AnimationHelper {
    /** While true no animation steps. */
    public static boolean suspended;
    /** Every part of every frame; the parts of frame f start at framePartStart[f]. */
    public static short[][] partTable;
    public static short[] framePartStart;
    // first action of each animation, first frame of each action (one more entry closes the last)
    private static int[] animStart, actionStart;
    private static short[] durations;
    private static final int[] TRANS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR, Sprite.TRANS_NONE, Sprite.TRANS_ROT180 };

    /** The images of the file by index, loaded when asked for (loadImages) or first drawn. */
    public Image[] images;
    private String[] paths;
    private String loaded;
    private final GameBase owner;
    private int clipX, clipY, clipW = 176, clipH = 220;

    public AnimationHelper(GameBase owner) {
        this.owner = owner;
    }

    public void loadAnimation(String path) {
        if (path.equals(loaded)) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            paths = new String[in.readShort()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = in.readUTF();
            }
            images = new Image[paths.length];
            animStart = starts(in, in.readShort());
            actionStart = starts(in, animStart[animStart.length - 1]);
            int frames = actionStart[actionStart.length - 1];
            durations = new short[frames];
            framePartStart = new short[frames + 1];
            for (int f = 0; f < frames; f++) {
                durations[f] = in.readShort();
                framePartStart[f + 1] = (short) (framePartStart[f] + in.readShort());
            }
            partTable = new short[framePartStart[frames]][];
            for (int p = 0; p < partTable.length; p++) {
                short[] v = partTable[p] = new short[in.readShort()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(path + ": " + e);
        }
        loaded = path;
    }

    // reads n counts and returns their running sums: n + 1 entries starting at 0
    private static int[] starts(DataInputStream in, int n) throws java.io.IOException {
        int[] s = new int[n + 1];
        for (int i = 0; i < n; i++) {
            s[i + 1] = s[i] + in.readShort();
        }
        return s;
    }

    /** Loads every image whose bit is set in flags. */
    public byte[] loadImages(byte[] flags) {
        for (int i = 0; flags != null && i < images.length && (i >> 3) < flags.length; i++) {
            if ((flags[i >> 3] >> (i & 7) & 1) != 0) {
                image(i);
            }
        }
        return flags;
    }

    private Image image(int i) {
        if (i < 0 || i >= images.length) {
            return null;
        }
        if (images[i] == null) {
            try {
                images[i] = Image.createImage(getClass().getResourceAsStream(paths[i]));
            } catch (Exception e) {
                // drawn without it
            }
        }
        return images[i];
    }

    public byte[] setBit(byte[] flags, int i, boolean b) {
        if (flags == null || (i >> 3) >= flags.length) {
            byte[] grown = new byte[(i >> 3) + 1];
            if (flags != null) {
                System.arraycopy(flags, 0, grown, 0, flags.length);
            }
            flags = grown;
        }
        if (b) {
            flags[i >> 3] |= 1 << (i & 7);
        } else {
            flags[i >> 3] &= ~(1 << (i & 7));
        }
        return flags;
    }

    public void setBounds(int x, int y, int w, int h) {
        setClip(x, y, w, h);
    }

    /** The clip every part of the sprites drawn from now on is drawn in. */
    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    // frames of an action, 0 when the animation or action does not exist
    private static int frames(int anim, int action) {
        if (anim < 0 || anim + 1 >= animStart.length || action < 0 || action >= animStart[anim + 1] - animStart[anim]) {
            return 0;
        }
        int a = animStart[anim] + action;
        return actionStart[a + 1] - actionStart[a];
    }

    private static int frameId(int anim, int action, int frame) {
        return frame < 0 || frame >= frames(anim, action) ? -1 : actionStart[animStart[anim] + action] + frame;
    }

    public int lastAction(int anim) {
        return anim < 0 || anim + 1 >= animStart.length ? -1 : animStart[anim + 1] - animStart[anim] - 1;
    }

    public int lastFrame(int anim, int action) {
        return frames(anim, action) - 1;
    }

    public int partCount(int anim, int action, int frame) {
        int f = frameId(anim, action, frame);
        return f < 0 ? 0 : framePartStart[f + 1] - framePartStart[f];
    }

    public short[] getPart(int anim, int action, int frame, int part) {
        return part < 0 || part >= partCount(anim, action, frame) ? null
                : partTable[framePartStart[frameId(anim, action, frame)] + part];
    }

    public static short getValue(short[] part, int i) {
        return i < part.length ? part[i] : 0;
    }

    /** A sprite with 4 game slots after the header. */
    public short[] createSprite(int x, int y, int anim, int action, int mode, int skip, int a, int b) {
        return createSprite(x, y, anim, action, mode, skip, a, b, 4);
    }

    /** A sprite with extra game slots after the header; see setAnimation for the rest. */
    public short[] createSprite(int x, int y, int anim, int action, int mode, int skip, int a, int b, int extra) {
        short[] s = new short[16 + extra];
        s[1] = (short) x;
        s[2] = (short) y;
        s[3] = (short) anim;
        setAnimation(s, action, mode, skip, a, b);
        return s;
    }

    /**
     * Plays action of the sprite's animation from its start in mode (1 once forward, -1 once
     * backward from the last frame, 2 loop), skipping the first skip frames of the play. The last
     * two arguments of the callers' form are not used.
     */
    public void setAnimation(short[] s, int action, int mode, int skip, int a, int b) {
        int n = frames(s[3], action);
        skip = Math.max(0, Math.min(skip, n - 1));
        s[4] = (short) action;
        s[11] = 0;
        s[12] = (short) mode;
        s[13] = (short) (mode == -1 ? n - 1 - skip : skip);
        s[14] = (short) (n == 0 ? 1 : 0);
        s[7] = s[8] = (short) frameId(s[3], action, s[13]);
    }

    /** 1 once the play has reached its end (never in mode 2), else 0. */
    public int animationState(short[] s) {
        return s[14];
    }

    public static boolean isFinished(short[] s) {
        return s[14] != 0;
    }

    public void drawSprite(Graphics g, short[] s) {
        drawSprite(g, s, 0, 0);
    }

    /**
     * Draws the current frame at the sprite's position plus dx, dy and then steps the animation.
     * With g null only the callback parts run (the owner prepares) and nothing steps.
     */
    public void drawSprite(Graphics g, short[] s, int dx, int dy) {
        int f = frameId(s[3], s[4], s[13]);
        s[7] = s[8] = (short) f;
        if (f < 0) {
            s[14] = 1;
            return;
        }
        paint(g, s, f, s[1] + dx, s[2] + dy, dx, dy, false);
        if (g == null || suspended || s[14] != 0 || ++s[11] < durations[f]) {
            return;
        }
        s[11] = 0;
        int last = frames(s[3], s[4]) - 1;
        if (s[12] == -1 ? s[13] == 0 : s[12] != 2 && s[13] >= last) {
            s[14] = 1;
        } else {
            s[13] = (short) (s[12] == -1 ? s[13] - 1 : s[13] >= last ? 0 : s[13] + 1);
            s[7] = (short) frameId(s[3], s[4], s[13]);
        }
    }

    /** Draws one frame at x, y without stepping anything (map objects). */
    public void drawFrame(Graphics g, short[] s, int x, int y, int anim, int action, int frame) {
        int f = frameId(anim, action, frame);
        if (f >= 0) {
            paint(g, s, f, x, y, x, y, false);
        }
    }

    /** drawFrame mirrored left to right about x. */
    public void drawFlipped(Graphics g, short[] s, int x, int y, int anim, int action, int frame) {
        int f = frameId(anim, action, frame);
        if (f >= 0) {
            paint(g, s, f, x, y, x, y, true);
        }
    }

    // Callbacks get the sprite and its drawn position x, y; drawLayer gets the draw offset dx, dy
    // instead (its attack parts add the camera back to it for the hit boxes).
    private void paint(Graphics g, short[] s, int f, int x, int y, int dx, int dy, boolean flip) {
        for (int p = framePartStart[f]; p < framePartStart[f + 1]; p++) {
            short[] v = partTable[p];
            if (g != null) {
                g.setClip(clipX, clipY, clipW, clipH);
            }
            int t = v[0];
            if (t == 7 || t == 8) {
                // events: only while the animation plays
                if (g == null || suspended) {
                    continue;
                }
                t -= 2;
            }
            switch (t) {
            case 1:
            case 2:
            case 3:
                Image im = g == null ? null : image(v[1]);
                if (im != null) {
                    int px = x + v[5];
                    g.drawRegion(im, v[7], v[8], v[3], v[4], TRANS[v[0] + (flip ? 2 : -1)],
                            flip ? 2 * x - px - v[3] : px, y + v[6], Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 4:
                owner.drawFrame(g, s, x, y, v[1], v[2], v[3], v[4], v[5], v[6], rgb(v[7]), rgb(v[8]), v[9], v[10]);
                break;
            case 5:
                owner.drawSprite(g, s, x, y, v[1], v[2], v[3], v[4]);
                break;
            case 6:
                owner.drawLayer(g, s, v[1], dx, dy, v[2], v[3], v[4], v[5], v[6], v[7]);
                break;
            }
        }
    }

    private static int rgb(int c) {
        return (c >> 10 & 31) << 19 | (c >> 5 & 31) << 11 | (c & 31) << 3;
    }

    /**
     * Draws s in the graphics' font; style 1 outlines it in backColor, 2 shadows it in backColor,
     * styleArg pixels away (at least 1); any other style draws the text alone. Colours are 0xRRGGBB.
     */
    public static void drawText(Graphics g, String s, int x, int y, int style, int styleArg, int textColor, int backColor, int anchor) {
        if (g == null || s == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // text takes no VCENTER: centre it with TOP
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
            y -= g.getFont().getHeight() / 2;
        }
        int d = Math.max(1, styleArg);
        g.setColor(backColor);
        if (style == 1) {
            g.drawString(s, x - d, y, anchor);
            g.drawString(s, x + d, y, anchor);
            g.drawString(s, x, y - d, anchor);
            g.drawString(s, x, y + d, anchor);
        } else if (style == 2) {
            g.drawString(s, x + d, y + d, anchor);
        }
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /** Fills the bar behind a selected line. */
    public static void drawHighlight(Graphics g, int x, int y, int w, int h, int color) {
        if (g != null) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
    }
}
