import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.mobile.Storage;
import cylalio.mobile.sony.k700.GameCanvasBase;

/**
 * 游戏画面和主要逻辑.<BR>
 */
public final class GameScreen extends GameBase {
    /** 存储记录 */
    static String saveRecord;
    AnimationHelper animator;
    /** 图片:游戏人 */
    short[] hero;
    short[] panel;
    short[] bgSprite;
    short[] buffer;
    short[] backdrop;
    short delay = 0;
    int dragY = 0;
    int cursorY = 0;
    int combo = 0;
    int tick = 0;
    short[][] tiles;
    int[] cooldowns = new int[3];
    /** 游戏数据 */
    int[] stats = {0, 0, 0, 0};
    boolean paused = false;
    int[][] grid;
    int scaleX;
    int scaleY;
    int tileWidth;
    int tileHeight;
    int[][][] cells;
    Vector actors = new Vector();
    Vector effects = new Vector();
    Vector pendingActors = new Vector();
    byte[] saveBuffer;
    short[] introSprite;
    String title;
    Vector messages = new Vector();
    static final int[][][] stageTable;
    int offsetX = 0;
    int offsetY = 0;
    short[] bossSprite;
    String message;
    /** 当前选择项 */
    int selectIndex = 0;
    boolean dirty = false;
    static final int[][][] stageLayouts;
    int stageNo = 0;
    short[] statusSprite2;
    short bgCount = 0;
    int[][] collisionGrid;
    int gridSize;
    final int[] scaleSteps = {50, 100, 150, 200, 300, 400, 600, 800, 1000, 1500};
    int itemCount = 0;
    short[] dropTable;
    /** 需要显示的菜单选择文字数组 */
    Vector choices;
    /** 从游戏中是否过来 */
    boolean fromGame = false;
    short[] menuSprite;
    /** 菜单现在的索引 */
    int choiceIndex;
    /** 视窗内文字行数 */
    int viewportHeight;
    /** 视窗内第一行的索引 */
    int topIndex;
    /** 菜单项目数 */
    int maxChoice;
    /** 已开放的难度 */
    int coins = 0;
    boolean choosingCharacter = false;
    short[] pageSprite;
    int[] layoutCacheA;
    int[] layoutCacheB;
    private int firstNode = -1;
    private int lastNode = -1;
    short[] popup;
    /** 文字现在的行索引 */
    int elapsed;
    String[] entries;
    String[] helpItems;
    short[] bannerSprite;
    static final short[][] characterData;
    short[] statusSprite;
    /** 排名数据: 分数 << 2 | 难度 */
    int[] highScores = {42, 41, 40, 42, 41, 40, 42, 41, 40, 42};
    short[] rankingSprite;
    String[] labelsA;
    String[] bodyLines;
    String[] hintLines;
    String[] labelsD;
    int[] rankingCache;
    short[] shotSprite;
    int menuKind;
    short[] iconSprite;
    /** 倒计时 */
    int difficulty;
    /** 是否正在使用音乐的标识 */
    boolean musicOn;

    /** 移除最后一个节点, 返回其前一个节点 */
    private int[] popNode() {
        // Node layout: [0] kind passed to runNode/drawNode, [1] the node's own handle, [2] handle
        // of the previous node, [3] index of the next node, [4] handle of its payload.
        int[] is = null;
        if (lastNode != -1) {
            int[] current = (int[]) lookupObject(lastNode);
            // No previous node means this was the only one, so both ends of the list are reset to
            // -1.
            if ((is = (int[]) lookupObject(current[2])) == null) {
                lastNode = -1;
                firstNode = -1;
            } else {
                lastNode = is[1];
                // The new last node must end the chain, or drawNodes would follow the freed node.
                is[3] = -1;
            }
            // Frees both the node and its payload. Returns the previous node, or null when the
            // list is now empty or was already empty.
            freeObject(current[1]);
            freeObject(current[4]);
        }
        return is;
    }

    private boolean runLastNode() {
        if (lastNode == -1) {
            return false;
        }
        int[] node = (int[]) lookupObject(lastNode);
        Object o = lookupObject(node[4]);
        runNode(node[0], o);
        return true;
    }

    private void drawNodes(Graphics graphics) {
        int[] node;
        // Walks from the first node through each [3] link until -1, so drawing is oldest to
        // newest.
        for (int index = this.firstNode; index != -1; index = node[3]) {
            node = (int[]) lookupObject(index);
            Object o = lookupObject(node[4]);
            drawNode(graphics, node[0], o);
        }
    }

    /** 打开文字菜单 */
    private void openMenu(int descTextId) {
        popup = animator.createSprite(0, 0, 2, 6, 1, 0, -1, 0);
        helpItems = GameScreen.moveTable[descTextId];
        elapsed = 0;
        readMenuLines();
        GameCanvasBase.gameState = 17;
    }

    /** 读取下一段文字, 以 "--" 分段 */
    private boolean readMenuLines() {
        // False once every line has been consumed. updatePopup treats this as the end of the text.
        if (elapsed >= helpItems.length) {
            return false;
        }
        Vector lines = new Vector();
        // Consumes lines up to and including the next "--". The separator itself is never shown.
        // Two "--" in a row give an empty page.
        while (elapsed < helpItems.length) {
            String line = helpItems[elapsed];
            elapsed++;
            if (line.equals("--")) {
                break;
            }
            lines.addElement(line);
        }
        entries = toStringArray(lines);
        return true;
    }

    private void updatePopup() {
        if (AnimationHelper.isActive(popup)) {
            if (popup[12] == 1) {
                animator.animateSprite(popup, popup[4], -1, 0, -1, 0);
                return;
            }
            // Only after the current page has finished does the next one load. When none is left,
            // the popup closes to the title.
            if (!readMenuLines()) {
                exitToTitle();
                return;
            }
            animator.animateSprite(popup, popup[4], 1, 0, -1, 0);
        }
    }

    private void drawPopup(Graphics graphics) {
        animator.drawActor(graphics, popup);
    }

    private void updateMenu() {
        handleMenuInput();
    }

    private void handleMenuInput() {
        if (!GameCanvasBase.isKeyDown(12) && !GameCanvasBase.isKeyDown(14)) {
            if (!GameCanvasBase.isKeyDown(13) && !GameCanvasBase.isKeyDown(15)) {
                if (GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyDown(19)) {
                    GameCanvasBase.gameState = 1;
                    return;
                }
                if (!GameCanvasBase.isKeyDown(16) && !GameCanvasBase.isKeyDown(17)) {
                    if (GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyDown(19)) {
                        GameCanvasBase.gameState = 2;
                    }
                } else {
                    String s;
                    if ((s = (String) choices.elementAt(choiceIndex)).equals(GameScreen.moveTable[0][25])) {
                        exitToTitle();
                        return;
                    }
                    if (s.equals(GameScreen.moveTable[0][2])) {
                        setMode(0);
                        return;
                    }
                    if (s.equals(GameScreen.moveTable[0][0]) && fromGame) {
                        GameCanvasBase.gameState = 1;
                        return;
                    }
                    if (s.equals(GameScreen.moveTable[0][24])) {
                        return;
                    }
                    // 切换音乐开关并保存
                    if (s.substring(0, GameScreen.moveTable[0][4].length()).equals(GameScreen.moveTable[0][4])) {
                        musicOn = !musicOn;
                        setMusicOn(musicOn);
                        // Flag 0 of the record holds the music setting. It is committed at once,
                        // so the choice survives a restart. initialize reads it back with a
                        // default of on.
                        saveRecord = Storage.writeFlag(saveRecord, 0, musicOn);
                        Storage.commit(saveRecord);
                        choices.setElementAt(new String(labelWithState(GameScreen.moveTable[0][4], musicOn)), choiceIndex);
                        return;
                    }
                }
            } else {
                if (choiceIndex < maxChoice - 1) {
                    choiceIndex++;
                }
                // Scrolling starts when the selection reaches the last visible row. It stops when
                // the view shows the final items, so topIndex never exceeds maxChoice -
                // viewportHeight. Example: 8 items, 5 rows, topIndex tops out at 3.
                if (choiceIndex >= topIndex + viewportHeight - 1 && topIndex < maxChoice - viewportHeight) {
                    topIndex++;
                    return;
                }
            }
        } else {
            if (choiceIndex > 0) {
                choiceIndex--;
            }
            // Scrolls up only once the selection moves above the first visible row.
            if (choiceIndex <= topIndex - 1 && topIndex > 0) {
                topIndex--;
                return;
            }
        }
    }

    private void drawMenu(Graphics graphics) {
        animator.drawActor(graphics, menuSprite);
        graphics.setColor(255, 255, 255);
    }

    /** 打开角色选择画面 */
    private void openCharacterSelect() {
        GameCanvasBase.gameState = 13;
        choosingCharacter = true;
        bannerSprite = animator.createSprite(0, 0, 28, 5, 1, 0, -1, 0);
        hero = animator.createSprite(0, 0, 3, 1, 1, 0, -1, 0, 53);
        hero[55] = characterData[0][0];
        hero[56] = characterData[0][1];
        hero[37] = characterData[0][2];
        hero[67] = characterData[0][3];
        hero[24] = characterData[0][4];
        selectIndex = 0;
    }

    private void updateCharacterSelect() {
        handleCharacterSelectInput();
    }

    private void drawCharacterSelect(Graphics graphics) {
        if (AnimationHelper.isActive(hero)) {
            int frame = 2;
            if (hero[4] == 2) {
                frame = 3;
            } else if (hero[4] == 3) {
                frame = 4;
            } else if (hero[4] == 4) {
                frame = 6;
            } else if (hero[4] == 6) {
                frame = 2;
            }
            animator.animateSprite(hero, frame, 1, 0, -1, 0);
        }
        animator.drawActor(graphics, bannerSprite);
    }

    private void handleCharacterSelectInput() {
        if (!GameCanvasBase.isKeyDown(13) && !GameCanvasBase.isKeyDown(15)) {
            if (GameCanvasBase.isKeyDown(12) | GameCanvasBase.isKeyDown(14)) {
                selectIndex--;
                // Moving up from the first character wraps to the highest unlocked one, which is
                // coins.
                if (selectIndex < 0) {
                    selectIndex = coins;
                }
                Object o = null;
                short[] ss = characterFrame(selectIndex);
                hero[3] = ss[0];
                hero[55] = ss[1];
                hero[56] = ss[2];
                hero[37] = ss[3];
                hero[67] = ss[4];
                hero[24] = ss[5];
                animator.animateSprite(hero, 2, 1, 0, -1, 0);
                return;
            }
            if (!GameCanvasBase.isKeyDown(17) && !GameCanvasBase.isKeyDown(16)) {
                if (GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyDown(19)) {
                    GameCanvasBase.gameState = 2;
                }
                return;
            }
            startGameScreen();
            return;
        }
        selectIndex++;
        // Moving down wraps to 0 past the unlocked count and past the third character, whichever
        // comes first.
        if (selectIndex > coins || selectIndex > 2) {
            selectIndex = 0;
        }
        Object o = null;
        short[] ss = characterFrame(selectIndex);
        hero[3] = ss[0];
        hero[55] = ss[1];
        hero[56] = ss[2];
        hero[37] = ss[3];
        hero[67] = ss[4];
        hero[24] = ss[5];
        animator.animateSprite(hero, 2, 1, 0, -1, 0);
    }

    /** 角色的图片编号和数据 */
    private static short[] characterFrame(int index) {
        int image = 0;
        if (index == 0) {
            image = 3;
        } else if (index == 1) {
            image = 4;
        } else if (index == 2) {
            image = 7;
        }
        short[] ss;
        // Slot 0 is the image number (3, 4 or 7 for characters 0, 1, 2). The rest are the five
        // characterData values copied into the hero sprite's fields.
        return ss = new short[]{(short) image, characterData[index][0], characterData[index][1],
                characterData[index][2], characterData[index][3], characterData[index][4]};
    }

    /** 打开难度选择画面 */
    private void openDifficultySelect() {
        GameCanvasBase.gameState = 14;
        choosingCharacter = false;
        statusSprite = animator.createSprite(0, 0, 28, 4, 1, 0, -1, 0);
        selectIndex = 0;
    }

    private void updateDifficultySelect() {
        handleDifficultySelectInput();
    }

    private void handleDifficultySelectInput() {
        // The two options swap only when at least one extra difficulty has been unlocked.
        // Otherwise the selection stays at 0.
        if (coins >= 1 && (GameCanvasBase.isKeyDown(13) || GameCanvasBase.isKeyDown(15)
                || GameCanvasBase.isKeyDown(12) || GameCanvasBase.isKeyDown(14))) {
            selectIndex = selectIndex == 0 ? 1 : 0;
            return;
        }
        if (!GameCanvasBase.isKeyDown(17) && !GameCanvasBase.isKeyDown(16)) {
            if (GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyDown(19)) {
                GameCanvasBase.gameState = 2;
            }
            return;
        }
        // The level number is selectIndex + 1, so only levels 1 and 2 can be started from here.
        // The other two counters start at 0.
        stats = new int[]{stageTable[selectIndex + 1][0][0], selectIndex + 1, 0, 0};
        startGameScreen();
    }

    private void drawDifficultySelect(Graphics graphics) {
        animator.drawActor(graphics, statusSprite);
    }

    private void openAboutPage() {
        GameCanvasBase.gameState = 7;
        layoutCacheA = null;
        pageSprite = animator.createSprite(0, 0, 1, 1, 1, 0, -1, 0);
        if (layoutCacheA != null) {
            initScroll(layoutCacheA);
        }
    }

    private void openHelpPage() {
        GameCanvasBase.gameState = 4;
        layoutCacheA = null;
        pageSprite = animator.createSprite(0, 0, 1, 1, 1, 0, -1, 0);
        if (layoutCacheA != null) {
            initScroll(layoutCacheA);
        }
    }

    private void updatePage() {
        handlePageInput();
        flushGraphics();
    }

    private void handlePageInput() {
        if (AnimationHelper.isActive(pageSprite)) {
            if (GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyDown(16) || GameCanvasBase.isKeyDown(19)) {
                GameCanvasBase.gameState = 2;
                return;
            }
            if (GameCanvasBase.isKeyRepeat(12, 0)) {
                scrollUp(layoutCacheB);
                return;
            }
            if (GameCanvasBase.isKeyRepeat(13, 0)) {
                scrollDown(layoutCacheB);
            }
        }
    }

    private void drawPage(Graphics graphics) {
        animator.drawActor(graphics, pageSprite);
    }

    /**
     * 保存游戏
     */
    private boolean saveGame() {
        ByteArrayOutputStream output = null;
        DataOutputStream dos = null;
        try {
            output = new ByteArrayOutputStream();
            dos = new DataOutputStream(output);

            // - 游戏数据
            for (int i = 0; i < stats.length; i++) {
                // Record layout: the four stats values, then one short per hero entry. Each value
                // is cut to 16 bits.
                dos.writeShort(stats[i]);
            }
            // - 角色数据
            for (int i = 0; i < hero.length; i++) {
                dos.writeShort(hero[i]);
            }

            Storage.writeRecord("mygame", output.toByteArray());

            // 存档标志
            saveRecord = Storage.writeFlag(saveRecord, 1, true);
            Storage.commit(saveRecord);

            return true;

        } catch (Exception ex) {
            System.out.println(ex);

        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (output != null) {
                    output.close();
                }

            } catch (Exception e) {}
        }

        return false;
    }

    /**
     * 读取游戏
     */
    private boolean loadGame() {
        boolean saveFlag = Storage.readFlag(saveRecord, 1, false);
        if (!saveFlag) {
            return false;
        }
        ByteArrayInputStream input = null;
        DataInputStream dis = null;
        try {
            byte[] b = Storage.readRecord("mygame");
            input = new ByteArrayInputStream(b);
            dis = new DataInputStream(input);

            // Exactly 69 shorts are read back, so a save only round-trips when hero had that
            // length. On a read error, stats may already be partly overwritten.
            hero = new short[69];
            // - 游戏数据
            for (int i = 0; i < stats.length; i++) {
                stats[i] = dis.readShort();
            }
            // - 角色数据
            for (int i = 0; i < hero.length; i++) {
                hero[i] = dis.readShort();
            }

            return true;

        } catch (Exception ex) {
            System.out.println(ex);

        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {}
        }

        return false;
    }

    /** 把新成绩插入排名, 返回是否进入排名 */
    private boolean insertScore(int score, int level) {
        // Packs the score above a two-bit level, so the level must stay in 0..3. Example: score 11
        // at level 2 gives 11 << 2 + 2 = 46. Sorting by the packed value ranks by score, then by
        // level on equal scores.
        int entry = (score << 2) + level;
        boolean inserted = false;
        // The new entry is carried down the table. Each slot it beats takes it, and the displaced
        // value becomes the one carried on. An insert pushes lower entries down one place and
        // drops the last one.
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < entry) {
                int swap = entry;
                entry = highScores[i];
                highScores[i] = swap;
                inserted = true;
            }
        }
        return inserted;
    }

    private boolean saveRanking() {
        String s = "";
        for (int i = 0; i < highScores.length; i++) {
            // Each packed entry is stored under its table index.
            s = Storage.writeInt(s, i, highScores[i]);
        }
        return Storage.writeRecord("RANK", s.getBytes());
    }

    private boolean loadRanking() {
        byte[] bs;
        // With no stored ranking the built-in defaults stay. Each entry also falls back to its
        // current value when missing.
        if ((bs = Storage.readRecord("RANK")) != null) {
            String s = new String(bs);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = Storage.readInt(s, i, highScores[i]);
            }
            return true;
        }
        return true;
    }

    /** 打开排名画面 */
    private void openRanking() {
        GameCanvasBase.gameState = 5;
        labelsA = new String[highScores.length];
        bodyLines = new String[highScores.length];
        hintLines = new String[highScores.length];
        labelsD = new String[highScores.length];
        for (int i = 0; i < highScores.length; i++) {
            // Reverses the packing in insertScore. For 46, score = 46 >> 2 = 11 and level = 46 -
            // 44 = 2. The default 42 reads as score 10, level 2.
            int score = highScores[i] >> 2;
            int level = highScores[i] - (score << 2);
            labelsA[i] = new StringBuffer().append("").append(i + 1).append(".").toString();
            bodyLines[i] = GameScreen.moveTable[5][rankTitleIndex(score)];
            hintLines[i] = new StringBuffer().append("").append(score).toString();
            labelsD[i] = GameScreen.moveTable[9][level];
        }
        rankingSprite = animator.createSprite(0, 0, 28, 10, 1, 0, -1, 0);
        animator.drawActor(null, rankingSprite);
    }

    private void updateRanking() {
        handleRankingInput();
    }

    private void handleRankingInput() {
        if (AnimationHelper.isActive(rankingSprite)) {
            if (GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyDown(16) || GameCanvasBase.isKeyDown(19)) {
                GameCanvasBase.gameState = 2;
                return;
            }
            if (GameCanvasBase.isKeyRepeat(12, 0)) {
                scrollUp(rankingCache);
                return;
            }
            if (GameCanvasBase.isKeyRepeat(13, 0)) {
                scrollDown(rankingCache);
            }
        }
    }

    private void drawRanking(Graphics graphics) {
        animator.drawActor(graphics, rankingSprite);
    }

    /** 进入游戏开始画面 */
    private void startGameScreen() {
        GameCanvasBase.gameState = 10;
        shotSprite = animator.createSprite(0, 0, 2, 1, 1, 0, -1, 0);
    }

    private void updateGame() {
        if (shotSprite[12] == 1) {
            if (AnimationHelper.isActive(shotSprite)) {
                if (stats[1] == 0) {
                    if (stats[2] == 0) {
                        if (stats[3] == 0) {
                            loadLevel();
                        } else {
                            initLevel();
                        }
                    }
                } else if (stats[1] == 1) {
                    // A stage counter of 6 ends the run. Clearing level 1 unlocks one extra
                    // difficulty, but only if nothing was unlocked before, so it never lowers a
                    // higher value.
                    if (stats[2] == 6) {
                        if (coins == 0) {
                            coins = 1;
                            // Slot 51 of the record holds the unlock count, and it is read back as
                            // coins.
                            saveRecord = Storage.writeInt(saveRecord, 51, coins);
                            Storage.commit(saveRecord);
                        }
                        openMenu(47);
                        return;
                    }
                    // A fresh start (both counters 0) loads the level. Any other state only
                    // re-initialises it.
                    if (stats[2] == 0 && stats[3] == 0) {
                        loadLevel();
                    } else {
                        initLevel();
                    }
                } else if (stats[1] == 2) {
                    if (stats[2] == 6) {
                        coins = 2;
                        saveRecord = Storage.writeInt(saveRecord, 51, coins);
                        Storage.commit(saveRecord);
                        openMenu(47);
                        return;
                    }
                    if (stats[2] == 0 && stats[3] == 0) {
                        loadLevel();
                    } else {
                        initLevel();
                    }
                }
                if (stats[3] == 0) {
                    animator.animateSprite(shotSprite, 4, -1, 0, -1, 0);
                } else {
                    animator.animateSprite(shotSprite, 1, -1, 0, -1, 0);
                }
            }
        } else if (AnimationHelper.isActive(shotSprite)) {
            GameCanvasBase.gameState = 1;
        }
        updateGameButtons();
    }

    private void updateGameButtons() {
        if (!GameCanvasBase.isKeyDown(17)) {
            GameCanvasBase.isKeyDown(16);
        }
    }

    private void drawGame(Graphics graphics) {
        if (shotSprite[12] == -1) {
            // Suspends animation while the world is drawn, so it appears frozen under the overlay.
            // The flag is cleared again straight after.
            AnimationHelper.suspended = true;
            drawWorld(graphics);
            AnimationHelper.suspended = false;
        }
        animator.drawActor(graphics, shotSprite);
    }

    private void updatePanel() {
        handlePanelInput();
    }

    private void drawPanel(Graphics graphics) {
        animator.drawActor(graphics, panel);
    }

    private void handlePanelInput() {
        if (GameCanvasBase.isKeyDown(17) || GameCanvasBase.isKeyDown(16)) {
            startGameScreen();
        }
    }

    /**
     * 切换提示画面
     *
     * @param menuKind 画面种类
     */
    private void setMode(int menuKind) {
        GameCanvasBase.gameState = 9;
        this.menuKind = menuKind;
        if (menuKind == 7) {
            iconSprite = animator.createSprite(0, 0, 28, 11, 1, 0, -1, 0);
            return;
        }
        if (menuKind == 1) {
            iconSprite = animator.createSprite(0, 0, 28, 12, 1, 0, -1, 0);
            return;
        }
        if (menuKind == 2) {
            // Countdown for the after-save screen. updateEndScreen returns to play after 20
            // updates unless a key does so first.
            difficulty = 20;
            iconSprite = animator.createSprite(0, 0, 28, 14, 1, 0, -1, 0);
            return;
        }
        if (menuKind == 0) {
            iconSprite = animator.createSprite(0, 0, 28, 13, 1, 0, -1, 0);
        }
    }

    private void updateEndScreen() {
        if (menuKind == 1) {
            if (AnimationHelper.isActive(iconSprite)) {
                // Saving happens once the confirmation animation has finished, then the screen
                // switches to the post-save kind.
                saveGame();
                setMode(2);
            }
        } else if (menuKind == 0) {
            if (AnimationHelper.isActive(iconSprite)) {
                loadGame();
                advanceFrame();
            }
        } else if (menuKind == 2) {
            difficulty--;
            if (difficulty <= 0) {
                GameCanvasBase.gameState = 1;
                advanceFrame();
            }
        }
        handleEndInput();
    }

    private void drawEndScreen(Graphics graphics) {
        // Kind 0 (loading) draws no world behind the sprite, since the game state is about to be
        // replaced.
        if (menuKind != 0) {
            AnimationHelper.suspended = true;
            drawWorld(graphics);
            AnimationHelper.suspended = false;
        }
        animator.drawActor(graphics, iconSprite);
    }

    private void handleEndInput() {
        if (menuKind == 7) {
            if (GameCanvasBase.isKeyDown(17) || GameCanvasBase.isKeyDown(16)) {
                setMode(1);
                return;
            }
            if (GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyDown(19)) {
                GameCanvasBase.gameState = 1;
                advanceFrame();
                return;
            }
        } else if (menuKind == 2 && (GameCanvasBase.isKeyDown(17) || GameCanvasBase.isKeyDown(16))) {
            GameCanvasBase.gameState = 1;
            advanceFrame();
        }
    }

    /** 初始化 */
    public final void initialize() {
        GameCanvasBase.gameState = 0;
        animator = new AnimationHelper(this);
        super.mapManager.configure(this, 0, 0, 176, 179, 24, 24, new int[]{8}, new int[]{8}, 0, -1, 6, 6);
        animator.loadAnimation("/res/game.jAni");
        setScreenMode(GameBase.DRAWING_DOUBLE_BUFFER);
        // The store must be opened before the ranking and the music flag are read from it.
        saveRecord = Storage.openStore();
        loadRanking();
        setLayoutMode(GameBase.COORDINATE_ALIGNMENT);
        musicOn = Storage.readFlag(saveRecord, 0, true);
        setMusicOn(musicOn);
        animator.loadAnimation("/res/game.jAni");
        animator.setBounds(0, 0, 176, 220);
        setScreenMode(GameBase.COORDINATE_ABSOLUTE);
    }

    /** 游戏中暂停 */
    public final void onPause() {
        // Only a running game is paused. Other screens keep their state.
        if (GameCanvasBase.gameState == 1) {
            pauseGame();
            paused = true;
            AnimationHelper.suspended = true;
        }
    }

    public final void onResume() {
        // A state of 0 means initialisation had not completed, so it is run again.
        if (GameCanvasBase.gameState == 0) {
            initialize();
        }
    }
}
