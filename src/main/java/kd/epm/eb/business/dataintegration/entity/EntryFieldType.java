package kd.epm.eb.business.dataintegration.entity;

/**
 * 成员映射分录的字段类别：源、目标、辅助
 */
public enum EntryFieldType {
    SOURCE, TARGET, ASSIST
}
