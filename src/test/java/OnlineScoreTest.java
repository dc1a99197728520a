import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the second test's table holds the first one's entries
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoreTest extends Game
{
	static ScoreCanvas scores;
	ScoreService service;

	@BeforeClass
	public static void findScores()
	{
		scores = canvas.scoreCanvas;
	}

	@Before
	public void startService() throws Exception
	{
		service = new ScoreService(0);
		// Routes the game's HTTP requests through this local service at the port it reports.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
	}

	@After
	public void stopService()
	{
		service.stop();
	}

	/** Names a new low local score and asks to send it: the password dialog opens. */
	static String nameAndSend(int iScore) throws Exception
	{
		Game.chooseMenu(MainCanvas.MENU_SCORES);
		scores.prepareForGetNewName(iScore);
		Game.action(scores, Canvas.FIRE);
		// Waits past the half-second key delay so the soft key is taken as OK.
		Thread.sleep(600);
		Game.key(scores, MainCanvas.KEY_SOFT_LEFT);
		assertEquals(ScoreCanvas.MODE_SHOW_SCORES, scores.getMode());
		Game.key(scores, MainCanvas.KEY_SOFT_RIGHT);
		assertEquals(ScoreCanvas.MODE_ENTER_PASS_DLG, scores.getMode());
		// The name in the row just entered.
		return scores.tableName[0][scores.activeItem];
	}

	/** Any key opens the password entry; the password typed is sent with OK. */
	static void sendWithPassword() throws Exception
	{
		Game.action(scores, Canvas.FIRE);
		assertEquals(ScoreCanvas.MODE_GET_NAME_PASS, scores.getMode());
		// Two FIREs add "AA" to the password.
		Game.action(scores, Canvas.FIRE);
		Game.action(scores, Canvas.FIRE);
		assertTrue(scores.pass.toString().endsWith("AA"));
		Thread.sleep(600);
		Game.key(scores, MainCanvas.KEY_SOFT_LEFT);
	}

	@Test
	public void aNamedScoreIsSentWithItsPasswordAndTheTableSynchronized() throws Exception
	{
		// The service already holds another player's score before ours is sent.
		service.answer("add,B,BB," + MainCanvas.GAME_NAME + ",500");
		final String strName = nameAndSend(100);
		sendWithPassword();
		Game.waitFor(() -> scores.getMode() == ScoreCanvas.MODE_SHOW_SCORES);
		// The answer lists id, name and score per entry, separated by "|", in table order.
		assertEquals("ss:OK1,B,500|2," + strName + ",100", service.answer("synchronize,,," + MainCanvas.GAME_NAME));
		assertEquals("ss:OK", service.answer("valid," + strName + ",AA"));
		// the service's score joins the table and the sent one gets its place there
		final int[][] iaPos = (int[][])Game.field(scores, "tablePos");
		final int[][] iaId = (int[][])Game.field(scores, "tableId");
		assertEquals(1, iaId[0][7]);
		assertEquals("B", scores.tableName[0][7]);
		assertEquals(2, iaId[0][8]);
		assertEquals(strName, scores.tableName[0][8]);
		assertEquals(2, iaPos[0][8]);
		// and the table is stored as sent, as a restart reads it back; the next test goes on from the name in use
		final Object lastName = Game.field(scores, "lastEditedName");
		// A new canvas reads the stored table back, as after a restart.
		final ScoreCanvas stored = new ScoreCanvas(MainCanvas.GAME_NAME, canvas, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
				MainCanvas.KEY_SOFT_LEFT, MainCanvas.KEY_SOFT_RIGHT, 2, 10, 20, Defines.WIDTH - 20, 180, Defines.WIDTH, Defines.HEIGHT);
		assertTrue(stored.tableIsSent[0][8]);
		assertEquals(2, ((int[][])Game.field(stored, "tableId"))[0][8]);
		final Field lastNameField = ScoreCanvas.class.getDeclaredField("lastEditedName");
		lastNameField.setAccessible(true);
		// lastEditedName is static; it is put back after the second canvas is built so the next
		// test names from the same value.
		lastNameField.set(null, lastName);

		// an entry already sent only synchronizes, and the table is shown again
		service.answer("add,C,CC," + MainCanvas.GAME_NAME + ",5000");
		// UP moves off the player's row to a row already sent.
		Game.action(scores, Canvas.UP);
		Game.key(scores, MainCanvas.KEY_SOFT_RIGHT);
		Game.waitFor(() -> scores.getMode() == ScoreCanvas.MODE_SHOW_SCORES);
		assertEquals("C", scores.tableName[0][0]);
		assertEquals(3, iaId[0][0]);

		// the player's own row, once sent, is not sent again
		while (iaId[0][scores.activeItem] != 2)
			Game.action(scores, Canvas.DOWN);
		Game.key(scores, MainCanvas.KEY_SOFT_RIGHT);
		Thread.sleep(600);
		Game.waitFor(() -> scores.getMode() == ScoreCanvas.MODE_SHOW_SCORES);
		// Still three entries: id 2 was not added again.
		assertEquals("ss:OK3,C,5000|1,B,500|2," + strName + ",100", service.answer("synchronize,,," + MainCanvas.GAME_NAME));
	}

	@Test
	public void aWrongPasswordAndAMissingServiceAreShown() throws Exception
	{
		// The service expects OTHER, so the typed "AA" is wrong.
		service.answer("valid," + nameAndSend(90) + ",OTHER");
		sendWithPassword();
		Game.waitFor(() -> scores.getMode() == ScoreCanvas.MODE_WRONG_PASS);
		// Nothing was added for the wrong password.
		assertEquals("ss:OK", service.answer("synchronize,,," + MainCanvas.GAME_NAME));
		Game.action(scores, Canvas.FIRE);
		assertEquals(ScoreCanvas.MODE_ENTER_PASS_DLG, scores.getMode());

		// With the service stopped, sending again fails to connect.
		service.stop();
		sendWithPassword();
		Game.waitFor(() -> scores.getMode() == ScoreCanvas.MODE_ERROR_CONNECT);
		Game.action(scores, Canvas.FIRE);
		assertEquals(ScoreCanvas.MODE_SHOW_SCORES, scores.getMode());
	}
}
