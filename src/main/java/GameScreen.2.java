import java.util.Vector;
import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.sony.k700.GameCanvasBase;

/**
 * Runs stage setup, stage sequencing and per-frame state machines for actors kept as short arrays.
 * sprite[26] is the state and sprite[25] the facing, and both index stateAnims.
 */
public final class GameScreen extends GameBase {
    AnimationHelper animator;
    static final int[][][] frameSetTable = {{{1, 1}, {6, 1}}, {{2, 2}, {7, 2}}, {{3, 1}, {8, 1}}, {{4, 1}, {9, 1}},
            {{5, 2}, {10, 2}}, {{1, 1}, {6, 1}}, {{11, 2}, {12, 2}}, {{13, 1}, {13, 1}}};
    static final int[][][] actionStats;
    short[] player;
    short[] background;
    short[] overlay;
    short[] display;
    short[] screenText;
    short stageFlag = 0;
    int frameCounter = 0;
    int mapWidth = 0;
    int mapHeight = 0;
    short[][] animFrames;
    short[] finalStar;
    short[] cat;
    short[] itemIcon;
    short[] heroHpBar;
    int startIdleFrame = 0;
    /**
     * [0] stage id, [1] layout group, [2] row, [3] position in the row.
     */
    int[] screenData = {0, 0, 0, 0};
    static final int[] backgroundIndices;
    /**
     * [0] stage advances, [3] finished state-3 animations of sprites with sprite[61] == 0, [4]
     * unpaused frames; each counts only after started is set.
     */
    int[] counters = {0, 0, 0, 0, 0};
    int regenTick = 0;
    boolean paused = false;
    Vector actors = new Vector<>();
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    Vector entities = new Vector<>();
    byte[] tileData;
    static final int[][][] layoutData;
    boolean monsterImgsLoaded = false;
    short stageEvent = 0;
    boolean started = false;

    private void initLevel() {
        ((GameCanvasBase) this).setTheme(1);
        actors.removeAllElements();
        startIdleFrame = 117;
        super.map.loadStage("/res/176x208.jMef", screenData[0], 0);
        super.map.load(animator.initialiseAABox);
        ((GameCanvasBase) this).setVisible(false);
        // Integer division drops a partial tile. For example, a 176-pixel map with 16-pixel tiles
        // gives 11 columns, and a 170-pixel one gives 10.
        columns = super.map.mapPixelSize[0] / GameMapManager.tileSize[0];
        rows = super.map.mapPixelSize[1] / GameMapManager.tileSize[1];
        tileWidth = GameMapManager.tileSize[0];
        tileHeight = GameMapManager.tileSize[1];
        mapWidth = super.map.mapPixelSize[0];
        mapHeight = super.map.mapPixelSize[1];

        // Layers are read here, before layers 0 to 4 and the offscreen buffer are released.
        // decodeLayers is then given tileData.
        loadLayers();
        loadLevel2();

        super.map.freeOffscreen();
        super.map.releaseLayer(0);
        super.map.releaseLayer(1);
        super.map.releaseLayer(2);
        super.map.releaseLayer(3);
        super.map.releaseLayer(4);
        animator.decodeLayers(tileData);
        updateCamera(player);

        monsterImgsLoaded = false;

        display = null;
        animFrames = new short[3][];
        animFrames[0] = animator.createSprite(0, 0, 20, 14, 1, 0, -1, 0);
        animFrames[1] = animator.createSprite(0, 0, 20, 20, 1, 0, -1, 0);
        animFrames[2] = animator.createSprite(0, 0, 20, 22, 1, 0, -1, 0);
        setupPlayer(player);

        int slot = 0;

        // backgroundIndices needs an entry for every stage id screenData[0] can hold.
        int bg = backgroundIndices[screenData[0]];

        // Stages 2, 22 and 41 always use theme 4, and any other stage uses its background index
        // plus one. The resume path in waitForInput repeats this rule and must stay in step.
        if (screenData[0] != 2 && screenData[0] != 22 && screenData[0] != 41) {
            ((GameCanvasBase) this).setTheme(bg + 1);
        } else {
            ((GameCanvasBase) this).setTheme(4);
        }

        background = animator.createSprite(0, 0, 25, bg, 2, 0, -1, 0);
        animator.createSprite(0, 0, 26, 1, 1, 0, -1, 0);
        animator.createSprite(0, 0, 26, 2, 1, 0, -1, 0);
        finalStar = animator.createSprite(0, 0, 30, 13, 1, 0, -1, 0);
        screenText = animator.createSprite(0, 0, 26, 3, 1, 0, -1, 0);
        cat = animator.createSprite(0, 0, 30, 4, 1, 0, -1, 0);
        itemIcon = animator.createSprite(0, 0, 26, 6, 1, 0, -1, 0);
        heroHpBar = animator.createSprite(0, 0, 26, 7, 1, 0, -1, 0);
    }

    private void advanceFrame() {
        if (started) {
            counters[0]++;
        }
        // Steps to the next position in the row, or at the end of a row to position 0 of the next
        // row.
        if (screenData[3] < layoutData[screenData[1]][screenData[2]].length - 1) {
            screenData[3]++;
            screenData[0] = layoutData[screenData[1]][screenData[2]][screenData[3]];
        } else {
            screenData[2]++;
            screenData[3] = 0;
            // In layout groups 1 and 2 the row index may pass 5. Then screenData[0] keeps the
            // previous stage id while row and position still move on.
            if ((screenData[2] <= 5 || screenData[1] != 1)
                    && (screenData[2] <= 5 || screenData[1] != 2)) {
                screenData[0] = layoutData[screenData[1]][screenData[2]][screenData[3]];
            }
            // Reaching the stage at layoutData[2][5][1] on a row change refills sprite[36] to its
            // maximum. Stages 41, 22 and 20 refill both sprite[36] and sprite[34].
            if (screenData[0] == layoutData[2][5][1]) {
                player[36] = player[37];
            }
        }
        if (screenData[0] == 41 || screenData[0] == 22 || screenData[0] == 20) {
            player[36] = player[37];
            player[34] = player[67];
        }

        startGameScreen();
    }

    private void waitForInput() {
        // When a queued task runs, the frame ends here and neither the pause check nor gameplay
        // runs.
        if (runNextTask()) {
            return;
        }

        if (paused) {
            // While paused only key 17 is checked. Resuming also clears AnimationHelper.enabled
            // and reapplies the stage theme.
            if (GameCanvasBase.isKeyHeld(17)) {
                paused = false;
                AnimationHelper.enabled = false;

                int slot = 0;

                int bg = backgroundIndices[screenData[0]];

                if (screenData[0] != 2 && screenData[0] != 22 && screenData[0] != 41) {
                    ((GameCanvasBase) this).setTheme(bg + 1);
                    return;
                }
                ((GameCanvasBase) this).setTheme(4);
                return;
            }
        } else {
            if (started) {
                counters[4]++;
            }
            gamePlay();
        }
    }

    // Looks up the entity whose id (slot 64) matches.
    private short[] findEntity(int id) {
        // Linear scan: the first entity with a matching id wins, and null means no match, which
        // callers must check.
        for (int index = 0; index < entities.size(); index++) {
            short[] entity;
            if ((entity = (short[]) entities.elementAt(index))[64] == id) {
                return entity;
            }
        }
        return null;
    }

    private void updateEnemyRandomMovement(short[] actor) {
        // An actor already in its final state takes no further AI decisions.
        if (actor[26] == finalState(actor)) {
            return;
        }
        // A new decision is taken only when no swings are queued in sprite[65] and sprite[29] has
        // run out.
        if (actor[65] <= 0 && actor[29] <= 0) {
            if (actor[26] != 4 && isPlayerNear(actor, actor[41]) && actor[26] != 2 && actor[26] != 7) {
                actor[26] = 2;
                actor[54] = 0;
                actor[65] = 4;
            } else if (isPlayerNear(actor, actor[38])) {
                // Alert timer of 50 frames. While it runs the actor turns toward the entity named
                // by sprite[63]; when it ends the actor faces back toward sprite[40].
                actor[42] = 50;
                actor[26] = 1;
                // Rare charge: a 5% roll, taken only when the player is outside 11 * sprite[31] +
                // 10 (32 for a speed of 2) and sprite[34] is above 100.
                if (!isPlayerNear(actor, 11 * actor[31] + 10) && random(100) < 5 && actor[34] > 100) {
                    actor[26] = 4;
                    actor[65] = 1;
                }
            }
        }
        if (actor[42] > 0) {
            actor[42]--;
            if (actor[42] <= 0) {
                if (actor[1] < actor[40]) {
                    if (actor[25] != 1) {
                        actor[25] = 1;
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[25] = 0;
                    actor[26] = 1;
                }
            }
        } else if (actor[39] != 0) {
            actor[26] = 1;
        }
        if (actor[26] != 4 && actor[42] > 0 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            if (actor[63] == -1) {
                // Returning here also skips the sprite[52] countdown and the sprite[65] reset
                // below for actors with no target id.
                return;
            }
            short[] target = findEntity(actor[63]);
            if (actor[52] <= 0 && target != null) {
                if (target[1] > actor[1]) {
                    if (actor[25] != 1) {
                        // Facing away from the target, the actor stands for five frames
                        // (sprite[52]); the countdown below then flips facing and resumes walking.
                        actor[52] = 5;
                        actor[26] = 0;
                    } else {
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[52] = 5;
                    actor[26] = 0;
                } else {
                    actor[26] = 1;
                }
            }
        } else if (actor[42] <= 0 && actor[26] != 12 && actor[26] != 3 && actor[26] != 6) {
            // Without an alert, an actor more than sprite[39] away from sprite[40] is turned back
            // toward it.
            if (actor[1] - actor[40] > actor[39]) {
                actor[25] = 0;
                actor[26] = 1;
            } else if (actor[1] - actor[40] < -actor[39]) {
                actor[25] = 1;
                actor[26] = 1;
            }
        }
        if (actor[52] > 0) {
            actor[52]--;
            if (actor[52] <= 0) {
                toggleFacing(actor);
                actor[26] = 1;
            }
        }
        // Queued swings in sprite[65] survive only in states 4, 2, 7 and 5.
        if (actor[26] != 4 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            actor[65] = 0;
        }
    }

    private void doActorUpdate(short[] sprite) {
        if (sprite[61] == 0) {
            updateEffects(sprite);
        }
        syncStatusSprite(sprite);

        // The cooldown in sprite[33] does not run down during state 3.
        if (sprite[33] > 0 && sprite[26] != 3) {
            sprite[33]--;
        }

        if (sprite[61] == 0) {
            // finalStar shows the kind of tile at sprite[22], sprite[23]: frame set 13 for kind 0,
            // 11 for kinds 1 and 3, 12 for any other.
            if (getTileKind(sprite[22], sprite[23]) == 0) {
                animator.placeSprite(finalStar, 13, 1, 0, -1, 0);
            } else if (getTileKind(sprite[22], sprite[23]) != 1
                    && getTileKind(sprite[22], sprite[23]) != 3) {
                animator.placeSprite(finalStar, 12, 1, 0, -1, 0);
            } else {
                animator.placeSprite(finalStar, 11, 1, 0, -1, 0);
            }
        }

        if (sprite[26] != 12 && sprite[26] != 9 && sprite[26] != 10) {
            // A walkable tile while sprite[32] is 0 switches to state 9, which moves the sprite up
            // by measureClearance each frame.
            if (isWalkable(sprite) && sprite[32] == 0) {
                sprite[26] = 9;
            }

            if (sprite[34] < sprite[67]) {
                sprite[34]++;
            }

            if (sprite[36] < sprite[37]) {
                regenTick++;
                // regenTick is shared by every sprite and the threshold is 1, so this fires on
                // every call and sprite[36] rises by one per frame until it reaches sprite[37].
                if (regenTick >= 1) {
                    regenTick = 0;
                    sprite[36]++;
                }
            }
        }

        syncStatusSprite(sprite);

        // state transition
        if (sprite[26] == 2) {
            sprite[54] = 0;
            if (AnimationHelper.isFinished(sprite)) {
                sprite[30]++;
                sprite[65]--;
                // Combo counter: sprite[30] counts finished swings and sprite[65] the swings left.
                // An enemy starts with 65 = 4, so successive finishes give 30/65 of 1/3 and 2/2
                // (replay), then 3/1, which moves on to state 7. Running out of sprite[65] first
                // ends in state 0 with cooldown and cost applied.
                if (sprite[65] > 0 && sprite[30] <= 2) {
                    sprite[54] = 0;
                    animator.placeSprite(sprite, stateAnims[sprite[26]][sprite[25]][0],
                            stateAnims[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else if (sprite[65] > 0 && sprite[30] > 2) {
                    sprite[26] = 7;
                    sprite[54] = 1;
                    animator.placeSprite(sprite, stateAnims[sprite[26]][sprite[25]][0],
                            stateAnims[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else {
                    sprite[26] = 0;
                    // Leaving the chain starts the cooldown and spends sprite[34], both taken from
                    // the actionStats row for sprite[24] and sprite[54].
                    sprite[33] = (short) actionStats[sprite[24]][sprite[54]][1];
                    sprite[34] -= actionStats[sprite[24]][sprite[54]][4];
                    sprite[65] = 0;
                    sprite[30] = 0;
                }
            }
        } else if (sprite[26] == 7) {
            sprite[54] = 1;
            if (AnimationHelper.isFinished(sprite)) {
                sprite[26] = 0;
                sprite[33] = (short) actionStats[sprite[24]][sprite[54]][1];
                sprite[34] -= actionStats[sprite[24]][sprite[54]][4];
                sprite[65] = 0;
                sprite[30] = 0;
            }
        } else if (sprite[26] == 3) {
            if (AnimationHelper.isFinished(sprite)) {
                sprite[65] = 0;
                sprite[30] = 0;

                if (started && sprite[61] == 0) {
                    counters[3]++;
                }

                if (sprite[61] == 1) {
                    sprite[42] = 50;
                }

                sprite[26] = 0;
            }
        } else if (sprite[26] == 12) {
            if (AnimationHelper.isFinished(sprite) && sprite[61] != 0) {
                // Only sprites with sprite[61] != 0 are removed when state 12 finishes; others
                // stay in it.
                entities.removeElement(sprite);
            }
        } else if (sprite[26] == 6) {
            sprite[30] = 0;
            sprite[65] = 0;

            if (sprite[35] > 0) {
                sprite[35]--;
            } else {
                sprite[26] = 0;
            }
        } else if (sprite[26] == 1) {
            if (sprite[11] == 0) {
                if (sprite[61] == 0) {
                    tryMove(sprite, sprite[31], 0, true);
                } else if (sprite[39] == 0) {
                    // An actor with no patrol range walks back to sprite[40]. Once within one step
                    // and no longer alerted, it moves the exact remaining distance, takes facing
                    // sprite[45] and stops.
                    if (Math.abs(sprite[1] - sprite[40]) <= sprite[31]
                            && sprite[42] <= 0) {
                        tryMove(sprite, Math.abs(sprite[1] - sprite[40]), 0,
                                true);
                        sprite[25] = sprite[45];
                        sprite[26] = 0;
                    } else if (!tryMove(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }
                } else {
                    if (!tryMove(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }

                    if (isWalkable(sprite)) {
                        toggleFacing(sprite);
                        tryMove(sprite, sprite[31], 0, true);
                    }
                }
            }
        } else if (sprite[26] == 9) {
            tryMove(sprite, 0, -measureClearance(sprite, 10),
                    true);

            sprite[59]++;
        } else if (sprite[26] == 10 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                tryMove(sprite, sprite[31], sprite[31], true);
                // Moves diagonally by sprite[31] each frame until isInRange holds, then lands and
                // shifts down by sprite[21].
                if (isInRange(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.onLanding();
                    tryMove(sprite, 0, sprite[21], true);
                }
            }
        } else if (sprite[26] == 11 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                if (isInRange(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.onLanding();
                    tryMove(sprite, 0,
                            -(tileHeight - sprite[21]), true);
                } else {
                    tryMove(sprite, sprite[31],
                            -sprite[31], true);
                }
            }
        } else if (sprite[26] == 4) {
            if (sprite[32] == 0) {
                tryMove(sprite, 4 * sprite[31], 0, true);
            }

            if (AnimationHelper.isFinished(sprite)) {
                // Finishing state 4 always costs 50 from sprite[34]. Going on to state 5 needs key
                // 16 to have been held during it (sprite[65] > 0) and another 50 left, so the pair
                // costs 100.
                sprite[34] -= 50;
                if (sprite[65] > 0 && sprite[34] >= 50) {
                    sprite[34] -= 50;
                    sprite[26] = 5;
                    sprite[54] = 3;
                    // Speed starts at four steps. With sprite[31] = 4 it is 16, and state 5 then
                    // moves 13, 10, 7, 4 and 1 pixels before stopping.
                    sprite[60] = (short) (4 * sprite[31]);
                    sprite[65] = 0;
                } else {
                    sprite[26] = 0;
                    sprite[65] = 0;
                }
            } else if (sprite[61] == 0 && GameCanvasBase.isKeyHeld(16)) {
                sprite[65]++;
            }
        } else if (sprite[26] == 5) {
            sprite[54] = 3;
            // Speed falls by 3 each frame and the move comes before the stop check, so the last
            // step of 1 to 3 pixels is still taken.
            sprite[60] -= 3;

            if (sprite[32] == 0) {
                tryMove(sprite, sprite[60], 0, true);
            }
            if (sprite[60] <= 3) {
                sprite[26] = 0;
                sprite[60] = 0;
            }
        } else if (sprite[26] == 0) {
            sprite[65] = 0;
            sprite[30] = 0;
        }

        syncStatusSprite(sprite);
        // Input (sprite[61] == 0) or AI (sprite[61] == 1) is skipped in states that run on their
        // own. The trailing sync picks up any state chosen this frame.
        if (sprite[26] != 4 && sprite[26] != 5 && sprite[26] != 12 && sprite[26] != 6
                && sprite[26] != 4 && sprite[26] != 9 && sprite[26] != 3) {
            if (sprite[61] == 0) {
                updateSprite(sprite);
            } else if (sprite[61] == 1) {
                updateEnemyRandomMovement(sprite);
            }
        }

        syncStatusSprite(sprite);
    }

    // Switches the sprite to its state's animation when the frame set changed.
    private void syncStatusSprite(short[] sprite) {
        // Re-place only when the frame set differs, so a running animation is not restarted; this
        // is called several times per update.
        if (stateAnims[sprite[26]][sprite[25]][0] != sprite[4]) {
            animator.placeSprite(sprite, stateAnims[sprite[26]][sprite[25]][0],
                    stateAnims[sprite[26]][sprite[25]][1], 0, -1, 0);
        }
    }

    private void updateEnemyAlt(short[] actor) {
        if (actor[26] == finalState(actor)) {
            return;
        }
        if (actor[65] <= 0 && actor[29] <= 0) {
            if (actor[26] != 4 && isPlayerNear(actor, actor[41]) && actor[26] != 2 && actor[26] != 7) {
                actor[26] = 2;
                actor[54] = 0;
                actor[65] = 4;
            } else if (isPlayerNear(actor, actor[38])) {
                actor[42] = 50;
                actor[26] = 1;
            }
        }
        if (actor[42] > 0) {
            actor[42]--;
            if (actor[42] <= 0) {
                if (actor[1] < actor[40]) {
                    if (actor[25] != 1) {
                        actor[25] = 1;
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[25] = 0;
                    actor[26] = 1;
                }
            }
        } else if (actor[39] != 0) {
            actor[26] = 1;
        }
        if (actor[26] != 4 && actor[42] > 0 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            if (actor[63] == -1) {
                return;
            }
            short[] target = findEntity(actor[63]);
            if (actor[52] <= 0 && target != null) {
                if (target[1] > actor[1]) {
                    if (actor[25] != 1) {
                        actor[52] = 5;
                        actor[26] = 0;
                    } else {
                        actor[26] = 1;
                    }
                } else if (actor[25] != 0) {
                    actor[52] = 5;
                    actor[26] = 0;
                } else {
                    actor[26] = 1;
                }
            }
        } else if (actor[42] <= 0 && actor[26] != 12 && actor[26] != 3 && actor[26] != 6) {
            if (actor[1] - actor[40] > actor[39]) {
                actor[25] = 0;
                actor[26] = 1;
            } else if (actor[1] - actor[40] < -actor[39]) {
                actor[25] = 1;
                actor[26] = 1;
            }
        }
        if (actor[52] > 0) {
            actor[52]--;
            if (actor[52] <= 0) {
                toggleFacing(actor);
                actor[26] = 1;
            }
        }
        if (actor[26] != 4 && actor[26] != 2 && actor[26] != 7 && actor[26] != 5) {
            actor[65] = 0;
        }
    }

    private void doActorUpdateAlt(short[] sprite) {
        if (sprite[61] == 0) {
            updateEffects(sprite);
        }
        syncStatusSprite(sprite);

        if (sprite[33] > 0 && sprite[26] != 3) {
            sprite[33]--;
        }

        if (sprite[61] == 0) {
            if (getTileKind(sprite[22], sprite[23]) == 0) {
                animator.placeSprite(finalStar, 13, 1, 0, -1, 0);
            } else if (getTileKind(sprite[22], sprite[23]) != 1
                    && getTileKind(sprite[22], sprite[23]) != 3) {
                animator.placeSprite(finalStar, 12, 1, 0, -1, 0);
            } else {
                animator.placeSprite(finalStar, 11, 1, 0, -1, 0);
            }
        }

        if (sprite[26] != 12 && sprite[26] != 9 && sprite[26] != 10) {
            if (isWalkable(sprite) && sprite[32] == 0) {
                sprite[26] = 9;
            }

            if (sprite[34] < sprite[67]) {
                sprite[34]++;
            }

            if (sprite[36] < sprite[37]) {
                regenTick++;
                if (regenTick >= 1) {
                    regenTick = 0;
                    // regenerates faster while in state 5
                    int regen = sprite[26] == 5 ? 10 : 1;
                    // Clamped, since a step of 10 can pass the maximum; 95 with a maximum of 100
                    // becomes 100, not 105.
                    sprite[36] += regen;
                    if (sprite[36] >= sprite[37]) {
                        sprite[36] = sprite[37];
                    }
                }
            }
        }

        syncStatusSprite(sprite);

        if (sprite[26] == 2) {
            if (AnimationHelper.isFinished(sprite)) {
                sprite[30]++;
                sprite[65]--;
                if (sprite[65] > 0 && sprite[30] <= 2) {
                    sprite[54] = 0;
                    animator.placeSprite(sprite, stateAnimsAlt[sprite[26]][sprite[25]][0],
                            stateAnimsAlt[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else if (sprite[65] > 0 && sprite[30] > 2) {
                    sprite[26] = 7;
                    sprite[54] = 1;
                    sprite[60] = 0;
                    animator.placeSprite(sprite, stateAnimsAlt[sprite[26]][sprite[25]][0],
                            stateAnimsAlt[sprite[26]][sprite[25]][1], 0, -1, 0);
                } else {
                    sprite[26] = 0;
                    sprite[33] = (short) actionStats[sprite[24]][sprite[54]][1];
                    sprite[34] -= actionStats[sprite[24]][sprite[54]][4];
                    sprite[65] = 0;
                    sprite[30] = 0;
                }
            }
        } else if (sprite[26] == 7) {
            sprite[54] = 1;
            if (sprite[13] == 4) {
                // Here state 7 slides. With sprite[31] = 4, speed is reset to 12 each frame while
                // sprite[13] is 4, so the move is 10; after that it drops by 2 to 8, 6, 4, 2, and
                // below 4 it is 0.
                sprite[60] = (short) (3 * sprite[31]);
            }
            if (sprite[60] >= 4) {
                sprite[60] -= 2;
            } else if (sprite[60] < 4) {
                sprite[60] = 0;
            }
            if (sprite[32] == 0) {
                tryMove(sprite, sprite[60], 0, true);
            }
            if (AnimationHelper.isFinished(sprite)) {
                sprite[26] = 0;
                sprite[33] = (short) actionStats[sprite[24]][sprite[54]][1];
                sprite[34] -= actionStats[sprite[24]][sprite[54]][4];
                sprite[65] = 0;
                sprite[30] = 0;
                sprite[60] = 0;
            }
        } else if (sprite[26] == 3) {
            if (AnimationHelper.isFinished(sprite)) {
                sprite[65] = 0;
                sprite[30] = 0;

                if (started && sprite[61] == 0) {
                    counters[3]++;
                }

                if (sprite[61] == 1) {
                    sprite[42] = 50;
                }

                sprite[26] = 0;
            }
        } else if (sprite[26] == 12) {
            if (AnimationHelper.isFinished(sprite) && sprite[61] != 0) {
                entities.removeElement(sprite);
            }
        } else if (sprite[26] == 6) {
            sprite[65] = 0;
            sprite[30] = 0;

            if (sprite[35] > 0) {
                sprite[35]--;
            } else {
                sprite[26] = 0;
            }
        } else if (sprite[26] == 1) {
            if (sprite[11] == 0) {
                if (sprite[61] == 0) {
                    tryMove(sprite, sprite[31], 0, true);
                } else if (sprite[39] == 0) {
                    if (Math.abs(sprite[1] - sprite[40]) <= sprite[31]
                            && sprite[42] <= 0) {
                        tryMove(sprite, Math.abs(sprite[1] - sprite[40]), 0,
                                true);
                        sprite[25] = sprite[45];
                        sprite[26] = 0;
                    } else if (!tryMove(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }
                } else {
                    if (!tryMove(sprite, sprite[31], 0, true)) {
                        toggleFacing(sprite);
                    }

                    if (isWalkable(sprite)) {
                        toggleFacing(sprite);
                        tryMove(sprite, sprite[31], 0, true);
                    }
                }
            }
        } else if (sprite[26] == 9) {
            tryMove(sprite, 0, -measureClearance(sprite, 10),
                    true);

            sprite[59]++;
        } else if (sprite[26] == 10 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                tryMove(sprite, sprite[31], sprite[31], true);
                if (isInRange(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.onLanding();
                    tryMove(sprite, 0, sprite[21], true);
                }
            }
        } else if (sprite[26] == 11 && sprite[32] != 0) {
            if (sprite[11] == 0) {
                if (isInRange(sprite, sprite[22], sprite[23])) {
                    sprite[26] = 0;
                    sprite[32] = 0;
                    GameCanvasBase.onLanding();
                    tryMove(sprite, 0,
                            -(tileHeight - sprite[21]), true);
                } else {
                    tryMove(sprite, sprite[31],
                            -sprite[31], true);
                }
            }
        } else if (sprite[26] == 4) {
            // In this variant state 4 lasts sprite[51] frames. Holding key 16 with at least 100 in
            // sprite[34] spends 100 and switches to state 5, which ends with its animation.
            sprite[51]--;
            if (sprite[51] <= 0) {
                sprite[26] = 0;
                sprite[65] = 0;
            } else if (sprite[61] == 0 && sprite[34] >= 100 && GameCanvasBase.isKeyHeld(16)) {
                sprite[26] = 5;
                sprite[34] -= 100;
                sprite[54] = 3;
                sprite[65] = 0;
            }
        } else if (sprite[26] == 5) {
            sprite[54] = 3;
            if (AnimationHelper.isFinished(sprite)) {
                sprite[26] = 0;
            }
        }

        syncStatusSprite(sprite);
        // Unlike the first variant, state 4 is not excluded, so input or AI still runs while it
        // counts down.
        if (sprite[26] != 5 && sprite[26] != 12 && sprite[26] != 6
                && sprite[26] != 9 && sprite[26] != 3) {
            if (sprite[61] == 0) {
                updateSprite(sprite);
            } else if (sprite[61] == 1) {
                updateEnemyAlt(sprite);
            }
        }

        syncStatusSpriteAlt(sprite);
    }

    // Switches the sprite to its state's animation from the alternate table when the frame set changed.
    private void syncStatusSpriteAlt(short[] sprite) {
        if (stateAnimsAlt[sprite[26]][sprite[25]][0] != sprite[4]) {
            animator.placeSprite(sprite, stateAnimsAlt[sprite[26]][sprite[25]][0],
                    stateAnimsAlt[sprite[26]][sprite[25]][1], 0, -1, 0);
        }
    }
}
