package kd.epm.eb.business.centralizedcontrol.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

/**
 * 归口管控方案（eb_centralized_entity）引出：每个组织范围一行；预算控制体系另列业务模型的控制维度（页面缓存 controlparam）
 */
public class CentralizedFileServiceImpl implements CentralizedFileService {

    private static final CentralizedFileServiceImpl INSTANCE = new CentralizedFileServiceImpl();

    public static CentralizedFileServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, Long modelId) {
        String cached = pageCache.get("controlparam");
        Map<String, BgmdControlParam> controlParams = cached == null ? Collections.emptyMap()
                : (Map<String, BgmdControlParam>) SerializationUtils.deSerializeFromBase64(cached);
        BgExcelWriter writer = BgExcelWriter.getInstance();
        writer.setStarPosition(0, 0);
        writer.createRow(Arrays.asList(ResManager.loadKDString("编码", "CentralizedFileServiceImpl_0", "epm-eb-business"),
                ResManager.loadKDString("名称", "CentralizedFileServiceImpl_1", "epm-eb-business"),
                ResManager.loadKDString("业务模型", "CentralizedFileServiceImpl_2", "epm-eb-business"),
                ResManager.loadKDString("归口维度", "CentralizedFileServiceImpl_3", "epm-eb-business"),
                ResManager.loadKDString("启用", "CentralizedFileServiceImpl_4", "epm-eb-business"),
                ResManager.loadKDString("组织", "CentralizedFileServiceImpl_5", "epm-eb-business"),
                ResManager.loadKDString("组织范围", "CentralizedFileServiceImpl_6", "epm-eb-business"),
                ResManager.loadKDString("维度范围", "CentralizedFileServiceImpl_7", "epm-eb-business"),
                ResManager.loadKDString("控制维度", "CentralizedFileServiceImpl_8", "epm-eb-business")));
        for (DynamicObject scheme : BusinessDataServiceHelper.load("eb_centralized_entity",
                "number,name,bussmodel,dimension,status,orgrange", new QFilter("id", "in", ids).toArray())) {
            String biz = scheme.getString("bussmodel.number");
            BgmdControlParam param = controlParams.get(biz);
            String controlDims = param == null ? "" : String.join(",", param.getControlDims());
            for (DynamicObject range : scheme.getDynamicObjectCollection("orgrange")) {
                writer.createRow(Arrays.asList(scheme.getString("number"), scheme.getString("name"), biz,
                        scheme.getString("dimension.number"), String.valueOf(scheme.getBoolean("status")),
                        range.getString("entity.number"), range.getString("entityrange"),
                        range.getString("dimensionrange"), controlDims));
            }
        }
        String url = writer.getDownloadUrl(ResManager.loadKDString("归口管控方案.xlsx", "CentralizedFileServiceImpl_9", "epm-eb-business"));
        ((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", url);
    }
}
