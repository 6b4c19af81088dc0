package cylalio.mobile.sony.k700;

import java.util.Vector;

public final class GameScreen extends GameBase{
	GameCanvasBase canvas;
	// per state, per facing: animation id and frame count
	static final int[][][] playerAnimations = {{{1, 1}, {6, 1}}, {{2, 2}, {7, 2}}, {{3, 1}, {8, 1}}, {{4, 1}, {9, 1}},
			{{5, 2}, {10, 2}}, {{1, 1}, {6, 1}}, {{11, 2}, {12, 2}}, {{13, 1}, {13, 1}}};
	static final int[][][] stateTable;
	short[] playerOneStatus;
	short[] playerTwoStatus;
	int maxX = 0;
	int maxY = 0;
	short[][] spriteTable;
	short[] heldSprite;
	short[] bufferSprite;
	short[] scratchSprite;
	short[] spareSprite;
	int frameCounter = 0;
	int[] statusValues = new int[3];
	int[] slotValues = {0, 0, 0, 0};
	static final int[] levelTable;
	int[] optionValues = {0, 0, 0, 0, 0};
	static final int[] stageTable;
	int stateTimer = 0;
	boolean busy = false;
	Vector items = new Vector<>();
	int[][] collisionGrid;
	int tileWidth;
	int tileHeight;
	Vector actors = new Vector<>();
	Vector attachedSprites = new Vector<>();
	short[] pickupEffect;
	String pickupText;

	private void updatePlayerInput(short[] sprite){
		// Slot 65 counts consecutive frames while key 16 is held, and it is reset when another
		// action starts.
		if (sprite[32]==0 && GameCanvasBase.isKeyPressed(16)) {
			if (sprite[65]==0 && sprite[26]!=2 && sprite[26]!=7) {
				sprite[26]=2;
				sprite[54]=0;
			}
			if (sprite[26]==1) {
				sprite[26]=2;
				sprite[54]=0;
				sprite[65]=0;
			}
			sprite[65]++;
			return;
		}
		if (GameCanvasBase.getKeyState(12)!=0) {
			if (getTileKind(sprite[22],sprite[23])==1) {
				sprite[32]=10;
				sprite[25]=1;
				sprite[26]=10;
				moveSprite(sprite,-sprite[20],0);
			}
			else if (getTileKind(sprite[22],sprite[23])==3) {
				sprite[32]=10;
				sprite[25]=0;
				sprite[26]=10;
				moveSprite(sprite,-(tileWidth-1-sprite[20]),0);
			}
			else {
				sprite[26]=0;
			}

			if (sprite[32]==10) {
				sprite[26]=10;
				return;
			}
			if(sprite[32]==11){
				if(sprite[25]==0){
					sprite[25]=1;
					sprite[26]=10;
					sprite[32]=10;
					return;
				}
				if(sprite[25]==1) {
					sprite[25]=0;
					sprite[26]=10;
					sprite[32]=10;
					return;
				}
			}
		}
		else if (GameCanvasBase.getKeyState(13)!=0) {
			if (getTileKind(sprite[22],sprite[23])==2
					&& sprite[32]==0) {
				sprite[32]=11;
				sprite[26]=11;
				sprite[25]=0;
				moveSprite(sprite,-(tileWidth-sprite[20]-1),0);
			}
			else if (getTileKind(sprite[22],sprite[23])==4
					&& sprite[32]==0) {
				sprite[32]=11;
				sprite[26]=11;
				sprite[25]=1;
				moveSprite(sprite,-sprite[20],0);
			}
			else {
				sprite[26]=0;
			}
			if (sprite[32]==11) {
				sprite[26]=11;
				return;
			}
			if (sprite[32]==10) {
				if (sprite[25]==0) {
					sprite[25]=1;
					sprite[26]=11;
					sprite[32]=11;
					return;
				}
				if(sprite[25]==1) {
					sprite[25]=0;
					sprite[26]=11;
					sprite[32]=11;
					return;
				}
			}
		}
		else {
			// The first press of a direction key only turns the sprite. A press already facing
			// that way starts state 1.
			if (GameCanvasBase.getKeyState(14)!=0 && sprite[32]==0) {
				sprite[65]=0;
				sprite[30]=0;
				if (sprite[25]!=0) {
					sprite[25]=0;
					return;
				}
				sprite[26]=1;
				return;
			}
			if (GameCanvasBase.getKeyState(15)!=0 && sprite[32]==0) {
				sprite[65]=0;
				sprite[30]=0;
				if (sprite[25]!=1) {
					sprite[25]=1;
					return;
				}
				sprite[26]=1;
				return;
			}
			// Key 11 costs 50 from slot 34 and key 10 costs 25. With too little, the key is
			// ignored.
			if(GameCanvasBase.isKeyPressed(11)) {
				if (sprite[34]>=50) {
					sprite[34]-=50;
					sprite[26]=8;
					return;
				}
			}
			else if(GameCanvasBase.isKeyPressed(10)) {
				if (sprite[34]>=25) {
					sprite[34]-=25;
					sprite[26]=4;
					sprite[51]=20;
					return;
				}
			}
			else{
				if (sprite[26]==3) {
					return;
				}
				if (sprite[26]!=4
						&&sprite[26]!=2
						&&sprite[26]!=7
						&&sprite[26]!=5) {
					sprite[26]=0;
					sprite[65]=0;
				}
			}
		}
	}

	private void updateBehavior(short[] sprite) {
		if (sprite[26]==maxHealthOf(sprite)) {
			return;
		}
		if (sprite[65]<=0 && sprite[29]<=0) {
			if (sprite[26]!=8 && sprite[26]!=5
					&&isHitByAttack(sprite, sprite[41])
					&& sprite[26]!=2
					&& sprite[26]!=3) {
				sprite[26]=2;
				sprite[65]=3;
			}
			else if(isHitByAttack(sprite,sprite[38])
					&&sprite[26]!=9
					&&sprite[26]!=10) {
				sprite[42]=50;
				sprite[26]=1;
				// This gives a 3 in 100 chance of switching to state 9 instead.
				if(sRandom(100)<3) {
					sprite[26]=9;
				}
			}
		}

		// Slot 42 counts down from 50. When it runs out, the sprite turns back toward the point
		// held in slot 40.
		if(sprite[42]>0) {
			sprite[42]--;

			if(sprite[42]<=0) {
				if(sprite[1]<sprite[40]) {
					if(sprite[25]!=1) {
						sprite[25]=1;
						sprite[26]=1;
					}
				}
				else if (sprite[25]!=0) {
					sprite[25]=0;
					sprite[26]=1;
				}
			}
		}

		if (sprite[26]!=9
				&&sprite[26]!=10
				&&sprite[26]!=5
				&&sprite[42]>0
				&&sprite[26]!=2
				&&sprite[26]!=3
				&&sprite[26]!=8) {
			if (sprite[63]==-1) {
				return;
			}
			short[] targetSprite=findActorById(sprite[63]);
			if (sprite[52]<=0 && targetSprite!=null) {
				if (targetSprite[1]>sprite[1]) {
					if(sprite[25]!=1) {
						sprite[52]=5;
						sprite[26]=0;
					}
					else {
						sprite[26]=1;
					}
				}
				else if (sprite[25]!=0) {
					sprite[52]=5;
					sprite[26]=0;
				}
				else {
					sprite[26]=1;
				}
			}
		}
		else if(sprite[42]<=0
				&&sprite[26]!=7
				&&sprite[26]!=4
				&&sprite[26]!=6) {
			// Patrol: past slot 39 pixels from slot 40 on either side, the sprite turns back
			// toward it.
			if (sprite[1]-sprite[40]>sprite[39]) {
				sprite[25]=0;
				sprite[26]=1;
			}
			else if(sprite[1]-sprite[40]<-sprite[39]) {
				sprite[25]=1;
				sprite[26]=1;
			}
		}

		// Slot 52 delays a turn by 5 frames, then flips facing.
		if (sprite[52]>0) {
			sprite[52]--;
			if(sprite[52]<=0) {
				toggleFacing(sprite);
				sprite[26]=1;
			}
		}

		if(sprite[26]!=5&&sprite[26]!=2
				&&sprite[26]!=3&&sprite[26]!=8)
			sprite[65]=0;
	}

	private void applyDamage(short[] sprite,int d) {
		sprite[36]-=d;
		if (sprite[36]<=0) {
			sprite[36]=0;
			sprite[26]=maxHealthOf(sprite);
		}
		syncStatusSprite(sprite);
	}

	// copies health, magic and attack/defence values into the status sprite of player one or two
	private void syncStatusSprite(short[] sprite) {
		if (sprite[61]==0) {
			// The status sprite is created on first use and reused afterwards. Slot 61 at 0
			// selects player one, and any other value selects player two.
			if (playerOneStatus==null) {
				playerOneStatus=canvas.createSprite(0,0,sprite[3],0,1,0,-1,0,6);
			}
			else {
				playerOneStatus[3]=sprite[3];
				canvas.setAnimation(playerOneStatus,0,1,0,-1,0);
			}
			playerOneStatus[16]=sprite[36];
			playerOneStatus[17]=sprite[37];
			playerOneStatus[18]=sprite[34];
			playerOneStatus[19]=sprite[67];
			playerOneStatus[20]=sprite[55];
			playerOneStatus[21]=sprite[56];
			return;
		}
		if (playerTwoStatus==null) {
			playerTwoStatus=canvas.createSprite(0,0,sprite[3],0,1,0,-1,0,6);
		}
		else {
			playerTwoStatus[3]=sprite[3];
			canvas.setAnimation(playerTwoStatus,0,1,0,-1,0);
		}
		playerTwoStatus[16]=sprite[36];
		playerTwoStatus[17]=sprite[37];
		playerTwoStatus[18]=sprite[34];
		playerTwoStatus[19]=sprite[67];
		playerTwoStatus[20]=sprite[55];
		playerTwoStatus[21]=sprite[56];
	}

	private static void toggleFacing(short[] sprite) {
		if (sprite[25]==0) {
			sprite[25]=1;
			return;
		}
		if (sprite[25]==1) {
			sprite[25]=0;
		}
	}

	// moves the sprite to a random spot 24..79 pixels left or right of its anchor actor
	private void relocateRandomly(short[] sprite) {
		short[] anchor=findActorById(sprite[64]);
		boolean moved;
		do {
			int distance=sRandom(56)+24;
			int side=sRandom(2);
			int targetX;
			if (side==0) {
				targetX=anchor[1]-distance;
			}
			else {
				targetX=anchor[1]+distance;
			}
			// tryMoveSprite moves along the facing direction, so the offset is negated when facing
			// is 0. The target is recomputed from the anchor on every pass, so a rejected or
			// blocked spot does not shift later tries.
			if (sprite[25]==0) {
				moved=tryMoveSprite(sprite,-(targetX-sprite[1]),0,true);
			}
			else {
				moved=tryMoveSprite(sprite,targetX-sprite[1],0,true);
			}
		} while (!moved || isBlockedPosition(sprite));
	}

	private void updatePlayerAnimation(short[] sprite) {
		// The animation is reset only when its id changes, so a running animation is not restarted
		// every frame.
		if (playerAnimations[sprite[26]][sprite[25]][0]!=sprite[4]) {
			int loopMode=0;
			if (sprite[27]==2 && sprite[26]==2) {
				loopMode=1;
			}
			canvas.setAnimation(sprite,playerAnimations[sprite[26]][sprite[25]][0],
					playerAnimations[sprite[26]][sprite[25]][1],loopMode,-1,0);
			// Weapon animations exist only for slot 27 below 7. Slot 58 must index
			// attachedSprites.
			if (sprite[27]<7) {
				canvas.setAnimation((short[]) attachedSprites.elementAt(sprite[58]),
						weaponAnimations[sprite[27]][sprite[25]][0],2,0,-1,0);
			}
		}
	}

	private void updateEnemyAnimation(short[] sprite) {
		if (enemyAnimations[sprite[26]][sprite[25]][0]!=sprite[4]) {
			canvas.setAnimation(sprite,enemyAnimations[sprite[26]][sprite[25]][0],
					enemyAnimations[sprite[26]][sprite[25]][1],0,-1,0);
		}
	}

	// looks for an opposing actor within range in front; remembers it as the target
	private boolean isHitByAttack(short[] sprite,int range) {
		for (int i=actors.size()-1;i>=0;i--) {
			short[] target=(short[]) actors.elementAt(i);
			if (target!=null && sprite[62]!=target[62] && target[24]<=7) {
				short targetX=target[1];
				short targetY=target[2];
				short height=canvas.frameValue(canvas.getFrame(sprite[3],sprite[4],0,0),4);
				short targetHeight=canvas.frameValue(canvas.getFrame(target[3],target[4],0,0),4);
				int left;
				int right;
				if (sprite[25]==0) {
					left=sprite[1]-range;
					right=sprite[1];
				}
				else {
					left=sprite[1];
					right=sprite[1]+range;
				}
				int bottom=sprite[2]-16;
				int top=sprite[2]-height;
				// The vertical band runs from the sprite's top down to 16 above its feet. The
				// first match, scanning from the end of the list, becomes the target in slot 63.
				if (targetX>=left && targetX<=right && targetY>=top && targetY-targetHeight<=bottom) {
					sprite[63]=target[64];
					return true;
				}
			}
		}
		return false;
	}

	// returns the value stored in a nearby object (and clears it), or -1
	private int collectNearbyObject(short[] sprite) {
		if (sprite[32]!=0) {
			return -1;
		}
		if (sprite[26]!=4 && sprite[26]!=5) {
			for (int i=actors.size()-1;i>=0;i--) {
				short[] object=(short[]) actors.elementAt(i);
				if (object!=null && object[24]>7) {
					short range=object[38];
					short objectX=object[1];
					short objectY=object[2];
					short height=canvas.frameValue(canvas.getFrame(sprite[3],sprite[4],0,0),4);
					short objectHeight=canvas.frameValue(canvas.getFrame(object[3],object[4],0,0),4);
					int left;
					int right;
					if (sprite[25]==0) {
						left=sprite[1]-range;
						right=sprite[1];
					}
					else {
						left=sprite[1];
						right=sprite[1]+range;
					}
					int bottom=sprite[2]-6;
					int top=sprite[2]-height;
					if (objectX>=left && objectX<=right && objectY>=top && objectY-objectHeight<=bottom) {
						short value=object[48];
						// The value is cleared to -1 on contact, so an object yields it at most
						// once. Objects already at -1 are passed over.
						object[48]=-1;
						if (value>=0) {
							return value;
						}
					}
				}
			}
			return -1;
		}
		return -1;
	}

	private boolean tryMoveSprite(short[] sprite,int dx,int dy,boolean checkBounds) {
		// Sprites with slot 61 at 0 skip the bounds check and the tile bookkeeping and go through
		// moveSprite.
		if (sprite[61]==0) {
			moveSprite(sprite,dx,dy);
			return true;
		}
		if (dx!=0) {
			if (sprite[25]==0) {
				// A positive dx moves left when facing 0 and right when facing 1. Any other facing
				// leaves x unchanged. Bounds 0..maxX are enforced only when checkBounds is set.
				if ((sprite[1]-dx<0 || sprite[1]-dx>maxX) && checkBounds) {
					return false;
				}
				sprite[1]-=dx;
				sprite[20]-=dx;
			}
			else if (sprite[25]==1) {
				if ((sprite[1]+dx<0 || sprite[1]+dx>maxX) && checkBounds) {
					return false;
				}
				sprite[1]+=dx;
				sprite[20]+=dx;
			}
			// Keeps the in-tile offset in 0..tileWidth-1 by carrying into the tile column. With
			// tileWidth 16, an offset of 14 plus 5 becomes column+1 with offset 3.
			while (sprite[20]>=tileWidth) {
				sprite[22]++;
				sprite[20]-=tileWidth;
			}
			while (sprite[20]<0) {
				sprite[22]--;
				sprite[20]+=tileWidth;
			}
		}
		if (dy!=0) {
			// Both branches subtract, so a positive dy always lowers slot 2.
			if (dy>0) {
				sprite[2]-=dy;
				sprite[21]-=dy;
			}
			else {
				sprite[2]-=dy;
				sprite[21]-=dy;
			}
		}
		// This runs even when dy is 0, so a stale row offset is normalised here too.
		while (sprite[21]>=tileHeight) {
			sprite[23]++;
			sprite[21]-=tileHeight;
		}
		while (sprite[21]<0) {
			sprite[23]--;
			sprite[21]+=tileHeight;
		}
		return true;
	}

	private int measureClearance(short[] sprite, int ydist) {
		int yl=1;
		// Grid indices one tile below the current cell must be in range.
		if (ydist<tileHeight&&isBlockedTile(collisionGrid[sprite[22]][sprite[23]+1])) {
			int bottomDist=tileHeight-sprite[21];
			// The sprite lands inside this tile. It takes 15 damage per unit in slot 59, so 4
			// gives 60, and the counter is cleared so it is charged only once.
			if (bottomDist<=ydist) {
				sprite[26]=0;
				applyDamage(sprite,15*sprite[59]);
				sprite[59]=0;
				return bottomDist;
			}
			return ydist;
		}
		while (yl*tileHeight<ydist) {
			// Scans downward tile by tile and returns the distance to the first blocked tile, or
			// ydist if none lies within it.
			if (isBlockedTile(collisionGrid[sprite[22]][sprite[23]+yl])) {
				return (yl-1)*tileHeight+sprite[21];
			}
			yl++;
		}
		return ydist;
	}

	private void collectItems(short[] sprite) {
		if (items!=null) {
			layoutItem(sprite,0,0,0,false);
			// Walks backwards because matched items are removed during the loop.
			for (int i=items.size()-1;i>=0;i--) {
				short[] item=(short[]) items.elementAt(i);
				layoutItem(item,0,0,0,false);
				if (overlaps(sprite,item)) {
					applyItem(item[4],sprite);
					pickupEffect=canvas.createEffect(0,0,27,18,1,0,-1,0);
					items.removeElementAt(i);
				}
			}
		}
	}

	// applies a picked-up item's bonus and sets the text shown for it
	private void applyItem(int kind,short[] sprite) {
		switch (kind) {
		case 0:
			sprite[36]+=250;
			// Health is capped at slot 37 and slot 34 at slot 67. Attack, defence and both caps
			// are not limited.
			if (sprite[36]>=sprite[37]) {
				sprite[36]=sprite[37];
			}
			pickupText="\u751f\u547d+250";
			return;
		case 1:
			sprite[36]+=800;
			if (sprite[36]>=sprite[37]) {
				sprite[36]=sprite[37];
			}
			pickupText="\u751f\u547d+800";
			return;
		case 2:
			sprite[34]+=200;
			if (sprite[34]>=sprite[67]) {
				sprite[34]=sprite[67];
			}
			pickupText="\u9b54\u6cd5+200";
			return;
		case 3:
			sprite[34]+=500;
			if (sprite[34]>=sprite[67]) {
				sprite[34]=sprite[67];
			}
			pickupText="\u9b54\u6cd5+500";
			return;
		case 4:
			sprite[55]++;
			pickupText="\u653b\u51fb\u529b+1";
			return;
		case 5:
			sprite[55]+=2;
			pickupText="\u653b\u51fb\u529b+2";
			return;
		case 6:
			sprite[56]++;
			pickupText="\u9632\u5fa1\u529b+1";
			return;
		case 7:
			sprite[56]+=2;
			pickupText="\u9632\u5fa1\u529b+2";
			return;
		case 8:
			sprite[37]+=100;
			pickupText="\u751f\u547d\u4e0a\u9650+100";
			return;
		case 9:
			sprite[67]+=100;
			pickupText="\u9b54\u6cd5\u4e0a\u9650+100";
			return;
		// An unknown kind changes nothing, and pickupText keeps its previous value.
		default:
			return;
		}
	}

	// with a 7 in 10 chance drops a random item where the sprite stands
	private void dropItem(short[] sprite) {
		int chance=sRandom(10);
		int kind=0;
		if (chance<7) {
			short x=sprite[1];
			short y=sprite[2];
			try {
				// The bands sum to 100: kinds 0 and 2 get 20 each, kinds 4, 6, 8 and 9 get 10
				// each, and kinds 1, 3, 5 and 7 get 5 each.
				int roll=sRandom(100);
				if (roll<20) {
					kind=0;
				}
				else if (roll<25) {
					kind=1;
				}
				else if (roll<45) {
					kind=2;
				}
				else if (roll<50) {
					kind=3;
				}
				else if (roll<60) {
					kind=4;
				}
				else if (roll<65) {
					kind=5;
				}
				else if (roll<75) {
					kind=6;
				}
				else if (roll<80) {
					kind=7;
				}
				else if (roll<90) {
					kind=8;
				}
				else if (roll<100) {
					kind=9;
				}
				short[] item=canvas.createSprite(x,y,24,kind,1,0,-1,0,4);
				items.addElement(item);
				return;
			}
			catch (Exception e) {
				return;
			}
		}
	}

	private void updateCombat(short[] attacker,int originalX) {
		if (GameCanvasBase.gameState!=1) {
			return;
		}
		layoutItem(attacker,originalX,0,0,true);
		// Walks backwards because the attacker itself may be removed. Every removal is followed by
		// a return, so the loop never continues with a removed attacker.
		for (int i=actors.size()-1;i>=0;i--) {
			short[] target=(short[]) actors.elementAt(i);
			// Types 25, 26 and 28 are never hit. Type 6 in state 4 is skipped as well.
			if (target!=null && target[24]<=7
					&& target[62]!=attacker[62]
					&& (target[24]!=6||target[26]!=4)
					&& target[24]!=25 && target[24]!=26
					&& target[24]!=28){
				layoutItem(target,0,0,0,true);
				if (overlaps(target, attacker)){
					if(shouldAttack(target, attacker))
						applyDamage(target, computeDamage(attacker, target, attacker[54]));
					target[63]=attacker[64];
					syncStatusSprite(target);
					// A defeated target ends processing for this frame, and later actors are not
					// checked.
					if (target[36]<=0) {
						target[26]=maxHealthOf(target);
						return;
					}
					nudgeTowards(attacker, target);
					if (target[24]==7) {
						if (target[26]==4 || target[26]==5) {
							if (attacker[24]==25) {
								actors.removeElement(attacker);
								return;
							}
							if (attacker[24]!=26 && attacker[24]!=27) {
								if (attacker[24]==28) {
									actors.removeElement(attacker);
								}
								return;
							}
							// Against a target blocking in state 4 or 5, types 26 and 27 turn
							// around with slot 29 reset instead of being removed.
							attacker[25]=attacker[25]==0?(short)1:(short)0;
							attacker[29]=0;
							return;
						}
					}
					else if (target[24]==6){
						if (target[26]==4) {
							continue;
						}
					}
					else if (target[24]==5 && (target[26]==5||target[26]==8)) {
						if (attacker[24]==25) {
							actors.removeElement(attacker);
							return;
						}
						if (attacker[24]!=26 && attacker[24]!=27) {
							if (attacker[24]==28) {
								actors.removeElement(attacker);
							}
							return;
						}
						attacker[25]=attacker[25]==0?(short)1:(short)0;
						attacker[29]=0;
						return;
					}

					// When the roll succeeds, slot 35 takes column 3 of stateTable for this
					// attacker type and level.
					if (rollChance(attacker[24], attacker[54])) {
						target[35]=(short) stateTable[attacker[24]][attacker[54]][3];
						target[26]=getAttackState(target);
					}
					else if (target[24]==6) {
						if (target[26]!=4)
							target[26]=3;
					}
					else if (target[24]==7) {
						target[26]=3;
					}
					else if (target[24]!=5) {
						target[26]=3;
					}
					if (attacker[24]==28
							||attacker[24]==25
							||attacker[24]==26
							||attacker[24]==27) {
						actors.removeElement(attacker);
						return;
					}
				}
			}
		}
	}

	private static int computeDamage(short[] attacker,short[] defender,int attackLevel) {
		int base=stateTable[attacker[24]][attackLevel][0];
		// Integer division truncates. With base 100, attack 5 and defence 0, the result is
		// 100*25/20 = 125. With defence 30 it is 100*25/50 = 50.
		return base*(attacker[55]+20)/(defender[56]+20);
	}

	/**
	 * This returns a state id, not a health value: 7 for types 0..5, 12 for types 6 and 7, and 0
	 * otherwise. applyDamage stores it in slot 26 when health reaches 0.
	 */
	private static short maxHealthOf(short[] sprite) {
		int state=0;
		switch (sprite[24]) {
		case 0:state=7;break;
		case 1:state=7;break;
		case 2:state=7;break;
		case 3:state=7;break;
		case 4:state=7;break;
		case 5:state=7;break;
		case 6:state=12;break;
		case 7:state=12;break;
		default:break;
		}
		return (short)state;
	}

	private void pushNeighbors(short[] sprite,int originalX,int size){
		if (GameCanvasBase.gameState!=1) {
			return;
		}
		layoutItem(sprite,originalX,0,0,true);
		for (int i=actors.size()-1;i>=0;i--) {
			short[] target=(short[]) actors.elementAt(i);
			if (target!=null && target[24]<=7
					&& target[62]!=sprite[62]
					&&(target[24]!=6||target[26]!=4)){
				layoutItem(target,0,0,0,true);
				if (overlaps(target, sprite)) {
					if(shouldAttack(target, sprite))
						applyDamage(target, computeDamage(sprite, target, sprite[54]));
					target[63]=sprite[64];
					syncStatusSprite(target);
					if (target[36]<=0) {
						target[26]=maxHealthOf(target);
						return;
					}
					// A size of -1 deals damage only and never pushes.
					if(size!=-1){
						// Only targets with slot 32 at 0 are pushed. The others are nudged
						// instead.
						if (target[32]==0) {
							int sourceDx=target[1]-size;
							if (sprite[25]==1) {
								if (sourceDx>0 || target[1]<sprite[1]) {
									return;
								}
								if (target[25]==1) {
									sourceDx=-sourceDx;
								}
								tryMoveSprite(target,sourceDx,0,true);
							}
							else {
								if (sourceDx<0 || target[1]>sprite[1]) {
									return;
								}
								if (target[25]==0) {
									sourceDx=-sourceDx;
								}
								tryMoveSprite(target,-sourceDx,0,true);
							}
						}
						else {
							nudgeTowards(sprite, target);
						}
					}
				}
			}
		}
	}
}
