/*
 * Tests the in-play menu, inventory, world map, hot keys and saving of GameLoop after a fresh new
 * game in stage 1. Each test presses keys through the emulator harness and reads or seeds
 * GameLoop's private arrays (weapon, consumable and potion slots, bag, map flags) by reflection.
 * Seeded values let one short key path show one effect, such as a stat point spent or a potion
 * used. The last test seeds game state, saves, quits to the title and continues, checking each
 * value comes back in the new GameLoop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    private GameScreen game;
    private GameLoop loop;

    /** A new game in stage 1 with the first quest's text read to its end. */
    private void start() throws Exception {
        game = Emu.game();
        loop = Emu.play(game);
    }

    private int popup() throws Exception {
        return Emu.intOf(loop, "popupState");
    }

    private int num(String name) throws Exception {
        return Emu.intOf(loop, name);
    }

    private Hero hero() throws Exception {
        return ((Hero[]) Emu.get(loop, "units"))[0];
    }

    @Test
    public void menuTabsSwitchAndClosingSavesTheSettings() throws Exception {
        start();
        // -6 opens the menu as popup 2, and two -4 presses reach a tab holding 2 entries.
        Emu.keys(game, -6, -4, -4);
        assertEquals(2, popup());
        assertEquals(2, num("itemCount"));
        // Moving to column 5 and firing sets speed 3; closing with -7 writes it to byte 1 of
        // tntsetup.sav.
        Emu.keys(game, -4, -4, -4, -2, -5);
        assertEquals(5, num("cursorCol"));
        assertEquals(3, game.gameSpeed);
        Emu.keys(game, -7);
        assertEquals(0, popup());
        assertEquals(3, game.readRecordStore("tntsetup.sav")[1]);
    }

    @Test
    public void unitDetailSpendsAPointEquipsAndHeals() throws Exception {
        start();
        Hero hero = hero();
        // One point, a weapon 71 at level 3, a consumable 66 and one potion are seeded so every
        // step below has something to use.
        Emu.set(hero, "points", Integer.valueOf(1));
        int[][] weapons = (int[][]) Emu.get(loop, "swords");
        weapons[0] = new int[] { 71, 3 };
        ((int[][]) Emu.get(loop, "consumables"))[0] = new int[] { 66, 1 };
        ((int[][]) Emu.get(loop, "potionSlots"))[0][1] = 1;
        int strength = hero.getStat(0);
        // -6 then fire opens unit detail (popup 7); the next fire spends the point on stat 0,
        // leaving stat 3 at 0.
        Emu.keys(game, -6, -5);
        assertEquals(7, popup());
        Emu.keys(game, -5);
        assertEquals(strength + 1, hero.getStat(0));
        assertEquals(0, hero.getStat(3));
        // Equipping swaps: weapon 71 at level 3 goes on the hero, and the slot takes back weapon
        // 70 at level 0.
        Emu.keys(game, -4, -5, -5);
        assertEquals(71, hero.weaponId);
        assertEquals(3, hero.upgradeLevel);
        assertArrayEquals(new int[] { 70, 0 }, weapons[0]);
        // The consumable becomes the hero's effectType and its row is cleared to id 0.
        Emu.keys(game, -1, -5, -5);
        assertEquals(66, hero.effectType);
        assertEquals(0, ((int[][]) Emu.get(loop, "consumables"))[0][0]);
        // The potion heals 30% of max hp by integer division: max 250 gives 1 + 75 = 76 hp, and
        // popup 7 stays open.
        hero.hp = 1;
        Emu.keys(game, -4, -5);
        assertEquals(1 + hero.maxHp * 30 / 100, hero.hp);
        assertEquals(7, popup());
    }

    @Test
    public void inventoryShowsSevenTabsAndChangesNothing() throws Exception {
        start();
        // Key 35 toggles the inventory popup 6; each -5 -4 pair steps to the next of its seven
        // tabs, and the item counts are read on the way.
        Emu.keys(game, 35);
        assertEquals(6, popup());
        int[] counts = new int[7];
        for (int tab = 0; tab < 7; tab++) {
            counts[tab] = num("itemCount");
            Emu.keys(game, -5, -4);
        }
        assertArrayEquals(new int[] { 3, 1, 1, 0, 0, 0, 0 }, counts);
        assertEquals(70, ((int[][]) Emu.get(loop, "swords"))[0][0]);
        Emu.keys(game, 35);
        assertEquals(0, popup());
    }

    @Test
    public void hotKeysUsePotionsCycleFormationAndHideTheHud() throws Exception {
        start();
        // Key 55 uses potion slot 1, dropping its count from 2 to 1 and healing 60%: max 250 gives
        // 1 + 150 = 151.
        int[][] potions = (int[][]) Emu.get(loop, "potionSlots");
        potions[1][1] = 2;
        hero().hp = 1;
        Emu.keys(game, 55);
        assertEquals(1, potions[1][1]);
        // one frame of field regeneration may add 1
        assertEquals(1 + hero().maxHp * 60 / 100, hero().hp, 1);
        // Key 48 sets formation 1, and -7 with no popup open hides the HUD.
        Emu.keys(game, 48, -7);
        assertEquals(1, game.formation);
        assertTrue(((Boolean) Emu.get(loop, "hideHud")).booleanValue());
    }

    @Test
    public void worldMapCursorMovesOnlyOverVisitedCells() throws Exception {
        start();
        // Two presses of 42 open the world map (popup 1200); the cell index is cursor * 13 +
        // cursorCol, e.g. cursor 4 and column 3 give 55.
        Emu.keys(game, 42, 42);
        assertEquals(1200, popup());
        assertEquals(1, num("state"));
        assertEquals(55, num("cursor") * 13 + num("cursorCol"));
        // -4 is refused while cell 56 is unvisited; once its flag is set, the same key moves
        // there.
        Emu.keys(game, -4);
        assertEquals(55, num("cursor") * 13 + num("cursorCol"));
        ((boolean[]) Emu.get(loop, "worldMapVisited"))[56] = true;
        Emu.keys(game, -4);
        assertEquals(56, num("cursor") * 13 + num("cursorCol"));
        Emu.keys(game, -7);
        assertEquals(0, popup());
    }

    @Test
    public void tabThreeSavesAndContinueRestoresIt() throws Exception {
        start();
        // Stage 13 and quest 24 are in place before -6 and three -3 presses open the save tab at
        // state 6.
        Emu.set(loop, "stageId", Integer.valueOf(13));
        Emu.set(loop, "questIndex", Integer.valueOf(24));
        Emu.keys(game, -6, -3, -3, -3, -5);
        assertEquals(6, num("state"));
        Emu.keys(game, -7);
        // Values seeded after that tab is closed are the ones the next save must store and the
        // continue must restore.
        Emu.set(loop, "stageId", Integer.valueOf(1));
        Emu.set(loop, "questIndex", Integer.valueOf(3));
        Emu.set(loop, "gold", Integer.valueOf(1234));
        Emu.set(loop, "difficultyLevel", Integer.valueOf(2));
        Emu.set(loop, "saveSeconds", Integer.valueOf(3700));
        ((int[][]) Emu.get(loop, "bagItems"))[2] = new int[] { 40, 7 };
        ((boolean[]) Emu.get(loop, "worldMapVisited"))[57] = true;
        Emu.set(hero(), "points", Integer.valueOf(4));
        // Two fire presses save: state 4 follows, with an 851-byte savedata.sav and records in
        // sjm.
        Emu.keys(game, -5, -5);
        Emu.frames(game, 1);
        assertEquals(4, num("state"));
        assertEquals(851, game.readRecordStore("savedata.sav").length);
        assertTrue(game.recordStoreHelper.hasRecords("sjm"));
        int seconds = num("totalPlaySeconds");
        // Cloned so the compare after continuing uses the row as saved, not the live array.
        int[] stored = ((int[][]) Emu.get(loop, "storedUnits"))[0].clone();
        // These keys leave play for the title (screenState 200), whose saveSeconds must match the
        // saved play time.
        Emu.keys(game, -7, -4, -4, -2, -2, -5, -5);
        assertEquals(200, game.screenState);
        Emu.frames(game, 30);
        assertEquals(seconds, ((Integer) Emu.get(Emu.get(game, "titleScreen"), "saveSeconds")).intValue());
        // Continuing builds a new GameLoop, so awaitStage runs on it and loop is switched to it
        // for the reads below.
        Emu.keys(game, -4, -5, -5, -5);
        Emu.frames(game, 10);
        GameLoop next = (GameLoop) Emu.get(game, "playScreen");
        Emu.awaitStage(game, next);
        loop = next;
        assertEquals(1234, num("gold"));
        assertEquals(3, num("questIndex"));
        assertEquals(2, num("difficultyLevel"));
        assertEquals(seconds, num("saveSeconds"));
        assertArrayEquals(new int[] { 40, 7 }, ((int[][]) Emu.get(loop, "bagItems"))[2]);
        assertTrue(((boolean[]) Emu.get(loop, "worldMapVisited"))[57]);
        // Cell 58 was never set, so loading must not mark cells visited beyond the saved ones.
        assertFalse(((boolean[]) Emu.get(loop, "worldMapVisited"))[58]);
        assertEquals(1, num("storedUnitCount"));
        assertArrayEquals(stored, ((int[][]) Emu.get(loop, "storedUnits"))[0]);
        // The 4 seeded points read back as getStat(3).
        assertEquals(4, hero().getStat(3));
    }
}
