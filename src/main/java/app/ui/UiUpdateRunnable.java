package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * Posted to the UI thread. Kind 1 adds the view at the top of the ViewGroup, kind 2 sets the Bitmap
 * on the ImageView, kind 3 shows the message in a snackbar under the fragment's view.
 */
public final class UiUpdateRunnable implements Runnable {
	public final Object target;
	public final int kind;
	public final Object value;

	public UiUpdateRunnable(Object target, int kind, Object value) {
		this.target = target;
		this.kind = kind;
		this.value = value;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 1:
				((ViewGroup) target).addView((View) value, 0);
				return;
			case 2:
				((ImageView) target).setImageBitmap((Bitmap) value);
				return;
			case 3:
				Snackbar.make(((Fragment) target).requireView(), (String) value, Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
				return;
		}
	}
}
