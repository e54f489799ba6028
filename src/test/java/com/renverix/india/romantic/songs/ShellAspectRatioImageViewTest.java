/*
 * Measures AspectRatioImageView built from attribute sets. A 200x100 drawable in an exact 300x300
 * space shows how the adjust flag picks which side is kept and which is scaled to the drawable's
 * 2:1 ratio. The second test places the view with a targetViewId that no ancestor carries and
 * expects sizing from the view's own space.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellAspectRatioImageViewTest {

	/** Measures a 200x100 drawable in a 300x300 space with the given adjust flags. */
	private static String measure(String adjust) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesItselfToTheDrawableRatioForEachFlag() {
		// width keeps 300 and sets the height to 300 * 100 / 200 = 150.
		assertEquals("300x150", measure("width"));
		// height keeps 300 and widens to 300 * 200 / 100 = 600, past the exact 300 spec.
		assertEquals("600x300", measure("height"));
		// Both flags together give the same result as width alone.
		assertEquals("300x150", measure("width|height"));
	}

	@Test
	public void aTargetIdThatNoAncestorCarriesLeavesTheSpaceAsItIs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width").addAttribute(R.attr.targetViewId, "@id/seekbar")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		activity.setContentView(view);
		// Idling runs the layout pass so the content view has its width. Half that width is also
		// what the drawable's 2:1 ratio gives for adjust width, so the test expects the same as
		// with no target.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.findViewById(android.R.id.content).getWidth() / 2, view.getMeasuredHeight());
	}
}
