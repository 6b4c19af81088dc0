import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.GameDataLoader;

/** Loads the real /res/176x208.jMef through GameMapManager. */
public class MapDataTest implements GameDataLoader {
    String[][] texts;

    // What GameScreen.loadGameData reads: two header shorts (table count, 0), then the tables.
    public boolean loadGameData(DataInputStream dis) throws Exception {
        texts = new String[dis.readShort()][];
        dis.readShort();
        for (int i = 0; i < texts.length; i++) {
            texts[i] = GameMapManager.readStrings(dis);
        }
        return true;
    }

    @Test
    public void everyStageLoadsWithOneHeroStandingOnSolidGround() {
        GameMapManager m = new GameMapManager();
        m.setup(this, 0, 0, 176, 179, 24, 24, new int[] {8}, new int[] {8}, 0, -1, 6, 6);
        for (int s = 0; s < 42; s++) {
            assertTrue("stage " + s, m.loadStage("/res/176x208.jMef", s, 0));
            assertEquals(42, m.stageCount);
            assertTrue(m.mapPixelSize[0] >= 176 && m.mapPixelSize[1] >= 179);
            // loadLevel releases layers 0..4 and loadLayers reads 0..3: all five are type 4.
            for (int l = 0; l < 5; l++) {
                assertEquals(31, m.getImageIndex(l));
            }
            // Collision as loadLayers builds it from layer 1 (blocks mark (x, y + 1)).
            int[][] grid = new int[m.gridXCount][m.gridYCount];
            for (int i = 0; i < m.getLayerLength(1); i++) {
                int x = m.getLayerValue(1, i, 0), y = m.getLayerValue(1, i, 1) + 1, f = m.getLayerValue(1, i, 2) - 1;
                if (f < 6) {
                    grid[x][y] = 1;
                } else {
                    assertTrue(f == 6 || f == 8);
                    int top = f == 6 ? x + 1 : x - 2;
                    grid[f == 6 ? x : x - 1][y] = f;
                    grid[top][y - 2] = -f;
                    // The climb ends on the top cell; a platform goes on from there.
                    assertEquals(1, grid[f == 6 ? top + 1 : top - 1][y - 2]);
                }
            }
            int heroes = 0, ai = 0;
            short[][] rows = GameMapManager.stageData;
            for (int k = 0; k < rows.length; k++) {
                short[] r = rows[k];
                assertTrue(r.length >= 21 && r[17] < GameMapManager.spriteGlobalData.length);
                // An actor's feet rest on its cell (x, y + 1): solid or a stair cell.
                assertTrue("stage " + s + " row " + k, grid[r[15]][r[16] + 1] != 0);
                if (r[19] == 0) {
                    heroes++;
                    assertTrue(r[17] >= 5 && r[17] <= 7 && r[13] == 1);
                } else {
                    ai++;
                    assertTrue(r[0] < 7 && r[20] != 0);
                }
            }
            assertEquals("stage " + s, 1, heroes);
            assertTrue(ai > 0);
        }
        assertEquals(8, GameMapManager.spriteGlobalData[0][0]);
        assertEquals(3, GameMapManager.spriteGlobalData[6][0]);
        assertEquals(27, GameMapManager.spriteGlobalData[28][0]);
        // Text tables the code indexes.
        assertTrue(texts.length >= 50);
        for (int i = 0; i < texts.length; i++) {
            assertTrue("texts[" + i + "]", texts[i].length > 0);
        }
        assertTrue(texts[0].length > 25);
        assertEquals(10, texts[5].length);
        assertEquals(12, texts[6].length);
        assertEquals(3, texts[9].length);
        assertEquals(3, texts[10].length);
    }
}
