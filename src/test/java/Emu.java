import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's 240x320 device set up in this JVM without a window, as org.microemu.app.Headless
 * does, with record stores in memory. A GameScreen built here is driven the way GameCanvas's
 * thread drives it: dispatchKey for each key, then paint for each frame.
 */
public class Emu {
    /**
     * Built once per JVM and shared by every test.
     */
    private static Common common;

    /** A MIDlet that only makes resources resolvable; the tests drive GameScreen themselves. */
    public static class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * The emulator is set up once. The record stores and ScreenUtils are renewed on every call, so
     * each game starts with no saved data.
     */
    static synchronized void init() throws Exception {
        if (common == null) {
            final DisplayComponent display = new NoUiDisplayComponent();
            common = new Common(new EmulatorContext() {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return Emu.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            // --rms memory keeps record stores off the disk. The device is sized 240 by 320 to
            // match the image painted into.
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            // The thread needs a MIDlet context before the Host is registered as its current
            // MIDlet.
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            MIDletBridge.setCurrentMIDlet(new Host());
        }
        MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        common.setRecordStoreManager(records);
        records.init(common);
        ScreenUtils.init(240, 320);
    }

    /** A fresh device (empty record stores) and a GameScreen painting into a 240x320 image. */
    static GameScreen game() throws Exception {
        init();
        GameScreen game = new GameScreen();
        // Painting goes into an offscreen image, so no window or canvas is needed.
        game.graphics = Image.createImage(240, 320).getGraphics();
        return game;
    }

    static void frames(GameScreen game, int count) {
        for (int i = 0; i < count; i++) {
            // Each paint is one game frame.
            game.paint();
        }
    }

    /** Presses and releases a key, with the frame that reads it. */
    static void press(GameScreen game, int key) {
        // -1000 marks a press and -2000 a release. The paint between them is the frame that sees
        // the key held.
        game.dispatchKey(-1000, key);
        game.paint();
        game.dispatchKey(-2000, key);
    }

    /** Boot with sound off, then main menu, new game, the first hero and the skipped intro, into stage 1. */
    static GameLoop newGame(GameScreen game) throws Exception {
        frames(game, 70);
        // The menu's texts load on MenuScreen's own thread, as on the phone, where the 70 boot
        // frames take seconds.
        for (int i = 0; i < 500 && !((Boolean) get(get(game, "titleScreen"), "ready")).booleanValue(); i++) {
            Thread.sleep(5);
        }
        press(game, -7);
        frames(game, 3);
        press(game, -5);
        frames(game, 20);
        press(game, -5);
        press(game, -5);
        press(game, -5);
        frames(game, 20);
        press(game, -7);
        frames(game, 20);
        GameLoop loop = (GameLoop) get(game, "playScreen");
        awaitStage(game, loop);
        return loop;
    }

    /** A new game in stage 1 with quest 0's opening text paged through with fire. */
    static GameLoop play(GameScreen game) throws Exception {
        GameLoop loop = newGame(game);
        // Waits for the opening text (popup 5), then pages it with fire until no popup is open.
        for (int i = 0; i < 50 && intOf(loop, "popupState") != 5; i++) {
            frames(game, 1);
        }
        for (int i = 0; i < 50 && intOf(loop, "popupState") != 0; i++) {
            press(game, -5);
        }
        return loop;
    }

    /** The hero placed at NPC area, fire to talk and fire through it into its popup. */
    static void talk(GameScreen game, GameLoop loop, int area) throws Exception {
        for (AreaHint npc : (AreaHint[]) get(loop, "npcs")) {
            if (npc.npcId == area) {
                ((Hero[]) get(loop, "units"))[0].setPosition(npc.centerX, npc.bottomY + 10);
            }
        }
        frames(game, 1);
        press(game, -5);
        for (int i = 0; i < 30 && intOf(loop, "popupState") == 5; i++) {
            press(game, -5);
        }
        // For example, area 16 must end in popupState 200.
        Assert.assertEquals((area - 14) * 100, intOf(loop, "popupState"));
    }

    static void keys(GameScreen game, int... keys) {
        for (int key : keys) {
            press(game, key);
        }
    }

    static int intOf(Object target, String name) throws Exception {
        // Only for int fields. The boxed value is cast to Integer.
        return ((Integer) get(target, name)).intValue();
    }

    /** Frames, paced like the game's thread, until the loader thread has built the stage. */
    static void awaitStage(GameScreen game, GameLoop loop) throws Exception {
        frames(game, 1);
        // A sceneState of 2000 or more means the stage is built. Each try sleeps 5 ms before
        // painting a frame.
        for (int i = 0; i < 500 && ((Integer) get(loop, "sceneState")).intValue() < 2000; i++) {
            Thread.sleep(5);
            frames(game, 1);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static java.lang.reflect.Field field(Object target, String name) throws Exception {
        // Walks up the superclasses, so fields declared in Actor are found through an Enemy or a
        // Hero. It rethrows once Object has been searched without a match.
        for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
