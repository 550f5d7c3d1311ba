// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.RowDataEntity: only what this product's plug-ins call.
package kd.bos.entity.datamodel;

public class RowDataEntity {}
