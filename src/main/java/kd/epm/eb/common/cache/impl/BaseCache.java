package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * 模型缓存对象的公共部分：id、编码、名称。
 */
public abstract class BaseCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    protected BaseCache() {
    }

    protected BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseCache that = (BaseCache) o;
        return Objects.equals(id, that.id) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number;
    }
}
