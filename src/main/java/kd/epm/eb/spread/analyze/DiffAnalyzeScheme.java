package kd.epm.eb.spread.analyze;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 差异分析方案：页面维度的成员，及分析列（每列各自指定若干维度的成员，如预算数、实际数）
 */
public class DiffAnalyzeScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> pageMembers;
    private final List<DiffAnalyzeColumn> analyzeColumns;

    public DiffAnalyzeScheme(Map<String, String> pageMembers, List<DiffAnalyzeColumn> analyzeColumns) {
        this.pageMembers = pageMembers;
        this.analyzeColumns = analyzeColumns;
    }

    /** 页面维度编码到成员编码 */
    public Map<String, String> getPageMembers() {
        return pageMembers;
    }

    public List<DiffAnalyzeColumn> getAnalyzeColumns() {
        return analyzeColumns;
    }

    /** 一个分析列：列名及其维度成员（维度编码到成员编码） */
    public static class DiffAnalyzeColumn implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final Map<String, String> members;

        public DiffAnalyzeColumn(String name, Map<String, String> members) {
            this.name = name;
            this.members = members;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getMembers() {
            return members;
        }
    }
}
