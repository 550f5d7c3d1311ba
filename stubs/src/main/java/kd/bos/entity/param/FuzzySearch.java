// Stand-in for the Cosmic platform's kd.bos.entity.param.FuzzySearch: only what this product's plug-ins call.
package kd.bos.entity.param;

public class FuzzySearch {}
