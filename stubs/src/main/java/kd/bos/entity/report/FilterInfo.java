// Stand-in for the Cosmic platform's kd.bos.entity.report.FilterInfo: only what this product's plug-ins call.
package kd.bos.entity.report;

public class FilterInfo {}
