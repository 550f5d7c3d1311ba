// Stand-in for the Cosmic platform's kd.bos.entity.EntityMetadataCache: only what this product's plug-ins call.
package kd.bos.entity;

public class EntityMetadataCache {}
