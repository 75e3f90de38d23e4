package com.evmelio.photo.surgery;

import androidx.appcompat.app.AppCompatActivity;

public class ProcessN extends AppCompatActivity {
}
