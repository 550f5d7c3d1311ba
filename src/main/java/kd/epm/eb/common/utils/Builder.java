package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 通用构建器：由构造方法创建对象，依次调用各 setter 后返回
 */
public class Builder<T> {

    private final Supplier<T> instantiator;
    private final List<Consumer<T>> setters = new ArrayList<>();

    private Builder(Supplier<T> instantiator) {
        this.instantiator = instantiator;
    }

    public static <T> Builder<T> of(Supplier<T> instantiator) {
        return new Builder<>(instantiator);
    }

    public <V> Builder<T> with(BiConsumer<T, V> setter, V value) {
        setters.add(t -> setter.accept(t, value));
        return this;
    }

    public T build() {
        T value = instantiator.get();
        setters.forEach(setter -> setter.accept(value));
        return value;
    }
}
