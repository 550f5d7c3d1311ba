// Stand-in for the Cosmic platform's kd.bos.base.BaseShowParameter: the show parameter of a base-data form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
