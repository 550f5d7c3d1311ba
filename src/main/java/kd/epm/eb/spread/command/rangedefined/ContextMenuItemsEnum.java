package kd.epm.eb.spread.command.rangedefined;

/**
 * 表格右键菜单的内置菜单项，key 为前端表格控件的菜单项名
 */
public enum ContextMenuItemsEnum {
    INSERTROWMANY("insertRowMany"),
    INSERTCOLUMNMANY("insertColumnMany"),
    INSERTROWS("insertRows"),
    INSERTCOLUMNS("insertColumns"),
    DELETEROWS("deleteRows"),
    DELETECOLUMNS("deleteColumns"),
    INSERTROWORCOLUMNS("insertRowOrColumns"),
    DELETEROWORCOLUMNS("deleteRowOrColumns"),
    HIDEROWS("hideRows"),
    UNHIDEROWS("unhideRows"),
    CLEARCONTENTS("clearContents"),
    CUT("cut"),
    COPY("copy"),
    PASTE("paste"),
    PASTEOPTIONS("pasteOptions"),
    PASTEALL("pasteAll"),
    PASTEFORMULA("pasteFormula"),
    PASTEVALUES("pasteValues"),
    PASTEFORMATTING("pasteFormatting"),
    PASTEVALUESFORMATTING("pasteValuesFormatting"),
    PASTEFORMULAFORMATTING("pasteFormulaFormatting"),
    INSERTCOPIEDCELLS("insertCopiedCells"),
    INSERTCUTCELLS("insertCutCells"),
    SORT("sort"),
    SLICERSORTASCEND("slicerSortAscend"),
    SLICERSORTDESCEND("slicerSortDescend"),
    INSERTCOMMENT("insertComment"),
    RICHTEXT("richText"),
    CELLSFORMAT("cellsFormat");

    private final String key;

    ContextMenuItemsEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
