import java.util.Vector;
import cylalio.mobile.sony.k700.GameCanvasBase;

// 实体更新逻辑
public final class GameScreen extends GameBase {
	AnimationSet animations;
	static final int[][][] attackData;
	short[] player;
	short[] spareEntity;
	short[] lastEntity;
	short[] targetEntity;
	short[] extraEntity;
	short stageId = 0;
	int cameraX = 0;
	int cameraY = 0;
	int frameCounter = 0;
	int tickCounter = 0;
	short[][] entityTemplates;
	short[] groundEffect;
	short[] hudEffect;
	short[] hitEffect;
	int menuIndex = 0;
	int[] counters = new int[3];
	int[] stats = { 0, 0, 0, 0 };
	static final int[] bonusPoints;
	int[] scoreBoard = { 0, 0, 0, 0, 0 };
	static final int[] killScores;
	int energyTick = 0;
	Vector effects = new Vector<>();
	int[][] tileMap;
	int mapHeight;
	Vector entities = new Vector<>();
	Vector attachedSprites = new Vector<>();
	boolean inputLocked = false;
	boolean scoringEnabled = false;

	/**
	 * 标记动画中用到的图片
	 */
	private byte[] markUsedImages(byte[] flags, int animIndex) {
		// lastAction and lastFrame return the last index, so 1 is added to get the count.
		int actionCount = animations.lastAction(animIndex) + 1;
		for (int action = 0; action < actionCount; action++) {
			int frameCount = animations.lastFrame(animIndex, action) + 1;
			for (int frame = 0; frame < frameCount; frame++) {
				int partCount = animations.partCount(animIndex, action, frame);
				for (int part = 0; part < partCount; part++) {
					short[] partData;
					short partType;
					if ((partData = animations.getPart(animIndex, action, frame, part)) != null
							&& ((partType = animations.getValue(partData, 0)) == 1 || partType == 2 || partType == 3)) {
						// Part types 1 to 3 hold an image index in value 1. setBit returns the
						// array to keep, which is why the result is reassigned.
						flags = animations.setBit(flags, animations.getValue(partData, 1), true);
					}
				}
			}
		}
		return flags;
	}

	/**
	 * 查找未被使用的最小编号
	 */
	private int nextFreeId() {
		int id = 1;
		if (entities == null) {
			return 1;
		}
		for (int n = 0; n < entities.size(); n++) {
			short[] entity;
			// Any match restarts the scan from the first entity, so ids held in any order are all
			// skipped. For held ids 2, 1, 3 the result is 4. Null entries are ignored, and the
			// smallest id of at least 1 not held in slot 64 is returned.
			if ((entity = (short[]) entities.elementAt(n)) != null && entity[64] == id) {
				id++;
				// 重新从头检查
				n = -1;
			}
		}
		return id;
	}

	private boolean rollAttackChance(int type, int attack) {
		int unused = 0;
		int roll;
		// Column 5 of the attack row is a percent chance. A value of 30 passes for rolls 0 to 29.
		if ((roll = random(100)) < attackData[type][attack][5]) {
			return true;
		}
		return false;
	}

	private void updateEntities() {
		// A player in its dead state stops the update only when player[4] is 21 or 22 and
		// checkGameOver agrees. Any other player stops it whenever checkGameOver is true.
		if (player[26] == getDeadState(player)) {
			if ((player[4] == 21 || player[4] == 22) && checkGameOver(player)) {
				return;
			}
		} else if (checkGameOver(player)) {
			return;
		}
		int count = 0;
		int item;
		if ((item = findTouchedItem(player)) != -1) {
			collectItem(item);
		}
		// Walks backwards because the update methods can remove the current entity from the
		// vector, and this keeps the indices of entities not yet visited valid.
		for (int n = entities.size() - 1; n >= 0; n--) {
			short[] entity;
			if ((entity = (short[]) entities.elementAt(n))[61] == 0 && !inputLocked) {
				handleInput(entity);
			}
			// Types 0, 1 and 3 share the walker update and types 2 and 4 the runner update. Types
			// not listed here are not updated.
			if (entity[24] == 0) {
				updateWalker(entity);
			} else if (entity[24] == 1) {
				updateWalker(entity);
			} else if (entity[24] == 2) {
				updateRunner(entity);
			} else if (entity[24] == 3) {
				updateWalker(entity);
			} else if (entity[24] == 4) {
				updateRunner(entity);
			} else if (entity[24] == 5) {
				updateFighter(entity);
			} else if (entity[24] == 6) {
				updateJumper(entity);
			} else if (entity[24] == 7) {
				updateFlyer(entity);
			} else if (entity[24] == 25) {
				updateArrow(entity);
			} else if (entity[24] == 26) {
				updateThrownObject(entity);
			} else if (entity[24] == 27) {
				updateThrownObject(entity);
			} else if (entity[24] == 28) {
				updateBullet(entity);
			}
		}
	}

	private void updateBullet(short[] entity) {
		if (!move(entity, entity[31], 0, true)) {
			entities.removeElement(entity);
		}
	}

	private void updateArrow(short[] entity) {
		if (!move(entity, entity[31], 0, true)) {
			entities.removeElement(entity);
		}
	}

	private void updateThrownObject(short[] entity) {
		if (entity == null) {
			return;
		}
		if (entity[29] > 0) {
			entity[29]--;
		}
		// While [29] is still counting down, the object moves [31] sideways with no vertical step.
		// After that it moves [31]/2 and -[31]/2, truncated, so [31]=5 gives 2 and -2.
		if (!move(entity, entity[29] > 0 ? (int) entity[31] : entity[31] / 2, entity[29] > 0 ? 0 : -entity[31] / 2, true)) {
			entities.removeElement(entity);
			return;
		}
		// A solid tile at the object's cell removes it. So does a cell outside tileMap, because
		// the index exception is caught.
		try {
			if (isSolidTile(tileMap[entity[22]][entity[23]])) {
				entities.removeElement(entity);
			}
			return;
		} catch (Exception e) {
			entities.removeElement(entity);
			return;
		}
	}

	/**
	 * 击退目标
	 */
	private void applyKnockback(short[] attacker, short[] target) {
		// Column 2 of the attack row is the push strength. The same value is reused for the
		// vertical push, with its sign chosen from the target's state [32] and the facings.
		int pushX = attackData[attacker[24]][attacker[54]][2];
		int pushY = 0;
		if (target[32] == 10 && target[24] == 7 || target[32] == 10 && target[24] == 6 || target[32] == 12 && target[24] == 5) {
			if (target[25] == 1) {
				if (attacker[1] < target[1]) {
					pushY = pushX;
				} else {
					pushY = -pushX;
				}
			} else if (attacker[1] < target[1]) {
				pushY = -pushX;
			} else {
				pushY = pushX;
			}
		} else if (target[32] == 11 && target[24] == 7 || target[32] == 11 && target[24] == 6 || target[32] == 13 && target[24] == 5) {
			if (target[25] == 1) {
				if (attacker[25] == 1) {
					pushY = -pushX;
				} else {
					pushY = pushX;
				}
			} else if (attacker[25] == 1) {
				pushY = pushX;
			} else {
				pushY = -pushX;
			}
		}
		int tileBelow = getTileBelow(target);
		// Opposite facings push the target by -pushX, equal facings by pushX.
		if (target[25] != attacker[25]) {
			// A negative push is dropped and [32] reset when the tile below is positive, so a
			// grounded target is never pushed that way.
			if (tileBelow > 0 && pushY < 0) {
				pushY = 0;
				target[32] = 0;
			}
			move(target, -pushX, pushY, true);
		} else {
			if (tileBelow > 0 && pushY < 0) {
				pushY = 0;
				target[32] = 0;
			}
			move(target, pushX, pushY, true);
		}
		int tileAfter;
		// A positive push that ends with a solid tile below also clears [32].
		if (isSolidTile(tileAfter = getTileBelow(target)) && pushY > 0) {
			target[32] = 0;
		}
	}

	private int getTileBelow(short[] entity) {
		int unused = 0;
		int tile;
		try {
			// Reads the cell one step along the second index. Any index outside tileMap returns -1
			// instead of throwing, so callers must accept -1.
			tile = tileMap[entity[22]][entity[23] + 1];
		} catch (Exception e) {
			tile = -1;
		}
		return tile;
	}

	private void updateWalker(short[] entity) {
		if (isAirborne(entity)) {
			entity[26] = 5;
		}
		if (entity[29] > 0 && entity[26] != getDeadState(entity)) {
			entity[29]--;
			if (entity[29] <= 0) {
				if (entity[24] == 1) {
					entity[26] = 6;
					entity[44] = 10;
				} else {
					entity[26] = 2;
					if (entity[27] == 1) {
						entity[46] = 1;
					}
				}
			}
		}
		updateWalkerAi(entity);
		syncPosition(entity);
		if (entity[26] == 2) {
			if (entity[24] == 3) {
				if (entity[13] == 3) {
					// The slide speed restarts at three times [31] while [13] is 3, and drops by 4
					// each tick, never below 0. With [31]=4 it starts at 12 and is already 8 at
					// the first move.
					entity[60] = (short) (3 * entity[31]);
				}
				if (entity[60] >= 4) {
					entity[60] -= 4;
				} else if (entity[60] < 4) {
					entity[60] = 0;
				}
				if (entity[32] == 0) {
					move(entity, entity[60], 0, true);
				}
			}
			if (AnimationSet.isFinished(entity)) {
				entity[26] = 1;
				if (entity[27] == 2 || entity[27] == 3) {
					spawnProjectile(entity, 100, entity[27]);
				}
				// The cooldown is reloaded from column 1 of the current attack row only when the
				// attack animation ends.
				entity[33] = (short) attackData[entity[24]][entity[54]][1];
			}
		} else if (entity[26] == 6) {
			if (entity[44] > 0) {
				entity[44]--;
				// Halfway through the 10-tick count set on entering state 6, the attached sprite
				// gets the weapon animation.
				if (entity[44] == 5) {
					short[] sprite = (short[]) attachedSprites.elementAt(entity[58]);
					animations.setAnimation(sprite, weaponAnimations[entity[27]][entity[25]][1], 2, 0, -1, 0);
				}
			} else {
				entity[44] = 0;
				entity[26] = 2;
				entity[54] = 0;
			}
		} else if (entity[26] == 3) {
			if (AnimationSet.isFinished(entity)) {
				if (entity[24] == 1 && random(2) == 0) {
					spawnDrop(entity);
				}
				entity[26] = 0;
				entity[42] = 30;
			}
		} else if (entity[26] == 4) {
			if (entity[35] > 0) {
				entity[35]--;
			} else {
				entity[26] = 0;
				entity[42] = 30;
			}
		} else if (entity[26] == 7) {
			if (AnimationSet.isFinished(entity)) {
				onEntityDeath(entity);
				if (scoringEnabled) {
					// The kill score is scaled by scoreBoard[0]+1, so a score of 50 at
					// scoreBoard[0]=2 adds 150.
					scoreBoard[1] += killScores[entity[24]] * (scoreBoard[0] + 1);
				}
				entities.removeElement(entity);
				// Cleared on any death, whichever entity targetEntity held.
				targetEntity = null;
			}
		} else if (entity[26] == 1) {
			if (entity[24] != 0 && entity[24] != 3) {
				if (entity[24] == 1 && entity[11] == 0) {
					if (entity[39] == 0) {
						// With no patrol range ([39]==0), the entity walks back to [40]. Once
						// within one step and no longer alert, it snaps exactly onto [40] and
						// takes facing [45].
						if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
							move(entity, Math.abs(entity[1] - entity[40]), 0, true);
							entity[25] = entity[45];
							entity[26] = 0;
						} else if (!move(entity, entity[31], 0, true)) {
							turnAround(entity);
						}
					} else {
						if (!move(entity, entity[31], 0, true)) {
							turnAround(entity);
						}
						// If the step carried it off an edge, it turns and steps back onto ground.
						if (isAirborne(entity)) {
							turnAround(entity);
							move(entity, entity[31], 0, true);
						}
					}
				}
			} else if (entity[11] == 0) {
				if (entity[39] == 0) {
					if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
						move(entity, Math.abs(entity[1] - entity[40]), 0, true);
						entity[25] = entity[45];
						entity[26] = 0;
					} else if (!move(entity, entity[31], 0, true)) {
						turnAround(entity);
					}
				} else {
					if (!move(entity, entity[31], 0, true)) {
						turnAround(entity);
					}
					if (isAirborne(entity)) {
						turnAround(entity);
						move(entity, entity[31], 0, true);
					}
				}
			}
			// An entity still airborne after the walk is pulled back one step and set idle.
			if (isAirborne(entity)) {
				move(entity, -entity[31], 0, true);
				entity[26] = 0;
			}
		} else if (entity[26] == 5) {
			move(entity, 0, -getFallSpeed(entity, 10), true);
		}
		// 超出巡逻范围时掉头
		if (entity[26] != 7 && entity[42] <= 0 && entity[26] != 3 && entity[26] != 4) {
			if (entity[1] - entity[40] > entity[39]) {
				entity[25] = 0;
				entity[26] = 1;
			} else if (entity[1] - entity[40] < -entity[39]) {
				entity[25] = 1;
				entity[26] = 1;
			}
		}
		syncPosition(entity);
	}

	private void updateWalkerAi(short[] entity) {
		if (entity[26] == getDeadState(entity)) {
			return;
		}
		short[] target = null;
		if (entity[63] != -1) {
			target = findEntityById(entity[63]);
		}
		if (entity[26] != 7 && entity[26] != 3 && entity[26] != 6 && entity[26] != 4 && entity[26] != 5 && entity[26] != 2) {
			// Seeing the target within [38] starts a 20-tick alert. The alert is refreshed while
			// the target stays in sight and counts down otherwise.
			if (isTargetInRange(entity, entity[38]) && entity[42] <= 0) {
				entity[42] = 20;
				entity[26] = 1;
			}
			if (entity[42] > 0 && entity[29] <= 0) {
				if (isTargetInRange(entity, entity[38])) {
					entity[42] = 20;
				}
				if (isTargetInRange(entity, entity[41])) {
					if (entity[29] <= 0) {
						entity[26] = 0;
						// The attack starts with a wind-up of [33] ticks counted in [29].
						// updateWalker moves to state 2 when it runs out.
						entity[29] = entity[33];
						entity[54] = 0;
						entity[42] = 20;
					} else if (entity[26] != 3) {
						entity[26] = 1;
						entity[42] = 20;
					}
				} else if (entity[52] > 0) {
					entity[52]--;
					if (entity[52] <= 0) {
						turnAround(entity);
						entity[26] = 1;
					}
				} else if (target != null) {
					if (entity[1] >= target[1]) {
						if (entity[25] != 0) {
							entity[26] = 0;
							// The entity waits 3 ticks in [52] before turning toward a target
							// behind it.
							entity[52] = 3;
						} else {
							entity[26] = 1;
						}
					} else if (entity[25] != 1) {
						entity[26] = 0;
						entity[52] = 3;
					} else {
						entity[26] = 1;
					}
				}
				entity[42]--;
			}
		}
	}

	private void updateRunner(short[] entity) {
		if (isAirborne(entity)) {
			entity[26] = 5;
		}
		updateRunnerAi(entity);
		syncPosition(entity);
		if (entity[26] == 2) {
			if (AnimationSet.isFinished(entity)) {
				entity[26] = 0;
			}
		} else if (entity[26] == 3) {
			if (AnimationSet.isFinished(entity)) {
				entity[26] = 0;
				entity[42] = 0;
				// After a hurt animation the runner flees for 20 plus random(10) ticks, counted in
				// [68].
				entity[68] = (short) (20 + random(10));
			}
		} else if (entity[26] == 4) {
			if (entity[35] > 0) {
				entity[35]--;
			} else {
				entity[26] = 0;
				entity[42] = 30;
			}
		} else if (entity[26] == 7) {
			if (AnimationSet.isFinished(entity)) {
				onEntityDeath(entity);
				if (scoringEnabled) {
					scoreBoard[1] += killScores[entity[24]] * (scoreBoard[0] + 1);
				}
				entities.removeElement(entity);
				targetEntity = null;
			}
		} else if (entity[26] == 1) {
			if (entity[11] == 0) {
				if (entity[39] == 0) {
					if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
						move(entity, Math.abs(entity[1] - entity[40]), 0, true);
						entity[25] = entity[45];
						entity[26] = 0;
					} else if (!move(entity, entity[31], 0, true)) {
						turnAround(entity);
					}
				} else {
					// While fleeing it moves at 3/2 speed, truncated, so [31]=5 gives 7.
					if (!move(entity, entity[68] <= 0 ? (int) entity[31] : entity[31] * 3 / 2, 0, true)) {
						turnAround(entity);
						entity[68] = 0;
					}
					if (isAirborne(entity)) {
						turnAround(entity);
						entity[68] = 0;
						move(entity, entity[68] <= 0 ? (int) entity[31] : entity[31] * 3 / 2, 0, true);
					}
				}
			}
			if (isAirborne(entity)) {
				move(entity, -entity[31], 0, true);
				entity[26] = 0;
			}
		} else if (entity[26] == 5) {
			move(entity, 0, -getFallSpeed(entity, 10), true);
		}
		// The patrol range check is skipped while fleeing, so a fleeing runner can leave its
		// range.
		if (entity[26] != 7 && entity[42] <= 0 && entity[26] != 3 && entity[26] != 4 && entity[68] <= 0) {
			if (entity[1] - entity[40] > entity[39]) {
				entity[25] = 0;
				entity[26] = 1;
			} else if (entity[1] - entity[40] < -entity[39]) {
				entity[25] = 1;
				entity[26] = 1;
			}
		}
		syncPosition(entity);
	}

	private void updateRunnerAi(short[] entity) {
		if (entity[26] == getDeadState(entity)) {
			return;
		}
		short[] target = null;
		if (entity[63] != -1) {
			target = findEntityById(entity[63]);
		}
		if (entity[26] != 7 && entity[26] != 3 && entity[26] != 6 && entity[26] != 4 && entity[26] != 5 && entity[26] != 2) {
			if (entity[29] > 0) {
				entity[29]--;
				if (entity[29] <= 0) {
					// For runners the wind-up is counted here. Its end switches to the attack
					// state and skips the rest of the AI for this tick.
					entity[26] = 2;
					return;
				}
			}
			if (isTargetInRange(entity, entity[38]) && entity[42] <= 0 && entity[68] <= 0) {
				entity[42] = 20;
				entity[26] = 1;
			}
			if (entity[42] > 0 && entity[29] <= 0) {
				if (isTargetInRange(entity, entity[38])) {
					entity[42] = 20;
				}
				if (isTargetInRange(entity, entity[41])) {
					if (entity[29] <= 0) {
						entity[26] = 0;
						entity[29] = entity[33];
						entity[54] = 0;
						entity[42] = 20;
					} else if (entity[26] != 3) {
						entity[26] = 1;
						entity[42] = 20;
					}
				} else if (entity[52] > 0) {
					entity[52]--;
					if (entity[52] <= 0) {
						turnAround(entity);
						entity[26] = 1;
					}
				} else if (target != null) {
					if (entity[1] >= target[1]) {
						if (entity[25] != 0) {
							entity[26] = 0;
							entity[52] = 3;
						} else {
							entity[26] = 1;
						}
					} else if (entity[25] != 1) {
						entity[26] = 0;
						entity[52] = 3;
					} else {
						entity[26] = 1;
					}
				}
				entity[42]--;
				if (entity[42] <= 0) {
					entity[26] = 1;
					return;
				}
			} else if (entity[68] > 0) {
				// 逃跑计时
				entity[29] = 0;
				entity[68]--;
				if (entity[68] <= 0) {
					// When the flight ends the runner becomes alert again for 20 ticks.
					entity[42] = 20;
				}
				if (target != null) {
					entity[26] = 1;
					// Faces away from the target so the flight leads away from it.
					if (entity[1] >= target[1]) {
						entity[25] = 1;
						return;
					}
					entity[25] = 0;
				}
			}
		}
	}

	private void updateFighter(short[] entity) {
		if (entity[61] == 0) {
			handlePlayerInput(entity);
		}
		// The animation is refreshed after input and after each state change so the state-specific
		// branches see the current animation.
		refreshAnimation(entity);
		// The attack cooldown is paused while in hurt state 3.
		if (entity[33] > 0 && entity[26] != 3) {
			entity[33]--;
		}
		if (entity[61] == 0) {
			if (getTileType(entity[22], entity[23]) == 0) {
				animations.setAnimation(groundEffect, 13, 1, 0, -1, 0);
			} else if (getTileType(entity[22], entity[23]) != 1 && getTileType(entity[22], entity[23]) != 3) {
				animations.setAnimation(groundEffect, 12, 1, 0, -1, 0);
			} else {
				animations.setAnimation(groundEffect, 11, 1, 0, -1, 0);
			}
		}
		if (entity[32] == 0 && entity[26] != 7 && entity[26] != 11 && entity[26] != 12) {
			if (isAirborne(entity)) {
				entity[26] = 11;
			}
			if (entity[34] < entity[67]) {
				entity[34]++;
			}
			if (entity[36] < entity[37]) {
				energyTick++;
				if (energyTick >= 1) {
					energyTick = 0;
					entity[36]++;
				}
			}
		}
		refreshAnimation(entity);
		if (entity[26] == 2) {
			entity[54] = 0;
			if (AnimationSet.isFinished(entity)) {
				entity[30]++;
				entity[65]--;
				// While extra presses are queued in [65], the first chained press replays attack
				// 0. A further press moves to state 3 with attack 1.
				if (entity[65] > 0 && entity[30] <= 1) {
					entity[54] = 0;
					animations.setAnimation(entity, stateAnimations[entity[26]][entity[25]][0], stateAnimations[entity[26]][entity[25]][1], 0, -1, 0);
				} else if (entity[65] > 0 && entity[30] > 1) {
					entity[26] = 3;
					entity[54] = 1;
					entity[30] = 0;
					animations.setAnimation(entity, stateAnimations[entity[26]][entity[25]][0], stateAnimations[entity[26]][entity[25]][1], 0, -1, 0);
				} else {
					entity[26] = 0;
					entity[33] = (short) attackData[entity[24]][entity[54]][1];
					// Energy is charged from column 4 of the attack row only when the combo ends.
					entity[34] -= attackData[entity[24]][entity[54]][4];
					entity[65] = 0;
					entity[30] = 0;
				}
			}
		} else if (entity[26] == 3) {
			entity[54] = 1;
			if (AnimationSet.isFinished(entity)) {
				entity[26] = 0;
				entity[33] = (short) attackData[entity[24]][entity[54]][1];
				entity[34] -= attackData[entity[24]][entity[54]][4];
				entity[65] = 0;
				entity[30] = 0;
			}
		} else if (entity[26] == 4) {
			if (AnimationSet.isFinished(entity)) {
				entity[30] = 0;
				entity[65] = 0;
				// Only the player counts finished state-4 animations in scoreBoard[3]. Enemies
				// instead get a 50-tick alert.
				if (scoringEnabled && entity[61] == 0) {
					scoreBoard[3]++;
				}
				if (entity[61] == 1) {
					entity[42] = 50;
				}
				entity[26] = 0;
			}
		} else if (entity[26] == 7) {
			// A dead player is never removed here, only non-player fighters.
			if (AnimationSet.isFinished(entity) && entity[61] != 0) {
				onEntityDeath(entity);
				if (scoringEnabled) {
					scoreBoard[1] += killScores[entity[24]] * (scoreBoard[0] + 1);
				}
				entities.removeElement(entity);
				targetEntity = null;
			}
		} else if (entity[26] == 6) {
			entity[30] = 0;
			entity[65] = 0;
			if (entity[35] > 0) {
				entity[35]--;
			} else {
				entity[26] = 0;
			}
		} else if (entity[26] == 1) {
			if (entity[11] == 0) {
				if (entity[61] == 0) {
					move(entity, entity[31], 0, true);
				} else if (entity[39] == 0) {
					if (Math.abs(entity[1] - entity[40]) <= entity[31] && entity[42] <= 0) {
						move(entity, Math.abs(entity[1] - entity[40]), 0, true);
						entity[25] = entity[45];
						entity[26] = 0;
					} else if (!move(entity, entity[31], 0, true)) {
						turnAround(entity);
					}
				} else {
					if (!move(entity, entity[31], 0, true)) {
						turnAround(entity);
					}
					if (isAirborne(entity)) {
						turnAround(entity);
						move(entity, entity[31], 0, true);
					}
				}
			}
		} else if (entity[26] == 11) {
			move(entity, 0, -getFallSpeed(entity, 10), true);
			entity[59]++;
		} else if (entity[26] == 9) {
			if (AnimationSet.isFinished(entity)) {
				entity[26] = 10;
			}
		} else if (entity[26] == 10) {
			if (AnimationSet.isFinished(entity)) {
				entity[26] = 1;
			}
		} else if (entity[26] == 12 && entity[32] != 0) {
			if (entity[11] == 0) {
				move(entity, entity[31], entity[31], true);
				// On landing, held keys are cleared so the press does not carry over, and the
				// vertical offset is corrected by [21].
				if (isOnGround(entity, entity[22], entity[23])) {
					entity[26] = 0;
					entity[32] = 0;
					GameCanvasBase.clearKeys();
					move(entity, 0, entity[21], true);
				}
			}
		} else if (entity[26] == 13 && entity[32] != 0) {
			if (entity[11] == 0) {
				if (isOnGround(entity, entity[22], entity[23])) {
					entity[26] = 0;
					entity[32] = 0;
					GameCanvasBase.clearKeys();
					// The correction moves by the distance between [21] and mapHeight.
					move(entity, 0, -(mapHeight - entity[21]), true);
				} else {
					move(entity, entity[31], -entity[31], true);
				}
			}
		} else if (entity[26] == 5) {
			entity[51]--;
			if (entity[51] <= 0) {
				entity[26] = 0;
				entity[65] = 0;
			} else if (entity[61] == 0 && entity[34] >= 100 && GameCanvasBase.isKeyDown(16)) {
				// 消耗能量发动必杀技
				entity[26] = 8;
				entity[34] -= 100;
				entity[54] = 3;
				entity[65] = 0;
			}
		} else if (entity[26] == 8) {
			entity[54] = 3;
			if (AnimationSet.isFinished(entity)) {
				entity[26] = 0;
			}
		}
		refreshAnimation(entity);
		// Attack hits are checked only in these states. Enemies in state 5 never attack.
		if (entity[26] == 5 || entity[26] == 3 || entity[26] == 2 || entity[26] == 1 || entity[26] == 0 || entity[26] == 12 || entity[26] == 13) {
			if (entity[61] == 0) {
				checkPlayerAttack(entity);
			} else if (entity[61] == 1 && entity[26] != 5) {
				checkEnemyAttack(entity);
			}
		}
		refreshAnimation(entity);
	}
}
