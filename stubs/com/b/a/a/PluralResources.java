// Stand-in for the PluralResources plural-strings helper: formats through Resources.getQuantityString.
package com.b.a.a;

import android.content.res.Resources;

public class PluralResources {
    private final Resources resources;

    public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity, Object... args) {
        return resources.getQuantityString(id, quantity, args);
    }
}
