/* Stand-in for Tray's change listener (net.grandcentrix.tray), which no package registry serves. */
package net.grandcentrix.tray.core;

import java.util.Collection;

public interface OnTrayPreferenceChangeListener {
    void onTrayPreferenceChanged(Collection<TrayItem> items);
}
