/*
 * Holds the request for opening or refreshing a report in an Excel view: a page cache key, the
 * report's base context, a data unit, a refresh flag, dimension filters, a cell range, and
 * dimension members with one chosen target dimension. It is a mutable bean with no logic. Getters
 * return the stored object itself, so maps passed in stay shared with the caller.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Map;

public class ExcelOpenReportParams {

	private String pageCacheId;
	
	// 报表基础信息 （上下文信息）
	private ExcelReportList.ExcelReportBaseInfo baseInfo;

	/**
	 * Boxed Integer, so it stays null until set, unlike the int dataUnit in ExcelReportBaseInfo,
	 * which reads as 0.
	 */
	private Integer dataUnit;

	private boolean isRefresh=false;

	private Map<String, Long> dimFilterParams;

	/**
	 * The four bounds default to 0, and nothing here checks that start is at most end.
	 */
	private int startrow;
	private int endrow;
	private int startcol;
	private int endcol;

	private Map<String, String> dimMember;
	//此次刷新的维度  从dimMember入参中挑选
	private String targetDim;

	/**
	 * Untyped, so callers must know the runtime type and cast it.
	 */
	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getPageCacheId() {
		return pageCacheId;
	}

	public void setPageCacheId(String pageCacheId) {
		this.pageCacheId = pageCacheId;
	}

	public ExcelReportList.ExcelReportBaseInfo getBaseInfo() {
		return baseInfo;
	}

	public void setBaseInfo(ExcelReportList.ExcelReportBaseInfo baseInfo) {
		this.baseInfo = baseInfo;
	}

	public Integer getDataUnit() {
		return dataUnit;
	}

	public void setDataUnit(Integer dataUnit) {
		this.dataUnit = dataUnit;
	}

	public int getStartrow() {
		return startrow;
	}

	public void setStartrow(int startrow) {
		this.startrow = startrow;
	}

	public int getEndrow() {
		return endrow;
	}

	public void setEndrow(int endrow) {
		this.endrow = endrow;
	}

	public int getStartcol() {
		return startcol;
	}

	public void setStartcol(int startcol) {
		this.startcol = startcol;
	}

	public int getEndcol() {
		return endcol;
	}

	public void setEndcol(int endcol) {
		this.endcol = endcol;
	}

	public Map<String, Long> getDimFilterParams() {
		return dimFilterParams;
	}

	public void setDimFilterParams(Map<String, Long> dimFilterParams) {
		this.dimFilterParams = dimFilterParams;
	}

	public boolean isRefresh() {
		return isRefresh;
	}

	/**
	 * The accessors are isRefresh and setRefresh, so the bean property is named refresh rather
	 * than isRefresh.
	 */
	public void setRefresh(boolean refresh) {
		isRefresh = refresh;
	}

	public Map<String, String> getDimMember() {
		return dimMember;
	}

	public void setDimMember(Map<String, String> dimMember) {
		this.dimMember = dimMember;
	}

	public String getTargetDim() {
		return targetDim;
	}

	public void setTargetDim(String targetDim) {
		this.targetDim = targetDim;
	}
}
