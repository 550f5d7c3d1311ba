/*
 * Imports internal-company members from a spreadsheet. Every new member is placed under ICOEntity,
 * and new numbers must not clash with entity members. When btnok is clicked, the model's entity
 * member numbers are loaded in lowercase before the base click runs. checkNumber can then reject,
 * without regard to case, a new number already used by an entity member. The parent column is
 * optional, and in add mode a parent other than ICOEntity is rejected. Updates change only the
 * name. The template's titles and parent-column header are replaced, and import reads columns up
 * to index 3.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;

public class InternalCompanyMemberImport extends DimMemImportBasePlugin {

    /**
     * Stays null until btnok is clicked; while null, the entity-number clash check is skipped.
     */
    private Set<String> entityNumbers = null;

    @Override
    public void click(EventObject evt) {
        String key = ((Button)evt.getSource()).getKey();
        if("btnok".equals(key)){
            QFilter qfModel = new QFilter("model", "=", getModelId());
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryEntity", "epm_entitymembertree",
                    "number", new QFilter[]{qfModel}, null)){
                if(ds != null){
                    entityNumbers = new LinkedHashSet<>();
                    for(Row row : ds){
                        // Stored in lowercase so that checkNumber's comparison ignores case.
                        entityNumbers.add(row.getString("number").toLowerCase());
                    }
                }
            }
        }
        // Runs after loading, so the base import's checks already see the number set.
        super.click(evt);
    }



    @Override
    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number, Map<String, DynamicObject> mainSubNumberValidate) {
        String message = super.checkNumber(saveData, saveLowData, number,  mainSubNumberValidate);
        // The clash check runs only when the base check passed and the import is adding members.
        if(StringUtils.isEmpty(message) && isadd){
            if (entityNumbers != null && entityNumbers.contains(number.toLowerCase())) {
                message = ResManager.loadKDString("存在相同编码的组织成员。", "InternalCompanyMemberImport_0",
                        "epm-eb-formplugin", new Object[0]);
            }
        }
        return message;
    }

    @Override
    protected String checkName(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value) {
        String message = super.checkName(saveData, tempEntity, value);
        if(StringUtils.isEmpty(message)){
            message = checkNoRepeatName(tempEntity, value);
        }
        return message;
    }

    // 重写 checkParentNumber 方法
    @Override
    protected String checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value, Set<Long> parentIds, String excelParentNumber, DynamicObject mainSubNumberValidate) {
        // In update mode the parent column is not validated, and an empty message means valid.
        if(! isadd){
            return "";
        }
        String number = tempEntity.getNumber();
        // 检查value是否为空或者是ICOEntity...
        if( StringUtils.isNotEmpty(value) ){
            // Rejects carriage returns (13), line feeds (10) and spaces in the parent number.
            if(value.indexOf(13) >= 0 || value.indexOf(10) >= 0 || value.contains(" ")){
                return ResManager.loadKDString("上级编码存在换行符或者空格", "InternalCompanyMemberImport_1",
                        "epm-eb-formplugin", new Object[]{});
            }
            if(!"ICOEntity".equals(value)){
                return ResManager.loadKDString("往来组织的上级只能是外部往来组织(ICOEntity)", "InternalCompanyMemberImport_2",
                        "epm-eb-formplugin", new Object[]{});
            }
        }


        //设置成员属性。父节点
        MemberEntity parent = sysMember.get("ICOEntity");
        // 添加新的父级
        tempEntity.setParentnumber("ICOEntity");
        // Appends the number to the parent's long number with "!"; for example, a parent long
        // number "A!ICOEntity" and number "C01" give "A!ICOEntity!C01".
        tempEntity.setLongnumber(parent.getLongnumber() + "!" + number);
        tempEntity.setLevel(4);
        tempEntity.setDseq(getDseq(parent));
        tempEntity.setParent(parent);

        // 添加新的父级的子节点
        parent.getChildren().add(tempEntity);
        // Records the parent id so the caller knows which parent gained children.
        parentIds.add(parent.getId());

        return "";
    }


    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {

        String name = memberEntity.getName();
        // Only the name is updated, and an empty name leaves the stored one unchanged.
        if(StringUtils.isNotEmpty(name)){
            object.set("name", name);
        }

    }

    @Override
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData =  super.getHeaderData();
        //上级编码列改为非必填，默认外部组织
        headerData.put("2", new Header(ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_37", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("非必填项，默认外部组织", "DimMemImportBasePlugin_44" ,
                        "epm-eb-formplugin", new Object[]{})));
        return  headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData(){
        ImportEntity importEntity = super.prepareTemplateData();
        //设置标题
        importEntity.setTemplateName(ResManager.loadKDString("往来组织导入模板", "InternalCompanyMemberImport_3" ,
                "epm-eb-formplugin", new Object[0]));
        importEntity.setSheetTitle(ResManager.loadKDString("往来组织—导入", "InternalCompanyMemberImport_4" ,
                "epm-eb-formplugin", new Object[0]));

        return importEntity;
    }

    @Override
    protected int getEndColIndex(){
        // Column index 3 is the last one the import reads.
        return 3;
    }


    @Override
    protected String checkParentReference(MemberEntity parent) {
        String s = super.checkParentReference(parent);
        if(StringUtils.isNotEmpty(s)){
            return s;
        }

        // Any selected member other than ICOEntity is rejected as a parent for new members.
        String number = info.getMember().getNumber();
        if(! number.equals("ICOEntity")){//代表新增内部组织
            return ResManager.loadKDString("往来组织只允许外部组织新增下级", "InternalCompanyAction_0", "epm-eb-cube", new Object[0]);
        }

        return "";
    }
}
