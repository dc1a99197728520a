/*
 * Singleton pool of up to MAX_BONUSES falling pickups. It is created by CreateInstance after
 * Resources.sprBonuses is loaded and dropped by ReleaseInstance. A slot is free when its x is
 * INT_NULL: createBonus claims a free slot, update moves active bonuses down and tests them
 * against Robot.sInstance, and paint draws each one using its type as the sprite frame. A pickup
 * applies its effect to GameStateCommon.sInstance and frees the slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Bonuses
{
	//singleton
	public static Bonuses  sInstance = null;

	static final int MAX_BONUSES = 10;
	/**
	 * Pixels added to each active bonus's y on every update.
	 */
	static final int SPEED_BONUS = 4;
	/**
	 * Bonus types also serve as frame indices into Resources.sprBonuses.
	 */
	public static final int BONUS_GEARS_SPEED =  0;
	public static final int BONUS_ARMS_SPEED  =  1;
	public static final int BONUS_BATTERY     =  2;
	public static final int BONUS_POWER_UP    =  3;
	public static final int BONUS_TIME        =  4;

	private int  [] iaBonusX;
	private int  [] iaBonusY;
	private int  [] iaBonusType;

	public int iBonusWidth;

	public static Bonuses CreateInstance()
	{
		if (sInstance != null)
			return sInstance;

		sInstance = new Bonuses();

		return sInstance;
	}

	public static void ReleaseInstance()
	{
		if (sInstance == null)
			return;

		sInstance.release();

		sInstance = null;

		System.gc();
	}

	Bonuses()
	{
		Debug.traceIn("> Bonuses.Bonuses()");
		iaBonusX = new int[MAX_BONUSES];
		iaBonusY = new int[MAX_BONUSES];
		iaBonusType = new int[MAX_BONUSES];

		iBonusWidth = Resources.sprBonuses.getWidth();

		reset();
		Debug.traceOut("< Bonuses.Bonuses()");
	}

	public void reset()
	{
		Debug.traceIn("> Bonuses.reset()");
		// Only x is cleared; a free slot's y and type are ignored until createBonus overwrites
		// them.
		for (int i=iaBonusX.length-1;i>=0;i--)
			iaBonusX[i] = Arrays.INT_NULL;

		Debug.traceOut("< Bonuses.reset()");
	}

	public void release()
	{
		Debug.traceIn("> Bonuses.release()");
		iaBonusX = null;
		iaBonusY = null;
		iaBonusType = null;

		System.gc();
		Debug.traceOut("< Bonuses.release()");
	}

	public int createBonus(int iPosX, int iPosY, int iType)
	{
		Debug.traceIn("> Bonuses.createBonus("+iPosX+","+iPosY+","+iType+")");
		// Scans from the highest slot down. Returns the slot used, or -1 when all slots are
		// active, in which case no bonus is created.
		for (int i=iaBonusX.length-1;i>=0;i--)
			if (iaBonusX[i] == Arrays.INT_NULL)
			{
				iaBonusX[i] = iPosX;
				iaBonusY[i] = iPosY;
				iaBonusType[i] = iType;
				Debug.traceOut("< Bonuses.createBonus() returns "+i);
				return i;
			}

		Debug.traceOut("< Bonuses.createBonus() returns -1");

		return -1;
	}

	public void update()
	{
		final Robot robot = Robot.sInstance;
		final int iRobotPosY = robot.iPosY;
		final int  iRobotPosX = robot.getPosX();

		for (int i=iaBonusX.length-1;i>=0;i--)
		{
			if (iaBonusX[i] != Arrays.INT_NULL)
			{
				iaBonusY[i] += SPEED_BONUS;

				//not yet at the robot's height
				if (iaBonusY[i] < iRobotPosY) continue;

				// Bonuses that fall past Defines.HEIGHT are freed without any effect.
				if (iaBonusY[i] > Defines.HEIGHT)
				{
					iaBonusX[i] = Arrays.INT_NULL;
					continue;
				}

				//check if we take this bonus
				if (  (iaBonusX[i] <= (iRobotPosX + Robot.WIDTH_ROBOT)) &&
					  ((iaBonusX[i]+iBonusWidth) >= iRobotPosX)
				   )
				{
					//we take the bonus => check bonus type and apply it
					final GameStateCommon gssCommon = GameStateCommon.sInstance;

					// Reached only while the bonus y lies between the robot's y and
					// Defines.HEIGHT, and when the bonus x lies in robotX - iBonusWidth through
					// robotX + WIDTH_ROBOT; a bonus that misses keeps being tested on each update
					// as it falls.
					gssCommon.bonusTakenTime = 40;

					X.soundManager.Play(X.SOUND_BONUS_ID, 1);

					// Speed bonuses add to the current speed on every pickup, while their timers
					// are reset to 400 rather than extended; the battery is refilled to 100. A
					// type with no case still plays the sound and is consumed.
					switch(iaBonusType[i])
					{
						case BONUS_GEARS_SPEED:
							gssCommon.iGearsSpeed += 50;
							gssCommon.iBonusGearsSpeedTime = 400;
						break;
						case BONUS_ARMS_SPEED:
							gssCommon.iArmsSpeed += 16;
							gssCommon.iBonusArmsSpeedTime = 400;
						break;
						case BONUS_BATTERY:
							gssCommon.iBatteryPower = 100;
							break;
						case BONUS_POWER_UP:
							gssCommon.iBonusPowerUpTime = 400;
							break;
						case BONUS_TIME:
							gssCommon.iBonusNoBlockTime = 400;
							break;
					}

					iaBonusX[i] = Arrays.INT_NULL;
				}
			}
		}
	}

	public void paint(Graphics g)
	{
		final Sprite spr = Resources.sprBonuses;
		for (int i=iaBonusX.length-1;i>=0;i--)
		{
			if (iaBonusX[i] != Arrays.INT_NULL)
			{
				spr.setPosition(iaBonusX[i], iaBonusY[i]);
				spr.setFrame(iaBonusType[i]);
				spr.paint(g);
			}
		}
	}
}
