// Stand-in for support-v4's LruCache under its obfuscated name: hands on to android.support.v4.util.LruCache.
package android.support.v4.c;

import android.support.v4.util.LruCache;

public class c<K, V> extends LruCache<K, V> {
	public c(int maxSize) {
		super(maxSize);
	}

	public void clear() {
		evictAll();
	}
}
