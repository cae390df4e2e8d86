/*
 * Runs the submit-score flow end to end against a ScoreServer started before each test and stopped
 * after it, along with the phone. question reaches menu 12, the submit question, by quitting a
 * level of stage 1 through the pause box. yesAsTyped answers yes and accepts the name and code as
 * they stand. Results come from GameCanvas's statusText and the record store. otherPlayer
 * registers a second client on the same server to set up ranks and name clashes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pelnebex.HttpClient;
import pelnebex.Registration;

/** Submitting the score: the menu's screens, pelnebex and the stand-in server started here. */
public class ScoreTest {
    ScoreServer server;

    @Before
    public void begin() throws Exception {
        // A new server per test starts with no sessions, players or scores.
        server = ScoreServer.start();
    }

    @After
    public void end() {
        Phone.stop();
        // server is null when a test has already stopped it itself.
        if (server != null)
            server.stop();
    }

    /** Ends a level of stage 1 with the given score, which opens the menu on the question. */
    static void question(int score) {
        Phone.startStage(1);
        TorrenteMidlet.score = score;
        // # pauses, Down chooses Quit and Fire confirms.
        Phone.press('#');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(12, 3000));
    }

    /** Yes on the question, then the name and code as they stand. */
    static void yesAsTyped() {
        Phone.press(Phone.FIRE);
        assertTrue("not registered: the name entry", Phone.await(15, 5000));
        // The two presses keep the name and then the code unchanged.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
    }

    static String result() {
        return (String) Phone.get(GameCanvas.class, "statusText");
    }

    /** Another phone's player with its best score. */
    static void otherPlayer(String name, String code, int score) throws Exception {
        // A separate HttpClient has its own session, so its score is stored beside the phone
        // player's score.
        HttpClient other = new HttpClient(TorrenteMidlet.instance);
        Registration.registerUser(other, name, code);
        Hashtable params = new Hashtable();
        params.put("U_command", "SCOREH");
        // The server drops the first two characters of U_score before parsing, so the N: prefix is
        // needed.
        params.put("U_score", "N:" + score);
        other.send(params);
    }

    @Test
    public void yesRegistersThenShowsTheResultOnce() throws Exception {
        question(1500);
        Phone.press(Phone.FIRE);
        assertTrue("not registered: the name entry", Phone.await(15, 5000));
        // Down moves the first letter forward (A to B), Up moves backward with wrap (A to 9), and
        // Left twice from the second letter wraps to the last one, where two Ups give A, 9, 8.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.UP, 2);
        assertEquals("A-Z then 0-9, both ways round", "B9AA8", new String(GameCanvas.nameLetters));
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.menu());
        // On the code screen Up turns the first digit 0 into Z, the same ring run backward.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("Z0000", new String(GameCanvas.codeDigits));
        assertTrue(Phone.await(19, 5000));
        assertEquals("High score: 1500\nRank: 1\nYour score: 1500", result());
        // The submitted score is kept in memory and written as an int after 13 bytes of the
        // record.
        assertEquals(1500, TorrenteMidlet.submittedScore);
        DataInputStream record = Phone.record();
        record.skip(13);
        assertEquals(1500, record.readInt());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.menu());

        // Quitting a new level with the same score leads to menu 1 rather than the question.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(-1, 3000));
        Phone.press('#');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("the same score is not offered again", Phone.await(1, 3000));
    }

    @Test
    public void noReturnsToTheMenu() {
        question(900);
        // Down then Fire answers no.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.menu());
        assertEquals(0, TorrenteMidlet.submittedScore);
    }

    @Test
    public void aLowerSecondPlayerRanksSecond() throws Exception {
        question(1500);
        // 5000 beats 1500, so the server counts one higher best and ranks the phone's player 2nd.
        otherPlayer("ZZZZZ", "11111", 5000);
        yesAsTyped();
        assertTrue(Phone.await(19, 5000));
        assertEquals("High score: 5000\nRank: 2\nYour score: 1500", result());
    }

    @Test
    public void aTakenNameOrNoServerShowsTheError() throws Exception {
        question(1500);
        // AAAAA is registered first with code 11111, so the phone's AAAAA gets PEC_ERR and menu
        // 20.
        otherPlayer("AAAAA", "11111", 100);
        yesAsTyped();
        assertTrue("AAAAA is taken", Phone.await(20, 5000));
        Phone.stop();

        // With no server, the single yes goes to the error menu without a name entry, and nothing
        // is submitted.
        server.stop();
        server = null;
        question(1500);
        Phone.press(Phone.FIRE);
        assertTrue("no server", Phone.await(20, 5000));
        assertEquals(0, TorrenteMidlet.submittedScore);
    }

    @Test
    public void anUnknownSessionIsDroppedAndTheRequestRetried() throws Exception {
        question(1500);
        yesAsTyped();
        assertTrue(Phone.await(19, 5000));
        Object session = Phone.get(TorrenteMidlet.client, "sessionId");
        assertNotNull(session);

        // A restarted server knows no sessions and answers the kept sessionId with PEC_ERC=NS.
        // registerUser still returns AAAAA, and the client then holds a different sessionId.
        server.stop();
        server = ScoreServer.start();
        assertEquals("AAAAA", Registration.registerUser(TorrenteMidlet.client, "AAAAA", "00000"));
        assertNotNull(Phone.get(TorrenteMidlet.client, "sessionId"));
        assertTrue("a new session", !session.equals(Phone.get(TorrenteMidlet.client, "sessionId")));
    }

    @Test
    public void repliesAndRegistrationErrors() throws Exception {
        TorrenteMidlet game = Phone.start(true);
        HttpClient client = new HttpClient(game);
        // getValue returns the trimmed value of a name among the reply's name=value; pairs, or
        // null when the name is absent.
        assertEquals("score", client.getSetting("ARL"));
        assertEquals("NAME", client.getValue("10000;S=ab;su=x;u= NAME ;", "u"));
        assertNull(client.getValue("10000;S=ab;", "u"));

        Registration registration = new Registration(client, game);
        try {
            // checkResponse throws with the text of message= or PEC_ERR=.
            registration.checkResponse("10000;message=User Not Registered;");
            fail();
        } catch (Exception e) {
            assertEquals("User Not Registered", e.getMessage());
        }
        try {
            registration.checkResponse("10000;PEC_ERR=bad code;");
            fail();
        } catch (Exception e) {
            assertEquals("bad code", e.getMessage());
        }

        otherPlayer("BBBBB", "22222", 10);
        // CCCCC opens this client's session, and BBBBB with a different code is then refused
        // inside it.
        Registration.registerUser(client, "CCCCC", "33333");
        try {
            Registration.registerUser(client, "BBBBB", "44444");
            fail();
        } catch (Exception e) {
            assertEquals("within a session a refusal is a reply without u", "Error en el registro", e.getMessage());
        }
    }
}
