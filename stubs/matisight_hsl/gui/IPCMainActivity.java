// Stand-in for the camera viewer plug-in: it shows the name and devID of the camera it was given.
package matisight_hsl.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class IPCMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra("name") + "\n" + getIntent().getStringExtra("devID"));
        setContentView(view);
    }
}
