/*
 * Shows and edits a set of high-score tables on a full-screen game canvas, keeps each table in
 * device record storage, and exchanges scores with an HTTP score service. The mode value set
 * through setMode decides what paintX draws, how keyPressed and the pointer handlers react, and
 * whether a background thread runs run() to blink the edit cursor or scroll the progress bar. Each
 * table is held as parallel per-row arrays indexed by activeTable and row. insertScoreToTable,
 * loadRMS, saveRMS and synchronize all read and write only the active table's rows. Network work
 * runs on separate threads that call send, verify and synchronize, which share doComm and the
 * encodeString and chars2Hex request encoding.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreCanvas extends GameCanvas implements Runnable {

    public static final String RMS_SCORE = "S";
    
    ////////////////// USER CONFIGURATION DATA
    ///////////////////////////////////////////////////////////////////////////
    public static final int MODE_EDIT_LENGTH = 8;								// max length of edit name and pass
    /**
     * Rows per table; every per-table array has this many columns, and insertScoreToTable keeps
     * the rows ordered with the highest score at index 0.
     */
    public static final int TABLE_COUNT = 9;									// count of scoreboard items
    /**
     * Cap on rows flagged local in one table; isScoreForTable and insertScoreToTable compare
     * getLocalCount against it to decide whether a non-local row must give way.
     */
    public static final int TABLE_LOCAL_COUNT = 3;								// count of local scoreboard items
    ///////////////////////////////////////////////////////////////////////////
    
    private Graphics scoreGraphics = null;
    
    /**
     * Screen states. setMode switches among them; MODE_NONE and MODE_SHOW_SCORES fall into its
     * default case, which stops the animation thread.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_GET_NAME = 0;
    public static final int MODE_GET_NAME_PASS = 1;
    public static final int MODE_SHOW_SCORES = 2;
    public static final int MODE_VERIFY_ACCOUNT = 3;
    public static final int MODE_ENTER_PASS_DLG = 4;
    public static final int MODE_SENDING_SCORE = 5;
    public static final int MODE_ERROR_CONNECT = 6;
    public static final int MODE_WRONG_PASS = 7;
    public static final int MODE_SYNCHRO = 8;

    /**
     * The thread that run() currently lets loop; setting this to null or to a new thread makes an
     * older loop exit at its next check.
     */
    private Thread blinkThread = null;
    /**
     * Which edit box receives typed characters; the value is stored in activeEdit.
     */
    private static final int EDIT_NAME = 0;
    private static final int EDIT_PASS = 1;

    private Font font = null;
    /**
     * Lines drawn centred by paintDlgTextToCenter; setMode fills them for each dialog mode, so a
     * dialog mode must be entered through setMode before it is painted.
     */
    private Vector dlgStrings = null;

    private ScoreCanvasRendererInterface renderer = null;
    
    /**
     * Working text of the two edit boxes; setEditComponents replaces both, and keyPressed copies
     * them back into the table only on confirmation.
     */
    StringBuffer name = new StringBuffer();
    StringBuffer pass = new StringBuffer();
    
    private boolean blink = false;
    /**
     * Candidate characters for the current input; setCharToComponent takes the one at
     * charOffsetIndex.
     */
    private String chars = null;
    private String gameName = null;
    public int activeEdit = EDIT_NAME;
    /**
     * Index of the table that every table-level method works on; the constructor changes it
     * temporarily so that loadRMS reaches each table.
     */
    int activeTable = 0;
    /**
     * Length of the text in the active edit box, which is also the position just after its last
     * character; setCharToComponent overwrites at activeCharIndex - 1 when it does not append.
     */
    private int activeCharIndex = 0;
    /**
     * Selected row of the active table; insertScoreToTable moves it to the newly inserted row.
     */
    int activeItem = 0;
    private int charOffsetIndex = 0;
    private int countOfTables = 0;
    /**
     * Stored as absolute values so keyPressed can match soft-key codes of either sign with
     * Math.abs.
     */
    private int fnKeyLeft = 0;
    private int fnKeyRight = 0;

    /**
     * Edit box layout; the setNameText and setPassText setters keep each caption and its box in
     * step, so change the positions through them.
     */
    public int editBoxHeight = 0;
    public int editNameTextY = 0;
    public int editNameTextX = 0;
    public int editNameColor = 0;
    public int editNameBoxY = 0;
    public int editNameBoxX = 0;
    public int editNameBoxWidth = 0;
    public int editNameMaxChar = 0;
    public int editPassTextY = 0;
    public int editPassTextX = 0;
    public int editPassColor = 0;
    public int editPassBoxY = 0;
    public int editPassBoxX = 0;
    public int editPassBoxWidth = 0;
    public int editPassMaxChar = 0;

    /**
     * Current screen state; setMode also starts or stops the animation thread and prepares the
     * dialog text, and a direct assignment skips both.
     */
    private int mode = MODE_GET_NAME;

    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Pixel shift of the progress stripes; run() advances it and wraps it at twice sizeScrollBox,
     * the period of the filled/empty pattern, so the stripes repeat without a jump.
     */
    private int scrollOffset = 0;

    public int scrollBarX = 0;
    public int scrollBarY = 0;
    public int scrollBarWidth = 0;
    public int scrollBarColor = 0xFFFFFF;
    
    private int sizeScrollBox = 0;
    
    private int stringPos = 0;

    private int tableOffsetY = 5;
    private int tableX = 0;
    private int tableY = 0;
    private int tableWidth = 0;
    private int tableHeight = 0;

    private int stringIdLeftKey = 0;
    /**
     * Time of the last handled key in the edit modes; keyPressed acts on navigation and
     * confirmation only once more than 500 ms have passed since then.
     */
    private long lastKeyPressTime = 0;
    
    // Online scoreboard data
    private int[][] tableId = null;
    /**
     * Displayed rank of each row, or -1 when the rank is unknown; paintScoreTable draws a '...'
     * row where the ranks break.
     */
    private int[][] tablePos = null;
    /**
     * Marks rows entered on this device, as opposed to rows downloaded by synchronize.
     */
    private boolean[][] tableIsLocal = null;
    /**
     * Whether a row's score has been accepted by the service; for such rows the right soft key in
     * the score view synchronizes instead of sending.
     */
    boolean[][] tableIsSent = null;
    String[][] tableName = null;
    String[][] tablePass = null;
    private int[][] tableScore = null;
    /**
     * Static, so the last confirmed name carries over to the next entry; it is also written at the
     * end of each saved table record and read back by loadRMS.
     */
    private static String lastEditedName = "";

    /**
     * Values for stringIdLeftKey.
     */
    public static int STRING_OK = 0;
    public static int STRING_BACK = 1;

    public static virtualKeyboard vKeyboard = new virtualKeyboard();

    ///////////////////////////////////////////////////////////////////////////	
    private int getLocalCount() {
	// Counts the rows of the active table that are flagged local.
	int localCount = 0;
	for(int cnt = TABLE_COUNT - 1; cnt >= 0; cnt--) {
	    if(tableIsLocal[activeTable][cnt])
		localCount++;
	}
	return localCount;
    }

    ///////////////////////////////////////////////////////////////////////////	
    public boolean isScoreForTable(int sc) {
	// A positive score qualifies if it beats the lowest row, or if fewer than TABLE_LOCAL_COUNT
	// rows are local, because insertScoreToTable can then drop a non-local row to make room. With
	// the default rows the lowest score is 200, so 150 qualifies only while fewer than 3 rows are
	// local, and 0 never qualifies.
	return ((tableScore[activeTable][TABLE_COUNT - 1] < sc ||
		 getLocalCount() < TABLE_LOCAL_COUNT) &&
		sc > 0);
    }

    ///////////////////////////////////////////////////////////////////////////	
    public ScoreCanvas(String gameName, 
		       ScoreCanvasRendererInterface renderer, 
		       Font font, 
		       int leftFnKeyCode, 
		       int rightFnKeyCode, 
		       int countOfTables, 
		       int tableX, int tableY, 
		       int tableWidth, int tableHeight, 
		       int screenWidth, int screenHeight) {
	
	// Passing false leaves key events flowing to keyPressed instead of suppressing the game keys.
	super(false);

	setFullScreenMode(true);
	
        this.gameName = gameName;
        this.renderer = renderer;
        this.font = font;
        mode = MODE_SHOW_SCORES;
        this.countOfTables = countOfTables;

        this.tableX = tableX;
        this.tableY = tableY;
        this.tableWidth = tableWidth;
        this.tableHeight = tableHeight;
        
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        stringIdLeftKey = STRING_BACK;

        fnKeyLeft = Math.abs(leftFnKeyCode);
        fnKeyRight = Math.abs(rightFnKeyCode);
        chars = new String();

        // The division happens first: a 240-pixel canvas gives 240 / 50 = 4, then 4 * 5 = 20
        // pixels per progress square.
        sizeScrollBox = getWidth() / 50 * 5;
        
        RMSId = new int[countOfTables];
        tableId = new int[countOfTables][TABLE_COUNT];
        tablePos = new int[countOfTables][TABLE_COUNT];
        tableIsLocal = new boolean[countOfTables][TABLE_COUNT];
        tableIsSent = new boolean[countOfTables][TABLE_COUNT];
        tableName = new String[countOfTables][TABLE_COUNT];
        tablePass = new String[countOfTables][TABLE_COUNT];
        tableScore = new int[countOfTables][TABLE_COUNT];

        // Initialize default values
        for(int j = 0; j < countOfTables; j++) {
            // -1 means no record yet, so the first saveRMS adds a record instead of overwriting
            // one.
            RMSId[j] = -1;
            // Each table starts with filler rows ranked 1 to 9 and scoring 1800 down to 200, none
            // of them local and all marked sent.
            for(int i = 0; i < TABLE_COUNT; i++) {
                tableId[j][i] = -1;
                tablePos[j][i] = i + 1;
                tableName[j][i] = "Player";
                tablePass[j][i] = "";
                tableScore[j][i] = (TABLE_COUNT - i) * 200;
                tableIsLocal[j][i] = false;
                tableIsSent[j][i] = true;
            }
        }
        loadRMS();

	// activeTable is still 0 at the call above, so that call loads the first table; this loop
	// loads the others and then resets activeTable to 0, because loadRMS only touches the active
	// table.
	for(int j = 1; j < countOfTables; j++) {
	    activeTable = j;
	    loadRMS();
	}
	
	activeTable = 0;

        // Prepare enter name and pass components
        editBoxHeight = font.getHeight() + (renderer.getBorderEditSize() * 2);

        // The name caption sits at x 10 and its box one font height below it; the password caption
        // starts right under the name box.
        setNameTextX(10);
        setNameTextY(0);

        setPassTextX(10);
        setPassTextY(editNameBoxY + editBoxHeight);

        int endDialogPix = editPassBoxY + editBoxHeight;

        // If the two boxes end above the table's bottom edge, the leftover height is split into
        // thirds to space them out. For a table bottom of 200 and a dialog end of 110, i is 30,
        // the name caption is at 30, and the password caption is at 60 plus one box height and one
        // font height.
        if(endDialogPix < tableY + tableHeight) {
            int i = (tableY + tableHeight - endDialogPix) / 3;

            setNameTextY(i);
            setPassTextY((i * 2) + editBoxHeight + font.getHeight());
        }

        editNameColor = 0xFFFFFF;
        // Each box keeps its left inset on the right side too, so it is centred within the table
        // width.
        editNameBoxWidth = tableWidth - editNameBoxX * 2;

        editPassColor = 0xFFFFFF;
        editPassBoxWidth = tableWidth - editPassBoxX * 2;

        // The progress bar sits two square heights above the screen bottom, with a margin of one
        // square plus two pixels on each side.
        scrollBarX = sizeScrollBox + 2;
        scrollBarY = screenHeight - (sizeScrollBox << 1) - 2;
        scrollBarWidth = screenWidth - (sizeScrollBox << 1) - 4;

        VKey.initVkey(tableWidth, font);
    }

    ///////////////////////////////////////////////////////////////////////////	
    public void prepareForGetNewName(int sc) { 
	// Only a qualifying score opens the name editor. The score goes in as a local, unsent row
	// carrying the last used name, which also makes it activeItem, and the editor is then loaded
	// from that row.
	if(isScoreForTable(sc)) {
	    setMode(MODE_GET_NAME);
	    insertScoreToTable(-1, lastEditedName, "", sc, true, false);
	    setEditComponents(tableName[activeTable][activeItem],
			      tablePass[activeTable][activeItem], 
			      EDIT_NAME);
	    stringIdLeftKey = STRING_OK;
	}
    }

    ///////////////////////////////////////////////////////////////////////////	
    public void repaintX() {
	// Draws straight into the GameCanvas off-screen buffer and flushes it, instead of waiting for
	// a system paint call.
	scoreGraphics = getGraphics();
	paintX(scoreGraphics);
	flushGraphics();
    }

    ///////////////////////////////////////////////////////////////////////////	
    private void paintX(Graphics g) {
	// Every mode first repaints the renderer's background, then draws its own layer on top.
	switch(mode)
	{
	case MODE_GET_NAME:
	case MODE_GET_NAME_PASS:
	    // draw scoreboard background
	    renderer.paintScoreBackground(g, this);
	    
	    // Draw input components
	    g.setFont(font);
	    paintEnterNameComponent(g, activeEdit == EDIT_NAME);
	    
	    // The password box appears only in the mode that asks for both name and password.
	    if(mode == MODE_GET_NAME_PASS) {
		g.setFont(font);
		paintEnterPassComponent(g, activeEdit == EDIT_PASS);
	    }

	    // virtual keyboard
	    VKey.setPosition(Defines.HEIGHT >> 1);	     
	    VKey.paint(g);
	    
	    // draw soft buttons
	    g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
            Resources.paintLeftButton(Resources.ICON_OK, g);
            // The right soft key shows the back icon while activeCharIndex is 0, the state in
            // which keyPressed leaves the editor on that key.
            Resources.paintRightButton((activeCharIndex == 0) ? Resources.ICON_BACK : Resources.ICON_NO, g);
	    break;

	case MODE_SHOW_SCORES:
	    renderer.paintScoreBackground(g, this);
	    paintScoreTable(g);
	    break;

	case MODE_VERIFY_ACCOUNT:
	case MODE_SENDING_SCORE:
	case MODE_SYNCHRO:
	    renderer.paintScoreBackground(g, this);
	    paintDlgTextToCenter(g);
	    // Clips to the bar, then fills every other square shifted right by scrollOffset, which
	    // run() advances to animate the stripes; the loop draws screenWidth / sizeScrollBox + 1
	    // squares and the clip trims the ends.
	    g.setClip(scrollBarX, scrollBarY, scrollBarWidth, sizeScrollBox);
	    boolean yes = true;
	    g.setColor(scrollBarColor);
	    for(int i = 0; i <= (screenWidth / sizeScrollBox); i++) {
		if(yes)	    
		    g.fillRect((i * sizeScrollBox) + scrollOffset, scrollBarY, sizeScrollBox, sizeScrollBox);	    
		yes = !yes;
	    }
	    break;

	case MODE_ENTER_PASS_DLG:
	case MODE_ERROR_CONNECT:
	case MODE_WRONG_PASS:    
	    renderer.paintScoreBackground(g, this);
	    paintDlgTextToCenter(g);
	    break;
	}    
    }

    ///////////////////////////////////////////////////////////////////////////	
    private void paintScoreTable(Graphics g) {
        int translateY = 0;
        int i = 0;
	int itemHeight = 0;
	int scoreLength = 0;
	int itemWidth = tableWidth;
	itemHeight = renderer.getBorderScoreItemSize() * 2 + font.getHeight();
	// Names start after room for a three-digit rank plus the item border.
	int playerNamePosX = renderer.getBorderScoreItemSize() + font.stringWidth("999") + 3;
	String scoreText = null;
	boolean isDots = false;
	int y = 0;
	boolean noSentButton = false;	
	    
	// Keeps the selected row visible by shifting the whole table up by the amount its bottom
	// overflows. With rows 20 high, a table 100 high and activeItem 6, the row ends at 140, so
	// translateY is -40.
	if((itemHeight * (activeItem + 1)) > tableHeight)
	    translateY += tableHeight - ((itemHeight * (activeItem + 1)));

	g.translate(tableX, tableY + translateY);
	g.setFont(font);

	// The clip is set in translated coordinates; its top at -translateY maps back to the table's
	// top on screen.
	g.setClip(0, -translateY, tableWidth, tableHeight);

	int scorePosX = tableWidth - renderer.getBorderScoreItemSize() - 3;

	for(i = 0; i < TABLE_COUNT; i++) {
	    y = itemHeight * i;

	    // The first row whose successor is unranked (-1), or whose next rank jumps by more than
	    // one, is drawn as a '...' row instead of its own data, at most once per table, to show
	    // the break in ranking.
	    if(isDots == false && 
	       i < TABLE_COUNT - 1 && 
	       (tablePos[activeTable][i + 1] == -1 || 
		tablePos[activeTable][i + 1] > tablePos[activeTable][i] + 1)) {
		
		renderer.paintBorderScoreItem(g, 0, y, 
					       itemWidth, itemHeight, i, 
					       false, i == activeItem, this);

		g.drawString("...", playerNamePosX, y + renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.LEFT);
		isDots = true;
		noSentButton = (i == activeItem);
	    }
	    else {
		renderer.paintBorderScoreItem(g, 0, itemHeight * i, 
					       itemWidth, itemHeight, i, 
					       tableIsLocal[activeTable][i], i == activeItem, this);
	
		scoreText = String.valueOf(tableScore[activeTable][i]);
		scoreLength = font.stringWidth(scoreText);
	
		// Unranked rows show no rank number.
		if(tablePos[activeTable][i] != -1) {
		    g.drawString(String.valueOf(tablePos[activeTable][i]), 
				 playerNamePosX - 3, y + renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.RIGHT);
		}

		// The name is shortened to fit the space between the rank column and the right-aligned
		// score.
		g.drawString(getPlayerName(tableName[activeTable][i], 
					   (scorePosX - scoreLength - playerNamePosX)), 
			     playerNamePosX, y + renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.LEFT);
	
		g.drawString(scoreText, scorePosX, y + renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.RIGHT);
	    }
	}

	// Undoes the translation exactly and restores the full-screen clip, so the soft button is not
	// clipped.
	g.translate(-tableX, -tableY - translateY);
	g.setClip(0, 0, screenWidth, screenHeight);
	
    	String str = X.texts.getHashedString("SC_BACK");

    	if(stringIdLeftKey == STRING_OK) {
	    str = X.texts.getHashedString("SC_OK");
	}

        Resources.paintLeftButton(Resources.ICON_BACK, g);
    }

    ///////////////////////////////////////////////////////////////////////////	
    public String getPlayerName(String name, int maxWidth) {
	// Tries the full name first, then drops one trailing character at a time and adds '...',
	// returning the first version narrower than maxWidth; for example 'Alexander' becomes
	// 'Alexande...', then 'Alexand...'. If nothing fits it returns at most the first three
	// characters, and an empty name gives an empty string.
	int len = name.length();
	String newName = null;
	
	for(int i = 0; i < len; i++) {
	    newName = name.substring(0, len - i);

	    if(i > 0)
		newName = newName.concat("...");

	    int scoreNameLength = font.stringWidth(newName);

	    if(scoreNameLength < maxWidth) {
		return newName;
	    }
	}

	return name.substring(0, (len < 3) ? len : 3);
    }

    ///////////////////////////////////////////////////////////////////////////	
    private void paintDlgTextToCenter(Graphics g) {
	// Starts half the block's height above the screen centre so the lines are centred vertically;
	// this relies on setMode having filled dlgStrings.
	int y = (screenHeight >> 1) - ((dlgStrings.size() * font.getHeight()) >> 1);
	int i = 0;
	
	g.setFont(font);

	for(i = 0; i < dlgStrings.size(); i++) {
	    g.drawString((String)dlgStrings.elementAt(i), (screenWidth >> 1), 
			 y, 
			 Graphics.HCENTER | Graphics.TOP);	
	    y += font.getHeight();
	}
    }

    ///////////////////////////////////////////////////////////////////////////	
    private void paintEnterNameComponent(Graphics g, boolean active) {
	// Draw caption 
	g.setColor(editNameColor);
	g.drawString(X.texts.getHashedString("SC_ENTER_NAME"), 
		     editNameTextX, editNameTextY, 
		     Graphics.TOP | Graphics.LEFT);	
	
	// Draw border
	renderer.paintBorderEdit(g, 
				 editNameBoxX, 
				 editNameBoxY, 
				 editNameBoxWidth, 
				 editBoxHeight, this);
	
	// Draw text
	g.drawString(name.toString(), 
		     editNameBoxX + renderer.getBorderEditSize(), 
		     editNameBoxY + renderer.getBorderEditSize(), 
		     Graphics.TOP | Graphics.LEFT);
	
	// Draw blinking cursor
	if(active && blink) {
	    // The cursor goes right after the text's pixel width; it is drawn only while the box is
	    // active and blink is true, which run() toggles every 50 ms.
	    int posX = editNameBoxX + renderer.getBorderEditSize() + font.stringWidth(name.toString());

	    g.drawLine(posX, editNameBoxY + renderer.getBorderEditSize(),
		       posX, editNameBoxY + renderer.getBorderEditSize() + font.getHeight());
	}
    }

    ///////////////////////////////////////////////////////////////////////////	
    private void paintEnterPassComponent(Graphics g, boolean active) {
	// Draw caption 
	g.setColor(editPassColor);
	g.drawString(X.texts.getHashedString("SC_ENTER_PASS"), 
		     editPassTextX, editPassTextY, 
		     Graphics.TOP | Graphics.LEFT);	
	
	// Draw border
	renderer.paintBorderEdit(g, 
				 editPassBoxX, 
				 editPassBoxY, 
				 editPassBoxWidth, 
				 editBoxHeight, this);
	
	// Draw text
	g.drawString(pass.toString(), 
		     editPassBoxX + renderer.getBorderEditSize(), 
		     editPassBoxY + renderer.getBorderEditSize(), 
		     Graphics.TOP | Graphics.LEFT);
	
	// Draw blinking cursor
	if(active && blink) {
	    int posX = editPassBoxX + renderer.getBorderEditSize() + font.stringWidth(pass.toString());
	    
	    g.drawLine(posX, editPassBoxY + renderer.getBorderEditSize(),
		       posX, editPassBoxY + renderer.getBorderEditSize() + font.getHeight());
	}
    }

    ///////////////////////////////////////////////////////////////////////////	
    public void setNameTextY(int y) {
	// The box always sits one font height below its caption.
	editNameTextY = y;
	editNameBoxY = editNameTextY + font.getHeight();
    }

    ///////////////////////////////////////////////////////////////////////////	
    public void setNameTextX(int x) {
	// x is the box's left edge; the caption is indented by the border size so it lines up with the
	// text inside the box.
	editNameBoxX = x;
	editNameTextX = editNameBoxX + renderer.getBorderEditSize();
    }

    ///////////////////////////////////////////////////////////////////////////	
    public void setPassTextY(int y) {
	// The box always sits one font height below its caption.
	editPassTextY = y;
	editPassBoxY = editPassTextY + font.getHeight();
    }

    ///////////////////////////////////////////////////////////////////////////	
    public void setPassTextX(int x) {
	// x is the box's left edge; the caption is indented by the border size.
	editPassBoxX = x;
	editPassTextX = editPassBoxX + renderer.getBorderEditSize();
    }

    ///////////////////////////////////////////////////////////////////////////	
    protected void pointerReleased(int x, int y) {
	// Taps on the soft buttons are passed on as the matching soft-key codes, so keyPressed handles
	// touch and keys the same way.
	if(Resources.isLeftSoftButton(x, y)) {
	    keyPressed(fnKeyLeft);
	    return;
	}    

	if(Resources.isRightSoftButton(x, y)) {
	    keyPressed(fnKeyRight);
	    return;
	}    

	VKey.keyReleased();
	
	switch(mode)
	{
	case MODE_SHOW_SCORES:
	    // In the score view, a release in the table's upper half acts like key 2 (move up) and one
	    // in the lower half like key 8 (move down); a release exactly on the middle line does
	    // nothing.
	    if(y > tableY && y < tableY + tableHeight) {
		if(y < tableY + (tableHeight >> 1))
		    keyPressed(KEY_NUM2);

		if(y > tableY + (tableHeight >> 1))
		    keyPressed(KEY_NUM8);
	    }
	    break;
	}
    }

    /**
     * Held-direction flags that run() passes to VKey.updateKeyboard on every pass.
     */
    boolean bLeft = false;
    boolean bRight = false;
    
    ///////////////////////////////////////////////////////////////////////////	
    protected void pointerPressed(int x, int y) {
	// Clears the pending characters; only a tap on the select area below refills them.
	chars = null;

	switch(mode)
	{
	case MODE_GET_NAME:
	case MODE_GET_NAME_PASS:
		// The direction flags are cleared first. A tap on the left or right area then sets one
		// flag, and a tap on the select area appends the first character of VKey.getString to the
		// active box.
		bLeft = false;
		bRight = false;

		VKey.keyPressed();
		
		if(VKey.isVKeyLeft(x, y)) {
			bLeft = true;
			return;
		}
		
		if(VKey.isVKeyRight(x, y)) {
			bRight = true;
			return;
		}
		
		if(VKey.isVKeySelect(x, y)) {
			chars = VKey.getString();
			charOffsetIndex = 0;		
			setCharToComponent(activeEdit, true);		
			return;
		}
		
		repaintX();
		break;
	}
	
    	repaint();		
    }
    
    ///////////////////////////////////////////////////////////////////////////	    
    protected void keyReleased(int keyCode) {
    	VKey.keyReleased();
    }
    
    ///////////////////////////////////////////////////////////////////////////	
    protected void keyPressed(int keyCode) {
	int gameAction;	

	// Dispatches by mode. The edit modes and the score view resolve game actions only for non-soft
	// keys and leave gameAction at 9999 otherwise, so a soft-key code never counts as a direction.
	switch(mode)
	{
	case MODE_GET_NAME:
	case MODE_GET_NAME_PASS:
	    gameAction = 9999; // no game action for soft keys
	    
	    if(Math.abs(keyCode) != fnKeyLeft && 
	       Math.abs(keyCode) != fnKeyRight) {
		gameAction = getGameAction(keyCode);
	    }
		
		// A direction key sets exactly one of bLeft and bRight.
		if(gameAction == RIGHT || gameAction == KEY_NUM6)
		{
			bLeft = false;
			bRight = false;
			
			bRight = true;
		}

		if(gameAction == LEFT || gameAction == KEY_NUM4)
		{
			bLeft = false;
			bRight = false;
			
			bLeft = true;
		}

	    // FIRE appends the character offered by VKey when VKey.canBeAdded allows it, and clears
	    // the direction flags.
	    if(gameAction == FIRE && VKey.canBeAdded()) {
	    	bLeft = false;
	    	bRight = false;
	    	chars = VKey.getString();
		charOffsetIndex = 0;		
		setCharToComponent(activeEdit, true);
	    }
	    
	    // The right soft key deletes from the active box while the name is non-empty; once the
	    // name is empty, the same press returns to the score view.
	    if(Math.abs(keyCode) == fnKeyRight) {
			// Delete
	    		if(name.length() != 0)
	    			removeCharFromComponent(activeEdit);

	    		// Exit
	    		if(name.length() == 0)
	    		{
	    			setMode(MODE_SHOW_SCORES);
				repaintX();
			}
	    }	    

	    VKey.keyPressed();
	    
	    // Navigation and confirmation are debounced: they run only when more than 500 ms have
	    // passed since the last handled key, which is stamped at the end of this case.
	    if((lastKeyPressTime + 500) < System.currentTimeMillis()) {
		gameAction = 9999; // no game action for soft keys

		if(Math.abs(keyCode) != fnKeyLeft &&
		   Math.abs(keyCode) != fnKeyRight) {
		    gameAction = getGameAction(keyCode);
		}	    

				// With nothing typed, the right soft key leaves for the score view; other keys go
				// on unless they are LEFT on an empty box.
				if(activeCharIndex == 0 && Math.abs(keyCode) == fnKeyRight) {
					setMode(MODE_SHOW_SCORES);
					repaintX();
			}
				else if((activeCharIndex != 0 || gameAction != LEFT) && Math.abs(keyCode) != fnKeyRight) {	
					// DOWN and UP move between the boxes only in name-and-password mode; the
					// editor is reloaded from the current buffers so the cursor lands at the end
					// of the other box.
					if(gameAction == DOWN) {
					if(mode == MODE_GET_NAME_PASS && activeEdit == EDIT_NAME)
							setEditComponents(name.toString(), pass.toString(), EDIT_PASS);
			    } else if(gameAction == UP) {
					if(mode == MODE_GET_NAME_PASS && activeEdit == EDIT_PASS)
							setEditComponents(name.toString(), pass.toString(), EDIT_NAME);
			    }
	    
			    else if(Math.abs(keyCode) == fnKeyLeft) {
					// In password mode the typed password is stored in the row for send() to read,
					// and sendScore starts the upload thread; lastEditedName takes the row's
					// stored name rather than the buffer.
					if(mode == MODE_GET_NAME_PASS) {
			    // Set name and the password that send() reads
								lastEditedName = tableName[activeTable][activeItem];
								tablePass[activeTable][activeItem] = pass.toString();
			    		sendScore();
			    } else {
														// Leaves edit mode before saving the name; setMode
														// just below also stops the blink thread.
														mode = MODE_NONE;
				// Set name
					tableName[activeTable][activeItem] = name.toString();
					lastEditedName = tableName[activeTable][activeItem];
					    saveRMS();
					    setMode(MODE_SHOW_SCORES);
				repaintX();
			    }
			}
		}
	    }		

	    // The time is stamped after every edit-mode key, so the 500 ms window restarts with each
	    // press.
	    repaintX();
	    lastKeyPressTime = System.currentTimeMillis();
	    break;

	case MODE_SHOW_SCORES:
	    gameAction = 9999; // no game action for soft keys

	    if(Math.abs(keyCode) != fnKeyLeft &&
	       Math.abs(keyCode) != fnKeyRight) {
		gameAction = getGameAction(keyCode);
	    }	    

	    if(Math.abs(keyCode) == fnKeyRight) {
				// Uploading from the score view happens only while MainCanvas.bSendScore is set.
				if (MainCanvas.bSendScore) {
		    boolean synchronize = false;

		    // If the selected row has a rank and the next row has none, or the row is already
		    // sent, the table is synchronized on a new thread instead of sent, and the score view
		    // returns when that finishes.
		    if(activeItem < TABLE_COUNT - 1 &&
		       tablePos[activeTable][activeItem] != -1 &&
		       tablePos[activeTable][activeItem + 1] == -1)
			synchronize = true;

		    if(tableIsSent[activeTable][activeItem] == true || synchronize) {
			setMode(MODE_SYNCHRO);
			
			Thread t = new Thread() {
				public void run() {
				    synchronize();
				    setMode(MODE_SHOW_SCORES);
				    repaintX();
				}
			    };
			t.start();
					break;
		    }

		    // An unsent row with no stored password borrows the one kept on other local rows with
		    // the same name; if there is none, or the rows conflict, the password dialog opens
		    // instead.
		    if(tablePass[activeTable][activeItem].equals("")) {
			String p = getPasswordForUser(tableName[activeTable][activeItem]);
			
						if(p != null && !p.equals("")) {
							// Pass can be used for sending new score
							tablePass[activeTable][activeItem] = p;
						} else {
							// Pass must be entered to dialog
			    setMode(MODE_ENTER_PASS_DLG);

			    repaintX();
			    break;
			}
		    }
		    
					// Loads the buffers from the row, because sendScore's verify step reads the
					// name and password from them.
					name = new StringBuffer(tableName[activeTable][activeItem]);
					pass = new StringBuffer(tablePass[activeTable][activeItem]);
					sendScore();
				}
	    }

	    else if(Math.abs(keyCode) == fnKeyLeft) {
				// Back
				// Hide scorecanvas
				renderer.hideScoreCanvas();
			}
			else if(gameAction == DOWN || keyCode == KEY_NUM8) {	
				// Selection moves down, staying within 0 to TABLE_COUNT - 1.
				if(activeItem < TABLE_COUNT - 1) {
					activeItem++;	    
					repaintX();
				}
			}
			else if(gameAction == UP || keyCode == KEY_NUM2) {
				// Selection moves up, stopping at the first row.
				if(activeItem > 0) {
					activeItem--;	    		    
					repaintX();
				}
			}
			else if(gameAction == LEFT) {
				// LEFT and RIGHT switch tables within 0 to countOfTables - 1.
				if(activeTable > 0) {
					activeTable--;
					repaintX();
				}
	    }
	    else if(gameAction == RIGHT) {
				if(activeTable < countOfTables - 1) {
					activeTable++;
					repaintX();
				}
	    }
	    break;

	case MODE_ENTER_PASS_DLG:
			// Any key closes the password prompt and opens the editor on the password box, loaded
			// with the row's name and password.
			setMode(MODE_GET_NAME_PASS);
	    setEditComponents(tableName[activeTable][activeItem], 
			      tablePass[activeTable][activeItem], 
			      EDIT_PASS);
            repaintX();
	    break;

	case MODE_ERROR_CONNECT:
			// Any key closes the connection error and returns to the score view.
			setMode(MODE_SHOW_SCORES);
	    repaintX();
	    break;

	case MODE_WRONG_PASS:
			// Any key after a wrong password goes back to the password prompt.
			setMode(MODE_ENTER_PASS_DLG);
	    repaintX();
	    break;
	}
    }
    
    ///////////////////////////////////////////////////////////////////////////	
    private void setEditComponents(String n, String p, int edit) {
	// Replaces both buffers and puts the cursor at the end of the chosen box.
	name = new StringBuffer(n);
	pass = new StringBuffer(p);
	activeEdit = edit;
	charOffsetIndex = 0;	

	if(activeEdit == EDIT_NAME) {
	    activeCharIndex = name.length();
	}
	else {
	    activeCharIndex = pass.length();
	}
    }

    ///////////////////////////////////////////////////////////////////////////	
    private void sendScore() {
	// Runs on its own thread. If send returns -1 (no reply or an error reply), the connection
	// error is shown. Otherwise verify checks the buffered name and password: 0 leads to
	// synchronize, save and the score view with the Back label, -1 to the connection error, and
	// any other value to the wrong-password dialog.
	Thread t = new Thread() {
		public void run() {
		    setMode(MODE_VERIFY_ACCOUNT);
		    
		    int sc = send(activeItem);

		    if(sc == -1) {
			setMode(MODE_ERROR_CONNECT);
			repaintX();
			return;
		    }

		    int verifyResult = verify(name.toString(), pass.toString());

		    if(verifyResult == 0) {
			setMode(MODE_SYNCHRO);
		
			synchronize();
			saveRMS();
			setMode(MODE_SHOW_SCORES);
		
			stringIdLeftKey = STRING_BACK;
			repaintX();		
		    }
		    else {
			setMode(verifyResult == -1 ? MODE_ERROR_CONNECT : MODE_WRONG_PASS);
			repaintX();
		    }		    
		}
		
	    };
	t.start();
    }
	
    ///////////////////////////////////////////////////////////////////////////	    
    private boolean setChar(int keyCode) {
	// Maps number keys to multi-tap letter groups in chars and returns false for any other key; a
	// non-number key, or a key that changes the group, clears lastKeyPressTime.
	boolean result = true;
	String oldChars = chars;

	switch(keyCode) {
	case KEY_NUM0:
	    chars = "0";
	    break;
	case KEY_NUM1:
	    chars = "1";
	    break;
	case KEY_NUM2:
	    chars = "ABC2";	
	    break;
	case KEY_NUM3:
	    chars = "DEF3";
	    break;
	case KEY_NUM4:
	    chars = "GHI4";
	    break;
	case KEY_NUM5:
	    chars = "JKL5";
	    break;
	case KEY_NUM6:
	    chars = "MNO6";
	    break;
	case KEY_NUM7:
	    chars = "PQRS7";
	    break;
	case KEY_NUM8:
	    chars = "TUV8";
	    break;
	case KEY_NUM9:
	    chars = "WXYZ9";
	    break;
	default:
	    result = false;
	    lastKeyPressTime = 0;
	    break;
       	}

	if(oldChars.equals(chars) == false) {
	    lastKeyPressTime = 0;
	}
	
	return result;
    }
	
    ///////////////////////////////////////////////////////////////////////////
    private void setCharToComponent(int component, boolean append) {
    	// Appends chars[charOffsetIndex] while the box holds fewer than MODE_EDIT_LENGTH
    	// characters; at the limit it overwrites the last character instead, so with 8 characters
    	// typed a ninth pick replaces the eighth.
    	if(append == true && activeCharIndex < MODE_EDIT_LENGTH) {
	    activeCharIndex++;
	    charOffsetIndex = 0;
	}
	else {
	    append = false;
	}

	switch(component) {
	case EDIT_NAME:
		if(append)
		    name.append(chars.charAt(charOffsetIndex));
		else { 
		    name.setCharAt(activeCharIndex - 1, chars.charAt(charOffsetIndex));
		}
		break;
	case EDIT_PASS:
		if(append)
		    pass.append(chars.charAt(charOffsetIndex));
		else {
		    pass.setCharAt(activeCharIndex - 1, chars.charAt(charOffsetIndex));
		}
		break;
	}
    }

    ///////////////////////////////////////////////////////////////////////////	
    private void removeCharFromComponent(int component) {	
	// Deletes the last character, since activeCharIndex tracks the length; an empty box is left as
	// it is.
	switch(component) {
	case EDIT_NAME:
	    if(activeCharIndex > 0) {
		activeCharIndex--;
		name.deleteCharAt(activeCharIndex);
	    }
	    break;
	case EDIT_PASS:
	    if(activeCharIndex > 0) {
		activeCharIndex--;
		pass.deleteCharAt(activeCharIndex);
	    }
	    break;
	}
    }

    ///////////////////////////////////////////////////////////////////////////	
    private String getPasswordForUser(String u) {
	// Returns the password stored with the user's local scores, or null when
	// none is stored or the same name has different passwords on the local list.

	String foundPass = null;
	int i = 0;

	// Only local rows with non-empty passwords count; several rows carrying the same password are
	// accepted.
	for(i = 0; i < TABLE_COUNT; i++) {
	    if(tableIsLocal[activeTable][i] && 
	       tableName[activeTable][i].equals(u) && 
	       (tablePass[activeTable][i].equals("") == false)) {
	       
		if(foundPass != null && foundPass.equals(tablePass[activeTable][i]) == false) {
		    // User has same names with different password on local list
		    foundPass = null;
		    return foundPass;
		}
		else { 
		    // User is probably in local list
		    foundPass = tablePass[activeTable][i];
		}
	    }
	}
	
	return foundPass;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Gui is drawing by this thread				
    
    public void run() {
	    
	// Loops while this thread is still blinkThread, repainting on each pass; setMode ends the loop
	// by replacing or clearing blinkThread. Edit modes toggle the cursor every 50 ms, and progress
	// modes advance the stripes every 100 ms.
	while(blinkThread == Thread.currentThread()) {				
	    Thread.yield();
			
			VKey.updateKeyboard(bLeft, bRight);				
		    repaintX();
	    
	    switch(mode) {
	    	case MODE_GET_NAME:
	    	case MODE_GET_NAME_PASS:
		    blink = !blink;
		    	    	
		try {
		    Thread.sleep(50);
		}  
		catch(Exception e) { }
		
		break;

	    	case MODE_VERIFY_ACCOUNT:
	    	case MODE_SENDING_SCORE:
	    	case MODE_SYNCHRO:
		scrollOffset++;
		
		// Wraps after two squares, one full period of the pattern.
		if(scrollOffset == sizeScrollBox * 2) {
		    scrollOffset = 0;
		}
		
		try {
		    Thread.sleep(100);
		}  
		catch(Exception e) { }
		
		break;
	    }	    
	}	    
    }

    ///////////////////////////////////////////////////////////////////////////
    protected void hideNotify() {
		// Stops the animation when the canvas is hidden, except during MODE_VERIFY_ACCOUNT, where
		// the thread is kept running.
		if(mode == MODE_VERIFY_ACCOUNT)
			return;

	blinkThread = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    protected void showNotify() {
		if(mode == MODE_VERIFY_ACCOUNT)
			return;

	// Calling setMode with the current mode restarts that mode's thread and dialog text.
	setMode(mode);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setActiveTable(int tbl) {
	// Out-of-range indexes are ignored.
	if(tbl >= 0 && tbl < countOfTables)
	    activeTable = tbl;
    }

    ///////////////////////////////////////////////////////////////////////////
    public int getActiveTable() {
	return activeTable;
    }
	
    ///////////////////////////////////////////////////////////////////////////	
    public int getMode() {
	return mode;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    final void setMode(int newMode) {
	// Each case that starts a thread replaces blinkThread, so the previous loop exits at its next
	// check and only one loop keeps running; dialog text is wrapped to tableWidth - 20 pixels.
	mode = newMode;
		
	switch(mode) {
	case MODE_GET_NAME:
	case MODE_GET_NAME_PASS:
	    blinkThread = new Thread(this); 
	    blinkThread.start();
	    break;
	case MODE_VERIFY_ACCOUNT:
	    dlgStrings = separateText(X.texts.getHashedString("SC_VERIFICATION").toCharArray(), 
				      font, tableWidth - 20);
	    blinkThread = new Thread(this); 
	    blinkThread.start();
	    break;
	case MODE_ENTER_PASS_DLG:
	    dlgStrings = separateText(X.texts.getHashedString("SC_PASS_FOR_USER").toCharArray(), 
				      font, tableWidth - 20);
	    blinkThread = null;
	    break;
	case MODE_SENDING_SCORE:
	    dlgStrings = separateText(X.texts.getHashedString("SC_SEND").toCharArray(), 
				      font, tableWidth - 20);
	    blinkThread = new Thread(this); 
	    blinkThread.start();
	    break;
	case MODE_ERROR_CONNECT:
	    dlgStrings = separateText(X.texts.getHashedString("SC_CONNECTION_ERR").toCharArray(), 
				      font, tableWidth - 20);
	    blinkThread = null;
	    break;
	case MODE_WRONG_PASS:
	    dlgStrings = separateText(X.texts.getHashedString("SC_WRONG_PASS").toCharArray(), 
				      font, tableWidth - 20);
	    blinkThread = null;
	    break;
	case MODE_SYNCHRO:
	    dlgStrings = new Vector();
	    dlgStrings.addElement(X.texts.getHashedString("SC_SYNCRONIZING"));
	    blinkThread = new Thread(this); 
	    blinkThread.start();
	    break;
	default: // MODE_NONE, MODE_SHOW_SCORES
	    blinkThread = null;
	    break;
	}
    }

    ///////////////////////////////////////////////////////////////////////////
    public static final Vector separateText(char[] str, Font fnt, int width) {
	// Word-wraps at spaces and newlines so that each line is narrower than width. lastOkIndex
	// remembers the last break that still fit, and when a segment overflows, the text up to that
	// break becomes a line; a newline always ends a line, and stepping i back makes an overflowing
	// newline be checked again. The tail is added whole if it fits, otherwise split at the last
	// fitting break. For 'one two three' with room only for 'one two', the result is 'one two' and
	// 'three'.
	Vector result = new Vector();
	int len = str.length;
	int startIndex = 0;
	int lastOkIndex = 0;

	for(int i = 0; i < len; i++) {
	    if(str[i] == ' ' || str[i] == '\n') {
		if(fnt.charsWidth(str, startIndex, i - startIndex) < width) {
		    lastOkIndex = i;

		    if(str[i] == '\n') {
			result.addElement(new String(str, startIndex, i - startIndex));
			lastOkIndex = i + 1;
			startIndex = lastOkIndex;	    
		    }
		}
		else {
		    result.addElement(new String(str, startIndex, lastOkIndex - startIndex));
		    startIndex = lastOkIndex + 1;
		    lastOkIndex = i;

		    if(str[i] == '\n')
			i--;
		}
	    }
	}

	if(startIndex < len)	{
	    if(fnt.charsWidth(str, startIndex, str.length - startIndex) < width) {
		result.addElement(new String(str, startIndex, len - startIndex));
	    }
	    else {
		result.addElement(new String(str, startIndex, lastOkIndex - startIndex));
		result.addElement(new String(str, lastOkIndex + 1, str.length - lastOkIndex - 1));
	    }
	}

	return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // SERVER CONNECTING

    private static String SERVICE_URL = "http://scores.example/scoreservice.php?a=";
    /**
     * Reply prefixes from the service; when acceptAll is false, doComm keeps only the first five
     * characters, which is exactly the length of these prefixes.
     */
    private static String SERVICE_RESULT_OK = "ss:OK";
    private static String SERVICE_RESULT_NO = "ss:NO";
    private static String SERVICE_RESULT_ER = "ss:ER";
    /**
     * Prefix of the record store names; each table uses its own store, named with the table index
     * appended.
     */
    private static final String HISCORE_STORE = "HS";

    ///////////////////////////////////////////////////////////////////////////	
    final int verify(String u, String p) {    
	// Sends a 'valid' request with the name and password; returns -1 when there is no reply, 0 for
	// the OK reply and 1 for any other reply.
	String url = SERVICE_URL + chars2Hex(encodeString(("valid," + u + 
									    "," + p).toCharArray()));
	String res = doComm(url, false);

	if(res == null)
	    return -1;

	if(res.equals(SERVICE_RESULT_OK))
	    return 0;
	else
	    return 1;
    }

    ///////////////////////////////////////////////////////////////////////////	
    final int send(int item) {    
	// The fields are comma-joined and encoded with encodeString and chars2Hex. Returns -1 for no
	// reply or an error reply, 1 for any other unrecognised reply, and 0 on OK; on OK the row is
	// marked sent and the number after the prefix is parsed as an id, a non-numeric tail leaving
	// the id as it was.
	String url = SERVICE_URL + chars2Hex(encodeString(("add," + 
	                                                            tableName[activeTable][item] + "," + 
	                                                            tablePass[activeTable][item] + "," +
	                                                            getGameName() + "," + 
	                                                            String.valueOf(tableScore[activeTable][item])).toCharArray()));

	String res = doComm(url, true);

	if(res == null) {
	    return -1;
	}

	if(res.startsWith(SERVICE_RESULT_ER)) {
	    return -1;
	}
	else if(res.startsWith(SERVICE_RESULT_OK)) {
	    tableIsSent[activeTable][item] = true;
	    try {
		tableId[activeTable][activeItem] = Integer.parseInt(res.substring(SERVICE_RESULT_OK.length()));
	    }
	    catch(Exception ex) {
	    }
	}
	else {
	    return 1;
	}

	return 0;
    }

    ///////////////////////////////////////////////////////////////////////////	
    final int synchronize() {    
   	// Asks the service for this game name's table. After the OK prefix it expects '|'-separated
   	// rows of id, name and score, and inserts each id not already present as a non-local, sent
   	// row. Rows that end up unranked but have an id are then sent in one 'getpos' request. Returns
   	// -1 when there is no reply and 1 otherwise.
   	String url = SERVICE_URL + chars2Hex(encodeString(("synchronize" + 
                                                                         ",,,"+
                                                                         getGameName()).toCharArray()));

	String res = doComm(url, true);
	
	if(res == null)
	    return -1;
			
	if(res.startsWith(SERVICE_RESULT_OK)) {
	    String table = res.substring(SERVICE_RESULT_OK.length());
	    Vector strings = parse(table, '|');
	    
	    if(strings.size() == 0)
		return 1;
	    
	    int localCount = getLocalCount();
	    
	    // Trims the download so it fits beside the local rows; with 2 local rows, at most 7
	    // downloaded rows are kept.
	    while(strings.size() > TABLE_COUNT - localCount) {
		strings.removeElementAt(strings.size() - 1);
	    }
	    
	    int ai = activeItem;
	    
	    for(int i = 0; i < strings.size(); i++) {
		Vector v = parse((String)strings.elementAt(i), ',');
		int downId = Integer.parseInt((String)v.elementAt(0));
		String downName = (String)v.elementAt(1);
		int downScore = Integer.parseInt((String)v.elementAt(2));
		int pos = checkItemById(downId);
	    
		if(pos == -1) {
		    insertScoreToTable(downId, downName, "", downScore, false, true);
		}
	    }
	    
	    boolean needGetpos = false;
	    url = SERVICE_URL;
	    String getposUrl = "getpos";
	    Vector ids = new Vector();
	    
	    // Walks bottom-up; ids keeps the row index for each id in request order, so the i-th
	    // returned position maps back to the right row.
	    for(int i = TABLE_COUNT - 1; i >= 0; i--) {
		if(tablePos[activeTable][i] == -1 && tableId[activeTable][i] != -1) {
		    getposUrl = getposUrl.concat("," + String.valueOf(tableId[activeTable][i]));
		    ids.addElement(new Integer(i));
		    needGetpos = true;
		}
	    }

	    if(needGetpos) {
		res = doComm(url +
			     chars2Hex(encodeString(getposUrl.toCharArray())), 
			     true);

		if(res != null) {
		    String positions = res.substring(SERVICE_RESULT_OK.length());
		    strings = parse(positions, ',');
		    int newId = 0;
		    
		    for(int i = 0; i < strings.size(); i++) {
			if(i < ids.size()) {
			    newId = Integer.parseInt((String)strings.elementAt(i));
			    
			    // Positions of 0 or less are ignored, leaving the row unranked.
			    if(newId > 0)
				tablePos[activeTable][((Integer)ids.elementAt(i)).intValue()] = newId;
			}
		    }	
		}
	    }
	}

	return 1;
    }

    ///////////////////////////////////////////////////////////////////////////	
    private int checkItemById(int itemId) {
	// Returns the first row holding the id, or -1 if none does.
	for(int i = 0; i < TABLE_COUNT; i++) {
	    if(tableId[activeTable][i] == itemId) {
		return i;
	    }
	}

	return -1;
    }

    ///////////////////////////////////////////////////////////////////////////	    
    private void insertScoreToTable(int itemId, String user, String pass, int sc, boolean local, boolean sent) {
	// If local space allows, the lowest non-local row is dropped first by shifting later rows up
	// and zeroing the last score, so any positive score then finds a slot. The rows from pos down
	// then shift by one, losing the last row, and the new row is written at pos and selected.
	int pos = getPositionForScore(sc);
	int localCount = getLocalCount();
	int cnt = 0;

	// A local entry may evict a row only while fewer than TABLE_LOCAL_COUNT rows are local; a
	// downloaded entry may also evict when exactly that many are local.
	if((local == true && localCount < TABLE_LOCAL_COUNT) ||
	   (local == false && localCount <= TABLE_LOCAL_COUNT)) {
	    // Search last non-local score
	    
	    for(cnt = TABLE_COUNT - 1; ; cnt--) {
		if(tableIsLocal[activeTable][cnt])
		    continue;
		
		break;
	    }
	    
	    // Remove that score
	    
	    for(int k = cnt; k < TABLE_COUNT - 1; k++) {
		tableId[activeTable][k] = tableId[activeTable][k + 1];
		// Shifted rows lose their rank here; the renumbering pass below sets it again.
		tablePos[activeTable][k] = -1;
		tableName[activeTable][k] = tableName[activeTable][k + 1];
		tablePass[activeTable][k] = tablePass[activeTable][k + 1];
		tableScore[activeTable][k] = tableScore[activeTable][k + 1];
		tableIsLocal[activeTable][k] = tableIsLocal[activeTable][k + 1];
		tableIsSent[activeTable][k] = tableIsSent[activeTable][k + 1];
	    }
	    
	    // The last score is set to 0 so getPositionForScore finds a slot for any positive score.
	    tableScore[activeTable][TABLE_COUNT - 1] = 0;
	    pos = getPositionForScore(sc);
	}
	
	if(pos != -1) { // Insert new score
	    for(int k = TABLE_COUNT - 2; k >= pos; k--) {
		tableId[activeTable][k + 1] = tableId[activeTable][k];
		tablePos[activeTable][k + 1] = tablePos[activeTable][k];
		tableName[activeTable][k + 1] = tableName[activeTable][k];
		tablePass[activeTable][k + 1] = tablePass[activeTable][k];
		tableScore[activeTable][k + 1] = tableScore[activeTable][k];
		tableIsLocal[activeTable][k + 1] = tableIsLocal[activeTable][k];
		tableIsSent[activeTable][k + 1] = tableIsSent[activeTable][k];
	    }

	    tableId[activeTable][pos] = itemId;
	    tablePos[activeTable][pos] = pos + 1;
	    tableName[activeTable][pos] = user;
	    tablePass[activeTable][pos] = pass;
	    tableScore[activeTable][pos] = sc;
	    tableIsLocal[activeTable][pos] = local;
	    tableIsSent[activeTable][pos] = sent;
	    
	    activeItem = pos;
	    
	    // Set table positions
	    boolean flg = false;

	    // Renumbers the rows by index, except that local rows at index 6 or more, below every
	    // non-local row, get -1. The scan runs up from the bottom until it meets a non-local row.
	    // For example, rows 7 and 8 local with row 6 non-local gives ranks 1 to 7, then -1 and -1.
	    for(cnt = TABLE_COUNT - 1; cnt >= 0; cnt--) {
		if(cnt >= 6 && flg == false && tableIsLocal[activeTable][cnt])
		    tablePos[activeTable][cnt] = -1;
		else
		    tablePos[activeTable][cnt] = cnt + 1;
				
		if(tableIsLocal[activeTable][cnt] == false) {
		    flg = true;
		}
	    }	    
	}
    }
    
    ///////////////////////////////////////////////////////////////////////////	
    static final char[] encodeString(char[] string) {
	// Changes the array in place, XORing each char with the previous original char and seeding
	// with the array length; for 'ab', 'a' is XORed with 2 and 'b' with 'a'.
	char previous = (char)string.length;
	char current;

	for(int i = 0; i < string.length; i++) {
	    current = string[i];
	    string[i] = (char)(current ^ previous);
	    previous = current;
	}

	return string;
    }
	
    ///////////////////////////////////////////////////////////////////////////	
    static final String chars2Hex(char[] chars) {
	// convert the low byte of each char to two hex digits
	
	String result = "0x";
	byte half;
	
	for(int i = 0; i < chars.length; i++) {
	    // Writes the high nibble first as an uppercase hex digit, then the low nibble; char 0x2F
	    // gives '2F', so 'ab' becomes '0x6162'.
	    half = (byte)((chars[i] >> 4 ) & 0x0F);
	    
	    if(half < 10) {
		result = result.concat(String.valueOf((char)('0' + half)));
	    }
	    else {
		result = result.concat(String.valueOf((char)('A' + (half - 10))));
	    }
	    
	    half = (byte)(chars[i] & 0x0F);
	    
	    if(half < 10) {
		result = result.concat(String.valueOf((char)('0' + half)));
	    }
	    else {
		result = result.concat(String.valueOf((char)('A' + (half - 10))));
	    }
	}	

	return result;
    }
	
    ///////////////////////////////////////////////////////////////////////////		
    private String getGameName() {
	// Table 0 uses the plain name; any later table k appends k + 1, so the second table becomes
	// the name plus '2'.
	return gameName + ((activeTable > 0) ? String.valueOf(activeTable + 1) : "");	
    }
	
    ///////////////////////////////////////////////////////////////////////////	
    private int getPositionForScore(int s) {
	// Returns the first row with a strictly lower score, or -1; an equal score goes below the
	// existing rows.
	int i = 0;
	
	for(i = 0; i < TABLE_COUNT; i++) {
	    if(s > tableScore[activeTable][i]) {
		return i;
	    }
	}
	
	return -1;
    }
    
    ///////////////////////////////////////////////////////////////////////////	
    public static Vector parse(String str, char delim) {
	// Splits on delim, keeping empty fields between delimiters but not a trailing empty field;
	// 'a,,b,' gives 'a', '' and 'b'.
	Vector result = new Vector();
	char[] a = str.toCharArray();
	String s = "";
	int lastIndex = 0;
	int i = 0;

	for(i = 0; i < a.length; i++) {
	    if(a[i] == delim) {
		s = new String(a, lastIndex, i - lastIndex);
		lastIndex = i + 1;
		result.addElement(s);
	    }
	}

	if(lastIndex < a.length) {
	    s = new String(a, lastIndex, a.length - lastIndex);
	    result.addElement(s);
	}

	return result;
    }

    ///////////////////////////////////////////////////////////////////////////	
    private String doComm(String url, boolean acceptAll) {
	// Opens a GET connection and reads the body one byte at a time. Any exception returns null,
	// which callers treat as no connection; the finally block closes the stream and the connection
	// either way.
	HttpConnection c = null;
	InputStream is = null;
	StringBuffer result = new StringBuffer();
	int ch;

	try {
	    
	    c = (HttpConnection) Connector.open(url);
	    
	    if(c == null) {
		new Exception();
	    }
		
	    // Getting the message from the Server
	    c.setRequestMethod(HttpConnection.GET);
	    
	    is = c.openInputStream();
	    
		while((ch = is.read()) != -1) {
		// Without acceptAll, only the first five characters are kept, enough to compare with the
		// reply prefixes.
		if(result.length() < 5 || acceptAll)
		    result.append((char)ch);
	    }
	    
	    Thread.yield();
	} 
	catch (Exception e) {
	    return null;
	}
	finally {
	    // Close the resources
	    try {
		if(is != null) {
		    is.close();
		}
				
		if(c != null) {
		    c.close();
		}
				
	    }
	    catch (IOException ioe) {
	    }
	}
	
	return result.toString();
    }
	
    ///////////////////////////////////////////////////////////////////////////	
    private int[] RMSId = null;
    
    /**
     * Reads the active table's store, taking the first record from an enumeration. The fields are
     * read in the same order saveRMS writes them, so the two methods must change together; if the
     * store is missing or unreadable, saveRMS writes the current in-memory rows instead.
     */
    private void loadRMS() {
   	RecordStore state = null;

	try {
	    // false means a missing store is not created and raises an exception, which leads to
	    // saveRMS.
	    state = RecordStore.openRecordStore(HISCORE_STORE + activeTable, false);
	    
	    RecordEnumeration en = state.enumerateRecords(
                null, //match
                null, //compare
                false);	
	    RMSId[activeTable] = en.nextRecordId(); // Enumeration which give us Id to record
	    byte [] record = state.getRecord(RMSId[activeTable]);			
	    DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
	    int i = 0;

	    for(i = 0; i < TABLE_COUNT; i++) {
		tableId[activeTable][i] = data.readInt();
		tablePos[activeTable][i] = data.readInt();
		tableName[activeTable][i] = data.readUTF();
		tablePass[activeTable][i] = data.readUTF();
		tableScore[activeTable][i] = data.readInt();
		tableIsLocal[activeTable][i] = data.readBoolean();
		tableIsSent[activeTable][i] = data.readBoolean();
	    }

	    lastEditedName = data.readUTF();    	    
	    state.closeRecordStore();
	}
	catch (Exception e) {
	    saveRMS();
	}
	finally {
	    try {
		state.closeRecordStore();
	    }
	    catch (Throwable e) { }
	}		
    }
	
    ///////////////////////////////////////////////////////////////////////////	
    public void saveRMS() {
   	RecordStore state = null;

	try {
		// true creates the store if it does not exist yet.
		state = RecordStore.openRecordStore(HISCORE_STORE + activeTable, true);

	    ByteArrayOutputStream array = new ByteArrayOutputStream();
	    DataOutputStream data = new DataOutputStream(array);
	    
	    int i = 0;

	    for(i = 0; i < TABLE_COUNT; i++) {
		data.writeInt(tableId[activeTable][i]);
		data.writeInt(tablePos[activeTable][i]);
		data.writeUTF(tableName[activeTable][i]);
		data.writeUTF(tablePass[activeTable][i]);
		data.writeInt(tableScore[activeTable][i]);
		data.writeBoolean(tableIsLocal[activeTable][i]);
		data.writeBoolean(tableIsSent[activeTable][i]);
	    }
	    
	    data.writeUTF(lastEditedName);
	    
	    // Adds a record the first time and overwrites the same record id afterwards, so each store
	    // holds one record; any failure is ignored.
	    if(RMSId[activeTable] == -1)
		RMSId[activeTable] = state.addRecord(array.toByteArray(), 0, array.toByteArray().length);
	    else
		state.setRecord(RMSId[activeTable], array.toByteArray(), 0, array.toByteArray().length);
    	state.closeRecordStore();
	}
	catch(Exception e) {
	}
	finally {
	    try {
		state.closeRecordStore();
	    }
	    catch(Throwable e) { }
	}	
    }
}
