package app.state;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Class holding a sparse store of entries that is emptied in b()
 */
public class StoreViewModel extends ViewModel {

    public final SparseArrayCompat store = new SparseArrayCompat();

    public static final ViewModelProvider.Factory factory = new ViewModelProvider.NewInstanceFactory();

    /**
     * Empties the store when it holds no entries; otherwise an entry would have to be destroyed, which
     * this copy never holds.
     */
    @Override
    public final void onCleared() {
        SparseArrayCompat store = this.store;
        // Clearing nulls each used slot, releasing its reference, before the size is reset to zero.
        if (store.size() <= 0) {
            store.clear();
            return;
        }
        // getClass() throws NullPointerException if the first value is null.
        store.valueAt(0).getClass();
        throw new UnsupportedOperationException("Loader entries are not kept");
    }
}
