/*
 * Holds the title bar views of one list screen and builds the screens' rows. BaseListActivity and
 * MainBaseFragment each make a ListFrame from their inflated root, render every row map through
 * getView, and hand clicks to runAction, which calls a method on the screen by name.
 */
package dradazo.itaffy.me.dradazo.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinsafe.magictrlair.matigard.R;

import java.lang.reflect.Method;
import java.util.Map;

import dradazo.itaffy.me.dradazo.util.DeviceUtils;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * The frame of a list screen, shared by BaseListActivity and MainBaseFragment: the title bar's
 * buttons, and the rows built from maps ("view", "text", "icon", "hint", "input_type", "action").
 */
public class ListFrame {
    public Button preBut;
    public Button nextBut;
    public Button singleBut;
    public LinearLayout pageControl;

    public ListFrame(View root) {
        preBut = (Button) root.findViewById(R.id.preBut);
        nextBut = (Button) root.findViewById(R.id.nextBut);
        singleBut = (Button) root.findViewById(R.id.singleBut);
        pageControl = (LinearLayout) root.findViewById(R.id.pageControl);
        // Only the Back text is set here; each screen sets the other buttons' text and visibility
        // itself.
        preBut.setText(LocaleStrings.translate("Back"));
    }

    /** Inflates the row's "view" layout and fills it from the row's values. */
    public static View getView(Context context, Map<String, Object> values) {
        // A row must have a layout id under "view"; it is inflated without a parent, so the row's
        // own root has to be a ViewGroup for the spacer case below.
        View view = LayoutInflater.from(context).inflate((Integer) values.get("view"), null);
        TextView cellText = (TextView) view.findViewById(R.id.cellText);
        if (cellText != null) {
            String text = (String) values.get("text");
            if (text != null) {
                cellText.setText(text);
            } else {
                ((ViewGroup) view).setMinimumHeight(DeviceUtils.dpToPx(context, 10));
            }
        }
        ImageView cellIcon = (ImageView) view.findViewById(R.id.cellIcon);
        if (cellIcon != null) {
            if (values.get("icon") != null) {
                cellIcon.setImageResource((Integer) values.get("icon"));
            } else {
                // With no icon the image view is removed from the layout instead of left as an
                // empty gap.
                cellIcon.setVisibility(View.GONE);
            }
        }
        EditText cellEditText = (EditText) view.findViewById(R.id.cellEditText);
        if (cellEditText != null) {
            // "text" also fills an edit field, so an edit row starts with its current value; a
            // null hint shows none.
            cellEditText.setHint((String) values.get("hint"));
            if (values.get("input_type") != null) {
                cellEditText.setInputType((Integer) values.get("input_type"));
            }
            if (values.get("text") != null) {
                cellEditText.setText((String) values.get("text"));
            }
        }
        return view;
    }

    /** Calls the no-argument method that the row's "action" names, when target has one. */
    public static void runAction(Object target, Map<String, Object> values) {
        String action = (String) values.get("action");
        if (action == null || action.isEmpty()) {
            return;
        }
        try {
            // getMethod finds only public methods without parameters, inherited ones included, so
            // a private or parameterized method counts as missing.
            Method method = target.getClass().getMethod(action);
            method.invoke(target);
        } catch (NoSuchMethodException e) {
            // the row names no method of this screen
        } catch (Exception e) {
            // Failures other than a missing method, such as an exception thrown inside the called
            // method, are rethrown with the action name as the message.
            throw new IllegalStateException(action, e);
        }
    }
}
