package kd.epm.eb.spread.adaptor;

import java.io.Serializable;

/**
 * 报表与多维库数据的同步查询
 */
public class OlapQuerySync {

    /**
     * 需要刷新数据的表格区域（行、列从 0 开始，含首尾）
     */
    public static class ViewArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int startrow;
        private final int endrow;
        private final int startcol;
        private final int endcol;

        public ViewArea(int startrow, int endrow, int startcol, int endcol) {
            this.startrow = startrow;
            this.endrow = endrow;
            this.startcol = startcol;
            this.endcol = endcol;
        }

        public int getStartrow() {
            return startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public int getStartcol() {
            return startcol;
        }

        public int getEndcol() {
            return endcol;
        }
    }
}
