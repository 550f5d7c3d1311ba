package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class LockUtils {

    private static final long WAIT_MILLIS = 3000L;

    /** Runs the block holding the lock of the key; when another holds it, tells the user to try later. */
    public static void lock(String key, LambdaUtils.Run run) {
        DLock lock = DLock.create(key);
        if (!lock.tryLock(WAIT_MILLIS)) {
            throw new KDBizException(ResManager.loadKDString("其他用户正在操作，请稍后再试。", "LockUtils_0", "epm-eb-formplugin"));
        }
        try {
            LambdaUtils.run(run);
        } finally {
            lock.unlock();
        }
    }
}
