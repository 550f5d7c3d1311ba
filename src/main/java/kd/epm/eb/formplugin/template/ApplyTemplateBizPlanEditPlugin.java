/*
 * Dialog for entering or editing the number and name of a biz plan table in an apply template. On
 * creation, editing an existing tab fills the fields from the passed config and locks the number
 * unless it may change. On confirm it rejects names with special characters, and numbers or names
 * already used by another table in the template's config list. Otherwise it returns the config
 * with the new values to the parent and closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 填报模板  - 业务计划表单信息维护弹窗
 */
public class ApplyTemplateBizPlanEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnconfirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String curBizPlanTabKey = (String) this.getFormCustomParam("curBizPlanTabKey");
        // A non-empty tab key means an existing table is being edited; otherwise the fields start
        // empty for a new one.
        if (StringUtils.isNotEmpty(curBizPlanTabKey)) {
            BizTableConfig bizTableConfig = SerializationUtils.fromJsonString((String) this.getFormCustomParam("curBizPlanTableConfig"),
                    BizTableConfig.class);
            getModel().setValue("number", bizTableConfig.getTabNumber());
            getModel().setValue("name", bizTableConfig.getTabName());

            // 编码不是 default 且已保存时，编码可修改；否则编码不可修改
            Boolean saveStatus = (Boolean) this.getFormCustomParam("saveStatus");
            // A table numbered "default", or one not yet saved, keeps its number locked.
            if (!"default".equals(bizTableConfig.getTabNumber()) && saveStatus) {
                this.getView().setEnable(true, "number");
            } else {
                this.getView().setEnable(false, "number");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnconfirm".equals(key)) {
            String curBizPlanTabKey = (String) this.getFormCustomParam("curBizPlanTabKey");
            ColumnList columnList = SerializationUtils.fromJsonString((String) this.getFormCustomParam("columnList"),
                    ColumnList.class);
            List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            // Finds the table being edited to learn its current name and number; for a new table
            // both stay empty strings.
            Optional<BizTableConfig> first = bizTableConfigList.stream()
                    .filter(e -> (curBizPlanTabKey != null) && curBizPlanTabKey.equals(e.getTabKey()))
                    .findFirst();
            String tabName = "";
            String tabNumber = "";
            if (first.isPresent()) {
                BizTableConfig bizTableConfig = first.get();
                tabName = bizTableConfig.getTabName();
                tabNumber = bizTableConfig.getTabNumber();
            }
            Boolean isEdit = (Boolean) this.getFormCustomParam("isEdit");
            BizTableConfig bizTableConfig;
            if (StringUtils.isNotEmpty(curBizPlanTabKey)) {
                bizTableConfig = SerializationUtils.fromJsonString((String) this.getFormCustomParam("curBizPlanTableConfig"),
                        BizTableConfig.class);
            } else {
                // A new table gets a generated id, in lower case, as its key.
                bizTableConfig = new BizTableConfig(GlobalIdUtil.genStringId().toLowerCase());
            }
            String number = (String) this.getModel().getValue("number");
            String name = (String) this.getModel().getValue("name");
            if (name != null) {
               // A bad character throws KDBizException, which ends the confirm without returning
               // data.
               this.checkIllegalCharacter(name);
            }
            List<BizTableConfig> collectNumber = bizTableConfigList.stream().filter(e -> e.getTabNumber().equals(number)).collect(Collectors.toList());
            List<BizTableConfig> collectName = bizTableConfigList.stream().filter(e -> e.getTabName().equals(name)).collect(Collectors.toList());
            // When creating, any table with this number is a clash. When editing, it is a clash
            // only if the number differs from the table's own and some table already has it, so
            // keeping the old number passes. The number check runs before the name check and only
            // one error is shown.
            if (collectNumber.size() > 0 && !isEdit
                    || (!tabNumber.equals(number) && isEdit && collectNumber.size() >= 1)) {
                this.getView().showErrorNotification(
                        ResManager.loadResFormat("编码已存在请重新修改编码！",
                                "ApplyTemplateBizPlanEditPlugin_02",
                                "epm-eb-formplugin", new Object[0]));
                return;
            } else if (collectName.size() > 0 && !isEdit
                    || (!tabName.equals(name) && isEdit && collectName.size() >= 1)) {
                this.getView().showErrorNotification(
                        ResManager.loadResFormat("名称已存在请重新修改名称！",
                                "ApplyTemplateBizPlanEditPlugin_01",
                                "epm-eb-formplugin", new Object[0]));
                return;
            }
            bizTableConfig.setTabNumber(number);
            bizTableConfig.setTabName(name);
            // Returns the config object itself rather than a JSON string.
            this.getView().returnDataToParent(bizTableConfig);
            this.getView().close();
        }
    }

    /**
     * 校验业务计划表单名称是否包含特殊字符
     *
     * @param nameStr 业务计划表单名称
     */
    private void checkIllegalCharacter(String nameStr) {
        // 特殊字符正则表达式
        String regex = "[\\\\/\\?\\*\\[\\]【】、:？：]";
        // 创建Pattern对象
        Pattern pattern = Pattern.compile(regex);
        // 创建Matcher对象
        Matcher matcher = pattern.matcher(nameStr);
        // 构建返回值
        StringBuilder specialChars = new StringBuilder();
        // Collects every match in order, so the name "a/b?" reports "/?" in the message.
        while (matcher.find()) {
            specialChars.append(matcher.group());
        }

        if (specialChars.length() > 0) {
            // 业务计划表单名称【%1】中不能包含【%2】特殊符号。
            throw new KDBizException(ResManager.loadResFormat("业务计划表单名称【%1】中不能包含【%2】特殊符号。",
                    "ApplyTemplateMasterEditPlugin_26", "epm-eb-formplugin",
                    new Object[]{nameStr, specialChars.toString()}));
        }
    }
}
