// Stand-in for LitePal's org.litepal.crud.LitePalSupport: the base of stored models. It keeps no
// state of its own, so subclasses serialize with their own fields only.
package org.litepal.crud;

import org.litepal.Mapping;
import org.litepal.crud.async.SaveExecutor;

public class LitePalSupport {

    /** Inserts this model as a new row; its id field then holds the row id. */
    public boolean save() {
        return Mapping.insert(this);
    }

    /** Writes this model's fields into row id; returns the number of rows changed. */
    public int update(long id) {
        return Mapping.update(this, id);
    }

    /** Saves at once on the calling thread; listen() then hands the result to the callback. */
    public SaveExecutor saveAsync() {
        return new SaveExecutor(save());
    }
}
