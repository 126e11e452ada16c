/*
 * Checks the first stage's service NPCs: each is reached through Emu.talk at an area number, then
 * driven by key sequences, and results are read back from GameLoop fields by name. JUnit makes a
 * fresh instance per test, so each test starts a new game, and a second open in the same test
 * keeps gold, bag and party changes from earlier steps. Several tests write fields or arrays
 * directly to set up cases such as full storage, a dead member or a maxed weapon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage-1 service NPCs, each opened through its talk and driven by keys. */
public class ServiceTest {
    /**
     * Set together on the first open of a test and reused by every later open in that test.
     */
    private GameScreen game;
    private GameLoop loop;

    /**
     * Shorthand for reading a named int field of the loop through Emu.intOf.
     */
    private int get(String name) throws Exception {
        return Emu.intOf(loop, name);
    }

    /** A new game, then the talk at NPC area into its popup. */
    private void open(int area) throws Exception {
        // Only the first call in a test builds and starts the game; later calls talk again in the
        // same game, so state carries over.
        if (loop == null) {
            game = Emu.game();
            loop = Emu.play(game);
        }
        Emu.talk(game, loop, area);
    }

    @Test
    public void difficultyRefusesLockedRowsAndResetsQuestsAtAnUnlockedOne() throws Exception {
        open(15);
        // Raising highestDifficulty to 2 makes that row selectable, while the row reached by the
        // second key sequence still refuses with state 3.
        Emu.set(loop, "highestDifficulty", 2);
        Emu.keys(game, -5);
        assertEquals(1, get("state")); // the current one
        Emu.keys(game, -7, -2, -2, -5);
        assertEquals(3, get("state")); // locked
        Emu.keys(game, -7, -1, -5, -5);
        assertEquals(2, get("difficultyLevel"));
        // Picking the unlocked level 2 also leaves questIndex at 4, the quest reset the test name
        // refers to.
        assertEquals(4, get("questIndex"));
    }

    @Test
    public void storageStoresAndSummonsWithinItsLimits() throws Exception {
        open(16);
        Emu.keys(game, -5);
        assertEquals(5, get("state")); // nobody to store
        // The first stored unit's row is changed in place, so the mercenary summoned next carries
        // slot 16's attack buff.
        int[] stored = ((int[][]) Emu.get(loop, "storedUnits"))[0];
        stored[16] = 66; // an attack buff
        stored[17] = 100;
        Emu.keys(game, -7, -2, -5, -5);
        assertEquals(2, get("partySize"));
        assertEquals(0, get("storedUnitCount"));
        Hero mate = ((Hero[]) Emu.get(loop, "units"))[1];
        int power = Emu.intOf(mate, "attackPower");
        // With the buff, getAttack(1) must be attackPower plus half of it; an attackPower of 40
        // would give 60.
        assertEquals(power + power / 2, mate.getAttack(1));
        open(16);
        // After the reopen, marking member 1 dead makes the store path answer with state 7 instead
        // of storing.
        Hero[] units = (Hero[]) Emu.get(loop, "units");
        units[1].alive = false;
        Emu.keys(game, -5, -5);
        assertEquals(7, get("state")); // reviving
        units[1].alive = true;
        // Forcing storedUnitCount to 3 gives the full-storage refusal; resetting it to 0 lets the
        // same keys store member 1, so partySize drops from 2 to 1.
        Emu.set(loop, "storedUnitCount", 3);
        Emu.keys(game, -7, -5, -5);
        assertEquals(3, get("state")); // storage full
        Emu.set(loop, "storedUnitCount", 0);
        Emu.keys(game, -7, -5, -5);
        assertEquals(1, get("partySize"));
        assertEquals(1, get("storedUnitCount"));
    }

    @Test
    public void guildHiresFromRecipesAndSellsAStoredMercenary() throws Exception {
        open(17);
        // The first pick is refused with state 2; the second hires, costing 300 gold and one of
        // bag slot 0's items, which leaves 23.
        Emu.keys(game, -5, -2, -5, -5);
        assertEquals(2, get("state")); // recipe 120 wants materials and the hero at level 10
        Emu.keys(game, -7, -1, -5, -5);
        assertEquals(3, get("state"));
        assertEquals(200000 - 300, get("gold"));
        assertEquals(23, ((int[][]) Emu.get(loop, "bagItems"))[0][0]); // item 12 paid
        assertEquals(2, get("storedUnitCount"));
        Emu.keys(game, -7, -7, -2, -5, -2, -5, -5);
        assertEquals(200000 - 300 + 660, get("gold")); // 300 x level 1 + items 80 and 110 at cost x 2
        assertEquals(1, get("storedUnitCount"));
        Emu.keys(game, -7, -5, -5);
        // Each sale pays the same 660, so after two sales storage is empty.
        assertEquals(200000 - 300 + 660 * 2, get("gold")); // the list reopens on the row that is left
        assertEquals(0, get("storedUnitCount"));
    }

    @Test
    public void workshopCraftsWithMaterialsAndSpaceAndSellsOnALaterVisit() throws Exception {
        open(18);
        Emu.keys(game, -5, -5, -5);
        assertEquals(2, get("state")); // a potion without its herb
        Emu.keys(game, -7, -3);
        // Seventeen presses move the cursor to a recipe the bag can pay for, so this count depends
        // on the workshop's list order.
        for (int i = 0; i < 17; i++) {
            Emu.keys(game, -2);
        }
        Emu.keys(game, -5, -5);
        assertEquals(3, get("state"));
        int[][] bag = (int[][]) Emu.get(loop, "bagItems");
        // The craft puts item 47 into bag slot 1 and costs 50 gold.
        assertEquals(47, bag[1][0]);
        assertEquals(200000 - 50, get("gold"));
        // Filling slot 1 to 999 and slot 2 with one item leaves no room, so the next craft reports
        // state 4.
        bag[1][1] = 999;
        bag[2][0] = 23;
        bag[2][1] = 1;
        Emu.keys(game, -7, -5, -5);
        assertEquals(4, get("state")); // no space
        Emu.keys(game, -7, -7, -7);
        open(18);
        Emu.keys(game, -2, -5, -5, -5);
        assertEquals(200000 - 50 + 200, get("gold")); // wooden sword: cost 100 x 2
        // The sold sword's slot reads 0 afterwards.
        assertEquals(0, ((int[][]) Emu.get(loop, "swords"))[0][0]);
    }

    @Test
    public void upgradeRaisesAWeaponForItsPriceUpToPlus14() throws Exception {
        open(21);
        Emu.keys(game, -5, -5);
        // The first upgrade costs 100 and raises sword 0 to +1; the next costs 200, so 150 gold is
        // refused with state 4.
        assertEquals(200000 - 100, get("gold"));
        assertEquals(1, ((int[][]) Emu.get(loop, "swords"))[0][1]);
        Emu.set(loop, "gold", 150);
        Emu.keys(game, -7, -5);
        assertEquals(4, get("state")); // 200 wanted
        ((int[][]) Emu.get(loop, "swords"))[0][1] = 14;
        // With the level forced to 14, the upgrade reports state 2 and is not applied.
        Emu.keys(game, -7, -5);
        assertEquals(2, get("state"));
    }

    @Test
    public void teleportGoesToAVisitedStageForTheLevelFee() throws Exception {
        open(22);
        // An unvisited stage leaves popupState at 800; once unlocked[1] is set, the same press
        // starts a load with loadMode 4 and charges a 20 gold fee.
        Emu.keys(game, -5, -2, -5);
        assertEquals(800, get("popupState")); // the current stage, then a stage not yet visited
        ((boolean[]) Emu.get(loop, "unlocked"))[1] = true;
        Emu.keys(game, -5);
        assertEquals(4, get("loadMode"));
        assertEquals(200000 - 20, get("gold"));
        // Frames and then awaitStage let the load finish before stageId is read.
        Emu.frames(game, 5);
        Emu.awaitStage(game, loop);
        assertEquals(2, get("stageId"));
        Hero hero = ((Hero[]) Emu.get(loop, "units"))[0];
        // With 20-pixel tiles and offsets of 10 and 20, tile 10,12 gives x = 210 and y = 260.
        assertTrue(hero.posX == 10 + 10 * 20 && hero.posY == 20 + 12 * 20); // teleport.dat's tile 10,12
    }
}
