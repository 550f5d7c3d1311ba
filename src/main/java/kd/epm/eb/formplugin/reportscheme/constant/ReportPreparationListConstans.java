package kd.epm.eb.formplugin.reportscheme.constant;

/**
 * @Description:编制报表页面公用常量
 * 
 */
public class ReportPreparationListConstans {
	/**
	 * 实体控件key
	 */
	public static final String BGM_RPTPREPARATION_ENTITY = "bgm_rptpreparation_entity";
	/**
	 * 底稿控件key
	 */
	public static final String BILLLIST_ENTITY = "billlist_entity";
	/**
	 * 年度控件
	 */
	public static final String YEAR = "year";
	/**
	 * 版本
	 */
	public static final String VERSION = "version";
	/**
	 * 数据类型
	 */
	public static final String DATATYPE = "datatype";
	/**
	 * 方案控件Id
	 */
	public static final String SCHEME_CONDITION = "schemecondition";
	/**
	 * 组织树控件id
	 */
	public static final String ORGTREE = "orgtree";
	/**
	 * 模板树控件id
	 */
	public static final String TEMPLATETREE = "templatetree";
	/**
	 * 模板树目录控件
	 */
	public static final String TEMPLATECATALOGTREE = "templatecatalogtree";
	/**
	 * 报表流程标识
	 */
	public static final String BILL_REPORTPROCESS = "bill_reportprocess";
	/**
	 * 财务模型切换
	 */
	public static final String MODELSWITCH = "modelswitch";
	/**
	 * 模型标签
	 */
	public static final String MODELLABEL = "modellabel";
	/**
	 * 搜索控件
	 */
	public static final String SEARCHAP = "searchap";
	/**
	 * 搜索控件（模板）
	 */
	public static final String TEM_SEARCHAP = "searchap1";
	/**
	 * 查询上一个
	 */
	public static final String SEARCHBEFORE = "searchbefore";
	/**
	 * 查询下一个
	 */
	public static final String SEARCHNEXT = "searchnext";
    /**
     * 查询上一个(模板)
     */
    public static final String TEM_SEARCHBEFORE = "searchbefore1";
    /**
     * 查询下一个(模板)
     */
    public static final String TEM_SEARCHNEXT = "searchnext1";
	/**
	 * 查询上一个
	 */
	public static final String T_SEARCHBEFORE = "tsearchbefore";
	/**
	 * 查询下一个
	 */
	public static final String T_SEARCHNEXT = "tsearchnext";
	  /**
     * 组织提交
     */
    public static final String ORG_COMMIT = "orgcommit";
	/**
	 * 悬浮球
	 */
	public static final String DESIGNER_FLOAT = "designer_float";

	/***
	 * 菜单列表
	 */
	public static final String DESIGNER_SWITCHLIST = "designer_switchlist";


    /**提交时不进行确认
     * 
     */
    public static final String ORG_COMMIT_NOT_PROMPT_CONFIRM = "orgcommit_notpromptconfirm";
    /**批量提交时不进行确认
     * 
     */
    public static final String BATCH_COMMIT_NOT_PROMPT_CONFIRM = "batchcommit_notpromptconfirm";

    /**批量提交多个时不进行确认
     *
     */
    public static final String BATCH_COMMIT_MULTI_NOT_PROMPT_CONFIRM = "batchcommit_multi_notpromptconfirm";
    
    /** 导出时不进行确认
     * 
     */
    public static final String NOT_PROMPT_CONFIRM = "notpromptconfirm";
    /**
     * 按钮刷新
     */
    public static final String BTN_REFRESH = "btn_refresh";
	/**
	 * 悬浮球菜单项与侧边列表项对应关系
	 */
	public static final String FLOATMENUITEMAP = "floatmenuitemap";
	/**
	 * 工具栏
	 */
	public static final String TOOLBARAP = "toolbarap";
    /**
     * 批量提交
     */
    public static final String BTN_BATCHCOMMIT = "btn_batchcommit";
	/**
	 * 批量打开
	 */
	public static final String BTN_BATCHOPEN = "btn_batchopen";
	/**
	 * 组织页签
	 */
	public static final String ORGTAB="orgtab";
	/**
	 * 模板页签
	 */
	public static final String TEMPLATETAB="templatetab";
	/**
	 * 页面入口
	 */
	 public static final String ENTERPAGEFROM = "enterPageFrom";
	 /**
	 * 包含所有下级
	 */
	public static final String CHK_ORGALLCHILD="orgallchilden";
	/**
	 * 包含所有下级缓存失效时间
	 */
	public static final int CHK_ORGALLCHILDCACHE_TIMEOUT = 60*60*24*7;



    /**
     * 模板名称
     */
    public static final String TEMPLATE_NAME = "template.name";
    /**
     * 组织名称
     */
    public static final String ENTITY_NAME = "entity.name";
    /**
     * 状态
     */
    public static final String STATUS = "status";
    /**
     * 修改日期
     */
    public static final String MODIFYDATE = "modifydate";
    /**
     * 修改人
     */
    public static final String MODIFIER_NAME = "modifier.name";
    /**
     * 提交人
     */
    public static final String SUBMITUSER_NAME = "submituser.name";

    //导出数据--按报表
    public static final String BTN_EXPORT_DATA = "btn_export_data";
    //导出数据--按组织
    public static final String BTN_EXPORTBYORG = "btn_exportbyorg";
    //批量导出报表模板
    public static final String BTN_BATCH_EXPORT_TEMPLATE = "btn_batch_export_template";
    //导出报表模板
    public static final String BTN_EXPORT_TEMPLATE = "btn_export_template";
    //导入数据
    public static final String BTN_IMPORT_DATA = "btn_import_data";

	/**
	 * 任务转交标签
	 */
	public static final String LAB_TASKTRANSFER = "lab_tasktransfer";

    // 方案分配
    public final static String SCHEMEASSIGN_F7 = "schemeassign";

    // 方案分配View属性集合
    public final static String SCHEMEASSIGN_SELECT_FIELDS = "id, scheme, year, datatype, version";

	/**
	 * 批量组织提交
	 */
	public final static String ORGBATCHCOMMIT = "orgbatchcommit";
}
