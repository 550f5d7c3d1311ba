package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;

/**
 * 申报模板的列配置（eb_applytemplatecolcfg：模板 template、单据类型 formtype、编辑属性 edittype、列标识 colkey）
 */
public class ApplyTemplateColCfgService {

    private static final ApplyTemplateColCfgService INSTANCE = new ApplyTemplateColCfgService();

    public static ApplyTemplateColCfgService getInstance() {
        return INSTANCE;
    }

    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateId(Long templateId) {
        List<ApplyTemplateColCfgEntity> list = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_applytemplatecolcfg", "formtype,edittype,colkey,aggregate",
                new QFilter("template", "=", templateId).toArray())) {
            ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity(row.getString("formtype"),
                    row.getString("edittype"), row.getString("colkey"));
            entity.setAggregate(row.getString("aggregate"));
            list.add(entity);
        }
        return list;
    }
}
