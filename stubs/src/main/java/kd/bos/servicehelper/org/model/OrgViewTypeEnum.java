// Stand-in for the Cosmic platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: only what this product's plug-ins call.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    ;
}
