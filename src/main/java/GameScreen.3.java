import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.sony.k700.GameCanvasBase;

public final class GameScreen extends GameBase {

	short[] hero;

	short[] panel;

	short[] pendingSprite;

	int pageIndex = 0;

	int cameraY = 0;

	short[][] spriteGroups;

	short[] coinSprite;

	Vector backSprites = new Vector();

	int[][] collisionGrid;

	int scaleX;

	int scaleY;

	int tileWidth;

	int tileHeight;

	Vector actors = new Vector();

	Vector effects = new Vector();

	Vector inactiveSprites = new Vector();

	short[] bossSprite;

	short choice2 = 0;

	/**
	 * moveSprite uses cooldown - 176 as the largest page offset.
	 */
	int cooldown = 0;

	/**
	 * moveSprite uses frameCount - 179 as the largest cameraY.
	 */
	int frameCount = 0;

	short[] bannerSprite;

	int edgeMargin = 0;

	Vector effects2 = new Vector();

	static final int[][][] constants;

	// ---动画辅助类
	AnimationHelper animator;

	// ---地图层信息
	byte[] layerBuffer;

	int[][][] layerObjects;

	// ---静态表常量
	static final int[][][] stateTable;

	// ---按键处理：类型5精灵
	private void updateSlime(short[] sprite) {
		// This handles everything except holding key 16 while sprite[32] is 0, which the final
		// else branch handles.
		if ((sprite[32] != 0) || (!GameCanvasBase.isKeyPressed(16))) {
			if (GameCanvasBase.getKeyState(12) != 0) {
				if (getTileType(sprite[22], sprite[23]) == 1) {
					sprite[32] = 12;
					sprite[25] = 1;
					sprite[26] = 12;

					// Facing 1 adds offsetX, so this moves left by the sub-tile offset onto the
					// tile's left edge.
					moveSprite(sprite, -sprite[20], 0);
				} else if (getTileType(sprite[22], sprite[23]) == 3) {
					sprite[32] = 12;
					sprite[25] = 0;
					sprite[26] = 12;

					// Facing 0 subtracts offsetX, so this moves right to offset tileWidth - 1.
					// With tileWidth 16 and offset 5 it moves 10. If moveSprite rejects the move,
					// the sprite does not snap.
					moveSprite(sprite, -(tileWidth - 1 - sprite[20]), 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 12) {
					sprite[26] = 12;
				} else if (sprite[32] == 13) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 12;
						sprite[32] = 12;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 12;
						sprite[32] = 12;

						return;
					}
				}
			} else if (GameCanvasBase.getKeyState(13) != 0) {
				if ((getTileType(sprite[22], sprite[23]) == 2) && (sprite[32] == 0)) {
					sprite[32] = 13;
					sprite[26] = 13;
					sprite[25] = 0;

					moveSprite(sprite, -(tileWidth - sprite[20] - 1), 0);
				} else if ((getTileType(sprite[22], sprite[23]) == 4)
						&& (sprite[32] == 0)) {
					sprite[32] = 13;
					sprite[26] = 13;
					sprite[25] = 1;

					moveSprite(sprite, -sprite[20], 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 13) {
					sprite[26] = 13;
				} else if (sprite[32] == 12) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 13;
						sprite[32] = 13;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 13;
						sprite[32] = 13;

						return;
					}
				}
			} else {
				// Keys 14 and 15 act only while sprite[32] is 0. The first press turns the sprite,
				// and a press while already facing that way sets state 1.
				if ((GameCanvasBase.getKeyState(14) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;
					if (sprite[25] != 0) {
						sprite[25] = 0;
						return;
					}
					sprite[26] = 1;
					return;
				}
				if ((GameCanvasBase.getKeyState(15) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;

					if (sprite[25] != 1) {
						sprite[25] = 1;

						return;
					}
					sprite[26] = 1;
					return;
				}
				// The action runs only if sprite[34] covers its cost: 50 for key 11, 25 for key
				// 10. Otherwise the key does nothing.
				if (GameCanvasBase.isKeyPressed(11)) {
					if (sprite[34] >= 50) {
						sprite[34] = (short) (sprite[34] - 50);
						sprite[26] = 9;
					}
				} else if (GameCanvasBase.isKeyPressed(10)) {
					if (sprite[34] >= 25) {
						sprite[34] = (short) (sprite[34] - 25);
						sprite[26] = 5;

						sprite[51] = 20;
					}
				} else if (sprite[26] != 4) {
					// States 2, 3, 4, 5 and 8 are left to finish, and any other state drops back
					// to 0.
					if ((sprite[26] != 5) && (sprite[26] != 2)
							&& (sprite[26] != 3) && (sprite[26] != 8)) {
						sprite[26] = 0;
						sprite[65] = 0;
					}
				}
			}
		} else {
			// While key 16 is held, sprite[65] counts frames. On the first frame state 2 starts
			// unless the sprite is already in state 2 or 7.
			if ((sprite[65] == 0) && (sprite[26] != 2) && (sprite[26] != 7)) {
				sprite[26] = 2;
				sprite[54] = 0;
			}
			if (sprite[26] == 1) {
				sprite[26] = 2;
				sprite[54] = 0;
				sprite[65] = 0;
			}
			sprite[65]++;
		}
	}

	// ---渲染层：分别渲染地图/精灵/UI
	private void drawWorld(Graphics paramGraphics) {
		animator.drawSprite(paramGraphics, panel);

		drawLayer(paramGraphics, 0);
		drawLayer(paramGraphics, 1);
		drawLayer(paramGraphics, 2);

		drawBackSprites(paramGraphics);
		drawForeSprites(paramGraphics);

		animator.drawSprite(paramGraphics, coinSprite, hero[1] - pageIndex, hero[2]
				- cameraY - 45);

		if (effects2.size() > 0) {
			// Iterates backwards so removeElementAt does not skip the next entry.
			for (int i = effects2.size() - 1; i >= 0; i--) {
				short[] arrayOfShort = (short[]) effects2.elementAt(i);
				animator.drawSprite(paramGraphics, arrayOfShort, -pageIndex, -cameraY);
				if (AnimationHelper.isFinished(arrayOfShort)) {
					effects2.removeElementAt(i);
				}
			}
		}

		drawLayer(paramGraphics, 3);

		if (bossSprite != null) {
			animator.drawSprite(paramGraphics, bossSprite, hero[1] - pageIndex, hero[2]
					- cameraY);
			if (AnimationHelper.isFinished(bossSprite)) {
				bossSprite = null;
			}
		}

		animator.drawSprite(paramGraphics, bannerSprite);

		if (paused) {
			paramGraphics.setClip(0, 0, 176, 220);

			// Blinks the pause text on a 10-frame cycle: 5 red frames (the reset to 5, then 4 down
			// to 1) and 5 green frames (0 down to -4).
			bonus -= 1;
			if (bonus > 0) {
				paramGraphics.setColor(255, 0, 0);
			} else if ((bonus <= 0) && (bonus > -5)) {
				paramGraphics.setColor(0, 255, 0);
			} else {
				bonus = 5;
				paramGraphics.setColor(255, 0, 0);
			}

			paramGraphics.drawString(animator.texts[0][10], 88, 89, 33);
		}

		drawQueue(paramGraphics);
	}

	private void drawBackSprites(Graphics paramGraphics) {
		for (int i = 0; i < backSprites.size(); i++) {
			short[] arrayOfShort = (short[]) backSprites.elementAt(i);
			animator.drawSprite(paramGraphics, arrayOfShort, -pageIndex, -cameraY);
		}
	}

	private void drawForeSprites(Graphics paramGraphics) {
		for (int i = 0; i < actors.size(); i++) {
			short[] arrayOfShort;
			// Actors inside the 176x179 view are drawn. Actors in any state other than 0 or 1 are
			// drawn even off screen.
			if ((((arrayOfShort = (short[]) actors.elementAt(i))[1] >= pageIndex)
					&& (arrayOfShort[1] <= pageIndex + 176)
					&& (arrayOfShort[2] >= cameraY) && (arrayOfShort[2] <= cameraY + 179))
					|| ((arrayOfShort[26] != 1) && (arrayOfShort[26] != 0))) {
				animator.drawSprite(paramGraphics, arrayOfShort, -pageIndex, -cameraY);

				// sprite[46] counts repeats: each time the animation reports state 1, one repeat
				// is used and the animation restarts.
				if ((arrayOfShort[27] == 1)
						&& (animator.animationState(arrayOfShort) == 1)
						&& (arrayOfShort[46] > 0)) {
					arrayOfShort[46] -= 1;
					animator.setAnimation(arrayOfShort, arrayOfShort[4], 1, 1, -1, 0);
				}
			}
		}
	}

	private void drawLayer(Graphics paramGraphics, int paramInt) {
		for (int i = 0; i < layerObjects[paramInt].length; i++) {
			int j = layerObjects[paramInt][i][0] * tileWidth - pageIndex;
			int k = layerObjects[paramInt][i][1] * tileHeight - cameraY;

			// Objects are culled with a four-tile margin on each side horizontally and a range of
			// 0 to 895 vertically. Entries whose [2] is 0 are skipped, which includes the
			// zero-padded rows.
			if ((j <= 176 + 4 * tileWidth) && (k <= 895) && (j >= -4
					* tileWidth)
					&& (k >= 0)) {
				int m;
				if ((m = layerObjects[paramInt][i][2]) != 0) {
					int n = layerObjects[paramInt][i][3];
					animator.drawFrame(paramGraphics, null, j, k, m, n, 0);
				}
			}
		}
	}

	int[] cooldowns = new int[3];

	int[] stats = { 0, 0, 0, 0 };

	int bonus = 0;

	boolean paused = false;

	/**
	 * While this is true, moveSprite moves sprites without scrolling the view.
	 */
	boolean dirty = false;

	// ---按精灵类型分派按键处理

	private void updateSprite(short[] sprite) {
		// While cooldowns[0] is positive no input is handled, including pause and the result menu.
		if (cooldowns[0] > 0) {
			return;
		}
		if (sprite[24] == 6) {
			updateFlyer(sprite);
		} else if (sprite[24] == 7) {
			updatePlayerInput(sprite);
		} else if (sprite[24] == 5) {
			updateSlime(sprite);
		}
		if (GameCanvasBase.isKeyPressed(18)) {
			buildResultMenu();
		} else if (GameCanvasBase.isKeyPressed(17)) {
			if (!paused) {
				paused = true;
				AnimationHelper.suspended = true;
				((GameCanvasBase) this).onPause();
			}
		} else {
			GameCanvasBase.isKeyPressed(3);
			GameCanvasBase.isKeyPressed(1);
		}
	}

	// ---按键处理：类型6精灵
	private void updateFlyer(short[] sprite) {
		if ((sprite[32] != 0) || (!GameCanvasBase.isKeyPressed(16))) {
			if (GameCanvasBase.getKeyState(12) != 0) {
				if (getTileType(sprite[22], sprite[23]) == 1) {
					sprite[32] = 10;
					sprite[25] = 1;
					sprite[26] = 10;

					moveSprite(sprite, -sprite[20], 0);
				} else if (getTileType(sprite[22], sprite[23]) == 3) {
					sprite[32] = 10;
					sprite[25] = 0;
					sprite[26] = 10;

					moveSprite(sprite, -(tileWidth - 1 - sprite[20]), 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 10) {
					sprite[26] = 10;
				} else if (sprite[32] == 11) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 10;
						sprite[32] = 10;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 10;
						sprite[32] = 10;

						return;
					}
				}
			} else if (GameCanvasBase.getKeyState(13) != 0) {
				if ((getTileType(sprite[22], sprite[23]) == 2) && (sprite[32] == 0)) {
					sprite[32] = 11;
					sprite[26] = 11;
					sprite[25] = 0;

					moveSprite(sprite, -(tileWidth - sprite[20] - 1), 0);
				} else if ((getTileType(sprite[22], sprite[23]) == 4)
						&& (sprite[32] == 0)) {
					sprite[32] = 11;
					sprite[26] = 11;
					sprite[25] = 1;

					moveSprite(sprite, -sprite[20], 0);
				} else {
					sprite[26] = 0;
				}
				if (sprite[32] == 11) {
					sprite[26] = 11;
				} else if (sprite[32] == 10) {
					if (sprite[25] == 0) {
						sprite[25] = 1;
						sprite[26] = 11;
						sprite[32] = 11;

						return;
					}
					if (sprite[25] == 1) {
						sprite[25] = 0;
						sprite[26] = 11;
						sprite[32] = 11;

						return;
					}
				}
			} else {
				if ((GameCanvasBase.getKeyState(14) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;
					if (sprite[25] != 0) {
						sprite[25] = 0;
						return;
					}
					sprite[26] = 1;
					return;
				}
				if ((GameCanvasBase.getKeyState(15) != 0) && (sprite[32] == 0)) {
					sprite[65] = 0;
					sprite[30] = 0;

					if (sprite[25] != 1) {
						sprite[25] = 1;

						return;
					}
					sprite[26] = 1;
					return;
				}
				// This needs at least 50 in sprite[34], but nothing is deducted here.
				if (GameCanvasBase.isKeyPressed(10)) {
					if (sprite[34] >= 50) {
						sprite[26] = 4;
						sprite[65] = 0;
					}
				} else if (sprite[26] != 3) {
					if ((sprite[26] != 2) && (sprite[26] != 7) && (sprite[26] != 5)) {
						sprite[26] = 0;
						sprite[65] = 0;
					}
				}
			}
		} else {
			if ((sprite[65] == 0) && (sprite[26] != 2) && (sprite[26] != 7)) {
				sprite[26] = 2;
				sprite[54] = 0;
			}
			if (sprite[26] == 1) {
				sprite[26] = 2;
				sprite[54] = 0;
				sprite[65] = 0;
			}
			sprite[65]++;
		}
	}

	// ---移动精灵并让镜头跟随
	private void moveSprite(short[] sprite, int offsetX, int offsetY) {
		if (offsetX != 0) {
			// The sign of offsetX depends on facing: facing 0 subtracts it from x, and facing 1
			// adds it.
			if (sprite[25] == 0) {
				// A move that would put the sprite at screen x ≤ 0 or ≥ 176 is dropped entirely.
				// The return also skips any vertical part of the same call.
				if ((sprite[1] - offsetX - pageIndex >= 176)
						|| (sprite[1] - offsetX - pageIndex <= 0)) {
					return;
				}

				sprite[1] = (short) (sprite[1] - offsetX);
				sprite[20] = (short) (sprite[20] - offsetX);

				// The camera follows only while dirty is false. The page offset stays between 0
				// and cooldown - 176.
				if (!dirty) {
					pageIndex -= offsetX;
					if (pageIndex < 0) {
						pageIndex = 0;
					} else if (sprite[1] >= cooldown - (176 - edgeMargin)) {
						pageIndex = cooldown - 176;
					}
				}
			} else if (sprite[25] == 1) {
				if ((sprite[1] + offsetX - pageIndex >= 176)
						|| (sprite[1] + offsetX - pageIndex <= 0)) {
					return;
				}

				sprite[1] = (short) (sprite[1] + offsetX);
				sprite[20] = (short) (sprite[20] + offsetX);
				if (!dirty) {
					pageIndex += offsetX;
					if (pageIndex > cooldown - 176) {
						pageIndex = cooldown - 176;
					} else if (sprite[1] <= 176 - edgeMargin) {
						pageIndex = 0;
					}
				}
			}
			// Keeps sprite[20] within [0, tileWidth) and carries whole tiles into sprite[22]. With
			// tileWidth 16, an offset of 18 becomes 2 and the column goes up by one.
			for (; sprite[20] >= tileWidth; sprite[20] = (short) (sprite[20] - tileWidth)) {
				sprite[22] = (short) (sprite[22] + 1);
			}
			for (; sprite[20] < 0; sprite[20] = (short) (sprite[20] + tileWidth)) {
				sprite[22] = (short) (sprite[22] - 1);
			}
		}
		if (offsetY != 0) {
			if (offsetY > 0) {
				sprite[2] = (short) (sprite[2] - offsetY);
				sprite[21] = (short) (sprite[21] - offsetY);
				if (!dirty) {
					cameraY -= offsetY;
					if (cameraY < 0) {
						cameraY = 0;
					}
				}
			} else {
				sprite[2] = (short) (sprite[2] - offsetY);
				sprite[21] = (short) (sprite[21] - offsetY);
				if (!dirty) {
					cameraY -= offsetY;
				}
			}
		}
		// The vertical offset is normalised the same way into sprite[21] and sprite[23]. This runs
		// even when offsetY is 0.
		for (; sprite[21] >= tileHeight; sprite[21] = (short) (sprite[21] - tileHeight)) {
			sprite[23] = (short) (sprite[23] + 1);
		}
		for (; sprite[21] < 0; sprite[21] = (short) (sprite[21] + tileHeight)) {
			sprite[23] = (short) (sprite[23] - 1);
		}
		if (!dirty) {
			// The view is 179 pixels high. Within 89 pixels of frameCount the camera pins to the
			// bottom, and above y 89 it pins to the top.
			if ((cameraY >= frameCount - 179)
					|| (sprite[2] > frameCount - 89)) {
				cameraY = frameCount - 179;
			} else if (sprite[2] < 89) {
				cameraY = 0;
			}
		}
	}

	// ---读取地图层，并由第1层生成碰撞网格
	private void loadLayers() {
		int k = 0;
		for (int n = 0; n < 4; n++) {
			int i;
			if ((i = super.mapManager.getObjectCount(n)) > k) {
				k = i;
			}
		}
		// All four layers are sized to the largest object count, so shorter layers leave trailing
		// rows of zeros.
		layerObjects = new int[4][k][4];
		for (int m = 0; m < 4; m++) {
			if (m != 0) {
				if (m == 1) {
					int m1;
					// The grid is built from layer 1 only, and every cell starts at -1.
					collisionGrid = new int[m1 = scaleX][scaleY];
					for (int n1 = 0; n1 < m1; n1++) {
						for (int i1 = 0; i1 < scaleY; i1++) {
							collisionGrid[n1][i1] = -1;
						}
					}
					int n1 = super.mapManager.getLayerSet(m);
					for (int i1 = 0; i1 < super.mapManager.getObjectCount(m); i1++) {
						int i2 = super.mapManager.getObjectValue(m, i1, 0);
						// The stored y is shifted down one row, the same as
						// layerObjects[..][..][1].
						int i3 = super.mapManager.getObjectValue(m, i1, 1) + 1;
						int k3 = super.mapManager.getObjectValue(m, i1, 2) - 1;

						short[] arrayOfShort1 = animator.createFrameSprite(n1, k3, 0, 0);
						short s1 = animator.getSpriteValue(arrayOfShort1, 3);
						short s2 = animator.getSpriteValue(arrayOfShort1, 4);
						// Frames 10, 11, 6 and 7 mark the anchor cell with the frame and the
						// opposite top corner with its negative. A 32x32 frame at (3, 8) with
						// 16-pixel tiles marks (4, 6).
						if ((k3 == 10) || (k3 == 11) || (k3 == 6) || (k3 == 7)) {
							collisionGrid[i2][i3] = k3;
							collisionGrid[(i2 + s1 / tileWidth - 1)][(i3 - s2
									/ tileHeight)] = (-k3);
						} else if ((k3 == 12) || (k3 == 13) || (k3 == 8)
								|| (k3 == 9)) {
							// These mirrored frames step one column left first, so the corner is
							// marked to the left.
							collisionGrid[(--i2)][i3] = k3;
							collisionGrid[(i2 - s1 / tileWidth + 1)][(i3 - s2
									/ tileHeight)] = (-k3);
						} else {
							// Other frames fill their whole tile footprint upward with 1. Cells
							// past the grid edge are skipped through the caught exception.
							for (int i5 = 0; i5 < s1 / tileWidth; i5++) {
								for (int k4 = 0; k4 < s2 / tileHeight; k4++) {
									try {
										if ((i3 - k4 >= 0)
												&& ((collisionGrid[(i2 + i5)][(i3 - k4)] >= -1) || (collisionGrid[(i2
														+ i5)][(i3 - k4)] < 10))) {
											collisionGrid[(i2 + i5)][(i3 - k4)] = 1;
										}
									} catch (Exception localException) {
									}
								}
							}
						}
					}
					for (int i1 = 0; i1 < collisionGrid.length; i1++) {
						System.out.println("");
						for (int k2 = 0; k2 < collisionGrid[i1].length; k2++) {
							System.out
									.print("\t" + collisionGrid[i1][k2] + "");
						}
					}
				}
			}
			// Every layer, including layer 1, is stored for drawing as x, y + 1, layer set and
			// zero-based frame.
			int n1 = super.mapManager.getLayerSet(m);
			for (int i1 = 0; i1 < super.mapManager.getObjectCount(m); i1++) {
				int k3 = super.mapManager.getObjectValue(m, i1, 2) - 1;
				int i4 = super.mapManager.getObjectValue(m, i1, 0);
				int i5 = super.mapManager.getObjectValue(m, i1, 1);
				layerObjects[m][i1][0] = i4;
				layerObjects[m][i1][1] = (i5 + 1);
				layerObjects[m][i1][2] = n1;
				layerObjects[m][i1][3] = k3;
			}
		}
	}

	// ---按关卡数据生成精灵
	private void loadLevel2() {
		short[] sprite = null;
		short layerIndex;
		short s1;
		int i;
		actors.removeAllElements();
		inactiveSprites.removeAllElements();
		effects.removeAllElements();
		pendingSprite = null;

		for (int k = 0; k < GameMapManager.stageData.length; k++) {
			layerIndex = GameMapManager.spriteGlobalData[GameMapManager.stageData[k][17]][0];
			s1 = GameMapManager.stageData[k][15];
			i = GameMapManager.stageData[k][16] + 1;

			layerBuffer = GameBase.dataBuffers[1];
			layerBuffer = applyLayers(layerBuffer, layerIndex);

			sprite = animator.createSprite(s1 * tileWidth, i * tileHeight, layerIndex, 1, 2,
					0, -1, 0, 0x35);

			sprite[20] = 0;
			sprite[21] = 0;
			sprite[22] = s1;
			sprite[23] = (short) i;

			sprite[47] = GameMapManager.stageData[k][13];
			sprite[24] = GameMapManager.stageData[k][17];
			sprite[48] = GameMapManager.stageData[k][14];
			sprite[49] = GameMapManager.stageData[k][12];

			sprite[28] = layerIndex;
			sprite[63] = -1;
			sprite[64] = ((short) nextSerial());

			sprite[66] = GameMapManager.stageData[k][10];
			sprite[27] = GameMapManager.stageData[k][0];

			sprite[61] = GameMapManager.stageData[k][19];
			sprite[62] = GameMapManager.stageData[k][20];

			sprite[57] = GameMapManager.stageData[k][1];

			sprite[25] = GameMapManager.stageData[k][2];
			sprite[45] = sprite[25];

			sprite[31] = GameMapManager.stageData[k][11];
			sprite[42] = 0;
			sprite[43] = 20;
			sprite[38] = GameMapManager.stageData[k][3];
			sprite[37] = GameMapManager.stageData[k][7];
			sprite[67] = GameMapManager.stageData[k][8];
			sprite[34] = sprite[67];
			sprite[36] = sprite[37];
			sprite[39] = GameMapManager.stageData[k][4];

			sprite[46] = 0;
			sprite[33] = sprite[66];
			sprite[44] = 0;
			sprite[40] = ((short) (s1 * tileWidth));
			sprite[35] = 0;
			sprite[32] = 0;
			sprite[30] = 0;
			// Adds a random percentage: a value of 40 with nextRandom returning 10 gives 44.
			// sprite[55] and sprite[56] each use a separate draw.
			sprite[55] = ((short) (GameMapManager.stageData[k][5] * (100 + nextRandom(GameMapManager.stageData[k][9])) / 100));
			sprite[56] = ((short) (GameMapManager.stageData[k][6] * (100 + nextRandom(GameMapManager.stageData[k][9])) / 100));

			// Types up to 7 start in state 0 or 1 according to sprite[39] and get a per-type
			// sprite[41]. Higher types only get an animation chosen by facing.
			if (sprite[24] <= 7) {
				if (sprite[24] == 0) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 35;
				} else if (sprite[24] == 1) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 80;
				} else if (sprite[24] == 4) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 100;
				} else if (sprite[24] == 2) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 100;
				} else if (sprite[24] == 3) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 40;
				} else if (sprite[24] == 5) {
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}
					sprite[41] = 40;
				} else if (sprite[24] == 6) {
					sprite[41] = 40;
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}

					tryMove(sprite, 0, 0, true);
					applyStateSprite(sprite);
				} else if (sprite[24] == 7) {
					sprite[41] = 40;
					if (sprite[39] == 0) {
						sprite[26] = 0;
					} else {
						sprite[26] = 1;
					}

					tryMove(sprite, 0, 0, true);
					applyStateSprite(sprite);
				}
				// Every sprite except those with sprite[27] == 7 gets a companion in effects, and
				// sprite[58] holds its index. That index stays valid only while effects is
				// appended to.
				if (sprite[27] != 7) {
					short[] arrayOfShort1 = animator.createSprite(0, 0, 20,
							spriteFrames[sprite[27]][sprite[25]][0], 2, 0, -1, 0,
							0x35);

					arrayOfShort1[62] = sprite[62];
					arrayOfShort1[27] = sprite[27];
					arrayOfShort1[55] = sprite[55];
					arrayOfShort1[25] = sprite[25];
					effects.addElement(arrayOfShort1);
					sprite[58] = ((short) (effects.size() - 1));
					arrayOfShort1[62] = sprite[62];
					arrayOfShort1[64] = sprite[64];
				}
			} else {
				animator.setAnimation(sprite, sprite[25] + 1, 1, 0, -1, 0);
			}

			// sprite[61] == 0 marks the hero. If several rows match, the last one wins.
			if (sprite[61] == 0) {
				if ((stats[0] == constants[1][0][0])
						|| (stats[0] == constants[2][0][0])) {
					sprite[55] = GameMapManager.stageData[k][5];
					sprite[56] = GameMapManager.stageData[k][6];
				} else {
					// Values are carried over from the previous hero, so hero must already be set
					// here.
					sprite[3] = hero[3];
					sprite[55] = hero[55];
					sprite[56] = hero[56];

					sprite[37] = hero[37];
					sprite[67] = hero[67];
					// For constants[0][0][0], sprite[34] and sprite[36] are refilled from
					// sprite[67] and sprite[37]. Otherwise the previous hero's values are kept.
					if (stats[0] == constants[0][0][0]) {
						sprite[34] = sprite[67];
						sprite[36] = sprite[37];
					} else {
						sprite[34] = hero[34];
						sprite[36] = hero[36];
					}
					sprite[24] = hero[24];

					int spare = 0;
					short stateId = 11;
					if (sprite[25] == 0) {
						stateId = 1;
					}

					animator.setAnimation(sprite, stateId, 1, 0, -1, spare);
				}

				hero = sprite;
			}
			// Sprites whose sprite[47] is 0 go to inactiveSprites, the hero included.
			if (sprite[47] == 0) {
				inactiveSprites.addElement(sprite);
			} else {
				actors.addElement(sprite);
			}
		}
	}
}
