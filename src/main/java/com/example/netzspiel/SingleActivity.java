/*
 * A two-player tic-tac-toe game played in turns on one device, with a running score. neuesSpiel
 * puts a fresh full-frame Plan into the frame arahmen. On its first draw, that Plan derives
 * cellSize, x0 and y0 from its canvas and builds nine empty Blocks on top of itself. Each tap on
 * an empty Block swaps in a marked Block for the player in dran, flips dran, and asks pruefen for
 * a winner or a full board. Blocks read cellSize when they are built, so no Block may be created
 * before a Plan has drawn once.
 */
package com.example.netzspiel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SingleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lets the anonymous click listener reach the activity for new Blocks and Toasts, where this
     * would mean the listener.
     */
    final private Context context = this;

    // Spieler: 1 = X, -1 = O

    private int start = -1;
    /**
     * Holds the player to move and is written as the art of the next mark; start only chooses who
     * opens each game.
     */
    private int dran = -1;

    private TextView atzug;
    private TextView atstand;
    private Button abende;
    private Button abneu;
    private FrameLayout arahmen;

    private int gewonnenO = 0;
    private int gewonnenX = 0;

    /**
     * Once true, taps on the board do nothing until neuesSpiel clears it.
     */
    private boolean ende = false;

    /**
     * Pixel offset of the board's top-left corner inside arahmen and the side of one cell, all set
     * by Plan.onDraw.
     */
    private int x0, y0, cellSize;

    /**
     * Stays true after the first board exists, so each later Plan first removes the previous nine
     * Blocks.
     */
    private boolean gestartet = false;

    /**
     * Indexed [i][j], where i picks the column (x) and j the row (y), as setze lays them out.
     */
    private Block[][] spielfeld;
    private Plan plan;

    /**
     * One cell of the board, where art 0 is empty, -1 is O and 1 is X. Inside the listener, art is
     * the constructor parameter, so a Block built with a mark never reacts to taps.
     */
    public class Block extends ImageView {

        private int size;
        private int i;
        private int j;
        private int art;
        /**
         * Width in pixels of the black frame around each cell.
         */
        private int inset=3;
        private Canvas canvas;

        public Block(Context context, final int art) {
            super(context);
            this.art = art;
            // Copied once, so this must run after Plan has set cellSize.
            this.size = cellSize;

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mark goes in first, then dran flips and the text names the next player,
                    // and only then does pruefen run on the updated board.
                    if (art==0&&!ende) {
                        ersetze (i, j, dran);
                        String text = "Am Zug ist ";
                        if (dran == -1) {
                            dran = 1;
                            text = text + "X";
                        } else {
                            dran = -1;
                            text = text + "O";
                        }
                        int gewonnen = pruefen();
                        if (gewonnen == 0) {
                            atzug.setText(text);
                        } else {
                            ende = true;
                            text = " hat gewonnen!";
                            // Values -1 and 1 are wins and update the score; 5 means a draw, which
                            // leaves the score unchanged.
                            if (gewonnen < 5) {
                                if (gewonnen == -1) {
                                    text = "O" + text;
                                    gewonnenO++;
                                }
                                if (gewonnen == 1) {
                                    text = "X" + text;
                                    gewonnenX++;
                                }
                                standZeigen();
                            } else {
                                text = "Keiner " + text;
                            }
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                            abneu.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            this.canvas = canvas;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // The black square is painted under a light gray one inset by inset on every side,
            // leaving a 3-pixel black border.
            canvas.drawRect(new Rect(0,0,size,size),paint);
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(new Rect(inset,inset,size-inset,size-inset),paint);
            if (art!=0){
                zeichne(canvas,art);
            }
        }

        private void zeichne(Canvas canvas, int art){
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
            paint.setColor(Color.BLACK);
            // The division is on ints, so it already floors. For cellSize 300, inset is 75: the
            // circle is centred at (150,150) with radius 75, and the cross runs from (75,75) to
            // (225,225) and from (225,75) to (75,225).
            int inset = Math.round(cellSize/4);
            if (art==-1){
                canvas.drawCircle(inset*2,inset*2,inset,paint);
            }
            if (art==1){
                canvas.drawLine(inset,inset,cellSize-inset,cellSize-inset,paint);
                canvas.drawLine(cellSize-inset,inset,inset,cellSize-inset,paint);
            }
        }

        public int gibI(){return i;}

        public int gibJ(){return j;}

        public int gibArt(){return art;}

        public void setzeI(int i){this.i=i;}

        public void setzeJ(int j){this.j=j;}

        public void setzeArt(int art){this.art=art;}
    }

    /**
     * Fills the frame only to measure it on its first draw; the Blocks sit on top of it.
     */
    private class Plan extends ImageView {
        // Set by the first draw, so that later draws leave the board and the game on it alone.
        private boolean gezeichnet = false;

        public Plan(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (gezeichnet){return;}
            gezeichnet = true;
            int leftmargin,topmargin;
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int min = width;
            if (width>height){min=height;}
            // With a 1080×1500 canvas: min is 1080, cellSize is 359, the margins are 3 and 423, so
            // x0 is 1 and y0 is 211.
            cellSize = Math.round(min/3)-1;
            leftmargin = width-cellSize*3;
            topmargin=height-cellSize*3;
            x0=Math.round(leftmargin/2); y0=Math.round(topmargin/2);
            // gestartet belongs to the activity, not to the plan. So on the first draw of a Plan
            // added for a new game, the previous blocks are removed before an empty board is
            // rebuilt.
            if (gestartet) {
                for (int i1 = 0; i1 < 3; i1++) {
                    for (int j1 = 0; j1 < 3; j1++) {
                        // spielfeld holds the current views, because ersetze updates it on every
                        // move.
                        arahmen.removeView(spielfeld[i1][j1]);
                        }
                    }
                }
                spielfeldErstellen();
                // Repeats the turn text that neuesSpiel already set, using the same dran.
                spiel();
                gestartet=true;
            }

        }

    private void standZeigen(){
        String text = "Stand O - "+Integer.toString(gewonnenO)+" : X - "+Integer.toString(gewonnenX);
        atstand.setText(text);
    }

    /**
     * Gravity TOP|LEFT makes the margins count from the frame's corner. With the numbers above,
     * cell (2,1) lands at left 719 and top 570.
     */
    private void setze(Block block, int i, int j){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellSize, cellSize);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = x0+cellSize*i;
            params.topMargin = y0+cellSize*j;
            block.setLayoutParams(params);
            block.setzeI(i);
            block.setzeJ(j);
        }

    private Block blockErstellen(int i, int j, int art){
        Block block = new Block(context, art);
        setze(block, i, j);
        // Added after the Plan, so the Block is drawn above it and receives the taps.
        arahmen.addView(block);
        return block;
    }

    private void spielfeldErstellen(){
        spielfeld=new Block[3][3];
        for (int i=0;i<3;i++){
            for (int j=0;j<3;j++){
                spielfeld[i][j]=blockErstellen(i,j,0);
            }
        }
    }

    /**
     * A cell is marked by replacing its view. The array must be updated too, or pruefen and the
     * next board cleanup would see the old empty Block.
     */
    private void ersetze(int i, int j, int art){
        Block block = new Block(context, art);
        setze(block,i,j);
        arahmen.removeView(spielfeld[i][j]);
        arahmen.addView(block);
        spielfeld[i][j]=block;
    }

    /**
     * X counts 1, O counts -1 and empty counts 0, so a line sums to ±3 only when one player holds
     * all three cells; X, X, O sums to 1. Returns 1 or -1 for a winner, 5 for a full board with no
     * line, and 0 otherwise.
     */
    private int pruefen(){
        int summe;
        boolean voll = true;
        for (int i=0;i<3;i++){
            for (int j=0;j<3;j++){
                if (spielfeld[i][j].gibArt()==0){voll=false;}
            }
        }
        // With j fixed, this sums one horizontal row; the next loop fixes i and sums one vertical
        // column.
        for (int j=0;j<3;j++){
            summe = 0;
            for (int i=0;i<3;i++){
                summe=summe+spielfeld[i][j].gibArt();
            }
            if(summe==3){return 1;}
            if(summe==-3){return -1;}
        }
        for (int i=0;i<3;i++){
            summe=0;
            for (int j=0;j<3;j++){
                summe=summe+spielfeld[i][j].gibArt();
            }
            if(summe==3){return 1;}
            if(summe==-3){return -1;}
        }
        summe = spielfeld[0][0].gibArt()+spielfeld[1][1].gibArt()+spielfeld[2][2].gibArt();
        if(summe==3){return 1;}
        if(summe==-3){return -1;}
        summe = spielfeld[0][2].gibArt()+spielfeld[1][1].gibArt()+spielfeld[2][0].gibArt();
        if(summe==3){return 1;}
        if(summe==-3){return -1;}
        // Lines are checked before fullness, so a last move that completes a line counts as a win,
        // not a draw.
        if(voll){return 5;}
        return 0;
    }

    private void neuesSpiel(){
        abneu.setVisibility(View.INVISIBLE);
        // A new Plan is needed because gezeichnet stays true on the old one; the board is rebuilt
        // only when the new Plan draws.
        arahmen.removeView(plan);
        plan = new Plan(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        arahmen.addView (plan, params);
        standZeigen();
        ende = false;
        // The opener alternates: with start at -1 at first, O opens the first game and X opens the
        // second.
        if(start==-1){
            dran=-1;
            start=1;
        }else{
            dran=1;
            start=-1;
        }
        spiel();
    }

    private void spiel(){
        String text = "Am Zug ist ";
        if (dran==-1){text=text+"O";}else{text=text+"X";}
        atzug.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single);
        setTitle("Tic Tac Toe (Solo)");

        atzug = findViewById(R.id.atzug);
        atstand = findViewById(R.id.atstand);

        abende = findViewById(R.id.abende);
        abneu = findViewById(R.id.abneu);

        abende.setOnClickListener(this);
        abneu.setOnClickListener(this);

        arahmen = findViewById(R.id.arahmen);

        // Runs after every view lookup, because neuesSpiel uses abneu, arahmen and atstand.
        neuesSpiel();

    }

    @Override
    public void onClick(View v) {

        int id=v.getId();

        // abende closes the activity; abneu starts another game and keeps the score.
        if(id==R.id.abende){
            finish();
        }
        if(id==R.id.abneu){
            neuesSpiel();
        }
    }
}
