import javax.microedition.lcdui.Graphics;

/**
 * The UFO over the seven columns: moves column to column on the left/right flags, and on fire
 * sends its ray down to the column's top, lifts or drops animals there and pulls the ray back.
 * The lifted animals hang under it.
 */
public class Robot
{
	public static Robot sInstance = null;

	public static int WIDTH_ROBOT = 0;

	public int iPosY = 0;

	/**
	 * Column 3 is the middle of seven.
	 */
	private int iCol = 3;
	private int iTargetCol = 3;
	private int iMoveX = 0;				//1/100 pixel from column iCol towards iTargetCol
	private int iRayLength = 0;
	private int iRayTarget = 0;
	private boolean bRayActive = false;
	private boolean bRayDown = false;
	private int iFrame = 0;

	public static Robot CreateInstance()
	{
		if (sInstance != null)
			return sInstance;

		sInstance = new Robot();

		return sInstance;
	}

	public static void ReleaseInstance()
	{
		if (sInstance == null)
			return;

		Resources.releaseRobotResources();
		sInstance = null;
	}

	Robot()
	{
		Debug.traceIn("> Robot.Robot()");
		Resources.loadUfoResources();
		WIDTH_ROBOT = Resources.sprUfoCocpit.getWidth();
		Debug.traceOut("< Robot.Robot()");
	}

	private int getColumnX(int iColumn)
	{
		final Blocks blocks = Blocks.sInstance;
		// Column's left edge plus half the spare width centres the UFO over the block.
		return Blocks.DSPY_BLOCK_X_SHIFT + iColumn * blocks.iBlockWidth + ((blocks.iBlockWidth - WIDTH_ROBOT) >> 1);
	}

	public int getPosX()
	{
		return getColumnX(iCol) + iMoveX / 100;
	}

	private int getRayTop()
	{
		// The ray starts just below the cockpit and rotator sprites.
		return iPosY + Resources.sprUfoCocpit.getHeight() + Resources.sprUfoRotator.getHeight();
	}

	public void update()
	{
		final Blocks blocks = Blocks.sInstance;
		final GameStateCommon gssCommon = GameStateCommon.sInstance;
		iFrame++;

		// While the ray is out the UFO neither moves nor reads keys.
		if (bRayActive)
		{
			if (bRayDown)
			{
				iRayLength += gssCommon.iArmsSpeed;
				if (iRayLength >= iRayTarget)
				{
					// Clamped, so the ray stops exactly at the target.
					iRayLength = iRayTarget;
					bRayDown = false;
					// Acts when nothing is held or the held animals may be dropped here; otherwise
					// the ray just returns.
					if (Arrays.intsInArray(blocks.iaPickedBlocks) == 0 || blocks.canDropBlocks(iCol))
						blocks.manipulateBlocks(iCol);
				}
			}
			else if ((iRayLength -= gssCommon.iArmsSpeed) <= 0)
			{
				iRayLength = 0;
				bRayActive = false;
			}
			return;
		}

		if (iTargetCol != iCol)
		{
			// Example: speed 400 and blocks 30 wide need 3000 hundredths, 8 frames per column.
			iMoveX += (iTargetCol > iCol) ? gssCommon.iGearsSpeed : -gssCommon.iGearsSpeed;
			if (Math.abs(iMoveX) >= blocks.iBlockWidth * 100)
			{
				// Arrival resets the offset, dropping any overshoot.
				iCol = iTargetCol;
				iMoveX = 0;
			}
			return;
		}

		// One key per idle frame, in the order left, right, fire; the others stay set for later
		// frames.
		if (Keys.left)
		{
			Keys.left = false;
			if (iCol > 0)
				iTargetCol = iCol - 1;
		}
		else if (Keys.right)
		{
			Keys.right = false;
			if (iCol < blocks.BLOCKS_IN_ROW - 1)
				iTargetCol = iCol + 1;
		}
		else if (Keys.fire)
		{
			Keys.fire = false;
			// The ray ends at the top of the column's top block, or one row higher while holding.
			iRayTarget = Defines.HEIGHT - blocks.getLastBlockPos(iCol) - blocks.iBlockHeight - blocks.getBlockHeightWShift() - getRayTop();
			bRayActive = true;
			bRayDown = true;
		}
	}

	public void paint(Graphics g)
	{
		final Blocks blocks = Blocks.sInstance;
		final int x = getPosX();
		final int iRayTop = getRayTop();

		if (iRayLength > 0)
		{
			// The clip cuts the last laser tile at the ray's length.
			g.setClip(0, iRayTop, Defines.WIDTH, iRayLength);
			Resources.sprUfoLaser.setFrame(iFrame % Resources.sprUfoLaser.getFrameSequenceLength());
			for (int y = 0; y < iRayLength; y += Resources.iLaserH)
			{
				Resources.sprUfoLaser.setPosition(x + ((WIDTH_ROBOT - Resources.iLaserW) >> 1), iRayTop + y);
				Resources.sprUfoLaser.paint(g);
			}
			g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
		}

		// The first lifted animal hangs lowest, as it lay in the column.
		final int iPicked = Arrays.intsInArray(blocks.iaPickedBlocks);
		for (int i = 0; i < iPicked; i++)
			blocks.paintBlock(g, Arrays.intInArray(blocks.iaPickedBlocks, i), x + ((WIDTH_ROBOT - blocks.iBlockWidth) >> 1),
					iRayTop + (iPicked - 1 - i) * blocks.getBlockHeightWShift(), false, false);

		Resources.sprUfoRotator.setFrame(iFrame % 5);
		Resources.sprUfoRotator.setPosition(x, iPosY + Resources.sprUfoCocpit.getHeight());
		Resources.sprUfoRotator.paint(g);

		// Five cockpit frames per stage, changing every 4 frames: stage 2 uses frames 10 to 14.
		Resources.sprUfoCocpit.setFrame(GameStateCommon.sInstance.iStage * 5 + (iFrame >> 2) % 5);
		Resources.sprUfoCocpit.setPosition(x, iPosY);
		Resources.sprUfoCocpit.paint(g);

		// A caught bonus flashes at the UFO while its time lasts.
		if (GameStateCommon.sInstance.bonusTakenTime > 0)
		{
			Resources.sprTakeBonus.setFrame(iFrame % Resources.sprTakeBonus.getFrameSequenceLength());
			Resources.sprTakeBonus.setPosition(x + ((WIDTH_ROBOT - Resources.sprTakeBonus.getWidth()) >> 1), iPosY);
			Resources.sprTakeBonus.paint(g);
		}
	}
}
