package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 多维库计算模板：计算请求中的规则并保存，按需返回变动的单元格
 */
public class CalcBizTemplate {

    private boolean calcOneRule;
    private boolean returnChangeData;
    private OlapWriteOption writeOption;

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    public void setCalcOneRule(boolean calcOneRule) {
        this.calcOneRule = calcOneRule;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public void setWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        List<BGCell> changed = OlapCommService.getInstance().calcAndSave(request);
        return returnChangeData ? changed : new ArrayList<>(0);
    }
}
