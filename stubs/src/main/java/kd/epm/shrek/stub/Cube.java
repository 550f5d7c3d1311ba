// Stands in for the Shrek OLAP cube server: one cube. It has an ordered list of dimensions, each with its members and
// their parents, and holds values on leaf-member combinations (a value for every dimension). A query names members per
// dimension and gets a cell for each combination holding data: a parent member sums the numeric values of its
// descendants, and dimensions left out of the query are summed over. put writes the value of one leaf combination.
package kd.epm.shrek.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Cube {

    private final String modelNumber;
    private final String number;
    private final List<String> dimensions = new ArrayList<>();
    /** dimension -> member -> parent member (null for a root) */
    private final Map<String, Map<String, String>> parents = new HashMap<>();
    /** members in dimension order -> value */
    private final Map<List<String>, Object> cells = new LinkedHashMap<>();
    /** the cube's settings (metadata) by key */
    private final Map<String, String> metadata = new HashMap<>();

    Cube(String modelNumber, String number) {
        this.modelNumber = modelNumber;
        this.number = number;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getNumber() {
        return number;
    }

    public synchronized String getMetadata(String key) {
        return metadata.get(key);
    }

    public synchronized void setMetadata(String key, String value) {
        metadata.put(key, value);
    }

    public synchronized List<String> getDimensions() {
        return new ArrayList<>(dimensions);
    }

    /**
     * Gives a dimension its members (member -> parent, null for a root), replacing those it had; values on members
     * that are gone are dropped. A dimension the cube lacks is added: values already stored go to defaultMember, or
     * are dropped when there is none.
     */
    public synchronized void setDimension(String dimension, Map<String, String> memberParents, String defaultMember) {
        parents.put(dimension, new HashMap<>(memberParents));
        int index = dimensions.indexOf(dimension);
        if (index < 0) {
            dimensions.add(dimension);
            Map<List<String>, Object> old = new LinkedHashMap<>(cells);
            cells.clear();
            if (defaultMember != null) {
                for (Map.Entry<List<String>, Object> cell : old.entrySet()) {
                    List<String> key = new ArrayList<>(cell.getKey());
                    key.add(defaultMember);
                    cells.put(key, cell.getValue());
                }
            }
            return;
        }
        if (memberParents.isEmpty()) {
            return;
        }
        cells.keySet().removeIf(key -> !memberParents.containsKey(key.get(index)));
    }

    /** Adds or moves members of a dimension (member -> parent) and keeps the others. */
    public synchronized void putMembers(String dimension, Map<String, String> memberParents) {
        if (!dimensions.contains(dimension)) {
            throw new IllegalArgumentException("cube " + number + " has no dimension " + dimension);
        }
        parents.computeIfAbsent(dimension, k -> new HashMap<>()).putAll(memberParents);
    }

    /** Removes a dimension; values that then fall on the same members are summed. */
    public synchronized void removeDimension(String dimension) {
        int index = dimensions.indexOf(dimension);
        if (index < 0) {
            return;
        }
        dimensions.remove(index);
        parents.remove(dimension);
        Map<List<String>, Object> old = new LinkedHashMap<>(cells);
        cells.clear();
        for (Map.Entry<List<String>, Object> cell : old.entrySet()) {
            List<String> key = new ArrayList<>(cell.getKey());
            key.remove(index);
            cells.put(key, add(cells.get(key), cell.getValue()));
        }
    }

    /**
     * The cells for every combination of the given members (dimension -> members) that holds data, with their member
     * per given dimension. A member stands for itself and its descendants.
     */
    public synchronized List<Cell> query(Map<String, ? extends Collection<String>> members) {
        List<String> queried = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        for (String dimension : members.keySet()) {
            int index = dimensions.indexOf(dimension);
            if (index < 0) {
                return new ArrayList<>(0);
            }
            queried.add(dimension);
            indexes.add(index);
        }
        Map<List<String>, Object> sums = new LinkedHashMap<>();
        Map<List<String>, Integer> counts = new HashMap<>();
        for (Map.Entry<List<String>, Object> cell : cells.entrySet()) {
            List<List<String>> hits = new ArrayList<>(queried.size());
            for (int i = 0; i < queried.size(); i++) {
                String dimension = queried.get(i);
                List<String> matched = matching(dimension, cell.getKey().get(indexes.get(i)), members.get(dimension));
                if (matched.isEmpty()) {
                    hits = null;
                    break;
                }
                hits.add(matched);
            }
            if (hits == null) {
                continue;
            }
            for (List<String> combination : combinations(hits)) {
                sums.put(combination, add(sums.get(combination), cell.getValue()));
                counts.merge(combination, 1, Integer::sum);
            }
        }
        List<Cell> result = new ArrayList<>(sums.size());
        for (Map.Entry<List<String>, Object> sum : sums.entrySet()) {
            Object value = sum.getValue();
            if (counts.get(sum.getKey()) > 1 && !(value instanceof BigDecimal)) {
                continue;
            }
            Map<String, String> cellMembers = new LinkedHashMap<>();
            for (int i = 0; i < queried.size(); i++) {
                cellMembers.put(queried.get(i), sum.getKey().get(i));
            }
            result.add(new Cell(cellMembers, value));
        }
        return result;
    }

    /** Writes the value of one combination (a member for every dimension of the cube); null removes it. */
    public synchronized void put(Map<String, String> members, Object value) {
        List<String> key = new ArrayList<>(dimensions.size());
        for (String dimension : dimensions) {
            String member = members.get(dimension);
            if (member == null) {
                throw new IllegalArgumentException("cube " + number + ": no member of dimension " + dimension + " in " + members);
            }
            key.add(member);
        }
        if (value == null) {
            cells.remove(key);
        } else {
            cells.put(key, value);
        }
    }

    /**
     * Deletes the values inside a range (dimension -> members, each standing for itself and its descendants);
     * dimensions left out are not restricted. Returns how many values were deleted.
     */
    public synchronized int delete(Map<String, ? extends Collection<String>> range) {
        List<Integer> indexes = new ArrayList<>();
        List<String> restricted = new ArrayList<>();
        for (String dimension : range.keySet()) {
            int index = dimensions.indexOf(dimension);
            if (index < 0) {
                return 0;
            }
            restricted.add(dimension);
            indexes.add(index);
        }
        int deleted = 0;
        Iterator<List<String>> it = cells.keySet().iterator();
        while (it.hasNext()) {
            List<String> key = it.next();
            boolean inside = true;
            for (int i = 0; i < restricted.size() && inside; i++) {
                inside = !matching(restricted.get(i), key.get(indexes.get(i)), range.get(restricted.get(i))).isEmpty();
            }
            if (inside) {
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    /** The given members that are the stored member or one of its ancestors. */
    private List<String> matching(String dimension, String storedMember, Collection<String> wanted) {
        if (wanted == null) {
            return new ArrayList<>(0);
        }
        Set<String> ancestors = ancestorsOrSelf(dimension, storedMember);
        List<String> matched = new ArrayList<>(2);
        for (String member : wanted) {
            if (ancestors.contains(member) && !matched.contains(member)) {
                matched.add(member);
            }
        }
        return matched;
    }

    private Set<String> ancestorsOrSelf(String dimension, String member) {
        Map<String, String> dimParents = parents.getOrDefault(dimension, Collections.<String, String>emptyMap());
        Set<String> result = new HashSet<>();
        String current = member;
        while (current != null && result.add(current)) {
            current = dimParents.get(current);
        }
        return result;
    }

    private static List<List<String>> combinations(List<List<String>> hits) {
        List<List<String>> result = new ArrayList<>();
        result.add(new ArrayList<String>());
        for (List<String> options : hits) {
            List<List<String>> next = new ArrayList<>(result.size() * options.size());
            for (List<String> prefix : result) {
                for (String option : options) {
                    List<String> combination = new ArrayList<>(prefix);
                    combination.add(option);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }

    /** Sum of two values; a value that is no number counts as nothing. */
    private static Object add(Object a, Object b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x == null) {
            return y;
        }
        return y == null ? x : x.add(y);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
