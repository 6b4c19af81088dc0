import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.sony.k700.GameCanvasBase;

public final class GameScreen extends GameBase
{
    Font bgfont;
    SpriteEngine engine;
    
    static final int[][][] layoutTable = new int[][][] {
        { {1,1}, {6,1} },
        { {2,2}, {7,2} },
        { {3,1}, {8,1} },
        { {4,1}, {9,1} },
        { {5,2}, {10,2}},
        { {1,1}, {6,1} },
        { {11,2},{12,2}},
        { {13,1},{13,1}},
    };
    
    static final int[][][] stateTable;
    
    short[] hero;
    short[] statusSprite;
    short[] pendingSprite; short choice2 = 0;
    short[] bannerSprite;
    int pageIndex = 0, cameraY = 0;
    int cooldown = 0; int frameCount = 0;
    short[][] tiles; 
    short[] coinSprite, cursor, bonusSprite;
    short[] bossState;
    int[] cooldowns = new int[3];
    int[] stats = new int[]{ 0, 0, 0, 0 };
    
    static final int[] costs;
    
    int bonus = 0, tileWidth, tileHeight;
    Vector actors = new Vector(), effects = new Vector();
    short[] bossSprite;
    int cursorX = 0, dragY = 0;
	short[] backdrop;
	int[][] grid;
	
	final int[] scaleSteps = new int[] {50,100,150,200,300,400,600,800,1000,1500};
	short[] arrow;
	
	// Runs one frame of logic for the current game state.
	public final void update() {
		// States 3 and 7 share one handler. A state not listed here does nothing.
		if(GameCanvasBase.gameState == 0) {
			updateState0();
			return;
		}
		if(GameCanvasBase.gameState == 1) {
			updateState1();
			return;
		}
		if(GameCanvasBase.gameState == 2) {
			updateState2();
			return;
		}
		if(GameCanvasBase.gameState == 6) {
			updateState6();
			return;
		}
		if(GameCanvasBase.gameState == 3) {
			updateStates3And7();
			return;
		}
		if(GameCanvasBase.gameState == 4) {
			updateState4();
			return;
		}
		if(GameCanvasBase.gameState == 9) {
			updateState9();
			return;
		}
		if(GameCanvasBase.gameState == 10) {
			updateState10();
			return;
		}
		if(GameCanvasBase.gameState == 11) {
			updateState11();
			return;
		}
		if(GameCanvasBase.gameState == 7) {
			updateStates3And7();
			return;
		}
		if(GameCanvasBase.gameState == 12) {
			updateState12();
			return;
		}
		if(GameCanvasBase.gameState == 15) {
			updateState15();
			return;
		}
		if(GameCanvasBase.gameState == 16) {
			updateState16();
			return;
		}
		if(GameCanvasBase.gameState == 13) {
			updateState13();
			return;
		}
		if(GameCanvasBase.gameState == 14) {
			updateState14();
			return;
		}
		if(GameCanvasBase.gameState == 5) {
			updateState5();
			return;
		}
		if(GameCanvasBase.gameState == 17) {
			updateState17();
		}
	}
	
	// Draws the current game state; state 0 draws nothing.
	public final void render(Graphics g) {
		// The font is looked up once. If the lookup gives null, it is retried next frame and the
		// current font stays.
		if(bgfont == null) {
			bgfont = Font.getFont(GameBase.fontSpec[0], GameBase.fontSpec[1], GameBase.fontSpec[2]);
		}
		if(bgfont != null) {
			g.setFont(bgfont);
		}
		// The font is still set in state 0 even though nothing is drawn.
		if(GameCanvasBase.gameState == 0) {
			return;
		}
		if(GameCanvasBase.gameState == 1) {
			paintState1(g);
			return;
		}
		if(GameCanvasBase.gameState == 6) {
			paintState6(g);
			return;
		}
		if(GameCanvasBase.gameState == 2) {
			paintState2(g);
			return;
		}
		if(GameCanvasBase.gameState == 3) {
			paintStates3And7(g);
			return;
		}
		if(GameCanvasBase.gameState == 4) {
			paintState4(g);
			return;
		}
		if(GameCanvasBase.gameState == 9) {
			paintState9(g);
			return;
		}
		if(GameCanvasBase.gameState == 10) {
			paintState10(g);
			return;
		}
		if(GameCanvasBase.gameState == 11) {
			paintState11(g);
			return;
		}
		if(GameCanvasBase.gameState == 7) {
			paintStates3And7(g);
			return;
		}
		if(GameCanvasBase.gameState == 12) {
			paintState12(g);
			return;
		}
		if(GameCanvasBase.gameState == 15) {
			paintState15(g);
			return;
		}
		if(GameCanvasBase.gameState == 16) {
			paintState16(g);
			return;
		}
		if(GameCanvasBase.gameState == 13) {
			paintState13(g);
			return;
		}
		if(GameCanvasBase.gameState == 14) {
			paintState14(g);
			return;
		}
		if(GameCanvasBase.gameState == 5) {
			paintState5(g);
			return;
		}
		if(GameCanvasBase.gameState == 17) {
			paintState17(g);
		}
	}
	
	// Skips the two leading header shorts before handing the stream over.
	public final boolean readData(DataInputStream stream) throws Exception {
		stream.readShort();
		stream.readShort();
		GameMapManager.load(stream);
		return true;
	}
	
	// White.
	public final int getBackgroundColor() {
		return 16777215;
	}
	
	private void spawnEntry(short[] parent, int stagger, int rowOffset, short[] template) {
		// Only kinds 5 and 6 spawn; they differ in the frame pair and the value at index 24. The
		// copy is made element by element, so the new unit shares no array with the parent.
		if(parent[27] == 5) {
			short[] unit = new short[parent.length];
			for(int i=0;i<parent.length;i++) {
				unit[i] = parent[i];
			}
			unit[1] = template[1];
			unit[2] = template[2];
			unit[3] = 27;
			unit[25] = template[25];
			// Facing 0 takes the first frame of the pair, any other facing the second.
			engine.initSprite(unit,  unit[25] == 0 ? 8 : 9,  1, 0, -1, 0);
			unit[24] = 26;
			unit[54] = 0;
			unit[20] = template[20];
			unit[21] = template[21];
			unit[22] = template[22];
			unit[23] = template[23];
			unit[31] = 20;
			unit[61] = 1;
			unit[29] = 0x0a;
			// Moves by the stagger's magnitude and the negated row offset. Only then is a fresh
			// serial taken.
			tryMove(unit, Math.abs(stagger), -rowOffset, false);
			unit[64] = (short)nextSerial();
			actors.addElement(unit);
		}
		else if(parent[27] == 6) {
			short[] unit = new short[parent.length];
			for(int i=0;i<parent.length;i++) {
				unit[i] = parent[i];
			}
			unit[1] = template[1];
			unit[2] = template[2];
			unit[3] = 27;
			unit[25] = template[25];
			engine.initSprite(unit,  unit[25] == 0 ? 10 : 11,  1, 0, -1, 0);
			unit[24] = 27;
			unit[54] = 0;
			unit[20] = template[20];
			unit[21] = template[21];
			unit[22] = template[22];
			unit[23] = template[23];
			unit[31] = 20;
			unit[61] = 1;
			unit[29] = 0x0a;
			tryMove(unit, Math.abs(stagger), -rowOffset, false);
			unit[64] = (short)nextSerial();
			actors.addElement(unit);
		}
	}
	
	private void spawnEffect(short[] parent, int dx, int dy) {
		short[] a = engine.createSprite(0, 0, 0x1B, parent[25] == 0 ? 0x0C : 0x0D, 1, 0, -1, 0, 0x35);
		a[24] = 28;
		a[1] = parent[1];
		a[2] = parent[2];
		a[25] = parent[25];
		a[55] = parent[55];
		a[54] = 0;
		a[20] = parent[20];
		a[21] = parent[21];
		a[22] = parent[22];
		a[23] = parent[23];
		a[31] = 0x14;
		a[62] = parent[62];
		a[61] = 1;
		// Same move and serial order as spawnEntry. The facing and group come from the parent.
		tryMove(a, Math.abs(dx), -dy, false);
		a[64] = (short)nextSerial();
		actors.addElement(a);
	}
	
	public final void drawSprite(Graphics g, short[] sprite, int posX, int posY, int adjustX, int adjustY, int drawRef, int drawOpt) {
		if(drawRef == 2) {
			// Index 58 picks the effect and must be a valid position in effects.
			short[] effect = (short[])effects.elementAt(sprite[58]);
			// The frame is looked up by kind, facing and drawOpt. This happens only in state 2 at
			// index 26, and only when the effect's kind at index 27 is neither 5 nor 6.
			if(sprite[26] == 2 && effect[27] != 5 && effect[27] != 6) {
				engine.initSprite(effect,  spriteFrames[sprite[27]][sprite[25]][drawOpt],  1,  0, -1, 0);
			}
			int newPosX = posX + adjustX;
			if((sprite[27] == 2 || sprite[27] == 3) && sprite[26] == 2) {
				// In state 2, kinds 2 and 3 shift 10 px: left for facing 0, right otherwise.
				if(sprite[25] == 0) {
					newPosX -= 10;
				}
				else {
					newPosX += 10;
				}
			}
			engine.drawSpriteAt(g, effect,  newPosX,  posY + adjustY);
			if(drawOpt == 3) {
				// The effect is the parent and this sprite the template. spawnEntry does nothing
				// unless the effect's kind is 5 or 6.
				spawnEntry(effect, adjustX, adjustY, sprite);
			}
			return;
		}
		if(drawRef == 3) {
			if(sprite[57] == 0) {
				return;
			}
			// Index 57 is a 1-based index into tiles; 0 means no tile.
			engine.drawSpriteAt(g, tiles[sprite[57]-1], posX + adjustX, posY + adjustY);
			return;
		}
		if(drawRef == 4) {
			if(drawOpt == 1) {
				engine.drawFlipped(g, statusSprite,  posX + adjustX,  posY + adjustY, statusSprite[3],  statusSprite[4],  0);
				return;
			}
			if(drawOpt == 2) {
				if(pendingSprite == null) {
					return;
				}
				else {
					engine.drawSpriteAt(g, pendingSprite,  posX + adjustX,  posY + adjustY);
					return;
				}
			}
		}
		else if(drawRef == 5) {
			if(sprite[48] < 0) {
				return;
			}
			engine.drawSpriteAt(g, cursor,  posX + adjustX,  posY + adjustY);
			return;
		}
		else {
			if(drawRef == 11) {
				engine.drawSpriteAt(g, backdrop, adjustX + posX,  posY + adjustY);
				return;
			}
			if(drawRef == 12) {
				// Options 0 and 1 build the same sprite and differ only in the facing at index 25.
				short[] a = null;
				if(drawOpt == 0) {
					a = engine.createSprite(sprite[1], sprite[2], 0x1b, 0x2, 0x2, 0, -1, 0, 0x35);
					a[25] = 0;
				}
				else if(drawOpt == 1) {
					a = engine.createSprite(sprite[1], sprite[2], 0x1b, 0x2, 0x2, 0, -1, 0, 0x35);
					a[25] = 1;
				}
				a[20] = sprite[20];
				a[21] = sprite[21];
				a[22] = sprite[22];
				a[23] = sprite[23];
				a[55] = sprite[55];
				a[31] = 0xf;
				a[24] = 25;
				a[54] = 0;
				a[62] = sprite[62];
				a[61] = 1;
				tryMove(a, Math.abs(adjustX), -adjustY, false);
				a[64] = (short)nextSerial();
				actors.addElement(a);
				return;
			}
			if(drawRef == 13) {
				if(drawOpt == 1) {
					engine.drawSpriteAt(g, bonusSprite,  posX + adjustX,  posY + adjustY);
					return;
				}
				if(drawOpt == 2) {
					if(pendingSprite == null) {
						return;
					}
					engine.drawSpriteAt(g, bossState,  posX + adjustX,  posY + adjustY);
					return;
				}
			}
			else {
				if(drawRef == 8) {
					spawnEffect(sprite, adjustX, adjustY);
					return;
				}
				if(drawRef == 9) {
					short[] ka = engine.createRect(0, 0, 0, 0);
					short w = engine.getf(ka, 3);
					short h = engine.getf(ka, 4);
					short x = engine.getf(ka, 1);
					short y = engine.getf(ka, 2);
					engine.setClip(x,  y,  w, h);
					engine.drawSpriteAt(g, hero,  adjustX,  adjustY);
					// The hero is drawn at the adjust offsets alone, clipped to the rectangle. The
					// full 176 by 220 clip is restored afterwards.
					engine.setClip(0, 0, 176, 220);
					return;
				}
				if(drawRef == 14) {
					short[] ka = engine.createRect(0, 1, 0, 0);
					short w = engine.getf(ka, 3);
					short h = engine.getf(ka, 4);
					short x = engine.getf(ka, 1);
					short y = engine.getf(ka, 2);
					engine.setClip(x,  y,  w, h);
					engine.drawSpriteAt(g, hero,  adjustX,  adjustY);
					engine.setClip(0, 0, 176, 220);
					return;
				}
			}
		}
	}
	
	public final void drawLayer(Graphics g, short[] sprite, int kind, int posX, int posY, int offsetX, int offsetY, int width, int height, int type, int part) {
		if(type == -1) {
			if(g == null) {
				return;
			}
			// Parts -1, 2, 4 and -4 draw nothing. Anchor 0x18 is TOP|RIGHT, so right labels end at
			// the box edge; 0x14 is TOP|LEFT.
			g.setColor(0, 0, 0);
			// Soft-key labels: back, confirm, or cancel while in state 9.
			if(part == -1 || part == 1) {
				if(part == 1) {
					g.drawString("返回",  posX + offsetX + width,  posY + offsetY, 0x18);
					return;
				}
			}
			else if(part == -2 || part == 2) {
				if(part == -2) {
					g.drawString("确认",  posX + offsetX,  posY + offsetY, 0x14);
					return;
				}
			}
			else if(part == -3 || part == 3) {
				if(part == 3) {
					// In state 9 the right label reads cancel instead of back.
					g.drawString(GameCanvasBase.gameState == 9 ? "取消" : "返回",  posX + offsetX + width,  posY + offsetY, 0x18);
					return;
				}
				g.drawString("确认",  posX + offsetX,  posY + offsetY, 0x14);
				return;
			}
			else if(part == -4 || part == 4) {
				return;
			}
		}
		else {
			if(type == 2) {
				if(part == 1) {
					// Bar length is current over max times width. For example, width 40 with 30 of
					// 60 gives 20 px, and the clip hides the rest of the full-width sprite.
					int barWidth = width * hero[36] / hero[37];
					engine.setClip(offsetX + posX,  offsetY + posY,  barWidth, height);
					short[] filled = engine.createSprite(0, 0, 0x1a, 4, 1, 0, -1, 0);
					engine.drawSpriteAt(g, filled,  offsetX + posX,  offsetY + posY);
					// Restores the full 176 by 220 clip so later drawing is not cut to the bar.
					engine.setClip(0, 0, 176, 220);
					return;
				}
				if(part == 2) {
					int barWidth = width * hero[34] / hero[67];
					engine.setClip(offsetX + posX,  offsetY + posY,  barWidth, height);
					short[] filled = engine.createSprite(0, 0, 0x1a, 5, 1, 0, -1, 0);
					engine.drawSpriteAt(g, filled,  offsetX + posX,  offsetY + posY);
					engine.setClip(0, 0, 176, 220);
					return;
				}
			}
			else {
				if(type == 3) {
					// These bars draw only in state 1, with a pending sprite whose index 3 is
					// below 11.
					if(!(GameCanvasBase.gameState == 1 && pendingSprite != null && pendingSprite[3] < 11)) {
						return;
					}
					if(part == 1) {
						try {
							// This bar fills from the right edge. With width 40 and 10 of 40,
							// fillw is 10 and the clip starts 30 px in. A zero max throws inside
							// the try, so nothing is drawn and the clip is left as it was.
							int fillw = width * pendingSprite[16] / pendingSprite[17];
							engine.setClip(offsetX + posX + (width - fillw),  offsetY + posY,  fillw, height);
							short[] filledMp = engine.createSprite(0, 0, 0x1a, 0x4, 1, 0, -1, 0);
							engine.drawSpriteAt(g, filledMp,  offsetX + posX,  offsetY + posY);
							engine.setClip(0, 0, 176, 220);
							return;
						}
						catch (Exception e) {}
						return;
					}
					if(part == 2) {
						try {
							// Same right-anchored fill as the part 1 bar, using the values at 18
							// and 19.
							int barw = width * pendingSprite[18] / pendingSprite[19];
							engine.setClip(offsetX + posX + (width - barw),  offsetY + posY,  barw, height);
							short[] filledHp = engine.createSprite(0, 0, 0x1a, 0x5, 1, 0, -1, 0);
							engine.drawSpriteAt(g, filledHp,  offsetX + posX,  offsetY + posY);
							engine.setClip(0, 0, 176, 220);
							return;
						}
						catch (Exception e) {}
						return;
					}
				}
				else {
					if(type == 9) {
						int newPosX = 0;
						// Facing 1 measures from the far side of the box, so the width is added.
						newPosX = sprite[25] == 1 ? (width + offsetX + sprite[1]) : (sprite[1] + offsetX);
						// Within 20 px of the left edge, or of the cooldown bound, the position
						// becomes -1.
						if(sprite[1] <= 0x14 || cooldown - sprite[1] <= 0x14) {
							newPosX = -1;
						}
						if(sprite[26] == 5) {
							pushNeighbors(sprite, kind, newPosX);
							return;
						}
						updateCombat(sprite, kind);
						return;
					}
					if(type == 10) {
						if(sprite[24] == 0x1a) {
							// A 0x1a or 0x1b sprite whose facing and frame at index 4 match these
							// pairs skips combat.
							if(sprite[25] == 0 && sprite[4] == 9) {
								return;
							}
							if(sprite[25] == 1 && sprite[4] == 8) {
								return;
							}
						}
						else if((sprite[24] == 0x1b) && (sprite[25] == 0 && sprite[4] == 11 || sprite[25] == 1 && sprite[4] == 10)) {
							return;
						}
						updateCombat(sprite, kind);
						return;
					}
					if(type == 11) {
						// Walks the actors newest-first and skips any whose index 62 matches this
						// sprite's.
						for(int i = actors.size() - 1;i>=0;i--) {
							short[] s;
							if((s = (short[])actors.elementAt(i)) != null && s[24] <= 0x7 && (s[24] != 0x6 || s[26] != 4)
									&& s[62] != sprite[62]) {
								layoutItem(sprite, kind, posX + pageIndex,  posY + cameraY, true);
								layoutItem(s, 0, 0, 0, true);
								if(overlaps(sprite, s)) {
									// Records this sprite's serial on the target before any of the
									// early returns below.
									s[63] = sprite[64];
									nudgeTowards(sprite, s);
									// Targets in these states take the nudge and the serial mark,
									// but no state change or damage.
									if(s[24] == 7 && (s[26] == 4 || s[26] == 5)
											|| s[24] == 5 && (s[26] == 5 || s[26] == 8)) {
										return;
									}
									if(rollChance(1, 0)) {
										updateSpriteState(s);
										s[35] = (short)stateTable[1][0][3];
									}
									else {
										shouldAttack(s, sprite);
									}
									applyDamage(s, computeDamage(sprite, s, 0));
								}
							}
						}
						return;
					}
					if(type == 12) {
						int newPosX2 = 0;
						newPosX2 = sprite[25] == 1 ? width + offsetX + sprite[1] : sprite[1] + offsetX;
						if(sprite[1] <= 0x14 || cooldown - sprite[1] <= 0x14) {
							newPosX2 = -1;
						}
						pushNeighbors(sprite, kind, newPosX2);
					}
				}
			}
		}
	}
}
