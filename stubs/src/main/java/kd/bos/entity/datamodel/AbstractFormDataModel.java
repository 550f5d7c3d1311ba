// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.AbstractFormDataModel: only what this product's plug-ins call.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel {}
