/*
 * Runs one game session in quick or career mode. It owns the state, robot, block, bonus and
 * score-label singletons, creating them together and releasing them together. A level is started
 * through newGame or one of the nextLevel methods. Each of these sets the block target and then
 * calls blocks.initBlocks, which reads the blocks_* difficulty methods here: row count, colour
 * count, bonus picks and the drop timing of each new row. Each tick the caller runs update and
 * then paint. Progress is stored as one record in a mode-specific RMS store, and fields are read
 * back in the order they were written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Level {
    /**
     * Shared session object, set by CreateInstance and cleared by ReleaseInstance.
     */
    public static Level sInstance = null;

    public GameStateCommon gssCommon;
    public GameStateCareer gssCareer;
    public static final int GAME_TYPE_QUICK = 0;
    public static final int GAME_TYPE_CAREER = 1;
    //Game mode for current session.
    public int iGameType;
    
    public static final int QUICK_GAME_LEVELS_ON_MAP = 5;
    public static final int CAREER_GAME_LEVELS_ON_MAP = 20;
    
    private Robot robot;
    private Blocks blocks;
    private Bonuses bonuses;
    private ScoreLabels scoreLabels;
    
    public static final String RS_QUICK  = "quick";
    public static final String RS_CAREER = "career";
    
    private int powerFrameIdx;
    
    /**
     * If an instance already exists it is returned unchanged and the iGameType argument is
     * ignored, so a mode switch needs ReleaseInstance first.
     */
    public static Level CreateInstance(int iGameType){
    	if(sInstance != null){
    		return sInstance;
    	}
    	sInstance = new Level(iGameType);
    	return sInstance;
    }

    /**
     * Does nothing when no instance exists. Otherwise it releases the owned singletons before
     * dropping the reference.
     */
    public static void ReleaseInstance(){
    	if(null == sInstance){
    		return;
    	}
    	sInstance.release();
    	sInstance = null;
    	System.gc();
    }

    /**
     * Gets or creates every collaborator singleton, so later methods can use the fields without
     * null checks.
     */
    Level(int iGameType){
        Debug.traceIn("> Level.Level()");
        gssCommon  = GameStateCommon.CreateInstance();
        gssCareer  = GameStateCareer.CreateInstance();
        robot      = Robot.CreateInstance();
        blocks     = Blocks.CreateInstance();
        bonuses    = Bonuses.CreateInstance();
        scoreLabels = ScoreLabels.CreateInstance();
        
        this.iGameType = iGameType;
        powerFrameIdx = 0;
        Debug.traceOut("< Level.Level()");
    }
    
    /**
     * Releases each singleton that the constructor created, in the same order.
     */
    public void release(){
        Debug.traceIn("> Level.release()");
        GameStateCommon.ReleaseInstance();
        GameStateCareer.ReleaseInstance();
        Robot.ReleaseInstance();
        Blocks.ReleaseInstance();
        Bonuses.ReleaseInstance();
        ScoreLabels.ReleaseInstance();
        System.gc();
        Debug.traceOut("< Level.release()");
    }
    
    public void newGame(){
        Debug.traceIn("> Level.newGame()");
        if(iGameType == GAME_TYPE_QUICK)
            createQuickGame();
        else
            createCareerGame();
        Debug.traceOut("< Level.newGame()");    
    }
    
    private void createQuickGame(){
        Debug.traceIn("> Level.createQuickGame()");
        gssCommon.initData();
        // The target is set after initData, which may reset level counters that
        // blocks_getBlocksToNextLevel reads. It is also set before initBlocks, which may query the
        // level.
        gssCommon.iBlocksToNextLev = blocks_getBlocksToNextLevel();
        blocks.initBlocks();
        Debug.traceOut("< Level.createQuickGame()");  
    }
    
    private void createCareerGame(){
        Debug.traceIn("> Level.createCareerGame()");
        gssCommon.initData();
        gssCommon.iBlocksToNextLev = blocks_getBlocksToNextLevel();
        blocks.initBlocks();
        // Only career games seed the clouds here. In quick games the cloud array keeps its zero
        // values until updateCloud moves them.
        generateCloud();
        Debug.traceOut("< Level.createCareerGame()");  
    }

    //Prepare level for quick game.
    //Return true if new stage is reached and animation is need.
    public boolean nextLevelQuickGame(){
        Debug.traceIn("> Level.nextLevel()");
        boolean bRetVal = false;
        gssCommon.iLevel++;
        Debug.trace("iLevel = " + gssCommon.iLevel);
        if(iGameType == GAME_TYPE_QUICK){

            // Stage is level / 5, capped at 2. For example, iLevel going from 9 to 10 gives stage
            // 2, so the robot is upgraded and true is returned. At level 15 or above the stage
            // stays at 2 and nothing more happens.
            int iStage = gssCommon.iLevel / 5;
            if(iStage > 2) iStage = 2; 
            if(iStage != gssCommon.iStage){
                gssCommon.iStage = iStage;
                bRetVal = true;
                gssCommon.upgradeRobotQuick();
            }
        }
        gssCommon.iBlocksToNextLev = blocks_getBlocksToNextLevel();
        gssCommon.resetOnLevelStart();  
        blocks.initBlocks();
        Debug.traceOut("< Level.nextLevel()");
        return bRetVal;
    }
    
    //Prepare level for career game on specific map.
    //Return true if new stage is reached and animation is need.
    public boolean nextLevelCareerGame(int stageIdx){
        Debug.traceIn("> Level.nextLevel()");
        // The old stage is kept so the return value can report a change. Any stageIdx other than 0
        // to 2 leaves both the stage and the map levels unchanged.
        int iOldStage = gssCommon.iStage;
        switch(stageIdx){
        case 0:
            gssCommon.iStage = 0;
            gssCareer.iMapLevel[0]++;
            break;
        case 1:
            gssCommon.iStage = 1;
            gssCareer.iMapLevel[1]++;
            break;
        case 2:
            gssCommon.iStage = 2;
            gssCareer.iMapLevel[2]++;
        break;
        }
        gssCommon.iBlocksToNextLev = blocks_getBlocksToNextLevel();
        gssCommon.resetOnLevelStart();
        blocks.initBlocks();
        Debug.traceOut("< Level.nextLevel()");
        return iOldStage != gssCommon.iStage;
    }
    
    private void saveData(String sRSName) {
        Debug.traceIn("> Level.saveData("  + sRSName + ")");
        // Deleting the store first means reopening it with create set to true gives an empty
        // store, so the one record added below is the only one.
        Common.deleteRecordStore(sRSName);
        try {
            RecordStore rsobj_settings = 
                RecordStore.openRecordStore(sRSName, true);
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(array);
            // The write order is common state, then career state for the career store only, then
            // blocks. loadData reads in exactly this order.
            gssCommon.saveData(data);
            if(sRSName.equals(RS_CAREER)){
                gssCareer.saveData(data);
            }
            blocks.saveData(data);
            rsobj_settings.addRecord(array.toByteArray(), 0, array.toByteArray().length);
            rsobj_settings.closeRecordStore();
            array = null;
            data = null;
        }
        catch (Exception e) {
            // On failure the error is only logged, and any previous store has already been
            // deleted.
            Debug.trace("Error message : " + e.getMessage());
            e.printStackTrace();
        }  
        Debug.traceOut("< Level.saveData()");
    }
    
    public void saveGame(){
        Debug.traceIn("> Level.saveGame()");
        String sRSName = RS_QUICK;
        if(iGameType == GAME_TYPE_CAREER){
            sRSName = RS_CAREER; 
        }
        saveData(sRSName);
        Debug.traceOut("< Level.saveGame()");  
    }
    
    public static void deleteQuick(){
        Common.deleteRecordStore(RS_QUICK);
    }
    
    public static void deleteCareer(){
        Common.deleteRecordStore(RS_CAREER);
    }
    
    private void loadData(String sRSName) {
        Debug.traceIn("> Level.loadData()");
        try {
            // Opens without creating, so a missing store throws and lands in the catch block. It
            // then reads the first record the enumeration returns, which is the single record
            // saveData writes.
            RecordStore rsobj_settings = RecordStore.openRecordStore(sRSName, false);
            RecordEnumeration enumeration =  
                rsobj_settings.enumerateRecords(null, null, false);
            int i = enumeration.nextRecordId();
            byte[] record =  rsobj_settings.getRecord(i);
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
            gssCommon.loadData(data);
            if(sRSName.equals(RS_CAREER)){
                gssCareer.loadData(data);
            }
            blocks.loadData(data);
            rsobj_settings.closeRecordStore();
        }
        catch (Exception e) {
            // Any objects already loaded before the exception keep their new values, so the state
            // can be partly restored.
            Debug.trace("Error message : " + e.getMessage());
            e.printStackTrace();
        }
        Debug.traceOut("< Level.loadData()");
    }

    public void loadGame() {
        Debug.traceIn("> Level.loadGame()");
        String sRSName = RS_QUICK;
        if(iGameType == GAME_TYPE_CAREER){
            sRSName = RS_CAREER; 
        }
        loadData(sRSName);
        Debug.traceOut("< Level.loadGame()");
    }

    public void update(){
        // Entity updates run before the multiplier and bonus timers tick, then the scenery moves.
        robot.update();
        blocks.update();
        bonuses.update();
        gssCommon.updateMultiplier();
        gssCommon.updateBonusesTime();
        updateCloud();
    }
    
    private void paintStatus(Graphics g){
        // Centres the roof horizontally. While blocks.isAddingRow() is true, the y position is
        // lowered by a random amount from Common.getRandomUInt(2) each frame, which makes the roof
        // shake.
        int iRoofPosX = (Defines.WIDTH - Resources.iRoofW) >> 1;
        int iRoofPosY = 0;
        if(!blocks.isAddingRow()){
            iRoofPosY = Defines.HEIGHT - Resources.iRoofH + 2;
        }
        if(blocks.isAddingRow()){
            iRoofPosY = Defines.HEIGHT - Resources.iRoofH + 2 - Common.getRandomUInt(2); //shaking
        }
        // Roof and animal sprites have one frame per stage, so iStage must stay within their frame
        // count.
        Resources.sprRoof.setFrame(gssCommon.iStage);
        Resources.sprRoof.setPosition(iRoofPosX, iRoofPosY);
        Resources.sprRoof.paint(g);

        Resources.sprLvlAnimal.setFrame(gssCommon.iStage);
        Resources.sprLvlAnimal.setPosition(0, Defines.HEIGHT - Resources.iAnimalH);
        Resources.sprLvlAnimal.paint(g);

        Resources.paintStatusBarNumbers(g, this);
    }
    
    public void paint(Graphics g){
        // Layers are painted back to front, from sky, clouds and ground to blocks, overlays and
        // the status bar. Reordering these calls changes what hides what.
        g.setColor(0x000000);
        g.fillRect(0, 0, Defines.WIDTH, Defines.HEIGHT);
        Resources.paintGameBackground(g);
        paintCloud(g);
        Resources.paintGameGround(g, blocks.getTrasholdY());
        blocks.paintDeletingAnimals(g);
        robot.paint(g);
        blocks.paint(g);
        bonuses.paint(g);
        scoreLabels.paint(g);
        paintStatus(g);
        paintMultiplier(g);
    }
    
    public void paintMultiplier(Graphics g){
        if (GameStateCommon.sInstance.iScoreMul > 0) {
            // The clip width comes from Common.barValue over the remaining multiplier time and the
            // full multiplier time, limited to Defines.WIDTH - 2. Only that left part of the decor
            // image shows, which works as a shrinking bar.
            g.setClip(0, 0, 
                    Common.barValue(GameStateCommon.sInstance.iScoreMulTime, GameStateCommon.sInstance.getMultiplierTime(), Defines.WIDTH - 2), 
                    Resources.imgStatDecor.getHeight());
            g.drawImage(Resources.imgStatDecor, 0, 0, 0);
            // Restores the full-screen clip so later drawing is not cut to the bar.
            g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
        }
    }
    
    public void updateCloud(){
        for(int i = 0; i < 3; i++){
            // Each cloud moves one pixel right per update.
            iCloudCoord[i][0] += 1;
            if(iCloudCoord[i][0] >= Defines.WIDTH){
                // After leaving the right edge, the cloud gets a new random image type and a new
                // height band. Cloud 0 is at the top, and clouds 1 and 2 sit below one or two
                // cloud heights, within the band above blocks.getTrasholdY().
                iCloudCoord[i][2] = Common.getRandomUInt(3);
                if(i == 0)iCloudCoord[i][1] = 0;
                if(i == 1)iCloudCoord[i][1] = Resources.iCloud1H + Common.getRandomUInt(blocks.getTrasholdY()-Resources.iCloud1H);
                if(i == 2)iCloudCoord[i][1] = Resources.iCloud1H*2 + Common.getRandomUInt(blocks.getTrasholdY()-Resources.iCloud1H);
                // The restart x is to the left of the screen by the image's width plus a random
                // multiple of 30 from Common.getRandomUInt(20). This delays the cloud's return by
                // that many updates.
                if(iCloudCoord[i][2] == 0)iCloudCoord[i][0] = 0 - Resources.iCloud1W - Common.getRandomUInt(20)*30;
                if(iCloudCoord[i][2] == 1)iCloudCoord[i][0] = 0 - Resources.iCloud2W - Common.getRandomUInt(20)*30;
                if(iCloudCoord[i][2] == 2)iCloudCoord[i][0] = 0 - Resources.iCloud3W - Common.getRandomUInt(20)*30;
            }
        }
    }
    
    public void generateCloud(){
        for(int i = 0; i < 3; i++){
            // Starts each cloud at a random x on screen, so the sky is not empty at the start.
            iCloudCoord[i][0] = Common.getRandomUInt(Defines.WIDTH);
            if(i == 0)iCloudCoord[i][1] = 0;
            if(i == 1)iCloudCoord[i][1] = Resources.iCloud1H + Common.getRandomUInt(blocks.getTrasholdY()-Resources.iCloud1H);
            if(i == 2)iCloudCoord[i][1] = Resources.iCloud1H*2 + Common.getRandomUInt(blocks.getTrasholdY()-Resources.iCloud1H);
            iCloudCoord[i][2] = Common.getRandomUInt(3);
        }
    }
    
    public void paintCloud(Graphics g){
        for(int i = 0; i < 3; i++){
            if(iCloudCoord[i][2] == 0)g.drawImage(Resources.imgCloud1, iCloudCoord[i][0], iCloudCoord[i][1], 0);
            if(iCloudCoord[i][2] == 1)g.drawImage(Resources.imgCloud2, iCloudCoord[i][0], iCloudCoord[i][1], 0);
            if(iCloudCoord[i][2] == 2)g.drawImage(Resources.imgCloud3, iCloudCoord[i][0], iCloudCoord[i][1], 0);
        }
    }
    //-----------===========::::::::::[[[[[[[[[[ Game Logic ]]]]]]]]]]::::::::::===========-----------
    public void incScore(int iInc){
        // Adds iInc to the score directly, with no cap or overflow check.
        gssCommon.iScore += iInc;
    }
    
    public boolean completed() {
        // A level counts as done only when the block target is used up, no shake is pending, and
        // fewer than 4 blocks are stacked.
        return gssCommon.iBlocksToNextLev <= 0 && 
               !blocks.bShakeNeeded &&
               blocks.iStackedBlocksCnt < 4;
    }
        
    public boolean failed() {
        return blocks.isAnyLastRowOverMax();
    }

    public int blocks_getInitialRowsCount(){
        // In quick mode this is 4 plus one row per 5 levels, capped at 7. For example, level 12
        // gives 6 and level 20 gives 7. In career mode it steps up at map levels 4, 8 and 16.
        int rowsNum = 4;
        if(iGameType == GAME_TYPE_QUICK){
            rowsNum = 4 + gssCommon.iLevel / 5;
            if(rowsNum > 7) rowsNum = 7;
        } else if(iGameType == GAME_TYPE_CAREER){
            if(gssCareer.iMapLevel[gssCareer.iMapSelIdx] < 4)
                rowsNum = 4;
            else if(gssCareer.iMapLevel[gssCareer.iMapSelIdx] < 8)
                rowsNum = 5;
            else if(gssCareer.iMapLevel[gssCareer.iMapSelIdx] < 16)
                rowsNum = 6;
            else
                rowsNum = 7;
        }
        return rowsNum;
    }
    
    public int blocks_getBlocksToNextLevel() {
        // Career difficulty grows with the selected map index. For example, map 1 at map level 4
        // gives 4 × 2 = 8, so 100 + 8 × 20 = 260 blocks. Quick level 3 gives 160.
        int iLevel = (iGameType == GAME_TYPE_QUICK)? gssCommon.iLevel : gssCareer.iMapLevel[gssCareer.iMapSelIdx] * (gssCareer.iMapSelIdx + 1); 
        return 100 + iLevel * 20;
    }
    
    public int blocks_getLevelColors(){
        int addColorsNum = 0;  
        if(iGameType == GAME_TYPE_QUICK){
            // One extra colour every 3 levels, capped at 5 extra, so the result runs from 3 to 8.
            // For example, level 7 gives 3 + 2 = 5.
            addColorsNum = gssCommon.iLevel / 3;
            if(addColorsNum > 5) addColorsNum = 5;
        }else{
            addColorsNum = gssCareer.iMapLevel[gssCareer.iMapSelIdx] / 3;
            if(addColorsNum > 5) addColorsNum = 5;
        }
        return 3 + addColorsNum;
    }
    
    public int blocks_getBonusBlock(){
    	Debug.trace("> Level.blocks_getBonusBlock()");
        int iLevel = (iGameType == GAME_TYPE_QUICK)? gssCommon.iLevel : gssCareer.iMapLevel[gssCareer.iMapSelIdx];
        int iRetVal = blocks.BLOCK_BONUS_BOMB;
        // Below level 3, iLevel / 3 is 0, so this condition fails and an extra-colour block is
        // always chosen.
        if(Common.getRandomUInt(2) == 1 &&  // 50/50 chance
           iLevel / 3 > 0){
            // Values 0, and 3 or more, fall through to the default, the bomb. Only draws of 1 and 2
            // give the row and the column.
            switch (Common.getRandomUInt(iLevel / 3)) {
		        case 1:
		        	iRetVal = blocks.BLOCK_BONUS_ROW;
		            break;
		        case 2:
		        	 iRetVal = blocks.BLOCK_BONUS_COLUMN;
		            break;
		        default:
		        	iRetVal = blocks.BLOCK_BONUS_BOMB;
		            break;
            }           
        }else{
        	// This is a normal colour block index offset by BLOCK_BONUS_EXTRA. Its range follows the
        	// current number of colours.
        	iRetVal = blocks.BLOCK_BONUS_EXTRA + Common.getRandomUInt(blocks_getLevelColors());
        }
    	Debug.traceOut("< Level.blocks_getBonusBlock()");
        return iRetVal;
    }
    
    public int blocks_getBlocksToBonus(){
        // The next bonus comes after at least three full rows of blocks plus a random share of up
        // to two more rows.
        return 3 * blocks.BLOCKS_IN_ROW + Common.getRandomUInt(2 * blocks.BLOCKS_IN_ROW);
    }
    
    private int iDeletingPosY = 0;
    private int iCloudCoord[][] = new int[3][3]; //cloud position coords -- 0,1 coords and 2 -- type
    private int iCloudPos = 0;

    private void blocks_newBlockIntoColumn(int iCol, int iTime) {
        // Counts down toward the next bonus. At zero or below, this column gets a bonus block and
        // the counter is refilled from blocks_getBlocksToBonus.
        gssCommon.iBlocksToBonus--;
        if (gssCommon.iBlocksToBonus <= 0) {
            blocks.iaNewBlocks[iCol] = blocks_getBonusBlock();
            gssCommon.iBlocksToBonus = blocks_getBlocksToBonus();
        } else {
            blocks.iaNewBlocks[iCol] = Common.getRandomUInt(blocks_getLevelColors());
        }
        // The new block starts unshifted and waits iTime before it drops. In the patterns below, a
        // smaller iTime means a faster drop.
        blocks.iaNewBlocksShift[iCol] = 0;
        blocks.iaNewBlocksTime[iCol] = iTime;
    }

    /**
     * Used as a scratch list in the default pattern, holding the columns already chosen for the
     * current row.
     */
    int quickGameOverMapArray[] = new int[8];
    public void blocks_initNewBlocks(){
        Debug.traceIn("> Level.initNewBlocks()");
        int iLevelMap;
        int iLevelSpeedMul;
        int iLevelSpeedDiv = 1;
        if(iGameType == GAME_TYPE_QUICK){
            // In quick mode the pattern changes every 5 levels, and speed rises within each group
            // of 5. In career mode the map chooses the pattern, and the speed step is divided by
            // 4.
            iLevelMap = gssCommon.iLevel / 5;
            iLevelSpeedMul = gssCommon.iLevel % 5;
        }else{
            iLevelMap = gssCareer.iMapSelIdx;
            iLevelSpeedMul =  gssCareer.iMapLevel[gssCareer.iMapSelIdx];
            iLevelSpeedDiv = 4;
        }
        int iMod = 0;
        switch (iLevelMap) {
            case 0:
                // fill all columns
                for (int i = 0; i < blocks.BLOCKS_IN_ROW; i++) {
                    // Computed as (mul × 600) / div in integers. For example, quick level 3 gives
                    // 6000 - 1800 = 4200, and career map level 4 gives 6000 - 600 = 5400.
                    blocks_newBlockIntoColumn(i, 6000 - iLevelSpeedMul * 600 / iLevelSpeedDiv);
                }
                break;
            case 1:
                // fill 3 then 4 columns
                iMod = gssCommon.iNewRows % 2;
                for (int i = 0; i < blocks.BLOCKS_IN_ROW; i++) {
                    if (i % 2 == iMod) {
                        blocks_newBlockIntoColumn(i, 2500 - iLevelSpeedMul * 600 / iLevelSpeedDiv);
                    }
                }
                gssCommon.iNewRows++;
                break;
            case 2:
                // jumping pattern
                iMod = gssCommon.iNewRows % 4;
                if (iMod == 0) {
                    blocks_newBlockIntoColumn(0, 1500 - iLevelSpeedMul * 600 / iLevelSpeedDiv);
                    blocks_newBlockIntoColumn(6, 1500 - iLevelSpeedMul * 600 / iLevelSpeedDiv);
                }
                if (iMod == 1) {
                    blocks_newBlockIntoColumn(1, 1000 - iLevelSpeedMul * 100 / iLevelSpeedDiv);
                    blocks_newBlockIntoColumn(5, 1000 - iLevelSpeedMul * 100 / iLevelSpeedDiv);
                }
                if (iMod == 2) {
                    blocks_newBlockIntoColumn(2, 1000 - iLevelSpeedMul * 100 / iLevelSpeedDiv);
                    blocks_newBlockIntoColumn(4, 1000 - iLevelSpeedMul * 100 / iLevelSpeedDiv);
                }
                if (iMod == 3) {
                    blocks_newBlockIntoColumn(3, 1000 - iLevelSpeedMul * 100 / iLevelSpeedDiv);
                }
                gssCommon.iNewRows++;
                break;
            default:
                // game over map
                int columnsCount = (gssCommon.iLevel - 15) / 3 + 1;
                if (columnsCount > blocks.BLOCKS_IN_ROW) {
                    columnsCount = blocks.BLOCKS_IN_ROW;
                }
                int speed = 1000 - ((gssCommon.iLevel - 15) % 3) * 500;
                Arrays.resetIntsArray(quickGameOverMapArray);
                for(int i = 0, column = 0; i < columnsCount; i++){
                    // Draws random columns until one is found that is not already in the scratch
                    // list, so each column gets at most one block per row.
                    while(Arrays.arrayContainsInt(quickGameOverMapArray,
                    					          column = Common.getRandomUInt(blocks.BLOCKS_IN_ROW)));
                    Arrays.addIntToArray(quickGameOverMapArray, column);
                    blocks_newBlockIntoColumn(column, speed);
                }
        }
        Debug.traceOut("< Level.initNewBlocks()");
    }

}
