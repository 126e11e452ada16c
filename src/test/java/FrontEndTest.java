/*
 * Tests the title, main menu, settings and canvas front end on the headless emulator. Most tests
 * boot a fresh GameScreen, answer the sound prompt with -6 (on) or -7 (off), and drive the menu by
 * keys while reading the title screen's private fields by reflection. Settings persistence is
 * checked by reading tntsetup.sav and by building a second GameScreen, which is expected to pick
 * the stored values up. The canvas tests swap GameCanvas's game field so the canvas works on a
 * screen the test controls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class FrontEndTest {
    @Test
    public void soundPromptWritesTheSettingsThatTheNextStartReads() throws Exception {
        GameScreen game = Emu.game();
        // 70 frames reach the sound prompt; -7 answers off, writing 0 in byte 0 and speed 2 in
        // byte 1.
        Emu.frames(game, 70);
        Emu.press(game, -7);
        Emu.frames(game, 2);
        byte[] saved = game.readRecordStore("tntsetup.sav");
        assertEquals(0, saved[0]);
        assertEquals(2, saved[1]);

        GameScreen next = new GameScreen();
        assertEquals(0, next.soundLevel);
        // Speed 2 gives a frame delay of 70; the settings test shows speed 3 giving 50.
        assertEquals(70, ScreenUtils.frameDelay);
    }

    /** Boots with sound on (-6) or off (-7) and leaves the title with fire, into the main menu. */
    private static GameScreen mainMenu(GameScreen game, int soundKey) throws Exception {
        Emu.frames(game, 70);
        Emu.press(game, soundKey);
        Emu.frames(game, 3);
        Emu.press(game, -5);
        // The menu's texts load on MenuScreen's own thread, so this polls ready; unlike Emu's
        // loop, there is no limit on the wait.
        while (!((Boolean) Emu.get(menu(game), "ready")).booleanValue()) {
            Thread.sleep(5);
        }
        return game;
    }

    private static Object menu(GameScreen game) throws Exception {
        return Emu.get(game, "titleScreen");
    }

    private static int menuState(GameScreen game) throws Exception {
        return Emu.intOf(menu(game), "state");
    }

    @Test
    public void titleFireOpensTheMainMenuAndStartsTheMusicWhenSoundIsOn() throws Exception {
        GameScreen game = mainMenu(Emu.game(), -6);
        // State 1000 is the main menu; with sound on, byte 0 holds 2, musicStopped is 0 and a
        // player exists.
        assertEquals(1000, menuState(game));
        assertEquals(2, game.readRecordStore("tntsetup.sav")[0]);
        assertEquals(0, game.musicStopped);
        assertNotNull(game.player);
    }

    @Test
    public void mainMenuWrapsOverItsSixEntries() throws Exception {
        GameScreen game = mainMenu(Emu.game(), -7);
        // -3 from entry 0 wraps to 5; from 5, -4 then 54 end at 1, two steps forward across the
        // wrap.
        Emu.keys(game, -3);
        assertEquals(5, Emu.get(menu(game), "menuIndex"));
        Emu.keys(game, -4, 54);
        assertEquals(1, Emu.get(menu(game), "menuIndex"));
    }

    @Test
    public void helpPagesWrapOverFourteenPagesOfTheHelpText() throws Exception {
        GameScreen game = mainMenu(Emu.game(), -7);
        // Three downs reach entry 3, fire opens help (state 3000), and -1 from page 0 wraps to
        // page 13.
        Emu.keys(game, -4, -4, -4, -5, -1);
        assertEquals(3000, menuState(game));
        assertEquals(13, Emu.get(menu(game), "page"));
        // Four lines per page, so the last page's last line is 13 * 4 + 3 = 55.
        assertNotNull(((String[]) Emu.get(menu(game), "helpTexts"))[13 * 4 + 3]);
        // -2 wraps page 13 to 0, then 56 moves on to 1.
        Emu.keys(game, -2, 56);
        assertEquals(1, Emu.get(menu(game), "page"));
        Emu.keys(game, -7);
        assertEquals(1000, menuState(game));
    }

    @Test
    public void settingsAreSavedAndTheNextStartReadsThemBack() throws Exception {
        GameScreen game = mainMenu(Emu.game(), -6);
        Emu.keys(game, -4, -4, -5);
        assertEquals(4000, menuState(game));
        // These keys turn sound from on to 0 and set speed 3; -7 returns to state 1000 after
        // writing both to tntsetup.sav.
        Emu.keys(game, -5, -2, -6, -7);
        assertEquals(1000, menuState(game));
        assertEquals(50, ScreenUtils.frameDelay);
        byte[] saved = game.readRecordStore("tntsetup.sav");
        assertEquals(0, saved[0]);
        assertEquals(3, saved[1]);

        // Zeroing frameDelay means the 50 asserted after the new GameScreen can only come from
        // reading the stored speed.
        ScreenUtils.frameDelay = 0;
        GameScreen next = new GameScreen();
        assertEquals(0, next.soundLevel);
        assertEquals(3, next.gameSpeed);
        assertEquals(50, ScreenUtils.frameDelay);
    }

    @Test
    public void aboutPagesWrapOverItsSevenPages() throws Exception {
        GameScreen game = mainMenu(Emu.game(), -7);
        // Two ups from entry 0 wrap to the about entry; its pages run 0 to 6, so -1 from 0 gives 6
        // and -2 from 6 gives 0.
        Emu.keys(game, -3, -3, -5, -1);
        assertEquals(6000, menuState(game));
        assertEquals(6, Emu.get(menu(game), "pageIndex"));
        Emu.keys(game, -2);
        assertEquals(0, Emu.get(menu(game), "pageIndex"));
    }

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        GameScreen game = mainMenu(Emu.game(), -7);
        // The MIDlet is built before the exit press so that press ends it; destroyed is then read
        // from it.
        TNTJlet midlet = new TNTJlet();
        Emu.keys(game, -3, -5);
        // MicroEmulator drops the ended MIDlet's context and starts its launcher: the host comes back.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.setCurrentMIDlet(new Emu.Host());
        assertTrue(((Boolean) Emu.get(midlet, "destroyed")).booleanValue());
    }

    @Test
    public void newGameOverASaveDeletesItAndPlaysTheIntroIntoPlay() throws Exception {
        GameScreen game = Emu.game();
        // An 851-byte save and an sjm record make the new game overwrite path run; the asserts
        // below expect both deleted once -6 confirms at state 2500.
        game.writeRecordStore("savedata.sav", new byte[851]);
        game.recordStoreHelper.saveInts(new int[] {1, 1}, "sjm");
        mainMenu(game, -7);
        Emu.keys(game, -5);
        assertEquals(2000, menuState(game));
        Emu.keys(game, -5, -2, -5);
        assertEquals(2500, menuState(game));
        Emu.keys(game, -6);
        assertFalse(game.recordStoreExists("savedata.sav"));
        assertFalse(game.recordStoreExists("sjm"));
        Emu.frames(game, 8);
        // Eight frames later the intro runs at screenState 500 with hero 1 selected.
        assertEquals(500, game.screenState);
        assertEquals(1, game.selectedHero);

        Emu.frames(game, 10);
        Object intro = Emu.get(game, "introScene");
        // Two fire presses advance the intro by one line; -7 skips, and within 12 frames
        // screenState moves to 400.
        Emu.keys(game, -5, -5);
        assertEquals(1, Emu.get(intro, "lineIndex"));
        Emu.keys(game, -7);
        for (int i = 0; i < 12 && game.screenState == 500; i++) {
            Emu.frames(game, 1);
        }
        assertEquals(400, game.screenState);
    }

    @Test
    public void eachPaintShowsWhatTheLoopDrewSinceTheLast() throws Exception {
        Emu.init();
        GameCanvas canvas = new TNTJlet().canvas;
        GameScreen game = (GameScreen) Emu.get(canvas, "game");
        Emu.set(canvas, "game", null); // ends the canvas's loop thread, whose frames would race these
        // The sleep gives the loop thread time to see the null game and stop before the field is
        // restored.
        Thread.sleep(300);
        Emu.set(canvas, "game", game);
        // The first paint shows the loop's first drawing; the red fill made after it must appear
        // at the centre pixel of the next paint, alpha masked off.
        canvas.paint(Image.createImage(240, 320).getGraphics());
        game.fillRect(game.graphics, 0xff0000, 0, 0, 240, 320);
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void hidingTheCanvasPausesTheMusicAndFireResumesIt() throws Exception {
        GameScreen game = mainMenu(Emu.game(), -6);
        GameCanvas canvas = new TNTJlet().canvas;
        Emu.set(canvas, "game", game);
        // hideNotify drops the player; -7 pauses the canvas and fire resumes it, rebuilding the
        // player and leaving the menu at state 1000.
        canvas.hideNotify();
        assertNull(game.player);
        canvas.keyPressed(-7);
        assertTrue(((Boolean) Emu.get(canvas, "paused")).booleanValue());
        canvas.keyPressed(-5);
        assertFalse(((Boolean) Emu.get(canvas, "paused")).booleanValue());
        assertNotNull(game.player);
        assertEquals(1000, menuState(game));
    }
}
