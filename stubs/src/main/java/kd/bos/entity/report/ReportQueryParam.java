// Stand-in for the Cosmic platform's kd.bos.entity.report.ReportQueryParam: only what this product's plug-ins call.
package kd.bos.entity.report;

public class ReportQueryParam {}
