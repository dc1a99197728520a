/*
 * Tests of saving and resuming. state serialises the common game state and the blocks to bytes, so
 * a resumed game can be compared byte for byte. Reflection checks that every instance int field of
 * the common state survives a save and reload.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveGameTest extends Game
{
	static byte[] state(Level level) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		level.gssCommon.saveData(data);
		Blocks.sInstance.saveData(data);
		return bytes.toByteArray();
	}

	@Test
	public void aGameLeftWithTheSoftKeyContinuesWhereItStopped() throws Exception
	{
		Game.chooseMenu(MainCanvas.MENU_QUICK);
		Game.waitFor(() -> canvas.iState == MainCanvas.STATE_GAME);
		Game.action(canvas, Canvas.FIRE);
		Game.waitFor(() -> Arrays.intsInArray(Blocks.sInstance.iaPickedBlocks) > 0);
		byte[] before;
		synchronized (canvas)
		{
			// A non-default score and a raised multiplier make the comparison cover changed
			// values, taken while the UFO holds a block.
			Level.sInstance.gssCommon.iScore = 1234;
			Level.sInstance.gssCommon.incMultiplier();
			before = state(Level.sInstance);
			canvas.keyPressed(MainCanvas.KEY_SOFT_LEFT);
			assertEquals(MainCanvas.STATE_MENU, canvas.iState);
			assertNull(Level.sInstance);
			// Back at the menu the selection rests on CONTINUE, so FIRE resumes the game.
			assertEquals(MainCanvas.MENU_CONTINUE, canvas.iaMenuItems[canvas.iMenuSel]);
			Game.action(canvas, Canvas.FIRE);
			assertEquals(MainCanvas.STATE_GAME, canvas.iState);
			assertArrayEquals(before, state(Level.sInstance));
		}
	}

	static void fillFields(Object obj) throws Exception
	{
		// Each instance int field gets its own value 1, 2, 3 and so on, so two fields swapped in
		// the save would show as different.
		int iValue = 1;
		for (Field f : obj.getClass().getDeclaredFields())
			if (!Modifier.isStatic(f.getModifiers()) && f.getType() == int.class)
				f.setInt(obj, iValue++);
	}

	static void assertSameFields(Object expected, Object actual) throws Exception
	{
		for (Field f : expected.getClass().getDeclaredFields())
			if (!Modifier.isStatic(f.getModifiers()) && f.getType() == int.class)
				assertEquals(f.getName(), f.getInt(expected), f.getInt(actual));
	}

	@Test
	public void theSaveKeepsEveryFieldOfBothGameStates() throws Exception
	{
		synchronized (canvas)
		{
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			final GameStateCommon gssCommon = Level.sInstance.gssCommon;
			final GameStateCareer gssCareer = Level.sInstance.gssCareer;
			fillFields(gssCommon);
			gssCommon.iStage = 2;
			gssCareer.iMapLevel = new int[] { 3, 5, 7 };
			gssCareer.iMapSelIdx = 2;
			Level.sInstance.saveGame();

			// Releasing and reopening the career must load fresh state objects, so equal fields
			// can only come from the store.
			canvas.releaseGame();
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			assertNotSame(gssCommon, Level.sInstance.gssCommon);
			assertSameFields(gssCommon, Level.sInstance.gssCommon);
			assertArrayEquals(new int[] { 3, 5, 7 }, Level.sInstance.gssCareer.iMapLevel);
			assertEquals(2, Level.sInstance.gssCareer.iMapSelIdx);
		}
	}

	@Test
	public void continueIsOfferedOnlyWhileAQuickGameIsSaved() throws Exception
	{
		synchronized (canvas)
		{
			// With no quick save the first item is QUICK. With one, CONTINUE leads the menu once a
			// career is paused.
			Level.deleteQuick();
			canvas.showMenu();
			assertEquals(MainCanvas.MENU_QUICK, canvas.iaMenuItems[0]);

			Game.newQuickGame().saveGame();
			canvas.chooseMenuItem(MainCanvas.MENU_CAREER);
			assertEquals(Level.GAME_TYPE_CAREER, Level.sInstance.iGameType);
			canvas.pauseGame();
			assertEquals(MainCanvas.MENU_CONTINUE, canvas.iaMenuItems[0]);

			// a new quick game drops the save
			Game.newQuickGame();
			assertFalse(Common.recordStoreExists(Level.RS_QUICK));
		}
	}
}
