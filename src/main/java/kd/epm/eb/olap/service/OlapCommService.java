package kd.epm.eb.olap.service;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 多维库的公共服务
 */
public class OlapCommService {

    private static final Log log = LogFactory.getLog(OlapCommService.class);

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询请求中各维度成员组合上的数据（上级成员为汇总值），只返回有数据的单元格
     */
    public List<BGCell> queryList(QueryRequest request) {
        List<BGCell> cells = ShrekOlapServiceHelper.queryData(request.getModelId(), request.getDatasetId(),
                request.getDimMembers());
        log.info("olap queryList model=" + request.getModelId() + ", dataset=" + request.getDatasetId() + ": " + cells.size());
        return cells;
    }
}
