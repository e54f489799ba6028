package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog and its Builder under the names the app's build
 * calls (android.support.v7.app.c and c.a), handed on to android.app.AlertDialog. The build's
 * one-argument button setters carry no label; here the buttons say OK and Cancel.
 */
public class c extends AlertDialog {

	c(Context context) {
		super(context);
	}

	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			this.context = context;
		}

		/** setMessage */
		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		/** The positive button */
		public a a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		/** The negative button */
		public a b(DialogInterface.OnClickListener listener) {
			negativeListener = listener;
			return this;
		}

		/** setOnCancelListener */
		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/**
		 * setCancelable(true), as the cancel listener that follows it expects. A dialog is
		 * cancelable from the start, so nothing is left to set.
		 */
		public a a() {
			return this;
		}

		/** setView */
		public a a(View view) {
			this.view = view;
			return this;
		}

		/** create */
		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
			}
			if (negativeListener != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
