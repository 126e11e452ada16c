/*
 * Tests combat in a battle stage through the headless emulator harness. Each test starts a new
 * game and drives it only by key presses and painted frames, reading GameLoop's private state by
 * reflection. A stage is loaded by setting the same fields a portal sets and then waiting for the
 * loader. Kills and deaths are forced through GameLoop's static pending-damage arrays. Expected
 * values are worked out from the live units' stats, not fixed numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    /**
     * Rebuilt for every test by newGame; hero is units[0], the lead unit.
     */
    private GameScreen game;
    private GameLoop loop;
    private Hero hero;

    /** A new game in stage 1 with its arrival dialog read. */
    @Before
    public void newGame() throws Exception {
        game = Emu.game();
        loop = Emu.play(game);
        // The lead hero is always slot 0; a summoned mercenary lands in slot 1.
        hero = ((Hero[]) Emu.get(loop, "units"))[0];
    }

    private int popup() throws Exception {
        return Emu.intOf(loop, "popupState");
    }

    /** Loads a stage the way a portal of stage `from` does, and waits out the arrival effect. */
    private Enemy[] load(int from, int to) throws Exception {
        // The stage ids must be in place before sceneState drops to 0, because that reset is what
        // starts the reload on the next frame.
        Emu.set(loop, "previousStage", from);
        Emu.set(loop, "chosenStage", to);
        Emu.set(loop, "sceneState", 0);
        // awaitStage paints until sceneState reaches 2000; the four further frames let the arrival
        // effect finish before the enemy array is read.
        Emu.awaitStage(game, loop);
        Emu.frames(game, 4);
        return (Enemy[]) Emu.get(loop, "enemies");
    }

    /** Summons the stored mercenary at the storage NPC's menu. */
    private Hero summon() throws Exception {
        // Forcing popupState and state skips walking to the NPC, so one fire press summons;
        // partySize 2 counts the lead and the mercenary.
        Emu.set(loop, "popupState", 200);
        Emu.set(loop, "state", 2);
        Emu.press(game, -5);
        assertEquals(2, GameLoop.partySize);
        return ((Hero[]) Emu.get(loop, "units"))[1];
    }

    @Test
    public void heroHitsTheEnemyInReachAndTurnsToItsBlowBack() throws Exception {
        // Stage 7 entered from stage 2 is a battle stage; its first enemy is the target.
        Enemy enemy = load(2, 7)[0];
        int enemyHp = enemy.hp;
        // 20 px to the right on the enemy's row is within reach of one fire press.
        hero.setPosition(enemy.posX + 20, enemy.posY);
        Emu.press(game, -5);
        Emu.frames(game, 1);
        assertEquals(0, hero.facing);
        assertEquals(enemyHp - hero.getAttack(0), enemy.hp);
        assertEquals(hero.getAttack(0), enemy.damageNumbers[0]);

        int heroHp = hero.hp;
        // Waits up to 30 frames for the enemy's counter-blow to lower the hero's hp.
        for (int i = 0; i < 30 && hero.hp == heroHp; i++) {
            Emu.frames(game, 1);
        }
        // Expected loss: blow is enemy damage minus defence plus 1; a positive blow costs blow +
        // 1, anything else costs 1. Damage 12 against defence 5 gives blow 8 and a loss of 9;
        // damage 3 against defence 10 gives -6 and a loss of 1.
        int blow = Emu.intOf(enemy, "damage") - hero.getDefense(0) + 1;
        assertEquals(heroHp - (blow > 0 ? blow + 1 : 1), hero.hp);
        // The hero's facing becomes 3 minus the enemy's, e.g. enemy facing 1 gives hero facing 2.
        assertEquals(3 - enemy.facing, hero.facing);
    }

    @Test
    public void ultimateInBattleHitsTheEnemyAheadAndPlayGoesOn() throws Exception {
        Enemy enemy = load(2, 7)[0];
        int enemyHp = enemy.hp;
        // 23 px above in the same column puts the enemy ahead of the strike.
        hero.setPosition(enemy.posX, enemy.posY - 23);
        // With 200 energy, key 49 opens popup 3; it closes after three frames with the hero in
        // state 10.
        Emu.set(hero, "energy", Integer.valueOf(200));
        Emu.press(game, 49);
        assertEquals(3, popup());
        Emu.frames(game, 3);
        assertEquals(0, popup());
        assertEquals(10, hero.state);
        Emu.frames(game, 1);
        // Integer strike: attack 30 with rage 15 gives 450 / 10 = 45, and an enemy with 40 hp ends
        // at 0, not below.
        int strike = hero.getAttack(0) * Emu.intOf(hero, "rage") / 10;
        assertEquals(Math.max(0, enemyHp - strike), enemy.hp);
    }

    @Test
    public void ultimateInTheFieldEndsItsPopup() throws Exception {
        Emu.set(hero, "energy", Integer.valueOf(200));
        Emu.press(game, 49);
        assertEquals(3, popup());
        Emu.frames(game, 3);
        assertEquals(0, popup());
        assertEquals(10, hero.state);
        // A direction press moving the hero 10 px shows input works again once the popup has
        // closed.
        int y = hero.posY;
        Emu.press(game, -2);
        assertEquals(y + 10, hero.posY);
    }

    @Test
    public void killGivesSplitExperienceLootAndOneRespawnUpToTheLimit() throws Exception {
        Hero mate = summon();
        Enemy enemy = load(2, 7)[0];
        // With xp preset to 50, the asserts expect level 2 with 2 points and xp equal to the new
        // 60% share alone, so the 50 is used up by the level.
        Emu.set(hero, "xp", Integer.valueOf(50));
        int mateXp = Emu.intOf(mate, "xp");
        int gold = Emu.intOf(loop, "gold");
        int coins = Emu.intOf(loop, "spaceCoins");
        // The test expects one respawn after this kill and none after the next, with spawnCount
        // preset to 10.
        Emu.set(enemy, "spawnCount", Integer.valueOf(10));
        // Queuing damage equal to full hp kills enemy 0 on the coming frames without a hit.
        GameLoop.pendingEnemyDamage[0] = enemy.hp;
        Emu.frames(game, 6);
        assertEquals(2, hero.level);
        assertEquals(2, Emu.intOf(hero, "points"));
        // The reward splits 60/40 by integer division: a reward of 25 gives 15 to the hero and 10
        // to the mate.
        assertEquals(enemy.xpReward * 60 / 100, Emu.intOf(hero, "xp"));
        assertEquals(mateXp + enemy.xpReward * 40 / 100, Emu.intOf(mate, "xp"));

        // lootId 99 adds one space coin, ids below 51 are items placed in bag row 2, and the rest
        // add lootId / 100 gold, e.g. 350 adds 3.
        int loot = Emu.intOf(loop, "lootId");
        if (loot == 99) {
            assertEquals(coins + 1, Emu.intOf(loop, "spaceCoins"));
        } else if (loot < 51) {
            assertEquals(loot, ((int[][]) Emu.get(loop, "bagItems"))[2][0]);
        } else {
            assertEquals(gold + loot / 100, Emu.intOf(loop, "gold"));
        }

        Emu.frames(game, 80);
        assertTrue(enemy.alive);
        GameLoop.pendingEnemyDamage[0] = enemy.hp;
        // After the respawn a second kill leaves the enemy in state 100, with no further respawn.
        Emu.frames(game, 75);
        assertEquals(100, enemy.state);
    }

    @Test
    public void leadHeroDeathCostsGoldAndReloadsStageOne() throws Exception {
        Enemy enemy = load(2, 7)[0];
        int gold = Emu.intOf(loop, "gold");
        // At 1 hp the enemy's counter-blow is lethal; the loops wait for popup 1, then press fire
        // until the reload starts.
        hero.hp = 1;
        hero.setPosition(enemy.posX + 20, enemy.posY);
        Emu.press(game, -5);
        for (int i = 0; i < 40 && popup() != 1; i++) {
            Emu.frames(game, 1);
        }
        for (int i = 0; i < 10 && Emu.intOf(loop, "sceneState") != 0; i++) {
            Emu.press(game, -5);
        }
        assertEquals(gold - 100, Emu.intOf(loop, "gold"));
        Emu.awaitStage(game, loop);
        assertEquals(1, Emu.intOf(loop, "stageId"));
        assertTrue(hero.alive);
        assertEquals(hero.maxHp, hero.hp);
    }

    @Test
    public void deadCompanionRevivesAfterItsTimer() throws Exception {
        Hero mate = summon();
        load(2, 7);
        // Damage queued for unit 1 kills the mate; state 100 marks it dead until the 300-frame
        // wait revives it at full hp.
        GameLoop.pendingHeroDamage[1][0] = 10000;
        Emu.frames(game, 10);
        assertEquals(100, mate.state);
        Emu.frames(game, 300);
        assertTrue(mate.alive);
        assertEquals(mate.maxHp, mate.hp);
    }

    @Test
    public void stageThirteenHoldsItsBossOnlyAtQuestsTwentyThreeAndFour() throws Exception {
        // The quests on either side of 23 and 24 check that the boss is absent there; stage 13 is
        // reloaded for each quest index.
        int[] quests = {22, 23, 24, 25};
        for (int i = 0; i < quests.length; i++) {
            Emu.set(loop, "questIndex", Integer.valueOf(quests[i]));
            Enemy[] enemies = load(7, 13);
            boolean boss = quests[i] == 23 || quests[i] == 24;
            assertEquals(boss ? 1 : 0, GameLoop.enemyCount);
            if (boss) {
                assertEquals(192 - 180, enemies[0].kind);
            }
        }
    }
}
