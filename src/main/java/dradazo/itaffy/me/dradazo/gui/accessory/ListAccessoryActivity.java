/*
 * Base for screens that list stored accessories. A tap first runs the row's action through the
 * base class and then, like a long press, offers Modify or Delete for rows that carry an "index".
 * resetData only empties datas; it runs again when the screen is restarted, and subclasses fill it
 * and lay out the rows.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.collect.Lists;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * A list of stored accessories. A click or a long press on an accessory's row offers to modify or
 * delete it; the rows are rebuilt from storage, also when the user comes back to the list.
 */
public class ListAccessoryActivity extends BaseListActivity {

    @Override
    public void resetData() {
        if (datas == null) {
            datas = Lists.newArrayList();
        } else {
            // Clearing keeps the same list object instead of replacing it.
            datas.clear();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the list clears the old rows, so the list shown is built again.
        resetData();
    }

    @Override
    public void resetListViewLayout() {
        super.resetListViewLayout();
        // The base layout has just added one child per row, so child i pairs with row i.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            final int position = i;
            contentView.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(position);
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's own action runs before the choice dialog appears.
        super.onItemClick(parent, view, position, id);
        showAlert(position);
    }

    public void onItemLongClick(int position) {
        showAlert(position);
    }

    /** Offers to modify or delete the accessory of the row at position. */
    public void showAlert(final int position) {
        // Rows without "index" are not stored accessories and get no dialog.
        if (datas.get(position).get("index") == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(new String[]{LocaleStrings.translate("Modify"), LocaleStrings.translate("Delete")},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is Modify and item 1 is Delete, in the order of the array
                                // above.
                                if (which == 0) {
                                    modifyAccessory(position);
                                } else {
                                    deleteAccessory(position);
                                }
                            }
                        })
                .setNegativeButton(LocaleStrings.translate("Cancel"), null)
                .show();
    }

    public void modifyAccessory(int position) {
    }

    public void deleteAccessory(int position) {
    }
}
