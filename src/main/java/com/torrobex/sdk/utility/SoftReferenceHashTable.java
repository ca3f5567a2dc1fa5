/*
 * Maps keys to softly held values and drops an entry as soon as a lookup finds that its value is
 * gone.
 */
package com.torrobex.sdk.utility;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * A table whose values the collector may reclaim; get returns null once one is gone.
 */
public class SoftReferenceHashTable<K, V> {
   private final Hashtable<K, SoftReference<V>> mTable = new Hashtable<K, SoftReference<V>>();

   public V get(K key) {
      SoftReference<V> ref = mTable.get(key);
      V value = ref == null ? null : ref.get();
      if (ref != null && value == null) {
         // Removes the stale entry so the table does not fill with empty references.
         mTable.remove(key);
      }
      return value;
   }

   public V put(K key, V value) {
      SoftReference<V> old = mTable.put(key, new SoftReference<V>(value));
      // Returns the previous value only if it was still alive. Putting null stores an empty
      // reference that the next get removes.
      return old == null ? null : old.get();
   }
}
