/*
 * Builds SingleActivity and draws its plan so that the 3×3 board of Blocks exists, then plays by
 * clicking cells through klicke. The checks cover the turn text, the toasts, the score and the
 * visibility of the new-game button. Both players take turns on the same board, and O opens the
 * first game.
 */
package com.example.netzspiel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A solo game on one device, played by clicks on the board's cells. */
@RunWith(RobolectricTestRunner.class)
public class SingleActivityTest {

    private SingleActivity activity;
    private FrameLayout rahmen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SingleActivity.class).setup().get();
        rahmen = activity.findViewById(R.id.arahmen);
        // The board exists only after the plan's first draw, so every test starts with it drawn.
        neuesBrett();
    }

    /** Does the host's part: draws the newest plan, whose first draw builds the empty board. */
    private void neuesBrett() {
        shadowOf(Looper.getMainLooper()).idle();
        View plan = null;
        for (int k = 0; k < rahmen.getChildCount(); k++) {
            if (!(rahmen.getChildAt(k) instanceof SingleActivity.Block)) plan = rahmen.getChildAt(k);
        }
        plan.draw(new Canvas(Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SingleActivity.Block feld(int i, int j) {
        for (int k = 0; k < rahmen.getChildCount(); k++) {
            View v = rahmen.getChildAt(k);
            if (v instanceof SingleActivity.Block && ((SingleActivity.Block) v).gibI() == i
                    && ((SingleActivity.Block) v).gibJ() == j) {
                return (SingleActivity.Block) v;
            }
        }
        throw new AssertionError("kein Feld " + i + ":" + j);
    }

    private void klicke(int... zuege) {
        // The arguments are read as i, j pairs; klicke(1, 0, 0, 1) clicks 1:0 and then 0:1, and an
        // odd count reads past the array.
        for (int k = 0; k < zuege.length; k += 2) feld(zuege[k], zuege[k + 1]).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gameToAWinCountsAndTheNextGameOpensWithX() {
        assertEquals("Am Zug ist O", text(R.id.atzug));
        klicke(0, 0);
        assertEquals("Am Zug ist X", text(R.id.atzug));
        // Drawing again keeps the board: 0:0 still holds O's -1, and clicking that taken cell
        // again leaves X to move.
        neuesBrett();
        klicke(0, 0);
        assertEquals(-1, feld(0, 0).gibArt());
        assertEquals("Am Zug ist X", text(R.id.atzug));

        // X takes 1:0, O takes 0:1, X takes 1:1, and O takes 0:2, which completes the row 0:0,
        // 0:1, 0:2 for O.
        klicke(1, 0, 0, 1, 1, 1, 0, 2);
        assertEquals("O hat gewonnen!", ShadowToast.getTextOfLatestToast());
        assertEquals("Stand O - 1 : X - 0", text(R.id.atstand));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.abneu).getVisibility());
        // After a win the board takes no more moves, so 2:2 stays 0 and no second toast appears.
        klicke(2, 2);
        assertEquals(0, feld(2, 2).gibArt());
        assertEquals(1, ShadowToast.shownToastCount());

        // The new game has its own plan, which must be drawn before its cells exist; X opens this
        // game, so its mark shows as 1 and the old marks are gone.
        activity.findViewById(R.id.abneu).performClick();
        neuesBrett();
        assertEquals("Am Zug ist X", text(R.id.atzug));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.abneu).getVisibility());
        klicke(0, 0);
        assertEquals(1, feld(0, 0).gibArt());
        assertEquals(0, feld(0, 2).gibArt());
    }

    @Test
    public void fullBoardWithoutALineIsADraw() {
        // The moves alternate from O: O 0:0, X 1:0, O 2:0, X 0:1, O 2:1, X 1:1, O 0:2, X 2:2, O
        // 1:2. They fill all nine cells with no three in a line, so neither score changes.
        klicke(0, 0, 1, 0, 2, 0, 0, 1, 2, 1, 1, 1, 0, 2, 2, 2, 1, 2);
        assertEquals("Keiner  hat gewonnen!", ShadowToast.getTextOfLatestToast());
        assertEquals("Stand O - 0 : X - 0", text(R.id.atstand));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.abneu).getVisibility());
    }
}
