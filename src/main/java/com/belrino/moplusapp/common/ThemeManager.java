package com.belrino.moplusapp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.belrino.gvphone.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The wallpaper chosen for MoPlus's screens, and the screens that show it. */
public class ThemeManager {

    public interface ThemeListener {
        void onThemeChanged();
    }

    private static final int[] WALLPAPERS = {R.drawable.bt_wallpaper_1, R.drawable.bt_wallpaper_2, R.drawable.bt_wallpaper_3,
            R.drawable.bt_wallpaper_4, R.drawable.bt_wallpaper_5, R.drawable.bt_wallpaper_6, R.drawable.bt_wallpaper_7,
            R.drawable.bt_wallpaper_8};

    private static ThemeManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final List<ThemeListener> listeners = new CopyOnWriteArrayList<ThemeListener>();
    private BitmapDrawable current;

    private ThemeManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new ThemeManager(context.getApplicationContext());
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    public void addListener(ThemeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }

    public BitmapDrawable getWallpaper(int index) {
        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), WALLPAPERS[index]));
    }

    public synchronized BitmapDrawable getCurrentWallpaper() {
        if (current == null) {
            current = getWallpaper(prefs.getInt("wallpaper", 0));
        }
        return current;
    }

    public BitmapDrawable getBackground() {
        return getCurrentWallpaper();
    }

    public BitmapDrawable getBackgroundDrawable() { return getBackground(); }

    /** Chooses a wallpaper; it stays chosen and the screens showing one change to it. */
    public void setWallpaper(int index) {
        prefs.edit().putInt("wallpaper", index).commit();
        synchronized (this) {
            current = getWallpaper(index);
        }
        for (ThemeListener listener : listeners) {
            listener.onThemeChanged();
        }
    }
}
