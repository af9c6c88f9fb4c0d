/*
 * Drives a game's front end: a centred scrolling main menu with a letter-by-letter highlight
 * sweep, scrollable text pages, a sound toggle list, timed save and load notices and a loading
 * bar. paint draws all of these from fields that keyPressed and update change. The constructor
 * reads a text table from the language.dat resource and restores settings and three save slots
 * from a record store, which openStore seeds with default records the first time. FIRE on a menu
 * row stores that row's menu position in currentState, which then selects what paint draws and
 * what update animates; while a popup is open, it takes the keys, updates and drawing instead.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameScreen {

    private GameCanvas canvas;
    final int bufferSize = 512;
    /**
     * Number of leading language lines used as main menu labels and the length of itemEnabled;
     * menu positions in this list double as state numbers.
     */
    int menuCount = 11;

    String text;
    String  strings[];
    String menuItems[];
    /**
     * One flag per menu label; only true entries are laid out as rows. layoutOptions overwrites
     * entry 4 with gameSaved, a save-game FIRE clears entry 3, and resetGame clears entry 0.
     */
    boolean itemEnabled[] = {true, true, false, false, false, false, true, false, true, true, true};
    int indices[];

    /**
     * Characters of each visible menu row in menu order, rebuilt by layoutOptions; its length is
     * the row count for cursor wrap-around on the menu.
     */
    private char itemChars[][];
    /**
     * At most this many menu rows are shown at once; longer menus scroll one row at a time.
     */
    final int rowLimit = 6;
    int visibleCount;
    /**
     * Index of the first menu row drawn; drawTyping draws rows scrollIndex up to scrollIndex +
     * visibleCount - 1.
     */
    int scrollIndex = 0;

    String message = "";
    String helpText = "";
    String saveMessage = "";
    String loadMessage = "";
    String footer = "";
    String playerPrefix = "";
    String subItems[];
    String soundOptions[];

    /**
     * Offsets into strings: 11 to 13 are the three sound labels, 14 to 16 the statistics captions,
     * 27 to 29 the canvas menu labels and 30 onward the help text, while 17 to 20 are read
     * directly in the constructor.
     */
    final int soundOptionsStart = 11;
    final int slotInfoStart = 14;
    final int helpStart = 30;
    final int menuLabelsStart = 27;

    private boolean savedFlags[];
    /**
     * Sound settings in the order music, effects, vibration; the indexes line up with records 1 to
     * 3 and with the soundOptions rows.
     */
    private boolean toggles[];
    /**
     * The label String objects of the visible rows; findIndex matches them by reference against
     * menuItems to recover each row's menu position.
     */
    String itemIds[];

    final int columnCount = 3;
    final int columnGap = 3;
    final int columnWidth = 20;
    final int padding = 5;
    final int panelTop = 118;
    final int panelBottom = 109;
    final int panelLeft = 30;

    /**
     * Screen y of menu row 0; rows are drawn at scrollY + i * lineHeight, so scrolling shifts this
     * value by whole lines.
     */
    int scrollY;
    /**
     * Centred value of scrollY from layoutOptions, restored when the cursor wraps to the top.
     */
    int scrollOrigin;

    final int lineHeight;
    /**
     * Pitch of text page lines and option rows: small font height times 7/5, truncated, so a 12
     * pixel font gives 16.
     */
    final int lineSpacing;

    final int marginX = 5;
    final int marginTop = 31;
    final int itemSpacing = 4;
    final int iconSize = 8;
    final int panelRight = 113;

    /**
     * Range of the scroll thumb's top y; scrollFixed is kept between these values times 256.
     */
    final int scrollMin = 39;
    final int scrollMax = 97;
    final int scrollRange = 49;

    /**
     * Target y for the first line of a text page; DOWN lowers it by pageHeight, UP raises it, and
     * update walks scrollOffset toward it.
     */
    int scrollPos = marginTop;
    final int scrollLimit = 117;
    final int panelHeight = 74;
    int contentHeight = 0;
    /**
     * Maximum pixel width of a wrapped line in smallFont; wrapText extends a line only while it
     * stays narrower than this.
     */
    int wrapWidth = 102;

    final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    final int smallFontHeight;

    Image[] sprites = new Image[2];
    Image[] icons = new Image[2];

    int levels = 5;
    int cursorY;
    int cursor = 0;
    int selected = 0;
    int pendingAction = 0;
    int savedCursor = 0;
    /**
     * Active screen: 0 is the main menu, and other values are the menu positions chosen with FIRE,
     * so 3 shows the save notice, 4 the load notice, 5, 6 and 9 text pages, and 7 and 8 move a
     * list cursor.
     */
    int currentState = 0;
    final int maxState = 7;

    int xOffsets[];
    /**
     * Animation counters for the cursor row, each raised by fadeIncrement per drawTyping call and
     * rolled over at 100, so the sweep gains one character every five frames.
     */
    int fadeStep = 0;
    int stateTimer = 0;
    /**
     * Leading characters of the cursor row painted in the highlight colour (typeCount) and painted
     * back in the text colour (eraseCount); any key press restarts both at 1.
     */
    int typeCount = 1;
    int eraseCount = 1;

    boolean erasing = false;
    boolean scrollingDown = false;
    boolean scrollingUp = false;

    /**
     * Pixels the text moves per update call while a page scroll runs.
     */
    int scrollStep = 7;
    /**
     * Thumb movement per update in 1/256 pixel, chosen so the thumb crosses scrollRange over all
     * the pages.
     */
    int scrollVelocity;
    int scrollOffset = marginTop;
    int scrollRow;
    /**
     * Thumb position in 8.8 fixed point; scrollRow is its whole-pixel part, clamped to
     * scrollMin..scrollMax.
     */
    int scrollFixed;
    // extra width of the text panel clip
    int clipExtraWidth;
    int scrollPage = 0;
    // number of pages the wrapped text can be scrolled by
    int lastPage = 0;
    /**
     * Pixels that one UP or DOWN press scrolls a text page.
     */
    final int pageHeight = 54;
    int typeTimer = 0;
    final int fadeIncrement = 20;

    int itemCount;
    Tokenizer tokenizer;
    Vector wrappedLines;
    /**
     * When set, paint shows only the loading percentage and bar, taking priority over the menu and
     * panels.
     */
    boolean loadingScreenShown = false;
    int progress = 0;

    final int stateSound = 8;
    /**
     * Each state number equals the menu position of the row that selects it.
     */
    final int stateNewGame = 1;
    final int stateQuit = 2;
    final int stateSaveGame = 3;
    final int stateContinue = 4;
    final int stateStatistics = 5;

    String slotScoreTexts[];
    /**
     * Save slot in use, 0 to 2, read from record 4; it indexes the slot arrays.
     */
    int selectedSlot;
    int slotLevels[];
    int slotLives[];
    long slotScores[];

    String lastText = "";
    String lastValue = "";
    boolean gameSaved = false;
    /**
     * Countdown for the save notice: update subtracts 2 per call, so the notice lasts 40 updates.
     */
    int timer = 80;

    boolean resumed = false;

    boolean musicFlag;
    boolean sfxFlag;
    boolean vibeFlag;

    int textRed = 238;
    int textGreen = 145;
    int textBlue = 125;
    int highlightRed  = 255;
    int highlightGreen = 200;
    int highlightBlue  = 110;
    /**
     * Per-channel step from the text colour to the highlight colour in 8.8 fixed point, one fifth
     * of the gap; subtraction binds tighter than the shift. For red, (255 - 238) << 8 = 4352, / 5
     * = 870, and five steps give 4350 >> 8 = 16, reaching 254.
     */
    int fadeRed = (highlightRed - textRed << 8) / 5;
    int fadeGreen = (highlightGreen - textGreen << 8) / 5;
    int fadeBlue = (highlightBlue - textBlue << 8) / 5;

    private InputStreamReader reader;
    private InputStream stream;
    OptionsMenu popup;

    /**
     * Either popupClosed or popupOpen; while open, keys, updates and painting go to popup.
     */
    int popupState;
    final int popupClosed = 0;
    final int popupOpen = 1;

    boolean selectedFlags[] = new boolean[500];

    String credits = "Game Designer:\n" + "   Alan Marsh\n\n" + "Project Manager:\n" + "   Brenda Holt\n\n" + "Art Director:\n" + "   Colin Reyes\n\n" + "Programmers:\n" + "   Dana Whitfield\n\n" + "   Evan Brooks\n\n" + "Artists:\n" + "   Fiona Grant\n" + "Musician:\n" + "   Gavin Lowe\n";

    private RecordStore recordStore = null;
    /**
     * Record ids as openStore creates them, in creation order starting at 1: 1 to 3 hold the sound
     * flags, 4 the slot digit, 5 to 13 three records per save slot (level digit, lives digit,
     * score text), 14 the saved flag and 15 a text record.
     */
    private final int recordMusic = 1;
    private final int recordEffects = 2;
    private final int recordVibration = 3;
    private final int recordSlot = 4; // selected save slot
    final int recordSlotsStart = 5;
    private final int recordGameSaved = 14;
    private final int recordIndexG = 15;

    /**
     * Loads texts, settings and save slots, then builds the menu; each store read sits in its own
     * try, so a failed read leaves that value at its default and the rest still loads.
     */
    GameScreen(GameCanvas mainCanvas) {

        this.canvas = mainCanvas;
        savedFlags = new boolean[3];
        slotScoreTexts = new String[3];
        slotScores = new long[3];
        slotLevels = new int[3];
        slotLives = new int[3];
        toggles = new boolean[3];

        smallFontHeight = smallFont.getHeight();
        lineHeight = plainFont.getHeight() - 1;
        lineSpacing = smallFont.getHeight() * 7 / 5;

        // language.dat holds one string per line, and each line's index gives its role, as the
        // offset fields show.
        stream = getClass().getResourceAsStream("language.dat");
        reader = new InputStreamReader(stream);

        text = readStream(stream);

        Tokenizer lines = new Tokenizer(text, '\n');
        int count = lines.countTokens();
        strings = new String[count];

        int i = 0;
        for (; i < count; i++) {
            strings[i] = lines.nextToken();
        }

        menuItems = new String[menuCount];
        indices  = new int[menuCount];

        // The first menuCount lines become menu labels; menuItems shares these String objects,
        // which the reference match in findIndex depends on.
        for (i = 0; i < menuCount; i++) {
            indices[i] = i;
            menuItems[i] = strings[i];
        }

        soundOptions = new String[3];
        for (i = 0; i < 3; i++) {
            soundOptions[i] = strings[soundOptionsStart + i];
        }
        // Every line from helpStart onward is joined back with newlines so that wrapText can
        // rewrap it for the help page.
        for (i = helpStart; i < count; i++) {
            helpText += strings[i] + "\n";
        }
        subItems = new String[3];
        saveMessage = strings[17];
        loadMessage = strings[18];
        footer = strings[19];
        playerPrefix = strings[20];
        mainCanvas.menuLabels = new String[3];

        for (i = 0; i < 3; i++) {
            mainCanvas.menuLabels[i] = strings[i + menuLabelsStart];
        }

        // Records 1 to 3 hold the music, effects and vibration flags in that order; a failed read
        // leaves the flag false.
        for (i = 1; i <= 3; i++) {
            try {
                toggles[i - 1] = readFlag(i);
            } catch (Exception e) {
            }
        }

        musicFlag = toggles[0];
        sfxFlag = toggles[1];
        vibeFlag = toggles[2];

        Sound.applyFlags(musicFlag, sfxFlag, vibeFlag);

        // A failed read skips the rest of this block, leaving gameSaved false or selectedSlot at
        // 0.
        try {
            gameSaved = readBool(recordGameSaved);

            selectedSlot = readSlot();
            savedFlags[selectedSlot] = true;
            mainCanvas.activeSlot = selectedSlot;
        } catch (Exception e) {
        }

        // Slot i occupies offsets 3i to 3i+2 past recordSlotsStart, so slot 1 uses records 8, 9
        // and 10 for level, lives and score. A score that does not parse keeps slotScores at 0,
        // but the text still reaches the statistics page.
        for (i = 0; i < 3; i++) {
            try {
                slotLevels[i] = readDigit(3 * i);            // slot level
                slotLives[i] = readDigit(3 * i + 1);        // slot lives
                slotScoreTexts[i] = readText(3 * i + 2);    // slot score
                try {
                    slotScores[i] = Integer.parseInt(slotScoreTexts[i]);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }

        layoutOptions(menuItems, itemEnabled, mainCanvas.screenHeight);

        // The popup is built and then dropped; popupState stays closed, and FIRE on menu position
        // 0 creates a fresh one.
        popup = new OptionsMenu(mainCanvas, "012");
        resetGame();
        popup = null;
        System.gc();
    }


    /**
     * Maps a visible row's label to its position in menuItems by reference comparison; both
     * branches return that position, so with entry 0 disabled, row 0 maps to position 1. The loop
     * has no bound, so name must be one of the menuItems objects.
     */
    int findIndex(String name, int defaultVal) {
        for (int i = 0; ; i++) {

            if (name == menuItems[i]) {
                if (i != defaultVal) {
                    return i;
                } else {
                    return defaultVal;
                }
            }
        }
    }

    /**
     * Rebuilds the menu rows from itemEnabled, centring each across the screen width, and restarts
     * the highlight sweep and loading state; it runs after a menu entry is enabled or disabled.
     */
    void reset() {
        itemChars = null;
        layoutOptions(menuItems, itemEnabled, canvas.screenWidth);
        eraseCount = 1;
        typeCount = 1;
        erasing = false;
        loadingScreenShown = false;
        stateTimer = 0;
        fadeStep = 0;
        progress = 0;
    }

    void setProgress(int value) {
        progress = value;
        // Calling serviceRepaints after repaint makes paint run at once, so the bar advances while
        // the caller is still busy loading.
        canvas.repaint(0, 0, canvas.screenWidth, canvas.screenHeight);
        canvas.serviceRepaints();
    }

    /**
     * The background bands and title are drawn every frame; after them, one of the loading bar,
     * the menu, a panel or the popup is drawn, in that priority.
     */
    public void paint(Graphics g) {
        g.setFont(plainFont);
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.setColor(0xFFF97E);
        // Three horizontal bands, each starting at its third of the height and overdrawn below by
        // the next, then a rounded light panel inset by 5 pixels.
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight / 3);
        g.setColor(0xFFC86E);
        g.fillRect(0, canvas.screenHeight / 3, canvas.screenWidth, canvas.screenHeight * 2 / 3);
        g.setColor(0xEE917D);
        g.fillRect(0, canvas.screenHeight * 2 / 3, canvas.screenWidth, canvas.screenHeight);
        g.setColor(0xFFEBC1);
        g.fillRoundRect(5, 5, canvas.screenWidth - 10, canvas.screenHeight - 10, 15, 15);
        g.setColor(0x000000);
        g.setFont(smallFont);
        g.drawString("Baby", canvas.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xEE0000);
        g.setFont(plainFont);

        // outline of the title, drawn one pixel around the final position
        for (int k = -1; k <= 1; k++) {
            for (int j = -1; j <= 1; j++) {
                g.drawString("Kangaroo", canvas.screenWidth / 2 + k, 12 + j, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.setColor(0xFFFFFF);
        g.drawString("Kangaroo", canvas.screenWidth / 2, 12, Graphics.TOP | Graphics.HCENTER);

        if (popupState == popupClosed) {
            if (loadingScreenShown) {
                g.setColor(textRed, textGreen, textBlue);
                g.drawString("Loading...", 2, 60, Graphics.TOP | Graphics.LEFT);
                // Progress is a percentage with one dot per full 10 percent, so 45 draws 4 dots.
                g.drawString(" " + progress + " %", 80, 60, Graphics.TOP | Graphics.LEFT);
                drawDots(10, 76, progress / 10, g);
                return;
            }
            if (currentState == 0) {
                drawTyping(g, itemChars, xOffsets);
                return;
            }
            drawPanel(g, currentState);
            return;
        }

        if (popupState == popupOpen) {
            g.setFont(smallFont);
            g.setColor(textRed, textGreen, textBlue);
            popup.paint(g);
        }

    }

    /**
     * Runs once per tick: it updates the popup, tracks the cursor row's y, steps a running page
     * scroll and counts down the save notice.
     */
    public void update() {

        if (popupState == popupOpen) {
            popup.update();
        }

        if (currentState == 0) {
            cursorY = scrollY + cursor * lineHeight;
        }

        // A running scroll moves the text scrollStep pixels and the thumb scrollVelocity/256
        // pixels per call. It stops on the first step that reaches or passes scrollPos, which
        // takes eight steps for one page of 54.
        if (currentState == stateStatistics || currentState == 6 || currentState == 9) {
            if (scrollOffset > scrollPos && scrollingDown) {
                // If the page count has run past lastPage and the text lies entirely above the
                // panel, the scroll stops and the page number is pinned.
                if (scrollPage > lastPage && contentHeight + scrollPos < 0) {
                    scrollingDown = false;
                    scrollPage = lastPage;
                } else {
                    scrollOffset -= scrollStep;
                    scrollFixed += scrollVelocity;
                    // The thumb is clamped at scrollMax, and reaching that limit also ends the
                    // scroll.
                    if (scrollFixed >= scrollMax * 256) {
                        scrollFixed = scrollMax * 256;
                    }
                    scrollRow = scrollFixed / 256;
                    if (scrollRow >= scrollMax) {
                        scrollRow = scrollMax;
                    }
                    if (!(scrollOffset > scrollPos && scrollFixed < scrollMax * 256)) {
                        scrollingDown = false;
                    }
                }
            } else if (scrollOffset < scrollPos && scrollingUp) {
                if (scrollPage < 0) {
                    scrollingUp = false;
                    scrollPage = 0;
                } else {
                    scrollOffset += scrollStep;
                    scrollFixed -= scrollVelocity;
                    if (scrollFixed <= scrollMin * 256) {
                        scrollFixed = scrollMin * 256;
                    }
                    scrollRow = scrollFixed / 256;
                    if (scrollRow <= scrollMin) {
                        scrollRow = scrollMin;
                    }
                    if (scrollOffset >= scrollPos) {
                        scrollingUp = false;
                    }
                }
            }
        }

        // While timer counts down, the save notice shows; afterwards entry 3 is hidden, the menu
        // is rebuilt, state 0 returns, and timer goes back to 80 for the next save.
        if (currentState == stateSaveGame) {
            timer -= 2;
            if (timer <= 0) {
                itemEnabled[3] = false;
                reset();
                timer = 80;
                currentState = 0;
            }
        }

    }

    /**
     * Handles one key: the popup goes first, then UP and DOWN by state, FIRE to act on the menu or
     * a list, and key code -6 to return to the menu; each branch returns, so only one acts per
     * key.
     */
    public void keyPressed(int keyCode) {

        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; action then
            // stays 0, and only the key code test at the end can match.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            // unmapped key: no game action
        }

        if (popupState == popupOpen) {
            popup.keyPressed(keyCode);
            return;
        }

        // itemCount is the row count of the current list and drives cursor wrap-around.
        if (currentState == 0) {
            itemCount = itemChars.length;
        }

        if (currentState == 7) {
            itemCount = subItems.length;
        }

        if (currentState == stateSound) {
            itemCount = soundOptions.length;
        }

        // Any key restarts the highlight sweep on the cursor row from its first character.
        eraseCount = 1;
        typeCount = 1;
        erasing = false;

        if (action == Canvas.UP) {

            if (currentState == 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                }

                if (itemCount < visibleCount) {
                    return;
                }

                // Wrapping from the top to the last row jumps to the final window: with 8 rows and
                // 6 visible, scrollIndex becomes 2 and the rows move up two lines.
                if (cursor == itemCount - 1) {
                    scrollIndex = itemChars.length - visibleCount;
                    scrollY -= scrollIndex * lineHeight;
                }

                // Moving up within the top rows scrolls back one line while earlier rows are
                // hidden.
                if (cursor <= 5 && scrollIndex > 0) {
                    scrollIndex--;
                    scrollY += lineHeight;
                }
            }

            if (currentState == stateStatistics || currentState == 6 || currentState == 9) {
                // UP on a text page starts a scroll only when a previous page exists; raising
                // scrollPos sets the target that update moves toward.
                if (scrollPage <= 0) {
                    return;
                }
                scrollPos += pageHeight;
                scrollingUp = true;
                scrollingDown = false;
                scrollPage--;
            }

            if ((currentState == 7) || (currentState == stateSound)) {
                cursor--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                }
                selected = cursor;
            }
            return;
        }

        if (action == Canvas.DOWN) {
            if (currentState == 0) {
                cursor++;
                if (cursor >= itemCount) {
                    cursor = 0;
                }

                if (itemCount < visibleCount) {
                    return;
                }

                // Wrapping to row 0 restores the first window and the centred origin.
                if (cursor == 0) {
                    scrollIndex = 0;
                    scrollY = scrollOrigin;
                }

                // Past the middle of the window, the menu scrolls one line while rows remain
                // below: with 8 rows, moving to row 4 sets scrollIndex to 1 and row 5 sets it to
                // 2.
                if (cursor > visibleCount / 2 && itemChars.length - scrollIndex > visibleCount) {
                    scrollIndex++;
                    scrollY -= lineHeight;
                }
            }

            if (currentState == stateStatistics || currentState == 6 || currentState == 9) {
                if (scrollPage >= lastPage) {
                    return;
                }
                scrollPos -= pageHeight;
                scrollingDown = true;
                scrollingUp = false;
                scrollPage++;
            }

            if ((currentState == 7) || (currentState == stateSound)) {
                cursor++;
                if (cursor >= itemCount) {
                    cursor = 0;
                }
                selected = cursor;
            }
            return;
        }

        if (action == Canvas.FIRE) {
            if (currentState == 0) {

                // The cursor is kept so that key code -6 can return to the same row; findIndex
                // turns the row into its menu position, which is the action number.
                savedCursor = cursor;
                pendingAction = findIndex(itemIds[cursor], cursor);

                if (pendingAction == 0) {
                    // Position 0 opens the options popup, which then takes over keys and drawing.
                    popup = new OptionsMenu(canvas, "012");
                    popupState = popupOpen;
                    return;
                } else if (pendingAction == stateNewGame) {
                    // Settings are written before the game starts; a new game always uses slot 0
                    // and shows the loading screen.
                    saveSettings();
                    loadingScreenShown = true;

                    selectedSlot = 0;
                    canvas.activeSlot = 0;
                    popup = null;
                    canvas.startGame();
                    return;
                } else if (pendingAction == 10) {
                    // Resets the game data, then reaches the final else, which makes 10 the
                    // current state.
                    saveSettings();
                    canvas.gameData.reset();
                } else if (pendingAction == stateQuit) {
                    canvas.exitGame();
                    return;
                } else if (pendingAction == stateSaveGame) {
                    // Saving writes the saved flag, clears record 15 and stores the slot, ignoring
                    // store errors; entry 3 is then hidden, and the final else sets state 3 so
                    // that update shows the save notice.
                    gameSaved = true;
                    try {
                        writeFlag(recordGameSaved, gameSaved);
                        writeText(recordIndexG, "");
                        writeSlot(selectedSlot);
                    } catch (Exception e) {
                    }
                    itemEnabled[3] = false;
                    reset();
                } else if (pendingAction == stateContinue) {
                    // Continue reads the slot and record 15 back before starting the game; on a
                    // store error, the previous slot is kept.
                    resumed = true;
                    loadingScreenShown = true;

                    try {
                        selectedSlot = readSlot();
                        canvas.activeSlot = selectedSlot;

                        lastValue = readRecord(recordIndexG);
                    } catch (Exception e) {
                    }
                    canvas.startGame();
                    return;
                } else if (pendingAction == stateStatistics) {
                    message = strings[slotInfoStart] + slotLevels[selectedSlot] + "\n\n" + strings[slotInfoStart + 1] + slotLives[selectedSlot] + "\n\n" + strings[slotInfoStart + 2] + slotScoreTexts[selectedSlot];
                    wrapText(message);
                } else if (pendingAction == 6) {
                    wrapText(helpText);
                } else if (pendingAction == 9) {
                    wrapText(credits);
                }

                // Opens a text page: text starts at marginTop, the thumb at scrollMin, and
                // lastPage counts the further pages. With more than one page, a final remainder
                // under 25 pixels is dropped: contentHeight 170 gives 3 pages with 8 left over, so
                // lastPage becomes 2 and scrollVelocity = 7 * 49 * 256 / (54 * 2) = 813. With
                // lastPage 0, DOWN never scrolls.
                if (pendingAction == stateStatistics || pendingAction == 6 || pendingAction == 9) {
                    contentHeight = lineSpacing * wrappedLines.size();
                    scrollPos = marginTop;
                    scrollOffset = marginTop;
                    scrollRow = scrollMin;
                    scrollFixed = scrollMin * 256;
                    lastPage = contentHeight / pageHeight;
                    int remainder = contentHeight % pageHeight;
                    if (lastPage > 1) {
                        if (remainder < 25) {
                            lastPage--;
                        }
                        scrollVelocity = scrollStep * scrollRange * 256 / (pageHeight * lastPage);

                    }
                    if (lastPage == 1) {
                        scrollVelocity = scrollStep * scrollRange * 256 / pageHeight;
                    }
                    scrollPage = 0;
                    currentState = pendingAction;
                    return;
                } else {
                    // Other positions switch state with the list cursor at the top.
                    currentState = pendingAction;
                    cursor = 0;

                    return;
                }

            } else if (currentState == stateQuit) {
                canvas.exitGame();
                return;

            } else if (currentState == stateSound) {

                // FIRE on the sound list flips the flag under the cursor and applies all three;
                // saveSettings stores them when a new game starts or position 10 is chosen.
                selected = cursor;
                toggles[selected] = !toggles[selected];
                musicFlag = toggles[0];
                sfxFlag = toggles[1];
                vibeFlag = toggles[2];
                Sound.applyFlags(musicFlag, sfxFlag, vibeFlag);
                return;
            }
            return;
        }

        // Key code -6 leaves any state for the menu, restoring the earlier row and stopping a text
        // scroll.
        if (keyCode == -6) {
            currentState = 0;
            cursor = savedCursor;

            scrollingDown = false;
            scrollingUp = false;
            scrollPage = 0;

            scrollPos = marginTop;

        }
    }

    /**
     * Like reset but without rebuilding the menu, and it also puts the cursor on the first row.
     */
    public void resetState() {
        eraseCount = 1;
        typeCount = 1;
        erasing = false;

        stateTimer = 0;
        fadeStep = 0;
        progress = 0;
        loadingScreenShown = false;
        cursor = 0;
    }

    /**
     * Draws the visible menu rows and animates the cursor row. The row's first typeCount
     * characters are painted in the highlight colour, gaining one every five calls. Once typeCount
     * passes half the row, the first eraseCount characters are painted back in the text colour at
     * the same pace. When the erase covers the whole row, all counters return to their start and
     * the sweep repeats.
     */
    public void drawTyping(Graphics g, char items[][], int xOffsets[]) {
        g.setFont(plainFont);
        for (int i = scrollIndex; i < visibleCount + scrollIndex; i++) {
            if (i != cursor) {
                g.setColor(textRed, textGreen, textBlue);
                g.drawChars(items[i], 0, items[i].length, xOffsets[i], scrollY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The cursor row is drawn after the loop so that its layers land on top.
        int len = items[cursor].length;

        g.setColor(textRed, textGreen, textBlue);
        g.drawChars(items[cursor], 0, len, xOffsets[cursor], scrollY + cursor * lineHeight, Graphics.TOP | Graphics.LEFT);

        // The fade colour moves toward the highlight every fadeIncrement of stateTimer; the
        // highlight pass right after covers the same characters.
        g.setColor(textRed + (fadeRed * (stateTimer / fadeIncrement) >> 8), textGreen + (fadeGreen * (stateTimer / fadeIncrement) >> 8), textBlue + (fadeBlue * (stateTimer / fadeIncrement) >> 8));
        g.drawChars(items[cursor], 0, typeCount, xOffsets[cursor], scrollY + cursor * lineHeight, Graphics.TOP | Graphics.LEFT);

        g.setColor(highlightRed, highlightGreen, highlightBlue);
        g.drawChars(items[cursor], 0, typeCount, xOffsets[cursor], scrollY + cursor * lineHeight, Graphics.TOP | Graphics.LEFT);

        stateTimer += fadeIncrement;

        // Five calls of 20 reach 100, and then one more character joins the sweep; at full length,
        // stateTimer is held at 100.
        if (stateTimer >= 100) {
            if (typeCount < len) {
                typeCount++;
                // Erasing starts once more than half the row is highlighted, at 5 characters of an
                // 8-character label.
                if (typeCount > len / 2) {
                    erasing = true;
                }
                stateTimer = 0;
            } else {
                stateTimer = 100;
            }
        }

        if (erasing) {
            g.setColor(highlightRed - (fadeRed * (fadeStep / fadeIncrement) >> 8), highlightGreen - (fadeGreen * (fadeStep / fadeIncrement) >> 8), highlightBlue - (fadeBlue * (fadeStep / fadeIncrement) >> 8));
            g.drawChars(items[cursor], 0, eraseCount, xOffsets[cursor], scrollY + cursor * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.setColor(textRed, textGreen, textBlue);
            g.drawChars(items[cursor], 0, eraseCount, xOffsets[cursor], scrollY + cursor * lineHeight, Graphics.TOP | Graphics.LEFT);
            fadeStep += fadeIncrement;

            if (fadeStep >= 100) {
                if (eraseCount < len) {
                    eraseCount++;
                    fadeStep = 0;
                } else {
                    stateTimer = 0;
                    fadeStep = 0;
                    eraseCount = 1;
                    typeCount = 1;
                    erasing = false;
                }
            }
        }
    }

    /**
     * Draws the non-menu states inside a panel clipped to start at (5, 31) and 74 pixels tall;
     * states 10, 3 and 4 leave out the footer line.
     */
    void drawPanel(Graphics g, int state) {

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        if (state != 10 && state != stateSaveGame && state != stateContinue) {
            g.setColor(highlightRed, highlightGreen, highlightBlue);
            g.setFont(plainFont);
            g.drawString(footer, 9, 109, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(marginX, marginTop, panelRight + clipExtraWidth, panelHeight);
        g.setFont(smallFont);

        if (state == stateSound) {

            drawOptions(g, toggles, soundOptions, 1);

        }

        // Text pages draw every wrapped line offset by scrollOffset, and the clip hides lines
        // outside the panel.
        if (state == stateStatistics || state == 6 || state == 9) {

            g.setColor(textRed, textGreen, textBlue);
            for (int i = 0; i < wrappedLines.size(); i++) {
                g.drawString(wrappedLines.elementAt(i).toString(), 7, scrollOffset + lineSpacing * i, Graphics.TOP | Graphics.LEFT);
            }

            // The scroll bar lies right of the panel, so the clip is widened to 128 by 128 before
            // drawing the two arrows and the thumb at scrollRow.
            if (lastPage > 0) {
                g.setClip(0, 0, 128, 128);
                g.setColor(0x8E703D);
                dg.fillTriangle(117, 31, 113, 39, 121, 39, 0xFF8E703D);
                dg.fillTriangle(117, 107, 121, 99, 113, 99, 0xFF8E703D);
                g.fillArc(113, scrollRow + 1, 9, 9, 0, 360);
            }
            return;
        }

        // Save and load notices are centred horizontally at half the screen height.
        if (state == stateSaveGame) {

            int textW = smallFont.stringWidth(saveMessage);
            g.setColor(textRed, textGreen, textBlue);
            g.drawString(saveMessage, (canvas.screenWidth - textW) / 2, canvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
        }

        if (state == stateContinue) {
            int w = smallFont.stringWidth(loadMessage);
            g.setColor(textRed, textGreen, textBlue);
            g.drawString(loadMessage, (canvas.screenWidth - w) / 2, canvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws count rounded 8-pixel squares on a 9-pixel pitch, so 10 dots span 89 pixels.
     */
    public void drawDots(int x, int y, int count, Graphics g) {
        for (int i = 0; i < count; i++) {
            g.fillRoundRect(x + 9 * i, y, 8, 8, 3, 3);
        }
    }

    /**
     * Draws a labelled check box per row at x 100, crosses the boxes whose flag is set, and marks
     * the cursor row with a triangle. listType 0 writes the player prefix with a 1-based number
     * for each set flag on row 6, so later numbers overdraw earlier ones; listType 1 adds the
     * selected row's label with "on" when its flag is set.
     */
    public void drawOptions(Graphics g, boolean flags[], String labels[], int listType) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        int count = labels.length;

        g.setFont(smallFont);

        g.setColor(textRed, textGreen, textBlue);

        for (int i = 0; i < count; i++) {
            g.drawString(labels[i], 7, marginTop + i * lineSpacing, Graphics.TOP | Graphics.LEFT);
            g.drawRect(100, marginTop + lineSpacing * i, iconSize, iconSize);

            if (flags[i]) {
                if (listType == 0) {
                    g.drawString(playerPrefix + (i + 1), 7, marginTop + lineSpacing * 6, Graphics.TOP | Graphics.LEFT);
                }

                g.drawLine(100 + iconSize, marginTop + lineSpacing * i, 100, marginTop + lineSpacing * i + iconSize);
                g.drawLine(100, marginTop + lineSpacing * i, 100 + iconSize, marginTop + lineSpacing * i + iconSize);
            }
        }

        if (listType == 1 && flags[selected]) {
            g.drawString(labels[selected] + " on", 7, marginTop + lineSpacing * 4, Graphics.TOP | Graphics.LEFT);
        }

        // The pointer sits right of the clipped panel, so the clip is widened first.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x8E703D);
        dg.fillTriangle(114, marginTop + lineSpacing * cursor + 4, 122, marginTop + lineSpacing * cursor, 122, marginTop + lineSpacing * cursor + 8, 0xFF8E703D);
    }

    /**
     * Rebuilds itemIds, itemChars and xOffsets from the enabled entries in menu order, centring
     * each row in width, then centres the visible block vertically. Entry 4 follows gameSaved on
     * each call, and flags must be at least as long as labels.
     */
    public void layoutOptions(String labels[], boolean flags[], int width) {
        int itemIndex = 0;
        int itemCount = 0;
        flags[4] = gameSaved;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                itemCount++;
            }
        }
        itemIds = new String[itemCount];
        itemChars = new char[itemCount][];
        xOffsets = new int[itemCount];

        for (int i = 0; i < labels.length; i++) {
            if (flags[i]) {
                itemChars[itemIndex] = labels[i].toCharArray();
                int textW = plainFont.charsWidth(itemChars[itemIndex], 0, itemChars[itemIndex].length);
                xOffsets[itemIndex] = (width - textW) / 2;
                itemIds[itemIndex] = labels[i];
                itemIndex++;
            }
        }

        if (itemCount > rowLimit) {
            visibleCount = rowLimit;
        } else {
            visibleCount = itemCount;
        }

        // Centring counts only the visible rows: with screen height 128, 6 rows, lineHeight 15 and
        // font height 16, (128 - 75 - 16) / 2 = 18, which is raised to the minimum of 30.
        scrollY = (canvas.screenHeight - (visibleCount - 1) * lineHeight - plainFont.getHeight()) / 2;

        if (scrollY < 30) {
            scrollY = 30;
        }
        scrollOrigin = scrollY;
    }

    /**
     * Greedy word wrap into wrappedLines for the text pages. Each newline-separated line is split
     * on spaces, and word holds the output line being built. A following token is appended if the
     * result stays narrower than wrapWidth; otherwise word is emitted and the token starts the
     * next line. At the end of a source line, both pending pieces are emitted, so no output line
     * spans two source lines.
     */
    public void wrapText(String text) {
        String line = "";
        String word = "";
        String prefixLine = "";

        tokenizer = new Tokenizer(text, '\n');
        int lineCount = tokenizer.countTokens();
        wrappedLines = new Vector(lineCount, 5);

        for (int i = 0; i < lineCount; i++) {

            line = tokenizer.nextToken();
            Tokenizer words = new Tokenizer(line, ' ');

            if (word != "") {
                word += " ";
            }

            word += words.nextToken();

            do {
                line = words.nextToken();

                prefixLine = word + " " + line;

                if (smallFont.stringWidth(prefixLine) < wrapWidth) {
                    word = prefixLine;
                    line = "";
                }

                // An absorbed token with more tokens to come keeps the line building; any other
                // case flushes it.
                if (line == "" && words.hasMoreTokens()) {
                } else {
                    wrappedLines.addElement(word);

                    if (words.hasMoreTokens() || line == "") {
                        word = line;
                    } else {
                        wrappedLines.addElement(line);
                        word = "";
                    }

                }
            } while (words.hasMoreTokens());
        }
    }

    /**
     * Writes the slot and the three sound flags to records 4 and 1 to 3, stopping silently at the
     * first store error.
     */
    void saveSettings() {
        try {

            writeSlot(selectedSlot);

            for (int i = 0; i < 3; i++) {
                writeFlagRecord(i + 1, toggles[i]);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Reads the stream in bufferSize chunks and decodes each with the default encoding; the loop
     * ends when read returns 0 or -1. The first pass appends nothing because len starts at 0, and
     * an I/O error returns whatever was read so far.
     */
    public String readStream(InputStream inputStream) {

        StringBuffer buffer = new StringBuffer();
        byte[] buf = new byte[bufferSize];
        try {
            int len = 0;

            do {
                buffer.append(new String(buf, 0, len));
            } while ((len = inputStream.read(buf)) > 0);

        } catch (Exception e) {
        }

        return buffer.toString();
    }

    /**
     * Clears the canvas running flag, hides menu entry 0 and rebuilds the menu.
     */
    void resetGame() {
        canvas.running = false;
        itemEnabled[0] = false;

        reset();
    }

    /**
     * Opens the store named Database, creating it if needed, and seeds an empty store with 15
     * records in the id order the record constants expect. These are 'V', 'V' and 'F' for the
     * sound flags, '0' for the slot, '0', '0' and "0" for each save slot, 'F' for the saved flag,
     * and a single space for record 15.
     */
    private void openStore() throws RecordStoreException {
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("Database", true);
        }
        if (recordStore.getNumRecords() == 0) {
            byte[] flagOn = {(byte) 'V'};
            recordStore.addRecord(flagOn, 0, 1);
            recordStore.addRecord(flagOn, 0, 1);
            byte[] flagOff = {(byte) 'F'};
            recordStore.addRecord(flagOff, 0, 1);
            byte[] digitZero = {(byte) '0'};
            recordStore.addRecord(digitZero, 0, 1);
            String score = "0";
            String slots = " ";
            for (int i = 0; i < 3; i++) {
                recordStore.addRecord(digitZero, 0, 1);
                recordStore.addRecord(digitZero, 0, 1);
                recordStore.addRecord(score.getBytes(), 0, score.length());
            }
            recordStore.addRecord(flagOff, 0, 1);
            recordStore.addRecord(slots.getBytes(), 0, slots.length());
        }
    }

    /**
     * Setting the field to null lets the next openStore reopen the store; after a nested helper
     * has already closed it, an outer close does nothing.
     */
    private void closeStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * Returns only the first byte of the record.
     */
    private byte readByte(int recordId) throws RecordStoreException {
        openStore();
        byte data[] = recordStore.getRecord(recordId);
        closeStore();
        return data[0];
    }

    private void writeByte(int targetRecord, byte newValue) throws RecordStoreException {
        byte[] mySampleData = {newValue};
        openStore();
        recordStore.setRecord(targetRecord, mySampleData, 0, 1);
        closeStore();
    }

    /**
     * Reads record recordSlotsStart + recordId as text in the default encoding, so offset 2 is
     * slot 0's score in record 7.
     */
    String readText(int recordId) throws RecordStoreException {
        openStore();
        byte buffer[] = recordStore.getRecord(recordSlotsStart + recordId);
        closeStore();
        return new String(buffer);
    }

    /**
     * Converts a one-digit record to its value, so the byte '3' gives 3; only the first byte is
     * read.
     */
    int readDigit(int recordId) throws RecordStoreException {
        openStore();
        byte buffer[] = recordStore.getRecord(recordSlotsStart + recordId);
        closeStore();
        return buffer[0] - '0';
    }

    /**
     * Stores the slot as one digit character in record 4, so slot 2 becomes '2'. writeByte opens
     * and closes on its own, so the final closeStore finds the store already closed and does
     * nothing.
     */
    void writeSlot(int slot) throws RecordStoreException {
        openStore();
        writeByte(recordSlot, (byte) (slot + '0'));
        closeStore();
    }

    /**
     * Inverse of writeSlot; the -1 start is always replaced unless the call throws.
     */
    int readSlot() throws RecordStoreException {
        int value = -1;
        openStore();
        value = readByte(recordSlot) - '0';
        closeStore();
        return value;
    }

    /**
     * 86 is the character code of 'V'; any other byte, including the 'F' written for false, reads
     * as false.
     */
    boolean readFlag(int index) throws RecordStoreException {
        boolean value = false;
        openStore();
        if (readByte(index) == 86) {
            value = true;
        }
        closeStore();
        return value;
    }

    /**
     * Same test as readFlag; the constructor uses it for the saved flag in record 14.
     */
    boolean readBool(int index) throws RecordStoreException {

        boolean value = false;
        openStore();
        if (readByte(index) == 86) {
            value = true;
        }
        closeStore();
        return value;
    }

    /**
     * Writes 'V' (86) for true or 'F' (70) for false as a single byte.
     */
    void writeFlag(int index, boolean value) throws RecordStoreException {
        byte m = 0;
        openStore();
        m = (byte) ((value) ? 86 : 70);
        writeByte(index, m);
        closeStore();
    }

    /**
     * Replaces the record's bytes with the text in the default encoding, passing the character
     * count as the length; an empty string stores a zero-length record.
     */
    void writeText(int recordId, String text) throws RecordStoreException {
        openStore();
        byte[] d = text.getBytes();
        recordStore.setRecord(recordId, d, 0, text.length());
        closeStore();
    }

    /**
     * Reads a record by its absolute id, while readText adds recordSlotsStart.
     */
    String readRecord(int recordId) throws RecordStoreException {
        String result = null;
        openStore();
        byte buffer[] = recordStore.getRecord(recordId);
        result = new String(buffer);
        closeStore();
        return result;
    }

    /**
     * Same byte encoding as writeFlag; saveSettings uses it for records 1 to 3.
     */
    void writeFlagRecord(int flagIndex, boolean flagValue) throws RecordStoreException {
        byte flagByte = 70;
        openStore();
        flagByte = (byte) ((flagValue) ? 86 : 70);
        writeByte(flagIndex, flagByte);
        closeStore();
    }
}
