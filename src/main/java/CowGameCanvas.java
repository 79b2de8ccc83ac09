/*
 * Runs a side-scrolling MIDP game: a cow runs right across a tile map while the doc follows
 * behind, with menus, story text, name entry and high-score screens around the play. The
 * constructor loads fonts, sprites, settings and scores, relayout builds the HUD strip and layout,
 * and start() launches run(), which paces frames to at least 70 ms. Each frame merges the last key
 * press into the polled key bits, handles input for the current gameState, advances updateCow and
 * updateDoc, then draws that state and flushes. Shared static state links everything: gameState
 * and docGameState choose behaviour, while camera and TileLayer scroll offsets turn world
 * positions into screen and tile positions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Passing false to the GameCanvas constructor keeps key events flowing, so keyPressed still fires
 * alongside getKeyStates polling; the Runnable side is the game loop that start() puts on its own
 * thread.
 */
public final class CowGameCanvas extends GameCanvas implements Runnable {
	
	/**
	 * Number of collected key items: type 11 objects raise it to at most 3, type 1 objects spend
	 * one when activated, and run draws one icon per key along the bottom edge.
	 */
	private static int keys=0;
	/**
	 * Layout of the story speech box: drawTextBox overwrites boxTop and boxLeft on each call and
	 * uses maxTextX and cursorY from the previous call to black out the area the last text
	 * covered.
	 */
	private static int	boxTop = 20;
	private static int	boxLeft = 50;
	private static int	cursorX = boxLeft;
	private static int	maxTextX = 0;
	private static int	cursorY = boxTop;
	/**
	 * Slide counter for the background logo in drawBackground: a positive value counts down and
	 * slides the image down and out, a negative value counts up and slides it into place, 0 draws
	 * it at rest and 1 hides it.
	 */
	private static int logoOffset = 0;
	
	/**
	 * RGB triples for the sky bands; the constructor fills indices 1 to 100, and drawBackground
	 * and drawTextPage read from index 99 downward in steps of 3.
	 */
	private static int[] skyGradient;
	/**
	 * True when no game is in progress to continue: CONTINUE then does nothing, CONFIRM_STATE
	 * leads to the score check instead of the next level, and the level-20 ending is skipped. NEW
	 * sets it false; game over sets it true.
	 */
	private static boolean resetPending =true;
	
	
	/**
	 * Painted back, main, front so sprites sit between the main and front tiles; only mainLayer
	 * cells are read for ground and slope tests.
	 */
	public static TileLayer
	backLayer,
	frontLayer,
	mainLayer;
	
	/**
	 * Shared scratch tile coordinates: updateCowTile, updateTileAt, updateDocTile, activateObjects
	 * and drawGame all write them right before their getCell or setCell calls, so each read must
	 * follow its own write.
	 */
	private static int
	tileX=0, tileY=0;
	
	/**
	 * Frame sequences handed to cowSprite and docSprite; updateCow switches sequence whenever the
	 * cow enters a new movement state.
	 */
	private static final int[]
	idleFrames = {0, 1, 2},
	fallFrames = {12, 0, 9, 0},
	stepRightFrames = {3, 4, 5},
	stepLeftFrames = {6, 7, 8},
	dropFrames = {9, 10, 11},
	bounceFrames = {12, 13, 14},
	docFrames = {0, 1, 2, 1};
	
	/**
	 * Sequence set by finishLevel, so the cow shows it on the level-finished screen.
	 */
	private static final int[]
	  deathFrames = {12, 12, 12, 6, 6, 6};
	
	/**
	 * Vertical step per jumpStep: a jump subtracts entries 1 to 11 while rising, and a fall that
	 * starts with jumpStep below 10 adds entries up to index 10 before falling at a flat 4 px.
	 */
	private static final int[]
	jumpOffsets = {2,2,2,2,2,1,1,1,1,0,-1,-1,-2,-2};
	
	/**
	 * Sequence given to itemSprite when a text page contains a "#n" word; n picks the frame index
	 * within this sequence.
	 */
	private static final int[]
	textIcons = {7, 4, 8, 43};
	
	/**
	 * Pixels the camera moved in the last scroll step of updateCow.
	 */
	private static int
	scrollDelta=0;
	
	// movement states of the cow and the doc
	private static final byte
	JUMPING = 1,
	FALLING = 2,
	WALKING = 4,
	SLOPE_DOWN = 5,
	SLOPE_UP = 6,
	HALF_SLOPE_DOWN = 7,
	HALF_SLOPE_UP = 8;
	
	/**
	 * The previous state is what the cow returns to on landing, and what slope states hand back
	 * when they end.
	 */
	private static byte
	cowState = 0,cowPrevState=0;
	
	/**
	 * The doc's own copy of the game state, so the cow and doc can be in different states; values
	 * other than PLAY_STATE, AIR_STATE and STORY_SCREEN leave the doc frozen in updateDoc.
	 */
	private static int
	docGameState= CowGameCanvas.MENU_STATE;
	
	public static int
	docX, docY;
	private static byte
	docState = 0,docPrevState=0;
	/**
	 * The doc's counterpart of jumpStep while airborne; a fall from the ground starts it at 11.
	 */
	private static int
	stepCount;
	
	/**
	 * Frames before the doc starts moving: while it is above zero updateDoc only counts it down,
	 * and drawGame will not end the game on the doc catching up.
	 */
	public static int docDelay =40;
	
	private static int
	gameState = CowGameCanvas.MENU_STATE;
	
	public static int
	cowX, cowY;
	
	/**
	 * World-to-screen offset subtracted from cow, doc and object positions; updateCow moves it
	 * together with the TileLayer scroll, and new levels reset it to 0.
	 */
	private static int
	cameraX, cameraY;
	/**
	 * Step counter of the cow's jump or fall, indexing jumpOffsets.
	 */
	private static int
	jumpStep;
	private static int
	level = 0;
	
	// six ints per object: x, y, type, state, button, animation counter
	public static int[] objects = new int[0];
	private static int blinkCounter=0;
	
	public static int[] tileDefinitions = new int[0];
	
	/**
	 * Scratch screen position of the object drawGame is handling; the collision test after each
	 * object's switch uses whatever value the case left here.
	 */
	private static int
	objScreenX, objScreenY,
	
	temperatureX,gamesStarted=0, textWidth;
	private static String tempText;
	private String highscoreName;
	private String highscoreScore;
	private static String temperatureText="0";
	private static int previousState=CowGameCanvas.MENU_STATE;
	
	private static String statusMessage="";
	
	private int
	initialIndex = 0;
	/**
	 * Name shown on the entry screen; the constructor replaces it with the name saved at settings
	 * index 1, and editName edits it in place.
	 */
	private StringBuffer
	playerName = new StringBuffer("AAA");
	private String
	submittedName ="";
	/**
	 * Characters of the large font and the set that name entry cycles through; nextChar and
	 * prevChar wrap at both ends.
	 */
	private static final char[]
	alphabet = {
			'1','2','3', '4', '5', '6', '7', '8', '9',
			'0','A', 'B', 'C', 'D', 'E', 'F', 'G','H','I',
			'J','K','L',	 'M', 'N', 'O', 'P', 'Q','R','S',
			'T','U','V', 'W', 'X', 'Y', 'Z','!','?','+','-'
	};
	
	/**
	 * caretIndex is the edited position in playerName; names may grow to maxNameLength characters.
	 */
	private int
	caretIndex = 0,
	maxNameLength = 8;
	
	private static Graphics
	screenGraphics;
	
	/**
	 * Kept in tenths of a degree Celsius, so 370 shows as 37.0; updateTemperature never lets it
	 * drop below 360, and run ends the game once it passes 430.
	 */
	private static int temperature=370;
	/**
	 * Countdown of frames between automatic temperature rises during play.
	 */
	public static int	frameCounter=0;
	/**
	 * Pixels the cow is ahead of the doc, computed in drawGame as cowX-docX-12; above 80 it makes
	 * the doc walk at speed 6.
	 */
	private static int
	distance=0;
	
	private static SoundPlayer soundPlayer;
	private static boolean soundOn = false;
	/**
	 * Frames during which most key input is ignored; handlers set it to 3, 5 or 7 after acting,
	 * and run counts it down once per frame after the updates.
	 */
	private static int inputCooldown=0;
	
	private static LevelLoader	levelLoader = null;
	
	/**
	 * Local high-score table; topScores and topNames are copied from it once in the constructor.
	 */
	private ScoreStore
	scoreStore = new ScoreStore("mcm");
	
	/**
	 * Settings values by index: 0 is sound ("1" on), 1 the player name, 3 the count of games
	 * started and 4 the temperature unit ("0" Fahrenheit).
	 */
	private static HighScoreStore
	settingsStore= new HighScoreStore("mcm22");
	
	private int[]
	topScores;
	
	private String[]
	topNames;
	
	private static int keyStates = -1;
	/**
	 * Game action of the last keyPressed, or -1; run merges it into keyStates once and resets it,
	 * so a tap shorter than a frame still counts.
	 */
	private int pendingAction = -1;
	private MCMartha midlet= null;
	
	private static BitmapFont
	smallFont=null,
	mediumFont=null,
	largeFont=null;
	
	/**
	 * Line heights come from the fonts' spacing; menuSpacing is a third of the small line height.
	 */
	private static int
	largeLineHeight,
	mediumLineHeight,
	smallLineHeight,
	menuStartY,
	menuSpacing;
	
	/**
	 * Parallel to menuIds. Ids 1 to 5 form the top page; id 10k+j is item j of the submenu opened
	 * from top item k, so PLAY opens 11 to 13, SETTINGS 21 to 22 and HIGHSCORE 31 to 32. Labels 8
	 * and 9 are rewritten to show the current sound and unit settings.
	 */
	private static String[]
	menuLabels = {
			"PLAY", "SETTINGS", "HIGHSCORE",  "ABOUT", "EXIT",
			"NEW", "CONTINUE", "CONTROLS",
			"SOUND OFF", "THEMP F",
			"YOURS", "WORLD"
	};
	
	private static int[]
	menuIds = {1,2,3,4,5,
		11, 12, 13,
		21,22,
		31,32
	};
	
	/**
	 * Lowest id of the page being shown: 1 for the top page, 10, 20 or 30 for a submenu.
	 */
	private int
	menuPage = 1;
	private int
	visibleItemCount = 0;
	
	/**
	 * Holds the selected item's id minus one, so id 11 is selected when this is 10.
	 */
	private static int
	menuSelection;
	
	private boolean
	running = false;
	
	/**
	 * Pixels ahead of the cow within which types 2 and 3 stop waiting in drawGame.
	 */
	private static int
	activationDistance = 30;
	
	private static final int
	PLAY_STATE = 1,
	AIR_STATE = 2,
	CONTROLS_STATE = 4,
	MENU_STATE = 5,
	WAIT_STATE = 6,
	LEVEL_UP = 7,
	CONFIRM_STATE = 8,
	NAME_ENTRY = 9,
	UPLOAD_SCORE = 10,
	BEST_SCORES = 11,
	ABOUT_SCREEN = 12,
	STATUS_SCREEN = 13,
	ONLINE_VIEW = 14,
	SCORE_CHECK = 15,
	ENDING_TEXT = 16,
	SOUND_MENU = 17,
	STORY_SCREEN = 18,
	STORY_NEXT = 19;
	
	private static int
	pauseFlag = 0;
	
	public static int
	screenWidth;
	private static int
	centerX;
	public static int
	screenHeight;
	
	/**
	 * Y of the bottom prompt row, 16 px above the screen bottom.
	 */
	private static int
	bottomY=16;
	
	/**
	 * Loaded in field initializers before the constructor body runs; a missing image throws out of
	 * the constructor, which declares throws Exception.
	 */
	private final Image
	font10Image=Image.createImage("/font_10.png"),
	font12Image=Image.createImage("/font_12.png"),
	font14Image=Image.createImage("/font_14.png");
	
	private Image
	logoImage =
			Image.createImage("/logo.png");
	
	private final Image
	khImage =
			Image.createImage("/kh.png");
	private Image
	bannerImage=null;
	private final Image
	thermoImage =
			Image.createImage("/termo.png");
	/**
	 * itemSprite uses 16x16 frames for objects, effects, icons and hints; cowSprite is 36x36,
	 * docSprite 24x48 and bindSprite 32x32 for the HUD strip.
	 */
	private static AnimatedSprite
	cowSprite=null,
	docSprite =null,
	bindSprite = null,
	itemSprite = null;
	private Thread
	thread = null;
	/**
	 * Used by run to pad each frame to at least 70 ms.
	 */
	private static long
	frameEndTime, frameDuration, frameStartTime;
	private ScoreSubmitter
	connection;
	/**
	 * Text paging: textPage indexes MessageText.messages, textOffset is the character where
	 * drawing starts and textNext is drawTextPage's or drawTextBox's result, -1 on the last page.
	 * flashCounter times the score check; textLeft and textTop place page text.
	 */
	private static int
	textPage = 0,
	textOffset = 0,
	textNext = 0,
	temperatureTextWidth,
	flashCounter,
	textLeft,
	textTop;
	private static Graphics
	hudGraphics;
	/**
	 * hudBuffer is the 32-px top strip built once in relayout; mapBuffer is an offscreen full
	 * screen for text pages and story frames, copied to the screen each frame.
	 */
	private static Image
	hudBuffer, mapBuffer;
	private static Graphics
	bufferGraphics;
	private static int
	cowLastState;
	private static int
	docLastState;
	
	/**
	 * Speed is energy>>5 with a floor of 2, so energy 100 gives speed 3; energy rises on flat
	 * ground and downhill and falls uphill and on hits.
	 */
	private static int speed, energy = 16, docSpeed = 0;
	private static boolean useFahrenheit = true;
	/**
	 * Frames left for the hit effect drawn near the cow in drawGame.
	 */
	private static int
	effectTimer = 0;
	
	/**
	 * Raw code of the last key, kept for the soft keys, which have no game action; run clears it
	 * after input handling each frame.
	 */
	private int
	lastKeyCode = 0;
	/**
	 * The story pauses for a new speech box every 20 frames; after introSteps boxes the real game
	 * starts.
	 */
	private int
	introFrame=1;
	private int
	introStep = 0,
	introSteps = 7;
	/**
	 * Added to the energy of the next level and then cleared; each contact with a type 1 object
	 * adds 10.
	 */
	private static int bonus = 0;
	
	private static int defaultDocSpeed=4, defaultDelay=50;
	
	/**
	 * Builds the sky gradient and three bitmap fonts, loads sprites, buffers and level 0, then
	 * reads scores and settings; store failures abort construction with an Exception.
	 */
	public CowGameCanvas(MCMartha midlet)throws Exception {
		super(false );
		this.midlet = midlet;
		int r,g,b;
		// The loop writes triples for indices 100 down to 1, starting at (200,200,255) and taking
		// 3 from red and green and 1 from blue per step, never below 0; index 99 thus holds
		// (197,197,254). The first triple stays zero.
		skyGradient = new int[364];
		r=200; g = 200; b=255;
		for (int i = 100;i>0;i--) {
			skyGradient[i*3]   = r;
			skyGradient[i*3+1] = g;
			skyGradient[i*3+2] = b;
			b = (b>3) ? b-1 : 0;
			g = (g>3) ? g-3 : 0;
			r = (r>3) ? r-3 : 0;
		}
		// One glyph width per alphabet character in the same order; 40 entries for 40 characters.
		int[]
		               sizes = { 6,6,7,8,7,7,8,8,8,8,9,9,8,11,8,8,10,11,5,6,10,7,11,9,10,9,10,10,8,9,10,
		                         10,14,10,9,9,6,7,8,4};
		largeFont= new  BitmapFont(font14Image, alphabet, sizes,3);
		largeLineHeight = largeFont.getSpacing();
		// Adds '.' to the large font's set; the width table that follows has 41 entries to match.
		char[]
		             mediumAlphabet ={'1','2','3','4','5','6','7','8','9','0','A', 'B', 'C', 'D', 'E', 'F', 'G','H','I',
		                              'J','K','L','M', 'N', 'O', 'P', 'Q','R','S','T','U', 'V', 'W', 'X', 'Y', 'Z','!','?','+','-','.'};
		sizes = new int[] {5,6,6,7,6,6,6,7,7,8,
				7,8,7,10,7,7,8,9,5,5,9,6,11,9,9,8,9,8,7,7,9,8,12,9,9,8,5,6,7,4,4};
		mediumFont = new BitmapFont(font12Image, mediumAlphabet,sizes,3);
		mediumLineHeight = mediumFont.getSpacing();
		sizes = new int[] {
				4,5,5,6,5,5,5,6,6,6,6,7,
				6,9,6,5,7,8,4,5,7,5,9,8,8,
				7,8,7,6,6,8,6,10,7,6,6,4,5,6,12,12,12,12,13,4,4,8,4
		};
		
		// The lowercase letters here are extra glyphs drawn as prefixes of prompts such as "cOK",
		// "lBACK", "dMORE" and "rSKIP"; the width table has 48 entries for these 48 characters.
		char[]
		             smallAlphabet = {
				'1','2','3','4','5','6','7','8','9','0',
				'A', 'B', 'C', 'D', 'E', 'F', 'G','H','I','J',
				'K','L','M', 'N', 'O', 'P', 'Q','R','S','T',
				'U','V','W', 'X', 'Y', 'Z','!','?','+','r',
				'd','l','u','c','.',',','%','-'
		};
		smallFont= new BitmapFont(font10Image, smallAlphabet, sizes,3);
		smallLineHeight = smallFont.getSpacing();
		menuSpacing = smallLineHeight/3;
		screenWidth = getWidth();
		// The assignment inside sets screenHeight before bottomY is derived from it.
		bottomY= (screenHeight = getHeight())-16;
		Image
		item = Image.createImage("/things.png");
		itemSprite = new AnimatedSprite(item, 16,16);
		item = Image.createImage("/cow.png");
		cowSprite = new AnimatedSprite(item, 36, 36);
		cowSprite.setSequence(idleFrames);
		item = Image.createImage("/doc.png");
		docSprite = new AnimatedSprite(item, 24, 48);
		docSprite.setSequence(docFrames);
		item = Image.createImage("/binde.png");
		bindSprite = new AnimatedSprite(item, 32, 32);
		mapBuffer = Image.createImage(screenWidth, screenHeight);
		hudBuffer = Image.createImage(screenWidth,32);
		levelLoader  = new LevelLoader(getWidth(),getHeight());
		// Level 0 is loaded up front so the layers and objects are set before the first frame; NEW
		// loads it again.
		levelLoader.loadLevel(0);
		cameraX=0; cameraY=0;
		menuSelection = 0;
		// Starts the menu three large lines above the middle, moved down 10 px; relayout
		// recomputes it.
		menuStartY = (screenHeight>>1)-(largeLineHeight*3)+10;
		// The store is closed again only when getRecords returns data; any exception becomes an
		// Exception with the cause's text.
		try {
			scoreStore.open();
			if(scoreStore.getRecords()!=null) {
				scoreStore.close();
			}
		} catch(Exception ex) {
			throw new Exception("Error loading Scores"+ex);
		}
		try {
			settingsStore.open();
			if(settingsStore.getRecords()!=null) {
				settingsStore.close();
			}
		} catch(Exception ex) {
			throw new Exception("Error loading Scores"+ex);
		}
		String str;
		try {
			
			// Index 3 holds the games-started count as text; a missing value or parse error
			// restarts it at 0.
			str = settingsStore.getValues()[3];
			gamesStarted = Integer.parseInt(str);
		}catch(Exception ex){
			gamesStarted= 0;
		}
		// Unlike the other settings this read has no fallback, so a failure here aborts
		// construction.
		playerName = new StringBuffer(settingsStore.getValues()[1]);
		try {
			// Only "1" turns sound on; any failure leaves soundOn at its initial false.
			str = settingsStore.getValues()[0];
			if (str.equals("1")){
				soundOn = true;
			}else{
				soundOn =false;
			}
			
		}catch(Exception ex){}
		try {
			
			// "0" means Fahrenheit, any other value Celsius, and a failed read keeps Fahrenheit.
			str = settingsStore.getValues()[4];
			if (str.equals("0")){
				useFahrenheit = true;
			}else{
				useFahrenheit =false;
			}
			
		}catch(Exception ex){
			useFahrenheit =true;
		}
		
		// Read once here; drawBestScores shows these copies, so scores inserted later appear only
		// after a new canvas is built.
		topScores = this.scoreStore.getScores();
		topNames = this.scoreStore.getNames();
	}
	
	/**
	 * Puts the tile layers back at scroll origin.
	 */
	public static final void
	resetCamera(int i, int j) {
		TileLayer.setScroll(0, 0);
	} //resetCamera
	
	/**
	 * Scroll values only move toward negative as the camera advances; a step that would go past 0
	 * is clamped, so from scrollX -10 a step of +15 ends at 0.
	 */
	private static void
	scrollCamera(int right, int down) {
		if((TileLayer.scrollX+=right) > 0) {
			TileLayer.scrollX = 0;
		}
		if((TileLayer.scrollY+=down) > 0) {
			TileLayer.scrollY = 0;
		} 
	} //camera scroll w/ bounding
	
	/**
	 * Records the raw code for the soft-key checks and the game action for run.
	 */
	protected final void
	keyPressed(int keyHit) {
		lastKeyCode = keyHit;
		pendingAction = -1;
		try {
			// Keys without a game action leave pendingAction at -1; exceptions from getGameAction,
			// which MIDP throws for invalid key codes, are ignored the same way.
			if(getGameAction(keyHit)==0){return;}
			pendingAction = getGameAction(keyHit);
		}catch(Exception ex) {}
	}  //buttons
	
	public final void
	sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		bottomY = height-16;
		relayout();
	}  //handle change in screen size
	
	/**
	 * Rebuilds everything that depends on screen size, syncs menu labels with the saved settings,
	 * then puts the game on the sound prompt.
	 */
	public final void
	relayout() {
		screenWidth = getWidth();
		bottomY = (screenHeight = getHeight())-16;
		if(soundOn)
			menuLabels[8] = "SOUND ON";
		else
			menuLabels[8] = "SOUND OFF";
		
		if(useFahrenheit)
			menuLabels[9] = "THEMP F";
		else
			menuLabels[9] = "THEMP C";
		
		
		// Errors while building images only print a trace; the state switch and sprite placement
		// below still run.
		try {
			screenGraphics = getGraphics();
			
			centerX = screenWidth>>1;
			mapBuffer = Image.createImage(screenWidth, screenHeight);
			hudBuffer = Image.createImage(screenWidth, 32);
			// The HUD strip is filled brown, gets bindSprite frame 0 at x=0, then frame 1 every 32
			// px; a 176-px screen gets copies at 32, 64, 96, 128 and 160.
			hudGraphics = hudBuffer.getGraphics();
			hudGraphics.setColor(80, 50, 0);
			hudGraphics.fillRect(0, 0,screenWidth,32);
			bindSprite.setFrameIndex(0);
			bindSprite.setPosition(0, 0);
			bindSprite.paint(hudGraphics);
			bindSprite.setFrameIndex(1);
			for(int i=1; i<=screenWidth>>5; i++) {
				bindSprite.setPosition(i<<5, 0);
				bindSprite.paint(hudGraphics);
			}
			// The thermometer sits 100 px from the right edge; temperatureX below places the
			// temperature text inside that area.
			hudGraphics.drawImage(thermoImage, screenWidth-100, 8,0);
			// Dropped because the strip is only drawn as an image from now on.
			hudGraphics = null;
			
			menuStartY = screenHeight>>1;
			menuStartY = menuStartY-(largeLineHeight*3);
			if(screenHeight>128)menuStartY+=10;
			
			// Centres a 160-px text column; on narrower screens it starts at x=10 instead, so a
			// 240-px screen gets 40.
			textLeft = (screenWidth-160)>>1;
			if(textLeft<0)textLeft=10;
			if(screenHeight>160)textTop = 30; else textTop = 10;
			if(textTop<0)textTop=10;
			// Five spaces reserve a width for the temperature text; temperatureX right-aligns that
			// width 12 px from the edge, and updateTemperature later replaces text and width.
			temperatureText = "     ";
			temperatureTextWidth = smallFont.stringWidth(temperatureText);
			temperatureX = screenWidth - temperatureTextWidth - 12;
			// Screens shorter than 170 px get the smaller banner variant.
			if(screenHeight<170)
				bannerImage = Image.createImage("/mcm31.png");
			else
				bannerImage = Image.createImage("/mcm3.png");
		}catch(Exception ex) {
			ex.printStackTrace();
		}//catch
		
		// In SOUND_MENU both update methods skip movement and only rerun camera and sprite
		// placement.
		gameState = SOUND_MENU;
		updateCow();
		cowSprite.setPosition(cowX, cowY);        
		updateDoc();
		docSprite.setPosition(docX, docY);
	}  //setup for size change
	
	
	
	
	/**
	 * Moves the doc with the same slope and fall rules as the cow, driven by docGameState instead of
	 * gameState, and positions its sprite on every call.
	 */
	private static final void
	updateDoc() {
		docUpdate: {
			switch(docGameState) {
			// PLAY_STATE sets the doc's speed and leaves the switch, not the label, so the ground
			// code below still runs.
			case PLAY_STATE:
				if(distance>80)
					docSpeed=6;
				else
					docSpeed=defaultDocSpeed;
				break;
			// Airborne: the doc drifts, falls and lands here, then skips the ground code through
			// the label.
			case AIR_STATE:
				docSprite.setFrameIndex(0);
				// A walking doc in the air drifts 4 px right and 4 px down per frame and turns to
				// FALLING once stepCount reaches 12.
				if(docState==WALKING) {
					if(stepCount >= 12) {
						docState = FALLING;
						docSprite.setFrameIndex(0);
					}
					stepCount++;
					docX += 4;docY+=4;
					docLastState = docPrevState;
				} //if
				// Falling continues while both cells two rows below, under the doc's left and
				// right half, are empty.
				if(docState == FALLING) {
					updateDocTile(0, 0);
					
					if(
							mainLayer.getCell(tileX  , tileY+2)==0 &&
							mainLayer.getCell(tileX+1, tileY+2)==0) {
						// Early in a fall the step comes from jumpOffsets and is probed 15 px
						// lower; if ground shows up there the step is undone and the doc lands in
						// its previous state.
						if(stepCount < 10) {
							stepCount++;
							docY += jumpOffsets[jumpStep];
							updateDocTile(0, 15);
							if(			    
									mainLayer.getCell(tileX  , tileY+2)!=0 ||
									mainLayer.getCell(tileX+1, tileY+2)!=0) {
								docY -= jumpOffsets[jumpStep];
								docState = docPrevState;
								docGameState=PLAY_STATE;
								docLastState = docPrevState;
							} //if we Landed
						} //if
						else {
							stepCount++;
							docY += 4;
						} //still falling
					} //if
					else {
						// Ground found: off is the position within the 16-px tile row minus 2.
						// Above 6 the doc drops 4 more px; otherwise it moves up by off, so an
						// offset of 5 lifts it 3 px to land at row offset 2.
						int off = ((docY-cameraY-TileLayer.scrollY) & 15)-2;
						if(off > 6)
							docY += 4;
						else {
							docY -= off;
							docState = docPrevState;
							docGameState=PLAY_STATE;
							docLastState = docPrevState;
							docSprite.setFrameIndex(0);
						}
					}//else
				} //if falling
				// A doc that was walking when it took off keeps moving forward at docSpeed-2 while
				// airborne.
				if(docLastState == WALKING){
					updateDocTile(docSpeed, 0);
					if( ((mainLayer.getCell(tileX+1, tileY+1) > 0) || (mainLayer.getCell(tileX+1, tileY+1)==0)) &&
							( (mainLayer.getCell(tileX+1, tileY) > 0) ||   (mainLayer.getCell(tileX+1, tileY)==0)))
						docX += docSpeed-2;
				}
				break docUpdate;
			// The story screen lets the doc walk, so it shares the ground code below.
			case STORY_SCREEN:
				break;
			default:
				break docUpdate;
			}//switch
			// walking on the ground and along the slopes
			if(docDelay== 0) {
				docSprite.nextFrame();
				if(docState == WALKING) {
					updateDocTile(0, 0);
					// Slope entry tests read the cell under the front foot (row +2) or at body
					// height (row +1): 62 to 63 enter SLOPE_DOWN once the position within the tile
					// reaches 12, 64 to 65 SLOPE_UP, 69 HALF_SLOPE_DOWN and 66 HALF_SLOPE_UP from
					// 8. With docX-cameraX-scrollX at 44, (44-4)&15 is 8.
					if((mainLayer.getCell(tileX+1, tileY+2)>=62 && mainLayer.getCell(tileX+1, tileY+2)<=63)) {
						if(((docX-cameraX-TileLayer.scrollX-4) & 15) >= 12) {
							docPrevState = docState;
							docState = SLOPE_DOWN;
							docGameState=PLAY_STATE;
							break docUpdate;
						}   
					}
					if((mainLayer.getCell(tileX+1, tileY+1)>=64) && (mainLayer.getCell(tileX+1, tileY+1) <= 65)) {
						if(((docX-cameraX-TileLayer.scrollX-4) & 15) >= 8) {
							docPrevState = docState;
							docState = SLOPE_UP;
							docGameState=PLAY_STATE;
							break docUpdate;
						}   
					}
					if(mainLayer.getCell(tileX+1, tileY+2)==69) {
						if(((docX-cameraX-TileLayer.scrollX-4) & 15) >= 8) {
							docPrevState = docState;
							docState = HALF_SLOPE_DOWN;
							docGameState=PLAY_STATE;
							break docUpdate;
						}   
					}
					if(mainLayer.getCell(tileX+1, tileY+1) == 66) {
						if(((docX-cameraX-TileLayer.scrollX-4) & 15) >= 8) {
							docPrevState = docState;
							docState = HALF_SLOPE_UP;
							docGameState=PLAY_STATE;
							break docUpdate;
						}   
					}
					updateDocTile(docSpeed, 0);
					
					if( ((mainLayer.getCell(tileX+1, tileY+1) > 0) || (mainLayer.getCell(tileX+1, tileY+1)==0)) &&
							( (mainLayer.getCell(tileX+1, tileY) > 0) ||   (mainLayer.getCell(tileX+1, tileY)==0)))
						docX += docSpeed;
				} else if(docState == SLOPE_DOWN) {
					updateDocTile(4, 0);
					// Slope down ends on a non-empty cell outside 62 to 63 under the foot; the doc
					// snaps to row offset 2 and walks.
					if((mainLayer.getCell(tileX+1, tileY+2)<62 || mainLayer.getCell(tileX+1, tileY+2)>63)&&mainLayer.getCell(tileX+1, tileY+2)!=0) {
						docPrevState = docState;
						docState = WALKING;
						docGameState=PLAY_STATE;
						int off = ((docY-cameraY-TileLayer.scrollY) & 15)-2;
						docY -= off;
						break docUpdate; 
					} //if
					// Full slopes move the doc diagonally, docSpeed px right and docSpeed px down
					// per frame.
					docX += docSpeed;
					docY += docSpeed;
				} else if(docState == SLOPE_UP) {
					updateDocTile(4, 0);
					if(((mainLayer.getCell(tileX+1, tileY+1)<64) || (mainLayer.getCell(tileX+1, tileY+1)>65))&&(mainLayer.getCell(tileX+1, tileY+1)==0)) {
						if(((docX-cameraX-TileLayer.scrollX-4) & 15) <=6) {
							docPrevState = docState;
							docState = WALKING;
							docGameState=PLAY_STATE;
							int off = ((docY-cameraY-TileLayer.scrollY) & 15)-2;
							docY -= off;
							break docUpdate; 
						} //if        
					} //if
					docX += docSpeed;
					docY -= docSpeed;
				} else if(docState == HALF_SLOPE_DOWN) {
					updateDocTile(4, 0);
					if((mainLayer.getCell(tileX+1, tileY+2)!=69) && (mainLayer.getCell(tileX+1, tileY+2)!=70)&&(mainLayer.getCell(tileX+1, tileY+2)!=0)) {
						int off ;
						docPrevState = docState;
						docState = WALKING;
						docGameState=PLAY_STATE;
						off = ((docY-cameraY-TileLayer.scrollY) & 15)-2;
						docY -= off;
						break docUpdate; 
					} //if  
					// The step is rounded up to even so half of it stays whole: docSpeed 3 gives 4
					// px right and 2 px down.
					int step = docSpeed+(docSpeed%2);
					docX += step;
					docY += (step>>1);
				} else if(docState == HALF_SLOPE_UP) {
					updateDocTile(4, 0);
					if((mainLayer.getCell(tileX+2, tileY+1)!=66) && (mainLayer.getCell(tileX+2, tileY+1)!=67)&&(mainLayer.getCell(tileX+2, tileY+1)==0)) {
						if(((docX-cameraX-TileLayer.scrollX-4) & 15) <=5) {
							docPrevState = docState;
							docState = WALKING;
							docGameState=PLAY_STATE;
							int off = ((docY-cameraY-TileLayer.scrollY) & 15)-2;
							docY -= off;
							break docUpdate; 
						} //if
					} //if 
					int step = docSpeed+(docSpeed%2);
					docX += step;
					docY -= (step>>1);
				} //else
				// With both cells below empty the doc starts falling; stepCount 11 skips the eased
				// part and falls at 4 px per frame.
				updateDocTile(0, 0);
				
				if(	mainLayer.getCell(tileX, tileY+2) == 0 &&
						mainLayer.getCell(tileX+1, tileY+2) == 0) {
					docPrevState = docState;
					docState = FALLING;
					docGameState = AIR_STATE;
					stepCount = 11;
				} //if
			} //if
			else if(docDelay>0)
				docDelay--;
		}
		// Placed every call, even in frozen states, 12 px above its feet in screen coordinates.
		docSprite.setPosition(docX-cameraX, docY-cameraY-12);
	}
	
	/**
	 * Moves the cow for one frame on the ground and slopes (PLAY_STATE and STORY_SCREEN) or in the
	 * air (AIR_STATE), changing speed through gainSpeed and loseSpeed and the sprite sequence with
	 * each state; afterwards, in every state, it may end the level, scrolls the camera and places
	 * the sprite.
	 */
	private static final void
	updateCow() {
		switch(gameState) {
		case PLAY_STATE:
		case STORY_SCREEN:
			// Unlike the doc, the cow animates every frame it is on the ground.
			cowSprite.nextFrame();
			if(cowState == WALKING) {
				updateCowTile();
				if((mainLayer.getCell(tileX+1, tileY+2)>=62 && mainLayer.getCell(tileX+1, tileY+2)<=63)) {
					if(((cowX-cameraX-TileLayer.scrollX-4) & 15) >= 12) {
						cowPrevState = cowState;
						cowState = SLOPE_DOWN;
						gameState = PLAY_STATE;
						cowSprite.setSequence(stepRightFrames);
						break;
					}   
				}
				if((mainLayer.getCell(tileX+1, tileY+1)>=64) && (mainLayer.getCell(tileX+1, tileY+1) <= 65)) {
					if(((cowX-cameraX-TileLayer.scrollX-4) & 15) >= 8) {
						cowPrevState = cowState;
						cowState = SLOPE_UP;
						gameState = PLAY_STATE;
						cowSprite.setSequence(stepLeftFrames);
						break;
					}   
				}
				if(mainLayer.getCell(tileX+1, tileY+2)==69) {
					if(((cowX-cameraX-TileLayer.scrollX-4) & 15) >= 8) {
						cowPrevState = cowState;
						cowState = HALF_SLOPE_DOWN;
						gameState = PLAY_STATE;
						cowSprite.setSequence(dropFrames);
						break;
					}   
				}
				if(mainLayer.getCell(tileX+1, tileY+1) == 66) {
					if(((cowX-cameraX-TileLayer.scrollX-4) & 15) >= 8) {
						cowPrevState = cowState;
						cowState = HALF_SLOPE_UP;
						gameState = PLAY_STATE;
						cowSprite.setSequence(bounceFrames);
						break;
					}   
				}
				// Probes the tile speed px ahead before moving.
				updateTileAt(speed, 0);
				
				if( ((mainLayer.getCell(tileX+1, tileY+1) > 0) || (mainLayer.getCell(tileX+1, tileY+1)==0)) &&
						( (mainLayer.getCell(tileX+1, tileY) > 0) ||   (mainLayer.getCell(tileX+1, tileY)==0))) {
					// Each walking frame adds 1 energy, so speed grows slowly on flat ground.
					gainSpeed(1);
					cowX += speed;
				}
			}else if(cowState == SLOPE_DOWN) {
				updateTileAt(4, 0);
				if((mainLayer.getCell(tileX+1, tileY+2)<62 || mainLayer.getCell(tileX+1, tileY+2)>63)&&mainLayer.getCell(tileX+1, tileY+2)!=0) {
					cowPrevState = cowState;
					cowState = WALKING;
					gameState = PLAY_STATE;
					cowSprite.setSequence(idleFrames);
					int off = ((cowY-cameraY-TileLayer.scrollY) & 15)-2;
					cowY -= off;
					break; 
				} //if
				// Downhill adds 4 energy per frame, uphill below takes 4.
				gainSpeed(4);
				
				cowX += speed;
				cowY += speed;
			} else if(cowState == SLOPE_UP) {
				updateTileAt(4, 0);
				if(((mainLayer.getCell(tileX+1, tileY+1)<64) || (mainLayer.getCell(tileX+1, tileY+1)>65))&&(mainLayer.getCell(tileX+1, tileY+1)==0)) {
					if(((cowX-cameraX-TileLayer.scrollX-4) & 15) <=6) {
						cowPrevState = cowState;
						cowState = WALKING;
						// A cow leaving the top of a slope at speed above 5 jumps: jumpStep
						// restarts at 0 and cowLastState WALKING keeps it drifting forward in the
						// air.
						if(speed>5) {
							// fast enough to jump off the top of the slope
							gameState = AIR_STATE;
							cowPrevState = WALKING;
							cowState = JUMPING;
							cowSprite.setSequence(fallFrames);
							jumpStep = 0;
							cowLastState = WALKING;
							break;
						} else {
							gameState = PLAY_STATE;
							cowSprite.setSequence(idleFrames);
							int off = ((cowY-cameraY-TileLayer.scrollY) & 15)-2;
							cowY -= off;
							break; 
						}
					} //if        
				} //if
				loseSpeed(4);
				cowX += speed;
				cowY -= speed;
			} else if(cowState == HALF_SLOPE_DOWN) {
				updateTileAt(4, 0);
				if((mainLayer.getCell(tileX+1, tileY+2)!=69) && (mainLayer.getCell(tileX+1, tileY+2)!=70)&&(mainLayer.getCell(tileX+1, tileY+2)!=0)) {
					cowPrevState = cowState;
					cowState = WALKING;
					gameState = PLAY_STATE;
					cowSprite.setSequence(idleFrames);
					int off = ((cowY-cameraY-TileLayer.scrollY) & 15)-2;
					cowY -= off;
					break; 
				} //if  
				gainSpeed(2);
				// Same even rounding as the doc; half slopes give 2 energy down and cost 2 up.
				int step = speed+(speed%2);
				cowX += step;
				cowY += (step>>1);
			} else if(cowState == HALF_SLOPE_UP) {
				updateTileAt(4, 0);
				if((mainLayer.getCell(tileX+2, tileY+1)!=66) && (mainLayer.getCell(tileX+2, tileY+1)!=67)&&(mainLayer.getCell(tileX+2, tileY+1)==0)) {
					if(((cowX-cameraX-TileLayer.scrollX-4) & 15) <=5) {
						cowPrevState = cowState;
						cowState = WALKING;
						gameState = PLAY_STATE;
						cowSprite.setSequence(idleFrames);
						int off = ((cowY-cameraY-TileLayer.scrollY) & 15)-2;
						cowY -= off;
						break; 
					} //if
				} //if 
				loseSpeed(2);
				int step = speed+(speed%2);
				cowX += step;
				cowY -= (step>>1);
			} //else
			// No ground under either half: the cow falls, and jumpStep 11 makes the fall a flat 4
			// px per frame.
			updateCowTile();
			
			if(		mainLayer.getCell(tileX, tileY+2) == 0 &&
					mainLayer.getCell(tileX+1, tileY+2) == 0) {
				cowPrevState = cowState;
				cowState = FALLING;
				gameState = AIR_STATE;
				jumpStep = 11;
			} //if
			// The level ends once the cow is within 110 px of the map's right end; a 100-tile map
			// ends at x 1490.
			if(cowX>(LevelLoader.mapWidth<<4)-110) {
				effectTimer = 0;
				finishLevel();
			}
			break;
		case AIR_STATE:
			if(cowState == WALKING) {
				if(jumpStep >=12) {
					cowState = FALLING;
					cowSprite.setFrameIndex(0);
				}
				jumpStep++;
				cowX += 4;cowY+=4;
				cowLastState = cowPrevState;
			}else if (cowState==JUMPING){
				// Rising: each step lifts the cow by its jumpOffsets entry plus speed-5, so at
				// speed 6 step 1 lifts 3 px. Steps 1 to 5 show frame 0, 6 to 11 frame 1, and step
				// 12 turns to FALLING.
				if(++jumpStep<6){
					cowSprite.setFrameIndex(0);
					cowY -= jumpOffsets[jumpStep]+(speed-5);
				}else{
					if(jumpStep<12){
						cowSprite.setFrameIndex(1);
						cowY -= jumpOffsets[jumpStep]+(speed-5);
					}else{
						cowState = FALLING;	
					}
				}
			}
			if(cowState == FALLING) {
				cowSprite.setFrameIndex(2);
				updateCowTile();
				
				if(
						mainLayer.getCell(tileX  , tileY+2)==0 &&
						mainLayer.getCell(tileX+1, tileY+2)==0) {
					// Early fall steps use jumpOffsets and probe 15 px lower to land without
					// sinking into the ground; later steps drop 4 px.
					if(jumpStep < 10) {
						jumpStep++;
						cowY += jumpOffsets[jumpStep];
						updateTileAt(0, 15);
						if(			    
								mainLayer.getCell(tileX  , tileY+2)!=0 ||
								mainLayer.getCell(tileX+1, tileY+2)!=0) {
							cowY -= jumpOffsets[jumpStep];
							cowState = cowPrevState;
							gameState=PLAY_STATE;
							cowLastState = cowPrevState;
							cowSprite.setSequence(idleFrames);
						} //if we Landed
					} //if
					else {
						jumpStep++;
						cowY += 4;
					} //still falling
				} //if
				else {
					// Same landing snap as the doc: within 6 px of row offset 2 the cow snaps to
					// it, otherwise it keeps dropping 4 px.
					int off = ((cowY-cameraY-TileLayer.scrollY) & 15)-2;
					if(off > 6)
						cowY += 4;
					else {
						cowY -= off;
						cowState = cowPrevState;
						gameState=PLAY_STATE;
						cowLastState = cowPrevState;
						cowSprite.setSequence(idleFrames);
						cowSprite.setFrameIndex(0);
						
					}
				}//else
			} //if falling
			// Keeps the forward drift of a take-off from walking at speed-2.
			if(cowLastState == WALKING){
				updateTileAt(speed, 0);
				if( ((mainLayer.getCell(tileX+1, tileY+1) > 0) || (mainLayer.getCell(tileX+1, tileY+1)==0)) &&
						( (mainLayer.getCell(tileX+1, tileY) > 0) ||   (mainLayer.getCell(tileX+1, tileY)==0)))
					cowX += speed-2;
			}
			break;
		default:
			break;
		}//switch
		int cowCameraY=cowY-cameraY;
		// Dropping below the map also ends the level through finishLevel.
		if(cowY>TileLayer.pixelHeight) {
			effectTimer = 0;
			finishLevel();
		}
		// Vertical follow: a cow less than 78 px from the top scrolls the map down until its top,
		// and one within 85 px of the bottom scrolls it up until its bottom. At cow screen y 70
		// the camera moves 8 px up and the scroll 8 px down.
		if(cowCameraY <= 78 && TileLayer.scrollY < 0) {
			scrollDelta = (78-cowCameraY);
			cameraY -= scrollDelta;
			scrollCamera(0, scrollDelta);
		}
		else if(cowCameraY >= screenHeight-85 && -TileLayer.scrollY < TileLayer.pixelHeight-screenHeight) {
			scrollDelta = -((screenHeight-85) - cowCameraY);
			cameraY+=scrollDelta;
			scrollCamera(0, -scrollDelta);
		}
		// Horizontal follow only moves right: the cow is held at a quarter of the width until the
		// map's right edge shows. On a 176-px screen a cow at 50 scrolls 6 px.
		int cowRelX=cowX-cameraX;
		if(cowRelX >= (screenWidth>>2) && -TileLayer.scrollX < TileLayer.pixelWidth-screenWidth) {
			scrollDelta = -((screenWidth>>2) - cowRelX);
			cameraX += scrollDelta;
			scrollCamera(-scrollDelta, 0);
		}
		// Drawn 2 px above its feet in screen coordinates.
		cowSprite.setPosition(cowX-cameraX, cowY-cameraY-2);
	}
	/**
	 * Only acts while energy is below 256; speed is then energy>>5 with a floor of 2, and below
	 * level 7 a cap of 6. Energy 200 plus 4 gives 204 and speed 6. A negative increment lowers
	 * energy the same way.
	 */
	private static void
	gainSpeed(int incr) {
		if(energy<256) {
			speed = (energy+=incr)>>5;
			if(speed <= 1) {
				speed = 2;
				return;
			}
			if(level<7&&speed>6) speed=6;
		}
	} //gainSpeed
	
	/**
	 * Energy stops at 0 and speed stays at least 2; unlike gainSpeed there is no 256 limit and no
	 * cap.
	 */
	private static void
	loseSpeed(int incr) {
		if((energy -= incr) < 0) energy = 0;
		speed = energy>>5;
		if(speed <= 1) {
			speed = 2;
		}
	} //loseSpeed
	
	/**
	 * Reaching the end, touching an unlocked type 1 object and falling off the map all come here;
	 * both states freeze and run waits for a key on LEVEL_UP.
	 */
	private static final void
	finishLevel() {
		gameState= LEVEL_UP;
		docGameState = LEVEL_UP;
		cowSprite.setSequence(deathFrames);
		previousState=LEVEL_UP;
		flashCounter = 0;
		textPage = 2;
		textOffset=0;
	} //finishLevel
	
	/**
	 * The probe point sits 8 px in from the cow's left and is taken back to map coordinates by
	 * removing camera and scroll; a cow at map pixel 40 is in tile column (40+8)>>4 = 3.
	 */
	private static void
	updateCowTile() {
		tileX = ((cowX+8-cameraX-TileLayer.scrollX)>>4);
		tileY = ((cowY-cameraY-TileLayer.scrollY)>>4);
	} //updateCowTile
	
	/**
	 * Same as updateCowTile but probes dx and dy pixels away from the cow.
	 */
	private static void
	updateTileAt(int dx, int dy) {
		tileX = ((cowX+8-cameraX-TileLayer.scrollX+dx)>>4);
		tileY = ((cowY-cameraY-TileLayer.scrollY+dy)>>4);
	}
	
	/**
	 * The doc's version of updateTileAt.
	 */
	private static void
	updateDocTile(int dx, int dy) {
		tileX = ((docX+8-cameraX-TileLayer.scrollX+dx)>>4);
		tileY = ((docY-cameraY-TileLayer.scrollY+dy)>>4);
	}
	
	/**
	 * Callers create soundPlayer first; without sound enabled nothing plays, and any exception
	 * just leaves the music off.
	 */
	private static void
	playMusic(String filename, byte layer, byte loops) {
		
		if(soundOn)
			try {
				soundPlayer.load(filename, (byte)0);
				// Spins on isReady, so the calling game thread stalls until loading finishes.
				while(!soundPlayer.isReady()) {
				}
				soundPlayer.play(-1);
			}
		catch(Exception ex) {
		}
	} //playMusic
	
	/**
	 * running is set before the thread starts so its loop runs at once; a second call while a
	 * thread exists only sets the flag.
	 */
	public final void
	start() {
		running = true;
		if(thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Clearing levelLoader means any later loadLevel call would fail, so stop is only used when the
	 * canvas is discarded.
	 */
	public final void
	stop() {
		levelLoader=null;
		running = false;
		// run ends on its next check of running; clearing thread lets a later start create a new
		// one.
		thread = null;
	} //stop
	
	/**
	 * Stops sound and turns any state into the PAUSE screen, remembering previousState; the check
	 * skips an already paused game so previousState is not overwritten with STATUS_SCREEN.
	 */
	protected final void
	hideNotify() {
		if(soundPlayer!=null)
		{
			soundPlayer.release();
			soundPlayer=null;
		}
		if(cowSprite!=null&&gameState!=STATUS_SCREEN){
			previousState=gameState;
			statusMessage="PAUSE";
			gameState = STATUS_SCREEN;
			docGameState = STATUS_SCREEN;
			cowSprite.setFrameIndex(0);
		}//if
		
	}
	
	/**
	 * Nothing happens here; the pause screen waits for a key.
	 */
	protected final void
	showNotify() {
	}  //on show
	
	public final void
	run() {
		screenGraphics = getGraphics();
		screenWidth = getWidth();
		bottomY = (screenHeight=getHeight())-16;
		// Frames are only processed while the canvas is shown.
		while(running) {
			if(isShown()){
				frameStartTime = System.currentTimeMillis();
				// Key presses seen between frames are merged into the polled key state as the
				// matching GameCanvas bit masks, so short taps are not lost.
				keyStates = getKeyStates();
				
				switch(pendingAction){
				case(Canvas.UP): keyStates |= UP_PRESSED;break;
				case(Canvas.LEFT): keyStates |= LEFT_PRESSED;break;
				case(Canvas.RIGHT): keyStates |= RIGHT_PRESSED;break;
				case(Canvas.DOWN): keyStates |= DOWN_PRESSED;break;
				case(Canvas.FIRE): keyStates |= FIRE_PRESSED;break;
				default: break;
				}
				pendingAction=-1;
				
				// Menus and screens handle their own keys here; play and air states use the else
				// branch below.
				if((gameState!=PLAY_STATE)&&
						(gameState!=AIR_STATE)){
					if(gameState==WAIT_STATE){
						if(inputCooldown==0&&(keyStates & FIRE_PRESSED) != 0){
							inputCooldown=5;
							gameState= previousState;
						}
					}
					else if(gameState==LEVEL_UP){
						// && binds tighter than ||, so the right soft key is accepted even during
						// the cooldown.
						if(inputCooldown==0&&(keyStates & FIRE_PRESSED) != 0 || isSoftRight()){
							inputCooldown=5;
							// After level 20 of a running game the ending text follows; otherwise
							// the next level loads.
							if(level>=20&&(!resetPending)){
								textPage = 8;
								textOffset=0;
								gameState = ENDING_TEXT;
								textNext= drawTextPage(textPage);
								resetPending = true;
							}else{
								gameState= PLAY_STATE;
								cowState = WALKING;
								docGameState = PLAY_STATE;
								docState = WALKING;
								cowSprite.setSequence(idleFrames);
								itemSprite.setSequence(null);
								cowSprite.setFrameIndex(0);
								level++;
								levelLoader.loadLevel(level);
								cameraX=0; cameraY=0;
								speed = 1;
								// Energy carries over a share of the lead: at distance 320 the
								// next level starts with 42 plus bonus, and the temperature drops
								// by 10 tenths, one degree.
								energy = 32+(distance>>5)+bonus;
								bonus = 0;
								updateTemperature(-(distance>>5));
							}//else
						}//if
						else if(inputCooldown==0 && (keyStates & LEFT_PRESSED) != 0) {
							inputCooldown=5;
							if(soundPlayer!=null) {
								soundPlayer.release();
								soundPlayer=null;
							}
							gameState= MENU_STATE;
							docGameState = MENU_STATE;
						}
					}
					else if(gameState==CONFIRM_STATE){
						// On a running game this goes to the next level, keeping energy; after
						// game over it shows the page again and moves to the score check.
						if(inputCooldown==0&&(keyStates & FIRE_PRESSED) != 0 || isSoftRight()){
							inputCooldown=5;
							itemSprite.setSequence(null);
							if(!resetPending){
								gameState= PLAY_STATE;
								cowState = WALKING;
								cowSprite.setSequence(idleFrames);
								cowSprite.setFrameIndex(0);
								level++;
								levelLoader.loadLevel(level);	
								cameraX=0; cameraY=0;
							}else{
								textNext= drawTextPage(textPage);
								gameState=SCORE_CHECK;
							}
						}//if                               
						// Down shows the next page; drawTextPage returns -1 on the last one, which
						// blocks further paging.
						if(inputCooldown==0&&(keyStates & DOWN_PRESSED) != 0){
							inputCooldown=5;
							if(textNext>0) {
								textOffset=textNext;
								textNext= drawTextPage(textPage);
							}
						}
					}else if(gameState==STORY_NEXT){
						
						// Fire resumes the walking story; down pages the box; right skips to the
						// game.
						if(inputCooldown == 0 &&(keyStates & FIRE_PRESSED) != 0) {
							inputCooldown = 5;
							gameState=STORY_SCREEN;
							docGameState=STORY_SCREEN;
						}    
						if(inputCooldown == 0 &&(keyStates & DOWN_PRESSED) != 0) {
							inputCooldown = 5;
							if(textNext > 0) {
								textOffset = textNext;
								maxTextX=boxLeft;
								cursorY=boxTop;
								// The first call draws the words and leaves maxTextX and cursorY
								// at their extent; the second blacks out that extent and redraws
								// the same text over it, since textOffset is unchanged.
								textNext= drawTextBox(introStep);
								textNext= drawTextBox(introStep);
							} //if  
						}
						if(inputCooldown == 0 &&(keyStates & RIGHT_PRESSED) != 0) {
							resetGame();
						}
						
					} else if(gameState==STORY_SCREEN){
						// Right skips the rest of the story.
						if(inputCooldown == 0 &&(keyStates & RIGHT_PRESSED) != 0) {
							resetGame();
						}
					}
					else if(gameState==CONTROLS_STATE){
						// Leaving the controls text lets the logo slide back in from -20.
						if(inputCooldown==0&&(keyStates & FIRE_PRESSED) != 0 || isSoftRight()){
							inputCooldown=5;
							logoOffset = -20;
							gameState= MENU_STATE;
						}
						if(inputCooldown==0&&(keyStates & DOWN_PRESSED) != 0){
							inputCooldown=5;
							if(textNext>0) {
								textOffset=textNext;
								textNext= drawTextPage(textPage);
							} //if
						}
					}
					else if(gameState==SOUND_MENU)
					{
						// Both answers save the choice at settings index 0 and drop the logo image
						// before collecting garbage; drawSoundPrompt reloads it when needed.
						if ((keyStates & LEFT_PRESSED) != 0 || isSoftLeft()) {
							logoImage=null;
							gameState=MENU_STATE;
							inputCooldown = 5;
							soundOn = false;
							
							try {
								
								settingsStore.setValue(0,"0");
								menuLabels[8] = "SOUND OFF";
								
							}catch(Exception ex) {}
							System.gc();
							
						}
						else if ((keyStates & RIGHT_PRESSED) != 0 || isSoftRight()) {
							logoImage=null;
							gameState=MENU_STATE;
							inputCooldown=5;
							soundOn = true;
							
							try {
								settingsStore.setValue(0,"1");
								menuLabels[8] = "SOUND ON";
								
							}catch(Exception ex) {}
							System.gc();
						}
					}
					else if(gameState==ENDING_TEXT){
						// The ending text leads to the score check.
						if(inputCooldown==0&&(keyStates & FIRE_PRESSED) != 0 || isSoftRight()){
							inputCooldown=5;
							textNext= drawTextPage(textPage);
							gameState=SCORE_CHECK;
						}
						if(inputCooldown==0&&(keyStates & DOWN_PRESSED) != 0){
							inputCooldown=5;
							if(textNext>0) {
								textOffset=textNext;
								textNext= drawTextPage(textPage);
							} //if
						}
					}else if(inputCooldown==0&&gameState==UPLOAD_SCORE){
						// Both answers save the name; right uploads, and previousState MENU_STATE
						// makes the status screen return to the menu.
						if((keyStates & LEFT_PRESSED) != 0) {
							try {
								settingsStore.setValue(1,playerName.toString());
							}catch(Exception ex) {}
							inputCooldown=5;
							gameState=MENU_STATE;
							logoOffset=-20; 
						}//if
						if((keyStates & RIGHT_PRESSED) != 0) {
							try {
								settingsStore.setValue(1,playerName.toString());
							}catch(Exception ex) {}
							inputCooldown=5;
							uploadScore();
							previousState = MENU_STATE;
							logoOffset=-20;
						}//if
					}
					else if(inputCooldown==0&&gameState==NAME_ENTRY){
						editName();
					}
					else if(gameState==SOUND_MENU)
					{
						if ((keyStates & LEFT_PRESSED) != 0 || isSoftLeft()) {
							logoImage=null;
							gameState=MENU_STATE;
							inputCooldown = 5;
							soundOn = false;
							
							try {
								
								settingsStore.setValue(0,"0");
								menuLabels[8] = "SOUND OFF";
								
							}catch(Exception ex) {}
							System.gc();
							
						}
						else if ((keyStates & RIGHT_PRESSED) != 0 || isSoftRight()) {
							logoImage=null;
							gameState=MENU_STATE;
							inputCooldown=5;
							soundOn = true;
							
							try {
								settingsStore.setValue(0,"1");
								menuLabels[8] = "SOUND ON";
								
							}catch(Exception ex) {}
							System.gc();
						}
					}
					else if(inputCooldown==0&&(gameState== ABOUT_SCREEN||gameState==BEST_SCORES||gameState== ONLINE_VIEW)){
						// Left, fire or the right soft key go back; only the score screens slide
						// the logo in again.
						if((keyStates & LEFT_PRESSED) != 0||(keyStates & FIRE_PRESSED) != 0 || isSoftRight()){
							logoImage=null;
							if(gameState!=ABOUT_SCREEN)
								logoOffset=-20;
							gameState= MENU_STATE;
							inputCooldown=5;
						}
					}else if(inputCooldown==0&&gameState==STATUS_SCREEN){
						if((keyStates & LEFT_PRESSED) != 0||(keyStates & FIRE_PRESSED) != 0 || isSoftRight()){
							inputCooldown=5;
							// STATUS_SCREEN goes back to where it came from; a level end keeps
							// docGameState 0 so the doc stays frozen.
							if(previousState>0) {
								gameState= previousState;
								if(previousState!=LEVEL_UP) {
									docGameState = PLAY_STATE;
								} else docGameState = 0;
							} else gameState = MENU_STATE;
							previousState = MENU_STATE;
						}
					}else if(inputCooldown==0&&gameState==MENU_STATE){
						handleMenu();
					}
					
				}//if
				else if(inputCooldown==0){
					// Buttons map left 1, right 2, up 3 and down 4 for activateObjects; the right
					// soft key opens the menu and saves the state so CONTINUE can resume it.
					if( (keyStates & LEFT_PRESSED) != 0) {
						activateObjects(1);
					}
					else if( (keyStates & RIGHT_PRESSED) != 0) {
						activateObjects(2);
					}
					else if(isSoftRight()) {
						previousState = gameState;
						
						inputCooldown=5;
						if(soundPlayer!=null) {
							soundPlayer.release();
							soundPlayer=null;
						}
						gameState= MENU_STATE;
						docGameState = MENU_STATE;
						logoOffset=-20;
					}
					else if((keyStates & DOWN_PRESSED) != 0)
						activateObjects(4);
					else if((keyStates & UP_PRESSED) != 0)
						activateObjects(3);
				}
				// Cleared so a soft key counts for one frame only.
				lastKeyCode=0;
				// Both run every frame in every state; each acts only in the states it handles.
				updateCow();
				updateDoc();
				if(inputCooldown>0)
					inputCooldown--;
				switch(gameState) {
				case PLAY_STATE:
				case AIR_STATE:
				case 3: 
					// Every 12 frames the temperature rises one tenth; past 43.0 the game ends
					// with page 10.
					if(--frameCounter <= 0) {
						frameCounter = 12;
						updateTemperature(1);
						if(temperature>430){
							temperature=370;
							resetPending = true;
							textPage = 10;
							textOffset=0;
							gameState = CONFIRM_STATE;
							textNext = drawTextPage(textPage);
						}
						
					}
					drawGame();
					textWidth = smallFont.stringWidth("MENU");
					smallFont.draw(screenGraphics,"MENU",screenWidth-textWidth,bottomY,textWidth,smallLineHeight,Graphics.RIGHT);
					// One key icon per collected key, 16 px apart at the bottom left.
					for(int iKey=0;iKey<keys;iKey++){
						itemSprite.setFrameIndex(43);
						itemSprite.setPosition(5+(iKey<<4),screenHeight-18);
						itemSprite.paint(screenGraphics);
					}
					break;
				case CONTROLS_STATE:
					screenGraphics.drawImage(mapBuffer, 0, 0, 0);
					break;
				case MENU_STATE: 
					drawBackground();
					drawLevelMenu();
					break;
				case LEVEL_UP:
					// Shows the level just finished; level is zero-based, hence level+1.
					cowSprite.nextFrame();
					drawGame();
					String levelStr = "LEVEL "+(level+1);
					largeFont.draw(screenGraphics, levelStr, (screenWidth-largeFont.stringWidth(levelStr))>>1,screenHeight>>1,largeFont.stringWidth(levelStr), largeLineHeight,Graphics.RIGHT);
					levelStr="FINISHED";
					largeFont.draw(screenGraphics, levelStr, (screenWidth-largeFont.stringWidth(levelStr))>>1, (screenHeight>>1)+largeLineHeight,largeFont.stringWidth(levelStr), largeLineHeight,Graphics.RIGHT);
					textWidth=smallFont.stringWidth("lMENU");
					smallFont.draw(screenGraphics, "lMENU", 10,bottomY,textWidth, smallLineHeight,Graphics.RIGHT);
					textWidth=smallFont.stringWidth("cOK");
					smallFont.draw(screenGraphics, "cOK", screenWidth-textWidth-10,bottomY, textWidth,smallLineHeight,Graphics.RIGHT);
					break;
				case CONFIRM_STATE: 
					screenGraphics.drawImage(mapBuffer, 0, 0, 0);
					break;
				case NAME_ENTRY:
					drawNameEntry();
					break;
				case UPLOAD_SCORE:
					logoOffset=2;
					drawBackground();
					
					tempText="SCORE ";
					tempText+=buildScoreText();
					// The shift binds looser than minus, so the x is (screenWidth minus text
					// width)>>1, centred.
					smallFont.draw(screenGraphics, tempText,screenWidth-smallFont.stringWidth(tempText)>>1,(centerX)-(smallLineHeight<<1),smallFont.stringWidth(tempText),smallLineHeight,Graphics.RIGHT);
					tempText="SUBMIT?";
					
					mediumFont.draw(screenGraphics, tempText, centerX-(mediumFont.stringWidth(tempText)>>1), screenHeight>>1, mediumFont.stringWidth(tempText), mediumLineHeight, Graphics.RIGHT);
					
					String answer = "lNO  YESr";
					smallFont.draw(screenGraphics, answer, screenWidth-smallFont.stringWidth(answer)>>1, bottomY, smallFont.stringWidth(answer), smallLineHeight, Graphics.RIGHT);
					break;
				case BEST_SCORES:
					drawBestScores();
					break;
				case ABOUT_SCREEN:
					drawBackground();
					drawSplash();
					break;
				case STATUS_SCREEN:
					drawBackground();
					if(statusMessage != null) {
						mediumFont.draw(screenGraphics,statusMessage,centerX-(mediumFont.stringWidth(statusMessage)>>1),screenHeight>>1,mediumFont.stringWidth(statusMessage),mediumLineHeight,Graphics.RIGHT);
					} //if
					String back="lBACK";
					smallFont.draw(screenGraphics,back,screenWidth-smallFont.stringWidth(back)>>1,screenHeight-smallLineHeight,smallFont.stringWidth(back),smallLineHeight,Graphics.RIGHT);
					break;
				case ONLINE_VIEW:
					drawOnlineScores();
					break;
				case SCORE_CHECK:
					{
						// Music stops here; for 20 frames the last text page stays up, then the
						// score's rank decides between name entry and the menu.
						if(soundPlayer!=null) {
							soundPlayer.release();
							soundPlayer=null;
						}
						screenGraphics.drawImage(mapBuffer, 0, 0, 0);
						boolean waiting;
						if(++flashCounter < 20) {
							waiting = true;
						} else {
							flashCounter = 0;
							waiting = false;
						}
						if(!waiting) {
							drawBackground();
							try {
								int score = computeScore();
								if(scoreStore.getRank(score) >= 0)
									gameState = NAME_ENTRY;
								else
									gameState = MENU_STATE;
							} catch(Exception ex) {
								gameState = MENU_STATE;
								ex.printStackTrace();
							}
							inputCooldown = 5;
						}
						break;
					}
				case ENDING_TEXT:
					screenGraphics.drawImage(mapBuffer, 0, 0, 0);
					break;
				case SOUND_MENU:
					drawSoundPrompt();
					break;
				case STORY_SCREEN:
					// After introSteps boxes, or on any failure to reach them, the game starts.
					if(introStep>=introSteps) {
						resetGame();
						break;
					}
					// introFrame starts at 1 and grows after this test, so the first pause comes
					// at frame 20 and the next at 40; introStep grows first, so the boxes show
					// messages 1 to 7.
					if(introFrame%20==0) {
						textOffset = 0;
						textNext = 0;
						introStep++;
						gameState = STORY_NEXT;
						docGameState = STORY_NEXT;
					} //if
					introFrame++;
					bufferGraphics=mapBuffer.getGraphics();
					drawWorld(bufferGraphics);
					
					screenGraphics.drawImage(mapBuffer, 0, 0, 0);
					textWidth = smallFont.stringWidth("rSKIP");
					smallFont.draw(screenGraphics,"rSKIP",screenWidth-textWidth,bottomY,textWidth,smallLineHeight,Graphics.RIGHT);
					
					// Energy stays pinned at 32 while the story walks.
					energy = 32;
					
					break;
					
				case STORY_NEXT:
					bufferGraphics=mapBuffer.getGraphics();
					drawWorld(bufferGraphics);
					maxTextX = boxLeft;
					cursorY = boxTop;
					textNext= drawTextBox(introStep);
					textNext= drawTextBox(introStep);
					screenGraphics.drawImage(mapBuffer, 0, 0, 0);
					textWidth = smallFont.stringWidth("rSKIP");
					smallFont.draw(screenGraphics,"rSKIP",screenWidth-textWidth,bottomY,textWidth,smallLineHeight,Graphics.RIGHT);
					
					break;
				default:
					break;
				}//switch
				flushGraphics();
				frameEndTime = System.currentTimeMillis();
				frameDuration = frameEndTime-frameStartTime;
				// Pads the frame to 70 ms: a 30-ms frame sleeps 40 ms, a slower one only 5 ms.
				synchronized(this) {
					if(frameDuration < 70)
						try {
							Thread.sleep(70-frameDuration);
						} catch(InterruptedException ex) {
						}
					else
						try {
							Thread.sleep(5);
						} catch(InterruptedException ex) {
						}
					
				}
			}
		}
	}
	/**
	 * Returns the following alphabet character, '-' wrapping to '1'; characters outside the
	 * alphabet give a space.
	 */
	private static char
	nextChar(char curChar) {
		for(int iLetter = 0; iLetter<alphabet.length; iLetter++) {
			if(alphabet[iLetter]==curChar) {
				if(iLetter<alphabet.length-1) return alphabet[iLetter+1];
				else return alphabet[0];
			}
		}
		return ' ';
	}
	
	/**
	 * Returns the preceding character, '1' wrapping to '-'; characters outside give '_', which
	 * drawNameEntry shows as a space.
	 */
	private static char
	prevChar(char curChar) {
		for(int iLetter = 0; iLetter<alphabet.length; iLetter++) {
			if(alphabet[iLetter]==curChar) {
				if(iLetter>0) return alphabet[iLetter-1];
				else return alphabet[alphabet.length-1];
			}
		}
		return '_';
	}
	
	
	
	/**
	 * Compares raw key codes because soft keys have no game action; these are the codes treated as
	 * the left soft key.
	 */
	private boolean isSoftLeft(){
		switch(lastKeyCode){
		case(-202):
		case(-21):
		case(-6):
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * The right soft key counterpart of isSoftLeft.
	 */
	private boolean isSoftRight(){
		switch(lastKeyCode){
		case(-203):
		case(-22):
		case(-7):
			return true;
		default:
			return false;
		}
	}
	
	
	/**
	 * Starts level 0 play after the story; the doc waits defaultDelay frames before following.
	 */
	private static void
	resetGame(){
		gameState=PLAY_STATE;
		cowState = WALKING;
		docGameState = PLAY_STATE;
		docState = WALKING;
		cowSprite.setSequence(idleFrames);
		cowSprite.setFrameIndex(0);
		level=0;
		levelLoader.loadLevel(level);
		cameraX=0; cameraY=0;
		docSpeed = defaultDocSpeed;
		docDelay = defaultDelay;
		speed = 2;
		energy = 32;
		inputCooldown=5;
	} //resetGame
	
	/**
	 * Triggers the first pending object the pressed button belongs to. Objects in state 1 with a
	 * button are pending; a match runs the type's action if the object is left of the screen's
	 * right edge, a miss on the first pending one costs 3 tenths of a degree.
	 */
	private static void
	activateObjects(int actionState) {
		inputCooldown = 3;
		boolean alreadyHandled = false;
		// Visits at most two pending objects: it returns after the first unless that one is
		// outside the cow's vertical reach, and then always after the second.
		for(int iObject = 0;
		iObject<objects.length; iObject+=6) {
			if(
					(objects[iObject+4]>0) &&
					(objects[iObject+3]==1)) {
				if(objects[iObject+4]==actionState) {
					// Object x is a map pixel; adding scrollX gives its screen x.
					if(objects[iObject]+TileLayer.scrollX < screenWidth) {
						switch(objects[iObject+2])  {
						case 1:
							// Type 1 needs one of the collected keys; with none left the press does
							// nothing.
							if(keys>0) {
								keys--;
								objects[iObject+3]=2;
							}
							break;
							
						// Type 2 rewrites five cells in three layers at its position and the row
						// below, then is spent.
						case 2:
							tileX = objects[iObject]>>4;
							tileY = objects[iObject+1]>>4;
							backLayer.setCell(tileX, tileY+1, 68);
							mainLayer.setCell(tileX, tileY+1, 61);
							mainLayer.setCell(tileX, tileY, 65);
							frontLayer.setCell(tileX, tileY+1, 81);
							frontLayer.setCell(tileX, tileY, 82);
							objects[iObject+3] = 0;
							break;
						case 3:
						case 10:
							objects[iObject+3] = 0;
							break;
						// These types start their animation at state 2, which drawGame then
						// advances.
						case 5:
						case 7:
						case 9:
							objects[iObject+3] = 2;
							break;
						default:
							objects[iObject+3] = 0;
							break;
						}  //switch
						
					} //on screen
					
				} else if(!alreadyHandled) { //wrong button
					// Only the first pending object can cost the wrong-button penalty.
					inputCooldown = 3;
					updateTemperature(3);
				} //wrong button
				
				// only the first pending object counts, unless it is out of the cow's vertical reach
				if(alreadyHandled ||
						(objects[iObject+1]+TileLayer.scrollY <= cowY-cameraY+48 &&
						objects[iObject+1]+TileLayer.scrollY >= cowY-cameraY-16))
					return;
				alreadyHandled = true;
			} //if
		} //for
	} //activate objects
	
	/**
	 * Left and right move the caret, right appending 'A' at the end until the name has
	 * maxNameLength characters; up and down cycle the character; fire stores the trimmed name with
	 * the score and moves on to the upload prompt even if storing fails.
	 */
	private final void
	editName() {
		if((keyStates & LEFT_PRESSED) != 0) {
			inputCooldown = 5;
			if(caretIndex>0) {
				caretIndex--;
			} //if
		}  //if
		if((keyStates & RIGHT_PRESSED) != 0) {
			inputCooldown = 5;
			if(caretIndex<playerName.length()-1) {
				caretIndex++;
			} //if
			else if(caretIndex<maxNameLength-1) {
				playerName.append("A");
				caretIndex++;
			} //else
		}  //if
		if((keyStates & UP_PRESSED) != 0) {
			inputCooldown = 3;
			char ch, newChar;
			ch = playerName.charAt(caretIndex);
			newChar = nextChar(ch);
			
			playerName.setCharAt(caretIndex, newChar);
		}
		if((keyStates & DOWN_PRESSED) != 0) {
			inputCooldown = 3;
			char ch, newChar;
			ch = playerName.charAt(caretIndex);
			newChar = prevChar(ch);
			
			playerName.setCharAt(caretIndex, newChar);
		}
		if((keyStates & FIRE_PRESSED) != 0) {
			inputCooldown=5;
			try {
				String
				pName = playerName.
				toString().trim();
				scoreStore.insert(computeScore(), pName);
				submittedName = pName;
			} catch(Exception ex) {
				ex.printStackTrace();
			} //catch  
			gameState = UPLOAD_SCORE;
		} //if
		
	}
	
	/**
	 * Up and down move within the shown page, using visibleItemCount from the last drawLevelMenu;
	 * right, fire or the left soft key open a submenu or run the item; left or the right soft key
	 * go back to the top page.
	 */
	private final void
	handleMenu() {
		// On a submenu the selection cannot go below menuPage, so id 11 is the first; on the top
		// page it stops at 0.
		if( (keyStates & UP_PRESSED) != 0  &&
				((menuSelection-1>=menuPage) || (menuSelection==1))) {
			inputCooldown = 3;
			menuSelection--;
		}
		else if((keyStates & DOWN_PRESSED) != 0) {
			// Down stops at the last shown item: the top page allows ids up to 5, a submenu of
			// three items ids up to menuPage+3.
			if(((menuSelection+1<menuPage+visibleItemCount&&menuPage!=1))
					||((menuPage==1&&menuSelection+1<visibleItemCount)))
			{
				inputCooldown = 3;
				menuSelection++;
			} 
		}
		else if(((keyStates & RIGHT_PRESSED) != 0)|| ((keyStates & FIRE_PRESSED) != 0)|| isSoftLeft()) {
			inputCooldown = 5;
			boolean handled = false;
			int id;
			
			// An item with children in the id range 10x(id) to 10x(id)+8 opens that page with its
			// first child selected: from PLAY (selection 0) the page becomes 10 and the selection
			// 10, id 11.
			for(int iItem = 0; iItem<menuIds.length; iItem++) {
				if((id=menuIds[iItem])>10*(menuSelection+1)&&
						id<10*(menuSelection+1)+9) {
					menuSelection=(menuPage = (menuSelection+1)*10);
					handled =true;
					break;
				} //if
			} //for
			if(!handled) {
				switch(menuSelection+1) {
				case 1:
				case 2:
				case 3: 
					break;
				case 4:
					gameState = ABOUT_SCREEN;
					inputCooldown=7;
					break;
				case 5:
					running = false;
					midlet.shutdown();
					break;
				// NEW resets level, keys, intro counters and temperature, loads level 0 and starts
				// the story walk with the doc moving at once at speed 2, starting music when sound
				// is on.
				case 11:
					level=0;keys=0;
					introFrame=1;
					introStep=0;
					gameState = CONFIRM_STATE;
					textPage = 1;
					textOffset=0;
					textNext = drawTextPage(textPage);
					itemSprite.setSequence(null);
					levelLoader.loadLevel(0);
					cameraX=0; cameraY=0;
					resetPending=false;
					cowState = WALKING;
					gameState = STORY_SCREEN;
					cowPrevState = cowState;
					docState = WALKING;
					docGameState = STORY_SCREEN;
					docPrevState = cowState;
					speed = 2;
					energy = 32;
					docDelay=0;
					docSpeed = 2;
					temperature=370;
					effectTimer=0;
					cowSprite.setSequence(idleFrames);
					cowSprite.setFrameIndex(0);
					if(soundOn){
						soundPlayer = new SoundPlayer();
						playMusic("/arcade.mid", (byte)0, (byte)-1);
					}
					System.gc();
					try {
						
						// the upload sends the count of games started as part of the dump data
						gamesStarted++;
						
						settingsStore.setValue(3,""+gamesStarted);
						
					}catch(Exception ex) {}
					
					break;
				// CONTINUE resumes the state saved when the menu opened and picks the cow sequence
				// that matches it; with no game running nothing happens.
				case 12:
					itemSprite.setSequence(null);
					if(!resetPending) {
						gameState= previousState;
						docGameState = previousState;
						if(gameState==LEVEL_UP){
							cowSprite.setSequence(deathFrames);
						}else if(gameState==AIR_STATE){
							cowSprite.setSequence(fallFrames);
						}else{
							if(cowState==SLOPE_DOWN){
								cowSprite.setSequence(stepRightFrames);
							} else if(cowState==HALF_SLOPE_DOWN){
								cowSprite.setSequence(dropFrames);
							}
							else if(cowState==SLOPE_UP){
								cowSprite.setSequence(stepLeftFrames);
							} else if(cowState==HALF_SLOPE_UP){
								cowSprite.setSequence(bounceFrames);
							} else{
								cowSprite.setSequence(idleFrames);}
						} //else
						cowSprite.setFrameIndex(0);
						if(soundOn&&soundPlayer==null)
						{
							soundPlayer = new SoundPlayer();
							playMusic("/arcade.mid",(byte)0, (byte)-1);
						}
					} //if
					break;
				case 13:
					gameState = CONTROLS_STATE;
					textPage = 0;
					textOffset = 0;
					textNext = drawTextPage(textPage);
					break;
				// Toggling saves index 0 and relabels the item; switching off also stops any
				// playing music.
				case 21:
					soundOn = !soundOn;
					if(soundOn) {
						
						try {
							
							settingsStore.setValue(0,"1");
							menuLabels[8] = "SOUND ON";
							
						}catch(Exception ex) {}
						
					}else {
						try {
							
							settingsStore.setValue(0,"0");
							menuLabels[8] = "SOUND OFF";
							if(soundPlayer==null)return;
							soundPlayer.release();
							soundPlayer=null;
						}catch(Exception ex) {
							return;}
					}
					break;
				// "0" stores Fahrenheit; the shown temperature switches unit at its next update.
				case 22:
					useFahrenheit = !useFahrenheit;
					if(useFahrenheit) {
						
						try {
							settingsStore.setValue(4,"0");
							menuLabels[9] = "THEMP F";
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						
					}else {
						try {
							settingsStore.setValue(4,"1");
							menuLabels[9] = "THEMP C";
						} 
						catch(Exception ex) {
							ex.printStackTrace();
						}
						
					}
					break;
				// Both score views slide the logo in from 20.
				case 31:
					logoOffset=20;
					gameState = BEST_SCORES;
					inputCooldown=5;
					break;
				case 32:
					logoOffset=20;
					inputCooldown=5;
					downloadScores();
					break;
				default:
					break;
				} //switch
			} //if
		}  //if
		else if( ((keyStates & LEFT_PRESSED) != 0 || isSoftRight())) {
			// Every submenu id divided by 10 is below 10, so back returns to the top page with the
			// first item selected.
			inputCooldown = 5;
			menuPage /= 10;
			if((menuPage)<10) {
				menuPage = 1;
				menuSelection = 0;
			}
			else {
				menuPage--;
				menuSelection = menuPage;
			} //else
		}
	}
	
	
	/**
	 * Fetches online scores on the game thread, so the message is flushed first and the screen
	 * stays still until the request ends; it lands on ONLINE_VIEW or on a "CONNECT FAILED!" status
	 * screen.
	 */
	private void
	downloadScores() {
		drawBackground();
		String message = "DOWNLOAD...";
		smallFont.draw(screenGraphics,message,screenWidth-smallFont.stringWidth(message)>>1,screenHeight>>1,smallFont.stringWidth(message),smallLineHeight,Graphics.RIGHT);
		
		flushGraphics();
		previousState = ONLINE_VIEW;
		try {
			// A previous connection is reset and stopped before a new one is set up.
			if(connection != null) {
				ScoreSubmitter.reset();
				ScoreSubmitter.stop();}
			connection = new ScoreSubmitter();
			ScoreSubmitter.setCampaignId(0);
			ScoreSubmitter.setPassword("YOUR_PASSWORD");
			ScoreSubmitter.setGameId(0);
			new ScoreRequests(connection);
			ScoreRequests.setMode(0);
			ScoreRequests.setRange(0,5);
			// Polls every 5 ms until ScoreSubmitter.state becomes 1 or 3 or status turns non-zero;
			// drawOnlineScores later parses ScoreSubmitter.message.
			while(ScoreSubmitter.state!=1&&
					ScoreSubmitter.state!=3&&
					ScoreSubmitter.status==0) {
				try {
					Thread.sleep(5);
				}
				catch(InterruptedException ex) {
					statusMessage = "CONNECT FAILED!";
					gameState = STATUS_SCREEN;
				}
			} //while
			if(ScoreSubmitter.status>0) {
				statusMessage= "CONNECT FAILED!";
				gameState=STATUS_SCREEN;
			}else{
				gameState = ONLINE_VIEW;}
			ScoreSubmitter.reset();
			ScoreSubmitter.stop();
		} //try
		catch(SecurityException ex) {
			statusMessage= "CONNECT FAILED!";
			gameState=STATUS_SCREEN; }
		catch(Exception ex) {
			statusMessage= "CONNECT FAILED!";
			gameState=STATUS_SCREEN; }
	} //downloadScores()
	
	/**
	 * Sends the current score on the game thread after showing a message; success or failure ends
	 * on STATUS_SCREEN with "SCORE ONLINE" or "SENDING FAILED!".
	 */
	private final void
	uploadScore() {
		try {
			screenGraphics.setColor(0,0,0);
			screenGraphics.fillRect(0,0,screenWidth,screenHeight);
			String message = "UPLOADING...";
			smallFont.draw(screenGraphics,message,screenWidth-smallFont.stringWidth(message)>>1,screenHeight>>1,smallFont.stringWidth(message),smallLineHeight,Graphics.RIGHT);
			
			flushGraphics();
			if(connection != null) {
				ScoreSubmitter.reset();
				ScoreSubmitter.stop();}
			connection = new ScoreSubmitter();
			ScoreSubmitter.setCampaignId(0);
			ScoreSubmitter.setPassword("YOUR_PASSWORD");
			ScoreSubmitter.setGameId(0);
			// Extra data is the sound flag, games started and level, space separated: "1 12 3" for
			// sound on, 12 games, level 3.
			String d= "";
			if(soundOn)
				d+="1 ";
			else
				d+="0 ";
			d+=gamesStarted+" "+level;
			
			ScoreSubmitter.setDumpData(d);
			new ScoreRequests(connection);
			// Without a name entered in this session the top local name is sent.
			if(submittedName.equals(""))
				submittedName = topNames[0];
			String scoreText = buildScoreText();
			int score = computeScore();
			ScoreRequests.submitScore(submittedName, score, scoreText);
			// while we're not done with the transaction and there have been no errors...
			while(ScoreSubmitter.state!=1&&
					ScoreSubmitter.state!=3&&
					ScoreSubmitter.status==0) {
				try {
					Thread.sleep(5);
				}
				catch(InterruptedException ex) {
					statusMessage = "SENDING FAILED!";
					gameState = STATUS_SCREEN;
				}
			} //while
			if(ScoreSubmitter.status>0) {
				statusMessage= "SENDING FAILED!";
				gameState=STATUS_SCREEN;
			}
			else{statusMessage= "SCORE ONLINE";
			gameState=STATUS_SCREEN;}
			ScoreSubmitter.reset(); //cleanup
			ScoreSubmitter.stop();
		} //try
		catch(SecurityException ex) {statusMessage= "SENDING FAILED!";
		gameState=STATUS_SCREEN;
		} //catch
		catch(Exception ex) {statusMessage= "SENDING FAILED!";
		gameState=STATUS_SCREEN;
		}
	} //uploadScore
	
	
	/**
	 * Formats the zero-based level plus one and the share of the map passed as a three-digit
	 * percentage.
	 */
	private static String
	buildScoreText() {
		// The map length is taken as mapWidth*15 px: a 100-tile map with the cow at 750 gives
		// 100-750*100/1500 = 50, shown on level 0 as "1 - 050%".
		int percentage=100 - ((LevelLoader.mapWidth*15-cowX)*100)/(LevelLoader.mapWidth*15);
		if(percentage>100)percentage=100;
		String percentageStr = ""+(percentage);
		if(percentage<10)
			percentageStr="00"+percentage;
		else if(percentage<100)
			percentageStr="0"+percentage;
		return (level+1)+" - "+percentageStr+"%";
	}
	
	/**
	 * Level+1 times 10000 plus the same percentage without the cap of 100, so level 1 at 50%
	 * scores 20050; drawBestScores splits it back with /10000 and %10000.
	 */
	private static int
	computeScore() {
		return (level+1)*10000+(100 - ((LevelLoader.mapWidth*15-cowX)*100)/(LevelLoader.mapWidth*15));
	}
	
	/**
	 * Paints 16-px sky bands from the bottom upward, each taking the triple 3 entries lower in
	 * skyGradient, then draws the sliding logo.
	 */
	private final void
	drawBackground() {
		int r,g,b,cut;
		cut = 99;
		// Starts one band below the last full row; bands with negative k fall above the screen and
		// only keep cut moving.
		int k = (screenHeight>>4)+1;
		while(--k >= -7) {
			r = skyGradient[cut*3];   
			g = skyGradient[cut*3+1];
			b = skyGradient[cut*3+2];
			screenGraphics.setColor(r, g, b);
			screenGraphics.fillRect(0, k<<4,screenWidth,16);
			cut-=3;
			if(cut<0)cut=0;
		}
		// With height 200, logoOffset -20 first draws at 50+10*19=240 and rises 10 px per frame to
		// rest at 50; a positive value runs the other way, sliding down out of view.
		if(logoOffset>1)
		{
			logoOffset--;
			screenGraphics.drawImage(khImage, (screenWidth>>1)-120,(screenHeight-150)+(screenHeight/20)*(20-logoOffset),0);
		}else if(logoOffset<0){
			
			logoOffset++;
			screenGraphics.drawImage(khImage, (screenWidth>>1)-120,(screenHeight-150)-(screenHeight/20)*(logoOffset),0);
		} else if(logoOffset==0)
			screenGraphics.drawImage(khImage, (screenWidth>>1)-120,screenHeight-150,0);
		
	} //drawBackground()
	
	/**
	 * Draws a world frame for the story screens: layers, cow, doc and HUD strip, but no objects,
	 * effect or temperature.
	 */
	private static final void
	drawWorld( Graphics g) {
		g.setColor(208, 248, 208);
		g.fillRect(0, 20, screenWidth, screenHeight);
		backLayer.paint(g);
		mainLayer.paint(g);
		cowSprite.paint(g);
		docSprite.paint(g);
		frontLayer.paint(g);
		g.drawImage(hudBuffer, 0, 0, 0);
		g.setColor(80, 50, 0);
		g.fillRect(0, screenHeight-20, screenWidth, 32);
	} //drawWorld
	
	/**
	 * Draws the play screen and runs object logic while doing so: object animations and state
	 * changes, collisions with the cow, button hints, the lead bar and the check for the doc
	 * catching up.
	 */
	private static final void
	drawGame() {
		screenGraphics.setColor(208, 248, 208);
		screenGraphics.fillRect(0, 20, screenWidth, screenHeight);
		backLayer.paint(screenGraphics);
		mainLayer.paint(screenGraphics);
		// The hit effect cycles three frames near the cow's head, moved to fit the slope the cow
		// is on.
		if(effectTimer>0) {
			effectTimer--;
			int
			offX = (cowX-cameraX+12),
			offY = (cowY-cameraY-6);
			switch(gameState) {
			case PLAY_STATE:
				if(cowState==SLOPE_UP) {
					offY-=4;offX-=2;
				} else if(cowState==HALF_SLOPE_UP) {
					offY-=4;offX-=4;
				} else if(cowState==SLOPE_DOWN) {
					offY+=2;offX+=4;
				} else if(cowState==HALF_SLOPE_DOWN) {
					offX+=4;
				}  //else
				break;
			default:
				break;
			} //switch
			itemSprite.setPosition(offX,offY);
			itemSprite.setFrameIndex(effectTimer%3);
			itemSprite.paint(screenGraphics);
		} //if
		cowSprite.paint(screenGraphics);
		docSprite.paint(screenGraphics);
		int[] localObject=objects;
		// Walks from the last object backwards and stops at the first one more than 50 px left of
		// the screen; objects more than 20 px past the right edge are skipped.
		for(int iObject = localObject.length-6;
				iObject>=0 && (objScreenX = localObject[iObject]+TileLayer.scrollX) >= -50;
				iObject -= 6) {
			if(objScreenX <= screenWidth+20) {
				// Active objects are animated here and tested for contact; spent ones get the else
				// branch.
				if(localObject[iObject+3]>0) {
					switch(localObject[iObject+2]) {
					case 1:
						tileX = localObject[iObject]>>4;
						tileY = localObject[iObject+1]>>4;
						// The stored 102 cell marks the tiles as already placed, so they are
						// written only once.
						if(	backLayer.getCell(tileX, tileY) != 102   )
						{
							backLayer.setCell(tileX, tileY-2, 98);
							backLayer.setCell(tileX, tileY-1, 100);
							backLayer.setCell(tileX, tileY, 102);
							backLayer.setCell(tileX+1, tileY-2, 99);
							backLayer.setCell(tileX+1, tileY-1, 101);
							backLayer.setCell(tileX+1, tileY, 103);
						} //if
						// A type 1 object the cow has passed while still waiting is spent.
						if((objScreenX-(cowX-cameraX))<0&&
								localObject[iObject+3]==1) {
							localObject[iObject+3] = 0;
						} //if passed
						break;
					// While active, type 2 keeps its tiles set and is spent once it comes within
					// activationDistance ahead of the cow.
					case 2:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY;
						tileX = localObject[iObject]>>4;
						tileY = localObject[iObject+1]>>4;
						mainLayer.setCell(tileX, tileY+1, 53);
						frontLayer.setCell(tileX, tileY+1, 73);
						if((objScreenX-(cowX-cameraX))<activationDistance)
							localObject[iObject+3] = 0;
						break;
					case 3:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY;
						// Close ahead and out of the cow's 32-px height band while still waiting,
						// it is spent.
						if((objScreenX-(cowX-cameraX))<activationDistance &&
								localObject[iObject+3]==1&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )) {
							localObject[iObject+3] = 0;
							break;
						} //if
						// From state 2 it counts up by 2 per frame to 60, drawing its frames near
						// the cow and costing 4 energy a frame; at 60 it is marked -1.
						if(localObject[iObject+3]>1&&localObject[iObject+3]<60) {
							localObject[iObject+3] += 2;
							localObject[iObject+5] = (localObject[iObject+5]+1)%2;
							if(localObject[iObject+5]==0)
								itemSprite.setFrameIndex(16);
							else 
								itemSprite.setFrameIndex(17);  
							itemSprite.setPosition(cowX-cameraX-4, cowY-cameraY+20);
							itemSprite.paint(screenGraphics);
							itemSprite.setFrameIndex(42);
							itemSprite.setPosition(objScreenX, objScreenY+7);
							itemSprite.paint(screenGraphics);
							gainSpeed(-4);
							break;
						} //if
						if(localObject[iObject+3]>=60) {
							localObject[iObject+3] = -1;
							break;
						}
						if(localObject[iObject+3] < 0) {
							itemSprite.setFrameIndex(41);
							itemSprite.setPosition(objScreenX, objScreenY+7);
							itemSprite.paint(screenGraphics);
							break;
						}
						itemSprite.setFrameIndex(41);
						itemSprite.setPosition(objScreenX, objScreenY+7);
						itemSprite.paint(screenGraphics);
						break;
					// Type 4 is forced to 40 each frame before sharing type 5's code.
					case 4:
						localObject[iObject+3]=40;
						// falls through
					case 5:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY;
						// The counter cycles 0 to 3 and shows frames 7, 8, 9, 8.
						localObject[iObject+5]=(localObject[iObject+5]+1)%4;
						if(localObject[iObject+5] == 3)
							itemSprite.setFrameIndex(8);
						else
							itemSprite.setFrameIndex(7+localObject[iObject+5]);
						itemSprite.setPosition(objScreenX, objScreenY+4);
						itemSprite.paint(screenGraphics);
						// Passed while waiting and out of the cow's height band, it is marked -1.
						if((objScreenX-(cowX-cameraX)<0)&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )&&
								localObject[iObject+3]==1) {
							localObject[iObject+3] = -1;
							break;
						} //if
						if(localObject[iObject+3] <= 1)
							break;
						localObject[iObject+3] += 2;
						// Once started it counts by 2 per frame, dropping 4 px while under 16 and
						// again from 60 to 69, and is spent after 70.
						if(localObject[iObject+3]<16||
								(localObject[iObject+3]>=60&&localObject[iObject+3]<70)) {
							localObject[iObject+1] += 4;
							break;
						} //if
						if(localObject[iObject+3]<=70)
							break;
						localObject[iObject+3] = 0;
						break;
					// Draws a 2x3 block of cells; passed while waiting and out of the cow's band
					// it is spent.
					case 6:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY+7;
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )) {
							localObject[iObject+3] = 0;
						} //if
						itemSprite.setFrameIndex(19);
						itemSprite.setPosition(objScreenX, objScreenY-32);
						itemSprite.paint(screenGraphics); 
						itemSprite.setFrameIndex(20);
						itemSprite.setPosition(objScreenX, objScreenY-16);
						itemSprite.paint(screenGraphics);
						
						itemSprite.setFrameIndex(19);
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						
						itemSprite.setFrameIndex(18);
						itemSprite.setPosition(objScreenX-16, objScreenY-32);
						itemSprite.paint(screenGraphics); 
						
						itemSprite.setFrameIndex(18);
						itemSprite.setPosition(objScreenX-16, objScreenY-16);
						itemSprite.paint(screenGraphics); 
						
						itemSprite.setFrameIndex(18);
						itemSprite.setPosition(objScreenX-16, objScreenY);
						itemSprite.paint(screenGraphics);
						
						break;
					// Once started it moves 16 px right per frame while counting from 2 to 32,
					// then is spent.
					case 7:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY+5;
						itemSprite.setFrameIndex(30);
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						itemSprite.setFrameIndex(31);
						itemSprite.setPosition(objScreenX+16, objScreenY);
						itemSprite.paint(screenGraphics);
						itemSprite.setFrameIndex(32);
						itemSprite.setPosition(objScreenX+32, objScreenY);
						itemSprite.paint(screenGraphics);
						itemSprite.setFrameIndex(33);
						itemSprite.setPosition(objScreenX, objScreenY-16);
						itemSprite.paint(screenGraphics);
						itemSprite.setFrameIndex(34);
						itemSprite.setPosition(objScreenX+32, objScreenY-16);
						itemSprite.paint(screenGraphics);
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )) {
							localObject[iObject+3] = 0;
							break;
						}
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1) {
							localObject[iObject+3] = -1;
							break;
						}
						if(localObject[iObject+3]>1&&
								localObject[iObject+3]<32) {
							localObject[iObject+3]+=2;
							localObject[iObject]+=16;
							break;
						}
						if(localObject[iObject+3] >= 32){
							localObject[iObject+3] = 0;
						}
						break;
					// Frames cycle 4, 5, 6, 5 like type 5's pattern.
					case 8:
						localObject[iObject+5]=(localObject[iObject+5]+1)%4;
						if(localObject[iObject+5] == 3)
							itemSprite.setFrameIndex(5);
						else
							itemSprite.setFrameIndex(4+localObject[iObject+5]);
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY;
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )) {
							localObject[iObject+3] = 0;
						} //if
						break;
					case 9:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY+4;
						itemSprite.setFrameIndex(11);
						itemSprite.setPosition(objScreenX+16, objScreenY);
						itemSprite.paint(screenGraphics);
						itemSprite.setFrameIndex(12);
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						itemSprite.setFrameIndex(13);
						itemSprite.setPosition(objScreenX+16, objScreenY-16);
						itemSprite.paint(screenGraphics);
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )) {
							localObject[iObject+3] = 0;
							break;
						}
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1) {
							localObject[iObject+3] = -1;
							break;
						}
						// Once started it rises 2 px per frame while the count is below 12, then
						// drops 16 px per frame until 32.
						if(localObject[iObject+3]>1&&
								localObject[iObject+3]<32) {
							localObject[iObject+3]+=2;
							if(localObject[iObject+3]<12) {
								localObject[iObject+1]-=2;
								break;
							}
							localObject[iObject+1]+=16;
							break;
						}
						if(localObject[iObject+3] >= 32){
							localObject[iObject+3] = 0;
						}
						break;
					// Drawn three cells tall; passed while waiting and out of the band it is
					// spent.
					case 10:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY+4;
						itemSprite.setFrameIndex(35);
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						
						itemSprite.setFrameIndex(36);
						itemSprite.setPosition(objScreenX, objScreenY-16);
						itemSprite.paint(screenGraphics);
						
						itemSprite.setFrameIndex(37);
						itemSprite.setPosition(objScreenX, objScreenY-32);
						itemSprite.paint(screenGraphics);
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )) {
							localObject[iObject+3] = 0;
						} //if
						break;
					// Drawn with the key icon frame.
					case 11:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY;
						
						itemSprite.setFrameIndex(43);
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						
						if((objScreenX-(cowX-cameraX)<0)&&
								localObject[iObject+3]==1&&
								(objScreenY <= cowY-cameraY ||
								objScreenY >= cowY-cameraY+32 )) {
							localObject[iObject+3] = 0;
						} //if  
						break;
					default:
						break;
					} //switch
					//if cow on object
					if( objScreenX > (cowX-cameraX) &&
							objScreenX < ((cowX-cameraX)+20) &&
							objScreenY > (cowY-cameraY) && 
							objScreenY < (cowY-cameraY+32)) {
						// Contact means the object's screen point lies within 20 px right and 32
						// px below the cow's screen position; most cases continue to the next
						// object, while 6 and 7 fall through to the shared penalty after the
						// switch.
						previousState=gameState;
						switch(localObject[iObject+2]) {
						// Touching an unlocked one (state 2) finishes the level; any touch gives
						// 10 bonus energy for the next level.
						case 1:
							if(localObject[iObject+3] == 2)
								finishLevel();
							localObject[iObject+3] = 0;
							bonus += 10;
							continue;
						case 2:
							localObject[iObject+3] = 0;
							continue;
						case 3:
							if(localObject[iObject+3] == 1)
								localObject[iObject+3] = 2;
							continue;
						// Cools by one degree and adds 5 energy.
						case 4:
						case 5:
							updateTemperature(-10);
							gainSpeed(5);
							effectTimer=0;
							localObject[iObject+3]=0;
							continue;
						// Costs 8 energy per level on top of the shared penalty and warms by one
						// degree.
						case 6:
							updateTemperature(10);
							loseSpeed(80+(level<<3));
							effectTimer = 20;
							localObject[iObject+3] = 0;
							break;
						case 7:
							break;
						case 8:
							gainSpeed(60);
							updateTemperature(-10);
							localObject[iObject+3] = 0;
							continue;
						case 9:
							{
								// The penalty shrinks the further its animation has run: at state
								// 2 on level 0 it is 10, costing 56 energy with a 20-frame effect;
								// at 12 or more there is none.
								int penalty;
								if((penalty=12-localObject[iObject+3])>0) {
									loseSpeed((penalty<<2)+16+(level<<2));
									updateTemperature(10);
									effectTimer = penalty<<1;
								}
								localObject[iObject+3] = 0;
								continue;
							}
						// Only hits while still waiting: 64 energy plus 4 per level, half a degree
						// warmer.
						case 10:
							if(localObject[iObject+3]==1){
								loseSpeed(64+(level<<2));
								updateTemperature(5);
								effectTimer = 10;
							}
							localObject[iObject+3] = 0;
							continue;
						// Keys stop counting at 3, but the object is spent either way.
						case 11:
							if(keys<3) keys++;
							localObject[iObject+3] = 0;
							continue;
						default:
							continue;
						}//switch
						// objects 6 and 7 also cost a big part of the speed
						loseSpeed(50+(level<<4));
						effectTimer = 40;
						localObject[iObject+3] = 0;
					} //collision
				} else {
					// Spent objects draw their used look; type 6 counts its counter up to 30 by 2
					// and changes frames every 6.
					switch(localObject[iObject+2]) {
					case 3:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY+7;
						
						itemSprite.setFrameIndex(42);
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						break;
					case 6:
						if(localObject[iObject+5]<30)localObject[iObject+5]+=2;
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY+7;
						switch(localObject[iObject+5]/6) {
						case 0:
						case 2:
							itemSprite.setFrameIndex(14);
							itemSprite.setPosition(objScreenX, objScreenY-32);
							itemSprite.paint(screenGraphics); 
							itemSprite.setFrameIndex(22);
							itemSprite.setPosition(objScreenX, objScreenY-16);
							itemSprite.paint(screenGraphics);
							
							itemSprite.setFrameIndex(21);
							itemSprite.setPosition(objScreenX, objScreenY);
							itemSprite.paint(screenGraphics);
							break;
						case 1:
							itemSprite.setFrameIndex(15);
							itemSprite.setPosition(objScreenX, objScreenY-32);
							itemSprite.paint(screenGraphics);
							itemSprite.setFrameIndex(24);
							itemSprite.setPosition(objScreenX, objScreenY-16);
							itemSprite.paint(screenGraphics);
							itemSprite.setFrameIndex(23);
							itemSprite.setPosition(objScreenX, objScreenY);
							itemSprite.paint(screenGraphics);
							break;
						default:
							itemSprite.setFrameIndex(15);
							itemSprite.setPosition(objScreenX, objScreenY-32);
							itemSprite.paint(screenGraphics);
							itemSprite.setFrameIndex(24);
							itemSprite.setPosition(objScreenX, objScreenY-16);
							itemSprite.paint(screenGraphics);
							itemSprite.setFrameIndex(23);
							itemSprite.setPosition(objScreenX, objScreenY);
							itemSprite.paint(screenGraphics);
							break;
						}//switch
						itemSprite.setFrameIndex(18);
						itemSprite.setPosition(objScreenX-16, objScreenY-32);
						itemSprite.paint(screenGraphics); 
						
						itemSprite.setFrameIndex(18);
						itemSprite.setPosition(objScreenX-16, objScreenY-16);
						itemSprite.paint(screenGraphics); 
						
						itemSprite.setFrameIndex(18);
						itemSprite.setPosition(objScreenX-16, objScreenY);
						itemSprite.paint(screenGraphics); 
						break;
					case 10:
						objScreenX = localObject[iObject]+TileLayer.scrollX;
						objScreenY = localObject[iObject+1]+TileLayer.scrollY+4;
						itemSprite.setFrameIndex(38);
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
						
						itemSprite.setFrameIndex(39);
						itemSprite.setPosition(objScreenX+16, objScreenY);
						itemSprite.paint(screenGraphics);
						
						itemSprite.setFrameIndex(40);
						itemSprite.setPosition(objScreenX+32, objScreenY);
						itemSprite.paint(screenGraphics);
						break;
					default:
						break;
					}//switch
				} //else
			} //if on screen
		} //for
		frontLayer.paint(screenGraphics);
		// farBlink runs 0,1,2,3,4,5,3,2,1,0,-1 and repeats, bobbing the button hints.
		int farBlink = blinkCounter;
		if(blinkCounter++>5)
		{
			farBlink=10-blinkCounter;
			if(blinkCounter>10)
				blinkCounter=0;
		}
		int yOffset;
		// button hints above the pending objects
		for(int iObject = objects.length-6;
		iObject>=0; iObject -= 6){
			// The type sets how far above the object its hint floats.
			yOffset=0;
			if(objects[iObject+3]>0) {
				objScreenX = objects[iObject]+TileLayer.scrollX;
				objScreenY = objects[iObject+1]+TileLayer.scrollY;
				// Same early stop as the object loop above.
				if(objScreenX<-50) break;   
				if(objScreenX <= screenWidth){
					switch(objects[iObject+2]) {
					case 1:
						yOffset=16;
						break;
					case 2:
						yOffset=-6;
						break;
					case 6:
						yOffset=32;
						break;          
					case 10:
						yOffset=16;
						break;
					default:
						break;
					}
					// A hint shows for waiting objects with a button; type 1 only while a key is
					// held.
					if(objects[iObject+3]==1&&
					   (   objects[iObject+4]>0)&&
					   (objects[iObject+2]!=1||keys>0)
					   ){
						itemSprite.setFrameIndex(24+objects[iObject+4]);
						// Hints never go above y 32, so they stay below the HUD strip.
						if((objScreenY=objScreenY-26-farBlink-yOffset)<32)objScreenY=32;
						itemSprite.setPosition(objScreenX, objScreenY);
						itemSprite.paint(screenGraphics);
					} //if
					
				}
			}
			
		} //for
		screenGraphics.drawImage(hudBuffer, 0, 0, 0);
		smallFont.draw(screenGraphics,temperatureText, temperatureX,10,temperatureTextWidth,smallLineHeight,Graphics.RIGHT);
		
		// A lead above 32 px draws a bar of distance/32 px on screens below 140 px wide and
		// distance/16 otherwise, capped at width minus 110; distance 800 on a 176-px screen gives
		// 50.
		if((distance=(cowX-docX-12))>32) {
			int r;
			
			if(screenWidth<140)
				r=(distance>>5);
			else
				r=(distance>>4);
			
			if(r>(screenWidth-110)) r=(screenWidth-110);
			
			screenGraphics.setColor(100,255,100);
			screenGraphics.fillRect(18,10,r,3);
			
			screenGraphics.setColor(255,255,255);
			screenGraphics.drawLine(18,13,r+17,13);
			
			screenGraphics.setColor(60,200,0);
			screenGraphics.fillRect(18,14,r,5);
			
			screenGraphics.setColor(0,140,0);
			screenGraphics.fillRect(18,19,r,4);
			
		}  //if painting
		else if(docDelay==0&&distance<=0){
			// A doc that has started and reached the cow ends the game with page 9.
			resetPending = true;
			textPage = 9;
			textOffset=0;
			gameState = CONFIRM_STATE;
			textNext = drawTextPage(textPage);
		}
		screenGraphics.setColor(80, 50, 0);
		screenGraphics.fillRect(0, screenHeight-20, screenWidth, 32);
	} //drawGame
	
	/**
	 * Draws the opening sound question, reloading the logo if it was dropped.
	 */
	private final void
	drawSoundPrompt() {
		screenGraphics.setColor(5,96,5);
		screenGraphics.fillRect(0,0,screenWidth,screenHeight);
		try{
			if(logoImage==null)logoImage=Image.createImage("/logo.png");
			screenGraphics.drawImage(logoImage, (screenWidth>>1)-62,40,0);
			
			String question = "SOUND?";
			mediumFont.draw(screenGraphics, question, centerX-(mediumFont.stringWidth(question)>>1), screenHeight-60, mediumFont.stringWidth(question), mediumLineHeight, Graphics.RIGHT);
			String answer = "lNO  YESr";
			smallFont.draw(screenGraphics, answer, centerX-(smallFont.stringWidth(answer)>>1),screenHeight-20, smallFont.stringWidth(answer), smallLineHeight, Graphics.RIGHT);
			
		}catch(Exception e){}
	}
	
	/**
	 * Adds value tenths of a degree, floored at 36.0, and rebuilds the shown text in the chosen
	 * unit.
	 */
	private static void
	updateTemperature(int value) {
		if((temperature+=value) <360) temperature = 360;
		int shownValue = temperature;
		if(useFahrenheit)
			shownValue = (temperature*9)/5+320;
		
		// With Fahrenheit, 372 becomes 372*9/5+320 = 989 and shows as "98.9"; with Celsius it
		// shows "37.2".
		temperatureText = ((shownValue)/10)+"."+((shownValue)%10);
		temperatureTextWidth = smallFont.stringWidth(temperatureText);
	} 
	/**
	 * Draws up to five online entries read from ScoreSubmitter.message.
	 */
	private void
	drawOnlineScores() {
		
		drawBackground();
		tempText = "ONLINE COWS";
		largeFont.draw(screenGraphics, tempText, screenWidth-largeFont.stringWidth(tempText)>>1, 0,largeFont.stringWidth(tempText),largeLineHeight, Graphics.RIGHT);
		if(screenHeight>128){
			String back="lBACK";
			smallFont.draw(screenGraphics,back,screenWidth-smallFont.stringWidth(back)>>1,screenHeight-smallLineHeight,smallFont.stringWidth(back),smallLineHeight,Graphics.RIGHT);
		}
		
		int
		offsetY=largeLineHeight+20;
		try {
			int a=0;
			int b;
			// Reads alternating score and name fields separated by ';': score from a up to b, name
			// up to the next separator; it stops when no separator follows, and any exception just
			// ends the list.
			b = ScoreSubmitter.message.indexOf(";",a);
			for(int i = 0; i < 5; i++) {
				highscoreScore = ScoreSubmitter.message.substring(a, b);
				a = ScoreSubmitter.message.indexOf(";",b+1);
				highscoreName = ScoreSubmitter.message.substring(b+1, a);
				b = ScoreSubmitter.message.indexOf(";",a+1);
				a=a+1;
				highscoreName=highscoreName.toUpperCase();
				smallFont.draw(screenGraphics,highscoreName,1,offsetY + (i * largeLineHeight ),smallFont.stringWidth(highscoreName),smallLineHeight,Graphics.RIGHT);
				smallFont.draw(screenGraphics,highscoreScore,screenWidth-smallFont.stringWidth(highscoreScore),offsetY+ (i * largeLineHeight) ,smallFont.stringWidth(highscoreScore),smallLineHeight,Graphics.RIGHT);
				if (b < 0)
					break;
			} //for
		} //try
		catch(Exception ex) {
		} 
		
	} //drawOnlineScores
	/**
	 * Draws the name with the caret character large, surrounded by small neighbours from the
	 * alphabet.
	 */
	private void
	drawNameEntry() {
		logoOffset=2;
		drawBackground();
		tempText="YOUR NAME";
		mediumFont.draw(screenGraphics, tempText, (screenWidth-mediumFont.stringWidth(tempText))>>1,0,mediumFont.stringWidth(tempText),mediumLineHeight, Graphics.RIGHT);
		tempText="SCORE ";
		tempText+=buildScoreText();
		smallFont.draw(screenGraphics, tempText,screenWidth-smallFont.stringWidth(tempText)>>1,(centerX)-(smallLineHeight<<1)-30,smallFont.stringWidth(tempText),smallLineHeight,Graphics.RIGHT);
		char[] array = playerName.toString().toCharArray();
		for(int iCharacter = 0;
		iCharacter<array.length;
		iCharacter++) {
			String s = String.valueOf(array[iCharacter]);
			// '_' comes from prevChar on unknown characters and is shown as a space.
			if(s.equals("_")) s = " ";
			if(iCharacter == caretIndex) {
				largeFont.draw(screenGraphics, s, 20+iCharacter*15, screenHeight/2,largeFont.stringWidth(s),largeLineHeight,Graphics.RIGHT);
				
				// Four steps back then three forward draw the three characters before the current
				// one above-left; one skip past it then draws the three after it above-right.
				char ch = prevChar(array[iCharacter]);
				ch = prevChar(ch);
				ch = prevChar(ch);
				ch = prevChar(ch);
				for(int offset = 0; offset<3; offset++) {
					ch = nextChar(ch);
					s = String.valueOf(ch);
					
					smallFont.draw(screenGraphics, s, -9+iCharacter*15 + offset*10, screenHeight/2-smallLineHeight-(3-3*offset),smallFont.stringWidth(s),smallFont.getHeight(),Graphics.RIGHT);
				}
				ch = nextChar(ch);
				for(int offset = 1; offset<4; offset++) {
					ch = nextChar(ch);
					s = String.valueOf(ch);
					smallFont.draw(screenGraphics, s, 20+iCharacter*15 + offset*10, screenHeight/2-smallLineHeight-(-2+offset)*3,smallFont.stringWidth(s),smallFont.getHeight(),Graphics.RIGHT);
				}
				
			}  //if at pos
			
			else
			{mediumFont.draw(screenGraphics, s, 20+iCharacter*14, screenHeight/2,largeFont.stringWidth(s),mediumLineHeight,Graphics.RIGHT);}
			
		}  //for
		String finishChar = "cFINISH";
		smallFont.draw(screenGraphics, finishChar, (screenWidth-smallFont.stringWidth(finishChar))>>1, bottomY,smallFont.stringWidth(finishChar),smallLineHeight,Graphics.RIGHT);
	}  //drawNameEntry
	
	/**
	 * Draws a text page into mapBuffer over a sky gradient, word by word from textOffset, and
	 * returns where the next page starts, or -1 when the message is done.
	 */
	private static int
	drawTextPage(int message) {
		int
		n=0;
		bufferGraphics = mapBuffer.getGraphics();
		
		int r,g,b, cut;
		cut = 99;
		int k = (screenHeight>>4)+1;
		while(--k >= -7) {
			r = skyGradient[cut*3];
			g = skyGradient[cut*3+1];
			b = skyGradient[cut*3+2];
			bufferGraphics.setColor(r, g,b);
			bufferGraphics.fillRect(0, k<<4,screenWidth,16);
			cut-=3;
			if(cut<0)cut=0;
		}
		
		String s;
		boolean done = false;
		boolean emph = false;
		int x = textLeft;
		int top, y;
		int lastIndex = MessageText.messages[message].length()-1;
		char[] buffer = new char[32];
		int start, end;
		// A page that starts right after a '%' draws its first word in the medium font.
		start = end= textOffset;
		
		if(end-1>0 && MessageText.messages[message].charAt(end-1)=='%')
		{
			emph=true;
		}
		// "#0" shows the doc, "#1" the cow with an item, other digits the cow
		if(MessageText.messages[message].charAt(0)=='#') {
			// The second character picks the portrait; text then starts below it, and on the first
			// page the first three characters are skipped.
			switch(MessageText.messages[message].charAt(1)-'0') {
			case 0:
				docSprite.setFrameIndex(0);
				docSprite.setPosition(textLeft,textTop);
				docSprite.paint(bufferGraphics);
				break;
			case 1:
				itemSprite.setPosition(textLeft+12,textTop-6);
				itemSprite.setFrameIndex(1);
				itemSprite.paint(bufferGraphics);
				// falls through
			default:
				cowSprite.setFrameIndex(0);
				cowSprite.setPosition(textLeft,textTop);
				cowSprite.paint(bufferGraphics);
				break;
			} //switch
			if(end==0){end+=3;start+=3;}
			top = textTop+38;
		} //if
		else {
			top = textTop;
		}
		
		// Text stops 30 px above the screen bottom.
		int lowerBound = (screenHeight)-(top+30);
		y = top;
		while(!done) {
			while(end<lastIndex &&
					MessageText.messages[message].charAt(end) != ' ' &&
					MessageText.messages[message].charAt(end) != ';' &&
					MessageText.messages[message].charAt(end) != '%'
			)
				end++;
			// Collects one word up to a space, ';' or '%', keeping a trailing space so widths
			// include it.
			if(
					(MessageText.messages[message].charAt(end) != ';')&&
					(MessageText.messages[message].charAt(end) != '%')
					&& end <= lastIndex)
				end++;
			MessageText.messages[message].getChars(start, end, buffer, 0);  
			// A word starting with '#' draws the icon its digit selects and advances 18 px.
			if(
					buffer[0] == '#'
			)
			{
				
				int iconId = buffer[1] - '0';
				itemSprite.setSequence(textIcons);
				itemSprite.setFrameIndex(iconId);
				itemSprite.setPosition(x, y-2);
				itemSprite.paint(bufferGraphics);
				x += 18;
			} else {
				s = new String(buffer,0,end-start);
				if(x+smallFont.stringWidth(s) > ((screenWidth)-textLeft)) {
					y+=14;
					x = textLeft;
					if(n==0)
					{
						n=start;
					}
					
				} //if
				if((y+smallFont.getHeight())>top+lowerBound) {
					end = start-1;
					done = true;
				} else {
					if(emph)
					{
						mediumFont.draw(bufferGraphics, s, x,y,mediumFont.stringWidth(s),mediumLineHeight,Graphics.RIGHT);
						emph=false;
					}else{
						smallFont.draw(bufferGraphics, s, x,y,smallFont.stringWidth(s),smallLineHeight,Graphics.RIGHT);
					}
					x+=smallFont.stringWidth(s);
				}
				
			}
			// ';' forces a line break, and if nothing was recorded yet its position becomes the
			// next start.
			if((end<lastIndex)&&(MessageText.messages[message].charAt(end)==';'))
			{
				x=textLeft;
				y+=14;
				if(end<lastIndex)	end++;
				if(n==0)
				{
					n=end;
				}               
			}
			// '%' ends the page and sets the next start right after it, so the next page shows
			// emphasised text.
			if((end<lastIndex)&&(MessageText.messages[message].charAt(end)=='%'))
			{       
				
				if(end<lastIndex)	end++;
				n=end;
				done=true;
			}if((y+smallFont.getHeight()>top+lowerBound)||end>=lastIndex) {
				done = true;
			}
			start = end;
		}


		// With the message done it offers "cOK" and returns -1; otherwise "dMORE" and the recorded
		// start, which is the second line unless '%' ended the page, so each press of down moves
		// one line.
		if(end>=lastIndex) {
			textWidth = smallFont.stringWidth("cOK");
			smallFont.draw(bufferGraphics, "cOK",(screenWidth-smallFont.stringWidth("cOK"))>>1, bottomY,textWidth, smallLineHeight,Graphics.RIGHT);            
			bufferGraphics = null;
			return -1;   
		} //if
		textWidth = smallFont.stringWidth("dMORE");
		smallFont.draw(bufferGraphics, "dMORE",(screenWidth-smallFont.stringWidth("dMORE"))>>1, bottomY,textWidth, smallLineHeight,Graphics.RIGHT);
		bufferGraphics = null;                        
		return n;  
	} //drawTextPage()
	/**
	 * Draws one story speech box into mapBuffer over the world, 50 px tall from boxTop, with a
	 * pointer to the speaker, and returns the next start like drawTextPage.
	 */
	private static int
	drawTextBox(int message) {
		int
		n=0;
		bufferGraphics = mapBuffer.getGraphics();
		
		bufferGraphics.setColor(0,0,0);
		boxTop = 20;
		if(screenHeight>240)boxTop=60;
		boxLeft=30;
		// Blacks out the area the previous call's text covered, using the extent left in maxTextX
		// and cursorY.
		bufferGraphics.fillRect(boxLeft,boxTop,maxTextX-boxLeft,cursorY-boxTop);
		cursorX = boxLeft;
		maxTextX = 0;
		cursorY = boxTop;
		
		String s;
		boolean done = false;
		int lastIndex = MessageText.messages[message].length()-1;
		char[] buffer = new char[32];
		int start, end;
		start = end= textOffset;
		
		while(!done) {
			while(end<lastIndex &&
					MessageText.messages[message].charAt(end) != ' ' &&
					MessageText.messages[message].charAt(end) != ';' &&
					MessageText.messages[message].charAt(end) != '%'
			)
				end++;
			if(
					(MessageText.messages[message].charAt(end) != ';')&&
					(MessageText.messages[message].charAt(end) != '%')
					&& end <= lastIndex)
				end++;
			MessageText.messages[message].getChars(start, end, buffer, 0);  
			if(
					buffer[0] != '#'
			)
			{
				s = new String(buffer,0,end-start);
				// Wraps 10 px before the right edge, recording the widest line in maxTextX for the
				// black fill and the underline.
				if(cursorX+smallFont.stringWidth(s) > (screenWidth-10)) {
					cursorY+=14;
					if(cursorX > maxTextX )maxTextX=cursorX;
					cursorX=boxLeft;
					if(n==0)
					{
						n=start;
					}
				}
				if(cursorY+smallFont.getHeight() <= boxTop+50) {
					smallFont.draw(bufferGraphics, s, cursorX,cursorY,smallFont.stringWidth(s),smallLineHeight,Graphics.RIGHT);
					cursorX+=smallFont.stringWidth(s);
					if(cursorX > maxTextX )maxTextX=cursorX;
				} else {
					end = start-1;
					done = true;
				}
				
			}
			if((end<lastIndex)&&(MessageText.messages[message].charAt(end)==';'))
			{
				if(cursorX > maxTextX )maxTextX=cursorX;
				cursorX=boxLeft;
				cursorY+=14;
				if(end<lastIndex)	end++;
				if(n==0)
				{
					n=end;
				}               
			}
			if((end<lastIndex)&&(MessageText.messages[message].charAt(end)=='%'))
			{       
				
				if(end<lastIndex)	end++;
				n=end;
				done=true;
			}if((cursorY+smallFont.getHeight()>boxTop+50)||end>=lastIndex) {
				done = true;
			}
			start = end;
		}
		// Draws the underline 12 px below the last line; the pointer lines run from its middle to
		// the cow for "#1" or to the doc otherwise.
		cursorY+=12;
		bufferGraphics.setColor(100,100,100);
		bufferGraphics.drawLine(boxLeft,cursorY,maxTextX-1,cursorY);
		// speech pointer to the cow ("#1") or to the doc
		if(MessageText.messages[message].charAt(0)=='#') {
			int mode = MessageText.messages[message].charAt(1)-'0';
			if(mode==1){
				
				bufferGraphics.drawLine(screenWidth>>1,cursorY,cowX-cameraX+22,cowY-cameraY-5);
				bufferGraphics.drawLine((screenWidth>>1)+10,cursorY,cowX-cameraX+22,cowY-cameraY-5);
			}
			else
			{
				bufferGraphics.drawLine(screenWidth>>1,cursorY,docX-cameraX+18,docY-cameraY-12);
				bufferGraphics.drawLine((screenWidth>>1)-10,cursorY,docX-cameraX+18,docY-cameraY-12);
			}
			if(end==0){end+=3;}
			boxTop = textTop+38;
		} //if
		else {
			boxTop=textTop;
		}
		if(end>=lastIndex) {
			textWidth = smallFont.stringWidth("cOK");
			smallFont.draw(bufferGraphics, "cOK", 5, bottomY,textWidth, smallLineHeight,Graphics.RIGHT);            
			return -1;   
		} //if
		textWidth = smallFont.stringWidth("dMORE");
		smallFont.draw(bufferGraphics, "dMORE", 5, bottomY,textWidth, smallLineHeight,Graphics.RIGHT);
		return n;  
	} //drawTextBox()
	
	/**
	 * Draws the current menu page: the selected item in the large font, others with ids in
	 * menuPage to menuPage+8 in the medium font, counting them into visibleItemCount for
	 * handleMenu.
	 */
	private final void
	drawLevelMenu() {
		drawBackground();
		screenGraphics.drawImage(bannerImage,(screenWidth>>1)-(bannerImage.getWidth()>>1),10,0);
		visibleItemCount=0;
		for(int iItem = 0; iItem<menuLabels.length; iItem++) {
			if(menuIds[iItem]==menuSelection+1) {
				
				largeFont.draw(screenGraphics, menuLabels[iItem], screenWidth-largeFont.stringWidth(menuLabels[iItem])>>1,menuStartY + (visibleItemCount*largeLineHeight) + menuSpacing,largeFont.stringWidth(menuLabels[iItem]),largeLineHeight,Graphics.RIGHT);
				visibleItemCount++;
			}
			else if(menuIds[iItem]<menuPage+9&&menuIds[iItem]>=menuPage)
			{
				mediumFont.draw(screenGraphics, menuLabels[iItem], (screenWidth-mediumFont.stringWidth(menuLabels[iItem])) / 2,menuStartY + (visibleItemCount * largeLineHeight) + menuSpacing,mediumFont.stringWidth(menuLabels[iItem]),mediumFont.getHeight(),Graphics.RIGHT);
				visibleItemCount++;
			}
			
			
		}
		// Submenus offer "lBACK", the top page "cOK", on screens taller than 128 px.
		if(screenHeight>128)
		{
			if(menuPage>=9)
			{
				String back="lBACK";
				smallFont.draw(screenGraphics, back, screenWidth-smallFont.stringWidth(back)>>1, bottomY, smallFont.stringWidth(back),smallLineHeight,  Graphics.RIGHT);
			}
			else
			{
				String ok="cOK";
				smallFont.draw(screenGraphics, ok, screenWidth-smallFont.stringWidth(ok)>>1, bottomY, smallFont.stringWidth(ok),smallLineHeight,  Graphics.RIGHT);
			}
		}
		
		
	} //drawLevelMenu()
	
	/**
	 * Pins logoOffset to 0 so the background logo stays at rest behind the about text.
	 */
	private final void
	drawSplash() {
		logoOffset=0;
		drawBackground();
		screenGraphics.drawImage(bannerImage,(screenWidth>>1)-(bannerImage.getWidth()>>1),10,0);
		tempText="BY";
		largeFont.draw(screenGraphics, tempText,centerX-(largeFont.stringWidth(tempText)>>1),(screenHeight>>1)-18,largeFont.stringWidth(tempText),largeLineHeight,Graphics.RIGHT);
		
		try{
			if(logoImage==null)logoImage=Image.createImage("/logo.png");
			screenGraphics.drawImage(logoImage, centerX-62, screenHeight>>1, 0);
		}catch(Exception e){
			tempText = "GAME STUDIO";
			largeFont.draw(screenGraphics,tempText, (screenWidth-largeFont.stringWidth(tempText))>>1,screenHeight>>1,largeFont.stringWidth(tempText),largeLineHeight,Graphics.RIGHT);
		}
	} 
	/**
	 * Shows the first three local scores; each is split into level and percentage as in
	 * computeScore, so 20050 shows "2 - 050%".
	 */
	private final void
	drawBestScores() {
		
		drawBackground();
		tempText = "BEST COWS";
		largeFont.draw(screenGraphics, tempText,screenWidth-largeFont.stringWidth(tempText) >>1, 0,largeFont.stringWidth(tempText),largeLineHeight, Graphics.RIGHT);
		
		String[] names = topNames;
		int
		totalHeight = (largeLineHeight*names.length<<1)+((names.length<<1)-2)*menuSpacing,
		offsetY=(getHeight()-totalHeight)/2+15;
		for(int i = 0; i < 3; i++) {
			largeFont.draw(screenGraphics,names[i],(screenWidth-mediumFont.stringWidth(names[i]))/2,offsetY+(i*largeLineHeight<<1),mediumFont.stringWidth(names[i]),largeLineHeight,Graphics.RIGHT);
			String level = (topScores[i]/10000) +" - ";// level
			int score = topScores[i] % 10000;// percentage
			if(score>100)score=100;
			String percentageStr = ""+(score);
			if(score<10)
				percentageStr="00"+score;
			else if(score<100)
				percentageStr="0"+score;
			level+=percentageStr+"%";
			smallFont.draw(screenGraphics,level,(screenWidth-smallFont.stringWidth(level))/2,offsetY+(i*largeLineHeight<<1)+largeLineHeight,smallFont.stringWidth(level),smallLineHeight,Graphics.RIGHT);
			
			
		} //for
		if(screenHeight>128){
			String back="lBACK";
			smallFont.draw(screenGraphics,back,screenWidth-smallFont.stringWidth(back)>>1,bottomY,smallFont.stringWidth(back),smallLineHeight,Graphics.RIGHT);
			
		}
		
	} //drawBestScores
}
