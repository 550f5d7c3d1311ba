// Stand-in for the Cosmic platform's kd.bos.permission.api.HasPermDimObjResult: the dimension objects (orgs, models...)
// a user may work on, or "all of them".
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {

    private final boolean allDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
