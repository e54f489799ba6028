/*
 * Writes a playlist item to a Parcel and reads it back, checking that the copy matches the
 * original and keeps its artist and description. It also checks that an empty item or null matches
 * no real item.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
	@Test
	public void parcelledItemMatchesAndEmptyMatchesNothing() {
		AudioItem item = PlaylistTest.build955().getItem(1);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Reading starts from the position left after writing, so the parcel is rewound first.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(copy.matches(item));
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("Artist", copy.artist);
		assertEquals(item.description, copy.description);

		assertFalse(AudioItem.empty().matches(item));
		assertFalse(item.matches(AudioItem.empty()));
		assertFalse(AudioItem.areSame(null, item));
		assertFalse(AudioItem.areSame(item, null));
	}
}
