// Stand-in for the Cosmic platform's kd.bos.base.BaseShowParameter: only what this product's plug-ins call.
package kd.bos.base;

public class BaseShowParameter {}
