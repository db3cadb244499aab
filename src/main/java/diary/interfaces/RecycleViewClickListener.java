/*
 * Callbacks for taps and long presses on a list item at a position.
 */
package diary.interfaces;

import android.view.View;

public interface RecycleViewClickListener {
    void onClick(View v, int position);

    void onLongClick(View v, int position);
}
