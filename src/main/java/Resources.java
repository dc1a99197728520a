/*
 * Holds every shared image, sprite and layout value of the game as static fields, and loads or
 * drops them in groups for the menu, map, shop, game, stage, blocks and ufo screens, calling
 * System.gc() in several of the release paths. The paint helpers draw from those fields, so a
 * sprite must be loaded before anything that paints it, and nulling a group frees its memory.
 * setResolutionVariables must run before loadMenuResources, because the menu item and button
 * geometry multiplies by MENU_ITEM_HEIGHT and MENU_ITEM_WIDTH. loadMenuResources must run before
 * prepareText, since the text window size comes from generateWindow. One StringBuffer is reused by
 * all number-formatting painters, and the menu sway and text scroll positions live in static
 * fields between calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Resources {
	//-----------------------------------------------
	//menu connected resources
	final static int ICON_OK 				= 0;
	/**
	 * These constants, with ICON_OK above, are the frame indices that paintLeftButton and
	 * paintRightButton set on sprIcons.
	 */
	final static int ICON_BACK				= 1;
	final static int ICON_NO 				= 2;
	final static int ICON_MENU				= 3;
	
	/**
	 * Tile counts for menu items: MENU_ITEM_HEIGHT is the number of tile rows in an item,
	 * MENU_ITEM_WIDTH the number of tile widths taken off the screen width for the middle part,
	 * and MENU_ITEM_TXT_DIF the sway amplitude of the selected item's text; all stay 0 unless
	 * setResolutionVariables matches the screen.
	 */
	public static int MENU_ITEM_HEIGHT 		= 0;
	public static int MENU_ITEM_WIDTH 		= 0;
	public static int MENU_ITEM_TXT_DIF 	= 0;

	/**
	 * Subtracted from Fonts.iFontHeight when paintStatusBar centres its text vertically.
	 */
	public static int DSPH_FONT 			= 0;
	public static int DSPH_BULLDOZER 		= 0;
	public static int POSX_MENU_LEFT 		= 0;
	public static int POSX_MENU_RIGHT 		= 0;
	public static int DSPX_ARROWS 			= 0;
	public static int BUTTON_DSP_Y 			= 0;
	
	/**
	 * Scratch buffer for zero-padded numbers; every user clears it with setLength(0) first, so
	 * nothing in it survives between painters.
	 */
	public static StringBuffer stringBuffer = new StringBuffer();
	public static Sprite sprIcons;
	public static Sprite sprMenuItm;
	public static Image imgMiddlePart;
	
	/**
	 * Width and height of one sprMenuItm frame, the tile unit used by all menu, window and button
	 * geometry.
	 */
	public static int iMenuItmW 			= 0;
	public static int iMenuItmH 			= 0;
	public static int iMiddleSizeW 			= 0;	//size of menu item middle part
	public static int iMiddleSizeH 			= 0;
	public static int iMenuItemMiddle 		= 0;
	/**
	 * Sway state of the selected menu item: iSelectedItemDiff is the current text offset and
	 * iSelectedItemInc its step of +1 or -1, both kept across paintMenuItem calls.
	 */
	public static int iSelectedItemDiff 	= 0;
	public static int iSelectedItemInc 		= 1;
	
	/**
	 * Set in loadMenuResources and read both for painting and for touch hit tests.
	 */
	public static int iButtonY 		 		= 0;	//button's placing data
	public static int iLButtonX 			= 0;
	public static int iRButtonX 			= 0;
	public static int iRButtonW 			= 0;
	
	/**
	 * Prebuilt text window body from generateWindow, without its side borders.
	 */
	public static Image imgWindow 			= null;
	public static int iWindowW 				= 0;
	public static int iWindowH 				= 0;
	
	//-----------------------------------------------
	//game connected resources
	public static Image imgMapUfo;
	public static Image imgBackground;
	public static Sprite sprArrows;
	public static boolean bAnimatingArrows 	= false;
	public static boolean bArrowLeft 		= false;
	public static boolean bArrowRight		= false;
	public static int iArrowLeftOffset 		= 0;
	public static int iArrowRightOffset 	= 0;

	public static Sprite sprBtnsLeft;
	public static Sprite sprBtnsRight;
	public static Sprite sprBtnsEnds;
	public static Sprite sprBtnsCenter;
	public static Sprite sprBorders;
	public static int iMenuBottom;
	
	public static Sprite sprStatBattery;
	public static Sprite sprBlocksDeleting;
	public static Image imgStatDecor;
	public static Sprite sprNumbersSmall;
	public static Sprite sprBonuses;
	public static Sprite sprPower;
	public static Sprite sprRobotPowerUp;
	public static Sprite sprTakeBonus;
	public static Sprite sprBonus;
	public static Sprite sprBuble;

	public static int iBlockH;
	
	public static Image imgCloud1;
	public static Image imgCloud2;
	public static Image imgCloud3;
	public static int iCloud1W;
	public static int iCloud2W;
	public static int iCloud3W;
	public static int iCloud1H;
	public static int iCloud2H;
	public static int iCloud3H;

	public static Sprite sprRobotGears;
	public static Sprite sprRobotTrunk;
	public static Sprite sprRobotHead;
	public static Sprite sprRobotArmsA;
	public static Sprite sprRobotArmsB;
	public static Sprite sprRobotArmsC;

	public static int iPosOfEndOfLine = 0;

	public static Sprite sprBlocks;
	public static Sprite sprBlockEnd;
	public static Sprite sprBlockExpl;
	
	public static Sprite sprUfoBig;
	public static Sprite sprShopItems;
	public static Sprite sprShopIcon;
	public static Image imgItemsShadow;
	public static Image imgShopPanelRight;
	public static Sprite sprShopPanelBarEnds;
	public static Image imgShopPanelBarCenter;

	public static Sprite sprShopTopEnds;
	public static Image imgShopTopCenter;
	public static Image imgShopBase;
	public static Image imgShopBaseArrows;
	public static Image imgShopSelector;
	public static Sprite sprShopBuyIcons;
	public static Sprite sprShopBattery;
	public static Sprite sprShopGears1;
	public static Sprite sprShopGears2;
	public static Sprite sprShopTrunk;
	public static Sprite sprShopArms1;
	public static Sprite sprShopArms2;
	public static Sprite sprShopHead;
	public static Image imgShopCable;
	public static Sprite sprShopRobot;

	public static Sprite sprTextArrows;
	public static Image imgRotation;
	public static int iRotationH;
	public static int iRotationW;
	/**
	 * Lines produced by prepareText; paintText and the scroll methods index into it.
	 */
	public static Vector textVec = null;
	public static Vector textLink = null;
	public static final int TEXT_BORDER = 10;
					
	public static Image imgMenuIcon;
	/**
	 * iTextStartLine is the first visible line of textVec, iLineOnScreen how many fit, and
	 * iPickPointY the touch y of the last drag step.
	 */
	public static int iTextStartLine = 0;
	public static int iLineOnScreen = 0;
	public static int iPickPointY = 0;
	public static boolean bScrollNeed = false;
	public static Image imgHand;
	public static int iHandH = 0;
	public static int iHandW = 0;
	public static Image imgMenu;
	public static int iMenuIcW = 0;

	public static Image imgSky;
	public static Image imgGround;
	
	public static Sprite sprRoof;
	public static int iRoofW;
	public static int iRoofH;

	public static Sprite sprLvlAnimal;
	public static int iAnimalW;
	public static int iAnimalH;
	
	public static Sprite sprShadows;
	
	public static Sprite sprUfoRotator;
	public static Sprite sprUfoCocpit;
	public static Sprite sprUfoLaser;
	public static int iLaserW = 0;
	public static int iLaserH = 0;
	
	/**
	 * Only these five exact screen sizes set values; any other size leaves the previous values,
	 * which start at 0. For example, at 176x220 a menu item is five tiles tall and the selected
	 * text sways up to five pixels each way.
	 */
	public static void setResolutionVariables(int iScreenWidth, int iScreenHeight) {
		//resolution dependent sizes
		if (iScreenWidth == 128 && iScreenHeight == 160) {
			MENU_ITEM_HEIGHT		= 4;
			MENU_ITEM_WIDTH			= 6;
			MENU_ITEM_TXT_DIF		= 2;
		}
		if (iScreenWidth == 176 && iScreenHeight == 220) {
			MENU_ITEM_HEIGHT		= 5;
			MENU_ITEM_WIDTH			= 10;
			MENU_ITEM_TXT_DIF		= 5;
		}
		if (iScreenWidth == 240 && iScreenHeight == 320) {
			MENU_ITEM_HEIGHT		= 5;
			MENU_ITEM_WIDTH			= 10;
			MENU_ITEM_TXT_DIF		= 5;
		}
		if (iScreenWidth == 360 && iScreenHeight == 640) {
			MENU_ITEM_HEIGHT		= 8;
			MENU_ITEM_WIDTH			= 10;
			MENU_ITEM_TXT_DIF		= 5;
		}
		if (iScreenWidth == 480 && iScreenHeight == 800) {
			MENU_ITEM_HEIGHT		= 5;
			MENU_ITEM_WIDTH			= 10;
			MENU_ITEM_TXT_DIF		= 5;
		}
	}

	public static String strText1 = null;
	public static String strText2 = null;
	/**
	 * Roof and text-arrow sprites are loaded from the device-specific strPrefix path, and the roof
	 * frame size is cached for later layout.
	 */
	public static void loadInitialResources() {
		Debug.traceIn("> Resources.loadInitialResources()");
		sprRoof = Common.createSprite(MainCanvas.strPrefix + "roofs.png", 1, 3);
		iRoofW = sprRoof.getWidth();
		iRoofH = sprRoof.getHeight();
		
		sprTextArrows = Common.createSprite(MainCanvas.strPrefix + "arrows.png", 2, 1);
		Debug.traceOut("< Resources.loadInitialResources()");
	}

	public static void loadRotationIcon() {
	}
	
	/**
	 * The old background is dropped and collected before decoding the new one, so both images are
	 * never held at once; the map images come from the strResolution path.
	 */
	public static void loadMapResources() {
		imgBackground = null;
		System.gc();
		
		imgMapUfo = Common.createImage(MainCanvas.strResolution + "mapUfo.png");
		imgBackground = Common.createImage(MainCanvas.strResolution + "m.png");
	}

	public static void releaseMapResources() {
		imgBackground = null;
		imgMapUfo = null;
		System.gc();
	}

	/**
	 * The previous background is released first for the same memory reason as in loadMapResources;
	 * the shop then loads its own background plus item, ufo and icon sprites.
	 */
	public static void loadShopResources() {
		imgBackground = null;
		System.gc();
		
		imgBackground = Common.createImage(MainCanvas.strResolution + "shpB.png");
		imgItemsShadow = Common.createImage(MainCanvas.strResolution + "shpItemsShd.png");
		sprUfoBig = Common.createSprite(MainCanvas.strResolution + "shpBigItms.png", 3, 3);
		sprShopItems = Common.createSprite(MainCanvas.strResolution + "shpItems.png", 9, 1);
		sprShopIcon = Common.createSprite(MainCanvas.strResolution + "shpIco.png", 2, 1);
	}
	
	public static void releaseShopResources() {
		imgBackground = null;
		imgItemsShadow = null;
		sprShopIcon = null;
		sprUfoBig = null;
		sprShopItems = null;
		System.gc();
	}
	
	/**
	 * Widths and heights are cached once here; iAnimalW is later used as the x offset of the block
	 * counter in paintStatusBarNumbers.
	 */
	public static void loadGameResources() {
		Debug.traceIn("> Resources.loadGameResources()");
		imgStatDecor = Common.createImage(MainCanvas.strPrefix + "stDcr.png");
		sprNumbersSmall = Common.createSprite(MainCanvas.strPrefix + "nmbSmall.png", 13, 1);

		sprBonuses = Common.createSprite(MainCanvas.strPrefix + "bns.png", 3, 1);
		sprTakeBonus = Common.createSprite(MainCanvas.strPrefix + "takeBns.png", 3, 1);
		sprBonus = Common.createSprite(MainCanvas.strPrefix + "bonus.png", 6, 1);
		sprLvlAnimal = Common.createSprite(MainCanvas.strPrefix + "levelAnimal.png", 3, 1);
		iAnimalW = sprLvlAnimal.getWidth();
		iAnimalH = sprLvlAnimal.getHeight();

		imgCloud1 = Common.createImage(MainCanvas.strPrefix + "cloud1.png");
		imgCloud2 = Common.createImage(MainCanvas.strPrefix + "cloud2.png");
		imgCloud3 = Common.createImage(MainCanvas.strPrefix + "cloud3.png");
		iCloud1W = imgCloud1.getWidth();
		iCloud2W = imgCloud2.getWidth();
		iCloud3W = imgCloud3.getWidth();
		iCloud1H = imgCloud1.getHeight();
		iCloud2H = imgCloud2.getHeight();
		iCloud3H = imgCloud3.getHeight();
		
		sprShadows = Common.createSprite(MainCanvas.strPrefix + "shadows.png", 3, 1);
		Debug.traceOut("< Resources.loadGameResources()");
	}

	/**
	 * The stage number is part of each file name, so stage 3 loads "bs3.png" for the sky and
	 * "bg3.png" for the ground under strResolution. The single full-screen background is dropped
	 * because a stage paints sky and ground instead.
	 */
	public static void loadStageBackground(int iStage) {
		if(imgBackground != null){
			imgBackground = null;
			System.gc();
		}
		imgSky = Common.createImage(MainCanvas.strResolution + "bs" + iStage + ".png");
		imgGround = Common.createImage(MainCanvas.strResolution + "bg" + iStage + ".png");
	}
	
	public static void releaseStageBackground() {
		imgSky = null;
		imgGround = null;
		System.gc();
	}
	
	public static void loadUfoResources() {
		sprUfoRotator = Common.createSprite(MainCanvas.strPrefix + "ufo_rotators.png", 5, 1);
		sprUfoCocpit = Common.createSprite(MainCanvas.strPrefix + "ufo_kokpitts.png", 5, 3);
		sprUfoLaser = Common.createSprite(MainCanvas.strPrefix + "ufo_rays.png", 6, 1);
		iLaserW = sprUfoLaser.getWidth();
		iLaserH = sprUfoLaser.getHeight();
	}
	
	/**
	 * Besides the robot sprites, this also drops the three sprites made by loadUfoResources.
	 */
	public static void releaseRobotResources() {
		Debug.traceIn("> Resources.releaseRobotResources()");
		sprRobotGears = null;
		sprRobotTrunk = null;
		sprRobotHead = null;
		sprRobotArmsA = null;
		sprRobotArmsB = null;
		sprRobotArmsC = null;

		sprUfoRotator = null;
		sprUfoCocpit = null;
		sprUfoLaser = null;
		Debug.traceOut("< Resources.releaseRobotResources()");
	}
	
	/**
	 * The stage picks the files, so stage 2 loads "bl2.png" and "animalDeleting2.png"; iBlockH is
	 * the frame height of the block sprite.
	 */
	public static void loadBlocksResources(int iStage) {
		Debug.traceIn("> Resources.loadBlocksResources()");
		sprBlocks = Common.createSprite(MainCanvas.strPrefix + "bl" + iStage + ".png", 4, 2);
		iBlockH = sprBlocks.getHeight();
		
		sprBlocksDeleting = Common.createSprite(MainCanvas.strPrefix + "animalDeleting" + iStage + ".png", 16, 1);
		Debug.traceOut("< Resources.loadBlocksResources()");
	}
	
	public static void releaseBlocksResources() {
		Debug.traceIn("> Resources.releaseBlocksResources()");
		sprBlocks = null;
		sprBlocksDeleting = null;
		sprBlockEnd = null;
		sprBlockExpl = null;
		Debug.traceOut("< Resources.releaseBlocksResources()");
	}
	
	public static void releaseGameResources() {
		Debug.traceIn("> Resources.releaseGameResources()");
		sprStatBattery = null;
		imgStatDecor =null;
		sprNumbersSmall = null;
		sprBonuses = null;
		sprPower = null;
		sprRobotPowerUp = null;
		sprTakeBonus = null;
		imgBackground = null;
		Debug.traceOut("< Resources.releaseGameResources()");
	}	
	
	/**
	 * Centred horizontally at the top; a sky wider than the screen gives a negative left edge and
	 * is cropped evenly on both sides.
	 */
	public static void paintGameBackground(Graphics bG) {
		int iLeft = (Defines.WIDTH - imgSky.getWidth()) / 2;
		bG.drawImage(imgSky, iLeft, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Centred horizontally like the sky, at the y given by the caller.
	 */
	public static void paintGameGround(Graphics bG, int iY) {
		int iLeft = (Defines.WIDTH - imgGround.getWidth()) >> 1;
		bG.drawImage(imgGround, iLeft, iY, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void paintBackground(Graphics bG) {
		// The clip is reset to the full screen before the null check, so callers get a full clip
		// even when no background is loaded.
		bG.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);

		if (imgBackground == null) {
			return;
		}
		int iLeft = (Defines.WIDTH - imgBackground.getWidth()) >> 1;
		int iTop = (Defines.HEIGHT - imgBackground.getHeight()) >> 1;
		bG.drawImage(imgBackground, iLeft, iTop, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * sprUfoBig holds three groups of frames: cockpit from iFrameBasa, rotator at +3 and laser at
	 * +6, so each frame argument picks within its group. Drawing goes laser, rotator, cockpit,
	 * leaving the cockpit on top. With a frame height of 60 the laser sits at iUfoY + 120 - 20 -
	 * 30 = iUfoY + 70 and the rotator at iUfoY + 60 - 30 + 5 = iUfoY + 35.
	 */
	public static void paintShopUfo(Graphics g, int iUfoY, int iFrameLaser, int iFrameRotator, int iFrameBasa) {
		int iUfoPosX = (Defines.WIDTH - sprUfoBig.getWidth()) >> 1;
		
		//drawing laser
		sprUfoBig.setFrame(iFrameLaser + 6);
		sprUfoBig.setPosition(iUfoPosX, iUfoY + (sprUfoBig.getHeight() << 1) - sprUfoBig.getHeight() / 3 - (sprUfoBig.getHeight() >> 1)); 
		sprUfoBig.paint(g);
		
		//drawing rotator
		sprUfoBig.setFrame(iFrameRotator + 3);
		sprUfoBig.setPosition(iUfoPosX, iUfoY + sprUfoBig.getHeight() - (sprUfoBig.getHeight() >> 1) + 5); 
		sprUfoBig.paint(g);

		//drawing kokpit
		sprUfoBig.setFrame(iFrameBasa);
		sprUfoBig.setPosition(iUfoPosX, iUfoY); 
		sprUfoBig.paint(g);
	}

	/**
	 * A negative block count is shown as 0. Counts are padded to four digits and scores to five,
	 * so 37 becomes "0037" and 1234 becomes "01234"; longer numbers are not cut.
	 */
	public static void paintStatusBarNumbers(Graphics g, Level stage) {
		int iBlocksToNextLev = stage.gssCommon.iBlocksToNextLev;
		if(iBlocksToNextLev < 0) {
			iBlocksToNextLev = 0;
		}
		
		stringBuffer.setLength(0);
		stringBuffer.append(iBlocksToNextLev);
		while (stringBuffer.length() < 4) {
			stringBuffer.insert(0, "0");
		}
		
		ScoreLabels.drawNumbers(g, sprNumbersSmall, stringBuffer.toString(), iAnimalW - 5, Defines.HEIGHT - sprNumbersSmall.getHeight());
		
		stringBuffer.setLength(0);
		stringBuffer.append(stage.gssCommon.iScore);
		while (stringBuffer.length() < 5){
			stringBuffer.insert(0, "0");
		}
		ScoreLabels.drawNumbers(g, sprNumbersSmall, stringBuffer.toString(), Defines.WIDTH >> 1, Defines.HEIGHT - sprNumbersSmall.getHeight());
	}
	
	/**
	 * Draws the top bar: mirrored and plain end pieces, a battery gauge between them, decor tiles,
	 * the score on the left and blocks left on the right, then the multiplier if one is active.
	 * Clip changes are bracketed by saveClipState and restoreClipState, so the caller's clip is
	 * restored before the multiplier is drawn.
	 */
	public static void paintStatusBar(Graphics g, Level stage) {
		//boundaries
		Common.saveClipState(g);
		int iSprStatBatteryW = sprStatBattery.getWidth();
		// The ends frame a span of battery width plus a quarter. With a battery width of 80 on a
		// 240 screen and ends 30 wide, the span is 100, the left is 70 - 30 = 40, and the mirrored
		// end lands at x 170.
		int iLeft = (Defines.WIDTH - (iSprStatBatteryW + (iSprStatBatteryW >> 2))) / 2;
		iLeft -= sprBtnsEnds.getWidth();
		
		sprBtnsEnds.setFrame(0);
		sprBtnsEnds.setTransform(Sprite.TRANS_MIRROR);
		sprBtnsEnds.setPosition(iLeft, 0);
		sprBtnsEnds.paint(g);
		sprBtnsEnds.setTransform(Sprite.TRANS_NONE);
		sprBtnsEnds.setPosition(Defines.WIDTH - iLeft - sprBtnsEnds.getWidth(), 0);
		sprBtnsEnds.paint(g);
		
		int iPosXStatBattery = (Defines.WIDTH - iSprStatBatteryW) / 2;
		int iPosYStatBattery = (sprBtnsEnds.getHeight() - sprStatBattery.getHeight()) / 2;
		
		sprStatBattery.setFrame(0);
		sprStatBattery.setPosition(iPosXStatBattery, iPosYStatBattery);
		sprStatBattery.paint(g);
		
		sprStatBattery.setFrame(1);
		// Frame 1 is drawn over frame 0 but clipped to a width from Common.barValue of the power
		// out of 100 against the sprite width, so only that share of the filled frame shows.
		g.setClip(iPosXStatBattery, 0, Common.barValue(GameStateCommon.sInstance.iBatteryPower, 100, sprStatBattery.getWidth()), Defines.HEIGHT);
		sprStatBattery.paint(g);

		g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
		
		int iImgStatDecorW = imgStatDecor.getWidth();
		int iTop = sprBtnsEnds.getHeight() - imgStatDecor.getHeight();
	
		int iX = Defines.WIDTH - iImgStatDecorW;
		// Tiles run right to left from the right edge until one starts at or past minus the tile
		// width; do-while paints at least one. With width 240 and tile 50, they start at 190, 140,
		// 90, 40 and -10.
		do {
			g.drawImage(imgStatDecor, iX, iTop, Graphics.TOP | Graphics.LEFT);
			iX -= iImgStatDecorW;
		} while (iX > -iImgStatDecorW);
		
		stringBuffer.setLength(0);
		stringBuffer.append(stage.gssCommon.iScore);
		while (stringBuffer.length() < 5){
			stringBuffer.insert(0, "0");
		}

		g.setColor(0xffffff);
		int iClipW = iLeft + sprBtnsEnds.getWidth() / 2;
		// Each number is centred but clipped to its own strip: the score to the left strip, and
		// the block count below to the mirrored strip at the right edge.
		g.setClip(0, 0, iClipW, Defines.HEIGHT);
		
		int iFontHeight = Fonts.iFontHeight - DSPH_FONT;
		Fonts.drawCenterString(stringBuffer.toString(), (sprBtnsEnds.getHeight() + iFontHeight) / 2, g, MainCanvas.canvas);

		int iBlocksToNextLev = stage.gssCommon.iBlocksToNextLev;
		if(iBlocksToNextLev < 0) {
			iBlocksToNextLev = 0;
		}
		
		stringBuffer.setLength(0);
		stringBuffer.append(iBlocksToNextLev);
		while (stringBuffer.length() < 4) {
			stringBuffer.insert(0, "0");
		}
		g.setClip(Defines.WIDTH - iClipW, 0, iClipW, Defines.HEIGHT);
		Fonts.drawCenterString(stringBuffer.toString(), (sprBtnsEnds.getHeight() + iFontHeight) / 2, g, MainCanvas.canvas);
		
		Common.restoreClipState(g);
		
		// The multiplier shows one more than iScoreMul, so 1 shows "x2". It is right-aligned by
		// assuming each character is one sprite frame plus a pixel wide, and under it a yellow bar
		// shrinks with the remaining multiplier time across WIDTH - 2.
		if (GameStateCommon.sInstance.iScoreMul > 0) {
			stringBuffer.setLength(0);
			stringBuffer.append("x");
			stringBuffer.append(GameStateCommon.sInstance.iScoreMul + 1);
			iLeft = Defines.WIDTH - stringBuffer.length() * (sprNumbersSmall.getWidth() + 1);
			ScoreLabels.drawNumbers(g, sprNumbersSmall, stringBuffer.toString(), iLeft, iTop - sprNumbersSmall.getHeight());
			
			g.setColor(0xFFff00);
			g.fillRect(1, iTop + 1, Common.barValue(GameStateCommon.sInstance.iScoreMulTime, GameStateCommon.sInstance.getMultiplierTime(), Defines.WIDTH - 2), imgStatDecor.getHeight() - 2);
		}
	}

	/**
	 * Two tile rows are reserved out of the window height. With iWindowH 160, tiles 16 high and a
	 * 14-pixel font, (160 - 32) / 14 gives 9 visible lines. The text is uppercased and wrapped to
	 * the window width, and the scroll position starts again at the first line.
	 */
	public static void prepareText(String strToDsp) {
		MainCanvas.cFont.reset();
		textVec = null;
		iTextStartLine	= 0;
		iLineOnScreen	= (iWindowH - iMenuItmH * 2) / Fonts.iFontHeight;
		
		//splitting text into lines fitting the window width
		textVec = MainCanvas.cFont.preprocessText(strToDsp.toUpperCase(), iWindowW);
		//checking if we need to scroll help text
		if (iLineOnScreen * Fonts.iFontHeight >= (textVec.size() - 2) * Fonts.iFontHeight) {
			bScrollNeed = false;
		} else {
			bScrollNeed = true;
		}
	}
	
	public static void paintText(Graphics g, int iY) {
		int x = (Defines.WIDTH - iWindowW) >> 1;
		
		// Centring is switched on only for this draw and turned off afterwards, so other users of
		// cFont keep drawing uncentred text.
		MainCanvas.cFont.bCentering = true;
		//draw text
		MainCanvas.cFont.drawLineSeparatedText(textVec, iTextStartLine, x + 4, iY, iWindowW, iWindowH - iMenuItmH, g);
		MainCanvas.cFont.bCentering = false;
	}

	public static void scrollTextDown() {
		if (!bScrollNeed) {
			return;
		}
		
		// The start is capped so the last iLineOnScreen lines fill the window; with 20 lines and 9
		// visible, the start never passes 11.
		if (++iTextStartLine > textVec.size() - iLineOnScreen) {
			iTextStartLine = textVec.size() - iLineOnScreen;
		}
	}

	public static void scrollTextUp() {
		if (!bScrollNeed) {
			return;
		}
		
		if (--iTextStartLine < 0) {
			iTextStartLine = 0;
		}
	}

	public static void pickText(int y) {
		iPickPointY = y;
	}
	
	/**
	 * The distance from the pick point must reach one font height before anything scrolls.
	 * Dragging upward makes iScroll positive and scrolls down. Each call moves at most one line
	 * and then resets the pick point to y, so a long drag needs repeated calls. Returns true only
	 * when a step was taken.
	 */
	public static boolean dragText(int y) {
		int iScroll = (iPickPointY - y);
		
		if (Math.abs(iScroll) >= Fonts.iFontHeight) {
			if (iScroll < 0) {
				Resources.scrollTextUp();
			}
			if (iScroll > 0) {
				Resources.scrollTextDown();
			}
			
			Resources.iPickPointY = y;
			return true;
		}
		return false;
	}
	
	public static void loadMenuResources() {
		sprIcons = Common.createSprite(MainCanvas.strPrefix + "btns.png", 4, 1);
		sprMenuItm = Common.createSprite(MainCanvas.strPrefix + "menuItm.png", 3, 3);
		iMenuItmW = sprMenuItm.getWidth();
		iMenuItmH = sprMenuItm.getHeight();
		
		// Both generators use sprMenuItm and the tile sizes set just above, so they must follow
		// these lines.
		generateMenuItem();
		generateWindow();

		// The icon is centred vertically in a bottom strip as tall as a menu item middle. With
		// HEIGHT 320, icon height 20, tile width 16 and MENU_ITEM_HEIGHT 5, the strip is 80, so
		// iButtonY = 320 - 20 - 30 = 270.
		iButtonY = (Defines.HEIGHT - sprIcons.getHeight()) - (((iMenuItmW * Resources.MENU_ITEM_HEIGHT) - sprIcons.getHeight()) >> 1);
		iLButtonX = 0;
		iRButtonX = Defines.WIDTH - sprIcons.getWidth();
		iRButtonW = sprIcons.getWidth();
	}
	
	public static void releaseMenuResources() {
		sprMenuItm = null;
		imgMiddlePart = null;
		System.gc();
	}
	
	/**
	 * Builds the middle of a menu item once as an offscreen image from the centre column frames 1,
	 * 4 and 7 (top, middle and bottom). The height uses the tile width, and iCnt adds one column
	 * so the last partial column is cut by the image edge. With width 240, tile 16 and
	 * MENU_ITEM_WIDTH 10, the middle is 80 wide and 6 columns are drawn.
	 */
	public static void generateMenuItem() {
		iMiddleSizeW = Defines.WIDTH - iMenuItmW * Resources.MENU_ITEM_WIDTH;
		iMiddleSizeH = iMenuItmW * Resources.MENU_ITEM_HEIGHT;
		int iCnt = iMiddleSizeW / iMenuItmW + 1; 

		imgMiddlePart = Image.createImage(iMiddleSizeW, iMiddleSizeH);
		Graphics bG =  imgMiddlePart.getGraphics();	
		for (int i = 0; i < iCnt; i++) {
			//upper line
			sprMenuItm.setFrame(1);		//top line
			sprMenuItm.setPosition(i * iMenuItmW, 0);
			sprMenuItm.paint(bG);
			
			//normal lines
			for (int j = 0; j < Resources.MENU_ITEM_HEIGHT - 2; j++) {
				sprMenuItm.setFrame(4);		//middle
				sprMenuItm.setPosition(i * iMenuItmW, (j + 1) * iMenuItmH);
				sprMenuItm.paint(bG);
			}
			
			//bottom line
			sprMenuItm.setFrame(7);		//bottom line
			sprMenuItm.setPosition(i * iMenuItmW, iMenuItmH * (Resources.MENU_ITEM_HEIGHT - 1));
			sprMenuItm.paint(bG);
		}
		// Left x that centres a middle part plus one edge tile on each side. In the same example,
		// (240 - 80 - 32) / 2 = 64, and 64 + 16 + 80 + 16 leaves 64 on the right.
		iMenuItemMiddle = ((Defines.WIDTH - iMiddleSizeW) - (iMenuItmW << 1)) >> 1; 
	}
	
	/**
	 * Unselected items sit at iMenuItemMiddle with centred text. A selected item shifts two tiles
	 * right, and its text sways because each call adds iSelectedItemInc and reverses it when the
	 * offset's magnitude reaches MENU_ITEM_TXT_DIF; with 5 the offset runs 1 to 5, back to -5 and
	 * up again, so the sway speed follows how often items are painted.
	 */
	public static void paintMenuItem(int iY, String strWhat, boolean bSelected, Graphics bG) {
		int x = 0;
		int iDiffY = (iMiddleSizeH - Fonts.iFontHeight) >> 1;
		int iPosX = 0;

		if (!bSelected) {
			x = iMenuItemMiddle;
			iPosX = (Defines.WIDTH - Fonts.strWidth(strWhat)) >> 1;
		}

		if (bSelected) {
			iSelectedItemDiff += iSelectedItemInc;
			if (Math.abs(iSelectedItemDiff) == Resources.MENU_ITEM_TXT_DIF) {
				iSelectedItemInc *= -1;
			}
			x = (iMenuItemMiddle + (iMenuItmW << 1));
			iPosX = (((Defines.WIDTH - Fonts.strWidth(strWhat)) >> 1) + (iMenuItmW << 1)) + iSelectedItemDiff;
		}
		
		//upper line
		sprMenuItm.setFrame(0);		//left corner
		sprMenuItm.setPosition(x, iY);
		sprMenuItm.paint(bG);
		
		sprMenuItm.setFrame(2);		//right corner
		sprMenuItm.setPosition(x + iMiddleSizeW + iMenuItmW, iY);
		sprMenuItm.paint(bG);

		//normal lines
		for (int i = 0; i < Resources.MENU_ITEM_HEIGHT - 2; i++) {
			sprMenuItm.setFrame(3);		//left side
			sprMenuItm.setPosition(x, iY + (i + 1) * iMenuItmH);
			sprMenuItm.paint(bG);
			
			sprMenuItm.setFrame(5);		//right side
			sprMenuItm.setPosition(x + iMiddleSizeW + iMenuItmW, iY + (i + 1) * iMenuItmH);
			sprMenuItm.paint(bG);
		}
		
		//bottom line
		sprMenuItm.setFrame(6);		//left corner
		sprMenuItm.setPosition(x, iY + (Resources.MENU_ITEM_HEIGHT - 1) * iMenuItmH);
		sprMenuItm.paint(bG);

		sprMenuItm.setFrame(8);		//right corner
		sprMenuItm.setPosition(x + iMiddleSizeW + iMenuItmW, iY + (Resources.MENU_ITEM_HEIGHT - 1) * iMenuItmH);
		sprMenuItm.paint(bG);
		// The prebuilt middle goes one tile right of the left edge; anchor 0 is treated by MIDP as
		// TOP|LEFT.
		bG.drawImage(imgMiddlePart, x + iMenuItmW, iY, 0);
		
		bG.setColor(0);
		Fonts.drawStr(strWhat, iPosX, iY + iDiffY, bG);
	}
	
	//draw left soft button icon
	public static void paintLeftButton(int iIcon, Graphics g) {
		sprIcons.setFrame(iIcon);
		sprIcons.setPosition(iLButtonX, iButtonY);
		sprIcons.paint(g);
	}

	//draw right soft button icon
	public static void paintRightButton(int iIcon, Graphics g) {
		sprIcons.setFrame(iIcon);
		sprIcons.setPosition(iRButtonX, iButtonY);
		sprIcons.paint(g);
	}
	
	/**
	 * Hit area is below iButtonY with x strictly between 0 and the icon width; the right button's
	 * width is used because both icons come from sprIcons.
	 */
	public static boolean isLeftSoftButton(int x, int y) {
		//checking left button
		if (y > iButtonY
		&& x > 0
		&& x < iLButtonX + iRButtonW) {
			return true;
		}

		return false;
	}
	
	/**
	 * Hit area is below iButtonY from the right icon's left edge to the screen edge, both ends
	 * excluded.
	 */
	public static boolean isRightSoftButton(int x, int y) {
		//checking right button
		if (y > iButtonY 
		&& x > iRButtonX
		&& x < Defines.WIDTH) {
			return true;
		}

		return false;
	}

	/**
	 * The window is eight tiles narrower than the screen, and its height is rounded down to whole
	 * tile rows after removing eight rows. With HEIGHT 320 and tiles 16 high, (320 - 128) / 16 =
	 * 12 rows, or 192 pixels. The fixed 60 by 80 grid of fill tiles covers the window up to that
	 * size, and tiles past the image edge are clipped. Only top and bottom rows are drawn here,
	 * and paintWindow adds the sides.
	 */
	public static void generateWindow() {
		iWindowW = Defines.WIDTH - (iMenuItmW << 3);
		iWindowH = ((Defines.HEIGHT - (iMenuItmH << 3)) / iMenuItmH) * iMenuItmH;
		
		imgWindow = Image.createImage(iWindowW, iWindowH);
		Graphics bG =  imgWindow.getGraphics();	

		//draw normal lines
		for (int i = 0; i < 60; i++) {
			for (int j = 0; j < 80; j++)  {
				sprMenuItm.setFrame(4);		//middle
				sprMenuItm.setPosition(i * iMenuItmW, j * iMenuItmH);
				sprMenuItm.paint(bG);
			}
		}

		//up and down lines
		for (int i = 0; i < 60; i++) {
			//draw up line
			sprMenuItm.setFrame(1);
			sprMenuItm.setPosition(i * iMenuItmW, 0);
			sprMenuItm.paint(bG);
			
			//draw bottom line
			sprMenuItm.setFrame(7);
			sprMenuItm.setPosition(i * iMenuItmW, iWindowH - iMenuItmH);
			sprMenuItm.paint(bG);
		}
	}
	/**
	 * iNb is the index of the last tile row, for example 11 for a 192-high window with 16-pixel
	 * tiles. x centres the window plus one border column on each side, corners go at rows 0 and
	 * iNb, and side tiles fill rows 1 to iNb - 1.
	 */
	public static void paintWindow(int iY, Graphics bG) {
		int iNb = (imgWindow.getHeight() / iMenuItmH) - 1; 
		int x = ((Defines.WIDTH - imgWindow.getWidth()) - (iMenuItmW << 1)) >> 1;
		int iPosXX = x + imgWindow.getWidth() + iMenuItmW;
		bG.drawImage(imgWindow, x + iMenuItmW, iY, 0);
		
		//drawing up border
		//rightcorner
		sprMenuItm.setFrame(2);
		sprMenuItm.setPosition(iPosXX, iY);
		sprMenuItm.paint(bG);

		//leftcorner
		sprMenuItm.setFrame(0);
		sprMenuItm.setPosition(x, iY);
		sprMenuItm.paint(bG);

		//borders
		for (int j = 1; j < iNb; j ++) {
			//right side
			sprMenuItm.setFrame(5);
			sprMenuItm.setPosition(iPosXX, iY + j * iMenuItmH);
			sprMenuItm.paint(bG);
			//left side
			sprMenuItm.setFrame(3);
			sprMenuItm.setPosition(x, iY  + j * iMenuItmH);
			sprMenuItm.paint(bG);
		}

		//drawing down border
		//rightcorner
		sprMenuItm.setFrame(8);
		sprMenuItm.setPosition(iPosXX, iY  + iNb * iMenuItmH);
		sprMenuItm.paint(bG);

		//leftcorner
		sprMenuItm.setFrame(6);
		sprMenuItm.setPosition(x, iY  + iNb * iMenuItmH);
		sprMenuItm.paint(bG);
	}
}
