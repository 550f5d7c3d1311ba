package kd.epm.eb.business.rpa;

/**
 * RPA 集成的常量：方案状态、表格映射生效状态、导出文件类型、任务日志类型
 */
public class RpaConstants {

    /** 集成方案状态（status） */
    public enum Status {
        ENABLE("1"), DISABLE("0");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 表格映射生效状态（effectstatus），取值与方案状态一致 */
    public enum EffectStatus {
        EFFECTIVE("1"), NONEFFECTIVE("0");

        private final String value;

        EffectStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** RPA 方案的导出文件类型（filetype） */
    public enum FileType {
        XLSX("1"), XLS("2");

        private final String value;

        FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** 任务日志类型（tasktype）：机器人执行或手动导出 */
    public enum RpaLogType {
        RPA, MANUAL
    }
}
