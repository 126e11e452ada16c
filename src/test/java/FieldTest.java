import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stage 1 (start tile (12,5), portal to 2 at (10,19)), stage 2 (to 1 at (4,19), to 7 at (15,19)). */
public class FieldTest {
    private GameScreen game;
    private GameLoop loop;

    private int field(String name) throws Exception {
        return Emu.intOf(loop, name);
    }

    private Hero hero() throws Exception {
        return ((Hero[]) Emu.get(loop, "units"))[0];
    }

    /** A new game in stage 1, with quest 0's opening dialog paged through with fire. */
    private void start() throws Exception {
        game = Emu.game();
        loop = Emu.play(game);
        Emu.frames(game, 30);
    }

    /** Holds a direction for the given frames, 10 px a frame. */
    private void walk(int key, int frames) throws Exception {
        game.dispatchKey(-1000, key);
        Emu.frames(game, frames);
        game.dispatchKey(-2000, key);
        Emu.frames(game, 2);
    }

    /** Fire, then the reload and the arrival. */
    private void jump() throws Exception {
        Emu.press(game, -5);
        Emu.awaitStage(game, loop);
        Emu.frames(game, 10);
    }

    /** From stage 1's start tile onto the portal to stage 2, and through it. */
    private void toStageTwo() throws Exception {
        start();
        // Four frames at 10 px take x from 250 to 210, the centre of column 10, the portal's
        // column.
        walk(-3, 4);
        walk(-2, 30);
        jump();
    }

    @Test
    public void newGameLoadsStageOneAtTheStartTile() throws Exception {
        game = Emu.game();
        loop = Emu.newGame(game);
        assertEquals(1, field("stageId"));
        assertEquals(2000, field("sceneState"));
        // Tiles map to pixels as 10 + col * 20 across and 20 + row * 20 down, so tile (12,5) gives
        // 250 and 120.
        assertEquals(250, hero().posX);
        assertEquals(120, hero().posY);
        // The map is 20 tiles wide, so tile (12,5) is index 12 + 5 * 20; the frame after must draw
        // it without throwing.
        GameLoop.mapTiles[12 + 5 * 20] = 70; // a tile with no image is left blank
        Emu.frames(game, 1);
    }

    @Test
    public void keysWalkTheHeroUntilAWall() throws Exception {
        start();
        Emu.press(game, -4);
        Emu.press(game, -4);
        Emu.frames(game, 2);
        // Each press of -4 steps 10 px, so two take x from 250 to 270.
        assertEquals(270, hero().posX);
        // Twenty frames would move 200 px; the wall stops the hero at y 30 while x stays 270.
        walk(-1, 20);
        assertEquals(270, hero().posX);
        assertEquals(30, hero().posY);
    }

    @Test
    public void fireNearAServiceNpcTalksThenOpensItsService() throws Exception {
        start();
        walk(-3, 20);
        walk(-1, 6);
        Emu.press(game, -5);
        assertEquals(5, field("popupState"));
        for (int i = 0; i < 20 && field("popupState") == 5; i++) Emu.press(game, -5);
        assertEquals(100, field("popupState"));
    }

    @Test
    public void portalsLeadToStageTwoAndBackOnlyAfterSteppingOff() throws Exception {
        toStageTwo();
        assertEquals(2, field("stageId"));
        // Arrival at (90,380) is tile (4,18), one row above stage 2's portal back to 1 at (4,19).
        assertEquals(90, hero().posX);
        assertEquals(380, hero().posY);
        // Fire on the arrival tile must not start a reload; the hero has to step off and back on.
        Emu.press(game, -5);
        assertEquals(2000, field("sceneState"));
        Emu.frames(game, 10);
        walk(-1, 4);
        walk(-2, 4);
        jump();
        assertEquals(1, field("stageId"));
        assertEquals(210, hero().posX);
        assertEquals(380, hero().posY);
    }

    @Test
    public void aPortalToStageSevenEntersBattle() throws Exception {
        toStageTwo();
        walk(-1, 4);
        // 22 frames at 10 px take x from 90 to 310, the centre of column 15, where the portal to 7
        // is.
        walk(-4, 22);
        walk(-2, 4);
        jump();
        assertEquals(7, field("stageId"));
        assertEquals(3000, field("sceneState"));
    }
}
