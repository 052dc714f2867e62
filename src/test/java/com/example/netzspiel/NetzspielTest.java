/*
 * Runs a ServerActivity and a ClientActivity in one Robolectric process and lets them talk over
 * the loopback address, driving both through clicks and text fields. The network work runs on
 * other threads, so checks do not assert at once but poll with warte, which idles the main looper
 * between short sleeps so that posted UI updates get applied. Every activity built by oeffne is
 * recorded in offen, and tearDown pauses, stops and destroys all of them so that their connections
 * close before the next test. verbunden brings both sides to their game screens, and brett must
 * draw a board's plan before feld can find its blocks.
 */
package com.example.netzspiel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Server and client screens in one run, joined over 127.0.0.1 as two devices would be. */
@RunWith(RobolectricTestRunner.class)
public class NetzspielTest {

    /**
     * Controllers of every activity opened in a test, in opening order; tearDown walks this list,
     * and the last test removes index 0 to close the server on its own.
     */
    private final List<ActivityController<?>> offen = new ArrayList<>();
    private ServerActivity server;
    private ClientActivity client;

    @Before
    public void setUp() {
        // SERVER_IP is static and would otherwise keep a value set by an earlier test; the
        // empty-address case below expects the field to show this address again.
        ClientActivity.SERVER_IP = "127.0.0.1";
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : offen) c.pause().stop().destroy();
        // Idling after the destroy calls runs any main-thread messages the shutdown posted, so
        // they are not left to run in the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T oeffne(Class<T> klasse) {
        ActivityController<T> c = Robolectric.buildActivity(klasse).setup();
        offen.add(c);
        // Idling runs the work that setup posted, such as the first status lines, before the
        // caller reads any view.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static void warte(String was, BooleanSupplier bedingung) throws InterruptedException {
        // At most 500 rounds of about 10 ms, so roughly five seconds; each round first idles the
        // main looper so that results posted from network threads reach the views, then sleeps to
        // give those threads time. The assert tests the condition once more and names was if it
        // still fails.
        for (int k = 0; k < 500 && !bedingung.getAsBoolean(); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("Warte vergeblich auf " + was, bedingung.getAsBoolean());
    }

    /**
     * Every child of the layout is read as a TextView, in display order; a child of any other type
     * throws ClassCastException.
     */
    private static List<String> liste(Activity a, int id) {
        LinearLayout l = a.findViewById(id);
        List<String> zeilen = new ArrayList<>();
        for (int k = 0; k < l.getChildCount(); k++) zeilen.add(((TextView) l.getChildAt(k)).getText().toString());
        return zeilen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean sichtbar(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void verbinde(String ip) {
        schreibe(client, R.id.serverip, R.id.cverbinde, ip);
    }

    private void schreibe(Activity a, int feld, int knopf, String zeile) {
        ((EditText) a.findViewById(feld)).setText(zeile);
        a.findViewById(knopf).performClick();
    }

    /**
     * The server must already be listening, shown by its waiting line, before the client connects;
     * otherwise the connect fails as in the first test. The method returns only when both game
     * screens are visible.
     */
    private void verbunden() throws InterruptedException {
        server = oeffne(ServerActivity.class);
        warte("Warte auf Client", () -> liste(server, R.id.serverListe).contains("Warte auf Client ..."));
        client = oeffne(ClientActivity.class);
        verbinde("127.0.0.1");
        warte("Verbindung", () -> sichtbar(client, R.id.clientSpiel) && sichtbar(server, R.id.serverSpiel));
    }

    /** Draws the newest plan of a frame, as the host would; its first draw builds the board. */
    private static void brett(Activity a, int rahmenId) {
        FrameLayout rahmen = a.findViewById(rahmenId);
        shadowOf(Looper.getMainLooper()).idle();
        View plan = null;
        for (int k = 0; k < rahmen.getChildCount(); k++) {
            View v = rahmen.getChildAt(k);
            // Every child that is not a Block counts as a plan, and the last one wins, so after a
            // new game the newest plan is drawn; if there is none, plan stays null and the draw
            // throws.
            if (!(v instanceof ServerActivity.Block || v instanceof ClientActivity.Block)) plan = v;
        }
        // Robolectric does not draw views by itself, so draw is called here on a canvas over a
        // bitmap of the plan's own size; this first draw is what builds the blocks.
        plan.draw(new Canvas(Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The block that stands in cell i:j of a server or client board. */
    private static ImageView feld(Activity a, int rahmenId, int i, int j) {
        FrameLayout rahmen = a.findViewById(rahmenId);
        for (int k = 0; k < rahmen.getChildCount(); k++) {
            View v = rahmen.getChildAt(k);
            // Blocks are matched by their own gibI and gibJ rather than by child position, so the
            // search works in whatever order the frame holds them; no match ends in an
            // AssertionError.
            if (v instanceof ServerActivity.Block && ((ServerActivity.Block) v).gibI() == i
                    && ((ServerActivity.Block) v).gibJ() == j) return (ImageView) v;
            if (v instanceof ClientActivity.Block && ((ClientActivity.Block) v).gibI() == i
                    && ((ClientActivity.Block) v).gibJ() == j) return (ImageView) v;
        }
        throw new AssertionError("kein Feld " + i + ":" + j);
    }

    private static int art(Activity a, int rahmenId, int i, int j) {
        ImageView v = feld(a, rahmenId, i, j);
        // The tests treat 0 as an empty cell, 1 as a client mark and -1 as a server mark.
        return v instanceof ServerActivity.Block ? ((ServerActivity.Block) v).gibArt() : ((ClientActivity.Block) v).gibArt();
    }

    private static int marken(Activity a, int rahmenId) {
        int n = 0;
        // Counts the non-empty cells of the 3×3 board; after one server move, for example, the
        // count is 1.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) if (art(a, rahmenId, i, j) != 0) n++;
        return n;
    }

    /** A click on the side whose turn it is, and the wait until the mark stands on the other board. */
    private void zug(Activity am, int i, int j) throws InterruptedException {
        // x is true when the client moves; its mark must then show as 1 on the server's board. A
        // server move must show as -1 on the client's board, so zug(server, 0, 0) clicks 0:0 on
        // srahmen and waits for 0:0 on crahmen to hold -1.
        boolean x = am == client;
        feld(am, x ? R.id.crahmen : R.id.srahmen, i, j).performClick();
        warte("Zug " + i + ":" + j, () -> art(x ? server : client, x ? R.id.srahmen : R.id.crahmen, i, j) == (x ? 1 : -1));
    }

    @Test
    public void clientConnectsToTheServerOnlyAtAValidAddress() throws InterruptedException {
        client = oeffne(ClientActivity.class);
        verbinde("127.0.0.1");
        warte("Fehler ohne Server", () -> liste(client, R.id.clientListe).stream().anyMatch(z -> z.startsWith("Fehler:")));
        verbinde("");
        warte("leeres Feld", () -> text(client, R.id.serverip).equals("127.0.0.1")
                && liste(client, R.id.clientListe).stream().anyMatch(z -> z.startsWith("Fehler:")));
        verbinde("0.0.0.0");
        warte("Falsche IP", () -> liste(client, R.id.clientListe).contains("Falsche IP !"));
        assertTrue(sichtbar(client, R.id.clientLayout));

        server = oeffne(ServerActivity.class);
        warte("Warte auf Client", () -> liste(server, R.id.serverListe).contains("Warte auf Client ..."));
        assertTrue(liste(server, R.id.serverListe).contains("ServerIP :0.0.0.0"));
        assertFalse(sichtbar(server, R.id.serverSpiel));
        verbinde("127.0.0.1");
        warte("Server: Verbunden!", () -> liste(client, R.id.clientListe).contains("Server: Verbunden!"));
        warte("Verbunden!", () -> liste(server, R.id.serverListe).contains("Verbunden!"));
        assertTrue(sichtbar(client, R.id.clientSpiel));
        assertFalse(sichtbar(client, R.id.clientLayout));
        assertTrue(sichtbar(server, R.id.serverSpiel));
        assertFalse(sichtbar(server, R.id.serverLayout));
    }

    @Test
    public void networkGameIsPlayedOnBothBoards() throws InterruptedException {
        verbunden();
        // A new game started on the server must add "Server: neu" on the client and show O to move
        // on both sides.
        server.findViewById(R.id.sbneu).performClick();
        warte("neu beim Client", () -> text(client, R.id.ctzug).equals("Am Zug ist O"));
        assertTrue(liste(client, R.id.clientListe).contains("Server: neu"));
        brett(server, R.id.srahmen);
        brett(client, R.id.crahmen);
        // Both boards were drawn above because feld needs the blocks that the first draw builds.
        assertEquals("Am Zug ist O", text(server, R.id.stzug));

        // O opens, so a click on the client's board now must leave that board empty.
        feld(client, R.id.crahmen, 1, 1).performClick();
        assertEquals(0, marken(client, R.id.crahmen));
        zug(server, 0, 0);
        brett(server, R.id.srahmen);
        brett(client, R.id.crahmen);
        // After the server's move it is X's turn, so a second server click adds no mark and the
        // count stays 1.
        feld(server, R.id.srahmen, 2, 2).performClick();
        assertEquals(1, marken(server, R.id.srahmen));
        assertEquals("Am Zug ist X", text(client, R.id.ctzug));

        // Move-shaped lines with bad cells, 9 outside 0 to 2 and a not a number, must still arrive
        // as plain chat lines; the game then goes on with the moves below.
        schreibe(client, R.id.clientNachricht, R.id.csende, "Zug:9:0");
        schreibe(server, R.id.serverNachricht, R.id.ssende, "Zug:a:1");
        warte("Zug:9:0", () -> liste(server, R.id.serverListe).contains("Client: Zug:9:0"));
        warte("Zug:a:1", () -> liste(client, R.id.clientListe).contains("Server: Zug:a:1"));

        // O already holds 0:0; X plays 1:0, O plays 0:1 and X plays 1:1, so O's click on 0:2 below
        // completes the top row.
        zug(client, 1, 0);
        zug(server, 0, 1);
        zug(client, 1, 1);
        assertEquals(4, marken(client, R.id.crahmen));
        // This winning click is made directly, not with zug, so the server's toast can be checked
        // at once; the client's toast follows with its score, which makes two toasts in all.
        feld(server, R.id.srahmen, 0, 2).performClick();
        assertEquals("O hat gewonnen!", ShadowToast.getTextOfLatestToast());
        warte("Stand beim Client", () -> text(client, R.id.ctstand).equals("Stand O - 1 : X - 0"));
        assertEquals("O hat gewonnen!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Stand O - 1 : X - 0", text(server, R.id.ststand));
        assertTrue(sichtbar(server, R.id.sbneu) && sichtbar(client, R.id.cbneu));

        // The next game is started from the client, and after O's win it opens with X on both
        // sides.
        client.findViewById(R.id.cbneu).performClick();
        warte("neu beim Server", () -> text(server, R.id.stzug).equals("Am Zug ist X"));
        assertEquals("Am Zug ist X", text(client, R.id.ctzug));
    }

    @Test
    public void chatLinesArriveOnTheOtherSide() throws InterruptedException {
        verbunden();
        // The sender's own list shows the line without a prefix, and the other side shows it after
        // "Server: " or "Client: ".
        schreibe(server, R.id.serverNachricht, R.id.ssende, "Hallo Client");
        warte("beim Client", () -> liste(client, R.id.clientListe).contains("Server: Hallo Client"));
        // Before any game has started, a move-shaped line goes through as plain chat.
        schreibe(server, R.id.serverNachricht, R.id.ssende, "Zug:0:0");
        warte("Zug vor dem Spiel", () -> liste(client, R.id.clientListe).contains("Server: Zug:0:0"));
        assertTrue(liste(server, R.id.serverListe).contains("Hallo Client"));

        // A line of blanks is sent first; the asserts below show it added no empty line on the
        // client and no bare "Client: " line on the server.
        schreibe(client, R.id.clientNachricht, R.id.csende, "   ");
        schreibe(client, R.id.clientNachricht, R.id.csende, "Hallo Server");
        warte("beim Server", () -> liste(server, R.id.serverListe).contains("Client: Hallo Server"));
        List<String> beimClient = liste(client, R.id.clientListe);
        // The client's last own line must be "Hallo Server", so the blank send left nothing after
        // it.
        assertEquals("Hallo Server", beimClient.get(beimClient.size() - 1));
        assertFalse(beimClient.contains(""));
        assertFalse(liste(server, R.id.serverListe).contains("Client: "));
    }

    @Test
    public void endeOnEitherSideDisconnectsAndFreesThePort() throws InterruptedException {
        verbunden();
        // Ending on the client finishes that activity, and the server goes back to its waiting
        // layout and reports the break.
        client.findViewById(R.id.cbende).performClick();
        assertTrue(client.isFinishing());
        warte("getrennt beim Server", () -> sichtbar(server, R.id.serverLayout));
        assertTrue(liste(server, R.id.serverListe).contains("Verbindung getrennt!"));
        assertFalse(sichtbar(server, R.id.serverSpiel));

        // tearDown is called by hand so this pair is closed before the next server is started;
        // clearing offen keeps the final tearDown from destroying the same activities twice.
        tearDown();
        offen.clear();

        verbunden();
        server.findViewById(R.id.sbende).performClick();
        warte("getrennt beim Client", () -> sichtbar(client, R.id.clientLayout));
        assertTrue(liste(client, R.id.clientListe).contains("Verbindung getrennt!"));
        assertFalse(sichtbar(client, R.id.clientSpiel));
        assertTrue(server.isFinishing());

        tearDown();
        offen.clear();

        verbunden();
        // Index 0 is the server, since verbunden opens it first; destroying it alone must send the
        // client back to its connect layout.
        offen.remove(0).pause().stop().destroy();
        warte("Server verlassen", () -> sichtbar(client, R.id.clientLayout));
        // In the end no thread may still have ServerActivity$CommunicationThread in its stack,
        // which shows the server's reading thread ended along with the activity.
        warte("Lesen beim Server beendet", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                s -> Arrays.stream(s).anyMatch(f -> f.getClassName().endsWith("ServerActivity$CommunicationThread"))));
    }
}
