package com.evmelio.photo.surgery;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home screen: its one action opens the photo picker.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
