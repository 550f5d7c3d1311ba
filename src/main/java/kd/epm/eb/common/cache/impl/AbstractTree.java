package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 成员树（维度的基准成员树、视图的成员树）：按 id、编码查找成员。
 */
public abstract class AbstractTree extends BaseCache {

    private static final long serialVersionUID = 1L;

    private final Map<Long, Member> membersById = new LinkedHashMap<>(64);
    private final Map<String, Member> membersByNumber = new LinkedHashMap<>(64);
    private final List<Member> roots = new ArrayList<>(2);

    protected AbstractTree() {
    }

    protected AbstractTree(Long id, String number, String name) {
        super(id, number, name);
    }

    void addMember(Member member) {
        if (member.getId() != null) {
            membersById.put(member.getId(), member);
        }
        if (member.getNumber() != null) {
            membersByNumber.putIfAbsent(member.getNumber(), member);
        }
    }

    void addRoot(Member member) {
        roots.add(member);
    }

    public boolean isEmpty() {
        return membersById.isEmpty();
    }

    public List<Member> getRoots() {
        return roots;
    }

    public Member getMember(Long id) {
        return id == null ? null : membersById.get(id);
    }

    public Member getMember(String number) {
        return number == null ? null : membersByNumber.get(number);
    }

    public List<Member> getAllMembers() {
        return new ArrayList<>(membersById.values());
    }
}
