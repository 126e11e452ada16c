/*
 * Drives a J2ME game's top level: screenState picks one of four states, and the first paint in a
 * state lazily builds that state's screen object (a MenuScreen for title and menu, a GameLoop for
 * play, a DialogScene for the intro), to which dispatchKey then routes key presses and releases.
 * All screens draw through a shared 1103-slot image cache keyed by sprite index and filled on
 * demand from PNG resources, emptied on screen changes or when memory runs out. MIDI music runs
 * through one Player at a volume scaled from the saved sound level. Settings and other data
 * persist as single-record RMS stores, packed with little-endian byte helpers.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Owns the active screen object, the image cache, the music player and the saved settings, and
 * offers drawing, sound, byte-packing and storage helpers to the screens built from it.
 */
public class GameScreen {
    private MenuScreen titleScreen;
    private GameLoop playScreen;
    private DialogScene introScene;
    public RecordStoreHelper recordStoreHelper;
    protected Graphics graphics;
    /**
     * Cache slots indexed by sprite number; the same number is part of the resource file name, so
     * index and file stay paired and any index must lie in 0..1102.
     */
    private Image[] images;
    /**
     * Count of filled cache slots, raised by loadImage before a load and lowered again on failure
     * or by trimImageCache, which compares it against its limit.
     */
    private int imageCount;
    protected int rowOffset;
    /**
     * Holds one of the four state constants below; paint and dispatchKey both switch on it.
     */
    protected int screenState;
    protected final int stateTitle = 100;
    protected final int stateMenu = 200;
    protected final int statePlay = 400;
    protected final int stateIntro = 500;
    protected int soundLevel;
    protected int gameSpeed;
    protected int playerLives;
    protected int heroTargetIndex;
    protected int startMode;
    protected int selectedHero;
    protected int formation;
    /**
     * Set to 100 by resetState and resetRequest; resumeGame restarts sound or ticks only while it
     * is below 100.
     */
    protected int musicCountdown;
    /**
     * The request kept by requestSound; a lower priority number wins, and 4 (set by the reset
     * methods) means nothing pending.
     */
    private int pendingSound;
    private int pendingPriority;
    /**
     * Shared by playPendingSound and playPendingMusic, so calls to either advance the same
     * every-third-call cycle.
     */
    protected int playbackStep;
    private int maxVolume;
    /**
     * resumeGame restarts music track 1 only when this is 0.
     */
    public int musicStopped = 1;
    /**
     * Scaled level handed to the player's VolumeControl; playMusic does nothing while it is 0.
     */
    private int volume;
    /**
     * The single music player; stopMusic stops, closes and nulls it before playMusic creates the
     * next one.
     */
    public Player player = null;
    public Player[] players = null;
    /**
     * Set on every playMusic call made while volume is above zero, even for a track id the switch
     * then rejects.
     */
    private int currentSong;


    public GameScreen() {
        // Slots 0..1102, matching the highest sprite index used by the drawing helpers.
        images = new Image[1103];
        screenState = stateTitle;
        if (recordStoreExists("tntsetup.sav")) {
            // Save layout: byte 0 is the sound level, byte 1 the game speed, byte 2 playerLives.
            byte[] data = readRecordStore("tntsetup.sav");
            soundLevel = data[0];
            gameSpeed = data[1];
            playerLives = data[2];
        } else {
            soundLevel = 2;
            gameSpeed = 2;
            playerLives = 1;
        }
        // maxVolume still holds its default 0 when the constructor body runs, so it is set to 80
        // here.
        if (maxVolume < 4) {
            maxVolume = 80;
        }
        // With soundLevel 2 this gives volume = 80 * 2 / 3 = 53.
        setVolume(soundLevel);
        // Higher speed means a shorter delay: speed 2 gives 70, speed 0 gives 110, speed 3 gives
        // 50.
        ScreenUtils.frameDelay = 110 - gameSpeed * 20;
        recordStoreHelper = new RecordStoreHelper();
    }

    protected void paint() {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (graphics != null) {
            switch (screenState) {
                case stateTitle:
                    // The first paint in a state builds its screen. Entering play, intro or menu
                    // drops the other screens and empties the image cache.
                    if (titleScreen == null) {
                        clearImages();
                        // Unlike the other branches, the title branch leaves playScreen and
                        // introScene in place.
                        titleScreen = new MenuScreen(this, true);
                    }
                    titleScreen.render(graphics);
                    break;
                case stateMenu:
                    // A MenuScreen already built in title mode is reused on moving to the menu
                    // state, since a new one is built only when titleScreen is null.
                    if (titleScreen == null) {
                        playScreen = null;
                        introScene = null;
                        clearImages();
                        titleScreen = new MenuScreen(this, false);
                    }
                    titleScreen.render(graphics);
                    break;
                case statePlay:
                    if (playScreen == null) {
                        titleScreen = null;
                        introScene = null;
                        clearImages();
                        playScreen = new GameLoop(this);
                    }
                    playScreen.paint(graphics);
                    break;
                case stateIntro:
                    if (introScene == null) {
                        titleScreen = null;
                        playScreen = null;
                        clearImages();
                        introScene = new DialogScene(this);
                    }
                    introScene.drawScene(graphics);
            }
        }
    }

    /**
     * kind -1000 marks a press and -2000 a release; after remapping, presses go to whichever
     * screen is active, while releases reach only the play screen.
     */
    protected void dispatchKey(int kind, int key) {
        // Map device key codes to the internal negative key codes
        switch (key) {
            case -16:
                key = -7;
                break;
            case 1:
                key = -1;
                break;
            case 6:
                key = -2;
                break;
            case 2:
                key = -3;
                break;
            // Case 5 sets -4 and reaches the shared break; codes 3, 4, 7 and any unlisted code
            // pass on unchanged. Both -16 and 99 end up as -7.
            case 5:
                key = -4;
            case 3:
            case 4:
            case 7:
            default:
                break;
            case 8:
                key = -5;
                break;
            case 90:
                key = -6;
                break;
            case 99:
                key = -7;
        }
        // Keys arriving before the state's screen has been built by paint are dropped by the null
        // checks.
        if (kind == -1000) {
            switch (screenState) {
                case stateTitle:
                case stateMenu:
                    if (titleScreen != null) {
                        titleScreen.setKey(key);
                    }
                    break;
                case statePlay:
                    if (playScreen != null) {
                        playScreen.setPressedKey(key);
                    }
                    break;
                case stateIntro:
                    if (introScene != null) {
                        introScene.setKeyCode(key);
                    }
            }
        } else if (kind == -2000) {
            switch (screenState) {
                case statePlay:
                    if (playScreen != null) {
                        playScreen.setReleasedKey(key);
                    }
            }
        }
    }

    protected void resumeGame() {
        // Sound is stopped first so that resuming never layers a new playback over a leftover one.
        stopSound();
        // While musicStopped is 0, every resume starts track 1 again.
        if (musicStopped == 0) {
            playMusic(true, 1);
        }
        if (screenState == stateTitle) {
            // After resetState or resetRequest musicCountdown is 100, so this sound restart is
            // skipped.
            if (titleScreen != null && musicCountdown < 100) {
                playSound(true, 0);
            }
        } else if (screenState == stateIntro) {
            if (introScene != null) {
                playSound(true, 0);
            }
        } else if (screenState == statePlay && playScreen != null) {
            // Play input is reset before ticking so key state from before the pause does not carry
            // over.
            playScreen.resetInput();
            if (musicCountdown < 100) {
                onTick();
            }
        }
    }

    protected void pauseGame() {
        stopSound();
        stopMusic();
        if (screenState == statePlay && playScreen != null) {
            // Leaving play also closes the play screen's online session; the screen object itself
            // stays for the next resume.
            playScreen.closeOnlineSession();
        }
    }

    /**
     * Loads the image into the cache on first use, then draws it from the cache slot. An image
     * that could not be loaded is left out.
     */
    protected void drawSprite(Graphics graphics, String name, int index, int x, int y, int anchor) {
        loadImage(name, index);
        if (images[index] != null) {
            graphics.drawImage(images[index], x, y, anchor);
        }
    }

    /**
     * Same cache lookup as drawSprite, but the cached image is passed through
     * ScreenUtils.applyAlpha before drawing.
     */
    protected void drawSpriteWithAlpha(Graphics graphics, String name, int index, int x, int y, int anchor, int alpha) {
        loadImage(name, index);
        if (images[index] != null) {
            graphics.drawImage(ScreenUtils.applyAlpha(images[index], alpha), x, y, anchor);
        }
    }

    /**
     * Splits value into decimal digits, least significant first, and draws them right to left from
     * x. For 305 the digits are 5, 0, 3 and type 0 draws sprites 1055 at x, 1050 at x-10, 1053 at
     * x-20. A negative value draws a single 0; an unknown type draws nothing. Ten slots hold any
     * non-negative int.
     */
    protected void drawNumber(Graphics graphics, int type, int value, int x, int y, int anchor) {
        int[] digits = new int[10];
        int digitCount = 0;
        if (value < 0) {
            digits[digitCount] = 0;
        } else {
            while (value > 9) {
                digits[digitCount] = value % 10;
                value /= 10;
                digitCount++;
            }
            digits[digitCount] = value;
        }
        switch (type) {
            case 0:
                for (int d = 0; d <= digitCount; d++) {
                    drawSprite(graphics, "effect", 1050 + digits[d], x - d * 10, y, anchor);
                }
                break;
            case 1:
                for (int d = 0; d <= digitCount; d++) {
                    drawSprite(graphics, "effect", 1060 + digits[d], x - d * 10, y, anchor);
                }
                break;
            case 2:
                for (int d = 0; d <= digitCount; d++) {
                    // Type 2 uses the smaller ui digit sprites 930..939 spaced 6 pixels apart
                    // instead of 10.
                    drawSprite(graphics, "ui", 930 + digits[d], x - d * 6, y, anchor);
                }
        }
    }

    protected void fillRect(Graphics graphics, int color, int x, int y, int w, int h) {
        try {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
        } catch (OutOfMemoryError e) {
            // Running out of memory while filling drops the whole image cache so later loads can
            // succeed.
            clearImages();
        }
    }

    /**
     * Same layout as drawPanel, but both fills and the side and bottom borders reach 20 pixels
     * further down. With h 100 the outer fill is 111 tall and the bottom line sits at y+123.
     */
    protected void drawFramedPanel(Graphics graphics, int y, int h) {
        drawSprite(graphics, "ui", 970, ScreenUtils.centerX-88, y , Graphics.TOP | Graphics.LEFT);
        fillRect(graphics, 4747456, ScreenUtils.centerX-87, y+12 , 174, h-7-2 +20);
        fillRect(graphics, 863340, ScreenUtils.centerX-86, y+12 , 172, h-18-4 +20);
        graphics.setColor(0);
        graphics.drawLine(ScreenUtils.centerX-88, y+12, ScreenUtils.centerX-88, y+h-1+4 +20);
        graphics.drawLine(ScreenUtils.centerX+87, y+12, ScreenUtils.centerX+87, y+h-1+4 +20);
        graphics.drawLine(ScreenUtils.centerX-88, y+h-1+4 +20, ScreenUtils.centerX+87, y+h-1+4 +20);
    }

    /**
     * Draws a 176-pixel-wide panel from centerX-88 to centerX+87: header sprite 970 at y, two
     * nested fills from y+12, then black side and bottom lines. With h 100 the fills are 91 and 78
     * tall and the bottom line is at y+103.
     */
    protected void drawPanel(Graphics graphics, int y, int h) {
        drawSprite(graphics, "ui", 970, ScreenUtils.centerX-88, y , Graphics.TOP | Graphics.LEFT);
        fillRect(graphics, 4747456, ScreenUtils.centerX-87, y+12 , 174, h-7-2);
        fillRect(graphics, 863340, ScreenUtils.centerX-86, y+12 , 172, h-18-4);
        graphics.setColor(0);
        graphics.drawLine(ScreenUtils.centerX-88, y+12, ScreenUtils.centerX-88, y+h-1+4);
        graphics.drawLine(ScreenUtils.centerX+87, y+12, ScreenUtils.centerX+87, y+h-1+4);
        graphics.drawLine(ScreenUtils.centerX-88, y+h-1+4, ScreenUtils.centerX+87, y+h-1+4);
    }

    /**
     * drawPanel's layout shifted 30 pixels to the right.
     */
    protected void drawPanelOffset(Graphics graphics, int y, int h) {
        int offsetX = 30;
        drawSprite(graphics, "ui", 970, ScreenUtils.centerX-88 +offsetX, y, Graphics.TOP | Graphics.LEFT);
        fillRect(graphics, 4747456, ScreenUtils.centerX-87 +offsetX, y+12 , 174, h-7-2);
        fillRect(graphics, 863340, ScreenUtils.centerX-86 +offsetX, y+12 , 172, h-18-4);
        graphics.setColor(0);
        graphics.drawLine(ScreenUtils.centerX-88 +offsetX, y+12, ScreenUtils.centerX-88 +offsetX, y+h-1+4);
        graphics.drawLine(ScreenUtils.centerX+87 +offsetX, y+12, ScreenUtils.centerX+87 +offsetX, y+h-1+4);
        graphics.drawLine(ScreenUtils.centerX-88 +offsetX, y+h-1+4, ScreenUtils.centerX+87 +offsetX, y+h-1+4);
    }

    /**
     * Lighter variant with header sprite 971 whose fills and borders stay within y..y+h-1; with h
     * 100 the fills are 87 and 86 tall.
     */
    protected void drawLightPanel(Graphics graphics, int y, int h) {
        drawSprite(graphics, "ui", 971, ScreenUtils.centerX-88, y, Graphics.TOP | Graphics.LEFT);
        fillRect(graphics, 16777215, ScreenUtils.centerX-87, y+12, 174, h-12-1);
        fillRect(graphics, 12242387, ScreenUtils.centerX-86, y+12, 172, h-12-2);
        graphics.setColor(0);
        graphics.drawLine(ScreenUtils.centerX-88, y+12, ScreenUtils.centerX-88, y+h-1);
        graphics.drawLine(ScreenUtils.centerX+87, y+12, ScreenUtils.centerX+87, y+h-1);
        graphics.drawLine(ScreenUtils.centerX-88, y+h-1, ScreenUtils.centerX+87, y+h-1);
    }

    protected void clearImages() {
        System.out.println("ddddd");
        imageCount = 0;
        // A fresh array drops every cached Image at once and lets the old ones be collected.
        images = null;
        images = new Image[1103];
    }

    /**
     * Once more than 185 images are cached, empties slots 270 and up while keeping 0..269,
     * lowering the count for each slot it clears.
     */
    protected void trimImageCache() {
		if (imageCount > 185) {
			for (int i = 270; i < 1103; i++) {
				if (images[i] != null) {
					images[i] = null;
					imageCount--;
				}
			}
		}
	}

    /**
     * Builds the path from name and index, so loadImage("ui", 970) reads /Image/ui_970.png. The
     * count is raised up front and undone if the load throws; an out-of-memory error instead
     * empties the whole cache, which also resets the count.
     */
    protected void loadImage(String name, int index) {
        if (images[index] == null) {
            imageCount++;
            try {
                images[index] = Image.createImage("/Image/" + name + "_" + index + ".png");
            } catch (Exception e) {
                images[index] = null;
                imageCount--;
            } catch (OutOfMemoryError e) {
                clearImages();
            }
        }
    }

    // Splits text on '/' or CR; each following entry starts 5 bytes after the separator
    protected String[] parseStrings(byte[] data, int count) {
        String[] strings = new String[count];
        int index = 0;
        int start = 3;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 47) {
                try {
                    strings[index] = new String(data, start, i - start, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                index++;
                start = i + 5;
            } else if (data[i] == 13) {
                try {
                    strings[index] = new String(data, start, i - start, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                index++;
                start = i + 5;
            }
        }
        return strings;
    }

    /**
     * Reads as many bytes as available() reports in one read; a missing resource throws inside the
     * try and the method returns null.
     */
    protected byte[] readResource(String name) {
        byte[] data = null;
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(name);
            int available = stream.available();
            data = new byte[available];
            stream.read(data, 0, available);
            stream.close();
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e2) {
            }
        }
        return data;
    }

    /**
     * Little-endian: 0x1234 stores 0x34 at offset and 0x12 at offset+1.
     */
    protected void writeShort(short s, byte[] data, int offset) {
        data[offset + 1] = (byte) (s >> 8);
        data[offset] = (byte) s;
    }

    protected short readShort(byte[] data, int offset) {
        // Masking each byte with 255 keeps it unsigned before combining; the short cast restores
        // the sign, so bytes 0xFF, 0xFF read back as -1.
        return (short) (((data[offset + 1] & 255) << 8) + (data[offset] & 255));
    }

    /**
     * Little-endian, low byte first: 258 stores 2, 1, 0, 0.
     */
    protected void writeInt(int value, byte[] data, int offset) {
        data[offset + 3] = (byte) (value >> 24);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 1] = (byte) (value >> 8);
        data[offset] = (byte) value;
    }

    protected int readInt(byte[] data, int offset) {
        return ((data[offset + 3] & 255) << 24) + ((data[offset + 2] & 255) << 16) + ((data[offset + 1] & 255) << 8) + (data[offset] & 255);
    }

    /**
     * Clears the screen, draws loading sprite 901 and a bar 8 pixels per step: progress 5 gives
     * 40, progress 12 gives 96, and anything above 12 a full 100.
     */
    protected void drawProgressBar(Graphics graphics, int progress) {
        fillRect(graphics, 863340, 0, 0, ScreenUtils.screenWidth, ScreenUtils.screenHeight);
        drawSprite(graphics, "ui", 901, ScreenUtils.centerX-60, ScreenUtils.centerY-31, Graphics.TOP | Graphics.LEFT);
        if (progress > 12) {
            fillRect(graphics, 10471929, ScreenUtils.centerX-50, ScreenUtils.centerY+17, 100, 2);
            return;
        }
        fillRect(graphics, 10471929, ScreenUtils.centerX-50, ScreenUtils.centerY+17, progress * 8, 2);
    }

    /**
     * Keeps the request with the lowest priority number, and a tie replaces the earlier one.
     * pendingPriority starts at 0, so until a reset method sets it to 4 only priority-0 requests
     * are taken.
     */
    protected void requestSound(int soundId, int priority) {
        if (pendingPriority >= priority) {
            pendingSound = soundId;
            pendingPriority = priority;
        }
    }

    /**
     * Acts on the first call, then skips two calls. playbackStep goes 0→1, 1→2, 2→3 and back to 0, so
     * the action runs every third call.
     */
    protected void playPendingSound() {
        if (playbackStep == 0) {
            playbackStep = 1;
            // Only a sound whose priority is below 4 triggers playback.
            if (pendingPriority < 4) {
                // The pending request is not cleared after playing, so it repeats every third call
                // until a reset method sets the priority back to 4.
                playSound(false, pendingSound);
                onTick();
            }
            return;
        }
        playbackStep++;
        if (playbackStep > 2) {
            playbackStep = 0;
        }
    }

    /**
     * Uses the same every-third-call cadence as playPendingSound, but restarts music track 1
     * instead.
     */
    protected void playPendingMusic() {
        if (playbackStep == 0) {
            playbackStep = 1;
            if (pendingPriority < 4) {
                // pendingSound is ignored here; any pending priority below 4 restarts track 1.
                playMusic(true, 1);
                onTick();
            }
            return;
        }
        playbackStep++;
        if (playbackStep > 2) {
            playbackStep = 0;
        }
    }

    /**
     * Empty hook called after a resume and after each pending playback.
     */
    protected void onTick() {
    }

    /**
     * Stops sound and marks nothing pending; resetRequest does the same but stops the music
     * instead.
     */
    protected void resetState() {
        stopSound();
        musicCountdown = 100;
        pendingPriority = 4;
    }

    protected void resetRequest() {
        stopMusic();
        musicCountdown = 100;
        pendingPriority = 4;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Empty in this class, so the calls from resumeGame and playPendingSound play nothing here.
     */
    public void playSound(boolean loop, int trackId) {
    }

    /**
     * Maps track ids 0, 1, 2, 3 and 12 to /Sound/<id>.mid; any other id returns before the current
     * music is touched. The new player loops without end (-1) and goes through realize, prefetch
     * and start in that order before its volume is set.
     */
    public void playMusic(boolean loop, int trackId) {
        if (volume > 0) {
            currentSong = trackId;
            try {
                String mimeType = null;
                String resourcePath = null;
                switch (trackId) {
                    case 0:
                        mimeType = "audio/midi";
                        resourcePath = "/Sound/0.mid";
                        break;
                    case 1:
                        mimeType = "audio/midi";
                        resourcePath = "/Sound/1.mid";
                        break;
                    case 2:
                        mimeType = "audio/midi";
                        resourcePath = "/Sound/2.mid";
                        break;
                    case 3:
                        mimeType = "audio/midi";
                        resourcePath = "/Sound/3.mid";
                        break;
                    case 12:
                        mimeType = "audio/midi";
                        resourcePath = "/Sound/12.mid";
                        break;
                    default:
                        return;
                }
                // The track playing so far is stopped and closed before the new one replaces it.
                stopMusic();
                player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), mimeType);
            } catch (Exception e) {
                // A failed create leaves player null after stopMusic, so the later steps throw and
                // are only logged.
                e.printStackTrace();
            }
            try {
                player.setLoopCount(-1);
                player.realize();
                player.prefetch();
                player.start();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    public void stopMusic() {
        if (player != null) {
            try {
                // close still runs if stop fails, so the player is released and nulled either way.
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.close();
            player = null;
        }
    }

    public void stopSound() {
    }

    public void setVolume(int level) {
        // Level 0 silences music and level 3 gives the full maxVolume; level 1 gives 80 / 3 = 26.
        volume = (maxVolume * level) / 3;
    }

    /**
     * Opening with create true makes an empty store if none exists; true is returned only when the
     * store holds at least one record, and any error gives false.
     */
    public boolean recordStoreExists(String storeName) {
        boolean hasRecords = true;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() != 0) {
                hasRecords = true;
            } else {
                hasRecords = false;
            }
            store.closeRecordStore();
        } catch (Exception rse) {
            hasRecords = false;
            System.out.println("exists error");
            rse.printStackTrace();
        }
        return hasRecords;
    }

    /**
     * Keeps one record per store: the first write adds it, and later writes overwrite record 1,
     * the id of the first added record.
     */
    public void writeRecordStore(String storeName, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception rse) {
            System.out.println("rmsWrite error");
            rse.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Errors, such as deleting a store that does not exist, are logged and otherwise ignored.
     */
    public void deleteRecordStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception rse) {
            System.out.println("str error");
            rse.printStackTrace();
        }
    }

    /**
     * Returns record 1, or null when the store is empty or reading fails; the existence check
     * opens the store a first time before it is opened again here.
     */
    public byte[] readRecordStore(String storeName) {
        if (!recordStoreExists(storeName)) {
            return null;
        }
        byte[] result = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            result = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception rse) {
            System.out.println("rmsRead error");
            rse.printStackTrace();
            return null;
        }
        return result;
    }
}
