// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.OrmLocaleValue: only what this product's plug-ins call.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {}
