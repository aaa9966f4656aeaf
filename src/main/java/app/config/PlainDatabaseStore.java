package app.config;

import android.content.Context;

public class PlainDatabaseStore extends ConfigAdapter {

    public PlainDatabaseStore(Context context) {
        super(context, "prefs");
    }

    @Override
    public boolean isAccessible() {
        return true;
    }
}
