// Stand-in for the platform's data mutex (the lock a bill holds while it is being modified): a release is printed.
package kd.bos.form.operate;

import standin.Transcript;

public final class MutexHelper {
    private MutexHelper() {
    }

    public static boolean release(String entityKey, String operationKey, String objectId) {
        Transcript.add("mutex released: " + entityKey + " " + operationKey + " #" + objectId);
        return true;
    }

    /** Releases the lock the view's bill holds while it is being modified. */
    public static void release(kd.bos.form.IFormView view) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        Transcript.add("mutex released: " + view.getEntityId() + " modify #" + pk);
    }
}
