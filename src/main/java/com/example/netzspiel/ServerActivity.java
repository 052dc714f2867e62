/*
 * Runs the host side of a two-player tic-tac-toe game over TCP. It shows the device's WLAN
 * address, waits on port 8888 for one client, then swaps the connection screen for the game
 * screen. ServerThread accepts the connection and starts CommunicationThread, which reads text
 * lines and posts every view change through handler to the main thread; sende writes each outgoing
 * line from a new thread. The board is spielfeld, a 3x3 grid of Block views whose art is 0 for
 * empty, -1 for O (this side) and 1 for X (the peer), with dran holding whose turn it is. Moves
 * travel as "Zug:i:j", "neu" starts a new game on both sides, and "beenden" or end of stream ends
 * the session.
 */
package com.example.netzspiel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerActivity extends AppCompatActivity implements View.OnClickListener {

    private ServerSocket serverSocket;
    Thread serverThread = null;
    public static final int SERVER_PORT = 8888;
    /**
     * Filled by serverIpAnzeigen with the dotted WLAN address; static, so it is shared by every
     * instance of the activity.
     */
    public static String SERVER_IP = "";
    public static int ipInt = 0;

    private LinearLayout serverListe;
    private EditText serverNachricht;
    private Button sbende;
    private TextView stzug, ststand;
    private Button sbneu;
    private FrameLayout srahmen;
    private Handler handler;
    BufferedReader input;
    PrintWriter output;
    private Socket tempClientSocket;
    /**
     * Indexed [i][j] with i as the column (horizontal offset) and j as the row (vertical offset),
     * matching setze. It stays null until the first Plan draw builds it.
     */
    private Block [][] spielfeld;
    private Plan plan;
    /**
     * Pixel origin of the grid inside srahmen and the side of one cell; all three are set by
     * Plan.onDraw before any Block is created.
     */
    private int x0, y0, cellSize;
    /**
     * dran is -1 when O (this device) may move and 1 when X (the peer) may. start is the value the
     * next game gives to dran. The two counters are the wins shown by standZeigen.
     */
    private int start=-1, dran=-1, gewonnenO=0, gewonnenX=0;
    private boolean ende = false;
    /**
     * Becomes true after the first board is built, so that later plans know there are old blocks
     * to remove.
     */
    private boolean gestartet = false;
    private Context context = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        setTitle("Tic Tac Toe Server ( O )");
        handler = new Handler();
        serverListe = findViewById(R.id.serverListe);
        serverNachricht = findViewById(R.id.serverNachricht);
        sbende = findViewById(R.id.sbende);
        stzug = findViewById(R.id.stzug);
        ststand = findViewById(R.id.ststand);
        sbneu = findViewById(R.id.sbneu);
        srahmen = findViewById(R.id.srahmen);
        findViewById(R.id.ssende).setOnClickListener(this);
        sbneu.setOnClickListener(this);
        sbende.setOnClickListener(this);

        ausgabe("Nachrichten:");
        serverStarten();
    }

    /**
     * Formats the current local time as hours, minutes and seconds on a 24-hour clock.
     */
    String getTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serverThread != null){
            // The peer is told about the disconnect before the server thread is interrupted.
            // Closing the listening socket ends a waiting accept() and frees the port; closing the
            // client's socket ends the thread that reads from it.
            sende("Verbindung getrennt!");
            serverThread.interrupt();
            serverThread = null;
            try {
                if (serverSocket != null) serverSocket.close();
                if (tempClientSocket != null) tempClientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On failure the error text is posted to the message list and SERVER_IP keeps its previous
     * value.
     */
    private void serverIpAnzeigen(){
        try {
            SERVER_IP = getLocalIpAdress();
            ausgabe("ServerIP :" + SERVER_IP);
        }catch (UnknownHostException e){
            e.printStackTrace();
            ausgabe("Fehler: " + e.getLocalizedMessage());
        }
    }
    // Lese lokale WLAN-IP
    private String getLocalIpAdress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipInt = wifiInfo.getIpAddress();
        return InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array()).getHostAddress();
    }

    /**
     * Clears the message list, shows the address, then starts the accepting thread. The outer
     * catch only logs, so the server thread starts even if showing the address fails.
     */
    private void serverStarten(){
        serverListe.removeAllViews();
        ausgabe("Server gestartet.");
        try {
            serverIpAnzeigen();
        } catch (Exception e) {
            e.printStackTrace();
            ausgabe("Fehler: " + e.getMessage());
        }
        serverThread = new Thread(new ServerThread());
        serverThread.start();
    }

    /**
     * Posts the clear to the main thread, so the reader thread can call it without touching views
     * itself.
     */
    public void loeschen(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                serverListe.removeAllViews();
            }
        });
    }

    public TextView textView(final String text){
        TextView tv = new TextView(this);
        tv.setTextColor(Color.BLACK);
        tv.setText(text);
        tv.setTextSize(12);
        return tv;
    }

    /**
     * Safe to call from any thread: the new line is added on the main thread in the order the
     * posts were made.
     */
    public void ausgabe(final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                serverListe.addView(textView(text));
            }
        });
    }

    /**
     * The send button shows the trimmed text locally and sends it. The new-game button resets the
     * local board and tells the peer "neu". The end button sends "beenden" and finishes the
     * activity, after which onDestroy runs.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ssende:
                String nachricht = serverNachricht.getText().toString().trim();
                ausgabe(nachricht);
                sende(nachricht);
                break;
            case R.id.sbneu:
                neuesSpiel();
                sende("neu");
                break;
            case R.id.sbende:
                sende("beenden");
                finish();
                break;
        }
    }

    /**
     * Does nothing until a client is connected, because tempClientSocket is only set by
     * CommunicationThread. Each call writes from its own thread, since network I/O on the Android
     * main thread is not allowed, and uses an auto-flushing writer so println pushes the line out
     * at once.
     */
    private void sende(final String nachricht){
        try {
            if (null != tempClientSocket) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PrintWriter out = null;
                        try {
                            out = new PrintWriter(new BufferedWriter(
                                    new OutputStreamWriter(tempClientSocket.getOutputStream())),
                                    true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ausgabe("Fehler! Nachricht wurde nicht gesenet!");
                        }
                        if (out != null) {
                            out.println(nachricht);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ausgabe("Fehler! Nachricht wurde nicht gesenet!");
        }
    }

    /**
     * Binds the port and accepts exactly one connection, then the thread ends; a second client is
     * not accepted later.
     */
    class ServerThread implements Runnable{
        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(SERVER_PORT);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ausgabe("Warte auf Client ...");
                    }
                });

                try {
                    final Socket socket = serverSocket.accept();
                    // Both streams come from the accepted socket; input is the reader
                    // CommunicationThread consumes.
                    output = new PrintWriter(socket.getOutputStream());
                    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ausgabe("Verbunden!");
                            findViewById(R.id.serverLayout).setVisibility(View.GONE);
                            findViewById(R.id.serverSpiel).setVisibility(View.VISIBLE);
                            // Creating CommunicationThread sets tempClientSocket, so it must
                            // happen before the sende below, or that greeting would be dropped.
                            CommunicationThread commThread = new CommunicationThread(socket);
                            new Thread(commThread).start();
                            sende("Verbunden!");
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    ausgabe("Fehler: \n" + e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
                ausgabe("Fehler: \n" + e.getMessage());
            }
        }
    }

    /**
     * Reads the peer's lines one by one and acts on them until the stream ends, "beenden" arrives
     * or a read fails.
     */
    class CommunicationThread implements Runnable {
        private Socket clientSocket;

        public CommunicationThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
            // Published to the activity so sende and onDestroy can reach the connection.
            tempClientSocket = clientSocket;
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks until a full line arrives; null means the peer closed its end of the
                    // stream.
                    String nachricht = input.readLine();
                    if (null == nachricht || "beenden".contentEquals(nachricht)){
                        // Clears the thread's interrupt status; the loop itself is left by the
                        // break below.
                        Thread.interrupted();
                        loeschen();
                        ausgabe("Verbindung getrennt!");
                        // Back to the connection screen; the message list has already been cleared
                        // by loeschen.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.serverSpiel).setVisibility(View.GONE);
                                findViewById(R.id.serverLayout).setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    }
                    ausgabe("Client: " + nachricht);
                    // Restarting touches views, so it is posted to the main thread.
                    if(nachricht.equals("neu")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                neuesSpiel();
                            }
                        });
                    }
                    // "Zug:1:2" splits into ["Zug", "1", "2"] and yields i = 1, j = 2. Parts
                    // beyond the third are ignored.
                    String [] s = nachricht.split(":");
                    if (s.length >= 3 && s[0].equals("Zug")) {
                        final int i = koordinate(s[1]);
                        final int j = koordinate(s[2]);
                        // A non-numeric or out-of-range coordinate makes the whole line be
                        // skipped.
                        if (i < 0 || j < 0) {
                            continue;
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                // Checked on the main thread, where the board changes: the move is
                                // dropped if no board exists yet or the cell is already taken.
                                // Otherwise it is placed as X and the turn returns to O.
                                if (spielfeld == null || spielfeld[i][j] == null
                                        || spielfeld[i][j].gibArt() != 0) {
                                    return;
                                }
                                ersetze(i, j, 1);
                                dran = -1;
                                spielEnde();
                            }
                        });
                    }
                } catch (IOException e) {
                    // A broken connection fails on every further read, so reading stops here.
                    e.printStackTrace();
                    ausgabe("Fehler: \n" + e.getMessage());
                    break;
                }
            }
        }
    }

    /**
     * Returns the number only if it is 0, 1 or 2, otherwise -1; e.g. "2" gives 2, while "3" and
     * "a" both give -1.
     */
    private static int koordinate(String wert){
        try {
            int k = Integer.parseInt(wert);
            return (k >= 0 && k < 3) ? k : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void standZeigen(){
        String s = "Stand O - " + Integer.toString(gewonnenO) + " : X - " + Integer.toString(gewonnenX);
        ststand.setText(s);
    }

    /**
     * Places the block at x0 + cellSize*i, y0 + cellSize*j; e.g. with x0 = 1 and cellSize = 359, i
     * = 2 lands at 719. It also stores i and j, which the block's click handler sends to the peer.
     */
    private void setze(Block b, int i, int j){
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(cellSize,cellSize);
        fp.gravity = Gravity.TOP | Gravity.LEFT;
        fp.leftMargin = x0 + cellSize*i;
        fp.topMargin = y0 + cellSize*j;
        b.setLayoutParams(fp);
        b.setzeI(i);
        b.setzeJ(j);
    }

    private Block blockErstellen(int i, int j, int a){
        Block b = new Block(context, a);
        setze(b, i, j);
        srahmen.addView(b);
        return b;
    }

    /**
     * Needs cellSize, x0 and y0 from Plan first, which is why only Plan.onDraw calls it.
     */
    private void spielfeldErstellen(){
        spielfeld = new Block [3][3];
        for(int i=0; i<3; i++){
            for(int j=0; j<3; j++){
                spielfeld[i][j] = blockErstellen(i, j, 0);
            }
        }
    }

    /**
     * Swaps in a new view instead of changing art, because a Block's click rule depends on the art
     * it was built with; the occupied cell built here ignores clicks.
     */
    private void ersetze(int i, int j, int a){
        Block b = new Block(context, a);
        setze(b, i, j);
        srahmen.removeView(spielfeld[i][j]);
        srahmen.addView(b);
        spielfeld[i][j] = b;
    }

    /**
     * Returns 1 if X has three in a line, -1 if O has, 5 if the board is full with no line, and 0
     * if play goes on. Because each cell is -1, 0 or 1, a line sums to 3 or -3 only when all three
     * cells hold the same mark; e.g. -1 + -1 + -1 = -3. Lines are checked before fullness, so a
     * last move that completes a line counts as a win.
     */
    private int pruefen(){
        int k;
        boolean voll = true;
        for(int i=0; i<3; i++){
            for(int j=0; j<3; j++){
                if(spielfeld[i][j].gibArt()==0){
                    voll = false;
                }
            }
        }
        // Lines with a fixed i, then lines with a fixed j, then the two diagonals.
        for(int i=0; i<3; i++){
            k=0;
            for(int j=0; j<3; j++){
                k += spielfeld[i][j].gibArt();
            }
            if (k==3) return 1;
            if (k==-3) return -1;
        }
        for(int j=0; j<3; j++){
            k=0;
            for(int i=0; i<3; i++){
                k += spielfeld[i][j].gibArt();
            }
            if (k==3) return 1;
            if (k==-3) return -1;
        }
        k = spielfeld[0][0].gibArt();
        k += spielfeld[1][1].gibArt();
        k += spielfeld[2][2].gibArt();
        if (k==3) return 1;
        if (k==-3) return -1;

        k = spielfeld[0][2].gibArt();
        k += spielfeld[1][1].gibArt();
        k += spielfeld[2][0].gibArt();
        if (k==3) return 1;
        if (k==-3) return -1;

        if (voll) {
            return 5;
        }
        return 0;
    }

    /**
     * One cell of the board: a black square with a light-grey inner area, with an O circle or an X
     * cross drawn on top when art is not 0.
     */
    public class Block extends ImageView{
        private int
                i,
                j;
        /**
         * size is copied from cellSize when the block is created, so blocks made before a resize
         * keep the old size.
         */
        private int  border = 3, size;
        private int art;
        private Canvas canvas;

        public Block(Context context, final int a) {
            super(context);
            art=a;
            size = cellSize;
            setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // a is the art the block was created with. Only empty cells react, only while
                    // the game has not ended and only on O's turn (dran == -1). The move is placed
                    // as O, the turn passes to X and the peer receives "Zug:i:j".
                    if (a == 0) {
                        if (!ende) {
                            if (dran==-1){
                                ersetze(i, j,dran);
                                dran=1;
                                String s = "Zug:" + Integer.toString(i) + ":" + Integer.toString(j);
                                sende(s);
                                spielEnde();
                            }
                        }
                    }
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            this.canvas = canvas;
            Paint myPaint = new Paint();
            myPaint.setStyle(Paint.Style.FILL);
            myPaint.setColor(Color.BLACK);
            Rect rect = new Rect(0, 0, size, size);
            canvas.drawRect(rect, myPaint);
            myPaint.setColor(Color.LTGRAY);
            rect = new Rect(border, border, size-border, size-border);
            canvas.drawRect(rect, myPaint);
            if (art != 0) zeichne(canvas, art);
        }

        private void zeichne(Canvas canvas, int art){
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
            paint.setColor(Color.BLACK);
            // cellSize / 4 is integer division; with cellSize 300, indent is 75, so the circle is
            // centred at (150, 150) with radius 75 and the cross runs from 75 to 225 on both axes.
            int indent = Math.round(cellSize / 4);
            if (art==-1){
                canvas.drawCircle(indent*2, indent*2, indent, paint);
            }
            if (art==1){
                canvas.drawLine(indent, indent, cellSize-indent, cellSize-indent, paint);
                canvas.drawLine(cellSize-indent, indent, indent, cellSize-indent, paint);
            }
        }

        public int gibI() {
            return i;
        }

        public int gibJ() {
            return j;
        }
        public int gibArt() {
            return art;
        }
        public void setzeI(int ii) {
            i = ii;
        }
        public void setzeJ(int jj) {
            j = jj;
        }
        /**
         * Changes only what is drawn; the click rule still uses the art given to the constructor.
         */
        public void setzeArt(int a){art=a;}
    }

    /**
     * Full-frame view whose first draw measures the frame, derives the grid geometry and builds an
     * empty board.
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
            if (gezeichnet) return;
            gezeichnet = true;
            int feldBreite = canvas.getWidth();
            int feldHoehe = canvas.getHeight();
            int wSeite;
            if (feldBreite<=feldHoehe) wSeite=feldBreite; else wSeite=feldHoehe;
            // The cell size comes from the shorter side. E.g. in a 1080 x 1500 frame, wSeite is
            // 1080 and cellSize is 1080/3 - 1 = 359; randX is 3 and randY is 423, so x0 = 1 and y0
            // = 211, which centres the grid.
            cellSize = Math.round(wSeite/3)-1;
            int randX = feldBreite - cellSize*3;
            int randY = feldHoehe - cellSize*3;
            x0 = Math.round(randX/2);
            y0 = Math.round(randY/2);

            // The first draw of each plan builds a fresh empty board, so the blocks of the previous
            // one are removed first to keep them from stacking in the frame.
            if(gestartet){
                for(int i=0; i<3; i++){
                    for(int j=0; j<3; j++){
                        srahmen.removeView(spielfeld[i][j]);
                    }
                }
            }
            // The board is built only now, because it needs the sizes measured above.
            spielfeldErstellen();
            spiel();
            gestartet = true;
        }
    }

    /**
     * Drops the old plan and adds a new one; the board itself is rebuilt when the new plan first
     * draws.
     */
    private void neuesSpiel(){
        sbneu.setVisibility(View.INVISIBLE);
        srahmen.removeView(plan);
        plan = new Plan(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        srahmen.addView(plan,lp);
        standZeigen();
        ende = false;
        // start begins at -1, so the first game opens with O and each later game alternates the
        // opening side.
        dran = start;
        start= (start==-1) ? 1 : -1;
        spiel();
    }

    /**
     * Shows whose turn it is according to dran.
     */
    private void spiel(){
        String s = "Am Zug ist ";
        s = (dran==-1) ? s + "O":s + "X";
        stzug.setText(s);
    }

    /**
     * Called after every placed move, from either side. A result of 0 only refreshes the turn
     * label; any other result ends the game, updates the score on a win, shows a toast and reveals
     * the new-game button. E.g. pruefen returning 5 yields "Keiner  hat gewonnen!" and leaves the
     * score unchanged.
     */
    private void spielEnde(){
        int stand = pruefen();
        if (stand == 0) {
            spiel();
        }
        else {
            ende = true;
            String s = " hat gewonnen!";
            if (stand<5){
                if (stand==-1){
                    s = "O" + s;
                    gewonnenO++;
                }
                if (stand==1){
                    s = "X" + s;
                    gewonnenX++;
                }
                standZeigen();
            }
            else s = "Keiner " + s;     // unentschieden
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            sbneu.setVisibility(View.VISIBLE);
        }
    }
}
