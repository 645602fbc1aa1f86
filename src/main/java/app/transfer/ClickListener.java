/*
 * Turns a view click into an action chosen by kind. Kind 0 opens a system chooser where the user
 * can pick one or more files of any type, and the result goes back to the activity under the
 * upload request code.
 */
package app.transfer;

import android.content.Intent;
import android.view.View;

import com.ixrotia.MainActivity;

public final class ClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            // target must be a MainActivity here or the cast throws; any other kind does nothing.
            case 0:
                ((MainActivity) target).startActivityForResult(Intent.createChooser(new Intent()
                        .setType("*/*")
                        .setAction(Intent.ACTION_GET_CONTENT)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                        "Select a file"),
                        MainActivity.REQUEST_UPLOAD);
                return;
        }
    }
}
