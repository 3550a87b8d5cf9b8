import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    private Guard tempEnemy;
    private Soldier specialOpsTarget;
    private UnitData currentItem;

    private Settings buildingB;

    // Multimedia players
    Player musicPlayer;     // The-Drama-of-War.mid
    Player alarmSound;      // BEL-SMGUN-ShortTail2.wav
    Player alarmSound2;     // BEL-Rifle-ShortTail2.wav
    Player alarmSound3;     // PrepareforBattle.mid
    Player grenadeSound;    // Grenade sound

    private byte menuState = 0;
    private static byte frameDelay = 0x0A;

    // Images
    private Image portraitSheet;          // Faces.png
    private Image bodySprite;             // ranks.png
    private Image iconImage;              // Startup logo
    private Image soldierSheet;           // stand_wall_32.png
    private Image actorImageAlt;          // crawl_32.png
    private Image cursorImage;            // stand_fire.png
    private Image animSheet;              // grenade_32.png
    private Image enemySheet;             // german.png
    private Image frameImage;             // german_stand_fire-1.png
    private Image germanRunImage;         // Sprite for running German soldier
    private Image bottomBar;              // bottom-window.png
    private Image commandMenuImage;       // command-menu.png
    private Image commandMenuIconsImage;  // Icons for command menu
    private Image backgroundImage;        // splash-creation-s60.png
    private Image hudIconL;               // splash.png
    private Image ammoIcons;              // weapons-construction.png
    private Image explosionImage;         // Explosion visual effect
    private Image largeFontImage;         // Large text font image
    private Image smallFontImage;         // Small text font image
    private Image menuCursor;             // sas-para-icon.png
    private Image wallImage;
    private Image headerStrip;            // menu-tile-top.png
    private Image bottomTile;             // menu-tile-bottom.png
    private Image dialogImage;            // manpower.png
    private Image bannerImage;            // meter.png
    private Image arrowImage;             // arrows.png
    private Image arrowButtons;           // bottom-UI.png
    private Image bottomHud;              // top-UI.png
    private static Image panelBackground; // spotter.png

    private static int maxSquadSize = 0;
    private static byte pathAttempts = 0;
    private static byte killedInAction = 0;
    private static byte buildingsDestroyed = 0;
    private static int currentUnitIndex = 0;
    private static int buildingIndex;
    private static String statusText = "";
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static int menuSelection;
    private static int attackTimer;
    private static int enemyListIndex;
    private static int cursorX;
    private static int cursorY;

    private static int alertCount;
    private static int menuIndex;
    private static int rosterIndex;
    private static int menuColumn;
    private static byte classIndex;
    private static byte subIndex;
    private static int cursorX2 = 9;
    private static int cursorY2 = 9;
    int counter;
    /**
     * 64 entries that start at 0 and never decrease. It is the same length as cosTable, which also
     * starts at 0 and never decreases.
     */
    static final int[] sinTable =
    {0, 5, 9, 13, 22, 30, 38, 47, 52, 59, 66, 76, 84, 90, 99, 104, 113, 122, 130, 138, 146, 155, 163, 171, 180, 188, 196, 201, 206, 214, 222, 230, 238, 247, 256, 264, 273, 283, 291, 301, 310, 318, 327, 332, 342, 350, 360, 369, 378, 386, 395, 405, 413, 420, 428, 436, 445, 453, 461, 470, 476, 485, 491, 500};
    static final int[] cosTable =
    {0, 3, 8, 15, 21, 28, 34, 37, 41, 45, 52, 59, 62, 67, 70, 75, 81, 86, 92, 98, 104, 110, 116, 122, 128, 134, 137, 141, 146, 151, 156, 162, 169, 175, 181, 186, 192, 197, 202, 208, 214, 217, 223, 229, 234, 241, 248, 254, 260, 266, 272, 278, 283, 289, 296, 303, 310, 317, 322, 326, 331, 335, 340, 346};

    // Soldier class names/bonuses
    static final String[]  classNames = {"SNIPER", "PIONEER", "SCOUT", "MEDIC", "COMMANDO", "SIGNAL"};
    /**
     * Rows line up with classNames by index, so both arrays must keep the same order and length
     * (six). Every row has four columns.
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

    private static byte pendingChoice = 0;
    private static int targetX;
    private static int targetY;
    private static long animTimer;
    private static long lastFrameTime;
    private static final Random random = new Random();
    private static byte[][]  mapTiles = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private static byte[][]  blockedCells = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private static byte idleCounter = 0;
    private static byte nextScreen = 1;

    private static int selectedStat;
    private static byte leaderId;
    private static int statPointsRemaining;

    private static int animTick;
    private static int animSpeed;
    private static byte animFrame;
    private static byte animFrame2;
    private static byte pauseTimer;
    private static byte pulseTimer;
    private static byte selectedIndex;
    private static byte difficulty;
    private static byte subState = 0;
    private static byte activeSoldierIndex = -1;

    private static Guard[] enemies;
    private static boolean[] enemyVisible;

    private static byte briefingStage;
    private static byte introFrame;
    private static boolean needsRedraw = true;
    private static int targetVisible;

    private static byte mapScale = 1;
    private static int difficulty2 = 1;
    private static byte optionRow;
    private static boolean soundEnabled = true;
    private static int animDelayMs = 100;
    private static int scrollY = 0;
    private Vector buildings;
    private static int cursorColor = 0xff0000; // red
    private static byte phase2 = 0;
    
    private static int soldierCount;
    
    /** Horizontal center of the screen (used to position HUD elements) */
    private static int centerX;
    
    /** Vertical center of the screen (used to position HUD elements) */
    private static int centerY;
    
    private static int missionNumber = 1;

    private static int selectedIndex2;
    
    private static int mapWidth;
    
    private static int mapHeight;
    
    private static int selectedIndex3 = 0;
    
    /**
    Rank abbreviations: private up to colonel
     */
    private static final String[] rankNames = {"PTE", "LCP", "CPL", "3SG", "2SG", "1SG", "SSG", "SSM", "2LT", "1LT", "CPT", "MAJ", "COL"};
    
    /** One value per rank step (length = rankNames.length - 1) */
    private static final int[] rankPoints = {20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130};

    /** Current screen selected in paint() */
    private static int gameState = 0;
    
    /** Squad of soldiers under player control */
    private static Soldier[] soldiers;
    
    private static UnitData[] equipment;
    
    private static Vector availEquipment;
    
    private static Vector briefingItems;
    
    private static Vector soldiers2;
    
    private static Vector bombQueue;

    private static int auxIndex;
    private static int auxCount;
    private static int auxValue;

    /** Main game loop flag — when false, the app is exiting */
    private boolean running = true;
    /** Generic array to track currently pressed keys */
    boolean keyPressed[] = new boolean[15];

    private static int cameraX2;
    private static int cameraY2;

    private static int actorFrame;

    private static int actorDirection;
    private static int cameraX;
    private static int cameraY;

    private Image portraitImage;     // run_32.png
    private Image backdropImage;     // tank-layout.png
    private Image imgD;
    private Image imgJ;
    private Image imgK;
    private Image imgR;
    private Image imgW;

    private static byte fireMode;
    private static int messageTimer;
    private static int soundDelay;
    private static String bannerText;
    private static int missionStage;

    private static int bannerX = 8;
    private static boolean advanced = false;
    private static int slideDelay = 100;
    private static int[] cameraStart =
    {8, 4};
    private static boolean pendingRefresh;
    public static byte mode = 0;
    private static final String[]  firstNames = {"EDWARD", "JIM", "DAVID", "KEVIN", "JAMES", "FRANK", "GEORGE", "HARRY"};
    private static final String[]  lastNames = {"BRUCE", "DUFF", "LYNCH", "HAWKINS", "O'KEEFE", "COLE", "ASH", "EVANS"};

    // Threading and map
    Thread gameThread = new Thread(this); // Main game loop thread

    /**
     * The map size matches the hard-coded 176 x 208 used by the clears and by centerX/centerY.
     * Changing the screen size means changing all of these together.
     */
    private TileMap map = new TileMap(176, 208);

    // Timing
    private long frameStartTime;  // Frame start time in ms
    private long frameElapsed;    // Time elapsed in frame loop

    // Debug "F" marker shown while false
    private static boolean flashVisible = true;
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
        briefingItems = new Vector();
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
            bodySprite = Image.createImage("/ranks.png");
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
            hudIconL = Image.createImage("/splash.png");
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
            dialogImage = Image.createImage("/manpower.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /manpower.png");
        }

        try
        {
            bannerImage = Image.createImage("/meter.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /meter.png");
        }

        // load bottom-UI image
        try
        {
            arrowButtons = Image.createImage("/bottom-UI.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /bottom-UI.png");
        }

        // load top-UI image
        try
        {
            bottomHud = Image.createImage("/top-UI.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /top-UI.png");
        }

        // load weapons image
        try
        {
            ammoIcons = Image.createImage("/weapons-construction.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /weapons-construction.png");
        }

        try
        {
            panelBackground = Image.createImage("/spotter.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: /spotter.png");
        }

        // load grenade image
        try
        {
            animSheet = Image.createImage("/grenade_32.png");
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
            portraitImage = Image.createImage("/run_32.png");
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
            System.out.println("can't load file: stand.png");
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
            actorImageAlt = Image.createImage("/crawl_32.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: crawl_32.png");
        }

        // load standing fire image
        try
        {
            cursorImage = Image.createImage("/stand_fire.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: stand_fire.png");
        }

        // load German standing fire image
        try
        {
            frameImage = Image.createImage("/german_stand_fire-1.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: german_stand_fire-1.png");
        }

        // load German bunker image
        try
        {
            overlayImage = Image.createImage("/german_bunker.png");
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
            backdropImage = Image.createImage("/tank-layout.png");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: tank-layout.png");
        }

        try
        {
            imgD = Image.createImage("/D.png");
            log("imgD loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: D.png");
        }

        try
        {
            imgJ = Image.createImage("/J.png");
            log("imgJ loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: J.png");
        }

        try
        {
            imgK = Image.createImage("/K.png");
            log("imgK loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: K.png");
        }

        try
        {
            imgR = Image.createImage("/R.png");
            log("imgR loaded");
        }
        catch(IOException e)
        {
            System.out.println("can't load file: R.png");
        }

        try
        {
            imgW = Image.createImage("/W.png");
            log("imgW loaded");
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
            alarmSound3 = Manager.createPlayer(this.getClass().getResourceAsStream("/PrepareforBattle.mid"), "audio/midi");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }

        try
        {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/The-Drama-of-War.mid"), "audio/midi");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }

        try
        {
            alarmSound = Manager.createPlayer(this.getClass().getResourceAsStream("/BEL-SMGUN-ShortTail2.wav"), "audio/x-wav");
        }
        catch(Exception e)
        {
            log("Error getting sound:" + e);
        }

        try
        {
            alarmSound2 = Manager.createPlayer(this.getClass().getResourceAsStream("/BEL-Rifle-ShortTail2.wav"), "audio/x-wav");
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

                // Update map and tick game logic
                map.tick();
                // repaint only queues a paint. serviceRepaints on the next line blocks until that
                // paint has run, so frameElapsed measures the drawing time as well as the map
                // tick.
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

        soldiers2 = new Vector();

        // Clear background
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 208);

        try
        {
            // The logo is loaded here rather than in loadImages, so it can be dropped before that
            // larger batch is created.
            iconImage = Image.createImage("/Gmedia-Logo.png");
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
                drawMenu(graphics);
                break;

            case 27:
                paintBriefing(graphics);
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
                drawStatusScreen(graphics);
                break;

            case 36:
                paintInventory(graphics);
                break;

            case 37:
                drawTargetSelection(graphics);
                break;

            case 38:
                drawFiringAnimation(graphics);
                break;

            case 39:
                drawAttackAnimation(graphics);
                break;

            case 40:
                drawCombat(graphics);
                break;

            case 41:
                drawIntroEnemyAction(graphics);
                break;

            case 42:
                drawHitResult(graphics);
                break;

            case 43:
                drawGridSelect(graphics);
                break;

            case 44:
                drawTargetSelect(graphics);
                break;

            case 45:
                drawAttackMap(graphics);
                break;

            case 46:
                drawBlastArea(graphics);
                break;

            case 47:
                drawGrenadeSequence(graphics);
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
                paintMenu(graphics);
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
                drawPlayerTurn(graphics);
                break;

            case 60:
                drawFlyover(graphics);
                break;

            case 61:
                drawIncomingStrike(graphics);
                break;

            case 62:
                paintTurn(graphics);
                break;
        }

        //screen flash
        if(!flashVisible)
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
                // flashVisible turns false.
                case 50:
                    flashVisible = true;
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
            g.drawImage(iconImage, (centerX - (iconImage.getWidth() >> 1)), (centerY - (iconImage.getHeight() >> 1)), Graphics.TOP | Graphics.LEFT);

            // Move to main menu after 7 seconds
            if(currentTime() - lastFrameTime > 7000)
            {
                // The test is strictly greater than 7000 ms, measured from the lastFrameTime set
                // in showStartup.
                gameState = 1;

                g.setColor(0x3D4633); // Background color
                g.fillRect(0, 0, 176, 208); // clear screen

                // Release logo image and load resources
                iconImage = null;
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

                iconImage = null;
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
}
