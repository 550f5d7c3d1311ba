// Stand-in for the Cosmic platform's kd.bos.entity.BillEntityType: only what this product's plug-ins call.
package kd.bos.entity;

public class BillEntityType {}
