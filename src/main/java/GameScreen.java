import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that drives its own loop thread, where paint() draws whichever screen
 * gameState selects. Most state is static, so it belongs to the class rather than to one instance
 * and is not reset by constructing another GameScreen.
 */
public final class GameScreen extends Canvas implements Runnable
{

    // Reference to the main game object (controls app lifecycle)
    private Game game;

    private Soldier currentSoldier;
    private Guard currentEnemy;
    private Guard loopEnemy;
    private UnitData currentItem;

    private Settings currentBuilding;

    // Multimedia players
    // The-Drama-of-War.mid
    Player briefingMusic;
    // BEL-SMGUN-ShortTail2.wav
    Player smgSound;
    // BEL-Rifle-ShortTail2.wav
    Player rifleSound;
    // PrepareforBattle.mid
    Player menuMusic;
    // BEL-AssGrenade.wav
    Player grenadeSound;

    private byte blastItemId = 0;
    private static byte frameDelay = 10;

    // Images
    // Faces.png
    private Image portraitSheet;
    // ranks.png
    private Image rankIconsImage;
    // Gmedia-Logo.png
    private Image logoImage;
    // stand_wall_32.png
    private Image soldierSheet;
    // crawl_32.png
    private Image soldierCrawlImage;
    // stand_fire.png
    private Image soldierFireImage;
    // grenade_32.png
    private Image soldierThrowImage;
    // german.png
    private Image enemySheet;
    // german_stand_fire-1.png
    private Image germanFireImage;
    // Sprite for running German soldier
    private Image germanRunImage;
    // bottom-window.png
    private Image bottomBar;
    // command-menu.png
    private Image commandMenuImage;
    // Icons for command menu
    private Image commandMenuIconsImage;
    // splash-creation-s60.png
    private Image backgroundImage;
    private Image splashImage;
    // weapons-construction.png
    private Image itemIconsImage;
    // Explosion visual effect
    private Image explosionImage;
    // Large text font image
    private Image largeFontImage;
    private Image smallFontImage;         // Small text font image
    // sas-para-icon.png
    private Image menuCursor;
    // menu-tile-top.png
    private Image headerStrip;
    // menu-tile-bottom.png
    private Image bottomTile;
    private Image manpowerImage;
    private Image meterImage;
    // arrows.png
    private Image arrowImage;
    private Image bottomUiImage;
    private Image topUiImage;
    private static Image spotterImage;

    private static byte pathAttempts = 0;
    private static byte killedInAction = 0;
    private static byte buildingsDestroyed = 0;
    private static int currentUnitIndex = 0;
    private static int buildingIndex;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static int menuSelection;
    private static int targetingMode;
    private static int enemyListIndex;
    private static int enemyMarkerX;
    private static int enemyMarkerY;

    private static int enemiesKilled;
    private static int menuIndex;
    private static int rosterIndex;
    private static int menuRow;
    private static byte classIndex;
    private static byte buttonIndex;
    private static int gridCursorX = 9;
    private static int gridCursorY = 9;
    /**
     * 64 entries that start at 0 and never decrease. It is the same length as smallFontOffsets,
     * which also starts at 0 and never decreases.
     */
    static final int[] largeFontOffsets =
    {0, 5, 9, 13, 22, 30, 38, 47, 52, 59, 66, 76, 84, 90, 99, 104, 113, 122, 130, 138, 146, 155, 163, 171, 180, 188, 196, 201, 206, 214, 222, 230, 238, 247, 256, 264, 273, 283, 291, 301, 310, 318, 327, 332, 342, 350, 360, 369, 378, 386, 395, 405, 413, 420, 428, 436, 445, 453, 461, 470, 476, 485, 491, 500};
    static final int[] smallFontOffsets =
    {0, 3, 8, 15, 21, 28, 34, 37, 41, 45, 52, 59, 62, 67, 70, 75, 81, 86, 92, 98, 104, 110, 116, 122, 128, 134, 137, 141, 146, 151, 156, 162, 169, 175, 181, 186, 192, 197, 202, 208, 214, 217, 223, 229, 234, 241, 248, 254, 260, 266, 272, 278, 283, 289, 296, 303, 310, 317, 322, 326, 331, 335, 340, 346};

    // Soldier class names/bonuses
    /**
     * Rows of classBonuses follow this order.
     */
    static final String[] classNames = {"SNIPER","PIONEER","SCOUT","MEDIC","COMMANDO","SIGNAL"};
    //scores respective to each soldiers class
    /**
     * Rows line up with classNames by index, so both arrays must keep the same order and length
     * (six). Every row has four columns: leadership, tactics, small arms and first aid, in the
     * order applyClassBonuses adds them.
     */
    static final int[][]   classBonuses =
    {
        {0, 10, 10, 0}, // SNIPER 
        {0, 0, 20, 0}, // PIONEER 
        {0, 20, 0, 0}, // SCOUT
        {0, 0, 0, 20}, // MEDIC
        {5, 5, 5, 5}, // COMMANDO 
        {10, 0, 0, 0}    // SIGNAL 
    };

    // In-game commands
    static final String[]  menuLabels = 
    {
        "TRADE", "ATTRIBUTES", "FOR MAJOR OR 2LT",
        "CLOSE MENU", "MINIMAP", "PRONE",
        "STAND", "WRONG RANK"
    };

    // names for the 13 scenarios
    private static final String[]   missionNames = 
    {
        "THE DIVERSION", "THE ITALIAN HIT", "STIR A HORNET'S NEST", "IT'S AN ENIGMA", 
        "GUNS APLENTY", "GUNS, GUNS, GUNS", "LINES UP", "ACHTUNG!!!PANZERS", 
        "THE DUMP", "RAIL NIGHTMARE", "ENEMY STRIKE BACK", "WE STAND ALONE", "END OF THE ROAD"
    };

    private static int targetX;
    private static int targetY;
    private static long animTimer;
    private static long lastFrameTime;
    private static final Random random = new Random();
    /**
     * Rows of (x, y) byte pairs shared by every mission. This field is static, so it is shared by
     * every GameScreen and keeps its values between missions. The loaders write only rows 0 to 3,
     * so rows 4 to 7 keep their start values or whatever an earlier load left there. Bytes cap
     * each coordinate at 127.
     */
    // squad start squares: column, row
    private static byte[][] startCells = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * The four target tiles checked by allSoldiersInPosition, each an {x, y} cell on the tactical
     * map. All four byte pairs are rewritten by each loader. In missions 8 to 10 they match the
     * first four rows of startCells; in mission 7 they differ.
     */
    private static byte[][] evacCells = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    // 1 after a successful save, -1 after a failed one
    private static byte saveResult = 0;
    private static byte nextScreen = 1;

    private static int selectedStat;
    private static byte leaderId;
    private static int statPointsRemaining;

    private static int animTick;
    private static byte animFrame;
    private static byte actionFrame;
    private static byte tradePartnerIndex;
    private static byte victoryCount;
    private static byte subState = 0;
    private static byte spottedSoldierIndex = -1;

    /**
     * Static and replaced whole by each loader, so only the last mission loaded is held. The array
     * length must be the highest guard index plus one, or the assignment past the end throws.
     */
    private static Guard[] enemies;
    private static boolean[] enemyVisible;

    private static byte introFrame;
    private static boolean needsRedraw = true;
    private static int targetVisible;

    private static int difficultyLevel = 1;
    private static byte optionRow;
    private static boolean soundEnabled = true;
    private static int animDelayMs = 100;
    /**
     * The vertical offset of the briefing text, always between each mission's limit and 0.
     */
    private static int scrollY = 0;
    /**
     * Must already exist before a loader runs. The loaders only append, so earlier buildings stay
     * unless the vector is emptied first.
     */
    private Vector buildings;
    private static int cursorColor = 0xff0000; // red
    private static byte damagePending = 0;
    
    private static int soldierCount;
    
    /** Horizontal center of the screen (used to position HUD elements) */
    private static int centerX;
    
    /** Vertical center of the screen (used to position HUD elements) */
    private static int centerY;
    /**
     * Counts from 1. Mission 13 is the closing text, after which the count goes back to 1.
     */
    private static int missionNumber = 1;

    private static int storageSoldierIndex;
    /**
     * Static copies of the loaded map size, refreshed by each loader.
     */
    private static int mapWidth;
    
    private static int mapHeight;
    
    private static int selectedSoldierIndex = 0;
    /**
     * Rank abbreviations, private up to colonel, indexed by rank - 1.
     */
    private static final String[] rankNames = {
    "PTE","LCP","CPL","3SG","2SG","1SG","SSG","SSM","2LT","1LT","CPT","MAJ","COL"
    };
    /**
     * One value per rank step, so this table has one entry fewer than rankNames. After a promotion
     * to rank r the next threshold is rankPoints[r-1].
     */
    private static final int[]    rankPoints = {    20,    30,    40,    50,    60,    70, 80,    90,   100, 110, 120,   130};

    //the current state of the game
    /**
     * Current screen selected in paint(). Set to 29, 1 or 20 when a briefing ends, depending on
     * missionNumber.
     */
    private static int gameState = 0;
    
    /** Squad of soldiers under player control */
    private static Soldier[] soldiers;
    
    private static UnitData[] equipment;
    
    private static Vector availEquipment;
    
    private static Vector promotedSoldiers;
    
    private static Vector squad;
    
    private static Vector bombQueue;

    /** Main game loop flag — when false, the app is exiting */
    private boolean running = true;
    /**
     * Latched flags tracking pressed keys, one per logical key at indices 0 to 14 as assigned in
     * keyPressed(int). Each handler, in renderScreen and the other screens, clears the flag it
     * consumes, so one press acts only once.
     */
    boolean[] keyPressed = new boolean[15];

    private static int cameraTileX;
    private static int cameraTileY;

    private static int actorFrame;

    private static int actorDirection;
    private static int cameraX;
    private static int cameraY;

    // run_32.png
    private Image soldierRunImage;
    // tank-layout.png
    private Image tankImage;
    private Image imgD;
    private Image imgJ;
    private Image imgK;
    private Image imgR;
    private Image imgW;

    private static int idleFrameDelay;
    private static String hitText = "";
    private static int turnCount;

    private static boolean strikesStarted = false;
    private static int[] cameraStart =
    {8, 4};
    private static boolean enemyTurnOver;
    private static final String[]  firstNames = {"EDWARD", "JIM", "DAVID", "KEVIN", "JAMES", "FRANK", "GEORGE", "HARRY"};
    private static final String[]  lastNames = {"BRUCE", "DUFF", "LYNCH", "HAWKINS", "O'KEEFE", "COLE", "ASH", "EVANS"};

    // Threading and map
    // Main game loop thread
    /**
     * The thread is created here but not started.
     */
    Thread gameThread = new Thread(this);

    /**
     * Built with the 176x208 size every draw method fills and clips to, the same hard-coded size
     * used by the clears and by centerX/centerY. Changing the screen size means changing all of
     * these together.
     */
    private TileMap map = new TileMap(176, 208);

    // Timing
    private long frameStartTime;  // Frame start time in ms
    private long frameElapsed;    // Time elapsed in frame loop

    // Debug "F" marker shown while false
    private static boolean flashHidden = true;
    private static byte flashCounter = 0;

    /**
     * Constructor for GameScreen. Initializes game references and starts the
     * rendering thread.
     */
    public GameScreen(Display display, Game game)
    {
        // The game reference is stored before the thread starts, because run() calls
        // game.destroyApp when its loop ends.
        this.game = game;

        // Full-screen mode is set before the loop thread starts, so its first repaint already
        // draws on the full-screen canvas.
        setFullScreenMode(true); // Set to fullscreen immediately

        // Start the main animation/render loop thread
        gameThread.start();
        // Clearing the field drops only this reference. The started thread keeps executing run()
        // until running becomes false.
        gameThread = null;
    }

    /**
     * Prepares the map tiles and creates the item, building and bomb vectors.
     */
    private final void initVectors()
    {
        // Tiles load before the vectors are created. Each call replaces all three vectors with
        // empty ones, which discards any items, buildings or queued bombs.
        map.loadTiles();//load map's tiles
        promotedSoldiers = new Vector();
        buildings = new Vector();
        bombQueue = new Vector();
    }

    /**
     * Each image has its own try block, so a missing file leaves only that one field null while
     * the rest still load. Passing a null Image to drawImage throws NullPointerException.
     */
    private final void loadImages()
    {
        try
        {
            rankIconsImage = Image.createImage("/ranks.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: ranks.png");
        }

        //load large font image
        try
        {
            largeFontImage = Image.createImage("/large-font-3.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: large-font-3.png");
        }

        // Small font image
        try
        {
            smallFontImage = Image.createImage("/New-Small-Fonts.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: New-Small-Fonts.png");
        }

        try
        {
            menuCursor = Image.createImage("/sas-para-icon.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: sas-para-icon.png");
        }

        try
        {
            splashImage = Image.createImage("/splash.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: splash.png");
        }

        //try load bg image
        try
        {
            backgroundImage = Image.createImage("/splash-creation-s60.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file at start up: splash-creation-S60.png");
        }

        //load menu-tile-top image
        try
        {
            headerStrip = Image.createImage("/menu-tile-top.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /menu-tile-top.png");
        }

        //menu-tile-bottom image
        try
        {
            bottomTile = Image.createImage("/menu-tile-bottom.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /menu-tile-bottom.png");
        }

        try
        {
            manpowerImage = Image.createImage("/manpower.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /manpower.png");
        }

        try
        {
            meterImage = Image.createImage("/meter.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /meter.png");
        }

        // load bottom-UI image
        try
        {
            bottomUiImage = Image.createImage("/bottom-UI.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /bottom-UI.png");
        }

        // load top-UI image
        try
        {
            topUiImage = Image.createImage("/top-UI.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /top-UI.png");
        }

        // load weapons image
        try
        {
            itemIconsImage = Image.createImage("/weapons-construction.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /weapons-construction.png");
        }

        try
        {
            spotterImage = Image.createImage("/spotter.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /spotter.png");
        }

        // load grenade image
        try
        {
            soldierThrowImage = Image.createImage("/grenade_32.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /grenade_32.png");
        }

        try
        {

            explosionImage = Image.createImage("/Dynamite-Explosion.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: Dynamite-Explosion.png");
        }

        // character animation for run
        try
        {
            soldierRunImage = Image.createImage("/run_32.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: run_32.png");
        }

        // character standing at a wall
        try
        {
            soldierSheet = Image.createImage("/stand_wall_32.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: stand_wall_32.png");
        }

        // German running
        try
        {
            germanRunImage = Image.createImage("/german_run.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: german_run.png");
        }

        // load bottom window
        try
        {
            bottomBar = Image.createImage("/bottom-window.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: bottom-window.png");
        }

        // load pop out command menu
        try
        {
            commandMenuImage = Image.createImage("/command-menu.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: command-menu.png");
        }

        // command menu icons
        try
        {
            commandMenuIconsImage = Image.createImage("/command-menu-icons.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: command-menu-icons.png");
        }

        // load enemy image
        try
        {
            enemySheet = Image.createImage("/german.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: german.png");
        }

        // load crawling actor image
        try
        {
            soldierCrawlImage = Image.createImage("/crawl_32.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: crawl_32.png");
        }

        // load standing fire image
        try
        {
            soldierFireImage = Image.createImage("/stand_fire.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: stand_fire.png");
        }

        // load German standing fire image
        try
        {
            germanFireImage = Image.createImage("/german_stand_fire-1.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: german_stand_fire-1.png");
        }

        // load German bunker image
        try
        {
            germanBunkerImage = Image.createImage("/german_bunker.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: german_bunker.png");
        }

        //arrow asset
        try
        {
            arrowImage = Image.createImage("/arrows.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: arrows.png");
        }

        // portraits
        try
        {
            portraitSheet = Image.createImage("/Faces.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: Faces.png");
        }

        try
        {
            tankImage = Image.createImage("/tank-layout.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: tank-layout.png");
        }

        try
        {
            imgD = Image.createImage("/D.png");
            log("D.png loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: D.png");
        }

        try
        {
            imgJ = Image.createImage("/J.png");
            log("J.png loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: J.png");
        }

        try
        {
            imgK = Image.createImage("/K.png");
            log("K.png loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: K.png");
        }

        try
        {
            imgR = Image.createImage("/R.png");
            log("R.png loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: R.png");
        }

        try
        {
            imgW = Image.createImage("/W.png");
            log("W.png loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: W.png");
        }

        loadSounds();
    }

    /**
     * Players are only created here, never realized or started. Exception is caught rather than
     * IOException because createPlayer also throws MediaException, and a missing resource gives a
     * null stream that createPlayer rejects with IllegalArgumentException.
     */
    private final void loadSounds()
    {
        try
        {
            menuMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/PrepareforBattle.mid"), "audio/midi");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }

        try
        {
            briefingMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/The-Drama-of-War.mid"), "audio/midi");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }

        try
        {
            smgSound = Manager.createPlayer(this.getClass().getResourceAsStream("/BEL-SMGUN-ShortTail2.wav"), "audio/x-wav");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }

        try
        {
            rifleSound = Manager.createPlayer(this.getClass().getResourceAsStream("/BEL-Rifle-ShortTail2.wav"), "audio/x-wav");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }

        try
        {
            grenadeSound = Manager.createPlayer(this.getClass().getResourceAsStream("/BEL-AssGrenade.wav"), "audio/x-wav");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }
    }

    /**
     * Main game loop - handles updating and rendering. Executes in its own
     * thread.
     */
    public final void run()
    {
        try
        {
            while(running)
            {
                // Record start time of the frame
                frameStartTime = System.currentTimeMillis();

                // repaint only queues a paint. serviceRepaints on the next line blocks until that
                // paint has run, so frameElapsed measures the drawing time.
                repaint();

                serviceRepaints(); // Force screen update

                frameElapsed = System.currentTimeMillis() - frameStartTime;

                // Short frames wait out the rest of 10 ms
                if(frameElapsed < 10L)
                {
                    // wait() must be called while holding the monitor of this object, otherwise it
                    // throws IllegalMonitorStateException.
                    synchronized(this)
                    {
                        // The argument here is always at least 1 ms, so this never becomes
                        // wait(0), which would block until notified. For example, a 4 ms frame
                        // waits the remaining 6 ms.
                        wait(10L - frameElapsed); // sleep remaining time
                    }
                }
                else
                {
                    // A 12 ms frame therefore takes about 112 ms in total, so any frame at or over
                    // 10 ms drops the frame rate sharply.
                    Thread.sleep(100L); // Frames of 10 ms or more sleep 100 ms
                }
            }

            // Exit game loop and clean up
            game.destroyApp(true);
        }
        catch(Exception exception)
        {
            // Any exception, including an InterruptedException from the wait or the sleep, leaves
            // the loop through here, and game.destroyApp is then not reached.
            System.out.println("App exception: " + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Initialises the startup state and dummy soldiers, clears the screen,
     * loads the logo image and moves on to the logo screen.
     */
    private void showStartup(Graphics graphics)
    {
        // 88 and 104 are half of the 176 x 208 area that the screen clears and the TileMap also
        // use.
        centerX = 88; // Horizontal center of screen
        centerY = 104; // Vertical center of screen

        // Starts the logo timer. showLogo moves on once more than 7000 ms have passed since this
        // moment.
        lastFrameTime = currentTime();

        initVectors();

        // Eight placeholder soldiers with empty names and 32 in every value, so the soldiers array
        // and its entries are non-null once startup has run.
        soldiers = new Soldier[8];

        for(int index = 0; index < soldiers.length; index++)
        {
            soldiers[index] = new Soldier("", "", 32, 32, 32, 32, 32, 32);
        }

        log(soldiers.length + " soldiers initialised with dummy values"); // DEBUG

        squad = new Vector();

        // Clear background
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 208);

        try
        {
            // The logo is loaded here rather than in loadImages, so it can be dropped before that
            // larger batch is created.
            logoImage = Image.createImage("/Gmedia-Logo.png");
        }
        catch(IOException ex)
        {
            System.out.println("can't load file: Gmedia-Logo.png");
        }

        // Move to logo screen
        gameState = 2;
    }

    protected final void paint(Graphics graphics)
    {
        // A gameState value without a case draws nothing, and only the flash marker below can
        // appear on that frame.
        switch(gameState)
        {
            case 0: //startup
                // showStartup switches gameState to 2, so this case runs only on the first paint.
                showStartup(graphics);
                break;

            case 1:
                drawMainMenu(graphics);
                break;

            case 2: //logo
                showLogo(graphics);
                break;

            case 3: //credits
                showCredits(graphics);
                break;

            case 20:
                renderSquadScreen(graphics);
                break;

            case 24:
                renderScreen(graphics);
                break;

            case 25:
                paintTacticalMap(graphics);
                break;

            case 26:
                drawCommandMenu(graphics);
                break;

            case 27:
                drawRosterScreen(graphics);
                break;

            case 28:
                drawOptionsScreen(graphics);
                break;

            case 29:
                drawStorageScreen(graphics);
                break;

            case 30:
                drawBombMenu(graphics);
                break;

            case 31:
                drawActionMenu(graphics);
                break;

            case 32:
                drawBriefing(graphics);
                break;

            case 33:
                drawMissionDebrief(graphics);
                break;

            case 34:
                paintBuildingScreen(graphics);
                break;

            case 35:
                drawTradePartnerSelect(graphics);
                break;

            case 36:
                paintInventory(graphics);
                break;

            case 37:
                drawGrenadeTarget(graphics);
                break;

            case 38:
                drawGrenadeThrow(graphics);
                break;

            case 39:
                drawAttackAnimation(graphics);
                break;

            case 40:
                drawCombat(graphics);
                break;

            case 41:
                drawPlayerShot(graphics);
                break;

            case 42:
                drawHitResult(graphics);
                break;

            case 43:
                drawGridSelect(graphics);
                break;

            case 44:
                drawAirstrikeTarget(graphics);
                break;

            case 45:
                drawArtilleryBarrage(graphics);
                break;

            case 46:
                drawBlastArea(graphics);
                break;

            case 47:
                drawAirstrikeExplosions(graphics);
                break;

            case 48:
                drawBombRun(graphics);
                break;

            case 49:
                drawMovePhase(graphics);
                break;

            case 50:
                paintSoldierInfo(graphics);
                break;

            case 51:
                drawOutroDialogue(graphics);
                break;

            case 52:
                drawPauseMenu(graphics);
                break;

            case 53: //controlkeys
                showControlKeys(graphics);
                break;

            case 54:
                drawPromotionScreen(graphics);
                break;

            case 55:
                drawBriefingDialogue(graphics);
                break;

            case 56:
                drawEnemyFire(graphics);
                break;

            case 57:
                drawEnemyAttack(graphics);
                break;

            case 58:
                drawEnemyMove(graphics);
                break;

            case 59:
                drawEnemyChase(graphics);
                break;

            case 60:
                drawFlyover(graphics);
                break;

            case 61:
                drawIncomingStrike(graphics);
                break;

            case 62:
                drawBombCountdown(graphics);
                break;
        }

        //screen flash
        if(!flashHidden)
        {
            graphics.setColor(0xff0000); // Red color for flash effect
            graphics.drawString("F", 0, 0, Graphics.TOP | Graphics.LEFT);

            //start flash counter
            flashCounter++;

            // flashCounter is never reset in this method. As a byte it wraps from 127 to -128, so
            // after it reaches 50 once, it reaches 50 again only 256 increments later.
            switch(flashCounter)
            {
                // With the counter starting from zero, the marker stays for 50 frames after
                // flashHidden turns false.
                case 50:
                    flashHidden = true;
                    break;
            }
        }
    }

    /**
     * Draws the credits screen with developer info and handles input to exit
     * back to the main menu.
     */
    private void showCredits(Graphics g)
    {
        //background image
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Title and credit text
        drawLargeText("BEHIND THE LINES", centerX - 60, 8, g);
        drawSmallText("VERSION NUMBER : 1.0", centerX - 48, 40, g);
        drawSmallText("VISIT THE BEHIND THE LINES WEBSITE", centerX - 85, 50, g);
        drawSmallText("WWW.NORTHSTAR.EXAMPLE/BEHINDTHELINES", centerX - 75, 60, g);
        drawSmallText("A NORTHSTAR GAME - WWW.NORTHSTAR.EXAMPLE", centerX - 75, 70, g);
        drawSmallText("(CREDITS)", centerX - 25, 90, g);
        drawSmallText("EXTERNAL PRODUCER - PAT NOLAN", centerX - 86, 100, g);
        drawSmallText("DESIGNER/PRODUCER - SAM REYES", centerX - 80, 110, g);
        drawSmallText("PROGRAMMER - LEE MORROW", centerX - 66, 120, g);
        drawSmallText("ARTIST - SAM REYES", centerX - 50, 130, g);
        drawSmallText("(C) 2005 NORTHSTAR STUDIO", centerX - 76, 150, g);
        drawSmallText("RIVERTON, ELDORIA", centerX - 45, 160, g);
        drawSmallText("5 - EXIT", centerX - 20, 190, g);

        // Input check for exiting credit screen
        if(keyPressed[4] || keyPressed[14])
        {
            // Both select keys are cleared, so one press does not also act on the screen that is
            // shown on the next frame.
            keyPressed[4] = false;
            keyPressed[14] = false;
            gameState = 1; // Return to main menu
        }
    }

    /**
     * Displays a logo screen with timed transition to the main menu.
     *
     * Handles keypress input to immediately advance the screen. Clears the
     * background and loads images when done.
     */
    private void showLogo(Graphics g)
    {
        try
        {
            // Draw logo image centered on screen
            g.drawImage(logoImage, (centerX - (logoImage.getWidth() >> 1)), (centerY - (logoImage.getHeight() >> 1)), Graphics.TOP | Graphics.LEFT);

            // Move to main menu after 7 seconds
            if(currentTime() - lastFrameTime > 7000)
            {
                // The test is strictly greater than 7000 ms, measured from the lastFrameTime set
                // in showStartup.
                gameState = 1;

                g.setColor(0x3D4633); // Background color
                g.fillRect(0, 0, 176, 208); // clear screen

                // Release logo image and load resources
                logoImage = null;
                // The logo is released and a collection is requested before loadImages, so its
                // memory can be reused for the much larger set of images loaded next.
                System.gc();

                loadImages();
            }

            // Check input to skip logo
            if(keyPressed[4] || keyPressed[14])
            {
                keyPressed[4] = false;
                keyPressed[14] = false;
                gameState = 1;

                g.setColor(0x3D4633); // Background color
                g.fillRect(0, 0, 176, 208); // Clear screen again

                logoImage = null;
                System.gc();

                loadImages();
            }
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Draws the "Control Keys" screen showing how to navigate the game.
     *
     * Pressing '5' returns to the screen stored in nextScreen. Layout and key
     * instructions are static.
     */
    private final void showControlKeys(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        //big title
        drawLargeText("GAME CONTROL KEYS", centerX - 74, 15, g);

        //small size
        drawSmallText("UP/2 - MOVE UP", centerX - 36, 40, g);
        drawSmallText("DOWN/8 - MOVE DOWN", centerX - 51, 50, g);
        drawSmallText("LEFT/4 - MOVE LEFT", centerX - 45, 60, g);
        drawSmallText("RIGHT/6 - MOVE RIGHT", centerX - 50, 70, g);
        drawSmallText("5/FIRE - SELECT OPTION", centerX - 54, 80, g);

        //draw left soft key for command menu
        drawSmallText("LEFT SOFT KEY -", centerX - 80, 100, g);
        drawSmallText("ACTIVATE SOLDIER COMMAND MENU", centerX - 80, 110, g);

        //draw right soft key for ending turns
        drawSmallText("RIGHT SOFT KEY -", centerX - 80, 130, g);
        drawSmallText("END ALL SOLDIERS TURN", centerX - 80, 140, g);

        //draw exit command
        drawSmallText("5 - EXIT", centerX - 20, 196, g);

        if(keyPressed[4] || keyPressed[14])
        {
            keyPressed[4] = false;
            keyPressed[14] = false;
            // Returns to whatever screen nextScreen holds, which lets this screen be reached from
            // more than one place. Its initial value 1 is the main menu.
            gameState = nextScreen;
        }
    }

    // Walks a Bresenham line from (x0, y0) to (tx, ty); fails if the target lies outside the
    // given direction and range, or if a blocking tile (>= 36) is crossed.
    private boolean isLineClear(int x0, int y0, int tx, int ty, int direction, int maxDistance)
    {
        int currentX = x0;
        int currentY = y0;
        int dx = tx - x0;
        int dy = ty - y0;
        // A zero-length line counts as blocked.
        if(dx == 0 && dy == 0)
            return false;
        // Directions 1 to 4 are +x, +y, -x and -y. The target must lie on that side, within
        // maxDistance on that axis only. Any other value skips this check.
        switch(direction)
        {
        case 1:
            if(dx > maxDistance || dx < 0)
                return false;
            break;

        case 2:
            if(dy > maxDistance || dy < 0)
                return false;
            break;

        case 3:
            if(dx < -maxDistance || dx > 0)
                return false;
            break;

        case 4:
            if(dy < -maxDistance || dy > 0)
                return false;
            break;

        default:
            break;
        }
        dx = tx - currentX;
        dy = ty - currentY;
        int distance = 0;
        int signY;
        if(dy < 0)
        {
            dy = -dy;
            signY = -1;
        } else
        {
            signY = 1;
        }
        int signX;
        if(dx < 0)
        {
            dx = -dx;
            signX = -1;
        } else
        {
            signX = 1;
        }
        int rise2 = dy << 1;
        int fraction;
        // x is the major axis when |dx| > |dy|; ties step along y. Example: (0,0) to (4,2) gives
        // rise2=4 and fraction=8, so the error starts at 0 and y advances on steps 1 and 3.
        if((fraction = dx << 1) > rise2)
        {
            int offsetError = rise2 - (fraction >> 1);
            while(currentX != tx)
            {
                distance++;
                if(offsetError >= 0)
                {
                    currentY += signY;
                    offsetError -= fraction;
                }
                currentX += signX;
                offsetError += rise2;
                // Tiles are indexed [row][column]. Each stepped tile is tested, the target
                // included, so a blocking target fails. distance counts major-axis steps.
                if(map.tiles[currentY][currentX] >= 36 || distance > maxDistance)
                    return false;
            }

        } else
        {
            int offsetError = fraction - (rise2 >> 1);
            while(currentY != ty)
            {
                distance++;
                if(offsetError >= 0)
                {
                    currentX += signX;
                    offsetError -= rise2;
                }
                currentY += signY;
                offsetError += fraction;
                if(map.tiles[currentY][currentX] >= 36 || distance > maxDistance)
                    return false;
            }

        }
        return true;
    }

    // Draws text with the large bitmap font; some letters use their own images.
    private void drawLargeText(String text,
                               int x,
                               int y,
                               Graphics graphics)
    {

        char chars[] = text.toCharArray();
        int glyphX = x;
        for(int k = 0; k < chars.length; k++)
        {
            char letter;
            // Only '!' through '`' are drawn. Lowercase and other characters are skipped without
            // advancing the cursor.
            if((letter = chars[k]) > ' ' && letter < 'a')
                switch(letter)
                {
                case 'D':
                    // The previous glyph leaves a narrow clip, so the clip is widened before
                    // drawing these separate images.
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgD,glyphX,y,Graphics.LEFT|Graphics.TOP);
                    glyphX += imgD.getWidth();
                    break;

                case 'J':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgJ,glyphX,y,Graphics.LEFT|Graphics.TOP);
                    glyphX += imgJ.getWidth();
                    break;

                case 'K':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgK,glyphX,y,Graphics.LEFT|Graphics.TOP);
                    glyphX += imgK.getWidth();
                    break;

                case 'R':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgR,glyphX,y,Graphics.LEFT|Graphics.TOP);
                    glyphX += imgR.getWidth();
                    break;

                case 'W':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgW,glyphX,y,Graphics.LEFT|Graphics.TOP);
                    glyphX += imgW.getWidth();
                    break;

                default:
                    // Table entries are cumulative x offsets into the font strip. A glyph's width
                    // is the difference between neighbouring entries, and the glyph is cut out by
                    // clipping 14 pixels high. Anchor 20 is LEFT|TOP.
                    graphics.setClip(glyphX, y, largeFontOffsets[(letter - 33) + 2] - largeFontOffsets[(letter - 34) + 2], 14);
                    graphics.drawImage(largeFontImage, glyphX - largeFontOffsets[(letter - 34) + 2], y, 20);
                    glyphX += largeFontOffsets[(letter - 33) + 2] - largeFontOffsets[(letter - 34) + 2];
                    break;
                } else
            if(letter == ' ')
                glyphX += 7;
        }

        // Restore the full-screen clip so later drawing is not cut to the last glyph.
        graphics.setClip(0, 0, 176, 208);
    }

    // Draws text with the small bitmap font.
    private void drawSmallText(String text,
                               int x,
                               int y,
                               Graphics graphics)
    {

        char chars[] = text.toCharArray();
        Graphics canvasGraphics = graphics;
        int startX = x;
        int startY = y;
        int glyphX = startX;
        for(int i = 0; i < chars.length; i++)
        {
            char letter;
            if((letter = chars[i]) > ' ' && letter < 'a')
            {
                // This uses the same cumulative-offset lookup as the large font, without the +2
                // shift, and clips 9 pixels high.
                canvasGraphics.setClip(glyphX, startY, smallFontOffsets[letter - 32] - smallFontOffsets[letter - 33], 9);
                canvasGraphics.drawImage(smallFontImage, glyphX - smallFontOffsets[letter - 33], startY, 20);
                glyphX += smallFontOffsets[letter - 32] - smallFontOffsets[letter - 33];
            } else
            if(letter == ' ')
                glyphX += 4;
        }

        canvasGraphics.setClip(0, 0, 176, 208);
    }

    private static int randomInRange(int min, int max)
    {
        // The range includes both ends and requires max >= min. Example: (2,5) takes a value mod 4
        // plus 2, giving 2 to 5.
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }

    private static final long currentTime()
    {
        return System.currentTimeMillis();
    }

    private static final void log(String message)
    {
        System.out.println(message);
    }

    private static final void logValue(int value)
    {
        System.out.println(value);
    }

	    private Soldier selectedSoldier;
	    private static byte whoseTurn = 1;

    // Draws the battle screen and handles the keys pressed since the last frame.
    private void renderScreen(Graphics g) {
        // The whole 176×208 screen is filled first, so areas the map leaves uncovered show this
        // colour.
        g.setColor(0xC89B77);
        g.fillRect(0, 0, 176, 208);
        // health is reduced by shot damage further down, so a value of zero or less marks an enemy
        // that is down. Forcing pose to 8 every frame overrides the 6 or 7 set on the hit frame, so
        // a downed enemy is drawn with the fixed frame 4 from the next frame on.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].health <= 0) {
                enemies[i].pose = 8;
            }
        }
        // Any exception thrown while drawing or handling keys is dropped here. The rest of the
        // frame is skipped, and state changed before the throw stays changed.
        try {
            map.render(g);
            switch (whoseTurn) {
                case 0: // Enemy AI turn
                    currentEnemy = enemies[currentUnitIndex];
                    // A downed enemy is skipped. endEnemyTurn moves the index on.
                    if (currentEnemy.health <= 0) {
                        endEnemyTurn();
                        break;
                    }
                    setPositionFromEnemy();
                    switch (subState) {
                        case 0:
                            // The sighting result picks the enemy action. 1 shoots (gameState 56,
                            // needs actionPoints 12 or more). 0 chases and -1 patrols (59 and 58,
                            // both need actionPoints 4 or more and mode 2). Any other case ends
                            // this enemy's turn.
                            int sighting = checkAttackTarget(cameraTileX, cameraTileY, actorDirection, currentEnemy.sightRange);

                            if (sighting == 1 && currentEnemy.actionPoints >= 12) {
                                cameraTileX = currentEnemy.worldX;
                                cameraTileY = currentEnemy.worldY;
                                actorFrame = currentEnemy.stepCount;
                                actorDirection = currentEnemy.facing;
                                // spottedSoldierIndex must be a valid index into squad at this
                                // point. Otherwise elementAt throws and the catch below ends the
                                // frame.
                                selectedSoldier = (Soldier) squad.elementAt(spottedSoldierIndex);
                                if (soundEnabled) {
                                    try {
                                        smgSound.start();
                                    } catch (Exception e) {
                                        log(new StringBuffer().append("Error starting sound for player smgSound:").append(e).toString());
                                    }
                                }
                                actionFrame = 0;
                                currentEnemy.pose = 4;
                                gameState = 56;
                            } else if (sighting == 0 && currentEnemy.actionPoints >= 4 && currentEnemy.mode == 2) {
                                log(new StringBuffer().append("1:").append(currentEnemy.id).append(",").append(currentUnitIndex).toString());
                                setChaseOrder();
                                log(new StringBuffer().append("2:").append(currentEnemy.id).append(",").append(currentUnitIndex).toString());
                                selectedSoldier = (Soldier) squad.elementAt(spottedSoldierIndex);
                                gameState = 59;
                                cameraTileX = currentEnemy.worldX;
                                cameraTileY = currentEnemy.worldY;
                                actorFrame = currentEnemy.stepCount;
                                actorDirection = currentEnemy.facing;
                                actionFrame = 0;
                                lastFrameTime = currentTime();
                            } else if (sighting == -1 && currentEnemy.actionPoints >= 4 && currentEnemy.mode == 2) {
                                gameState = 58;
                                cameraTileX = currentEnemy.worldX;
                                cameraTileY = currentEnemy.worldY;
                                setPatrolOrder();
                                actorFrame = currentEnemy.stepCount;
                                actorDirection = currentEnemy.facing;
                                actionFrame = 0;
                                lastFrameTime = currentTime();
                            } else {
                                enemyTurnOver = true;
                            }
                            // enemyTurnOver is cleared right after use, so the next enemy starts
                            // with it false.
                            if (enemyTurnOver) {
                                endEnemyTurn();
                                enemyTurnOver = false;
                            }
                            drawAllSoldiers(g);
                            scrollMapToCamera();
                            drawEnemies(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1: // Player turn
                    switch (targetingMode) {
                        case 0: // Normal player state
                            selectedSoldier = (Soldier) squad.elementAt(selectedSoldierIndex);
                            cameraTileX = selectedSoldier.worldX;
                            cameraTileY = selectedSoldier.worldY;
                            actorFrame = selectedSoldier.stepCount;
                            actorDirection = selectedSoldier.rotation;
                            switch (missionNumber) {
                                case 12:
                                    // Mission 12 counts down: shown turns left equal 12 minus
                                    // turnCount.
                                    drawSmallText(new StringBuffer().append(12 - turnCount).append(" TURNS LEFT").toString(), 0, 12, g);
                                    // strikesStarted makes this camera jump happen only once, on
                                    // the turn turnCount first equals 3.
                                    if (turnCount == 3 && !strikesStarted) {
                                        cameraTileX = cameraStart[0];
                                        gameState = 60;
                                        strikesStarted = true;
                                        actionFrame = 0;
                                        lastFrameTime = currentTime();
                                    }
                                    break;
                            }
                            // This converts tile coordinates to pixels as tile times 32 plus 8.
                            // For example, tile 3 gives 104.
                            cameraX = (cameraTileX << 5) + 8;
                            cameraY = (cameraTileY << 5) + 8;
                            for (int i = 0; i < soldierCount; i++) {
                                currentSoldier = (Soldier) squad.elementAt(i);
                                if (!currentSoldier.selected) {
                                    switch (currentSoldier.pose) {
                                        case 1:
                                            currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
                                            break;
                                        case 3:
                                            currentSoldier.drawAt(g, soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
                                            break;
                                        // Pose 6 is drawn like pose 1 for one frame and then reset
                                        // to 1.
                                        case 6:
                                            currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
                                            currentSoldier.pose = 1;
                                            break;
                                        case 8:
                                            currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
                                            break;
                                        default:
                                            currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
                                            break;
                                    }
                                }
                            }
                            // The selected soldier leaves pose 6 before its own draw, so it never
                            // draws in that pose.
                            switch (selectedSoldier.pose) {
                                case 6:
                                    selectedSoldier.pose = 1;
                                    break;
                            }
                            switch (selectedSoldier.pose) {
                                case 1:
                                    selectedSoldier.drawWithApBar(g, soldierSheet, animFrame);
                                    // animTick only advances while the selected soldier is in pose
                                    // 1. Once it passes 100, animFrame toggles between 0 and 1 and
                                    // the tick is reset below.
                                    animTick++;
                                    if (animTick > 100) {
                                        animFrame++;
                                        animFrame %= 2;
                                    }
                                    break;
                                case 2:
                                    selectedSoldier.drawWithApBar(g, soldierRunImage, actorFrame);
                                    break;
                                case 3:
                                    selectedSoldier.drawWithApBar(g, soldierCrawlImage, actorFrame);
                                    break;
                                case 8:
                                    selectedSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
                                    break;
                                default:
                                    selectedSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
                                    break;
                            }
                            // This reset comes after both pose switches, so the same over-100 tick
                            // drives the frame toggle just once.
                            if (animTick > 100) {
                                animTick = 0;
                            }
                            drawSelectedSoldierHud(g);
                            // Inventory id 0 is an empty slot. The slot number is shown one-based.
                            switch (selectedSoldier.inventory[selectedSoldier.selectedSlot]) {
                                case 0:
                                    drawSmallText(new StringBuffer().append(selectedSoldier.selectedSlot + 1).append(" EMPTY").toString(), 22, 182, g);
                                    break;
                                default:
                                    // itemIconsImage is a strip of 45-pixel cells. The clip shows one
                                    // cell, and the image is shifted left by (id - 1) × 45. For
                                    // example, id 3 draws at x = 22 - 90 = -68.
                                    g.setClip(22, 173, 45, 20);
                                    g.drawImage(itemIconsImage, 22 - (selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1) * 45, 173, 20);
                                    break;
                            }
                            // The full-screen clip is restored so later text is not cut to the
                            // icon cell.
                            g.setClip(0, 0, 176, 208);
                            if (selectedSoldier.panicking && selectedSoldier.health > 0) {
                                drawSmallText("I'M GONNA DIE!!??", centerX - 32, 56, g);
                            }
                            drawSmallText(selectedSoldier.lastName, centerX + 16, 96, g);
                            g.setColor(0);
                            drawSmallText("COMMAND", 2, 198, g);
                            drawSmallText("END TURN", 128, 198, g);
                            switch (selectedSoldier.health) {
                                case 0:
                                    break;
                                default:
                                    drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);
                                    break;
                            }
                            switch (targetVisible) {
                                case 1:
                                    // The target hint appears only for item ids 1 to 6, the same
                                    // range that key 12 accepts.
                                    if (selectedSoldier.health > 0 && selectedSoldier.inventory[selectedSoldier.selectedSlot] > 0 && selectedSoldier.inventory[selectedSoldier.selectedSlot] < 7) {
                                        g.drawImage(spotterImage, centerX, 48, 20);
                                        g.setClip(0, 0, 176, 208);
                                        drawSmallText("#-TARGET    3-WEAPON", 4, 162, g);
                                    }
                                    break;
                            }
                            break;
                        case 1: // Targeting mode
                            // If the listed enemy is not in sight, currentEnemy keeps its previous
                            // value.
                            if (selectedSoldier.enemyInSight[enemyListIndex]) {
                                currentEnemy = enemies[enemyListIndex];
                            }
                            cameraTileX = currentEnemy.worldX;
                            cameraTileY = currentEnemy.worldY;
                            actorFrame = currentEnemy.stepCount;
                            actorDirection = currentEnemy.facing;
                            cameraX = (cameraTileX << 5) + 8;
                            cameraY = (cameraTileY << 5) + 8;
                            for (int i = 0; i < soldierCount; i++) {
                                currentSoldier = (Soldier) squad.elementAt(i);
                                switch (currentSoldier.pose) {
                                    case 1:
                                        currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
                                        break;
                                    case 3:
                                        currentSoldier.drawAt(g, soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
                                        break;
                                    case 8:
                                        currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
                                        break;
                                }
                            }
                            for (int i = 0; i < selectedSoldier.enemyInSight.length; i++) {
                                if (selectedSoldier.enemyInSight[i]) {
                                    loopEnemy = enemies[i];
                                    // Enemies with pose 6 or 7 are not drawn on this frame.
                                    // Enemies with 8 always use frame 4.
                                    switch (loopEnemy.pose) {
                                        case 6:
                                        case 7:
                                            break;
                                        case 8:
                                            loopEnemy.drawAt(g, enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, germanBunkerImage);
                                            break;
                                        default:
                                            loopEnemy.drawAt(g, enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, germanBunkerImage);
                                            break;
                                    }
                                }
                            }
                            // weapon must be non-zero here, because equipment is indexed by id
                            // minus one. Targeting is only entered for ids 1 to 6.
                            byte weapon = selectedSoldier.inventory[selectedSoldier.selectedSlot];
                            int range = equipment[weapon - 1].range;
                            g.setClip(0, 0, 176, 208);
                            // excess is the distance in tiles past the weapon range. For example,
                            // a target 9 tiles away with range 6 shows "OUT OF RANGE BY 3".
                            if (tileDistance(currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.worldX, selectedSoldier.worldY) > range) {
                                int excess = tileDistance(currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.worldX, selectedSoldier.worldY) - range;
                                g.setColor(0xFF0000);
                                // These are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
                                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                                drawSmallText(new StringBuffer().append("OUT OF RANGE BY ").append(excess).toString(), 0, 208 - bottomBar.getHeight() - 16, g);
                            }
                            drawTargetLabel(g);
                            // The bar is centred horizontally and sits 2 pixels above the bottom
                            // edge. Anchor 20 is TOP | LEFT.
                            g.drawImage(bottomBar, centerX - (bottomBar.getWidth() >> 1), 208 - bottomBar.getHeight() - 2, 20);
                            switch (selectedSoldier.inventory[selectedSoldier.selectedSlot]) {
                                case 0:
                                    break;
                                default:
                                    if (selectedSoldier.actionPoints < equipment[weapon - 1].apCost) {
                                        drawSmallText("NOT ENOUGH AP           #-TARGET", 4, 208 - bottomBar.getHeight() + 4, g);
                                    } else {
                                        drawSmallText("#-TARGET                5-SHOOT", 4, 208 - bottomBar.getHeight() + 4, g);
                                    }
                                    break;
                            }
                            drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);
                            break;
                    }
                    // This block runs for both player modes. Item kinds 7 and 10 are thrown, and 8
                    // and 9 are used on the soldier.
                    if (selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1 > -1 && selectedSoldier.health > 0) {
                        switch (equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].kind) {
                            case 7:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].apCost) {
                                    drawSmallText("PRESS 5 TO THROW", 2, 148, g);
                                } else {
                                    drawSmallText("NOT ENOUGH AP", 2, 148, g);
                                }
                                break;
                            case 8:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].apCost) {
                                    drawSmallText(new StringBuffer().append("PRESS 5 TO USE ").append(equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].label).append(" ON SELF").toString(), 2, 148, g);
                                } else {
                                    drawSmallText(new StringBuffer().append("NOT ENOUGH AP TO USE ").append(equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].label).toString(), 2, 148, g);
                                }
                                break;
                            case 9:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].apCost) {
                                    drawSmallText(new StringBuffer().append("PRESS 5 TO USE ").append(equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].label).append(" ON SELF").toString(), 2, 148, g);
                                } else {
                                    drawSmallText(new StringBuffer().append("NOT ENOUGH AP TO USE ").append(equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].label).toString(), 2, 148, g);
                                }
                                break;
                            case 10:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1].apCost) {
                                    drawSmallText("PRESS 5 TO THROW", 2, 148, g);
                                } else {
                                    drawSmallText("NOT ENOUGH AP", 2, 148, g);
                                }
                                break;
                        }
                    }
                    drawSmallText("* - OPTIONS", 2, 2, g);
                    drawSmallText("1 - CYCLE PLAYER", 91, 2, g);
                    break;
            }
            scrollMapToCamera();
            // Key 3 ends the player turn and hands control to the enemy turn (whoseTurn 0).
            // Pressed again during the enemy turn it is dropped, so bombs tick once per turn.
            if (whoseTurn == 0) {
                keyPressed[3] = false;
            }
            if (keyPressed[3]) {
                keyPressed[3] = false;
                idleFrameDelay = 50;
                tickBuildings();
                whoseTurn = 0;
                // This test runs before mission 12 increments turnCount below, so it sees the
                // value from before this key press.
                if (turnCount == 12) {
                    if (soundEnabled) {
                        startSound(grenadeSound);
                    }
                    gameState = 61;
                }
                switch (missionNumber) {
                    case 12:
                        turnCount++;
                        break;
                }
                // A queued bomb sets gameState 62 after the check above. That replaces 61 when
                // both apply. Only the first queued Building is used.
                if (bombQueue.size() > 0) {
                    Settings bomb;
                    // The target tile is the centre of the building's footprint: x + width/2,
                    // y + height/2. For example, x 4 with width 3 gives 5.
                    targetX = (bomb = (Settings) bombQueue.elementAt(0)).x + (bomb.width >> 1);
                    targetY = bomb.y + (bomb.height >> 1);
                    cameraTileX = targetX;
                    cameraTileY = targetY;
                    if (bomb.fuse == 0 && soundEnabled) {
                        startSound(grenadeSound);
                    }
                    // The countdown screen runs its own four frames from the start.
                    actionFrame = 0;
                    lastFrameTime = currentTime();
                    gameState = 62;
                }
            }
            // Keys 4 and 14 share the fire/use action. Both flags are cleared together so a single
            // press acts once.
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                // Zeroing lastFrameTime restarts the animation timing for whatever state follows.
                lastFrameTime = 0L;
                int index;

                // index is the item id minus one, because id 0 means an empty slot. Nothing
                // happens unless there is an item, the soldier has at least its apCost in AP, and
                // the soldier is alive.
                if ((index = selectedSoldier.inventory[selectedSoldier.selectedSlot] - 1) > -1 && selectedSoldier.actionPoints >= equipment[index].apCost && selectedSoldier.health > 0) {
                    if (targetingMode == 1) {
                        // Execute attack
                        if (equipment[index].kind != 8 && equipment[index].kind != 9 && equipment[index].kind != 11 && equipment[index].kind != 7 && equipment[index].kind != 10) {
                            boolean inCover;

                            // map.tiles is indexed [y][x]. Tile values 8 to 15 inclusive count as
                            // cover for the target.
                            if (map.tiles[currentEnemy.worldY][currentEnemy.worldX] >= 8 && map.tiles[currentEnemy.worldY][currentEnemy.worldX] <= 15) {
                                inCover = true;
                            } else {
                                inCover = false;
                            }

                            int damage = rollShotDamage(index, inCover);
                            log(new StringBuffer().append(equipment[index].label).append(" requires ").append(equipment[index].apCost).append(" AP").toString());
                            selectedSoldier.actionPoints -= equipment[index].apCost;
                            // A damage of 0 is a miss and sets pose 1. Otherwise pose 7 marks a
                            // kill and 6 marks a hit, and the top loop turns a kill into 8 on the
                            // next frame.
                            if (damage == 0) {
                                currentEnemy.pose = 1;
                                hitText = "MISS";
                            } else {
                                currentEnemy.health -= damage;
                                if (currentEnemy.health <= 0) {
                                    currentEnemy.pose = 7;
                                } else {
                                    currentEnemy.pose = 6;
                                }
                                hitText = new StringBuffer().append("-").append(damage).toString();
                            }
                            if (selectedSoldier.pose == 1) {
                                animFrame = 0;
                            } else {
                                animFrame = 2;
                            }
                            // After the shot the view returns to the shooter, reselected from
                            // selectedSoldierIndex.
                            selectedSoldier = (Soldier) squad.elementAt(selectedSoldierIndex);
                            cameraTileX = selectedSoldier.worldX;
                            cameraTileY = selectedSoldier.worldY;
                            actorFrame = selectedSoldier.stepCount;
                            actorDirection = selectedSoldier.rotation;
                            cameraX = (cameraTileX << 5) + 8;
                            cameraY = (cameraTileY << 5) + 8;
                            scrollMapToCamera();
                            playWeaponSound(index);
                            gameState = 41;
                        }
                    } else if (equipment[index].kind != 7 && equipment[index].kind != 10) {
                        if (targetingMode == 0) {
                            // Outside targeting mode only item indexes 7 and 8 are used on the
                            // soldier. Any other item, or too little AP, only shows the message.
                            if (index != 7 && index != 8 || selectedSoldier.actionPoints < equipment[index].apCost) {
                                drawSmallText("NOT ENOUGH ACTION PTS     5-EXIT", 4, 208 - bottomBar.getHeight() + 4, g);
                            } else {
                                // The slot is emptied before healing, so the item is used up even
                                // when health is already full.
                                selectedSoldier.inventory[selectedSoldier.selectedSlot] = 0;
                                int healAmount;
                                healAmount = randomInRange(equipment[index].minDamage, equipment[index].maxDamage);
                                selectedSoldier.actionPoints -= equipment[index].apCost;
                                // The rolled amount is scaled by the firstAid[1] band: 100, 120,
                                // 140 or 160 percent. For example, a roll of 10 with firstAid[1] of
                                // 30 adds 12.
                                if (selectedSoldier.firstAid[1] >= 0 && selectedSoldier.firstAid[1] < 20) {
                                    selectedSoldier.health += 100 * healAmount / 100;
                                } else if (selectedSoldier.firstAid[1] >= 20 && selectedSoldier.firstAid[1] < 40) {
                                    selectedSoldier.health += 120 * healAmount / 100;
                                } else if (selectedSoldier.firstAid[1] >= 40 && selectedSoldier.firstAid[1] < 60) {
                                    selectedSoldier.health += 140 * healAmount / 100;
                                } else {
                                    selectedSoldier.health += 160 * healAmount / 100;
                                }
                                // Healing never raises health above maxHealth.
                                if (selectedSoldier.health > selectedSoldier.maxHealth) {
                                    selectedSoldier.health = selectedSoldier.maxHealth;
                                }
                            }
                        }
                    } else {
                        // Thrown items (kinds 7 and 10) take their AP at once and move on to
                        // gameState 37, centred on the thrower.
                        cameraTileX = selectedSoldier.worldX;
                        cameraTileY = selectedSoldier.worldY;
                        actorFrame = selectedSoldier.stepCount;
                        actorDirection = selectedSoldier.rotation;
                        selectedSoldier.actionPoints -= equipment[index].apCost;
                        gameState = 37;
                    }
                }
            }
            if (keyPressed[0]) {
                keyPressed[0] = false;
                // Cycling wraps modulo soldierCount and keeps storageSoldierIndex and
                // selectedSoldierIndex equal. With soldierCount 0 the modulo throws.
                if (targetingMode == 0 || whoseTurn == 1) {
                    storageSoldierIndex++;
                    storageSoldierIndex %= soldierCount;
                    selectedSoldierIndex = storageSoldierIndex;
                    selectSoldier(selectedSoldierIndex);
                }
            }
            if (keyPressed[1]) {
                keyPressed[1] = false;
                if (targetingMode == 0 || selectedSoldier.health > 0) {
                    gameState = 26;
                }
            }
            // This is a labeled block. break targetSearch leaves targeting mode on with
            // enemyListIndex at the first living, sighted enemy at or after the current index.
            targetSearch:
            if (keyPressed[12] && selectedSoldier.inventory[selectedSoldier.selectedSlot] > 0 && selectedSoldier.inventory[selectedSoldier.selectedSlot] < 7) {
                keyPressed[12] = false;
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // In targeting mode each press moves to the next enemy. targetingMode is set before
                // the overflow check, so stepping past the last enemy ends targeting and goes back
                // to index 0.
                if (targetingMode > 0) {
                    enemyListIndex++;
                }
                if (targetVisible == 1) {
                    targetingMode = 1;
                }
                log(new StringBuffer().append("sighted:").append(targetVisible).append("|enemyListIndex:").append(enemyListIndex).toString());
                if (enemyListIndex >= selectedSoldier.enemyInSight.length) {
                    targetingMode = 0;
                    enemyListIndex = 0;
                }
                if (targetingMode == 1) {
                    do {
                        if (selectedSoldier.enemyInSight[enemyListIndex] && enemies[enemyListIndex].health > 0) {
                            break targetSearch;
                        }
                        if (enemyListIndex < selectedSoldier.enemyInSight.length) {
                            enemyListIndex++;
                        }
                    } while (enemyListIndex < selectedSoldier.enemyInSight.length);
                    // This is reached only when no living, sighted enemy remains from the current
                    // index on. Targeting mode is then left.
                    targetingMode = 0;
                    enemyListIndex = 0;
                }
            }
            // A prone step is charged three times moveCost (below), so it needs that many AP.
            if (selectedSoldier.pose == 3 && selectedSoldier.actionPoints < selectedSoldier.moveCost * 3) {
                keyPressed[8] = keyPressed[9] = keyPressed[10] = keyPressed[11] = false;
            }
            // Movement takes four frames per tile. The key flag is not cleared until stepCount
            // reaches 4 or the move is refused, so one press carries the soldier a whole tile. Key
            // 10 is direction 1 and adds one to worldX.
            if (keyPressed[10]) {
                if (targetingMode == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 1;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraTileX, cameraTileY);
                    // When a building is adjacent in the facing direction and no step is in
                    // progress, the search menu opens instead of a move. The check needs only
                    // moveCost AP.
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        openSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraTileX, cameraTileY) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        selectedSoldier.stepCount++;
                        switch (selectedSoldier.pose) {
                            case 1:
                                selectedSoldier.pose = 2;
                                break;
                            case 3:
                                selectedSoldier.pose = 3;
                                break;
                        }
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.pose = 1;
                                    drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);
                                    break;
                            }
                            keyPressed[10] = false;
                            selectedSoldier.stepCount = 0;
                            selectedSoldier.worldX++;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            // A walking soldier was put back from pose 2 to pose 1 just above, so
                            // this case does not fire for a normal walk and a step costs moveCost
                            // once. Pose 3 is charged moveCost plus twice moveCost. For example,
                            // with moveCost 4 a pose 3 step costs 12.
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        // This empty loop runs moveDelay times per frame while stepping, so a
                        // larger moveDelay gives a slower walk.
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[10] = false;
                    }
                } else {
                    keyPressed[10] = false;
                }
            }
            // Key 11 is direction 2 and adds one to worldY. Otherwise it follows the same
            // four-frame rules as key 10.
            if (keyPressed[11]) {
                if (targetingMode == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 2;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraTileX, cameraTileY);
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        openSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraTileX, cameraTileY) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        switch (selectedSoldier.pose) {
                            case 1:
                                selectedSoldier.pose = 2;
                                break;
                            case 3:
                                selectedSoldier.pose = 3;
                                break;
                        }
                        selectedSoldier.stepCount++;
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.pose = 1;
                                    drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);
                                    break;
                            }
                            keyPressed[11] = false;
                            selectedSoldier.stepCount = 0;
                            selectedSoldier.worldY++;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[11] = false;
                    }
                } else {
                    keyPressed[11] = false;
                }
            }
            // Key 9 is direction 3 and subtracts one from worldX.
            if (keyPressed[9]) {
                if (targetingMode == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 3;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraTileX, cameraTileY);
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        openSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraTileX, cameraTileY) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        selectedSoldier.stepCount++;
                        switch (selectedSoldier.pose) {
                            case 1:
                                selectedSoldier.pose = 2;
                                break;
                            case 3:
                                selectedSoldier.pose = 3;
                                break;
                        }
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.pose = 1;
                                    drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);
                                    break;
                            }
                            keyPressed[9] = false;
                            selectedSoldier.worldX--;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[9] = false;
                    }
                } else {
                    keyPressed[9] = false;
                }
            }
            // Key 8 is direction 4 and subtracts one from worldY.
            if (keyPressed[8]) {
                if (targetingMode == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 4;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraTileX, cameraTileY);
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        openSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraTileX, cameraTileY) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        selectedSoldier.stepCount++;
                        switch (selectedSoldier.pose) {
                            case 1:
                                selectedSoldier.pose = 2;
                                break;
                            case 3:
                                selectedSoldier.pose = 3;
                                break;
                        }
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.pose = 1;
                                    drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);
                                    break;
                            }
                            keyPressed[8] = false;
                            selectedSoldier.worldY--;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            switch (selectedSoldier.pose) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[8] = false;
                    }
                } else {
                    keyPressed[8] = false;
                }
            }
            // Weapon slots cycle among 3, and only outside targeting mode.
            if (keyPressed[2]) {
                keyPressed[2] = false;
                if (targetingMode == 0 || selectedSoldier.health > 0) {
                    if (targetingMode == 0) {
                        selectedSoldier.selectedSlot++;
                        selectedSoldier.selectedSlot %= 3;
                        log("inside");
                    }
                    log("outside");
                }
            }
            // The options menu opens at its first entry with the idle count reset.
            if (keyPressed[13]) {
                keyPressed[13] = false;
                menuIndex = 0;
                saveResult = 0;
                gameState = 52;
            }
        } catch (Exception e) {
        }
    }

    /*
     * Each draw method both paints its screen and consumes the keyPressed flags, changing gameState to
     * move between screens. Menu and option state is static, so it survives across screens.
     */

	private static byte phase = 0;
	private static int scrollOffset;
	private static int cursorRow;
	private static int cursorCol;

	private void drawOptionsScreen(Graphics gr)
	{
		gr.drawImage(backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);
		gr.setColor(0xff0000);
		// optionRow << 5 places the arrows on rows 32 pixels apart: y 72, 104 and 136.
		gr.setClip(centerX - 10 - 52, 72 + (optionRow << 5), 24, 8);
		gr.drawImage(arrowImage, centerX - 10 - 40, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 10 - 46, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 10 - 52, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.setClip(centerX + 44, 72 + (optionRow << 5), 24, 8);
		gr.drawImage(arrowImage, centerX, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 6, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 12, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		switch (difficultyLevel)
		{
			case 0: drawSmallText("EASY",centerX - 10,72,gr); break;
			case 1: drawSmallText("MEDIUM",centerX - 10 - 5,72,gr); break;
			case 2: drawSmallText("HARD",centerX - 10,72,gr); break;
		}
		if (soundEnabled)
		{
			drawSmallText("ON",centerX - 10 + 4,72 + 32,gr);
		}
		else
		{
			drawSmallText("OFF",centerX - 10,72 + 32,gr);
		}
		switch (animDelayMs)
		{
			case 100: drawSmallText("FAST",centerX - 10,72 + 64,gr); break;
			case 200: drawSmallText("MEDIUM",centerX - 15,72 + 64,gr); break;
			case 300: drawSmallText("SLOW",centerX - 10,72 + 64,gr); break;
		}
		drawLargeText("GAME OPTIONS",centerX - 48,10,gr);
		drawLargeText("DIFFICULTY",centerX - 39,56,gr);
		drawLargeText("SOUND",centerX - 21,88,gr);
		drawLargeText("ENEMY MOVEMENT",centerX - 60,120,gr);
		drawSmallText("5 - EXIT",centerX - 20,176 + 16,gr);
		// Each handler clears the flags it consumes, so one press acts once even though this runs
		// every frame.
		if (keyPressed[9])
		{
			keyPressed[9] = false;
			switch (optionRow)
			{
				case 0:
					// While returning to state 52, difficulty cannot be changed from this screen.
					if (nextScreen == 52)
						break;
					difficultyLevel--;
					if (difficultyLevel <= -1)
						difficultyLevel = 2;
					log(new StringBuffer().append("iLevel:").append(difficultyLevel).toString());
					break;
				case 1:
					soundEnabled = !soundEnabled;
					log(new StringBuffer().append("bSound:").append(soundEnabled).toString());
					break;
				// Key 9 raises the delay here (100, 200, 300, then back to 100) while it lowers
				// difficulty in the row above. Key 10 does the reverse.
				case 2:
					animDelayMs += 100;
					if (animDelayMs > 300)
						animDelayMs = 100;
					log(new StringBuffer().append("animDelayMs:").append(animDelayMs).toString());
					break;
			}
		}
		if (keyPressed[10])
		{
			keyPressed[10] = false;
			switch (optionRow)
			{
				case 0:
					if (nextScreen == 52)
						break;
					difficultyLevel++;
					difficultyLevel %= 3;
					log(new StringBuffer().append("iLevel:").append(difficultyLevel).toString());
					break;
				case 1:
					soundEnabled = !soundEnabled;
					log(new StringBuffer().append("bSound:").append(soundEnabled).toString());
					break;
				case 2:
					animDelayMs -= 100;
					if (animDelayMs < 100)
						animDelayMs = 300;
					log(new StringBuffer().append("animDelayMs:").append(animDelayMs).toString());
					break;
			}
		}
		if (keyPressed[8] || keyPressed[1])
		{
			keyPressed[8] = false;
			keyPressed[1] = false;
			optionRow--;
			if (optionRow < 0)
				optionRow = 2;
		}
		if (keyPressed[7] || keyPressed[11])
		{
			keyPressed[7] = false;
			keyPressed[11] = false;
			optionRow++;
			optionRow %= 3;
		}
		if (keyPressed[4] || keyPressed[14])
		{
			keyPressed[4] = false;
			keyPressed[14] = false;
			// Leaves options for whichever state nextScreen was set to on entry.
			gameState = nextScreen;
		}
	}

	/**
	 * Resets every soldier to full health with the same three starting slots. Names come from the
	 * 8-entry arrays, so soldiers.length must not exceed 8, and portrait is set to the index, which
	 * chooses the portrait.
	 */
	private static void initSoldiers()
	{
		for (int index = 0; index < soldiers.length; index++)
		{
			soldiers[index].health = 32;
			soldiers[index].pose = 1;
			soldiers[index].inventory[0] = 1;
			soldiers[index].inventory[1] = 11;
			soldiers[index].inventory[2] = 7;
			soldiers[index].actionPoints = 25;
			// 40 points are shared among four stats; a stat left without points gets 4
			int leadership = randomInRange(5,20);
			int pointsLeft = 40 - leadership;
			int tactics = 4;
			int smallArms = 4;
			int firstAid = 4;
			if (pointsLeft > 0)
			{
				tactics = randomInRange(0,pointsLeft);
				pointsLeft -= tactics;
				if (pointsLeft > 0)
				{
					smallArms = randomInRange(0,pointsLeft);
					pointsLeft -= smallArms;
					if (pointsLeft > 0)
						firstAid = pointsLeft;
					else
						firstAid = 4;
				}
			}
			soldiers[index].firstName = firstNames[index];
			soldiers[index].lastName = lastNames[index];
			soldiers[index].maxHealth = 32;
			soldiers[index].portrait = (byte)index;
			soldiers[index].leadership[0] = leadership;
			soldiers[index].tactics[0] = tactics;
			soldiers[index].smallArms[0] = smallArms;
			soldiers[index].firstAid[0] = firstAid;
			soldiers[index].rank = 1;
			soldiers[index].experience = 0;
			soldiers[index].experienceNeeded = 20;
			soldiers[index].selectedSlot = 0;
			soldiers[index].visionRange[0] = 10;
			soldiers[index].searchCost[0] = 20;
		}
	}

	/**
	 * Clears selected on the first soldierCount soldiers and sets it on one, so exactly one soldier
	 * is selected afterwards. The selected argument must be below soldierCount.
	 */
	private static void selectSoldier(int selected)
	{
		for (int index = 0; index < soldierCount; index++)
		{
			Soldier soldier = (Soldier)squad.elementAt(index);
			soldier.selected = false;
		}
		Soldier chosen = (Soldier)squad.elementAt(selected);
		chosen.selected = true;
	}

	private void drawMainMenu(Graphics gr)
	{
		if (soundEnabled)
			startSound(menuMusic);
		switch (introFrame)
		{
			case 0:
				gr.drawImage(backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);
				gr.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), 10, Graphics.LEFT|Graphics.TOP);
				introFrame++;
				break;
			default:
				// After the first frame, only the menu area from x 66 to 172 and y 80 down is
				// repainted over the background. The logo drawn in frame 0 stays on screen.
				gr.setClip(132 >> 1,80,106,128);
				gr.drawImage(backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);
				break;
		}
		drawLargeText("NEW GAME",90,88,gr);
		drawLargeText("LOAD GAME",90,88 + 12,gr);
		drawLargeText("OPTIONS",90,88 + 24,gr);
		drawLargeText("HELP",90,88 + 36,gr);
		drawLargeText("ABOUT US",90,88 + 48,gr);
		drawLargeText("ESCAPE",90,88 + 60,gr);
		// Menu rows are 12 pixels apart: (menuIndex << 3) + (menuIndex << 2) is menuIndex * 12, so
		// index 2 draws at y 112.
		gr.drawImage(menuCursor, 66, (menuIndex << 3) + (menuIndex << 2) + 88, Graphics.LEFT|Graphics.TOP);
		menuIndex %= 6;
		if (keyPressed[4] || keyPressed[14])
		{
			introFrame = 0;
			if (soundEnabled)
				try
				{
					menuMusic.stop();
				}
				catch (Exception e)
				{
					log(new StringBuffer().append("Error stopping menu music for player menuMusic:").append(e).toString());
				}
			switch (menuIndex)
			{
				case 0:
					phase = 0;
					initSoldiers();
					initEquipment();
					promotedSoldiers.removeAllElements();
					buildings.removeAllElements();
					bombQueue.removeAllElements();
					gameState = 27;
					break;
				case 1:
					flashHidden = true;
					if (loadGame(gr))
						gameState = 24;
					break;
				case 2:
					nextScreen = 1;
					gameState = 28;
					break;
				case 3:
					nextScreen = 1;
					gameState = 53;
					break;
				case 4:
					gameState = 3;
					break;
				case 5:
					game.destroyApp(false);
					break;
			}
			keyPressed[4] = false;
			keyPressed[14] = false;
			// Every selection puts the cursor back on the first entry for the next visit.
			menuIndex = 0;
		}
		if (keyPressed[7] || keyPressed[11])
		{
			menuIndex++;
			keyPressed[7] = false;
			keyPressed[11] = false;
			switch (menuIndex)
			{
				case 6:
					menuIndex = 0;
					break;
			}
		}
		if (keyPressed[1] || keyPressed[8])
		{
			menuIndex--;
			keyPressed[1] = false;
			keyPressed[8] = false;
			switch (menuIndex)
			{
				case -1:
					menuIndex = 5;
					break;
			}
		}
		// Mission number cycles from 1 to 11. For example, 11 + 1 = 12, and 12 % 12 = 0, which is
		// then raised to 1.
		if (keyPressed[13])
		{
			keyPressed[13] = false;
			missionNumber++;
			missionNumber %= 12;
			if (missionNumber <= 0)
				missionNumber = 1;
			if (missionNumber > 1)
				drawSmallText(Integer.toString(missionNumber),80,145,gr);
		}
		if (keyPressed[3])
		{
			keyPressed[3] = false;
			// Toggles the frame delay between 10 and 1.
			if (frameDelay > 1)
				frameDelay = 1;
			else
				frameDelay = 10;
			drawSmallText(Integer.toString(frameDelay),80,125,gr);
		}
		if (keyPressed[12])
		{
			keyPressed[12] = false;
			// Toggles moveCost between 0 and 3 on the first 8 soldiers, and leaves any other
			// value unchanged. The array must hold at least 8 soldiers.
			for (int index = 0; index < 8; index++)
			{
				if (soldiers[index].moveCost == 0)
					soldiers[index].moveCost = 3;
				else if (soldiers[index].moveCost == 3)
					soldiers[index].moveCost = 0;
			}
			drawSmallText(Integer.toString(soldiers[0].moveCost),80,135,gr);
		}
		drawSmallText("(C) EXAMPLESOFT 2005",centerX - 35,190,gr);
		drawSmallText("WWW.EXAMPLESOFT.EXAMPLE",centerX - 32,190 + 8,gr);
	}

	/**
	 * Any exception from start, including a null player, is logged and swallowed, so drawing goes
	 * on without sound.
	 */
	private static void startSound(Player player)
	{
		try
		{
			player.start();
		}
		catch (Exception e)
		{
			log(new StringBuffer().append("Error starting sound for player ").append(player).append(":").append(e).toString());
		}
	}

	private void drawStorageScreen(Graphics gr)
	{
		gr.setColor(0);
		// Layout uses a fixed 176 by 208 screen.
		gr.fillRect(0,0,176,208);
		gr.setColor(4015667);
		gr.fillRect(0,0,176,30);
		gr.fillRect(0,208 - 30,176,30);
		gr.setColor(0);
		gr.fillRect(0,20,176,3);
		gr.fillRect(0,182 + 3,176,3);
		gr.drawImage(bottomUiImage, centerX - bottomUiImage.getWidth(), 46, Graphics.LEFT|Graphics.TOP);
		gr.drawImage(bottomUiImage, centerX, 46, Graphics.LEFT|Graphics.TOP);
		gr.setColor(0xff0000);
		selectedSoldier = (Soldier)squad.elementAt(storageSoldierIndex);
		gr.setClip(2,30,30,28);
		// Portraits are 30 pixels wide, and (portrait << 5) - (portrait << 1) is portrait * 30. For
		// portrait 2 the sheet shifts by 60, to x = -58, so the 30-wide clip at x = 2 shows only
		// the third portrait.
		gr.drawImage(portraitSheet, 2 - ((selectedSoldier.portrait << 5) - (selectedSoldier.portrait << 1)), 30, Graphics.LEFT|Graphics.TOP);
		gr.setClip(146,30,32,28);
		gr.drawImage(portraitSheet, -96, 30, Graphics.LEFT|Graphics.TOP);
		gr.setClip(0,0,176,208);
		gr.drawImage(topUiImage, centerX - topUiImage.getWidth(), 27, Graphics.LEFT|Graphics.TOP);
		gr.drawImage(topUiImage, centerX, 27, Graphics.LEFT|Graphics.TOP);
		drawSmallText(selectedSoldier.lastName,36,36,gr);
		// vocation is used as an index into classNames, so it must be in the range 0 to 5.
		drawSmallText(classNames[selectedSoldier.vocation],34,52,gr);
		// A slot value of 0 means empty. Any other value is an item kind, with kind - 1 used to
		// index both the icon sheet and equipment.
		for (int slot = 0; slot < selectedSoldier.inventory.length; slot++)
		{
			switch (selectedSoldier.inventory[slot])
			{
				case 0:
					break;
				default:
					gr.setClip(34,(slot << 5) + 68,45,24);
					int iconIndex = selectedSoldier.inventory[slot] - 1;
					// Item icons are 45 pixels wide, and the shift sum is iconIndex * (32 + 8 + 4
					// + 1). For kind 3 the icon index is 2, so the sheet moves to 34 - 90 = -56
					// and the 45-wide clip shows just that icon.
					gr.drawImage(itemIconsImage, 34 - ((iconIndex << 5) + (iconIndex << 3) + (iconIndex << 2) + (iconIndex << 0)), (slot << 5) + 68, Graphics.LEFT|Graphics.TOP);
					drawSmallText("1",16,(slot << 5) + 68 + 8,gr);
					break;
			}
		}
		drawSmallText("STORAGE",94,36,gr);
		if (availEquipment.size() > 3)
			for (int row = scrollOffset; row < 3 + scrollOffset; row++)
			{
				currentItem = (UnitData)availEquipment.elementAt(row);
				drawSmallText(Integer.toString(currentItem.stock),100,(row - scrollOffset << 5) + 68 + 8,gr);
				gr.setClip(118,(row - scrollOffset << 5) + 68 - 3,45,24);
				int iconIndex = currentItem.kind - 1;
				gr.drawImage(itemIconsImage, 118 - ((iconIndex << 5) + (iconIndex << 3) + (iconIndex << 2) + (iconIndex << 0)), (row - scrollOffset << 5) + 68, Graphics.LEFT|Graphics.TOP);
			}
		else
			for (int row = 0; row < availEquipment.size(); row++)
			{
				currentItem = (UnitData)availEquipment.elementAt(row);
				drawSmallText(Integer.toString(currentItem.stock),100,(row - scrollOffset << 5) + 68 + 8,gr);
				gr.setClip(118,(row - scrollOffset << 5) + 68 - 3,45,24);
				int iconIndex = currentItem.kind - 1;
				gr.drawImage(itemIconsImage, 118 - ((iconIndex << 5) + (iconIndex << 3) + (iconIndex << 2) + (iconIndex << 0)), (row - scrollOffset << 5) + 68, Graphics.LEFT|Graphics.TOP);
			}
		drawSmallText("1-CYCLE",2,196,gr);
		drawSmallText("3-START",176 - 48,196,gr);
		// Four corner brackets frame the cell under the cursor, about x 115 to 164 and y 68 to 97.
		// The whole frame shifts by cursorCol and cursorRow.
		gr.fillRect(115 + cursorCol, 68 + cursorRow, 8, 2);
		gr.fillRect(115 + cursorCol, 68 + cursorRow, 2, 8);
		gr.fillRect(156 + cursorCol, 68 + cursorRow, 8, 2);
		gr.fillRect(162 + cursorCol, 68 + cursorRow, 2, 8);
		gr.fillRect(115 + cursorCol, 95 + cursorRow, 8, 2);
		gr.fillRect(115 + cursorCol, 88 + cursorRow, 2, 8);
		gr.fillRect(156 + cursorCol, 95 + cursorRow, 8, 2);
		gr.fillRect(162 + cursorCol, 88 + cursorRow, 2, 8);
		// cursorCol is either 0, for the storage column, or -82, for the soldier's own three
		// slots. cursorRow is 0, 32 or 64, and cursorRow >> 5 gives the slot or row index.
		switch (cursorCol)
		{
			case -82:
				switch (cursorRow)
				{
					case 0:
						if (selectedSoldier.inventory[0] > 0)
							drawSmallText(equipment[selectedSoldier.inventory[0] - 1].label,4,6,gr);
						break;
					case 32:
						if (selectedSoldier.inventory[1] > 0)
							drawSmallText(equipment[selectedSoldier.inventory[1] - 1].label,4,6,gr);
						break;
					case 64:
						if (selectedSoldier.inventory[2] > 0)
							drawSmallText(equipment[selectedSoldier.inventory[2] - 1].label,4,6,gr);
						break;
				}
				break;
			case 0:
				switch (cursorRow)
				{
					case 0:
						if (availEquipment.size() > 0)
						{
							currentItem = (UnitData)availEquipment.elementAt(scrollOffset);
							drawSmallText(currentItem.label,4,6,gr);
						}
						break;
					case 32:
						if (availEquipment.size() > 1)
						{
							currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 1);
							drawSmallText(currentItem.label,4,6,gr);
						}
						break;
					case 64:
						if (availEquipment.size() > 2)
						{
							if (availEquipment.size() > scrollOffset + 2)
							{
								currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 2);
								drawSmallText(currentItem.label,4,6,gr);
							}
						}
						break;
				}
				break;
		}
		if (keyPressed[0])
		{
			keyPressed[0] = false;
			storageSoldierIndex++;
			// Cycles through the first soldierCount soldiers, so soldierCount must be above 0.
			storageSoldierIndex %= soldierCount;
			selectedSoldier = (Soldier)squad.elementAt(storageSoldierIndex);
			log(new StringBuffer().append(selectedSoldier.firstName).append(" ").append(selectedSoldier.lastName).append(" is controlled").toString());
		}
		if (keyPressed[10])
		{
			keyPressed[10] = false;
			needsRedraw = true;
			cursorCol += 82;
			if (cursorCol >= 82)
				cursorCol = 0;
		}
		if (keyPressed[11])
		{
			keyPressed[11] = false;
			needsRedraw = true;
			cursorRow += 32;
			// Moving down past the last storage row scrolls the list rather than moving the
			// cursor. In the soldier column the cursor just stops at row 64.
			if (cursorRow > 64 && cursorCol == 0)
			{
				cursorRow = 64;
				if (availEquipment.size() > 3)
				{
					scrollOffset++;
					if (scrollOffset > availEquipment.size() - 3)
						scrollOffset = availEquipment.size() - 3;
				}
			}
			else if (cursorRow > 64 && cursorCol <= -82)
				cursorRow = 64;
			log(new StringBuffer().append("::").append(cursorCol).append(",").append(cursorRow >> 5).toString());
			log(new StringBuffer().append("ii:").append(availEquipment.size()).append("|").append(scrollOffset + 2).toString());
		}
		if (keyPressed[9])
		{
			keyPressed[9] = false;
			needsRedraw = true;
			cursorCol -= 82;
			if (cursorCol < -82)
				cursorCol = -82;
		}
		if (keyPressed[8])
		{
			keyPressed[8] = false;
			needsRedraw = true;
			cursorRow -= 32;
			// Moving up past the first storage row scrolls back by one, but never below 0.
			if (cursorRow < 0 && cursorCol == 0)
			{
				cursorRow = 0;
				scrollOffset--;
				if (scrollOffset == -1)
					scrollOffset = 0;
			}
			else if (cursorRow <= -32 && cursorCol <= -82)
				cursorRow = 0;
		}
		if (keyPressed[4] || keyPressed[14])
		{
			keyPressed[4] = false;
			keyPressed[14] = false;
			needsRedraw = true;
			if (cursorCol == 0 && cursorRow == 0 && availEquipment.size() > scrollOffset)
			{
				currentItem = (UnitData)availEquipment.elementAt(scrollOffset);
				// The item count drops only when assignItem accepts the item. An item whose count
				// reaches 0 is removed, which shifts the later items up one row.
				if (currentItem.stock > 0)
					if (assignItem(currentItem.kind))
						currentItem.stock--;
				switch (currentItem.stock)
				{
					case 0:
						availEquipment.removeElementAt(scrollOffset);
						break;
				}
			}
			else if (cursorCol == 0 && cursorRow == 32 && availEquipment.size() > scrollOffset + 1)
			{
				currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 1);
				if (currentItem.stock > 0)
					if (assignItem(currentItem.kind))
						currentItem.stock--;
				switch (currentItem.stock)
				{
					case 0:
						availEquipment.removeElementAt(scrollOffset + 1);
						break;
				}
			}
			else if (cursorCol == 0 && cursorRow == 64 && availEquipment.size() > scrollOffset + 2)
			{
				currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 2);
				if (currentItem.stock > 0)
					if (assignItem(currentItem.kind))
						currentItem.stock--;
				switch (currentItem.stock)
				{
					case 0:
						availEquipment.removeElementAt(scrollOffset + 2);
						break;
				}
			}
			if (cursorCol == -82 && cursorRow == 0)
				returnItem(0);
			else if (cursorCol == -82 && cursorRow == 32)
				returnItem(1);
			else if (cursorCol == -82 && cursorRow == 64)
				returnItem(2);
			log(new StringBuffer().append("Soldier Inventory 1:").append(selectedSoldier.inventory[0]).toString());
			log(new StringBuffer().append("Soldier Inventory 2:").append(selectedSoldier.inventory[1]).toString());
			log(new StringBuffer().append("Soldier Inventory 3:").append(selectedSoldier.inventory[2]).toString());
			// Once the list shrinks to exactly three items, the scroll resets so all three rows
			// stay visible.
			switch (availEquipment.size())
			{
				case 3:
					scrollOffset = 0;
					break;
			}
			if (availEquipment.size() > 3 && scrollOffset > availEquipment.size() - 3)
				scrollOffset = availEquipment.size() - 3;
		}
		if (keyPressed[2])
		{
			keyPressed[2] = false;
			needsRedraw = true;
			// Picks a random soldier and copies its position, step and rotation into the actor
			// fields. It also stamps the time before switching to state 55.
			selectedSoldier = (Soldier)squad.elementAt(randomInRange(0,soldierCount - 1));
			cameraTileX = selectedSoldier.worldX;
			cameraTileY = selectedSoldier.worldY;
			actorFrame = selectedSoldier.stepCount;
			actorDirection = selectedSoldier.rotation;
			lastFrameTime = currentTime();
			gameState = 55;
		}
	}

    // number of soldiers to pick on the squad screen
    /**
     * The number of soldiers in the squad for the next mission. It is recalculated each time a
     * briefing is left. Like the rest of the game state it is static, so every instance of this
     * canvas shares it.
     */
    private static int squadSize = 0;

    /**
     * Draws one frame of the mission briefing and handles its keys. It scrolls the text, starts or
     * stops the music, and when the player leaves it sets up the squad size and the next
     * gameState. Key flags are cleared as they are handled, so each press acts once.
     */
    private void drawBriefing(Graphics graphics) {
        // An anchor of 20 is Graphics.TOP | LEFT (16 + 4), so the image's top-left corner goes at
        // the given point.
        graphics.drawImage(backgroundImage, 0, 0, 20);
        // The arguments are FACE_PROPORTIONAL (64), STYLE_PLAIN (0) and SIZE_SMALL (8).
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xFFFFFF);
        if (soundEnabled) {
            try {
                // start() is called on every repaint while the briefing is shown. Under MMAPI,
                // calling start on a player that is already started has no effect. Any failure is
                // only logged, so the briefing still draws without music.
                briefingMusic.start();
            } catch (Exception ex) {
                log("Error starting sound for player " + briefingMusic + ":" + ex);
            }
        }
        // Mission 13 has a fixed title. Every other mission reads missionNames at missionNumber -
        // 1, so missionNumber must be at least 1 and no larger than the length of missionNames.
        switch (missionNumber) {
            case 13: {
                drawSmallText("THE FINAL STANDDOWN", 1, 32 + GameScreen.scrollY, graphics);
                break;
            }
            default: {
                drawSmallText("MISSION " + GameScreen.missionNumber + " - " + missionNames[GameScreen.missionNumber - 1], 1, 32 + GameScreen.scrollY, graphics);
                break;
            }
        }
        // Text lines are 12 px apart, and a 24 px gap marks a paragraph break. Every y is offset
        // by scrollY, which is 0 or negative, so the text moves up as the reader scrolls.
        switch (missionNumber) {
            case 12: {
                drawSmallText("OUR PROGRESS TOWARDS ALLIED ", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("LINES HAVE BEEN SLOW BUT STEADY.", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("WE HAVE SUCCESSFULLY EVADED THE", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN ENEMY SEARCH BODY. WE ARE", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("HOWEVER DISMAYED THAT THE AREA", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("IS STILL CRAWLING WITH PANZERS.", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("WE FOUND OURSELVES NEAR A", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("NUMBER OF ENEMY PANZER", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("FORMATIONS AND ISOLATED", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("FIREFIGHTS AND SKIRMISHES", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("CONTINUED THROUGHOUT THE NIGHT.", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("THIS LED TO THE ENEMY'S AWARENESS", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("OF OUR DEFENSIVE POSITIONS. WE", 1, 224 + GameScreen.scrollY, graphics);
                drawSmallText("CONTINUE OUR STALWART DEFENSE", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("THE FOLLOWING DAY. OUR LADS ARE", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("TIRED, FOOD SUPPLIES ARE SCARCE", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("AND AMMO IS RUNNING LOW. AS WE", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("AWAIT THE RISING SUN, WE HEAR A", 1, 284 + GameScreen.scrollY, graphics);
                drawSmallText("FAINT FAMILIAR WHISTLE WHICH MEANS", 1, 296 + GameScreen.scrollY, graphics);
                drawSmallText("ENEMY ARTILLERY IS HERE. BLOODY", 1, 308 + GameScreen.scrollY, graphics);
                drawSmallText("HELL!!! ", 1, 320 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 344 + GameScreen.scrollY, graphics);
                drawSmallText("SURVIVE FOR 10 TURNS", 1, 356 + GameScreen.scrollY, graphics);
                break;
            }
            case 13: {
                drawSmallText("THOSE OF US WHO HAVE SURVIVED", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("THE LAST STAND ON 28TH NOVEMBER", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("1942 WILL FOREVER REMEMBER THE", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("EVENTS THAT TOOK PLACE. OUR LOST", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("BRETHEN ARE HELD DEARLY IN OUR", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("HEARTS AND WE TAKE COMFORT THAT.", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("THEIR VALIANT EFFORTS WERE NOT IN.", 1, 128 + GameScreen.scrollY, graphics);
                drawSmallText("VAIN.", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("WE HAVE PERHAPS CAUSED MORE", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("DAMAGE TO THE GERMAN SUPPLY", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("LINES AND SUPPORT BASES THAN", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("ANY OTHER ALLIED COVERT", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("OPERATIVES DURING THE DESERT WAR.", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("WHO DARES WIN - BEHIND THE LINES", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("NOTE:", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("THE SURVIVING MEMBERS WERE LATER", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("AWARDED THE MILITARY CROSS, THE", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("AFRICA STAR, AND THE MOST COVETED", 1, 284 + GameScreen.scrollY, graphics);
                drawSmallText("OF ALL, THE VICTORIA CROSS FOR", 1, 296 + GameScreen.scrollY, graphics);
                drawSmallText("GALLANTRY AND VALOR IN COMBAT.", 1, 308 + GameScreen.scrollY, graphics);
                // "THE END" uses the large font and is shifted 32 px left of centre.
                drawLargeText("THE END", GameScreen.centerX - 32, 320 + GameScreen.scrollY, graphics);
                break;
            }
            case 11: {
                drawSmallText("THE LIGHTNING STRIKE ON THE RAIL ", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("GUNS TOOK THE ENEMY BY SURPRISE.", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("OUR AMBUSH TEAM HAD", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("SUCCESSFULLY DISPERSED ANY", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("ENEMY WHO ARE TRYING TO MOUNT", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("A COUNTERATTACK ON THE RAIDING ,", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("TEAM,THUS MAKING GOOD THEIR EXIT.", 1, 128 + GameScreen.scrollY, graphics);
                drawSmallText("THE ENEMY ARE NOW IN FULL FORCE", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("LOOKING FOR US. WE HAVE CUT THEM", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("SO MANY TIMES THAT THEY ARE NOW BENT", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("ON ROOTING US OUT. AT THE SAME,", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("TIME. THEY SEEM TO BE LOSING THE", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("BATTLE OF EL ALAMEIN. DID OUR", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("ACTIONS CONTRIBUTE TO THEIR", 1, 224 + GameScreen.scrollY, graphics);
                drawSmallText("PRESENT SITUATION IN ANY WAY?", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("WE HAVE TO AGAIN SPLIT OUR FORCES", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("AS WE TRAVEL TOWARDS THE ALLIED", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("LINES AND ONWARD TOWARDS FREEDOM.", 1, 284 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 308 + GameScreen.scrollY, graphics);
                drawSmallText("MOVE NORTH AND EVADE CAPTURE", 1, 320 + GameScreen.scrollY, graphics);
                break;
            }
            case 10: {
                drawSmallText("THE RECON TEAM SENT TO LOCATE THE", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("RAIL GUNS HAVE RETURNED WITH", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("DISTURBING NEW. THE GUNS HAVE", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("BEEN ASSEMBLED AND ARE MAKING", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("THEIR WAY DOWN.", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("WE SUSPECT THAT THEY WILL BE", 1, 128 + GameScreen.scrollY, graphics);
                drawSmallText("MAKING A SUPPLY STOPOVER AT A ", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("BASE NEAR THE CONSTRUCTION BASE", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("THAT WE HAVE RAIDED SOME TIME.", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("AGO. THEY WILL BE HEAVILY GUARDED,", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("BUT ONLY WE KNOW OF IT'S PRESENCE", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("AND WE MUST STOP IT BEFORE IT IS", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("BROUGHT INTO SERVICE.", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY THE RAIL GUNS", 1, 248 + GameScreen.scrollY, graphics);
                break;
            }
            case 9: {
                drawSmallText("THE ENEMY IS NOW AWARE OF OUR", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("PRESENCE AND HAVE INCREASED", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("SECURITY IN THEIR BASES AS A", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("LESSON FROM THE LAST RAID. THEY", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("DO NOT SEEM TO HAVE MOUNTED ANY", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("MAJOR MANHUNT OPERATION FOR US", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("LIKE THE ITALIANS. WE RECKON THAT", 1, 128 + GameScreen.scrollY, graphics);
                drawSmallText("THEY ARE MORE CONCERNED WITH THE", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("WARFRONT THAN US.", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("THERE HAVE BEEN ACTIVITY PICKED", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("UP AND CONSTANT RADIO CHATTER", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("IN A PARTICULAR CAMP OVER ENEMY.", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("RADIO. A QUICK RECON REVEALED A", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("MUNITIONS DUMP AND NEAR IT, ", 1, 224 + GameScreen.scrollY, graphics);
                drawSmallText("MAKESHIFT TENTS. SEEING WOUNDED", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("ENEMIES BEING BROUGHT INTO THE", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("COMPOUND BY THE TRUCKLOADS MEANS", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("WE ARE CLOSE TO THE WARFRONT.", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("BUT WE HAVE NOT TRAVELLED SO FAR,", 1, 296 + GameScreen.scrollY, graphics);
                drawSmallText("UNLESS THE LINES ARE SHRINKING", 1, 308 + GameScreen.scrollY, graphics);
                drawSmallText("MEANING THAT THE DAMNED ENEMY ", 1, 320 + GameScreen.scrollY, graphics);
                drawSmallText("IS BEING PUSHED BACK. THIS", 1, 332 + GameScreen.scrollY, graphics);
                drawSmallText("REVELATION GIVES US RENEWED HOPE", 1, 344 + GameScreen.scrollY, graphics);
                drawSmallText("AND THIS DAY, THEY WILL FEEL OUR", 1, 356 + GameScreen.scrollY, graphics);
                drawSmallText("PRESENCE EVEN MORE", 1, 368 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 392 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY MUNITIONS DUMP", 1, 404 + GameScreen.scrollY, graphics);
                break;
            }
            case 8: {
                drawSmallText("WE'RE NO ENGINEERS, BUT THE", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("BLUEPRINTS RECOVERED FROM THE", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("PREVIOUS RAID HAS REVEALED THAT", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("THE TRAIN THAT WILL USE THOSE", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("THOSE RAIL LINES ARE ACTUALLY", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("RAIL GUNS.", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("THESE COLOSSAL GIANTS WILL MOST", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("CERTAINLY REDUCE EVEN THE HEAVILY ", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("FORTIFIED CAMPS TO DUST WITH A", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("SINGLE SHOT. AT LEAST, THEIR", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("SERVICES WILL BE PLACED ON HOLD,", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("ALTHOUGH TEMPORARILY.", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("A NEW THREAT IN THE FORM OF A", 1, 224 + GameScreen.scrollY, graphics);
                drawSmallText("TANK FACTORY HAS EMERGED. WE", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("KNEW THAT IT'S CONSTRUCTION WILL", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("SEVERELY AFFECT SERVICING OF", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("ENEMY ARMOR IN THIS REGION.", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("WE ARE GOING TO SABOTAGE THIS", 1, 296 + GameScreen.scrollY, graphics);
                drawSmallText("FACTORY AND THE REMAINING SQUAD WILL", 1, 308 + GameScreen.scrollY, graphics);
                drawSmallText("TRY TO LOCATE THE POSITION OF THE", 1, 320 + GameScreen.scrollY, graphics);
                drawSmallText("RAILGUNS. WE HOPE THAT IT HAS NOT", 1, 332 + GameScreen.scrollY, graphics);
                drawSmallText("LANDED IN AFRICA YET.", 1, 344 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 368 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY TANK FACTORY", 1, 380 + GameScreen.scrollY, graphics);
                break;
            }
            case 7: {
                drawSmallText("A NEWER AND DARKER DANGER WAS", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("REVEALED WHEN THE RECCE TEAM", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("RETURNED FROM A RECON MISSION", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("TO OBSERVE AN AREA WHERE", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("ENEMY ACTIVITIES WERE RECORDED", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("THROUGH THE SIGNAL SET.", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("THE ENEMY ARE CONSTRUCTING", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("RAIL LINES, WHICH ARE NOT", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("REFLECTED ON THE ITALIAN MAPS.", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("THIS FURTHER PROVES THAT A RIFT", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("EXISTS BETWEEN THE ENEMY AND ", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("THE ITALIAN HIGH COMMAND.", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("NO MATTER WHAT DEVIOUS SCHEME", 1, 224 + GameScreen.scrollY, graphics);
                drawSmallText("THE ENEMY HAVE IN MIND FOR", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("THE RAIL LINES, IT IS VITAL THAT", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("ITS CONSTRUCTION IS DISRUPTED TO", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("BUY US AND OUR LADS AT THE", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("WARFRONT SOME TIME.", 1, 284 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 308 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY CONSTRUCTION CAMP", 1, 320 + GameScreen.scrollY, graphics);
                break;
            }
            case 6: {
                drawSmallText("THE DISCOVERY OF A CHEMICAL", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("WEAPONS PRODUCTION PLANT HAS", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("CREATED A DEEP IMPACT ON US. HAD", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("WE NOT DESTROYED IT, THEY WOULD", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("HAVE USED THEM AGAINST OUR GUYS", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("THE WAR MUST NOT BE GOING WELL", 1, 128 + GameScreen.scrollY, graphics);
                drawSmallText("FOR THE ENEMY AS THEY ARE", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("INTRODUCING NEW ELEMENTS TO THE", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("WAR. WE REVIEWED THE STOLEN", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("MAPS AGAINST THE WAVE OF", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("ENCRYPTED ENEMY COMMUNICATIONS", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("TO TRY TO UNCOVER MORE OF THESE", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("PLANTS.", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("WE ARE RUNNING LOW ON GUNS EVEN", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("THOUGH ANOTHER TEAM LED THE RAID", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("ON AN AMMO FACTORY THE FOLLOWING", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("DAY.", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVES:", 1, 296 + GameScreen.scrollY, graphics);
                drawSmallText("SEARCH FACTORY", 1, 308 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY FACTORY", 1, 320 + GameScreen.scrollY, graphics);
                break;
            }
            case 5: {
                drawSmallText("THE RAID AT TEL EL EISA WHICH LEAD", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("TO THE KILLING OF COLONEL ZOFF", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("HAS LED TO THE DISCOVERY OF MAPS", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("WITH DETAILS OF THE NORTHERN", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("AND EASTERN AFRICAN CAMPAIGN", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("COUPLED WITH THE ENIGMA CODES", 1, 128 + GameScreen.scrollY, graphics);
                drawSmallText("AND A STOLEN ENEMY SIGNAL SET. WE", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("WERE ABLE TO DECIPHER THE", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("LOCATIONS OF VARIOUS AMMO DUMPS", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("AND SUPPLY CAMPS. ONE SUCH", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("OUTPOST THAT PIQUED OUR INTEREST", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("IS A WEAPONS FACTORY LOCATED", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("NEAR HILL 369.", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("WE COULD FINALLY STOCK UP ON", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("NEW GUNS AND PERHAPS, EVEN GET", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("SOME ENEMY RIFLES, LEAVING", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("NOTHING FOR THE ENEMY.", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 296 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY ALL BUILDINGS", 1, 308 + GameScreen.scrollY, graphics);
                break;
            }
            case 4: {
                drawSmallText("DURING THE LAST MANHUNT, A", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("MEMBER OF OUR TEAM SPOTTED A", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("ENEMY SIGNAL CAMP WHICH SEEMS", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("LIGHTLY DEFENDED. THIS MAKES AN", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("IDEAL TARGET AS THE ITALIANS ARE", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("BUSY LOCATING US.", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("THERE HAS BEEN MORE THAN ONE", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("OCASION WHERE WE SAW EVENTS THAT", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("LEAD US TO BELIEVE THAT THE", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("ENEMY AND THE ITALIANS ARE NOT", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("AS COORDINATED AS THE ALLIES", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("BELIEVED. PERHAPS A SIGNALLER CAN", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("FIND SOMETHING OF USE THERE.", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("TRAINING IN THE COVERT WIRELESS", 1, 224 + GameScreen.scrollY, graphics);
                drawSmallText("SERVICES UNIT SHOULD BE USEFUL.", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVES:", 1, 260 + GameScreen.scrollY, graphics);
                drawSmallText("SEARCH THE SIGNAL STATION", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY THE SIGNAL STATION", 1, 284 + GameScreen.scrollY, graphics);
                break;
            }
            case 3: {
                drawSmallText("WITH THE COLONEL ELIMINATED, THE", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("1ST ITALIAN ARMY FELL INTO CHAOS.", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("CELEBRATIONS WERE SHORTLIVED HOWEVER", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("AS THE GENERAL OF THE ITALIAN", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("ARMY SWIFTLY MOVED HIS FORCES IN", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("A SYSTEMATIC SWEEP OF THE VICINITY.", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("MOVE NORTH AND EVADE CAPTURE", 1, 152 + GameScreen.scrollY, graphics);
                break;
            }
            case 2: {
                drawSmallText("COLONEL ZOFF WHO IS THIRD IN", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("COMMAND OF THE 1ST ITALIAN ARMY", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("HAS BEEN STATIONED IN TEL EL EISA.", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("THIS TOWN IS IN RUINS, MAKING IT", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("MORE ACCESSIBLE TO QUICK STRIKES", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("BY SMALL FORCES.", 1, 116 + GameScreen.scrollY, graphics);
                drawSmallText("IT IS BELIEVED THAT THE COLONEL", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("IS LOCATED SOMEWHERE IN THE", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("CENTER OF THE TOWN. OUR TEAM WILL", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("ATTACK FROM THE EAST AND", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("ELIMINATE THE COLONEL WHILE HE", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("IS STILL IN THE EARLY STAGES OF", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("ESTABLISHING HIS COMMAND POST.", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("ASSASSINATE COLONEL ZOFF", 1, 248 + GameScreen.scrollY, graphics);
                break;
            }
            case 1: {
                drawSmallText("OUR MAIN MISSION IS TO TAKE DOWN", 1, 56 + GameScreen.scrollY, graphics);
                drawSmallText("A MAJOR LEADER IN THIS THEATRE OF", 1, 68 + GameScreen.scrollY, graphics);
                drawSmallText("WAR WHO WAS LEFT BEHIND BY THE", 1, 80 + GameScreen.scrollY, graphics);
                drawSmallText("AFRIKANCORPS TO ORGANISE DEFENCES", 1, 92 + GameScreen.scrollY, graphics);
                drawSmallText("IN EGYPT.", 1, 104 + GameScreen.scrollY, graphics);
                drawSmallText("FOR THAT TO HAPPEN, A DIVERSION", 1, 128 + GameScreen.scrollY, graphics);
                drawSmallText("WILL BE CREATED IN ANOTHER CAMP", 1, 140 + GameScreen.scrollY, graphics);
                drawSmallText("4 KM FROM THE MAIN OBJECTIVE. 4", 1, 152 + GameScreen.scrollY, graphics);
                drawSmallText("MEMBERS WILL DESTROY ENEMY ", 1, 164 + GameScreen.scrollY, graphics);
                drawSmallText("SUPPLIES AND STOCKPILES. THIS WILL", 1, 176 + GameScreen.scrollY, graphics);
                drawSmallText("ACHIEVE A TWIN EFFECT OF", 1, 188 + GameScreen.scrollY, graphics);
                drawSmallText("DESTRUCTION OF ENEMY SUPPLIES", 1, 200 + GameScreen.scrollY, graphics);
                drawSmallText("AND DRAWING THEIR ATTENTION AWAY", 1, 212 + GameScreen.scrollY, graphics);
                drawSmallText("FROM THE MAIN CAMP SO THAT THE", 1, 224 + GameScreen.scrollY, graphics);
                drawSmallText("REMAINING TEAM CAN HAVE AN", 1, 236 + GameScreen.scrollY, graphics);
                drawSmallText("IMPROVED CHANCE OF SUCCESS.", 1, 248 + GameScreen.scrollY, graphics);
                drawSmallText("MAIN OBJECTIVE:", 1, 272 + GameScreen.scrollY, graphics);
                drawSmallText("DESTROY ALL BUILDINGS MARKED RED", 1, 284 + GameScreen.scrollY, graphics);
                break;
            }
        }
        // Flags 7 and 11 each scroll the text up by one 12 px step. Both are cleared at once, so
        // one press moves only one step, even though this runs on every repaint.
        if (keyPressed[7] || keyPressed[11]) {
            keyPressed[7] = false;
            keyPressed[11] = false;
            scrollY -= 12;
            log("Y:" + scrollY);
            // Stop scrolling at the end of each mission's briefing text
            switch (missionNumber) {
                // Each limit is tuned to its mission's text length, not computed from it. Mission
                // 1's last line sits at y 284, and the limit of -166 leaves it drawn at 118.
                // Scrolling moves in steps of 12 from 0, so the limit is usually hit between
                // steps: -156 becomes -168, which is clamped back to -166. If briefing lines are
                // added or removed, the matching limit here must change too. Mission numbers
                // outside 1 to 13 have no lower limit.
                case 1: {
                    if (scrollY <= -166) {
                        scrollY = -166;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (scrollY <= -140) {
                        scrollY = -140;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (scrollY <= -34) {
                        scrollY = -34;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (scrollY <= -168) {
                        scrollY = -168;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (scrollY <= -228) {
                        scrollY = -228;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (scrollY <= -216) {
                        scrollY = -216;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (scrollY <= -204) {
                        scrollY = -204;
                        break;
                    }
                    break;
                }
                case 8: {
                    if (scrollY <= -264) {
                        scrollY = -264;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (scrollY <= -288) {
                        scrollY = -288;
                        break;
                    }
                    break;
                }
                case 10: {
                    if (scrollY <= -132) {
                        scrollY = -132;
                        break;
                    }
                    break;
                }
                case 11: {
                    if (scrollY <= -192) {
                        scrollY = -192;
                        break;
                    }
                    break;
                }
                case 12: {
                    if (scrollY <= -238) {
                        scrollY = -238;
                        break;
                    }
                    break;
                }
                case 13: {
                    if (scrollY <= -190) {
                        scrollY = -190;
                        break;
                    }
                    break;
                }
            }
        }
        // Flags 14 and 4 end the briefing. scrollY is reset to 0 so the next briefing opens at its
        // first line.
        if (keyPressed[14] || keyPressed[4]) {
            keyPressed[14] = false;
            keyPressed[4] = false;
            scrollY = 0;
            // The stop is guarded by the same soundEnabled test as the start, so a player is only
            // stopped when it may have been started.
            if (soundEnabled) {
                try {
                    briefingMusic.stop();
                } catch (Exception ex2) {
                    log("Error stopping mission briefing sound for player " + briefingMusic + ":" + ex2);
                }
            }
            log("GET SET");
            int count = 0;
            // Every entry of soldiers must be non-null here, since each one's health is read without
            // a check.
            for (int i = 0; i < soldiers.length; ++i) {
                if (soldiers[i].health <= 0) {
                    ++count;
                }
            }
            // The squad size is 4 unless more than four soldiers have no health left. In that case
            // it is the number who still have health. For example, 8 soldiers with 2 at zero health
            // give 4, and 8 soldiers with 5 at zero health give 3.
            if (count > 4) {
                GameScreen.squadSize = soldiers.length - count;
            } else {
                GameScreen.squadSize = 4;
            }
            // Only mission 12 builds its pool here and loads the mission straight away. Its pool
            // holds just the soldiers with health left, each set to inSquad 1. Every other mission
            // only changes gameState.
            if (missionNumber == 12) {
                gameState = 29;
                // The pool is cleared first so soldiers from an earlier run are not added twice.
                // soldierCount is read only after the loop, so it always equals the pool size.
                GameScreen.squad.removeAllElements();
                for (int i = 0; i < soldiers.length; ++i) {
                    if (soldiers[i].health > 0) {
                        soldiers[i].inSquad = 1;
                        GameScreen.squad.addElement(soldiers[i]);
                    }
                }
                GameScreen.soldierCount = GameScreen.squad.size();
                log(soldierCount + " in the pool are going out for this mission");
                loadMission(missionNumber);
            } else if (missionNumber == 13) {
                GameScreen.gameState = 1;
                missionNumber = 1;
            } else {
                GameScreen.gameState = 20;
            }
            // This selects the last squad slot. If squadSize is 0, which happens when more than
            // four soldiers exist and all have no health, this becomes -1.
            storageSoldierIndex = squadSize - 1;
            log("soldierSelect:" + storageSoldierIndex);
        }
        // Flags 1 and 8 scroll back by 12 px. scrollY never rises above 0, so the first line can
        // never be drawn lower than y 56.
        if (keyPressed[1] || keyPressed[8]) {
            keyPressed[1] = false;
            keyPressed[8] = false;
            scrollY += 12;
            log("Y:" + scrollY);
            if (scrollY >= 0) {
                scrollY = 0;
            }
        }
        // Nine tiles are placed 20 px apart, because (i << 4) + (i << 2) is 16i + 4i. For example,
        // i = 3 gives x 60, and the last tile starts at x 160. The bottom row is lifted by the
        // tile's own height so its lower edge lands at y 208. The strips are drawn after the
        // briefing text so that scrolled text passes under them.
        for (int i = 0; i < 9; ++i) {
            graphics.drawImage(headerStrip, (i << 4) + (i << 2), 0, 20);
            graphics.drawImage(bottomTile, (i << 4) + (i << 2), 208 - bottomTile.getHeight(), 20);
        }
        // The cursor image is centred on centerX. Halving the width with >> 1 drops the odd pixel,
        // so a 25 px image starts 12 px left of centre.
        graphics.drawImage(menuCursor, centerX - (menuCursor.getWidth() >> 1), 4, 20);
        // This is drawn last so the hint stays on top of the bottom strip.
        drawSmallText("5 - START", centerX - 25, 192, graphics);
    }

    /**
     * Puts an item id into the first empty slot of three, where 0 means empty. It returns false
     * with nothing changed when all three slots are full.
     */
    private static boolean assignItem(byte itemId) {
        Soldier s = (Soldier)squad.elementAt(storageSoldierIndex);
        if (s.inventory[0] == 0) {
            s.inventory[0] = itemId;
        } else if (s.inventory[1] == 0) {
            s.inventory[1] = itemId;
        } else {
            if (s.inventory[2] != 0) return false;
            s.inventory[2] = itemId;
        }
        return true;
    }

    /**
     * Returns the item in a slot to stock and empties the slot. It returns false for a slot that
     * is already empty.
     */
    private boolean returnItem(int slot) {
        selectedSoldier = (Soldier)squad.elementAt(storageSoldierIndex);
        if (selectedSoldier.inventory[slot] == 0) return false;
        byte itemId = selectedSoldier.inventory[slot];
        // Item ids are 1-based, matching array index + 1 in initEquipment.
        equipment[itemId - 1].stock++;
        // The list is rebuilt rather than appended to, so an item whose count just rose from 0
        // appears once and in equipment order.
        availEquipment.removeAllElements();
        for (int idx = 0; idx < equipment.length; idx++) {
            switch (equipment[idx].stock) {
                case 0: break;
                default: availEquipment.addElement(equipment[idx]);
            }
        }
        selectedSoldier.inventory[slot] = 0;
        return true;
    }

    private static void initEquipment() {
        equipment = new UnitData[11];
        equipment[0] = new UnitData(1, "STG44", 0, 12, 2, 5, 50);
        equipment[1] = new UnitData(2, "STEN", 0, 9, 1, 4, 40);
        equipment[2] = new UnitData(3, "MP 40", 0, 6, 2, 4, 45);
        equipment[3] = new UnitData(4, "98K KARABINER", 0, 7, 3, 8, 70);
        equipment[4] = new UnitData(5, "LEE ENFIELD", 0, 6, 2, 7, 60);
        equipment[5] = new UnitData(6, "M1 GARAND", 0, 7, 4, 6, 55);
        equipment[6] = new UnitData(7, "MILLS GRENADE", 0, 8, 10, 15, 100);
        equipment[7] = new UnitData(8, "MEDI KIT", 0, 8, 10, 20, 100);
        equipment[8] = new UnitData(9, "BANDAGE", 2, 5, 5, 10, 100);
        equipment[9] = new UnitData(10, "STICK GRENADE", 0, 10, 15, 20, 100);
        equipment[10] = new UnitData(11, "DYNAMITE", 4, 20, 25, 50, 100);
        availEquipment = new Vector();
        // Only entries with a nonzero stock are offered.
        for (int idx = 0; idx < equipment.length; idx++) {
            switch (equipment[idx].stock) {
                case 0: break;
                default: availEquipment.addElement(equipment[idx]);
            }
        }
    }

    private void drawRosterScreen(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0x14);
        for (int col = 0; col < 9; col++) {
            // (col<<4)+(col<<2) is col*20, so 9 tiles sit at 0..160 and cover the 176-pixel width.
            g.drawImage(headerStrip, (col << 4) + (col << 2), 0, 0x14);
            g.drawImage(bottomTile, (col << 4) + (col << 2), 178, 0x14);
        }
        g.drawImage(manpowerImage, 0x60, 8, 0x14);
        Soldier s = soldiers[rosterIndex];
        drawSmallText("LEADERSHIP:", 0x3c, 0x41, g);
        drawSmallText("TACTICS:", 0x3c, 0x4d, g);
        drawSmallText("SMALL ARMS:", 0x3c, 0x59, g);
        drawSmallText("FIRST AID:", 0x3c, 0x65, g);
        drawSmallText("ASSIGN:", 0x3c, 0x71, g);
        drawSmallText("HP:", 0x3c, 0x7d, g);
        drawSmallText("MORALE:", 0x3c, 0x89, g);
        drawSmallText("MOVEMENT:", 0x3c, 0x95, g);
        g.drawImage(meterImage, 0x7e, 0x41, 0x14);
        g.drawImage(meterImage, 0x7e, 0x4d, 0x14);
        g.drawImage(meterImage, 0x7e, 0x59, 0x14);
        g.drawImage(meterImage, 0x7e, 0x65, 0x14);
        g.drawImage(meterImage, 0x7e, 0x7d, 0x14);
        g.drawImage(meterImage, 0x7e, 0x89, 0x14);
        g.drawImage(meterImage, 0x7e, 0x95, 0x14);
        switch (menuRow) {
            case 0: g.drawImage(arrowImage, 0x66, 0x72, 0x14); break;
            // Shifts give buttonIndex * 74 + 4, so x is 4, 78 or 152, under the CYCLE, MENU and
            // BRIEF labels.
            case 1: g.drawImage(menuCursor, (buttonIndex << 5) + (buttonIndex << 5) + (buttonIndex << 3) + (buttonIndex << 1) + 4, 178, 0x14); break;
        }
        g.setColor(0);
        // Each bar is masked by a 40-pixel black rect starting at 128 + value/2, so value/2 pixels
        // of the meter stay visible. Leadership 30 leaves 15 pixels.
        g.fillRect(0x80 + (s.leadership[0] >> 1), 0x42, 0x28, 5);
        g.fillRect(0x80 + (s.tactics[0] >> 1), 0x4e, 0x28, 5);
        g.fillRect(0x80 + (s.smallArms[0] >> 1), 0x5a, 0x28, 5);
        g.fillRect(0x80 + (s.firstAid[0] >> 1), 0x66, 0x28, 5);
        g.fillRect(0x80 + (s.health >> 1), 0x7e, 0x28, 5);
        g.fillRect(0x80 + (s.morale[0] >> 1), 0x8a, 0x28, 5);
        g.fillRect(0x80 + (s.actionPoints >> 1), 0x96, 0x28, 5);
        String vocation = classNames[s.vocation];
        drawSmallText(vocation, 0x6b, 0x71, g);
        g.setColor(0xff);
        // The blue segment starts where the stat ends and is bonus/2 long. It previews the class
        // bonus before applyClassBonuses adds it, e.g. SNIPER tactics 10 adds 5 pixels.
        g.fillRect(0x80 + (s.leadership[0] >> 1), 0x43, classBonuses[s.vocation][0] >> 1, 4);
        g.fillRect(0x80 + (s.tactics[0] >> 1), 0x4f, classBonuses[s.vocation][1] >> 1, 4);
        g.fillRect(0x80 + (s.smallArms[0] >> 1), 0x5b, classBonuses[s.vocation][2] >> 1, 4);
        g.fillRect(0x80 + (s.firstAid[0] >> 1), 0x67, classBonuses[s.vocation][3] >> 1, 4);
        g.setClip(0xd, 0, 0x1e, 0x6e);
        // Portrait frames are 30 pixels wide, (p<<5)-(p<<1) = 30p, viewed through a 30-pixel clip
        // at x 13. Portrait 2 draws the sheet at x -47.
        g.drawImage(portraitSheet, 0xd - ((s.portrait << 5) - (s.portrait << 1)), 0x26, 0x14);
        // Rank icons step by 28 pixels per rank above 2, e.g. rank 3 shifts the sheet 28 left.
        g.drawImage(rankIconsImage, 0xd - ((s.rank - 2 << 5) - (s.rank - 2 << 2)), 0x50, 0x14);
        g.setClip(0xc, 0x24, 0x54, 0x20);
        g.drawImage(topUiImage, -44, 0x24, 0x14);
        g.setClip(0x5c, 0x24, 0x7a, 0x20);
        g.drawImage(topUiImage, 0, 0x24, 0x14);
        String name = s.firstName + " " + s.lastName;
        drawSmallText(name, 0x3c, 0x2c, g);
        String rank = rankNames[s.rank - 1];
        drawSmallText(rank, 20, 0x6e, g);
        String stats = "" + s.experience + "/" + s.maxHealth;
        drawSmallText(stats, 16, 0x82, g);
        drawSmallText("CYCLE", 2, 196, g);
        String menuLbl = "MENU";
        drawSmallText(menuLbl, centerX - 12, 196, g);
        drawSmallText("BRIEF", 0x96, 196, g);
        // Keys 4 and 14 both confirm. Both flags are cleared so one press acts once. CYCLE wraps
        // rosterIndex back to 0 after the last soldier.
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (menuRow == 1) {
                switch (buttonIndex) {
                    case 0:
                        rosterIndex++;
                        rosterIndex %= soldiers.length;
                        break;
                    case 1:
                        nextScreen = 27;
                        gameState = 28;
                        break;
                    case 2:
                        // Bonuses are applied before leaving the briefing. Each BRIEF press
                        // applies them once more.
                        applyClassBonuses();
                        gameState = 32;
                        break;
                }
            }
        }
        if (keyPressed[10]) {
            keyPressed[10] = false;
            switch (menuRow) {
                case 0:
                    classIndex = s.vocation;
                    classIndex++;
                    // Changing the class also sets the shown soldier's vocation, so the preview
                    // bars follow it.
                    classIndex %= classNames.length;
                    s.vocation = classIndex;
                    break;
                case 1:
                    buttonIndex++;
                    buttonIndex %= 3;
                    break;
            }
            logValue(classBonuses[classIndex][0]);
            logValue(classBonuses[classIndex][1]);
            logValue(classBonuses[classIndex][2]);
            logValue(classBonuses[classIndex][3]);
            log("--------------------");
        }
        if (keyPressed[11]) {
            keyPressed[11] = false;
            menuRow++;
            // Entering column 1 puts the cursor back on CYCLE.
            menuRow %= 2;
            switch (menuRow) {
                case 1: buttonIndex = 0; break;
            }
        }
        if (keyPressed[9]) {
            keyPressed[9] = false;
            switch (menuRow) {
                case 0:
                    classIndex = s.vocation;
                    classIndex--;
                    // Stepping back from the first class wraps to the last one.
                    if (classIndex <= -1) classIndex = (byte)(classNames.length - 1);
                    s.vocation = classIndex;
                case 1:
                    buttonIndex--;
                    switch (buttonIndex) {
                        case -1: buttonIndex = 2; break;
                    }
                    break;
            }
            logValue(classBonuses[classIndex][0]);
            logValue(classBonuses[classIndex][1]);
            logValue(classBonuses[classIndex][2]);
            logValue(classBonuses[classIndex][3]);
            log("--------------------");
        }
        if (keyPressed[8]) {
            keyPressed[8] = false;
            menuRow--;
            switch (menuRow) {
                case -1:
                    menuRow = 1;
                    buttonIndex = 0;
                    break;
            }
        }
    }

    /**
     * Adds each soldier's class bonuses to index 0 of his four stats, then scales vision and
     * searchCost by his tactics band. Every call adds the bonuses again, so calling it twice stacks
     * them. A vocation outside 0..5 gets no bonus but is still scaled.
     */
    private static void applyClassBonuses() {
        for (int idx = 0; idx < soldiers.length; idx++) {
            Soldier s = soldiers[idx];
            switch (s.vocation) {
                case 0:
                    s.leadership[0] += classBonuses[0][0];
                    s.tactics[0] += classBonuses[0][1];
                    s.smallArms[0] += classBonuses[0][2];
                    s.firstAid[0] += classBonuses[0][3];
                    log(s.firstName + " " + s.lastName + "|" + s.vocation + "|" + classBonuses[0][0] + "," + classBonuses[0][1] + "," + classBonuses[0][2] + "," + classBonuses[0][3]);
                    break;
                case 1:
                    s.leadership[0] += classBonuses[1][0];
                    s.tactics[0] += classBonuses[1][1];
                    s.smallArms[0] += classBonuses[1][2];
                    s.firstAid[0] += classBonuses[1][3];
                    log(s.firstName + " " + s.lastName + "|" + s.vocation + "|" + classBonuses[1][0] + "," + classBonuses[1][1] + "," + classBonuses[1][2] + "," + classBonuses[1][3]);
                    break;
                case 2:
                    s.leadership[0] += classBonuses[2][0];
                    s.tactics[0] += classBonuses[2][1];
                    s.smallArms[0] += classBonuses[2][2];
                    s.firstAid[0] += classBonuses[2][3];
                    log(s.firstName + " " + s.lastName + "|" + s.vocation + "|" + classBonuses[2][0] + "," + classBonuses[2][1] + "," + classBonuses[2][2] + "," + classBonuses[2][3]);
                    break;
                case 3:
                    s.leadership[0] += classBonuses[3][0];
                    s.tactics[0] += classBonuses[3][1];
                    s.smallArms[0] += classBonuses[3][2];
                    s.firstAid[0] += classBonuses[3][3];
                    log(s.firstName + " " + s.lastName + "|" + s.vocation + "|" + classBonuses[3][0] + "," + classBonuses[3][1] + "," + classBonuses[3][2] + "," + classBonuses[3][3]);
                    break;
                case 4:
                    s.leadership[0] += classBonuses[4][0];
                    s.tactics[0] += classBonuses[4][1];
                    s.smallArms[0] += classBonuses[4][2];
                    s.firstAid[0] += classBonuses[4][3];
                    log(s.firstName + " " + s.lastName + "|" + s.vocation + "|" + classBonuses[4][0] + "," + classBonuses[4][1] + "," + classBonuses[4][2] + "," + classBonuses[4][3]);
                    break;
                case 5:
                    s.leadership[0] += classBonuses[5][0];
                    s.tactics[0] += classBonuses[5][1];
                    s.smallArms[0] += classBonuses[5][2];
                    s.firstAid[0] += classBonuses[5][3];
                    log(s.firstName + " " + s.lastName + "|" + s.vocation + "|" + classBonuses[5][0] + "," + classBonuses[5][1] + "," + classBonuses[5][2] + "," + classBonuses[5][3]);
                    break;
            }
            int visionPercent, searchCostPercent;
            // Tactics is read after the bonus, so a class can lift a soldier into a higher band:
            // tactics 15 plus SNIPER's 10 gives 25, which scales by 120/80.
            if (s.tactics[0] >= 0 && s.tactics[0] < 20) {
                visionPercent = 110;
                searchCostPercent = 90;
            } else if (s.tactics[0] >= 20 && s.tactics[0] < 40) {
                visionPercent = 120;
                searchCostPercent = 80;
            } else if (s.tactics[0] >= 40 && s.tactics[0] < 60) {
                visionPercent = 130;
                searchCostPercent = 70;
            } else {
                visionPercent = 140;
                searchCostPercent = 60;
            }
            // Multiplying before dividing keeps the integer result close. Vision 20 at 120% gives
            // 24, and searchCost 50 at 80% gives 40. Remainders are truncated.
            s.visionRange[0] = s.visionRange[0] * visionPercent / 100;
            s.searchCost[0] = s.searchCost[0] * searchCostPercent / 100;
        }
    }

    /**
     * Read-only stat sheet for selectedSoldier, which must be set beforehand. Key 4 or 14 returns
     * to state 24.
     */
    private void paintSoldierInfo(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0x14);
        for (int col = 0; col < 9; col++) {
            g.drawImage(headerStrip, (col << 4) + (col << 2), 0, 0x14);
            g.drawImage(bottomTile, (col << 4) + (col << 2), 178, 0x14);
        }
        g.drawImage(manpowerImage, 0x60, 8, 0x14);
        String header = rankNames[selectedSoldier.rank - 1] + " " + selectedSoldier.firstName + " " + selectedSoldier.lastName;
        drawSmallText(header, 0x3c, 0x28, g);
        drawSmallText("LEADERSHIP:", 0x3c, 0x41, g);
        drawSmallText("TACTICS:", 0x3c, 0x4d, g);
        drawSmallText("SMALL ARMS:", 0x3c, 0x59, g);
        drawSmallText("FIRST AID:", 0x3c, 0x65, g);
        drawSmallText("VOCATION:", 0x3c, 0x71, g);
        drawSmallText("HP:", 0x3c, 0x7d, g);
        drawSmallText("MORALE:", 0x3c, 0x89, g);
        drawSmallText("MOVEMENT:", 0x3c, 0x95, g);
        g.drawImage(meterImage, 0x7e, 0x41, 0x14);
        g.drawImage(meterImage, 0x7e, 0x4d, 0x14);
        g.drawImage(meterImage, 0x7e, 0x59, 0x14);
        g.drawImage(meterImage, 0x7e, 0x65, 0x14);
        g.drawImage(meterImage, 0x7e, 0x7d, 0x14);
        g.drawImage(meterImage, 0x7e, 0x89, 0x14);
        g.drawImage(meterImage, 0x7e, 0x95, 0x14);
        g.setColor(0);
        g.fillRect(0x80 + (selectedSoldier.leadership[0] >> 1), 0x42, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.tactics[1] >> 1), 0x4e, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.smallArms[1] >> 1), 0x5a, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.firstAid[1] >> 1), 0x66, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.health >> 1), 0x7e, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.morale[1] >> 1), 0x8a, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.actionPoints >> 1), 0x96, 0x28, 5);
        String vocation = classNames[selectedSoldier.vocation];
        drawSmallText(vocation, 0x70, 0x71, g);
        g.setClip(0xd, 0, 0x1e, 0x78);
        g.drawImage(portraitSheet, 0xd - ((selectedSoldier.portrait << 5) - (selectedSoldier.portrait << 1)), 0x28, 0x14);
        g.drawImage(rankIconsImage, 0xd - ((selectedSoldier.rank - 2 << 5) - (selectedSoldier.rank - 2 << 2)), 0x50, 0x14);
        String rank = rankNames[selectedSoldier.rank - 1];
        drawSmallText(rank, 20, 0x6e, g);
        String stats = "" + selectedSoldier.experience + "/" + selectedSoldier.maxHealth;
        drawSmallText(stats, 16, 0x82, g);
        String exitLabel = "5-EXIT";
        drawSmallText(exitLabel, centerX - 12, 196, g);
        if (keyPressed[4]) { keyPressed[4] = false; keyPressed[14] = false; gameState = 24; }
        else if (keyPressed[14]) { keyPressed[14] = false; gameState = 24; }
    }

    private void paintTacticalMap(Graphics g) {
        // Integer division gives the tile size, e.g. 160 / 32 = 5 pixels. This runs before the
        // try, so a mapWidth of zero throws out of the method instead of being swallowed.
        int tileSize = 160 / mapWidth;
        try {
            g.drawImage(backgroundImage, 0, 0, 0x14);
            drawSmallText("*-CLOSE", 2, 198, g);
            String target = "-TARGET";
            drawSmallText(target, centerX - 20, 198, g);
            switch (missionNumber) {
                case 12: break;
                default: drawSmallText("-EVAC PT", 0x82, 198, g);
            }
            // Centres the map on screen, raised 8 pixels to clear the legend row at y 198.
            int offsetX = centerX - mapWidth * tileSize / 2;
            int offsetY = centerY - mapHeight * tileSize / 2 - 8;
            paintTerrain(g, tileSize, offsetX, offsetY);
            int mapPxW = tileSize * mapWidth;
            int mapPxH = tileSize * mapHeight;
            g.setColor(0);
            int fogMarginX = 16;
            // dotted fog over the map, uncovered below around each soldier
            if (selectedSoldier.vocation != 5 || missionNumber <= 3) {
                int fogMarginY;
                // fogMarginX and fogMarginY leave an unfogged margin at the right and bottom. Dots
                // are drawn only where x < 176 - fogMarginX and y < 208 - fogMarginY.
                switch (missionNumber) {
                    case 1: fogMarginY = 16; break;
                    case 3: fogMarginY = 16; break;
                    case 4: fogMarginX = 28; fogMarginY = 120; break;
                    default: fogMarginY = 48; break;
                }
                // A step of 3 with 2x2 dots leaves one-pixel gaps.
                for (int fy = 0; fy < mapPxH; fy += 3) {
                    if (fy < 208 - fogMarginY) {
                        for (int fx = 0; fx < mapPxW; fx += 3) {
                            if (fx < 176 - fogMarginX) {
                                g.fillRect(fx + offsetX, fy + offsetY, 2, 2);
                            }
                        }
                    }
                }
            }
            g.setColor(0xff0000);
            for (int idx = 0; idx < soldierCount; idx++) {
                Soldier s = (Soldier)squad.elementAt(idx);
                int px = s.worldX * tileSize;
                int py = s.worldY * tileSize;
                px += offsetX;
                py += offsetY;
                // Each soldier sets the clip to a square visionRange[1] tiles wide, centred on his
                // cell, then repaints terrain and enemies inside it. This wipes the fog there, so
                // enemies show only inside some soldier's square. setClip replaces the clip on
                // each pass rather than narrowing it.
                int clipSz = s.visionRange[1] * tileSize;
                g.setClip(px - (clipSz >> 1), py - (clipSz >> 1), clipSz, clipSz);
                paintTerrain(g, tileSize, offsetX, offsetY);
                g.setColor(0xff0000);
                for (int eIdx = 0; eIdx < enemies.length; eIdx++) {
                    int ex = enemies[eIdx].worldX * tileSize + offsetX;
                    int ey = enemies[eIdx].worldY * tileSize + offsetY;
                    g.fillRect(ex, ey, tileSize, tileSize);
                }
            }
            // The clip goes back to the full 176x208 screen before soldiers and markers are drawn.
            // Without this they would be cut to the last soldier's vision square.
            g.setClip(0, 0, 176, 208);
            g.setColor(0xff);
            for (int idx = 0; idx < soldierCount; idx++) {
                Soldier s = (Soldier)squad.elementAt(idx);
                int px = s.worldX * tileSize;
                int py = s.worldY * tileSize;
                px += offsetX;
                py += offsetY;
                g.fillRect(px, py, tileSize, tileSize);
            }
            if (missionNumber != 12) {
                g.setColor(0xf6ff00);
                // This yellow swatch matches the EVAC PT label. The yellow cells are drawn in the
                // same colour, and both are hidden on mission 12.
                g.fillRect(0x78, 198, 8, 8);
                for (int idx = 0; idx < evacCells.length; idx++) {
                    int px = evacCells[idx][0] * tileSize;
                    int py = evacCells[idx][1] * tileSize;
                    px += offsetX;
                    py += offsetY;
                    g.fillRect(px, py, tileSize, tileSize);
                }
            }
            g.setColor(0xff0000);
            // This red swatch sits by the TARGET label and matches the enemy cells.
            g.fillRect(0x38, 198, 8, 8);
            // Key 13 returns to state 24.
            if (keyPressed[13]) { keyPressed[13] = false; gameState = 24; }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Tile codes of 36 and up paint white, 0 paints yellow, and the rest paint olive. Buildings
     * are red when objective is set and pink otherwise.
     */
    private void paintTerrain(Graphics g, int tileSize, int offsetX, int offsetY) {
        g.setColor(0xff00ff);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (map.tiles[row][col] >= 36) {
                    g.setColor(0xffffff);
                } else if (map.tiles[row][col] == 0) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(160, 140, 20);
                }
                g.fillRect(col * tileSize + offsetX, row * tileSize + offsetY, tileSize, tileSize);
            }
        }
        for (int idx = 0; idx < buildings.size(); idx++) {
            Settings building = (Settings)buildings.elementAt(idx);
            if (building.objective) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xff0096);
            }
            // A fuse of 0 or less overrides either building colour with grey.
            if (building.fuse <= 0) {
                g.setColor(0x888888);
            }
            // A building spans width columns and height rows from its x and y.
            int endX = building.x + building.width;
            int endY = building.y + building.height;
            for (int x = building.x; x < endX; x++) {
                for (int y = building.y; y < endY; y++) {
                    g.fillRect(x * tileSize + offsetX, y * tileSize + offsetY, tileSize, tileSize);
                }
            }
        }
    }

    private static byte missionLevelOffset = 10;

    private static int squadRingX = 9;
    private static int squadRingY = 9;

    // index of the soldier under the squad screen cursor
    int cursorIndex;

    private static byte squadState;

    private static boolean redrawSquadScreen = true;

    private void loadMission(int missionNumber) {
        // enemiesKilled and victoryCount start from zero for every mission.
        enemiesKilled = 0;
        victoryCount = 0;
        // Mission 12's turn count and its strikes start anew too.
        turnCount = 0;
        strikesStarted = false;
        
        // The loaders only append buildings, so clearing first keeps the previous mission's
        // buildings out.
        buildings.removeAllElements();
        log("loading mission " + missionNumber);

        // The mission loaders get 10 plus the mission number, so mission 11 passes 21 and mission
        // 12 passes 22. Each guard's second argument is this value scaled by the difficulty
        // percent.
        int sightRange = missionLevelOffset + missionNumber;
        switch ( missionNumber) {
	    	 case 1:
	    	 	loadMission1( sightRange ); 
	    	 break;
	    	 case 2:
                loadMission2( sightRange );
	    	 break;
	    	 case 3:
                loadMission3( sightRange );
	    	 break;
	    	 case 4:
                 loadMission4( sightRange );
	    	 break;
	      	 case 5:
                 loadMission5( sightRange );
	    	 break;
	    	 case 6:
                 loadMission6( sightRange );
	    	 break;
             case 7:
	    	 	loadMission7( sightRange );
	    	 break;
             case 8:
	    	 	loadMission8( sightRange );
	    	 break;
	    	 case 9:
                loadMission9( sightRange );
	    	 break;
	    	 case 10:
	    	 	loadMission10( sightRange );
	    	 break;
		     case 11: 
                setupMission11(sightRange);
               break;
            case 12: 
                setupMission12(sightRange);
               break;
            // A mission number with no case adds no buildings. It keeps enemies, map and the
            // map size from whatever was loaded before.
            default:
               break;
    	}
    	
    	soldierCount = squad.size();

		// Each picked soldier is reset, placed and turned before the leader is chosen.
		for ( int index = 0;index < soldierCount;++index ) {
			Soldier soldier;
			( soldier = ( Soldier )squad.elementAt(index) ).commandUsed = false;
    		 soldier.morale[1] = soldier.morale[0];
    		 // The n-th selected soldier starts on startCells[n], so the order of picks on the
    		 // squad screen decides the start squares. A squad larger than the eight rows of
    		 // startCells throws here.
    		 soldier.setPosition(startCells[index][0],startCells[index][1]);
    		 soldier.rotation = 1;
    		 // Each soldier's enemyInSight flags are sized from enemies, so the mission loader must
    		 // assign enemies before this loop runs.
    		 soldier.enemyInSight = new boolean[ enemies.length ];
    		 for( int enemyIndex = 0; enemyIndex < soldier.enemyInSight.length; ++enemyIndex )
    			soldier.enemyInSight[ enemyIndex ] = false;
    			
		}

    		 chooseLeader();
    		 storageSoldierIndex = 0;
    		 selectSoldier(storageSoldierIndex);
    }
	
    private void setupMission11( int sightRange ) {
        String mapPath = "/Mission11.TXT";
        
        log(mapPath + ":" + String.valueOf(map.loadMap(mapPath)) + ".");
        
        // The map size is copied after loadMap, so it reflects the map just loaded.
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        
        enemies = new Guard[12];
        int percentage = getDifficultyPercent();

        log("DIFFICULTY:" + percentage);
	   
        // Every scaled value uses integer division. At 75 percent, 21 * 75 / 100 = 15, 20 * 75 /
        // 100 = 15 and 8 * 75 / 100 = 6. At 0 percent all three are 0. The first argument matches
        // the array slot.
        enemies[0] = new Guard(0,sightRange * percentage / 100,24,6,18,"N","Stand",20 * percentage / 100,8 * percentage / 100);
    	enemies[1] = new Guard(1,sightRange * percentage / 100,7,6,18,"N","Stand",20 * percentage / 100,8 * percentage / 100);
    	enemies[2] = new Guard(2,sightRange * percentage / 100,11,22,18,"N","Stand",20 * percentage / 100,8 * percentage / 100);
    	enemies[3] = new Guard(3,sightRange * percentage / 100,28,30,18,"N","Stand",20 * percentage / 100,8 * percentage / 100);
    	enemies[4] = new Guard(4,sightRange * percentage / 100,6,7,18,"E","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[5] = new Guard(5,sightRange * percentage / 100,6,12,18,"W","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[6] = new Guard(6,sightRange * percentage / 100,15,11,18,"S","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[7] = new Guard(7,sightRange * percentage / 100,21,11,18,"W","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[8] = new Guard(8,sightRange * percentage / 100,21,16,18,"S","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[9] = new Guard(9,sightRange * percentage / 100,33,14,18,"W","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[10] = new Guard(10,sightRange * percentage / 100,25,21,18,"S","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[11] = new Guard(11,sightRange * percentage / 100,6,28,18,"W","Patrol",20 * percentage / 100,8 * percentage / 100);

        //MAP SQUARE POSITIONS
    	startCells[0][0] = 10;
    	startCells[0][1] = 33;
        startCells[1][0] = 11;
    	startCells[1][1] = 33;
        startCells[2][0] = 10;
    	startCells[2][1] = 34;
        startCells[3][0] = 11;
    	startCells[3][1] = 34;
            
        // Only rows 0-3 of the static startCells were set above. Rows 4-7 keep values from an
        // earlier mission. Every evacCells pair here lies on row 4.
        evacCells[0][0] = 8;
    	evacCells[0][1] = 4;
        evacCells[1][0] = 9;
    	evacCells[1][1] = 4;
        evacCells[2][0] = 10;
    	evacCells[2][1] = 4;
        evacCells[3][0] = 11;
    	evacCells[3][1] = 4;
		
		// Building ids run from 1 in insertion order. Arguments taken from randomInRange give a
		// building different values each time the mission loads.
		buildings.addElement(new Settings(1,35,4,1,1,"N",randomInRange(4,10),0,0));
    	buildings.addElement(new Settings(2,20,27,1,1,"N",4,0,0));
    	buildings.addElement(new Settings(3,6,4,2,1,"N",3,0,0));
    	buildings.addElement(new Settings(4,8,12,2,1,"N",2,randomInRange(8,10),0));
    	buildings.addElement(new Settings(5,19,15,2,1,"N",11,0,0));
    	buildings.addElement(new Settings(6,31,33,2,1,"N",randomInRange(9,10),0,0));
    	buildings.addElement(new Settings(7,9,5,2,2,"N",8,0,0));
    	buildings.addElement(new Settings(8,22,7,2,2,"N",7,0,0));
    	buildings.addElement(new Settings(9,7,16,2,2,"N",randomInRange(3,11),0,0));
    	buildings.addElement(new Settings(10,8,19,2,2,"N",0,randomInRange(7,11),0));
    	buildings.addElement(new Settings(11,24,24,2,2,"N",randomInRange(3,11),0,0));
    	buildings.addElement(new Settings(12,4,25,2,2,"N",randomInRange(4,11),0,0));
    	buildings.addElement(new Settings(13,7,30,2,3,"N",0,randomInRange(4,11),0));
    	buildings.addElement(new Settings(14,34,37,2,3,"N",randomInRange(4,11),0,0));
    	buildings.addElement(new Settings(15,32,17,2,4,"N",randomInRange(4,11),randomInRange(4,10),0));
    	buildings.addElement(new Settings(16,25,4,2,5,"N",0,randomInRange(8,10),0));
    	buildings.addElement(new Settings(17,21,33,3,2,"N",randomInRange(4,11),randomInRange(7,11),0));
    	buildings.addElement(new Settings(18,32,9,3,3,"N",randomInRange(4,10),0,0));
    }

    private void setupMission12( int sightRange ) {
        String mapPath = "/Mission12.TXT";
        
        log(mapPath + ":" + String.valueOf(map.loadMap(mapPath)) + ".");
        
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        
        enemies = new Guard[10];
        int percentage = getDifficultyPercent();

        log("DIFFICULTY:" + percentage);

        enemies[0] = new Guard(0,sightRange * percentage / 100,8,23,12,"N","Stand",20 * percentage / 100,8 * percentage / 100);
    	enemies[1] = new Guard(1,sightRange * percentage / 100,12,24,12,"N","Stand",20 * percentage / 100,8 * percentage / 100);
    	enemies[2] = new Guard(2,sightRange * percentage / 100,29,32,12,"N","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[3] = new Guard(3,sightRange * percentage / 100,6,5,12,"N","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[4] = new Guard(4,sightRange * percentage / 100,10,5,12,"E","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[5] = new Guard(5,sightRange * percentage / 100,15,7,12,"W","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[6] = new Guard(6,sightRange * percentage / 100,24,7,12,"S","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[7] = new Guard(7,sightRange * percentage / 100,31,7,12,"W","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[8] = new Guard(8,sightRange * percentage / 100,6,12,12,"S","Patrol",20 * percentage / 100,8 * percentage / 100);
    	enemies[9] = new Guard(9,sightRange * percentage / 100,11,12,12,"S","Patrol",20 * percentage / 100,8 * percentage / 100);
    	
        //MAP SQUARE POSITIONS
        startCells[0][0] = 6;
    	startCells[0][1] = 32;
        startCells[1][0] = 6;
    	startCells[1][1] = 33;
        startCells[2][0] = 11;
    	startCells[2][1] = 33;
        startCells[3][0] = 12;
    	startCells[3][1] = 33;
        startCells[4][0] = 12;
    	startCells[4][1] = 34;
        startCells[5][0] = 13;
    	startCells[5][1] = 34;
    	startCells[6][0] = 6;
    	startCells[6][1] = 35;
    	startCells[7][0] = 7;
    	startCells[7][1] = 35;
        
        // In this mission all four evacCells pairs are -1 instead of squares, and all eight rows of
        // startCells are filled.
        evacCells[0][0] = -1;
    	evacCells[0][1] = -1;
        evacCells[1][0] = -1;
    	evacCells[1][1] = -1;
        evacCells[2][0] = -1;
    	evacCells[2][1] = -1;
        evacCells[3][0] = -1;
    	evacCells[3][1] = -1;
		
		buildings.addElement(new Settings(1,17,5,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(2,16,6,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(3,34,6,2,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(4,20,7,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(5,33,7,1,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(6,19,8,2,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(7,9,13,2,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(8,9,18,2,2,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(9,7,19,2,1,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(10,7,20,3,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(11,7,21,4,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(12,18,22,1,1,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(13,19,23,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(14,4,25,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(15,20,30,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(16,20,31,2,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(17,35,31,1,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(18,32,32,3,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(19,24,33,2,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(20,25,34,1,1,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(21,12,35,2,1,"N",0,0,randomInRange(7, 11)));
    }
    
	/**
	 * The squad selection screen draws only when redrawSquadScreen is set. It then handles the
	 * direction, select and start keys. It is called repeatedly, and every key that changes
	 * something sets redrawSquadScreen again.
	 */
	private void renderSquadScreen(Graphics graphics) {
	Graphics g = graphics;
	
       // Any exception silently ends this call. If it happens while drawing, redrawSquadScreen
       // stays true and the next call draws again.
       try {
       		// soldierCount stays 0 while this screen runs and becomes the squad size once the
       		// mission starts.
       		soldierCount = 0;
       		if( redrawSquadScreen )
       		{
       			prepareSoldierView(cursorIndex);
       			// squadState 0 paints the whole screen with labels and then switches to 1. State 1
       			// restores only the portrait band and the value column, so the labels are drawn
       			// once per visit.
       			switch ( squadState ) {
		       		case 0:
		       			// full redraw with the labels
		       			g.drawImage( backgroundImage,0,0,20 );
						drawSmallText( "RANK:", 10 ,70,g );
						drawSmallText( "FIRST NAME:", 10 ,82,g );
						drawSmallText( "LAST NAME:", 10 ,94,g );
						drawSmallText( "LEADERSHIP:", 10 ,106,g );
						drawSmallText( "TACTICS:", 10 ,118,g );
						drawSmallText( "SMALL ARMS:", 10 ,130,g );
						drawSmallText( "FIRST AID:", 10 ,142,g );
						drawSmallText( "HIT POINTS:", 10 ,154,g );
						drawSmallText( "STATUS:", 10 ,164,g );
						// A rank of 1 to 13 maps to PTE to COL. A rank of 0 or above 13 throws, and
						// the catch ends the call.
						drawSmallText( rankNames[ soldiers[cursorIndex].rank - 1 ], 98 ,70,g );
						drawSmallText( soldiers[cursorIndex].firstName, 98 ,82,g );
						drawSmallText( soldiers[cursorIndex].lastName, 98 ,94,g );
						// Each bar is three layers, 0x660000, 0x993333 and 0xCC6666, drawn 5, 3
						// and 1 pixels tall for a shaded look. Widths are half the value, so 100
						// draws 50 pixels.
						g.setColor(6684672);
						g.fillRect( 98,106,soldiers[cursorIndex].leadership[ 0 ] >> 1 ,5 );
						g.fillRect( 98,118,soldiers[cursorIndex].tactics[ 0 ] >> 1 ,5 );
						g.fillRect( 98,130,soldiers[cursorIndex].smallArms[ 0 ] >> 1 ,5 );
						g.fillRect( 98,142,soldiers[cursorIndex].firstAid[ 0 ] >> 1 ,5 );
						g.fillRect( 98,154,soldiers[cursorIndex].health >> 1 ,5 );
						g.setColor(10040115);
		       			g.fillRect( 98,107,soldiers[cursorIndex].leadership[ 0 ] >> 1 ,3 );
						g.fillRect( 98,119,soldiers[cursorIndex].tactics[ 0 ] >> 1 ,3 );
						g.fillRect( 98,131,soldiers[cursorIndex].smallArms[ 0 ] >> 1 ,3 );
						g.fillRect( 98,143,soldiers[cursorIndex].firstAid[ 0 ] >> 1 ,3 );
						g.fillRect( 98,155,soldiers[cursorIndex].health >> 1 ,3 );
						g.setColor(13395558);
			       		g.drawLine( 98, 108, 98 + (soldiers[cursorIndex].leadership[ 0 ] >> 1), 108 );
						g.drawLine( 98, 120, 98 + (soldiers[cursorIndex].tactics[ 0 ] >> 1), 120 );
						g.drawLine( 98, 132, 98 + (soldiers[cursorIndex].smallArms[ 0 ] >> 1), 132 );
						g.drawLine( 98, 144, 98 + (soldiers[cursorIndex].firstAid[ 0 ] >> 1), 144 );
						g.drawLine( 98, 156, 98 + (soldiers[cursorIndex].health >> 1), 156 );
						// A soldier with health 0 or less is shown as KIA. The same test covers the
						// portrait with an arc and blocks selecting that soldier.
						if (soldiers[cursorIndex].health > 0) {
							drawSmallText( "ACTIVE", 98,164,g );
						}
						else {
							drawSmallText( "KIA", 98,164,g );
						}
						squadState = 1;
		       		break;
		       		case 1:
		       			// only the portraits and the value column are redrawn
		       			g.setClip(0, 0, 170, 70);
		       			g.drawImage( backgroundImage,0,0,20 );
		       			g.setClip(98, 70, 78, 138);
		       			g.drawImage( backgroundImage,0,0,20 );
		       			drawSmallText( rankNames[ soldiers[cursorIndex].rank - 1 ], 98 ,70,g );
						drawSmallText( soldiers[cursorIndex].firstName, 98 ,82,g );
						drawSmallText( soldiers[cursorIndex].lastName, 98 ,94,g );
						g.setColor(6684672);
						g.fillRect( 98,106,soldiers[cursorIndex].leadership[ 0 ] >> 1 ,5 );
						g.fillRect( 98,118,soldiers[cursorIndex].tactics[ 0 ] >> 1 ,5 );
						g.fillRect( 98,130,soldiers[cursorIndex].smallArms[ 0 ] >> 1 ,5 );
						g.fillRect( 98,142,soldiers[cursorIndex].firstAid[ 0 ] >> 1 ,5 );
						g.fillRect( 98,154,soldiers[cursorIndex].health >> 1 ,5 );
						g.setColor(10040115);
		       			g.fillRect( 98,107,soldiers[cursorIndex].leadership[ 0 ] >> 1 ,3 );
						g.fillRect( 98,119,soldiers[cursorIndex].tactics[ 0 ] >> 1 ,3 );
						g.fillRect( 98,131,soldiers[cursorIndex].smallArms[ 0 ] >> 1 ,3 );
						g.fillRect( 98,143,soldiers[cursorIndex].firstAid[ 0 ] >> 1 ,3 );
						g.fillRect( 98,155,soldiers[cursorIndex].health >> 1 ,3 );
						g.setColor(13395558);
			       		g.drawLine( 98, 108, 98 + (soldiers[cursorIndex].leadership[ 0 ] >> 1), 108 );
						g.drawLine( 98, 120, 98 + (soldiers[cursorIndex].tactics[ 0 ] >> 1), 120 );
						g.drawLine( 98, 132, 98 + (soldiers[cursorIndex].smallArms[ 0 ] >> 1), 132 );
						g.drawLine( 98, 144, 98 + (soldiers[cursorIndex].firstAid[ 0 ] >> 1), 144 );
						g.drawLine( 98, 156, 98 + (soldiers[cursorIndex].health >> 1), 156 );
						if (soldiers[cursorIndex].health > 0) {
							drawSmallText( "ACTIVE", 98,164,g );
							// This break skips the KIA line, matching the else in state 0.
							break;
						}
						drawSmallText( "KIA", 98,164,g );
			       	break;
			       	default:
			       	break;
	       		}

	       		// portraits of the eight soldiers, two rows of four
	       		g.setClip(8, 10, 30, 30);
	       		g.drawImage( portraitSheet, 8, 10, 20 );
	       		g.setClip(50, 10, 30, 30);
	       		g.drawImage( portraitSheet, 20, 10, 20 );
	       		g.setClip(92, 10, 30, 30);
	       		g.drawImage( portraitSheet, 32, 10, 20 );
	       		g.setClip(134, 10, 30, 30);
	       		g.drawImage( portraitSheet, 44, 10, 20 );
	       		g.setClip(8, 40, 30, 30);
	       		g.drawImage( portraitSheet, -112, 40, 20 );
	       		g.setClip(50, 40, 30, 30);
	       		g.drawImage( portraitSheet, -100, 40, 20 );
	       		g.setClip(92, 40, 30, 30);
	       		g.drawImage( portraitSheet, -88, 40, 20 );
	       		g.setClip(134, 40, 30, 30);
	       		g.drawImage( portraitSheet, -76, 40, 20 );
	       		drawSmallText( "SELECT " + squadSize + " SOLDIERS AND * TO GO", 4, 196, g );

	       		// inSquad is 1 for a picked soldier and 0 otherwise. Only 1 draws the mark.
	       		switch ( soldiers[0].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 14, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[0].health <= 0 ) {
	       			g.fillArc(8, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiers[1].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 56, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[1].health <= 0 ) {
	       			g.fillArc(50, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiers[2].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 98, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[2].health <= 0 ) {
	       			g.fillArc(92, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiers[3].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 140, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[3].health <= 0 ) {
	       			g.fillArc(134, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiers[4].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 14, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[4].health <= 0 ) {
	       			g.fillArc(8, 40, 31, 27, 0, 360);
	       		}
	       		switch ( soldiers[5].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 56, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[5].health <= 0 ) {
	       			g.fillArc(50, 40, 31, 27, 0, 360);
	       		}
	       		switch ( soldiers[6].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 98, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[6].health <= 0 ) {
	       			g.fillArc(92, 40, 31, 27, 0, 360);
	       		}
	       		switch ( soldiers[7].inSquad ) {
	       			case 1:
	       				g.drawImage( menuCursor, 140, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiers[7].health <= 0 ) {
	       			g.fillArc(134, 40, 31, 27, 0, 360);
	       		}

	       		// cursor ring
	       		g.setColor(255, 0, 0);
	       		// Two concentric arcs give the cursor ring a 2-pixel edge.
	       		g.drawArc(squadRingX, squadRingY, 30, 30, 0, 360);
	       		g.drawArc(squadRingX + 1, squadRingY + 1, 28, 28, 0, 360);
	       		redrawSquadScreen = false;
       		}

       		// right
       		if ( keyPressed[5] || keyPressed[10] ) {
       			// Both keys of a direction are cleared, so one press moves one cell.
       			keyPressed[5] = false;
       			keyPressed[10] = false;
       			redrawSquadScreen = true;
       			cursorIndex++;
       			squadRingX += 42;
       			if ( squadRingX > 142 ) {
       				squadRingX = 9;
       				cursorIndex -= 4;
       			}
       		}
       		// down
       		if ( keyPressed[7] || keyPressed[11] ) {
       			keyPressed[7] = false;
       			keyPressed[11] = false;
       			redrawSquadScreen = true;
       			cursorIndex += 4;
       			squadRingY += 30;
       			// Down from row 1 wraps to row 0, e.g. index 5 + 4 - 8 = 1.
       			if ( squadRingY > 40 ) {
       				squadRingY = 9;
       				cursorIndex -= 8;
       			}
       		}
       		// left
       		if ( keyPressed[3] || keyPressed[9] ) {
       			keyPressed[3] = false;
       			keyPressed[9] = false;
       			redrawSquadScreen = true;
       			cursorIndex--;
       			squadRingX -= 42;
       			if ( squadRingX < 9 ) {
       				// Left from column 0 wraps to column 3, e.g. index 4 - 1 + 4 = 7.
       				squadRingX = 135;
       				cursorIndex += 4;
       			}
       		}
       		// up
       		if ( keyPressed[1] || keyPressed[8] ) {
       			keyPressed[1] = false;
       			keyPressed[8] = false;
       			redrawSquadScreen = true;
       			cursorIndex -= 4;
       			squadRingY -= 30;
       			if ( squadRingY < 9 ) {
       				// Up from row 0 wraps to row 1, e.g. index 2 - 4 + 8 = 6.
       				squadRingY = 39;
       				cursorIndex += 8;
       			}
       		}
       		// toggle selection of the soldier under the cursor
       		if ( keyPressed[4] || keyPressed[14] ) {
       			keyPressed[4] = false;
       			keyPressed[14] = false;
       			redrawSquadScreen = true;
       			selectedSoldier = soldiers[cursorIndex];
       			if ( selectedSoldier.inSquad == 0 ) {
       				// A soldier is added only while the squad has room and health is above 0.
       				// Deselecting is always allowed. squad keeps the pick order.
       				if ( squad.size() < squadSize && selectedSoldier.health > 0 ) {
       					selectedSoldier.inSquad = 1;
       					squad.addElement( selectedSoldier );
       					log( selectedSoldier.firstName + " " + selectedSoldier.lastName + " was selected" );
       				}
       			}
       			else {
       				selectedSoldier.inSquad = 0;
       				squad.removeElement( selectedSoldier );
       			}
       		}
       		// start the mission once the squad is full
       		if ( keyPressed[13] ) {
       			keyPressed[13] = false;
       			redrawSquadScreen = true;
       			// The mission starts only with exactly squadSize picks. squadState returns to 0 so
       			// the next visit to this screen draws everything.
       			if ( squad.size() == squadSize ) {
       				squadState = 0;
       				soldierCount = squad.size();
       				cursorIndex = 0;
       				log("b4 mission");
       				loadMission(missionNumber);
       				log("mission init");
       				// gameState changes only after loadMission returns, so the mission is fully
       				// set up first.
       				gameState = 29;
       			}
       		}
       } catch (Exception ex) {
		}
	}

    /**
     * Puts the cursor ring on the portrait of soldier index, so the ring drawn next marks the
     * soldier whose values are shown: four columns 42 px apart from x 9, two rows 30 px apart from
     * y 9.
     */
    private void prepareSoldierView(int index) {
        squadRingX = 9 + (index % 4) * 42;
        squadRingY = 9 + (index / 4) * 30;
    }

    // Loaders for missions 7 to 10, which read each map, set up the enemy guards and place
    // the buildings.


	// ======================================================================
    // MISSION 10
    // ======================================================================
	private void loadMission10(int sightRange) {
		// Loads mission 10: the map, 23 guards scaled by difficulty, the marked cells and 15
		// buildings. sightRange is the base for each guard's first scaled stat.
		String mapPath = "/Mission10.TXT";
		// The load result is only written to the log. The size fields below are copied from map
		// whatever loadMap returned.
		log(mapPath + ":" + map.loadMap(mapPath) + ".");
		// Copy after loadMap, so the fields hold this mission's size and not the previous one.
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;
		
		// 23 slots for indices 0 to 22. Adding a guard means raising this count.
		enemies = new Guard[23];
		// Every scaled stat below uses this value. Multiplying before dividing keeps precision in
		// int math.
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);
		
		// Each scaled stat is truncated. With percentage 75 and sightRange 50: 50*75/100 = 37,
		// 20*75/100 = 15 and 8*75/100 = 6. Below 13 percent, 8*percentage/100 becomes 0. The first
		// argument matches the array index.
		enemies[0] = new Guard(0, sightRange*percentage/100, 3, 8, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, sightRange*percentage/100, 5, 9, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, sightRange*percentage/100, 4, 10, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[3] = new Guard(3, sightRange*percentage/100, 3, 12, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[4] = new Guard(4, sightRange*percentage/100, 10, 7, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		// This bunker guard gets 16 instead of 8 in its last stat, so at 100 percent it has twice
		// the standing guards' value.
		enemies[5] = new Guard(5, sightRange*percentage/100, 10, 10, 12, "W", "Bunker", 20*percentage/100, 16*percentage/100);
		enemies[6] = new Guard(6, sightRange*percentage/100, 5, 13, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, sightRange*percentage/100, 12, 10, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, sightRange*percentage/100, 7, 15, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[9] = new Guard(9, sightRange*percentage/100, 37, 29, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, sightRange*percentage/100, 38, 27, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, sightRange*percentage/100, 38, 25, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[12] = new Guard(12, sightRange*percentage/100, 34, 27, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[13] = new Guard(13, sightRange*percentage/100, 34, 25, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[14] = new Guard(14, sightRange*percentage/100, 35, 23, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[15] = new Guard(15, sightRange*percentage/100, 31, 26, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[16] = new Guard(16, sightRange*percentage/100, 33, 21, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[17] = new Guard(17, sightRange*percentage/100, 14, 20, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[18] = new Guard(18, sightRange*percentage/100, 16, 14, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[19] = new Guard(19, sightRange*percentage/100, 26, 10, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[20] = new Guard(20, sightRange*percentage/100, 29, 13, 12, "E", "Patrol", 20*percentage/100, 8*percentage/100);	
		enemies[21] = new Guard(21, sightRange*percentage/100, 27, 21, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);	
		enemies[22] = new Guard(22, sightRange*percentage/100, 22, 26, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);	
		
		// Both arrays receive the same four cells here, a row at y 33 from x 7 to 10.
		startCells[0][0] = 7; startCells[0][1] = 33;
		startCells[1][0] = 8; startCells[1][1] = 33;
		startCells[2][0] = 9; startCells[2][1] = 33;
		startCells[3][0] = 10; startCells[3][1] = 33;
		
		evacCells[0][0] = 7; evacCells[0][1] = 33;
		evacCells[1][0] = 8; evacCells[1][1] = 33;
		evacCells[2][0] = 9; evacCells[2][1] = 33;
		evacCells[3][0] = 10; evacCells[3][1] = 33;
				
		// Settings ids run from 1 upward in insertion order. This mission's buildings are appended
		// after anything already in the vector.
		buildings.addElement(new Settings(1, 14, 8, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(2, 22, 8, 1, 1, "N", randomInRange(6,10), 0,0));		
		
		buildings.addElement(new Settings(3, 7, 8, 1, 1, "N", 11, 0,0));	
		
		buildings.addElement(new Settings(4, 8, 8, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(5, 13, 11, 1, 1, "N", 11, 0,0));
		
		buildings.addElement(new Settings(6, 8, 16, 1, 1, "N", randomInRange(6,10), 0,0));
		
		buildings.addElement(new Settings(7, 9, 16, 1, 1, "N", randomInRange(7,11), 0,0));
		
		buildings.addElement(new Settings(8, 32, 20, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(9, 33, 20, 1, 1, "N", 11, 0,0));
		
		buildings.addElement(new Settings(10, 19, 24, 1, 1, "N", randomInRange(6,10), 0,0));
				
		buildings.addElement(new Settings(11, 27, 26, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(12, 29, 29, 1, 1, "N", 11, 0,0));
		
		// This is the only building in this mission with a nonzero ninth argument.
		buildings.addElement(new Settings(13, 36, 37, 2, 3, "N", randomInRange(6,10), 0,randomInRange(6,10)));

		buildings.addElement(new Settings(14, 24, 21, 3, 2, "Y", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(15, 34, 24, 3, 2, "Y", randomInRange(7,11), 0,0));		
	}
    
	// =======================================================================
	// MISSION 9
	// =======================================================================
	private void loadMission9(int sightRange) {
		// Loads mission 9 in the same order as mission 10: map, then guards, then cells, then
		// buildings.
		String mapPath = "/Mission9.TXT";
		log(mapPath+":"+map.loadMap(mapPath)+".");
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;
		
		// 12 slots for indices 0 to 11.
		enemies = new Guard[12];
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);
		
		enemies[0] = new Guard(0, sightRange*percentage/100, 2, 7, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, sightRange*percentage/100, 7, 4, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, sightRange*percentage/100, 9, 4, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		// Bunker guards here use 12 in the last stat, between the standing value of 8 and mission
		// 10's 16. At 50 percent this gives 12*50/100 = 6.
		enemies[3] = new Guard(3, sightRange*percentage/100, 7, 6, 12, "N", "Bunker", 20*percentage/100, 12*percentage/100);
		enemies[4] = new Guard(4, sightRange*percentage/100, 9, 6, 12, "E", "Bunker", 20*percentage/100, 12*percentage/100);
		enemies[5] = new Guard(5, sightRange*percentage/100, 14, 4, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[6] = new Guard(6, sightRange*percentage/100, 22, 19, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, sightRange*percentage/100, 24, 13, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, sightRange*percentage/100, 23, 6, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[9] = new Guard(9, sightRange*percentage/100, 14, 12, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, sightRange*percentage/100, 8, 16, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, sightRange*percentage/100, 6, 19, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);

		startCells[0][0] = 12; startCells[0][1] = 24;
		startCells[1][0] = 13; startCells[1][1] = 24;
		startCells[2][0] = 14; startCells[2][1] = 24;
		startCells[3][0] = 15; startCells[3][1] = 24;

		evacCells[0][0] = 12; evacCells[0][1] = 24;
		evacCells[1][0] = 13; evacCells[1][1] = 24;
		evacCells[2][0] = 14; evacCells[2][1] = 24;
		evacCells[3][0] = 15; evacCells[3][1] = 24;

		buildings.addElement(new Settings(1, 10, 5, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(2, 21, 11, 1, 1, "N", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(3, 21, 18, 2, 1, "N", randomInRange(7,11), 0,0));

		buildings.addElement(new Settings(4, 3, 9, 2, 2, "N", 11, 0,0));
		buildings.addElement(new Settings(5, 5, 10, 2, 2, "N", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(6, 13, 8, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(7, 11, 11, 2, 2, "N", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(8, 16, 12, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(9, 12, 14, 2, 2, "N", randomInRange(7,11), 0,0));
		// Unlike the rest of this mission, this building has a random value in the eighth argument
		// and a fixed 11 in the seventh.
		buildings.addElement(new Settings(10, 16, 16, 2, 2, "N", 11,  randomInRange(6,10),0));
		buildings.addElement(new Settings(11, 25, 6, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(12, 26, 12, 2, 2, "N", 11, 0,0));

		buildings.addElement(new Settings(13, 6, 12, 3, 2, "Y", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(14, 19, 7, 3, 2, "N", randomInRange(7,11), 0,0));
	}
	
	// ======================================================================
	// MISSION 8
	// ======================================================================
	private void loadMission8(int sightRange) {
		// Loads mission 8. Its bunker guard also uses 12 in the last stat.
		String mapPath = "/Mission8.TXT";
		log(mapPath + ":" + map.loadMap(mapPath) + ".");
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;

		// 14 slots for indices 0 to 13.
		enemies = new Guard[14];
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);
		
		enemies[0] = new Guard(0, sightRange*percentage/100, 24, 10, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, sightRange*percentage/100, 2, 16, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, sightRange*percentage/100, 4, 17, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[3] = new Guard(3, sightRange*percentage/100, 1, 18, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[4] = new Guard(4, sightRange*percentage/100, 4, 19, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[5] = new Guard(5, sightRange*percentage/100, 9, 20, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[6] = new Guard(6, sightRange*percentage/100, 8, 22, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, sightRange*percentage/100, 12, 21, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, sightRange*percentage/100, 11, 22, 12, "S", "Bunker", 20*percentage/100, 12*percentage/100);
		enemies[9] = new Guard(9, sightRange*percentage/100, 19, 6, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, sightRange*percentage/100, 17, 17, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, sightRange*percentage/100, 26, 24, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[12] = new Guard(12, sightRange*percentage/100, 14, 30, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[13] = new Guard(13, sightRange*percentage/100, 32, 32, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);

		startCells[0][0] = 8; startCells[0][1] = 33;
		startCells[1][0] = 9; startCells[1][1] = 33;
		startCells[2][0] = 10; startCells[2][1] = 33;
		startCells[3][0] = 11; startCells[3][1] = 33;

		evacCells[0][0] = 8; evacCells[0][1] = 33;
		evacCells[1][0] = 9; evacCells[1][1] = 33;
		evacCells[2][0] = 10; evacCells[2][1] = 33;
		evacCells[3][0] = 11; evacCells[3][1] = 33;
				
		// Every building in this mission draws its seventh argument from randomInRange(9,11), a
		// narrower range than the other missions use.
		buildings.addElement(new Settings(1, 25, 11, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(2, 29, 10, 1, 1, "N", randomInRange(9,11), 0,0));

		// Every fifth building or so here also gets a fixed 11 in the eighth argument.
		buildings.addElement(new Settings(3, 32, 25, 1, 1, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(4, 26, 26, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(5, 14, 34, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(6, 5, 26, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(7, 7, 19, 1, 1, "N", randomInRange(9,11), 11,0));

		buildings.addElement(new Settings(8, 6, 10, 2, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(9, 29, 17, 2, 1, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(10, 30, 21, 2, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(11, 28, 28, 2, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(12, 26, 29, 2, 1, "N", randomInRange(9,11), 0,0));

		buildings.addElement(new Settings(13, 16, 13, 3, 2, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(14, 21, 15, 3, 2, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(15, 19, 19, 3, 2, "Y", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(16, 17, 24, 3, 2, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(17, 22, 24, 3, 2, "N", randomInRange(9,11), 11,0));

		buildings.addElement(new Settings(18, 11, 13, 3, 3, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(19, 12, 26, 3, 3, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(20, 17, 28, 3, 3, "N", randomInRange(9,11), 0,0));
	}	
	
	// ======================================================================
	// MISSION 7
	// ======================================================================
	private void loadMission7(int sightRange) {
		// Loads mission 7. It has no bunker guards.
		String mapPath = "/Mission7.TXT";
		log(mapPath + ":" + map.loadMap(mapPath) + ".");
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;

		// 18 slots for indices 0 to 17.
		enemies = new Guard[18];
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);		
				
		enemies[0] = new Guard(0, sightRange*percentage/100, 4, 8, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, sightRange*percentage/100, 4, 7, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, sightRange*percentage/100, 6, 6, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[3] = new Guard(3, sightRange*percentage/100, 5, 11, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[4] = new Guard(4, sightRange*percentage/100, 7, 9, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[5] = new Guard(5, sightRange*percentage/100, 12, 7, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[6] = new Guard(6, sightRange*percentage/100, 15, 5, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, sightRange*percentage/100, 9, 14, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, sightRange*percentage/100, 17, 8, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[9] = new Guard(9, sightRange*percentage/100, 26, 8, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, sightRange*percentage/100, 7, 20, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, sightRange*percentage/100, 14, 13, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[12] = new Guard(12, sightRange*percentage/100, 11, 22, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[13] = new Guard(13, sightRange*percentage/100, 15, 23, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[14] = new Guard(14, sightRange*percentage/100, 25, 18, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[15] = new Guard(15, sightRange*percentage/100, 34, 14, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[16] = new Guard(16, sightRange*percentage/100, 23, 27, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[17] = new Guard(17, sightRange*percentage/100, 33, 23, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);

		// Unlike the other missions, the two arrays get different cells here. startCells forms an L
		// from (5,33) to (7,34), and evacCells runs along y 34 from x 15 to 18.
		startCells[0][0] = 5; startCells[0][1] = 33;
		startCells[1][0] = 5; startCells[1][1] = 34;
		startCells[2][0] = 6; startCells[2][1] = 34;
		startCells[3][0] = 7; startCells[3][1] = 34;

		evacCells[0][0] = 15; evacCells[0][1] = 34;
		evacCells[1][0] = 16; evacCells[1][1] = 34;
		evacCells[2][0] = 17; evacCells[2][1] = 34;
		evacCells[3][0] = 18; evacCells[3][1] = 34;
		
		
		// Several buildings here put the random value in the eighth argument and 0 in the seventh,
		// the reverse of most other missions.
		buildings.addElement(new Settings(1, 13, 8, 1, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(2, 6, 11, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(3, 18, 11, 1, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(4, 33, 13, 1, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(5, 27, 25, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(6, 26, 32, 1, 1, "N", 0, randomInRange(7,11),0));

		buildings.addElement(new Settings(7, 21, 8, 2, 1, "N", 0, 0,randomInRange(7,11)));
		buildings.addElement(new Settings(8, 24, 10, 2, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(9, 28, 8, 2, 1, "Y", randomInRange(7,11), 0,0));
		// This is the only building in these missions with random values in both the seventh and
		// eighth arguments.
		buildings.addElement(new Settings(10, 25, 6, 2, 2, "Y", randomInRange(7,11), randomInRange(7,11),0));				
		buildings.addElement(new Settings(11, 7, 16, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(12, 13, 18, 2, 2, "N", randomInRange(7,11), 0,0));

		buildings.addElement(new Settings(13, 11, 15, 3, 2, "N", randomInRange(7,11), 0,0));		
	}

    // Mission loaders for missions 3 to 6: each loads its map, places the guards, sets two groups
    // of map cells and adds the buildings.


    private void loadMission3(int sightRange)
    {
        String mapName = "/Mission3.TXT";
        // The load result is only logged, and setup continues whatever it returns.
        String loaded = map.loadMap(mapName);
        log(mapName + ":" + loaded + ".");
        // Width and height are read after loading, so they reflect the new map. They are static,
        // so every screen sees the same values.
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 9;
        // A fresh array replaces the previous mission's guards, so none carry over.
        enemies = new Guard[guards];
        int percentage = getDifficultyPercent();
        log("DIFFICULTY:" +percentage);
        int[] guardsX = { 6, 10, 4, 21, 3, 15, 23, 8, 18 };
        int[] guardsY = { 6, 7, 15, 5, 10, 13, 19, 20, 24 };
        // The three standing guards share 12 as their health, and the six patrolling guards share
        // 16.
        int[] guardsHealth = { 12, 12, 12, 16, 16, 16, 16, 16, 16 };
        String[] guardsFacing = { "N", "N", "N", "N", "E", "W", "S", "W", "S" };
        String[] guardsMode = { "Stand", "Stand", "Stand", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol" };
        // The loop reads index i from all five guard arrays, so each must hold at least guards
        // entries or it throws ArrayIndexOutOfBoundsException. Guard ids are the array indices 0
        // to guards-1.
        for (int i = 0; i < guards; i++) {
            if (i < 3) {
                // Multiplying before dividing keeps integer precision. At percentage 75 and
                // sightRange 40 the second value is 40*75/100 = 30, and the last two are
                // 20*75/100 = 15 and 12*75/100 = 9. Below percentage 5 the 20-based value rounds
                // down to 0, and below 9 the 12-based one does.
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 12 * percentage / 100);
            } else {
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 12 * percentage / 100);
            }
        }

        // Only rows 0 to 3 of startCells are written. Rows 4 to 7 keep whatever they held before,
        // since no loader here touches them. In this mission the first value runs 8 to 11 while
        // the second stays 24.
        startCells[0][0] = 8;
        startCells[0][1] = 24;
        startCells[1][0] = 9;
        startCells[1][1] = 24;
        startCells[2][0] = 10;
        startCells[2][1] = 24;
        startCells[3][0] = 11;
        startCells[3][1] = 24;

        // All four evacCells rows are rewritten, so no pair carries over from an earlier
        // mission. Here the first value runs 8 to 11 with the second fixed at 4.
        evacCells[0][0] = 8;
        evacCells[0][1] = 4;
        evacCells[1][0] = 9;
        evacCells[1][1] = 4;
        evacCells[2][0] = 10;
        evacCells[2][1] = 4;
        evacCells[3][0] = 11;
        evacCells[3][1] = 4;

        // Buildings are only appended here and never cleared, so the vector must already exist and
        // be emptied before a loader runs. Otherwise entries from an earlier mission stay in the
        // list. Each randomInRange call is a separate draw, so two buildings given the same range
        // can still get different values.
        buildings.addElement(new Settings(1, 13, 2, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(2, 2, 3, 1, 1, "N", randomInRange(7, 11), randomInRange(2, 3), 0));
        buildings.addElement(new Settings(3, 25, 4, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(4, 1, 18, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(5, 28, 22, 1, 1, "N", randomInRange(7, 11), randomInRange(2, 3), 0));
        buildings.addElement(new Settings(6, 27, 25, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(7, 5, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(8, 17, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
    }

    private void loadMission4(int sightRange) {
        String mapName = "/Mission4.TXT";
        String loaded = map.loadMap(mapName);
        log(mapName + ":" + loaded + ".");
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 9;
        enemies = new Guard[guards];
        int percentage = getDifficultyPercent();
        log("DIFFICULTY:" +percentage);
        int[] guardsX = { 24, 28, 11, 6, 6, 6, 17, 21, 35 };
        int[] guardsY = { 2, 2, 6, 7, 10, 13, 21, 10, 12 };
        // Every guard in this mission uses 12 as its health.
        int[] guardsHealth = { 12, 12, 12, 12, 12, 12, 12, 12, 12 };
        String[] guardsFacing = { "N", "N", "N", "N", "E", "W", "S", "W", "S" };
        String[] guardsMode = { "Stand", "Stand", "Stand", "Bunker", "Stand", "Stand", "Stand", "Patrol", "Patrol" };
        for (int i = 0; i < guards; i++) {
            // Only the last value depends on the role. At percentage 50 a bunker guard gets
            // 12*50/100 = 6 and any other guard gets 8*50/100 = 4.
            if (guardsMode[i].equals("Bunker")) {
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 12 * percentage / 100); // bunker guards get the higher last value
            } else {
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 8 * percentage / 100);
            }
        }
        // The first value runs 27 to 30 with 24. Unlike mission 3, evacCells uses a different run,
        // 39 to 42 with 5.
        startCells[0][0] = 27;
        startCells[0][1] = 24;
        startCells[1][0] = 28;
        startCells[1][1] = 24;
        startCells[2][0] = 29;
        startCells[2][1] = 24;
        startCells[3][0] = 30;
        startCells[3][1] = 24;
        evacCells[0][0] = 39;
        evacCells[0][1] = 5;
        evacCells[1][0] = 40;
        evacCells[1][1] = 5;
        evacCells[2][0] = 41;
        evacCells[2][1] = 5;
        evacCells[3][0] = 42;
        evacCells[3][1] = 5;
        // These are appended to whatever buildings already holds, like every loader's list.
        buildings.addElement(new Settings(1, 0, 8, 1, 1, "N", randomInRange(2, 3), 0, 0));
        buildings.addElement(new Settings(2, 5, 8, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(3, 0, 11, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(4, 5, 11, 1, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(5, 7, 5, 1, 1, "N", randomInRange(2, 3), 0, 0));
        buildings.addElement(new Settings(6, 7, 14, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(7, 27, 2, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(8, 29, 3, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(9, 34, 4, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(10, 22, 26, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(11, 20, 26, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(12, 6, 27, 1, 1, "N", 8, 0, 0));
        buildings.addElement(new Settings(13, 13, 28, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(14, 12, 8, 2, 3, "Y", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(15, 17, 7, 3, 2, "N", 11, 0, 0));
        buildings.addElement(new Settings(16, 22, 7, 2, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(17, 24, 10, 3, 2, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(18, 19, 13, 3, 2, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(19, 20, 17, 3, 2, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(20, 29, 12, 2, 2, "N", 11, 11, 0));
        buildings.addElement(new Settings(21, 10, 18, 4, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(22, 4, 22, 3, 2, "N", randomInRange(7, 11), 0, 0));
    }

    private void loadMission5(int sightRange) {
        String mapName = "/Mission5.TXT";
        String loaded = map.loadMap(mapName);
        log(mapName + ":" + loaded + ".");
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 18;
        enemies = new Guard[guards];
        int percentage = getDifficultyPercent();
        log("DIFFICULTY:" +percentage);
        int[] guardsX = { 5, 8, 5, 8, 11, 31, 8, 11, 6, 14, 31, 8, 12, 22, 29, 6, 16, 9 };
        int[] guardsY = { 7, 7, 11, 22, 22, 21, 26, 26, 28, 28, 29, 33, 9, 8, 14, 16, 17, 30 };
        int[] guardsHealth = { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
        String[] guardsFacing = { "N", "N", "N", "N", "E", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W" };
        String[] guardsMode = { "Bunker", "Stand", "Stand", "Bunker", "Stand", "Stand", "Stand", "Patrol", "Bunker", "Stand", "Stand", "Patrol", "Patrol", "Stand", "Stand", "Patrol", "Stand", "Patrol" };
        for (int i = 0; i < guards; i++) {
            if (guardsMode[i].equals("Bunker")) {
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 12 * percentage / 100); // bunker guards get the higher last value
            } else {
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 8 * percentage / 100);
            }
        }
        // Here both groups name the same four pairs, 19 to 22 with 30.
        startCells[0][0] = 19;
        startCells[0][1] = 30;
        startCells[1][0] = 20;
        startCells[1][1] = 30;
        startCells[2][0] = 21;
        startCells[2][1] = 30;
        startCells[3][0] = 22;
        startCells[3][1] = 30;
        evacCells[0][0] = 19;
        evacCells[0][1] = 30;
        evacCells[1][0] = 20;
        evacCells[1][1] = 30;
        evacCells[2][0] = 21;
        evacCells[2][1] = 30;
        evacCells[3][0] = 22;
        evacCells[3][1] = 30;
        buildings.addElement(new Settings(1, 10, 6, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(2, 27, 5, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(3, 18, 10, 1, 1, "N", 11, 11, 0));
        buildings.addElement(new Settings(4, 7, 18, 1, 1, "N", randomInRange(2, 3), 0, 0));
        buildings.addElement(new Settings(5, 12, 18, 1, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(6, 8, 23, 1, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(7, 11, 23, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(8, 6, 26, 1, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(9, 13, 26, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(10, 8, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(11, 11, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(12, 11, 32, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(13, 15, 31, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(14, 31, 22, 1, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(15, 31, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(16, 13, 6, 3, 2, "Y", 7, 0, 0));
        buildings.addElement(new Settings(17, 18, 6, 3, 2, "Y", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(18, 23, 6, 2, 2, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        buildings.addElement(new Settings(19, 8, 10, 3, 2, "Y", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(20, 13, 10, 3, 2, "Y", 8, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(21, 23, 10, 3, 2, "Y", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(22, 9, 14, 2, 2, "N", 11, 11, 0));
        buildings.addElement(new Settings(23, 13, 14, 3, 2, "Y", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(24, 18, 14, 3, 2, "Y", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(25, 24, 14, 2, 1, "N", 0, 11, 0));
        buildings.addElement(new Settings(26, 23, 15, 2, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(27, 18, 20, 2, 2, "N", 11, 0, 11));
        buildings.addElement(new Settings(28, 29, 9, 2, 2, "N", 0, randomInRange(7, 11), 0));
    }

    private void loadMission6(int sightRange) {
        String mapName = "/Mission6.TXT";
        String loaded = map.loadMap(mapName);
        log(mapName +":" + loaded +".");
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 18;
        enemies = new Guard[guards];
        int percentage = getDifficultyPercent();
        log("DIFFICULTY:" +percentage);
        int[] guardsX = { 4, 5, 6, 5, 7, 12, 15, 9, 17, 26, 7, 14, 11, 15, 25, 34, 23, 33 };
        int[] guardsY = { 8, 7, 6, 11, 9, 7, 5, 14, 8, 8, 20, 13, 22, 23, 18, 14, 27, 23 };
        int[] guardsHealth = { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
        String[] guardsFacing = { "N", "N", "N", "N", "E", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W" };
        String[] guardsMode = { "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol" };
        for (int i = 0; i < guards; i++) {
            if (i < 3) {
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 8 * percentage / 100);
            } else {
                enemies[i] = new Guard(i, (sightRange * percentage / 100), guardsX[i], guardsY[i], guardsHealth[i], guardsFacing[i], guardsMode[i], 20 * percentage / 100, 8 * percentage / 100);
            }
        }
        // Here the four pairs form a 2 by 2 block, 6 and 7 by 33 and 34. The evacCells are instead
        // a row of four, 10 to 13 with 33.
        startCells[0][0] = 6;
        startCells[0][1] = 33;
        startCells[1][0] = 7;
        startCells[1][1] = 33;
        startCells[2][0] = 6;
        startCells[2][1] = 34;
        startCells[3][0] = 7;
        startCells[3][1] = 34;
        evacCells[0][0] = 10;
        evacCells[0][1] = 33;
        evacCells[1][0] = 11;
        evacCells[1][1] = 33;
        evacCells[2][0] = 12;
        evacCells[2][1] = 33;
        evacCells[3][0] = 13;
        evacCells[3][1] = 33;
        buildings.addElement(new Settings(1, 29, 8, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(2, 22, 9, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(3, 6, 10, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(4, 11, 10, 1, 1, "N", randomInRange(5, 6), 0, 0));
        buildings.addElement(new Settings(5, 23, 10, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(6, 25, 10, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(7, 28, 10, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(8, 11, 13, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(9, 5, 14, 2, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(10, 8, 15, 3, 2, "N", 11, randomInRange(5, 6), 0));
        buildings.addElement(new Settings(11, 8, 20, 4, 1, "Y", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(12, 7, 21, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(13, 11, 21, 2, 2, "Y", randomInRange(5, 6), 0, 0));
        buildings.addElement(new Settings(14, 23, 22, 1, 1, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        buildings.addElement(new Settings(15, 13, 21, 1, 1, "N", randomInRange(5, 6), 0, 0));
        buildings.addElement(new Settings(16, 17, 23, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(17, 20, 23, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(18, 17, 25, 2, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(19, 13, 26, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(20, 24, 26, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(21, 18, 27, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(22, 21, 27, 1, 1, "N", randomInRange(7, 11), 0, 0));
    }

    private void loadMission2(int sightRange) {
        final String fileName = "/Mission2.TXT";
        // The load result is only logged, so a failed load still continues with whatever size the
        // map reports.
        final String result = this.map.loadMap(fileName);
        this.log(fileName + ":" + result + ".");
        mapWidth = this.map.mapWidth;
        mapHeight = this.map.mapHeight;
        // The enemy array is replaced on every load with exactly 12 guards whose ids match their
        // indices.
        enemies = new Guard[12];
        final int percentage = GameScreen.getDifficultyPercent();
        this.log("DIFFICULTY:" + percentage);
        // Guard sight range and combat values scale by the difficulty percent, e.g. sightRange 80
        // at 125 gives a sight range of 100, and 20 and 8 become 25 and 10.
        final int scaledSight = ((sightRange * percentage) / (100));
        enemies[0] = new Guard(0, scaledSight, 5, 12, 8, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[1] = new Guard(1, scaledSight, 1, 14, 8, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[2] = new Guard(2, scaledSight, 3, 16, 8, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[3] = new Guard(3, scaledSight, 1, 18, 8, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        // This guard gets twice the sight range and larger base values, e.g. at 125 its 30 and 12
        // become 37 and 15.
        enemies[4] = new Guard(4, scaledSight << 1, 5, 20, 12, "S", "Stand", ((30 * percentage) / (100)), ((12 * percentage) / (100)));
        enemies[5] = new Guard(5, scaledSight, 1, 26, 8, "E", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[6] = new Guard(6, scaledSight, 15, 18, 8, "W", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[7] = new Guard(7, scaledSight, 19, 23, 8, "S", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[8] = new Guard(8, scaledSight, 15, 30, 8, "W", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[9] = new Guard(9, scaledSight, 5, 24, 10, "S", "Patrol", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[10] = new Guard(10, scaledSight, 17, 7, 11, "S", "Patrol", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[11] = new Guard(11, scaledSight, 28, 8, 10, "E", "Patrol", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        // startCells and evacCells are static, so these writes are shared by every instance; only
        // rows 0 to 3 of startCells are set, and rows 4 to 7 keep earlier values.
        this.startCells[0][0] = 30;
        this.startCells[0][1] = 33;
        this.startCells[1][0] = 31;
        this.startCells[1][1] = 33;
        this.startCells[2][0] = 32;
        this.startCells[2][1] = 33;
        this.startCells[3][0] = 33;
        this.startCells[3][1] = 33;
        this.evacCells[0][0] = 30;
        this.evacCells[0][1] = 33;
        this.evacCells[1][0] = 31;
        this.evacCells[1][1] = 33;
        this.evacCells[2][0] = 32;
        this.evacCells[2][1] = 33;
        this.evacCells[3][0] = 33;
        this.evacCells[3][1] = 33;
        // Entries are appended and the Vector is not cleared here, so buildings must be non-null
        // and any entries already in it stay.
        this.buildings.addElement(new Settings(1, 0, 8, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(2, 2, 9, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(3, 0, 10, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(4, 2, 12, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(5, 3, 13, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(6, 7, 13, 1, 1, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(7, 2, 14, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(8, 8, 14, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(9, 4, 15, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(10, 5, 15, 3, 2, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(11, 11, 16, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(12, 0, 17, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(13, 3, 18, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(14, 8, 18, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(15, 12, 18, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(16, 3, 20, 1, 1, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(17, 12, 20, 3, 2, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(18, 2, 21, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(19, 6, 21, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(20, 1, 22, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(21, 22, 22, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(22, 25, 22, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(23, 21, 23, 3, 2, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(24, 0, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(25, 2, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(26, 14, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(27, 18, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(28, 0, 25, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(29, 10, 25, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(30, 2, 27, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(31, 4, 28, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(32, 6, 28, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(33, 14, 28, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(34, 2, 30, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(35, 11, 30, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(36, 2, 32, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(37, 3, 33, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(38, 0, 34, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(39, 3, 37, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(40, 0, 38, 1, 1, "N", randomInRange(7, 11), 0, 0));


    }

    private void loadMission1(final int sightRange) {
        final String fileName = "/Mission1.TXT";
        // The load result is only logged, so a failed load still continues with whatever size the
        // map reports.
        final String result = this.map.loadMap(fileName);
        this.log(fileName + ":" + result + ".");
        mapWidth = this.map.mapWidth;
        mapHeight = this.map.mapHeight;
        // The enemy array is replaced on every load with exactly 12 guards whose ids match their
        // indices.
        enemies = new Guard[12];
        final int percentage = GameScreen.getDifficultyPercent();
        this.log("DIFFICULTY:" + percentage);
        // Guard sight range and both combat values scale by the difficulty percent, e.g.
        // sightRange 80 at 125 gives a sight range of 100, 20 becomes 25 and 8 becomes 10; at 150
        // they are 120, 30 and 12.
        final int scaledSight = ((sightRange * percentage) / (100));
        enemies[0] = new Guard(0, scaledSight, 7, 4, 6, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[1] = new Guard(1, scaledSight, 9, 4, 6, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[2] = new Guard(2, scaledSight, 7, 6, 6, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[3] = new Guard(3, scaledSight, 9, 6, 6, "N", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[4] = new Guard(4, scaledSight, 7, 7, 6, "S", "Patrol", ((20 * percentage) / (100)), ((8 * percentage) / (100)));

        enemies[5] = new Guard(5, scaledSight, 4, 7, 6, "E", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));

        enemies[6] = new Guard(6, scaledSight, 4, 10, 6, "W", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[7] = new Guard(7, scaledSight, 4, 15, 6, "S", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[8] = new Guard(8, scaledSight, 19, 18, 6, "W", "Patrol", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[9] = new Guard(9, scaledSight, 24, 16, 6, "S", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[10] = new Guard(10, scaledSight, 25, 13, 6, "S", "Stand", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        enemies[11] = new Guard(11, scaledSight, 23, 5, 6, "E", "Patrol", ((20 * percentage) / (100)), ((8 * percentage) / (100)));
        // startCells and evacCells are static and shared; only rows 0 to 3 of startCells are
        // written, and rows 4 to 7 keep earlier values.
        this.startCells[0][0] = 5;
        this.startCells[0][1] = 23;

        this.startCells[1][0] = 6;
        this.startCells[1][1] = 23;

        this.startCells[2][0] = 5;
        this.startCells[2][1] = 24;

        this.startCells[3][0] = 6;
        this.startCells[3][1] = 24;
        this.evacCells[0][0] = 5;
        this.evacCells[0][1] = 23;

        this.evacCells[1][0] = 6;
        this.evacCells[1][1] = 23;

        this.evacCells[2][0] = 5;
        this.evacCells[2][1] = 24;

        this.evacCells[3][0] = 6;
        this.evacCells[3][1] = 24;
        // Entries are appended and the Vector is not cleared here, so buildings must be non-null
        // and any entries already in it stay.
        this.buildings.addElement(new Settings(1, 16, 16, 2, 1, "Y", 0, 11, 2));
        this.buildings.addElement(new Settings(2, 11, 12, 2, 1, "Y", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(3, 19, 11, 2, 1, "Y", 0, 4, 0));
        this.buildings.addElement(new Settings(4, 19, 7, 2, 1, "Y", 0, 9, 0));

        this.buildings.addElement(new Settings(5, 25, 6, 2, 2, "N", 0, 11, 11));
        this.buildings.addElement(new Settings(6, 26, 12, 2, 2, "N",
                11, 2, 0));

        this.buildings.addElement(new Settings(7, 0, 8, 3, 2, "N", 11, 0, 11));


    }

    private void chooseLeader() {
        byte highestRank = 0;
        int leaderIndex = 0;
        int leadership = 0;
        final int rankCount = rankNames.length;
        // Later ranks overwrite earlier matches, so the highest living rank wins
        for (int rank = 0; rank < rankCount; rank++) {
            final int soldierCount = GameScreen.soldierCount;
            for (int j = 0; j < soldierCount; j++) {
                this.selectedSoldier = (Soldier) squad.elementAt(j);
                // Within one rank pass, the break keeps the first living soldier in list order,
                // and a soldier with health 0 is never picked.
                if ((this.selectedSoldier.rank == rank) && (this.selectedSoldier.health > 0)) {
                    highestRank = this.selectedSoldier.rank;
                    leaderIndex = j;
                    break;
                }

            }
        }
        // If no living soldier matched any pass, leaderIndex is still 0, so soldier 0 becomes
        // leader and the log shows rankNames[0]; selectedSoldier is left pointing at the leader.
        this.selectedSoldier = (Soldier) squad.elementAt(leaderIndex);
        leadership = this.selectedSoldier.leadership[0];
        this.log(String.valueOf(this.selectedSoldier.lastName) + " IS THE HIGHEST RANK:" + (rankNames[highestRank] + "," + leaderIndex + ",LEADERSHIP:" + (leadership)));
        leaderId = this.selectedSoldier.portrait;
        this.log(String.valueOf(String.valueOf(this.selectedSoldier.lastName)) + " WILL BE THE LEADER WITH ID " + (leaderId));
        // Stat modifier depends on the leader's leadership band
        final int mod;
        if (leadership >= 0 && leadership < 20) {
            mod = 105;
        } else if (leadership >= 20 && leadership < 40) {
            mod = 110;
        } else if (leadership >= 40 && leadership < 60) {
            mod = 115;
        } else {
            mod = 120;
        }
        // Mod is a percentage applied in scaleStats, e.g. 115 turns a base of 40 into 46.
        this.scaleStats(mod);
        this.log("MOD:" + mod);
    }

    private void scaleStats(final int mod) {
        final int soldierCount = GameScreen.soldierCount;
        for (int j = 0; j < soldierCount; j++) {
            // This overwrites the selectedSoldier field, so after the loop it refers to the last
            // soldier in the list, not the leader.
            this.selectedSoldier = (Soldier) squad.elementAt(j);
            this.log(this.selectedSoldier.tactics[0] + "," + this.selectedSoldier.smallArms[0] + "," + this.selectedSoldier.firstAid[0] + "," +
                    this.selectedSoldier.visionRange[0]);
            // Slot 1 is always recomputed from base slot 0, so repeated calls do not compound;
            // integer division truncates, e.g. base 33 at mod 105 gives 3465 / 100 = 34.
            this.selectedSoldier.tactics[1] = (this.selectedSoldier.tactics[0] * mod / 100);
            this.selectedSoldier.smallArms[1] = (this.selectedSoldier.smallArms[0] * mod / 100);
            this.selectedSoldier.firstAid[1] = (this.selectedSoldier.firstAid[0] * mod / 100);
            this.selectedSoldier.visionRange[1] = (this.selectedSoldier.visionRange[0] * mod / 100);
            this.log(this.selectedSoldier.tactics[1] + "," + this.selectedSoldier.smallArms[1] + "," + this.selectedSoldier.firstAid[1] + "," +
                    this.selectedSoldier.visionRange[1]);
            this.log("----------------------");

        }
    }

    /**
     * Only 0 and 1 are mapped explicitly; any other value falls to 150. The default difficultyLevel
     * of 1 gives 125.
     */
    private static int getDifficultyPercent() {
        int percentage = 0;
        if (difficultyLevel == 0) {
            percentage = 100;
        } else if (difficultyLevel == 1) {
            percentage = 125;
        } else {
            percentage = 150;
        }
        return percentage;
    }

    private void drawCommandMenu(final Graphics g) {
        // Any exception aborts the rest of the frame, including the key handling below it, so
        // unhandled flags stay set until the next call.
        try {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the menu is centred on screen and raised
            // by 16 pixels.
            g.drawImage(this.commandMenuImage, centerX - (this.commandMenuImage.getWidth() >> 1), centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 20);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Slot 5 toggles stance, so its label shows STAND when pose is 3 and PRONE when
            // pose is 1.
            if ((menuSelection == 5) && (selectedSoldier.pose == 3)) {
                this.drawSmallText(menuLabels[6], 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);
            } else if ((menuSelection == 5) && (selectedSoldier.pose == 1)) {
                this.drawSmallText(menuLabels[menuSelection], 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);
            } else if ((menuSelection == 2) && ((selectedSoldier.commandUsed))) {
                this.drawSmallText("COMMAND USED UP", 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);
            } else if ((menuSelection == 2) && (selectedSoldier.rank != 9) && (selectedSoldier.rank != 12)) {
                this.drawSmallText(menuLabels[7], 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);
            } else {
                this.drawSmallText(menuLabels[menuSelection], 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);

            }
            // The icon sheet is drawn through a 26 by 32 clip over the selected cell, shifted so
            // that only the wanted frame shows.
            switch (menuSelection) {
                case 0:
                    g.setClip(42, centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, 42, centerY - (this.commandMenuImage.getHeight() >> 1) - 9, 20);
                    break;
                case 1:
                    g.setClip(75, centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, 50, centerY - (this.commandMenuImage.getHeight() >> 1) - 9, 20);
                    break;
                case 2:
                    g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, 56, centerY - (this.commandMenuImage.getHeight() >> 1) - 9, 20);
                    break;
                case 3:
                    g.setClip(42, centerY - (this.commandMenuImage.getHeight() >> 1) + 21, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -37, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    break;
                case 4:
                    g.setClip(75, centerY - (this.commandMenuImage.getHeight() >> 1) + 21, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -30, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    break;
                case 5:
                    g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) + 21, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -24, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    break;
            }
            // In pose 3 an overlay frame is drawn on slot 5, and the clip is then reset to the
            // full 176 by 208 screen.
            switch (selectedSoldier.pose) {
                case 3:
                    g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -74, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    g.setClip(0, 0, 176, 208);
            }
            if ((menuSelection == 5) && (selectedSoldier.pose == 3)) {
                g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 26, 32);
                g.drawImage(this.commandMenuIconsImage, -48, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
            }

            // The menu is a 3 by 2 grid where selection = column + 3 * row, and menuOffsetX steps
            // by 33 and menuOffsetY by 32. Each move is undone at the edge, so selection stays
            // within 0 to 5 as long as the offsets and selection start in step. Flags are cleared
            // when handled, so one press moves one cell.
            if ((keyPressed[5]) || (keyPressed[10])) {
                keyPressed[5] = false;
                keyPressed[10] = false;
                menuSelection += 1;
                menuOffsetX += 33;
                if (menuOffsetX >= 99) {
                    menuOffsetX = 66;
                    menuSelection -= 1;
                }
            }
            if ((keyPressed[7]) || (keyPressed[11])) {
                keyPressed[7] = false;
                keyPressed[11] = false;
                menuSelection += 3;
                menuOffsetY += 32;
                if (menuOffsetY == 64) {
                    menuOffsetY = 32;
                    menuSelection -= 3;
                }
            }
            if ((keyPressed[3]) || (keyPressed[9])) {
                keyPressed[3] = false;
                keyPressed[9] = false;
                menuOffsetX -= 33;
                menuSelection -= 1;
                if (menuOffsetX <= -33) {
                    menuOffsetX = 0;
                    menuSelection += 1;
                }
            }
            if ((keyPressed[1]) || (keyPressed[8])) {
                keyPressed[1] = false;
                keyPressed[8] = false;
                menuSelection -= 3;
                menuOffsetY -= 32;
                if (menuOffsetY == -32) {
                    menuOffsetY = 0;
                    menuSelection += 3;
                }
            }
            // Key 14 or 4 confirms the current cell; the flags are cleared so one press fires one
            // action.
            switch (menuSelection) {
                case 0:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;


                        gameState = 35;
                        break;
                    }
                    break;
                case 1:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;


                        gameState = 50;
                        break;
                    }
                    break;
                case 2:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;

                        // The cursor is reset even when no state change follows.
                        gridCursorX = 0;
                        gridCursorY = 0;
                        // Only a live soldier with rank 9 or 12 whose command is not yet used
                        // changes state; otherwise the press is consumed and gameState stays as it
                        // was.
                        if ((selectedSoldier.rank == 9) && (!selectedSoldier.commandUsed) && (selectedSoldier.health > 0)) {
                            gameState = 43;
                        } else if ((selectedSoldier.rank == 12) && (!selectedSoldier.commandUsed) && (selectedSoldier.health > 0)) {
                            gameState = 44;
                        }

                        break;
                    }
                    break;
                case 3:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;
                        gameState = 24;
                        break;
                    }
                    break;
                case 4:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;
                        System.gc();
                        gameState = 25;
                        break;
                    }
                    break;
                case 5:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;
                        // This acts on the soldier at selectedSoldierIndex, which need not be the
                        // selectedSoldier used for the label above. Only poses 1 and 3 swap; any
                        // other pose is left as it is.
                        final Soldier soldier = (Soldier) squad.elementAt(selectedSoldierIndex);
                        switch (soldier.pose) {
                            case 1:
                                soldier.pose = 3;
                                break;
                            case 3:
                                soldier.pose = 1;

                                break;
                            default:
                                break;
                        }
                        gameState = 24;
                        break;
                    }
                    break;
            }

        } catch (final Exception e) {
            // Drawing errors are ignored
        }

    }

	private Image germanBunkerImage;

	private void drawAirstrikeTarget(final Graphics graphics)
	{
		Graphics g = graphics;
		// mapWidth must be nonzero. Example: a 20-tile map gives 8-pixel blocks, 160 pixels in
		// all.
		int widthHeightBlock = 160 / mapWidth;

		g.setColor(189, 137, 13);
		g.fillRect(0, 0, 176, 208);
		// Centers the minimap: with centerX 88, width 20 and block 8, the left edge is 88 - 80 =
		// 8.
		int offsetX = centerX - (mapWidth * widthHeightBlock >> 1);
		int offsetY = centerY - (mapHeight * widthHeightBlock >> 1) - 0;
		drawSmallText("AIRSTRIKE AGAINST BUILDINGS", centerX - 70, 3, g);
		drawSmallText("*-CLOSE    5-FIRE     1 PER MISSION", 2, 200, g);

		for (int m = 0; m < mapHeight; m++)
			for (int k = 0; k < mapWidth; k++) {
				if (map.tiles[m][k] >= 36)
					g.setColor(16777215);
				else if (map.tiles[m][k] == 0)
					g.setColor(16776960);
				else
					g.setColor(0);

				g.fillRect(k * widthHeightBlock + offsetX, m * widthHeightBlock + offsetY, widthHeightBlock, widthHeightBlock);
			}
		int l;
		for (l = 0; l < buildings.size(); l++)
		{
			Settings location = (Settings)buildings.elementAt(l);
			if (location.objective)
				g.setColor(16711680);
			else
				g.setColor(16711830);
			int endX = location.x + location.width;
			int endY = location.y + location.height;
			for (int m = location.x; m < endX; m++)
				for (int k = location.y; k < endY; k++)
					g.fillRect(m * widthHeightBlock + offsetX, k * widthHeightBlock + offsetY, widthHeightBlock, widthHeightBlock);
		}
		// grid of 5x5 tile squares
		g.setColor(453632);
		// Rounds up, so a 23-tile map gets 5 columns of squares and the last one reaches past the
		// map edge.
		int gridColumns = mapWidth / 5;
		if (mapWidth % 5 != 0)
			gridColumns++;
		int gridRows = mapHeight / 5;
		if (mapHeight % 5 != 0)
			gridRows++;
		for (l = 0; l < gridRows; l++)
			for (int m = 0; m < gridColumns; m++)
				g.drawRect(m * widthHeightBlock * 5 + offsetX, l * widthHeightBlock * 5 + offsetY, widthHeightBlock * 5, widthHeightBlock * 5);


		// buildings must be nonempty and menuIndex must be a valid index into it.
		Settings buildingSquare = (Settings)buildings.elementAt(menuIndex);
		g.setColor(16711680);
		g.drawRect(buildingSquare.x * widthHeightBlock + offsetX, buildingSquare.y * widthHeightBlock + offsetY, buildingSquare.width * widthHeightBlock - 1, buildingSquare.height * widthHeightBlock - 1);

		// Horizontal and vertical crosshair lines through the center of the chosen building.
		g.drawLine(14, buildingSquare.y * widthHeightBlock + offsetY + (buildingSquare.height * widthHeightBlock >> 1), 162, buildingSquare.y * widthHeightBlock + offsetY + (buildingSquare.height * widthHeightBlock >> 1));

		g.drawLine(buildingSquare.x * widthHeightBlock + offsetX + (buildingSquare.width * widthHeightBlock >> 1), 14, buildingSquare.x * widthHeightBlock + offsetX + (buildingSquare.width * widthHeightBlock >> 1), 194);
		g.setColor(255);
		for (int z = 0; z < soldierCount; z++) {
			Soldier soldier = (Soldier)squad.elementAt(z);
			g.fillArc(soldier.worldX * widthHeightBlock + offsetX + 1, soldier.worldY * widthHeightBlock + offsetY + 1, widthHeightBlock - 2, widthHeightBlock - 2, 0, 360);
		}
		// Key 13 leaves the screen without firing.
		if (this.keyPressed[13]) {
			this.keyPressed[13] = false;
			gameState = 24;
		}
		if (this.keyPressed[8]) {
			this.keyPressed[8] = false;
			if (menuIndex > 0)
				menuIndex--;
			else {
				menuIndex = buildings.size() - 1;
			}
			logValue(menuIndex);
		}if (this.keyPressed[11]) {
			this.keyPressed[11] = false;
			// After the increment the modulo wraps the last index back to 0.
			if (menuIndex < buildings.size())
				menuIndex++;
			menuIndex %= buildings.size();
			logValue(menuIndex);
		}

		// Keys 4 and 14 both fire.
		if ((this.keyPressed[4]) || (this.keyPressed[14])) {
			this.keyPressed[4] = false;
			this.keyPressed[14] = false;
			log(new StringBuffer().append("TOTAL SQUARES:").append(gridColumns * gridRows).toString());
			lastFrameTime = currentTime();
			actionFrame = 0;
			
			currentBuilding = (Settings)buildings.elementAt(menuIndex);
			// Integer halving: a building at x 4 with width 3 gives targetX 5.
			targetX = (currentBuilding.x + (currentBuilding.width >> 1));
			targetY = (currentBuilding.y + (currentBuilding.height >> 1));
			
			cameraTileX = targetX;
			cameraTileY = targetY;
			
			selectedSoldier.commandUsed = true;
			if (soundEnabled) {
				startSound(grenadeSound);
			}
			gameState = 47;
		}
	}

	private void drawBombRun(final Graphics graphics)
	{
		Graphics g = graphics;
		int damage = 0;
		cameraTileX = targetX;
		cameraTileY = targetY;

		g.setColor(13146999);
		g.fillRect(0, 0, 176, 208);
		
		this.map.render(g);
		g.setClip(0, 0, 176, 208);

		// tiles are 32 pixels wide
		cameraX = ((cameraTileX << 5) + 8);
		cameraY = ((cameraTileY << 5) + 8);

		// The strike runs on 500 ms ticks and ends at actionFrame 5. Entered at 2, as
		// drawAirstrikeExplosions leaves it, that is about 1.5 s.
		if (currentTime() - lastFrameTime > 500L) {
			lastFrameTime = currentTime();
			actionFrame = (byte)(actionFrame + 1);
		}

		// damagePending is reset to 0 at the end of every call, so damage is rolled and applied on
		// one frame only. Every unit in range takes the same roll, between 25 and 30.
		if (damagePending == 1) {
			damage = randomInRange(25, 30);
			hitText = new StringBuffer().append("-").append(damage).toString();
		}

		for (int j = 0; j < soldierCount; j++) {
			currentSoldier = ((Soldier)squad.elementAt(j));
			// Soldiers within 3 tiles on each axis (a 7x7 square) are hit and show the hit text.
			if ((currentSoldier.worldX >= cameraTileX - 2 - 1) && (currentSoldier.worldX <= cameraTileX + 2 + 1) && (currentSoldier.worldY >= cameraTileY - 2 - 1) && (currentSoldier.worldY <= cameraTileY + 2 + 1)) {
				if (damagePending == 1 && currentSoldier.health > 0) {
					log(new StringBuffer().append(currentSoldier.lastName).append(" got BOMBED!!!").toString());
					currentSoldier.health -= damage;
					if (currentSoldier.health <= 0) {
						currentSoldier.health = 0;
						currentSoldier.pose = 7;
					} else {
						currentSoldier.pose = 6;
					}
				}
				int xOffset = currentSoldier.worldX - cameraTileX << 5;
				int yOffset = currentSoldier.worldY - cameraTileY << 5;
				drawSmallText(hitText, 80 + xOffset, 64 + yOffset - (actionFrame << 1), g);
			}
			// animation states: 6 hit, 7 dying, 8 dead
			switch (currentSoldier.pose) {
			case 1:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
				break;
			case 3:
				currentSoldier.drawAt(g, this.soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
				break;
			case 6:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame);
				switch (actionFrame) {
				case 3:
					currentSoldier.pose = 1;
					break;
				}
				break;
			case 7:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame);
				switch (actionFrame) {
				case 4:
					currentSoldier.pose = 8;
					break;
				}
				break;
			case 8:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
			}
		}
		

		for (int j = 0; j < enemies.length; j++) {
			currentEnemy = enemies[j];
			// Enemies use a radius of 2 tiles (a 5x5 square), while soldiers above use 3 (7x7).
			// Enemies with no health also take this branch, so their hit text is drawn too.
			if (((currentEnemy.worldX >= cameraTileX - 2) && (currentEnemy.worldX <= cameraTileX + 2) && (currentEnemy.worldY >= cameraTileY - 2) && (currentEnemy.worldY <= cameraTileY + 2)) || (currentEnemy.health <= 0)) {

				if (damagePending == 1 && currentEnemy.health > 0) {
					enemies[j].health -= damage;
					if (currentEnemy.health <= 0) {
						currentEnemy.health = 0;
						currentEnemy.pose = 7;
					} else {
						currentEnemy.pose = 6;
					}
				}
				int xOffset = currentEnemy.worldX - cameraTileX << 5;
				int yOffset = currentEnemy.worldY - cameraTileY << 5;
				this.drawSmallText(hitText, 80 + xOffset, 64 + yOffset - (actionFrame << 1), g);
				switch (currentEnemy.pose) {
				case 6:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 3:
						currentEnemy.pose = 1;
					}
					break;
				case 7:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 4:
						currentEnemy.pose = 8;
					}
					break;
				case 8:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, germanBunkerImage);
					break;
				default:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, germanBunkerImage);
				}
			} else {
				switch (currentEnemy.pose) {
				case 6:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 3:
						currentEnemy.pose = (1);
					}
					break;
				case 7:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 4:
						currentEnemy.pose = (8);
					}
					break;
				case 8:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, germanBunkerImage);
					break;
				default:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, germanBunkerImage);
				}
			}
		}
		// Clearing here keeps later frames from hitting the same units again. drawAirstrikeExplosions
		// and drawBombCountdown set it back to 1.
		damagePending = 0;
		if (actionFrame >= 5) {
			actionFrame = 0;
			// Restores the declared default of 9 after a strike.
			gridCursorX = 9;
			gridCursorY = 9;

			// The head of bombQueue is the building just hit. If more remain, the camera centers
			// on the next one and state 62 follows, with sound only for fuse 0.
			if (bombQueue.size() > 0) {
				bombQueue.removeElementAt(0);

				log(new StringBuffer().append("SIZE:").append(bombQueue.size()).toString());
				if (bombQueue.size() > 0) {
					// center on the next building in the queue
					Settings nextBomb = (Settings)bombQueue.elementAt(0);
					cameraTileX = (nextBomb.x + (nextBomb.width >> 1));
					cameraTileY = (nextBomb.y + (nextBomb.height >> 1));
					if ((nextBomb.fuse == 0) && (soundEnabled)) {
						startSound(grenadeSound);
					}
					gameState = 62;
					return;
				}
				gameState = 24;
				return;
			}
			gameState = 24;
		}
	}

	private void drawEnemyChase(final Graphics graphics)
	{
		Graphics g = graphics;
		try {
			g.setColor(13146999);
			g.fillRect(0, 0, 176, 208);
			this.map.render(g);
			g.setClip(0, 0, 176, 208);
			
			cameraTileX = currentEnemy.worldX;
			cameraTileY = currentEnemy.worldY;
			actorFrame = currentEnemy.stepCount;
			actorDirection = currentEnemy.facing;
			cameraX = ((cameraTileX << 5) + 8);
			cameraY = ((cameraTileY << 5) + 8);

			scrollMapToCamera();
			drawEnemySprite(g);
			drawAllSoldiers(g);
			
			if (currentTime() - lastFrameTime > animDelayMs) {
				lastFrameTime = currentTime();
				currentEnemy.stepCount += 1;
				actionFrame = (byte)(actionFrame + 1); 
			}
			 
			// Each step is 4 animation ticks, of at least animDelayMs each, and costs 4 action
			// points. The turn ends once fewer than 4 remain, so 10 AP allow two steps.
			if (actionFrame >= 4) {
				currentEnemy.actionPoints -= 4;
				currentEnemy.acting = false;
				stepEnemy(currentEnemy.facing);
				setChaseOrder();
				actionFrame = 0;
				if (currentEnemy.actionPoints < 4) {
					gameState = 24;
				}
			}
		} catch (Exception ex) {
		}
	}

	private void drawEnemyMove(final Graphics graphics)
	{
		Graphics g = graphics; 
		try {
			g.setColor(13146999);
			g.fillRect(0, 0, 176, 208);
			this.map.render(g);
			g.setClip(0, 0, 176, 208);
			
			cameraTileX = currentEnemy.worldX;
			cameraTileY = currentEnemy.worldY;
			actorFrame = currentEnemy.stepCount;
			actorDirection = currentEnemy.facing;
			cameraX = ((cameraTileX << 5) + 8);
			cameraY = ((cameraTileY << 5) + 8);

			scrollMapToCamera();
			drawEnemySprite(g);
			drawAllSoldiers(g);

			if (currentTime() - lastFrameTime > animDelayMs) {
				lastFrameTime = currentTime();
				currentEnemy.stepCount += 1;
				actionFrame = (byte)(actionFrame + 1);
			}
			if (actionFrame >= 4) {
				currentEnemy.actionPoints -= 4;
				currentEnemy.acting = false;
				// pose 1: setPatrolOrder found no free tile (facing 2 is only for the drawing), so the enemy stays.
				if (currentEnemy.pose == 2)
					stepEnemy(currentEnemy.facing);
				// Same as drawEnemyChase except for the order chosen after each step.
				setPatrolOrder();
				actionFrame = 0;
				if (currentEnemy.actionPoints < 4) {
					gameState = 24;
				}
			}
			drawSmallText("ENEMY'S TURN", centerX - 35, 5, g);
		} catch (Exception ex) {
		}
	}

	private void drawEnemyAttack(final Graphics graphics)
	{
		Graphics g = graphics;
		try {
			g.setColor(13146999);
			g.fillRect(0, 0, 176, 208);
			this.map.render(g);
			g.setClip(0, 0, 176, 208);
			
			cameraX = ((cameraTileX << 5) + 8);
			cameraY = ((cameraTileY << 5) + 8);

			scrollMapToCamera();
			
			for (int z = 0; z < soldierCount; z++) {
				currentSoldier = ((Soldier)squad.elementAt(z));
				switch (currentSoldier.pose) {
				case 1:
					currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
					break;
				case 3:
					currentSoldier.drawAt(g, this.soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
					break;
				case 8:
					currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
					break;
				}
			}
			drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);

			int xOffset = selectedSoldier.worldX - cameraTileX << 5;
			int yOffset = selectedSoldier.worldY - cameraTileY << 5;
			int textX = 80 + xOffset;
			int textY = 64 + yOffset;

			// the damage text floats upwards
			long rise = (currentTime() - lastFrameTime) / 200L;
			drawSmallText(hitText, textX, textY - (int)rise, g);
			
			if (currentTime() - lastFrameTime > 500L) {
				lastFrameTime = currentTime();
				actionFrame = (byte)(actionFrame + 1);
			}
			
			// How long the result stays up depends on the target's state: hit (6) until frame 4,
			// unhurt (1 or 3) until frame 1, dying (7) and any other state until frame 5. The
			// latter are then marked dead with health 0.
			if (selectedSoldier.pose == 6) {
				if (actionFrame >= 4) {
					targetingMode = 0;
					gameState = 24;
					actionFrame = 0;
					
					selectedSoldier.pose = 1;
				}
			} else if ((selectedSoldier.pose == 1) || (selectedSoldier.pose == 3)) {
				if (actionFrame >= 1) {
					targetingMode = 0;
					gameState = 24;
					actionFrame = 0;
				}
			} else if (selectedSoldier.pose == 7) {
				if (actionFrame >= 5) {
					targetingMode = 0;
					gameState = 24;
					actionFrame = 0;
					
					selectedSoldier.health = 0;
					selectedSoldier.pose = 8;
				}
			}
			else if (actionFrame >= 5) {
				targetingMode = 0;
				gameState = 24;
				actionFrame = 0;
				selectedSoldier.health = 0;
				selectedSoldier.pose = 8;
			}
			
			switch (selectedSoldier.pose) {
			case 1:
				selectedSoldier.drawWithApBar(g, this.soldierSheet, actionFrame);
				break;
			case 3:
				selectedSoldier.drawWithApBar(g, this.soldierCrawlImage, actionFrame);
				break;
			case 8:
				selectedSoldier.drawWithApBar(g, this.soldierSheet, actionFrame);
				break;
			case 6:
				selectedSoldier.drawWithApBar(g, this.soldierSheet, actionFrame);
				break;
			case 7:
				selectedSoldier.drawWithApBar(g, this.soldierSheet, actionFrame);
				break;
			default:
				selectedSoldier.drawWithApBar(g, this.soldierSheet, actionFrame);
			}
			drawSmallText("ENEMY'S TURN", centerX - 35, 5, g);
		} catch (Exception ex) {
		}
	}

	private void drawEnemyFire(final Graphics graphics)
	{
		Graphics g = graphics; 
		try {
			g.setColor(13146999);
			g.fillRect(0, 0, 176, 208);
			this.map.render(g);
			cameraX = ((cameraTileX << 5) + 8);
			cameraY = ((cameraTileY << 5) + 8);
			scrollMapToCamera();
			drawAllSoldiers(g);
			drawEnemySprite(g);
			for (int i = 0; i < enemies.length; i++) {
				selectedSoldier.enemyInSight[i] = false;
				loopEnemy = enemies[i];
				if (isLineClear(selectedSoldier.worldX, selectedSoldier.worldY, loopEnemy.worldX, loopEnemy.worldY, selectedSoldier.rotation, selectedSoldier.visionRange[1])) {
					g.setColor(16711680);
					g.setClip(0, 0, 176, 208);

					enemyMarkerX = 96 + (loopEnemy.worldX - cameraTileX << 5);
					enemyMarkerY = 80 + (loopEnemy.worldY - cameraTileY << 5);
					
					switch (loopEnemy.pose) {
					case 8:
						loopEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, germanBunkerImage);
						break;
					default:
						loopEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, germanBunkerImage);
					}
					selectedSoldier.enemyInSight[loopEnemy.id] = true;
					targetVisible = 1;
				}
			}
			// Ticks every 800 ms. The shot resolves at actionFrame 2, about 1.6 s after it starts
			// from 0.
			if (currentTime() - lastFrameTime > 800L) {
				lastFrameTime = currentTime();
				actionFrame = (byte)(actionFrame + 1);
				log(new StringBuffer().append("E:ID:").append(currentEnemy.id).append(",frame:").append(actionFrame).toString());
			}
			if (actionFrame >= 2) {
				log(new StringBuffer().append("Enemy has AP:").append(currentEnemy.actionPoints).toString());
				// A shot costs 12 action points. It is deducted before the hit roll, so a miss
				// still costs it.
				currentEnemy.actionPoints -= 12;
				// A roll above 5 hits. A target in pose 3 needs above 8.
				int toHit = randomInRange(1, 10);
				log(new StringBuffer().append("toHit selectedSoldier.pose:").append(selectedSoldier.pose).append(".Enemy left AP:").append(currentEnemy.actionPoints).toString());
				int hitThreshold = 5;
				if (selectedSoldier.pose == 3) {
					hitThreshold = 8;
				}
				if (toHit > hitThreshold) {
					// Base damage is missionNumber / 4, doubled for enemy type 3, then rolled from
					// base+2 to base+6. Example: mission 9 gives base 2, type 3 makes it 4, and
					// the roll is 4+2=6 to 4+6=10.
					int damage = missionNumber >> 2;
					if (currentEnemy.mode == 3) {
						damage <<= 1;
					}
					damage = randomInRange(damage + 2, damage + 6);
					// cover tiles halve the damage
					if ((map.tiles[selectedSoldier.worldY][selectedSoldier.worldX] >= 8) && (map.tiles[selectedSoldier.worldY][selectedSoldier.worldX] <= 15)) {
						damage >>= 1;
					}
					selectedSoldier.health -= damage;

					hitText = new StringBuffer().append("-").append(damage).toString();
				} else {
					hitText = "MISS";
					switch (selectedSoldier.pose) {
					case 1:
						selectedSoldier.pose = 1;
						break;
					case 3:
						selectedSoldier.pose = 3;
					}
					actionFrame = 0;
				}
				currentEnemy.pose = 4;
				currentEnemy.acting = true;
				if (selectedSoldier.health <= 0) {
					selectedSoldier.pose = 7;
					selectedSoldier.health = 0;
					actionFrame = 2;
				}
				else if (hitText != "MISS") {
					selectedSoldier.pose = 6;
					actionFrame = 2;
				}
				// The camera moves to the target, and lastFrameTime is reset so the floating text
				// in the next state starts from 0.
				cameraTileX = selectedSoldier.worldX;
				cameraTileY = selectedSoldier.worldY;
				actorFrame = selectedSoldier.stepCount;
				actorDirection = selectedSoldier.rotation;
				lastFrameTime = currentTime();
				gameState = 57;
			}
			drawSmallText("ENEMY'S TURN", centerX - 35, 5, g);
		} catch (Exception ex) {
		}
	}

	private void drawAirstrikeExplosions(final Graphics graphics)
	{
		Graphics g = graphics;
		graphics.setColor(13146999);
		g.fillRect(0, 0, 176, 208);
		this.map.render(g);
		cameraX = ((cameraTileX << 5) + 8);
		cameraY = ((cameraTileY << 5) + 8);

		scrollMapToCamera();
		drawAllSoldiers(g);
		for (int i = 0; i < enemies.length; i++) {
			selectedSoldier.enemyInSight[i] = false;
			currentEnemy = enemies[i];
			if (isLineClear(selectedSoldier.worldX, selectedSoldier.worldY, currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.rotation, selectedSoldier.visionRange[1])) {
				g.setColor(16711680);
				g.setClip(0, 0, 176, 208);

				enemyMarkerX = 96 + (currentEnemy.worldX - cameraTileX << 5);
				enemyMarkerY = 80 + (currentEnemy.worldY - cameraTileY << 5);
				switch (currentEnemy.pose) {
				case 8:
					currentEnemy.drawAt(g, this.enemySheet, targetX, targetY, actorFrame, actorDirection, 4, germanBunkerImage);
					break;
				default:
					currentEnemy.drawAt(g, this.enemySheet, targetX, targetY, actorFrame, actorDirection, animFrame, germanBunkerImage);
				}
				selectedSoldier.enemyInSight[currentEnemy.id] = true;
				targetVisible = 1;
			}
		}
		if (currentTime() - lastFrameTime > 400L) {
			lastFrameTime = currentTime();
			actionFrame = (byte)(actionFrame + 1);
		}
		// random explosions on a 3x3 grid
		for (int i = 1; i < 4; i++)
			for (int j = 1; j < 4; j++) {
				// Each of the nine cells is drawn on about one frame in four, which gives a
				// flicker.
				int roll = randomInRange(0, 3);
				switch (roll) {
				case 0:
					g.setClip(16 + (i << 5), j << 5, 32, 32);
					// The explosion strip is shifted left 32 pixels per actionFrame under a 32x32
					// clip, so one frame of it shows. Anchor 20 is Graphics.TOP | Graphics.LEFT.
					g.drawImage(this.explosionImage, 16 + (i << 5) - (actionFrame << 5), j << 5, 20);
				}
			}
		// Setting actionFrame to 2 and damagePending to 1 arms the damage frame for the next state.
		// Three more 500 ms ticks then reach 5 there.
		if (actionFrame >= 4) {
			if (soundEnabled) {
				try {
					// A failure to stop the sound is only logged, so the state change below still
					// happens.
					grenadeSound.stop();
				} catch (Exception ex) {
					log(new StringBuffer().append("Error stopping grenade sound for player grenadeSound:").append(ex).toString());
				}
			}
			actionFrame = 2;
			lastFrameTime = currentTime();
			damagePending = 1;
			// The struck building is destroyed as by a bomb: its footprint becomes rubble.
			for (int i = currentBuilding.x; i < currentBuilding.x + currentBuilding.width; i++)
				for (int j = currentBuilding.y; j < currentBuilding.y + currentBuilding.height; j++)
					map.tiles[j][i] = 1;
			currentBuilding.fuse = 0;
			gameState = 48;
		}
	}

	private void drawBlastArea(final Graphics graphics)
	{
		Graphics g = graphics;
		int damage = 0;
		cameraTileX = targetX;
		cameraTileY = targetY;

		g.setColor(13146999);
		g.fillRect(0, 0, 176, 208);
		map.render(g);
		g.setClip(0, 0, 176, 208);

		cameraX = ((cameraTileX << 5) + 8);
		cameraY = ((cameraTileY << 5) + 8);

		if (currentTime() - lastFrameTime > 500L) {
			lastFrameTime = currentTime();
			actionFrame = (byte)(actionFrame + 1);
		}

		if (damagePending == 1) {
			damage = randomInRange(20, 30);
			hitText = new StringBuffer().append("-").append(damage).toString();
		}

		for (int p = 0; p < soldierCount; p++) {
			currentSoldier = ((Soldier)squad.elementAt(p));
			// Blast radius is 3 tiles for soldiers and enemies alike, with damage 20 to 30. Unlike
			// drawBombRun there is no queue, and the end always goes to state 24.
			if ((currentSoldier.worldX >= cameraTileX - 3) && (currentSoldier.worldX <= cameraTileX + 3) && (currentSoldier.worldY >= cameraTileY - 3) && (currentSoldier.worldY <= cameraTileY + 3)) {
				if (damagePending == 1) {

					currentSoldier.health -= damage;
					if (currentSoldier.health <= 0) {
						currentSoldier.health = 0;
						currentSoldier.pose = 7;
					} else {
						currentSoldier.pose = 6;
					}
				}
				int xOffset = currentSoldier.worldX - cameraTileX << 5;
				int yOffset = currentSoldier.worldY - cameraTileY << 5;
				drawSmallText(hitText, 80 + xOffset, 64 + yOffset - (actionFrame << 1), g);
			}
			switch (currentSoldier.pose) {
			case 1:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
				break;
			case 3:
				currentSoldier.drawAt(g, this.soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
				break;
			case 6:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame);
				switch (actionFrame) {
				case 3:
					currentSoldier.pose = (1);
					break;
				}
				break;
			case 7:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame);
				switch (actionFrame) {
				case 4:
					currentSoldier.pose = (8);
				}
				break;
			case 8:
				currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
			}
		}

		for (int p = 0; p < enemies.length; p++) {
			currentEnemy = enemies[p];
			if ((currentEnemy.worldX >= cameraTileX - 3) && (currentEnemy.worldX <= cameraTileX + 3) && (currentEnemy.worldY >= cameraTileY - 3) && (currentEnemy.worldY <= cameraTileY + 3)) {
				
				if (damagePending == 1) {
					enemies[p].health -= damage;
					if (currentEnemy.health <= 0) {
						currentEnemy.health = 0;
						currentEnemy.pose = 7;
					} else {
						currentEnemy.pose = 6;
					}
				}
				int xOffset = currentEnemy.worldX - cameraTileX << 5;
				int yOffset = currentEnemy.worldY - cameraTileY << 5;
				this.drawSmallText(hitText, 80 + xOffset, 64 + yOffset - (actionFrame << 1), g);
				switch (currentEnemy.pose) {
				case 6:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 3:
						currentEnemy.pose = 1;
					}
					break;
				case 7:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 4:
						currentEnemy.pose = (8);
					}
					break;
				case 8:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, germanBunkerImage);
					break;
				default:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, germanBunkerImage);
				}
			} else {
				switch (currentEnemy.pose) {
				case 6:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 3:
						currentEnemy.pose = (1);
					}
					break;
				case 7:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, actionFrame, germanBunkerImage);
					switch (actionFrame) {
					case 4:
						currentEnemy.pose = (8);
					}
					break;
				case 8:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, germanBunkerImage);
					break;
				default:
					currentEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, germanBunkerImage);
				}
			}
		}
		damagePending = 0;
		if (actionFrame >= 5) {
			actionFrame = 0;
			gridCursorX = 9;
			gridCursorY = 9;
			gameState = 24;
		}
	}

    /*
     * Each draw method paints a full 176x208 frame and moves the sequence on by setting gameState,
     * mode and the frame counters. World tiles are 32 pixels, so tile offsets are shifted left by 5.
     */
   private Soldier currentUnit;
   private static int targetScreenX;
   private static int targetScreenY;
   private static int frameTicks;
   private static byte aimLineMode;
   private static int shotDelay;
   private static int flyoverScrollX = 8;
   private static int flyoverStepDelay = 100;
   public static byte strikeTicks = 0;

   private void drawArtilleryBarrage(Graphics graphics) {
      graphics.setColor(13146999);
      graphics.fillRect(0, 0, 176, 208);
      this.map.render(graphics);
      // The random offset from randomInRange(0, 4) shakes the camera during the barrage.
      cameraX = (cameraTileX << 5) + 8 + randomInRange(0, 4);
      cameraY = (cameraTileY << 5) + 8 + randomInRange(0, 4);
      this.scrollMapToCamera();
      this.drawAllSoldiers(graphics);

      for(int i = 0; i < enemies.length; ++i) {
         this.selectedSoldier.enemyInSight[i] = false;
         this.currentEnemy = enemies[i];
         if (isLineClear(this.selectedSoldier.worldX, this.selectedSoldier.worldY, this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.rotation, this.selectedSoldier.visionRange[1])) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            // The subtraction binds before the shift. An enemy two tiles right of the camera lands
            // at 96 + 64 = 160.
            targetScreenX = 96 + (this.currentEnemy.worldX - cameraTileX << 5);
            targetScreenY = 80 + (this.currentEnemy.worldY - cameraTileY << 5);
            switch(this.currentEnemy.pose) {
            case 8:
               this.currentEnemy.drawAt(graphics, this.enemySheet, targetX, targetY, actorFrame, actorDirection, 4, this.germanBunkerImage);
               break;
            default:
               this.currentEnemy.drawAt(graphics, this.enemySheet, targetX, targetY, actorFrame, actorDirection, animFrame, this.germanBunkerImage);
            }

            // Flags are cleared by array position but set by the enemy's id.
            this.selectedSoldier.enemyInSight[this.currentEnemy.id] = true;
            targetVisible = 1;
         }
      }

      if (currentTime() - lastFrameTime > 400L) {
         lastFrameTime = currentTime();
         ++actionFrame;
      }

      // explosions flash at random cells of a 5x5 grid
      for(int col = 0; col < 5; ++col) {
         for(int row = 0; row < 5; ++row) {
            int roll = randomInRange(0, 2);
            switch(roll) {
            case 1:
               graphics.setClip(16 + (col << 5), row << 5, 32, 32);
               // explosionImage is a strip of 32-pixel frames. The clip shows one cell and the x
               // shift picks frame actionFrame.
               graphics.drawImage(this.explosionImage, 16 + (col << 5) - (actionFrame << 5), row << 5, 20);
            }
         }
      }

      // actionFrame steps every 400 ms, so the barrage ends after about 1.6 s. It is then left
      // at 2 for the next step.
      if (actionFrame >= 4) {
         if (soundEnabled) {
            try {
               this.grenadeSound.stop();
            } catch (Exception e) {
               log("Error stopping grenade sound for player grenadeSound:" + e);
            }
         }

         actionFrame = 2;
         lastFrameTime = currentTime();
         damagePending = 1;
         gameState = 46;
      }

   }

   private void drawGridSelect(Graphics graphics) {
      // mapWidth must be above zero. A width of 20 gives 8-pixel cells and a 160-pixel map.
      int gridSize = 160 / mapWidth;
      graphics.setColor(189, 137, 13);
      graphics.fillRect(0, 0, 176, 208);
      int gridOffsetX = centerX - (mapWidth * gridSize >> 1);
      int gridOffsetY = centerY - (mapHeight * gridSize >> 1) - 0;
      drawSmallText("ARTILLERY STRIKE AGAINST TROOPS", centerX - 80, 3, graphics);
      drawSmallText("*-CLOSE    5-FIRE     1 PER MISSION", 2, 200, graphics);

      for(int row = 0; row < mapHeight; ++row) {
         for(int col = 0; col < mapWidth; ++col) {
            if (this.map.tiles[row][col] >= 36) {
               graphics.setColor(16777215);
            } else if (this.map.tiles[row][col] == 0) {
               graphics.setColor(16776960);
            } else {
               graphics.setColor(0);
            }

            graphics.fillRect(col * gridSize + gridOffsetX, row * gridSize + gridOffsetY, gridSize, gridSize);
         }
      }

      for(int i = 0; i < this.buildings.size(); ++i) {
         Settings building;
         if ((building = (Settings)this.buildings.elementAt(i)).objective) {
            graphics.setColor(16711680);
         } else {
            graphics.setColor(16711830);
         }

         int endX = building.x + building.width;
         int endY = building.y + building.height;

         for(int x = building.x; x < endX; ++x) {
            for(int y = building.y; y < endY; ++y) {
               graphics.fillRect(x * gridSize + gridOffsetX, y * gridSize + gridOffsetY, gridSize, gridSize);
            }
         }
      }

      graphics.setColor(453632);
      // Sectors are 5x5 tiles, rounded up. A width of 22 gives 4 full sectors and 1 partial one,
      // so 5 columns.
      int gridColumns = mapWidth / 5;
      if (mapWidth % 5 != 0) {
         ++gridColumns;
      }

      int gridRows = mapHeight / 5;
      if (mapHeight % 5 != 0) {
         ++gridRows;
      }

      for(int row = 0; row < gridRows; ++row) {
         for(int col = 0; col < gridColumns; ++col) {
            graphics.drawRect(col * gridSize * 5 + gridOffsetX, row * gridSize * 5 + gridOffsetY, gridSize * 5, gridSize * 5);
         }
      }

      graphics.setColor(16711680);
      graphics.drawRect(gridCursorX * gridSize * 5 + gridOffsetX, gridCursorY * gridSize * 5 + gridOffsetY, gridSize * 5, gridSize * 5);
      int lineY = gridCursorY * gridSize * 5 + gridOffsetY;
      graphics.drawLine(14, lineY + (gridSize * 5 >> 1), 162, lineY + (gridSize * 5 >> 1));
      int lineX = gridCursorX * gridSize * 5 + gridOffsetX;
      graphics.drawLine(lineX + (gridSize * 5 >> 1), 14, lineX + (gridSize * 5 >> 1), 194);
      graphics.setColor(255);

      for(int i = 0; i < soldierCount; ++i) {
         Soldier unit = (Soldier)squad.elementAt(i);
         graphics.fillArc(unit.worldX * gridSize + gridOffsetX + 1, unit.worldY * gridSize + gridOffsetY + 1, gridSize - 2, gridSize - 2, 0, 360);
      }

      if (this.keyPressed[13]) {
         this.keyPressed[13] = false;
         gameState = 24;
      }

      if (this.keyPressed[8]) {
         this.keyPressed[8] = false;
         // Bounds are checked only when the cursor moves. The starting value of 9 is not checked
         // against gridColumns or gridRows.
         if (gridCursorY > 0) {
            --gridCursorY;
         }
      }

      if (this.keyPressed[9]) {
         this.keyPressed[9] = false;
         if (gridCursorX > 0) {
            --gridCursorX;
         }
      }

      if (this.keyPressed[10]) {
         this.keyPressed[10] = false;
         if (gridCursorX < gridColumns - 1) {
            ++gridCursorX;
         }
      }

      if (this.keyPressed[11]) {
         this.keyPressed[11] = false;
         if (gridCursorY < gridRows - 1) {
            ++gridCursorY;
         }
      }

      if (this.keyPressed[4] || this.keyPressed[14]) {
         this.keyPressed[4] = false;
         this.keyPressed[14] = false;
         log("TOTAL SQUARES:" + gridColumns * gridRows);
         log("GRID SELECTED:" + gridCursorX + "," + gridCursorY);
         // The aim point is tile (3, 2) inside the chosen sector. Sector (2, 1) gives tile (13,
         // 7).
         targetX = gridCursorX * 5 + 3;
         targetY = gridCursorY * 5 + 2;
         cameraTileX = targetX;
         cameraTileY = targetY;
         lastFrameTime = currentTime();
         actionFrame = 0;
         // Setting this flag together with gameState 45 starts the barrage drawn by
         // drawArtilleryBarrage.
         this.selectedSoldier.commandUsed = true;
         if (soundEnabled) {
            startSound(this.grenadeSound);
         }

         gameState = 45;
      }

   }

   private void drawEnemiesInSight(int viewX, int viewY, int viewRotation, Graphics graphics) {
      switch(targetingMode) {
      case 0:
         targetVisible = 0;

         for(int i = 0; i < enemies.length; ++i) {
            this.selectedSoldier.enemyInSight[i] = false;
            // The last argument of the line-of-sight test is visionRange[1] of the selected unit,
            // whichever viewpoint is passed in.
            if (isLineClear(viewX, viewY, enemies[i].worldX, enemies[i].worldY, viewRotation, this.selectedSoldier.visionRange[1])) {
               graphics.setColor(16711680);
               graphics.setClip(0, 0, 176, 208);
               targetScreenX = 96 + (enemies[i].worldX - viewX << 5);
               targetScreenY = 80 + (enemies[i].worldY - viewY << 5);
               switch(missionNumber) {
               case 2:
                  switch(enemies[i].health) {
                  case 12:
                     if (enemies[i].health <= 0) {
                        drawSmallText("DEAD DUCK", centerX - 16, 54, graphics);
                        break;
                     }

                     drawSmallText("SIGHTED TARGET", centerX - 16, 54, graphics);
                  }
               }

               // State 8 is the state drawHitResult sets together with health 0. It draws with
               // fixed frame 4, gets no aim line and does not set targetVisible.
               switch(enemies[i].pose) {
               case 8:
                  enemies[i].drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, 4, this.germanBunkerImage);
                  break;
               default:
                  targetVisible = 1;
                  graphics.setStrokeStyle(Graphics.DOTTED);
                  graphics.drawLine(centerX + 8, centerY - 8, targetScreenX, targetScreenY + 16);
                  enemies[i].drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, animFrame, this.germanBunkerImage);
               }

               this.selectedSoldier.enemyInSight[enemies[i].id] = true;
            }
         }
         break;
      case 1:
         graphics.setColor(16711680);
         graphics.setClip(0, 0, 176, 208);
         // In this mode the aim line runs from screen centre to the selected unit, not to the
         // enemy.
         targetScreenX = 96 + (this.selectedSoldier.worldX - viewX << 5);
         targetScreenY = 80 + (this.selectedSoldier.worldY - viewY << 5);
         switch(aimLineMode) {
         case 0:
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.drawLine(centerX + 8, centerY - 8, targetScreenX, targetScreenY + 16);
         }

         switch(this.currentEnemy.pose) {
         case 6:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, actionFrame, this.germanBunkerImage);
            break;
         case 7:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, actionFrame, this.germanBunkerImage);
            break;
         case 8:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, 4, this.germanBunkerImage);
            break;
         default:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, animFrame, this.germanBunkerImage);
         }

         // Animation advances only every 51 calls, not by time. animFrame alternates 0 and 1, but
         // actionFrame keeps growing and is what drawHitResult waits on.
         ++frameTicks;
         if (frameTicks > 50) {
            ++animFrame;
            frameTicks = 0;
            ++actionFrame;
            animFrame %= 2;
         }
      }

   }

   private void playWeaponSound(int itemIndex) {
      // Types are shifted by one, so itemIndex 3 to 5 uses rifleSound and 0 to 2 uses
      // smgSound. Anything else plays nothing and leaves shotDelay as it was.
      int itemId = itemIndex + 1;
      log("Sound type:" + itemId + "," + itemIndex);
      if (itemId >= 4 && itemId <= 6) {
         if (soundEnabled) {
            startSound(this.rifleSound);
         }

         shotDelay = 800;
      } else if (itemId >= 1 && itemId <= 3) {
         if (soundEnabled) {
            startSound(this.smgSound);
         }

         shotDelay = 900;
      }
   }

   private void drawHitResult(Graphics graphics) {
      try {
         graphics.setColor(13146999);
         graphics.fillRect(0, 0, 176, 208);
         this.map.render(graphics);
         graphics.setClip(0, 0, 176, 208);
         // The camera is not shaken here. The hit view keeps the current targetingMode, and the
         // branches below reset it to 0.
         cameraX = (cameraTileX << 5) + 8;
         cameraY = (cameraTileY << 5) + 8;
         this.drawAllSoldiers(graphics);
         this.drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, graphics);
         int offsetX = this.currentEnemy.worldX - cameraTileX << 5;
         int offsetY = this.currentEnemy.worldY - cameraTileY << 5;
         int textX = 80 + offsetX;
         int textY = 64 + offsetY;
         // the text floats upwards as time passes
         long rise = (currentTime() - lastFrameTime) / 200L;
         drawSmallText(hitText, textX, textY - (int)rise, graphics);
         if (currentTime() - lastFrameTime > 500L) {
            lastFrameTime = currentTime();
            ++actionFrame;
         }

         // Each step of actionFrame is 500 ms. State 6 returns to 1 after 4 steps, state 1 ends
         // after 2, and state 7 ends after 5 steps with the enemy set to state 8.
         if (this.currentEnemy.pose == 6) {
            if (actionFrame >= 4) {
               targetingMode = 0;
               gameState = 24;
               actionFrame = 0;
               this.currentEnemy.pose = 1;
            }
         } else if (this.currentEnemy.pose == 1) {
            if (actionFrame >= 2) {
               targetingMode = 0;
               gameState = 24;
               actionFrame = 0;
            }
         } else if (this.currentEnemy.pose == 7 && actionFrame >= 5) {
            targetingMode = 0;
            gameState = 24;
            actionFrame = 0;
            this.currentEnemy.health = 0;
            this.currentEnemy.pose = 8;
            // Only the state 7 ending kills the enemy and awards the 2 XP.
            this.selectedSoldier.experience += 2;
            log(this.selectedSoldier.lastName + " XP is now " + this.selectedSoldier.experience);
         }

         this.scrollMapToCamera();
      } catch (Exception e) {
         // a failed frame is skipped
      }
   }

   private void drawPlayerShot(Graphics graphics) {
      try {
         graphics.setColor(13146999);
         graphics.fillRect(0, 0, 176, 208);
         this.map.render(graphics);
         graphics.setClip(0, 0, 176, 208);
         this.drawOtherSoldiers(graphics);
         targetVisible = 0;

         for(int i = 0; i < enemies.length; ++i) {
            this.selectedSoldier.enemyInSight[i] = false;
            this.currentEnemy = enemies[i];
            if (isLineClear(cameraTileX, cameraTileY, this.currentEnemy.worldX, this.currentEnemy.worldY, actorDirection, this.selectedSoldier.visionRange[1])) {
               graphics.setColor(16711680);
               graphics.setClip(0, 0, 176, 208);
               targetScreenX = 96 + (this.currentEnemy.worldX - cameraTileX << 5);
               targetScreenY = 80 + (this.currentEnemy.worldY - cameraTileY << 5);
               switch(this.currentEnemy.pose) {
               case 8:
                  this.currentEnemy.drawAt(graphics, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, this.germanBunkerImage);
                  break;
               default:
                  this.currentEnemy.drawAt(graphics, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, this.germanBunkerImage);
               }

               this.selectedSoldier.enemyInSight[this.currentEnemy.id] = true;
               targetVisible = 1;
            }
         }

         // shotDelay comes from playWeaponSound: 800 ms for weapon types 3 to 5 and 900 ms for 0
         // to 2. Other types keep the previous value.
         if (currentTime() - lastFrameTime > shotDelay) {
            lastFrameTime = currentTime();
            ++animFrame;
         }

         // Pose 1 waits two steps and pose 3 four. Pose 3 with an 800 ms delay waits about 3.2 s
         // before the camera jumps to the target.
         if (this.selectedSoldier.pose == 1 && animFrame >= 2) {
            // The sight loop above leaves currentEnemy on the last enemy, so the target has to be
            // fetched again.
            this.currentEnemy = enemies[enemyListIndex];

            // An out-of-range enemyListIndex throws here. The catch leaves gameState unchanged, so
            // the wait is tried again on the next frame.
            try {
               if (this.currentEnemy.pose == 1) {
                  actionFrame = 0;
               } else {
                  actionFrame = 2;
               }

               animFrame = 0;
               cameraTileX = this.currentEnemy.worldX;
               cameraTileY = this.currentEnemy.worldY;
               actorFrame = this.currentEnemy.stepCount;
               actorDirection = this.currentEnemy.facing;
               lastFrameTime = currentTime();
               actionFrame = 0;
               gameState = 42;
            } catch (Exception e) {
            }
         } else if (this.selectedSoldier.pose == 3 && animFrame >= 4) {
            try {
               this.currentEnemy = enemies[enemyListIndex];
               if (this.currentEnemy.pose == 1) {
                  actionFrame = 0;
               } else {
                  actionFrame = 2;
               }

               animFrame = 0;
               cameraTileX = this.currentEnemy.worldX;
               cameraTileY = this.currentEnemy.worldY;
               actorFrame = this.currentEnemy.stepCount;
               actorDirection = this.currentEnemy.facing;
               lastFrameTime = currentTime();
               actionFrame = 0;
               gameState = 42;
            } catch (Exception e) {
            }
         }

         this.selectedSoldier.drawWithApBar(graphics, this.soldierFireImage, animFrame);
         this.scrollMapToCamera();
      } catch (Exception e) {
      }
   }

   private int rollShotDamage(int weaponIndex, boolean targetInCover) {
      // Range is measured to enemies[enemyListIndex], while the state factor below reads
      // currentEnemy. Both are read as they stand when this is called.
      int range = tileDistance(enemies[enemyListIndex].worldX, enemies[enemyListIndex].worldY, this.selectedSoldier.worldX, this.selectedSoldier.worldY) - equipment[weaponIndex].range;
      log("initial range:" + range);
      int stateFactor;
      if (this.currentEnemy.pose == 1) {
         stateFactor = 100;
      } else {
         stateFactor = 50;
      }

      int coverFactor;
      if (targetInCover) {
         coverFactor = 50;
      } else {
         coverFactor = 100;
      }

      // The +2 puts only a tile distance smaller than the weapon's range under 2, and that
      // branch gives range*5, which can be zero or negative.
      range += 2;
      log("Range:" + range);
      long baseChance;
      if (range < 2) {
         baseChance = range * 5;
      } else {
         // Example: accuracy 70 at state 1, target not in cover, gives 70*100*100/10000 = 70. Any
         // other state and in cover gives 70*50*50/10000 = 17.
         baseChance = equipment[weaponIndex].accuracy * stateFactor * coverFactor / 10000;
      }

      long toHit = baseChance - (this.selectedSoldier.smallArms[1] >> 1);
      int roll = randomInRange(0, 100);
      // Any value of 5 or less, including negatives from the short-range branch, is raised to 15.
      if (toHit <= 5L) {
         toHit = 15L;
      }

      log(this.selectedSoldier.lastName + " shooting enemy " + this.currentEnemy.id + " with a " + equipment[weaponIndex].label + " with toHit " + toHit + " and shoots " + roll);
      // returns the damage dealt, or 0 on a miss
      return roll >= toHit ? randomInRange(equipment[weaponIndex].minDamage, equipment[weaponIndex].maxDamage) : 0;
   }

   private void drawTargetLabel(Graphics graphics) {
      switch(missionNumber) {
      case 2:
         switch(this.currentEnemy.id) {
         case 4:
            if (this.currentEnemy.health > 0) {
               drawSmallText("COLONEL", centerX - 16, 54, graphics);
               return;
            }

            drawSmallText("DEAD DUCK", centerX - 16, 54, graphics);
         }
      }
   }

   private void drawIncomingStrike(Graphics graphics) {
      graphics.setColor(13146999);
      graphics.fillRect(0, 0, 176, 208);
      this.map.render(graphics);
      graphics.setClip(0, 0, 176, 208);
      cameraTileX = cameraStart[0];
      cameraTileY = cameraStart[1];
      cameraX = (cameraTileX << 5) + 8;
      cameraY = (cameraTileY << 5) + 8;

      for(int i = 0; i < soldierCount; ++i) {
         this.currentUnit = (Soldier)squad.elementAt(i);
         // Only poses 1, 3 and 8 are drawn. Soldiers in any other pose do not appear in this view.
         switch(this.currentUnit.pose) {
         case 1:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
            break;
         case 3:
            this.currentUnit.drawAt(graphics, this.soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
            break;
         case 8:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
         }
      }

      for(int i = 0; i < enemies.length; ++i) {
         this.selectedSoldier.enemyInSight[i] = false;
         this.currentEnemy = enemies[i];
         if (isLineClear(this.selectedSoldier.worldX, this.selectedSoldier.worldY, this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.rotation, this.selectedSoldier.visionRange[1])) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            targetScreenX = 96 + (this.currentEnemy.worldX - cameraTileX << 5);
            targetScreenY = 80 + (this.currentEnemy.worldY - cameraTileY << 5);
            switch(this.currentEnemy.pose) {
            case 8:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, this.germanBunkerImage);
               break;
            default:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, this.germanBunkerImage);
            }

            this.selectedSoldier.enemyInSight[this.currentEnemy.id] = true;
            targetVisible = 1;
         }
      }

      if (currentTime() - lastFrameTime > 500L) {
         lastFrameTime = currentTime();
         ++actionFrame;
         // strikeTicks moves every 500 ms and is not reset here, so the switch comes after about
         // 6.5 s counted from zero.
         ++strikeTicks;
      }

      graphics.setClip(64, 64, 80, 96);
      graphics.drawImage(this.tankImage, 64, 64, 20);
      graphics.setClip(80, 64, 32, 32);
      graphics.drawImage(this.explosionImage, 80 - (actionFrame << 5), 64, 20);
      // The wrap comes after drawing, so frame 3 can show for one frame before the counter returns
      // to 0.
      actionFrame %= 3;
      if (strikeTicks > 12) {
         // pick a random living unit to focus on
         for(int i = 0; i < squad.size(); ++i) {
            this.selectedSoldier = (Soldier)squad.elementAt(randomInRange(0, soldierCount - 1));
            if (this.selectedSoldier.health > 0) {
               cameraTileX = this.selectedSoldier.worldX;
               cameraTileY = this.selectedSoldier.worldY;
               actorFrame = this.selectedSoldier.stepCount;
               actorDirection = this.selectedSoldier.rotation;
               lastFrameTime = currentTime();
               gameState = 51;
               break;
            }
         }
         // If the last strike killed everyone, no one is left to relieve: the debrief follows.
         if (!squadAlive()) this.countCasualties();
      }

      this.scrollMapToCamera();
   }

   private void drawFlyover(Graphics graphics) {
      graphics.setColor(13146999);
      graphics.fillRect(0, 0, 176, 208);
      this.map.render(graphics);
      graphics.setClip(0, 0, 176, 208);
      cameraTileY = cameraStart[1];
      // Horizontal scroll comes from flyoverScrollX, while cameraTileX keeps the tile
      // drawIncomingStrike set from cameraStart[0].
      cameraX = (cameraTileX << 5) + flyoverScrollX;
      cameraY = (cameraTileY << 5) + 8;

      for(int i = 0; i < soldierCount; ++i) {
         this.currentUnit = (Soldier)squad.elementAt(i);
         switch(this.currentUnit.pose) {
         case 1:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
            break;
         case 3:
            this.currentUnit.drawAt(graphics, this.soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
            break;
         case 8:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
         }
      }

      for(int i = 0; i < enemies.length; ++i) {
         this.selectedSoldier.enemyInSight[i] = false;
         this.currentEnemy = enemies[i];
         if (isLineClear(this.selectedSoldier.worldX, this.selectedSoldier.worldY, this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.rotation, this.selectedSoldier.visionRange[1])) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            targetScreenX = 96 + (this.currentEnemy.worldX - cameraTileX << 5);
            targetScreenY = 80 + (this.currentEnemy.worldY - cameraTileY << 5);
            switch(this.currentEnemy.pose) {
            case 8:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, this.germanBunkerImage);
               break;
            default:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, this.germanBunkerImage);
            }

            this.selectedSoldier.enemyInSight[this.currentEnemy.id] = true;
            targetVisible = 1;
         }
      }

      // flyoverScrollX, flyoverStepDelay and cameraStart are static and are not reset here. A
      // second flyover starts from where the last one stopped.
      if (currentTime() - lastFrameTime > flyoverStepDelay) {
         lastFrameTime = currentTime();
         // Once past 104 the delay becomes 1000 ms and actionFrame steps through 80-pixel frames
         // of tankImage. The strike fires when it reaches 3.
         if (flyoverScrollX > 104) {
            flyoverStepDelay = 1000;
            ++actionFrame;
         } else {
            actionFrame = 0;
            flyoverScrollX += 2;
            // move the view one tile on after every 32 pixels
            if ((flyoverScrollX - 8) % 32 == 0) {
               ++cameraStart[0];
            }
         }
      }

      graphics.setClip(64, 64, 80, 96);
      graphics.drawImage(this.tankImage, 64 - actionFrame * 80, 64, 20);
      // The strike target comes from pickStrikeTarget, not from the grid picked in
      // drawGridSelect.
      if (flyoverScrollX >= 104 && actionFrame == 3) {
         int[] target = this.pickStrikeTarget();
         targetX = target[0];
         targetY = target[1];
         animTimer = currentTime();
         this.blastItemId = 10;
         actionFrame = 0;
         damagePending = 1;
         if (soundEnabled) {
            startSound(this.grenadeSound);
         }

         gameState = 39;
      }

      this.scrollMapToCamera();
   }

    // screen position of the enemy currently being drawn
    private static int enemyScreenX;
    private static int enemyScreenY;

    // Shows the countdown of the first queued bomb or its explosion
    private void drawBombCountdown(Graphics graphics) {

        Graphics g = graphics;


        graphics.setColor(0xC89B77);
        g.fillRect(0, 0, 0 + 176, 0 + 208);

        map.render(g);

        // Tiles are 32 pixels, so the shift by 5 multiplies by 32. For example, cameraTileX 3 gives
        // 3*32+8 = 104.
        cameraX = (cameraTileX << 5) + 8;
        cameraY = (cameraTileY << 5) + 8;

        // The bomb queue must not be empty while this screen is shown; its head is the bomb being
        // displayed.
        Settings building = (Settings) bombQueue.elementAt(0);

        scrollMapToCamera();

        drawAllSoldiers(g);

        for (int e = 0; e < enemies.length; e++) {

            // Every flag is cleared first, so only enemies in line of sight this frame stay
            // marked.
            selectedSoldier.enemyInSight[e] = false;

            currentEnemy = enemies[e];

            if (isLineClear(selectedSoldier.worldX, selectedSoldier.worldY, currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.rotation, selectedSoldier.visionRange[1])) {

                g.setColor(0xFF0000);
                g.setClip(0, 0, 0 + 176, 0 + 208);

                // Screen position relative to the camera tile. An enemy two tiles right of the
                // camera lands at 96+64 = 160.
                enemyScreenX = 96 + ((currentEnemy.worldX - cameraTileX) << 5);
                enemyScreenY = 80 + ((currentEnemy.worldY - cameraTileY) << 5);

                switch (currentEnemy.pose) {
                    case 8:
                        currentEnemy.drawAt(g, enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4, germanBunkerImage);
                        break;
                    default:
                        currentEnemy.drawAt(g, enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, germanBunkerImage);
                        break;
                }
                // The flag is set by the enemy's id but cleared by array position, so an enemy's
                // id must match its index in enemies.
                selectedSoldier.enemyInSight[currentEnemy.id] = true;
                targetVisible = 1;


            }
        }

        // actionFrame steps once every 400 ms. The check at 4 below therefore ends this screen
        // after about 1.6 seconds.
        if ((currentTime() - lastFrameTime) > 400L) {
            lastFrameTime = currentTime();
            actionFrame++;
        }

        if (building.fuse <= 0) {

            for (int col = 1; col < 4; col++) {
                for (int row = 1; row < 4; row++) {
                    // A cell of the 3x3 blast grid shows a frame only when randomInRange returns
                    // 0, which gives the explosion a flickering look.
                    int randomFactor = randomInRange(0, 3);

                    switch (randomFactor) {
                        case 0:
                            g.setClip(16 + (col << 5), (row << 5), 32, 32);
                            // The clip is one 32-pixel cell, and the strip is shifted left by
                            // actionFrame*32, so frame number actionFrame shows through. Anchor 20
                            // is TOP|LEFT.
                            g.drawImage(explosionImage, 16 + (col << 5) - (actionFrame << 5), (row << 5), 20);
                            break;

                    }
                }
            }

        } else {

            drawLargeText(building.fuse + " TURNS LEFT", centerX - 32, centerY, g);
        }

        if (actionFrame >= 4) {

            Settings building2;

            if (building.fuse <= 0) {

                if (soundEnabled) {

                    try {
                        grenadeSound.stop();
                    } catch (Exception ex) {
                        log("Error stopping grenade sound for player grenadeSound:" + ex);
                    }

                }

                lastFrameTime = currentTime();

                building2 = (Settings) bombQueue.elementAt(0);
                log(building2.id + " is set");

                int endX = building2.x + building2.width;
                int endY = building2.y + building2.height;

                // The building's footprint is overwritten with tile value 1.
                for (int i = building2.x; i < endX; i++) {
                    for (int j = building2.y; j < endY; j++) {
                        map.tiles[j][i] = 1;
                    }
                }

                log(building2.x + "||" + building2.y);

                damagePending = 1;

                // This centres on the middle tile. For x 4 and width 3, targetX is 4+1 = 5.
                targetX = building2.x + (building2.width >> 1);
                targetY = building2.y + (building2.height >> 1);

                cameraTileX = targetX;
                cameraTileY = targetY;

                // In this branch the exploded bomb stays at the head of the queue; only bombs
                // still counting down are removed. Setting gameState to 48 also skips moving to the
                // next bomb below.
                gameState = 48;

            } else {
                bombQueue.removeElementAt(0);
            }
            log("size:" + bombQueue.size());
            if (bombQueue.size() > 0) {
                if (gameState != 48) {

                    building2 = (Settings) bombQueue.elementAt(0);

                    cameraTileX = building2.x + (building2.width >> 1);
                    cameraTileY = building2.y + (building2.height >> 1);

                    // The grenade sound starts only when the next bomb is at exactly zero turns.
                    if (building2.fuse == 0 && soundEnabled) {
                        startSound(grenadeSound);
                    }

                    gameState = 62;
                    lastFrameTime = currentTime();
                    actionFrame = 0;

                    return;
                }
            } else {
                // With no bombs left, control moves to screen 24.
                gameState = 24;
            }
        }

    }

    /**
     * Pause menu with five entries. menuIndex wraps within 0..4 and picks a row 16 pixels apart.
     * Up, down and select each accept two key codes, and their flags are cleared so one press acts
     * once.
     */
    private void drawPauseMenu(Graphics graphics) {

        Graphics g = graphics;

        try {

            map.render(g);

            g.setClip(0, 0, 0 + 176, 0 + 208);

            cameraX = (cameraTileX << 5) + 8;
            cameraY = (cameraTileY << 5) + 8;

            for (int f = 0; f < soldierCount; f++) {
                currentSoldier = (Soldier) squad.elementAt(f);

                switch (currentSoldier.pose) {

                    case 1:
                        currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
                        break;
                    case 3:
                        currentSoldier.drawAt(g, soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
                        break;
                    case 8:
                        currentSoldier.drawAt(g, soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
                        break;

                }
            }

            drawEnemiesInSight(cameraTileX, cameraTileY, actorDirection, g);

            selectedSoldier.drawWithApBar(g, soldierThrowImage, actionFrame);

            drawLargeText("SAVE GAME", centerX - 32, 94, g);
            drawLargeText("EXIT TO MAIN", centerX - 46, 110, g);
            drawLargeText("OPTIONS", centerX - 30, 126, g);

            drawLargeText("HELP", centerX - 18, 142, g);

            drawLargeText("BACK TO GAME", centerX - 46, 158, g);

            if ((keyPressed[8]) || (keyPressed[1])) {
                keyPressed[8] = false;
                keyPressed[1] = false;


                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }

                log("LEVEL:" + difficultyLevel);
            }

            g.setColor(0xFF0000);

            // The red corner brackets frame the selected row. Top corners sit at 92+16*index and
            // bottom corners at 102..108+16*index.
            g.fillRect(centerX - 50, 92 + (menuIndex << 4), 8, 2);
            g.fillRect(centerX - 50, 92 + (menuIndex << 4), 2, 6);

            g.fillRect(48 + 90, 92 + (menuIndex << 4), 8, 2);
            g.fillRect(48 + 90 + 8, 92 + (menuIndex << 4), 2, 6);

            g.fillRect(centerX - 50, 106 + (menuIndex << 4), 8, 2); //bottom-left, ---
            g.fillRect(centerX - 50, 102 + (menuIndex << 4), 2, 6); //bottom-left, |

            g.fillRect(48 + 90, 106 + (menuIndex << 4), 8, 2); //bottom-right, - - -
            g.fillRect(48 + 90 + 8, 102 + (menuIndex << 4), 2, 6); //bottom-right, |

            if (saveResult == 1) {
                drawSmallText("GAME HAS BEEN SAVED", centerX - 48, 188, g);
            } else if (saveResult == -1) {
                drawSmallText("ERROR SAVING GAME", centerX - 48, 188, g);
            }

            if ((keyPressed[7]) || (keyPressed[11])) {
                keyPressed[7] = false;
                keyPressed[11] = false;

                menuIndex++;
                menuIndex %= 5;

                log("LEVEL:" + difficultyLevel);
            }
            if ((keyPressed[4]) || (keyPressed[14])) {
                keyPressed[4] = false;
                keyPressed[14] = false;

                log("Back to start screen" + menuIndex);

                switch (menuIndex) {

                    case 0:

                        if (saveGame()) {
                            saveResult = 1;
                        } else {
                            saveResult = -1;
                        }
                        break;
                    case 1:
                        log("Back to start screen");

                        // Leaving to the main menu disbands the squad by clearing every soldier's
                        // inSquad flag, and resets the cursor and mission number.
                        squad.removeAllElements();

                        for (int f = 0; f < soldiers.length; f++) {
                            soldiers[f].inSquad = 0;
                        }

                        gridCursorX = 9;
                        gridCursorY = 9;

                        gameState = 1;
                        System.gc();
                        missionNumber = 1;
                        break;

                    case 2:

                        nextScreen = 52;
                        gameState = 28;

                        break;
                    case 3:
                        nextScreen = 52;
                        gameState = 53;

                        break;
                    case 4:

                        gameState = 24;

                        break;
                }
            }

        } catch (Exception ex) {
        }

    }

    // Reads characters up to the '|' terminator
    private static String readString(DataInputStream din) {

        StringBuffer sb = new StringBuffer();

        char c;
        int next;

        try {
            next = din.readChar();
            c = (char) next;

            while (c != '|') {

                sb.append(c);
                next = din.readChar();
                c = (char) next;
            }

        } catch (Exception ex) {
            log("Unable to load get string from DataInputStream due to " + ex.toString());
        }

        return sb.toString();

    }

    /**
     * Restores everything written by saveGame, in the same order. Returns false if the store is
     * missing, the map fails to load, or any later read throws. Failures inside the soldier,
     * building, enemy and equipment loaders are only logged and do not stop the load.
     */
    private final boolean loadGame(Graphics graphics) {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", false);

            int recordSize = recordStore.getSize();
            int available = recordStore.getSizeAvailable();

            log("Size of this record is " + recordSize + " bytes");
            log("There are " + available + " bytes left");

            final byte[] encodedGameState = recordStore.getRecord(1);

            recordStore.closeRecordStore();

            ByteArrayInputStream bais;
            DataInputStream dataInput;
            bais = new ByteArrayInputStream(encodedGameState);
            dataInput = new DataInputStream(bais);

            phase = dataInput.readByte();
            missionNumber = dataInput.readByte();
            // The map is the only section whose failure aborts the load. This happens before any
            // soldier or enemy state is touched.
            boolean loadMapSuccess = loadMap(dataInput);

            if (!loadMapSuccess) {
                return false;
            }

            loadSoldiers(dataInput);

            loadBuildings(dataInput);

            loadEnemies(dataInput);

            // This must come after loadEnemies, because each squad member's sight array is sized
            // to the enemy count just read.
            soldierCount = squad.size();
            for (int f = 0; f < soldierCount; f++) {
                Soldier soldier = (Soldier) squad.elementAt(f);
                soldier.enemyInSight = new boolean[enemies.length];
            }

            log("All soldiers in squad fully initialised");

            loadEquipment(dataInput, graphics);

            difficultyLevel = dataInput.readInt();

            soundEnabled = dataInput.readBoolean();

            // The stored speed is still read so the stream stays aligned for the fields after it.
            animDelayMs = dataInput.readInt();


            victoryCount = dataInput.readByte();
            turnCount = dataInput.readByte();

            log(turnCount + "||" + 3);

            // This only ever switches strikesStarted on. A loaded turnCount below 3 leaves any
            // earlier true value in place.
            if (turnCount >= 3) {
                strikesStarted = true;
            }

            evacCells[0][0] = dataInput.readByte();
            evacCells[0][1] = dataInput.readByte();

            evacCells[1][0] = dataInput.readByte();
            evacCells[1][1] = dataInput.readByte();

            evacCells[2][0] = dataInput.readByte();
            evacCells[2][1] = dataInput.readByte();

            evacCells[3][0] = dataInput.readByte();
            evacCells[3][1] = dataInput.readByte();

            // The squad size byte read in loadSoldiers is replaced by the real number of enlisted
            // soldiers.
            soldierCount = squad.size();

            log("squadsize:" + soldierCount + "|" + squad.size());

            // pick a random living soldier of the squad
            do {
                // This keeps picking until it lands on a soldier with health above zero. The squad
                // must therefore hold at least one living soldier, or the loop never ends.
                selectedSoldierIndex = randomInRange(0, soldierCount - 1);
                selectedSoldier = (Soldier) squad.elementAt(selectedSoldierIndex);
            }
            while (selectedSoldier.health <= 0);

            log(selectedSoldier.lastName + " is alive");

            selectSoldier(selectedSoldierIndex);

            log("animDelayMs:" + animDelayMs);

            dataInput.close();

            bais.close();

        } catch (Exception ex) {

            log("Unable to load saved game due to " + ex);

            return false;
        }

        return true;

    }

    /**
     * Rebuilds the equipment table and the list of items still in stock. Item IDs are not stored;
     * they come from the position in the record, so the first item gets ID 1.
     */
    private final void loadEquipment(DataInputStream din, Graphics graphics) {

        try {

            int itemCount;

            itemCount = din.readByte();

            equipment = new UnitData[itemCount];

            availEquipment = new Vector();

            for (byte f = 0; f < itemCount; f++) {

                equipment[f] = new UnitData(0, "NOTHING", 0, 0, 0, 0, 0);

                equipment[f].label = readString(din);
                equipment[f].apCost = din.readByte();
                equipment[f].range = din.readByte();
                equipment[f].minDamage = din.readByte();
                equipment[f].maxDamage = din.readByte();
                // Stock and accuracy come from single signed bytes, so they load in the range
                // -128..127.
                equipment[f].stock = (short) din.readByte();
                equipment[f].accuracy = (short) din.readByte();
                equipment[f].kind = (byte) (f + 1);

                currentItem = equipment[f];

                log(currentItem.label + "," + currentItem.apCost + "," + currentItem.range + "," + currentItem.minDamage + "," + currentItem.maxDamage + "," + currentItem.stock + "," + currentItem.accuracy + "," + currentItem.kind);

                // Only items with a quantity above zero can be offered, so items with zero or
                // negative stock stay in equipment but are left out of availEquipment.
                if (equipment[f].stock > 0) {
                    availEquipment.addElement(equipment[f]);
                    log(equipment[f].label + " added to availEquipment");
                }

            }

        } catch (Exception ex) {
            log("Unable to load equipment details from RMS due to " + ex.toString());
            graphics.setColor(0xFF0000);
        }

    }

    /**
     * Reads the enemy count and then 14 bytes per enemy, in the order written by saveEnemies.
     * enemyVisible is sized to match only after every enemy has loaded.
     */
    private static void loadEnemies(DataInputStream din) {

        try {

            int enemiesSaved;

            enemiesSaved = din.readByte();

            enemies = new Guard[enemiesSaved];

            for (int f = 0; f < enemiesSaved; f++) {
                enemies[f] = new Guard(0, 0, 0, 0, 0, "N", "Stand", 0, 0);
                enemies[f].worldX = din.readByte();
                enemies[f].worldY = din.readByte();
                enemies[f].id = din.readByte();
                enemies[f].sightRange = din.readByte();
                enemies[f].mode = din.readByte();
                enemies[f].health = din.readByte();
                enemies[f].facing = din.readByte();
                enemies[f].alertLevel = din.readByte();
                enemies[f].actionPoints = din.readByte();
                enemies[f].pose = din.readByte();
                enemies[f].attackRange = din.readByte();
                enemies[f].frames[0] = din.readByte();
                enemies[f].frames[1] = din.readByte();
                enemies[f].frames[2] = din.readByte();

                log("enemy " + enemies[f].worldX + "|" + enemies[f].worldY + " loaded");
            }

            enemyVisible = new boolean[enemies.length];

            log("enemyList of length " + enemyVisible.length + " created");

        } catch (Exception ex) {
            log("Unable to load enemy details from RMS due to " + ex.toString());
        }

    }

    /**
     * The count is read separately. If that read fails, the count stays 0 and the building list is
     * left empty.
     */
    private final void loadBuildings(DataInputStream din) {

        int buildingsSaved = 0;

        try {
            buildingsSaved = din.readByte();
        } catch (Exception ex) {
            log("Unable to get number of buildings from RMS due to " + ex.toString());
        }

        // Placeholders are created first and then filled from the stream. A read failure part way
        // through leaves the remaining buildings at their constructor defaults.
        buildings.removeAllElements();

        for (int f = 0; f < buildingsSaved; f++) {
            buildings.addElement(new Settings(0, 0, 0, 0, 0, "N", 0, 0, 0));
        }

        try {

            for (int f = 0; f < buildingsSaved; f++) {

                currentBuilding = (Settings) buildings.elementAt(f);

                currentBuilding.id = din.readByte();
                currentBuilding.x = din.readByte();
                currentBuilding.y = din.readByte();
                currentBuilding.width = din.readByte();
                currentBuilding.height = din.readByte();
                currentBuilding.bombPlanted = din.readBoolean();
                currentBuilding.fuse = din.readByte();
                currentBuilding.objective = din.readBoolean();
                currentBuilding.items[0] = din.readByte();
                currentBuilding.items[1] = din.readByte();
                currentBuilding.items[2] = din.readByte();

                log(f + " is " + currentBuilding.objective);

            }

        } catch (Exception ex) {
            log("Unable to save building details into RMS due to " + ex.toString());
        }

    }


    /**
     * Every entry of soldiers is read, enlisted or not, so the record always holds soldiers.length
     * entries. The squad is rebuilt from the inSquad flag rather than from the stored count.
     */
    private final void loadSoldiers(DataInputStream din) {

        int maxSoldiers = soldiers.length;

        try {

            for (int f = 0; f < maxSoldiers; f++) {

                // This reset only matters if a read fails before selectedSlot is read further down.
                soldiers[f].selectedSlot = 0;
                soldiers[f].worldX = din.readInt();
                soldiers[f].worldY = din.readInt();
                soldiers[f].rank = din.readByte();
                soldiers[f].portrait = din.readByte();
                soldiers[f].moving = din.readBoolean();
                soldiers[f].inSquad = din.readByte();
                soldiers[f].firstName = readString(din);
                soldiers[f].lastName = readString(din);
                soldiers[f].visionRange[0] = din.readByte();
                soldiers[f].visionRange[1] = din.readByte();
                soldiers[f].searchCost[0] = din.readByte();
                soldiers[f].searchCost[1] = din.readByte();

                soldiers[f].leadership[0] = din.readByte();

                soldiers[f].tactics[0] = din.readByte();
                soldiers[f].tactics[1] = din.readByte();

                soldiers[f].smallArms[0] = din.readByte();
                soldiers[f].smallArms[1] = din.readByte();

                soldiers[f].firstAid[0] = din.readByte();
                soldiers[f].firstAid[1] = din.readByte();
                soldiers[f].health = din.readByte();
                soldiers[f].initialHealth = din.readByte();
                soldiers[f].rotation = din.readByte();
                soldiers[f].morale[0] = din.readByte();
                soldiers[f].morale[1] = din.readByte();

                soldiers[f].selectedSlot = din.readByte();
                soldiers[f].experience = din.readByte();
                soldiers[f].maxHealth = din.readInt();
                soldiers[f].commandUsed = din.readBoolean();
                soldiers[f].vocation = din.readByte();
                soldiers[f].moveCost = din.readByte();

                soldiers[f].inventory[0] = din.readByte();
                soldiers[f].inventory[1] = din.readByte();
                soldiers[f].inventory[2] = din.readByte();

                soldiers[f].pose = din.readByte();
            }


            soldierCount = din.readByte();

            squad.removeAllElements();

            for (int f = 0; f < soldiers.length; f++) {

                if (soldiers[f].inSquad == 1) {
                    selectedSoldier = soldiers[f];
                    squad.addElement(selectedSoldier);
                    {
                        log("Soldier:" + selectedSoldier.portrait);

                    }
                }
            }
            log("all " + squad.size() + " soldiers loaded");

        } catch (Exception ex) {
            log("Unable to load soldier particulars from RMS due to " + ex.toString());
        }

    }

    /**
     * The field order must match loadSoldiers exactly. Names end with '|' because readString stops
     * at that character.
     */
    private void saveSoldiers(DataOutputStream dout) {

        int maxSoldiers = soldiers.length;

        try {

            for (int f = 0; f < maxSoldiers; f++) {
                dout.writeInt(soldiers[f].worldX);
                dout.writeInt(soldiers[f].worldY);
                dout.writeByte(soldiers[f].rank);
                dout.writeByte(soldiers[f].portrait);
                dout.writeBoolean(soldiers[f].moving);
                dout.writeByte(soldiers[f].inSquad);
                dout.writeChars(soldiers[f].firstName + "|");
                dout.writeChars(soldiers[f].lastName + "|");

                dout.writeByte((byte) soldiers[f].visionRange[0]);
                dout.writeByte((byte) soldiers[f].visionRange[1]);
                dout.writeByte((byte) soldiers[f].searchCost[0]);
                dout.writeByte((byte) soldiers[f].searchCost[1]);

                dout.writeByte((byte) soldiers[f].leadership[0]);

                dout.writeByte((byte) soldiers[f].tactics[0]);
                dout.writeByte((byte) soldiers[f].tactics[1]);

                dout.writeByte((byte) soldiers[f].smallArms[0]);
                dout.writeByte((byte) soldiers[f].smallArms[1]);

                dout.writeByte((byte) soldiers[f].firstAid[0]);
                dout.writeByte((byte) soldiers[f].firstAid[1]);
                dout.writeByte(soldiers[f].health);
                dout.writeByte(soldiers[f].initialHealth);
                dout.writeByte((byte) soldiers[f].rotation);
                dout.writeByte((byte) soldiers[f].morale[0]);
                dout.writeByte((byte) soldiers[f].morale[1]);

                dout.writeByte(soldiers[f].selectedSlot);
                dout.writeByte(soldiers[f].experience);
                dout.writeInt(soldiers[f].maxHealth);
                dout.writeBoolean(soldiers[f].commandUsed);
                dout.writeByte(soldiers[f].vocation);
                dout.writeByte(soldiers[f].moveCost);

                dout.writeByte(soldiers[f].inventory[0]);
                dout.writeByte(soldiers[f].inventory[1]);
                dout.writeByte(soldiers[f].inventory[2]);

                dout.writeByte(soldiers[f].pose);

            }

            log("soldiers stuff saved");

            dout.writeByte((byte) soldierCount);

            for (int f = 0; f < soldierCount; f++) {
                currentSoldier = (Soldier) squad.elementAt(f);
            }


            log("soldier size saved");

        } catch (Exception ex) {
            log("Unable to save soldier particulars into RMS due to " + ex.toString());
        }

    }

    /**
     * Tiles are stored row by row: mapHeight rows of mapWidth bytes, indexed as tiles[y][x].
     * Returns false on any read error, and loadGame then stops.
     */
    private final boolean loadMap(DataInputStream din) {

        mapWidth = 0;
        mapHeight = 0;

        try {

            log("Going to load worldLength and worldHeight");

            mapWidth = din.readInt();
            mapHeight = din.readInt();

            map.mapWidth = mapWidth;
            map.mapHeight = mapHeight;

            log("worldLength:" + mapWidth + "|worldHeight:" + mapHeight);

            map.tiles = new byte[mapHeight][mapWidth];

            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    map.tiles[row][col] = din.readByte();
                }
            }

            log("Loaded worldLength:" + mapWidth + ",worldHeight:" + mapHeight);

            scrollMapToCamera();

        } catch (Exception ex) {
            log("Unable to read map tiles from RMS due to " + ex.toString());
            return false;
        }

        return true;

    }

    /**
     * Writes the whole game into record 1 of the "game" store. The field order here is the exact
     * order loadGame reads back, so any field added or moved must change both methods together.
     * Returns false if any write or store call throws.
     */
    private boolean saveGame() {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);

            dout.writeByte(phase);
            dout.writeByte((byte) missionNumber);

            saveMap(dout);

            saveSoldiers(dout);

            saveBuildings(dout);

            saveEnemies(dout);

            saveEquipment(dout);

            dout.writeInt(difficultyLevel);
            dout.writeBoolean(soundEnabled);
            dout.writeInt(animDelayMs);
            // Only the low byte is written. loadGame reads it back with readByte, so victoryCount
            // and turnCount must stay within -128..127.
            dout.write(victoryCount);
            dout.write((byte) turnCount);

            dout.write(evacCells[0][0]);
            dout.write(evacCells[0][1]);
            dout.write(evacCells[1][0]);
            dout.write(evacCells[1][1]);
            dout.write(evacCells[2][0]);
            dout.write(evacCells[2][1]);
            dout.write(evacCells[3][0]);
            dout.write(evacCells[3][1]);


            // Passing true creates the store if it is missing. loadGame passes false, so loading
            // before the first save throws and returns false.
            RecordStore recordStore = RecordStore.openRecordStore("game", true);

            int recordCount = recordStore.getNumRecords();

            // A fresh store hands out record ID 1 to its first addRecord. Later saves overwrite
            // that same record, so the store only ever holds one save.
            if (recordCount < 1) {
                recordStore.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                recordStore.setRecord(1, baos.toByteArray(), 0, baos.size());
            }

            recordStore.closeRecordStore();

            log("GAME SAVED");

        } catch (Exception ex) {

            log("Unable to save record due to :" + ex.toString());

            return false;
        }

        return true;

    }

//**********************************************************************
//				save persistent storage
//**********************************************************************

	private static void saveEquipment(DataOutputStream out)
	{
		try
		{
			// The record is a count byte, then per item the label as UTF-16 chars ending in '|',
			// then six bytes. A label must not contain '|', and counts or fields over 255 are
			// truncated by writeByte.
			out.writeByte((byte)equipment.length);
			for (int n = 0; n < equipment.length; n++)
			{
				out.writeChars(new StringBuffer().append(equipment[n].label).append("|").toString());
				out.writeByte(equipment[n].apCost);
				out.writeByte((byte) equipment[n].range);
				out.writeByte(equipment[n].minDamage);
				out.writeByte(equipment[n].maxDamage);
				out.writeByte(equipment[n].stock);
				out.writeByte(equipment[n].accuracy);
			}
			log("all equipment saved");
		}
			catch(Exception e)
		{
			                log(new StringBuffer().append("Unable to save equipment details into RMS due to ").append(e.toString()).toString());
		}
	}

        private static void saveEnemies(DataOutputStream out)
        {
		try
		{                               
			// Each enemy takes 14 bytes after the count byte, in this fixed order, which a reader
			// must match.
			out.writeByte((byte)enemies.length);
			for (int n = 0; n < enemies.length; n++)
			{
				out.writeByte(enemies[n].worldX);
				out.writeByte(enemies[n].worldY);
				out.writeByte(enemies[n].id);
				out.writeByte(enemies[n].sightRange);
				out.writeByte(enemies[n].mode);
				out.writeByte(enemies[n].health);
				out.writeByte(enemies[n].facing);
				out.writeByte(enemies[n].alertLevel);
				out.writeByte(enemies[n].actionPoints);
				out.writeByte(enemies[n].pose);
				out.writeByte(enemies[n].attackRange);
				out.writeByte(enemies[n].frames[0]);
				out.writeByte(enemies[n].frames[1]);
				out.writeByte(enemies[n].frames[2]);
			}
			log("all enemies saved");
		}
			catch(Exception e)
		{
		                log(new StringBuffer().append("Unable to save enemy details into RMS due to ").append(e.toString()).toString());
		}
	}

	private void saveBuildings(DataOutputStream out)
	{
		final int size = buildings.size();
		// The count and the records sit in separate try blocks, so the records are still written
		// when writing the count failed.
		try
		{
			out.writeByte(size);
			log("building size saved");
		}
			catch(Exception e)
		{
			                log(new StringBuffer().append("Unable to save number of buildings into RMS due to ").append(e.toString()).toString());
		}
		try
		{
			// Each building takes 11 bytes: nine bytes and two booleans in this order.
			for (int n = 0; n < size; n++)
			{
				currentBuilding = (Settings) buildings.elementAt(n);
				out.writeByte(currentBuilding.id);
				out.writeByte(currentBuilding.x);
				out.writeByte(currentBuilding.y);
				out.writeByte(currentBuilding.width);
				out.writeByte(currentBuilding.height);
				out.writeBoolean(currentBuilding.bombPlanted);
				out.writeByte(currentBuilding.fuse);
				out.writeBoolean(currentBuilding.objective);
				out.writeByte(currentBuilding.items[0]);
				out.writeByte(currentBuilding.items[1]);
				out.writeByte(currentBuilding.items[2]);
			}
			log("buildings saved");
		}
		catch(Exception e)
		{
		                log(new StringBuffer().append("Unable to save building details into RMS due to ").append(e.toString()).toString());
		}
	}

        private void saveMap(DataOutputStream out)
        {
		try
		{
			// The dimensions are written as full ints, followed by mapHeight * mapWidth tile bytes
			// in row-major order.
			out.writeInt(mapWidth);
			out.writeInt(mapHeight);
			log("worldLength and worldHeight saved");
			for (int ny = 0; ny < mapHeight; ny++)
			{
				for (int nx = 0; nx < mapWidth; nx++)
					out.writeByte(map.tiles[ny][nx]);
			}
			log("map saveD");
		}
			catch(Exception e)
		{
		                log(new StringBuffer().append("Unable to save map tiles into RMS due to ").append(e.toString()).toString());
		}
	}

	
//**********************************************************************
//				mission debrief screen
//**********************************************************************

	private void drawMissionDebrief(Graphics g)
	{
	
		// Any exception here is swallowed and only the clip is reset, so a half-finished debrief
		// can leave state partly updated.
		try{
	
		g.drawImage(this.backgroundImage, 0, 0, 20);
		for (int i = 0; i < 9; i++)
		{
			// The shifts give i * 20, so nine 20 px tiles at x 0 to 160 span the 176 px screen.
			g.drawImage(this.headerStrip, (i << 4) + (i << 2), 0, 20);
			g.drawImage(this.bottomTile, (i << 4) + (i << 2), 178, 20);
		}
		drawLargeText("MISSION DEBRIEF", 3, 6, g);
		drawSmallText("BUILDINGS DESTROYED", 70, 65, g);
		drawSmallText(Integer.toString(buildingsDestroyed), 70, 77, g);
		drawSmallText("ENEMIES KILLED", 70, 90, g);
		drawSmallText(Integer.toString(enemiesKilled), 70, 102, g);
		drawSmallText("M.I.A"                 , 70, 115, g);
		drawSmallText("K.I.A"                 , 70, 140, g);
		drawSmallText(Integer.toString(killedInAction), 70, 152, g);
		drawSmallText("PRESS 5 TO CONTINUE"  , centerX-20, 200, g);
		if (keyPressed[4] || keyPressed[14])
		{
			keyPressed[4] = keyPressed[14] = false;
			gridCursorX      = gridCursorY = 9;
			// Assumes the soldiers array holds at least 8 entries. Living soldiers are healed to
			// full.
			for (int i = 0; i < 8; i++)
			{
				soldiers[i].inSquad = 0;
				if (soldiers[i].health > 0)
					soldiers[i].health = soldiers[i].maxHealth;
			}
			promotedSoldiers.removeAllElements();
			// Each kill is worth 4 XP, shared by integer division among survivors: 6 kills give 24
			// XP, and with 4 survivors each gets 6.
			final int totalXp = (enemiesKilled << 2);
			// When allSoldiersDead reports true, no XP is awarded, missionNumber is not advanced
			// and, as EXIT TO MAIN does, the squad is disbanded and the campaign restarts at 1.
			if (allSoldiersDead())                   	        { squad.removeAllElements(); missionNumber = 1; gameState = 1; } 
			else
			{
				// This guard also keeps the share below from dividing by zero when every soldier
				// was killed in action.
				if (soldierCount - killedInAction > 0)
				{
					log(new StringBuffer().append("Total XP gained is :").append(totalXp).toString());
					log(new StringBuffer().append("Each soldier gains ").append(totalXp / (soldierCount - killedInAction)).append(" xp").toString());
					missionNumber++;
					for (int i = 0; i < soldierCount; i++)
					{
						currentSoldier = (Soldier)squad.elementAt(i);
						if (currentSoldier.health > 0)
						{
							currentSoldier.experience += totalXp / (soldierCount - killedInAction);
							currentSoldier.pose  = 1;
							if (currentSoldier.experience >= currentSoldier.experienceNeeded)
							{
								// The threshold comes from rankPoints at the old rank before rank
								// is raised, so promotion to LCP (1) sets it to 20. Experience
								// restarts at 0 and any excess is dropped.
								if (currentSoldier.rank < rankPoints.length)
								{
									currentSoldier.experienceNeeded = rankPoints[currentSoldier.rank];
									currentSoldier.rank++;
									currentSoldier.experience = 0;
								 }
								// Promotion edits the working copy in slot 1 while slot 0 keeps
								// the committed value, so the promotion screen can refund points
								// only down to what the soldier already had.
								currentSoldier.leadership[1] = currentSoldier.leadership[0];
								currentSoldier.tactics[1] = currentSoldier.tactics[0];
								currentSoldier.smallArms[1] = currentSoldier.smallArms[0];
								currentSoldier.firstAid[1] = currentSoldier.firstAid[0];
								promotedSoldiers.addElement(currentSoldier);
								log(new StringBuffer().append(currentSoldier.lastName).append(" is currently ").append(rankNames[currentSoldier.rank]).append(" and needs ").append(currentSoldier.experienceNeeded).append(" xp for the next level").toString());
							 }
						 }
					 }					
				}          
				// The squad list is emptied whether or not XP was awarded.
				squad.removeAllElements();
				// Promoted soldiers are queued in promotedSoldiers and handled one by one in state
				// 54, each with 10 points.
				if (promotedSoldiers.size() > 0)
				{
					statPointsRemaining = 10;
					gameState           = 54;
                        		}
				else     { gameState = 32;     }
			 }
		 }
		}
		catch(Exception e)
		{
	
			g.setClip(0, 0, 176, 208);

		 }
	 }

//**********************************************************************
//				promotion screen
//**********************************************************************

	private final void drawPromotionScreen(Graphics g)
	
	{

		g.drawImage(this.backgroundImage, 0, 0, 20);
		for (int i = 0; i < 9; i++)
		{
			g.drawImage(this.headerStrip, (i << 4) + (i << 2), 0, 20);
			g.drawImage(this.bottomTile , (i << 4) + (i << 2), 178, 20);
		}
		g.drawImage(this.manpowerImage , 96, 8, 20);
		final Soldier soldier = (Soldier) promotedSoldiers.elementAt(0);
		drawSmallText(new StringBuffer().append(rankNames[soldier.rank-1]).append(" ").append(soldier.firstName).append(" ").append(soldier.lastName).toString(), 60, 40, g);
		drawSmallText("LEADERSHIP:"   , 70, 65, g);
		drawSmallText("TACTICS:" , 70, 89, g);
		drawSmallText("SMALL ARMS:"  , 70, 114, g);
		drawSmallText("FIRST AID:"   , 70, 139, g);
		g.drawImage(this.meterImage, 70, 77, 20);
		g.drawImage(this.meterImage, 70, 101, 20);
		g.drawImage(this.meterImage, 70, 126, 20);
		g.drawImage(this.meterImage, 70, 151, 20);
		// The shifts give 24 * selectedStat, so the arrow sits at y 78, 102, 126 or 150, beside
		// the four meters.
		g.drawImage(this.arrowImage, 60, 78+(selectedStat<<4)+(selectedStat<<3), 20);
		g.setColor(0);
		// This blacks out the unearned right part of the bar at half scale. A value of 0 leaves a
		// 42 px strip from x 72, and a value of 80 leaves 2 px at x 112.
		g.fillRect(70+(soldier.leadership[1]>>1)  +2, 79, 40-(soldier.leadership[1]>>1)  +2, 5);
		g.fillRect(70+(soldier.tactics[1]>>1)+2, 102, 40-(soldier.tactics[1]>>1)+2, 5);
		g.fillRect(70+(soldier.smallArms[1]>>1)+2, 127, 40-(soldier.smallArms[1]>>1)+2, 5);
		g.fillRect(70+(soldier.firstAid[1]>>1)+2, 152, 40-(soldier.firstAid[1]>>1)+2, 5);
		g.setClip(13, 0, 30, 110);
		// The shifts give portrait * 30, picking one 30 px column of the sheet through the clip
		// set just above.
		g.drawImage(this.portraitSheet, 13-((soldier.portrait<<5)-(soldier.portrait<<1)), 40, 20);
		// The shifts give (rank - 1) * 28. Shift binds looser than minus, so the minus is applied
		// first.
		g.drawImage(this.rankIconsImage, 13-((soldier.rank-1<<5)-(soldier.rank-1<<2)), 80, 20);
	
		drawLargeText(new StringBuffer().append(statPointsRemaining).append(" PTS").toString(), 8, 125, g);
		switch(statPointsRemaining)
		{
			case 0:
				drawSmallText("5-NEXT", centerX-20, 200, g);
				break;
		 }
		// Confirm does nothing until every point is spent. It then commits slot 1 into slot 0, so
		// later refunds stop at the new values.
		if (keyPressed[4] || keyPressed[14])
		{
			if (statPointsRemaining <= 0)
			{
				keyPressed[4] = keyPressed[14] = false;
				soldier.leadership[0]    = soldier.leadership[1];
				soldier.tactics[0]  = soldier.tactics[1];
				soldier.smallArms[0]   = soldier.smallArms[1];
				soldier.firstAid[0]   = soldier.firstAid[1];
				if (soldier.maxHealth < 80)
				{
					// Max health gains 1 to 5 per promotion, capped at 80, and the soldier is
					// healed to the new maximum.
					soldier.maxHealth += randomInRange(1,5);
					if (soldier.maxHealth > 80)
						soldier.maxHealth = 80;
					soldier.health = soldier.maxHealth;
				}
				promotedSoldiers.removeElementAt(0);
				if (promotedSoldiers.size() > 0)
				{
					log(new StringBuffer().append(promotedSoldiers.size()).append(" more promoted soldiers to go").toString());
					statPointsRemaining = 10;
					gameState             = 54;
                                }
				else if (missionNumber > 12)               { gameState = 32; }  
				else if (missionNumber == 12)                   { gameState = 32; } 
				else                   	  { gameState = 32; }
			}
		}
		if (keyPressed[10])
		{
			keyPressed[10] = false;
			if (statPointsRemaining > 0)
			{
				// A stat already at the cap of 80 is not raised, so it takes no points either.
				final int[] stat = selectedStat == 0 ? soldier.leadership : selectedStat == 1 ? soldier.tactics : selectedStat == 2 ? soldier.smallArms : soldier.firstAid;
				if (stat[1] >= 80)
					statPointsRemaining += 2;
				switch(selectedStat)
				{
					case 0:
						if (soldier.leadership[1] < 80)
							soldier.leadership[1] += 2;
						break;
					case 1:
						if (soldier.tactics[1] < 80)
							soldier.tactics[1]+= 2;
						break;
					case 2:
						if (soldier.smallArms[1] < 80)
							soldier.smallArms[1]+= 2;
						break;
					case 3:
						if (soldier.firstAid[1] < 80)
							soldier.firstAid[1]+= 2;
						break;
				 }
				statPointsRemaining -= 2;
			}
		 }
		if (keyPressed[11])
		{
			keyPressed[11] = false;
			selectedStat++;
			// Cycles through the four stats 0 to 3; the key-8 branch below wraps the other way.
			selectedStat %= 4;
		}
		// A refund is allowed only while the working value is above the committed one, and it
		// returns the 2 points that raise spent.
		if (keyPressed[9])
		{
			keyPressed[9] = false;
			switch(selectedStat)
			{
				case 0:
					if (soldier.leadership[1] > soldier.leadership[0])
					{
						soldier.leadership[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
				case 1:
					if (soldier.tactics[1] > soldier.tactics[0])
					{
						soldier.tactics[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
				case 2:
					if (soldier.smallArms[1] > soldier.smallArms[0])
					{
						soldier.smallArms[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
				case 3:
					if (soldier.firstAid[1] > soldier.firstAid[0])
					{
						soldier.firstAid[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
			}
		}
		if (keyPressed[8])
		{
			keyPressed[8] = false;
			selectedStat--;
			if (selectedStat < 0)
				selectedStat = 3;
		}
	}

	/**
	 * True when every soldier in squad stands on one of the evacCells tiles or is dead. An empty
	 * squad counts as in position.
	 */
	private boolean allSoldiersInPosition()
	{
		final boolean[] flags = new boolean[soldierCount];
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
		for (int i = 0; i < soldierCount; i++)
		{
			this.selectedSoldier = (Soldier)squad.elementAt(i);
			for (int j = 0; j < evacCells.length; j++)
			{
				if (this.selectedSoldier.worldX == evacCells[j][0] && this.selectedSoldier.worldY == evacCells[j][1])
					flags[i] = true;
			 }
			if (this.selectedSoldier.health <= 0)
				flags[i] = true;
		}
		for (int i = 0; i < flags.length; i++)
		{
			if (!flags[i])
				return false;
		}
		return true;
	}

//**********************************************************************
//		victory conditions, checked per mission number
//**********************************************************************

	private int evaluateMission()
	{
		boolean victory = false;
		switch (missionNumber)
		{
			case  1:
				victory = allImportantBuildingsDestroyed();
				break;
			case  2:
				// Mission 2 needs an enemies array of at least five entries.
				if (enemies[4].health <= 0)
					victory = true;
				break;
			case  3:
				if (this.allSoldiersInPosition())
					victory = true;
				break;
			case  4:
				victory = allImportantBuildingsDestroyed();
				break;
			case  5:
				victory = allImportantBuildingsDestroyed();
				break;
			case  6:
				victory = allImportantBuildingsDestroyed();
				break;
			case  7:
				victory = allImportantBuildingsDestroyed();
				break;
			case  8:
				victory = allImportantBuildingsDestroyed();
				break;
			case  9:
				victory = allImportantBuildingsDestroyed();
				break;
			case  10:
				victory = allImportantBuildingsDestroyed();
				break;
			case  11:
				if (allSoldiersInPosition())
					victory = true;
				break;
			case 12:
				if (turnCount == 12)             			{ victory = true; }
				else                   	  	    { victory = false; }
				break;
		}
		if (victory)
			victoryCount++;
		log(new StringBuffer().append("Mission ").append(missionNumber).append(" Victory:").append(victory).toString());
		return victoryCount;
	}

	/**
	 * With no important buildings the counts are both 0, so this reports victory.
	 */
	private boolean allImportantBuildingsDestroyed()
	{
		int totalImportant = 0;
		int importantHit   = 0;
		final int size = buildings.size();
		for (int i = 0; i < size; i++)
		{
			Settings building;
			if ((building = (Settings)buildings.elementAt(i)).objective)
				totalImportant++;
		}
		log(new StringBuffer().append("There are ").append(totalImportant).append(" important buildings in ").append(size).toString());
		for (int i = 0; i < size; i++)
		{
			Settings building;
			if ((building = (Settings)buildings.elementAt(i)).objective && building.fuse <= 0)
				importantHit++;
		}
		log(new StringBuffer().append("There are ").append(importantHit).append(" important buildings that were exploded").toString());
		if (totalImportant == importantHit)
			return true;
		return false;
	}

//**********************************************************************************
//	gives the current enemy a new movement order
//**********************************************************************************

	private void setPatrolOrder()
	{
		this.currentEnemy.pose  = 2;
		this.currentEnemy.acting  = true;
		this.currentEnemy.facing = chooseFreeDirection(this.currentEnemy.worldX, this.currentEnemy.worldY);
		if (this.currentEnemy.facing != 0) 
			this.currentEnemy.pose = 2;       
		else
		{
			this.currentEnemy.pose = 1;
			animFrame 	 = 0;
			this.currentEnemy.facing	 = 2;
		 }
		this.currentEnemy.stepCount  = 0;
	 }

	/**
	 * Needs selectedSoldier to be set. If no step toward it is found, a random free step is tried,
	 * and that too may come back as 0.
	 */
	private void setChaseOrder()
	{
		this.currentEnemy.pose  = 2;
		this.currentEnemy.acting  = true;
		log(new StringBuffer().append("22:").append(this.currentEnemy.id).append(",").append(currentUnitIndex).toString());
		this.currentEnemy.facing = chooseMoveDirection(this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.worldX, this.selectedSoldier.worldY);
		log(new StringBuffer().append("2:").append(this.currentEnemy.id).append(",").append(currentUnitIndex).toString());
		if (this.currentEnemy.facing != 0) 						
		{
			this.currentEnemy.pose = 2;
			log(new StringBuffer().append(this.currentEnemy.id).append(" CHASING SOLDIER ID ").append(spottedSoldierIndex).toString());
		}
		else
		{
			this.currentEnemy.pose = 2;
			this.currentEnemy.facing = chooseFreeDirection(this.currentEnemy.worldX, this.currentEnemy.worldY);
			log(new StringBuffer().append(this.currentEnemy.id).append(" CHASING AND WAITING SOLDIER ID ").append(spottedSoldierIndex).toString());
		}
		this.currentEnemy.stepCount  = 0;
	}

//**********************************************************************************
//		actor steps one square, updating its co-ordinate
//**********************************************************************************

	private int stepEnemy(int direction)
	{
		switch(direction)
		{
			case 1:
				this.currentEnemy.worldX++;
				break;
			case 2:
				this.currentEnemy.worldY++;
				break;
			case 3:
				this.currentEnemy.worldX--;
				break;
			case 4:
				this.currentEnemy.worldY--;
				break;
			default:
				return 0;
		 }
		return direction;
	}


	// picks a random step onto a free neighbouring tile; gives up with 0 after 32 tries
	private byte chooseFreeDirection(int x, int y)
	{
		byte direction = 0;
		int nx;
		int ny;
		boolean good   = false;			
		// The static counter is reset on every call, and its final value stays readable
		// afterwards.
		pathAttempts = 0;
		while (!good)
		{
			nx         = x;
			ny         = y;
			direction = (byte) randomInRange(1, 4);
			good   = true;
			switch(direction)
			{
				case 1:
					nx++;
					break;
				case 2:
					ny++;
					break;
				case 3:
					nx--;
					break;
				case 4:
					ny--;
					break;
			 }
			for (int n = 0; n < soldierCount; n++)
			{
				this.currentSoldier = (Soldier)squad.elementAt(n);
				if (nx == this.currentSoldier.worldX && ny == this.currentSoldier.worldY)
				{
					good   = false;
                                        }	
			 }

			for (int n = 0; n < enemies.length; n++)
			{
				if (nx == enemies[n].worldX && ny == enemies[n].worldY)
				{
					good   = false;
                                }
			 }
			if (nx >= mapWidth || nx <= 0)    { good = false; }
			if (ny >= mapHeight || ny <= 0)   { good = false; }
			if (good && map.tiles[ny][nx]  >= 36)
			{
				good = false;
                        }
	
			pathAttempts++;
			if (pathAttempts > 32)
			{
				good      = true;
				direction = 0;
                              }
		 }
		return direction;

	 }

	private void drawSelectedSoldierHud(Graphics g)
	
	
	{


		g.setClip(74, 177, 30, 28);
		// The 30 px clip at x 74 shows one portrait, taken from column portrait * 30 of the sheet.
		g.drawImage(this.portraitSheet, 74-selectedSoldier.portrait*30, 177, 20);
		g.setClip(0, 0, 176, 208);
		g.drawImage(this.topUiImage, centerX-(topUiImage.getWidth()>>1), 174, 20);
		g.setColor(0xffffff);
		// Bars are drawn at half scale, so a max health of 80 gives a 40 px white back with the
		// current value layered over it. Morale slot 0 plays the same role as max health for slot
		// 1.
		g.fillRect(112, 180, (selectedSoldier.maxHealth>>1), 5);
		g.setColor(0x660000);
		g.fillRect(112, 180, (selectedSoldier.health>>1), 5);
		g.setColor(0x993333);
		g.fillRect(112, 181, (selectedSoldier.health>>1), 3);
		g.setColor(0xcc6666);
		g.drawLine(112, 182, 112+(selectedSoldier.health>>1), 182);


	
		g.setColor(0xffffff);
		g.fillRect(112, 186, (selectedSoldier.morale[0]>>1), 5);
		g.setColor(0x330066);
		g.fillRect(112, 186, (selectedSoldier.morale[1]>>1), 5);
		g.setColor(0x663399);
		g.fillRect(112, 187, (selectedSoldier.morale[1]>>1), 3);
		g.setColor(0x9966cc);
		g.drawLine(112, 188, 112+(selectedSoldier.morale[1]>>1), 188);

		}


        private void drawOtherSoldiers(Graphics g)
        {
		// The selected soldier is skipped, and poses other than 1, 3 and 8 draw nothing here.
		// Unlike drawAllSoldiers, pose 1 always uses frame 0.
		for (int n=0; n<soldierCount; n++)
		{
			this.currentSoldier = (Soldier)squad.elementAt(n);
			if (!currentSoldier.selected)	
			{
				switch(currentSoldier.pose)
				{
					case 1:
						currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
						break;
					case 3:
						currentSoldier.drawAt(g, this.soldierCrawlImage, cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
						break;
					case 8:
						currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
						break;
				 }
                        }
         	}
		g.setClip(0, 0, 176, 208);
        }
       

        private void drawAllSoldiers(Graphics g)
        {
		for (int n = 0; n < soldierCount; n++)	
			{
			this.currentSoldier = (Soldier)squad.elementAt(n);
			switch(this.currentSoldier.pose)
			{
				case 1:
					this.currentSoldier.drawAt(g, this.soldierSheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
					break;
				case 3:
					this.currentSoldier.drawAt(g, this.soldierCrawlImage,  cameraTileX, cameraTileY, actorFrame, actorDirection, 0);
					break;
				case 8:
					this.currentSoldier.drawAt(g, this.soldierSheet,  cameraTileX, cameraTileY, actorFrame, actorDirection, 4);
					break;
				default:
					this.currentSoldier.drawAt(g, this.soldierSheet,  cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame);
					break;
			 }
                 }
             g.setClip(0, 0, 176, 208);  
             }
	
	
	private void drawEnemies(Graphics g)
	{
		for(int n = 0; n < enemies.length; n++)
		{
			this.loopEnemy = enemies[n];
			// Only enemies that are not moving are drawn here.
			if (!this.loopEnemy.acting)
				this.loopEnemy.drawAt(g, this.enemySheet, cameraTileX, cameraTileY, actorFrame, actorDirection, animFrame, this.germanBunkerImage);
                }
		g.setClip(0, 0, 176, 208);
	 }
	
        private void scrollMapToCamera()
        {
		// The view leads by 8 px per actorFrame in the actor's direction. With frame 2 facing 1,
		// the map is scrolled 16 px right of the centred camera. Any other direction leaves the
		// map where it is.
		switch(actorDirection)
		{
			case 1:
				this.map.setCamera(cameraX-centerX+(actorFrame<<3), cameraY-centerY);
				break;
			case 2:
				this.map.setCamera(cameraX-centerX, cameraY-centerY+(actorFrame<<3));
				break;
			case 3:
				this.map.setCamera(cameraX-centerX-(actorFrame<<3), cameraY-centerY);
				break;
			case 4:
				this.map.setCamera(cameraX-centerX, cameraY-centerY-(actorFrame<<3));
				break;
		}                  
	}
    private static String menuText = "";
    private static int animCounter;
    private static byte cursorDx;
    private static byte cursorDy;



    private void endEnemyTurn(){
    	try {
    		if(currentUnitIndex >= enemies.length){
    			currentUnitIndex = enemies.length -1;
    		}
    		// Clears the flag on the enemy whose turn is ending. The index is clamped first, so a
    		// value past the array end still reaches the last enemy.
    		enemies[currentUnitIndex].acting = false;
    		if(currentUnitIndex < enemies.length -1){
    			currentUnitIndex++;
    		} else {
    			currentUnitIndex = 0;
    			int victories = evaluateMission();
    			// A wiped-out squad (in position in missions 3 and 11) gets no victory line: the search
    			// below needs a living soldier. The casualty check at the end sends it to the debrief.
    			if(!squadAlive()) victories = 0;
    			
    			if(victories == 1){
    				// At least one squad member must have health above zero here, since this loop
    				// keeps drawing random indices until it lands on a living soldier.
    				for(;;){
    					selectedSoldierIndex = randomInRange(0,soldierCount-1);
    					selectedSoldier = (Soldier)(squad.elementAt(selectedSoldierIndex));
    					if(selectedSoldier.health > 0){
    						break;
    					}
    				}
    				cameraTileX = selectedSoldier.worldX;
    				cameraTileY = selectedSoldier.worldY;
    				actorFrame = selectedSoldier.stepCount;
    				actorDirection = selectedSoldier.rotation;
    				lastFrameTime = currentTime();
    				gameState = 51;
    				selectSoldier(selectedSoldierIndex);
    			}
    			logValue(victoryCount);
    			// Evacuation is checked only when victoryCount is above 1. Resetting victoryCount
    			// to 0 afterwards stops it from being counted again.
    			if(victoryCount > 1){
    				if(allSoldiersInPosition()){
    					log("Team evacuated");
    					countCasualties();
    					victoryCount = 0;
    				}
    			} else {
    				log("Team not evacuated");
    			}
    			int deadCount = 0;
    			//check if all of my soldiers are dead
    			log(new StringBuffer().append("squad size is :").append(soldierCount).toString());
    			Soldier soldier;
    			for(int i = 0; i < soldierCount; i++){
    				soldier = (Soldier)squad.elementAt(i);
    				log(new StringBuffer().append(soldier.lastName).append(" has ").append(soldier.health).append("hitpoints left").toString());
    				if(soldier.health <= 0){
    					deadCount++;
    				}
    			}
    			
    			enemiesKilled = 0;
    			// Enemies whose health is zero or below count as dead here.
    			for(int i = 0; i < enemies.length; i++){
    				if(enemies[i].health <= 0){
    					enemiesKilled++;
    				}
    			}
    			log(new StringBuffer().append(enemiesKilled).append(" enemy soldiers are dead").toString());
    			resetUnits();
    			applyMoraleLoss();
    			if((strikesStarted) && (missionNumber == 12)){
    				lastFrameTime = currentTime();
    				cameraTileX = cameraStart[0];
    				cameraTileY = cameraStart[1];
    				actionFrame = 2;
    				gameState = 60;
    			}
    			whoseTurn = 1;
    			// This check runs last, so a wiped-out squad sends the game to state 33 even if
    			// state 51 or 60 was set above.
    			if(deadCount >= soldierCount){
    				log("Everyone dies,pathetic!!!");
    				countCasualties();
    			}
    		}
    	} catch(Exception e){
    	}
    }
    
    /** True while at least one squad member has health above zero. */
    private boolean squadAlive(){
    	for(int i = 0; i < soldierCount; i++){
    		if(((Soldier)squad.elementAt(i)).health > 0) return true;
    	}
    	return false;
    }

    private static boolean allSoldiersDead(){
    	for(int i = 0; i < 8; i++){
    		if(soldiers[i].health > 0){
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Counts fallen soldiers and destroyed buildings (fuse 0 or below) before switching to state
     * 33.
     */
    private void countCasualties(){
    	killedInAction = 0;
    	Soldier soldier;
    	for(int i = 0; i < soldierCount; i++){
    		soldier = (Soldier)squad.elementAt(i);
    		if(soldier.health <= 0){
    			killedInAction++;
    		}
    	}
    	Settings building;
    	int size = buildings.size();
    	buildingsDestroyed = 0;
    	for(int i = 0; i < size; i++){
    		building = (Settings)buildings.elementAt(i);
    		if(building.fuse <= 0){
    			buildingsDestroyed++;
    		}
    	}
    	gameState = 33;
    }
    
    
    private int[] pickStrikeTarget(){
    	int[] target = {0,0};
    	int maxX = 0;
    	int maxY = 0;
    	
    	// Picks a random squad member and returns a random tile within two of it on each axis. The
    	// low side clamps to 1, and the high side clamps to mapWidth-1 or mapHeight-1 once the
    	// reach passes the edge. For example, a soldier at x 1 gives an x range of 1 to 3.
    	currentSoldier = (Soldier)squad.elementAt(randomInRange(0,soldierCount-1));
    	if((currentSoldier.worldX - 2) < 0){
    		target[0] = 1;
    	} else {
    		target[0] = currentSoldier.worldX - 2;
    	}
    	if((currentSoldier.worldX + 2) >= mapWidth){
    		maxX = mapWidth - 1;
    	} else {
    		maxX = currentSoldier.worldX + 2;
    	}
    	if((currentSoldier.worldY - 2) < 0){
    		target[1] = 1;
    	} else {
    		target[1] = currentSoldier.worldY - 2;
    	}
    	if((currentSoldier.worldY + 2) >= mapHeight){
    		maxY = mapHeight - 1;
    	} else {
    		maxY = currentSoldier.worldY + 2;
    	}
    	
    	target[0] = randomInRange(target[0],maxX);
    	target[1] = randomInRange(target[1],maxY);
    	return target;
    }
    
    private void applyMoraleLoss(){
    	int moralePenalty = 0;
    	//apply morale penalty for fallen soldiers
    	for(int i = 0; i < soldierCount; i++){
    		currentSoldier = (Soldier)squad.elementAt(i);
    		// Every soldier's panicking flag is cleared first, and only a panicking soldier gets it
    		// set again below.
    		currentSoldier.panicking = false;
    		if(currentSoldier.health <= 0){
    			// A fallen leader costs 10 points instead of 5, and a new leader is chosen at
    			// once, so later deaths in this loop are compared against the new leaderId.
    			if(currentSoldier.portrait == leaderId){
    				moralePenalty+=10;
    				chooseLeader();
    			} else {
    				moralePenalty+=5;
    			}
    			logValue(currentSoldier.portrait);
    		}
    	}
    	log(new StringBuffer().append("Total morale to be deducted is ").append(moralePenalty).toString());
    	
    	for(int i = 0; i < soldierCount; i++){
    		selectedSoldier = (Soldier)squad.elementAt(i);
    		// morale[1] is morale[0] minus the round's penalty, floored at 0. With a morale[0] of
    		// 30 and two fallen non-leaders at 5 each, it drops to 20 and the soldier panics.
    		selectedSoldier.morale[1] = (selectedSoldier.morale[0] - moralePenalty);
    		if(selectedSoldier.morale[1] <= 0){
    			selectedSoldier.morale[1] = 0;
    		}
    		if(selectedSoldier.morale[1] <= 20){
	    		if(selectedSoldier.health > 0){
	    			log(new StringBuffer().append(selectedSoldier.firstName).append(" ").append(selectedSoldier.lastName).append(" is panicking like a chicken now.").toString());
		    		// A living panicking soldier loses all action points only when both random
		    		// draws come out as 1.
		    		switch(randomInRange(0,1)){
		    		case 0:
		    			break;
		    		case 1:
	    				switch(randomInRange(1,2)){
	    				case 0:
	    				case 1:
	    					selectedSoldier.actionPoints = 0;
	    					selectedSoldier.panicking = true;
	    					break;
	    				case 2:
	    					break;
	    				}
		    			break;
		    		}
	    		}
    		}
    	}
    }
    
    private void drawMovePhase(Graphics g){
    	//paint background images
			g.setColor(13146999);
			g.fillRect(0,0,176,208);
			map.render(g);
			// Tiles are 32 pixels, so tile 3 maps to 3*32+8 = 104. The random term adds a small
			// jitter while the unit moves.
			cameraX = ((cameraTileX << 5) + 8) + randomInRange(0,4);
			cameraY = ((cameraTileY << 5) + 8) + randomInRange(0,4);
			
			// A rotation of 0 means no direction yet, so the unit starts in pose 1 facing
			// direction 2.
			if(selectedSoldier.rotation != 0){
				selectedSoldier.pose = 2;
			} else {
				selectedSoldier.pose = 1;
				animFrame = 0;
				selectedSoldier.rotation = 2;
			}
			// actorFrame advances every 500 ms. The direction is picked and paid for at frame 0,
			// and the tile changes at frame 4.
			if(currentTime() - lastFrameTime > 500){
				lastFrameTime = currentTime();
				actorFrame++;
			}
			
			
			drawOtherSoldiers(g);
			selectedSoldier.drawWithApBar(g,soldierRunImage, actorFrame);

			switch(actorFrame){
			case 0:
				//check if unit has enough action points left to continue
				selectedSoldier.rotation = chooseFreeDirection(selectedSoldier.worldX, selectedSoldier.worldY);
				// Each step costs moveCost action points, and a unit that cannot pay ends its move
				// in state 24.
				if(selectedSoldier.actionPoints >= selectedSoldier.moveCost){
					selectedSoldier.actionPoints -= selectedSoldier.moveCost;
				} else {
					gameState = 24;
				}
				break;
			case 4:
				// Directions are 1 for +x, 2 for +y, 3 for -x and 4 for -y, while 0 means no move.
				switch(selectedSoldier.rotation){
				case 1:
					selectedSoldier.worldX++;
					break;
				case 2:
					selectedSoldier.worldY++;
					break;
				case 3:
					selectedSoldier.worldX--;
					break;
				case 4:
					selectedSoldier.worldY--;
					break;
				}	
				break;
			}
			
			
			scrollMapToCamera();
	}
    
    private void drawEnemySprite(Graphics g){
		switch(currentEnemy.pose){
		case 1:
			currentEnemy.drawCentered(g,enemySheet,animFrame, germanBunkerImage);
        	animCounter++;
			// animFrame toggles between 0 and 1 once animCounter exceeds idleFrameDelay, that is,
			// every idleFrameDelay+1 frames.
			if(animCounter > idleFrameDelay){
				animFrame++;
				animFrame %= 2;
				animCounter = 0;
			}
			break;
		case 2:
			currentEnemy.drawCentered(g,germanRunImage,actionFrame, germanBunkerImage);
			break;
		case 3:
			currentEnemy.drawCentered(g,enemySheet,actorFrame, germanBunkerImage);
			if(currentTime() - lastFrameTime > 50){
				actionFrame++;
				lastFrameTime = currentTime();
				// After four ticks the enemy returns to the idle pose 1.
				switch(actionFrame){
				case 4:
					currentEnemy.pose = 1;
					actionFrame = 0;
					break;
				}
			}
			break;
		case 4:
			currentEnemy.drawCentered(g,germanFireImage,actionFrame, germanBunkerImage);
			break;
		case 8:
			//dead
			currentEnemy.drawAt(g, enemySheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4, germanBunkerImage);
			break;
		case 9:
			currentEnemy.drawCentered(g, germanFireImage, actionFrame, germanBunkerImage);
			break;
		default:
        	currentEnemy.drawCentered(g,enemySheet,animFrame, germanBunkerImage);
        	animCounter++;
			if(animCounter > idleFrameDelay){
				animFrame++;
				animFrame %= 2;
				animCounter = 0;
			}
			break;
		}
	}

	private void setPositionFromEnemy(){
		cameraTileX = currentEnemy.worldX;
		cameraTileY = currentEnemy.worldY;
		actorFrame = currentEnemy.stepCount;
		actorDirection = currentEnemy.facing;
		// Uses the same tile-to-pixel formula as the move phase, without jitter.
		cameraX = ((cameraTileX << 5) + 8);
		cameraY = ((cameraTileY << 5) + 8);
	}
	
	/**
	 * The x axis is always resolved before y. When the needed step is blocked, this returns 0
	 * without trying the other axis, and it also returns 0 when start equals end.
	 */
	private byte chooseMoveDirection(int startX, int startY, int endX, int endY){
		if(startX != endX){
			if(startX > endX){
				if(canMoveTo(3,startX,startY)){
					return 3;
				}
				return 0;
			} else {
				if(canMoveTo(1,startX,startY)){
					return 1;
				}
				return 0;
			}
		} else if (startY != endY){
			if(startY > endY){
				if(canMoveTo(4,startX,startY)){
					return 4;
				}
				return 0;
			} else {
				if(canMoveTo(2,startX,startY)){
					return 2;
				}
				return 0;
			}
		}
		return 0;
	}
    
	/**
	 * Returns the id of the first standing building (fuse above 0) whose footprint covers the tile
	 * one step from (x, y) in the given direction, or 0 when there is none. The footprint spans x
	 * to x+width-1 in x and y to y+height-1 in y.
	 */
	private int findAdjacentBuilding(int direction, int x, int y){
		int endX;
		int endY;
		Settings building;
		int xStart = x, yStart = y, dir = direction;
		for(int j = 0; j < buildings.size(); j++){
			building = (Settings)buildings.elementAt(j);
			if(building.fuse > 0){
				endX = building.x;
				endX += building.width;
				endY = building.y + building.height;
				for(int tileX = building.x; tileX < endX; tileX++){
					for(int tileY = building.y; tileY < endY; tileY++){
						switch(dir){
						case 1:
							if(((xStart+1) == tileX)&&yStart == tileY){
								return building.id;
							}
							break;
						case 2:
							if((xStart == tileX)&&((yStart+1) == tileY)){
								return building.id;
							}
							break;
						case 3:
							if(((xStart-1) == tileX)&&yStart == tileY){
								return building.id;
							}
							break;
						case 4:
							if((xStart == tileX)&&((yStart-1) == tileY)){
								return building.id;
							}
							break;
						}
					}
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * fuse counts down the turns of a building whose bombPlanted is set. At 1, its footprint tiles
	 * become tile 1 and fuse drops to 0, which findAdjacentBuilding and countCasualties treat as
	 * destroyed.
	 * bombQueue is rebuilt on each call and holds only the buildings that ticked this turn.
	 */
	private void tickBuildings(){
		bombQueue.removeAllElements();
		for(int i = 0; i < buildings.size(); i++){
			Settings b = (Settings)buildings.elementAt(i);
			if(b.bombPlanted){
				if(b.fuse == 1){
					int endY, endX;
					endX = b.x + b.width;
					endY = b.y + b.height;
					for(int x = b.x; x < endX; x++){
						for(int y = b.y; y < endY; y++){
							//destroy the tiles
							map.tiles[y][x] = 1;
						}
						log(new StringBuffer().append("building ID ").append(b.id).append(" goes BOOM!!!").toString());
					}
					b.fuse--;
					bombQueue.addElement(b);
					log(new StringBuffer().append("b.countDown:").append(b.fuse).append(",").append(b.id).toString());
				} else if(b.fuse > 0){
					//tick it down
					b.fuse--;
					bombQueue.addElement(b);
					log(new StringBuffer().append("b.countDown2:").append(b.fuse).append(",").append(b.id).toString());
				}
				log(new StringBuffer().append("building ID ").append(b.id).append(" is set to explode in ").append(b.fuse).append(" turns:").append(bombQueue.size()).toString());
			}
		}
	}
	
	private void openSearchMenu(Graphics g){
		try {
		
		   	boolean hasBomb = false; 
			for(int i = 0; i < selectedSoldier.inventory.length; i++){
				// Item code 11 in inventory marks a bomb, and its presence decides which menu state
				// follows.
				if(selectedSoldier.inventory[i] == 11){
					hasBomb = true;
					break;
				}
			}
			if(currentTime() - lastFrameTime > 3000){
				lastFrameTime = currentTime();
				gameState = 24;
			}
			if(hasBomb){
				menuText = "*-SEARCH       #-BOMB       5-EXIT";
				gameState = 30;	
			} else {
				menuText = "*-SEARCH                    5-EXIT";
				gameState = 31;
			}
		} catch(Exception e){}
	}
	
	private void drawBombMenu(Graphics g){
	try {
		g.setColor(13146999);
		g.fillRect(0,0,176,208);
		map.render(g);
		
		g.setClip(0,0,176,208);
		
		cameraX = ((cameraTileX << 5) + 8);
		cameraY = ((cameraTileY << 5) + 8);
		for(int i = 0; i < soldierCount; i++){
			currentSoldier = (Soldier)squad.elementAt(i);
			switch(currentSoldier.pose){
			case 1:
				currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
				break;
			case 3:
				currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
				break;
			case 8:
				currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
				break;
			}
		}
		drawEnemiesInSight(cameraTileX,cameraTileY,actorDirection,g);
		
		switch(selectedSoldier.pose){
		case 1:
			selectedSoldier.drawWithApBar(g,soldierSheet,animFrame);
			break;
		case 3:
			selectedSoldier.drawWithApBar(g,soldierCrawlImage,animFrame);
			break;
		}
		
		
		scrollMapToCamera();
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
		g.setColor(16777215);
		drawSmallText(menuText,4,208 - bottomBar.getHeight() + 5,g);
		
		if(keyPressed[12]){
			keyPressed[12] = false;
			lastFrameTime = 0;
			// Planting costs 20 action points and uses up the first bomb item.
			if(selectedSoldier.actionPoints >= 20){
				for(int i = 0; i < selectedSoldier.inventory.length; i++){
					if(selectedSoldier.inventory[i] == 11){
						selectedSoldier.inventory[i] = 0;
						break;
					}
				}
   				selectedSoldier.actionPoints -= 20;
    			// buildingIndex is 1-based, so this flags the building at position
    			// buildingIndex-1.
    			for(int i = buildingIndex-1; i < (buildingIndex); i++){
    				Settings b = (Settings)buildings.elementAt(i);
					b.bombPlanted = true;
	    			menuText = "BOMB PLANTED,  5 TO CONTINUE";
    			}
			} else {
    			menuText = "NOT ENOUGH ACTION PTS     5-EXIT";
    		}
		}
		if(keyPressed[13]){
    		keyPressed[13] = false;
			lastFrameTime = 0;
    		// searchCost[0] is the action-point cost of entering state 34.
    		if(selectedSoldier.actionPoints >= selectedSoldier.searchCost[0]){
   				selectedSoldier.actionPoints -= selectedSoldier.searchCost[0];
   				scrollOffset = 0;
   				gameState = 34;
    		} else {
    			menuText = "NOT ENOUGH ACTION PTS     5-EXIT";
    		}
    	}
		if(keyPressed[14] || keyPressed[4]){
			keyPressed[14] = false;
			keyPressed[4] = false;
			gameState = 24;
			log("EXIT");
			menuText = "";
		}
	} catch(Exception e){}
	}
	
	private void drawActionMenu(Graphics g){
	try {
		g.setColor(13146999);
		g.fillRect(0,0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		
		cameraX = ((cameraTileX << 5) + 8);
		cameraY = ((cameraTileY << 5) + 8);
		for(int i = 0; i < soldierCount; i++){
			currentSoldier = (Soldier)squad.elementAt(i);
			switch(currentSoldier.pose){
			case 1:
				currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
				break;
			case 3:
				currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
				break;
			case 8:
				currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
				break;
			}
		}
		drawEnemiesInSight(cameraTileX,cameraTileY,actorDirection,g);
		
		switch(selectedSoldier.pose){
		case 1:
			selectedSoldier.drawWithApBar(g,soldierSheet,animFrame);
			break;
		case 3:
			selectedSoldier.drawWithApBar(g,soldierCrawlImage,animFrame);
			break;
		}
		
		
		scrollMapToCamera();
		
		g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
		g.setColor(16777215);
		drawSmallText(menuText,4,200,g);
		
		if(keyPressed[14] || keyPressed[4]){
			keyPressed[14] = false;
			keyPressed[4] = false;
			gameState = 24;
		}
		if(keyPressed[13]){
			keyPressed[13] = false;
			lastFrameTime = 0;
			if(selectedSoldier.actionPoints >= selectedSoldier.searchCost[0]){
				selectedSoldier.actionPoints -= selectedSoldier.searchCost[0];
				// scrollOffset restarts at 0 for the state 34 that follows.
				scrollOffset = 0;
				gameState = 34;
			} else {
				menuText = "NOT ENOUGH ACTION PTS     5-EXIT";
			}
		}
	} catch(Exception e){}
	}
	
	private void drawTradePartnerSelect(Graphics g){
		//paint background images
			g.setColor(13146999);
			g.fillRect(0,0,176,208);
			map.render(g);
			selectedSoldier = (Soldier)squad.elementAt(selectedSoldierIndex);
			cameraTileX = selectedSoldier.worldX;
			cameraTileY = selectedSoldier.worldY;
			cameraX = ((cameraTileX << 5) + 8);
			cameraY = ((cameraTileY << 5) + 8);
			actorFrame = selectedSoldier.stepCount;
			actorDirection = selectedSoldier.rotation;


			scrollMapToCamera();

			g.setColor(16711680);
			g.setStrokeStyle(Graphics.SOLID);
			// The soldier's tile sits at screen position (80, 64), and the cursor box moves 32
			// pixels per tile of offset, plus 16 in y.
			g.drawRect(80 + (cursorDx << 5),64 + (cursorDy << 5) + 16,32,32);
			
			drawAllSoldiers(g);
			
			g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
			
			if(keyPressed[10]){
				keyPressed[10] = false;
				cursorDx++;
				// Each cursor axis stays within one tile of the soldier, from -1 to 1.
				if(cursorDx >= 2){
					cursorDx = 1;
				}
			}
			
			if(keyPressed[11]){
				keyPressed[11] = false;
				cursorDy++;
				if(cursorDy >= 2){
					cursorDy = 1;
				}
			}
			
			if(keyPressed[9]){
				keyPressed[9] = false;
				cursorDx--;
				if(cursorDx <= -2){
					cursorDx = -1;
				}
			}
			if(keyPressed[8]){
				keyPressed[8] = false;
				cursorDy--;
				if(cursorDy <= -2){
					cursorDy = -1;
				}
			}
			g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
			drawSmallText("5-SELECT SOLDIER", 4, 192, g);
			drawSmallText("#-EXIT", 138, 192, g);
			
			if(keyPressed[4] || keyPressed[14]){
				keyPressed[4] = false;
				keyPressed[14] = false;
				// Selecting needs a nonzero offset, so the soldier's own tile is skipped. If
				// findSquadAt gives -1, the screen stays open.
				if(((cursorDx != 0) || (cursorDy != 0))){
					int index = findSquadAt(selectedSoldier.worldX + cursorDx,selectedSoldier.worldY + cursorDy);
					tradePartnerIndex = (byte)index;
					switch(tradePartnerIndex){
					case -1:
						break;
					default:
						gameState = 36;
						break;
					}
				}
			}
			if(keyPressed[12]){
				keyPressed[12] = false;
				// Leaving resets the cursor, so the next selection starts on the soldier's tile.
				gameState = 24;
				cursorDx = 0;
				cursorDy = 0;
			}
		}
	
	private void drawCombat(Graphics g){
		int offsetX = 0;
		int damage = 0;
		int offsetY = 0;
		cameraTileX = targetX;
		cameraTileY = targetY;
		int endX, endY, startX, startY;
		startX = cameraTileX - 1;
		startY = cameraTileY - 1;
		endX = cameraTileX + 1;
		endY = cameraTileY + 1;
		g.setColor(13146999);
		g.fillRect(0,0,176,208);
		map.render(g);
		
		g.setClip(0,0,176,208);

		cameraX = (cameraTileX << 5) + 8;
		cameraY = (cameraTileY << 5) + 8;
		if(currentTime() - animTimer > 500){
			animTimer = currentTime();
			actionFrame++;
		}

		// Every soldier is drawn, but only those in the 3x3 area around the target take damage.
		for(int i = 0; i < soldierCount; i++){
			currentSoldier = (Soldier)(squad.elementAt(i));
			if(((currentSoldier.worldX >= startX) && (currentSoldier.worldX <= endX))
				&& ((currentSoldier.worldY >= startY) && (currentSoldier.worldY <= endY))){
				if((damagePending == 1) && (currentSoldier.health > 0)){
					// blastItemId is a 1-based item id, so it must be at least 1 whenever
					// damagePending is 1.
					damage = randomInRange(equipment[blastItemId - 1].minDamage,equipment[blastItemId - 1].maxDamage);
					if(((currentSoldier.worldX == targetX)&&(currentSoldier.worldY == targetY))){
						hitText = new StringBuffer().append("-").append(damage).toString();
					} else {
						// Units off the target tile in the 3x3 area show a halved figure. For
						// example, a roll of 9 reads "-9" on the target tile and "-4" beside it.
						hitText = new StringBuffer().append("-").append((damage >> 1)).toString();
						// and take the halved figure they show
						damage >>= 1;
					}
					currentSoldier.health -= damage;
					if(currentSoldier.health <= 0){
						currentSoldier.health = 0;
						currentSoldier.pose = 7;
					} else {
						currentSoldier.pose = 6;
					}
					log(new StringBuffer().append(currentSoldier.lastName).append(" is hit for ").append(damage).append(" and has ").append(currentSoldier.health).append(" hp left").toString());
				}
				if(currentSoldier.pose == 6 || currentSoldier.pose == 7){
					offsetX = (currentSoldier.worldX - cameraTileX) << 5;
					offsetY = (currentSoldier.worldY - cameraTileY) << 5;
					drawSmallText(hitText,80 + offsetX,64 + offsetY - (actionFrame << 1),g);
				}
			}
		switch(currentSoldier.pose){
		case 1:
			currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
			break;

		case 3:
			currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
			break;

		case 6:

			//hit sequence
			currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,actionFrame);
			// The hit animation returns to pose 1 at frame 3. The dying animation in pose 7 ends in
			// pose 8 at frame 4 and is then drawn with frame 4.
			switch(actionFrame){
			case 3:
				currentSoldier.pose = 1;
				break;
			}
			break;

		case 7:

			//dying sequence
			currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,actionFrame);
			switch(actionFrame){
			case 4:
				currentSoldier.pose = 8;
				break;
			}
			break;
		case 8:

			//dead sequence
			currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
			break;

		}
	}
	for(int i = 0; i < enemies.length; i++){
		currentEnemy = enemies[i];
		// && binds tighter than ||, so enemies whose health is already zero pass this test
		// wherever they stand and keep being drawn as corpses.
		if((currentEnemy.worldX >= startX) && (currentEnemy.worldX <= endX)
				&& (currentEnemy.worldY >= startY) && (currentEnemy.worldY <= endY) || (currentEnemy.health <= 0)){
				if((damagePending == 1) && (currentEnemy.health > 0)){
					damage = randomInRange(equipment[blastItemId - 1].minDamage, equipment[blastItemId - 1].maxDamage);
					if( ((currentEnemy.worldX == targetX)&&(currentEnemy.worldY == targetY))){
						hitText = new StringBuffer().append("-").append(damage).toString();
					} else {
						hitText = new StringBuffer().append("-").append((damage >> 1)).toString();
						damage >>= 1;
					}
					enemies[i].health -= damage;
					if(currentEnemy.health <= 0){
						currentEnemy.health = 0;
						currentEnemy.pose = 7;
					} else {
						currentEnemy.pose = 6;
					}
				}
				offsetX = (currentEnemy.worldX - cameraTileX) << 5;
				offsetY = (currentEnemy.worldY - cameraTileY) << 5;
				drawSmallText(hitText,80 + offsetX,64 + offsetY - (actionFrame<< 1),g);

				switch(currentEnemy.pose){
				case 6:
					currentEnemy.drawAt(g,enemySheet,cameraTileX,cameraTileY,actorFrame,actorDirection,actionFrame, germanBunkerImage);
					switch(actionFrame){
					case 3:
						currentEnemy.pose = 1;
						break;
					}
					break;
				case 7:
					currentEnemy.drawAt(g,enemySheet,cameraTileX,cameraTileY,actorFrame,actorDirection,actionFrame, germanBunkerImage);
					switch(actionFrame){
					case 4:
						currentEnemy.pose = 8;
						// Kill credit goes to the attacking soldier once the dying animation
						// reaches frame 4, adding 4 to the value logged as XP.
						selectedSoldier.experience += 4;
						log(new StringBuffer().append(selectedSoldier.lastName).append(" XP is now ").append(selectedSoldier.experience).toString());
						break;
					}
					break;	
				case 8:
					currentEnemy.drawAt(g,enemySheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4, germanBunkerImage);
					break;
				default:
					currentEnemy.drawAt(g,enemySheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame, germanBunkerImage);
					break;
				}			
			}
		}
		
		// Damage is dealt only while damagePending is 1. Clearing it here limits each attack to one
		// damage roll per unit, and later frames only animate.
		damagePending = 0;
		// actionFrame steps every 500 ms, so the attack view lasts about 2.5 seconds before
		// returning to state 24.
		if(actionFrame >= 5){
			actionFrame = 0;
			gameState = 24;
		}
	}



	private void drawAttackAnimation(Graphics g) 
	{
		// The grenade sound starts only on the first frame, while damagePending is 0.
		switch(damagePending) {
			case 0:
				if(soundEnabled) {
					startSound(grenadeSound);
				}
				damagePending=1;
			break;
		}
		// Centres the view on the chosen target tile.
		cameraTileX=targetX;
		cameraTileY=targetY;
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		// small random offset shakes the view while the explosion plays
		cameraX=(cameraTileX<<5)+(32>>2)+randomInRange(0,4);
		cameraY=(cameraTileY<<5)+(32>>2)+randomInRange(0,4);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)squad.elementAt(ii);
			// Only poses 1, 3 and 8 are drawn. Any other pose leaves the soldier off screen.
			switch(currentSoldier.pose) {
				case 1:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
				break;
				case 3:
					currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
				break;
				case 8:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
				break;
			}
		}
		for(int ii=0;ii<enemies.length;ii++) {
			selectedSoldier.enemyInSight[ii]=false;
			currentEnemy=enemies[ii];
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,currentEnemy.worldX,currentEnemy.worldY,selectedSoldier.rotation,selectedSoldier.visionRange[1])) {
				// This is the screen centre of the enemy's tile relative to the camera tile drawn
				// at x=80. For example, two tiles right gives 80+16+64=160.
				g.setColor(0xff0000);g.setClip(0,0,176,208);enemyMarkerX=80+16+((currentEnemy.worldX-cameraTileX)<<5);enemyMarkerY=64+16+((currentEnemy.worldY-cameraTileY)<<5);
				switch(currentEnemy.pose) {
					case 8:
						// targetX/targetY equal cameraTileX/cameraTileY here, since both were set
						// just above. Enemies with pose 8 use fixed frame 4.
						currentEnemy.drawAt(g,enemySheet,targetX,targetY,actorFrame,actorDirection,4,germanBunkerImage);
					break;
					default:
						currentEnemy.drawAt(g,enemySheet,targetX,targetY,actorFrame,actorDirection,animFrame,germanBunkerImage);
				}
				// enemyInSight is cleared by loop index but set by the enemy's id. Both must stay
				// within enemyInSight's length for every enemy.
				selectedSoldier.enemyInSight[currentEnemy.id]=true;
				targetVisible=1;
			}
		}
		// Advances the explosion one frame every 400 ms.
		if(currentTime()-animTimer>400) {
			animTimer=currentTime();
			actionFrame++;
		}
		g.setClip(80,64,32,32);
		// The strip is shifted left by 32 pixels per frame inside the 32x32 clip. For example,
		// actionFrame=2 draws the image at x=16, so its third cell is the one showing.
		g.drawImage(explosionImage,80-(actionFrame<<5),64,Graphics.TOP|Graphics.LEFT);
		scrollMapToCamera();
		// At frame 4 the sound is stopped and gameState becomes 40. actionFrame restarts at 2, not
		// 0, and damagePending stays 1, so the grenade sound is not started again.
		switch(actionFrame)
			{
			case 4:
				try {
					if(soundEnabled == true)
					{
						grenadeSound.stop();
					}
				}
				catch(Exception ex) {
					log("Error stopping grenade sound for player grenadeSound:"+ex);
				}
				actionFrame=2;
				animTimer=currentTime();
				damagePending=1;
				gameState=40;
				break;
			}					
	}


	private void drawOutroDialogue(Graphics g) 
	{
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		cameraX=(cameraTileX<<5)+(32>>2);
		cameraY=(cameraTileY<<5)+(32>>2);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)squad.elementAt(ii);
			switch(currentSoldier.pose) {
				case 1:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
				break;
				case 3:
					currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
				break;				
				case 8:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
				break;
			}
		}
		drawEnemiesInSight (cameraTileX,cameraTileY,actorDirection,g);
		selectedSoldier.drawWithApBar(g,soldierSheet,animFrame);
		scrollMapToCamera();
		// Reads selectedSoldier again after selectSoldier so the speaker's name matches
		// selectedSoldierIndex.
		selectSoldier(selectedSoldierIndex);
		selectedSoldier=(Soldier)squad.elementAt(selectedSoldierIndex);
		// Missions without a case here show no line of text, only the speaker's map view. The
		// four-line cases start at y=12 to fit.
		switch(missionNumber) {
			case 1:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("MISSION ACCOMPLISHED.",centerX-48,40,g);
				drawSmallText("LET'S HEAD BACK.",centerX-48,54,g);
			break;
			case 2:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("COLONEL ZOFF IS DEAD.",centerX-48,40,g);
				drawSmallText("TIME FOR EVAC.",centerX-48,54,g);
			break;
			case 4:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("WE'VE FINISHED WHAT WE",centerX-48,40,g);
				drawSmallText("CAME HERE FOR. RETREAT!!",centerX-48,54,g);
			break;
			case 5:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("LET'S HEAD BACK FOR",centerX-48,40,g);
				drawSmallText("SOME TEA AND SCONES.",centerX-48,54,g);
			break;
			case 6:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("JOLLY GOOD JOB, LADS.",centerX-48,40,g);
				drawSmallText("LET'S GO BACK.",centerX-48,54,g);
			break;
			case 7:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,12,g);
				drawSmallText("THAT SHOULD BUY US",centerX-48,26,g);
				drawSmallText("SOME TIME. TIME TO",centerX-48,40,g);
				drawSmallText("GET OUT.",centerX-48,54,g);
			break;
			case 8:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("'TANKS' FOR THE",centerX-48,40,g);
				drawSmallText("MEMORIES, EVAC NOW.",centerX-48,54,g);
			break;
			case 9:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("WAR IS HELL. FOR THE",centerX-48,40,g);
				drawSmallText("ENEMY, THAT IS.",centerX-48,54,g);
			break;
			case 10:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("I SAY, OLD CHAP.",centerX-48,40,g);
				drawSmallText("TIME FOR EVAC.",centerX-48,54,g);
			break;
			case 11:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,26,g);
				drawSmallText("WE'VE BLOODY MADE IT,",centerX-48,40,g);
				drawSmallText("LADS.",centerX-48,54,g);
			break;
			case 12:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-48,12,g);
				drawSmallText("WE'RE SAVED, LADS",centerX-48,26,g);
				drawSmallText("OUR GUYS HAVE",centerX-48,40,g);
				drawSmallText("ARRIVED.",centerX-48,54,g);
			break;
		}
		// The timer runs from lastFrameTime, which must be set on entry or the text may close at
		// once. Mission 12 goes to countCasualties; every other mission returns to state 24.
		if(currentTime()-lastFrameTime>3000) {
			lastFrameTime=currentTime();
			if(missionNumber==12) {
				countCasualties ();
			}
			else {
				gameState=24;
			}
		}				
	}


	private void drawBriefingDialogue(Graphics g) 
	{
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		cameraX=(cameraTileX<<5)+(32>>2);
		cameraY=(cameraTileY<<5)+(32>>2);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)squad.elementAt(ii);
			switch(currentSoldier.pose) {
				case 1:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
				break;
				case 3:
					currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
				break;				
				case 8:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
				break;
			}
		}
		drawEnemiesInSight (cameraTileX,cameraTileY,actorDirection,g);
		selectedSoldier.drawWithApBar(g,soldierSheet,animFrame);
		scrollMapToCamera();
		switch(missionNumber) {
			case 1:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,26,g);
				drawSmallText("LET'S LOOK AROUND",centerX-32,40,g);
				drawSmallText("FOR DYNAMITE.",centerX-32,54,g);
			break;
			case 2:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,26,g);
				drawSmallText("KEEP YOURS EYES PEELED",centerX-32,40,g);
				drawSmallText("FOR THE COLONEL.",centerX-32,54,g);
			break;
			case 3:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,26,g);
				drawSmallText("LET'S MOVE IT BEFORE",centerX-32,40,g);
				drawSmallText("THE ENEMY COME.",centerX-32,54,g);
			break;
			case 4:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,12,g);
				drawSmallText("I SEE THE SIGNAL",centerX-32,26,g);
				drawSmallText("STATION NORTHWEST",centerX-32,40,g);
				drawSmallText("OF HERE.",centerX-32,54,g);
			break;
			case 5:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,12,g);
				drawSmallText("I LOVE THE SMELL",centerX-32,26,g);
				drawSmallText("OF GUNPOWDER IN ",centerX-32,40,g);
				drawSmallText("THE MORNING.",centerX-32,54,g);
			break;
			case 6:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,12,g);
				drawSmallText("I SEE THE FACTORY.",centerX-32,26,g);
				drawSmallText("THERE! IN DOG GREEN",centerX-32,40,g);
				drawSmallText("SECTOR, TO THE NORTH",centerX-32,54,g);
			break;
			case 7:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,26,g);
				drawSmallText("THIS DOESN'T LOOK",centerX-32,40,g);
				drawSmallText("GOOD.",centerX-32,54,g);
			break;
			case 8:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,26,g);
				drawSmallText("HERE WE COME, CHICKY",centerX-32,40,g);
				drawSmallText("CHICKY CHICKY.",centerX-32,54,g);
			break;
			case 9:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,40,g);
				drawSmallText("WAR IS HELL!",centerX-32,54,g);
			break;
			case 10:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,12,g);
				drawSmallText("THIS IS GETTING TO",centerX-32,26,g);
				drawSmallText("BE A 'RAIL' PAIN IN",centerX-32,40,g);
				drawSmallText("THE ASS",centerX-32,54,g);
			break;
			case 11:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,26,g);
				drawSmallText("LET'S SPLIT UP AND",centerX-32,40,g);
				drawSmallText("MOVE OUT",centerX-32,54,g);
			break;
			case 12:
				drawSmallText(selectedSoldier.firstName+" "+selectedSoldier.lastName+":",centerX-32,26,g);
				drawSmallText("WE'VE GOT TO HANG",centerX-32,40,g);
				drawSmallText("IN THERE, SOMEHOW.",centerX-32,54,g);
			break;
		}
		// The briefing stays for 2 seconds, then returns to state 24.
		if(currentTime()-lastFrameTime>2000) {
			lastFrameTime=currentTime();
			gameState=24;
		}				
	}


	private void drawGrenadeThrow(Graphics g) 
	{
		// The camera follows the firing soldier, who is left out of the loop below and drawn last
		// with soldierThrowImage.
		selectedSoldier=(Soldier)squad.elementAt(selectedSoldierIndex);
		cameraTileX=selectedSoldier.worldX;
		cameraTileY=selectedSoldier.worldY;
		actorFrame=selectedSoldier.stepCount;
		actorDirection=selectedSoldier.rotation;
		g.setColor(0xc89b77);
		g.fillRect (0,0,176,208);
		map.render (g);
		g.setClip(0,0,176,208);
		cameraX=(cameraTileX<<5)+(32>>2);
		cameraY=(cameraTileY<<5)+(32>>2);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)squad.elementAt(ii);
			if(ii!=selectedSoldierIndex) {
				switch(currentSoldier.pose) {
					case 1:
						currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
					break;
					case 3:
						currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
					break;
					case 8:
						currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
					break;
				}
			}
			
		}
		drawEnemiesInSight (cameraTileX,cameraTileY,actorDirection,g);
		// Each firing frame lasts 300 ms.
		if(currentTime()-animTimer>300) {
			animTimer=currentTime();
			actionFrame++;
		}
		// A standing soldier's strip ends at 3, a prone one's (started at 3) at 6.
		// The check runs before the draw, so on the tick that hands off, frame 0 is drawn, never 3
		// or 6. The weapon slot's value moves into blastItemId and the slot is cleared, so it is
		// taken only once.
		if(actionFrame==0+3 && selectedSoldier.pose==1 ||actionFrame==3+3) {
			blastItemId=selectedSoldier.inventory[selectedSoldier.selectedSlot];
			selectedSoldier.inventory[selectedSoldier.selectedSlot]=0;
			animTimer=currentTime();
			actionFrame=0;
			gameState=39;
		}
		selectedSoldier.drawWithApBar(g,soldierThrowImage,actionFrame);
		scrollMapToCamera();
	}


	private void drawGrenadeTarget(Graphics g)
	{
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render (g);
		g.setClip(0,0,176,208);
		cameraX=(cameraTileX<<5)+(32>>2);
		cameraY=(cameraTileY<<5)+(32>>2);
		g.setColor(cursorColor);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawRect(80,80,32,32);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)squad.elementAt(ii);
			switch(currentSoldier.pose) {
				case 1:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame);
				break;
				case 3:
					currentSoldier.drawAt(g,soldierCrawlImage,cameraTileX,cameraTileY,actorFrame,actorDirection,0);
				break;				
				case 8:
					currentSoldier.drawAt(g,soldierSheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4);
				break;
			}
		}
		for(int ii=0;ii<enemies.length;ii++) {
			selectedSoldier.enemyInSight[ii]=false;
			currentEnemy=enemies[ii];
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,currentEnemy.worldX,currentEnemy.worldY,selectedSoldier.rotation,selectedSoldier.visionRange[1])) {
				g.setColor(0xff0000);g.setClip(0,0,176,208);enemyMarkerX=80+16+((currentEnemy.worldX-cameraTileX)<<5);enemyMarkerY=64+16+((currentEnemy.worldY-cameraTileY)<<5);
				switch(currentEnemy.pose) {
					case 8:
						currentEnemy.drawAt(g,enemySheet,cameraTileX,cameraTileY,actorFrame,actorDirection,4,germanBunkerImage);
					break;
					default:
						currentEnemy.drawAt(g,enemySheet,cameraTileX,cameraTileY,actorFrame,actorDirection,animFrame,germanBunkerImage);
				}
				selectedSoldier.enemyInSight[currentEnemy.id]=true;
				targetVisible=1;
			}
		}
		// the cursor moves only a few tiles away from the selected soldier; red marks a clear line of fire
		if(keyPressed[10]) {
			keyPressed[10]=false;
			// The limit is checked before the step, so the cursor can reach six tiles from the
			// soldier. For example, a soldier at x=10 lets cameraTileX reach 16. At the map edge it
			// can reach mapWidth itself but never go below 0.
			if(cameraTileX<=selectedSoldier.worldX+5&&cameraTileX<mapWidth) cameraTileX++;
			// The cursor's line check passes 0 as the rotation, while the enemy check above passes
			// the soldier's rotation.
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraTileX,cameraTileY,0,selectedSoldier.visionRange[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=1;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraTileX+","+cameraTileY);
		}
		if(keyPressed[11]) {
			keyPressed[11]=false;
			if(cameraTileY<=selectedSoldier.worldY+5&&cameraTileY<mapHeight) cameraTileY++;	
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraTileX,cameraTileY,0,selectedSoldier.visionRange[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=2;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraTileX+","+cameraTileY);
		}
		if(keyPressed[9]) {
			keyPressed[9]=false;
			if(cameraTileX>=selectedSoldier.worldX-5&&cameraTileX>0) cameraTileX--;
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraTileX,cameraTileY,0,selectedSoldier.visionRange[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=3;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraTileX+","+cameraTileY);
		}
		if(keyPressed[8]) {
			keyPressed[8]=false;
			if(cameraTileY>=selectedSoldier.worldY-5&&cameraTileY>0) cameraTileY--;
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraTileX,cameraTileY,0,selectedSoldier.visionRange[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=4;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraTileX+","+cameraTileY);
		}
		scrollMapToCamera();
		// Centres the bar horizontally with its bottom 2 pixels above the screen edge.
		g.drawImage(bottomBar,centerX-(bottomBar.getWidth()>>1),208-bottomBar.getHeight()-2,Graphics.TOP|Graphics.LEFT);
		drawSmallText("5-SELECT TARGET",4,208-16,g);
		drawSmallText("#-EXIT",138,208-16,g);
		// Flags 4 and 14 both confirm; a target is taken only while the cursor is red.
		if(keyPressed[4]||keyPressed[14]) {
			keyPressed[4]=false;
			keyPressed[14]=false;
			// cursorColor is static and keeps the result of the last move. Confirming without
			// moving uses whatever colour was left from before.
			if(cursorColor==0xff0000) {
				targetX=cameraTileX;
				targetY=cameraTileY;
				switch(selectedSoldier.pose) {
					case 1:
						// Pose 1 starts the firing strip at frame 0.
						actionFrame=0;
					break;
					case 3:
						actionFrame=0+3;
					break;
				}
				animTimer=currentTime();
				// State 38 runs drawGrenadeThrow, which then hands off to state 39.
				gameState=38;
				
			}
		}
		if(keyPressed[12]) // leave target selection
		{
			keyPressed[12]=false;
			gameState=24;
		}
	}

    /*
     * These methods draw the inventory and building exchange screens, turn key events into flags,
     * and test movement and attack targets.
     */

    private void paintInventory(Graphics graphics) {
        // This is refreshed on every paint, so tradePartnerIndex must stay below squad.size().
        currentSoldier = (Soldier) squad.elementAt(tradePartnerIndex);
        Graphics g = graphics;
        graphics.setColor(0x00C89B77);
        g.fillRect(0, 0, 176, 208);
        // Anchor 20 is TOP | LEFT, so x and y place the top-left corner.
        g.drawImage(backgroundImage, 0, 0, 20);
        g.setColor(0x003D4633);
        g.fillRect(0, 0, 176, 30);
        g.fillRect(0, 178, 176, 30);
        g.setColor(0);
        g.fillRect(0, 20, 176, 3);
        g.fillRect(0, 185, 176, 3);
        g.drawImage(bottomUiImage, centerX - bottomUiImage.getWidth(), 46, 20);
        g.drawImage(bottomUiImage, centerX, 46, 20);
        g.setClip(2, 30, 30, 28);
        // The shift difference is portrait * 30 (32-2), the width of one portrait frame. Portrait 2
        // draws the sheet at x = -58, so the third frame lands in the clip starting at x 2.
        g.drawImage(portraitSheet, 2 - ((this.selectedSoldier.portrait << 5) - (this.selectedSoldier.portrait << 1)), 30, 20);
        g.setClip(148, 30, 32, 28);
        g.drawImage(portraitSheet, 148 - ((currentSoldier.portrait << 5) - (currentSoldier.portrait << 1)), 30, 20);
        // The clip is widened again so the text below is not cut to the portrait box.
        g.setClip(0, 0, 176, 208);
        drawSmallText("5-SELECT", 4, 196, g);
        drawSmallText("#-EXIT", centerX - 22, 196, g);
        g.setColor(0x00FF0000);
        // These eight strips form corner brackets around the chosen slot. They shift 82 pixels
        // between columns and 32 pixels per row, matching slot << 5.
        g.fillRect(115 + cursorCol, 68 + cursorRow, 8, 2);
        g.fillRect(115 + cursorCol, 68 + cursorRow, 2, 8);
        g.fillRect(156 + cursorCol, 68 + cursorRow, 8, 2);
        g.fillRect(162 + cursorCol, 68 + cursorRow, 2, 8);
        g.fillRect(115 + cursorCol, 95 + cursorRow, 8, 2);
        g.fillRect(115 + cursorCol, 88 + cursorRow, 2, 8);
        g.fillRect(156 + cursorCol, 95 + cursorRow, 8, 2);
        g.fillRect(162 + cursorCol, 88 + cursorRow, 2, 8);
        g.drawImage(topUiImage, centerX - topUiImage.getWidth(), 27, 20);
        g.drawImage(topUiImage, centerX, 27, 20);
        drawSmallText(this.selectedSoldier.lastName, 36, 36, g);
        for (int slot = 0; slot < this.selectedSoldier.inventory.length; slot++) {
            switch (this.selectedSoldier.inventory[slot]) {
                case 0:
                    break;
                default: {
                    // Slot values are 1-based item ids; 0 marks an empty slot.
                    int itemIndex = this.selectedSoldier.inventory[slot] - 1;
                    g.setClip(34, (slot << 5) + 68, 45, 24);
                    // The shift sum is itemIndex * 45 (32+8+4+1), the width of one icon. Item id 3
                    // gives index 2, which shifts the sheet left 90 pixels so the third icon falls
                    // inside the 45-pixel clip.
                    g.drawImage(itemIconsImage, 34 - ((itemIndex << 5) + (itemIndex << 3) + (itemIndex << 2) + (itemIndex << 0)), (slot << 5) + 68, 20);
                    drawSmallText("1", 16, (slot << 5) + 76, g);
                    break;
                }
            }
        }
        drawSmallText(currentSoldier.lastName, 90, 36, g);
        for (int slot = 0; slot < currentSoldier.inventory.length; slot++) {
            switch (currentSoldier.inventory[slot]) {
                case 0:
                    break;
                default: {
                    int itemIndex = currentSoldier.inventory[slot] - 1;
                    g.setClip(118, (slot << 5) + 65, 45, 24);
                    g.drawImage(itemIconsImage, 118 - ((itemIndex << 5) + (itemIndex << 3) + (itemIndex << 2) + (itemIndex << 0)), (slot << 5) + 68,
                            20);
                    drawSmallText("1", 100, (slot << 5) + 76, g);
                    break;
                }
            }
        }
        // cursorCol -82 is the left column (selectedSoldier) and 0 is the right column. cursorRow
        // 0, 32 and 64 are slots 0 to 2. Slot values are 1-based item ids, hence the -1 into
        // equipment.
        switch (cursorCol) {
            case -82:
                switch (cursorRow) {
                    case 0:
                        if (this.selectedSoldier.inventory[0] > 0) {
                            drawSmallText(equipment[this.selectedSoldier.inventory[0] - 1].label, 4, 6, g);
                        }
                        break;
                    case 32:
                        if (this.selectedSoldier.inventory[1] > 0) {
                            drawSmallText(equipment[this.selectedSoldier.inventory[1] - 1].label, 4, 6, g);
                        }
                        break;
                    case 64:
                        if (this.selectedSoldier.inventory[2] > 0) {
                            drawSmallText(equipment[this.selectedSoldier.inventory[2] - 1].label, 4, 6, g);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0:
                switch (cursorRow) {
                    case 0:
                        if (currentSoldier.inventory[0] > 0) {
                            drawSmallText(equipment[currentSoldier.inventory[0] - 1].label, 4, 6, g);
                        }
                        break;
                    case 32:
                        if (currentSoldier.inventory[1] > 0) {
                            drawSmallText(equipment[currentSoldier.inventory[1] - 1].label, 4, 6, g);
                        }
                        break;
                    case 64:
                        if (currentSoldier.inventory[2] > 0) {
                            drawSmallText(equipment[currentSoldier.inventory[2] - 1].label, 4, 6, g);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Each handler clears its flag at once, so one press moves the cursor one step. A second
        // right from 0 would give 82 and is clamped back to 0.
        if (keyPressed[10]) {
            keyPressed[10] = false;
            cursorCol += 82;
            if (cursorCol >= 82) {
                cursorCol = 0;
            }
        }
        if (keyPressed[11]) {
            keyPressed[11] = false;
            cursorRow += 32;
            // Going down past the last row in the right column scrolls instead. scrollOffset is
            // capped at availEquipment.size() - 3, so 5 items allow 0 to 2.
            if (cursorRow > 64 && cursorCol == 0) {
                cursorRow = 64;
                // Scroll only if there are more than 3 items
                if (availEquipment.size() > 3) {
                    scrollOffset++;
                    if (scrollOffset > availEquipment.size() - 3) {
                        scrollOffset = availEquipment.size() - 3;
                    }
                }
            } else if (cursorRow > 64 && cursorCol <= -82) {
                cursorRow = 64;
            }
            log("::" + cursorCol + "," + (cursorRow >> 5));
            log("ii:" + availEquipment.size() + "|" + (scrollOffset + 2));
        }
        if (keyPressed[9]) {
            keyPressed[9] = false;
            cursorCol -= 82;
            if (cursorCol < -82) {
                cursorCol = -82;
            }
        }
        if (keyPressed[8]) {
            keyPressed[8] = false;
            cursorRow -= 32;
            // Going up past the top of the right column scrolls back; scrollOffset never drops
            // below 0.
            if (cursorRow < 0 && cursorCol == 0) {
                cursorRow = 0;
                // Scroll up, not below zero
                scrollOffset--;
                if (scrollOffset == -1) {
                    scrollOffset = 0;
                }
            } else if (cursorRow <= -32 && cursorCol <= -82) {
                cursorRow = 0;
            }
        }
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            // Swap the chosen item with the first free slot of the selected soldier
            if (cursorCol == 0 && cursorRow == 0) {
                byte free;
                // Finds the first empty slot (value 0). When every slot is full, free reaches the
                // length and steps back to the last slot, so that item is exchanged rather than
                // lost.
                for (free = 0; free < this.selectedSoldier.inventory.length && this.selectedSoldier.inventory[free] != 0; free++) {}
                if (free >= this.selectedSoldier.inventory.length) {
                    free--;
                }
                // The right-column slot is fixed by cursorRow alone, ignoring scrollOffset, so
                // currentSoldier.inventory needs at least three entries.
                byte temp = this.selectedSoldier.inventory[free];
                this.selectedSoldier.inventory[free] = currentSoldier.inventory[0];
                currentSoldier.inventory[0] = temp;
            } else if (cursorCol == 0 && cursorRow == 32) {
                byte free;
                for (free = 0; free < this.selectedSoldier.inventory.length && this.selectedSoldier.inventory[free] != 0; free++) {}
                if (free >= this.selectedSoldier.inventory.length) {
                    free--;
                }
                byte temp = this.selectedSoldier.inventory[free];
                this.selectedSoldier.inventory[free] = currentSoldier.inventory[1];
                currentSoldier.inventory[1] = temp;
            } else if (cursorCol == 0 && cursorRow == 64) {
                byte free;
                for (free = 0; free < this.selectedSoldier.inventory.length && this.selectedSoldier.inventory[free] != 0; free++) {}
                if (free >= this.selectedSoldier.inventory.length) {
                    free--;
                }
                byte temp = this.selectedSoldier.inventory[free];
                this.selectedSoldier.inventory[free] = currentSoldier.inventory[2];
                currentSoldier.inventory[2] = temp;
            }
            // One group at most runs, since the branches above need cursorCol 0 and these need
            // -82.
            if (cursorCol == -82 && cursorRow == 0) {
                moveItemToSquad(0);
            } else if (cursorCol == -82 && cursorRow == 32) {
                moveItemToSquad(1);
            } else if (cursorCol == -82 && cursorRow == 64) {
                moveItemToSquad(2);
            }
            log("Soldier Inventory 1:" + this.selectedSoldier.inventory[0]);
            log("Soldier Inventory 2:" + this.selectedSoldier.inventory[1]);
            log("Soldier Inventory 3:" + this.selectedSoldier.inventory[2]);
        }
        if (keyPressed[12]) {
            keyPressed[12] = false;
            gameState = 24;
        }
    }

    /**
     * Exchanges the given slot with the first empty slot of currentSoldier, or with its last slot
     * when all are full. An empty source slot returns false and changes nothing.
     */
    private boolean moveItemToSquad(int slot) {
        if (selectedSoldier.inventory[slot] == 0) {
            return false;
        }
        int free;
        for (free = 0; free < currentSoldier.inventory.length && currentSoldier.inventory[free] != 0; free++) {
            // Empty loop body
        }
        byte temp = selectedSoldier.inventory[slot];
        if (free >= currentSoldier.inventory.length) {
            free--;
        }
        selectedSoldier.inventory[slot] = currentSoldier.inventory[free];
        currentSoldier.inventory[free] = temp;
        return true;
    }

    /**
     * Returns the index of the first soldier on (x, y), or -1. Leaves currentSoldier at the match,
     * or at the last soldier checked.
     */
    private int findSquadAt(int x, int y) {
        for (int index = 0; index < soldierCount; index++) {
            currentSoldier = (Soldier) squad.elementAt(index);
            if (currentSoldier.worldX == x && currentSoldier.worldY == y) {
                return index;
            }
        }
        return -1;
    }

    private void paintBuildingScreen(Graphics graphics) {
        Graphics g = graphics;
        try {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // buildingIndex is 1-based. A value of 0, or one past the list, throws into the catch
            // below, and no keys are handled for that frame.
            Settings building = (Settings) buildings.elementAt(buildingIndex - 1);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.setColor(0x003D4633);
            g.fillRect(0, 0, 176, 30);
            g.fillRect(0, 178, 176, 30);
            g.setColor(0);
            g.fillRect(0, 20, 176, 3);
            g.fillRect(0, 185, 176, 3);
            g.drawImage(bottomUiImage, centerX - bottomUiImage.getWidth(), 46, 20);
            g.drawImage(bottomUiImage, centerX, 46, 20);
            g.setClip(2, 30, 30, 28);
            g.drawImage(portraitSheet, 2 - ((selectedSoldier.portrait << 5) - (selectedSoldier.portrait << 1)), 30, 20);
            g.setClip(146, 30, 32, 28);
            g.drawImage(portraitSheet, -96, 30, 20);
            g.setClip(0, 0, 176, 208);
            drawSmallText("5-SELECT", 2, 196, g);
            drawSmallText("#-EXIT", centerX - 22, 196, g);
            g.setColor(0x00FF0000);
            g.fillRect(115 + cursorCol, 68 + cursorRow, 8, 2);
            g.fillRect(115 + cursorCol, 68 + cursorRow, 2, 8);
            g.fillRect(156 + cursorCol, 68 + cursorRow, 8, 2);
            g.fillRect(162 + cursorCol, 68 + cursorRow, 2, 8);
            g.fillRect(115 + cursorCol, 95 + cursorRow, 8, 2);
            g.fillRect(115 + cursorCol, 88 + cursorRow, 2, 8);
            g.fillRect(156 + cursorCol, 95 + cursorRow, 8, 2);
            g.fillRect(162 + cursorCol, 88 + cursorRow, 2, 8);
            g.drawImage(topUiImage, centerX - topUiImage.getWidth(), 27, 20);
            g.drawImage(topUiImage, centerX, 27, 20);
            drawSmallText(selectedSoldier.lastName, 36, 36, g);
            for (int slot = 0; slot < selectedSoldier.inventory.length; slot++) {
                switch (selectedSoldier.inventory[slot]) {
                    case 0:
                        break;
                    default: {
                        g.setClip(34, (slot << 5) + 68, 45, 24);
                        g.drawImage(itemIconsImage, 34 - (selectedSoldier.inventory[slot] - 1) * 45, (slot << 5) + 68, 20);
                        drawSmallText("1", 16, (slot << 5) + 76, g);
                        break;
                    }
                }
            }
            drawSmallText("BUILDING " + building.id, 90, 36, g);
            for (int slot = 0; slot < building.items.length; slot++) {
                switch (building.items[slot]) {
                    case 0:
                        break;
                    default: {
                        drawSmallText("1", 100, (slot - scrollOffset << 5) + 76, g);
                        g.setClip(118, (slot - scrollOffset << 5) + 65, 45, 24);
                        g.drawImage(itemIconsImage, 118 - (building.items[slot] - 1) * 45, (slot << 5) + 68, 20);
                        break;
                    }
                }
            }
            switch (cursorCol) {
                case -82:
                    switch (cursorRow) {
                        case 0:
                            if (selectedSoldier.inventory[0] > 0) {
                                drawSmallText(equipment[selectedSoldier.inventory[0] - 1].label, 4, 6, g);
                            }
                            break;
                        case 32:
                            if (selectedSoldier.inventory[1] > 0) {
                                drawSmallText(equipment[selectedSoldier.inventory[1] - 1].label, 4, 6, g);
                            }
                            break;
                        case 64:
                            if (selectedSoldier.inventory[2] > 0) {
                                drawSmallText(equipment[selectedSoldier.inventory[2] - 1].label, 4, 6, g);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 0:
                    switch (cursorRow) {
                        case 0:
                            if (building.items[0] > 0) {
                                drawSmallText(equipment[building.items[0] - 1].label, 4, 6, g);
                            }
                            break;
                        case 32:
                            if (building.items[1] > 0) {
                                drawSmallText(equipment[building.items[1] - 1].label, 4, 6, g);
                            }
                            break;
                        case 64:
                            if (building.items[2] > 0) {
                                drawSmallText(equipment[building.items[2] - 1].label, 4, 6, g);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (keyPressed[10]) {
                keyPressed[10] = false;
                cursorCol += 82;
                if (cursorCol >= 82) {
                    cursorCol = 0;
                }
            }
            if (keyPressed[11]) {
                keyPressed[11] = false;
                cursorRow += 32;
                // This screen does not scroll: the cursor stops on row 64 and scrollOffset keeps
                // its value.
                if (cursorRow > 64) {
                    cursorRow = 64;
                }
                log("::" + cursorCol + "," + (cursorRow >> 5));
                log("ii:" + availEquipment.size() + "|" + (scrollOffset + 2));
            }
            if (keyPressed[9]) {
                keyPressed[9] = false;
                cursorCol -= 82;
                if (cursorCol < -82) {
                    cursorCol = -82;
                }
            }
            if (keyPressed[8]) {
                keyPressed[8] = false;
                cursorRow -= 32;
                if (cursorRow <= -32) {
                    cursorRow = 0;
                }
            }
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                // Swap the chosen building item with the first free slot of the selected soldier
                if (cursorCol == 0 && cursorRow == 0) {
                    int free;
                    for (free = 0; free < selectedSoldier.inventory.length && selectedSoldier.inventory[free] != 0; free++) {}
                    if (free >= selectedSoldier.inventory.length) {
                        free--;
                    }
                    byte temp = selectedSoldier.inventory[free];
                    selectedSoldier.inventory[free] = building.items[0];
                    building.items[0] = temp;
                } else if (cursorCol == 0 && cursorRow == 32) {
                    log("2");
                    int free;
                    for (free = 0; free < selectedSoldier.inventory.length && selectedSoldier.inventory[free] != 0; free++) {}
                    if (free >= selectedSoldier.inventory.length) {
                        free--;
                    }
                    byte temp = selectedSoldier.inventory[free];
                    selectedSoldier.inventory[free] = building.items[1];
                    building.items[1] = temp;
                } else if (cursorCol == 0 && cursorRow == 64) {
                    log("3");
                    int free;
                    for (free = 0; free < selectedSoldier.inventory.length && selectedSoldier.inventory[free] != 0; free++) {}
                    if (free >= selectedSoldier.inventory.length) {
                        free--;
                    }
                    byte temp = selectedSoldier.inventory[free];
                    selectedSoldier.inventory[free] = building.items[2];
                    building.items[2] = temp;
                }
                if (cursorCol == -82 && cursorRow == 0) {
                    moveItemToBuilding(0);
                } else if (cursorCol == -82 && cursorRow == 32) {
                    moveItemToBuilding(1);
                } else if (cursorCol == -82 && cursorRow == 64) {
                    moveItemToBuilding(2);
                }
                log("Soldier Inventory 1:" + selectedSoldier.inventory[0]);
                log("Soldier Inventory 2:" + selectedSoldier.inventory[1]);
                log("Soldier Inventory 3:" + selectedSoldier.inventory[2]);
            }
            if (keyPressed[12]) {
                keyPressed[12] = false;
                gameState = 24;
            }
        } catch (Exception ex) {
            // Any failure while painting ends here as text instead of leaving paint.
            g.drawString("E:" + ex, -30, 20, 20);
        }
    }

    /**
     * The same exchange as moveItemToSquad, with the current building's items as the target.
     */
    private boolean moveItemToBuilding(int slot) {
        Settings building = (Settings) buildings.elementAt(buildingIndex - 1);
        if (selectedSoldier.inventory[slot] == 0) {
            return false;
        }
        int free;
        for (free = 0; free < building.items.length && building.items[free] != 0; free++) {
            // Empty loop body
        }
        byte temp = selectedSoldier.inventory[slot];
        if (free >= building.items.length) {
            free--;
        }
        selectedSoldier.inventory[slot] = building.items[free];
        building.items[free] = temp;
        return true;
    }

    /**
     * Every soldier gets actionPoints 30 and every enemy actionPoints 20; enemies must hold no null
     * entries.
     */
    private static void resetUnits() {
        for (int index = 0; index < soldierCount; index++) {
            Soldier soldier;
            (soldier = (Soldier) squad.elementAt(index)).actionPoints = 30;
        }
        for (int index = 0; index < enemies.length; index++) {
            enemies[index].actionPoints = 20;
        }
    }

    /**
     * Takes the first soldier in list order that has health left and a clear line between the given
     * points. Returns 1 if that soldier is within currentEnemy.attackRange tiles of currentEnemy
     * and 0 if farther. Returns -1 if no soldier qualifies. Needs currentEnemy set, and overwrites
     * currentSoldier.
     */
    private int checkAttackTarget(int startX, int startY, int direction, int sightRange) {
        for (byte soldierIdx = 0; soldierIdx < soldierCount; soldierIdx++) {
            currentSoldier = (Soldier) squad.elementAt(soldierIdx);
            int dist = tileDistance(currentEnemy.worldX, currentEnemy.worldY, currentSoldier.worldX, currentSoldier.worldY);
            if (isLineClear(startX, startY, currentSoldier.worldX, currentSoldier.worldY, direction, sightRange) && currentSoldier.health > 0) {
                // A soldier standing on tile values 8 to 15 in pose 3 returns -1 at once. The
                // search then ends, even if a later soldier would qualify.
                if (map.tiles[currentSoldier.worldY][currentSoldier.worldX] >= 8 && map.tiles[currentSoldier.worldY][currentSoldier.worldX] <= 15 && currentSoldier.pose == 3) {
                    return -1;
                }
                // This is set before the range check, so it names the soldier for both 1 and 0. On
                // -1 it keeps its earlier value.
                spottedSoldierIndex = soldierIdx;
                if (dist <= currentEnemy.attackRange) {
                    return 1;
                }
                return 0;
            }
        }
        return -1;
    }

    // Counts tile steps along the dominant axis between two points
    private static int tileDistance(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        int steps = 0;
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        // Comparing doubled values is the same as dx > dy, so the result is the larger of |dx| and
        // |dy|. From (0,0) to (3,5) it returns 5. On a tie it counts along y with the same result.
        if (dx << 1 > dy << 1) {
            for (; x1 != x2; x1 += stepX) {
                steps++;
            }
        } else {
            for (; y1 != y2; y1 += stepY) {
                steps++;
            }
        }
        return steps;
    }

    public final void keyPressed(int key) {
        if (key == KEY_NUM1) {
            this.keyPressed[0] = true;
        }
        if (key == -6) { // Left soft key
            this.keyPressed[1] = true;
        }
        if (key == KEY_NUM3) {
            this.keyPressed[2] = true;
        }
        if (key == -7) { // Right soft key
            this.keyPressed[3] = true;
        }
        if (key == KEY_NUM5) {
            this.keyPressed[4] = true;
        }
        if (key == KEY_NUM6) {
            this.keyPressed[6] = true;
        }
        // The game actions map to flags: UP to 8, LEFT to 9, RIGHT to 10, DOWN to 11 and FIRE to
        // 14.
        int gameAction = getGameAction(key);
        switch (gameAction) {
            case RIGHT:
                this.keyPressed[10] = true;
                break;
            case UP:
                this.keyPressed[8] = true;
                break;
            case FIRE:
                this.keyPressed[14] = true;
                break;
            case LEFT:
                this.keyPressed[9] = true;
                break;
            case DOWN:
                this.keyPressed[11] = true;
                break;
            default:
                break;
        }
        // Raw codes set the same flags, so '2', '4', '6' and '8' also steer; '6' sets both flag 6
        // and flag 10.
        if (key == -1 || key == KEY_NUM2) {
            this.keyPressed[8] = true;
        }
        if (key == -3 || key == KEY_NUM4) {
            this.keyPressed[9] = true;
        }
        if (key == -4 || key == KEY_NUM6) {
            this.keyPressed[10] = true;
        }
        if (key == -2 || key == KEY_NUM8) {
            this.keyPressed[11] = true;
        }
        if (key == KEY_POUND) {
            this.keyPressed[12] = true;
        }
        if (key == KEY_STAR) {
            this.keyPressed[13] = true;
        }
        if (key == -5) { // Center/Select key
            this.keyPressed[14] = true;
        }
    }

    /**
     * Flags 2 and 6 are not cleared on release, so the code that reads them must clear them.
     */
    protected final void keyReleased(int key) {
        if (key == KEY_NUM1) {
            keyPressed[0] = false;
        }
        if (key == KEY_NUM2) {
            keyPressed[8] = false;
        }
        if (key == KEY_POUND) {
            keyPressed[12] = false;
        }
        if (key == KEY_STAR) {
            keyPressed[13] = false;
        }
        if (key == KEY_NUM5) {
            keyPressed[4] = false;
        }
        if (key == -5) {
            keyPressed[14] = false;
        }
        if (key == -6) {
            keyPressed[1] = false;
        }
        if (key == -7) {
            keyPressed[3] = false;
        }
        int gameAction = getGameAction(key);
        if (key == -1 || gameAction == UP) {
            switch (gameState) {
                // In state 24 the release goes through the release methods, which may leave the
                // flag set.
                case 24:
                    releaseUpKey();
                    break;
                // In state 32, releasing up also clears flag 1, and releasing down also clears
                // flag 7.
                case 32:
                    keyPressed[1] = false;
                    keyPressed[8] = false;
                    break;
                default:
                    keyPressed[8] = false;
                    break;
            }
        }
        if (key == -3 || gameAction == LEFT) {
            switch (gameState) {
                case 24:
                    releaseLeftKey();
                    break;
                default:
                    keyPressed[9] = false;
                    break;
            }
        }
        if (key == -2 || gameAction == DOWN) {
            switch (gameState) {
                case 24:
                    releaseDownKey();
                    break;
                case 32:
                    keyPressed[7] = false;
                    keyPressed[11] = false;
                    break;
                default:
                    keyPressed[11] = false;
                    break;
            }
        }
        if (key == -4 || gameAction == RIGHT) {
            switch (gameState) {
                case 24:
                    releaseRightKey();
                    break;
                default:
                    keyPressed[10] = false;
                    break;
            }
        }
    }

    /**
     * In state 24 a released direction stays set while stepCount is 1 to 4, so a step already
     * begun keeps going.
     */
    private void releaseUpKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[8] = true;
        } else {
            keyPressed[8] = false;
        }
    }

    private void releaseRightKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[10] = true;
        } else {
            keyPressed[10] = false;
        }
    }

    private void releaseDownKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[11] = true;
        } else {
            keyPressed[11] = false;
        }
    }

    private void releaseLeftKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[9] = true;
        } else {
            keyPressed[9] = false;
        }
    }

    /**
     * Direction 1 is +x, 2 is +y, 3 is -x and 4 is -y; any other value tests the start tile itself.
     * A move is blocked by a soldier with health above 0, an enemy with health above 0, or a tile
     * of 36 or more. Overwrites currentSoldier and loopEnemy.
     */
    private final boolean canMoveTo(int dir, int x, int y) {
        int nx = x;
        int ny = y;
        switch (dir) {
            case 1:
                nx++;
                break;
            case 2:
                ny++;
                break;
            case 3:
                nx--;
                break;
            case 4:
                ny--;
                break;
            default:
                break;
        }
        for (int index = 0; index < soldierCount; index++) {
            currentSoldier = (Soldier) squad.elementAt(index);
            if (nx == currentSoldier.worldX && ny == currentSoldier.worldY && currentSoldier.health > 0) {
                return false;
            }
        }
        for (int index = 0; index < enemies.length; index++) {
            loopEnemy = enemies[index];
            if (nx == loopEnemy.worldX && ny == loopEnemy.worldY && loopEnemy.health > 0) {
                return false;
            }
        }
        // Rows are indexed by y first. Nothing checks bounds, so the target tile must lie inside
        // map.tiles.
        if (map.tiles[ny][nx] >= 36) {
            return false;
        }
        return true;
    }
}
