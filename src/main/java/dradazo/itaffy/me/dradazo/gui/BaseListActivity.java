/*
 * Base of the app's full-screen list screens. onCreate registers the screen with MainApplication,
 * builds the title bar from list_frame, wires Back to onPrePageEvent and Next to onNextPageEvent,
 * registers on the bus, and then calls resetUI and resetData. Subclasses fill datas with row maps
 * (see row) and call resetListViewLayout, which inflates each row through ListFrame. The state of
 * a row's switch is kept in the row map, so rebuilding the rows keeps it.
 */
package dradazo.itaffy.me.dradazo.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * A screen of rows under a title bar. Subclasses fill datas in resetData() and lay the rows out
 * with resetListViewLayout(); a click on a row runs the method its "action" names.
 */
public class BaseListActivity extends Activity {
    public ListFrame dbf;
    public LinearLayout contentView;
    public ArrayList<Map<String, Object>> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.share().addActivity(this);
        // The layout must be set before any findViewById, or the frame's buttons and content view
        // would be null.
        setContentView(R.layout.list_frame);
        dbf = new ListFrame(findViewById(android.R.id.content));
        contentView = (LinearLayout) findViewById(R.id.contentView);
        dbf.preBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrePageEvent();
            }
        });
        dbf.nextBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPageEvent();
            }
        });
        // Registration is paired with the unregister in onDestroy; it needs a public onEvent
        // method, which the empty one below provides.
        EventBus.getDefault().register(this);
        resetUI();
        resetData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void resetUI() {
        dbf.nextBut.setVisibility(View.GONE);
    }

    public void resetData() {
    }

    /** A title bar with this title and a Save button. */
    public void showSaveBar(String title) {
        dbf.singleBut.setText(title);
        dbf.nextBut.setVisibility(View.VISIBLE);
        dbf.nextBut.setText(LocaleStrings.translate("Save"));
    }

    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public Object getItem(int position) {
        return datas.get(position);
    }

    /** The row's view; a switch in it reports to switchOnClick. */
    public View getView(final int position) {
        View view = ListFrame.getView(this, datas.get(position));
        ToggleButton cellSwitch = (ToggleButton) view.findViewById(R.id.cellSwitch);
        if (cellSwitch != null) {
            // A row without "switch_on" shows as off, since only Boolean.TRUE counts as on.
            cellSwitch.setChecked(Boolean.TRUE.equals(datas.get(position).get("switch_on")));
            cellSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchOnClick(v, position);
                }
            });
        }
        return view;
    }

    public void resetListViewLayout() {
        contentView.removeAllViews();
        // Each row is added in order as one child, so child i of contentView is the view of datas
        // row i, which getEditText relies on.
        for (int i = 0; i < getCount(); i++) {
            final int position = i;
            View view = getView(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no AdapterView here, so the parent is null and the position also
                    // serves as the id.
                    onItemClick(null, v, position, position);
                }
            });
            contentView.addView(view);
        }
    }

    /** A row of the given layout and text. */
    public Map<String, Object> row(int view, String text) {
        Map<String, Object> row = Maps.newHashMap();
        row.put("view", view);
        row.put("text", text);
        return row;
    }

    /** Whether the switch in the row at position is on. */
    public boolean switchOn(int position) {
        return Boolean.TRUE.equals(datas.get(position).get("switch_on"));
    }

    /** The text of the edit field in the row at position. */
    public String getEditText(int position) {
        // Reads the live view, not datas, so this works only after resetListViewLayout and only
        // for a row whose layout has a cellEditText.
        return ((EditText) contentView.getChildAt(position).findViewById(R.id.cellEditText)).getText().toString();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, a row whose "action" is "openFollow" calls this screen's public
        // openFollow().
        ListFrame.runAction(this, datas.get(position));
    }

    /** Keeps the switch's state in its row. */
    public void switchOnClick(View view, int position) {
        // Storing the state lets a later resetListViewLayout or switchOn read it back.
        datas.get(position).put("switch_on", ((ToggleButton) view).isChecked());
    }

    public void onNextPageEvent() {
    }

    public void onPrePageEvent() {
        // Back closes the screen, returning to the one that pushed it.
        finish();
    }

    public void pushViewController(Class<?> activityClass, Bundle bundle, boolean animated) {
        Intent intent = new Intent(this, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void onEvent(BusEvent event) {
    }
}
