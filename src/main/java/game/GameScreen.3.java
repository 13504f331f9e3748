package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements PlayerListener {
    
    private static MainApplication app;
    
    public static short classType = (short) 0;

    public static final long FIRE_BIT = 0x40000L | fireBase;
    public static final long BACK_BIT = 0x200000L | backBase;
    public static final long FLAG_JUMP = 0x80000L | flagBase;
    public static final long DOWN_BIT = 0x100000L | downBase;
    public static final long FLAG_BOOST = 0x400000L | flagBase;
    public static final long FIRE_ALT_BIT = 0x40000L | fireBase;
    public static final long BACK_ALT_BIT = 0x1000000L | backBase;

    public static GameScreen instance;
    
    public  static boolean active2 = false;
    public static boolean active3;
    
    public static boolean paused;
    public static boolean digging;
    public static boolean controlsEnabled;
    
    public static int nextPhase;
    public static long timestamp;
    public static byte[] inputBuffer = new byte[5];
    
    public static byte difficulty3;
    public static short ammo2;
    public static boolean hasTarget;
    
    public static Image titleImage;
    public static Image background;
    
    public static int bgOffset;
    public static int boxHeight;
    public static byte cursorIndex =1;
    public  static byte facingDir = 1;
    public  static int level = 0;
    public static boolean bonusUnlocked2;
    
    public static short dwellLimit = 50;
    public static short jumpVelocity = -10;
    public static short gravity2 = 128;
    public static short menuY = 110;
    public static short menuTimer = 0;
    public static short  menuState = 0;
    public static boolean hit = false;
    
    /**
     * 12-bit fixed point: 401408 is 98 px and 389120 is 95 px. cacheSize and bufferSize are
     * per-frame step sizes, 9472 being about 2.3 px.
     */
    public static int cameraX = 401408;
    public static int cameraY = 389120;
    public static int cacheSize = 9472;
    public static int bufferSize = 8192;

    public static boolean alarm = false;
    public static short curtainPos ;
    public static short currentPosition;
    
    public static boolean curtainActive;
    /**
     * (x, y) percentage pairs, one per route node. Node n uses entries 2n and 2n+1.
     */
    public static final byte levelData[] =
    {
        28, 52, 24, 40, 31, 35, 52, 45, 62, 36, 8,
        37, 46, 41, 76, 35, 92, 46
    };

    public static boolean blink = false;
    /**
     * 600<<10 = 614400.
     */
    public static int bufferLimit = 600<<10;
    public static int cameraX2;
    public static int cameraOffset = 0;
    public static int highlightIndex;
    public static short currentPage = 0;
    public static byte lineCount = 0;
    public static boolean isRunning = true;
    public static boolean exitRequested = false;
    public static byte[] active;
    
    public static int offsetX;
    public static int scrollY;
    
    public static int  bottomLabelTarget;
    public static int  cameraY3;
    public static boolean debugMode;
    
    public static short aLeft;
    public static short baseAttack;
    public static short bLeft;
    public static short baseSpeed;
    public static short baseMagic;
    public static short aRight;
    public static short baseCharm;
    public static short bRight;
    public static byte hasLevelData;
    public static Actor player;
    public static Actor backdrop;
    public static byte comboCount2;
    public static byte lifeB;
    public static boolean godMode;
    public static byte keyRepeat;
    public static boolean exploding;
    public static int baseX;
    public static int cameraY4;
    public static boolean isTransparent;

    // Shared drawing coordinates, reused by the route and panel painters
    private static int debugHeight;
    private static int debugColor;
    private static int debugAlpha;
    private static int debugFrame;
    
    /**
     * Base stats before upgrades. applyLayout raises them from here.
     */
    public static void resetDefaults(){
        aLeft = 5;
        aRight = 5;
        bLeft = 5;
        bRight = 5;
        baseAttack = 5;
        baseCharm = 5;
        baseSpeed = 100;
        baseMagic = 100;
        keyRepeat = 1;
        hasLevelData = 1;
        godMode = false;
        facingDir = 1;
    }
    

    /**
     * Applies upgrade slot i (0-9). An even slot sets the first tier and opens slot i+1. An odd
     * slot sets the top tier and closes itself. active must be allocated with at least i+2
     * entries.
     */
    private static void applyLayout(int i){
        switch(i){

            case 0:
                aLeft = 8;
                aRight = 8;
                active[i] = 0;
                active[i + 1] = 1;
                break;
            case 1:
                aLeft = 10;
                aRight = 10;
                active[i] = 0;
                break;
            case 2:
                bLeft = 8;
                bRight = 8;
                active[i] = 0;
                active[i + 1] = 1;
                break;
            case 3:
                bLeft = 10;
                bRight = 10;
                active[i] = 0;
                break;
            case 4:
                baseAttack = 8;
                baseCharm = 8;
                active[i] = 0;
                active[i + 1] = 1;
                break;
            case 5:
                baseAttack = 10;
                baseCharm = 10;
                active[i] = 0;
                break;
            case 6:
                baseSpeed = 120;
                active[i] = 0;
                active[i + 1] = 1;
                break;
            case 7:
                baseSpeed = 140;
                active[i] = 0;
                break;
            case 8:
                baseMagic = 120;
                active[i] = 0;
                active[i + 1] = 1;
                break;
            case 9:
                baseMagic = 140;
                active[i] = 0;
                break;
        }
    }




    /**
     * Order matters. Level, bullet, effect and actor pools are dropped and the actor references
     * cleared before the gc, so Util.freeAssets runs with the most memory free. It is then
     * followed by a second gc.
     */
    private static void unloadAssets() {
        freeLevel();
        freeBullets();
        freeEffects();
        Actor.releasePool();
        backdrop = null;
        player = null;
        System.gc();
        Util.freeAssets();
        System.gc();

    }



    /**
     * Draws one frame for the given phase onto the 176x220 screen. Nothing is drawn until active3
     * is set, and a frame where isRunning was false is skipped after it is set back to true.
     */
    private static void paintScene(Graphics canvas, int phase) {
        if (!active3) {
            return;
        }
        Background.beginFrame(canvas);

        // This consumes the flag, so exactly one frame is dropped each time isRunning is cleared.
        if (!isRunning) {
            isRunning = true;
            return;
        }
        switch (phase) {
            case 0:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                if (titleImage != null) {
                    canvas.drawImage(titleImage, 176>>1, 110, 3);
                }
                break;
            case 1:
                drawLoadScreen(canvas);
                break;
            case 2: {
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                canvas.setColor(0xff000000);
                // These center a bgOffset x boxHeight box on screen. For example, bgOffset 100
                // gives a left edge of (176-100)>>1 = 38. The black fill is one pixel larger on
                // every side to form a border.
                debugHeight = (176 - bgOffset) >> 1;
                debugColor = (220 - boxHeight) >> 1;
                canvas.fillRect(debugHeight - 1, debugColor - 1, bgOffset + 2, boxHeight + 2);
               
                // The side arrows are triangles one third of the box height tall, placed 4 px left
                // of the box or 3 px right of it. An arrow is hidden while its flag is set.
                int arrowBase = debugHeight - 4;
                int arrowTop = debugColor + (boxHeight / 3);
                int arrowHeight = (boxHeight / 3);
                int arrowLen = (boxHeight / 3);
               
                if (!instance.hasGameFlag(GameScreen.DOWN_BIT)) {
                    canvas.drawLine(arrowBase, arrowTop, arrowBase, arrowTop + (arrowHeight - 1));
                    canvas.drawLine(arrowBase, arrowTop, arrowBase - arrowLen, debugColor + (boxHeight >> 1));
                    canvas.drawLine(arrowBase, arrowTop + (arrowHeight - 1), arrowBase - arrowLen, debugColor + (boxHeight >> 1));
                }
                if (!instance.hasGameFlag(GameScreen.FLAG_BOOST)) {
                    arrowBase = debugHeight + 3 + bgOffset;
                    canvas.drawLine(arrowBase, arrowTop, arrowBase, arrowTop + (arrowHeight - 1));
                    canvas.drawLine(arrowBase, arrowTop, arrowBase + arrowLen, debugColor + (boxHeight >> 1));
                    canvas.drawLine(arrowBase, arrowTop + (arrowHeight - 1), arrowBase + arrowLen, debugColor + (boxHeight >> 1));
                }
                Background.drawPanel(canvas, debugHeight, debugColor, bgOffset, boxHeight);
                if (background != null)
                    canvas.drawImage(background, debugHeight - (bgOffset * Util.scale), debugColor, 20);
                Background.beginFrame(canvas);
                drawLabels(canvas, -2, exitRequested ? 8 : -1);
                break;
            }
            case 3: {
                canvas.setColor(0);
                canvas.fillRect(0, 0, 176, 220);
                drawFramedBox(canvas, 0, 103, 176, 13);
                Sprites.drawSprite(canvas, Sprites.frames[0], 176 >> 1, 110, 0, 0, null, 0);
                Background.drawSpriteAt(canvas, Util.spriteIds[35], (176) >> 1, 105, 2);
                drawLabels(canvas, cameraY3, bottomLabelTarget);
                break;
            }
            case 4: {
                canvas.setColor(0x0fffffff);
                canvas.fillRect(0, 0, 176, 220);
                Background.frameCounter++;
                canvas.setColor(0xADCDE2);
                canvas.fillRect(0, 0, 176, 220);
                Sprites.drawSprite(canvas, Sprites.frames[2], 176 >> 1, 110, 0, -1, null, 0);
                // This hides the sprite on frames 0-2 of every 16, giving a blink.
                if ((Background.frameCounter & 0x0f) > 2) {
                    Background.drawSpriteAt(canvas, Util.spriteIds[126], 176 >> 1, 220 - 24, 2);
                }
                break;
            }
            case 5:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                if (currentPage == 41) {
                    canvas.setColor(0x00000000);
                    canvas.fillRect(0, 0, 176, 220);
                    drawLogo(canvas);
                    drawLabels(canvas, cameraY3, bottomLabelTarget);
                    break;
                }
                if ((currentPage == 0 ||
                    currentPage == 39 ||
                    currentPage == 40)) {
                    drawCoinScreen(canvas);
                } else {
                    drawEmptyPanel(canvas);
                    drawPanels(canvas, phase);
                }
                drawLabels(canvas, cameraY3, bottomLabelTarget);
                break;
            case 6:
            case 7:
            case 12:
            case 17:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                drawEmptyPanel(canvas);
                drawPanels(canvas, phase);
                drawLabels(canvas, cameraY3, bottomLabelTarget);
                paintCurtain(canvas);
                break;
            case 8:
                canvas.setColor(0xffffffff);
                canvas.fillRect(0, 0, 176, 220);
                drawEmptyPanel(canvas);
                if (currentPage == 12) {
                    drawItemDetail(canvas);
                } else {
                    drawPanels(canvas, phase);
                }
                drawLabels(canvas, cameraY3, bottomLabelTarget);
                paintCurtain(canvas);
                break;
            case 9:
            case 10:
                if (active2) {
                    active2 = false;
                }
                canvas.translate(0, 0);
                try {
                    // baseX and cameraY4 are 12-bit fixed point; the shift gives whole pixels. The
                    // draw order sets the layering: map, effects layer 0, ground actors, effects
                    // layer 1, actors, bullets, effects layer 2, road, overlay, HUD.
                    drawMap(canvas, baseX >> 12, cameraY4 >> 12);
                    drawEffects(canvas, 0);
                    Actor.renderGround(canvas);
                    drawEffects(canvas, 1);
                    Actor.renderToPlayer(canvas);
                    drawBullets(canvas);
                    drawEffects(canvas, 2);
                    drawRoad(canvas);
                    Background.drawOverlay(canvas);
                    drawHud(canvas);
                } catch (Exception e) {
                    System.out.println(" paint throw an exception ");
                }
                if (digging) {
                    drawAimMarker(canvas);
                }
                if (hasTarget){
                    drawTargetMarker(canvas);
                }
                canvas.translate(0, 0);
                Background.beginFrame(canvas);
                paintMenuSlide(canvas);
                paintBallAim(canvas, phase);
                paintCurtain(canvas);
                // blinkPhase cycles 0-31 every 64 frames. It only changes the current colour and
                // draws nothing itself.
                int blinkPhase = (Background.frameCounter >> 1) % 32;
                if (blinkPhase > 16) {
                    canvas.setColor(0xff303030);
                }
                // While paused with no curtain, the pause panels replace the banner logic below.
                // On level 0 without the bonus, they show only on page 50.
                if (paused && !curtainActive) {
                    if (level != 0 || bonusUnlocked2) {
                        drawPanels(canvas, phase);
                        drawLabels(canvas, cameraY3, bottomLabelTarget);
                    } else {
                        if (currentPage == 50) {
                            drawPanels(canvas, phase);
                            drawLabels(canvas, cameraY3, bottomLabelTarget);
                        }
                    }
                    break;
                }
                if (phase != 10 && phase != 1 && !curtainActive) {
                    if (menuState != 0 && menuState != 2) {
                        if (level != 0 || bonusUnlocked2) {
                            Util.drawBanner(canvas, 134, 220 - 56, 220 - 10);
                        }
                        if (debugMode && instance.hasGameFlag(8L)) {
                            setMenuState((short) 0, 0);
                        }
                        if (level == 0) {
                            Background.drawSpriteAt(canvas, Util.spriteIds[132], 0, 220 - 10, 0);
                        }
                    }
                }
                break;
            case 18:
                canvas.setColor(0x00000000);
                canvas.fillRect(0, 0, 176, 220);
                drawCurrentScreen(canvas);
                drawLabels(canvas, cameraY3, bottomLabelTarget);
                break;
            case 19: {
                canvas.setColor(0x00000000);
                canvas.fillRect(0, 0, 176, 220);
                Sprites.drawSprite(canvas, Sprites.frames[4], 176 >> 1, 110, 0, -1, null, 0);
                Background.drawPanel(canvas, 0, 20, 176, 220 - 40);
                Background.drawSpriteEx(canvas, Util.spriteIds[73], 86, (220 - 25) - (scrollY >> 8), 0, lineCount,
                    2);
                Background.drawPanel(canvas, 0, 0, 176, 220);
                drawLabels(canvas, cameraY3, bottomLabelTarget);
                break;
            }
        }
        if (debugMode) {
            canvas.setColor(0xff0000);
            canvas.drawString("E", 2, 2, 0);
        }

    }
    /**
     * Starts a banner slide. A call is ignored while banner 1 is still showing, so that banner
     * cannot be cut short. Banner 0 on level 0 without the bonus gets a dwell of 0, so it clears
     * on its first counted frame. All other banners dwell 50 frames unless paintMenuSlide
     * overrides this.
     */
    public static void setMenuState(short menuState, int dwell){

        if(GameScreen.menuState == 1 && hit){
            return;
        }

        GameScreen.hit = true;
        GameScreen.menuState = menuState;
        menuTimer = (short)dwell;

        if(GameScreen.menuState == 0 && level == 0 &&!bonusUnlocked2){
            dwellLimit = 0;
        }
        else{
            dwellLimit =50;
        }
    }

    /**
     * Animates the current banner. It has two phases. First, two sprites slide toward each other:
     * jumpVelocity runs -10 to 20 in steps of 6 (6 frames), and gravity2 runs 128 to 98 in steps
     * of 2 (15 frames). Second, the banner sprite is held until menuTimer passes dwellLimit. The
     * slide does not advance while paused.
     */
    private static void paintMenuSlide(Graphics canvas){

        if(!hit || paused) return;


        int sec = 0;

        // sec is a sprite index into Util.spriteIds. A menuState not listed leaves it 0.
        if (menuState == 0)
        {
            sec = 105;
            controlsEnabled = false;
        }
        else
        {
            if (menuState == 4)
            {
                sec = 217;
            }
            else
            if (menuState == 3)
            {
                sec = 106;
            }
            else
            if (menuState == 2)
            {
                sec = 78;
            }
            else
            if (menuState == 1)
            {
                sec = 11;
            }
            else
            if (menuState == 5)
            {
                sec = 123;
                // Banners 5 and 8 override the dwell set by setMenuState. This must happen on
                // every frame, because setMenuState rewrites dwellLimit.
                dwellLimit = 20;
            }
            else
            if(menuState == 6){
            	sec = 125;
            }
            else
            if (menuState == 7)
            {
                sec = 20;
            }
            else
            if (menuState == 8)
            {
                sec = 183;
                dwellLimit = 70;
            }
            else
            if (menuState == 9)
            {
                sec = 184;
            }
        }
        // The slide is finished only once jumpVelocity sits exactly at 20. After that, the timer
        // starts on a frame where (frameCounter/3)%3 == 2, so the hand-off lines up with the
        // 9-frame blink rhythm.
        if (hit && menuTimer == 0)
        {
            if (jumpVelocity == 20)
            {
                if ((Background.frameCounter /3) % 3  == 2)
                {
                    menuTimer++;
                }
                else
                {
                    Background.switchLayer(55);
                    Background.drawSpriteAt(canvas, Util.spriteIds[sec], (176) >> 1, menuY, 2);
                    Background.switchLayer(56);
                }
            }
            else
            {
                jumpVelocity += 6;
                if (jumpVelocity > 20)
                {
                    jumpVelocity = 20;
                }
                // gravity2 keeps stepping down until jumpVelocity reaches 20, and by then it is
                // only at 128-2*6 = 116. It reaches its floor of 98 only if the slide repeats.
                gravity2 -= 2;
                if (gravity2 < 98)
                {
                    gravity2 = 98;
                }
                Sprites.drawSprite(canvas, Sprites.frames[58], jumpVelocity, menuY + 10, 0, -1, null, 0);
                Sprites.drawSprite(canvas, Sprites.frames[58], gravity2, menuY + 10, 0, -1, null, 0);
            }
        }
        if (menuTimer > 0)
        {
            menuTimer++;
            Background.switchLayer(55);
            Background.drawSpriteAt(canvas, Util.spriteIds[sec], (176) >> 1, menuY, 2);
            Background.switchLayer(56);
            
            // Banner 125 ignores the dwell and stays up as long as exploding is true.
            if ((menuTimer > dwellLimit && sec != 125) ||
            		(sec == 125 && exploding == false))
            {
            	 // Banner 8 never resets here. Its timer keeps counting and the banner stays until
            	 // another state is set.
            	 if(menuState == 8){
                 	
                 	return;
                 }
                // These restore the starting slide positions, so the next banner slides in from
                // the start.
                menuTimer = 0;
                jumpVelocity = -10;
                hit = false;
                gravity2 = 128;
                if (menuState == 0)
                {
                    // On levels 4 and 8, a matching inputBuffer entry branches to a special stage
                    // instead of state 1. Level 2 only advances here in debugMode.
                    if (level == 4 && inputBuffer[0] == 0)
                    {
                        beginStage(74);
                        return;
                    }
                    if (level == 8 && inputBuffer[1] == 1)
                    {
                        beginStage(75);
                        return;
                    }
                    if (level != 2)
                    {
                        setState((byte) 1);
                        return;
                    }
                    if (debugMode)
                    {
                        setState((byte) 1);
                        comboCount2 = 8;
                        lifeB = 8;
                        return;
                    }
                    
                }
                else
                if (menuState == 1)
                {
                    setState((byte) 2);
                    return;
                }
                else
                if (menuState == 2 && currentPage != 47 && currentPage != 52)
                {
                    nextPhase = 1;
                    return;
                }
                else     if (menuState == 4 && isTransparent){
                	Util.playEffect(5);
                }
           
            }
        }
    }

    /**
     * Moves the player one step of speedX/speedY toward (dstX, dstY) on each axis. If the distance
     * left is smaller than a step, it snaps onto the target. It returns the signed step it chose,
     * even when it snapped. For example, with posX 400000, dstX 401408 and speedX 9472, dx is
     * +9472, the remaining 1408 is less than that, so posX becomes 401408 and 9472 is returned.
     * When an axis is already on target, its step is 0.
     */
    private static int[] moveBallToward(int dstX, int dstY, int speedX, int speedY)
    {
        int dx = 0;
        int dy = 0;
        int moved[] = { dx, dy };
        if (Math.abs(dstX - player.posX) > 0)
        {
            // (d)/|d| is exactly +1 or -1 here, because d is not zero.
            dx = (dstX - player.posX) / Math.abs(dstX - player.posX) * speedX;
        }
        if (Math.abs(dstY - player.posY) > 0)
        {
            dy = (dstY - player.posY) / Math.abs(dstY - player.posY) * speedY;
        }
        if (Math.abs(dstX - player.posX) >= Math.abs(dx))
        {
            player.posX += dx;
        }
        else
        {
            player.posX = dstX;
        }
        if (Math.abs(dstY - player.posY) >= Math.abs(dy))
        {
            player.posY += dy;
        }
        else
        {
            player.posY = dstY;
        }
        moved[0] = dx;
        moved[1] = dy;
        return moved;
    }

    /**
     * Only runs in phase 10 when not paused, and not while the player is in state 6 or 9. Each
     * frame it moves the player toward (cameraX, cameraY) and switches states when it arrives.
     */
    private static void paintBallAim(Graphics canvas, int bassThrowPhase){
        if(bassThrowPhase == 10 && !paused){
            if( player.state == 6 ||player.state == 9){
                return;
            }
            if(menuState == 0||menuState == 2){
                int sec;
                if(menuState == 0){
                    sec = 105;
                }
                else{
                    sec = 78;
                }
                if ((Background.frameCounter & 0x0f) > 2)
                {
                    Background.switchLayer(55);
                    Background.drawSpriteAt(canvas, Util.spriteIds[sec], (176) >> 1, 110, 2);
                    Background.switchLayer(56);
                }
            }
            int moved[] = moveBallToward(cameraX, cameraY, cacheSize, bufferSize);
            
            // This triggers once, guarded by alarm. It retargets to x 401408 at the current y with
            // no vertical speed, so the player only moves sideways afterwards.
            if (menuState == 0 && (level != 0 || bonusUnlocked2) && (moved[0] == 0 || Math.abs(cameraY - player.posY) <= Math.abs(moved[1])) && alarm == false)
            {
            	
                alarm = true;
                cacheSize = 9472;
                cameraX = 401408;
                bufferSize = 0;
                cameraY = player.posY;
                player.state = 3;
                player.setFrameRange((short)6, (short)6, (short)13, (byte)1, (byte)4, 4);
                
            }
            // Arrival is judged against the step sizes just returned, so a step of 0 on an axis
            // counts as arrived only when exactly on target.
            if (Math.abs(player.posY - cameraY) <= Math.abs(moved[0]) && Math.abs(player.posX - cameraX) <= Math.abs(moved[1]))
            {
                if (menuState == 0 && alarm == true && (level != 0 || bonusUnlocked2))
                {
                    player.state = 0;
                    player.setFrameRange((short)0,(short)0,(short)0, (byte)1, (byte)2, 12);
                    // Velocities and accelerations use the same 12-bit fixed point: -12288 is -3
                    // px per frame.
                    player.velY = -12288;
                    player.targetVelY = -20480;
                    player.accelY = -1280;
                }
                else  if (menuState == 1 || (level == 0 && !bonusUnlocked2))
                {
                	alarm = true;
                    player.state = 10;
                    player.setFrameRange((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 2, 12);
                    player.velX = 0;
                    player.targetVelX = 0;
                    player.accelX = 0;
                    player.velY = -12288;
                    // The level 0 tutorial path rises with a different target speed and
                    // acceleration than the normal path.
                    if (level == 0 && !bonusUnlocked2)
                    {
                        player.targetVelY = -17664;
                        player.accelY = -4096;
                    }
                    else
                    {
                        player.targetVelY = -16384;
                        player.accelY = -5376;
                    }
                }
            }
        
        }
        
    }

    /**
     * Curtain wipe over 22-px columns. When opening toward currentPosition, curtainPos grows by 3
     * per frame and curtainActive is cleared on arrival. When closing, it shrinks by 3 down to 0,
     * and the wipe stays drawn at 0. Paused frames redraw without moving.
     */
    private static void paintCurtain(Graphics canvas) {
        if (!curtainActive) {
            return;
        }
        // This marks that a curtain drew this frame. Phases 9/10 clear it on their next paint.
        active2 = true;

        Background.beginFrame(canvas);
        int sectionWidth = 22;
        int screenWidth = 176;
        canvas.setColor(0xffffffff);
        if (curtainPos < currentPosition) {
            if (!paused) {
                curtainPos += 3;
            }
            if (curtainPos >= currentPosition) {
                curtainPos = currentPosition;
            }
            for (int x = 0; x < screenWidth; x += sectionWidth) {
                canvas.fillRect(x, 0, currentPosition - curtainPos, 220);
            }
            if (curtainPos == currentPosition) {
                curtainActive = false;
            }
            canvas.setColor(0xff303030);
            return;
        }

        if (curtainPos > currentPosition || curtainPos == 0) {
            if (curtainPos > 0 && !paused) {
                curtainPos -= 3;
                if (curtainPos <= 0) {
                    curtainPos = 0;
                }
            }
            for (int x = 0; x < screenWidth; x += sectionWidth) {
                canvas.fillRect(x, 0, sectionWidth - curtainPos, 220);
            }
        }
    }

    /**
     * Draws the route map. levelData holds (x, y) pairs as percentages of the map sprite size, for
     * node n at [2n] and [2n+1]. With a width of 176, node 1 (24, 40) lands 24*176/100 = 42 px
     * right of offsetX. The y value is offset 23 px down.
     */
    private static void paintRoute(Graphics canvas, int routeDisplay){

        if(routeDisplay == 6){
            highlightIndex =  cursorIndex;
        }
        else{
            highlightIndex =  level;
        }
        // Default: every node is reachable. On easy or hard, the Util route tables replace it. It
        // needs at least levelData.length/2 = 9 entries.
        byte passable[]= new byte[]{1, 1,1,1,1,1,1,1,1};

        if(difficulty3 == 0){
            passable = Util.routeEasy;
        }
        if(difficulty3 == 2){
            passable = Util.routeHard;
        }
        if(routeDisplay == 12){
            highlightIndex = 0;
        }
        Background.beginFrame(canvas);
        int marginX = offsetX;
        canvas.setColor(0xff808080);

        short nodeBase[] = Sprites.measureSprite(Sprites.frames[3], 88, 110, 0, 0);

        debugHeight  = marginX + (levelData[2] * nodeBase[0]) / 100;
        debugColor = 23 + (levelData[3] * nodeBase[1]) / 100;
        // The path starts at node 1. Util.currentRoute lists visited nodes from index 1, a 0 entry
        // is skipped, and -1 ends the list. A final segment then joins the last node to the
        // highlighted one.
        for (int i = 1; i < Util.currentRoute.length; i++)
        {
            if (Util.currentRoute[i] == -1)
            {
                break;
            }
            if (Util.currentRoute[i] != 0)
            {

                debugAlpha = marginX + (levelData[Util.currentRoute[i] << 1] * nodeBase[0]) / 100;
                debugFrame = 23 + (levelData[ (Util.currentRoute[i] << 1) + 1] * nodeBase[1]) / 100;
                canvas.drawLine(debugHeight,debugColor, debugAlpha, debugFrame);
                debugHeight = debugAlpha;
                debugColor =   debugFrame;
            }
        }
        debugAlpha = marginX + (levelData[highlightIndex << 1] * nodeBase[0]) / 100;
        debugFrame = 23 + (levelData[ (highlightIndex << 1) + 1] * nodeBase[1]) / 100;
        canvas.drawLine(debugHeight,debugColor, debugAlpha, debugFrame);
        // Node 0 is never drawn as a dot. Value 2 means a green node that is always shown; value 1
        // means red, shown only on screens 6 and 12.
        for (int i = 2; i < levelData.length; i += 2)
        {
            // the highlighted node blinks
            if ((i >> 1) == highlightIndex && (Background.frameCounter & 0x0f) <= 2)
            {

                continue;
            }
            debugHeight  = marginX + (levelData[i] * nodeBase[0]) / 100;
            debugColor = 23 + (levelData[i + 1] * nodeBase[1]) / 100;
            if (passable[ i >> 1] == 2)
            {
                canvas.setColor(65280);
            }
            else
            if (passable[i >> 1] == 1)
            {
                canvas.setColor(0xff0000);
            }
            if (passable[i >> 1] == 2 || ((routeDisplay == 6 || routeDisplay == 12) &&  passable[i >> 1] == 1))
            {
                canvas.fillRect(  debugHeight,  debugColor, 2, 2);
                canvas.setColor(0);
                canvas.drawRect(debugHeight - 1, debugColor - 1, 2 + 1, 2 + 1);
            }
        }
        // This counts red nodes, skipping node 0. The side arrows only appear when more than one
        // is choosable, and never on hard.
        int businessStateCount = 0;
        for (int i = 1; i < passable.length; i++)
        {
            if (passable[i] == 1)
            {
                businessStateCount++;
            }
        }
        if (difficulty3 != 2 && businessStateCount > 1 && (Background.frameCounter & 0x0f) > 2 && routeDisplay == 6)
        {
            // The arrows sit 85-87 px either side of center, bouncing one pixel every 9 frames.
            int arrow = 84 + ((Background.frameCounter / 9) % 3 + 1);
            Sprites.drawSprite(canvas, Sprites.frames[48], 88 - arrow, 63, 0, 0, null, 0);
            Sprites.drawSprite(canvas, Sprites.frames[48], 88 + arrow, 63, 0, 1, null, 0);
        }
    }

    /**
     * Maps a menu id and row to a sprite index; unknown pairs give 0. Some choices also reset
     * blink, or set ammo2 to 5, as a side effect of being picked.
     */
    private static int pickOption(int id, int dataIndex)
    {
        int value = 0;
        switch(id){
            case 0:
                if (dataIndex == 0){
                    value = 190;
                }else if (dataIndex == 1){
                    value = 200;
                    blink = false;
                }else if(dataIndex == 2){
                    value = 205;
                }else if(dataIndex == 3){
                    value = 209;
                }
                else if(dataIndex == 4){
                    value = 211;
                }
                else if (dataIndex == 5){

                    value = 210;
                }
                break;
            case 1:
                if (dataIndex == 0 ){
                    value = 196;
                }
                else if (dataIndex == 1){
                    value= 201;
                    blink = false;
                    ammo2 = 5;
                }
                break;
            case 2:
                if(dataIndex == 0){

                    value = 198;
                }
                else if(dataIndex ==1){

                    value = 202;
                }else if(dataIndex == 2){
                        value = 207;
                }
                break;
            case 3:
                if(dataIndex == 0){
                    value = 195;
                }
                break;
        }

        return value;
    }

    
}
