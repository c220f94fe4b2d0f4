/*
 * Stand-in for ObservableArrayMap of androidx.databinding:databinding-runtime, which is not served.
 * Written for this app from its callers (DeviceScanActivity), with only the members they use; it is
 * not the library's code. The interface it implements, ObservableMap, comes from the served
 * androidx.databinding:databinding-common.
 *
 * An ArrayMap that tells each registered OnMapChangedCallback of every change, with the key that
 * changed: put (a new key, or a new value for a key), remove (a key that was present) and clear
 * (each key that was present). A callback is registered once however often it is added.
 */
package androidx.databinding;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ObservableArrayMap<K, V> extends ArrayMap<K, V> implements ObservableMap<K, V> {

    private final List<OnMapChangedCallback<? extends ObservableMap<K, V>, K, V>> callbacks = new ArrayList<>();

    @Override
    public void addOnMapChangedCallback(OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeOnMapChangedCallback(OnMapChangedCallback<? extends ObservableMap<K, V>, K, V> callback) {
        callbacks.remove(callback);
    }

    @Override
    public V put(K key, V value) {
        boolean isNew = !containsKey(key);
        V old = super.put(key, value);
        if (isNew || !Objects.equals(old, value)) {
            notifyChange(key);
        }
        return old;
    }

    @Override
    public V remove(Object key) {
        int index = indexOfKey(key);
        if (index < 0) {
            return null;
        }
        K removedKey = keyAt(index);
        V old = super.remove(key);
        notifyChange(removedKey);
        return old;
    }

    @Override
    public void clear() {
        if (isEmpty()) {
            return;
        }
        // Tells each removed key in turn; the library's ObservableArrayMap instead sends one
        // change with a null key.
        List<K> keys = new ArrayList<>(keySet());
        super.clear();
        for (K key : keys) {
            notifyChange(key);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void notifyChange(K key) {
        // A copy, so a callback may add or remove callbacks or change the map while it is told.
        for (OnMapChangedCallback callback : new ArrayList<>(callbacks)) {
            callback.onMapChanged(this, key);
        }
    }
}
