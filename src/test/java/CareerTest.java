/*
 * Career-mode tests on the headless MIDlet that Game starts: choosing a map, finishing and saving
 * a level, resuming from the map or mid-level, the per-level board values, and losing. Where state
 * is set directly, the canvas lock is held so no frame runs between the steps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CareerTest extends Game
{
	@Test
	public void aCareerMapLevelIsPlayedSavedAndTheMapShownAgain() throws Exception
	{
		Game.chooseMenu(MainCanvas.MENU_CAREER);
		Game.waitFor(() -> canvas.iState == MainCanvas.STATE_MAP);
		assertNotNull(Resources.imgMapUfo);
		Game.action(canvas, Canvas.RIGHT);
		Game.action(canvas, Canvas.FIRE);
		final GameStateCareer gssCareer = Level.sInstance.gssCareer;
		// RIGHT moves the selection from map 0 to 1, and FIRE starts that map at level 1 and
		// releases the map image.
		assertEquals(1, gssCareer.iMapSelIdx);
		assertEquals(1, gssCareer.iMapLevel[1]);
		assertNull(Resources.imgMapUfo);
		Game.waitFor(() -> canvas.iState == MainCanvas.STATE_GAME);
		assertEquals(1, Level.sInstance.gssCommon.iStage);

		synchronized (canvas)
		{
			Game.emptyBoard();
			// With no blocks left to clear on an empty board, the level is complete.
			Level.sInstance.gssCommon.iBlocksToNextLev = 0;
		}
		Game.waitFor(() -> canvas.iState == MainCanvas.STATE_MAP);
		assertTrue(Common.recordStoreExists(Level.RS_CAREER));

		// the saved career goes on from its map
		synchronized (canvas)
		{
			canvas.pauseGame();
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			assertEquals(MainCanvas.STATE_MAP, canvas.iState);
			assertEquals(1, Level.sInstance.gssCareer.iMapLevel[1]);
			assertEquals(1, Level.sInstance.gssCareer.iMapSelIdx);

			// a career left during a level goes on in that level
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
			// FIRE on the map raised map 1 to level 2, and resuming must restore this state byte
			// for byte.
			final byte[] before = SaveGameTest.state(Level.sInstance);
			canvas.keyPressed(MainCanvas.KEY_SOFT_LEFT);
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			assertEquals(MainCanvas.STATE_GAME, canvas.iState);
			assertArrayEquals(before, SaveGameTest.state(Level.sInstance));
			assertArrayEquals(new int[] { 0, 2, 0 }, Level.sInstance.gssCareer.iMapLevel);

			// a new career left at its map is not saved
			Level.deleteCareer();
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			canvas.keyPressed(MainCanvas.KEY_SOFT_LEFT);
			assertFalse(Common.recordStoreExists(Level.RS_CAREER));
		}
	}

	@Test
	public void theMapLevelSetsRowsColoursAndBlockCount() throws Exception
	{
		synchronized (canvas)
		{
			Level.deleteCareer();
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			final Level level = Level.sInstance;
			final GameStateCareer gssCareer = level.gssCareer;
			gssCareer.iMapSelIdx = 2;
			gssCareer.iMapLevel[2] = 3;
			assertEquals(4, level.blocks_getInitialRowsCount());
			// Level 3 of map 2 gives 4 rows, 100 + 3 * 3 * 20 = 280 blocks and 4 colours.
			assertEquals(100 + 3 * 3 * 20, level.blocks_getBlocksToNextLevel());
			assertEquals(4, level.blocks_getLevelColors());
			gssCareer.iMapLevel[2] = 8;
			assertEquals(6, level.blocks_getInitialRowsCount());
			gssCareer.iMapLevel[2] = 30;
			assertEquals(7, level.blocks_getInitialRowsCount());
			assertEquals(8, level.blocks_getLevelColors());

			// the same map again is no new stage; another map is
			level.gssCommon.iStage = 2;
			// Choosing map 2 again raises its level from 30 to 31 and returns false, while map 0
			// returns true.
			assertFalse(level.nextLevelCareerGame(2));
			assertEquals(31, gssCareer.iMapLevel[2]);
			assertTrue(level.nextLevelCareerGame(0));
			assertEquals(0, level.gssCommon.iStage);
		}
	}

	@Test
	public void aLostCareerIsDeletedAndOpensTheCareerTable() throws Exception
	{
		synchronized (canvas)
		{
			Level.deleteCareer();
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
			Level.sInstance.saveGame();
			Level.sInstance.gssCommon.iScore = 3000;
			// A score of 3000 and a block in the top row make the next tick lose the game, which
			// deletes the save.
			Game.emptyBoard()[9][6] = 0;
			canvas.tick();
			assertFalse(Common.recordStoreExists(Level.RS_CAREER));
			assertEquals(Level.GAME_TYPE_CAREER, canvas.scoreCanvas.getActiveTable());
			assertEquals(ScoreCanvas.MODE_GET_NAME, canvas.scoreCanvas.getMode());
			canvas.hideScoreCanvas();
		}
	}
}
