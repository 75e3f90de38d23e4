package com.velvitia.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.velvitia.base.util.ResourceIds;

import java.io.IOException;
import java.io.InputStream;

/**
 * 텍스트 파일을 읽어서 TextView에 표시하는 액티비티입니다.
 */
public abstract class TextViewerActivity extends Activity {

    /**
     * 텍스트 파일을 읽기 위한 InputStream 을 얻습니다.<br>
     * TextViewerActivity 를 상속하는 클래스는 이 메소드를 구현해야 합니다.<br>
     * 이 메소드는 메인 스레드에서 호출되기 때문에 최대한 빨리 실행되어야 합니다.<br>
     * 파일의 내용을 한번에 읽어야하기 때문에 이 InputStream 의 available 메소드 값을 사용하고
     * 따라서 InputStream 의 available 메소드는 반드시 전체 파일 길이를 반환해야 합니다.<br>
     * @return 텍스트 데이터를 읽기위한 InputStream
     */
    public abstract InputStream openSource();

    /**
     * The whole source is read in one read sized by available(). A smaller available() or a
     * partial read truncates the text. A null stream leaves the view as laid out. Bytes are
     * decoded with the platform default charset.
     */
    protected void loadText() {
        InputStream stream = openSource();
        if (stream == null) return ;
        try {
            int buffersize = stream.available();
            byte[] data = new byte[buffersize];
            stream.read(data);
            String text = new String(data);
            TextView tv = (TextView) findViewById(ResourceIds.ViewRes.textViewerText);
            tv.setText(text);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before loadText, which looks up the text view in it.
        int text_viewer_layout = ResourceIds.LayoutRes.textViewerLayout;
        setContentView(text_viewer_layout);
        loadText();
    }
}
