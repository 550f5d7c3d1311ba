package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.NumberCheckUtils;

/**
 * 维度成员编码：按上级的编码规则给新下级编码，编码校验
 */
public class DimMemberNumberUtil {

    /**
     * 新下级成员的编码：上级已有的下级都按“上级编码 + 定长序号”编码时，取下一个序号；否则为 null（没有编码规则）。
     *
     * @param fromStore 下级从库中的成员行取（true），或从模型缓存取（false）
     */
    public static String getCodeNumber(IModelCacheHelper modelCacheHelper, String dimNumber, DynamicObject parent,
                                       boolean fromStore) {
        String parentNumber = parent.getString("number");
        List<String> childNumbers = new ArrayList<>(16);
        if (fromStore) {
            for (DynamicObject child : QueryServiceHelper.query(parent.getDynamicObjectType().getName(), "number",
                    new QFilter[]{new QFilter("parent", "=", parent.getPkValue())})) {
                childNumbers.add(child.getString("number"));
            }
        } else {
            Member member = modelCacheHelper.getMember(dimNumber, parentNumber);
            if (member != null) {
                member.getChildren().forEach(child -> childNumbers.add(child.getNumber()));
            }
        }
        if (childNumbers.isEmpty()) {
            return null;
        }
        Pattern seqPattern = Pattern.compile(Pattern.quote(parentNumber) + "(\\d+)");
        int width = -1;
        int max = 0;
        for (String number : childNumbers) {
            Matcher matcher = seqPattern.matcher(number);
            if (!matcher.matches() || (width >= 0 && width != matcher.group(1).length())) {
                return null;
            }
            width = matcher.group(1).length();
            max = Math.max(max, Integer.parseInt(matcher.group(1)));
        }
        String seq = String.valueOf(max + 1);
        return seq.length() > width ? null : parentNumber + String.format("%0" + width + "d", max + 1);
    }

    /** 编码不合规则时的提示，合规则时为 null */
    public static String doCheck(String number) {
        String tip = NumberCheckUtils.checkNumberRule(number);
        return tip.isEmpty() ? null : tip;
    }
}
