/*
 * Quick-game rule tests on the running MIDlet. The first test drives the game with keys and waits
 * for the frame loop. The rest hold the canvas lock, lay out cells on an emptied board, set Keys
 * flags or drop a held block with manipulateBlocks, and step the level with update or settle. Rows
 * count from the bottom, so row 9 is the top, and E marks an empty cell.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickGameTest extends Game
{
	static final int E = Arrays.INT_NULL;

	@Test
	public void quickGameFromMenuLiftsDropsAndScoresAMatch() throws Exception
	{
		Game.chooseMenu(MainCanvas.MENU_QUICK);
		Game.waitFor(() -> canvas.iState == MainCanvas.STATE_GAME);
		int[][] rows;
		synchronized (canvas)
		{
			assertEquals(0, Level.sInstance.gssCommon.iLevel);
			rows = Game.emptyBoard();
			// the UFO starts over column 3: lift its top animal (colour 1) onto three of colour 1
			rows[0][3] = 0;
			rows[1][3] = 1;
			rows[0][4] = rows[1][4] = rows[2][4] = 1;
		}
		Game.action(canvas, Canvas.FIRE);
		// The lift is done once the UFO holds one block, and its cell in column 3 is then empty.
		Game.waitFor(() -> Arrays.intsInArray(Blocks.sInstance.iaPickedBlocks) == 1);
		assertEquals(E, rows[1][3]);
		Game.action(canvas, Canvas.RIGHT);
		Game.action(canvas, Canvas.FIRE);
		Game.waitFor(() -> Level.sInstance.gssCommon.iScore > 0);
		// Dropped on column 4, the block makes four ones in a column, scoring 4, and column 3
		// keeps its 0.
		assertEquals(4, Level.sInstance.gssCommon.iScore);
		assertEquals(E, rows[0][4]);
		assertEquals(0, rows[0][3]);
	}

	@Test
	public void theRayLiftsTheTopRunAndDropsOnlyWhereThereIsRoom() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			final Blocks blocks = Blocks.sInstance;
			final int[][] rows = Game.emptyBoard();
			// Column 3 is a 2 under two ones, and column 4 is full from row 0 to row 8 with no run
			// of three.
			rows[0][3] = 2;
			rows[1][3] = rows[2][3] = 1;
			for (int row = 0; row < 9; row++)
				rows[row][4] = 3 + row % 2;

			Keys.fire = true;
			// With fire set, a hundred frames lift both ones, the top run of one colour, and leave
			// the 2.
			Game.settle(level);
			assertEquals(2, Arrays.intsInArray(blocks.iaPickedBlocks));
			assertEquals(2, rows[0][3]);
			assertEquals(E, rows[1][3]);

			// column 4 is filled up to row 8: two more do not fit, so the ray comes back still holding
			Keys.right = true;
			Game.settle(level);
			Keys.fire = true;
			Game.settle(level);
			assertFalse(blocks.canDropBlocks(4));
			assertEquals(2, Arrays.intsInArray(blocks.iaPickedBlocks));
			assertEquals(E, rows[9][4]);

			// Column 5 is empty, so both blocks drop there, into rows 0 and 1.
			Keys.right = true;
			Game.settle(level);
			Keys.fire = true;
			Game.settle(level);
			assertEquals(0, Arrays.intsInArray(blocks.iaPickedBlocks));
			assertEquals(1, rows[0][5]);
			assertEquals(1, rows[1][5]);
		}
	}

	@Test
	public void aMatchOfSixScoresDoubleAndRaisesTheMultiplierUntilItsTimeRunsOut() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			final GameStateCommon gss = level.gssCommon;
			final int[][] rows = Game.emptyBoard();
			for (int col = 0; col < 5; col++)
				rows[0][col] = 2;
			final int iToNextLevel = gss.iBlocksToNextLev;

			// Row 0 holds five twos, and the held 2 dropped into column 5 makes six. This scores 6
			// * 2 = 12, takes 6 off the blocks to the next level, and raises the multiplier to 1.
			Arrays.addIntToArray(Blocks.sInstance.iaPickedBlocks, 2);
			Blocks.sInstance.manipulateBlocks(5);
			level.update();
			assertEquals(6 * 2, gss.iScore);
			assertEquals(iToNextLevel - 6, gss.iBlocksToNextLev);
			assertEquals(E, rows[0][5]);
			assertEquals(1, gss.iScoreMul);

			// After getMultiplierTime updates, the multiplier runs out back to 0.
			for (int i = 0; i < gss.getMultiplierTime(); i++)
				gss.updateMultiplier();
			assertEquals(0, gss.iScoreMul);
		}
	}

	@Test
	public void aChainMatchAfterTheBoardSettlesScoresTheCombo() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			final int[][] rows = Game.emptyBoard();
			// Row 0 is 6, three twos, 7; row 1 holds three fives over the twos, and a 2 sits on
			// the middle five.
			rows[0][0] = 6;
			rows[0][1] = rows[0][2] = rows[0][3] = 2;
			rows[0][4] = 7;
			rows[1][1] = rows[1][2] = rows[1][3] = 5;
			rows[2][2] = 2;

			// the fives go, the two above them falls among the other twos and they go too
			Arrays.addIntToArray(Blocks.sInstance.iaPickedBlocks, 5);
			Blocks.sInstance.manipulateBlocks(4);
			for (int i = 0; i < 100 && level.gssCommon.iBonusComboCnt < 2; i++)
				level.update();
			// the combo scores once, however long its explosion runs
			Game.settle(level);
			assertFalse((Boolean)Game.field(Blocks.sInstance, "bExplosion"));
			// The expected 28 is 4 for the fives, 2 * 10 for a combo count of 2, and 4 for the
			// twos.
			assertEquals(4 + 2 * 10 + 4, level.gssCommon.iScore);
			for (int col = 1; col < 4; col++)
				assertEquals(E, rows[0][col]);
		}
	}

	@Test
	public void rowColumnAndBombBonusesClearTheirCells() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			final Blocks blocks = Blocks.sInstance;
			int[][] rows = Game.emptyBoard();
			// Rows 0 and 1 alternate 0 and 1 across all 7 columns, with a hole at row 1, column 3,
			// where the row bonus lands; only row 1 is cleared.
			for (int col = 0; col < 7; col++)
				rows[0][col] = rows[1][col] = col % 2;
			rows[1][3] = E;
			Arrays.addIntToArray(blocks.iaPickedBlocks, blocks.BLOCK_BONUS_ROW);
			blocks.manipulateBlocks(3);
			Game.settle(level);
			for (int col = 0; col < 7; col++)
			{
				assertEquals(E, rows[1][col]);
				assertEquals(col % 2, rows[0][col]);
			}

			rows = Game.emptyBoard();
			// The column bonus on column 2 empties all ten of its rows and leaves column 3's 1 in
			// place.
			for (int row = 0; row < 5; row++)
				rows[row][2] = row % 2;
			rows[0][3] = 1;
			Arrays.addIntToArray(blocks.iaPickedBlocks, blocks.BLOCK_BONUS_COLUMN);
			blocks.manipulateBlocks(2);
			Game.settle(level);
			for (int row = 0; row < 10; row++)
				assertEquals(E, rows[row][2]);
			assertEquals(1, rows[0][3]);

			rows = Game.emptyBoard();
			for (int row = 0; row < 4; row++)
				for (int col = 0; col < 7; col++)
					rows[row][col] = (row + col) % 2;
			Arrays.addIntToArray(blocks.iaPickedBlocks, blocks.BLOCK_BONUS_BOMB);
			blocks.manipulateBlocks(3);
			Game.settle(level);
			// the bomb lands on row 4 and takes two below it and one to each side of the row below
			assertEquals(E, rows[2][3]);
			assertEquals(E, rows[3][2]);
			assertEquals(E, rows[3][4]);
			assertEquals(E, rows[3][3]);
			assertEquals(0, rows[1][3]);
			assertEquals(1, rows[1][2]);
		}
	}

	@Test
	public void anExtraBonusAnimalReleasesABonusThatTheUfoCatches() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			final GameStateCommon gss = level.gssCommon;
			final int[][] rows = Game.emptyBoard();
			// the extra bonus animal of colour 1 under the UFO, in a run of four ones
			rows[0][3] = Blocks.sInstance.BLOCK_BONUS_EXTRA + 1;
			rows[0][4] = rows[0][5] = 1;
			// A battery at 50 lets a battery bonus show as 100, and any one of the three effects
			// is accepted.
			gss.iBatteryPower = 50;
			Arrays.addIntToArray(Blocks.sInstance.iaPickedBlocks, 1);
			Blocks.sInstance.manipulateBlocks(6);
			level.update();
			assertTrue(gss.bonusTakenTime > 0);
			assertTrue(gss.iGearsSpeed > gss.iBaseGearsSpeed || gss.iArmsSpeed > gss.iBaseArmsSpeed || gss.iBatteryPower == 100);

			// a speed bonus ends by restoring the base speed
			gss.iGearsSpeed += 50;
			gss.iBonusGearsSpeedTime = 2;
			gss.iArmsSpeed += 16;
			gss.iBonusArmsSpeedTime = 2;
			// Each bonus time is 2, so two updates end both bonuses and restore the base speeds.
			gss.updateBonusesTime();
			gss.updateBonusesTime();
			assertEquals(gss.iBaseGearsSpeed, gss.iGearsSpeed);
			assertEquals(gss.iBaseArmsSpeed, gss.iArmsSpeed);
		}
	}

	@Test
	public void bonusBlocksOfEveryKindComeWithTheLevel() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			// At level 9, 400 draws must yield exactly these four kinds. Extra animals, which add
			// a colour to BLOCK_BONUS_EXTRA, count as one kind.
			level.gssCommon.iLevel = 9;
			final Set<Integer> kinds = new HashSet<Integer>();
			for (int i = 0; i < 400; i++)
			{
				final int iBlock = level.blocks_getBonusBlock();
				kinds.add(iBlock >= Blocks.sInstance.BLOCK_BONUS_EXTRA ? Blocks.sInstance.BLOCK_BONUS_EXTRA : iBlock);
			}
			assertEquals(new HashSet<Integer>(java.util.Arrays.asList(110, 120, 130, 200)), kinds);
		}
	}

	@Test
	public void keyZeroCallsTheNextDozersAtOnce() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			final Blocks blocks = Blocks.sInstance;
			Game.emptyBoard();
			// emptyBoard gave every dozer block 0 and a long wait. KEY_NUM0 zeroes column 2's wait
			// within one update and clears its flag, and the 0 then lands at row 0.
			blocks.iaNewBlocksTime[2] = 5000;
			canvas.keyPressed(Canvas.KEY_NUM0);
			level.update();
			assertFalse(Keys.key_num0);
			assertEquals(0, blocks.iaNewBlocksTime[2]);
			Game.settle(level);
			assertEquals(0, Game.rows()[0][2]);
		}
	}

	@Test
	public void aCompletedLevelGoesOnAndEveryFifthChangesTheStage() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			final GameStateCommon gss = level.gssCommon;
			Game.emptyBoard();
			gss.iBlocksToNextLev = 0;
			// With nothing left to clear, a tick completes level 0 and sets a new positive target
			// while the game state stays.
			canvas.tick();
			assertEquals(1, gss.iLevel);
			assertEquals(MainCanvas.STATE_GAME, canvas.iState);
			assertTrue(gss.iBlocksToNextLev > 0);

			final int iGears = gss.iBaseGearsSpeed;
			// Completing level 4 makes level 5, a fifth level. That brings stage 1, faster base
			// gears, and the stage screen with the big UFO sprite; the sprite is freed when the
			// screen ends, and the sky is loaded.
			gss.iLevel = 4;
			Game.emptyBoard();
			gss.iBlocksToNextLev = 0;
			canvas.tick();
			assertEquals(5, gss.iLevel);
			assertEquals(1, gss.iStage);
			assertTrue(gss.iBaseGearsSpeed > iGears);
			assertEquals(MainCanvas.STATE_STAGE, canvas.iState);
			assertNotNull(Resources.sprUfoBig);
			while (canvas.iState == MainCanvas.STATE_STAGE)
				canvas.tick();
			assertEquals(MainCanvas.STATE_GAME, canvas.iState);
			assertNull(Resources.sprUfoBig);
			assertNotNull(Resources.imgSky);
		}
	}

	@Test
	public void aColumnReachingTheTopEndsTheGameAndOpensTheNameEntry() throws Exception
	{
		synchronized (canvas)
		{
			final Level level = Game.newQuickGame();
			level.saveGame();
			level.gssCommon.iScore = 5000;
			// A block in the top row ends the game on the next tick: the level is released, the
			// quick save is deleted, and name entry opens for 5000 in the quick table.
			Game.emptyBoard()[9][0] = 1;
			canvas.tick();
			assertNull(Level.sInstance);
			assertFalse(Common.recordStoreExists(Level.RS_QUICK));
			assertEquals(ScoreCanvas.MODE_GET_NAME, canvas.scoreCanvas.getMode());
			assertEquals(Level.GAME_TYPE_QUICK, canvas.scoreCanvas.getActiveTable());
			canvas.hideScoreCanvas();
		}
	}
}
