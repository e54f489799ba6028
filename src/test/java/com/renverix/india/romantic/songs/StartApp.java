package com.renverix.india.romantic.songs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): the host's part. Robolectric creates the Application from the
 * manifest and launches the manifest's launcher activity, or the one the "activity" property
 * names, then this prints the screen's title and the text of each visible view, one per line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // a phone's height: Robolectric's default shows only three rows
public class StartApp {
	/** How long any audio source plays: the device's decoder is the host's part. */
	private static final int DURATION_MS = 180000;

	@Test
	public void start() throws Exception {
		AppHost.start(DURATION_MS);
		Application app = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		} else {
			if (!name.contains(".")) {
				name = app.getPackageName() + "." + name;
			}
			intent = new Intent().setClassName(app, name);
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		AppHost.run();

		CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
		System.out.println(title);
		print(activity.getWindow().getDecorView(), String.valueOf(title));
	}

	private static void print(View view, String title) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// The toolbar's title view shows the title printed above
			boolean isTitle = view.getParent() instanceof Toolbar && title.contentEquals(text);
			if (text.length() > 0 && !isTitle) {
				System.out.println(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), title);
			}
		}
	}
}
