// Stand-in for the Cosmic platform's kd.bos.orm.query.QCP: names of the compare operators of a QFilter.
package kd.bos.orm.query;

public interface QCP {

    String equals = "=";
    String in = "in";
}
