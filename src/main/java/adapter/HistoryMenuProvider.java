/*
 * Adds two plain items to the host's menu. Picking either builds one confirmation dialog whose
 * title, message and yes action all follow from the item's id. The fragment supplies the context
 * and strings and is the object the confirmed action works on.
 */
package adapter;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuProvider;

import app.sos.ui.SosHistoryActionCallback;
import app.util.callbacks.AppDialogBuilder;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.SOSMessageHistoryFragment;

/** The message history's menu: clear the history, or disconnect the contact, each after a confirmation. */
public final class HistoryMenuProvider implements MenuProvider {
    /**
     * Ids set in code rather than in a menu resource; onMenuItemSelected compares against these
     * same values.
     */
    public static final int ITEM_CLEAR = 1;
    public static final int ITEM_DISCONNECT = 2;
    public final SOSMessageHistoryFragment fragment;

    public HistoryMenuProvider(SOSMessageHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menu.add(Menu.NONE, ITEM_CLEAR, Menu.NONE, R.string.sos_clear_history);
        menu.add(Menu.NONE, ITEM_DISCONNECT, Menu.NONE, R.string.sos_disconnect_contact);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Returning false lets the host or other providers handle items this provider did not add.
        if (id != ITEM_CLEAR && id != ITEM_DISCONNECT) return false;
        AppDialogBuilder dialog = new AppDialogBuilder(fragment.requireContext(), 5);
        dialog.setTitle(fragment.getString(id == ITEM_CLEAR ? R.string.sos_clear_history : R.string.sos_disconnect_contact));
        dialog.setMessage(fragment.getString(id == ITEM_CLEAR ? R.string.sos_clear_history_confirm : R.string.sos_disconnect_confirm));
        dialog.positiveText = fragment.getString(R.string.si);
        dialog.negativeText = fragment.getString(R.string.no);
        dialog.forceStacked = true;
        // Maps the menu id to the action code. For example, ITEM_DISCONNECT (2) gives 1 and
        // ITEM_CLEAR (1) gives 0.
        dialog.positiveListener = new SosHistoryActionCallback(fragment, id == ITEM_CLEAR ? 0 : 1);
        dialog.show();
        // True marks the item as consumed, although the change itself happens only if the user
        // confirms.
        return true;
    }
}
