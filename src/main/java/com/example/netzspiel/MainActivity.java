/*
 * Shows the start menu, where the single-player, server and client buttons each open their
 * activity and the end button closes this one.
 */
package com.example.netzspiel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * The four menu buttons, wired in onCreate to this activity's onClick.
     */
    private Button bclient,bserver,bende, bsingle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bserver = findViewById(R.id.bserver);
        bclient = findViewById(R.id.bclient);
        bende = findViewById(R.id.bende);
        bsingle = findViewById(R.id.bsingle);

        bserver.setOnClickListener(this);
        bclient.setOnClickListener(this);
        bende.setOnClickListener(this);
        bsingle.setOnClickListener(this);
    }

    // Buttons beim Klick
    @Override
    public void onClick(View v) {

        // The view id picks the action, and a click whose id matches no branch does nothing.
        int id = v.getId();

        if (id == R.id.bsingle) {
            startActivity(new Intent(this, SingleActivity.class));
        }
        if (id==R.id.bserver) {
            startActivity(new Intent(this,ServerActivity.class));
        }
        if (id==R.id.bclient) {
            startActivity(new Intent(this,ClientActivity.class));
        }
        if (id==R.id.bende) {
            finish();
        }
    }
}
