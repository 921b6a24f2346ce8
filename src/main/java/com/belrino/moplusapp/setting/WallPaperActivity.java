/*
 * Lets the user pick one of eight bundled wallpapers from a grid, preview it full size, and apply
 * it. Tapping a grid cell shows the preview layer and loads that wallpaper from ThemeManager into
 * the preview ImageView. The set button logs the choice, stores it through ThemeManager and
 * returns to MainActivity. selectedIndex and the preview ImageView's current drawable are state
 * shared by the grid listener, hidePreview and the set button. The header back button and the back
 * key both go through hidePreview, which closes an open preview first and exits only when no
 * preview is showing.
 */
package com.belrino.moplusapp.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.common.ThemeManager;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.ui.MainActivity;

import java.util.HashMap;

public class WallPaperActivity extends BaseActivity {

    private View previewLayout;
    private ImageView wallpaperView;
    private ImageView setWallpaperButton;
    private GridView gridView;
    /**
     * -1 means nothing is previewed; otherwise it holds the last tapped grid position, which is
     * also the index sent to ThemeManager.setWallpaper.
     */
    private int selectedIndex = -1;

    /**
     * The order here sets grid positions, and each position is the index passed to
     * ThemeManager.getWallpaper when that cell is tapped.
     */
    private static int[] wallpaperIds = {
        R.drawable.bt_wallpaper_1,
        R.drawable.bt_wallpaper_2,
        R.drawable.bt_wallpaper_3,
        R.drawable.bt_wallpaper_4,
        R.drawable.bt_wallpaper_5,
        R.drawable.bt_wallpaper_6,
        R.drawable.bt_wallpaper_7,
        R.drawable.bt_wallpaper_8,
    };

    /**
     * Items are the drawable resource ids from wallpaperIds, and item ids are simply the
     * positions.
     */
    private class WallPaperAdapter extends BaseAdapter {

        private Context mContext;

        public WallPaperAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return wallpaperIds.length;
        }

        @Override
        public Object getItem(int position) {
            return wallpaperIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.wallpaper_item, null);
                ImageView iv = (ImageView) view.findViewById(R.id.iv_wallpaper);
                // The tag keeps the thumbnail ImageView, so a recycled row reaches it through
                // getTag without another findViewById.
                view.setTag(iv);
            } else {
                view = convertView;
            }

            ImageView wallpaper = (ImageView) view.getTag();
            // The thumbnail is drawn as the view's background from the resource id, not through
            // ThemeManager.
            wallpaper.setBackgroundResource(wallpaperIds[position]);

            return view;
        }

    }

    /**
     * With the preview open, this closes it, clears the preview drawable and resets selectedIndex;
     * a second back then exits the screen.
     */
    private void hidePreview() {
        if (previewLayout.getVisibility() == View.VISIBLE) {
            previewLayout.setVisibility(View.INVISIBLE);
            BitmapDrawable preDrawable = (BitmapDrawable) wallpaperView.getDrawable();
            wallpaperView.setImageDrawable(null);
            selectedIndex = -1;
            // The preview bitmap is recycled only when it is not ThemeManager's current wallpaper,
            // because a recycled bitmap can no longer be drawn wherever that wallpaper is still
            // shown.
            if (preDrawable != null && preDrawable != ThemeManager.getInstance().getCurrentWallpaper()) {
                preDrawable.getBitmap().recycle();
                preDrawable.setCallback(null);
                System.gc();
            }
        } else {
            ActivityExitHelper.exit(this);
        }
    }

    private void initViews() {
        wallpaperView = (ImageView) findViewById(R.id.iv_wallpaper);
        previewLayout = findViewById(R.id.rl_wallpaper);
        setWallpaperButton = (ImageView) findViewById(R.id.iv_set_wallpaper);
        // This activity's onClick override handles both this button and the header back button.
        setWallpaperButton.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.gv_select_wallpaper);
        gridView.setAdapter(new WallPaperAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The preview is shown even when the same cell is tapped again; the early return
                // then keeps the already loaded drawable.
                previewLayout.setVisibility(View.VISIBLE);
                if (position == selectedIndex) {
                    return;
                }

                BitmapDrawable newDrawable = ThemeManager.getInstance().getWallpaper(position);
                BitmapDrawable preDrawable = (BitmapDrawable) wallpaperView.getDrawable();
                // The new drawable is attached before the old one is freed, so the view never
                // points at a recycled bitmap.
                wallpaperView.setImageDrawable(newDrawable);

                // The old preview is recycled unless it is the same object as the new one or is
                // the wallpaper in use. For example, tapping cell 2 and then cell 5 frees
                // wallpaper 2's bitmap unless 2 is the current wallpaper.
                if (preDrawable != null && preDrawable != newDrawable && preDrawable != ThemeManager.getInstance().getCurrentWallpaper()) {
                    preDrawable.getBitmap().recycle();
                    preDrawable.setCallback(null);
                    System.gc();
                }
                selectedIndex = position;
            }
        });

        findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tv_public_header_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.setting_wallpaper);
        findViewById(R.id.iv_public_header_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_public_header_back) {
            hidePreview();
        } else if (id == R.id.iv_set_wallpaper) {
            //report wallpaper changed
            HashMap<String, String> infoMap = new HashMap<String, String>();
            // The index is logged as a string, e.g. selectedIndex 3 becomes "3".
            infoMap.put("Wallpaper", String.valueOf(selectedIndex));
            Analytics.logEvent("Settings_Wallpaper_Changed", infoMap);

            ThemeManager.getInstance().setWallpaper(selectedIndex);
            Intent intent = new Intent(WallPaperActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
            // hands it the intent instead of creating a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_wallpaper);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Only a complete, tracked and uncancelled back press goes to hidePreview, which then
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.isTracking() && !event.isCanceled()) {

            hidePreview();
            consumed = true;
        }

       if (!consumed) {
            // Every other key keeps the default handling.
            return super.onKeyUp(keyCode, event);
        } else {
            return true;
        }
    }

}
