/*
 * Shows the app's icon, label and version name, and opens the changelog dialog on a button tap.
 * The icon and label come from the installed package's ApplicationInfo. The version comes from
 * PackageInfo. The Up icon goes back to Main instead of stacking a new copy of it.
 */
package cz.renlebex.apps.fdb;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import cz.renlebex.apps.fdb.utils.ChangeLogDialog;

/**
 * App name, version and a short description, with a button that opens the changelog. Opened by
 * Main's home icon and its About menu item.
 */
public class About extends FdbActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ApplicationInfo app = getApplicationInfo();
		((ImageView) findViewById(R.id.about_icon)).setImageDrawable(app.loadIcon(getPackageManager()));
		((TextView) findViewById(R.id.about_name)).setText(app.loadLabel(getPackageManager()));
		// The package looked up is this app's own; if the lookup throws, the version line keeps
		// whatever text the layout gives it.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		findViewById(R.id.about_changelog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every tap, so each one starts from a fresh state.
				new ChangeLogDialog(About.this).show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, Main.class);
			// CLEAR_TOP brings back the Main already in the task and closes every activity above
			// it, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
