/*
 * Drives the online shop popup against a ShopServer on a loopback port, passed to the game through
 * the tntj.server property before each game is built. Each key is pressed and then frames are
 * stepped until the state leaves 41, the wait for a server reply, so every assertion sees the
 * answer's effect. Cases cover log-in and the item list, buying and gifting with billing unpaid
 * and paid, a refused and a dropped connection, and closing on pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** Popup 500, the online shop, against stubs/ShopServer on loopback. */
public class ShopTest {
    /**
     * Started only by the tests that need it; stop closes its listening socket after each test.
     */
    private ShopServer server;
    private GameScreen game;
    private GameLoop loop;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /** The shop opened through area 19's talk, pointed at the given port. */
    private void open(int port) throws Exception {
        System.setProperty("tntj.server", "127.0.0.1:" + port);
        game = Emu.game();
        loop = Emu.play(game);
        Emu.talk(game, loop, 19);
    }

    /** Connected, on the top menu. */
    private void connect() throws Exception {
        // Port 0 lets the system pick a free port; the bound one is then passed to open.
        server = new ShopServer(0).start();
        open(server.port());
        key(-5);
    }

    private int state() throws Exception {
        return Emu.intOf(loop, "state");
    }

    /** A key, then frames until a server reply ends state 41. */
    private void key(int key) throws Exception {
        Emu.press(game, key);
        await();
    }

    private void await() throws Exception {
        // Polls up to 400 times, 5 ms apart (about two seconds), stepping one frame each time; if
        // no reply comes, the state stays 41 and the next assertion fails.
        for (int i = 0; i < 400 && state() == 41; i++) {
            Thread.sleep(5);
            Emu.frames(game, 1);
        }
    }

    private void keys(int... keys) throws Exception {
        for (int key : keys) {
            key(key);
        }
    }

    private int saved(int offset) throws Exception {
        // Reads the save from the record store and takes an int at a byte offset, so tests can
        // check what was written.
        byte[] data = game.readRecordStore("savedata.sav");
        return game.readInt(data, offset);
    }

    @Test
    public void connectsAndListsTheItems() throws Exception {
        server = new ShopServer(0).start();
        open(server.port());
        Emu.press(game, -5);
        assertEquals(41, state());
        await();
        assertEquals(1, state());
        key(-5);
        assertEquals(10, state());
        // The 15 entries the server lists span 3 pages.
        assertEquals(15, Emu.get(loop, "itemCount"));
        assertEquals(3, Emu.get(loop, "pageCount"));
    }

    @Test
    public void buysWithCoinsAndIsRefusedUnpaidMoney() throws Exception {
        connect();
        // 35 coins minus the first item's 30-coin price leaves 5, and the save at offset 729 holds
        // the same 5.
        Emu.set(loop, "spaceCoins", 35);
        keys(-5, -4, -5);
        assertEquals(15, state());
        key(-5);
        assertEquals(11, state());
        assertEquals(5, Emu.get(loop, "spaceCoins"));
        assertEquals(2, Emu.get(loop, "storedUnitCount"));
        assertEquals(5, saved(729));
        keys(-5, -5, -5);
        assertEquals(14, state());

        // A money purchase reaches the server's IB, which refuses with 'N' while billing is
        // unpaid; the session keeps the server's text, and no unit is added.
        keys(-5, -3, -5, -5);
        assertEquals(42, state());
        assertEquals("未付费.", Emu.get(Emu.get(loop, "session"), "errorMessage"));
        assertEquals(2, Emu.get(loop, "storedUnitCount"));
    }

    @Test
    public void sendsListsAndClaimsAPaidGiftThenCloses() throws Exception {
        connect();
        // Paid billing lets IG record the gift for the typed recipient, so GL lists it afterwards.
        server.setPaid(true);
        keys(-2, -5, -5);
        assertEquals(21, state());
        for (char digit : ShopServer.PLAYER.toCharArray()) {
            // Each char is passed to key as its int code.
            key(digit);
        }
        key(-5);
        assertEquals(22, state());
        assertEquals(ShopServer.PLAYER, Emu.get(Emu.get(loop, "session"), "recipient"));

        keys(-5, -7, -2, -5);
        assertEquals(30, state());
        assertEquals(1, Emu.get(loop, "itemCount"));
        keys(-5, -5);
        assertEquals(31, state());
        assertEquals(2, Emu.get(loop, "storedUnitCount"));
        // The claim is saved: the short at offset 222 reads 2.
        assertEquals(2, game.readShort(game.readRecordStore("savedata.sav"), 222));
        key(-5);
        assertEquals(42, state());
        keys(-5, -7);
        assertEquals(0, Emu.get(loop, "popupState"));
        assertNull(Emu.get(loop, "session"));
    }

    @Test
    public void aRefusedConnectionShowsTheConnectionProblem() throws Exception {
        // Binding and then closing a socket yields a port with no listener, so connecting is
        // refused and state 43 shows.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        open(closed.getLocalPort());
        key(-5);
        assertEquals(43, state());
    }

    @Test
    public void aConnectionTheServerDropsShowsTheConnectionProblem() throws Exception {
        // Never started; only its answer method is used to build the log-in reply, written by hand
        // on the accepted socket.
        server = new ShopServer(0); // only for its log-in answer
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        open(listener.getLocalPort());
        Emu.press(game, -5);
        Socket client = listener.accept();
        client.getOutputStream().write(server.answer("RL:0"));
        await();
        assertEquals(1, state());
        // Closing both ends drops the link; frames then run until the game leaves state 1 for 43.
        client.close();
        listener.close();
        for (int i = 0; i < 400 && state() == 1; i++) {
            Thread.sleep(5);
            Emu.frames(game, 1);
        }
        assertEquals(43, state());
    }

    @Test
    public void hidingTheAppClosesTheSession() throws Exception {
        connect();
        Object session = Emu.get(loop, "session");
        // pauseGame alone, with no frames stepped, moves to state 43 and marks the session
        // disconnected.
        game.pauseGame();
        assertEquals(43, state());
        assertFalse((Boolean) Emu.get(session, "connected"));
    }
}
