/*
 * Opens the bundled credit.txt asset as the text source for the viewer.
 */
package com.evmelio.photo.surgery;

import com.velvitia.base.ui.TextViewerActivity;

import java.io.IOException;
import java.io.InputStream;

public class CreditActivity extends TextViewerActivity {
    @Override
    public InputStream openSource() {
        InputStream in = null;
        try {
            in = getAssets().open("credit.txt");
        } catch (IOException e) {
            // If the asset cannot be opened, the trace is printed and null is returned instead of
            // a stream.
            e.printStackTrace();
        }
        return in;
    }
}
