/*
 * Walks the quest chain on the game's shipped data. Tests start a new game, jump to a given quest
 * by calling GameLoop's private loadQuest by reflection and, where needed, load a stage through
 * the fields a portal sets. Talking is done by placing the hero at an NPC's base point and
 * pressing fire. Rewards are checked in popup 1100, where fire must add the reward to the bag and
 * move questIndex on.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The quest chain on the shipped data, through GameLoop as GameScreen drives it. */
public class QuestTest {
    private GameScreen game;
    private GameLoop loop;

    private int num(String field) throws Exception {
        return Emu.intOf(loop, field);
    }

    /** Starts a new game and closes quest 0's text. */
    private void start() throws Exception {
        game = Emu.game();
        loop = Emu.newGame(game);
        Emu.frames(game, 10);
        close();
    }

    private void close() throws Exception {
        // Pages through quest text while popup 5 is open, up to 60 presses, then paints one frame.
        for (int i = 0; i < 60 && num("popupState") == 5; i++) Emu.press(game, -5);
        Emu.frames(game, 1);
    }

    private void quest(int q, int status) throws Exception {
        // questIndex is set before loadQuest runs; the second argument is the difficulty level
        // minus 1, and the fourth is always 0.
        Method m = GameLoop.class.getDeclaredMethod("loadQuest", int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        Emu.set(loop, "questIndex", q);
        m.invoke(loop, q, num("difficultyLevel") - 1, status, 0);
    }

    private void go(int stage) throws Exception {
        // The same fields a portal sets, with stage 1 as the origin; unlike BattleTest, no frames
        // follow for the arrival effect.
        Emu.set(loop, "chosenStage", stage);
        Emu.set(loop, "previousStage", 1);
        Emu.set(loop, "sceneState", 0);
        Emu.awaitStage(game, loop);
    }

    /** Stands at the NPC and presses fire. */
    private void talkTo(int npc) throws Exception {
        for (AreaHint h : (AreaHint[]) Emu.get(loop, "npcs")) {
            if (h.npcId == npc) {
                Hero hero = ((Hero[]) Emu.get(loop, "units"))[0];
                // Both the fields and placeAt get the NPC's centerX and baseY.
                hero.posX = h.centerX;
                hero.posY = h.baseY;
                hero.placeAt(h.centerX, h.baseY);
            }
        }
        Emu.frames(game, 2);
        Emu.press(game, -5);
    }

    private int[][] bag() throws Exception {
        return (int[][]) Emu.get(loop, "bagItems");
    }

    private int count(int id) throws Exception {
        // Returns the count of the first row with this id, or 0 if none.
        for (int[] row : bag()) if (row[0] == id) return row[1];
        return 0;
    }

    /** Fire on popup 1100 puts the reward in the bag and loads the next quest. */
    private void takeReward(int id, int amount, int next) throws Exception {
        // Fire adds exactly amount to the bag: having 1 and getting 2 must leave 3.
        assertEquals(1100, num("popupState"));
        int had = count(id);
        Emu.press(game, -5);
        assertEquals(had + amount, count(id));
        assertEquals(next, num("questIndex"));
    }

    @Test
    public void talkQuestStartsOnStageOneAndIsHandedInToTheElder() throws Exception {
        game = Emu.game();
        loop = Emu.newGame(game);
        Emu.frames(game, 10);
        // Quest 0's text is open after ten frames; closing it leaves status 2, and the elder (NPC
        // 1) pays 3 of item 2 and opens quest 1's text.
        assertEquals(5, num("popupState"));
        close();
        assertEquals(2, num("questStatus"));
        talkTo(1);
        takeReward(2, 3, 1);
        assertEquals(5, num("popupState"));
    }

    @Test
    public void collectQuestIsHandedInFromTheBag() throws Exception {
        start();
        // Bag row 2 is seeded with 4 of item 1; handing in leaves 1, so the quest takes 3.
        bag()[2] = new int[] {1, 4};
        quest(1, 1);
        talkTo(7);
        assertEquals(1, count(1));
        takeReward(3, 2, 2);
    }

    @Test
    public void collectProgressFollowsTheBagAndCraftingLowersItByTheAmountUsed() throws Exception {
        start();
        // Progress 3 drops to 0 when the quest loads with none in the bag, then follows a bag of
        // 5.
        Emu.set(loop, "questProgress", 3);
        quest(1, 1);
        assertEquals(0, num("questProgress"));
        bag()[2] = new int[] {1, 5};
        bag()[3] = new int[] {2, 2};
        quest(1, 1);
        // NPC 18's crafting popup 400 uses one item 1, leaving 4 in the bag and progress at 4.
        talkTo(18);
        close();
        assertEquals(400, num("popupState"));
        Emu.press(game, -5);
        Emu.press(game, -2);
        Emu.press(game, -5);
        Emu.press(game, -5);
        assertEquals(4, count(1));
        assertEquals(4, num("questProgress"));
    }

    private boolean hasWolf() throws Exception {
        for (Enemy e : (Enemy[]) Emu.get(loop, "enemies")) if (e.kind == 11) return true;
        return false;
    }

    @Test
    public void killQuestCountsTheQuestEnemyThenPaysInPopup1100() throws Exception {
        start();
        quest(2, 1);
        go(7);
        while (!hasWolf()) go(7);
        for (int i = 0; i < 400 && num("questStatus") == 1; i++) {
            // Each frame kills every kind 11 enemy until the status leaves 1; progress ends at 3.
            for (Enemy e : (Enemy[]) Emu.get(loop, "enemies")) if (e.kind == 11) e.applyDamage(9999, false);
            Emu.frames(game, 1);
        }
        assertEquals(3, num("questProgress"));
        Emu.frames(game, 1);
        takeReward(4, 2, 3);
    }

    @Test
    public void reachQuestCompletesWhenItsTextCloses() throws Exception {
        start();
        // Quest 5 at status 0 completes once the text shown on reaching stage 2 is closed.
        quest(5, 0);
        go(2);
        Emu.frames(game, 10);
        assertEquals(5, num("popupState"));
        close();
        takeReward(5, 2, 6);
    }

    @Test
    public void potionQuestIsHandedInFromThePotionSlot() throws Exception {
        start();
        int[][] slots = (int[][]) Emu.get(loop, "potionSlots");
        // Two potions in slot 0 are handed to NPC 1, emptying the slot.
        slots[0][1] = 2;
        quest(3, 1);
        talkTo(1);
        assertEquals(0, slots[0][1]);
        takeReward(6, 1, 4);
    }

    @Test
    public void modeThreeMovesOnAndReloadsStageOne() throws Exception {
        start();
        go(2);
        // Status 2 on quest 4 moves on to quest 5 at status 0 by the next frame and reloads stage
        // 1.
        quest(4, 2);
        Emu.frames(game, 1);
        Emu.awaitStage(game, loop);
        assertEquals(1, num("stageId"));
        assertEquals(5, num("questIndex"));
        assertEquals(0, num("questStatus"));
    }

    @Test
    public void modeFourLoopsToQuestFourOneDifficultyHigherCappedAtFour() throws Exception {
        start();
        // Status 2 on quest 24 loops to quest 4 and raises the difficulty from 1 to 2; at 4 it
        // stays 4.
        quest(24, 2);
        Emu.frames(game, 1);
        assertEquals(4, num("questIndex"));
        assertEquals(2, num("difficultyLevel"));
        Emu.set(loop, "difficultyLevel", 4);
        quest(24, 2);
        Emu.frames(game, 1);
        assertEquals(4, num("difficultyLevel"));
    }

    @Test
    public void questLogTabShowsTheCurrentQuest() throws Exception {
        start();
        quest(1, 1);
        // -6 opens the menu and -4 moves to the quest log at column 1; the name and text lines are
        // quest 1's.
        Emu.press(game, -6);
        Emu.press(game, -4);
        assertEquals(1, num("cursorCol"));
        assertEquals("收集史莱姆胶", ((String[]) Emu.get(loop, "questNames"))[1]);
        assertEquals("在幽暗森林打败", ((String[]) Emu.get(loop, "questTextLines"))[3]);
    }

    @Test
    public void tutorialMarkersSaveToSjm() throws Exception {
        start();
        // Talking to the elder and closing its text sets questHintShown; the menu's save path then
        // writes 1 to sjm's first int.
        talkTo(1);
        Emu.press(game, -5);
        close();
        Emu.frames(game, 5);
        assertEquals(1, ScreenUtils.questHintShown);
        Emu.press(game, -6);
        for (int i = 0; i < 3; i++) Emu.press(game, -4);
        for (int i = 0; i < 4; i++) Emu.press(game, -5);
        Emu.frames(game, 5);
        assertEquals(1, game.recordStoreHelper.loadInts("sjm")[0]);
    }
}
