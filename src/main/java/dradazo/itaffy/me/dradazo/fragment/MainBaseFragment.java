/*
 * Base of the main screen's pages shown by MainActivity's pager. onCreateView builds the shared
 * list frame, hides Back, wires Next to onNextPageEvent, asks pageViewDS for one icon per pager
 * page, and then calls resetUI and resetData, which subclasses override to fill datas and call
 * resetListViewLayout. A row click runs the public method named by the row's "action" on this
 * fragment. Bus registration lasts from onCreate to onDestroy.
 */
package dradazo.itaffy.me.dradazo.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dinsafe.magictrlair.matigard.R;
import com.mining.app.zxing.capture.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.Map;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.gui.ListFrame;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * A page of the main screen: a title bar with the page icons, a control view, and rows built from
 * datas as BaseListActivity builds them. It receives bus events while it lives.
 */
public class MainBaseFragment extends Fragment {
    public MainActivity mainActivity;
    public ListFrame dbf;
    public View controlView;
    public ArrayList<Map<String, Object>> datas;
    public boolean isSingle;
    public MipcaActivityCapture scanActivity;
    private LinearLayout contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps the bus from holding the
        // page after it is gone; registration needs a public onEvent method, which is why the
        // empty one below exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here and not earlier, so showAlert and anything else that uses mainActivity only
        // works once the view has been created.
        mainActivity = (MainActivity) getActivity();
        View root = inflater.inflate(R.layout.list_frame, container, false);
        dbf = new ListFrame(root);
        controlView = root.findViewById(R.id.controlView);
        contentView = (LinearLayout) root.findViewById(R.id.contentView);
        // the main screen's pages have nothing to go back to
        dbf.preBut.setVisibility(View.GONE);
        dbf.nextBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPageEvent();
            }
        });
        // One pass per pager page, so with three pages pageViewDS is asked for positions 0, 1 and
        // 2; a null means that page has no icon.
        for (int i = 0; i < mainActivity.viewPager.getAdapter().getCount(); i++) {
            View pageIcon = pageViewDS(i);
            if (pageIcon != null) {
                dbf.pageControl.addView(pageIcon);
            }
        }
        // resetUI runs before resetData, so a subclass can have its buttons in place before its
        // rows are built.
        resetUI();
        resetData();
        return root;
    }

    /** A page without its own title bar buttons shows none. */
    public void resetUI() {
        dbf.nextBut.setVisibility(View.GONE);
    }

    public void resetData() {
    }

    public void resetListViewLayout() {
        // Rows are rebuilt from datas every time, so datas must be set first, and any text typed
        // into the old row views is lost unless it was copied into datas.
        contentView.removeAllViews();
        for (int i = 0; i < datas.size(); i++) {
            final Map<String, Object> values = datas.get(i);
            View view = getView(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is run on the fragment, so the row's "action" must name a public
                    // method of the page, not of the activity.
                    ListFrame.runAction(MainBaseFragment.this, values);
                }
            });
            contentView.addView(view);
        }
    }

    public View getView(int position) {
        return ListFrame.getView(getActivity(), datas.get(position));
    }

    /** The icon of page position in the title bar; null for none. */
    public View pageViewDS(int position) {
        return null;
    }

    public void onNextPageEvent() {
    }

    /** Whether type is the digit of an accessory type. */
    public boolean checkDType(String type) {
        for (AppConstants.AccessoryType accessoryType : AppConstants.AccessoryType.values()) {
            // Compares against the ordinal's decimal string, so the type at ordinal 2 matches "2"
            // but not "02", and a null type never matches.
            if (String.valueOf(accessoryType.ordinal()).equals(type)) {
                return true;
            }
        }
        return false;
    }

    public void showAlert() {
        new AlertDialog.Builder(mainActivity)
                .setMessage(LocaleStrings.translate("Illegal QRCode"))
                .setNegativeButton(LocaleStrings.translate("Yes"), null)
                .show();
    }

    /**
     * Receives every BusEvent posted while the page is registered; subclasses override it and
     * filter by name.
     */
    public void onEvent(BusEvent event) {
    }
}
