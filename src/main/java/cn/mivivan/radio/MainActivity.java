package cn.mivivan.radio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/** The launcher activity: checks for updates each time it resumes, and on demand from its one menu item. */
public final class MainActivity extends Activity {
    private AppUpdates updates;

    @Override protected void onCreate(Bundle state) { super.onCreate(state); updates = new AppUpdates(this, getString(R.string.update_origin)); }
    @Override protected void onResume() { super.onResume(); updates.check(); }
    @Override public boolean onCreateOptionsMenu(Menu menu) { menu.add("检查更新"); return true; }
    @Override public boolean onOptionsItemSelected(MenuItem item) { updates.check(true); return true; }
}
