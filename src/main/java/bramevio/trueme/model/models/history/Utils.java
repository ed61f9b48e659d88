/*
 * Holds a package-private constructor that takes a row view and its holder but does nothing with
 * them.
 */
package bramevio.trueme.model.models.history;

import android.view.View;

import holder.LogItemViewHolder;

public class Utils {
    Utils(View convertView, LogItemViewHolder tag) {
    }
}
