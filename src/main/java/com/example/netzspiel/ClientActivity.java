/*
 * Runs the client side of a networked tic-tac-toe game in which this device plays X and the server
 * plays O. A connect press starts ClientThread, which opens a TCP socket to the entered address on
 * port 8888 and reads lines until null or "beenden", while sende writes each outgoing line on its
 * own short thread. Every view change coming from the network thread goes through the Handler
 * created in onCreate, so moves, messages and layout switches run on the UI thread. Moves travel
 * as "Zug:i:j": a local click places X and sends it, a received one places O, and both then call
 * spielEnde, which scores the board via pruefen. neuesSpiel replaces the Plan view, whose first
 * draw sizes and builds the 3×3 board of Block views.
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
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the game state in fields shared by the UI thread and ClientThread; dran, spielfeld and the
 * views are only changed in code that runs on the UI thread.
 */
public class ClientActivity extends AppCompatActivity implements View.OnClickListener {
    // LinearLayout der den TextView beinhaltet
    private LinearLayout clientListe;

    // Thread für die Verbindung
    private Thread thread;

    // TextField für die Nachricht und die Server-IP
    private EditText clientNachricht, eserverip;

    // Buttons für die Aktionen
    private Button cbende, csende, cbneu, cverbinde;

    /**
     * ctzug shows whose turn it is, ctstand the running score.
     */
    private TextView ctzug, ctstand;

    /**
     * Holds the full-size Plan view and, on top of it, the nine Block views positioned by margins.
     */
    private FrameLayout crahmen;

    // Portnummer
    public static final int SERVERPORT = 8888;

    // Spiel beendet -> true
    private boolean ende=false;
    // Spielfeld bereits erstellt -> true
    private boolean gestartet=false;
    private final Context context=this;
    /**
     * Indexed [i][j] with i as column and j as row, matching setze; it stays null until the first
     * Plan draw, which the received-move code checks for.
     */
    private Block[] [] spielfeld;
    private Plan plan;

    // Handler
    private Handler handler;

    // Grafik
    private int x0,y0;
    /**
     * Side length in pixels of one cell, fixed on each Plan's first draw and read by every Block
     * constructor and by zeichne.
     */
    private int blockSize;

    /**
     * Filled by getLocalIpAdress on connect; ipInt keeps the raw Wi-Fi value the address came
     * from.
     */
    public static String eigene_ip = "";
    public static int ipInt = 0;
    // Diese IP Adresse ändern!
    public static String SERVER_IP = "192.168.2.103";

    // Bestimme wer das Spiel startet (x: 1, o: -1)
    private int start=-1;
    /**
     * Whose turn it is: 1 for X on this device, -1 for O from the server; Block clicks act only
     * when it is 1.
     */
    private int dran=-1;
    /**
     * Win counters survive new games and are shown by standZeigen.
     */
    private int gewonnenO=0;
    private int gewonnenX=0;

    // Verbindung zum Server
    private ClientThread clientThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        setTitle("Tic Tac Toe Client ( X )");

        // Handler muss im UI Thread definiert sein
        handler = new Handler();

        clientListe = findViewById(R.id.clientListe);
        clientNachricht = findViewById(R.id.clientNachricht);
        eserverip = findViewById(R.id.serverip);

        // Prefills the address field with the static SERVER_IP, which an earlier connect in this
        // process may have replaced.
        eserverip.setText(SERVER_IP);


        // Goes through the handler, so the line appears once the UI thread processes the post.
        ausgabe("Nachrichten:");

        cbende = findViewById(R.id.cbende);
        cverbinde = findViewById(R.id.cverbinde);
        csende = findViewById(R.id.csende);
        cbneu = findViewById(R.id.cbneu);
        ctzug = findViewById(R.id.ctzug);
        ctstand = findViewById(R.id.ctstand);
        crahmen = findViewById(R.id.crahmen);

        // All four buttons share onClick, which tells them apart by view id.
        cbende.setOnClickListener(this);
        cverbinde.setOnClickListener(this);
        csende.setOnClickListener(this);
        cbneu.setOnClickListener(this);
    }

    /**
     * get time in String format
     */
    String getTime() {
        // Formats the current local time as 24-hour HH:mm:ss, for example 14:05:09.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Verbindung trennen
        // Wenn Clientthread gesetzt ist
        if (clientThread != null) {
            // Goes out on a separate thread. Clearing clientThread turns any later sende call into
            // a no-op. Closing the socket ends the thread that reads from it.
            clientThread.sende("Verbindung getrennt!");
            try {
                if (clientThread.socket != null) clientThread.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            clientThread = null;
        }
    }

    /**
     * Clears the message list
     */
    public void loeschen () {
        // Posted so the network thread can clear the list; posts run in order, so an ausgabe
        // issued right after lands in the emptied list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                clientListe.removeAllViews();
            }
        });
    }

    /**
     * Before a connect, or after onDestroy has cleared clientThread, the message is dropped
     * without notice.
     */
    public void sende (String nachricht) {
        if (clientThread != null)
            clientThread.sende(nachricht);
    }

   /**
     * Erzeugt den TextView für die Nachrichten
     */
    public TextView textView(String text) {
        TextView tv = new TextView(this);
        tv.setTextColor(Color.BLACK);
        tv.setText(text);
        return tv;
    }

    /**
     * Diese Methode fügt den String der Nachrichtenliste zu.
     */
    public void ausgabe(final String nachricht) {
        // Callable from any thread, because the view is added by a Runnable on the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                clientListe.addView(textView(nachricht));
            }
        });
    }


    // Gibt die eigene IP Adresse im WLAN zurück
    private String getLocalIpAdress() throws UnknownHostException {
        // WifiInfo.getIpAddress gives the IPv4 address as an int whose lowest byte is the first
        // octet.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipInt = wifiInfo.getIpAddress();

        return InetAddress.getByAddress(
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt)
                        .array()).getHostAddress();
    }

    // Action ausführen und Nachricht an Server übertragen
    // Die Nachrichten kann nicht leer sein
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cverbinde) {
            // Clear der ListView
            clientListe.removeAllViews();

            // Each press starts a new connection thread and replaces clientThread, so sende
            // targets the newest socket.
            clientThread = new ClientThread();
            thread = new Thread(clientThread);
            thread.start();

            return;
        }
        if (id == R.id.csende) {

            // Only trimmed, non-blank text is echoed locally and sent.
            String nachricht = clientNachricht.getText().toString().trim();
            if (nachricht != null && !nachricht.trim().isEmpty()) {
                ausgabe(nachricht);
                sende(nachricht);
            }
        }
        if (id == R.id.cbende) {
            // Tells the server to end before this activity finishes and onDestroy closes the
            // socket.
            sende("beenden");
            finish();
        }
        if (id == R.id.cbneu) {
            // Resets this board and tells the server to do the same; a received "neu" triggers
            // neuesSpiel here in the other direction.
            neuesSpiel();
            sende("neu");
        }
    }
    
    /**
     * Owns the socket: run connects and reads incoming lines in a loop, sende writes outgoing
     * lines.
     */
    class ClientThread implements Runnable {

        private Socket socket;
        private BufferedReader input;

        @Override
        public void run() {
            try {
                // Mit IP Adresse verbinden
                String neue_ip = eserverip.getText().toString();
                // An empty field keeps the previous SERVER_IP and writes it back into the field.
                if (neue_ip.length()!=0) {
                    SERVER_IP = neue_ip;
                } else {
                    // Views change only on the UI thread, so the field is filled through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            eserverip.setText(SERVER_IP);
                        }
                    });
                }
                eigene_ip = getLocalIpAdress();
                // Refuses to connect when the entered address is this device's own Wi-Fi address.
                if (eigene_ip.equals(SERVER_IP)) {
                    ausgabe("Falsche IP !");
                    return;
                }
                ausgabe("Warte auf Verbindung!");
                InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
                // Blocks this background thread until the TCP connection succeeds or throws an
                // IOException, which the catch below lists as an error.
                socket = new Socket(serverAddr, SERVERPORT);

                // Reader nur einmal erzeugen, damit gepufferte Zeilen nicht verloren gehen
                this.input = new BufferedReader(new InputStreamReader(
                        this.socket.getInputStream()));

                while (!Thread.currentThread().isInterrupted()) {

                    // readLine returns null when the server closes the connection, which ends the
                    // loop the same way as "beenden".
                    String nachricht = input.readLine();
                    // The server's greeting swaps the connection layout for the game layout; the
                    // line also falls through and is listed like any other message.
                    if ("Verbunden!".equals(nachricht)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.clientLayout).setVisibility(View.GONE);
                                findViewById(R.id.clientSpiel).setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // Beenden
                    if (nachricht == null || "beenden".contentEquals(nachricht)) {
                        Thread.interrupted();
                        loeschen();
                        ausgabe("Verbindung getrennt!");
                        // Switches back to the connection layout so that a new connect is
                        // possible.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.clientSpiel).setVisibility(View.GONE);
                                findViewById(R.id.clientLayout).setVisibility(View.VISIBLE);
                            }
                        });

                        break;
                    } else {
                        ausgabe("Server: " + nachricht);
                        // Neues Spiel starten
                        if (nachricht.equals("neu")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    neuesSpiel();
                                }
                            });
                        }
                        // A move has the form "Zug:i:j"; for example "Zug:2:0" gives i=2, j=0,
                        // while lines with fewer parts or another first word are only listed.
                        String [] s = nachricht.split(":");
                        if (s.length >= 3 && s[0].equals("Zug")){
                            // Declared final so the posted Runnable can capture them.
                            final int i;
                            final int j;
                            try {
                                i = Integer.parseInt(s[1].trim());
                                j = Integer.parseInt(s[2].trim());
                            } catch (NumberFormatException e) {
                                // Non-numeric coordinates are skipped and reading goes on with the
                                // next line.
                                continue;
                            }
                            // Keeps the indices inside the 3×3 board before they reach spielfeld.
                            if (i < 0 || i >= 3 || j < 0 || j >= 3) {
                                continue;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The server's move places O and hands the turn to X. It runs
                                    // on the UI thread because it changes views. An occupied cell
                                    // or a board not yet built is ignored.
                                    if (spielfeld == null || spielfeld[i][j].gibArt() != 0) return;
                                    ersetze(i,j,-1);
                                    dran=1;
                                    spielEnde();
                                }
                            });

                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                ausgabe("Fehler:\n" + e.getMessage());
            }
        }

        /**
         * Each call writes on a fresh thread, since Android does not allow network I/O on the main
         * thread; the autoflushing PrintWriter sends the line at println, and nothing is sent
         * while socket is still null.
         */
        void sende(final String nachricht) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (socket != null) {
                            PrintWriter out = new PrintWriter(
                                    new BufferedWriter(
                                            new OutputStreamWriter(socket.getOutputStream())), true);
                            out.println(nachricht);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ausgabe("Fehler:\n" + e.getMessage());
                    }
                }
            }).start();
        }
    }


    // Spielfunktionen

    private void standZeigen() {
        // For example gewonnenO=2 and gewonnenX=1 give "Stand O - 2 : X - 1".
        String text = "Stand O - "+Integer.toString(gewonnenO)+" : X - "+Integer.toString(gewonnenX);
        ctstand.setText(text);
    }

    /**
     * Places a block by margins inside crahmen: i moves it right and j down by whole cells from
     * the board origin x0,y0, and the block records its own cell.
     */
    private void setze(Block feld, int i, int j) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(blockSize,blockSize);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = x0 + (blockSize*i);
        params.topMargin = y0 + (blockSize*j);
        feld.setLayoutParams(params);
        feld.setzeI(i);
        feld.setzeJ(j);
    }

    private Block blockErstellen(int i, int j, int art) {
        Block block = new Block(context,art);
        setze(block,i,j);
        crahmen.addView(block);
        return block;
    }

    /**
     * Fills all nine cells with empty blocks (kind 0); needs blockSize, x0 and y0 from Plan's draw
     * first.
     */
    private void spielfeldErstellen() {
        spielfeld = new Block [3] [3];
        for (int i=0; i<3; i++) {
            for (int j=0; j<3; j++) {
                spielfeld[i][j] = blockErstellen(i,j,0);
            }
        }
    }

    /**
     * Swaps in a new Block instead of changing art, because a block's click handler uses the kind
     * it was constructed with.
     */
    private void ersetze(int i, int j, int art) {
        Block block = new Block(context,art);
        setze(block,i,j);
        crahmen.removeView(spielfeld[i][j]);
        crahmen.addView(block);
        spielfeld[i][j] = block;
    }

    /**
     * Returns 1 for three X in a line, -1 for three O, 5 for a full board without a line, and 0
     * otherwise.
     */
    private int pruefen() {
        int s;
        boolean voll = true;

        // Prüfen ob immer noch leere Felder
        for (int i=0; i<3; i++) {
            for (int j=0; j<3; j++) {
                if (spielfeld[i][j].gibArt() == 0) voll = false;
            }
        }

        // Waagerecht
        for (int j=0; j<3; j++) {
            // Cells hold 1, -1 or 0, so a line sums to ±3 only when all three match; for example
            // X, X, O sums to 1.
            s=0;
            for (int i=0; i<3; i++) {
                s+=spielfeld[i][j].gibArt();
            }
            if (s==3) return 1;
            if (s==-3) return -1;
        }
        // Senkrecht
        for (int i=0; i<3; i++) {
            s=0;
            for (int j=0; j<3; j++) {
                s+=spielfeld[i][j].gibArt();
            }
            if (s==3) return 1;
            if (s==-3) return -1;
        }
        // Diagonal
        s=spielfeld[0][0].gibArt();
        s+=spielfeld[1][1].gibArt();
        s+=spielfeld[2][2].gibArt();
        if (s==3) return 1;
        if (s==-3) return -1;

        // Diagonal
        s=spielfeld[0][2].gibArt();
        s+=spielfeld[1][1].gibArt();
        s+=spielfeld[2][0].gibArt();
        if (s==3) return 1;
        if (s==-3) return -1;

        // kein Gewinner
        if (voll) return 5;
        return 0;
    }

    private void neuesSpiel() {
        // Hidden until spielEnde shows it again.
        cbneu.setVisibility(View.INVISIBLE);
        // A new Plan replaces the previous one on every call. Its first draw builds the empty board
        // and sets the sizes.
        crahmen.removeView(plan);
        plan = new Plan(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        crahmen.addView(plan,params);
        standZeigen();
        ende=false;

        // dran takes the stored starter and start flips, so starters alternate: with the initial
        // start of -1 the first game opens with O and the next with X.
        dran=start;
        if (dran==-1) {
            start=1;
        } else {
            start=-1;
        }
        spiel();
    }

    private class Plan extends ImageView {
        // Set by the first draw, so that later draws leave the board and the game on it alone.
        private boolean gezeichnet=false;

        public Plan(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (gezeichnet) return;
            gezeichnet=true;
            // Größe merken
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            int blen=w;
            if (w>h) blen=h;

            // Blockgröße
            blockSize=Math.round(blen/3)-1;

            // Gesamtgröße des Spielfelds
            int cg = 3*blockSize;
            int xrest = w - cg;
            int yrest = h - cg;
            x0 = Math.round(xrest/2);
            y0 = Math.round(yrest/2);

            // Neustart ?
            if (gestartet) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        crahmen.removeView(spielfeld[i][j]);
                    }
                }
            }

            // Spielfeld erstellen
            spielfeldErstellen();

            // Anzeigen wer am Zug ist
            spiel();
            gestartet=true;
        }
    }

    // Klasse für ein Block
    public class Block extends ImageView {
        /**
         * The cell this block occupies, set by setze.
         */
        private int i,j;
        /**
         * Kind of mark: 1 for X, -1 for O, 0 for empty.
         */
        private int art;
        private Canvas canvas;
        private int size;
        private int border=3;

        public Block(Context context,int art) {
            super(context);
            this.art = art;
            // The size is fixed at construction from blockSize and used by onDraw.
            size = blockSize;

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setze X
                    if (art==0 && !ende && dran==1) {
                        // The X is shown locally, the turn passes to O and the cell is sent as
                        // "Zug:i:j" before the board is checked for a result.
                        ersetze(i,j,dran);
                        dran=-1;
                        String zug = "Zug:" + Integer.toString(i) + ":" + Integer.toString(j);
                        sende(zug);
                        spielEnde();
                    }
                }
            });

        }

        @Override
        protected void onDraw(Canvas canvas) {
            this.canvas = canvas;
            // Paint für weiteres zeichnen
            Paint p = new Paint();
            // Field
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLACK);
            // A black square with a light-grey one inset by border on top leaves a 3-pixel frame.
            Rect r = new Rect(0,0,size,size);
            canvas.drawRect(r,p);
            // Hintergrund
            p.setColor(Color.LTGRAY);
            r = new Rect(border,border,size-border,size-border);
            canvas.drawRect(r,p);
            if (art != 0) zeichne(canvas,art);
        }

        // Kreis oder X Zeichnen
        private void zeichne(Canvas canvas, int art) {
            // Paint für weiteres zeichnen
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(10);
            p.setColor(Color.BLACK);
            // With blockSize 299, dist is 74: O is a circle of radius 74 around (148,148), and X
            // is two lines between 74 and 225.
            int dist = Math.round(blockSize/4);
            // Zeichnen
            if (art==-1) canvas.drawCircle(2*dist,2*dist,dist,p);
            if (art==1) {
                canvas.drawLine(dist, dist,  blockSize-dist,  blockSize-dist, p);
                canvas.drawLine( blockSize-dist, dist,dist,  blockSize-dist, p);
            }
        }

        public int gibI() { return i; }
        public int gibJ() { return j; }
        public int gibArt() { return art; }
        public void setzeI(int i) { this.i=i; }
        public void setzeJ(int j) { this.j=j; }
        public void setzeArt(int art) { this.art=art; }

    }

    private void spiel() {
        // TextView mit dem Spieler am Zug besetzen
        String txt = "Am Zug ist ";
        if (dran == -1) {
            txt += "O";
        } else {
            txt += "X";
        }
        ctzug.setText(txt);
    }

    private void spielEnde() {

        // A 0 from pruefen keeps the game going; any other value ends it.
        int g = pruefen();
        if (g==0) {
            spiel();
        } else {
            ende = true;
            String txt = " hat gewonnen!";
            // Values below 5 are wins (±1) and update the score; 5 is a draw.
            if (g<5) {
                if (g==-1) {
                    txt="O"+txt;
                    gewonnenO=gewonnenO+1;
                }
                if (g==1) {
                    txt="X"+txt;
                    gewonnenX=gewonnenX+1;
                }
                standZeigen();
            } else {
                txt = "Keiner "+ txt;
            }

            Toast.makeText(context,txt,Toast.LENGTH_SHORT).show();
            cbneu.setVisibility(View.VISIBLE);
        }
    }


}
