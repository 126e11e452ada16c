import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrontEndTest {
    @Test
    public void soundPromptWritesTheSettingsThatTheNextStartReads() throws Exception {
        GameScreen game = Emu.game();
        Emu.frames(game, 70);
        Emu.press(game, -7);
        Emu.frames(game, 2);
        byte[] saved = game.readRecordStore("tntsetup.sav");
        assertEquals(0, saved[0]);
        assertEquals(2, saved[1]);

        GameScreen next = new GameScreen();
        assertEquals(0, next.playerLevel);
        assertEquals(70, ScreenUtils.mode);
    }
}
