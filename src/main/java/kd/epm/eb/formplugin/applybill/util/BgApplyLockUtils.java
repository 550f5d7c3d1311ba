/*
 * Records which user is editing a budget approval bill, using cache entries keyed by approval id,
 * and runs work on a key under a distributed lock. Entries are written as "userId_userIP_userName"
 * for two hours. The reader and the busy-message method split that string on underscores, so they
 * rely on that layout. All lock overloads route into the one taking a wait time, which falls back
 * to a default.
 */
package kd.epm.eb.formplugin.applybill.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class BgApplyLockUtils {


    /**
     * The logger is registered under LockUtils, so its entries appear under that class name.
     */
    private static final Log log = LogFactory.getLog(LockUtils.class);

    /**
     * 获取锁阻塞等待的最大时间
     */
    public static final long MAX_TRY_LOCK_TIME_LONG = 1 * 30 * 1000;

    /**
     * 互斥缓存时间(预算审批单专用)
     */
    public static final int MAX_MUTEX_TIME_INT = 2;

    /**
     * 缓存预算审批单互斥对象
     */
    public static List<BgApplyMutexPojo> setMutuallyExclusiveObject(List<BgApplyMutexPojo> bgApplyMutexPojoList) {

        // Empty input returns null rather than the empty list, so callers must check for null.
        if (bgApplyMutexPojoList.isEmpty()) {
            return null;
        }

        for (BgApplyMutexPojo bgApplyMutexPojo : bgApplyMutexPojoList) {
            Cache.get().set(bgApplyMutexPojo.getApprovalId(), (bgApplyMutexPojo.getUserId() +
                    "_" + bgApplyMutexPojo.getUserIP() +
                    "_" + bgApplyMutexPojo.getUserName()), MAX_MUTEX_TIME_INT, TimeUnit.HOURS);
        }
        return bgApplyMutexPojoList;
    }


    /**
     * 获取预算审批单互斥对象
     */
    public static List<BgApplyMutexPojo> getMutuallyExclusiveObject(List<String> keyStringList) {

        if (keyStringList == null || keyStringList.isEmpty()) {
            return Collections.emptyList();
        }

        return keyStringList.stream().filter(key -> Cache.get().get(key) != null).map(key -> {
            String value = Cache.get().get(key);
            String[] split = value.split("_");
            BgApplyMutexPojo bgApplyMutexPojo = new BgApplyMutexPojo();
            bgApplyMutexPojo.setApprovalId(key);
            bgApplyMutexPojo.setUserId(split[0]);
            bgApplyMutexPojo.setUserIP(split[1]);
            bgApplyMutexPojo.setUserName(split[2]);
            return bgApplyMutexPojo;
        }).collect(Collectors.toList());
    }

    /**
     * 清除互斥性
     */
    public static void removeMutuallyExclusiveObject(List<String> keyStringList) {
        if (keyStringList == null || keyStringList.isEmpty()) {
            return;
        }
        for (String key : keyStringList) {
            // Only keys that still have an entry are removed; absent keys are skipped.
            if (Cache.get().get(key) != null) {
                Cache.get().remove(key);
            }
        }
    }


    /**
     * 获取一个锁上锁并执行定义的方法。
     * 当获得锁时执行supplier, 完成后释放锁；
     * 在指定时间内尝试无法获得锁， 抛出自定义异常；
     * 获取锁时发生异常， 抛出一个异常。
     *
     * @param keyString     锁的唯一标识符
     * @param supplier      获得锁时执行的自定义方法
     * @param maxWaitTimeLong 尝试获得锁的最长等待时间
     */
    public static <T> T lock(String keyString, Long maxWaitTimeLong, Supplier<T> supplier) {
        DLock lock = DLock.create(keyString);
        try {
            // A null or non-positive wait is replaced by MAX_TRY_LOCK_TIME_LONG, so 0 becomes
            // 30000.
            if (maxWaitTimeLong == null || maxWaitTimeLong <= 0) {
                maxWaitTimeLong = MAX_TRY_LOCK_TIME_LONG;
            }
            if (!lock.tryLock(maxWaitTimeLong)) {
                throw new KDBizException(ResManager.loadKDString("获取分布式锁失败,请稍后重试。", "BgApplyLockUtils_1", "epm-eb-formplugin", new Object[0]));
            }
            return supplier.get();
        } finally {
            // Unlock runs on every exit path: after the supplier returns, when it throws, and when
            // tryLock fails.
            lock.unlock();
        }
    }

    /**
     * 获取一个锁上锁并执行定义的方法。
     * 当获得锁时执行supplier, 完成后释放锁；
     * 在指定时间内尝试无法获得锁， 抛出自定义异常；
     * 获取锁时发生异常， 抛出一个异常。
     *
     * @param keyString 锁的唯一标识符
     * @param supplier  获得锁时执行的自定义方法
     */
    public static <T> T lock(String keyString, Supplier<T> supplier) {
        return lock(keyString, null, supplier);
    }

    /**
     * 获取一个锁上锁并执行用户定义的方法。
     * 当获得锁时执行runnable, 完成后释放锁；
     * 在指定时间内尝试无法获得锁， 抛出自定义异常；
     * 获取锁时发生异常， 抛出一个异常。
     *
     * @param keyString 锁的唯一标识符
     * @param runnable  获得锁时执行的自定义方法
     */
    public static void lock(String keyString, Runnable runnable) {
        // Wraps the Runnable as a Supplier returning null, so it gets the same wait default and
        // unlock handling.
        lock(keyString, null, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 返回单据正在被其他用户编辑的提示信息，无占用时返回null
     */
    public static String returnVerificationInformation(List<String> keyStringList) {

        if (keyStringList == null || keyStringList.isEmpty()) {
            return null;
        }

        // Returns on the first key that has an entry, so only one user is named even when several
        // bills are claimed. The name is the third underscore-separated field.
        for (String key : keyStringList) {
            String value = Cache.get().get(key);
            if (value != null) {
                String userName = value.split("_")[2];
                return ResManager.loadResFormat("当前单据正在被用户%1编辑", "RuleManagePlugin3_61", "epm-eb-formplugin", new Object[]{userName});
            }
        }
        return null;
    }

}
