package kd.epm.eb.spread.command.rangedefined;

/**
 * 表格工具栏的内置按钮，key 为前端表格控件的按钮名
 */
public enum ToolBarItemsEnum {
    SWITCHVIEW("switchView"),
    LOCKCELLS("lockCells"),
    SETTING("setting"),
    UPLOADFILE("uploadFile"),
    INSERTROWANDCOL("insertRowAndCol");

    private final String key;

    ToolBarItemsEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
