package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.exception.KDBizException;

public class LambdaUtils {

    @FunctionalInterface
    public interface Run {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface Get<T> {
        T get() throws Exception;
    }

    /** Runs the block; a checked exception it throws is passed on unchecked. */
    public static void run(Run run) {
        try {
            run.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    public static <T> T get(Get<T> get) {
        try {
            return get.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    public static <T> T getTarget(Collection<T> coll, Predicate<T> predicate) {
        if (coll == null) {
            return null;
        }
        for (T item : coll) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T> T getTarget(T[] array, Predicate<T> predicate) {
        if (array == null) {
            return null;
        }
        for (T item : array) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T> Integer getTargetIndexInteger(List<T> list, Predicate<T> predicate) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return null;
    }

    /** Left: the items the predicate matches; right: the others. */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> coll, Predicate<T> predicate) {
        List<T> matched = new ArrayList<>(16);
        List<T> notMatched = new ArrayList<>(16);
        if (coll != null) {
            for (T item : coll) {
                if (predicate.test(item)) {
                    matched.add(item);
                } else {
                    notMatched.add(item);
                }
            }
        }
        return Pair.of(matched, notMatched);
    }

    /** A filter that lets through the first item of each key. */
    public static <T> Predicate<T> distinct(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return item -> seen.add(keyExtractor.apply(item));
    }

    /** Each item with its index in the list. */
    public static <T> List<TargetPojo<T>> getTargetPojoList(List<T> list) {
        List<TargetPojo<T>> result = new ArrayList<>(list == null ? 0 : list.size());
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                result.add(new TargetPojo<>(i, list.get(i)));
            }
        }
        return result;
    }

    public static class TargetPojo<T> {
        private final Integer indexInteger;
        private final T target;

        public TargetPojo(Integer indexInteger, T target) {
            this.indexInteger = indexInteger;
            this.target = target;
        }

        public Integer getIndexInteger() {
            return indexInteger;
        }

        public T getTarget() {
            return target;
        }
    }
}
