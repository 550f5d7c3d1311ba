// Stand-in for the Cosmic platform's kd.bos.entity.report.CellStyle: how one cell of a grid is shown.
package kd.bos.entity.report;

public class CellStyle {
}
