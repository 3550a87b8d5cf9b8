import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state below is held in static fields, so every instance of this canvas shares it.
 */
public final class GameScreen extends Canvas implements Runnable {
    Player musicPlayer;
    Player alarmSound;
    Player alarmSound2;
    Player alarmSound3;
    private Image backgroundImage;
    private Image menuCursor;
    private Image headerStrip;
    private Image bottomTile;
    /**
     * The number of soldiers in the squad for the next mission. It is recalculated each time a
     * briefing is left.
     */
    private static int squadSize = 0;
    private static boolean soundEnabled = true;
    /**
     * The vertical offset of the briefing text, always between each mission's limit and 0.
     */
    private static int scrollY = 0;
    private static int soldierCount;
    private static int centerX;
    /**
     * Counts from 1. Mission 13 is the closing text, after which the count goes back to 1.
     */
    private static int missionNumber = 1;
    private static int selectedIndex2;
    private static Soldier[] soldiers;
    private static Vector soldiers2;
    /**
     * Set to 29, 1 or 20 when a briefing ends, depending on missionNumber.
     */
    private static int gameState = 0;
    /**
     * One flag per key slot. Handlers clear the flags they consume.
     */
    boolean[] keyPressed = new boolean[15];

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
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0xFFFFFF);
        if (soundEnabled) {
            try {
                // start() is called on every repaint while the briefing is shown. Under MMAPI,
                // calling start on a player that is already started has no effect. Any failure is
                // only logged, so the briefing still draws without music.
                musicPlayer.start();
            } catch (Exception ex) {
                log("Error starting sound for player " + musicPlayer + ":" + ex);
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
                    musicPlayer.stop();
                } catch (Exception ex2) {
                    log("Error stopping mission briefing sound for player " + musicPlayer + ":" + ex2);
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
            // holds just the soldiers with health left, each set to selected 1. Every other mission
            // only changes gameState.
            if (missionNumber == 12) {
                gameState = 29;
                // The pool is cleared first so soldiers from an earlier run are not added twice.
                // soldierCount is read only after the loop, so it always equals the pool size.
                GameScreen.soldiers2.removeAllElements();
                for (int i = 0; i < soldiers.length; ++i) {
                    if (soldiers[i].health > 0) {
                        soldiers[i].selected = 1;
                        GameScreen.soldiers2.addElement(soldiers[i]);
                    }
                }
                GameScreen.soldierCount = GameScreen.soldiers2.size();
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
            selectedIndex2 = squadSize - 1;
            log("soldierSelect:" + selectedIndex2);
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
}
