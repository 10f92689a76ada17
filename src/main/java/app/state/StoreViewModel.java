package app.state;

import androidx.lifecycle.e1_2;
import androidx.room.t_2;

import app.collection.SparseStore;
import app.factory.ViewModelFactory;

/**
 * Class holding a sparse store of entries that is emptied in b()
 */
public class StoreViewModel extends e1_2 {

    public final SparseStore store = new SparseStore(0);

    public static final ViewModelFactory factory = new ViewModelFactory(1);

    /**
     * Empties the store when it holds no entries; otherwise hands over to t_2.b().
     */
    @Override
    public final void b() {
        SparseStore store = this.store;
        // Nulling each used slot releases its reference before count is reset to zero.
        if (store.size() <= 0) {
            int count = store.count;
            Object[] values = store.values;
            for (int index = 0; index < count; index++) {
                values[index] = null;
            }
            store.count = 0;
            store.compactPending = false;
            return;
        }
        // getClass() throws NullPointerException if the first value is null.
        store.valueAt(0).getClass();
        t_2.b();
    }
}
