// Stand-in for the Cosmic platform's kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable: a digital-employee skill that reports
// what it did between two times.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {

    SkillRunResult pullData(SkillRunContext runContext);
}
