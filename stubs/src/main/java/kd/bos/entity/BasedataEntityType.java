// Stand-in for the Cosmic platform's kd.bos.entity.BasedataEntityType: only what this product's plug-ins call.
package kd.bos.entity;

public class BasedataEntityType {}
