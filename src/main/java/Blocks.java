/*
 * Keeps a 10-by-7 grid of coloured blocks, with row 0 at the bottom of the drawn board, and runs
 * its per-frame logic, painting and save/restore through one shared instance. A player action on a
 * column goes through manipulateBlocks, which either lifts the top run of one colour into
 * iaPickedBlocks or drops the held blocks back; a same-colour flood fill then fills
 * iaStackedBlocks. update animates and destroys that group, lets gaps fall shut one step per
 * frame, re-tests the cells that moved, and slides waiting blocks into each column from the
 * bottom. Values from 100 up drive row, column and bomb clears, and paint and paintDeletingAnimals
 * draw everything from the same state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Blocks
{
	/**
	 * Created lazily by CreateInstance and cleared by ReleaseInstance; other code reads it
	 * directly.
	 */
	public static Blocks sInstance;
	
	/**
	 * Vertical offset used when painting incoming blocks; set per screen size by setRes.
	 */
	static int INCOMING_DIFF;
	
	/**
	 * Pixels taken off the block sprite height to get the step between rows, so drawn rows
	 * overlap; set by setRes.
	 */
	static int DSPY_BLOCK_Y_SHIFT;
	/**
	 * Left margin that centres the seven-column board; computed in loadResources.
	 */
	static int DSPY_BLOCK_X_SHIFT;
	
	/**
	 * Copied into iStackedBlockExplosionDelay whenever a new group is marked.
	 */
	final int DELAY_BLOCKS_EXPLOSION;
	/**
	 * Added to iaNewBlocksShift each frame while a block slides in; a full slide is ROWS_ON_SCREEN
	 * * 10 = 100, so 33 frames reach 99, the 34th reaches 102 and the next frame inserts the
	 * block.
	 */
	final int SPEED_BULDOZERS;
	
	final int ROWS_ON_SCREEN;
	final int BLOCKS_IN_ROW;
	
	final int BLOCK_BONUS_TIME;
	/**
	 * Exactly 110, 120 or 130 is a row, column or bomb piece; a value of BLOCK_BONUS_EXTRA or more
	 * is a plain colour plus 200, which getBrickVal strips so it still matches that colour.
	 */
	final int BLOCK_BONUS_ROW;
	final int BLOCK_BONUS_COLUMN;
	final int BLOCK_BONUS_BOMB;
	final int BLOCK_BONUS_EXTRA;
	
	/**
	 * One slot per cell: columns 0 and 1 hold the screen x and y of a vanishing block, column 2
	 * its value.
	 */
	private int [][] iaExplosionArr;
	
	/**
	 * Indexed [row][col]; row 0 is the bottom of the drawn board, where insertBlock pushes blocks
	 * in and towards which shakeBlocks lets blocks fall.
	 */
	private int[][] iaRows;
	
	/**
	 * Cells are stored as row * BLOCKS_IN_ROW + col; e.g. row 3, column 5 is 26, decoded as 26 / 7
	 * = 3 and 26 % 7 = 5.
	 */
	private int[] iaStackedBlocks;
	private int[] iaTestedBlocks;
	/**
	 * Cells that shakeBlocks moved a block into; checked for new groups once shaking stops.
	 */
	private int[] iaBouncedBlocks;

	/**
	 * Held block values in the order lifted, lowest row first; dropBlocks writes them back in that
	 * order. One column never holds more than ROWS_ON_SCREEN.
	 */
	public int[] iaPickedBlocks;
	
	/**
	 * Per column: the waiting block's value or INT_NULL; Time is its countdown, Shift its slide
	 * progress up to ROWS_ON_SCREEN * 10, Back the pusher's return slide after insertion.
	 */
	public int[] iaNewBlocks;
	public int[] iaNewBlocksTime;
	public int[] iaNewBlocksShift;
	public int[] iaNewBlocksBack;
	
	public int iBlockWidth;
	public int iBlockHeight;
	public int iAllBlocksWidth;
	private int iBoardTop;
	private int iBoardLeft;
	private int iGap;
	/**
	 * Highest row holding any block, kept by updateLastRow; 0 when only row 0 or nothing is
	 * filled.
	 */
	private int iLastRow;
	
	public int  iStackedBlocksCnt;
	private int iStackedBlockExplosionDelay;
	
	public boolean bShakeNeeded;
	/**
	 * When set, update clears the stacked group even if it is a single block and skips the shake
	 * afterwards.
	 */
	private boolean bOverScreen;
	/**
	 * True while the vanishing animation runs; it keeps update in its clearing branch and makes
	 * createExplosionArr return early.
	 */
	private boolean bExplosion;
	private boolean bHorizontalExplosion;
	
	/**
	 * Last y painted for an incoming block; isAddingRow reports whether it is non-zero.
	 */
	private int iMovingCordY;
	/**
	 * Falls by 20 per frame of an explosion and lifts the vanishing sprites.
	 */
	private int iDeletingPosY;
	
	private int iBonusFrameInc;
	private int iLevitationX;
	private int iLevitationInc;
	
	/**
	 * Repeated calls return the same object.
	 */
	public static Blocks CreateInstance()
	{
		if (sInstance != null)
			return sInstance;
		
		sInstance = new Blocks();
		
		return sInstance;
	}
	
	/**
	 * The next CreateInstance after this builds a fresh instance with empty arrays.
	 */
	public static void ReleaseInstance()
	{
		if (sInstance == null)
			return;
		
		sInstance.release();
		sInstance = null;
		
		System.gc();
	}

	public Blocks()
	{
		DELAY_BLOCKS_EXPLOSION = 12;
		SPEED_BULDOZERS = 3;
		
		ROWS_ON_SCREEN = 10;
		BLOCKS_IN_ROW = 7;
		
		BLOCK_BONUS_TIME   = 100;
		BLOCK_BONUS_ROW    = 110;
		BLOCK_BONUS_COLUMN = 120;
		BLOCK_BONUS_BOMB   = 130;
		BLOCK_BONUS_EXTRA  = 200;
		
		// One explosion slot per cell, 70 in all, so a full-board clear fits.
		iaExplosionArr = new int [ROWS_ON_SCREEN * BLOCKS_IN_ROW][3];
		
		iaRows = new int[ROWS_ON_SCREEN][BLOCKS_IN_ROW];
		
		iaStackedBlocks = new int[ROWS_ON_SCREEN * BLOCKS_IN_ROW]; 
		iaTestedBlocks  = new int[ROWS_ON_SCREEN * BLOCKS_IN_ROW]; 
		iaBouncedBlocks = new int[ROWS_ON_SCREEN * BLOCKS_IN_ROW];
		
		iaPickedBlocks = new int[ROWS_ON_SCREEN];
		
		iaNewBlocks      = new int [BLOCKS_IN_ROW]; 
		iaNewBlocksTime  = new int [BLOCKS_IN_ROW];
		iaNewBlocksShift = new int [BLOCKS_IN_ROW];
		iaNewBlocksBack  = new int [BLOCKS_IN_ROW];
		
		// Initialize animal animation
		bHorizontalExplosion = false;
		iMovingCordY = 0;
		iDeletingPosY = 0;
		
		// Bonus blocks support
		iBonusFrameInc = 0;
		
		iLevitationX = 0;
		iLevitationInc = 1;
	}
	
	/**
	 * Only the listed sizes set the two statics; any other size leaves them as they were, 0 before
	 * any call.
	 */
	public static void setRes(int width, int height)
	{
		if (width == 128 && height == 160)
		{
			DSPY_BLOCK_Y_SHIFT = 19;
			INCOMING_DIFF = +22;
		}
		if(width == 176 && height == 208)
		{
			DSPY_BLOCK_Y_SHIFT = 23;
			INCOMING_DIFF = +8;
		}
		if(width == 176 && height == 220)
		{
			DSPY_BLOCK_Y_SHIFT = 22;
			INCOMING_DIFF = +10;
		}
		if(width == 320 && height == 240)
		{
			DSPY_BLOCK_Y_SHIFT = 22;
			INCOMING_DIFF = -20;
		}
		if(width == 240 && height == 320)
		{
			DSPY_BLOCK_Y_SHIFT = 30;
			INCOMING_DIFF = +35;
		}
		if(width == 240 && height == 432)
		{
			DSPY_BLOCK_Y_SHIFT = 25;
			INCOMING_DIFF = +90;
		}
		if(width == 360 && height == 640)
		{
			DSPY_BLOCK_Y_SHIFT = 40;
			INCOMING_DIFF = +100;
		}
		if(width == 480 && height == 800)
		{
			DSPY_BLOCK_Y_SHIFT = 60;
			INCOMING_DIFF = +140;
		}
	}
	
	public void loadResources()
	{
		Debug.traceIn("> Blocks.loadResources()");
		
		// Load specified resources
		Resources.loadBlocksResources(GameStateCommon.sInstance.iStage);
		
		iBoardTop    = Resources.sprBlocks.getHeight();
		iBoardTop    = Resources.iRoofH;
		// Block size comes from the block sprite, so Resources must load first.
		iBlockWidth  = Resources.sprBlocks.getWidth();
		iBlockHeight = Resources.sprBlocks.getHeight();
		
		iBoardLeft   = 1;
		iGap         = 0;
		
		// Initialize level specific properties
		iAllBlocksWidth   = iBlockWidth * BLOCKS_IN_ROW;

		// E.g. a 240-pixel screen with 30-pixel blocks gives a 210-pixel board and (240 - 210) >>
		// 1 = 15 pixels of margin.
		DSPY_BLOCK_X_SHIFT = (Defines.WIDTH - iAllBlocksWidth) >> 1;
		
		Debug.traceOut("< Blocks.loadResources()");
	}
	
	public void release()
	{
		Debug.traceIn("> Blocks.release()");
		
		Resources.releaseBlocksResources();
		
		for (int i = iaRows.length - 1; i >= 0; i--)
			iaRows[i] = null;
		iaRows = null;
		
		iaStackedBlocks = null;
		
		iaTestedBlocks = null;
		
		iaBouncedBlocks = null;
		
		iaPickedBlocks = null;
		
		iaNewBlocks      = null;
		iaNewBlocksTime  = null;
		iaNewBlocksShift = null;
		iaNewBlocksBack  = null;
		
		Debug.traceOut("< Blocks.release()");
	}
	
	/**
	 * Fields are written in a fixed order that loadData reads back one for one, so both must
	 * change together. An IOException is printed and leaves the stream partly written.
	 */
	public void saveData(DataOutputStream data)
	{
		Debug.traceIn("> Blocks.saveData()");
		
		int iRow, iCol, i;
		int iTotalCnt = ROWS_ON_SCREEN * BLOCKS_IN_ROW;
		try
		{
			// Global save stuff
			for (iRow = 0; iRow < ROWS_ON_SCREEN; iRow++)
				for (iCol = 0; iCol < BLOCKS_IN_ROW; iCol++)
					data.writeInt(iaRows[iRow][iCol]);
			for (i = 0; i < iTotalCnt; i++)
				data.writeInt(iaStackedBlocks[i]);
			for (i = 0; i < iTotalCnt; i++)
				data.writeInt(iaTestedBlocks[i]);
			for (i = 0; i < iTotalCnt; i++)
				data.writeInt(iaBouncedBlocks[i]);
			for (i = 0; i < ROWS_ON_SCREEN; i++)
				data.writeInt(iaPickedBlocks[i]);
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				data.writeInt(iaNewBlocks[i]);
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				data.writeInt(iaNewBlocksTime[i]);
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				data.writeInt(iaNewBlocksShift[i]);
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				data.writeInt(iaNewBlocksBack[i]);
			
			data.writeInt(iStackedBlocksCnt);
			data.writeInt(iStackedBlockExplosionDelay);
			
			data.writeBoolean(bShakeNeeded);
			data.writeBoolean(bOverScreen);
			data.writeBoolean(bExplosion);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		Debug.traceOut("< Blocks.saveData()");
	}
	
	public void loadData(DataInputStream data)
	{
		Debug.traceIn("> Blocks.loadData()");
		
		int iRow, iCol, i;
		int iTotalCnt = ROWS_ON_SCREEN * BLOCKS_IN_ROW;

		// Resets flags and buffers that are not restored below; it needs Level.sInstance and its
		// random rows are then overwritten by the reads.
		initBlocks();

		try {
			for (iRow = 0; iRow < ROWS_ON_SCREEN; iRow++)
				for (iCol = 0; iCol < BLOCKS_IN_ROW; iCol++)
					iaRows[iRow][iCol] = data.readInt();
			for (i = 0; i < iTotalCnt; i++)
				iaStackedBlocks[i] = data.readInt();
			for (i = 0; i < iTotalCnt; i++)
				iaTestedBlocks[i] = data.readInt();
			for (i = 0; i < iTotalCnt; i++)
				iaBouncedBlocks[i] = data.readInt();
			for (i = 0; i < ROWS_ON_SCREEN; i++)
				iaPickedBlocks[i] = data.readInt();
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				iaNewBlocks[i] = data.readInt();
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				iaNewBlocksTime[i] = data.readInt();
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				iaNewBlocksShift[i] = data.readInt();
			for (i = 0; i < BLOCKS_IN_ROW; i++)
				iaNewBlocksBack[i] = data.readInt();
			
			iStackedBlocksCnt = data.readInt();
			iStackedBlockExplosionDelay = data.readInt();
			
			bShakeNeeded = data.readBoolean();
			bOverScreen = data.readBoolean();
			bExplosion = data.readBoolean();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// iLastRow is not saved, so it is rebuilt from the restored grid, even after a failed
		// read.
		updateLastRow();
		
		Debug.traceOut("< Blocks.loadData()");
	}
	
	public void resetExplosionArray()
	{	
		int iWholeArrLength = iaExplosionArr.length;
		for (int i = 0; i < iWholeArrLength; i++)
		{
			// Arrays.INT_NULL marks an empty cell or slot everywhere in this class. In the explosion
			// table, column 0 holding it means the slot is unused.
			iaExplosionArr[i][0] = Arrays.INT_NULL;
			iaExplosionArr[i][1] = Arrays.INT_NULL;
			iaExplosionArr[i][2] = Arrays.INT_NULL;
		}
	}
	
	/**
	 * Slot i receives the i-th stacked cell, with the same row y that paint uses: HEIGHT minus the
	 * row position, the block height and one row step. Callers that set bExplosion themselves must
	 * call this first, since the guard returns without copying. bExplosion becomes true only when
	 * at least one cell was copied.
	 */
	public void createExplosionArr(int[] arr) {
		
		if (bExplosion)
			return;
		
		resetExplosionArray();
		
		// Initialization for animal explosion
		int	iCnt = Arrays.intsInArray(arr);
		for (int i = 0; i < iCnt; i++)
		{	
			int iBlockVal = Arrays.intInArray(iaStackedBlocks, i);
			int	iRow = iBlockVal / BLOCKS_IN_ROW;
			int iCol = iBlockVal % BLOCKS_IN_ROW;

			int iPosX = getBlockPosX(iCol);
			int iPosY = Defines.HEIGHT - getBlockPosY(iRow) - iBlockHeight - getBlockHeightWShift();
			
			isLastRow(iRow,iCol);
			
			iaExplosionArr[i][0] = iPosX;
			iaExplosionArr[i][1] = iPosY;
			iaExplosionArr[i][2] = iaRows[iRow][iCol];
			
			bExplosion = true;
		}
	}
	
	public void updateExplosionFrame()
	{
		if (!bExplosion)
			return;
		
		// From 0 the offset first goes below -400 at -420 on the 21st frame, after which the table
		// and flags reset.
		if ((iDeletingPosY -= 20) < -400)
		{
			resetExplosionArray();
			iDeletingPosY = 0;
			bExplosion = false;	
			bHorizontalExplosion = false;
		}
	}

	/**
	 * Values of 100 or more are skipped, so bonus pieces vanish without the two-part animation.
	 */
	public void paintDeletingAnimals(Graphics g)
	{
		int iWholeLength = iaExplosionArr.length;
		for (int i = 0; i < iWholeLength; i++)
			if (iaExplosionArr[i][0] != Arrays.INT_NULL)
				if (iaExplosionArr[i][2] < 100)
					paintAnimalExplosion(iaExplosionArr[i][2], iaExplosionArr[i][0], iaExplosionArr[i][1], g);
	}
	
	public void update()
	{
		updateExplosionFrame();
		updateBonusFrame();
		
		// More than three stacked blocks make a match. A block dropped over the screen edge
		// (bOverScreen) clears even when only one is stacked, and a running explosion keeps this
		// branch active until it ends; only what is stacked is cleared and scored.
		if (iStackedBlocksCnt > 3 || (iStackedBlocksCnt > 0 && bOverScreen) || bExplosion)
		{
			// Before we delete stacked blocks, store their positions to array used for explosion.
			createExplosionArr(iaStackedBlocks);
			
			if (iStackedBlocksCnt > 0)
				destroyStackedBlocks();
			
			Arrays.resetIntsArray(iaStackedBlocks);
			iStackedBlocksCnt = 0;
			// After a normal clear the gaps must fall shut, so the following frames shake; a clear
			// caused by bOverScreen skips that.
			bShakeNeeded = !bOverScreen;
			bOverScreen = false;
			
			// Reset the array to prevent highlight  last row.
			Arrays.resetIntsArray(iaStackedBlocks);
			return;
		}
		
		// Moving counts pushers sliding back plus blocks sliding in; prepared counts every waiting
		// block. Both zero lets a fresh set be requested.
		int iCntMovingDozers = 0;
		int iCntPreparedDozers = 0;
		
		// Backward sliding of dozers.
		for (int i = iaNewBlocksBack.length - 1; i >= 0; i--)
		{
			if (iaNewBlocksBack[i] != Arrays.INT_NULL)
			{
				iCntMovingDozers++;
				// From 100 the return slide is at 4 after 16 frames and at -2 on the 17th, which
				// frees the column.
				iaNewBlocksBack[i] -= 6;
				if (iaNewBlocksBack[i] <= 0)
					iaNewBlocksBack[i] = Arrays.INT_NULL;
			}
		}
		
		// Check if user destroys blocks. Don't drop blocks if it's happening.
		boolean bDestroyingBlocks = iStackedBlocksCnt > 3 && iStackedBlockExplosionDelay > 0 || bShakeNeeded;
		
		// The test above parses as (more than 3 stacked and delay left) or shake pending; while it
		// holds, no waiting block counts down or slides.
		if (!bDestroyingBlocks)
		{
			//New blocks sliding to available position.
			for (int i = iaNewBlocks.length - 1; i >= 0; i--)
			{
				if (iaNewBlocks[i] != Arrays.INT_NULL)
				{
					iCntPreparedDozers++;
					if (iaNewBlocksTime[i] > 0)
					{
						// The countdown pauses while GameStateCommon's no-block bonus time is
						// non-zero.
						if (GameStateCommon.sInstance.iBonusNoBlockTime == 0)
							iaNewBlocksTime[i] -= MainCanvas.FRAME_TIME;
					}
					else
					{
						iCntMovingDozers++;
						
						// Slide the block in until it is fully shifted, then insert it.
						if (iaNewBlocksShift[i] < ROWS_ON_SCREEN * 10)
						{
							iaNewBlocksShift[i] += SPEED_BULDOZERS;
						}
						else
						{
							// The column moves up one row, so a block in the top row is
							// overwritten.
							insertBlock(i, iaNewBlocks[i]);
							
							iaNewBlocks[i] = Arrays.INT_NULL;
							iaNewBlocksShift[i] = 0;
							// The return slide counts as moving, so no new set is requested until
							// it ends.
							iaNewBlocksBack[i] = ROWS_ON_SCREEN * 10;
						}
					}
				}
			}
			
			// Update the topmost occupied row.
			updateLastRow();
			
			if (iCntPreparedDozers == 0 && iCntMovingDozers == 0)
			{
				Level.sInstance.blocks_initNewBlocks();
			}
		}
		
		// Wait for free bulldozers if player clicked.
		if (Keys.key_num0 && iCntMovingDozers == 0)
		{
			if (iCntPreparedDozers == 0)
			{
				Level.sInstance.blocks_initNewBlocks();
			}
		
			// The smallest remaining countdown is subtracted from every waiting block, e.g. 400,
			// 250 and 900 become 150, 0 and 650, so the second starts sliding next frame.
			int iMinTime = 100000;
			
			// Looking for smallest time.
			for (int i = iaNewBlocks.length - 1; i >= 0; i--)
			{
				if (iaNewBlocks[i] != Arrays.INT_NULL && iaNewBlocksTime[i] < iMinTime)
					iMinTime = iaNewBlocksTime[i];
			}
			
			// Reduce the time of all bulldozers by the smallest time.
			for (int i = iaNewBlocks.length - 1; i >= 0; i--)
			{
				if (iaNewBlocks[i] != Arrays.INT_NULL)
					iaNewBlocksTime[i] -= iMinTime;
			}
			
			Keys.key_num0 = false;
		}
		
		// Shake blocks. This must be after the blocks are compressed to avoid situation
		// in which the more than one empty cell have no block above.
		if (bShakeNeeded)
		{
			// Shake, shake blocks!
			bShakeNeeded = shakeBlocks();
			// shakeBlocks moves one column segment per call, so falling takes a frame per step and
			// the re-test below waits until nothing moves.
			if (bShakeNeeded)
				return;
			
			// Check if blocks are going to bounce.
			// Check if there are blocks to stack.
			int	len = Arrays.intsInArray(iaBouncedBlocks);
			// A recorded cell emptied since is skipped. Each fill starts from a cleared
			// iaTestedBlocks, and a group of more than 3 is added to iaStackedBlocks, where
			// several groups can gather for the next update to destroy.
			while (len > 0)
			{
				--len;
				
				int val = Arrays.popIntFromArray(iaBouncedBlocks, len);
				int iRow = val / BLOCKS_IN_ROW;
				int iCol = val % BLOCKS_IN_ROW;
				
				int iBlockVal = iaRows[iRow][iCol];
				if (iBlockVal == Arrays.INT_NULL )
					continue;
				
				Arrays.resetIntsArray(iaTestedBlocks);
				
				markBlocks(iaTestedBlocks, iRow, iCol);
				
				if (Arrays.intsInArray(iaTestedBlocks) > 3)
				{
					markBlocks(iaStackedBlocks, iRow, iCol);
					
					iStackedBlocksCnt = Arrays.intsInArray(iaStackedBlocks);
					
					iStackedBlockExplosionDelay = DELAY_BLOCKS_EXPLOSION;
				}
			}
		}
	}
	
	/**
	 * iBonusFrameInc >> 2 is 0 for 0..3 and 1 for 4..6, so bonus icons alternate two frames
	 * lasting four and three ticks.
	 */
	private void updateBonusFrame()
	{
		// Denotes which the frame shows up.
		if(++iBonusFrameInc >= 7)
			iBonusFrameInc = 0;
		
		// Levitating
		iLevitationX += iLevitationInc;
		// Starting at 0 with step 1 the value climbs to 4, flips, falls to -4 and flips again.
		if (Math.abs(iLevitationX) == 4)
			iLevitationInc *= -1;
	}
	
	private void resetRows()
	{
		Debug.traceIn("> Blocks.resetRows()");
		
		for (int i = 0; i < ROWS_ON_SCREEN; i++)
		{
			Arrays.resetIntsArray(iaRows[i]);
		}
		
		Debug.traceOut("< Blocks.resetRows()");
	}
	
	/**
	 * The first blocks_getInitialRowsCount() rows get random colours from Level; everything above
	 * is empty.
	 */
	public void initBlocks()
	{
		Debug.traceIn("> Blocks.initBlocks()");
		
		resetRows();
		
		int iRow, iCol;
		for (iRow = 0; iRow < Level.sInstance.blocks_getInitialRowsCount(); iRow++)
			for (iCol = 0; iCol < BLOCKS_IN_ROW; iCol++)
				iaRows[iRow][iCol] = Common.getRandomUInt(Level.sInstance.blocks_getLevelColors());
		
		bShakeNeeded = false;
		bOverScreen = false;
		bExplosion = false;
		
		Arrays.resetIntsArray(iaPickedBlocks);
		Arrays.resetIntsArray(iaStackedBlocks);
		Arrays.resetIntsArray(iaBouncedBlocks);
		Arrays.resetIntsArray(iaNewBlocks);
		Arrays.resetIntsArray(iaNewBlocksBack);
		
		updateLastRow();
		
		resetExplosionArray();
		
		Debug.traceOut("< Blocks.initBlocks()");
	}
	
	/**
	 * Takes the column first; anything off the grid reads as INT_NULL.
	 */
	public int getBlock(int col, int row)
	{
		if (col < 0)
			return Arrays.INT_NULL;
		if (col >= BLOCKS_IN_ROW)
			return Arrays.INT_NULL;
		if (row < 0)
			return Arrays.INT_NULL;
		if (row >= ROWS_ON_SCREEN)
			return Arrays.INT_NULL;
		
		return iaRows[row][col];
	}
	
	/**
	 * Returns iBoardTop plus row steps for the top of the column: the topmost block while holding
	 * blocks, else the lowest row of the topmost equal-value run; holding also adds one step. Only
	 * rows 0..8 are checked, so an empty or top-filled column returns the bare start.
	 */
	public int getLastBlockPos(int col)
	{
		int iLastBlock = Arrays.INT_NULL;
		int iLastRow = -1;
		boolean bDrop = Arrays.intsInArray(iaPickedBlocks) > 0;
		int iTop = iBoardTop;
		
		if (bDrop)
			iTop += getBlockHeightWShift();
		
		// Sweep all rows.
		for (int row = 0; row < ROWS_ON_SCREEN - 1; row++)
		{
			int iBlock = iaRows[row][col];
			if (iBlock != Arrays.INT_NULL)
			{
				if (bDrop || iLastBlock != iBlock)
				{
					iLastBlock = iBlock;
					iLastRow = row;
					// If next block on a row below is empty then
					// return cords of current block.
					if (iaRows[row + 1][col] == Arrays.INT_NULL)
						return iTop + row * getBlockHeightWShift();
				}
				else
				{
					if (iaRows[row + 1][col] == Arrays.INT_NULL)
						return iTop + iLastRow * getBlockHeightWShift();
				}
			}
		}

		return iTop;
	}
	
	public boolean isAnyLastRowOverMax()
	{
		return iLastRow >= ROWS_ON_SCREEN - 1;
	}
	
	/**
	 * Scans down from the top row and stops at the first occupied one; row 0 is never tested, so
	 * an empty board and one with only row 0 both give 0.
	 */
	private void updateLastRow()
	{
		iLastRow = 0;
		// Search through the levels and find the last row.
		for (int iRow = ROWS_ON_SCREEN - 1; iRow >= 1; iRow--)
		{
			for (int iCol = 0; iCol < BLOCKS_IN_ROW; iCol++)
			{
				int iTmpVal = iaRows[iRow][iCol];
				if (iTmpVal != Arrays.INT_NULL)
				{
					iLastRow = iRow;
					
					return;
				}
			}
		}
	}
	
	private void insertBlock(int iCol, int iBlock)
	{
		int iRow;
		// Shift the whole column.
		for (iRow = ROWS_ON_SCREEN - 1; iRow >= 1; iRow--)
			iaRows[iRow][iCol] = iaRows[iRow - 1][iCol];
		
		iaRows[0][iCol] = iBlock;
	}
	
	/**
	 * Scans rows 0..8 upward tracking runs of equal getBrickVal; at the block with an empty cell
	 * above, the whole run is lifted if the block continues one and the value is below 100, else
	 * that block alone. E.g. rows 0..3 holding 1, 2, 2, 2 lift rows 1..3. Raw values are kept, so
	 * 200-offset blocks keep their bonus; a column filled to the top row lifts nothing.
	 */
	private int pickBlocks(int col)
	{
		int iLastBlock = Arrays.INT_NULL;
		int iLastRow = -1;

		// Each pick restarts the combo count that destroyStackedBlocks builds up.
		Level.sInstance.gssCommon.iBonusComboCnt = 0;
		
		// Sweep all rows.
		for (int row = 0; row < ROWS_ON_SCREEN - 1; row++)
		{
			int iBlock = getBrickVal(row, col);
			if (iBlock != Arrays.INT_NULL)
			{
				if (iLastBlock == iBlock && iLastBlock < 100)
				{
					// If next block on a row below is empty then
					// pick up the current run of blocks.
					if (iaRows[row + 1][col] == Arrays.INT_NULL)
					{
						// Pickup all blocks between iLastRow and current row.
						for (int i = iLastRow; i <= row; i++)
						{
							Arrays.addIntToArray(iaPickedBlocks, iaRows[i][col]);
							iaRows[i][col] = Arrays.INT_NULL;
						}
					}
				}
				else
				{
					iLastBlock = iBlock;
					iLastRow = row;
					// If next block on a row below is empty then
					// pick up the current block.
					if (iaRows[row + 1][col] == Arrays.INT_NULL)
					{
						Arrays.addIntToArray(iaPickedBlocks, iaRows[row][col]);
						iaRows[row][col] = Arrays.INT_NULL;
					}
				}
			}
		}
		return Arrays.INT_NULL;
	}
	
	/**
	 * E.g. top block in row 6 with 3 held fills rows 7..9 and passes, while 4 held fail; an empty
	 * column always passes.
	 */
	public boolean canDropBlocks(int col)
	{
		int iPickedBlocksCnt = Arrays.intsInArray(iaPickedBlocks);
		
		// Sweep all rows.
		for (int row = ROWS_ON_SCREEN - 1; row >= 0; row--)
		{
			if (iaRows[row][col] != Arrays.INT_NULL)
			{
				if ((row + iPickedBlocksCnt) < ROWS_ON_SCREEN)
					return true;
				else
					return false;
			}
		}
		return true;
	}
	
	private boolean markedBlock(int[] iaBlocksBuffer, int row, int col)
	{
		return Arrays.arrayContainsInt(iaBlocksBuffer, row * BLOCKS_IN_ROW + col);
	}
	
	private void markBlock(int[] iaBlocksBuffer, int row, int col)
	{
		Debug.trace("Blocks.markBlock(" + row + "," + col + ") -> [" + iaRows[row][col] + "]");
		
		// Empty cells are never marked, so row, column and bomb patterns collect only existing
		// blocks.
		if (iaRows[row][col] == Arrays.INT_NULL)
			return;
		
		// Add tested block, but not twice.
		Arrays.addUniqueIntToArray(iaBlocksBuffer, row * BLOCKS_IN_ROW + col);
	}
	
	/**
	 * Marks the twelve cells within a combined horizontal and vertical distance of 2 from (row,
	 * col), not the centre, clipped at the board edges.
	 */
	private void markBomb(int[] iaBlocksBuffer, int row, int col)
	{
		Debug.traceIn("> Blocks.markBomb(" + row + "," + col + ")");
		
		if (row > 1)
			markBlock(iaBlocksBuffer, row - 2, col);
		
		if (row > 0)
		{
			markBlock(iaBlocksBuffer, row - 1, col);
			
			if (col > 0)
				markBlock(iaBlocksBuffer, row - 1, col - 1);
			
			if (col < BLOCKS_IN_ROW - 1)
				markBlock(iaBlocksBuffer, row - 1, col + 1);
		}
		
		if (row < ROWS_ON_SCREEN - 1)
		{
			markBlock(iaBlocksBuffer, row + 1, col);
			
			if (col > 0)
				markBlock(iaBlocksBuffer, row + 1, col - 1);
			
			if (col < BLOCKS_IN_ROW - 1)
				markBlock(iaBlocksBuffer, row + 1, col + 1);
		}
		
		if (row < ROWS_ON_SCREEN - 2)
		{
			markBlock(iaBlocksBuffer, row + 2, col);
		}
		
		if (col > 0)
			markBlock(iaBlocksBuffer, row, col - 1);
		
		if (col > 1)
			markBlock(iaBlocksBuffer, row, col - 2);
		
		if (col < BLOCKS_IN_ROW - 1)
			markBlock(iaBlocksBuffer, row, col + 1);

		if (col < BLOCKS_IN_ROW - 2)
			markBlock(iaBlocksBuffer, row, col + 2);
		
		Debug.traceOut("< Blocks.markBomb()");
	}
	
	private void markRow(int[] iaBlocksBuffer, int row)
	{
		Debug.traceIn("> Blocks.markRow(" + row + ")");
		
		for (int col = 0; col < BLOCKS_IN_ROW; col++)
		{
			markBlock(iaBlocksBuffer, row, col);
		}

		Debug.traceOut("< Blocks.markRow()");
	}
	
	private void markCol(int[] iaBlocksBuffer, int col)
	{
		Debug.traceIn("> Blocks.markCol(" + col + ")");
		
		for (int row = 0; row < ROWS_ON_SCREEN; row++)
		{
			markBlock(iaBlocksBuffer, row, col);
		}

		Debug.traceOut("< Blocks.markCol()");
	}
	
	/**
	 * Values below BLOCK_BONUS_EXTRA come back unchanged.
	 */
	private int getBrickVal(int iRow, int iCol)
	{
		int iRetVal = iaRows[iRow][iCol];
		if (iRetVal >= BLOCK_BONUS_EXTRA)
			iRetVal -= BLOCK_BONUS_EXTRA;
		
		return iRetVal;
	}
	
	/**
	 * Four-way recursive flood fill over equal getBrickVal; the markedBlock checks stop revisits,
	 * so at most 70 cells are visited.
	 */
	private void markBlocks(int[] iaBlocksBuffer, int row, int col)
	{
		int brickVal = getBrickVal(row, col);
		
		if(brickVal == Arrays.INT_NULL)
			return;
		
		// Add tested block, but not twice.
		Arrays.addUniqueIntToArray(iaBlocksBuffer, row * BLOCKS_IN_ROW + col);
		
		// Recursively mark all neighbours of the same colour.
		// Previous row.
		if (row > 0 && getBrickVal(row - 1, col) == brickVal && !markedBlock(iaBlocksBuffer, row - 1, col))
		{
			markBlocks(iaBlocksBuffer, row - 1, col);
		}
		// Next row.
		if (row < ROWS_ON_SCREEN - 1 && getBrickVal(row + 1, col) == brickVal && !markedBlock(iaBlocksBuffer, row + 1, col))
		{
			markBlocks(iaBlocksBuffer, row + 1, col);
		}
		// Previous column.
		if (col > 0 && getBrickVal(row, col - 1) == brickVal && !markedBlock(iaBlocksBuffer, row, col - 1))
		{
			markBlocks(iaBlocksBuffer, row, col - 1);
		}
		// Next column.
		if (col < BLOCKS_IN_ROW - 1 && getBrickVal(row, col + 1) == brickVal && !markedBlock(iaBlocksBuffer, row, col + 1))
		{
			markBlocks(iaBlocksBuffer, row, col + 1);
		}
	}
	
	private void createBlockExplosion(int xpos, int ypos)
	{
		
	}
	
	/**
	 * 200-offset blocks spawn a Bonuses pickup at grid-local coordinates (column and row times
	 * block size plus half a block); the first cleared cell's coordinates place the score labels.
	 */
	private void destroyStackedBlocks()
	{
		Debug.traceIn("> Blocks.destroyStackedBlocks()");
		// Kill them!
		int scoreCounter = 0;
		int	len = Arrays.intsInArray(iaStackedBlocks);
		
		int labelXpos = 0;
		int labelYpos = 0;
		boolean posAcquired = false;
		
		for (int i = 0; i < len; i++)
		{
			int val = Arrays.intInArray(iaStackedBlocks, i);
			int row = val / BLOCKS_IN_ROW;
			int col = val % BLOCKS_IN_ROW;
			
			if (iaRows[row][col] != Arrays.INT_NULL)
			{
				int xpos = col * iBlockWidth + iBlockWidth / 2;
				int ypos = row * iBlockHeight + iBlockHeight / 2;
				
				if (iaRows[row][col] >= BLOCK_BONUS_EXTRA)
				{
					Bonuses.sInstance.createBonus(xpos - Bonuses.sInstance.iBonusWidth / 2, ypos, Common.getRandomUInt(3));
				}
				
				iaRows[row][col] = Arrays.INT_NULL;
				
				// Add explosion effect.
				createBlockExplosion(xpos, ypos);
				
				if (!posAcquired)
				{
					labelXpos = xpos;
					labelYpos = ypos;
					
					posAcquired = true;
				}
				
				Level.sInstance.gssCommon.iBlocksToNextLev--;
				scoreCounter++;
			}
		}
		// Each call that clears anything is one combo step; from the second step 10 per step is
		// paid, 100 per step past five, e.g. step 3 pays 30 and step 6 pays 600.
		Level.sInstance.gssCommon.iBonusComboCnt += scoreCounter > 0 ? 1 : 0;
		
		Debug.trace("iComboCount = " + Level.sInstance.gssCommon.iBonusComboCnt);
		
		if (Level.sInstance.gssCommon.iBonusComboCnt > 1)
		{
			ScoreLabels.sInstance.createScoreLabelCombo(Level.sInstance.gssCommon.iBonusComboCnt);
			
			int iBase = 10;
			if (Level.sInstance.gssCommon.iBonusComboCnt > 5)
				iBase = 100;
			
			iBase *= Level.sInstance.gssCommon.iBonusComboCnt;
			
			Level.sInstance.incScore(iBase);
			ScoreLabels.sInstance.createScoreLabel(labelXpos, labelYpos, iBase);
		}
		
		// Apply multipliers
		int scoreInc = 1;
		// 10 or more blocks score ×5, 8–9 ×3, 6–7 ×2, else ×1, with longer vibration for larger
		// groups; e.g. 8 blocks at multiplier 2 give 2 × 8 × 3 = 48.
		if (scoreCounter >= 10)
		{
			scoreInc = 5;
			Vibrator.vibrate(300);
		}
		else if (scoreCounter >= 8)
		{
			scoreInc = 3;
			Vibrator.vibrate(200);
		}
		else if (scoreCounter >= 6)
		{
			scoreInc = 2;
			Vibrator.vibrate(150);
		}
		else
			Vibrator.vibrate(100);
		
		// Apply bonus multiplier
		int iScoreMul = GameStateCommon.sInstance.iScoreMul;
		if (iScoreMul <= 0)
			iScoreMul = 1;
		
		Level.sInstance.incScore(iScoreMul * scoreCounter * scoreInc);
		
		updateLastRow();
		
		if (iScoreMul > 1)
			ScoreLabels.sInstance.createScoreLabel(labelXpos, labelYpos,
					iScoreMul, scoreCounter * scoreInc);
		else
			ScoreLabels.sInstance.createScoreLabel(labelXpos, labelYpos,
					scoreCounter * scoreInc);

		Debug.traceOut("< Blocks.destroyStackedBlocks()");
	}
	
	/**
	 * Counts occupied cells of column col from row up to the top row.
	 */
	private int bricksBelow(int row, int col)
	{
		int cnt = 0;
		
		for (int i = row; i < ROWS_ON_SCREEN; i++)
		{
			if (iaRows[i][col] != Arrays.INT_NULL)
				cnt++;
		}
		return cnt;
	}
	
	/*
	 * Function compacts the first column found with an empty cell
	 * followed by blocks, moving those blocks one cell down.
	 * Returns true if a move has been performed; the caller calls it
	 * again until it returns false.
	 */
	private boolean shakeBlocks()
	{
		for (int i = 0; i < BLOCKS_IN_ROW; i++)
		{
			for (int ii = 0; ii < ROWS_ON_SCREEN; ii++)
			{
				if (iaRows[ii][i] == Arrays.INT_NULL)
					if (bricksBelow(ii + 1, i)  > 0)
					{
						// The gap's index is recorded because after the shift it holds the block
						// that fell into it.
						Arrays.addUniqueIntToArray(iaBouncedBlocks, ii * BLOCKS_IN_ROW + i);
						
						for (int iii = ii + 1; iii < ROWS_ON_SCREEN; iii++)
						{
							iaRows[iii-1][i] = iaRows[iii][i];
							iaRows[iii][i]   = Arrays.INT_NULL;
						}
						
						return true;
					}
			}
		}
		return false;
	}
	

	
	/**
	 * The loop finds the topmost block from the top row down; row -1 stands for an empty column,
	 * so blocks start at row 0. A single held row, column or bomb piece triggers its clear;
	 * otherwise blocks are written upward in held order and a flood fill from the lowest dropped
	 * cell fills iaStackedBlocks.
	 */
	private void dropBlocks(int col)
	{
		Debug.traceIn("> Blocks.dropBlocks()");

		Debug.trace("col = " + col);

		// Just find highest block and set blocks above it.
		for (int row = ROWS_ON_SCREEN - 1; row >= -1; row--)
		{
			int iBlock = Arrays.INT_NULL;
			
			if (row >= 0)
				iBlock = iaRows[row][col];

			if (iBlock == Arrays.INT_NULL && row >= 0)
				continue;
			
			int iPickedCount = Arrays.intsInArray(iaPickedBlocks);
			
			if (iPickedCount == 1)
			{
				int iPickedBlock = Arrays.intInArray(iaPickedBlocks, 0);
				
				// The row piece lands on the stack and its whole row, itself included, is marked.
				if (iPickedBlock == BLOCK_BONUS_ROW)
				{
					iaRows[row + 1][col] = iPickedBlock;

					Arrays.resetIntsArray(iaPickedBlocks);
					
					Arrays.resetIntsArray(iaStackedBlocks);
					markRow(iaStackedBlocks, row + 1);
					
					// Must precede setting bExplosion, or the call returns without copying.
					createExplosionArr(iaStackedBlocks);
					
					bExplosion = true;
					bHorizontalExplosion = true;
					
					X.soundManager.Play(X.SOUND_EXPLOSION_ID, 1);
					
					iStackedBlocksCnt = Arrays.intsInArray(iaStackedBlocks);
					iStackedBlockExplosionDelay = DELAY_BLOCKS_EXPLOSION;
					
					Debug.traceOut("< Blocks.dropBlocks() [row]");
					return;
				}
				if (iPickedBlock == BLOCK_BONUS_COLUMN)
				{
					iaRows[row + 1][col] = iPickedBlock;

					Arrays.resetIntsArray(iaPickedBlocks);
					
					Arrays.resetIntsArray(iaStackedBlocks);
					markCol(iaStackedBlocks, col);
					
					createExplosionArr(iaStackedBlocks);
					
					bExplosion = true;
					
					X.soundManager.Play(X.SOUND_EXPLOSION_ID, 1);
					
					iStackedBlocksCnt = Arrays.intsInArray(iaStackedBlocks);
					iStackedBlockExplosionDelay = DELAY_BLOCKS_EXPLOSION;
					
					Debug.traceOut("< Blocks.dropBlocks() [column]");
					return;
				}
				// The bomb is not written into the grid; only cells around its landing cell are
				// marked.
				if (iPickedBlock == BLOCK_BONUS_BOMB)
				{
					Arrays.resetIntsArray(iaPickedBlocks);
					
					Arrays.resetIntsArray(iaStackedBlocks);
					markBomb(iaStackedBlocks, row + 1, col);
					
					createExplosionArr(iaStackedBlocks);
					
					bExplosion = true;
					
					X.soundManager.Play(X.SOUND_EXPLOSION_ID, 1);
					
					iStackedBlocksCnt = Arrays.intsInArray(iaStackedBlocks);
					iStackedBlockExplosionDelay = DELAY_BLOCKS_EXPLOSION;
					
					Debug.traceOut("< Blocks.dropBlocks() [bomb]");
					return;
				}
			}
			// Held blocks beyond the top row are not written; canDropBlocks tells whether they all
			// fit.
			for (int i = row + 1; i < ROWS_ON_SCREEN; i++)
			{
				iaRows[i][col] = Arrays.intInArray(iaPickedBlocks, i - (row + 1));
			}
		
			Arrays.resetIntsArray(iaPickedBlocks);
			
			Arrays.resetIntsArray(iaStackedBlocks);
			markBlocks(iaStackedBlocks, row + 1, col);
			
			// The size is stored even when too small to clear; only a drop forming more than 3
			// raises the multiplier, not groups formed by falling.
			iStackedBlocksCnt = Arrays.intsInArray(iaStackedBlocks);
			iStackedBlockExplosionDelay = DELAY_BLOCKS_EXPLOSION;
			
			// Increase bonus multiplier.
			if (iStackedBlocksCnt > 3)
				GameStateCommon.sInstance.incMultiplier();
			
			Debug.traceOut("< Blocks.dropBlocks() [marked blocks]");
			return;
		}
		
		Debug.traceOut("< Blocks.dropBlocks()");
	}
	
	/**
	 * Holding blocks means drop, otherwise pick; iLastRow is refreshed either way.
	 */
	public void manipulateBlocks(int col)
	{
		Debug.traceIn("> Blocks.manipulateBlocks()");
		
		int iPickedBlocksCnt = Arrays.intsInArray(iaPickedBlocks);
		if (iPickedBlocksCnt > 0)
			dropBlocks(col);
		else
			pickBlocks(col);
		
		updateLastRow();
		
		Debug.traceOut("< Blocks.manipulateBlocks()");
	}
	
	public int getBlockHeightWShift()
	{
		return iBlockHeight - DSPY_BLOCK_Y_SHIFT;
	}

	private int getBlockPosX(int col)
	{
		return DSPY_BLOCK_X_SHIFT + col * (iBlockWidth + iGap);
	}
	
	private int getBlockPosY(int row)
	{
		return iBoardTop + row * getBlockHeightWShift();
	}

	/**
	 * True for any top-row cell, or an occupied cell with an empty cell above.
	 */
	private boolean isLastRow(int iRow, int iCol)
	{
		if (iRow == ROWS_ON_SCREEN - 1)
			return true;

		return iaRows[iRow][iCol] != Arrays.INT_NULL && iaRows[iRow + 1][iCol] == Arrays.INT_NULL;
	}
	
	/**
	 * Common.barValue maps slide progress against iBoardTop; the excess over iBoardTop minus one
	 * row step lifts the column, with random jitter, and a negative excess gives no lift.
	 */
	private int getColShift(int col)
	{
		int ypos = Common.barValue(iaNewBlocksShift[col], ROWS_ON_SCREEN * 10, iBoardTop);
		int iRetVal = ypos - (iBoardTop - getBlockHeightWShift());
		return iRetVal < 0 ? 0 : iRetVal + Common.getRandomInt(3);
	}
	
	/**
	 * Bonus icons use frame twice the kind index (bomb and extra 0, column 1, row 2) plus the
	 * animation phase; 200-offset blocks draw their plain colour first. bShadow adds the stage's
	 * shadow and floats icons 8 pixels up with the bob; bShake jitters plain blocks. Painting
	 * exceptions are only traced.
	 */
	public void paintBlock(Graphics g, int iBlock, int iPosX, int iPosY, boolean bShadow, boolean bShake)
	{
		int iBousFrame = 0;
		Sprite sprBonus = null;
		
		try {
		
			if (iBlock >= 100)
			{
				iBousFrame = 0;
				sprBonus = Resources.sprBonus;
				
				if(iBlock	 == BLOCK_BONUS_ROW)
				{
					iBousFrame = 2;
					sprBonus = Resources.sprBonus;
				}
				if(iBlock == BLOCK_BONUS_COLUMN)
				{
					iBousFrame = 1;
					sprBonus = Resources.sprBonus;
				}
				if(iBlock == BLOCK_BONUS_BOMB)
				{
					iBousFrame = 0;
					sprBonus = Resources.sprBonus;
				}
				if (iBlock >= BLOCK_BONUS_EXTRA)
				{
					iBousFrame = 0;
					sprBonus = Resources.sprBonus;
					
					Resources.sprBlocks.setFrame(iBlock - BLOCK_BONUS_EXTRA);
					Resources.sprBlocks.setPosition(iPosX, iPosY);
					Resources.sprBlocks.paint(g);
				}
				
				if (!bShadow)
				{
					sprBonus.setFrame(Math.abs(iBousFrame<<1) + (iBonusFrameInc >> 2));
					sprBonus.setPosition(iPosX, iPosY - 4);
					sprBonus.paint(g);
				}
				else
				{
					Resources.sprShadows.setFrame(GameStateCommon.sInstance.iStage);
					Resources.sprShadows.setPosition(iPosX, iPosY + Resources.sprBlocks.getHeight() - Resources.sprShadows.getHeight());
					Resources.sprShadows.paint(g);
					
					sprBonus.setFrame(Math.abs(iBousFrame<<1) + (iBonusFrameInc >> 2));
					sprBonus.setPosition(iPosX, iPosY - 8 + (iLevitationX>>1));
					sprBonus.paint(g);
				}
			}
			else
			{
				if (bShadow)
				{
					Resources.sprShadows.setFrame(GameStateCommon.sInstance.iStage);
					Resources.sprShadows.setPosition(iPosX, iPosY + Resources.sprBlocks.getHeight() - Resources.sprShadows.getHeight());
					Resources.sprShadows.paint(g);
				}
				
				if (bShake)
				{
					Resources.sprBlocks.setFrame(iBlock);
					Resources.sprBlocks.setPosition(iPosX + Common.getRandomInt(3), iPosY + Common.getRandomInt(3));
					Resources.sprBlocks.paint(g);
				}
				else
				{
					Resources.sprBlocks.setFrame(iBlock);
					Resources.sprBlocks.setPosition(iPosX, iPosY);
					Resources.sprBlocks.paint(g);
				}
			}
		}
		catch (Exception e)
		{
			Debug.trace("Blocks.paintBlock() exception -> iBlock = " + iBlock);
		}
	}
	
	/**
	 * Measured up from the bottom of the screen: board top plus ROWS_ON_SCREEN + 1 row steps.
	 */
	public int getTrasholdY()
	{
		return Defines.HEIGHT - iBoardTop - (ROWS_ON_SCREEN + 1) * getBlockHeightWShift();
	}
	
	public void paint(Graphics g)
	{
		// Paint blocks grid.
		int iNewPos = Defines.HEIGHT - iBoardTop  - iBlockHeight - ROWS_ON_SCREEN * getBlockHeightWShift();
		
		// The top row is drawn first at iNewPos, each lower row one step further down.
		int xpos = DSPY_BLOCK_X_SHIFT;
		int ypos = iNewPos;
		
		// Still blocks cube
		for (int row = ROWS_ON_SCREEN - 1; row >= 0; row--)
		{
			xpos = DSPY_BLOCK_X_SHIFT;
			for (int col = 0; col < BLOCKS_IN_ROW; col++)
			{
				int iBlock = iaRows[row][col];
				if (iBlock == Arrays.INT_NULL)
					xpos += iBlockWidth + iGap;
				else
				{
					// Blocks in row ROWS_ON_SCREEN - 2 are drawn jittered.
					paintBlock(g, iBlock, xpos, ypos - getColShift(col), true,
							(row == ROWS_ON_SCREEN - 2)); // Highlight block above last row.
					xpos += iBlockWidth + iGap;
				}
			}
			
			ypos += getBlockHeightWShift();
		}
		
		ypos = iNewPos;

		xpos = DSPY_BLOCK_X_SHIFT;
		
		// Incoming blocks.
		for (int col = 0; col < BLOCKS_IN_ROW; col++)
		{
			if (iaNewBlocks[col] == Arrays.INT_NULL)
				xpos += iBlockWidth + iGap;
			else
			{
				// Slide progress is mapped by Common.barValue against the top row's y less
				// INCOMING_DIFF and measured up from the screen bottom; a non-zero result also
				// jitters the block.
				int iYPos = Common.barValue(iaNewBlocksShift[col], ROWS_ON_SCREEN * 10, ypos - INCOMING_DIFF);
				
				iMovingCordY = iYPos;
				
				if (iYPos == 0)
					paintBlock(g, iaNewBlocks[col], xpos, Defines.HEIGHT - iYPos - iBlockHeight, true, false);
				if (iYPos != 0)
					paintBlock(g, iaNewBlocks[col], xpos, Defines.HEIGHT - iYPos - iBlockHeight + Common.getRandomInt(3), true, false);
										
				xpos += iBlockWidth + iGap;
			}
		}
	}
	
	public boolean isAddingRow()
	{
		return iMovingCordY != 0;
	}

	// Auxiliary method to paint blocks when vanish.
	public void paintAnimalExplosion(int idx, int x, int y, Graphics g)
	{
		// The second frame rises with iDeletingPosY and the first at 80% of it, e.g. at -200 they
		// sit 200 and 160 pixels above y.
		Resources.sprBlocksDeleting.setFrame(idx << 1);
		Resources.sprBlocksDeleting.setPosition(x, y + 80 * iDeletingPosY / 100);
		Resources.sprBlocksDeleting.paint(g);
		
		Resources.sprBlocksDeleting.setFrame((idx << 1) + 1);
		Resources.sprBlocksDeleting.setPosition(x, y + iDeletingPosY);
		Resources.sprBlocksDeleting.paint(g);
	}
}
