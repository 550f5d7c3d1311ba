// Stand-in for the Cosmic platform's kd.bos.ext.fi.fatvs.skilldata.SkillRunContext: only what this product's plug-ins call.
package kd.bos.ext.fi.fatvs.skilldata;

public class SkillRunContext {}
