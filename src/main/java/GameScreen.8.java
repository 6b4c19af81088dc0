import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import cylalio.mobile.sony.k700.Sprite;

/**
 * Draws the text parts of screen elements by type code on a fixed 176x220 screen, and keeps line
 * layouts for scrolling and selectable lists.
 */
public final class GameScreen extends GameBase {
    Font font;
    short[] hero;
    AnimationHelper animator;
    short[] panel;
    short[] inventory;
    static final int[][][] layoutTable = {
        { { 1, 1 }, { 6, 1 } },
        { { 2, 2 }, { 7, 2 } },
        { { 3, 1 }, { 8, 1 } },
        { { 4, 1 }, { 9, 1 } },
        { { 5, 2 }, { 10, 2 } },
        { { 1, 1 }, { 6, 1 } },
        { { 11, 2 }, { 12, 2 } },
        { { 13, 1 }, { 13, 1 } }
    };
    short[] pendingSprite;
    int pageIndex = 0;
    int frameCount = 0;
    short[][] tiles;
    int[] stats = { 0, 0, 0, 0 };
    String message;
    String caption;
    int choice = 0;
    short delay = 0;
    int gridSize;
    int combo = 0;
    Vector choices;
    int choiceIndex;
    int coins = 0;
    int[] layoutCacheA;
    int[] layoutCacheB;
    String[] entries;
    String[] labelsA;
    String[] bodyLines;
    String[] hintLines;
    String[] labelsD;
    int[] layoutMetrics;
    String playerName;
    int scrollPos;
    int fadeStep;
    Random random;
    int busyFrames;
    
    /**
     * A null graphics asks some types only to prepare layouts and returns without drawing.
     */
    public final void drawFrame(final Graphics graphics, final short[] element, int originX, int originY, int x, int y, final int width, final int height, final int style, final int styleArg, final int textColor, final int backColor, final int param, int type) {
        if (type == 1) {
            final String[] lines = this.wrapText(this.font, new String[] { this.caption }, width, false);
            for (int i = 0; i < lines.length; ++i) {
                AnimationHelper.drawText(graphics, lines[i], originX + x, originY + y + i * this.font.getHeight(), style, styleArg, textColor, backColor, 20);
            }
            return;
        }
        if (type == 4) {
            // The wrapped text replaces texts[1] and its layout is cached, so wrapping happens
            // only on the first draw. State 7 also checks layoutCacheA.
            if (Sprite.state == 3) {
                if (this.layoutCacheA == null) {
                    GameScreen.texts[1] = this.wrapText(this.font, GameScreen.texts[1], width, true);
                    this.layoutCacheA = createLayout(this.font, GameScreen.texts[1], height);
                }
                this.drawLines(graphics, GameScreen.texts[1], this.layoutCacheA, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
            if (Sprite.state == 4) {
                if (this.layoutCacheB == null) {
                    GameScreen.texts[2] = this.wrapText(this.font, GameScreen.texts[2], width, true);
                    this.layoutCacheB = createLayout(this.font, GameScreen.texts[2], height);
                }
                this.drawLines(graphics, GameScreen.texts[2], this.layoutCacheB, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
            if (Sprite.state == 7) {
                if (this.layoutCacheA == null) {
                    GameScreen.texts[3] = this.wrapText(this.font, GameScreen.texts[3], width, true);
                    this.layoutCacheA = createLayout(this.font, GameScreen.texts[3], height);
                }
                this.drawLines(graphics, GameScreen.texts[3], this.layoutCacheA, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
            // A call with null graphics builds layoutMetrics from bodyLines. Types 9, 10 and 11
            // draw with that same layout, so their arrays need at least as many lines as it
            // covers.
            if (Sprite.state == 5) {
                if (graphics == null) {
                    this.layoutMetrics = createLayout(this.font, this.bodyLines, height);
                    return;
                }
                this.drawLines(graphics, this.bodyLines, this.layoutMetrics, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 11) {
            if (graphics != null) {
                this.drawLines(graphics, this.labelsA, this.layoutMetrics, x, y, width, height, false, true, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 9) {
            if (graphics != null) {
                this.drawLines(graphics, this.hintLines, this.layoutMetrics, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 10) {
            if (graphics != null) {
                this.drawLines(graphics, this.labelsD, this.layoutMetrics, x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                return;
            }
        }
        else if (type == 3) {
            if (Sprite.state == 3) {
                // 17 equals Graphics.TOP|Graphics.HCENTER, so x is the center of the box.
                AnimationHelper.drawText(graphics, GameScreen.texts[0][5], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                return;
            }
            if (Sprite.state == 4) {
                AnimationHelper.drawText(graphics, GameScreen.texts[0][6], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                return;
            }
            if (Sprite.state == 7) {
                AnimationHelper.drawText(graphics, GameScreen.texts[0][11], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                return;
            }
        }
        else {
            if (type == 2 && this.choices != null) {
                // The subtraction binds before the shift, so the string is centered. A width of
                // 100 and a string of 40 give an offset of 30.
                AnimationHelper.drawText(graphics, (String)this.choices.elementAt(this.choiceIndex), originX + x + (width - this.font.stringWidth((String)this.choices.elementAt(this.choiceIndex)) >> 1), originY + y, style, styleArg, textColor, backColor, 20);
                return;
            }
            if (type == 5) {
                AnimationHelper.drawText(graphics, "" + this.hero[55], originX + x, originY + y, style, styleArg, textColor, backColor, 20);
                return;
            }
            if (type == 6) {
                AnimationHelper.drawText(graphics, "" + this.hero[56], originX + x, originY + y, style, styleArg, textColor, backColor, 20);
                return;
            }
            if (type == 7) {
                if (this.pendingSprite != null) {
                    // Any exception while reading or drawing the value is ignored and the call
                    // still returns.
                    try {
                        AnimationHelper.drawText(graphics, "" + this.pendingSprite[20], originX + width + x, originY + y, style, styleArg, textColor, backColor, 24);
                    }
                    catch (Exception ex) {}
                    return;
                }
            }
            else if (type == 8) {
                if (this.pendingSprite != null) {
                    try {
                        AnimationHelper.drawText(graphics, "" + this.pendingSprite[21], originX + width + x, originY + y, style, styleArg, textColor, backColor, 24);
                    }
                    catch (Exception ex) {}
                    return;
                }
            }
            else {
                if (type == 13) {
                    // Each wrapped line is centered on the middle of the box, so later lines start
                    // below the center.
                    final String[] lines = this.wrapText(this.font, new String[] { this.playerName }, width, true);
                    for (int i = 0; i < lines.length; ++i) {
                        AnimationHelper.drawText(graphics, lines[i], originX + x + (width >> 1), originY + y + (height >> 1) + i * this.font.getHeight(), style, styleArg, textColor, backColor, 3);
                    }
                    return;
                }
                if (type == 14) {
                    // A caption is drawn only while stats[2] and stats[0] are both zero.
                    if (this.stats[2] == 0 && this.stats[0] == 0) {
                        AnimationHelper.drawText(graphics, "\u5e8f\u5e55", originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                        return;
                    }
                }
                else if (type == 15) {
                    if (this.stats[1] == 0) {
                        AnimationHelper.drawText(graphics, "\u7ade\u6280\u6a21\u5f0f", originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                        return;
                    }
                    // texts[6] holds two groups, and mode 2 reads from the second, which starts at
                    // index 6.
                    if (this.stats[1] == 1) {
                        AnimationHelper.drawText(graphics, GameScreen.texts[6][this.stats[2]], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                        return;
                    }
                    if (this.stats[1] == 2) {
                        AnimationHelper.drawText(graphics, GameScreen.texts[6][this.stats[2] + 6], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                        return;
                    }
                }
                else {
                    // Each call advances the scroll by one pixel. Once it passes the wrapped text
                    // height plus 30, the next screen starts. For example, 10 lines at 12 pixels
                    // scroll for 150 calls.
                    if (type == 16) {
                        ++this.scrollPos;
                        final String[] wrapText = this.wrapText(this.font, GameScreen.texts[4], width, true);
                        if (this.scrollPos > this.font.getHeight() * wrapText.length + 30) {
                            this.startGameScreen();
                        }
                        // Clipping keeps the scrolling text inside the box. Afterwards the full
                        // 176x220 screen clip is restored.
                        graphics.setClip(originX + x, originY + y, width, height);
                        for (int i = 0; i < wrapText.length; ++i) {
                            AnimationHelper.drawText(graphics, wrapText[i], originX + x, originY + y + i * this.font.getHeight() - this.scrollPos, style, styleArg, textColor, backColor, 20);
                        }
                        graphics.setClip(0, 0, 176, 220);
                        return;
                    }
                    // When graphics is null this only prepares. element[17] holds the slot of the
                    // line array, and element[16] receives the slot of a new layout with
                    // highlighting on in color 255. A later call with graphics draws from those
                    // two slots.
                    if (type == 17) {
                        if (graphics == null) {
                            final String[] source = (String[])this.slotObject(element[17]);
                            final int[] layout = createLayout(this.font, source, height);
                            layout[7] = 1;
                            layout[8] = 255;
                            element[16] = (short)this.storeObject(layout);
                            return;
                        }
                        this.drawLines(graphics, (String[])this.slotObject(element[17]), (int[])this.slotObject(element[16]), x, y, width, height, false, false, style, styleArg, textColor, backColor, true);
                        return;
                    }
                    // With null graphics the text in slot element[17] is replaced by its wrapped
                    // lines, so wrapping happens once. element[16] then gets the layout slot.
                    // Drawing does not spread lines.
                    if (type == 24) {
                        if (graphics == null) {
                            final String[] source = (String[])this.slotObject(element[17]);
                            final String[] wrapped = this.wrapText(this.font, source, width, true);
                            this.setSlotObject(wrapped, element[17]);
                            element[16] = (short)this.storeObject(createLayout(this.font, wrapped, height));
                            return;
                        }
                        this.drawLines(graphics, (String[])this.slotObject(element[17]), (int[])this.slotObject(element[16]), x, y, width, height, false, false, style, styleArg, textColor, backColor, false);
                        return;
                    }
                    if (type == 25) {
                        if (graphics == null) {
                            final String[] source = (String[])this.slotObject(element[17]);
                            final String[] wrapped = this.wrapText(this.font, source, width, true);
                            this.setSlotObject(wrapped, element[17]);
                            element[16] = (short)this.storeObject(createLayout(this.font, wrapped, height));
                            return;
                        }
                        this.drawLines(graphics, (String[])this.slotObject(element[17]), (int[])this.slotObject(element[16]), x, y, width, height, false, false, style, styleArg, textColor, backColor, false);
                        return;
                    }
                    if (type == 26) {
                        drawEntries(graphics, this.entries, x, y, width, height, 0, -1, style, styleArg, textColor, backColor, param);
                        return;
                    }
                    // This works like type 16 over texts[35], but once the text has scrolled past,
                    // it switches the panel mode instead.
                    if (type == 18) {
                        ++this.scrollPos;
                        final String[] wrapText = this.wrapText(this.font, GameScreen.texts[35], width, true);
                        if (this.scrollPos > this.font.getHeight() * wrapText.length + 30) {
                            setMode(this.panel, 3, 2, 0, -1, 0);
                        }
                        graphics.setClip(originX + x, originY + y, width, height);
                        for (int i = 0; i < wrapText.length; ++i) {
                            AnimationHelper.drawText(graphics, wrapText[i], originX + x, originY + y + i * this.font.getHeight() - this.scrollPos, style, styleArg, textColor, backColor, 20);
                        }
                        graphics.setClip(0, 0, 176, 220);
                        return;
                    }
                    if (type == 19) {
                        AnimationHelper.drawText(graphics, "\u672a\u5b8c\u5f85\u7eed......", originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                        return;
                    }
                    if (type == 20) {
                        AnimationHelper.drawText(graphics, "\u5f97\u5206\uff1a" + this.gridSize, originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                        return;
                    }
                    if (type == 21) {
                        AnimationHelper.drawText(graphics, "\u79f0\u53f7\uff1a" + GameScreen.texts[5][this.combo], originX + x + (width >> 1), originY + y, style, styleArg, textColor, backColor, 17);
                        return;
                    }
                    if (type == 22) {
                        for (int i = 0; i < GameScreen.texts[9].length; ++i) {
                            int color;
                            String s;
                            // The selection check comes first, so the selected row shows its real
                            // text on an orange bar in white (0xFFFFFF) even when it is beyond
                            // coins. Rows above coins are shown as a placeholder in grey
                            // (0x7F7F7F).
                            if (i == this.choice) {
                                graphics.setColor(255, 128, 0);
                                graphics.fillRect(originX + x, originY + y + this.font.getHeight() * i, width, this.font.getHeight());
                                color = 16777215;
                                s = GameScreen.texts[9][i];
                            }
                            else if (i > this.coins) {
                                color = 8355711;
                                s = "\uff1f\uff1f\uff1f";
                            }
                            else {
                                color = 0;
                                s = GameScreen.texts[9][i];
                            }
                            AnimationHelper.drawText(graphics, s, originX + x, originY + y + this.font.getHeight() * i, style, styleArg, color, backColor, 20);
                        }
                        return;
                    }
                    if (type == 23) {
                        for (int i = 0; i < GameScreen.texts[10].length; ++i) {
                            int color;
                            String s;
                            // This follows the same rules as type 22, over texts[10].
                            if (i == this.choice) {
                                graphics.setColor(255, 128, 0);
                                graphics.fillRect(originX + x, originY + y + this.font.getHeight() * i, width, this.font.getHeight());
                                color = 16777215;
                                s = GameScreen.texts[10][i];
                            }
                            else if (i > this.coins) {
                                color = 8355711;
                                s = "\uff1f\uff1f\uff1f\uff1f";
                            }
                            else {
                                color = 0;
                                s = GameScreen.texts[10][i];
                            }
                            AnimationHelper.drawText(graphics, s, originX + x, originY + y + this.font.getHeight() * i, style, styleArg, color, backColor, 20);
                            // Each row resets the color to black after drawing.
                            graphics.setColor(0, 0, 0);
                        }
                        return;
                    }
                    if (type == 12 && this.message != null) {
                        AnimationHelper.drawText(graphics, this.message, originX + x, originY + y, style, styleArg, textColor, backColor, 20);
                    }
                }
            }
        }
    }
    
    public final void paintLoading(final Graphics graphics) {
        if (this.animator != null) {
            // With an animator the overlay appears only from the sixth call on, because the count
            // is tested before it is incremented.
            if (this.busyFrames++ > 4) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(255, 255, 255);
                AnimationHelper.drawText(graphics, "\u5904\u7406\u4e2d", 88, 110, 0, 0, 32767, 0, 65);
            }
        }
        else {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(255, 255, 255);
            // 65 equals Graphics.BASELINE|Graphics.HCENTER, so the text is centered on x 88.
            graphics.drawString("\u8f7d\u5165\u4e2d", 88, 110, 65);
        }
    }
    
    // Splits the texts into lines no wider than maxWidth; optionally keeps punctuation from starting a line.
    private static String[] wrapText(final Font font, final String[] texts, final int maxWidth, boolean avoidLeadingPunctuation) {
        final Vector vector = new Vector<String>();
        for (int i = 0; i < texts.length; ++i) {
            final String s = texts[i];
            int j = 0;
            // An empty string adds no lines.
            while (j < s.length()) {
                int lineWidth = 0;
                String line = "";
                while (j < s.length()) {
                    final char ch = s.charAt(j);
                    final int charWidth;
                    if ((charWidth = font.charWidth(ch)) + lineWidth > maxWidth) {
                        break;
                    }
                    lineWidth += charWidth;
                    line = new StringBuffer().append(line).append(ch).toString();
                    ++j;
                }
                if (avoidLeadingPunctuation && j > 0 && j < s.length()) {
                    // When a line was cut before a punctuation mark, the cut moves back so the
                    // mark and the character before it start the next line. For "ab,c" cut at the
                    // comma, the line becomes "a" and the next starts with "b,".
                    for (String punctuation = ".,!?;\uff0c\uff1a\u3001\uff1f\uff01\u3002\u201d\u300b\uff1b"; j > 0 && punctuation.indexOf(s.charAt(j)) != -1; line = line.substring(0, line.length() - 1)) {
                        --j;
                    }
                }
                vector.addElement(new String(line));
            }
        }
        final String[] result = new String[vector.size()];
        for (int k = 0; k < result.length; ++k) {
            result[k] = new String((String)vector.elementAt(k));
        }
        return result;
    }
    
    // Layout slots: 0 selected line, 1 first line, 2 last line, 3 first visible, 4 last visible,
    // 5 line height, 6 visible line count, 7 highlight flag, 8 highlight color.
    private static int[] createLayout(final Font font, final String[] lines, final int height) {
        final int[] layout = new int[9];
        layout[1] = 0;
        layout[2] = lines.length - 1;
        layout[3] = 0;
        layout[6] = height / font.getHeight();
        layout[4] = ((layout[6] - 1 > layout[2]) ? layout[2] : (layout[6] - 1));
        layout[5] = font.getHeight();
        layout[0] = 0;
        return layout;
    }
    
    private static void resetLayout(final int[] layout) {
        layout[3] = 0;
        layout[4] = ((layout[6] - 1 > layout[2]) ? layout[2] : (layout[6] - 1));
        layout[0] = 0;
    }
    
    private void drawLines(final Graphics graphics, final String[] lines, final int[] layout, int x, int y, final int width, final int height, final boolean centered, final boolean rightAligned, final int style, final int styleArg, final int textColor, final int backColor, final boolean spread) {
        graphics.setClip(x, y, width, height);
        int lineStep;
        // When fewer lines exist than fit, the spare height is shared out between them. With
        // height 60, line height 12 and 3 lines, the spare is 24 and the step is 12 + 8 - 1 = 19.
        if (layout[6] > lines.length && spread) {
            final int spare = height - layout[5] * lines.length;
            lineStep = layout[5] + spare / lines.length - 1;
        }
        else {
            lineStep = layout[5];
        }
        for (int i = layout[3]; i <= layout[4]; ++i) {
            // The highlight is drawn before the text so the selected line shows on top of it.
            if (layout[7] == 1 && i == layout[0]) {
                AnimationHelper.drawHighlight(graphics, x, y, width, this.font.getHeight(), layout[8]);
            }
            if (centered) {
                // In state 5 the line at fadeStep swaps text and back colors.
                if (Sprite.state == 5 && i == this.fadeStep) {
                    AnimationHelper.drawText(graphics, lines[i], x + (width - this.font.stringWidth(lines[i])) / 2, y, style, styleArg, backColor, textColor, 20);
                }
                else {
                    AnimationHelper.drawText(graphics, lines[i], x + (width - this.font.stringWidth(lines[i])) / 2, y, style, styleArg, textColor, backColor, 20);
                }
            }
            else if (rightAligned) {
                if (Sprite.state == 5 && i == this.fadeStep) {
                    AnimationHelper.drawText(graphics, lines[i], x + width - this.font.stringWidth(lines[i]), y, style, styleArg, backColor, textColor, 20);
                }
                else {
                    AnimationHelper.drawText(graphics, lines[i], x + width - this.font.stringWidth(lines[i]), y, style, styleArg, textColor, backColor, 20);
                }
            }
            else if (Sprite.state == 5 && i == this.fadeStep) {
                AnimationHelper.drawText(graphics, lines[i], x, y, style, styleArg, backColor, textColor, 20);
            }
            else {
                AnimationHelper.drawText(graphics, lines[i], x, y, style, styleArg, textColor, backColor, 20);
            }
            y += lineStep;
        }
    }
    
    /**
     * Both scroll methods move the window by one line and keep its size. scrollDown reports
     * whether it moved.
     */
    private static void scrollUp(final int[] layout) {
        if (layout[3] > layout[1]) {
            --layout[3];
            --layout[4];
        }
    }
    
    private static boolean scrollDown(final int[] layout) {
        if (layout[4] < layout[2]) {
            ++layout[3];
            ++layout[4];
            return true;
        }
        return false;
    }
    
    /**
     * When the selection is on the first line of the list, it wraps to the last line and the
     * window shows the last layout[6] lines, clamped to 0. For example, 10 lines with 4 visible
     * give a window of 6 to 9.
     */
    private static void selectPrevious(final int[] layout) {
        if (layout[0] > layout[3] && layout[0] <= layout[4]) {
            --layout[0];
        }
        else if (layout[0] == layout[3] && layout[3] > layout[1]) {
            --layout[0];
            --layout[3];
            --layout[4];
        }
        else if (layout[0] == layout[3] && layout[3] == layout[1]) {
            layout[0] = layout[2];
            layout[3] = layout[2] - layout[6] + 1;
            if (layout[3] < 0) {
                layout[3] = 0;
            }
            layout[4] = layout[2];
        }
    }
    
    /**
     * When the selection is on the last line, it wraps to the top through resetLayout.
     */
    private void selectNext(final int[] layout) {
        if (layout[0] >= layout[3] && layout[0] < layout[4]) {
            ++layout[0];
        }
        else {
            if (layout[0] == layout[4] && layout[4] < layout[2]) {
                ++layout[0];
                ++layout[3];
                ++layout[4];
                return;
            }
            if (layout[0] == layout[4] && layout[4] == layout[2]) {
                resetLayout(layout);
            }
        }
    }
    
    /**
     * nextInt() % bound lies in (-bound, bound), and negating it gives 0 to bound-1. A bound of
     * zero or less gives 0 without touching random.
     */
    private int randomInt(final int bound) {
        if (bound <= 0) {
            return 0;
        }
        int value;
        if ((value = this.random.nextInt() % bound) < 0) {
            value = -value;
        }
        return value;
    }
    
    // Sets slots 16..19 to the element's hit box, or to an empty box when the frame has none.
    private boolean updateHitBox(final short[] element, final int frameOffset, final int offsetX, final int offsetY, final boolean useSecondAction) {
        final short action;
        if ((action = (useSecondAction ? element[8] : element[7])) != -1) {
            final short frameStart = GameScreen.actionFrameStart[action];
            final short[] frame = GameScreen.frameTable[frameStart + frameOffset];
            // Only a frame entry with tag 17 carries a hit box. Fields 1 and 2 are offsets from
            // the element position, and 3 and 4 are width and height. The sums are cast to short,
            // so they wrap past the short range.
            if (frameValue(frame, 0) == 17) {
                element[16] = (short)(element[1] + frameValue(frame, 1) + offsetX);
                element[17] = (short)(element[16] + frameValue(frame, 3));
                element[18] = (short)(element[2] + frameValue(frame, 2) + offsetY);
                element[19] = (short)(element[18] + frameValue(frame, 4));
                return true;
            }
        }
        // The empty box puts its left and top above every short and its right and bottom below it,
        // so boxesOverlap fails unless the other box reaches those extremes.
        element[16] = 32767;
        element[17] = -32768;
        element[18] = 32767;
        element[19] = -32768;
        return false;
    }
    
    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    private static boolean boxesOverlap(final short[] first, final short[] second) {
        return first[16] <= second[17] && first[17] >= second[16] && first[18] <= second[19] && first[19] >= second[18];
    }
}
