// Stand-in for the Cosmic platform's kd.bos.base.AbstractBasePlugIn: only what this product's plug-ins call.
package kd.bos.base;

public abstract class AbstractBasePlugIn {}
