/*
 * Runs the game on its own thread: the constructor loads the shared resources, builds the score
 * canvas, shows the menu and starts run, which calls tick once per frame to update the current
 * state and paint it into the off-screen buffer before flushing. iState selects both the update
 * branch and the paint branch, and the key and pointer handlers change it under the same lock that
 * tick holds. A game's Level lives from startGame until releaseGame, and screen changes load and
 * release the resource groups each screen draws. While the score canvas is current, tick is
 * skipped until hideScoreCanvas returns the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas: the frame loop (one frame every FRAME_TIME ms) and the screens: menu, game,
 * career map, stage scene, help and about. The score tables are a ScoreCanvas shown in its place.
 */
public class MainCanvas extends GameCanvas implements Runnable, ScoreCanvasRendererInterface
{
	public static MainCanvas canvas = null;
	public static Fonts cFont = null;

	public static String strPrefix = "/img/";
	public static String strResolution = "/img/240x320/";

	//online score table
	public static boolean bSendScore = true;

	static final String GAME_NAME = "ufoblocks";
	/**
	 * Frame period in ms: 40 ms gives 25 frames per second, which sets the pace of every per-frame
	 * counter, so STAGE_FRAMES at 75 lasts 3 s.
	 */
	static final int FRAME_TIME = 40;
	/**
	 * Soft key codes as this canvas receives them; keyPressed tests them before any game action.
	 */
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_SOFT_RIGHT = -7;

	static final int STATE_MENU = 0;
	static final int STATE_GAME = 1;
	static final int STATE_MAP = 2;
	static final int STATE_STAGE = 3;
	static final int STATE_TEXT = 4;
	static final int STATE_SCORES = 5;

	static final int MENU_CONTINUE = 0;
	static final int MENU_QUICK = 1;
	static final int MENU_CAREER = 2;
	static final int MENU_SCORES = 3;
	static final int MENU_HELP = 4;
	static final int MENU_ABOUT = 5;
	static final int MENU_EXIT = 6;
	/**
	 * Text keys indexed by the MENU_ constants and resolved through X.texts; a key missing from
	 * the texts is drawn as the key itself.
	 */
	static final String[] MENU_TEXTS = { "MENU_CONTINUE", "MENU_QUICK", "MENU_CAREER", "MENU_SCORES", "MENU_HELP", "MENU_ABOUT", "MENU_EXIT" };
	static final int MENU_ITEM_GAP = 4;

	/**
	 * The UFO flies in during the first 50 of the 75 stage frames and hovers for the rest.
	 */
	static final int STAGE_FRAMES = 75;
	static final int STAGE_FLY_FRAMES = 50;

	int iState = STATE_MENU;
	/**
	 * Maps each visible menu row to a MENU_ id.
	 */
	int[] iaMenuItems;
	int iMenuSel = 0;
	int iStageFrame = 0;
	Level level = null;
	ScoreCanvas scoreCanvas;
	boolean bRunning = true;
	private Graphics gBuffer;

	MainCanvas()
	{
		// false keeps key events delivered to keyPressed instead of suppressing them.
		super(false);
		Debug.traceIn("> MainCanvas.MainCanvas()");
		setFullScreenMode(true);
		canvas = this;
		// The one off-screen Graphics that tick paints into before flushGraphics.
		gBuffer = getGraphics();

		Resources.setResolutionVariables(Defines.WIDTH, Defines.HEIGHT);
		Blocks.setRes(Defines.WIDTH, Defines.HEIGHT);
		cFont = new Fonts();
		Resources.loadInitialResources();
		Resources.loadMenuResources();

		// Two tables: one for each Level game type.
		scoreCanvas = new ScoreCanvas(GAME_NAME, this, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
				KEY_SOFT_LEFT, KEY_SOFT_RIGHT, 2, 10, 20, Defines.WIDTH - 20, 180, Defines.WIDTH, Defines.HEIGHT);

		// The menu state is set before the thread starts, so the first tick already has
		// iaMenuItems to paint.
		showMenu();
		new Thread(this).start();
		Debug.traceOut("< MainCanvas.MainCanvas()");
	}

	public void run()
	{
		while (bRunning)
		{
			final long lStart = System.currentTimeMillis();
			// While the score canvas is shown, this canvas neither updates nor paints; the loop
			// only keeps sleeping.
			if (iState != STATE_SCORES)
				tick();

			try
			{
				// Sleeps the rest of the frame, but at least 1 ms: 55 ms of work gives max(1, 40 -
				// 55) = 1.
				Thread.sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - lStart)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	void tick()
	{
		// flushGraphics waits for the event thread, which may be waiting for this lock in keyPressed
		synchronized (this)
		{
			update();
			paintScreen(gBuffer);
		}
		flushGraphics();
	}

	//-----------===========::::::::::[[[[[[[[[[ Screens ]]]]]]]]]]::::::::::===========-----------
	void showMenu()
	{
		// Continue is offered only when a quick-game record store exists: with it there are 7 rows
		// mapped to ids 0 to 6, without it 6 rows mapped to ids 1 to 6.
		final boolean bContinue = Common.recordStoreExists(Level.RS_QUICK);
		iaMenuItems = new int[bContinue ? MENU_TEXTS.length : MENU_TEXTS.length - 1];
		for (int i = 0; i < iaMenuItems.length; i++)
			iaMenuItems[i] = bContinue ? i : i + 1;
		iMenuSel = 0;
		iState = STATE_MENU;
	}

	void chooseMenuItem(int iItem)
	{
		Debug.trace("MainCanvas.chooseMenuItem(" + iItem + ")");
		switch (iItem)
		{
		case MENU_CONTINUE:
			startGame(Level.GAME_TYPE_QUICK, true);
			break;
		case MENU_QUICK:
			// Deletes the saved quick game before starting afresh.
			Level.deleteQuick();
			startGame(Level.GAME_TYPE_QUICK, false);
			break;
		case MENU_CAREER:
			// A career resumes from its save when one exists and starts new otherwise.
			startGame(Level.GAME_TYPE_CAREER, Common.recordStoreExists(Level.RS_CAREER));
			break;
		case MENU_SCORES:
			// Viewing mode, as opposed to the name entry that gameOver prepares.
			scoreCanvas.setMode(ScoreCanvas.MODE_SHOW_SCORES);
			showScores();
			break;
		case MENU_HELP:
			showText("HELP");
			break;
		case MENU_ABOUT:
			showText("ABOUT");
			break;
		case MENU_EXIT:
			X.sInstance.exit();
			break;
		}
	}

	/**
	 * Starts a new game or loads the saved one; a career starts on its map, unless it was saved
	 * during a level.
	 */
	void startGame(int iGameType, boolean bLoad)
	{
		// Frees a previous Level and its images, if there is one.
		releaseGame();
		// Bonuses needs its sprite when Level creates it.
		Resources.loadGameResources();
		level = Level.CreateInstance(iGameType);
		if (bLoad)
			level.loadGame();
		// The board size is needed by newGame (generateCloud).
		Blocks.sInstance.loadResources();
		if (!bLoad)
			level.newGame();
		// Runs for new and loaded games alike, after the board resources are loaded.
		level.generateCloud();
		Resources.loadStageBackground(level.gssCommon.iStage);
		// Clears key flags set during loading so they do not act on the first game frame.
		Keys.reset();

		if (iGameType == Level.GAME_TYPE_CAREER && (!bLoad || level.completed()))
			showMap();
		else
			iState = STATE_GAME;
	}

	void releaseGame()
	{
		if (level == null)
			return;

		Level.ReleaseInstance();
		Resources.releaseGameResources();
		Resources.releaseStageBackground();
		// With level null, a second call returns at once.
		level = null;
	}

	void pauseGame()
	{
		// A career left at its map keeps the save it had.
		if (iState == STATE_GAME)
			level.saveGame();
		// Releases the map images in case the game is left from the map screen.
		Resources.releaseMapResources();
		releaseGame();
		showMenu();
	}

	void levelCompleted()
	{
		// A quick game goes on to the stage scene only when nextLevelQuickGame returns true;
		// otherwise the state stays STATE_GAME.
		if (level.iGameType == Level.GAME_TYPE_QUICK)
		{
			if (level.nextLevelQuickGame())
				startStageScene();
		}
		else
		{
			// The career is saved at each finished level before the map shows, which is why
			// pauseGame does not save from the map.
			level.saveGame();
			showMap();
		}
	}

	void gameOver()
	{
		// Type and score are read before releaseGame sets level to null.
		final int iGameType = level.iGameType;
		final int iScore = level.gssCommon.iScore;

		if (iGameType == Level.GAME_TYPE_QUICK)
			Level.deleteQuick();
		else
			Level.deleteCareer();
		releaseGame();

		// The score canvas keeps one table per game type, and the type value selects it.
		scoreCanvas.setActiveTable(iGameType);
		// Name entry opens only for a score that earns a place in the table; otherwise play goes
		// straight back to the menu.
		if (scoreCanvas.isScoreForTable(iScore))
		{
			scoreCanvas.prepareForGetNewName(iScore);
			showScores();
		}
		else
			showMenu();
	}

	void showMap()
	{
		Resources.loadMapResources();
		iState = STATE_MAP;
	}

	void startStageScene()
	{
		Resources.loadShopResources();
		iStageFrame = 0;
		iState = STATE_STAGE;
	}

	void showText(String strKey)
	{
		// The text is looked up by key and handed to Resources before the state switches, so the
		// first paint finds it ready.
		Resources.prepareText(X.texts.getHashedString(strKey));
		iState = STATE_TEXT;
	}

	void showScores()
	{
		iState = STATE_SCORES;
		// Gives the display to the score canvas, and this canvas's loop idles until
		// hideScoreCanvas.
		Display.getDisplay(X.sInstance).setCurrent(scoreCanvas);
		scoreCanvas.repaintX();
	}

	//-----------===========::::::::::[[[[[[[[[[ Update ]]]]]]]]]]::::::::::===========-----------
	void update()
	{
		switch (iState)
		{
		case STATE_GAME:
			level.update();
			if (level.failed())
				gameOver();
			else if (level.completed())
				levelCompleted();
			break;
		case STATE_STAGE:
			// After 75 frames the shop art gives way to the new stage's background, and the board
			// reloads its images before play resumes.
			if (++iStageFrame >= STAGE_FRAMES)
			{
				Resources.releaseShopResources();
				Resources.loadStageBackground(level.gssCommon.iStage);
				Blocks.sInstance.loadResources();
				Keys.reset();
				iState = STATE_GAME;
			}
			break;
		}
	}

	//-----------===========::::::::::[[[[[[[[[[ Paint ]]]]]]]]]]::::::::::===========-----------
	int getMenuItemY(int iIdx)
	{
		final int iStep = Resources.iMiddleSizeH + MENU_ITEM_GAP;
		// Centres the block of rows above the buttons: with 7 rows, iMiddleSizeH 20 and iButtonY
		// 300 the step is 24, the top row starts at (300 - 168) / 2 = 66, and row 2 starts at 114.
		return ((Resources.iButtonY - iaMenuItems.length * iStep) >> 1) + iIdx * iStep;
	}

	int getTextWindowY()
	{
		// Centres the text window in the space above the buttons.
		return (Resources.iButtonY - Resources.iWindowH) >> 1;
	}

	void paintScreen(Graphics g)
	{
		// Each frame starts by filling the whole screen, so every state paints over a plain
		// background.
		g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
		g.setColor(0x203050);
		g.fillRect(0, 0, Defines.WIDTH, Defines.HEIGHT);

		switch (iState)
		{
		case STATE_MENU:
			for (int i = 0; i < iaMenuItems.length; i++)
				Resources.paintMenuItem(getMenuItemY(i), X.texts.getHashedString(MENU_TEXTS[iaMenuItems[i]]), i == iMenuSel, g);
			Resources.paintLeftButton(Resources.ICON_OK, g);
			Resources.paintRightButton(Resources.ICON_NO, g);
			break;

		case STATE_GAME:
			level.paint(g);
			Resources.paintRightButton(Resources.ICON_MENU, g);
			break;

		case STATE_MAP:
			Resources.paintBackground(g);
			final GameStateCareer gssCareer = level.gssCareer;
			for (int i = 0; i < GameStateCareer.MAPS_COUNT; i++)
			{
				// Map i sits at the middle of the i-th third of the screen: at width 240, x is 40,
				// 120 and 200.
				final int x = Defines.WIDTH * (2 * i + 1) / 6;
				final String strLevel = String.valueOf(gssCareer.iMapLevel[i]);
				Fonts.drawStr(strLevel, x - (Fonts.strWidth(strLevel) >> 1), Defines.HEIGHT >> 1, g);
				if (i == gssCareer.iMapSelIdx)
					g.drawImage(Resources.imgMapUfo, x, (Defines.HEIGHT >> 1) - 4, Graphics.BOTTOM | Graphics.HCENTER);
			}
			Resources.paintLeftButton(Resources.ICON_OK, g);
			Resources.paintRightButton(Resources.ICON_MENU, g);
			break;

		case STATE_STAGE:
			Resources.paintBackground(g);
			final int iUfoH = Resources.sprUfoBig.getHeight() * 3;
			// The UFO's y goes from -iUfoH at frame 0 to HEIGHT / 3 at frame 50, then stays: with
			// a 20-pixel sprite iUfoH is 60, and frame 25 gives -60 + (106 + 60) * 25 / 50 = 23.
			final int iFly = Math.min(iStageFrame, STAGE_FLY_FRAMES);
			final int iStage = level.gssCommon.iStage;
			Resources.paintShopUfo(g, -iUfoH + ((Defines.HEIGHT / 3 + iUfoH) * iFly) / STAGE_FLY_FRAMES, iStage, iStage, iStage);
			break;

		case STATE_TEXT:
			final int iY = getTextWindowY();
			Resources.paintWindow(iY, g);
			Resources.paintText(g, iY + Resources.iMenuItmH);
			// The arrows sit centred on the window's top and bottom edges, and only when Resources
			// reports that scrolling is needed.
			if (Resources.bScrollNeed)
			{
				Resources.sprTextArrows.setFrame(0);
				Resources.sprTextArrows.setPosition((Defines.WIDTH - Resources.sprTextArrows.getWidth()) >> 1, iY - (Resources.sprTextArrows.getHeight() >> 1));
				Resources.sprTextArrows.paint(g);
				Resources.sprTextArrows.setFrame(1);
				Resources.sprTextArrows.setPosition((Defines.WIDTH - Resources.sprTextArrows.getWidth()) >> 1, iY + Resources.iWindowH - (Resources.sprTextArrows.getHeight() >> 1));
				Resources.sprTextArrows.paint(g);
			}
			Resources.paintLeftButton(Resources.ICON_BACK, g);
			break;
		}
	}

	//-----------===========::::::::::[[[[[[[[[[ Input ]]]]]]]]]]::::::::::===========-----------
	protected synchronized void keyPressed(int keyCode)
	{
		// Soft keys get action 0, which matches none of the game actions, so they never also count
		// as UP, DOWN or FIRE.
		final boolean bSoft = keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT;
		final int iAction = bSoft ? 0 : getGameAction(keyCode);

		switch (iState)
		{
		case STATE_MENU:
			if (iAction == UP)
				iMenuSel = (iMenuSel + iaMenuItems.length - 1) % iaMenuItems.length;
			else if (iAction == DOWN)
				iMenuSel = (iMenuSel + 1) % iaMenuItems.length;
			else if (iAction == FIRE || keyCode == KEY_SOFT_LEFT)
				chooseMenuItem(iaMenuItems[iMenuSel]);
			else if (keyCode == KEY_SOFT_RIGHT)
				chooseMenuItem(MENU_EXIT);
			break;

		case STATE_GAME:
			// Either soft key saves the game and returns to the menu.
			if (bSoft)
				pauseGame();
			else if (keyCode == KEY_NUM0)
				Keys.key_num0 = true;
			else if (iAction == LEFT)
				Keys.left = true;
			else if (iAction == RIGHT)
				Keys.right = true;
			else if (iAction == FIRE)
				Keys.fire = true;
			break;

		case STATE_MAP:
			final GameStateCareer gssCareer = level.gssCareer;
			if (bSoft)
				pauseGame();
			else if (iAction == LEFT && gssCareer.iMapSelIdx > 0)
				gssCareer.iMapSelIdx--;
			else if (iAction == RIGHT && gssCareer.iMapSelIdx < GameStateCareer.MAPS_COUNT - 1)
				gssCareer.iMapSelIdx++;
			else if (iAction == FIRE)
			{
				// The map images go first, since the map is left on either branch that follows.
				Resources.releaseMapResources();
				// true goes through the stage scene, false goes straight into play.
				if (level.nextLevelCareerGame(gssCareer.iMapSelIdx))
					startStageScene();
				else
				{
					Keys.reset();
					iState = STATE_GAME;
				}
			}
			break;

		case STATE_TEXT:
			// Either soft key leaves the text for the menu.
			if (bSoft)
				showMenu();
			else if (iAction == UP)
				Resources.scrollTextUp();
			else if (iAction == DOWN)
				Resources.scrollTextDown();
			break;
		}
	}

	protected synchronized void pointerPressed(int x, int y)
	{
		// The soft button areas are tested first, so a tap there acts as that soft key in every
		// state.
		if (Resources.isLeftSoftButton(x, y))
			keyPressed(KEY_SOFT_LEFT);
		else if (Resources.isRightSoftButton(x, y))
			keyPressed(KEY_SOFT_RIGHT);
		else if (iState == STATE_TEXT)
			Resources.pickText(y);
		else if (iState == STATE_MENU)
		{
			for (int i = 0; i < iaMenuItems.length; i++)
				if (y >= getMenuItemY(i) && y < getMenuItemY(i) + Resources.iMiddleSizeH)
				{
					iMenuSel = i;
					chooseMenuItem(iaMenuItems[i]);
					return;
				}
		}
	}

	protected synchronized void pointerDragged(int x, int y)
	{
		if (iState == STATE_TEXT)
			Resources.dragText(y);
	}

	//-----------===========::::::::::[[[[[[[[[[ ScoreCanvasRendererInterface ]]]]]]]]]]::::::::::===========-----------
	public int getBorderEditSize()
	{
		return 2;
	}

	public int getBorderScoreItemSize()
	{
		return 2;
	}

	public void paintBorderEdit(Graphics g, int x, int y, int width, int height, ScoreCanvas canvas)
	{
		// drawRect covers one pixel more than its size in each direction, so width - 1 and height
		// - 1 keep the outline inside the box.
		g.drawRect(x, y, width - 1, height - 1);
	}

	public void paintBorderScoreItem(Graphics g, int x, int y, int width, int height, int index, boolean bLocal, boolean bActive, ScoreCanvas canvas)
	{
		// The active row is yellow, local rows a lighter blue and the rest dark; the second
		// setColor leaves the text colour in g for what is drawn next.
		g.setColor(bActive ? 0xFFCC00 : (bLocal ? 0x3070B0 : 0x283C5A));
		g.fillRect(x, y, width, height - 1);
		g.setColor(bActive ? 0x000000 : 0xFFFFFF);
	}

	public void paintScoreBackground(Graphics g, ScoreCanvas canvas)
	{
		g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
		g.setColor(0x203050);
		g.fillRect(0, 0, Defines.WIDTH, Defines.HEIGHT);
		g.setColor(0xFFFFFF);
		// The title names the active table by the menu label of its game type.
		g.drawString(X.texts.getHashedString(MENU_TEXTS[canvas.getActiveTable() == Level.GAME_TYPE_QUICK ? MENU_QUICK : MENU_CAREER]),
				Defines.WIDTH >> 1, 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Synchronized so the switch back cannot interleave with a tick; the menu state is set before
	 * the display returns, so the loop resumes on the menu.
	 */
	public synchronized void hideScoreCanvas()
	{
		showMenu();
		Display.getDisplay(X.sInstance).setCurrent(this);
	}
}
