package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each screen starts and shows its tracks' titles, as a user opens it; its menu leads to the other
 * screens and to About.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class ScreenStartTest {

	@Before
	public void host() {
		AppHost.start(180000);
	}

	private static Activity start(Class<? extends Activity> screen) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		AppHost.run();
		return activity;
	}

	private static List<String> rowTitles(Activity activity) {
		List<String> titles = new ArrayList<>();
		collect(activity.findViewById(R.id.recycler), titles);
		return titles;
	}

	private static void collect(View view, List<String> titles) {
		if (view.getId() == R.id.row_title && view.isShown()) {
			titles.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), titles);
			}
		}
	}

	// The list names a bundled M3U list, which the manager expands in place.
	@Test
	public void audio572939ShowsItsExpandedList() {
		assertEquals(Arrays.asList("Morning Song", "Evening Song", "Moonlight Song", "Starlight Song"),
				rowTitles(start(Audio572939.class)));
	}

	@Test
	public void audio572955ShowsItsList() {
		assertEquals(Arrays.asList("Sunrise Song", "Sunset Song", "Love Radio", "Lotus Song"), rowTitles(start(Audio572955.class)));
	}

	// A stored copy younger than a day is shown as it is, so the remote M3U list isn't fetched.
	@Test
	public void audio572989ShowsItsStoredList() throws Exception {
		Playlist stored = new Playlist.PlaylistExpander("Audio572989/playlist_1012891_800077_572989", "Songs")
				.addTracks(new String[] {"track_1.wav", "http://localhost:8000/rain.wav"},
						new String[] {"Spring Song", "Rain Song"}, new String[] {"", ""}, new String[] {"asset", "url"})
				.build();
		new Playlist.PlaylistLoader(stored).save(RuntimeEnvironment.getApplication(), "Audio572989_playlist.json");
		assertEquals(Arrays.asList("Spring Song", "Rain Song"), rowTitles(start(Audio572989.class)));
	}

	@Test
	public void menuLeadsToTheOtherScreensAndAbout() {
		Activity activity = start(Audio572955.class);
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		Map<String, MenuItem> items = new HashMap<>();
		for (int i = 0; i < menu.size(); i++) {
			items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
		}
		assertFalse(items.containsKey("Love Ballads"));
		String[][] choices = {{"Evergreen Melodies", Audio572989.class.getName()},
				{"Romantic Hits", Audio572939.class.getName()}, {"About", AndromoAboutActivity.class.getName()}};
		for (String[] choice : choices) {
			activity.onOptionsItemSelected(items.get(choice[0]));
			assertEquals(choice[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
