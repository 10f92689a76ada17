/*
 * Wraps one fragment reference in a final field so it can be passed along and read later without
 * being reassigned.
 */
package app.sos.connect;

import androidx.fragment.app.Fragment;

/** Keeps the SOS screen that the connect sheets refresh once a contact was added. */
public final class FragmentHolder {
    public final Fragment fragment;

    public FragmentHolder(Fragment fragment) {
        this.fragment = fragment;
    }
}
