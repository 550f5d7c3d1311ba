// Stand-in for the Cosmic platform's kd.bos.metadata.entity.businessfield.BasedataField: only what this product's plug-ins call.
package kd.bos.metadata.entity.businessfield;

public class BasedataField {}
