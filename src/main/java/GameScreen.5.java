import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.mobile.sony.k700.GameCanvasBase;

public final class GameScreen extends GameBase {
    AnimationHelper animator;
    static final int[][][] frameTable = { { { 1, 1 }, { 6, 1 } }, { { 2, 2 }, { 7, 2 } }, { { 3, 1 }, { 8, 1 } }, { { 4, 1 }, { 9, 1 } }, { { 5, 2 }, { 10, 2 } }, { { 1, 1 }, { 6, 1 } }, { { 11, 2 }, { 12, 2 } }, { { 13, 1 }, { 13, 1 } } };
    static final int[][][] stateTable;
    short[] hero;
    short[] panel;
    short[] bannerSprite;
    int cameraY = 0;
    int cooldown = 0;
    int frameCount = 0;
    short[][] tiles;
    int[] cooldowns = new int[3];
    int[] stats = { 0, 0, 0, 0 };
    int tickCounter = 0;
    int bonus = 0;
    boolean paused = false;
    Vector backSprites = new Vector();
    int[][] collisionGrid;
    int tileHeight;
    Vector actors = new Vector();
    Vector effects = new Vector();
    Vector inactiveSprites = new Vector();
    Vector effects2 = new Vector();
    int cursorX = 0;
    int cursorY = 0;

    /**
     * Types 0 and 1 go to state 4, and types 5 and 6 go to state 6. Other types keep their current
     * [26].
     */
    private static void updateSpriteState(short[] sprite) {
        switch (sprite[24]) {
            case 0:
                sprite[26] = 4;
                return;
            case 1:
                sprite[26] = 4;
                return;
            case 5:
                sprite[26] = 6;
                return;
            case 6:
                sprite[26] = 6;
        }
    }

    /**
     * Decides whether a hit on this sprite goes through, based on its type in [24], and sets its
     * next state in [26]. Types 0 to 4 always accept the hit and take state 3. Unknown types
     * refuse the hit and keep their state. A false result stops the caller from spawning the
     * effect and applying damage.
     */
    private boolean shouldAttack(short[] attacker, short[] target) {
        boolean result = false;
        switch (attacker[24]) {
            case 0:
                result = true;
                attacker[26] = 3;
                break;
            case 1:
                result = true;
                attacker[26] = 3;
                break;
            case 2:
                result = true;
                attacker[26] = 3;
                break;
            case 3:
                result = true;
                attacker[26] = 3;
                break;
            case 4:
                result = true;
                attacker[26] = 3;
                break;
            case 5:
                // A type 5 sprite already in state 5 or 8 refuses any hit from a sprite facing the
                // other way ([25] differs) and changes nothing. These are the same states
                // attackNearby checks before it hits.
                if (attacker[25] == target[25] || (attacker[26] != 5 && attacker[26] != 8)) {
                    if (attacker[25] != target[25] && attacker[61] != 0) {
                        // Each roll has a 30 percent chance and costs [34]. The second test sees
                        // the value left after the first cost. With [34] at 120 it drops to 95 and
                        // can no longer pay the 100, so the result is state 5. With 130 it drops
                        // to 105 and may still reach state 8.
                        if (nextRandom(100) < 30 && attacker[34] >= 25) {
                            result = false;
                            attacker[34] -= 25;
                            if (nextRandom(100) < 30 && attacker[34] >= 100) {
                                attacker[34] -= 100;
                                attacker[26] = 8;
                                attacker[54] = 3;
                                break;
                            }
                            else {
                                attacker[26] = 5;
                                attacker[51] = 20;
                            }
                        } else {
                            result = true;
                            attacker[26] = 4;
                        }
                    } else {
                        result = true;
                        attacker[26] = 4;
                    }
                } else {
                    return false;
                }
                break;
            case 6:
                // Both outcomes with [61] equal to 1 set [42] to 50. Unlike types 5 and 7, the 50
                // point test does not deduct from [34].
                if (attacker[61] == 1) {
                    if (nextRandom(100) < 30 && attacker[34] >= 50) {
                        attacker[26] = 4;
                        attacker[65] = 0;
                        result = false;
                    } else {
                        attacker[26] = 3;
                        result = true;
                    }
                    attacker[42] = 50;
                } else {
                    attacker[26] = 3;
                    result = true;
                }
                break;
            case 7:
                // Works like type 5, but uses states 4 and 5 where type 5 uses 5 and 8, and state
                // 3 where type 5 uses 4 for an accepted hit.
                if (attacker[25] == target[25] || (attacker[26] != 4 && attacker[26] != 5)) {
                    if (attacker[25] != target[25] && attacker[61] != 0) {
                        if (nextRandom(100) < 30 && attacker[34] >= 25) {
                            attacker[34] -= 25;
                            result = false;
                            if (nextRandom(100) < 30 && attacker[34] >= 100) {
                                attacker[34] -= 100;
                                attacker[26] = 5;
                                attacker[54] = 3;
                                break;
                            }
                            else {
                                attacker[26] = 4;
                                attacker[51] = 20;
                            }
                        } else {
                            result = true;
                            attacker[26] = 3;
                        }
                    } else {
                        result = true;
                        attacker[26] = 3;
                    }
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }
        return result;
    }
    /**
     * Hits the first opposing actor within range in the facing direction,
     * spawns a hit effect and applies damage.
     */
    private void attackNearby(short[] sprite, int range, int dir) {
        int first = 0;
        int second = 0;
        // Scans backwards and stops at the first actor inside the box, so at most one target is
        // hit per call, even when that target blocks. Actors with the same [62] as the attacker
        // are skipped, and so is a type 6 in state 4.
        for (int idx = actors.size() - 1; idx >= 0; idx--) {
            short[] other;
            if ((other = (short[]) actors.elementAt(idx)) == null || other[62] == sprite[62] || (other[26] == 4 && other[24] == 6)) {
                continue;
            }
            {
                // This reach comes from a fixed box, so it is the same for every actor in the
                // loop.
                short attackReach = animator.getAttribute(animator.createBox(5, 1, 0, 0), 4);
                short otherReach = animator.getAttribute(animator.createBox(other[3], other[4], 0, 0), 4);
                int minX;
                int maxX;
                // With [25] equal to 0 the window reaches range units toward lower x; any other
                // value reaches toward higher x. With [1] at 100 and range 30, that is 70..100 or
                // 100..130.
                if (sprite[25] == 0) {
                    minX = sprite[1] - range;
                    maxX = sprite[1];
                } else {
                    minX = sprite[1];
                    maxX = sprite[1] + range;
                }
                short bottom = sprite[2];
                int top = sprite[2] - attackReach;
                int inside = 0;
                short otherY = other[2];
                short otherX;
                if ((otherX = other[1]) >= minX && otherX <= maxX) {
                    // The target counts if either its base y or its top (base minus its own reach)
                    // falls inside the attacker's vertical band.
                    if ((otherY >= top && otherY <= bottom) || (otherY - otherReach >= top && otherY - otherReach <= bottom)) {
                        inside = 1;
                    }
                }
                if (inside != 0) {
                    // The attacker's serial is recorded on the target before the block checks, so
                    // a blocked hit still marks the target.
                    other[63] = sprite[64];
                    nudgeTowards(sprite, other);
                    if (other[24] == 5 && (other[26] == 8 || other[26] == 5) && other[25] != sprite[25]) {
                        return;
                    }
                    if (other[24] == 7 && other[26] == 4 && other[25] != sprite[25]) {
                        return;
                    }
                    if (rollChance(sprite[24], sprite[54])) {
                        other[35] = (short) stateTable[sprite[24]][sprite[54]][3];
                        other[26] = getAttackState(other);
                    }
                    // The attacker's own result decides whether the effect and damage happen. The
                    // second call only gives the target its reaction state, and its result is
                    // ignored.
                    if (!shouldAttack(sprite, other)) {
                        return;
                    }
                    short[] effect;
                    // dir 2 picks sprite id 16 and any other value picks 17. The effect is placed
                    // at the target's y minus 20.
                    if (dir == 2) {
                        effect = animator.createSprite(other[1], -20 + other[2], 20, 16, 1, 0, -1, 0);
                    } else {
                        effect = animator.createSprite(other[1], -20 + other[2], 20, 17, 1, 0, -1, 0);
                    }
                    effects2.addElement(effect);
                    shouldAttack(other, sprite);
                    applyDamage(other, computeDamage(sprite, other, sprite[54]));
                    return;
                }
            }
        }
    }

    /**
     * Always sets [35] to 20 before returning the state. Types outside 0..7 get state 0.
     */
    private static short getAttackState(short[] sprite) {
        sprite[35] = 20;
        switch (sprite[24]) {
            case 0:
                return 4;
            case 1:
                return 4;
            case 2:
                return 4;
            case 3:
                return 4;
            case 4:
                return 4;
            case 5:
                return 6;
            case 6:
                return 6;
            case 7:
                return 6;
        }

        return 0;
    }

    /**
     * An index outside collisionGrid throws and is treated as blocked, so the grid edges act as
     * walls.
     */
    private boolean isWalkable(short[] sprite) {
        try {
            if (isBlockedTile(collisionGrid[sprite[22]][sprite[23]])) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Only -1, 0 and 2..5 are passable. A tile of 1, anything from 6 up and anything below -1
     * blocks.
     */
    private static boolean isBlockedTile(int tile) {
        if (tile != 1 && tile < 6 && tile >= -1) {
            return false;
        }
        return true;
    }

    /**
     * Negative rows give kind 0 without touching the grid. A row past the end or a bad column
     * throws. Tile values not listed also give kind 0.
     */
    private int getTileKind(int row, int col) {
        if (row < 0) {
            return 0;
        }
        int kind = 0;
        if (collisionGrid[row][col] != -6 && collisionGrid[row][col] != -7 && collisionGrid[row][col] != -10 && collisionGrid[row][col] != -11) {
            if (collisionGrid[row][col] == -12 || collisionGrid[row][col] == -13 || collisionGrid[row][col] == -8 || collisionGrid[row][col] == -9) {
                kind = 4;
            } else if (collisionGrid[row][col] == 10 || collisionGrid[row][col] == 11 || collisionGrid[row][col] == 6 || collisionGrid[row][col] == 7) {
                kind = 1;
            } else if (collisionGrid[row][col] == 12 || collisionGrid[row][col] == 13 || collisionGrid[row][col] == 8 || collisionGrid[row][col] == 9) {
                kind = 3;
            }
        } else {
            kind = 2;
        }
        return kind;
    }

    /**
     * Three type/state pairs test the tile itself for values below -1 or equal to 1, using [21]
     * directly. All others test the tile one column to the right for values of 6 and up or 1,
     * measuring [21] from tileHeight. Indices off the grid give false.
     */
    private boolean isInRange(short[] sprite, int row, int col) {
        try {
            if ((sprite[26] == 10 && sprite[24] == 7)
             || (sprite[26] == 10 && sprite[24] == 6)
             || (sprite[26] == 12 && sprite[24] == 5)) {
                if ((collisionGrid[row][col] < -1 || collisionGrid[row][col] == 1)
                        && sprite[21] <= sprite[31]) {
                    return true;
                }
            } else if ((collisionGrid[row][col + 1] >= 6 || collisionGrid[row][col + 1] == 1)
                    && tileHeight - sprite[21] <= sprite[31]) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
    /**
     * Move all sprites in {@code inactiveSprites} whose [49] field matches the
     * given tag into {@code actors}.
     */
    private void activateQueued(int group) {
        // Walks backwards so that removeElementAt does not shift an entry that has not been
        // visited yet. As a result, matching sprites join actors in reverse queue order.
        for (int idx = inactiveSprites.size() - 1; idx >= 0; idx--) {
            short[] sprite;
            if ((sprite = (short[]) inactiveSprites.elementAt(idx))[49] == group) {
                // Each activation gets a fresh serial. For types 0 and 1, [58] must be a valid
                // index into effects, and that entry receives the same serial.
                sprite[64] = (short) nextSerial();
                if (sprite[24] == 0 || sprite[24] == 1)
                    ((short[]) effects.elementAt(sprite[58]))[64] = sprite[64];
                actors.addElement(sprite);
                inactiveSprites.removeElementAt(idx);
            }
        }
    }
    /** Count alive actors (active + queued) of types below 8. */
    private int countActive() {
        // Counts sprites with [61] nonzero and a type below 8 in both lists, so queued sprites
        // count as well as active ones.
        int count = 0;
        int idx;
        for (idx = inactiveSprites.size() - 1; idx >= 0; idx--) {
            short[] sprite;
            if ((sprite = (short[]) inactiveSprites.elementAt(idx))[61] != 0 && sprite[24] < 8) {
                count++;
            }
        }
        for (idx = 0; idx < actors.size(); idx++) {
            short[] sprite;
            if ((sprite = (short[]) actors.elementAt(idx))[61] != 0
                    && sprite[24] < 8) {
                count++;
            }
        }
        return count;
    }
    /** Counts down and, once expired, runs the pending follow-up chosen by {@code cursorY}. */
    private void tickWave() {
        // On expiry, cursorY values other than 0, 1 and 2 do nothing. waitForInput runs on every
        // call.
        cursorX--;
        if (cursorX <= 0) {
            if (cursorY == 0) {
                openMenu(47);
            } else if (cursorY == 1) {
                openMenu(48);
            } else if (cursorY == 2) {
                runAction(4);
            }
        }
        waitForInput();
    }

    private void render(Graphics graphics) {
        drawWorld(graphics);
    }

    /**
     * Runs the scripted check for the stage in stats[0], and only in game mode 1. Stages with
     * empty branches, and stages not listed, do nothing and return false. A true result always
     * comes right after menu 48, action 7 or action 9 in the same call.
     */
    private boolean runAi(short[] sprite) {
        if (GameCanvasBase.gameMode != 1) {
            return false;
        }
        if (stats[0] == 0) {
            if ((sprite[61] == 0 && sprite[24] == 7 && sprite[26] == 12) || (sprite[24] == 6 && sprite[26] == 12) || (sprite[24] == 5 && sprite[26] == 7)) {
                if (AnimationHelper.isAnimationDone(sprite)) {
                    runAction(6);
                }
            } else if (countActive() == 0) {
                if (sprite[61] == 0 && AnimationHelper.isAnimationDone(sprite)) {
                    runAction(8);
                }
            } else if (countQueuedGroup(1) == 0) {
                // Stages 0 and 2 differ only in the action run when no live actors remain: 8 here,
                // 6 in stage 2.
                runAction(7);
            } else if (countQueuedGroup(0) == 0) {
                runAction(2);
            }
        } else if (stats[0] == 1) {
            if ((sprite[61] == 0 && sprite[24] == 7 && sprite[26] == 12) || (sprite[24] == 6 && sprite[26] == 12) || (sprite[24] == 5 && sprite[26] == 7)) {
                if (AnimationHelper.isAnimationDone(sprite)) {
                    runAction(6);
                }
            } else if (countActiveGroup(2) == 0) {
                if (sprite[61] == 0 && AnimationHelper.isAnimationDone(sprite)) {
                    runAction(8);
                    // Returns false even though action 8 has run.
                    return false;
                }
            } else if (countActiveGroup(1) == 0) {
                runAction(2);
            }
            // This check sits outside the chain above, so action 7 can run in the same call as
            // action 2 or 6.
            if (countActiveGroup(0) == 0) {
                runAction(7);
            }
        } else if (stats[0] == 2) {
            if ((sprite[61] == 0 && sprite[24] == 7 && sprite[26] == 12) || (sprite[24] == 6 && sprite[26] == 12) || (sprite[24] == 5 && sprite[26] == 7)) {
                if (AnimationHelper.isAnimationDone(sprite)) {
                    runAction(6);
                }
            } else if (countActive() == 0) {
                if (sprite[61] == 0 && AnimationHelper.isAnimationDone(sprite)) {
                    runAction(6);
                }
            } else if (countQueuedGroup(1) == 0) {
                runAction(7);
            } else if (countQueuedGroup(0) == 0) {
                runAction(2);
            }
        } else if (stats[0] == 3) {
            if (countQueuedGroup(1) <= 1) {
                runAction(4);
            }
            // When [26] equals maxHealthOf(sprite) and the animation has finished, the stage ends
            // through menu 48. Most stages below close with the same check.
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                this.openMenu(48);
                return true;
            }
        } else if (stats[0] == 4 || stats[0] == 5) {
        } else if (stats[0] == 6) {
            // Fires once [1] is within 20 of cooldown. With cooldown at 240, that means [1] of 220
            // or more.
            if (sprite[1] >= cooldown - 20) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 7) {
            if (sprite[1] >= cooldown - 20) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 8) {
            if (countActive() == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 10) {
            if (countActive() == 0) {
                // Fires once [1] is at 20 or below.
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 11) {
            if (countActive() == 0) {
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 12) {
            if (countActive() <= 1) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 13 || stats[0] == 14) {
        } else if (stats[0] == 15) {
            if (countActive() == 0) {
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 16) {
            if (countActive() == 0) {
                if (sprite[1] <= 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 17) {
        } else if (stats[0] == 18) {
            if (sprite[1] <= 20) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 19) {
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 20) {
            if (countQueuedGroup(2) == 0 && countActiveGroup(1) == 0) {
                runAction(6);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                if (countActiveGroup(1) == 0) {
                    openMenu(48);
                } else {
                    runAction(4);
                    sprite[36] = sprite[37];
                }
            }
        } else if (stats[0] == 21) {
        } else if (stats[0] == 22) {
            if (countQueuedGroup(1) == 0 && countQueuedGroup(0) != 0 && countActiveGroup(0) == 0) {
                // The hero's [36] is refilled from [37] before action 7 runs.
                hero[36] = hero[37];
                runAction(7);
            }
            if (countQueuedGroup(0) == 0 && cooldowns[0] <= 0) {
                runAction(9);
                return true;
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
            // The >> 1 halves [37], so with [37] at 100 the hero must be above 50. The loop can
            // run action 8 once for each matching actor in a single call.
            if (countQueuedGroup(1) != 0 || hero[36] > hero[37] >> 1) {
                for (int i = 0; i < actors.size(); i++) {
                    short[] other;
                    if ((other = (short[]) actors.elementAt(i))[24] == 7 && other[36] < (other[37] >> 1)) {
                        runAction(8);
                    }
                }
            } else {
                runAction(8);
            }
        } else if (stats[0] == 23) {
            if (countQueuedGroup(1) <= 1) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 24) {
            if (countActive() == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 25 || stats[0] == 26) {
        } else if (stats[0] == 27) {
            if (sprite[1] >= cooldown - 20) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 28) {
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 29) {
            if (countActive() == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 30) {
            if (countQueuedGroup(0) == 0 && hero[26] == 0) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 31 || stats[0] == 32) {
        } else if (stats[0] == 33) {
            if (countActive() == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 34) {
            if (countActive() == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 35) {
            if (countActive() == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            } else if (sprite[1] >= (cooldown >> 1)) {
                runAction(6);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 36) {
        } else if (stats[0] == 37) {
            if (countActive() == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 38) {
            // Together with the same test further down, action 4 can run twice in one call while
            // queued group 2 is empty.
            if (countQueuedGroup(2) == 0) {
                if (sprite[1] >= cooldown - 20) {
                    runAction(4);
                }
            }
            if (countQueuedGroup(1) == 0 && (countActiveGroup(2) == 0) && (countQueuedGroup(2) != 0)) {
                runAction(7);
            }
            if (countActiveGroup(2) != 0 && countActiveGroup(3) == 0) {
                for (int i = 0; i < actors.size(); i++) {
                    short[] other;
                    if ((other = (short[]) actors.elementAt(i))[49] == 2 && other[36] <= (other[37] >> 1)) {
                        runAction(8);
                    }
                }
            }
            if (countQueuedGroup(2) == 0) {
                runAction(4);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        } else if (stats[0] == 39) {
        } else if (stats[0] == 40) {
            if (countQueuedGroup(2) == 0 && countQueuedGroup(0) >= 1) {
                for (int i = 0; i < actors.size(); i++) {
                    short[] other;
                    // Setting [62] to 1 puts this actor on the side that attackNearby skips for
                    // attackers whose [62] is 1. The actor is also refilled, and the call returns
                    // at once.
                    if ((other = (short[]) actors.elementAt(i))[24] == 6) {
                        if (other[62] != 1) {
                            other[62] = 1;
                            other[36] = other[37];
                            runAction(7);
                            return true;
                        } else if (other[36] <= other[37] >> 1) {
                            runAction(8);
                        }
                    }
                }
            }
            // Menu 48 may be opened here and again below within the same call.
            if (countQueuedGroup(0) <= 0) {
                openMenu(48);
            }
            if (sprite[61] == 0 && sprite[36] <= 0 && AnimationHelper.isAnimationDone(sprite) && cooldowns[0] <= 0) {
                if (countActiveGroup(3) > 0) {
                    runAction(9);
                } else {
                    openMenu(48);
                }
            }
        } else if (stats[0] == 41) {
            if (countQueuedGroup(2) == 0) {
                runAction(9);
            }
            if (sprite[26] == maxHealthOf(sprite) && AnimationHelper.isAnimationDone(sprite)) {
                openMenu(48);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in both inactiveSprites and actors, while countActiveGroup looks only in actors.
     */
    private int countQueuedGroup(int group) {
        int count = 0;
        for (int idx = inactiveSprites.size() - 1; idx >= 0; idx--) {
            short[] sprite;
            if ((sprite = (short[]) inactiveSprites.elementAt(idx))[24] < 8 && sprite[61] != 0 && sprite[49] == group) {
                count++;
            }
        }
        for (int idx = 0; idx < actors.size(); idx++) {
            short[] sprite;
            if ((sprite = (short[]) actors.elementAt(idx))[24] < 8 && sprite[61] != 0 && sprite[49] == group) {
                count++;
            }
        }
        return count;
    }

    private int countActiveGroup(int group) {
        int count = 0;
        for (int idx = 0; idx < actors.size(); idx++) {
            short[] sprite;
            if ((sprite = (short[]) actors.elementAt(idx))[24] < 8 && sprite[61] != 0 && sprite[49] == group) {
                count++;
            }
        }
        return count;
    }
}
