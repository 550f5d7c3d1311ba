/*
 * Gathers string keys as named constants so callers share one spelling: button keys, field and
 * parameter names, cache-style keys, a workbook template path and an export file-name key. As
 * interface fields, all of them are implicitly public static final, so the mixed or missing
 * modifiers change nothing.
 */
package kd.epm.eb.formplugin.rpa.constant;

public interface RpaPluginConstants {

	static final String BTN_SAVE = "btn_save";
	static final String BTN_NEW = "btn_new";
	static final String BTN_DEL = "btn_del";
	/**
	 * BTN_SURE holds the key btn_ok, not btn_sure, so a search for the key text must use btn_ok.
	 */
	static final String BTN_SURE = "btn_ok";

	static final String SAVE = "save";
	static final String CLOSE = "close";
	
	public static final String BTN_ADD = "btn_add";
    public static final String BTN_DELETE = "btn_delete";
    public static final String BTN_MODIFY = "btn_modify";
    public static final String BTN_MOVE = "btn_move";
    public static final String BTN_COPY = "btn_copy";
    public static final String BTN_ENABLE = "btn_enable";
    public static final String BTN_DISABLE = "btn_disable";
    public static final String BTN_REFRESH = "btn_refresh";
    public static final String BTN_EXPORT = "btn_export";
    public static final String BTN_DOWN_TEMP = "btn_downtemp";
    public static final String BTN_IMPORT = "btn_import";
    public static final String BTN_RPA = "btn_rpa";
    public static final String BTN_SHEET_MAPPING = "btn_sheetmapping";
    public static final String BTN_ENTITY = "btn_entity";
    public static final String BTN_ADD_CATE = "btn_addcate";
    public static final String BTN_DELETE_CATE = "btn_deletecate";
    public static final String BTN_MODIFY_CATE = "btn_modifycate";
    public static final String BTN_LOG = "btn_log";
    public static final String BTN_SHOW_LOG = "btn_showlog";
    public static final String BTN_SYNC_TASK_LOG = "btn_synctasklog";
    public static final String BILL_LIST = "billlistap";
    
    /**
     * The values model, datatype and version, and period a few lines down, are the property names
     * EbReportDataService reads on a scheme as model.id, datatype.id, version.id and period.id.
     */
    public static final String PK_ID = "id";
    public static final String NUMBER = "number";
    public static final String MODEL = "model";
    public static final String BIZ_MODEL = "bizmodel";
    public static final String DATASET = "dataset";
    /**
     * From here the values switch to camelCase, so name and value differ in spelling, e.g.
     * RPA_SCHEME_ID holds schemeId.
     */
    public static final String RPA_SCHEME_ID = "schemeId";
    public static final String DATA_TYPE = "datatype";
    public static final String VERSION = "version";
    public static final String PERIOD = "period";
    public static final String ENTITY = "entity";
    public static final String TEMPLATE = "template";
    public static final String RPA_INTEGRATION = "rpaintegration";
    public static final String INTEGRATION_ID = "integrationId";
    public static final String CATE_ID = "cateId";
    public static final String SHEET_MAPPING_ID = "sheetMappingId";
    public static final String IS_ZIP_EXPORT = "isZipExport";
    public static final String SHEET_NAME = "sheetName";
    public static final String JQ_REPORT = "JQReportData";
    public final static String CLOSE_CALLBACK = "closeCallback";
    public static final String DELETE_CONFIRM = "deleteConfirm";

    /**
     * These declare no modifiers yet are still public static final; each _1 variant is a separate
     * key, not an alias of the one above it.
     */
    String EB_REPORT_CELL_DATA = "eb_report_cell_data";
    String EB_REPORT_CELL_DATA_1 = "eb_report_cell_data_1";

    String JQ_REPORT_CELL_DATA = "jq_report_cell_data";
    String JQ_REPORT_CELL_DATA_1 = "jq_report_cell_data_1";
    String EB_CACHE_DATA = "eb_cache_data";
    String LIGHT_ROWS = "light_rows";
    String LIGHT_COLS = "light_cols";
    /**
     * A relative path ending in .xlsx; whoever loads it decides what it is resolved against.
     */
    public static final String EXPORT_TEMP_PATH = "rpa/rpaEntityRef.xlsx";
    public static final String EXPORT_FILE_NAMES = "exportFileNames";
}
