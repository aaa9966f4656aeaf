/*
 * Re-exports two view ids from the app's generated R class as constants.
 */
package app.resources2;

import com.ralrerix.android.R;

public final class ResourceIds {

   public static final int ICON_PRIMARY = R.id.icon_primary;
   public static final int ICON_SECONDARY = R.id.icon_secondary;
}
