package kd.epm.eb.spread.command.style;

/**
 * 单元格水平对齐
 */
public enum HorizontalAlignEnum {
    Left,
    Center,
    Right
}
