/*
 * Shared constants for the difference-analysis plugin: page-cache keys, control and entry
 * identifiers, and the prefixes and suffixes used to build F7 control and column keys.
 */
package kd.epm.eb.formplugin.analyze;

public interface DiffAnalyzePluginConstant {
	
	public static final String SPREAD_SELECTOR_CACHE_KEY  = "spread_selector_cache_key";
	
	public static final String SPREAD_MANANGER_CACHE_KEY  = "spread_manager_cache_key";
	
	public static final String SCHEME_CONFIG_CACHE_KEY  = "scheme_config_cache_key";
	
	public static final String ENTRYENTITY1PANEL ="entryentity1panel";
	
	public static final String COMMON_PAGEDIMPANEL ="pagedimpanel";
	
	public static final String ENTRYENTITY = "entryentity";
	
    public static final String ENTRYENTITY1 = "entryentity1";
	
	/**
	 * Prefix of the page-filter F7 controls; the three EBF7_PAGE constants below start with it.
	 */
	public static final String PAGE_F7_DIMPREFIX = "ebf7_page_";
	
	public static final String F7_PREFIX ="ebf7_";
	
	public static final String COL_PREFIX ="col_";
	
	public static final String F7_SUFFIX_COMDIM ="_p";//行维度
	
	public static final String F7_SUFFIX_COLDIM ="_p1";//列维度
	
	public static final String F7_SUFFIX_MUL ="_mul";
	
	public static final String F7_CUSTOM="customize";  //自定义维度
	
	/**
	 * Page-cache key whose value is a JSON set of F7 keys, read by getVisibleF7Keys.
	 */
	public static final String VISIBLE_F7KEYS="VISIBLE_F7KEYS";
	
	public static final String CONTROL_KEY_MODEL = "model";		//体系
	
	public static final String CONTROL_KEY_DATASET ="dataset";	//数据集
	
	public static final String SHOW_F7_PANEL ="SHOW_F7_PANEL";
	
	/**
	 * Prefix for drill menu item names and their page-cache keys; DiffAnalyzeMenuActions strips it
	 * to recover a dimension number.
	 */
	public static final String DRILL_DIMENSION = "drillDimension";
	
	/**
	 * Joined with DRILL_DIMENSION and a zero-based index to name the menu slot of each custom
	 * dimension, e.g. drillDimensionUserDefined0.
	 */
	public static final String USER_DEFINED ="UserDefined";
	
	public static final String CONTROL_KEY_SCHEME = "analyzescheme";
	
	public static final String PERIOD_OFFSET ="col_periodoffset";
	
	public static final String COL_TYPE ="col_type";
	
	public static final String COL_NAME ="col_name";
	
	public static final String COL_EXPR ="col_expr";
	
	public static final String COL_EXPRDISPLAY ="col_exprdisplay";
	
	public static final String COL_FM ="col_fm";
	
	public static final String IS_EDIT_SCHEME_MODE ="IS_EDIT_SCHEME_MODE";
	
	public static final String ACCOUNT_RANGE="account_range";
	
	public static final String HIDE = "hide";
	
	public static final String ACCOUNT_ROOT = "account_root";
	
	public static final String LASTSELECT ="lastselect_";
	
	public static final String EBF7_PAGE_ENTITY="ebf7_page_entity";
	public static final String EBF7_PAGE_BUDGETPERIOD="ebf7_page_budgetperiod";
	public static final String EBF7_PAGE_AUDITTRAIL="ebf7_page_audittrail";
	
    public static final int CTRL_KEY_PAGE = 1;
    
    public static final int CTRL_KEY_PAGE1 = 2;

    public static final int CTRL_KEY_CARD = 3;
	
}
