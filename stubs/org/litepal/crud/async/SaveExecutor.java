// Stand-in for LitePal's org.litepal.crud.async.SaveExecutor: carries the result of saveAsync().
package org.litepal.crud.async;

import org.litepal.crud.callback.SaveCallback;

public class SaveExecutor {
    private final boolean success;

    public SaveExecutor(boolean success) {
        this.success = success;
    }

    public void listen(SaveCallback callback) {
        callback.onFinish(success);
    }
}
