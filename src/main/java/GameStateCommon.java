/*
 * Holds one shared record of a running game's counters. initData sets up a fresh game,
 * resetOnLevelStart clears the per-level multiplier and bonus timers and puts both speeds back to
 * their bases, and the per-frame update calls count the timers down. Speed bonuses are the gap
 * between a current speed and its base, while upgradeRobotQuick raises base and current together.
 * saveData and loadData carry all nineteen fields as ints in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The state of a game shared by both modes: progress, score, multiplier, robot speeds and the
 * bonus timers (counted in frames).
 */
public class GameStateCommon
{
	public static GameStateCommon sInstance = null;

	static final int GEARS_SPEED_BASE = 400;		//1/100 pixel per frame
	static final int ARMS_SPEED_BASE = 24;			//pixels per frame
	static final int GEARS_SPEED_STAGE_INC = 100;
	static final int ARMS_SPEED_STAGE_INC = 8;
	static final int MULTIPLIER_TIME = 150;

	public int iLevel;
	public int iStage;
	public int iScore;
	public int iBlocksToNextLev;
	public int iBlocksToBonus;
	public int iNewRows;
	public int iBonusComboCnt;
	public int iScoreMul;
	public int iScoreMulTime;
	public int iBatteryPower;
	public int iBaseGearsSpeed;
	public int iBaseArmsSpeed;
	public int iGearsSpeed;
	public int iArmsSpeed;
	public int iBonusGearsSpeedTime;
	public int iBonusArmsSpeedTime;
	public int iBonusPowerUpTime;
	public int iBonusNoBlockTime;
	public int bonusTakenTime;

	public static GameStateCommon CreateInstance()
	{
		if (sInstance != null)
			return sInstance;

		sInstance = new GameStateCommon();

		return sInstance;
	}

	public static void ReleaseInstance()
	{
		sInstance = null;
	}

	public void initData()
	{
		Debug.traceIn("> GameStateCommon.initData()");
		iLevel = 0;
		iStage = 0;
		iScore = 0;
		iBatteryPower = 100;
		iBaseGearsSpeed = GEARS_SPEED_BASE;
		iBaseArmsSpeed = ARMS_SPEED_BASE;
		resetOnLevelStart();
		Debug.traceOut("< GameStateCommon.initData()");
	}

	public void resetOnLevelStart()
	{
		iNewRows = 0;
		iBonusComboCnt = 0;
		iScoreMul = 0;
		iScoreMulTime = 0;
		iGearsSpeed = iBaseGearsSpeed;
		iArmsSpeed = iBaseArmsSpeed;
		iBonusGearsSpeedTime = 0;
		iBonusArmsSpeedTime = 0;
		iBonusPowerUpTime = 0;
		iBonusNoBlockTime = 0;
		bonusTakenTime = 0;
		// Reads Level.sInstance, so a Level must already exist whenever this runs, including
		// through initData.
		iBlocksToBonus = Level.sInstance.blocks_getBlocksToBonus();
	}

	public void upgradeRobotQuick()
	{
		// Each call adds one stage step: after two upgrades from initData the gears base is 400 +
		// 2 * 100 = 600 and the arms base 24 + 2 * 8 = 40; the current speeds shift by the same
		// amount, so an active speed bonus keeps its margin.
		iBaseGearsSpeed += GEARS_SPEED_STAGE_INC;
		iBaseArmsSpeed += ARMS_SPEED_STAGE_INC;
		iGearsSpeed += GEARS_SPEED_STAGE_INC;
		iArmsSpeed += ARMS_SPEED_STAGE_INC;
	}

	public void incMultiplier()
	{
		iScoreMul++;
		// Each new step restarts the full window of 150 frames rather than adding to what is left.
		iScoreMulTime = getMultiplierTime();
	}

	public void updateMultiplier()
	{
		// The pre-decrement runs only while a multiplier is active: after incMultiplier, 150 calls
		// bring iScoreMulTime to 0, and the multiplier drops back to 0.
		if (iScoreMul > 0 && --iScoreMulTime <= 0)
		{
			iScoreMul = 0;
			iScoreMulTime = 0;
		}
	}

	public int getMultiplierTime()
	{
		return MULTIPLIER_TIME;
	}

	public void updateBonusesTime()
	{
		// The speed timers put the current speed back to its base on the frame they reach zero;
		// the other three timers only count down and stop at zero.
		if (iBonusGearsSpeedTime > 0 && --iBonusGearsSpeedTime == 0)
			iGearsSpeed = iBaseGearsSpeed;
		if (iBonusArmsSpeedTime > 0 && --iBonusArmsSpeedTime == 0)
			iArmsSpeed = iBaseArmsSpeed;
		if (iBonusPowerUpTime > 0)
			iBonusPowerUpTime--;
		if (iBonusNoBlockTime > 0)
			iBonusNoBlockTime--;
		if (bonusTakenTime > 0)
			bonusTakenTime--;
	}

	public void saveData(DataOutputStream data) throws IOException
	{
		// This order is the saved format; loadData mirrors it line for line, so a field added here
		// must be read at the same position there.
		data.writeInt(iLevel);
		data.writeInt(iStage);
		data.writeInt(iScore);
		data.writeInt(iBlocksToNextLev);
		data.writeInt(iBlocksToBonus);
		data.writeInt(iNewRows);
		data.writeInt(iBonusComboCnt);
		data.writeInt(iScoreMul);
		data.writeInt(iScoreMulTime);
		data.writeInt(iBatteryPower);
		data.writeInt(iBaseGearsSpeed);
		data.writeInt(iBaseArmsSpeed);
		data.writeInt(iGearsSpeed);
		data.writeInt(iArmsSpeed);
		data.writeInt(iBonusGearsSpeedTime);
		data.writeInt(iBonusArmsSpeedTime);
		data.writeInt(iBonusPowerUpTime);
		data.writeInt(iBonusNoBlockTime);
		data.writeInt(bonusTakenTime);
	}

	public void loadData(DataInputStream data) throws IOException
	{
		iLevel = data.readInt();
		iStage = data.readInt();
		iScore = data.readInt();
		iBlocksToNextLev = data.readInt();
		iBlocksToBonus = data.readInt();
		iNewRows = data.readInt();
		iBonusComboCnt = data.readInt();
		iScoreMul = data.readInt();
		iScoreMulTime = data.readInt();
		iBatteryPower = data.readInt();
		iBaseGearsSpeed = data.readInt();
		iBaseArmsSpeed = data.readInt();
		iGearsSpeed = data.readInt();
		iArmsSpeed = data.readInt();
		iBonusGearsSpeedTime = data.readInt();
		iBonusArmsSpeedTime = data.readInt();
		iBonusPowerUpTime = data.readInt();
		iBonusNoBlockTime = data.readInt();
		bonusTakenTime = data.readInt();
	}
}
