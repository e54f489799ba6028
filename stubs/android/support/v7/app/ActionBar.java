package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar under the member names the app's build calls
 * (a(), b(boolean), c(), a(boolean), b(), a(CharSequence)), handed on to android.app.ActionBar.
 * The build folded the arguments of a(), c() and b() away; here they are the usual setup of a
 * screen with an Up arrow and a title.
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** setDisplayShowHomeEnabled(true) */
	public void a() {
		bar.setDisplayShowHomeEnabled(true);
	}

	/** setDisplayUseLogoEnabled */
	public void b(boolean useLogo) {
		bar.setDisplayUseLogoEnabled(useLogo);
	}

	/** setDisplayShowTitleEnabled(true) */
	public void c() {
		bar.setDisplayShowTitleEnabled(true);
	}

	/** setDisplayHomeAsUpEnabled */
	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** setHomeButtonEnabled(true) */
	public void b() {
		bar.setHomeButtonEnabled(true);
	}

	/** setTitle */
	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
